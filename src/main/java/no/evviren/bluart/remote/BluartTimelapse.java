/*
 * Collects a timelapse frame count and interval from digit pickers, packs them into a 20-byte
 * command and hands it to BluartService through a Messenger for Bluetooth writing, or asks the
 * service to stop a running timelapse. The activity binds only when the service is already
 * running, registers its own Messenger once the connection arrives, and unregisters and unbinds on
 * pause, stop or destroy. Replies from the service land in IncomingHandler, which updates the
 * action bar subtitle and flips the start button label. The static BluartCommon running flag
 * decides whether the button starts or stops, and the computed values are stored in BluartCommon.
 */
package no.evviren.bluart.remote;

import android.app.ActionBar;
import android.app.Activity;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Toast;

/**
 * Lets the user set up a timelapse (number of frames and interval) and
 * sends it to the camera through BluartService.
 */
public class BluartTimelapse extends Activity {

	// DEBUG
	private static final String TAG = "bluArtTimelapse";
	/**
	 * When false, every log call guarded by it is skipped; the error logs in the catch blocks run
	 * regardless.
	 */
	private static final boolean D = true;

	/** Messenger for sending messages to BluartService */
	Messenger mService = null;
	/**Flag indicating whether we have called bind on the service. */
	boolean mIsBound;
	/**Messenger to handle incoming messages from service */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	// Name of the connected device
	private String mConnectedDeviceName = null;
	
	// GUI objects
	private Button startButton;
	/**
	 * Four digit pickers for the frame count (ones, tens, hundreds, thousands), so the count
	 * ranges from 0 to 9999.
	 */
	private NumberPicker framePicker1;
	private NumberPicker framePicker10;
	private NumberPicker framePicker100;
	private NumberPicker framePicker1000;
	/**
	 * The interval is a ones digit plus a tens digit limited to 0-5, giving 0 to 59, scaled by the
	 * unit picker.
	 */
	private NumberPicker intervalPicker1;
	private NumberPicker intervalPicker10;
	private NumberPicker intervalPickerMode;
	
	// NumberPickers
	private String[] intervalStringArray = {
			"sec", "min", "hrs",
			"sec", "min", "hrs",
			"sec", "min", "hrs"
	};
	/**
	 * Both label arrays repeat their values, so picker positions map back by reduction: tens
	 * positions 6-11 mean 0-5 again, and unit positions come in groups of three.
	 */
	private String[] intervalHighArray = {
			"0", "1", "2", "3", "4", "5",
			"0", "1", "2", "3", "4", "5" 
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(D) Log.e(TAG, "+++ ON CREATE +++");
		
		// Set result CANCELED in case the user backs out
		setResult(Activity.RESULT_CANCELED);

		setContentView(R.layout.activity_timelapse);

		startButton = (Button)findViewById(R.id.button_start);
		// The label follows the shared running flag when the screen opens; later changes come from
		// service messages.
		if (BluartCommon.bulbActive)
			startButton.setText(getString(R.string.button_stop));

		// Layout ids don't follow digit order: numberPicker1 is the thousands digit and
		// numberPicker7 the ones digit.
		framePicker1 = (NumberPicker)findViewById(R.id.numberPicker7);
		framePicker10 = (NumberPicker)findViewById(R.id.numberPicker3);
		framePicker100 = (NumberPicker)findViewById(R.id.numberPicker2);
		framePicker1000 = (NumberPicker)findViewById(R.id.numberPicker1);
		intervalPicker1 = (NumberPicker)findViewById(R.id.numberPicker5);
		intervalPicker10 = (NumberPicker)findViewById(R.id.numberPicker4);
		intervalPickerMode = (NumberPicker)findViewById(R.id.numberPicker6);
		
		framePicker1.setMinValue(0);
		framePicker10.setMinValue(0);
		framePicker100.setMinValue(0);
		framePicker1000.setMinValue(0);
		intervalPicker1.setMinValue(0);
		intervalPicker10.setMinValue(0);
		intervalPickerMode.setMinValue(0);

		framePicker1.setMaxValue(9);
		framePicker10.setMaxValue(9);
		framePicker100.setMaxValue(9);
		framePicker1000.setMaxValue(9);
		intervalPicker1.setMaxValue(9);
		// setDisplayedValues needs one label for every value from min to max, so these maxima come
		// from the array lengths: 12 tens positions and 9 unit positions.
		intervalPicker10.setMaxValue(intervalHighArray.length - 1);
		intervalPickerMode.setMaxValue(intervalStringArray.length - 1);

		intervalPickerMode.setDisplayedValues(intervalStringArray);
		intervalPicker10.setDisplayedValues(intervalHighArray);
		
		framePicker1.setValue(0);
		framePicker10.setValue(0);
		framePicker100.setValue(0);
		framePicker1000.setValue(0);
		intervalPicker1.setValue(0);
		intervalPicker10.setValue(0);
		intervalPickerMode.setValue(0);
	}

	@Override
	public void onStart() {
		super.onStart();
		if(D) Log.e(TAG, "++ ON START ++");
	}
	
	@Override
	public synchronized void onResume() {
		super.onResume();
		// With no binding, mService stays null and every send from this screen is dropped.
		if(D) Log.e(TAG, "+ ON RESUME +");

		// Bind to BluartService if running
		if (BluartService.isRunning())
			doBindService();
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		try {
			// Unbinding repeats on stop and destroy; after the first call mIsBound is false, so
			// later calls do nothing.
			doUnbindService();
		} catch (Throwable t) {
            Log.e("TAG", "Failed to unbind from the service", t);
		}
		if(D) Log.e(TAG, "- ON PAUSE -");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		try {
			doUnbindService();
		} catch (Throwable t) {
            Log.e("TAG", "Failed to unbind from the service", t);
		}
		if(D) Log.e(TAG, "-- ON STOP --");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			doUnbindService();
		} catch (Throwable t) {
            Log.e("TAG", "Failed to unbind from the service", t);
		}
		if(D) Log.e(TAG, "--- ON DESTROY ---");
	}

	/**
	 * Receives the clicked view; only the start button acts, and any other id falls through to the
	 * default break.
	 */
	public void buttonCommand(View v) {
		switch (v.getId()) {
		default:
			break;

		case R.id.button_start:
			// The shared flag, not the button text, chooses between building a new timelapse and
			// sending the stop command with arguments 61442 and 1.
			if (!BluartCommon.bulbActive) {
				// Digits combine by place value, e.g. thousands 1, hundreds 2, tens 0, ones 5
				// gives 1205 frames.
				BluartCommon.IntervalValues.Frames	= framePicker1.getValue() +
										framePicker10.getValue() * 10 +
										framePicker100.getValue() * 100 +
										framePicker1000.getValue() * 1000;
				
				BluartCommon.IntervalValues.Interval = intervalPicker1.getValue();
				int tempInterval = intervalPicker10.getValue();
				// Reduces the repeated labels, e.g. position 7 becomes 1, so with ones digit 3 the
				// interval is 13.
				if (tempInterval > 5)
					tempInterval -= 6;
				BluartCommon.IntervalValues.Interval += tempInterval * 10;

				// Interval unit in seconds
				tempInterval = intervalPickerMode.getValue();
				// Converts the unit to a factor in seconds: positions 0, 3 and 6 give 1, positions
				// 1, 4 and 7 give 60, positions 2, 5 and 8 give 3600.
				switch (tempInterval) {
				case 0: case 3: case 6: tempInterval = 1; break;
				case 1: case 4: case 7: tempInterval = 60; break;
				case 2: case 5: case 8: tempInterval = 3600; break;
				default: break;
				}
				// Example: 13 with unit position 4 gives 13 × 60 = 780 seconds; the largest
				// possible value is 59 × 3600 = 212400.
				BluartCommon.IntervalValues.Interval *= tempInterval;

				// Values are stored in BluartCommon before this check, so they change even when
				// nothing is sent; the command goes out only if either value is nonzero.
				if ((BluartCommon.IntervalValues.Frames > 0) ||
					(BluartCommon.IntervalValues.Interval > 0)
				) {
					// Without a live connection the user gets a toast and nothing is sent.
					if (BluartService.getState() != BluartService.STATE_CONNECTED) {
						Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
					} else {
						// A 20-byte little-endian frame is written. Bytes 18 and 19 stay zero.
						byte[] send = new byte[20];
						Unsigned.fromShort(send, 0, 61460);
						Unsigned.fromByte(send, 2, (short) 17);
						Unsigned.fromShort(send, 3, 61460);
						// Frames is written as 16 bits, which holds the picker maximum of 9999.
						Unsigned.fromShort(send, 5, BluartCommon.IntervalValues.Frames);
						// The interval takes 4 bytes, enough for 212400 seconds.
						Unsigned.fromInteger(send, 7, BluartCommon.IntervalValues.Interval);
						// Duration is read from BluartCommon and is not set on this screen.
						Unsigned.fromInteger(send, 11, BluartCommon.IntervalValues.Duration);
						Unsigned.fromByte(send, 15, (short) 17);
						Unsigned.fromInteger(send, 16, 0);

						// Send to service for BT writing
						sendMessageToService(40, -1, -1, send);

						if (D) Log.i("TAG", "Frames: " + BluartCommon.IntervalValues.Frames + ", Interval: " + BluartCommon.IntervalValues.Interval);
					}
				}
			} else {
				// Stop the running timelapse
				sendMessageToService(50, 61442, 1);
			}
			break;
		}
	}
	
	/** Updates the status on the action bar. */
    private final void setStatus(int resId) {
        final ActionBar actionBar = getActionBar();
        actionBar.setSubtitle(resId);
    }

    /** Updates the status on the action bar. */
    private final void setStatus(CharSequence subTitle) {
        final ActionBar actionBar = getActionBar();
        actionBar.setSubtitle(subTitle);
    }
	
	/**
	 * The handler is created in a field initializer, so it uses the Looper of the thread that
	 * constructs the activity, and its UI calls run there.
	 */
	class IncomingHandler extends Handler { // Handler of incoming messages from service.
		@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Message 20 and camera values are accepted and ignored here.
            case 20:
            case BluartCommon.NWRPC_CameraValues:
            	break;
                
            case 1: // state change
                if(D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);

                // Connection states 0 and 1 both show not connected.
                switch (msg.arg1) {
                case BluartService.STATE_CONNECTED:
                    setStatus(getString(R.string.title_connected));
                	break;
                case BluartService.STATE_CONNECTING:
                    setStatus(R.string.title_connecting);
                	break;
                case 1:
                case BluartService.STATE_NONE:
                    setStatus(R.string.title_not_connected);
                    break;
                }
                break;
            
            case 4:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString("device_name");
                Toast.makeText(getApplicationContext(), "Connected to " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                break;
            case 5:
                Toast.makeText(getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                break;
            // These two service messages keep the button label in step with the timelapse state.
            case BluartCommon.NWROC_RTCActive: // timelapse running
            	startButton.setText(getString(R.string.button_stop));
            	break;
            case BluartCommon.NWROC_RTCDone: // timelapse done
            	startButton.setText(getString(R.string.button_start));
                Toast.makeText(getApplicationContext(), getString(R.string.operationcode_rtc_done), Toast.LENGTH_SHORT).show();
            	break;
            default:
                // Unknown codes go to the base Handler.
                super.handleMessage(msg);
                break;
            }
        }
	}
	
	/**
     * Binds to BluartService
     */

	void doBindService() {
		if (D) Log.i(TAG, "BluartService Binding.");
        bindService(new Intent(this, BluartService.class), mConnection, Context.BIND_AUTO_CREATE);
        // The flag is set right after bindService, before onServiceConnected, so mService can
        // still be null; every sender checks both.
        mIsBound = true;
    }

    void doUnbindService() {
        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (mService != null) {
                try {
                    // Message 30 carries our replyTo Messenger and mirrors the registration sent
                    // as message 10 on connect.
                    Message msg = Message.obtain(null, 30);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                	Log.e(TAG, "BluartService Crashed.");
                }
            }
            // Detach our existing connection.
        	if (D) Log.i(TAG, "BluartService Unbinding.");
            // Unbinding runs even if the unregister message failed, so the binding is always
            // released.
            unbindService(mConnection);
            mIsBound = false;
        }
    }
    
    private ServiceConnection mConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the service binder so commands can be sent as Messages.
            mService = new Messenger(service);

            if (D) Log.i(TAG, "BluartService Attached.");

            try {
                // Register with the service
                Message msg = Message.obtain(null, 10);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "BluartService Crashed.");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (D) Log.i(TAG, "BluartService Disconnected.");
            // Only mService is cleared; mIsBound stays true, so doUnbindService still unbinds
            // later.
            mService = null;
        }
    };

    /**
     * Sends a command to the service. Without a live binding the command is dropped with no
     * feedback.
     */
    private void sendMessageToService(int command, int arg1, int arg2) {
        if (mIsBound) {
            if (mService != null) {
                try {
                    // Message.obtain draws from the platform message pool; replyTo lets the
                    // service answer this activity.
                    Message msg = Message.obtain(null, command, arg1, arg2);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    Log.e(TAG, "BluartService Crashed?");
                }
            }
        }
    }
    
    /**
     * Same as the three-argument form, but an extra payload such as the timelapse byte array
     * travels in msg.obj.
     */
    private void sendMessageToService(int command, int arg1, int arg2, Object object) {
        if (mIsBound) {
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, command, arg1, arg2, object);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    Log.e(TAG, "BluartService Crashed?");

                }
            }
        }
    }
    
    /**
     * Launch the DeviceListActivity to see devices and do scan
     */
    private void startDeviceListActivity() {
        if (D) Log.i(TAG, "Open DeviceListActivity");
        // Launch the DeviceListActivity to see devices and do scan
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        // Request code 1 is the one onActivityResult matches.
        startActivityForResult(serverIntent, 1);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (D) Log.d(TAG, "ActivityRequest " + requestCode + " onActivityResult " + resultCode);
        switch (requestCode) {
        case 1:
        	// Go back to main activity and pass the result on
            if (resultCode == Activity.RESULT_OK) {
            	// A chosen device is passed up with RESULT_FIRST_USER and this screen closes; any
            	// other result keeps the screen and the CANCELED result set in onCreate.
            	setResult(Activity.RESULT_FIRST_USER, data);
            	finish();
            }
            break;
        }
    }

    
	// OPTIONS MENU

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for unhandled items so the framework keeps dispatching them.
        boolean returnValue = true;
        switch (item.getItemId()) {
    	case R.id.insecure_connect_scan:
                // Launch the DeviceListActivity to see devices and do scan
                startDeviceListActivity();
                break;
        case R.id.refresh:
        	// Asks the service to refresh settings, using command 50 with NWROC_UpdateSettings and
        	// 1.
        	sendMessageToService(50, BluartCommon.NWROC_UpdateSettings, 1);
        	break;
    	default:
    		returnValue = false;
        	break;
        }
        
        return returnValue;
    }

}
