/*
 * Drives the advanced screen over a connected link. The sound and vibration toggles and the level
 * buttons must reach ShadowDongle.link as sensor frames and still show when the screen is
 * reopened, and the refresh item must send a command frame. Each click is followed by phone.idle,
 * so the messages can pass through the service before anything is checked.
 */
package no.evviren.bluart.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The advanced screen's jobs, opened from the main screen, on the dongle stand-in. */
public class BluartAdvancedTest extends AppTest {

	private void click(BluartAdvanced screen, int id) {
		screen.findViewById(id).performClick();
		phone.idle();
	}

	@Test
	public void togglesSendTheSensorFrameAndComeBackOnReopen() {
		launchConnected();
		ActivityController<BluartAdvanced> advanced = open(R.id.button_advanced, BluartAdvanced.class);
		BluartAdvanced screen = advanced.get();
		click(screen, R.id.button_sound);
		phone.idleUntil(() -> ShadowDongle.link.sensor != null);
		// writeSensor puts Enable at byte 5, with sound as bit 0, so 1 means only sound is on.
		// Byte 9 still holds the reset level, 0x7fff.
		assertEquals(1, Unsigned.toShort(ShadowDongle.link.sensor, 5));
		assertEquals(0x7fff, Unsigned.toShort(ShadowDongle.link.sensor, 9));

		// The level buttons store the level as releasing the bar does
		click(screen, R.id.button_sound_up);
		click(screen, R.id.button_sound_up);
		click(screen, R.id.button_sound_up);
		click(screen, R.id.button_sound_down);
		assertEquals("2", text(screen, R.id.text_sound));
		// The frame is kept so the wait below can tell, by reference, that a new frame has
		// arrived.
		byte[] first = ShadowDongle.link.sensor;
		click(screen, R.id.button_vibration);
		phone.idleUntil(() -> ShadowDongle.link.sensor != first);
		// Both toggles are now on: 1 | 2 = 3.
		assertEquals(3, Unsigned.toShort(ShadowDongle.link.sensor, 5));
		// At level 2 the test expects 32767 - 64 = 32703, which means each level step lowers the
		// sent value by 32.
		assertEquals(32767 - 2 * 32, Unsigned.toShort(ShadowDongle.link.sensor, 9));

		phone.back(advanced, main);
		screen = open(R.id.button_advanced, BluartAdvanced.class).get();
		assertTrue(((ToggleButton) screen.findViewById(R.id.button_sound)).isChecked());
		assertTrue(((ToggleButton) screen.findViewById(R.id.button_vibration)).isChecked());
		assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar_sound)).getProgress());
	}

	@Test
	public void refreshAsksForCameraValues() {
		launchConnected();
		BluartAdvanced screen = open(R.id.button_advanced, BluartAdvanced.class).get();
		// Frames with this code may have arrived before the refresh, so they are counted first,
		// and the new frame is looked up at index asked.
		int asked = ShadowDongle.link.receivedWith(0xF005).size();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		phone.idleUntil(() -> ShadowDongle.link.receivedWith(0xF005).size() == asked + 1);
		// writeCommand puts a command's value at byte 5, and the refresh item is expected to send
		// 1 there.
		assertEquals(1, Unsigned.toShort(ShadowDongle.link.receivedWith(0xF005).get(asked), 5));
	}
}
