/*
 * Base class for the screen tests. Each test calls launch or launchConnected, which creates a
 * Phone with Bluetooth on or off and runs BluartMain through setup, and close shuts that Phone
 * down afterwards. BluartCommon keeps the bulb and sensor state in statics that outlive any
 * activity, so they are reset before each test. pickDongle and open reach their screens through
 * the menu and buttons, as a user would.
 */
package no.evviren.bluart.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowListView;

/** The app as its users run it: launched from the main screen, on the phone's part and the dongle. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDongle.class)
public abstract class AppTest {

	protected Phone phone;
	protected ActivityController<BluartMain> main;

	@Before
	public void resetSharedState() {
		BluartCommon.bulbActive = false;
		BluartCommon.soundSensorActive = false;
		BluartCommon.vibrationSensorActive = false;
		// The level starts at 32767. BluartAdvancedTest expects this value at byte 9 of the first
		// sensor frame.
		BluartCommon.soundSensorLevel = 0x7fff;
		BluartCommon.vibrationSensorLevel = 0x7fff;
	}

	@After
	public void close() {
		phone.close();
	}

	protected void launch(boolean bluetoothOn) {
		phone = new Phone(bluetoothOn);
		main = Robolectric.buildActivity(BluartMain.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		phone.idle();
	}

	/** From the screen's menu: DeviceListActivity, the paired dongle picked. */
	protected void pickDongle(ActivityController<? extends Activity> screen) {
		shadowOf(screen.get()).clickMenuItem(R.id.insecure_connect_scan);
		ActivityController<DeviceListActivity> list = phone.open(screen, DeviceListActivity.class);
		ShadowListView paired = shadowOf((ListView) list.get().findViewById(R.id.paired_devices));
		paired.populateItems();
		// Index 0 is the first bonded device listed after populateItems.
		paired.performItemClick(0);
		phone.back(list, screen);
	}

	protected void launchConnected() {
		launch(true);
		pickDongle(main);
		// 3 is BluartService.STATE_CONNECTED. getState is static, so the test can poll it without
		// binding.
		phone.idleUntil(() -> BluartService.getState() == 3);
	}

	/** Opens a screen with its button on the main screen. */
	protected <T extends Activity> ActivityController<T> open(int button, Class<T> type) {
		main.get().findViewById(button).performClick();
		return phone.open(main, type);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
