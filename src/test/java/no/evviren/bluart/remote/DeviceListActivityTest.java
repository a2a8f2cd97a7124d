/*
 * Checks the device picker: a paired device listed and picked, a device found by a scan, and the
 * placeholder rows shown when nothing is paired or found. Picking a real row finishes the screen
 * with RESULT_OK and the device address under EXTRA_DEVICE_ADDRESS.
 */
package no.evviren.bluart.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowListView;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDongle.class)
public class DeviceListActivityTest {

	private Phone phone;

	@Before
	public void pairDongle() {
		// Switches the adapter on and bonds the ShadowDongle device, which the paired list shows;
		// no service is involved here.
		phone = new Phone(true);
	}

	/**
	 * Lays out the rows first, so the click at that position has a row to land on.
	 */
	private static void pick(Activity activity, int listId, int position) {
		ShadowListView list = shadowOf((ListView) activity.findViewById(listId));
		list.populateItems();
		list.performItemClick(position);
	}

	/**
	 * A row's text is the adapter item's toString, such as NAME, a newline, then ADDRESS.
	 */
	private static String row(Activity activity, int listId, int position) {
		return ((ListView) activity.findViewById(listId)).getItemAtPosition(position).toString();
	}

	@Test
	public void pairedDevicePickedReturnsItsAddress() {
		DeviceListActivity activity = Robolectric.setupActivity(DeviceListActivity.class);
		assertEquals(ShadowDongle.NAME + "\n" + ShadowDongle.ADDRESS, row(activity, R.id.paired_devices, 0));

		pick(activity, R.id.paired_devices, 0);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(ShadowDongle.ADDRESS, shadowOf(activity).getResultIntent()
				.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}

	@Test
	public void deviceFoundByScanShowsAndCanBePicked() {
		DeviceListActivity activity = Robolectric.setupActivity(DeviceListActivity.class);
		View scan = activity.findViewById(R.id.button_scan);
		scan.performClick();
		assertEquals(activity.getString(R.string.scanning), activity.getTitle().toString());
		assertEquals(View.GONE, scan.getVisibility());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

		BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
		// The broadcasts are delivered by the phone.idle below, which runs the main looper.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone.dongle));
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		// Discovery finished brings back the select_device title.
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		phone.idle();

		assertEquals(activity.getString(R.string.select_device), activity.getTitle().toString());
		ListView found = activity.findViewById(R.id.new_devices);
		assertEquals("the paired dongle is not listed again", 1, found.getCount());
		pick(activity, R.id.new_devices, 0);
		// Picking a row also stops the discovery that the scan started.
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertEquals("00:11:22:33:44:77", shadowOf(activity).getResultIntent()
				.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}

	@Test
	public void nothingPairedOrFoundShowsRowsThatPickNothing() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.<BluetoothDevice>emptySet());
		DeviceListActivity activity = Robolectric.setupActivity(DeviceListActivity.class);
		assertEquals(activity.getString(R.string.none_paired), row(activity, R.id.paired_devices, 0));

		activity.findViewById(R.id.button_scan).performClick();
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		phone.idle();
		assertEquals(activity.getString(R.string.none_found), row(activity, R.id.new_devices, 0));

		// Clicks on the none_paired and none_found rows leave the screen open, with the default
		// RESULT_CANCELED.
		pick(activity, R.id.paired_devices, 0);
		pick(activity, R.id.new_devices, 0);
		assertFalse(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
