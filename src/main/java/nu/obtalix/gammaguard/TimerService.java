package nu.obtalix.gammaguard;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;

import nu.obtalix.ct007.data.DoseCollector;
import nu.obtalix.ct007.data.Unit;
import nu.obtalix.ct007.data.Units;
import nu.obtalix.ct007.protocol.Command;
import nu.obtalix.ct007.protocol.Packet;
import nu.obtalix.ct007.radresponderAPI.RadResponderClient;
import nu.obtalix.ct007.radresponderAPI.RadResponderCoordinate;
import nu.obtalix.ct007.radresponderAPI.RadResponderFieldSurvey;
import nu.obtalix.ct007.storage.ReadingStore;
import nu.obtalix.ct007.utilities.AppState;
import nu.obtalix.ct007.utilities.CommonUtils;
import nu.obtalix.ct007.utilities.DateUtils;
import nu.obtalix.ct007.utilities.Notifications;
import nu.obtalix.gammaGuard.R;

/**
 * onSettingChanged receives setting changes between the addListener call in onCreate and the
 * removeListener call in onDestroy.
 */
public class TimerService extends Service implements SettingListener {

	// Settings
	public int currentCameraId;
	/**
	 * Set to the service itself in onCreate; the logging methods pass it to getBatteryTemperature,
	 * so it must be set before any log is written.
	 */
	public Context serviceContext;
	public int defaultCameraSetting;

	public static int alarmCount;
	/**
	 * Becomes 1 when a THRESHOLD setting change arrives; applySettings then takes activeThreshold
	 * from settings.commandValueT. onCreate resets it to 0 before its own applySettings call.
	 */
	public static int manualThreshold; //default auto
	public static int cameraFacing;

	private String isoSettingText = "";
	private String isoTextBackup = "";
	private String exposureText = "";
	private String frameRateText = "";
	private String whiteBalanceText = "";
	private String antibandingText = "";
	/**
	 * Camera dose collector. The reset paths clear it while holding its monitor, so a reader that
	 * also locks it does not see it half cleared.
	 */
	DoseCollector cameraCounts = new DoseCollector();
	/**
	 * External-detector collector, filled by recordExternalCounts and the check-in preload; its
	 * scaled total is what saveSession stores.
	 */
	DoseCollector externalCounts = new DoseCollector();
	
	Calendar cameraStartTime = Calendar.getInstance();
	/**
	 * handleCheckin measures the elapsed seconds it passes to preloadArrays from this instant to
	 * now.
	 */
	Calendar externalStartTime = Calendar.getInstance();

	// Tick state: phase 0..9, seconds since the last camera report, BLE counts waiting for the
	// tick, and the low-power check-in countdown.
	int tickPhase;
	long tickSeconds;
	long btCounts;
	long pendingCounts;
	long detector2Counts;
	Object pendingRecord;
	int pendingSeconds;
	int missedTicks;
	int commandState;
	long lowPowerRemaining;
	Calendar lowPowerSince = Calendar.getInstance();
	Calendar checkinDeadline = Calendar.getInstance();
	// Set by the preview callback when a camera session ends, cleared by the tick that reports it.
	int sessionReady;
	int dataDirty;
	// Calibration helpers of the preview callback.
	int histCounter;
	int histogramTotal;
	// Fraction of the frame that, when bright, counts as an uncovered camera.
	double uncoverLimit = 0.01;

	/**
	 * Count of missed check-ins; notifyMissedCheckins puts it in its message and then zeroes it.
	 */
	int missedCheckins = 0;
	int checkinCount = 0;
	long lastCheckinCounts = 0;
	/**
	 * Zeroed by both alarm checks when their alarm clears.
	 */
	long alarmStartTime = 0;

	volatile long lastTickTime = 0;

	/**
	 * Set to 3 in onCreate; sendDebugStatus reports it.
	 */
	int localState;
	volatile long lastReportTime = 0;
	
	/**
	 * The Timer the tick tasks run on. Once cancelled, a Timer accepts no tasks, so
	 * startReportTimer and stopCamTimers swap in a fresh instance after cancelling.
	 */
	private Timer timer = new Timer();
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the service, which for
	 * an Android service is the main thread.
	 */
	private Handler handler = new Handler();

	public static double framesSinceReport;
	public static int cameraStartCount;

	Camera camera;
	int[] badPixels;
	public static int cameraFailedFlag;
	public static int initialFlag = 0;
	public static double displayFrames;
	public int vibrationCount = 10;

	public static int wakeCount;

	public static int defaultCameraId = 1;
	public static int tickMillis = 1000;
	/**
	 * Used as a frame-count offset: startMeasurement and markCameraFailed place frameCounter two
	 * past this value.
	 */
	public static int resetDelayMillis = 2000;
	/**
	 * onCreate raises it from 200 to 1000.
	 */
	public static int startDelayMillis = 200;
	/**
	 * onCreate and the CAM_POWER_SAVE setting set it to 0 when settings.cameraPowerSave is true
	 * and to 1 when it is false.
	 */
	public static int powerSaveMode = 0;
	/**
	 * Seconds between LowPowerTickTask runs. The setting handlers keep it at 1 or more because
	 * startReportTimer multiplies it into a timer period that must be positive.
	 */
	public static long reportPeriodSeconds = 1L;
	public static int sampleCount;
	/**
	 * The THRESHOLD branch and the command-value branches of onSettingChanged act only while this
	 * is 1; otherwise they just log.
	 */
	public static int freeVersionFlag = 1;
	public static int isoCommandFlag = 0;
	public static int uncoveredFlag = 0;
	public static String commandKey = "commandKey";

	/**
	 * Degrees Celsius from the last getBatteryTemperature call.
	 */
	public static float batteryTemperature;
	int frameSkip;
	public static int maxExposureComp;
	public static int minExposureComp;
	public static float exposureStep;
	public static int fpsMin;
	public static int fpsMax;
	public static String isoValues;
	public static String isoValueList;
	public static List sceneModes;
	public static String exposureSetting;
	public static String doseText;
	// Camera measurement state read by MainActivity and the camera pages: 0 idle, 1 measuring.
	public static int measuringState;
	// Stage-1 bright level of the calibration (the noise level), and the frames that bound the
	// noise search, shown by MainActivity while calibrating.
	public static int noiseLevel;
	public static int noiseStartFrame;
	public static int noiseEndFrame;
	public static String defaultIso;
	// 1 once a calibration has set activeThreshold; the level found and the detector id are logged.
	public static int calibratedFlag;
	public static int calibrationLevel;
	public static int cameraDetectorId;

	/**
	 * Shared settings singleton; camera defaults and command values read from it are written back
	 * through its setString, setInt and setBoolean calls.
	 */
	public DetectorSettings settings = DetectorSettings.instance;

	public AppState state = AppState.instance;
	/**
	 * Registered in onCreate for the actions listed there; unregistered and nulled in onDestroy.
	 */
	private BroadcastReceiver settingsReceiver = new TimerReceiver(this);

	int fpsLow;
	int fpsHigh;
	/**
	 * Built in onCreate; the upload check of both logging methods calls isAuthorized on it, so
	 * that check must not be reached before onCreate has run.
	 */
	private RadResponderClient radResponder;

	int cameraState;
	int exposureValue;
	int histogramPixels;
	int lastStatus;
	/**
	 * Filled by openCamera from the parameters the camera holds after configuration, not from the
	 * chosen size directly.
	 */
	public int previewFormat, previewHeight, previewWidth;
	/**
	 * Partial wake lock from acquireWakeLock, so the CPU keeps running the timer while the screen
	 * is off; onDestroy releases it if held.
	 */
	PowerManager.WakeLock wakeLock;
	public static boolean isCameraEnabled = true;
	
	public static int frameCounter;
	// frame count limiter
	public static int histFrames = 60;
	/**
	 * The threshold in use: settings.threshold from onCreate and the resets, or the command value
	 * in manual mode.
	 */
	public static int activeThreshold;
	public int pixelSum = 0;
	public int pixelStep = 1;
	public int histFrameLimit = 10;
	public boolean cameraHistogramOn;
	public int pixelOffset = 0;
	public int pixelCount = 0;
	/**
	 * 256 bins, one per 8-bit level. Every reset path zeroes the low, mid and high arrays.
	 */
	int[] histogramLow = new int[256];
	int[] histogramMid = new int[256];
	int[] histogramHigh = new int[256];
	int[] histogramAll = new int[256];
	/**
	 * Emptied by every reset path and by a report-period change.
	 */
	HashSet<Integer> badPixelSet = new HashSet<>();

	int frameIndex = 0;
	int maxBadPixels = 50000;
	int maxBrightPixels = 50;

	public int countBuffer = 0;

	public int alarmCounter = 0;
	public int alarmState = 0; // counter/state for alarm updates
	public int surveyCounter = 0;

	int frameSkipVal;

	public int thresholdCounter = 0;
	/**
	 * openCamera attaches previewCallback and starts the preview only when this is 1; onCreate and
	 * CAM_POWER_SAVE changes set it.
	 */
	private int cameraReady = 0;
	/**
	 * Preview target for openCamera: the service has no view, and the camera needs a preview
	 * destination before startPreview. It is rebuilt on each open.
	 */
	private SurfaceTexture surface;

	int doseStep = 0;
	/**
	 * Set from settings.commandValueC divided by 100, e.g. "80" gives 0.8.
	 */
	double doseFactor= 0.75;
	
	/**
	 * Gate for updateWidgetState: at most one STATE broadcast goes out until updateWidgetDose
	 * clears it with a FULL update.
	 */
	private boolean widgetPending = false;

	private int sceneModeFlag;
	private int whiteBalanceFlag;
	private int flashFlag;
	private int antibandingFlag;
	private int focusFlag;
	String sceneModeSetting = "";
	String whiteBalanceSetting = "";
	String flashModeSetting = "";
	String antibandingSetting = "";
	String focusModeSetting = "";

	/**
	 * Created with this service; openCamera attaches it to each camera it starts.
	 */
	public Camera.PreviewCallback previewCallback = new CameraPreviewCallback(this);

	/**
	 * sampleIndex holds the camera alarm state: 0 at start, 1 in alarm, 3 after clearing. Only the
	 * moves from 0 or 3 to 1 and from 1 to 3 notify, so a lasting alarm notifies once. The method
	 * is synchronized on the service, a lock checkExternalAlarm shares, so the two checks never
	 * interleave.
	 */
	synchronized final void checkCameraAlarm() {
		state.cameraAlarm = cameraCounts.isDoseAlarm();
		if (state.cameraAlarm) {
			if (state.sampleIndex == 0 || state.sampleIndex == 3) {
				state.sampleIndex = 1;
				showCameraAlarm();
				sendBroadcastMessage("","TIMER_SERVICE_SEND_CAM_ALARM_STATUS_TO_UI");
			}
		}
		else {
			if (state.sampleIndex == 1) {
				state.sampleIndex = 3;
				alarmStartTime = 0;
				sendBroadcastMessage("","TIMER_SERVICE_SEND_CAM_ALARM_STATUS_TO_UI");
			}
		}
	}

	/**
	 * Shows the external-detector alarm on notification id 1 with the alarm sound; the rate is
	 * averageRing(1) of the external collector times the unit factor.
	 */
	private void showExternalAlarm() {
		String uSvRate;
		double countRate;
		String units = getDoseUnitText();
		double convert = getExternalDoseRate();
		countRate = externalCounts.averageRing(1);
		DecimalFormat precision = new DecimalFormat("0.00");
		// e.g. 10 counts and a factor of 0.0567 give 0.567, shown as "0.57".
		uSvRate = precision.format(countRate * convert);
		
		String sirenTitle = this.getString(R.string.prompt_warning);
		String notifyTitle = this.getString(R.string.prompt_alarm);
		String message =this.getString(R.string.doserate) + ": " + uSvRate + " " + units;
		Log.d("TimerService","Test: Displaying alarm: "+message);
	
		// Id 1 is shared with showCameraAlarm, so the newer alarm replaces the older one;
		// onDestroy cancels it.
		Notifications.show(
				this.getApplicationContext(),
				1,
				notifyTitle,
				sirenTitle,
				message,
				R.raw.radiation_alert);
		
		double convertedRate = countRate * convert;
		Log.d("TEST","Alarm in counts is : " + String.valueOf(countRate) + ". Converted value is : " + String.valueOf(convertedRate) + ". msg = " + uSvRate);
	}	
	
	/**
	 * Builds the camera alarm text the same way as showExternalAlarm, but from the camera
	 * collector and camera conversion, on the same notification id 1.
	 */
	private void showCameraAlarm() {
		String uSvRate;
		double camRate;
		double convertCam;
		
		String units = getCameraUnitText();
		
		convertCam = getCameraDoseFactor();
		
		// Ratio of two ring averages scaled by 1000, e.g. 30 and 2000 give 15. A zero denominator
		// yields Infinity or NaN, not an exception, since the math is in double.
		camRate = cameraCounts.averageRing(2)*1000.0/cameraCounts.averageRing(4) ;

		double convertedRate = camRate *convertCam  ;
		
		uSvRate = new DecimalFormat("0.00").format(convertedRate);
		
		String sirenTitle = this.getString(R.string.prompt_warning);
		String notifyTitle = this.getString(R.string.prompt_alarm);
		String message =this.getString(R.string.doserate) + ": " + uSvRate + " " + units;
		Log.d("TimerService","Test: Displaying alarm: "+message);
	
		Notifications.show(
				this.getApplicationContext(),
				1,
				notifyTitle,
				sirenTitle,
				message,
				R.raw.radiation_alert);
		
		Log.d("TEST","Alarm in counts is : " + String.valueOf(camRate) + ". Converted value is : " + String.valueOf(convertedRate) + ". msg = " + uSvRate);
	}	
	
	/**
	 * Hands a packet to the protocol service through startService with SEND_PACKET. It differs
	 * from sendLowPowerPacket only in the second Packet argument, and handleCheckin chooses
	 * between the two by the external alarm.
	 */
	private void sendSurveyPacket() {
		Log.d("TimerService","Sending into survey by timerservice");
		Packet pkgPacket = new Packet((byte) 8, 3L);
	    Command pkgCommand = new Command(pkgPacket, (byte) 9);
	    Intent intent = new Intent("nu.obtalix.gammaGuard.protocolService");
	    Bundle data = new Bundle();
	    data.putSerializable(ProtocolService.commandKeyName, ServiceCommand.SEND_PACKET);
	    data.putSerializable("msg", pkgCommand);
		intent.putExtras(data);
		startService(intent);
	}
	
	final void sendLowPowerPacket() {
		Log.d("TimerService","Sending back to low power by timerservice");
		Packet pkgPacket = new Packet((byte) 8, 9L);
	    Command pkgCommand = new Command(pkgPacket, (byte) 9);
	    Intent intent = new Intent("nu.obtalix.gammaGuard.protocolService");
	    Bundle data = new Bundle();
	    data.putSerializable(ProtocolService.commandKeyName, ServiceCommand.SEND_PACKET);
	    data.putSerializable("msg", pkgCommand);
		intent.putExtras(data);
		startService(intent);
	}

	/**
	 * externalMode 1 forces the counts unit, so the label matches the factor from
	 * getExternalDoseRate.
	 */
	private String getDoseUnitText() {
		int unit = settings.unitChoice;
		if (settings.externalMode == 1) {
			unit = Unit.counts.getCode();
		}
		return Units.doseRateUnitName( unit);
	}
	
	private String getCameraUnitText() {
		int unit = settings.unitChoice;
		return Units.doseRateUnitName( unit);
	}

	/**
	 * The conversion factor to microsieverts, regardless of settings.unitChoice.
	 */
	private double getUsvDoseFactor() {
		return Units.camDoseFactor(Unit.uSv.getCode(), settings.countToUsvConversion);
	}
	
	/**
	 * Replaces the foreground notification text: startForeground with id 4, the id onCreate used,
	 * updates the notification rather than adding one. The rate is doseRateAverage(2) times the
	 * external factor.
	 */
	private void showDoseNotification() {
		String units = getDoseUnitText();
		double convert = getExternalDoseRate();
		double camRate = externalCounts.doseRateAverage(2)*convert;
		DecimalFormat precision = new DecimalFormat("0.00");
		String doseRate = precision.format(camRate);
		String message = getString(R.string.doserate) + ": " + doseRate + " " + units;
		Notification notification = CommonUtils.buildNotification(this, message);
		startForeground(4, notification);
	}

	/**
	 * Returns the multiplier that callers apply to external count rates, with externalMode 1
	 * forcing the counts unit.
	 */
	private double getExternalDoseRate() {
		int unit = settings.unitChoice;
		if (settings.externalMode == 1) {
			unit = Unit.counts.getCode();
		}
		return Units.camDoseFactor( unit, settings.countToUsvConversion);
	}
	
	private double getCameraDoseFactor() {
		return Units.camDoseRateFactor( settings.unitChoice, settings.camCountsToUsv);
	}
	
	/**
	 * Stores the formatted external rate in doseText for other readers, then sends the widget a
	 * FULL update whose text holds only the camera rate, cameraCounts.camDoseRate, with the camera
	 * unit.
	 */
	final void updateWidgetDose() {
		int unit = settings.unitChoice;
		if (settings.externalMode == 1) {
			unit = Unit.counts.getCode();
		}
		String units = getDoseUnitText();
		DecimalFormat precision = new DecimalFormat("0.00");
		double convert = getExternalDoseRate();
		
		double camConv = getCameraDoseFactor();
		cameraCounts.averageRing(2);
		double camRate = cameraCounts.averageRing(2) * 1000.0 / cameraCounts.averageRing(4);
		double extRate = externalCounts.doseRateAverage(2) * Units.camDoseFactor(unit, settings.countToUsvConversion);
		// e.g. 0.1234 becomes "0.12".
		doseText = String.valueOf(precision.format(extRate));
		// Clearing the flag lets the next updateWidgetState send a STATE broadcast again.
		widgetPending = false;
		String microSvRate = precision.format(cameraCounts.camDoseRate);
		
        String doseRateString="Cam : "+microSvRate+"  [ " +Units.camDoseRateUnitName(settings.unitChoice) +" ]";
				
		Intent intent = new Intent("nu.obtalix.gammaGuard.widgetProvider");
		intent.putExtra("UPDATE_TYPE", "FULL");
		intent.putExtra("DOSE_RATE", doseRateString);
		sendBroadcast(intent);
	}
	
	/**
	 * Sends one STATE update, then stays silent until updateWidgetDose clears widgetPending.
	 */
	final void updateWidgetState() {
		if (!widgetPending) {
			widgetPending = true;
			Intent intent = new Intent("nu.obtalix.gammaGuard.widgetProvider");
			intent.putExtra("UPDATE_TYPE", "STATE");
			sendBroadcast(intent);
		}
	}
	
	/**
	 * Sends a packet only while state.linkConnected; otherwise does nothing.
	 */
	private void notifyDataChanged() {
		if (state.linkConnected) {
			Packet pkgPacket = new Packet((byte) 80);
		    Command pkgCommand = new Command(pkgPacket, (byte) 81);
		    Intent intent = new Intent("nu.obtalix.gammaGuard.protocolService");
		    Bundle data = new Bundle();
		    data.putSerializable(ProtocolService.commandKeyName, ServiceCommand.SEND_PACKET);
		    data.putSerializable("msg", pkgCommand);
			intent.putExtras(data);
			startService(intent);
		}
	}
	
	private void uploadCurrentReading() {
		ReadingStore readingStore = new ReadingStore(this.getBaseContext());
		
		// Both record methods call this, and in either case the stored value is the camera
		// collector's averageRing(2). The literal 30 * 60 goes in as the text "1800".
		readingStore.insertReading(
				String.valueOf(state.latitude),
				String.valueOf(state.longitude),
				DateUtils.currentTimestamp(),
				"Gamma",
				cameraCounts.averageRing(2),
				String.valueOf(30 * 60),
				String.valueOf(android.os.Build.MODEL),
				String.valueOf(android.os.Build.VERSION.RELEASE));
	}

	/**
	 * Asks the Bluetooth service, through startService, to kill and restart its threads.
	 */
	final void restartBluetoothThreads() {
		Intent intent = new Intent("nu.obtalix.gammaGuard.bluetoothService");
		Bundle data = new Bundle();
		data.putSerializable(BluetoothService.commandExtraKey, BtCommand.KILL_THREADS_RESTART);
		intent.putExtras(data);
		startService(intent);
	}
	
	/**
	 * 
	 * @param params
	 * @return Max resolution
	 */
	private Camera.Size chooseBestPreviewSize(Camera.Parameters params) {
		// Starts from the current preview size, so the result is never smaller than it. Only a
		// strictly larger area replaces it, and on equal areas the earlier size wins, e.g.
		// 1920x1080 (2073600) beats 1280x960 (1228800).
		Camera.Size tmpSize = params.getPreviewSize();

		for (Camera.Size size : params.getSupportedPreviewSizes()) {
			if (size.width * size.height > tmpSize.width * tmpSize.height) {
				tmpSize = size;
			}
		}

		Log.d("IntTime", "new width is " + Integer.toString(tmpSize.width));
		Log.d("IntTime", "new height is " + Integer.toString(tmpSize.height));

		return tmpSize;
	}

	public static String getBatteryTemperature(Context context) {

		  // registerReceiver with a null receiver returns the sticky ACTION_BATTERY_CHANGED intent
		  // without registering anything.
		  Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		  // EXTRA_TEMPERATURE is in tenths of a degree, e.g. 315 gives 31.5 and the text "31.5*C";
		  // a missing extra gives 0.0.
		  int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
		  batteryTemperature = ((float)temp / 10f);
		  return String.valueOf(batteryTemperature) + "*C";
		}

	/**
	 * Broadcasts the counts under the action TIMER_SERVICE_COUNTS_gammaGuard with the extra "msg".
	 */
	final void broadcastCounts(long counts) {
		Intent intent = new Intent();
		intent.setAction("TIMER_SERVICE_COUNTS_gammaGuard");
		intent.putExtra("msg", counts);
		this.sendBroadcast(intent);
	}

	/**
	 * Order: notifyDataChanged first (it sends only while state.linkConnected), then the sample, then
	 * time-limited sharing, then a local reading.
	 */
	final void recordCameraCounts(long counts, double time, double camSpan) {
		notifyDataChanged();
		cameraCounts.addDoseSample(counts, time, camSpan);
		if (settings.cameraShareData) {
			logCameraData(false);
		}
		// Runs for every sample, whether or not sharing is on.
		uploadCurrentReading();
	}
	
	/**
	 * Same order as recordCameraCounts; logExternalData also skips everything unless
	 * state.measuring is set.
	 */
	final void recordExternalCounts(long counts, double time, String deviceAddress) {
		notifyDataChanged();
		externalCounts.processCounts(counts, time, deviceAddress);
		if (settings.shareData) {
			logExternalData(false);
		}
		uploadCurrentReading();
	}
	
	/**
	 * Folds a detector check-in into the external collector and re-runs both alarm checks. It then
	 * picks the next packet from the alarm result, signals completion, and refreshes the
	 * notification and the widget.
	 */
	private void handleCheckin(long baseCounts, long checkinTime) {
		// Measured from externalStartTime to now.
		long elapsedSeconds = DateUtils.secondsBetween(externalStartTime, Calendar.getInstance());
		long currentTotalCounts = externalCounts.scaledTotalCounts();
		long deltaCountsCorrected = 0;
		// Only counts above what the collector already holds are new, e.g. baseCounts 1500 and a
		// total of 1200 give 300; a base at or below the total adds 0.
		if (baseCounts > currentTotalCounts) {
			deltaCountsCorrected = baseCounts - currentTotalCounts;
		}
		// The counts an alarm-level rate gives in 120 s: cpsAlarmRate * 120 rounded, e.g. 0.5 gives
		// 60 and 2.0 gives 240. A rate that rounds to 0 or below is clamped, so the value passed on
		// is at least 1.
		long alarmWindowSeconds = Math.round(settings.cpsAlarmRate * 120.0);
		if (alarmWindowSeconds <= 0) {
			alarmWindowSeconds = 1;
		}
		// The counts since the link dropped cover elapsedSeconds; a detector alarm time window
		// (checkinTime, 0 if its alarm did not trip) holds the alarm-level counts.
		externalCounts.preloadArrays(deltaCountsCorrected, checkinTime, checkinTime, alarmWindowSeconds, elapsedSeconds, currentTotalCounts);
		
		// Both checks run after the preload, so they judge the updated rates; checkExternalAlarm
		// also sets state.externalAlarm, which the branch below reads.
		checkCameraAlarm();
		checkExternalAlarm();

		// state.externalAlarm holds the external rate-alarm result just set by checkExternalAlarm.
		// Without an alarm the detector is sent back to low power, unless paused or appMode is
		// 3. With an alarm the survey packet goes out instead.
		if (!state.externalAlarm) {
			Log.d("TimerService", "There is no alarm condition");
			
			if ((!state.paused) && (state.appMode != 3)) {
				sendLowPowerPacket();
			}
		} else {
			Log.d("TimerService", "There is an alarm");
			
			sendSurveyPacket();
		}

		// signal that the check-in is complete
		Intent intent = new Intent("nu.obtalix.gammaGuard.protocolService");
		Bundle data = new Bundle();
		data.putSerializable(ProtocolService.commandKeyName, ServiceCommand.CHECKIN_COMPLETED);
		intent.putExtras(data);
		startService(intent);
		// The same refresh that updateLowPowerUi performs.
		showDoseNotification();
		updateWidgetDose();
	}
	
	/**
	 * Logs the string and broadcasts it under TIMER_SERVICE_DATA_TO_DEBUG with the extra "msg".
	 */
	private void broadcastDebug(String debugValue) {
		Log.d("TimerService", debugValue);
		Intent intent = new Intent();
		intent.setAction("TIMER_SERVICE_DATA_TO_DEBUG");
		intent.putExtra("msg", debugValue);
		this.sendBroadcast(intent);
	}

	/**
	 * Unless forced, logs at most once per settings.loggingInterval after state.lastCameraLogTime. A
	 * forced log leaves that timestamp alone, so it does not delay the next timed one.
	 */
	private void logCameraData(boolean force) {
		if (!force) {
			Log.d("TimerService", " qqq logging 3 ");
			// The clone leaves the stored timestamp unchanged while the deadline is computed, e.g.
			// with a loggingInterval of 60 and the last log at time t, the next timed log comes
			// after t plus 60 s.
			Calendar nextLogTime = (Calendar) state.lastCameraLogTime.clone();
			nextLogTime.add(Calendar.SECOND, settings.loggingInterval);
			if (Calendar.getInstance().after(nextLogTime)) {
				// Only timed logs move the timestamp.
				state.lastCameraLogTime = (Calendar) Calendar.getInstance().clone();
				force = true;
			}
		}
		if (force) {
			// Starts LocationService on every log; the row below uses whatever coordinates state
			// holds at this moment.
			startService(new Intent(this, LocationService.class));
			double camUsvRate = cameraCounts.uSvDoseRate;
			Log.d("TimerService", "Test: Logging Cam Data: " + camUsvRate + " uSv");
			// Called for its side effect of updating batteryTemperature, which the debug log
			// prints.
			getBatteryTemperature(serviceContext);
			Log.d("TimerService", "Temperature2 :  " + batteryTemperature);
			Log.d("TimerService", " qqq logging 4 ");
			FileLogger.writeLogLine("GammaGuard", "DataLog-Camera.csv",
					String.valueOf(state.latitude) + " " + String.valueOf(state.longitude) + "\tCamera-Logging\tThreshold:\t"
					+ activeThreshold + "\tConversion:\t" + settings.camCountsToUsv + "\tTotal-Counts:\t" + cameraCounts.cumulativeCounts() + "\tTotal-Frames:\t"
					+ MainActivity.getTotalFrames() + "\tDose(" + Units.camDoseUnitName(settings.unitChoice) + "):\t" + cameraCounts.lastXDose + "\tDose-Rate("
					+ Units.camDoseRateUnitName(settings.unitChoice) + "):\t" + cameraCounts.camDoseRate, true, true);
			// The upload needs all three: a network, a rate that is a number, and an authorized
			// client.
			if (CommonUtils.isNetworkConnected(getApplicationContext()) && !Double.valueOf(camUsvRate).isNaN() && radResponder.isAuthorized()) {
				RadResponderFieldSurvey survey = new RadResponderFieldSurvey();
				// The collection time is formatted as yyyy/MM/dd HH:mm in GMT, so it is to the
				// minute and independent of the phone's time zone.
				SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				survey.setCollectionDate(format.format(new Date()));
				survey.setEventId(Integer.valueOf(settings.radResponderEventId));
				survey.setCoordinate(new RadResponderCoordinate(Double.valueOf(state.latitude), Double.valueOf(state.longitude)));
				survey.setComment("GammaGuard logged (Camera)");
				survey.setRadiationType("Gamma");
				survey.setRadiationUnit("uSv/h");
				survey.setValue(Double.valueOf(camUsvRate));
				try {
					if (radResponder.submitSurvey(survey)) {
						Log.d("TimerService", "Test: Successfully logged to RadResponder");
					} else {
						Log.d("TimerService", "Test: Failed to log to RadResponder");
					}
				} catch (IOException e) {
					// An IOException is only printed, with no retry; a timed log has already moved
					// its timestamp by then.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Posts an EmptyRunnable built with this service to MainActivity.uiHandler, so MainActivity
	 * must have set that handler first.
	 */
	private void runJavaScript(String script) {
		MainActivity.uiHandler.post(new EmptyRunnable(this));
	}

	/**
	 * Generic broadcast of the action with the message as the extra "msg"; the alarm checks send
	 * an empty message.
	 */
	final void sendBroadcastMessage(String message, String action) {
		Intent intent = new Intent();
		intent.putExtra("msg", message);
		intent.setAction(action);
		sendBroadcast(intent);
	}

	/**
	 * Nothing is logged while state.measuring is false, forced or not. The timing rule matches
	 * logCameraData.
	 */
	private void logExternalData(boolean force) {
		if (state.measuring) {
			if (!force) {
				Log.d("TimerService", " qqq logging 1 ");
				Calendar nextLogTime = (Calendar) state.lastExternalLogTime.clone();
				nextLogTime.add(Calendar.SECOND, settings.loggingInterval);
				if (Calendar.getInstance().after(nextLogTime)) {
					force = true;
					state.lastExternalLogTime = (Calendar) Calendar.getInstance().clone();
				}
			}
			if (force) {
				startService(new Intent(this, LocationService.class));
				getUsvDoseFactor();
				// externalMode 1 switches the logged values to counts, matching getDoseUnitText.
				int unit = settings.unitChoice;
				if (settings.externalMode == 1) {
					unit = Unit.counts.getCode();
				}
				getBatteryTemperature(serviceContext);
				// The short and long averages use doseRateAverage(1) and doseRateAverage(2) with
				// the rate factor.
				double shortAverage = externalCounts.doseRateAverage(1) * Units.camDoseFactor(unit, settings.countToUsvConversion);
				double longAverage = externalCounts.doseRateAverage(2) * Units.camDoseFactor(unit, settings.countToUsvConversion);
				// The total uses Units.doseFactor, the dose factor, not the rate factor.
				double totalDose = externalCounts.scaledTotalCounts() * Units.doseFactor(unit, settings.countToUsvConversion);
				// The uploaded rate uses unit code 0 rather than settings.unitChoice, so the
				// logged and uploaded values differ when another unit is chosen.
				double usvRate = externalCounts.doseRateAverage(1) * Units.camDoseFactor(0, settings.countToUsvConversion);
				Log.d("TimerService", "Test: Logging External Data: " + usvRate + " uSv");
				Log.d("TimerService", " qqq logging 2 ");
				Log.d("TimerService", " DS.detectorFactor " + settings.detectorFactor);
				FileLogger.writeLogLine("GammaGuard", "DataLog-ExtDetector.csv",
						String.valueOf(state.latitude) + " " + String.valueOf(state.longitude) + "\t" + settings.detectorName + "\tBattery:\t" + state.batteryLevel
						+ "\tConversion-Factor:\t" + settings.countToUsvConversion + "\tShort-Average(" + Units.doseRateUnitName(unit) + "):\t" + String.valueOf(shortAverage)
						+ "\tLong-Average(" + Units.doseRateUnitName(unit) + "):\t" + String.valueOf(longAverage) + "\tTotal-Dose(" + Units.doseUnitName(unit) + "):\t"
						+ String.valueOf(totalDose), true, true);
				// The same three upload conditions as the camera log.
				if (CommonUtils.isNetworkConnected(getApplicationContext()) && !Double.valueOf(usvRate).isNaN() && radResponder.isAuthorized()) {
					RadResponderFieldSurvey survey = new RadResponderFieldSurvey();
					SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
					format.setTimeZone(TimeZone.getTimeZone("GMT"));
					survey.setCollectionDate(format.format(new Date()));
					survey.setEventId(Integer.valueOf(settings.radResponderEventId));
					survey.setCoordinate(new RadResponderCoordinate(Double.valueOf(state.latitude), Double.valueOf(state.longitude)));
					survey.setComment("GammaGuard logged (External)");
					survey.setRadiationType("Gamma");
					survey.setRadiationUnit("uSv/h");
					survey.setValue(Double.valueOf(usvRate));
					try {
						if (radResponder.submitSurvey(survey)) {
							Log.d("TimerService", "Test: Successfully logged to RadResponder");
						} else {
							Log.d("TimerService", "Test: Failed to log to RadResponder");
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void sendDebugStatus() {
		// "Alarm" reports state.externalAlarm, "AlarmState" reports state.sampleIndex and
		// "SurveyPending" reports state.paused.
		String status = "DEBUG> , Alarm " + String.valueOf(state.externalAlarm);
		status = status + ", AlarmState " + String.valueOf(state.sampleIndex);
		status = status + ", SurveyPending " + String.valueOf(state.paused);
		status = status + ", LocalState " + String.valueOf(localState);
		// The collector summary is added only when cameraCounts is non-null.
		broadcastDebug(cameraCounts != null ? status + ", " + cameraCounts.debugSummary() : status);
	}

	private void startCounting() {
		// The first tick runs at once and then every 1000 ms at fixed rate, so delayed runs catch
		// up in a burst. Timer tasks run on the Timer's own background thread, not on the main
		// thread.
		timer.scheduleAtFixedRate(new TimerTickTask(this), 0L, 1000L);
	}
	
	final void notifyMissedCheckins() {
		String message = "Missed " + String.valueOf(missedCheckins) + " check-in(s)!";
		// Posts notification id 2, which onDestroy cancels, with -1 as the sound argument where
		// the alarms pass a raw resource; the counter resets after posting.
		Notifications.show(getApplicationContext(), 2, "Misssed Check-in Limit Exceeded", "Detector has stopped checking in!", message, -1);
		missedCheckins = 0;
	}

	/**
	 * Runs on every tick outside low power: the detector is in contact now, so the low-power
	 * countdown restarts from now and the next check-in is due one reporting period later.
	 */
	final void updateLowPower() {
		lowPowerSince = Calendar.getInstance();
		checkinDeadline = (Calendar) lowPowerSince.clone();
		// e.g. a period of 5 puts the deadline 5 s from now and sets lowPowerRemaining to 5.
		checkinDeadline.add(Calendar.SECOND, (int) reportPeriodSeconds);
		lowPowerRemaining = reportPeriodSeconds;
		missedTicks = 0;
	}

	/**
	 * Low-power ticks refresh the dose notification and the widget, as a check-in does.
	 */
	final void updateLowPowerUi() {
		showDoseNotification();
		updateWidgetDose();
	}

	/**
	 * Keeps the accumulated counts of both collectors under their settings keys.
	 */
	final void saveSession() {
		// Mode 0 is MODE_PRIVATE. apply writes in the background, so a read right after sees the
		// in-memory values while the file may lag.
		getSharedPreferences("Saved_Settings", 0).edit()
				.putLong(SettingKey.ACCUMULATED_COUNTS.getKey(), externalCounts.scaledTotalCounts())
				.putLong(SettingKey.CAM_ACCUMULATED_COUNTS.getKey(), cameraCounts.cumulativeCounts())
				.apply();
	}

	/**
	 * Hands the counts held for a check-in, and the seconds they cover, to the check-in handling.
	 */
	final void sendCheckinData() {
		// pendingSeconds is widened to long and passed as the check-in alarm time.
		handleCheckin(pendingCounts, pendingSeconds);
	}
	
	/**
	 * Same state machine as checkCameraAlarm, kept in state.resetCount for the external detector.
	 * A move from 0 or 3 to 1 raises the alarm notification once, and 1 to 3 clears it.
	 * state.externalAlarm is overwritten on every call with the current rate-alarm result.
	 */
	synchronized final void checkExternalAlarm() {
		// Uses isRateAlarm of the external collector, where the camera check uses isDoseAlarm.
		state.externalAlarm = externalCounts.isRateAlarm();
		if (state.externalAlarm) {
			Log.d("BTtalarm", "BTALARM I was here");

			if (state.resetCount == 0 || state.resetCount == 3) {
				state.resetCount = 1;
				showExternalAlarm();
				Log.d("BTtalarm", "BTALARM I was here");
				sendBroadcastMessage("","TIMER_SERVICE_SEND_ALARM_STATUS_TO_UI");
			}
		} else {
			if (state.resetCount == 1) {
				state.resetCount = 3;
				alarmStartTime = 0;
				sendBroadcastMessage("","TIMER_SERVICE_SEND_ALARM_STATUS_TO_UI");
			}
		}
	}

	/**
	 * Each command value must hold a number: Double.parseDouble throws NullPointerException on
	 * null and NumberFormatException on other text, and nothing here catches either.
	 */
	public void applySettings() {
		if(manualThreshold==1) {
			// Manual mode takes the threshold from commandValueT, truncated, e.g. "12.9" gives 12,
			// and drops the camera reference so the next openCamera builds a new session.
			activeThreshold= (int)Double.parseDouble(settings.commandValueT);
			camera = null;
		}
		
		// The period is truncated to whole seconds, at least 1, e.g. "2.5" is stored as 2. A change
		// resets camera counts and restarts the report timer.
		double reportPeriod = Double.parseDouble(settings.commandValueP);
		// The parsed value is compared with the stored whole seconds, e.g. "3" against the default
		// 1 resets the counts and bad pixels and restarts the report timer at 3000 ms, while "1"
		// changes nothing.
		if (reportPeriod!= Integer.valueOf((int)reportPeriodSeconds))
		{
			resetCameraCountsQuiet();
			badPixelSet.clear();
			badPixels = null;
			reportPeriodSeconds = Math.max(1L, (long) reportPeriod);
			startReportTimer();
		}
		Double value=Double.parseDouble(settings.commandValueC);
		// e.g. "75" gives 0.75, equal to the default, so nothing changes.
		if (value/100.0!=doseFactor)
		{
			doseFactor = value/100.0;
		}
		
		// The same number goes into requestedExposureComp and exposureComp; applyExposureSetting
		// later uses it as the exposure-compensation index.
		int compensation= (int)Double.parseDouble(settings.commandValueE);
		// Compared with exposureComp, so an unchanged value leaves requestedExposureComp alone
		// too.
		if(compensation != settings.exposureComp){
	    	settings.requestedExposureComp=compensation;
	    	settings.exposureComp=compensation;
	    Log.d("JUNK","exposure compensation is changed to : " + settings.exposureComp);
	    }
	    
		cameraHistogramOn = settings.cameraHistogram;
	    Log.d("TimerService","Test: CameraHist is changing to  "+cameraHistogramOn);
	}

	/**
	 * Restores the threshold from settings, zeroes the frame and count state, clears the camera
	 * samples under their lock and reopens the camera; openCamera restarts the preview only if
	 * cameraReady is 1.
	 */
	public void resetMeasurement(int reportPeriodSeconds) {
		frameCounter = 0;
		histFrames = 0;
		activeThreshold = settings.threshold;
		countBuffer = 0;
		thresholdCounter = 0;
		badPixelSet.clear();
		for (int i = 0; i < 256; i++) {
			histogramHigh[i] = 0;
			histogramMid[i] = 0;
			histogramLow[i] = 0;
		}
		if (cameraCounts != null) {
			synchronized (cameraCounts) {
				cameraCounts.clearSamples();
			}
		}
		cameraFailedFlag = 0;
		camera = null;
		// camera was set to null just above, so openCamera tries Camera.open here; if that throws,
		// camera stays null.
		openCamera();
	}

	/**
	 * Starts measuring with the stored calibration: frameCounter goes to the first measuring frame
	 * and the frames and seconds of the first report start from zero, as in markCameraFailed, so
	 * the calibration stages are not run again. The calibration callback releases the camera but
	 * keeps this reference, so it is dropped before openCamera.
	 */
	final void startMeasurement() {
		measuringState = 1;
		frameCounter = resetDelayMillis + 2;
		framesSinceReport = 0.0;
		tickSeconds = 0;
		camera = null;
		openCamera();
	}

	/**
	 * Called by the tick while measuring. A session the preview callback ended has released the
	 * camera (cameraFailedFlag 1), so the reference is dropped and a new session is opened.
	 */
	final void onButtonPress() {
		if (cameraFailedFlag == 1) {
			cameraFailedFlag = 0;
			camera = null;
		}
		openCamera();
	}

	public void callJavaScript(String callback, String data) {
		// Builds a javascript: URL that calls window.<callback>(data) when it is a function and
		// otherwise reports the missing function to CT007.javaScriptConsole; data sits inside
		// single quotes.
		String broadcastStr = "javascript:if(typeof window." + callback + " == 'function'){" + callback + "('" + data + "')}else{CT007.javaScriptConsole('JavaScript function -" + callback + "- does not exist!')}";
		runJavaScript(broadcastStr);
	}

	public void disableCamera() {
		// Resets before clearing the flag, so the camera is released and the UI gets the emptied
		// data first.
		resetCameraMeasurement();
		isCameraEnabled = false;
	}

	public void acquireWakeLock(Context context) {
		// Each call builds and acquires a new partial wake lock in wakeLock; acquire without a
		// timeout holds it until release.
		wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
		wakeLock.acquire();
	}

	public void enableCamera() {
		// Mirror of disableCamera: the flag is set true after the reset.
		resetCameraMeasurement();
		isCameraEnabled = true;
	}

	/**
	 * Both this and resetCameraCountsQuiet broadcast the collector data to the UI. This one calls
	 * clearHistory, the other clearSamples; otherwise they match.
	 */
	public void resetCameraMeasurement() {
		Log.d("JUNK", "reset camera measurement");
		// The preview is stopped and the callback detached before release, so no frame is
		// delivered for a released camera.
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
		frameCounter = 0;
		histFrames = 0;
		countBuffer = 0;
		thresholdCounter = 0;
		cameraFailedFlag = 0;
		badPixelSet.clear();
		for (int i = 0; i < 256; i++) {
			histogramHigh[i] = 0;
			histogramMid[i] = 0;
			histogramLow[i] = 0;
		}
		if (cameraCounts != null) {
			synchronized (cameraCounts) {
				cameraCounts.clearHistory();
			}
		}
		// Broadcast after clearing, so the UI shows the emptied collector.
		sendBroadcastMessage(cameraCounts.buildCamJson(), "TIMER_SERVICE_SEND_CAM_DATA_TO_UI");
	}

	/**
	 * Same as resetCameraMeasurement except that the collector is cleared with clearSamples
	 * instead of clearHistory.
	 */
	public void resetCameraCountsQuiet() {
		Log.d("JUNK", "reset camera measurement");
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
		frameCounter = 0;
		histFrames = 0;
		countBuffer = 0;
		thresholdCounter = 0;
		cameraFailedFlag = 0;
		badPixelSet.clear();
		for (int i = 0; i < 256; i++) {
			histogramHigh[i] = 0;
			histogramMid[i] = 0;
			histogramLow[i] = 0;
		}
		if (cameraCounts != null) {
			synchronized (cameraCounts) {
				cameraCounts.clearSamples();
			}
		}
		sendBroadcastMessage(cameraCounts.buildCamJson(), "TIMER_SERVICE_SEND_CAM_DATA_TO_UI");
	}

	/**
	 * Releases the camera and marks measurement idle but keeps the collector's samples, so the UI
	 * update shows the last values.
	 */
	public void stopCameraMeasurement() {
		Log.d("TimerService", "Test: Stop the camera measurement");
		try {
			if (camera != null) {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
		} catch (Exception e) {
			Log.d("TimerService", "Test: Error closing camera.");
		}
		// Reached even when closing threw, so the state reads as stopped in either case.
		cameraFailedFlag = 0;
		frameCounter = 0;
		measuringState = 0;
		sendBroadcastMessage(cameraCounts.buildCamJson(), "TIMER_SERVICE_SEND_CAM_DATA_TO_UI");
	}

	/**
	 * Like stopCameraMeasurement, but it also clears the samples under their lock.
	 */
	public void stopAndResetCameraMeasurement() {
		Log.d("TimerService", "Test: Stop and reset the camera measurement");
		try {
			if (camera != null) {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
		} catch (Exception e) {
			Log.d("TimerService", "Test: Error closing camera.");
		}
		cameraFailedFlag = 0;
		frameCounter = 0;
		measuringState = 0;
		if (cameraCounts != null) {
			synchronized (cameraCounts) {
				cameraCounts.clearSamples();
			}
		}
		sendBroadcastMessage(cameraCounts.buildCamJson(), "TIMER_SERVICE_SEND_CAM_DATA_TO_UI");
	}

	public void openCamera() {
		// Does nothing while a camera reference is held, which is why the reset and failure paths
		// null it first.
		if (camera == null) {
			cameraState = 0;
			Log.d("JUNK", "mCamera == null");
			try {
				// Camera.open throws when the id is missing or the camera is in use; the exception
				// is logged and camera stays null.
				camera = Camera.open(currentCameraId);
			} catch (Exception e) {
				Log.d("JUNK", "Camera is not available (in use or does not exist)");
			}
			if (camera == null) {
				cameraState = 0;
			} else {
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size size = chooseBestPreviewSize(parameters);
				Log.d("JUNK", "  Gotdefaultparam 1  " + settings.gotDefaultParameters);
				// Defaults are read only while gotDefaultParameters is false, and before
				// applyCameraMode, whose restoreDefaultParameters writes them back.
				if (!settings.gotDefaultParameters) {
					readDefaultCameraParameters();
				}
				applyCameraMode();
				if (size != null) {
					parameters.setPreviewSize(size.width, size.height);
					camera.setParameters(parameters);
				}
				if (Build.VERSION.SDK_INT >= 9) {
					Log.d("JUNK", "mCamera == null");
					// A new SurfaceTexture on each open gives the preview somewhere to render.
					surface = new SurfaceTexture(1);
					try {
						camera.setPreviewTexture(surface);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Read back after configuration, so the fields hold what the camera accepted.
				Camera.Size previewSize = camera.getParameters().getPreviewSize();
				previewHeight = previewSize.height;
				previewWidth = previewSize.width;
				previewFormat = camera.getParameters().getPreviewFormat();
				// The callback is attached before startPreview, so the first frames reach it.
				if (cameraReady == 1 && cameraReady == 1) {
					Log.d("JUNK", "bad pixel created");
					camera.setPreviewCallback(previewCallback);
					camera.startPreview();
				}
			}
		}
	}

	/**
	 * Puts frameCounter past the reset delay, 2002 with the default resetDelayMillis of 2000, and
	 * zeroes framesSinceReport. The camera is stopped and dropped so the next openCamera tries
	 * again, and the measurement stops until it is resumed.
	 */
	public void markCameraFailed() {
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
		}
		measuringState = 0;
		cameraFailedFlag = 1;
		frameCounter = resetDelayMillis+2;
		camera = null;
		framesSinceReport = 0.0;
	}
	 
	/**
	 * Cancelling the old Timer also discards every task on it, including the TimerTickTask
	 * from startCounting, so after the first call only LowPowerTickTask runs. A cancelled Timer
	 * takes no new tasks, so a fresh one is made. The period is reportPeriodSeconds * 1000 ms,
	 * e.g. 5 gives 5000. A value of 0 makes scheduleAtFixedRate throw IllegalArgumentException.
	 */
	public void startReportTimer() {
		LowPowerTickTask report = new LowPowerTickTask(this);
		timer.cancel();
		timer = new Timer();
		timer.scheduleAtFixedRate(report, 0L, reportPeriodSeconds * 1000L);
	}

	/**
	 * Stops the timer tasks; startReportTimer starts them again. A cancelled Timer takes no new
	 * tasks, so a fresh one is made.
	 */
	final void stopCamTimers() {
		timer.cancel();
		timer = new Timer();
	}

	/**
	 * Needs an open camera. Tries "ISO" plus settings.cameraIso, then the bare value, then "auto",
	 * e.g. "400" tries "ISO400", "400" and "auto". setParameters throws RuntimeException on a
	 * value the camera rejects, which drives the fallback; an exception on the auto step goes to
	 * the caller.
	 */
	public void applyIsoSetting()
	{
		Camera.Parameters parameters = camera.getParameters();
		try
		{
			settings.lastSettingValue = "ISO" + settings.cameraIso;
			parameters.set("iso", settings.lastSettingValue);
			Log.d("JUNK", "try to set ISO, "+ settings.lastSettingValue);
			camera.setParameters(parameters);
			settings.isoSetFlag = 1;
		}catch(Exception e)
		{
			settings.isoSetFlag = 0;
			Log.d("JUNK", "ISO cant be set to  "+ settings.lastSettingValue +"   "+ e.getMessage());
		}
		// isoSetFlag records only whether the first form worked; it stays 0 when the bare value or
		// auto is used.
		if(settings.isoSetFlag == 0)
		{
			try
			{
				settings.lastSettingValue = settings.cameraIso;
				parameters.set("iso", settings.lastSettingValue);
				Log.d("JUNK", "try to set ISO, "+ settings.lastSettingValue);
				camera.setParameters(parameters);
			}catch(Exception e)
			{
				Log.d("JUNK", "ISO cant be set to  "+ settings.lastSettingValue +"   "+ e.getMessage());
				settings.lastSettingValue = "auto";
				parameters.set("iso", settings.lastSettingValue);
				Log.d("JUNK", "try to set ISO, "+ settings.lastSettingValue);
				camera.setParameters(parameters);
			}
		}
		Log.d("JUNK", "ISO is set in first preview to: "+ settings.lastSettingValue);
	}

	/**
	 * Same fallback pattern as applyIsoSetting with "sports", "action" and "auto"; sceneModeFlag
	 * records only the first attempt.
	 */
	public void applySceneModeSetting()
	{
		Camera.Parameters parameters = camera.getParameters();
		try
		{
			sceneModeSetting = "sports";
			parameters.setSceneMode(sceneModeSetting);
			Log.d("JUNK", "try to set SceneMode, "+ sceneModeSetting);
			camera.setParameters(parameters);
			sceneModeFlag = 1;
		}catch(Exception e)
		{
			sceneModeFlag = 0;
			Log.d("JUNK", "SceneMode cant be set to  "+ sceneModeSetting +"   "+ e.getMessage());
		}
		if(sceneModeFlag == 0)
		{
			try
			{
				sceneModeSetting = "action";
				parameters.setSceneMode(sceneModeSetting);
				Log.d("JUNK", "try to set SceneMode, "+ sceneModeSetting);
				camera.setParameters(parameters);
			}catch(Exception e)
			{
				Log.d("JUNK", "SceneMode cant be set to  "+ sceneModeSetting +"   "+ e.getMessage());
				sceneModeSetting = "auto";
				parameters.setSceneMode(sceneModeSetting);
				Log.d("JUNK", "try to set SceneMode, "+ sceneModeSetting);
				camera.setParameters(parameters);
			}
		}
		Log.d("JUNK", "SceneMode is set in first preview to: "+ sceneModeSetting);
	}

	public void applyWhiteBalanceSetting()
	{
		Camera.Parameters parameters = camera.getParameters();
		// Runs only on cameras that support the white-balance lock; tries "daylight",
		// "cloudy-daylight" and "auto", each with the lock set.
		if (parameters.isAutoWhiteBalanceLockSupported()) {
			try
			{
				whiteBalanceSetting = "daylight";
				parameters.setWhiteBalance(whiteBalanceSetting);
				Log.d("JUNK", "try to set whitebalance, "+ whiteBalanceSetting);
				parameters.setAutoWhiteBalanceLock(true);
				camera.setParameters(parameters);
				whiteBalanceFlag = 1;
			}catch(Exception e)
			{
				whiteBalanceFlag = 0;
				Log.d("JUNK", "whitebalance cant be set to  "+ whiteBalanceSetting +"   "+ e.getMessage());
			}
			if(whiteBalanceFlag == 0)
			{
				try
				{
					whiteBalanceSetting = "cloudy-daylight";
					parameters.setWhiteBalance(whiteBalanceSetting);
					Log.d("JUNK", "try to set whitebalance, "+ whiteBalanceSetting);
					parameters.setAutoWhiteBalanceLock(true);
					camera.setParameters(parameters);
				}catch(Exception e)
				{
					Log.d("JUNK", "whitebalance cant be set to  "+ whiteBalanceSetting +"   "+ e.getMessage());
					whiteBalanceSetting = "auto";
					parameters.setWhiteBalance(whiteBalanceSetting);
					Log.d("JUNK", "try to set whitebalance, "+ whiteBalanceSetting);
					parameters.setAutoWhiteBalanceLock(true);
					camera.setParameters(parameters);
				}
			}
			Log.d("JUNK", "whitebalance is set in first preview to: "+ whiteBalanceSetting);
		} else {
			Log.d("JUNK", "camera- white balnce lock is not supported for this phone ");
		}
	}

	public void applyFlashSetting()
	{
		Camera.Parameters parameters = camera.getParameters();
		// getFlashMode returns null on a camera without flash support, so flash is left alone
		// there; a single "off" attempt follows with no fallback.
		if (parameters.getFlashMode() != null) {
			try
			{
				flashModeSetting = "off";
				parameters.setFlashMode(flashModeSetting);
				Log.d("JUNK", "try to set flashmode, "+ flashModeSetting);
				camera.setParameters(parameters);
				flashFlag = 1;
			}catch(Exception e)
			{
				flashFlag = 0;
				Log.d("JUNK", "flashmode cant be set to  "+ flashModeSetting +"   "+ e.getMessage());
			}
			Log.d("JUNK", "flashmode is set in first preview to: "+ flashModeSetting);
		} else {
			Log.d("JUNK", " flashmode  is not supported for this phone ");
		}
	}

	public void applyAntibandingSetting()
	{
		Camera.Parameters parameters = camera.getParameters();
		// Where antibanding is supported, tries "off", "50hz" and "auto", with the same flag and
		// fallback pattern as the ISO setting.
		if (parameters.getAntibanding() != null) {
			try
			{
				antibandingSetting = "off";
				parameters.setAntibanding(antibandingSetting);
				Log.d("JUNK", "try to set antibanding, "+ antibandingSetting);
				camera.setParameters(parameters);
				antibandingFlag = 1;
			}catch(Exception e)
			{
				antibandingFlag = 0;
				Log.d("JUNK", "antibanding cant be set to  "+ antibandingSetting +"   "+ e.getMessage());
			}
			if(antibandingFlag == 0)
			{
				try
				{
					antibandingSetting = "50hz";
					parameters.setAntibanding(antibandingSetting);
					Log.d("JUNK", "try to set antibanding, "+ antibandingSetting);
					camera.setParameters(parameters);
				}catch(Exception e)
				{
					Log.d("JUNK", "antibanding cant be set to  "+ antibandingSetting +"   "+ e.getMessage());
					antibandingSetting = "auto";
					parameters.setAntibanding(antibandingSetting);
					Log.d("JUNK", "try to set antibanding, "+ antibandingSetting);
					camera.setParameters(parameters);
				}
			}
			Log.d("JUNK", "antibanding is set in first preview to: "+ antibandingSetting);
		} else {
			Log.d("JUNK", " antibanding  is not supported for this phone ");
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null refuses binding, so clients reach the service through startService and
		// broadcasts.
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// The camera may be null or released here; any exception is swallowed and the preview
		// stays as it was.
		try {
			camera.stopPreview();
			camera.setDisplayOrientation(config.orientation);
			camera.startPreview();
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate() {
		// Set first because the wake lock and the logging paths use it.
		serviceContext = this;

		// startForeground with id 4 and an empty text; showDoseNotification later reuses id 4 to
		// update it.
		Notification notification = CommonUtils.buildNotification(this, "");
		startForeground(4, notification);
		settings.addListener(this);
		Log.d("TimerService", "Test: Timer service has been started");
		
		localState = 3;
		// sampleIndex 0 lets the first camera alarm notify.
		state.sampleIndex = 0;

		IntentFilter settingsFilter = new IntentFilter();
		settingsFilter.addAction("PROTOCOL_SERVICE_COUNTS_gammaGuard");
		settingsFilter.addAction("PROTOCOL_SERVICE_COUNTS_2_gammaguard");
		settingsFilter.addAction("BLUETOOTH_SERVICE_CONNECTION_CHANGED_gammaGuard");
		settingsFilter.addAction("MAIN_ACTIVITY_BUTTON_PRESSED");
		settingsFilter.addAction("MEASURE_ACTIVITY_BUTTON_PRESSED");
		settingsFilter.addAction("CAM_CLEAR_TOTAL_COUNTS_PRESSED");
		settingsFilter.addAction("CAM_STOP_TIMER_UPDATE");
		settingsFilter.addAction("CAM_RESTART_TIMER_UPDATE");
		settingsFilter.addAction("CAM_STOP");
		settingsFilter.addAction("CAM_STOP_RESET");
		settingsFilter.addAction("REQUEST_CAM_DATA");
		settingsFilter.addAction("REQUEST_DATA");
		settingsFilter.addAction("REQUEST_DIRET_DATA");
		settingsFilter.addAction("CLEAR_TOTAL_COUNTS_PRESSED");
		// The receiver is registered before the timer starts, so from then on both ticks and
		// broadcasts can reach the service.
		this.registerReceiver(settingsReceiver, settingsFilter);
		// Starts the one-second tick; the first run happens at once on the Timer thread while
		// onCreate continues.
		startCounting();
		
		// The client id and secret come from string resources.
		radResponder = new RadResponderClient(
                getApplicationContext(),
                getResources().getString(R.string.rr_client_id),
                getResources().getString(R.string.rr_client_secret));
		
		super.onCreate();
		// Held until onDestroy releases it.
		acquireWakeLock(serviceContext);
		startDelayMillis = 1000;
		this.defaultCameraSetting = 0;
	
		badPixels = settings.badPixelArray;
			
		// Lets openCamera start previews from now on.
		cameraReady = 1;
			
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
		cameraFailedFlag = 0;
		cameraStartCount = 0;
		// Set to 0 here so that applySettings below skips the commandValueT threshold.
		manualThreshold = 0;
        // The cast binds to reportPeriodSeconds before the multiply, so histFrameLimit equals the
        // period in whole seconds, 1 by default.
        histFrameLimit=(int) reportPeriodSeconds*1;
		
        wakeCount = 0;

		// The threshold starts from settings; applySettings could override it only in manual mode,
		// which was just switched off.
		activeThreshold = settings.threshold;
		lastStatus = 0;
		// cameraChoice true selects camera id 1 and false selects id 0; onSettingChanged keeps the
		// same mapping.
		if (settings.cameraChoice ) {
			cameraFacing = 1;
			currentCameraId = 1;
			} else {
			cameraFacing = 0;
			currentCameraId = 0;
			}
		
		if (settings.cameraPowerSave)
		{
			powerSaveMode = 0;
		}else
		{
			powerSaveMode = 1;
		}
		
		// Runs last so it sees the fields above. A report period other than the current one
		// replaces the one-second TimerTickTask with LowPowerTickTask through startReportTimer.
		applySettings();

		Log.d("JUNK", "why on create ...");
	}

	@Override
	public void onDestroy() {
		Log.d("JUNK","we are closing the app");
		
		FileLogger.writeLogLine("GammaGuard", "debug.txt", "Timer Service TERMINATED! State is: " + String.valueOf(state.appMode), true, true);
		Log.d("TimerService", "Timer service has been stopped");
		// Cancels the alarm and missed check-in notifications, ids 1 and 2, then stops the timer,
		// receiver, wake lock, listener and camera.
		Notifications.cancel(getApplicationContext(), 1);
		Notifications.cancel(getApplicationContext(), 2);
		if (timer != null) {
			timer.cancel();
		}
		
		if (settingsReceiver != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered; that is swallowed, and the field stays set in that case.
				this.unregisterReceiver(settingsReceiver);
				settingsReceiver = null;
			}
			catch (Exception e) {
			}
		}
		// isHeld guards against releasing a lock that is not held, which would throw.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		settings.removeListener(this);
		try {
			if (camera != null) {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
		} catch (Exception e) {
			Log.d("TimerService", "Test: Error closing camera.");
		}
		super.onDestroy();
	}

	@Override
	public void onSettingChanged(String key) {

		// Acts only when the new choice disagrees with the current id, e.g. cameraChoice true
		// while currentCameraId is 0. The camera is released and the state reset but not reopened
		// here; the next openCamera uses the new id.
		if (key.equals(SettingKey.CAMERA_CHOICE.getKey()) && ((settings.cameraChoice && (currentCameraId == 0)) || ((!settings.cameraChoice) && currentCameraId == 1)))
		{
			Log.d("IntTime","DS.cameraFront is " + Boolean.toString( settings.cameraChoice) + "and currentCameraId is " + Integer.toString( currentCameraId));
			if (camera != null) {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
			frameCounter = 0;
			histFrames = 0;
			activeThreshold = settings.threshold;
			countBuffer = 0;
			thresholdCounter = 0;
			cameraFailedFlag = 0;
			badPixelSet.clear();
			for (int i = 0; i < 256; i++) {
				histogramHigh[i] = 0;
				histogramMid[i] = 0;
				histogramLow[i] = 0;
			}
			if (cameraCounts != null) {
				Log.d("JUNK","reset counts");
				synchronized (cameraCounts) {
					cameraCounts.clearSamples();
				}
			}
			
			if (settings.cameraChoice ) {
				currentCameraId = 1;
				cameraFacing = 1;
			} else {
				currentCameraId = 0;
				cameraFacing = 0;
			}
		} 
		
		// Both branches drop a failed camera and set cameraReady to 1; only powerSaveMode differs.
		if (key.equals(SettingKey.CAM_POWER_SAVE.getKey())) {
			if (settings.cameraPowerSave) {
				powerSaveMode = 0;
				if (cameraFailedFlag == 1) {
					camera = null;
				}
				cameraReady = 1;
			} else {
				powerSaveMode = 1;
				if (cameraFailedFlag == 1) {
					camera = null;
				}
				cameraReady = 1;
			}
		} else if (key.equals(SettingKey.THRESHOLD.getKey())) {
			// Takes settings.threshold, switches to manual mode and stores MANUALTHRESHOLD, so a
			// later applySettings reads commandValueT instead.
			if(freeVersionFlag == 1) {
				activeThreshold = settings.threshold;
				manualThreshold = 1;
				settings.manualThreshold = 1;
				settings.setInt("MANUALTHRESHOLD", manualThreshold);
				camera = null;
				Log.d("TimerService","Test: Updating active threshold to: "+activeThreshold);
			}
			else Log.d("JUNK","free version no commandline from t");
		} else if (key.equals(SettingKey.COMMAND_VALUE_P.getKey())) {
			// Each command branch acts only when its MainActivity flag is 1, and sets the flag
			// back to 0 afterwards whether or not the value was applied.
			if(MainActivity.commandFlagP==1) {
				if(freeVersionFlag == 1) {
					if((settings.commandValueP!= null) && !settings.commandValueP.isEmpty())
					{
						double reportPeriod = Double.parseDouble(settings.commandValueP);
						// Unlike applySettings, this path restores activeThreshold from settings
						// and keeps the bad pixels.
						if (reportPeriod!= Integer.valueOf((int)reportPeriodSeconds))
						{
							resetCameraCountsQuiet();
							activeThreshold = settings.threshold;
							reportPeriodSeconds = Math.max(1L, (long) reportPeriod);
							startReportTimer();
						}
					}
					else
						Log.d("try to change value p","Setting not changed");
				}
				else Log.d("JUNK","free version no commandline from p");
				MainActivity.commandFlagP=0;
			}
		} else if (key.equals(SettingKey.COMMAND_VALUE_C.getKey())) {
			if(MainActivity.commandFlagC==1) {
				if(freeVersionFlag == 1){
					if((settings.commandValueC!= null) && !settings.commandValueC.isEmpty())
					{
						Double value=Double.parseDouble(settings.commandValueC);
						if (value/100.0!=doseFactor)
						{
							doseFactor = value/100.0;
						}
					}
					else
						Log.d("try to change value c","Setting not changed");
				}
				else Log.d("JUNK","free version no commandline from c");
				MainActivity.commandFlagC=0;
			}
		} else if (key.equals(SettingKey.COMMAND_VALUE_E.getKey())) {
			if(MainActivity.commandFlagE==1) {
				if(freeVersionFlag == 1){
					Log.d("JUNK","exposure compensation is changed to [200] : " + settings.exposureComp);
					if((settings.commandValueE!= null) && !settings.commandValueE.isEmpty()) {
						// The value is truncated before comparing, e.g. "2.7" becomes 2.
						int value=(int)Double.parseDouble(settings.commandValueE);
						if(value != settings.exposureComp){
							settings.requestedExposureComp=value;
							settings.exposureComp = value;
							Log.d("JUNK","exposure compensation is changed to [211] : " + settings.requestedExposureComp);
							FileLogger.writeLogLine("GammaGuard-Calibration", "Exposure-compensation debug.csv", " you entered :  e" + settings.commandValueE + "  EXP changed to : " + settings.requestedExposureComp, true, true);
						}
					}
					else {
						Log.d("try to change value e","Setting not changed");
					}
				}
				else Log.d("JUNK","free version no commandline from e");
				MainActivity.commandFlagE=0;
			}
		} else if (key.equals(SettingKey.COMMAND_VALUE_S.getKey())) {
			if(MainActivity.commandFlagS==1) {
				if(freeVersionFlag == 1) {
					if((settings.commandValueS!= null) && !settings.commandValueS.isEmpty())
					{
						Log.d("JUNK","ISO setting 1 " + settings.cameraIso);
						String value2= String.valueOf((settings.commandValueS));
						Log.d("JUNK","ISO value is gain : " + value2);
						if(value2!= settings.cameraIso)
						{
							settings.cameraIso = value2;
							settings.setString("CAMERA_ISO", settings.cameraIso);
							applyIsoSetting();
							Log.d("JUNK","ISO value is changing [ on setting change] to " + settings.cameraIso);
						}
					}
					else {
						Log.d("try to change ISO","Setting not changed");
					}
				}
				else Log.d("JUNK","free version no commandline from ISO s");
				MainActivity.commandFlagS=0;
			}
		} else if (key.equals(SettingKey.CAMERA_HISTOGRAM.getKey())) {
			cameraHistogramOn = settings.cameraHistogram;
			Log.d("TimerService","Test: CameraHist is changing to  "+cameraHistogramOn);
		} else if (key.equals(SettingKey.COMMAND_VALUE_R.getKey())) {
			if(MainActivity.commandFlagR==1) {
				if(freeVersionFlag == 1) {
					if((settings.commandValueR!= null) && !settings.commandValueR.isEmpty())
					{
						// Scaled by 1000 to the units setPreviewFpsRange uses, e.g. "15" gives
						// 15000.
						int value2= (int)(Double.parseDouble(settings.commandValueR) *1000.0);
						if(value2!= settings.frameRate)
						{
							settings.frameRate = value2;
							settings.setInt("FRAME_RATE", settings.frameRate);
							applyFrameRate();
							Log.d("JUNK", "FrameRate is " + Double.toString(settings.frameRate));
						}
					}
					else {
						Log.d("try to change value r","Setting not changed");
					}
				}
				else Log.d("JUNK","free version no commandline from r");
				MainActivity.commandFlagR=0;
			}
		} else if (key.equals(SettingKey.COMMAND_VALUE_O.getKey())) {
			if(MainActivity.commandFlagO==1) {
				if(freeVersionFlag == 1) {
					if((settings.commandValueO!= null) && !settings.commandValueO.isEmpty())
					{
						// Not compared with the old choice, so every such command runs a deletion.
						int value2= (int) Double.parseDouble(settings.commandValueO);
						settings.deleteLogChoice = value2;
						// deleteLogChoice picks which log files deleteLogFiles removes.
						deleteLogFiles();
						Log.d("JUNK", "DeleteFiles is " + Double.toString(settings.deleteLogChoice));
					}
					else {
						Log.d("try to change value o","Setting not changed");
					}
				}
				else Log.d("JUNK","free version no commandline from o");
				MainActivity.commandFlagO=0;
			}
		} else if (key.equals(SettingKey.COMMAND_VALUE_N.getKey())) {
			if(MainActivity.commandFlagN==1) {
				if(freeVersionFlag == 1) {
					if((settings.commandValueN!= null) && !settings.commandValueN.isEmpty())
					{
						int value2= (int) Double.parseDouble(settings.commandValueN);
						if(value2!= settings.numberOfThroughoutFrames)
						{
							settings.numberOfThroughoutFrames = value2;
							settings.setInt("NUMBER_OF_THROUGHOUT_FRAMES", settings.numberOfThroughoutFrames);
							Log.d("JUNK","DS.NumberofThroughoutFrames is changed to   " + settings.numberOfThroughoutFrames);
						}
					}
					else {
						Log.d("try to change value n","Setting not changed");
					}
				}
				else Log.d("JUNK","free version no commandline from n");
				MainActivity.commandFlagN=0;
			}
		} else if (key.equals(SettingKey.COMMAND_VALUE_CT007.getKey()) && MainActivity.commandFlagCt007==1) {
			if(freeVersionFlag == 1) {
				if((settings.commandValueCt007!=null) && !settings.commandValueCt007.isEmpty())
				{
					String value2 = String.valueOf(settings.commandValueCt007);
					if(value2!= settings.commandValueCt007)
					{
						settings.commandValueCt007 = value2;
						settings.setString("CT007_DETECTOR_OPTION", settings.commandValueCt007);
						Log.d("JUNK","commandValueCT007 - is :    " + settings.commandValueCt007);
					}
				}
				else {
					Log.d("CT007_DETECTOR_OPTION","Setting not changed");
				}
			}
			else Log.d("JUNK","free version no commandline from CT007_DETECTOR_OPTION");
			MainActivity.commandFlagCt007=0;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// The command is read under BluetoothService.commandExtraKey; an intent without
				// extras or without a command is ignored.
				TimerCommand command = (TimerCommand) extras.getSerializable(BluetoothService.commandExtraKey);
				if (command == null) {
					Log.d("TimerService", "Command is NULL");
				} else {
					switch (command) {
					case DEBUG:
						sendDebugStatus();
						break;
					case HANDLE_CHECKIN_DATA:
						handleCheckin(extras.getLong(TimerExtraKey.CHECKIN_COUNTS.name()), extras.getLong(TimerExtraKey.CHECKIN_TIME.name()));
						break;
					// Accepted, but nothing happens.
					case BACK_IN_LOW_POWER:
						break;
					case SHARE_DATA_NOW:
						logExternalData(true);
						break;
					case SHARE_DATA_NOW_CAM:
						logCameraData(true);
						break;
					case HANDLE_BASE_COUNTS:
					{
						long baseCounts = extras.getLong(TimerExtraKey.BASE_COUNTS.name());
						// Replaces the external collector's total with the detector's base counts.
						externalCounts.setTotalCounts(baseCounts);
						Log.d("TimerService", "Got base counts: " + String.valueOf(baseCounts));
						break;
					}
					// Each collector is reset while holding its own lock, the lock the clearing
					// paths also use.
					case DOSE_RESET:
						if (cameraCounts != null) {
							synchronized (cameraCounts) {
								cameraCounts.resetTotalCounts();
							}
						}
						if (externalCounts != null) {
							synchronized (externalCounts) {
								externalCounts.resetTotalCounts();
							}
						}
						break;
					default:
						Log.d("TimerService", "Unknown command " + command.name());
						break;
					}
				}
			}
		}
		// START_STICKY has the system recreate the service after it is killed and call this with a
		// null intent, which the first check handles.
		return START_STICKY;
	}

	public void applyFocusSetting()
	{
		// Tries FOCUS_MODE_FIXED, then infinity, then auto; focusFlag records only the first
		// attempt, and an exception on the auto step goes to the caller.
		Camera.Parameters parameters = camera.getParameters();
		if (parameters.getFocusMode() != Camera.Parameters.FOCUS_MODE_FIXED) {
			try
			{
				focusModeSetting = Camera.Parameters.FOCUS_MODE_FIXED;
				parameters.setFocusMode(focusModeSetting);
				Log.d("JUNK", "try to set focusmode, "+ focusModeSetting);
				camera.setParameters(parameters);
				focusFlag = 1;
			}catch(Exception e)
			{
				focusFlag = 0;
				Log.d("JUNK", "focusmode cant be set to  "+ focusModeSetting +"   "+ e.getMessage());
			}
			if(focusFlag==0)
			{
				try
				{
					focusModeSetting = Camera.Parameters.FOCUS_MODE_INFINITY;
					parameters.setFocusMode(focusModeSetting);
					Log.d("JUNK", "try to set focusmode, "+ focusModeSetting);
					camera.setParameters(parameters);
				}catch(Exception e)
				{
					Log.d("JUNK", "focusmode cant be set to  "+ focusModeSetting +"   "+ e.getMessage());
					focusModeSetting = Camera.Parameters.FOCUS_MODE_AUTO;
					parameters.setFocusMode(focusModeSetting);
					Log.d("JUNK", "try to set focusmode, "+ focusModeSetting);
					camera.setParameters(parameters);
				}
			}
			Log.d("JUNK", "focusmode is set in first preview to: "+ focusModeSetting);
		} else {
			Log.d("JUNK", " focusmode  is not supported for this phone or is set to fixed ");
		}
	}

	/**
	 * Copies requestedExposureComp into exposureComp. In parameter modes 1 and 2 only, it applies
	 * that value as the exposure-compensation index with auto-exposure locked. The index counts
	 * steps of getExposureCompensationStep, e.g. 2 with a step of 1/3 is +2/3 EV. When
	 * setParameters throws, settings.exposureSetFlag becomes 0.
	 */
	public void applyExposureSetting()
	{
		Camera.Parameters parameters = camera.getParameters();
		if (parameters.isAutoExposureLockSupported()) {
			try
			{
				settings.exposureComp = settings.requestedExposureComp;
				if (settings.parameterMode==1 || settings.parameterMode == 2 )
				{
					parameters.setExposureCompensation(settings.exposureComp);
					parameters.setAutoExposureLock(true);
					Log.d("JUNK", "try to set DS.ExposureComp, " + settings.exposureComp);
					camera.setParameters(parameters);
					settings.exposureSetFlag=1;
				}
			}catch(Exception e)
			{
				settings.exposureSetFlag=0;
				Log.d("JUNK", "DS.ExposureComp cant be set to  "+ settings.exposureComp +"   "+ e.getMessage());
			}
			Log.d("JUNK", "DS.ExposureComp is set in first preview to: "+ settings.exposureComp);
		} else {
			Log.d("JUNK", " DS.ExposureComp auto lock is not supported for this phone ");
		}
	}

	public void applyCameraMode()
	{
		// Every mode starts from the saved defaults. Mode 1 then applies all seven settings, 2 all
		// but the scene mode, 3 also leaves out exposure, and 4 or any other value keeps only the
		// defaults.
		int value = settings.parameterMode;
		
		Log.d("TimerService","Test: Camera parameter mode is: "+value);
		
		switch (value) {
		case 1:
			restoreDefaultParameters();
			applyIsoSetting();
			applySceneModeSetting();
			applyWhiteBalanceSetting();
			applyFlashSetting();
			applyAntibandingSetting();
			applyFocusSetting();
			applyExposureSetting();
			Log.d("JUNK", "CamModes 1 setCameraOptions2 : " + value);
			break;
		case 2:
			restoreDefaultParameters();
			applyIsoSetting();
			applyWhiteBalanceSetting();
			applyFlashSetting();
			applyAntibandingSetting();
			applyFocusSetting();
			applyExposureSetting();
			Log.d("JUNK", "CamModes 2 setCameraOptions2 : " + value);
			break;
		case 3:
			restoreDefaultParameters();
			applyIsoSetting();
			applyWhiteBalanceSetting();
			applyFlashSetting();
			applyAntibandingSetting();
			applyFocusSetting();
			Log.d("JUNK", "CamModes 3 setCameraOptions2 : " + value);
			break;
		case 4:
			restoreDefaultParameters();
			Log.d("JUNK", "CamModes 4 setCameraOptions2 : " + value);
			break;
		default:
			restoreDefaultParameters();
			Log.d("JUNK", "CamModes default setCameraOptions2 : " + value);
			break;
		}
	}

	public void readDefaultCameraParameters() {
		Log.d("JUNK", "  Gotdefaultparam 2  " + settings.gotDefaultParameters);
		
		Camera.Parameters parameters = camera.getParameters();
		
		FileLogger.writeLogLine("GammaGuard-Calibration", "camera parameters debug.csv", " all parameters are :  " + parameters.flatten() , true, true);
		
		// Each supported range overwrites fpsMin and fpsMax, so they end as the last range in the
		// list; applyFrameRate falls back to that pair.
		for (int[] range : parameters.getSupportedPreviewFpsRange()) {
			Log.d("JUNK", " setFrameRate 1.2  " + settings.frameRate);
			Log.d("JUNK", " getSupportedPreviewFpsRange() :  "+range[0]+ " - "+range[1]);
			fpsMin=range[0];
			fpsMax=range[1];
		}
		
		// Stored as statics; the exposure index set later counts steps of exposureStep.
		exposureStep= parameters.getExposureCompensationStep();
		maxExposureComp= parameters.getMaxExposureCompensation();
		minExposureComp = parameters.getMinExposureCompensation();
		isoValues=parameters.get("iso-values");
		sceneModes=parameters.getSupportedSceneModes();
		settings.defaultIso=parameters.get("iso");
		settings.defaultSceneMode=parameters.getSceneMode();
		settings.defaultAutoExposureCompensationLock=parameters.getAutoExposureLock();
		settings.defaultExposureCompensation=parameters.getExposureCompensation();
		settings.defaultAutoWhiteBalanceLock=parameters.getAutoWhiteBalanceLock();
		settings.defaultIsAutoWhiteBalance=parameters.isAutoWhiteBalanceLockSupported();
		settings.defaultWhiteBalance=parameters.getWhiteBalance();
		settings.defaultFlashMode=parameters.getFlashMode();
		settings.defaultAntiBanding=parameters.getAntibanding();
		settings.defaultFocusMode=parameters.getFocusMode();
		
		settings.setString("DEFAULT_ISO", settings.defaultIso);
		settings.setString("DEFAULT_SCENEMODE", settings.defaultSceneMode);
		settings.setString("DEFAULT_WHITEBALANCE", settings.defaultWhiteBalance);
		settings.setString("DEFAULT_FLASHMODE", settings.defaultFlashMode);
		settings.setString("DEFAULT_ANTIBANDING", settings.defaultAntiBanding);
		settings.setString("DEFAULT_FOCUSMODE", settings.defaultFocusMode);
		settings.setBoolean("DEFAULT_ISAUTOWHITEBALANCE", settings.defaultIsAutoWhiteBalance);
		settings.setBoolean("DEFAULT_AUTOEXPOSURECOMPENSATION_LOCK", settings.defaultAutoExposureCompensationLock);
		settings.setBoolean("DEFAULT_AUTOWHITEBALANCELOCK", settings.defaultAutoWhiteBalanceLock);
		settings.setInt("DEFAULT_EXPOSURECOMPENSATION", settings.defaultExposureCompensation);
		
		// Stored through settings, so openCamera skips this method while the stored flag stays
		// true.
		settings.gotDefaultParameters=true;
		settings.setBoolean("GOTDEFAULTPARAMETERS", settings.gotDefaultParameters);
		
		FileLogger.writeLogLine("GammaGuard-Calibration", "default parameters.csv", "\n" + "defaultISO" +" "+ "Scene-Mode" +" "+"AutoExposureLock" + " " + "Exposure-Compensation"+ " " + "defaultAutoWhiteBalanceLock" + " " + "isAutoWhiteBalanceLockSupported" + " " + "WhiteBalance"+ " " + "FlashMode" + " " + "Antibanding" +  " " + "defaultFocusMode" +  " " , true, false);
		FileLogger.writeLogLine("GammaGuard-Calibration", "default parameters.csv", settings.defaultIso +" "+ settings.defaultSceneMode +" "+settings.defaultAutoExposureCompensationLock + " " + settings.defaultExposureCompensation+ " " + settings.defaultAutoWhiteBalanceLock + " " + settings.defaultIsAutoWhiteBalance + " " + settings.defaultWhiteBalance+ " " + settings.defaultFlashMode + " " + settings.defaultAntiBanding +  " " + settings.defaultFocusMode , true, false);
		
		Log.d("JUNK"," default parameters :  "+settings.defaultIso +" "+ settings.defaultSceneMode +" "+settings.defaultAutoExposureCompensationLock + " " + settings.defaultExposureCompensation+ " " + settings.defaultAutoWhiteBalanceLock + " " + settings.defaultIsAutoWhiteBalance + " " + settings.defaultWhiteBalance+ " " + settings.defaultFlashMode + " " + settings.defaultAntiBanding +  " " + settings.defaultFocusMode + " " );
	}

	public void restoreDefaultParameters() {
		// Writes the saved defaults back in one setParameters call. Each setter sits in its own
		// try so that one failure does not stop the rest; the final setParameters is not guarded.
		Camera.Parameters parameters=camera.getParameters();
		try
		{
			parameters.set("iso", settings.defaultIso);
			Log.d("JUNK", " defaultISO is :  " + settings.defaultIso);
		} catch (Exception e)
		{
		}
		try
		{
			parameters.setSceneMode(settings.defaultSceneMode);
		} catch (Exception e)
		{
		}
		try
		{
			parameters.setExposureCompensation(settings.defaultExposureCompensation);
		} catch (Exception e)
		{
		}
		try
		{
			parameters.setAutoExposureLock(settings.defaultAutoExposureCompensationLock);
		} catch (Exception e)
		{
		}
		try
		{
			parameters.setFocusMode(settings.defaultFocusMode);
		} catch (Exception e)
		{
		}
		try
		{
			parameters.setAntibanding(settings.defaultAntiBanding);
		} catch (Exception e)
		{
		}
		try
		{
			parameters.setFlashMode(settings.defaultFlashMode);
		} catch (Exception e)
		{
		}
		// White balance is restored only where the lock is supported, matching
		// applyWhiteBalanceSetting.
		if (parameters.isAutoWhiteBalanceLockSupported()) {
			try
			{
				parameters.setWhiteBalance(settings.defaultWhiteBalance);
			} catch (Exception e)
			{
			}
			try
			{
				parameters.setAutoWhiteBalanceLock(settings.defaultAutoWhiteBalanceLock);
			} catch (Exception e)
			{
			}
		}
		
		camera.setParameters(parameters);
	}

	public void applyFrameRate()
	{
		// frameRate is in the thousandths-of-fps units of setPreviewFpsRange; 0 means the
		// supported range found by readDefaultCameraParameters is used.
		Camera.Parameters parameters = camera.getParameters();
		Log.d("JUNK"," FPS 1  " + settings.frameRate);
		
		// A nonzero rate asks for a fixed range, e.g. 15000 gives 15000 to 15000. If the camera
		// rejects it, the stored fpsMin and fpsMax are set instead, and a failure there
		// propagates.
		if (settings.frameRate!=0)
		{
			try 
			{
				fpsLow= settings.frameRate;
				fpsHigh= settings.frameRate;
				parameters.setPreviewFpsRange(fpsLow, fpsHigh);
				Log.d("JUNK", "try to set FPS "+ settings.frameRate);
				camera.setParameters(parameters);
			}catch (Exception e)
			{
				fpsLow= fpsMin;
				fpsHigh=fpsMax;
				parameters.setPreviewFpsRange(fpsLow, fpsHigh);
				Log.d("JUNK", "try to set FPS to default :  "+fpsLow + " - "+fpsHigh);
				camera.setParameters(parameters);
			}
		}
		else if (settings.frameRate==0)
			try 
			{
				fpsLow= fpsMin;
				fpsHigh=fpsMax;
				parameters.setPreviewFpsRange(fpsLow, fpsHigh);
				Log.d("JUNK", "try to set FPS to default DS.framerate is 0  :  "+fpsLow + " - "+fpsHigh);
				camera.setParameters(parameters);
			}catch (Exception e)
			{
				Log.d("JUNK", " FPS cant be set to default! "  );
			}
	}

	public void deleteLogFiles() {
		// 0 deletes all four logs, 1 the two calibration logs, 2 the histogram log and 3 the
		// camera data log; any other value deletes nothing.
		switch (settings.deleteLogChoice) {
		case 0:
			FileLogger.deleteLogFile("GammaGuard-Calibration", "3-5) histogram3.csv");
			FileLogger.deleteLogFile("GammaGuard-Calibration", "2-0) choosing a first_th based on Size.csv");
			FileLogger.deleteLogFile("GammaGuard-Histogram", "1-0) debughistogram2.csv");
			FileLogger.deleteLogFile("GammaGuard", "DataLog-Camera.csv");
			Log.d("JUNK","delete all data  ");
			break;
			
		case 1:
			FileLogger.deleteLogFile("GammaGuard-Calibration", "3-5) histogram3.csv");
			FileLogger.deleteLogFile("GammaGuard-Calibration", "2-0) choosing a first_th based on Size.csv");
			Log.d("JUNK","delete calibration data  ");
			break;
			
		case 2:
			FileLogger.deleteLogFile("GammaGuard-Histogram", "1-0) debughistogram2.csv");
			Log.d("JUNK","delete histogram data");
			break;
			
		case 3:
			FileLogger.deleteLogFile("GammaGuard", "DataLog-Camera.csv");
			Log.d("JUNK","delete logged data ");
			break;
			
		default:
			Log.d("JUNK","delete nothing  ");
			break;
		}
	}
}
