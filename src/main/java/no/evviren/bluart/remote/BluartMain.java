package no.evviren.bluart.remote;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The start of the app: starts BluartService, shows the link and a summary of the camera, takes
 * the trigger delay and opens the exposure, timelapse and advanced screens.
 */
public class BluartMain extends Activity {

	// DEBUG
	private static final String TAG = "bluArtMain";
	/**
	 * When true, the lifecycle logs go out at error level and the message logs at info level.
	 */
	private static final boolean D = true;

	// Request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_SCREEN = 3;

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected, so every send checks it
	 * first.
	 */
	Messenger mService = null;
	boolean mIsBound;
	/**
	 * The replyTo of every message to the service; register and unregister use this same instance
	 * so the service's remove finds it.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	private EditText delayText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D) Log.e(TAG, "+++ ON CREATE +++");

		setContentView(R.layout.main_activity);
		delayText = (EditText) findViewById(R.id.text_delay);

		// The service lives from here until this screen is destroyed
		startService(new Intent(this, BluartService.class));

		// A refusal comes back in onActivityResult and ends this screen.
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		}
	}

	/**
	 * Binds with BIND_AUTO_CREATE even when the service has not been created yet: the start
	 * from onCreate may still be on its way.
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();
		if (D) Log.e(TAG, "+ ON RESUME +");
		doBindService();
	}

	/**
	 * Leaving the screen takes the trigger delay from its field; an empty field keeps the old one.
	 */
	@Override
	public synchronized void onPause() {
		super.onPause();
		// The delay is read before unbinding, so it is stored even when the unbind fails.
		String delay = delayText.getText().toString();
		if (delay.length() > 0) {
			BluartCommon.triggerDelay = Integer.parseInt(delay);
		}
		// Unbinding runs on every pause; any failure is only logged so the pause still completes.
		try {
			doUnbindService();
		} catch (Throwable t) {
			Log.e(TAG, "Failed to unbind from the service", t);
		}
		if (D) Log.e(TAG, "- ON PAUSE -");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This ends only the started state; the service stays while any screen is still bound.
		stopService(new Intent(this, BluartService.class));
		if (D) Log.e(TAG, "--- ON DESTROY ---");
	}

	/**
	 * Opens the screen of the button, for a result: a screen hands a picked device back.
	 */
	public void buttonCommand(View v) {
		switch (v.getId()) {
		case R.id.button_exposure:
			startActivityForResult(new Intent(this, BluartExposure.class), REQUEST_SCREEN);
			break;
		case R.id.button_interval:
			startActivityForResult(new Intent(this, BluartTimelapse.class), REQUEST_SCREEN);
			break;
		case R.id.button_advanced:
			startActivityForResult(new Intent(this, BluartAdvanced.class), REQUEST_SCREEN);
			break;
		}
	}

	/** Updates the status on the action bar. */
	private final void setStatus(int resId) {
		final ActionBar actionBar = getActionBar();
		actionBar.setSubtitle(resId);
	}

	// Handles the messages sent back from the service
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// These codes match BluartService's replies: 1 state, 4 device name, 5 toast, 20
			// registered.
			switch (msg.what) {
			case 1: // state change
				if (D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				case BluartService.STATE_CONNECTED:
					setStatus(R.string.title_connected);
					break;
				case BluartService.STATE_CONNECTING:
					setStatus(R.string.title_connecting);
					break;
				// 1 is the listen state the service never sets; it shows as not connected.
				case 1:
				case BluartService.STATE_NONE:
					setStatus(R.string.title_not_connected);
					break;
				}
				break;
			case 4: // device name
				Toast.makeText(getApplicationContext(),
						"Connected to " + msg.getData().getString("device_name"),
						Toast.LENGTH_SHORT).show();
				break;
			case 5: // toast
				Toast.makeText(getApplicationContext(), msg.getData().getString("toast"),
						Toast.LENGTH_SHORT).show();
				break;
			// Command 50 asks the dongle for its settings with value 0; the menu refresh sends 1.
			case 20: // registered: ask for the camera values
				sendMessageToService(50, BluartCommon.NWROC_UpdateSettings, 0);
				break;
			// The service loads CameraValues before it forwards this code, so the views read the
			// shared fields.
			case BluartCommon.NWRPC_CameraValues: // camera values received
				BluartCommon.CameraValues.updateCameraLensText((TextView) findViewById(R.id.text_model_lens), BluartMain.this);
				BluartCommon.CameraValues.updateCameraModeText((TextView) findViewById(R.id.text_expmode));
				BluartCommon.CameraValues.updateBatteryText((TextView) findViewById(R.id.text_battery), BluartMain.this);
				BluartCommon.CameraValues.updateShutterText((TextView) findViewById(R.id.text_shutter), BluartMain.this);
				BluartCommon.CameraValues.updateApertureText((TextView) findViewById(R.id.text_aperture), BluartMain.this);
				BluartCommon.CameraValues.updateISOText((TextView) findViewById(R.id.text_iso), BluartMain.this);
				BluartCommon.CameraValues.updateExpCompText((TextView) findViewById(R.id.text_expcomp), BluartMain.this);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			Log.i(TAG, "BluartService Attached.");
			// Register with 10; the service answers with the current state, then 20.
			try {
				// Register this client with the service
				Message msg = Message.obtain(null, 10);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				Log.e(TAG, "BluartService Crashed.");
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "BluartService Disconnected.");
			mService = null;
		}
	};

	void doBindService() {
		Log.i(TAG, "BluartService Binding.");
		bindService(new Intent(this, BluartService.class), mConnection, Context.BIND_AUTO_CREATE);
		// Set as soon as the bind is asked for, so a pause before onServiceConnected still unbinds
		// and only skips the 30 message.
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			// Unregister with 30 before unbinding so the service stops sending to this messenger.
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, 30);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					Log.e(TAG, "BluartService Crashed.");
				}
			}
			Log.i(TAG, "BluartService Unbinding.");
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	private void sendMessageToService(int what, int arg1, int arg2) {
		// Dropped without notice until the service is attached.
		if (mIsBound && mService != null) {
			try {
				Message msg = Message.obtain(null, what, arg1, arg2);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				Log.e(TAG, "BluartService Crashed?");
			}
		}
	}

	/**
	 * The service connects to the picked device when its address comes in a start intent.
	 */
	private void connectDevice(Intent data) {
		// The address goes in a start intent, not a message, so the connect does not depend on
		// this screen being bound.
		Intent intent = new Intent(this, BluartService.class);
		intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS,
				data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		startService(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D) Log.d(TAG, "ActivityRequest " + requestCode + " onActivityResult " + resultCode);
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			if (resultCode == Activity.RESULT_OK) {
				connectDevice(data);
			}
			break;
		case REQUEST_SCREEN:
			// A screen passes a device picked there back with result code 1
			if (resultCode == Activity.RESULT_FIRST_USER) {
				connectDevice(data);
			}
			break;
		case REQUEST_ENABLE_BT:
			if (resultCode != Activity.RESULT_OK) {
				Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.option_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// The same settings request as on registration, sent with value 1.
			sendMessageToService(50, BluartCommon.NWROC_UpdateSettings, 1);
			return true;
		case R.id.insecure_connect_scan:
			startActivityForResult(new Intent(this, DeviceListActivity.class), REQUEST_CONNECT_DEVICE);
			return true;
		}
		return false;
	}
}
