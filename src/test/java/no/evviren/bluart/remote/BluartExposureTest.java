/*
 * Tests the exposure screen against the camera bytes held by ShadowDongle.link. Each test reads
 * the labels, moves the bars and buttons, or sends the put frame and checks what was received.
 * openConnected waits until the first camera values have reached the screen. update edits the
 * dongle's camera bytes, clears Camera so a reload can be seen, presses update and waits. The
 * waits poll statics in BluartCommon, which handleFrame sets when frames come in.
 */
package no.evviren.bluart.remote;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The exposure screen's jobs, opened from the main screen, on the dongle stand-in. */
public class BluartExposureTest extends AppTest {

	private BluartExposure screen;

	private void openConnected() {
		launchConnected();
		ActivityController<BluartExposure> exposure = open(R.id.button_exposure, BluartExposure.class);
		screen = exposure.get();
		// Registering asks for the camera values
		phone.idleUntil(() -> !text(screen, R.id.text_expmode).isEmpty());
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		phone.idle();
	}

	/** Update after the dongle's camera has changed, waiting for the new values to show. */
	private void update(int modeOnDongle, long exposureTime) {
		// The mode is written at byte 15 of the camera frame and the exposure time at byte 7, as a
		// 32-bit value.
		Unsigned.fromShort(ShadowDongle.link.camera, 15, modeOnDongle);
		Unsigned.fromInteger(ShadowDongle.link.camera, 7, exposureTime);
		// With Camera zeroed, the wait below ends only after a fresh camera frame has been loaded.
		BluartCommon.CameraValues.Camera = 0; // loaded again from the answer
		click(R.id.button_update);
		phone.idleUntil(() -> BluartCommon.CameraValues.Camera != 0);
	}

	@Test
	public void updateFillsTheScreenFromTheDongle() {
		openConnected();
		assertEquals("M", text(screen, R.id.text_expmode));
		assertEquals("80%", text(screen, R.id.text_battery));
		assertEquals("1.0 EV", text(screen, R.id.text_lightmeter));
		assertEquals("1/125", text(screen, R.id.text_shutter));
		assertEquals("f/5.6", text(screen, R.id.text_aperture));
		assertEquals("ISO 400", text(screen, R.id.text_iso));
		assertEquals("-0.3", text(screen, R.id.text_expcomp));

		// The bars run from the camera's minimum: 1/5000 (index 2) up to Bulb
		SeekBar shutter = screen.findViewById(R.id.seekbar_shutter);
		assertEquals(69, shutter.getMax());
		assertEquals(14, shutter.getProgress());

		// ISO goes into byte 13 before the update, so one reload brings both the ISO and the other
		// values.
		Unsigned.fromShort(ShadowDongle.link.camera, 13, 800);
		update(1, 80);
		assertEquals("ISO 800", text(screen, R.id.text_iso));
	}

	@Test
	public void barsAndButtonsChangeTheLabelAndTheMeter() {
		openConnected();
		click(R.id.button_shutter_up);
		// One shutter step, from 1/125 to 1/100, moves the meter from 1.0 to 1.3 EV. The aperture
		// step below, from f/5.6 to f/6.3, brings it back to 1.0.
		assertEquals("1/100", text(screen, R.id.text_shutter));
		assertEquals("1.3 EV", text(screen, R.id.text_lightmeter));
		click(R.id.button_aperture_up);
		assertEquals("f/6.3", text(screen, R.id.text_aperture));
		assertEquals("1.0 EV", text(screen, R.id.text_lightmeter));

		SeekBar iso = screen.findViewById(R.id.seekbar_iso);
		// setProgress alone stores nothing, so onStopTrackingTouch is called as a release of the
		// bar would call it. Three steps from ISO 400 reach 800, and the meter goes from 1.0 to
		// 2.0 EV.
		iso.setProgress(iso.getProgress() + 3);
		screen.onStopTrackingTouch(iso);
		assertEquals("ISO 800", text(screen, R.id.text_iso));
		assertEquals("2.0 EV", text(screen, R.id.text_lightmeter));
	}

	@Test
	public void putSendsTheValuesAndUpdateShowsThemBack() {
		openConnected();
		click(R.id.button_aperture_up);
		click(R.id.button_iso_up);
		click(R.id.button_expcomp_down);
		click(R.id.button_put);
		// The dongle answers with its camera values
		phone.idleUntil(() -> BluartCommon.CameraValues.FNumber == 630);

		// This is the first frame received with code 0xF011. Byte 5 holds the compensation as an
		// unsigned 16-bit value, 7 the 32-bit exposure time, 11 the f-number (630 for f/6.3) and
		// 13 the ISO.
		byte[] put = ShadowDongle.link.receivedWith(0xF011).get(0);
		assertEquals(-666 & 0xFFFF, Unsigned.toShort(put, 5));
		assertEquals(80L, Unsigned.toInteger(put, 7));
		assertEquals(630, Unsigned.toShort(put, 11));
		assertEquals(500, Unsigned.toShort(put, 13));

		update(1, 80);
		assertEquals("f/6.3", text(screen, R.id.text_aperture));
		assertEquals("ISO 500", text(screen, R.id.text_iso));
		assertEquals("-0.7", text(screen, R.id.text_expcomp));
	}

	@Test
	public void putWhileNotConnectedShowsNotConnected() {
		// No dongle is picked, so BluartService stays in STATE_NONE, and put is expected to show
		// only the not_connected toast.
		launch(true);
		screen = open(R.id.button_exposure, BluartExposure.class).get();
		click(R.id.button_put);
		assertEquals(screen.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shootTurnsTheButtonToStopAndBack() {
		openConnected();
		update(1, 0xFFFFFFFFL); // Bulb: the capture runs until the next shoot
		click(R.id.button_shoot);
		// bulbActive turns true only when handleFrame gets the RTC-active frame, so this wait
		// shows the dongle answered the first shoot. The second shoot must be answered with the
		// RTC-done frame, which clears it.
		phone.idleUntil(() -> BluartCommon.bulbActive);
		assertEquals(screen.getString(R.string.button_stop), text(screen, R.id.button_shoot));

		click(R.id.button_shoot);
		phone.idleUntil(() -> !BluartCommon.bulbActive);
		assertEquals(screen.getString(R.string.button_start), text(screen, R.id.button_shoot));
		assertEquals(screen.getString(R.string.operationcode_rtc_done), ShadowToast.getTextOfLatestToast());
	}

	/** Which of shutter, aperture, ISO and compensation are on: the bar and both buttons. */
	private String enabled() {
		// Builds one character per control, 1 for on and 0 for off. It also asserts that both
		// buttons match the bar's state.
		StringBuilder on = new StringBuilder();
		int[][] controls = {
				{ R.id.seekbar_shutter, R.id.button_shutter_down, R.id.button_shutter_up },
				{ R.id.seekbar_aperture, R.id.button_aperture_down, R.id.button_aperture_up },
				{ R.id.seekbar_iso, R.id.button_iso_down, R.id.button_iso_up },
				{ R.id.seekbar_expcomp, R.id.button_expcomp_down, R.id.button_expcomp_up } };
		for (int[] control : controls) {
			boolean bar = screen.findViewById(control[0]).isEnabled();
			for (int button = 1; button < 3; button++) {
				View view = screen.findViewById(control[button]);
				assertEquals("bar and buttons agree", bar, view.isEnabled());
			}
			on.append(bar ? '1' : '0');
		}
		return on.toString();
	}

	@Test
	public void modeRulesTurnOffTheControlsTheModeDoesNotUse() {
		openConnected();
		// Mode 1 (M) leaves all four controls on.
		assertEquals("1111", enabled());
		// mode, its label, and which of shutter, aperture, ISO and compensation stay on
		Object[][] modes = { { 2, "P", "0011" }, { 3, "A", "0111" }, { 4, "S", "1011" },
				{ 0x8010, "Auto", "0000" }, { 0x8EEE, "No USB", "1000" }, { 1, "M", "1111" } };
		// For example, {3, "A", "0111"} turns shutter off and keeps aperture, ISO and compensation
		// on. The last row returns to M to check that every control comes back on.
		for (Object[] mode : modes) {
			update((Integer) mode[0], 80);
			assertEquals(mode[1], text(screen, R.id.text_expmode));
			assertEquals(mode[1].toString(), mode[2], enabled());
		}
	}
}
