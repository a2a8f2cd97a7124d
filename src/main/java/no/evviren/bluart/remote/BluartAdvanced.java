package no.evviren.bluart.remote;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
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
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class BluartAdvanced extends Activity implements SeekBar.OnSeekBarChangeListener {
	private static final String TAG = "bluArtAdvanced";
	private static final boolean D = true;

	private SeekBar soundBar;
	private SeekBar vibrationBar;
	private TextView soundText;
	private TextView vibrationText;
	private ToggleButton soundButton;
	private ToggleButton vibrationButton;
	private Button button;
	
	// Used for communication with the BluartService
	Messenger mService = null;

	// Flag indicating whether we have called bind on the service
	boolean mIsBound;

	// Target we publish for clients to send messages to IncomingHandler
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	// Name of the connected device
	private String mConnectedDeviceName = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (D) Log.e(TAG, "+++ ON CREATE +++");

		// Initialize the window
		setResult(Activity.RESULT_CANCELED);
		setContentView(R.layout.activity_advanced);
		soundBar = (SeekBar) findViewById(R.id.seekbar_sound);
		vibrationBar = (SeekBar) findViewById(R.id.seekbar_vibration);
		soundBar.setOnSeekBarChangeListener(this); 
		vibrationBar.setOnSeekBarChangeListener(this);
		soundText = (TextView) findViewById(R.id.text_sound);
		vibrationText = (TextView) findViewById(R.id.text_vibration);
		soundButton = (ToggleButton) findViewById(R.id.button_sound);
		vibrationButton = (ToggleButton) findViewById(R.id.button_vibration);
	}

    @Override
    public void onStart() {
    	super.onStart();
    	if(D) Log.e(TAG, "++ ON START ++");
    }

    @Override
	public synchronized void onResume() {
    	super.onResume();
    	if(D) Log.e(TAG, "+ ON RESUME +");
    	// Binds only to a service that is already running; with BIND_AUTO_CREATE binding would
    	// otherwise start it.
    	if (BluartService.isRunning())
    		doBindService();
    	
    	// Restores toggles and sliders from the static BluartCommon state each time the screen
    	// returns, so values set on another screen show up here.
    	sensorVibrationEnable(BluartCommon.vibrationSensorActive);
    	sensorSoundEnable(BluartCommon.soundSensorActive);
    }
    
    @Override
    public synchronized void onPause() {
        super.onPause();
        try{
        	// Unbinding runs in onPause, onStop and onDestroy; doUnbindService checks mIsBound, so
        	// the later calls do nothing once the first has run.
        	doUnbindService();
        }
        catch(Throwable t){
            Log.e("TAG", "Failed to unbind from the service", t);
        }
        if(D) Log.e(TAG, "- ON PAUSE -");
    }

    @Override
    public void onStop() {
        super.onStop();
        try{
        	doUnbindService();
        }
        catch(Throwable t){
            Log.e("TAG", "Failed to unbind from the service", t);
        }
        if(D) Log.e(TAG, "-- ON STOP --");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
        	doUnbindService();
        }
        catch(Throwable t){
            Log.e("TAG", "Failed to unbind from the service", t);
        }
        if(D) Log.e(TAG, "--- ON DESTROY ---");
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch(seekBar.getId()) {
		case R.id.seekbar_sound:
			soundText.setText(Integer.toString(progress));
			break;
		case R.id.seekbar_vibration:
			vibrationText.setText(Integer.toString(progress));
		}
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch(seekBar.getId()) {
		case R.id.seekbar_sound:
			// Maps progress to a level where a higher slider means a lower threshold: progress 0
			// gives 32767, progress 100 gives 32767 - 3200 = 29567. sensorSoundEnable inverts
			// this, so both formulas must change together.
			BluartCommon.soundSensorLevel = 32767 - (seekBar.getProgress() * 32);
			break;
		case R.id.seekbar_vibration:
			// Same inverse mapping as the sound bar but based on 32000, not 32767;
			// sensorVibrationEnable uses the same base to restore the slider. Progress 10 gives
			// 32000 - 320 = 31680.
			BluartCommon.vibrationSensorLevel = 32000 - (seekBar.getProgress() * 32);
			break;
		}
	}
	
	/**
	 * Click handler for the sensor toggle buttons and the level up/down buttons
	 */
	public void buttonAdvanced(View v) {
		switch(v.getId())
		{ 
		case R.id.button_vibration: // Send bluetooth message
			//ToDo Recycle with use of message queue?
			sendMessageToService(110, -1, -1);		
			sensorVibrationEnable(((ToggleButton) v).isChecked());
			break;
		case R.id.button_sound: // Send bluetooth message
			//ToDo Recycle with use of message queue?
			sendMessageToService(100, -1, -1);
			sensorSoundEnable(((ToggleButton) v).isChecked());
			break;

		case R.id.button_vibration_down:
			// Bounds are checked before stepping, but setProgress also clamps to 0..max. The
			// change reaches onProgressChanged (label) only, so the level is stored here the way
			// releasing the bar stores it.
			if (vibrationBar.getProgress() != 0) 
				vibrationBar.setProgress(vibrationBar.getProgress() - 1);
			onStopTrackingTouch(vibrationBar);
			break;
		case R.id.button_vibration_up:
			if (vibrationBar.getProgress() <  vibrationBar.getMax()) 
				vibrationBar.setProgress(vibrationBar.getProgress() + 1);
			onStopTrackingTouch(vibrationBar);
			break;

		case R.id.button_sound_down:
			if (soundBar.getProgress() != 0)
				soundBar.setProgress(soundBar.getProgress() - 1);
			onStopTrackingTouch(soundBar);
			break;
		case R.id.button_sound_up:
			if (soundBar.getProgress() < soundBar.getMax()) 
				soundBar.setProgress(soundBar.getProgress() + 1);
			onStopTrackingTouch(soundBar);
			break;
		}
	}
	
	public void sensorSoundEnable(boolean enable) {
		soundButton.setChecked(enable);
		
		// Inverse of the mapping in onStopTrackingTouch; integer division drops the remainder, so
		// the default level 0x7fff (32767) gives progress 0. setProgress clamps values outside
		// 0..max.
		soundBar.setProgress((32767 - BluartCommon.soundSensorLevel) / 32);
		soundBar.setEnabled(enable);
		button = (Button) findViewById(R.id.button_sound_down);
		button.setEnabled(enable);
		button = (Button) findViewById(R.id.button_sound_up);
		button.setEnabled(enable);

	}
	public void sensorVibrationEnable(boolean enable) {
		vibrationButton.setChecked(enable);
		
		// With the default level 0x7fff (32767) the difference is negative, (32000 - 32767) / 32 =
		// -23, and setProgress clamps it to 0.
		vibrationBar.setProgress((32000 - BluartCommon.vibrationSensorLevel) / 32);
		vibrationBar.setEnabled(enable);
		button = (Button) findViewById(R.id.button_vibration_down);
		button.setEnabled(enable);
		button = (Button) findViewById(R.id.button_vibration_up);
		button.setEnabled(enable);
	}
	
	/**
	 * Sets the status of the connection
	 * @param resId the resource identifier for the string
	 */
	@SuppressWarnings("deprecation")
	private final void setStatus(int resId) {
		final ActionBar actionBar = getActionBar();
		actionBar.setSubtitle(resId);
	}

	/**
	 * Sets the status of the connection
	 * @param subTitle the subtitle
	 */
	@SuppressWarnings("deprecation")
	private final void setStatus(CharSequence subTitle) {
		final ActionBar actionBar = getActionBar();
		actionBar.setSubtitle(subTitle);
	}

	/**
	 * Handler for messages sent back from the BluartService
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) 
		{

			// The codes here are shared with the service: 1 state change, 4 device name, 5 toast;
			// arg1 of a state change is 0..3.
			switch (msg.what) 
			{
			case 4: // device name
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString("device_name");
				Toast.makeText(getApplicationContext(), "Connected to "
						+ mConnectedDeviceName, Toast.LENGTH_SHORT).show();
				break;
			case 5: // toast
				Toast.makeText(getApplicationContext(), msg.getData().getString("toast"),
						Toast.LENGTH_SHORT).show();
				break;
			case 1: // state change
				if(D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				case BluartService.STATE_CONNECTED:
					setStatus(getString(R.string.title_connected));
					break;
				case BluartService.STATE_CONNECTING:
					setStatus(R.string.title_connecting);
					break;
				case 1: // listen
				case BluartService.STATE_NONE:
					setStatus(R.string.title_not_connected);
					break;
				}
				break;

			// These codes are accepted and ignored so that they do not reach the default handler.
			case 20:
			case BluartCommon.NWROC_RTCActive:
			case BluartCommon.NWRPC_CameraValues:
				break;
			case BluartCommon.NWROC_RTCDone:
				Toast.makeText(getApplicationContext(), getString(R.string.operationcode_rtc_done),
						Toast.LENGTH_SHORT).show();
				break;

			default:
				super.handleMessage(msg);
			}
		}
	}
	/**
	 * Sends a message to the BluartService if it is bound
	 */
	private void sendMessageToService(int message, int order, int value)
	{
		if (mIsBound) 
		{
			if (mService != null) 
			{
				try 
				{
					Message msg = Message.obtain(null, message, order, value);
					msg.replyTo = mMessenger;
					mService.send(msg);

				} 
				catch (RemoteException e) 
				{
					Log.e(TAG, "BluartService Crashed?");
				}
			}
		}
	}
	/**
	 * Sends a message with an attached object to the BluartService if it is bound
	 */
	private void sendMessageToService(int message, int order, int value, Object data) 
	{
		if (mIsBound) 
		{
			if (mService != null) 
			{
				try 
				{
					Message msg = Message.obtain(null, message, order, value, data);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} 
				catch (RemoteException e) 
				{
					Log.e(TAG, "BluartService Crashed?");
				}
			}
		}
	}

	/**
	 * Class for interacting with the main interface of the service.
	 * It sends the first message to the service once connected.
	 */
	private ServiceConnection mConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.
			mService = new Messenger(service);
			Log.i(TAG, "BluartService Attached.");

			// Is sending the client registration as first message to make it possible to echo a response from the service;
			try 
			{
				Message msg = Message.obtain(null, 10);
				msg.replyTo = mMessenger;
				mService.send(msg);
			}
			catch (RemoteException e) 
			{
				// In this case the service has crashed before we could even do anything with it
				Log.e(TAG, "BluartService Crashed.");
			}
		}

		public void onServiceDisconnected(ComponentName className) 
		{
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			Log.i(TAG, "BluartService Disconnected.");
			// Clearing mService stops sends, but mIsBound stays true, so doUnbindService still
			// calls unbindService.
			mService = null;
		}
	};

	/**
	 * Binds to the BluartService.
	 * The communication with the service is started here
	 */
	void doBindService() 
	{
		Log.i(TAG, "BluartService Binding.");
		bindService(new Intent(this, BluartService.class), mConnection, BIND_AUTO_CREATE);
		mIsBound = true;
	}

	/**
	 * This piece stops the communication with the BluartService.
	 * The BluartService will still be running.
	 */
	void doUnbindService() 
	{
		if (mIsBound) 
		{
			// If we have received the service, and hence registered with it, then now is the time to unregister.
			if (mService != null) 
			{
				try 
				{
					Message msg = Message.obtain(null, 30);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} 
				catch (RemoteException e) 
				{
					// There is nothing special we need to do if the service has crashed.
					Log.e(TAG, "BluartService Crashed.");
				}
			}
			// Detach our existing connection.
			Log.i(TAG, "BluartService Unbinding.");
			unbindService(mConnection);
			mIsBound = false;
		}
	}
	
	private void startDeviceListActivity() 
	{
		Log.i(TAG,"Open DeviceListActivity");
	    // Launch the DeviceListActivity to see devices and do scan
		Intent activityIntent = new Intent(this, DeviceListActivity.class);
	    // Request code 1 must match the case in onActivityResult.
	    startActivityForResult(activityIntent, 1);
	        
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.d(TAG, "ActivityRequest " + requestCode + " onActivityResult " + resultCode);

		switch(requestCode)
		{
		case 1: // connect device
			if (resultCode == RESULT_OK) 
			{
				// Passes the chosen device's Intent back to the caller with result code 1 and
				// closes this screen; a cancelled pick leaves the RESULT_CANCELED set in onCreate.
				setResult(Activity.RESULT_FIRST_USER, data);
				finish();
			}
			break;
		}
	}
	
	
//////// Option Menu /////////
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.option_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		
		case R.id.refresh:
			// Code 50 with order NWROC_UpdateSettings and value 1; ignored if the service is not
			// bound.
			sendMessageToService(50, BluartCommon.NWROC_UpdateSettings, 1);
			break;
			
		case R.id.insecure_connect_scan:
			// Launch the DeviceListActivity to see devices and do scan
			startDeviceListActivity();
			break;
			
		default:
			retValue = false;
		}
		
		return retValue;
	}

}
