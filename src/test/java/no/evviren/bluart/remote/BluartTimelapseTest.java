/*
 * Opens the timelapse screen from BluartMain, sets its number pickers and checks the frame count
 * and interval in the 0xF014 frame, the stop that a second start sends, and that all-zero pickers
 * send nothing.
 */
package no.evviren.bluart.remote;

import static org.junit.Assert.assertEquals;

import android.widget.NumberPicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The timelapse screen's jobs, opened from the main screen, on the dongle stand-in. */
public class BluartTimelapseTest extends AppTest {

	private BluartTimelapse screen;

	private void set(int picker, int value) {
		((NumberPicker) screen.findViewById(picker)).setValue(value);
	}

	/**
	 * Clicks start and runs phone.idle, so the click's effects are handled before the next check.
	 */
	private void start() {
		screen.findViewById(R.id.button_start).performClick();
		phone.idle();
	}

	@Test
	public void framesAndIntervalReachTheDongleAndStartWhileRunningStops() {
		launchConnected();
		screen = open(R.id.button_interval, BluartTimelapse.class).get();
		// 1234 frames every 13 min: tens position 7 shows 1, unit position 1 is min
		set(R.id.numberPicker1, 1);
		set(R.id.numberPicker2, 2);
		set(R.id.numberPicker3, 3);
		set(R.id.numberPicker7, 4);
		set(R.id.numberPicker4, 7);
		set(R.id.numberPicker5, 3);
		set(R.id.numberPicker6, 1);
		start();
		phone.idleUntil(() -> BluartCommon.bulbActive);

		byte[] interval = ShadowDongle.link.receivedWith(0xF014).get(0);
		assertEquals(1234, Unsigned.toShort(interval, 5));
		// 13 minutes as seconds, 13 × 60 = 780, at offset 7; the 1234 frames sit at offset 5.
		assertEquals(780L, Unsigned.toInteger(interval, 7));
		assertEquals(screen.getString(R.string.button_stop), text(screen, R.id.button_start));

		start();
		phone.idleUntil(() -> !BluartCommon.bulbActive);
		// The second start sends one 0xF002 stop; the link answers 0xF007 while running, which
		// gives the rtc_done toast.
		assertEquals(1, ShadowDongle.link.receivedWith(0xF002).size());
		assertEquals(screen.getString(R.string.button_start), text(screen, R.id.button_start));
		assertEquals(screen.getString(R.string.operationcode_rtc_done), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startWithNothingSetSendsNothingAndNotConnectedSaysSo() {
		launch(true);
		screen = open(R.id.button_interval, BluartTimelapse.class).get();
		start();
		assertEquals(0, ShadowToast.shownToastCount());

		set(R.id.numberPicker7, 5);
		// With one nonzero picker start goes on, and without a connect it only toasts.
		start();
		assertEquals(screen.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
	}
}
