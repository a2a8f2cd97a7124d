package no.evviren.bluart.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the phone's part that Robolectric does not play: it creates BluartService with
 * Robolectric's service controller when it is started, hands its binder to bindService, passes
 * each started-service intent to onStartCommand, switches the adapter on with the dongle
 * (ShadowDongle) paired, opens a started screen and hands its result back, and runs the main
 * looper, to which the service's threads post, until a condition holds.
 */
public class Phone {

	private static final long WAIT_MS = 10000;

	public final ServiceController<BluartService> service = Robolectric.buildService(BluartService.class);
	public final BluetoothDevice dongle;
	private final ShadowApplication app;
	private boolean created;
	private int startId;

	public Phone(boolean bluetoothOn) {
		Application application = RuntimeEnvironment.getApplication();
		app = shadowOf(application);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(bluetoothOn);

		dongle = adapter.getRemoteDevice(ShadowDongle.ADDRESS);
		ShadowDongle shadow = Shadow.extract(dongle);
		shadow.setName(ShadowDongle.NAME);
		shadow.setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(dongle));

		// The binder comes from onBind before onCreate has run, whereas Android creates a service
		// before binding it.
		app.setComponentNameAndServiceForBindService(
				new ComponentName(application, BluartService.class), service.get().onBind(null));
	}

	/** Runs the main looper and passes on service intents until the condition holds. */
	public void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + WAIT_MS;
		while (true) {
			List<Intent> started = new ArrayList<Intent>();
			for (Intent intent; (intent = app.getNextStartedService()) != null; ) started.add(intent);
			if (!started.isEmpty() && !created) {
				service.create();
				created = true;
			}
			// What is queued already, such as a bind and its registration, runs before the start
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : started) service.get().onStartCommand(intent, 0, ++startId);
			// This destroys the service on any stopService, even with a client bound, whereas
			// Android keeps a bound service until its clients unbind.
			if (app.getNextStoppedService() != null) close();

			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + WAIT_MS + " ms");
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public void idle() {
		idleUntil(() -> true);
	}

	/** Opens the screen the caller started last, for a result, with the caller paused. */
	public <T extends Activity> ActivityController<T> open(ActivityController<?> caller, Class<T> type) {
		ShadowActivity.IntentForResult started = shadowOf(caller.get()).getNextStartedActivityForResult();
		if (started == null || !started.intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError(type.getSimpleName() + " was not started");
		}
		caller.pause();
		ActivityController<T> screen = Robolectric.buildActivity(type, started.intent).setup();
		idle();
		return screen;
	}

	/** Closes the screen (back, unless it finished itself) and hands its result to the caller. */
	public void back(ActivityController<?> screen, ActivityController<?> caller) {
		if (!screen.get().isFinishing()) screen.get().finish();
		ShadowActivity shadow = shadowOf(screen.get());
		screen.pause().stop().destroy();
		shadowOf(caller.get()).receiveResult(screen.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
		caller.resume();
		idle();
	}

	/** Destroys the service, as stopService does; the next start creates it anew. */
	public void close() {
		if (created) {
			service.destroy();
			created = false;
		}
	}
}
