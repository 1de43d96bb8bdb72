/*
 * Keeps the app's detector, camera and alarm settings in one shared object whose public fields
 * mirror values stored in the "Saved_Settings" preferences file. The eagerly built singleton reads
 * every key through loadSetting. After that, each typed setter commits one value and calls
 * loadSetting for that key. That call refreshes the matching field and recomputes derived values
 * such as the counts-to-µSv factor and the counts-per-second alarm rate. It then copies a fixed
 * set of fields into the default preferences under pref_key names and calls every registered
 * SettingListener. Dose-rate alarms are also saved per registered device, scaled by each device's
 * conversion factor.
 */
package nu.obtalix.gammaguard;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nu.obtalix.ct007.data.Unit;
import nu.obtalix.ct007.data.Units;
import nu.obtalix.ct007.utilities.DeviceModel;
import nu.obtalix.ct007.utilities.DeviceRegistry;
import nu.obtalix.gammaGuard.R;

import org.json.JSONObject;

public class DetectorSettings {

	private static String	logTag					= "DetectorSettings";

	/**
	 * Created when the class is first loaded, so MyApp.getInstance() must already return an
	 * instance with a context at that moment; the constructor reads preferences on whichever
	 * thread first touches the class.
	 */
	public static final DetectorSettings	instance				= new DetectorSettings();

	public double			cameraAlarmLevel		= 50;
	public int				externalAlarmLevel		= 50;

	/**
	 * Alarm threshold in counts per second, never read from storage: loadSetting recomputes it
	 * from externalAlarmLevel and countToUsvConversion whenever either of those keys is loaded.
	 */
	public double			cpsAlarmRate			= 50;

	public boolean			useAlarm				= true;
	public boolean			useDetectorBuzzer		= false;
	public boolean			useDetectorTones		= false;
	public boolean 			useCamAlarm 			= false;
	public boolean 			shareData 				= false;
	public boolean 			cameraShareData 		= false;
	public boolean 			cameraChoice 			= false;
	public boolean 			cameraHistogram			= false;
	public boolean 			powerSave 				= true;
	public boolean 			cameraPowerSave 		= false;
	public int 				threshold 				= 30;
	/**
	 * Each bad-pixel array is stored as a key_size entry plus key_0, key_1 and so on; after
	 * loadAll these hold arrays of the stored size, an empty array rather than null when nothing
	 * was saved.
	 */
	public int[] 			badPixelArray 			= null;
	public int[] 			badPixelArray1 			= null;
	public int[] 			badPixelArray2 			= null;
	public int[]            badPixelArray3 			= null;
	/**
	 * Default copied once from TimerService.manualThreshold when the singleton is built, then
	 * replaced by any stored MANUALTHRESHOLD value.
	 */
	public int 				manualThreshold 		= TimerService.manualThreshold;
	public int 				numberOfThroughoutFrames		= 8;
	public int 				radResponderEventId		= 348500;

	public boolean 			externalDetectorMode 	= false;
	public boolean 			ct007DetectorMode 		= false;
	public boolean 			displayFlagS 			= false;
	public boolean 			displayFlagT 			= false;
	public boolean 			cameraDetectorMode 		= true;
	public boolean			cameraDetectorModeInLeSetting = true;

	public boolean 			uncoveredWarningMode 	= true;
	public boolean 			backgroundMode 			= false;

	/**
	 * Derived only from detectorConversion in loadSetting; the value 1.0 applies only until
	 * DETECTOR_CONVERSION has been processed.
	 */
	public double countToUsvConversion = 1.0000000;

	public int	detectorConversion 	= 45;
	public int deadTime 			= 17241;
	public int responseTime 		= 0;
	public int detectorUnits 		= 2;
	public int externalMode 		= 0;

	/**
	 * Default set of screens "1" to "4", replaced by whatever set getStringSet returns for
	 * DETECTOR_SCREENS and written back under pref_key_external_detector_screens.
	 */
	public Set detectorScreens = new HashSet(Arrays.asList("1", "2", "3", "4"));
	public double camCountsToUsv = 1.000000;
	public double detectorFactor = 1.000000;

	public int parameterMode = 4;
	public int 	requestedExposureComp = 0;
	public int 	exposureComp = 0;
	public String lastSettingValue = "";

	public int deleteLogChoice;


	//Camera settings
	public int 		frameRate;
	public String cameraIso = "100";
	public String defaultIso = "";
	public int 		defaultExposureCompensation;

	public String defaultSceneMode = "";
	public String defaultWhiteBalance = "";

	public boolean defaultIsAutoWhiteBalance;
	public boolean defaultAutoWhiteBalanceLock;
	public boolean defaultAutoExposureCompensationLock;
	public String defaultFlashMode = "";
	public String defaultAntiBanding = "";
	public String defaultFocusMode = "";
	public double batteryVoltage = 3.3;


	public int exposureSetFlag;
	public int isoSetFlag;
	public long lastUpdateTime = 0;

	public String detectorAddress = "";
	public String detectorName = "";
	/**
	 * Registry id of the device in use; saveAlarmLevels stores the unconverted alarm under this id
	 * and converted alarms under every other registered id.
	 */
	public int deviceType = 1;

	public String			integrationTime	= "0";
	public String			commandValueT	= "30";
	public String			commandValueP	= "1";
	public String			commandValueC	= "75";
	public String			commandValueE	= "0";
	public String			commandValueS	= "100";
	public String			commandValueL	= "OFF";
	public String			commandValueCt007	= "OFF";
	public String			commandValueM	= "2";
	public String			commandValueR	= "0";
	public String			commandValueO	= "0";
	public String			commandValueN	= "8";

	public boolean 		gotDefaultParameters 	= false;
	public int 			unitChoice 		= 0;
	public boolean 		screenTimeout 	= true;

	public boolean externalSound = true;
	public boolean cameraSound = true;
	public boolean cameraFlagX = false;
	public int loggingInterval = 300;

	public String detector1 = "";
	public String detector2 = "";
	public String detector3 = "";
	public String detector4 = "";
	public String password = "1234";

	/**
	 * These defaults hold only until the matching WARNING_LEVEL keys load; the values are stored
	 * as floats and mirrored into the default preferences as strings.
	 */
	public double warningLevel1 =  5;
	public double warningLevel2 =  250000;
	public double warningLevel3 =  1000000;

	public double contaminationWarningLevel1 = 100;
	public double contaminationWarningLevel2 = 100000;
	public double contaminationWarningLevel3 = 5000000;

	public boolean 	displayAllDetectors 	= true;
	public boolean	clearBluetoothCache	= false;
	
	public int averagingTime = 1;
	public boolean useMagneticCompass = true;
	public boolean displayDirectionalDetector = false;

	public boolean autoCalibrate = false;
	public boolean startOnBoot = false;
	public boolean calibrationFlag = false;

	/**
	 * Application context captured in the constructor and reused by the setters, saveAlarmLevels
	 * and loadIntArray.
	 */
	private Context appContext;

	/**
	 * Raw list of SettingListener objects, called in insertion order by notifyListeners.
	 */
	private List listeners;

	/**
	 * EXTERNAL_MODE and DEVICE_TYPE are read before loadAll and read again inside it with every
	 * other key. The listener list is created first because each loadSetting call ends in
	 * notifyListeners, which would fail on a null list.
	 */
	private DetectorSettings() {
		Log.d("TEST", "DetectorSettings Singleton created!");
		appContext = MyApp.getInstance().getApplicationContext();
		listeners = new ArrayList();
		loadSetting(SettingKey.EXTERNAL_MODE.getKey());
		loadSetting(SettingKey.DEVICE_TYPE.getKey());
		loadAll();
	}

	/**
	 * The alarm is turned into a common value by multiplying it by this device's dose factor, then
	 * divided by each other device's factor. Example with made-up factors: alarm 50 and a factor
	 * of 2 give commonLevel 100, and a device whose factor is 4 gets 25. Each value goes under
	 * DOSE_RATE_ALARM-<deviceId> as a float, and every entry is committed as it is written.
	 */
	private void saveAlarmLevels(double alarm){
        //Store the alarm for this device and the converted level for every other device
        SharedPreferences settings = appContext.getSharedPreferences("Saved_Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
        double commonLevel = alarm * Units.camDoseFactor(Unit.uSv.getCode(), countToUsvConversion);
        for (Map.Entry<Long, DeviceModel> entry : ((Map<Long, DeviceModel>) DeviceRegistry.getDevices()).entrySet()) {
			// The Long key is unboxed and compared numerically with the int deviceType, so the
			// matching id takes the alarm exactly as given.
			if(entry.getKey() == deviceType){
				Log.d("TEST","This device " + entry.getKey() + " alarm: " + String.valueOf(alarm));
				editor.putFloat(SettingKey.DOSE_RATE_ALARM.getKey() + "-" + entry.getKey(), (float) alarm);
				editor.commit();
			} else {
                // Dividing by the other device's factor moves the common value back onto that
                // device's own scale.
                double distinctLevel = commonLevel / Units.camDoseFactor(Unit.uSv.getCode(), entry.getValue().getConversionFactor());
				Log.d("TEST","Other device " + entry.getKey() + " alarm: " + String.valueOf(distinctLevel));
                editor.putFloat(SettingKey.DOSE_RATE_ALARM.getKey() + "-" + entry.getKey(), (float) distinctLevel);
				editor.commit();
			}
		}
	}

	/**
	 * Dispatches on the key with one branch per known SettingKey, reading the stored value with
	 * the field's current value as fallback, so a missing entry leaves the field unchanged. An
	 * unknown key returns before the mirror block and before notifying; every known key runs both,
	 * including the branches that load nothing.
	 */
	private void loadSetting(String key) {
		Context context = MyApp.getInstance().getApplicationContext();
		SharedPreferences	settings;
		
		settings = context.getSharedPreferences("Saved_Settings", 0);
		if (key.equals(SettingKey.EXTERNAL_MODE.getKey())) {
			externalMode = settings.getInt(key, externalMode);
		} else if (key.equals(SettingKey.DEVICE_TYPE.getKey())){
			deviceType = settings.getInt(key, deviceType);
			Log.d(logTag,Integer.toString(settings.getInt(key, deviceType)));
		} else if (key.equals(SettingKey.SOUND.getKey())) {
			externalSound = settings.getBoolean(SettingKey.SOUND.getKey(), externalSound);
		} else if (key.equals(SettingKey.CAM_SOUND.getKey())) {
			cameraSound = settings.getBoolean(SettingKey.CAM_SOUND.getKey(), cameraSound);
		} else if (key.equals(SettingKey.UNIT_CHOICE.getKey())) {
			unitChoice = settings.getInt(SettingKey.UNIT_CHOICE.getKey(), unitChoice);
		} else if (key.equals(SettingKey.SCREEN_TIMEOUT.getKey())) {
			screenTimeout = settings.getBoolean(SettingKey.SCREEN_TIMEOUT.getKey(), screenTimeout);
		} else if (key.equals(SettingKey.USE_ALARM.getKey())) {
			useAlarm = settings.getBoolean(SettingKey.USE_ALARM.getKey(), useAlarm);
		} else if (key.equals(SettingKey.USE_DETECTOR_BUZZER.getKey())) {
			useDetectorBuzzer = settings.getBoolean(SettingKey.USE_DETECTOR_BUZZER.getKey(), useDetectorBuzzer);
		} else if (key.equals(SettingKey.USE_DETECTOR_TONES.getKey())) {
			useDetectorTones = settings.getBoolean(SettingKey.USE_DETECTOR_TONES.getKey(), useDetectorTones);
		} else if (key.equals(SettingKey.USE_CAM_ALARM.getKey())) {
			useCamAlarm = settings.getBoolean(SettingKey.USE_CAM_ALARM.getKey(), useCamAlarm);
		} else if (key.equals(SettingKey.SHARE_DATA.getKey())) {
			shareData = settings.getBoolean(SettingKey.SHARE_DATA.getKey(), shareData);
		}  else if (key.equals(SettingKey.CAM_SHARE_DATA.getKey())) {
			cameraShareData = settings.getBoolean(SettingKey.CAM_SHARE_DATA.getKey(), cameraShareData);
		} else if (key.equals(SettingKey.DOSE_RATE_ALARM.getKey())) {
			//stored per device, nothing to load here
		} else if (key.equals(SettingKey.LE_DOSE_RATE_ALARM.getKey())) {
			//load uSv alarm
			try {
				// getInt throws when the stored entry has another type, such as a float. The catch
				// rewrites the entry as an int holding the current field value, and setInt then
				// calls loadSetting for this key again, where the read succeeds.
				externalAlarmLevel = settings.getInt(SettingKey.LE_DOSE_RATE_ALARM.getKey(), externalAlarmLevel);
			} catch (Exception e) { //stored value was not an integer
				setInt(SettingKey.LE_DOSE_RATE_ALARM.getKey(), externalAlarmLevel);
			}
			Log.d(logTag, "Test: Retrieved alarm: " + externalAlarmLevel);
			// Recomputed here and in the DETECTOR_CONVERSION branch, so after loadAll the rate
			// uses both current values whichever of the two keys is loaded second.
			cpsAlarmRate = externalAlarmLevel/Units.camDoseFactor(0, countToUsvConversion);
			Log.d(logTag, "Test: cpsAlarmRate set to " + cpsAlarmRate + " uSvAlarmRate set to " + externalAlarmLevel);
		} else if (key.equals(SettingKey.CAM_DOSE_RATE_ALARM.getKey())) {
			// Read as a float because setDouble writes floats; mirrored as a string under
			// pref_key_camera_alarm_level.
			cameraAlarmLevel = settings.getFloat(SettingKey.CAM_DOSE_RATE_ALARM.getKey(), (float) cameraAlarmLevel);
		} else if (key.equals(SettingKey.INTEGRATION_TIME.getKey())) {
			integrationTime = settings.getString(key, integrationTime);
		} else if (key.equals(SettingKey.COMMAND_VALUE_T.getKey())) {
			commandValueT = settings.getString(key, commandValueT);
		} else if (key.equals(SettingKey.COMMAND_VALUE_P.getKey())) {
			commandValueP = settings.getString(key, commandValueP);
		} else if (key.equals(SettingKey.COMMAND_VALUE_C.getKey())) {
			commandValueC = settings.getString(key, commandValueC);
		}else if (key.equals(SettingKey.SHARING_INTERVAL.getKey())) {
			loggingInterval = settings.getInt(key, loggingInterval);
		}else if (key.equals(SettingKey.DETECTOR_FACTOR.getKey())) {
			detectorFactor = settings.getFloat(key, (float) detectorFactor);
		}else if (key.equals(SettingKey.COMMAND_VALUE_E.getKey())) {
			commandValueE = settings.getString(key, commandValueE);
		} else if (key.equals(SettingKey.COUNTS_TO_USV_CONVERSION.getKey())) {
			//derived from the detector conversion, nothing to load here
		} else if (key.equals(SettingKey.DETECTOR_CONVERSION.getKey())) {
			//conversion is (1/value) * (60/3600)
			detectorConversion = (int) settings.getFloat(key, (float) detectorConversion);
			// With 45: (1/45) × (60/3600) = 0.0222… × 0.01667 ≈ 0.00037037, which is 1/2700.
			countToUsvConversion = ( 1.0/ detectorConversion) * (60d/3600d);
			Log.d(logTag, "Test: 1/detectorConversion " + ( 1.0/ detectorConversion)  + " app conversion " + (60d/3600d));

			cpsAlarmRate = externalAlarmLevel/Units.camDoseFactor(0, countToUsvConversion);
			Log.d(logTag, "Test: countToMicroSeverts set to " + countToUsvConversion);
		} else if (key.equals(SettingKey.DEAD_TIME.getKey())) {
			deadTime = settings.getInt(key, deadTime);
		} else if (key.equals(SettingKey.RESPONSE_TIME.getKey())) {
			responseTime = settings.getInt(key, responseTime);
		} else if (key.equals(SettingKey.DETECTOR_UNITS.getKey())) {
			detectorUnits	 = settings.getInt(key, detectorUnits);
		} else if (key.equals(SettingKey.DETECTOR_SCREENS.getKey())) {
			detectorScreens = settings.getStringSet(key, detectorScreens);
		} else if (key.equals(SettingKey.CAM_COUNTS_TO_USV.getKey())) {
			camCountsToUsv = settings.getFloat(key, (float) camCountsToUsv);
		} else if (key.equals(SettingKey.COMMAND_VALUE_S.getKey())) {
			commandValueS = settings.getString(key, commandValueS);
		} else if (key.equals(SettingKey.COMMAND_VALUE_L.getKey())) {
			commandValueL = settings.getString(key, commandValueL);
		} else if (key.equals(SettingKey.COMMAND_VALUE_M.getKey())) {
			commandValueM = settings.getString(key, commandValueM);
		} else if (key.equals(SettingKey.COMMAND_VALUE_R.getKey())) {
			commandValueR = settings.getString(key, commandValueR);
		} else if (key.equals(SettingKey.COMMAND_VALUE_O.getKey())) {
			commandValueO = settings.getString(key, commandValueO);
		} else if (key.equals(SettingKey.COMMAND_VALUE_N.getKey())) {
			commandValueN = settings.getString(key, commandValueN);
		}else if (key.equals(SettingKey.COMMAND_VALUE_CT007.getKey())) {
			commandValueCt007 = settings.getString(key, commandValueCt007);
		}else if (key.equals(SettingKey.CT007_DETECTOR_OPTION.getKey())) {
			commandValueCt007 = settings.getString(key, commandValueCt007);
		}
		else if(key.equals(SettingKey.FRAME_RATE.getKey())) {
			frameRate            = settings.getInt(SettingKey.FRAME_RATE.getKey(), frameRate);
		} else if(key.equals(SettingKey.NUMBER_OF_THROUGHOUT_FRAMES.getKey())) {
			numberOfThroughoutFrames            = settings.getInt(SettingKey.NUMBER_OF_THROUGHOUT_FRAMES.getKey(), numberOfThroughoutFrames);
		} else if(key.equals(SettingKey.CAMERA_ISO.getKey())) {
			cameraIso            = settings.getString(key, cameraIso);
		} else if(key.equals(SettingKey.PARAMETER_MODE.getKey())) {
			parameterMode            = settings.getInt(SettingKey.PARAMETER_MODE.getKey(), parameterMode);
		} else if(key.equals(SettingKey.DEFAULT_ISO.getKey())) {
			defaultIso            = settings.getString(key, defaultIso);
		} else if(key.equals(SettingKey.DEFAULT_SCENEMODE.getKey())) {
			defaultSceneMode            	= settings.getString(key, defaultSceneMode);
		} else if(key.equals(SettingKey.DEFAULT_WHITEBALANCE.getKey())) {
			defaultWhiteBalance            = settings.getString(key, defaultWhiteBalance);
		} else if(key.equals(SettingKey.DEFAULT_AUTOWHITEBALANCELOCK.getKey())) {
			defaultAutoWhiteBalanceLock            = settings.getBoolean(SettingKey.DEFAULT_AUTOWHITEBALANCELOCK.getKey(), defaultAutoWhiteBalanceLock);
		} else if(key.equals(SettingKey.DEFAULT_ISAUTOWHITEBALANCE.getKey())) {
			defaultIsAutoWhiteBalance            = settings.getBoolean(SettingKey.DEFAULT_ISAUTOWHITEBALANCE.getKey(), defaultIsAutoWhiteBalance);
		} else if(key.equals(SettingKey.DEFAULT_FLASHMODE.getKey())) {
			defaultFlashMode            = settings.getString(key, defaultFlashMode);
		} else if(key.equals(SettingKey.DEFAULT_ANTIBANDING.getKey())) {
			defaultAntiBanding           = settings.getString(key, defaultAntiBanding);
		} else if(key.equals(SettingKey.DEFAULT_FOCUSMODE.getKey())) {
			defaultFocusMode            = settings.getString(key, defaultFocusMode);
		} else if(key.equals(SettingKey.DEFAULT_EXPOSURECOMPENSATION.getKey())) {
			defaultExposureCompensation            = settings.getInt(key, defaultExposureCompensation);
		} else if(key.equals(SettingKey.DEFAULT_AUTOEXPOSURECOMPENSATION_LOCK.getKey())) {
			defaultAutoExposureCompensationLock            = settings.getBoolean(SettingKey.DEFAULT_AUTOEXPOSURECOMPENSATION_LOCK.getKey(), defaultAutoExposureCompensationLock);
		} else if (key.equals(SettingKey.GOTDEFAULTPARAMETERS.getKey())) {
			gotDefaultParameters = settings.getBoolean(SettingKey.GOTDEFAULTPARAMETERS.getKey(), gotDefaultParameters);
		} else if (key.equals(SettingKey.DETECTOR_NAME.getKey())) {
			detectorName = settings.getString(key, detectorName);
		} else if (key.equals(SettingKey.DETECTOR_ADDRESS.getKey())) {
			detectorAddress = settings.getString(key, detectorAddress);
		} else if (key.equals(SettingKey.CAMERA_CHOICE.getKey())) {
			cameraChoice = settings.getBoolean(key, cameraChoice);
		} else if (key.equals(SettingKey.POWER_SAVE.getKey())) {
			powerSave = settings.getBoolean(key, powerSave);
		} else if (key.equals(SettingKey.CAM_POWER_SAVE.getKey())) {
			cameraPowerSave = settings.getBoolean(key, cameraPowerSave);
		} else if (key.equals(SettingKey.EXTERNAL_DETECTOR_MODE.getKey())) {
			externalDetectorMode = settings.getBoolean(key, externalDetectorMode);
		} else if (key.equals(SettingKey.CT007_DETECTOR_MODE.getKey())) {
			ct007DetectorMode = settings.getBoolean(key, ct007DetectorMode);
		} else if (key.equals(SettingKey.CAMERA_DETECTOR_MODE.getKey())) {
			cameraDetectorMode = settings.getBoolean(key, cameraDetectorMode);
		} else if (key.equals(SettingKey.CAMERA_DETECTOR_MODE_IN_LE_SETTING.getKey())) {
			cameraDetectorModeInLeSetting = settings.getBoolean(key, cameraDetectorModeInLeSetting);
		} else if (key.equals(SettingKey.UNCOVERED_WARNING_MODE.getKey())) {
			uncoveredWarningMode = settings.getBoolean(key, uncoveredWarningMode);
		} else if (key.equals(SettingKey.CALIBRATION_FLAG.getKey())) {
			calibrationFlag = settings.getBoolean(key, calibrationFlag);
		} else if (key.equals(SettingKey.THRESHOLD.getKey())) {
			threshold = settings.getInt(key, threshold);
		} else if (key.equals(SettingKey.BAD_PIXEL_ARRAY.getKey())) {
			// loadIntArray reads back the key_size and key_i entries that setIntArray writes.
			badPixelArray = loadIntArray(key);
		} else if (key.equals(SettingKey.BAD_PIXEL_ARRAY1.getKey())) {
			badPixelArray1 = loadIntArray(key);
		} else if (key.equals(SettingKey.BAD_PIXEL_ARRAY2.getKey())) {
			badPixelArray2 = loadIntArray(key);
		} else if (key.equals(SettingKey.BAD_PIXEL_ARRAY3.getKey())) {
			badPixelArray3 = loadIntArray(key);
		} else if (key.equals(SettingKey.MANUALTHRESHOLD.getKey())) {
			manualThreshold = settings.getInt(key, manualThreshold);
		} else if (key.equals(SettingKey.BACKGROUND_MODE.getKey())) {
			backgroundMode = settings.getBoolean(key, backgroundMode);
		} else if (key.equals(SettingKey.RADRESPONDER_EVENTID.getKey())) {
			radResponderEventId = settings.getInt(key, radResponderEventId);
		} else if (key.equals(SettingKey.DETECTOR1.getKey())) {
			detector1 = settings.getString(key, detector1);
		} else if (key.equals(SettingKey.DETECTOR2.getKey())) {
			detector2 = settings.getString(key, detector2);
		} else if (key.equals(SettingKey.DETECTOR3.getKey())) {
			detector3 = settings.getString(key, detector3);
		} else if (key.equals(SettingKey.DETECTOR4.getKey())) {
			detector4 = settings.getString(key, detector4);
		} else if (key.equals(SettingKey.PASSWORD.getKey())) {
			password = settings.getString(key, password);
		}  else if (key.equals(SettingKey.WARNING_LEVEL1.getKey())) {
			warningLevel1 = settings.getFloat(key, (float) warningLevel1);
		} else if (key.equals(SettingKey.WARNING_LEVEL2.getKey())) {
			warningLevel2 = settings.getFloat(key, (float) warningLevel2);
		} else if (key.equals(SettingKey.WARNING_LEVEL3.getKey())) {
			warningLevel3 = settings.getFloat(key, (float) warningLevel3);
		} else if (key.equals(SettingKey.CONTAMINATION_WARNING_LEVEL1.getKey())) {
			contaminationWarningLevel1 = settings.getFloat(key, (float) contaminationWarningLevel1);
		} else if (key.equals(SettingKey.CONTAMINATION_WARNING_LEVEL2.getKey())) {
			contaminationWarningLevel2 = settings.getFloat(key, (float) contaminationWarningLevel2);
		} else if (key.equals(SettingKey.CONTAMINATION_WARNING_LEVEL3.getKey())) {
			contaminationWarningLevel3 = settings.getFloat(key, (float) contaminationWarningLevel3);
		} else if (key.equals(SettingKey.DISPLAY_ALL_DETECTORS.getKey())) {
			displayAllDetectors = settings.getBoolean(SettingKey.DISPLAY_ALL_DETECTORS.getKey(), displayAllDetectors);
		} else if (key.equals(SettingKey.CAMERA_HISTOGRAM.getKey())) {
			cameraHistogram = settings.getBoolean(key, cameraHistogram);
		} else if (key.equals(SettingKey.CLEAR_BLUETOOTH_CACHE.getKey())) {
			clearBluetoothCache = settings.getBoolean(key, clearBluetoothCache);
		} else if (key.equals(SettingKey.SET_AVERAGING_TIME.getKey())) {
			averagingTime = settings.getInt(key, averagingTime);
		} else if (key.equals(SettingKey.USE_MAGNETIC_COMPASS.getKey())) {
			useMagneticCompass = settings.getBoolean(key, useMagneticCompass);
		} else if (key.equals(SettingKey.DISPLAY_DIRECTIONAL_DETECTOR.getKey())) {
			displayDirectionalDetector = settings.getBoolean(key, displayDirectionalDetector);
		} else if (key.equals(SettingKey.AUTO_STARTUP.getKey())) {
			startOnBoot = settings.getBoolean(key, startOnBoot);
		} else {
			//unknown key: no preferences update, no notification
			return;
		}

		// Mirrors a fixed subset of fields into the default preferences on every known-key load,
		// not just the field that changed. Numbers are written as strings, and all of them go in
		// one commit.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("pref_key_camera_power_save", cameraPowerSave);
		editor.putBoolean("pref_key_camera_sound", cameraSound);
		editor.putBoolean("pref_key_camera_alarm", useCamAlarm);
		editor.putBoolean("pref_key_camera_front", cameraChoice);
		editor.putBoolean("pref_key_camera_uncovered_warning", uncoveredWarningMode);
		editor.putString("pref_key_camera_alarm_level", Float.toString((float) cameraAlarmLevel));
		editor.putString("pref_key_units", Integer.toString(unitChoice));
		editor.putBoolean("pref_key_camera_logging", cameraShareData);
		editor.putString("pref_key_logging_interval", Integer.toString(loggingInterval));
		editor.putString("pref_key_camera_threshold", Integer.toString(threshold));
		editor.putString("pref_key_camera_mode", Integer.toString(parameterMode));
		editor.putString("pref_key_camera_conversion", Float.toString((float) camCountsToUsv));
		editor.putBoolean("pref_key_camera_histogram", cameraHistogram);
		editor.putBoolean("pref_key_external_sound", externalSound);
		editor.putBoolean("pref_key_external_alarm", useAlarm);
		// externalAlarmLevel is an int, so the mirrored level never has a fractional part.
		editor.putString("pref_key_external_alarm_level", Integer.toString(externalAlarmLevel));
		editor.putBoolean("pref_key_external_buzzer", useDetectorBuzzer);
		editor.putBoolean("pref_key_external_tones", useDetectorTones);
		editor.putBoolean("pref_key_external_logging", shareData);
		editor.putBoolean("pref_key_screen_timeout", screenTimeout);
		editor.putBoolean("pref_key_background_mode", backgroundMode);
		editor.putString("pref_key_radresponder_eventid", Integer.toString(radResponderEventId));
		editor.putString("pref_key_external_conversion", Integer.toString(detectorConversion));
		editor.putString("pref_key_external_dead_time", Integer.toString(deadTime));
		editor.putString("pref_key_external_response_time", Integer.toString(responseTime));
		editor.putString("pref_key_external_detector_units", Integer.toString(detectorUnits));
		editor.putStringSet("pref_key_external_detector_screens", detectorScreens);
		editor.putString("pref_key_detector1", detector1);
		editor.putString("pref_key_detector2", detector2);
		editor.putString("pref_key_detector3", detector3);
		editor.putString("pref_key_detector4", detector4);
		editor.putString("pref_key_password", password);
		editor.putString("pref_key_warning_level1",Float.toString((float) warningLevel1));
		editor.putString("pref_key_warning_level2",Float.toString((float) warningLevel2));
		editor.putString("pref_key_warning_level3",Float.toString((float) warningLevel3));
		editor.putString("pref_key_contamination_warning_level1",Float.toString((float) contaminationWarningLevel1));
		editor.putString("pref_key_contamination_warning_level2",Float.toString((float) contaminationWarningLevel2));
		editor.putString("pref_key_contamination_warning_level3",Float.toString((float) contaminationWarningLevel3));
		editor.putBoolean("pref_key_external_display_all_detectors", displayAllDetectors);
		editor.putBoolean("pref_key_external_clear_bluetooth_cache", clearBluetoothCache);
		editor.putString("pref_key_Averaging", Integer.toString(averagingTime));
		editor.putBoolean("pref_key_magnetic_compass", useMagneticCompass);
		editor.putBoolean("pref_key_display_directional_detector", displayDirectionalDetector);
		editor.commit();
		 // Listeners run synchronously on the caller's thread after both preference files are
		 // written, receiving the key that was just loaded.
		 notifyListeners(key);
	}

	// Read from SharedPreferences in whole
	public void loadAll() {
		SettingKey[] settingKeys = SettingKey.values();
		for (SettingKey key : settingKeys) {
			loadSetting(key.getKey());
		}
	}

	/**
	 * Iterates with the list's own iterator, so a listener that adds or removes a listener from
	 * inside onSettingChanged triggers ConcurrentModificationException.
	 */
	public void notifyListeners(String key) {
		Iterator<SettingListener> it = listeners.iterator();
		while (it.hasNext()) {
			it.next().onSettingChanged(key);
		}
	}

	/**
	 * Values are stored as float, so the field reloaded by loadSetting holds the float-rounded
	 * value. For DOSE_RATE_ALARM the per-device copies are written first, and then the plain key
	 * is written as well.
	 */
	public void setDouble(String key, double value) {
		if(key.equals(SettingKey.DOSE_RATE_ALARM.getKey())) {
			Log.d("TEST","Storing alarm: " + String.valueOf(value));
			saveAlarmLevels(value);
		}
		SharedPreferences settings = appContext.getSharedPreferences("Saved_Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat(key, (float) value);
		editor.commit();
		loadSetting(key);
	}

	/**
	 * Every setter follows the same pattern: commit synchronously to "Saved_Settings", then call
	 * loadSetting so that the field, the mirrored preferences and the listeners all see the new
	 * value. A key that loadSetting does not recognise is stored, but nothing else happens.
	 */
	public void setInt(String key, int value) {
		SharedPreferences settings = appContext.getSharedPreferences("Saved_Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
		loadSetting(key);
	}

	public void setString(String key, String value) {
		SharedPreferences settings = appContext.getSharedPreferences("Saved_Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
		loadSetting(key);
	}

	/**
	 * The set is passed to putStringSet as given and is read back later with getStringSet.
	 */
	public void setStringSet(String key, Set value) {
		SharedPreferences settings = appContext.getSharedPreferences("Saved_Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putStringSet(key, value);
		editor.commit();
		loadSetting(key);
	}

	public void setBoolean(String key, boolean value) {
		SharedPreferences settings = appContext.getSharedPreferences("Saved_Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit();
		loadSetting(key);
	}

	/**
	 * Writes the length under key_size and each element under key_i. Shrinking an array leaves the
	 * higher-index entries in storage, but loadIntArray reads only size entries, so they are
	 * ignored. For example, replacing 5 elements with 3 leaves key_3 and key_4 unread.
	 */
	public void setIntArray(String key, int[] array) {
		SharedPreferences settings = appContext.getSharedPreferences("Saved_Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key + "_size", array.length);
		for (int i = 0; i < array.length; i++) {
			editor.putInt(key + "_" + i, array[i]);
		}
		editor.commit();
		loadSetting(key);
	}

	/**
	 * Duplicates are ignored.
	 */
	public void addListener(SettingListener sl) {
		// contains uses equals, so a listener equal to one already registered is not added a
		// second time.
		if (!listeners.contains(sl)) {
			listeners.add(sl);
		}
	}

	public void removeListener(SettingListener sl) {
		listeners.remove(sl);
	}

	/**
	 * Reads storage directly instead of returning the field, falling back to the field only when
	 * no entry exists.
	 */
	public boolean isShareData() {
		Context context = MyApp.getInstance().getApplicationContext();
		SharedPreferences settings = context.getSharedPreferences("Saved_Settings", 0);   //Save/read shared preferences
		boolean 		  back = settings.getBoolean(SettingKey.SHARE_DATA.getKey(), shareData);
		return back;
	}

	/**
	 * A missing key_size gives size 0 and an empty array; a missing element reads as 0.
	 */
	public int[] loadIntArray(String key) {
		SharedPreferences settings = appContext.getSharedPreferences("Saved_Settings", 0);
		int size = settings.getInt(key + "_size", 0);
		int[] array = new int[size];
		for (int i = 0; i < size; i++) {
			array[i] = settings.getInt(key + "_" + i, 0);
		}
		return array;
	}

	public boolean isCameraShareData() {
		Context context = MyApp.getInstance().getApplicationContext();
		SharedPreferences settings = context.getSharedPreferences("Saved_Settings", 0);
		boolean back = settings.getBoolean(SettingKey.CAM_SHARE_DATA.getKey(), cameraShareData);
		return back;
	}



	/**
	 * Serializes the three mode flags under their SettingKey keys. On a JSON error the message is
	 * logged and whatever was added so far is still returned, "{}" at worst.
	 */
	public String modesToJson(){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(SettingKey.CT007_DETECTOR_MODE.getKey(),ct007DetectorMode);
			jsonObject.put(SettingKey.EXTERNAL_DETECTOR_MODE.getKey(),externalDetectorMode);
			jsonObject.put(SettingKey.CAMERA_DETECTOR_MODE.getKey(),cameraDetectorMode);
		} catch (Exception ex){
			Log.e(logTag,"Could not create JSON settings structure");
		}
		return jsonObject.toString();
	}

	/**
	 * Most keys are passed as string literals, which must equal the corresponding SettingKey keys
	 * for loadSetting to reload the field. Each setter commits, reloads and notifies separately,
	 * so listeners get one call per reset value. The menu, fragment and Toast calls are Android UI
	 * calls and require the main thread.
	 */
	public void resetPreferences() {
		Log.d(logTag, "Test: Resetting preferences");
		setBoolean("CAM_POWER_SAVE", false);
		setBoolean("CAM_SOUND", true);
		setBoolean("USE_CAM_ALARM", true); //use camera alarm
		setBoolean("CAMERA_CHOICE", false); //back by default
		setBoolean("UNCOVERED_WARNING_MODE", true);
		// Goes through setDouble, so the value is stored as a float like the other camera alarm
		// writes.
		setDouble(SettingKey.CAM_DOSE_RATE_ALARM.getKey(), 50);
		setInt("UNIT_CHOICE", 0);
		setBoolean("CAM_SHARE_DATA", false);

		setInt("SHARING_INTERVAL", 300);
		setBoolean("SCREEN_TIMEOUT", true); // Set screen to allow sleep
		setBoolean("BACKGROUND_MODE", false);
		setBoolean("CAMERA_HISTOGRAM", false);
		setBoolean("SOUND", true);// ext menu
		setBoolean("USE_ALARM", true);// ext menu
		setBoolean("SHARE_DATA", false);// ext menu
		setInt("RESPONSE_TIME", 0);

		setDouble("WARNING_LEVEL1", 5);
		setDouble("WARNING_LEVEL2", 250000);
		setDouble("WARNING_LEVEL3", 1000000);
		setDouble("CONTAMINATION_WARNING_LEVEL1", 300);
		setDouble("CONTAMINATION_WARNING_LEVEL2", 100000);
		setDouble("CONTAMINATION_WARNING_LEVEL3", 5000000);
		setBoolean("DISPLAY_ALL_DETECTORS", true);

		setBoolean("CLEAR_BLUETOOTH_CACHE", false);

		setBoolean("DISPLAY_DIRECTIONAL_DETECTOR", false);
		// Hides the directional menu item to match DISPLAY_DIRECTIONAL_DETECTOR having just been
		// set to false.
		MainActivity.navigationView.getMenu().findItem(R.id.directional).setVisible(false); //Set directional Back to default (invisible)
		if(MainActivity.homeFragment!=null){ //Remove directional view from gui
			MainActivity.homeFragment.updateDirectionalButton();
		}
		setInt("SET_AVERAGING_TIME",1); //Set default averaging time
		setBoolean("USE_MAGNETIC_COMPASS", true); //Use magnetic compass

		// These two flags are written directly rather than through setBoolean, so no field is
		// reloaded and listeners are not told.
		SharedPreferences settings = MyApp.getAppContext().getSharedPreferences("Saved_Settings",0);
		SharedPreferences.Editor editor = settings.edit();  // Edit/write shared preferences
		editor.putBoolean("skipRadResponderMessage", false);
		editor.putBoolean("skipHeatWarning", false);
		editor.commit();

		Toast.makeText(MyApp.getAppContext(), MyApp.getAppContext().getString(R.string.prompt_settingsreset), Toast.LENGTH_SHORT).show();
	}

}
