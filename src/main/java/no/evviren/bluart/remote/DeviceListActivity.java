/*
 * Shows a Bluetooth device picker. onCreate fills the first list with the bonded devices of the
 * default adapter and registers a receiver. The scan button starts discovery: the receiver adds
 * each unbonded device found to the second list and restores the title when discovery ends. Both
 * lists share one click listener, which takes the address from the row text, stops discovery and
 * finishes with the address as the result. onDestroy stops discovery and unregisters the receiver
 * registered in onCreate.
 */
package no.evviren.bluart.remote;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

/**
 * Lists the paired devices and, after a scan, the others found nearby. The device picked goes
 * back to the caller as RESULT_OK with its address in EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {

	// DEBUG
	private static final String TAG = "DeviceListActivity";
	private static final boolean D = true;

	/**
	 * BluartMain and BluartService read the picked address back under this same key.
	 */
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	/**
	 * Rows of bonded devices, each "name\naddress", or the single none_paired text.
	 */
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	/**
	 * Rows added during discovery, or the single none_found text once a scan ends with nothing.
	 */
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D) Log.e(TAG, "+++ ON CREATE +++");

		setContentView(R.layout.device_list);

		// Set result CANCELED in case the user backs out
		setResult(Activity.RESULT_CANCELED);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// Hiding the button means a scan can be started only once while this screen is
				// open.
				v.setVisibility(View.GONE);
			}
		});

		// Both adapters inflate R.layout.device_name for every row, and the click listener casts
		// the clicked row to TextView, so that layout must be a TextView.
		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		// The receiver is registered before any scan can start, so both found devices and the end
		// of discovery reach it.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		// With no bonded devices, the none_paired row takes the list's place. A click on it is
		// ignored because it is not a valid address.
		if (pairedDevices.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			mPairedDevicesArrayAdapter.add(getText(R.string.none_paired).toString());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery runs on the adapter and outlives this screen, so it is cancelled here as well
		// as when a device is picked.
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
		if (D) Log.e(TAG, "--- ON DESTROY ---");
	}

	private void doDiscovery() {
		if (D) Log.d(TAG, "doDiscovery()");
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

		// A discovery that is already running is cancelled first, so the new one starts from the
		// beginning.
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	// A device's row reads "name\naddress"; the address is its last 17 characters
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			String info = ((TextView) v).getText().toString();
			// For a row made of a name, a newline and a 17-character address, this keeps just the
			// address. Math.max keeps a row shorter than 17 characters whole instead of throwing.
			String address = info.substring(Math.max(0, info.length() - 17));
			// The none_paired and none_found rows hold no address
			if (!BluetoothAdapter.checkBluetoothAddress(address)) return;

			mBtAdapter.cancelDiscovery();

			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			// BluartMain connects only when its REQUEST_CONNECT_DEVICE result is RESULT_OK, and it
			// reads the address from this intent.
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Paired devices are listed already
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Puts back the title that doDiscovery replaced with the scanning text.
				setTitle(R.string.select_device);
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					mNewDevicesArrayAdapter.add(getText(R.string.none_found).toString());
				}
			}
		}
	};
}
