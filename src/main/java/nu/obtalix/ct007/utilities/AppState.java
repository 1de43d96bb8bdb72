/*
 * Holds one process-wide, eagerly created instance of mutable measurement, device and alarm state,
 * which other code reads and writes directly through public fields. The constructor sets the
 * starting values, and reset() clears only the per-measurement subset between runs. Flags marked
 * volatile give every thread a fresh view of each write. The other fields, including readings and
 * the Calendar fields, carry no such guarantee, so sharing them across threads needs ordering from
 * outside.
 */
package nu.obtalix.ct007.utilities;

import android.util.Log;

import java.util.Calendar;

public class AppState {

    /**
     * Created when the class is first loaded; the private constructor keeps it the only instance.
     */
    public static final AppState instance = new AppState();

	public volatile boolean running;
	public volatile boolean active;
	public volatile boolean linkConnected;
	public volatile boolean measuring;
	public volatile boolean logging;
	/**
	 * Five slots starting at zero; callers share this one array rather than copies.
	 */
	public double[] readings = {0, 0, 0, 0, 0};
	public double latitude;
	public double longitude;
	public double batteryLevel;
	public volatile boolean paused;
	public volatile boolean externalAlarm;
	public volatile boolean cameraAlarm;
	public Calendar startTime;
	public volatile boolean firstSample;
	public volatile boolean listening;
	public int appMode;
	public double fullScale = 1024.0;
	public byte mode;
	public int detectorId;
	public double lastValue;
	public int sampleIndex;

	public int updateStep;

	public int resetCount;
	public String deviceName;
	public String deviceId;
	public int selectedDevice;

	public boolean tonesOn;
	public boolean readingSettings;

	public boolean uploaded;

	public int detectorAlarm;

	public int displayMode;

	public String deviceVersion;
	public int rounds;
	
	/**
	 * Java runs the field initializers, such as readings, fullScale and the two log-time
	 * Calendars, before this body, even those declared below reset(). Fields not set here,
	 * pageMode and rebootPending, keep the defaults 0 and false.
	 */
	private AppState() {
		Log.d("TEST", "EICGlobals Singleton created!");
		
		this.running = true;
		this.active = true;
		this.linkConnected = false;
		this.measuring = false;
		this.logging = false;
		this.longitude = 0;
		this.latitude = 0;
		this.paused = false;
		this.externalAlarm = false;
		this.cameraAlarm = false;
		this.firstSample = true;
		this.listening = false;
		this.appMode = 3;
		this.mode = 0;
		this.lastValue = 0;
		this.sampleIndex = 0;
		this.lastUpdate = Calendar.getInstance();
		
		this.readingSettings = false;
	    this.updateStep = 0;
	    this.deviceName = "";
	    this.deviceId = "";
	    // detectorId, selectedDevice and detectorAlarm start at -1, a value that neither registry
	    // uses as a key.
	    this.selectedDevice = -1;
		this.basicVersion = "";
		this.conversionFactor = 0;
		this.deadTime = 0;
		this.detectorUnits = 0;
		this.detectorScreens = "";
		this.buzzerOn = false;
		this.tonesOn = false;
		this.detectorAlarm = -1;
		this.cacheRefreshPending = false;
		this.forceDefaults = false;
		this.programmedAddress = "";
		this.uploaded = false;
		this.detectorId = -1;
		resetCount = 0;
		this.displayMode = 0;
		this.deviceVersion = "00.00.00";
		this.createdAt = Calendar.getInstance();
		this.lastUpdate = Calendar.getInstance();
		
		this.rounds = 0;
	}

	/**
	 * Clears per-measurement flags and counters only. Position, readings, device selection, update
	 * step, running and active keep their values. appMode becomes 0 here, while construction sets
	 * it to 3.
	 */
	public void reset() { 
		Log.d("TEST", "App resetting!"); 

		this.linkConnected = false;
		this.measuring = false;
		this.logging = false;
		this.appMode = 0;
		this.mode = 0;
		this.lastValue = 0;
		this.paused = false;
		this.externalAlarm = false;
		this.cameraAlarm = false;
		this.displayMode = 0;
		this.firstSample = true;
		this.sampleIndex = 0;
		resetCount = 0;
	}

	public Calendar lastUpdate;
	
	public String basicVersion;

	public int conversionFactor;

	public int deadTime;

	public int detectorUnits;

	public String detectorScreens;

	public boolean buzzerOn;

	public boolean cacheRefreshPending;

	public boolean forceDefaults;

	public String programmedAddress;

	public Calendar createdAt;

	public int pageMode;

	public volatile boolean rebootPending;

	public Calendar lastCameraLogTime = Calendar.getInstance();

	public Calendar lastExternalLogTime = Calendar.getInstance();
}
