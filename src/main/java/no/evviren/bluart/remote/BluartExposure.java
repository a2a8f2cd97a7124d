/*
 * Shows a remote camera's exposure settings (shutter, aperture, ISO, exposure compensation) as
 * seek bars with step buttons and a light-meter readout, and exchanges Messenger messages with
 * BluartService. The activity binds in onResume only when the service is already running, and
 * unbinds on pause, stop or destroy. Replies land in IncomingHandler, which rebuilds bar ranges,
 * positions and enabled states from BluartCommon.CameraValues and the BluartCommon lookup tables.
 * User changes move meterDisplay by a third of a stop per step, and the put button packs the
 * current table indices into a 20-byte packet for the service.
 */
package no.evviren.bluart.remote;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class BluartExposure extends Activity
		implements SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "bluArtExposure";
	/**
	 * Gates the extra info and debug logging in the handler and onActivityResult.
	 */
	private static final boolean D = true;

	private TextView lightMeter;
	private TextView shutterText;
	private SeekBar shutterBar;
	private TextView apertureText;
	private SeekBar apertureBar;
	private TextView isoText;
	private SeekBar isoBar;
	private TextView expCompText;
	private SeekBar expCompBar;
	private TextView modeText;
	private Button shootButton;

	private String[] shutterTextArray;
	private String[] apertureTextArray;
	private String[] isoTextArray;
	private String[] expCompTextArray;

	/**
	 * Signs passed to updateMeter(int): one third of a stop up or down per step.
	 */
	private static final int lightMeterUp = +1;
	private static final int lightMeterDown = -1;

	/**
	 * Set to true straight after bindService, before the connection callback runs, so mService can
	 * still be null while this is true.
	 */
	boolean mIsBound;
	Messenger mService = null;
	/**
	 * Sent as replyTo on every outgoing message so the service's replies reach IncomingHandler on
	 * the thread that created it.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	// Current values for filling the SeekBars
	private int progressShutter = 8;
	/**
	 * Bar positions, not table indices; shutter, aperture and ISO are relative to their *Min
	 * offset, while exposure compensation is absolute. These defaults only apply until camera
	 * values arrive.
	 */
	private int progressAperture = 18;
	private int progressISO = 6;
	private int progressExpComp = 15;

	// minimum values supported by camera
	private int progressShutterMin = 0;
	/**
	 * Table index that bar position 0 maps to; a position plus this offset gives the index into
	 * both the label arrays and the BluartCommon tables.
	 */
	private int progressApertureMin = 0;
	private int progressISOMin = 0;

	// maximum values supported by camera
	private int progressShutterMax = 71;
	private int progressApertureMax = 0;
	private int progressISOMax = 0;

	/**
	 * Displayed meter value in stops; relative steps accumulate onto it until updateMeter() resets
	 * it from the camera.
	 */
	public double meterDisplay = -.333;

	// Name of the connected device
	private String mConnectedDeviceName = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "+++ ON CREATE +++");

		// Set result CANCELED in case the user backs out
		setResult(Activity.RESULT_CANCELED);

		setContentView(R.layout.activity_exposure);

		shootButton = (Button) findViewById(R.id.button_shoot);
		// BluartCommon.bulbActive persists across activity instances, so a capture still running
		// shows the stop label on reopening.
		if (BluartCommon.bulbActive) {
			shootButton.setText(getString(R.string.button_stop));
		}

		lightMeter = (TextView) findViewById(R.id.text_lightmeter);

		// Setup the seek bars for manual operation
		shutterBar = (SeekBar) findViewById(R.id.seekbar_shutter);
		apertureBar = (SeekBar) findViewById(R.id.seekbar_aperture);
		isoBar = (SeekBar) findViewById(R.id.seekbar_iso);
		expCompBar = (SeekBar) findViewById(R.id.seekbar_expcomp);

		shutterBar.setOnSeekBarChangeListener(this);
		apertureBar.setOnSeekBarChangeListener(this);
		isoBar.setOnSeekBarChangeListener(this);
		expCompBar.setOnSeekBarChangeListener(this);

		shutterText = (TextView) findViewById(R.id.text_shutter);
		apertureText = (TextView) findViewById(R.id.text_aperture);
		isoText = (TextView) findViewById(R.id.text_iso);
		expCompText = (TextView) findViewById(R.id.text_expcomp);
		modeText = (TextView) findViewById(R.id.text_expmode);

		// Load the values for the seek bars from a string array
		shutterTextArray = getResources().getStringArray(R.array.array_shutter);
		apertureTextArray = getResources()
				.getStringArray(R.array.array_aperture);
		isoTextArray = getResources().getStringArray(R.array.array_iso);
		expCompTextArray = getResources().getStringArray(R.array.array_expcomp);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "++ ON START ++");
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		Log.e(TAG, "+ ON RESUME +");
		// Binding is skipped unless the service reports it is running, so opening this screen does
		// not create the service.
		if (BluartService.isRunning()) {
			doBindService();
		}
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		// doUnbindService is called from pause, stop and destroy; after the first call mIsBound is
		// false, so later calls do nothing. Catching Throwable keeps the lifecycle callback going
		// if unbinding fails.
		try
		{
			doUnbindService();
		} catch (Throwable t) {
			Log.e("TAG", "Failed to unbind from the service", t);
		}

		Log.e(TAG, "- ON PAUSE -");
	}

	@Override
	public void onStop() {
		super.onStop();
		try
		{
			doUnbindService();
		} catch (Throwable t) {
			Log.e("TAG", "Failed to unbind from the service", t);
		}
		Log.e(TAG, "-- ON STOP --");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try
		{
			doUnbindService();
		} catch (Throwable t) {
			Log.e("TAG", "Failed to unbind from the service", t);
		}
		Log.e(TAG, "--- ON DESTROY ---");
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Runs for user drags and for setProgress calls made in code, so labels follow handler
		// updates too. Example: progressShutterMin 5 and progress 3 show shutterTextArray[8];
		// exposure compensation uses no offset.
		switch (seekBar.getId()) {
		case R.id.seekbar_shutter:
			shutterText.setText(shutterTextArray[progressShutterMin + progress]);
			break;
		case R.id.seekbar_aperture:
			apertureText.setText(apertureTextArray[progressApertureMin
					+ progress]);
			break;
		case R.id.seekbar_iso:
			isoText.setText(isoTextArray[progressISOMin + progress]);
			break;
		case R.id.seekbar_expcomp:
			expCompText.setText(expCompTextArray[progress]);
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The meter moves only on release, using the difference between the stored and final
		// positions, so intermediate drag positions are ignored.
		int previousProgress;

		switch (seekBar.getId()) {
		case R.id.seekbar_shutter:
			previousProgress = progressShutter;
			progressShutter = seekBar.getProgress();

			updateMeter(progressShutter - previousProgress);

			break;
		case R.id.seekbar_aperture:
			previousProgress = progressAperture;
			progressAperture = seekBar.getProgress();

			// The sign is reversed for aperture and exposure compensation: moving aperture from 18
			// to 15 gives 18 - 15 = 3 steps, raising the meter by 0.999.
			updateMeter(previousProgress - progressAperture);

			break;
		case R.id.seekbar_iso:
			previousProgress = progressISO;
			progressISO = seekBar.getProgress();

			updateMeter(progressISO - previousProgress);

			break;
		case R.id.seekbar_expcomp:
			previousProgress = progressExpComp;
			progressExpComp = seekBar.getProgress();

			updateMeter(previousProgress - progressExpComp);

			break;
		}
	}

	public void buttonCommand(View v) {
		byte[] send;

		// Dispatches on the clicked view's id; only these three buttons are handled.
		switch (v.getId()) {
		case R.id.button_update:
			// Ask the service to fetch the camera values
			sendMessageToService(50, BluartCommon.NWROC_UpdateSettings, 1);

			break;
		case R.id.button_shoot:
			// Uses the same message code 50 as the update request, with a different arg1.
			sendMessageToService(50, 0xF001, 1);

			break;
		case R.id.button_put:
			// Check that we're actually connected before trying anything
			if (BluartService.getState() != BluartService.STATE_CONNECTED) {
				Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT)
						.show();
				return;
			}

			// The offsets give two bytes per short, one per byte and four per integer, filling
			// exactly 20 bytes: 0, 2, 3, 5, 7, 11, 13, 15 and 16.
			send = new byte[20];

			// Command code
			Unsigned.fromShort(send, 0, 0xF011);

			Unsigned.fromByte(send, 2, (short) 0x11);

			Unsigned.fromShort(send, 3, 0xF011);

			// Exposure Bias Compensation
			Unsigned.fromShort(send, 5,
					BluartCommon.ExpCompTab[progressExpComp]);

			// Exposure Time
			Unsigned.fromInteger(send, 7,
					BluartCommon.ExpTimeTab[progressShutter + progressShutterMin]);

			// Aperture
			Unsigned.fromShort(send, 11,
					BluartCommon.FNumberTab[progressAperture + progressApertureMin]);

			// Exposure Index
			Unsigned.fromShort(send, 13,
					BluartCommon.ExpIndexTab[progressISO + progressISOMin]);

			Unsigned.fromByte(send, 15, (short) 17);

			Unsigned.fromInteger(send, 16, 0L);

			// Hand the packet to the service for writing
			sendMessageToService(40, -1, -1, send);
			break;
		}
	}

	public void exposureChange(View v) {
		// Each step button moves one position within 0..getMax. setProgress triggers
		// onProgressChanged for the label but not onStopTrackingTouch, so the meter is updated
		// here. The directions match onStopTrackingTouch: up on aperture or compensation lowers
		// the meter.
		switch (v.getId()) {
		case R.id.button_shutter_down:
			if (progressShutter > 0) {
				progressShutter--;
				shutterBar.setProgress(progressShutter);
				updateMeter(lightMeterDown);
			}
			break;
		case R.id.button_shutter_up:
			if (progressShutter < shutterBar.getMax()) {
				progressShutter++;
				shutterBar.setProgress(progressShutter);
				updateMeter(lightMeterUp);
			}
			break;
		case R.id.button_aperture_down:
			if (progressAperture > 0) {
				progressAperture--;
				apertureBar.setProgress(progressAperture);
				updateMeter(lightMeterUp);
			}
			break;
		case R.id.button_aperture_up:
			if (progressAperture < apertureBar.getMax()) {
				progressAperture++;
				apertureBar.setProgress(progressAperture);
				updateMeter(lightMeterDown);
			}
			break;
		case R.id.button_iso_down:
			if (progressISO > 0) {
				progressISO--;
				isoBar.setProgress(progressISO);
				updateMeter(lightMeterDown);
			}
			break;
		case R.id.button_iso_up:
			if (progressISO < isoBar.getMax()) {
				progressISO++;
				isoBar.setProgress(progressISO);
				updateMeter(lightMeterUp);
			}
			break;
		case R.id.button_expcomp_down:
			if (progressExpComp > 0) {
				progressExpComp--;
				expCompBar.setProgress(progressExpComp);
				updateMeter(lightMeterUp);
			}
			break;
		case R.id.button_expcomp_up:
			if (progressExpComp < expCompBar.getMax()) {
				progressExpComp++;
				expCompBar.setProgress(progressExpComp);
				updateMeter(lightMeterDown);
			}
			break;
		}
	}

	/**
	 * Camera == 0 shows "Camera"; an exposure time of 0xffffffff shows "Bulb" in red. Above 300000
	 * only the colour turns red and the previous text stays. Otherwise the meter is reset from the
	 * camera's LightMeter divided by 6.
	 */
	public void updateMeter() {
		if (BluartCommon.CameraValues.Camera == 0) {
			lightMeter.setTextColor(Color.WHITE);
			lightMeter.setText("Camera");
		} else if (BluartCommon.CameraValues.ExposureTime == 0xffffffffL) {
			lightMeter.setTextColor(Color.RED);
			lightMeter.setText("Bulb");
		} else if (BluartCommon.CameraValues.ExposureTime > 300000L) {
			lightMeter.setTextColor(Color.RED);
		} else {
			meterDisplay = BluartCommon.CameraValues.LightMeter / 6;

			// DecimalFormat.getInstance uses the default locale, so the decimal separator can
			// differ; HALF_UP with one digit turns -0.333 into "-0.3 EV".
			NumberFormat df = DecimalFormat.getInstance();
			df.setMinimumFractionDigits(1);
			df.setMaximumFractionDigits(1);
			df.setRoundingMode(RoundingMode.HALF_UP);

			lightMeter.setTextColor(Color.WHITE);
			lightMeter.setText(df.format(meterDisplay) + " EV");
		}
	}

	public void updateMeter(int steps) {
		// Example: meterDisplay 0.0 plus 3 steps gives 0.999, shown as "1.0 EV". The value still
		// accumulates while "Bulb" is shown, and the text colour is left as it was.
		meterDisplay = meterDisplay + (0.333 * steps);

		// The top shutter position is treated as bulb, so no EV figure is shown there.
		if (progressShutter == shutterBar.getMax()) {
			lightMeter.setText("Bulb");
		} else {
			NumberFormat df = DecimalFormat.getInstance();
			df.setMinimumFractionDigits(1);
			df.setMaximumFractionDigits(1);
			df.setRoundingMode(RoundingMode.HALF_UP);
			lightMeter.setText(df.format(meterDisplay) + " EV");
		}
	}

	/**
	 * Updates the status on the action bar.
	 * 
	 * @param resId
	 *            a string resource ID
	 */
	private final void setStatus(int resId) {
		// Both overloads only set the action bar subtitle; the handler uses the resource form for
		// fixed strings and the CharSequence form for text already resolved.
		final ActionBar actionBar = getActionBar();
		actionBar.setSubtitle(resId);
	}

	/**
	 * Updates the status on the action bar.
	 * 
	 * @param subTitle
	 *            status
	 */
	private final void setStatus(CharSequence subTitle) {
		final ActionBar actionBar = getActionBar();
		actionBar.setSubtitle(subTitle);
	}

	// Handles the messages sent back from the service
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Dispatches on msg.what; codes not listed go to Handler's default handling.
			switch (msg.what) {
			case 1: // state change
				if (D)
					Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				// arg1 values other than those listed leave the subtitle unchanged.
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
			case 4: // device name
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString("device_name");
				Toast.makeText(getApplicationContext(),
						"Connected to " + mConnectedDeviceName,
						Toast.LENGTH_SHORT).show();
				break;
			case 5: // toast
				Toast.makeText(getApplicationContext(),
						msg.getData().getString("toast"),
						Toast.LENGTH_SHORT).show();
				break;
			case BluartCommon.NWRPC_CameraValues: // camera values received
				// Update all the UI from values fetched from the camera
				BluartCommon.CameraValues.updateBatteryText(
						(TextView) findViewById(R.id.text_battery),
						BluartExposure.this);
				// Resets meterDisplay from the camera before bar positions are rebuilt, so later
				// relative steps start from the camera's reading.
				updateMeter();
				int i;

				// Shutter speed: Setup the Minimum and Maximum value for the
				// current mode
				i = 30;
				while (--i >= 1
						&& BluartCommon.CameraValues.ExposureTimeMin != BluartCommon.ExpTimeTab[i]) {
				}
				progressShutterMin = i;

				// Example: ExposureTimeMin matching ExpTimeTab[12] gives progressShutterMin 12 and
				// a bar max of 71 - 12 = 59.
				shutterBar.setMax(progressShutterMax - progressShutterMin);

				// Aperture: Setup the Minimum and Maximum value for the current
				// mode
				i = BluartCommon.FNumberTab.length;
				while (--i >= 1 && BluartCommon.CameraValues.FNumberMin != BluartCommon.FNumberTab[i]) {
				}
				progressApertureMin = i;

				i = BluartCommon.FNumberTab.length;
				while (--i >= 1 && BluartCommon.CameraValues.FNumberMax != BluartCommon.FNumberTab[i]) {
				}
				progressApertureMax = i;

				// The bar range is the span between the matched minimum and maximum indices, so
				// position 0 corresponds to FNumberTab[progressApertureMin].
				apertureBar.setMax(progressApertureMax - progressApertureMin);

				// ISO Speed; Setup the Minimum and Maximum value for the
				// current mode
				i = BluartCommon.ExpIndexTab.length;
				while (--i >= 1
						&& BluartCommon.CameraValues.ExposureIndexMin != BluartCommon.ExpIndexTab[i]) {
				}
				progressISOMin = i;

				i = BluartCommon.ExpIndexTab.length;
				while (--i >= 1
						&& BluartCommon.CameraValues.ExposureIndexMax != BluartCommon.ExpIndexTab[i]) {
				}
				progressISOMax = i;

				isoBar.setMax(progressISOMax - progressISOMin);

				// Shutter speed: Get the current settings from the camera
				i = BluartCommon.ExpTimeTab.length;
				while (--i >= 1
						&& BluartCommon.CameraValues.ExposureTime != BluartCommon.ExpTimeTab[i]) {
				}

				// Example: the current exposure time found at index 20 with offset 12 puts the bar
				// at 8. The secondary progress keeps marking the camera's value after the user
				// drags.
				progressShutter = i - progressShutterMin;
				shutterBar.setEnabled(true);
				shutterBar.setProgress(progressShutter);
				shutterBar.setSecondaryProgress(progressShutter);

				// Aperture: Get the current settings from the camera
				i = BluartCommon.FNumberTab.length;
				while (--i >= 1 && BluartCommon.CameraValues.FNumber != BluartCommon.FNumberTab[i]) {
				}

				progressAperture = i - progressApertureMin;
				apertureBar.setEnabled(true);
				apertureBar.setProgress(progressAperture);
				apertureBar.setSecondaryProgress(progressAperture);

				// ISO: Get the current settings from the camera
				i = BluartCommon.ExpIndexTab.length;
				while (--i >= 1
						&& BluartCommon.CameraValues.ExposureIndex != BluartCommon.ExpIndexTab[i]) {
				}

				progressISO = i - progressISOMin;
				isoBar.setEnabled(true);
				isoBar.setProgress(progressISO);
				isoBar.setSecondaryProgress(progressISO);

				// Exposure Compensation: Get the current settings from the
				// camera
				i = BluartCommon.ExpCompTab.length;
				while (--i >= 1
						&& BluartCommon.CameraValues.ExposureBiasCompensation != BluartCommon.ExpCompTab[i]) {
				}

				// Exposure compensation has no offset, so the table index is the bar position.
				progressExpComp = i;
				expCompBar.setEnabled(true);
				expCompBar.setProgress(progressExpComp);
				expCompBar.setSecondaryProgress(progressExpComp);

				// Lines are enabled first and then disabled per mode below, so a mode change from
				// the camera never leaves a control disabled from the previous mode. Keep this
				// order.
				// Enable all buttons
				Button shutterDown = (Button) findViewById(R.id.button_shutter_down);
				shutterDown.setEnabled(true);

				Button shutterUp = (Button) findViewById(R.id.button_shutter_up);
				shutterUp.setEnabled(true);

				Button apertureDown = (Button) findViewById(R.id.button_aperture_down);
				apertureDown.setEnabled(true);

				Button apertureUp = (Button) findViewById(R.id.button_aperture_up);
				apertureUp.setEnabled(true);

				Button isoDown = (Button) findViewById(R.id.button_iso_down);
				isoDown.setEnabled(true);

				Button isoUp = (Button) findViewById(R.id.button_iso_up);
				isoUp.setEnabled(true);

				Button expCompDown = (Button) findViewById(R.id.button_expcomp_down);
				expCompDown.setEnabled(true);

				Button expCompUp = (Button) findViewById(R.id.button_expcomp_up);
				expCompUp.setEnabled(true);

				// Update the camera exposure mode and disable the bars and
				// buttons for modes that don't use them
				switch (BluartCommon.CameraValues.ExposureProgramMode) {
				case BluartCommon.PTP_DPV_ExposureProgramMode_Manual: // Manual Exposure mode
					modeText.setText(R.string.name_manual_short);
					break;
				case BluartCommon.PTP_DPV_ExposureProgramMode_Program: // Program mode
					modeText.setText(R.string.name_program_short);

					// Disable the manual operation bars and buttons
					apertureBar.setEnabled(false);
					shutterBar.setEnabled(false);

					shutterDown = (Button) findViewById(R.id.button_shutter_down);
					shutterDown.setEnabled(false);
					shutterUp = (Button) findViewById(R.id.button_shutter_up);
					shutterUp.setEnabled(false);
					apertureDown = (Button) findViewById(R.id.button_aperture_down);
					apertureDown.setEnabled(false);
					apertureUp = (Button) findViewById(R.id.button_aperture_up);
					apertureUp.setEnabled(false);
					break;

				case BluartCommon.PTP_DPV_ExposureProgramMode_Aperture: // Aperture-priority AE
					modeText.setText(R.string.name_aperture_short);

					// Disable shutter bar and buttons
					shutterBar.setEnabled(false);

					shutterDown = (Button) findViewById(R.id.button_shutter_down);
					shutterDown.setEnabled(false);
					shutterUp = (Button) findViewById(R.id.button_shutter_up);
					shutterUp.setEnabled(false);

					break;

				case BluartCommon.PTP_DPV_ExposureProgramMode_Shutter: // Shutter speed priority AE
					modeText.setText(R.string.name_shutter_short);

					// Disable Aperture bar and buttons
					apertureBar.setEnabled(false);

					apertureDown = (Button) findViewById(R.id.button_aperture_down);
					apertureDown.setEnabled(false);
					apertureUp = (Button) findViewById(R.id.button_aperture_up);
					apertureUp.setEnabled(false);

					break;
				// Both no-USB modes share one branch that leaves only the shutter controls
				// enabled.
				case BluartCommon.PTP_DPV_ExposureProgramMode_bluArt_USBoff:
				case BluartCommon.PTP_DPV_ExposureProgramMode_bluArt_noUSB:
					modeText.setText(R.string.name_noUSB);

					// Disable all manual operation bars except shutter
					apertureBar.setEnabled(false);
					isoBar.setEnabled(false);
					expCompBar.setEnabled(false);

					// Disable all manual operation buttons except shutter
					apertureDown = (Button) findViewById(R.id.button_aperture_down);
					apertureDown.setEnabled(false);
					apertureUp = (Button) findViewById(R.id.button_aperture_up);
					apertureUp.setEnabled(false);
					isoDown = (Button) findViewById(R.id.button_iso_down);
					isoDown.setEnabled(false);
					isoUp = (Button) findViewById(R.id.button_iso_up);
					isoUp.setEnabled(false);
					expCompDown = (Button) findViewById(R.id.button_expcomp_down);
					expCompDown.setEnabled(false);
					expCompUp = (Button) findViewById(R.id.button_expcomp_up);
					expCompUp.setEnabled(false);
					break;
				// Any mode not listed disables every bar and step button.
				default:
					modeText.setText(R.string.name_auto);

					// Disable all manual operation bars
					apertureBar.setEnabled(false);
					shutterBar.setEnabled(false);
					isoBar.setEnabled(false);
					expCompBar.setEnabled(false);

					// Disable all manual operation buttons
					shutterDown = (Button) findViewById(R.id.button_shutter_down);
					shutterDown.setEnabled(false);
					shutterUp = (Button) findViewById(R.id.button_shutter_up);
					shutterUp.setEnabled(false);
					apertureDown = (Button) findViewById(R.id.button_aperture_down);
					apertureDown.setEnabled(false);
					apertureUp = (Button) findViewById(R.id.button_aperture_up);
					apertureUp.setEnabled(false);
					isoDown = (Button) findViewById(R.id.button_iso_down);
					isoDown.setEnabled(false);
					isoUp = (Button) findViewById(R.id.button_iso_up);
					isoUp.setEnabled(false);
					expCompDown = (Button) findViewById(R.id.button_expcomp_down);
					expCompDown.setEnabled(false);
					expCompUp = (Button) findViewById(R.id.button_expcomp_up);
					expCompUp.setEnabled(false);
					break;
				}
				break;
			// Flips the shoot button label; the handler does not change BluartCommon.bulbActive.
			case BluartCommon.NWROC_RTCActive: // capture started
				shootButton.setText(getString(R.string.button_stop));
				break;
			case BluartCommon.NWROC_RTCDone: // capture completed
				shootButton.setText(getString(R.string.button_start));
				Toast.makeText(getApplicationContext(),
						getString(R.string.operationcode_rtc_done),
						Toast.LENGTH_SHORT).show();
				break;
			// Answers with the same settings request as the update button but with arg1 0 instead
			// of 1.
			case 20:
				sendMessageToService(50, BluartCommon.NWROC_UpdateSettings, 0);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Wraps the binder so the client can send to the service; the registration below
			// passes mMessenger as replyTo so replies reach IncomingHandler.
			mService = new Messenger(service);
			Log.i(TAG, "BluartService Attached.");
			try {
				// Register this client with the service
				Message msg = Message.obtain(null, 10);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				// Service has crashed
				Log.e(TAG, "BluartService Crashed.");
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "BluartService Disconnected.");
			// With mService null, sendMessageToService drops messages; mIsBound stays true, so
			// doUnbindService still calls unbindService.
			mService = null;
		}
	};

	void doBindService() {
		Log.i(TAG, "BluartService Binding.");
		bindService(new Intent(this, BluartService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	/**
	 * Sends the code 30 message only if the connection callback has delivered mService, then
	 * unbinds and clears mIsBound so repeated calls do nothing.
	 */
	void doUnbindService() {
		if (mIsBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, 30);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// nothing to do - server crashed
					Log.e(TAG, "BluartService Crashed.");
				}
			}
			// Detach our existing connection.
			Log.i(TAG, "BluartService Unbinding.");
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	private void sendMessageToService(int what, int arg1, int arg2) {
		// Messages are dropped without notice while unbound or before the connection callback has
		// run.
		if (mIsBound) {
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, what, arg1, arg2);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// Service has crashed
					Log.e(TAG, "BluartService Crashed?");
				}
			}
		}
	}

	/**
	 * Same as the three-argument form but carries obj; buttonCommand uses it to hand over the byte
	 * packet.
	 */
	private void sendMessageToService(int what, int arg1, int arg2, Object obj) {
		if (mIsBound) {
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, what, arg1, arg2, obj);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// Service has crashed
					Log.e(TAG, "BluartService Crashed?");
				}
			}
		}
	}

	private void startDeviceListActivity() {
		Log.i(TAG, "Open DeviceListActivity");
		Intent serverIntent = new Intent(this, DeviceListActivity.class);
		// Request code 1 matches the case handled in onActivityResult.
		startActivityForResult(serverIntent, 1);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D)
			Log.d(TAG, "ActivityRequest " + requestCode + " onActivityResult "
					+ resultCode);
		switch (requestCode) {
		case 1:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_FIRST_USER, data);
				finish();
			}
			break;
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh sends the same request as the update button; returning false for other items
		// lets other handlers process them.
		switch (item.getItemId()) {
		case R.id.refresh:
			sendMessageToService(50, BluartCommon.NWROC_UpdateSettings, 1);
			return true;
		case R.id.insecure_connect_scan:
			// Launch the DeviceListActivity to see devices and do scan
			startDeviceListActivity();
			return true;
		}
		return false;
	}
}
