package no.evviren.bluart.remote;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

public class  BluartCommon {
	
    // Camera constants
	public static final int PTP_DPV_ExposureProgramMode_Auto           = (int)0x8010; // 32784
	public static final int PTP_DPV_ExposureProgramMode_bluArt_noUSB   = (int)0x8EEE; // 36590 // used for mode selection with no camera connected
	public static final int PTP_DPV_ExposureProgramMode_bluArt_USBoff  = (int)0x8EDC; // 36572 // used for mode selection with USB disabled
	public static final int PTP_DPV_ExposureProgramMode_Manual         = (int)0x0001; // 1
	public static final int PTP_DPV_ExposureProgramMode_Program        = (int)0x0002; // 2
	public static final int PTP_DPV_ExposureProgramMode_Aperture       = (int)0x0003; // 3
	public static final int PTP_DPV_ExposureProgramMode_Shutter        = (int)0x0004; // 4
	
	public static boolean bulbActive = false;
	
	public static final int NWRPC_CameraValues    = (int)0xF010; // 61456
	public static final int NWRPC_ExposureValues  = (int)0xF111; // 61457
	public static final int NWRPC_SettingsValues  = (int)0xF112; // 61458
	public static final int NWRPC_SensorValues    = (int)0xF013; // 61459
	public static final int NWRPC_IntervalValues  = (int)0xF114; // 61460
	public static final int NWRPC_PanTiltValues   = (int)0xF115; // 61461

	public static final int NWROC_Error  			= (int) 0xDEAD;     // 57005
	public static final int NWROC_ModeSelect      	= (int) 0xF104;     // 61444
	public static final int NWROC_CaptureStart    	= (int) 0xF101;
	public static final int NWROC_CaptureStop     	= (int) 0xF102;
	public static final int NWROC_CaptureSensor 	= (int) 0xF103;
	public static final int NWROC_CameraConnected 	= (int) 0xFEED;
	public static final int NWROC_CameraDisconnected = (int) 0xDEAF;
	public static final int NWROC_DongleActive		= (int) 0xBEEF;
	public static final int NWROC_UpdateSettings	= (int) 0xf005;
	public static final int NWROC_RTCActive			= (int) 0xf006;
	public static final int NWROC_RTCDone			= (int) 0xf007;
	
	public static int triggerDelay = 0;

	public static boolean soundSensorActive = false;
	/**
	 * Both levels start at 0x7fff (32767), the value that maps to slider position 0 on the
	 * advanced screen.
	 */
	public static int soundSensorLevel = 0x7fff;
	
	public static boolean vibrationSensorActive = false;
	public static int vibrationSensorLevel = 0x7fff;
	
	/**
	 * Exposure times matched exactly against CameraValues.ExposureTime and indexed in parallel
	 * with R.array.array_shutter, so both must keep the same order and length. The final
	 * 0xFFFFFFFFL is the bulb marker, which matches an unsigned 32-bit reading.
	 */
	public static final long[] ExpTimeTab = {
		(long)   1,   (long)   2,   (long)   3,   (long)   4,   (long)   5,   (long)   6,   (long)   8,   (long)  10,
		(long)  12,   (long)  15,   (long)  20,   (long)  25,   (long)  31,   (long)  40,   (long)  50,   (long)  62,
		(long)  80,   (long) 100,   (long) 125,   (long) 166,   (long) 200,   (long) 250,   (long) 333,   (long) 400,
		(long) 500,   (long) 666,   (long) 769,   (long) 1000,  (long) 1250,  (long) 1666,  (long) 2000,  (long) 2500,
		(long) 3333,  (long) 4000,  (long) 5000,  (long) 6250,  (long) 7692,  (long) 10000, (long) 13000, (long) 16000,
		(long) 20000, (long) 25000, (long) 30000, (long) 40000, (long) 50000, (long) 60000, (long) 80000, (long) 100000,
		(long) 130000,(long) 150000,(long)200000, (long) 250000,(long)300000, (long) 400000, (long)500000, (long)600000,
		(long)780000, (long)960000, (long)1200000,(long)1500000, (long)1800000, (long)2400000, (long)3000000, (long)3600000,
		(long)4800000,(long)6000000,(long)7800000,(long)9000000,(long)12000000,(long)15000000, (long)18000000, (long)0xFFFFFFFFL, // last entry is bulb
	};
	/**
	 * Parallel to R.array.array_aperture; an FNumber not in the table shows the first string.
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
	/**
	 * Parallel to R.array.array_iso.
	 */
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
	 * Parallel to R.array.array_expcomp; values are signed, so ExposureBiasCompensation is cast to
	 * short when loaded.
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
		(int) 0x100, (int) 0x02A, (int) 0x070, (int) 0x02C, (int) 0x2AB, (int) 0x70B, (int) 0x050, (int) 0x200,		
		(int) 0x2CB, (int) 0x80, (int) 0x40, (int) 0x40C, (int) 0x300, (int) 0x003, (int) 0x60, (int) 0x90,
		(int) 0x700, (int) 0x03C, (int) 0x5000, (int) 0x300B, (int) 0x3000, (int) 0x3B, (int) 0x3100, (int) 0x7000, 
		(int) 0x5100, (int) 0x04, (int) 0x800, (int) 0x800E, (int) 0x3200, (int) 0x600,

		};
	
/**
 * Searches from the end down to index 1 only; index 0 is the fallback when nothing matches, so
 * resultArray must be at least as long as targetArray and its first entry serves as the default.
 * An empty targetArray leaves the loop at once and still reads resultArray[0].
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
	 * Same search as the int version, for the long tables such as ExpTimeTab.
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

	public class ExposureValues {
		public static final int Code = 0xF111;
		public short DataLength;
		public static final long Dummy = 0x0;
		public long  ExposureTime;
		public int   FNumber;
		public int   ExposureIndex;
		public int   ExposureBiasCompensation;
	}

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
		 * Fixed offsets into the raw message; the message must reach at least index 40, otherwise
		 * the reads fail. Fields are overwritten in place, so all screens share the last loaded
		 * values.
		 */
		public static void load(byte[] message) {
			Camera                     = Unsigned.toShort(message, 2);    //		  Camera       2-3 	    
			LightMeter                 = message[4];                      //	      LightMeter   4   
			// The unsigned 16-bit value is cast to short to get back a signed compensation, for
			// example 0xFEB3 gives -333.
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

		public static void updateCameraLensText(TextView target, Context context) {
			String[] cameraTextArray = context.getResources().getStringArray(R.array.array_camera);

			// Camera 0 means no camera is reported; the mode field then tells the no-USB state
			// apart from a missing connection.
			if (Camera != 0) {
				final String cameraString = no.evviren.bluart.remote.BluartCommon.getString(Camera, CameraTab , cameraTextArray);
		
				if (FocalLength > 0) {
					// FocalLength is in hundredths of a millimetre: 5000 shows as 50mm, with
					// integer division dropping any fraction.
					target.setText("Nikon " + cameraString + " @ " + Long.toString(FocalLength/100) + "mm");
				}else{
					target.setText("Nikon " + cameraString + " with unknown lens");
				}
			} else {
				if (ExposureProgramMode == no.evviren.bluart.remote.BluartCommon.PTP_DPV_ExposureProgramMode_bluArt_noUSB) {
					target.setText("USB not avaliable");
				}else{
					target.setText("No USB connection");
				}
			}
		}
		
		public static void updateShutterText(TextView target, Context context) {
			String[] shutterTextArray = context.getResources().getStringArray(R.array.array_shutter);;
			target.setText(no.evviren.bluart.remote.BluartCommon.getString(ExposureTime, ExpTimeTab , shutterTextArray));
		}

		public static void updateApertureText(TextView target, Context context) {
			String[] apertureTextArray = context.getResources().getStringArray(R.array.array_aperture);
			target.setText(no.evviren.bluart.remote.BluartCommon.getString(FNumber, FNumberTab , apertureTextArray));
		}

		public static void updateISOText(TextView target, Context context) {
			String[] isoTextArray = context.getResources().getStringArray(R.array.array_iso);
			target.setText(no.evviren.bluart.remote.BluartCommon.getString(ExposureIndex, ExpIndexTab , isoTextArray));
		}

		public static void updateExpCompText(TextView target, Context context) {
			String[] expCompTextArray = context.getResources().getStringArray(R.array.array_expcomp);
			target.setText(no.evviren.bluart.remote.BluartCommon.getString(ExposureBiasCompensation, ExpCompTab , expCompTextArray));
		}

		public static void updateCameraModeText(TextView target) {
			switch(no.evviren.bluart.remote.BluartCommon.CameraValues.ExposureProgramMode) {
				
			case no.evviren.bluart.remote.BluartCommon.PTP_DPV_ExposureProgramMode_Auto:
				target.setText(R.string.name_auto);
				break;
			case no.evviren.bluart.remote.BluartCommon.PTP_DPV_ExposureProgramMode_Manual:
				target.setText(R.string.name_manual_short);
				break;
			case no.evviren.bluart.remote.BluartCommon.PTP_DPV_ExposureProgramMode_Program:
				target.setText(R.string.name_program_short);
				break;
			case no.evviren.bluart.remote.BluartCommon.PTP_DPV_ExposureProgramMode_Aperture:
				target.setText(R.string.name_aperture_short);
				break;
			case no.evviren.bluart.remote.BluartCommon.PTP_DPV_ExposureProgramMode_Shutter:
				target.setText(R.string.name_shutter_short);
				break;
			case no.evviren.bluart.remote.BluartCommon.PTP_DPV_ExposureProgramMode_bluArt_USBoff:
			case no.evviren.bluart.remote.BluartCommon.PTP_DPV_ExposureProgramMode_bluArt_noUSB:
				target.setText(R.string.name_noUSB);
				break;
			// Unknown modes display as auto.
			default:
				target.setText(R.string.name_auto);
			}
		}

		public static void updateBatteryText(TextView target, Context context) {
			if (Camera != 0)
			{
				target.setText(new StringBuilder(Short.toString(BatteryLevel)).append("%").toString());
				// The warning toast is shown on every update while the level stays below 10.
				if(BatteryLevel < 10){
					target.setTextColor(0xFFFF0000);
					Toast.makeText(context, R.string.battery_low, Toast.LENGTH_LONG).show();
				}else{
					target.setTextColor(0xFFFFFFFF);
				}
			} else {
				target.setText("NA");
			}
		}
	}

	
	public static class IntervalValues {
		public static final int Code = 0xF114;
		public short DataLength;
		public static final long Dummy = 0x0;
		public static long Interval;
		public static int Frames;
		public static long Duration;
	}

	
	public static class SensorValues {
		public static final int Code = 0xF113;
		public short DataLength;
		public static final long Dummy = 0x0;
		public static short Enable;
		public static short Delay;
		public static short Lenght;
	}

	public class NWROCode { 	
		public static final long Dummy = 0x0;
    	public int  Code; 
    	public short DataLength;
	}

}
