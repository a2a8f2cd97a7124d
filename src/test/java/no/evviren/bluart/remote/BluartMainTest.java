package no.evviren.bluart.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowListView;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs end to end, on the phone's part and the dongle stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDongle.class)
public class BluartMainTest {

	private Phone phone;
	private ActivityController<BluartMain> main;

	@After
	public void close() {
		phone.close();
	}

	private void launch(boolean bluetoothOn) {
		phone = new Phone(bluetoothOn);
		main = Robolectric.buildActivity(BluartMain.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		phone.idle();
	}

	/** From the screen's menu: DeviceListActivity, the paired dongle picked. */
	private void pickDongle(ActivityController<? extends Activity> screen) {
		shadowOf(screen.get()).clickMenuItem(R.id.insecure_connect_scan);
		ActivityController<DeviceListActivity> list = phone.open(screen, DeviceListActivity.class);
		ShadowListView paired = shadowOf((ListView) list.get().findViewById(R.id.paired_devices));
		paired.populateItems();
		paired.performItemClick(0);
		phone.back(list, screen);
	}

	private String subtitle() {
		CharSequence subtitle = main.get().getActionBar().getSubtitle();
		return subtitle == null ? null : subtitle.toString();
	}

	private String text(int id) {
		return ((TextView) main.get().findViewById(id)).getText().toString();
	}

	@Test
	public void startConnectAndShowTheCamera() {
		launch(true);
		assertTrue(BluartService.isRunning());
		assertEquals(main.get().getString(R.string.title_not_connected), subtitle());

		pickDongle(main);
		phone.idleUntil(() -> main.get().getString(R.string.title_connected).equals(subtitle()));
		assertTrue(ShadowToast.showedToast("Connected to " + ShadowDongle.NAME));

		shadowOf(main.get()).clickMenuItem(R.id.refresh);
		phone.idleUntil(() -> !text(R.id.text_model_lens).isEmpty());
		assertEquals("Nikon model 070 @ 50mm", text(R.id.text_model_lens));
		assertEquals("M", text(R.id.text_expmode));
		assertEquals("1/125", text(R.id.text_shutter));
		assertEquals("f/5.6", text(R.id.text_aperture));
		assertEquals("ISO 400", text(R.id.text_iso));
		assertEquals("-0.3", text(R.id.text_expcomp));
		assertEquals("80%", text(R.id.text_battery));
	}

	@Test
	public void bluetoothRefusedClosesTheScreen() {
		launch(false);
		Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

		shadowOf(main.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertTrue(main.get().isFinishing());
		assertEquals(main.get().getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void devicePickedOnASubScreenConnects() {
		launch(true);
		main.get().findViewById(R.id.button_exposure).performClick();
		ActivityController<BluartExposure> exposure = phone.open(main, BluartExposure.class);

		pickDongle(exposure);
		assertTrue(exposure.get().isFinishing());
		phone.back(exposure, main);
		phone.idleUntil(() -> BluartService.getState() == 3);
	}

	@Test
	public void typedDelayReachesTheDongleInTheSensorFrame() {
		launch(true);
		pickDongle(main);
		phone.idleUntil(() -> BluartService.getState() == 3);
		BluartCommon.soundSensorActive = false;

		((EditText) main.get().findViewById(R.id.text_delay)).setText("250");
		main.get().findViewById(R.id.button_advanced).performClick();
		ActivityController<BluartAdvanced> advanced = phone.open(main, BluartAdvanced.class);
		advanced.get().findViewById(R.id.button_sound).performClick();
		phone.idleUntil(() -> ShadowDongle.link.sensor != null);
		assertEquals(250, Unsigned.toShort(ShadowDongle.link.sensor, 7));

		// An empty field keeps the delay
		phone.back(advanced, main);
		((EditText) main.get().findViewById(R.id.text_delay)).setText("");
		main.pause();
		assertEquals(250, BluartCommon.triggerDelay);
	}
}
