/*
 * Drives BluartMain through AppTest's helpers against the ShadowDongle link: connecting and
 * showing the camera, refusing Bluetooth, connecting from a sub-screen, and carrying the typed
 * trigger delay into the sensor frame. Each wait goes through phone.idleUntil, which runs the main
 * looper that the service's replies arrive on.
 */
package no.evviren.bluart.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs end to end. */
public class BluartMainTest extends AppTest {

	/**
	 * Gives null while no subtitle is set, so assertEquals can compare it with a string without a
	 * null check.
	 */
	private String subtitle() {
		CharSequence subtitle = main.get().getActionBar().getSubtitle();
		return subtitle == null ? null : subtitle.toString();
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
		BluartMain screen = main.get();
		// Waits for the refresh answer; the values below come from the camera frame ShadowDongle
		// builds, for example FNumber 560 shows as f/5.6, FocalLength 5000 as 50mm and bias -333
		// as -0.3.
		phone.idleUntil(() -> !text(screen, R.id.text_model_lens).isEmpty());
		assertEquals("Nikon model 070 @ 50mm", text(screen, R.id.text_model_lens));
		assertEquals("M", text(screen, R.id.text_expmode));
		assertEquals("1/125", text(screen, R.id.text_shutter));
		assertEquals("f/5.6", text(screen, R.id.text_aperture));
		assertEquals("ISO 400", text(screen, R.id.text_iso));
		assertEquals("-0.3", text(screen, R.id.text_expcomp));
		assertEquals("80%", text(screen, R.id.text_battery));
	}

	@Test
	public void bluetoothRefusedClosesTheScreen() {
		launch(false);
		Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

		// Answers the enable request the way a refused dialog would, with RESULT_CANCELED and no
		// data.
		shadowOf(main.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertTrue(main.get().isFinishing());
		assertEquals(main.get().getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void devicePickedOnASubScreenConnects() {
		launch(true);
		ActivityController<BluartExposure> exposure = open(R.id.button_exposure, BluartExposure.class);

		pickDongle(exposure);
		// The pick finishes the sub-screen itself, and phone.back then hands its result to main,
		// where the connect starts.
		assertTrue(exposure.get().isFinishing());
		phone.back(exposure, main);
		phone.idleUntil(() -> BluartService.getState() == 3);
	}

	@Test
	public void typedDelayReachesTheDongleInTheSensorFrame() {
		launchConnected();
		((EditText) main.get().findViewById(R.id.text_delay)).setText("250");
		ActivityController<BluartAdvanced> advanced = open(R.id.button_advanced, BluartAdvanced.class);
		advanced.get().findViewById(R.id.button_sound).performClick();
		phone.idleUntil(() -> ShadowDongle.link.sensor != null);
		// The delay sits as a 16-bit field at offset 7 of the 0xF013 sensor frame.
		assertEquals(250, Unsigned.toShort(ShadowDongle.link.sensor, 7));

		// An empty field keeps the delay
		phone.back(advanced, main);
		((EditText) main.get().findViewById(R.id.text_delay)).setText("");
		// Pausing reads the field again; empty text leaves triggerDelay at the last value, 250.
		main.pause();
		assertEquals(250, BluartCommon.triggerDelay);
	}
}
