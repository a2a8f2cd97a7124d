/*
 * Holds the shared state and lookup tables for the camera remote: protocol codes, the sensor
 * settings that activities read and write directly, and the latest camera readings.
 * CameraValues.load parses an incoming camera message into static fields. The update methods then
 * turn those raw numbers into display text by finding the value in a numeric table and taking the
 * string at the same index in a string-array resource. Everything is static, so all callers share
 * one copy, and load must run before the update methods can show real camera data.
 */
package no.evviren.bluart.remote;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

public class  BluartCommon {
	
    // Camera constants
	public static final int PTP_DPV_ExposureProgramMode_Auto           = 0x8010; // 32784
	/**
	 * Both of these modes show name_noUSB in updateCameraModeText; only noUSB gets its own lens
	 * text, and only when Camera is 0.
	 */
	public static final int PTP_DPV_ExposureProgramMode_bluArt_noUSB   = 0x8EEE; // 36590 // used for mode selection with no camera connected
	public static final int PTP_DPV_ExposureProgramMode_bluArt_USBoff  = 0x8EDC; // 36572 // used for mode selection with USB disabled
	public static final int PTP_DPV_ExposureProgramMode_Manual         = 0x0001; // 1
	public static final int PTP_DPV_ExposureProgramMode_Program        = 0x0002; // 2
	public static final int PTP_DPV_ExposureProgramMode_Aperture       = 0x0003; // 3
	public static final int PTP_DPV_ExposureProgramMode_Shutter        = 0x0004; // 4
	
	public static boolean bulbActive = false;
	
	public static final int NWRPC_CameraValues    = 0xF010; // 61456
	public static final int NWRPC_ExposureValues  = 0xF111; // 61457
	public static final int NWRPC_SettingsValues  = 0xF112; // 61458
	public static final int NWRPC_SensorValues    = 0xF013; // 61459
	public static final int NWRPC_IntervalValues  = 0xF114; // 61460
	public static final int NWRPC_PanTiltValues   = 0xF115; // 61461

	public static final int NWROC_Error  			= 0xDEAD;     // 57005
	public static final int NWROC_ModeSelect      	= 0xF104;     // 61444
	public static final int NWROC_CaptureStart    	= 0xF101;
	public static final int NWROC_CaptureStop     	= 0xF102;
	public static final int NWROC_CaptureSensor 	= 0xF103;
	public static final int NWROC_CameraConnected 	= 0xFEED;
	public static final int NWROC_CameraDisconnected = 0xDEAF;
	public static final int NWROC_DongleActive		= 0xBEEF;
	public static final int NWROC_UpdateSettings	= 0xf005;
	/**
	 * The advanced screen's handler ignores RTCActive and shows a toast on RTCDone, and its
	 * refresh menu item sends UpdateSettings as the order of message 50.
	 */
	public static final int NWROC_RTCActive			= 0xf006;
	public static final int NWROC_RTCDone			= 0xf007;
	
	public static int triggerDelay = 0;

	/**
	 * Levels are thresholds, not bar positions: the advanced screen stores 32767 - progress*32 for
	 * sound, so the default 0x7fff (32767) maps back to progress 0.
	 */
	public static boolean soundSensorActive = false;
	public static int soundSensorLevel = 0x7fff;
	
	/**
	 * Vibration uses 32000 as its base, so the default 32767 gives (32000-32767)/32 = -23 with
	 * Java truncation, which setProgress clamps to 0.
	 */
	public static boolean vibrationSensorActive = false;
	public static int vibrationSensorLevel = 0x7fff;
	
	/**
	 * Kept as long so the final bulb entry 0xFFFFFFFFL stays positive; as an int it would be -1
	 * and never match a long ExposureTime read as unsigned.
	 */
	public static final long[] ExpTimeTab = {
		1,       2,       3,       4,       5,       6,       8,       10,
		12,      15,      20,      25,      31,      40,      50,      62,
		80,      100,     125,     166,     200,     250,     333,     400,
		500,     666,     769,     1000,    1250,    1666,    2000,    2500,
		3333,    4000,    5000,    6250,    7692,    10000,   13000,   16000,
		20000,   25000,   30000,   40000,   50000,   60000,   80000,   100000,
		130000,  150000,  200000,  250000,  300000,  400000,  500000,  600000,
		780000,  960000,  1200000, 1500000, 1800000, 2400000, 3000000, 3600000,
		4800000, 6000000, 7800000, 9000000, 12000000, 15000000, 18000000, 0xFFFFFFFFL, // last entry is bulb
	};
	/**
	 * Each table lines up by index with its string-array resource, which must be at least as long;
	 * index 0 doubles as the fallback for values not found.
	 */
	public static final int[] FNumberTab = {
		100,  110,  120,  140,  160,
		180,  200,  220,  250,  280,
		320,  350,  400,  450,  500,
		560,  630,  710,  800,  900,
		1000, 1100, 1300, 1400, 1600,
		1800, 2000, 2200, 2500, 2900,
		3200, 3600, 4000, 4500, 5000,
		5800, 6400
	};
	public static final int[] ExpIndexTab = {
		50,    64,    80,    100,
		125,   160,   200,   250,
		320,   400,   500,   640,
		800,   1000,  1250,  1600,
		2000,  2500,  3200,  4000,
		5000,  6400,  8000,  10000,
		12800, 16000, 20000, 25600,
		32000, 40000, 51200
	};
	/**
	 * Compared against ExposureBiasCompensation after it is widened from short, so the negative
	 * entries can match.
	 */
	public static final int[] ExpCompTab = {
		-5000, -4666, -4333, -4000, -3666, -3333,
		-3000, -2666, -2333, -2000, -1666, -1333,
		-1000, -666,  -333,  0,     333,   666,
		1000,  1333,  1666,  2000,  2333,  2666,
		3000,  3333,  3666,  4000,  4333,  4666,
		5000
	};

	// camera model codes, matched against R.array.array_camera
	public static final int[] CameraTab = {
		0x100, 0x02A, 0x070, 0x02C, 0x2AB, 0x70B, 0x050, 0x200,		
		0x2CB, 0x80, 0x40, 0x40C, 0x300, 0x003, 0x60, 0x90,
		0x700, 0x03C, 0x5000, 0x300B, 0x3000, 0x3B, 0x3100, 0x7000, 
		0x5100, 0x04, 0x800, 0x800E, 0x3200, 0x600,

		};
	
/**
 * Scans from the last index down to index 1 and returns the string at the first match. For
 * example, FNumber 280 finds index 9 in FNumberTab. If nothing matches, it returns resultArray[0].
 * With duplicate values the highest index wins. An empty targetArray skips the loop and still
 * reads resultArray[0], which throws if that array is empty too.
 */
private static String getString(int target, int[] targetArray, String[] resultArray) {
		
		int arrayCounter = targetArray.length;
		while (--arrayCounter >= 1) {
			if (target == targetArray[arrayCounter]) {
				return resultArray[arrayCounter];
			}
		}
		return resultArray[0];
	}
	/**
	 * Same search for long tables, needed because ExpTimeTab holds the bulb value beyond int
	 * range.
	 */
	private static String getString(long target, long[] targetArray, String[] resultArray) {
		
		int arrayCounter = targetArray.length;
		while (--arrayCounter >= 1) {
			if (target == targetArray[arrayCounter]) {
				return resultArray[arrayCounter];
			}
		}
		return resultArray[0];
	}

	/**
	 * Its Code equals NWRPC_ExposureValues; as a non-static inner class it needs a BluartCommon
	 * instance to create.
	 */
	public class ExposureValues {
		public static final int Code = 0xF111;
		public short DataLength;
		public static final long Dummy = 0x0;
		public long  ExposureTime;
		public int   FNumber;
		public int   ExposureIndex;
		public int   ExposureBiasCompensation;
	}

	/**
	 * Its Code equals NWRPC_SettingsValues.
	 */
	public class ConfigValues {
		public static final int Code = 0xF112;
		public short DataLength;
		public long  Dummy;
		public int   ExposureProgramMode;
		public int   BurstNumber;
		public short Bracketing;
	}
	
	public class ModeSelect {
		public static final long Dummy = 0x0;
		public int  Code; 
		public short DataLength;
		public short  Mode;
	}
	
	/**
	 * Every field is static, so there is one shared snapshot and each load overwrites the previous
	 * readings.
	 */
	public static class CameraValues {
		public static final int Code = 0xF110; // 61456
		public static final byte DataLength = 0x33;
		public static final long Dummy = 0x0;
		public static int   Camera;
		public static byte  LightMeter;
		public static short ExposureBiasCompensation;
		public static long  ExposureTime; // 0xFFFFFFFF is bulb
		public static int   FNumber;
		public static int   ExposureIndex;
		public static int   ExposureProgramMode; // mode dial mode: auto, aperture, manual etc.
		public static int   StillCaptureMode;    // continuous shooting mode: single, CH etc.
		public static int   BurstNumber;
		public static short Bracketing;
		public static int  FocusMode;
		public static long  FocalLength;
		public static short BatteryLevel;
		public static int   FNumberMin;
		public static int   FNumberMax;
		public static long  ExposureTimeMin;
		public static int   ExposureIndexMin;
		public static int   ExposureIndexMax;

		/**
		 * Reads fixed offsets from 2 through 40, so the array must hold at least 41 bytes; bytes 0
		 * and 1 are not read here.
		 */
		public static void load(byte[] message) {
			Camera                     = Unsigned.toShort(message, 2);    //		  Camera       2-3 	    
			LightMeter                 = message[4];                      //	      LightMeter   4   
			// The cast to short makes readings above 32767 negative; a reading of 65203 becomes
			// -333, matching ExpCompTab.
			ExposureBiasCompensation   = (short) Unsigned.toShort(message, 5);  //ExposureBiasCompensation 5-6   
			ExposureTime               = Unsigned.toInteger(message, 7);  //	  ExposureTime 7-10	    
			FNumber                    = Unsigned.toShort  (message, 11); //	      FNumber      11-12     
			ExposureIndex              = Unsigned.toShort  (message, 13); //	      ExposureIndex 13-14
			ExposureProgramMode        = Unsigned.toShort  (message, 15); //	      ExposureProgramMode 15-16
			StillCaptureMode           = Unsigned.toShort  (message, 17); //	      StillCaptureMode 17-18
			BurstNumber                = Unsigned.toShort  (message, 19); //	  BurstNumber 19-20	        
			Bracketing                 = Unsigned.toByte   (message, 21); //	  Bracketing   21   
			FocusMode                  = Unsigned.toShort  (message, 22); //	      FocusMode    22-23
			FocalLength                = Unsigned.toInteger(message, 24); //	      FocalLength  24-27
			BatteryLevel               = Unsigned.toByte   (message, 28); //	      BatteryLevel 28
			FNumberMin                 = Unsigned.toShort  (message, 29); //	      FNumberMin   29-30       
			FNumberMax                 = Unsigned.toShort  (message, 31); //	      FNumberMax   31-32 
			ExposureTimeMin            = Unsigned.toInteger(message, 33); //	  ExposureTimeMin  33-36 
			ExposureIndexMin           = Unsigned.toShort  (message, 37); //	      ExposureIndexMin  37-38
			ExposureIndexMax           = Unsigned.toShort  (message, 39); //	      ExposureIndexMax  39-40
		
			//TODO remove remote control	if no camera connected
		}

		/**
		 * A Camera of 0 means no camera; then the program mode decides between the two no-USB
		 * texts.
		 */
		public static void updateCameraLensText(TextView target, Context context) {
			String[] cameraTextArray = context.getResources().getStringArray(R.array.array_camera);

			if (Camera != 0) {
				// An unmatched model code falls back to the first entry of array_camera.
				final String cameraString = getString(Camera, CameraTab , cameraTextArray);
		
				if (FocalLength > 0) {
					// FocalLength is divided by 100 using integer division, so 5000 shows "50mm"
					// and 2450 shows "24mm".
					target.setText("Nikon " + cameraString + " @ " + Long.toString(FocalLength/100) + "mm");
				}else{
					target.setText("Nikon " + cameraString + " with unknown lens");
				}
			} else {
				if (ExposureProgramMode == PTP_DPV_ExposureProgramMode_bluArt_noUSB) {
					target.setText("USB not avaliable");
				}else{
					target.setText("No USB connection");
				}
			}
		}
		
		public static void updateShutterText(TextView target, Context context) {
			String[] shutterTextArray = context.getResources().getStringArray(R.array.array_shutter);
			// Uses the long overload, so a bulb ExposureTime of 0xFFFFFFFF finds the last table
			// entry.
			target.setText(getString(ExposureTime, ExpTimeTab , shutterTextArray));
		}

		public static void updateApertureText(TextView target, Context context) {
			String[] apertureTextArray = context.getResources().getStringArray(R.array.array_aperture);
			target.setText(getString(FNumber, FNumberTab , apertureTextArray));
		}

		public static void updateISOText(TextView target, Context context) {
			String[] isoTextArray = context.getResources().getStringArray(R.array.array_iso);
			target.setText(getString(ExposureIndex, ExpIndexTab , isoTextArray));
		}

		public static void updateExpCompText(TextView target, Context context) {
			String[] expCompTextArray = context.getResources().getStringArray(R.array.array_expcomp);
			target.setText(getString(ExposureBiasCompensation, ExpCompTab , expCompTextArray));
		}

		/**
		 * Any unknown mode falls back to name_auto, the same text as Auto.
		 */
		public static void updateCameraModeText(TextView target) {
			switch(ExposureProgramMode) {
				
			case PTP_DPV_ExposureProgramMode_Auto:
				target.setText(R.string.name_auto);
				break;
			case PTP_DPV_ExposureProgramMode_Manual:
				target.setText(R.string.name_manual_short);
				break;
			case PTP_DPV_ExposureProgramMode_Program:
				target.setText(R.string.name_program_short);
				break;
			case PTP_DPV_ExposureProgramMode_Aperture:
				target.setText(R.string.name_aperture_short);
				break;
			case PTP_DPV_ExposureProgramMode_Shutter:
				target.setText(R.string.name_shutter_short);
				break;
			case PTP_DPV_ExposureProgramMode_bluArt_USBoff:
			case PTP_DPV_ExposureProgramMode_bluArt_noUSB:
				target.setText(R.string.name_noUSB);
				break;
			default:
				target.setText(R.string.name_auto);
			}
		}

		public static void updateBatteryText(TextView target, Context context) {
			if (Camera != 0)
			{
				target.setText(BatteryLevel + "%");
				// Below 10 the text turns opaque red and a long toast is shown on every call; for
				// example, 9 gives "9%" in red.
				if(BatteryLevel < 10){
					target.setTextColor(0xFFFF0000);
					Toast.makeText(context, R.string.battery_low, Toast.LENGTH_LONG).show();
				}else{
					target.setTextColor(0xFFFFFFFF);
				}
			} else {
				// Without a camera the stored level is ignored and the text colour is left
				// unchanged.
				target.setText("NA");
			}
		}
	}

	
	/**
	 * Code equals NWRPC_IntervalValues; the value fields are static and shared, while DataLength
	 * belongs to each instance.
	 */
	public static class IntervalValues {
		public static final int Code = 0xF114;
		public short DataLength;
		public static final long Dummy = 0x0;
		public static long Interval;
		public static int Frames;
		public static long Duration;
	}

	
	/**
	 * Code equals NWRPC_SensorValues; like IntervalValues, only DataLength is per instance.
	 */
	public static class SensorValues {
		public static final int Code = 0xF113;
		public short DataLength;
		public static final long Dummy = 0x0;
		public static short Enable;
		public static short Delay;
		public static short Length;
	}

	/**
	 * Code here is an instance field, unlike the static Code constants of the value classes.
	 */
	public class NWROCode { 	
		public static final long Dummy = 0x0;
    	public int  Code; 
    	public short DataLength;
	}

}
