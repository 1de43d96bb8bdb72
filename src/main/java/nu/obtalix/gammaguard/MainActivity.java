/*
 * Hosts the whole app: it loads DetectorSettings, builds a navigation drawer that swaps fragments
 * into one frame, and starts, restarts or stops the background services with explicit intents that
 * carry a command extra. Classic Bluetooth detectors go through BluetoothService with a LISTEN or
 * INITIATE_CONNECTION command. Bluetooth LE detectors are found by a scan through bleManager's
 * callback, connected through bleManager.leService, then wired up by setCharacteristic and the
 * notification helpers. Up to two LE detectors sit in the static device1 and device2 slots, and
 * directionalMode decides whether the second slot is used. Much state is static and shared with
 * fragments and services through AppState, DetectorSettings, TimerService and DoseCollector, and
 * results for the page layer go out through passJSON.
 */
package nu.obtalix.gammaguard;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import nu.obtalix.bluetoothLE.BluetoothLeService;
import nu.obtalix.bluetoothLE.DeviceEntry;
import nu.obtalix.bluetoothLE.GattUuids;
import nu.obtalix.ct007.data.CompassSensor;
import nu.obtalix.ct007.data.DoseCollector;
import nu.obtalix.ct007.data.Units;
import nu.obtalix.ct007.debugging.DebugLogger;
import nu.obtalix.ct007.debugging.DebugPage;
import nu.obtalix.ct007.protocol.Command;
import nu.obtalix.ct007.protocol.Packet;
import nu.obtalix.ct007.radresponderAPI.LoginActivity;
import nu.obtalix.ct007.radresponderAPI.RadResponderClient;
import nu.obtalix.ct007.radresponderAPI.RadResponderScope;
import nu.obtalix.ct007.radresponderAPI.RadResponderScopes;
import nu.obtalix.ct007.service.DisposeReceiver;
import nu.obtalix.ct007.service.ServiceConnector;
import nu.obtalix.ct007.ui.CameraViewOneFragment;
import nu.obtalix.ct007.ui.CameraViewThreeFragment;
import nu.obtalix.ct007.ui.CameraViewTwoFragment;
import nu.obtalix.ct007.ui.ConnectedDevicesFragment;
import nu.obtalix.ct007.ui.DirectionalFragment;
import nu.obtalix.ct007.ui.ExternalDetectorFragment1;
import nu.obtalix.ct007.ui.ExternalDetectorFragment2;
import nu.obtalix.ct007.ui.ExternalDetectorFragment3;
import nu.obtalix.ct007.ui.SumFragment;
import nu.obtalix.ct007.ui.UnnormalizedDirectionalFragment;
import nu.obtalix.ct007.utilities.AppState;
import nu.obtalix.ct007.utilities.DeviceRegistry;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main activity. Holds the global state shared by the fragments, starts the background
 * services and handles the classic Bluetooth and Bluetooth LE detector connections.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends AppCompatActivity implements SettingListener {

    //*********************************************
    // DATA AND CALIBRATION
    //*********************************************
    private static int version = 1;
    /**
     * Set by loadPage: loading Home.html or LeHome.html leaves exactly one of this pair true, and
     * any other page leaves both as they were.
     */
    public static boolean leHomePageShown = false;
    public static boolean homePageShown = false;
    // Set when the matching command value is saved in saveString
    public static int commandFlagP;
    /**
     * saveString sets each of these command flags to 1 when it stores the matching COMMAND_VALUE
     * key; no code in this class sets them back to 0.
     */
    public static int commandFlagT;
    public static int commandFlagC;
    public static int commandFlagE;
    public static int commandFlagS;
    public static int commandFlagL;
    public static int commandFlagM;
    public static int commandFlagR;
    public static int commandFlagO;
    public static int commandFlagN;
    public static int commandFlagCt007;
    public int lensCounter;


    //*********************************************
    // HANDLES
    //*********************************************
    public DetectorSettings settings = DetectorSettings.instance;


    /**
     * The same instance as AppState.instance, so appMode, measuring, linkConnected, logging and
     * the other flags written here are what every other reader of that instance sees.
     */
    public AppState appState = AppState.instance;
    /**
     * Static and fetched once when the class loads; it is null on hardware without Bluetooth,
     * which turnOnBlueTooth checks before anything else uses it.
     */
    static BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();   //Classic Bluetooth Adapter
    /**
     * Created in onCreate only when the SDK level is above 16. It carries the BluetoothManager,
     * leService, the scan callback and the GATT receivers that the LE methods below all
     * dereference.
     */
    public static BluetoothController bleManager;                                    // Bluetooth LE Controller


    //*********************************************
    // FRAGMENTS
    //*********************************************
    static HomeFragment homeFragment = null;
    /**
     * These fragment fields are static caches. navigateFragment builds each one on first use and
     * reuses it afterwards. The mode switches and BluetoothLeDisconnect null some of them so that
     * a fresh fragment is built, and onDestroy clears most of them.
     */
    static CameraFragment cameraFragment = null;
    static CameraViewOneFragment cameraViewOneFragment = null;
    static CameraViewTwoFragment cameraViewTwoFragment = null;
    static CameraViewThreeFragment cameraViewThreeFragment = null;
    static ExternalFragment externalFragment = null;
    static ExternalPrefsFragment externalSettingsFragment = null;
    static ExternalDetectorFragment1 externalDetectorFragment1 = null;
    static ExternalDetectorFragment2 externalDetectorFragment2 = null;
    static ExternalDetectorFragment3 externalDetectorFragment3 = null;

    public static int pageIndex = -1;
    // Directional tones: 0 difference tones, 1 sum tone, 2 difference magnitude
    public static int soundMode = 0;
    public static long lastUpdateTime;
    int compassTick = 0;
    int batteryTick = 0;
    /**
     * Static and replaced on every onCreate, so it is always bound to the thread that created the
     * newest activity instance.
     */
    public static Handler uiHandler;

    ServiceConnector serviceConnector;
    DisposeReceiver disposeReceiver;

    //*********************************************
    // RADRESPONDER
    //*********************************************
    RadResponderClient radResponderClient;                  // Handles connection to RadResponder

    //*********************************************
    // BLUETOOTH LE
    //*********************************************

    Set foundDevices;
    /**
     * When request code 0 comes back in onActivityResult, this dialog's message is switched to the
     * updating text, but only if the dialog exists and is showing.
     */
    ProgressDialog progressDialog;
    /**
     * Keyed by device address. It is created in onCreate only on SDK 17 and above, cleared by
     * startScan, and filled by addLeDeviceToArray. selectDevice needs its address argument to be a
     * key in this map.
     */
    private HashMap<String, DeviceEntry> deviceInfoMap;      // Stores device information
    DeviceListAdapter deviceListAdapter;               // List adapter for listing devices
    /**
     * Assigned in startBluetoothLeService and unbound in onDestroy; it stays null when the LE
     * service was never bound.
     */
    private ServiceConnection serviceConnection;

    DetectorScanFragment detectorScanFragment = null;
    public UnnormalizedDirectionalFragment unnormalizedDirectionalFragment = null;
    public DirectionalFragment directionalFragment = null;
    ConnectedDevicesFragment connectedDevicesFragment = null;
    public SumFragment sumFragment = null;
    static DirectionalPrefsFragment directionalSettingsFragment = null;

    //*********************************************
    // NAVIGATION DRAWERS
    //*********************************************

    public static Toolbar toolbar;
    /**
     * Static, so fragments and other classes reach the drawer and toolbar of the newest activity
     * instance without holding a reference to it.
     */
    public static DrawerLayout drawerLayout;
    public static NavigationView navigationView;
    public static ActionBarDrawerToggle drawerToggle;
    public String surveyModeText;

    /**
     * Taken from bleManager.bluetoothManager in onCreate. It stays null below SDK 17, and
     * startScan then does nothing.
     */
    private BluetoothAdapter leAdapter = null;
    BluetoothDevice selectedDevice = null;
    String selectedAddress = "";
    /**
     * Tracks whether scanLeDevice last started or stopped the scan. stopScan calls into the
     * adapter only while this is true.
     */
    private boolean scanning = false;
    /**
     * Reset to 0 by startScan and raised once per addLeDeviceToArray call. onConnect only acts on
     * a connection while it is above 0, so a connect needs at least one scan result since the last
     * startScan.
     */
    private int deviceCount = 0;

    /**
     * Filled by discoverServices from BluetoothLeService.getGattForAddress; each slot holds the
     * GATT handle of the detector at the matching device address.
     */
    private BluetoothGatt device1Gatt = null;
    private BluetoothGatt device2Gatt = null;

    int writeCount = 0;
    int writeTotal = 0;
    boolean connecting = false;
    public int periodLength = 60;
    public int periodOffset = 0;

    boolean loginActive = false;
    boolean externalScreenActive = false;
    boolean servicesDiscovered = false;
    boolean firstScan = true;

    int connectionError = 0; // Set to 1 when a connection could not be started
    int retryCount = 0;
    String firmwareRevision = "";
    boolean firmwareRead = false;
    // Connection state of the detector being set up: ConnectTask waits on it, the GATT receivers
    // move it on (1 failed, 2 connected, 4 services discovered, 5/6 firmware read).
    volatile int connectionState = 0;
    boolean updateMode = false;         // Set when the detector has no comm characteristic
    boolean pendingUpdate = false;
    boolean incompatible = false;
    boolean basicOnlyUpdate = false;
    String detectorNameReply = "";
    // Cleared by the detector type and detector number dialogs once the user has answered
    volatile boolean awaitingUserInput = false;
    String detectorTypeSelection = "";
    String detectorNumberEntry = "";
    volatile boolean numberEntered = false;
    // Conversion factor and dead time read from the detector and the defaults for its type
    int deviceConversion = 0;
    int defaultConversion = 0;
    int deviceDeadTime = 0;
    int defaultDeadTime = 0;
    String selectedDeviceName;
    boolean storingSetting = false;

    // Pending detector setting values, held while the store-setting dialog is open
    int externalAlarmLevel;
    boolean externalBuzzer;
    boolean turnTonesOff;       // Buzzer turned on while the tones are on: tones go off first
    boolean externalTones;
    boolean turnBuzzerOff;      // Tones turned on while the buzzer is on: buzzer goes off first
    int conversionFactor;
    int deadTime;
    int detectorUnits;
    Set<String> externalScreens;

    //*********************************************
    // COMMUNICATION
    //*********************************************

    boolean oadActive = false;
    boolean oadComplete = false;
    String oadFilePath = "";
    String oadFileName = "";
    boolean oadStarted = false;
    boolean oadPaused = false;
    boolean oadAborted = false;
    int oadBlock = 0;
    int oadBlockTotal = 0;
    int oadRetries = 0;
    int oadProgress = 0;
    String consoleCommand = "";
    String consoleBuffer = "";
    boolean consoleWaiting = false;
    boolean consoleReceived = false;
    int notifyCount = 0;
    int notifyErrors = 0;
    int notifyTimeouts = 0;
    boolean identifyReady = false;
    boolean identifyFailed = false;
    boolean blockPending = false;
    boolean identifyPending = false;
    int blockRetries = 0;

    //*********************************************
    // DEVICE DETECTION
    //*********************************************

    public static boolean directionalMode = false;
    /**
     * An empty string marks a free slot. BluetoothLeDisconnect puts the address back to "" and the
     * name and info back to "None", and onConnect fills the address.
     */
    public static String device1Address = "";
    public static String device2Address = "";
    public static String device1Name = "None";
    public static String device2Name = "None";
    public static String device1Info = "None";
    public static String device2Info = "None";

    /**
     * Created in onCreate only on SDK 17 and above. onPause stops its listener, and onResume
     * restarts it only in directional mode.
     */
    public static CompassSensor sensors;
    /**
     * Holds drawer item ids and not fragments. navigateFragment pushes the id when asked, and
     * onBackPressed pops the top and shows the new top. It is static, so it outlives a recreated
     * activity.
     */
    public static ArrayDeque<Integer> backStack = new ArrayDeque<>();
    /**
     * While this is false and the app is calibrated, clickCalibrate asks for a password before it
     * offers calibration.
     */
    public static boolean passwordShown = false;
    /**
     * The address last passed to onConnect or selectDevice.
     */
    public static String pendingAddress = "";
    // Classic Bluetooth: go back to listening after a failed connection
    public static boolean listenOnFailure = true;

    /**
     * Created in onCreate on the main thread. It runs the screen-timeout runnables and the
     * one-second delayed close in tryTurningDeviceOff.
     */
    private Handler handler;

    /**
     * Setting changed listener.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new PreferenceChangeHandler(this);

    /**
     * Receiver for updates to the Bluetooth communication state.
     */
    private BroadcastReceiver bluetoothReceiver = new BluetoothEventReceiver(this);

    /**
     * Receiver for data and state updates from the services.
     */
    private BroadcastReceiver updateReceiver = new UpdateReceiver(this);

    /**
     * Holds whether the last bleManager.leService.connect call managed to start a connection. A
     * true value does not mean the link is up yet.
     */
    boolean connectStarted = false;
    AdapterView.OnItemClickListener deviceClickListener = new DeviceClickListener(this);

    // Gets the remaining number of frames until the device has finished throughput analysis
    public static int getTotalFrames() {
        // Frames counted past resetDelayMillis + 2, never negative. With resetDelayMillis 100 and
        // frameCounter 105 this gives 3. Right after camClearAccumulatedDose it is 0.
        if (TimerService.frameCounter - (TimerService.resetDelayMillis + 2) >= 0) {
            return TimerService.frameCounter - (TimerService.resetDelayMillis + 2);
        } else {
            return 0;
        }
    }

    /**
     * Returns true no matter which page is shown.
     */
    public static boolean CheckifCT007page() {
        return true;
    }

    /**
     * Handles one classic discovery result. Only devices whose name DeviceRegistry recognises
     * reach the page, as an addDevice call with a {name, address} JSON object; the rest are only
     * logged. An exception from put is swallowed, so the object can go out with fewer fields.
     */
    final void addDeviceToArray(BluetoothDevice device) {
        String name = device.getName();
        Log.d("MainActivity", "Found: " + name);
        if (DeviceRegistry.isKnownDevice(name)) {
            JSONObject item = new JSONObject();

            try {
                item.put("name", name);
                item.put("address", device.getAddress());
            } catch (Exception e) {
            }
            passJSON("addDevice", item.toString());
        } else {
            Log.d("MainActivity", name + " is no good");
        }
    }

    /**
     * Records one LE scan result. A repeated address overwrites its map entry but still raises
     * deviceCount and sends addDevice a second time; deviceInfoExists is the check that tells a
     * new address from a known one.
     */
    final void addLeDeviceToArray(DeviceEntry deviceInfo) {
        deviceCount++;
        String address = deviceInfo.getDevice().getAddress();
        deviceInfoMap.put(address, deviceInfo);
        String name = deviceInfo.getDevice().getName();
        Log.d("MainActivity", "Found: " + name);
        JSONObject item = new JSONObject();
        try {
            item.put("name", name);
            item.put("address", deviceInfo.getDevice().getAddress());
        } catch (Exception e) {
        }
        passJSON("addDevice", item.toString());
    }

    final DeviceEntry createDeviceInfo(BluetoothDevice device, int rssi) {
        return new DeviceEntry(device, rssi);
    }

    /**
     * Walks the map values and compares each stored device's address. For entries added by
     * addLeDeviceToArray, which are keyed by that same address, this gives the same answer as
     * deviceInfoMap.containsKey(address).
     */
    final boolean deviceInfoExists(String address) {
        for (Iterator iterator = deviceInfoMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (((DeviceEntry) entry.getValue()).getDevice().getAddress().equals(address))
                return true;
        }
        return false;
    }

    /**
     * Starts GATT service discovery for whichever slot holds the address, and slot 1 wins when
     * both slots hold it. discoverServices only starts the work; completion comes back as the
     * ACTION_GATT_SERVICES_DISCOVERED broadcast that makeGattUpdateIntentFilter subscribes to. An
     * address that matches neither slot does nothing.
     */
    final void discoverServices(String address) {
        if (address.equals(device1Address)) {
            Log.d("MainActivity", "Test: Beginning discovering services for device 1");
            device1Gatt = BluetoothLeService.getGattForAddress(address);
            if (device1Gatt != null) {
                boolean result = device1Gatt.discoverServices();
                if (result)
                    Log.d("MainActivity", "Test: Discovering services");
                else
                    Log.d("MainActivity", "Test: Failed to start discovering services");
            } else {
                Log.d("MainActivity", "Test: Failed to get instance of BluetoothGatt");
            }
        } else if (address.equals(device2Address)) {
            Log.d("MainActivity", "Test: Beginning discovering services for device 2");
            device2Gatt = BluetoothLeService.getGattForAddress(address);
            if (device2Gatt != null) {
                boolean result = device2Gatt.discoverServices();
                if (result)
                    Log.d("MainActivity", "Test: Discovering services");
                else
                    Log.d("MainActivity", "Test: Failed to start discovering services");
            } else {
                Log.d("MainActivity", "Test: Failed to get instance of BluetoothGatt2");
            }
        }
    }

    /**
     * Turns comm input notifications on or off. It uses two separate ifs, so an address equal to
     * both slots acts on both. A characteristic that setCharacteristic has not filled is skipped
     * with no log.
     */
    final void enableComm(boolean enabled, String address) {
        // Enable comm notification
        boolean result;
        Log.d("MainActivity", "Test: Enabling comm notification");
        if (address.equals(device1Address)) {
            if (bleManager.leService.commInputCharacteristic1 != null) {
                result = bleManager.leService.setNotification(bleManager.leService.commInputCharacteristic1, enabled, device1Address);
                if (result)
                    Log.d("MainActivity", "Test: Set comm input notification true");
                else
                    Log.d("MainActivity", "Test: Comm notification failed: " + bleManager.leService.commInputCharacteristic1.getUuid().toString());
            }
        }
        if (address.equals(device2Address)) {
            if (bleManager.leService.commInputCharacteristic2 != null) {
                result = bleManager.leService.setNotification(bleManager.leService.commInputCharacteristic2, enabled, device2Address);
                if (result)
                    Log.d("MainActivity", "Test: Set comm input notification true");
                else
                    Log.d("MainActivity", "Test: Comm notification failed: " + bleManager.leService.commInputCharacteristic2.getUuid().toString());
            }
        }
    }

    /**
     * After a successful request it calls waitWhileBusy(250) and then sleeps 50 ms, which blocks
     * the calling thread. Android's GATT stack handles one operation at a time, so a request
     * issued straight after this one could be rejected.
     */
    final void enableDataCollection(boolean enabled, String address) {
        // Must be called after the gatt services are discovered.
        boolean result;
        Log.d("MainActivity", "Test: Enabling data collection");
        if (address.equals(device1Address)) {
            if (bleManager.leService.radCountCharacteristic1 != null) {
                result = bleManager.leService.setNotification(bleManager.leService.radCountCharacteristic1, enabled, device1Address);
                if (result) {
                    Log.d("MainActivity", "Test: Set rad count notification true");
                    bleManager.leService.waitWhileBusy(250);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d("MainActivity", "Test: notification failed: " + bleManager.leService.radCountCharacteristic1.getUuid().toString());
                }
            }
        } else if (address.equals(device2Address) && bleManager.leService.radCountCharacteristic2 != null) {
            Log.d("MainActivity", "Test: Service not null");
            result = bleManager.leService.setNotification(bleManager.leService.radCountCharacteristic2, enabled, device2Address);
            if (result) {
                Log.d("MainActivity", "Test: Set rad count 2 notification true");
                bleManager.leService.waitWhileBusy(250);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d("MainActivity", "Test: notification failed: " + bleManager.leService.radCountCharacteristic2.getUuid().toString());
            }
        }
    }

    /**
     * Returns the entry whose device address matches, or null when none does.
     */
    final DeviceEntry findDeviceInfo(BluetoothDevice device) {
        DeviceEntry deviceInfo = null;
        for (Iterator iterator = deviceInfoMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (((DeviceEntry) entry.getValue()).getDevice().getAddress().equals(device.getAddress())) {
                deviceInfo = (DeviceEntry) entry.getValue();
                break;
            }
        }
        return deviceInfo;
    }

    public static String getCurrentURL() {
        return "Unknown";
    }

    private void loadURL(String url) {
    }

    /**
     * These three actions reach bleManager.gattEventReceiver through registerGattReceivers.
     * Connect and disconnect events use a separate filter that onResume registers for
     * gattStateReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        Log.d("MainActivity", "intend filter");
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("nu.obtalix.bluetoothLE.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("nu.obtalix.bluetoothLE.ACTION_DATA_WRITE");
        intentFilter.addAction("nu.obtalix.bluetoothLE.ACTION_DATA_READ");
        return intentFilter;
    }

    /**
     * Broadcast actions are matched as exact strings, so the dotted spelling of the second action
     * has to match whatever the sender broadcasts.
     */
    private static IntentFilter makeNotifyIntentFilter() {
        Log.d("MainActivity", "intend filter");
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("nu.obtalix.bluetoothLE.ACTION_DATA_NOTIFY");
        intentFilter.addAction("nu.obtalix.bluetoothLE.ACTION.DATA.NOTIFY_2");
        return intentFilter;
    }

    /**
     * Returns the raw value only for the battery level and rad count characteristics, and null for
     * any other. UUID.toString produces lowercase hex, so the GattUuids strings have to be
     * lowercase to match, here and in setCharacteristic.
     */
    private byte[] readData(BluetoothGattCharacteristic characteristic) {
        String uuid = characteristic.getUuid().toString();
        Log.d("MainActivity", characteristic.getService().toString());
        Log.d("MainActivity", uuid);
        byte[] rawBytes = null;
        if (uuid.equals(GattUuids.batteryLevelUuid)) {
            Log.d("MainActivity", "battdata");
            rawBytes = characteristic.getValue();
        } else if (uuid.equals(GattUuids.radCountUuid)) {
            Log.d("MainActivity", "radCount");
            rawBytes = characteristic.getValue();
        } else {
            Log.d("MainActivity", "characteristic error");
        }
        return rawBytes;
    }

    /**
     * Stops the Bluetooth service.
     */
    private void stopBTService() {
        Intent intent = new Intent(this, BluetoothService.class);
        stopService(intent);
    }

    /**
     * Determines if Bluetooth is enabled. If it is not, Bluetooth will be enabled automatically.
     */
    private void turnOnBlueTooth() {
        if (bluetoothAdapter == null) {
            // Stop program if no Bluetooth hardware
            Toast.makeText(this, getString(nu.obtalix.gammaGuard.R.string.prompt_bluetoothrequired), Toast.LENGTH_LONG).show();
            // finish only schedules the close. When this runs from onCreate, the rest of the
            // startup calls there still execute after this returns.
            this.finish();
        } else if (!bluetoothAdapter.isEnabled()) {
            // Enable
            bluetoothAdapter.enable();
        }
    }

    /**
     * Behaves like String.valueOf(Object): null gives the text "null", and anything else gives its
     * toString.
     */
    public static String valueOf(Object obj) {
        return (obj == null) ? "null" : obj.toString();
    }


    private void setupDrawerContent(NavigationView navigationView) {
        // Drawer taps go to a DrawerItemListener that is handed this activity.
        navigationView.setNavigationItemSelectedListener(new DrawerItemListener(this)
        );
    }

    /**
     * When location services are off, nothing changes at all: cameraShareData keeps its value and
     * a running LocationService is left running, even when the call asks to disable sharing.
     */
    public void camShareData(boolean enabled) {
        if (!locationServicesEnabled()) {
            // Location services disbled or not available
            Log.d("TEST", "Location services are not working!");
        } else {
            if (enabled) {
                // Start service, will log instantly
                stopService(new Intent(this, LocationService.class));
                startService(new Intent(this, LocationService.class));
                appState.createdAt = Calendar.getInstance();
                settings.cameraShareData = true;
            } else if (!enabled) {
                Log.d("TEST", "Stopping location service if it is running");
                stopService(new Intent(this, LocationService.class));
                settings.cameraShareData = false;
            }
        }
    }

    public void camClearAccumulatedDose() {
        Intent camClearTotalCounts = new Intent();
        camClearTotalCounts.setAction("CAM_CLEAR_TOTAL_COUNTS_PRESSED");
        sendBroadcast(camClearTotalCounts);
        Log.d("JUNK", "Intent sent");
        // Setting the counter to resetDelayMillis + 2 makes getTotalFrames read 0. AlreadyMeasuring
        // then stays false until numberOfThroughoutFrames more frames have passed.
        TimerService.frameCounter = TimerService.resetDelayMillis + 2;
    }

    public void camRestartTimerUpdate() {
        Intent camRestartTimerUpdate = new Intent();
        camRestartTimerUpdate.setAction("CAM_RESTART_TIMER_UPDATE");
        sendBroadcast(camRestartTimerUpdate);
    }

    public void camStopTimerUpdate() {
        Intent camStopTimerUpdate = new Intent();
        camStopTimerUpdate.setAction("CAM_STOP_TIMER_UPDATE");
        sendBroadcast(camStopTimerUpdate);
    }

    // Clears accumulated dose.
    public void clearAccumulatedDose() {
        Intent clearTotalCounts = new Intent();
        clearTotalCounts.setAction("CLEAR_TOTAL_COUNTS_PRESSED");
        sendBroadcast(clearTotalCounts);
    }

    /**
     * Little-endian: byte i holds bits 8i to 8i+7. For example, 0x0102 becomes {0x02, 0x01, 0, 0,
     * 0, 0, 0, 0}. The unsigned shift keeps the sign bit from spreading into the high bytes.
     */
    public byte[] longToByteArray(long value) {
        byte[] result = new byte[8];
        for (int i = 0; i < 8; i++) {
            result[i] = (byte) ((value >>> (8 * i)) & (255));
        }
        return result;
    }

    /**
     * Keeps only the low four bytes in little-endian order. For example, 0x100000001 becomes {1,
     * 0, 0, 0}, and the fifth byte is dropped.
     */
    public byte[] longTo4ByteArray(long value) {
        byte[] result = new byte[4];
        for (int i = 0; i < 4; i++) {
            result[i] = (byte) ((value >>> (8 * i)) & (255));
        }
        return result;
    }

    /**
     * Looks only at the first byte. A null array, an empty array or a first byte of 0 gives false,
     * and any other first byte gives true.
     */
    public static boolean BytetoBoolean(byte[] array) {
        if (array == null || array.length == 0 || array[0] == 0) {
            return false;
        } else {
            return true;
        }
    }

    // Little-endian bytes to long
    public long getLongData(byte[] array) {
        // For example, {0x34, 0x12} gives 0x1234 = 4660. Masking with 0xff stops negative bytes
        // from sign-extending. Java masks long shift counts to 0 to 63, so a ninth byte (i = 8,
        // shift 64) is added at shift 0.
        long value = 0;
        for (int i = 0; i < array.length; i++) {
            value += ((long) (array[i] & 0xff)) << (8 * i);
        }
        return value;
    }

    /**
     * The inverse of BytetoBoolean: true becomes {1} and false becomes {0}.
     */
    public static byte[] booleanToByteArray(boolean bBool) {
        byte bData;
        byte[] bDataArr;
        bData = (byte) (bBool ? 1 : 0);
        bDataArr = new byte[1];
        bDataArr[0] = bData;
        return bDataArr;
    }

    /**
     * Reverses the byte order, so {1, 2, 3} becomes {3, 2, 1}. The new array starts zero-filled,
     * so += writes each byte exactly as plain assignment would.
     */
    public byte[] flipArray(byte[] array) {
        byte[] newarray = new byte[array.length];
        for (int i = 0; i < array.length; i++)
            newarray[array.length - 1 - i] += array[i];
        return newarray;
    }

    /**
     * Writes each byte as a signed decimal followed by one space. For example, {0x7f, (byte) 0x80}
     * gives "127 -128 ". The capacity passed to StringBuilder is only a sizing hint.
     */
    public static String ByteArrayToString(byte[] ba) {
        StringBuilder text = new StringBuilder(ba.length * 2);
        for (byte b : ba)
            text.append(b + " ");

        return text.toString();
    }

    /**
     * Compares the address against the four stored detector slots, and a match in any one of them
     * counts as stored.
     */
    public boolean detectorStored(String address) {

        if (address.equals(settings.detector1) || address.equals(settings.detector2) || address.equals(settings.detector3) || address.equals(settings.detector4)) {
            Log.d("MainActivity", "Test: Detector " + address + " is stored");
            return true;
        } else {
            Log.d("MainActivity", "Test: Detector " + address + " is not stored");
            return false;
        }
    }

    /**
     * Fills the first empty slot, from 1 to 4. When all four are taken, nothing is stored and
     * nothing is logged. It does not check for duplicates, which is what detectorStored is for.
     */
    public void storeDetector(String address) {

        if (settings.detector1.equals("")) {
            Log.d("MainActivity", "Test: Storing detector " + address + " as detector 1");
            settings.setString("DETECTOR1", address);
        } else if (settings.detector2.equals("")) {
            Log.d("MainActivity", "Test: Storing detector " + address + " as detector 2");
            settings.setString("DETECTOR2", address);
        } else if (settings.detector3.equals("")) {
            Log.d("MainActivity", "Test: Storing detector " + address + " as detector 3");
            settings.setString("DETECTOR3", address);
        } else if (settings.detector4.equals("")) {
            Log.d("MainActivity", "Test: Storing detector " + address + " as detector 4");
            settings.setString("DETECTOR4", address);
        }
    }

    /**
     * True only when the address equals the whole contents of connected.txt as readFromFile
     * returns them, with every line joined and no separators between them.
     */
    private boolean ifPaired(String address) {

        Log.d("MainActivity", "paired devices ++++++" + address);
        String connected = readFromFile();
        if (address.equals(connected)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * openFileOutput without MODE_APPEND replaces the file on each write. A failed write is only
     * logged.
     */
    private void writeToFile(String data) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput("connected.txt", Context.MODE_WORLD_READABLE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (
                IOException e
                )

        {
            Log.e("Exception", "File write failed: " + e.toString());
        }

    }

    /**
     * Line breaks are dropped as the lines are joined. A missing file or a read error is logged
     * and gives an empty result.
     */
    private String readFromFile() {

        String ret = "";

        try {
            InputStream inputStream = openFileInput("connected.txt");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                ret = stringBuilder.toString();

            }
        } catch (
                FileNotFoundException e
                )

        {
            Log.e("MainActivity", "File not found: " + e.toString());
        } catch (
                IOException e
                )

        {
            Log.e("MainActivity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    public void clickRadResponderLogin(View view) {
        // loginActive keeps onUserLeaveHint from closing the app while LoginActivity is in front.
        // Request code 1 sends the result to case 1 of onActivityResult, which clears the flag
        // again.
        loginActive = true;
        Intent loginIntent = new Intent(getBaseContext(), LoginActivity.class);
        loginIntent.putExtra("RR_CLIENT_ID", getResources().getString(nu.obtalix.gammaGuard.R.string.rr_client_id));
        loginIntent.putExtra("RR_CLIENT_SECRET", getResources().getString(nu.obtalix.gammaGuard.R.string.rr_client_secret));
        loginIntent.putExtra("RR_REDIRECT_URL", getResources().getString(nu.obtalix.gammaGuard.R.string.rr_redirect_uri));

        RadResponderScopes neededScopes = new RadResponderScopes(
                RadResponderScope.CreateFieldSurvey,
                RadResponderScope.CreateObservation,
                RadResponderScope.RequestEvents);

        loginIntent.putExtra("RR_SCOPES", neededScopes);
        startActivityForResult(loginIntent, 1);
    }

    public void clickRadResponderLogout(View view) {
        // The home fragment is refreshed only when it has already been created.
        radResponderClient.logout();
        if (homeFragment != null) {
            homeFragment.updateLoginState();
        }
    }

    /**
     * The service is started as well as bound, so it outlives the binding. onDestroy unbinds it
     * and closeProgram stops it.
     */
    private void startBluetoothLeService() {

        // Start service for handling Bluetooth LE
        serviceConnection = new BluetoothLeServiceConnection(this);
        Intent intent = new Intent(MainActivity.this, BluetoothLeService.class);
        startService(intent);
        if (!bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Log.d("MainActivity", "Unable to bind BluetoothLeService");
        }
    }


    /**
     * Runs once, from onCreate on the first creation, and onDestroy undoes both registrations.
     * gattStateReceiver is handled separately, in onResume.
     */
    private void registerGattReceivers() {
        registerReceiver(bleManager.gattEventReceiver, makeGattUpdateIntentFilter());
        registerReceiver(bleManager.protocolDataReceiver, makeNotifyIntentFilter());
    }

    /**
     * Picks a slot and then toggles the connection of selectedDevice. selectDevice(address) must
     * have been called first, because the state check and the stored detector name both use
     * selectedDevice, not the address argument.
     */
    public void onConnect(String address) {
        // Stops the scan first, so scan results that arrive later cannot change deviceInfoMap or
        // deviceCount while the connection is set up.
        stopScan();
        pendingAddress = address;
        // Slot choice. Outside directional mode slot 1 is always taken and overwritten. In
        // directional mode, when slot 1 holds another address, slot 2 is used if it is free or
        // already holds this one. For example, with slot 1 "A", slot 2 "B" and a connect to "C",
        // neither slot changes, but the code below still runs for selectedDevice.
        if (!directionalMode) {
            Log.d("MainActivity", "Test: Connecting device 1");
            device1Address = address;
        } else if (!device1Address.equals("") && !address.equals(device1Address)) {
            if (device2Address.equals("") || address.equals(device2Address)) {
                Log.d("MainActivity", "Test: Connecting device 2");
                device2Address = address;
            }
        } else {
            Log.d("MainActivity", "Test: Connecting device 1");
            device1Address = address;
        }
        // With no scan results since the last startScan, only the slot assignment above takes
        // place.
        if (deviceCount > 0) {
            switch (bleManager.bluetoothManager.getConnectionState(selectedDevice, BluetoothProfile.GATT)) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    if (bleManager.leService == null) Log.d("MainActivity", "empty");
                    // connect only starts the link. Success here means the attempt began; the link
                    // itself is reported through the gattStateReceiver broadcasts.
                    connectStarted = bleManager.leService.connect(address);
                    if (connectStarted) {
                        // Force restart protocol service
                        stopService(new Intent(this, ProtocolService.class));
                        Intent protocolIntent = new Intent(this, ProtocolService.class);
                        Bundle protocolExtras = new Bundle();
                        protocolExtras.putSerializable(ProtocolService.commandKeyName, ServiceCommand.FORCE_RESTART);
                        protocolIntent.putExtras(protocolExtras);
                        startService(protocolIntent);

                        // appMode is set to 3 and the mode-change broadcast goes out before the
                        // GATT link is confirmed. The detector name and address are saved at this
                        // point too.
                        appState.appMode = 3;
                        Intent setPrecision = new Intent();
                        setPrecision.setAction("PROTOCOL_SERVICE_MODE_CHANGED_gammaGuard");
                        sendBroadcast(setPrecision);
                        settings.setString(SettingKey.DETECTOR_NAME.getKey(), selectedDevice.getName());
                        settings.setString(SettingKey.DETECTOR_ADDRESS.getKey(), selectedDevice.getAddress());
                        passJSON("LeConnectionSuccessful", "");
                        Log.d("MainActivity", Integer.toString(appState.appMode));
                        Log.d("MainActivity", "Connection succeed.");
                    } else {
                        Log.d("MainActivity", "Test: Failed to start connecting");
                        connectionError = 1;
                    }
                    break;
                // This branch only disconnects. Unlike BluetoothLeDisconnect it leaves the slot
                // address, name and info and the measuring and logging flags as they were.
                case BluetoothProfile.STATE_CONNECTED:
                    Log.d("MainActivity", "Disconnecting...");
                    bleManager.leService.disconnect(address);
                    break;
                default:
                    Log.d("MainActivity", "Device busy (connecting/disconnecting)");
                    break;
            }
        }
    }

    @Override
    @SuppressLint("JavascriptInterface")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize handler for UI updates
        handler = new Handler();
        // Both handlers bind to the main thread, since onCreate runs there.
        uiHandler = new Handler();

        // Load settings
        settings.addListener(this);
        settings.loadAll();

        // Sync information-sharing (location service) setting
        updateDataSharing();

        // Build.VERSION.SDK is the API level as a string. Anything above 16 is the same range as
        // supportBle's 17 and up. Below it, bleManager, sensors, leAdapter and deviceInfoMap all
        // stay null.
        if (Integer.valueOf(Build.VERSION.SDK) > 16) {
            bleManager = new BluetoothController(this);
            sensors = new CompassSensor();

            bleManager.bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            leAdapter = bleManager.bluetoothManager.getAdapter();

            // Initialize sensor monitor
            sensors.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

            // Create map to store found devices
            deviceInfoMap = new HashMap<>();

            sensors.startListening(sensors.sensorManager);
        }

        // Allow all operations on the main thread
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Create RadResponder client instance
        radResponderClient = new RadResponderClient(getApplicationContext(),
                getResources().getString(nu.obtalix.gammaGuard.R.string.rr_client_id),
                getResources().getString(nu.obtalix.gammaGuard.R.string.rr_client_secret));

        // The layout has to be set before the findViewById calls below, or they return null.
        setContentView(nu.obtalix.gammaGuard.R.layout.main);

        // Set up toolbar and navigation drawer
        toolbar = (Toolbar) findViewById(nu.obtalix.gammaGuard.R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(nu.obtalix.gammaGuard.R.id.drawerLayout);
        navigationView = (NavigationView) findViewById(nu.obtalix.gammaGuard.R.id.drawer);
        setupDrawerContent(navigationView);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, nu.obtalix.gammaGuard.R.string.drawer_open, nu.obtalix.gammaGuard.R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        // Show directional detector menu option
        if (settings.displayDirectionalDetector) {
            navigationView.getMenu().findItem(nu.obtalix.gammaGuard.R.id.directional).setVisible(true);
        } else {
            navigationView.getMenu().findItem(nu.obtalix.gammaGuard.R.id.directional).setVisible(false);
        }

        // Show home fragment
        navigateFragment(nu.obtalix.gammaGuard.R.id.home, true);

        // Start the services only on the first creation
        if (appState.active) {
            changeScreenTimeout();
            turnOnBlueTooth();
            appState.active = false;
            startListening();
            if (Integer.valueOf(Build.VERSION.SDK) > 16) {
                startBluetoothLeService();
                registerGattReceivers();
            }
            // The stop-then-start pair restarts TimerService even when an earlier instance is
            // still running.
            stopService(new Intent(this, TimerService.class));
            startService(new Intent(this, TimerService.class));
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("MainActivity", "DESTROY CALLED!");

        // closeProgram runs first, to disconnect the detectors and stop every service while the
        // receivers and the binding are still in place.
        closeProgram();
        if (supportBle()) {
            if (bleManager.gattStateReceiver != null) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, so each call here and in onPause sits in its own try.
                try {
                    unregisterReceiver(bleManager.gattStateReceiver);
                    bleManager.gattStateReceiver = null;
                } catch (Exception e) {
                }
            }
            if (bleManager.protocolDataReceiver != null) {
                try {
                    unregisterReceiver(bleManager.protocolDataReceiver);
                } catch (Exception e) {
                }
            }
            if (bleManager.gattEventReceiver != null) {
                try {
                    unregisterReceiver(bleManager.gattEventReceiver);
                } catch (Exception e) {
                }
            }
        }
        if (serviceConnection != null)
            unbindService(serviceConnection);
        if (disposeReceiver != null) {
            try {
                unregisterReceiver(disposeReceiver);
            } catch (Exception e) {
            }
        }
        if (serviceConnector != null) {
            serviceConnector.disposeWhenIdle();
            serviceConnector = null;
        }

        // The fragments are built with this activity passed to their constructors. Clearing the
        // static caches keeps the next activity instance from reusing fragments tied to this
        // destroyed one.
        homeFragment = null;
        cameraFragment = null;
        externalFragment = null;
        externalDetectorFragment1 = null;
        externalDetectorFragment2 = null;
        externalDetectorFragment3 = null;
        cameraViewOneFragment = null;
        cameraViewTwoFragment = null;
        cameraViewThreeFragment = null;
        detectorScanFragment = null;
        unnormalizedDirectionalFragment = null;
        directionalFragment = null;
        connectedDevicesFragment = null;
        sumFragment = null;

        // Only the tryTurningDeviceOff path sets appMode to 0. In that case the process is
        // killed and super.onDestroy is never reached.
        if (appState.appMode == 0) {
            DebugLogger.log("Application closed by user.\n\n\n");
            Log.d("MainActivity", "User closed application");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle takes the toolbar's home button; every other item goes to the default
        // handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Undoes the registrations onResume makes, so the receivers and the preference listener
        // only run while the activity is in the foreground.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        if (bluetoothReceiver != null) {
            try {
                unregisterReceiver(bluetoothReceiver);
            } catch (Exception e) {
            }
        }
        if (updateReceiver != null) {
            try {
                unregisterReceiver(updateReceiver);
            } catch (Exception e) {
            }
        }
        sensors.stopListening(sensors.sensorManager);
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the drawerToggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        // Every registration below has a matching undo in onPause, except gattStateReceiver, which
        // stays registered until onDestroy.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        // Monitor for if user should notify of bluetooth status
        IntentFilter filter = new IntentFilter();
        filter.addAction("INITIAL_BLUETOOTH_SERVICE_STATUS_gammaGuard");
        filter.addAction("INITIAL_BLUETOOTH_SERVICE_FAIL_gammaGuard");
        filter.addAction("BLUETOOTH_SERVICE_CONNECTION_SUCCESS_gammaGuard");
        filter.addAction("BLUETOOTH_SERVICE_LISTEN_STATUS_CHANGED_gammaGuard");
        // These two platform actions carry the results and the end of the classic discovery that
        // searchDevices starts.
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(bluetoothReceiver, filter);

        if (supportBle()) {

            IntentFilter secondaryFilter = new IntentFilter();
            secondaryFilter.addAction("nu.obtalix.bluetoothLE.ACTION_GATT_CONNECTED");
            secondaryFilter.addAction("nu.obtalix.bluetoothLE.ACTION_GATT_DISCONNECTED");
            // It stays registered while paused, so the registration of an earlier resume is undone
            // first and one registration is left.
            try {
                unregisterReceiver(bleManager.gattStateReceiver);
            } catch (Exception e) {
            }
            registerReceiver(bleManager.gattStateReceiver, secondaryFilter);

        }
        // This filter carries data, alarm, mode and battery updates from TimerService,
        // ProtocolService and BluetoothService to updateReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("TIMER_SERVICE_SEND_DATA_TO_DIRDET_UI_gammaGuard");
        intentFilter.addAction("TIMER_SERVICE_SEND_DATA_TO_UI_gammaGuard");
        intentFilter.addAction("TIMER_SERVICE_SEND_CAM_DATA_TO_UI");
        intentFilter.addAction("TIMER_SERVICE_SEND_ALARM_LOW_POWER_DATA_TO_UI");

        intentFilter.addAction("BLUETOOTH_SERVICE_CONNECTION_CHANGED_gammaGuard");
        intentFilter.addAction("PROTOCOL_SERVICE_MODE_CHANGED_gammaGuard");
        intentFilter.addAction("PROTOCOL_SERVICE_UPDATE_BATTERY_VOLTAGE_gammaGuard");
        intentFilter.addAction("PROTOCOL_SERVICE_DOSE_CLEARED_gammaGuard");
        intentFilter.addAction("TIMER_SERVICE_SEND_ALARM_STATUS_TO_UI");
        intentFilter.addAction("TIMER_SERVICE_SEND_CAM_ALARM_STATUS_TO_UI");
        registerReceiver(updateReceiver, intentFilter);

        SoundPlayer.getInstance();
        SoundPlayer.init(this);
        SoundPlayer.loadSounds();

        // The compass only runs again on resume in directional mode, the only mode that turns
        // heading into tones.
        if (directionalMode) {
            sensors.resumeListening(sensors.sensorManager);
        }

        super.onResume();
    }

    /**
     * Executed when a preference is changed. Services that depend on the
     * setting are updated here.
     *
     * @param key the key of the changed setting
     */
    @Override
    public void onSettingChanged(String key) {
        Log.d("MainActivity", "Setting interface called");
        if (key.equals(SettingKey.SOUND.getKey())) {
            updateSound();
        } else if (key.equals(SettingKey.CAM_SOUND.getKey())) {
            updateCamSound();
        } else if (key.equals(SettingKey.SCREEN_TIMEOUT.getKey())) {
            changeScreenTimeout();
        } else if (key.equals(SettingKey.SHARE_DATA.getKey())) {
            updateDataSharing();
        } else if (key.equals(SettingKey.CAM_SHARE_DATA.getKey())) {
            updateCamDataSharing();
        } else if (key.equals(SettingKey.DOSE_RATE_ALARM.getKey())) {
            // Only a message comes out of this branch; setAlarmLevel is what sends a new alarm
            // level to ProtocolService.
            javaScriptConsole("Global alarm set to " + String.valueOf(settings.cpsAlarmRate));
        }
        else
            Log.d("MainActivity", "Unhandled setting changed: " + key);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onUserLeaveHint() {
        Log.d("MainActivity", "Test: UserLeaveHint");
        // Leaving the app closes it completely unless background mode is on, login is in progress,
        // an external screen is open, or an update step is running. For example, pressing home
        // with backgroundMode false and updateStep 0 ends in closeProgram.
        if (!settings.backgroundMode &&
                !(loginActive ||
                        externalScreenActive) &&
                appState.updateStep == 0)
            closeProgram();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("MainActivity", "Test: onActivityResult(" + requestCode + "," + resultCode + "," + data);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 0 switches a showing progress dialog to the updating message and then
            // disconnects the pendingAddress detector without reloading any fragment.
            case 0:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setMessage(getString(nu.obtalix.gammaGuard.R.string.prompt_updating));
                }
                BluetoothLeDisconnect(false, pendingAddress);
                break;
            // The login result. It runs whatever the resultCode, so the events list is fetched and
            // the notice is offered even after a cancelled login.
            case 1: {
                loginActive = false;
                if (homeFragment != null) {
                    homeFragment.updateLoginState();
                }
                String events = "";
                try {
                    events = radResponderClient.getEvents();
                } catch (Exception e) {
                    Log.d("MainActivity", "Test: Failed to retrieve RadResponser events list.");
                }
                if (!"".equals(events)) {
                    try {
                        JSONArray eventArray = new JSONArray(events);
                        eventArray.toString();
                        // The chooser lists each event's name field in array order.
                        // RadResponderEventListener receives the whole array and maps the picked
                        // position back to its event. Any JSON error drops the chooser.
                        String[] eventNames = new String[eventArray.length()];
                        for (int i = 0; i < eventArray.length(); i++) {
                            eventNames[i] = eventArray.getJSONObject(i).getString("name");
                        }
                        AlertDialog.Builder eventDialogBuilder = new AlertDialog.Builder(this);
                        eventDialogBuilder.setTitle(getString(nu.obtalix.gammaGuard.R.string.prompt_chooseevent));
                        eventDialogBuilder.setItems(eventNames, new RadResponderEventListener(this, eventArray));
                        eventDialogBuilder.create().show();
                    } catch (Exception e) {
                        Log.d("MainActivity", "Test: Could not store event response as JSON");
                    }
                } else {
                    Log.d("MainActivity", "Test: Failed to retrieve RadResponser events list.");
                }
                View promptsView = LayoutInflater.from(this).inflate(nu.obtalix.gammaGuard.R.layout.checkbox, null);
                CheckBox skipMessage = (CheckBox) promptsView.findViewById(nu.obtalix.gammaGuard.R.id.skip);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setView(promptsView);
                alertDialogBuilder.setTitle(getString(nu.obtalix.gammaGuard.R.string.prompt_attention));
                alertDialogBuilder.setMessage(getString(nu.obtalix.gammaGuard.R.string.prompt_logdata));
                alertDialogBuilder.setPositiveButton(getString(nu.obtalix.gammaGuard.R.string.prompt_ok), new SkipRadResponderListener(this, skipMessage));
                // The notice is shown after the event chooser, so it appears above it, unless
                // skipRadResponderMessage is set in Saved_Settings.
                if (!getSharedPreferences("Saved_Settings", 0).getBoolean("skipRadResponderMessage", false)) {
                    alertDialogBuilder.create().show();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Passes JSON data to the JavaScript engine for parsing and displaying in the interface.
     *
     * @param functionName is the name of the JavaScript function that will be executed.
     * @param jsonToParse  is a JSON string which will be the sole argument of the function specified
     *                     by functionName.
     */
    public void passJSON(String functionName, String jsonToParse) {
        // Builds a javascript: URL that calls the named window function with the JSON as one
        // single-quoted string argument. For example, passJSON("updateBatteryStats", "80") yields
        // javascript:if(typeof window.updateBatteryStats ==
        // 'function'){updateBatteryStats('80')}else{...}, and the else part reports the missing
        // function.
        loadURL("javascript:if(" + "typeof window." + functionName + " == " + "'function'){" + functionName + "(" + "'" + jsonToParse + "')}" + "else" + "{CT007.javaScriptConsole('JavaScript function -" + functionName + "- does not exist!')}");
    }

    public void printScanRecord(byte[] data) {
        try {
            new String(data, "UTF-8");
            // Logs the raw record as signed decimal bytes, then the packets that
            // DataPacket.parsePackets finds, joined with commas. An empty list is logged as an
            // empty scan record.
            Log.d("DEBUG", "decoded String : " + MainActivity.ByteArrayToString(data));
        } catch (Exception e) {
            e.printStackTrace();
        }
        List packets = DataPacket.parsePackets(data);
        if (packets.size() == 0) {
            Log.d("TAG", "Test: Scan Record Empty");
        } else {
            Log.d("TAG", "Test: Scan Record: " + TextUtils.join(",", packets));
        }
    }

    public void redirectToLocationSettings() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public void refreshBatteryStats() {
        passJSON("updateBatteryStats", String.valueOf(appState.batteryLevel));
    }

    public void refreshLeBatteryStats() {
        Log.d("MainActivity", "refreshing");
        passJSON("updateBatteryStats", String.valueOf(appState.batteryLevel));
    }

    public void refreshThresholdStats() {
        // The label depends on two inputs. With manualThreshold 1 and calibrationFlag true it is
        // "Calibrated-Manual"; calibrated alone gives "Calibrated", manual alone "Manual
        // threshold", and neither "Uncalibrated". Here & evaluates both sides and gives the same
        // result as &&. The frame-rate line is the same in every branch.
        if (settings.manualThreshold == 1 & settings.calibrationFlag) {
            passJSON("updateThresholdStats", String.valueOf(TimerService.activeThreshold) + " (Calibrated-Manual)");
            passJSON("updateFrameRate", "\t\tFrames/" + Long.toString(TimerService.reportPeriodSeconds) + "s: " + String.valueOf(TimerService.displayFrames));
        } else if (settings.calibrationFlag) {
            passJSON("updateThresholdStats", String.valueOf(TimerService.activeThreshold) + " (Calibrated)");
            passJSON("updateFrameRate", "\t\tFrames/" + Long.toString(TimerService.reportPeriodSeconds) + "s: " + String.valueOf(TimerService.displayFrames));
        } else if (settings.manualThreshold == 1) {
            passJSON("updateThresholdStats", String.valueOf(TimerService.activeThreshold) + " (Manual threshold)");
            passJSON("updateFrameRate", "\t\tFrames/" + Long.toString(TimerService.reportPeriodSeconds) + "s: " + String.valueOf(TimerService.displayFrames));
        } else {
            passJSON("updateThresholdStats", String.valueOf(TimerService.activeThreshold) + " (Uncalibrated)");
            passJSON("updateFrameRate", "\t\tFrames/" + Long.toString(TimerService.reportPeriodSeconds) + "s: " + String.valueOf(TimerService.displayFrames));
        }

    }

    public void saveBoolean(String key, boolean value) {

        // The camera timer is only restarted or stopped when the camera detector mode changes
        if (!key.equals("CAMERA_DETECTOR_MODE") || value != settings.cameraDetectorMode) {
            // The comparison above reads the value stored before this call, so setBoolean has to
            // stay last. Turning camera mode on clears the camera dose, which also resets
            // frameCounter, and restarts the timer updates; turning it off stops them. Other keys
            // are only stored.
            if (key.equals("CAMERA_DETECTOR_MODE") && value) {
                camClearAccumulatedDose();
                camRestartTimerUpdate();
            } else if (key.equals("CAMERA_DETECTOR_MODE") && !value) {
                camStopTimerUpdate();
            }
        }
        settings.setBoolean(key, value);
    }

    public void saveInteger(String key, int value) {
        if (key.equals(SettingKey.UNIT_CHOICE.getKey())) {
            Log.d("MainActivity", "Saving unit choice: " + String.valueOf(value));
        }
        settings.setInt(key, value);
    }

    public void saveString(String key, String value) {

        // The first letter of an integration time value selects the command it is stored for
        if (key.equals("INTEGRATION_TIME") && value.substring(0, 1).equals("t")) {
            commandFlagT = 1;
            key = "COMMAND_VALUE_T";
            value = value.substring(1);
        } else if (key.equals("INTEGRATION_TIME") && value.substring(0, 1).equals("p")) {
            key = "COMMAND_VALUE_P";
            commandFlagP = 1;
            value = value.substring(1);
        } else if (key.equals("INTEGRATION_TIME") && value.substring(0, 1).equals("c")) {
            key = "COMMAND_VALUE_C";
            commandFlagC = 1;
            value = value.substring(1);
        } else if (key.equals("INTEGRATION_TIME") && value.substring(0, 1).equals("e")) {
            key = "COMMAND_VALUE_E";
            commandFlagE = 1;
            value = value.substring(1);
        } else if (key.equals("INTEGRATION_TIME") && value.substring(0, 1).equals("s")) {
            key = "COMMAND_VALUE_S";
            commandFlagS = 1;
            value = value.substring(1);
        } else if (key.equals("INTEGRATION_TIME") && value.substring(0, 1).equals("l")) {
            key = "COMMAND_VALUE_L";
            commandFlagL = 1;
            value = value.substring(1);
        } else if (key.equals("INTEGRATION_TIME") && value.substring(0, 1).equals("m")) {
            key = "COMMAND_VALUE_M";
            commandFlagM = 1;
            value = value.substring(1);
        } else if (key.equals("INTEGRATION_TIME") && value.substring(0, 1).equals("r")) {
            key = "COMMAND_VALUE_R";
            commandFlagR = 1;
            value = value.substring(1);
        } else if (key.equals("INTEGRATION_TIME") && value.substring(0, 1).equals("o")) {
            key = "COMMAND_VALUE_O";
            commandFlagO = 1;
            value = value.substring(1);
        } else if (key.equals("INTEGRATION_TIME") && value.substring(0, 1).equals("n")) {
            key = "COMMAND_VALUE_N";
            commandFlagN = 1;
            value = value.substring(1);
        } else if (key.equals("INTEGRATION_TIME") && value.startsWith("CT007")) {
            key = "COMMAND_VALUE_CT007";
            commandFlagCt007 = 1;
            value = value.substring(5);
        }
        settings.setString(key, value);
    }

    public void searchDevices() {
        Log.d("MainActivity", "Refreshing device list.");
        // Enable bluetooth if not enabled
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {

            }
        }

        // Search for new devices (will add them once found)
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
        Log.d("MainActivity", "BlueTooth discovery started");
    }


    public void selectDrawerItem(MenuItem menuItem) {
        navigateFragment(menuItem.getItemId(), true);
    }

    /**
     * Requires the address to be a key of deviceInfoMap; a missing key makes getDevice fail with a
     * NullPointerException.
     */
    public void selectDevice(String address) {
        // Get selected device
        DeviceEntry deviceInfo = deviceInfoMap.get(address);
        selectedDevice = deviceInfo.getDevice();
        pendingAddress = selectedDevice.getAddress();
    }

    public void sendCameraEmail() {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/GammaGuard");
        File file = new File(dir + "/DataLog-Camera.csv");
        Log.d("MainActivity", "Test: File uri = " + file.toString());
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(nu.obtalix.gammaGuard.R.string.camera_emailsubject));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getString(nu.obtalix.gammaGuard.R.string.camera_sendfile)));
    }

    public void sendExternalEmail() {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/GammaGuard");
        File file = new File(dir + "/DataLog-ExtDetector.csv");
        Log.d("MainActivity", "Test: File uri = " + file.toString());
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(nu.obtalix.gammaGuard.R.string.external_emailsubject));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getString(nu.obtalix.gammaGuard.R.string.external_sendfile)));
    }

    public void setAlarmLevel(String value) {
        Log.d("MainActivity", "Storing dose rate " + value);
        // A value that is not a number throws NumberFormatException. The level goes to
        // ProtocolService as CHANGE_ALARM_LEVEL and is not written to settings here, unlike
        // setCamAlarmLevel.
        double doseRate = Double.parseDouble(value);
        Intent protocolIntent = new Intent(this, ProtocolService.class);
        Bundle protocolExtras = new Bundle();
        protocolExtras.putSerializable(ProtocolService.commandKeyName, ServiceCommand.CHANGE_ALARM_LEVEL);
        protocolExtras.putDouble(AlarmExtraKey.ALARM_RATE.name(), doseRate);
        protocolIntent.putExtras(protocolExtras);
        startService(protocolIntent);
    }

    public void setCamAlarmLevel(String value) {
        double camDoseRate = Double.parseDouble(value);
        settings.setDouble(SettingKey.CAM_DOSE_RATE_ALARM.getKey(), camDoseRate);
    }

    public void setMode(String value) {
        int mode = Integer.parseInt(value);
        settings.setInt(SettingKey.PARAMETER_MODE.getKey(), mode);
    }

    public void setThreshold(String value) {
        // Rounds half up. For example, "12.5" is stored as 13 and "12.4" as 12; Math.round returns
        // a long, which goes back into the double and then down to int.
        double threshold = Double.parseDouble(value);
        threshold = Math.round(threshold);
        settings.setInt(SettingKey.THRESHOLD.getKey(), (int) threshold);
    }

    public void shareData(boolean enabled) {
        // Works like camShareData, but for settings.shareData and the external-detector sharing.
        if (!locationServicesEnabled()) {
            // Location services disbled or not available
            Log.d("TEST", "Location services are not working!");
        } else {
            if (enabled) {
                // Start service, will log instantly
                stopService(new Intent(this, LocationService.class));
                startService(new Intent(this, LocationService.class));
                appState.createdAt = Calendar.getInstance();
                settings.shareData = true;
            } else if (!enabled) {
                Log.d("TEST", "Stopping location service if it is running");
                stopService(new Intent(this, LocationService.class));
                settings.shareData = false;
            }
        }
    }

    public void shareDataNow() {
        // Triggers sharing right now.
        String forUI;
        Log.d("MainActivity", "Test: Request share  Connection Status: " + appState.measuring + " Share data: " + settings.shareData);
        // Sharing now needs both a running measurement and sharing turned on; either way the page
        // gets a sharingResponse message.
        if (appState.measuring && settings.shareData) {
            forUI = "Data logged.";
            Log.d("MainActivity", "Test: Send share");
            Intent intent = new Intent(this, TimerService.class);
            Bundle extras = new Bundle();
            extras.putSerializable(TimerService.commandKey, TimerCommand.SHARE_DATA_NOW);
            intent.putExtras(extras);
            startService(intent);
        } else {
            forUI = "Data logging must be enabled to log data.";
        }
        // Send results back to UI
        passJSON("sharingResponse", forUI);
    }

    public void shareDataNowCam() {
        // Triggers sharing right now.
        String forUI;
        // Unlike shareDataNow, this only needs camera sharing to be on; it does not check whether
        // a measurement is running.
        if (settings.cameraShareData) {

            forUI = "Data logged.";
            Intent intent = new Intent(this, TimerService.class);
            Bundle extras = new Bundle();
            extras.putSerializable(TimerService.commandKey, TimerCommand.SHARE_DATA_NOW_CAM);
            intent.putExtras(extras);
            startService(intent);
        } else {
            forUI = "Data logging must be enabled to log data.";
        }
        // Send results back to UI
        passJSON("sharingResponse", forUI);
    }

    public void showListenStatus() {
        if (appState.listening) {
            passJSON("updateListenStatus", "Listening");
        } else {
            passJSON("updateListenStatus", "Not Listening");
        }
    }

    /**
     * Restarts the protocol service and starts listening for incoming classic Bluetooth devices.
     */
    public void startListening() {
        // Runs only in CT007 mode with no classic link up. It restarts ProtocolService, restarts
        // BluetoothService with the LISTEN command, sets appMode through gotoCT007Detector, and
        // stops the LE service, so classic listening and the LE service do not run together.
        if (CheckifCT007mode() && !appState.linkConnected) {
            Log.d("MainActivity", "listening CT007 ----  turn on --bt ");
            stopService(new Intent(this, ProtocolService.class));
            Intent protocolIntent = new Intent(this, ProtocolService.class);
            Bundle protocolExtras = new Bundle();
            protocolExtras.putSerializable(
                    ProtocolService.commandKeyName,
                    ServiceCommand.FORCE_RESTART);
            protocolIntent.putExtras(protocolExtras);
            startService(protocolIntent);
            stopBTService();
            Log.d("MainActivity", "listening 0000000000000000");
            Intent btIntent = new Intent(this, BluetoothService.class);
            Bundle btExtras = new Bundle();
            btExtras.putSerializable(
                    BluetoothService.commandExtraKey,
                    BtCommand.LISTEN);
            btIntent.putExtras(btExtras);
            startService(btIntent);
            gotoCT007Detector();
            if (Integer.valueOf(Build.VERSION.SDK) > 16) {
                stopService(new Intent(this, BluetoothLeService.class));
            }
        }
    }

    public void testMsg(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public void javaScriptConsole(String message) {
    }

    /**
     * Launches a PDF or other document difficult to display natively from the web app.
     *
     * @param url to be loaded.
     */
    public void loadPDF(String url) {
        loadURL(url);
    }

    /**
     * Used to display html pages from within the web app.
     *
     * @param url of the webpage to load.
     */
    public void loadPage(String url) {
        // Sound switches only when the previous pageMode was not 1. Trace: from pageMode 0,
        // loading Home.html runs updateSound and sets pageMode to 1. Settings.html next restarts
        // nothing. A page outside the list then also restarts nothing, since pageMode was 1, and
        // pageMode drops to 0. A page outside the list after that runs updateCamSound.
        String assetUrl = "file:///android_asset/" + url;
        if (url.equals("Home.html")) {
            homePageShown = true;
            leHomePageShown = false;
        }
        if (url.equals("LeHome.html")) {
            homePageShown = false;
            leHomePageShown = true;
        }
        if (!url.equals("LeHome.html") && !url.equals("LeSettings.html") && !url.equals("Home.html") && !url.equals("Settings.html") && !url.equals("Devices.html") && !url.equals("LeDevice.html")) {
            if (appState.pageMode != 1) {
                updateCamSound();
            }
            appState.pageMode = 0;
        } else {
            if (appState.pageMode != 1) {
                updateSound();
            }
            appState.pageMode = 1;
        }
        loadURL(assetUrl);
    }

    public void loadurl(String url) {
        // Same rule as loadPage, but with a three-page list and without touching the home-page
        // flags.
        if (!url.equals("Home.html") && !url.equals("Settings.html") && !url.equals("Devices.html")) {
            if (appState.pageMode != 1) {
                updateCamSound();
            }
            appState.pageMode = 0;
        } else {
            if (appState.pageMode != 1) {
                updateSound();
            }
            appState.pageMode = 1;
        }
        loadURL(url);
    }

    public String getCameraChoice() {
        String cameraChoice;
        // cameraFacing 0 reads as the back camera, and every other value as the front camera.
        if (TimerService.cameraFacing == 0) {
            cameraChoice = "Back Camera";
        } else {
            cameraChoice = "Front Camera";
        }
        return cameraChoice;
    }

    public String getCurrentPeriod() {
        return Long.toString(TimerService.reportPeriodSeconds);
    }

    /**
     * Gets debug enabled status
     */
    public void getDebugStatus() {
        passJSON("setDebugStatus", "true");
    }

    /**
     * Gets info about the device type, version and current device
     */
    public void getDeviceInfo(String callback) {
        // Each field is sent as a string through String.valueOf, so a null detectorName arrives as
        // "null". A put exception is swallowed and leaves a partial object.
        JSONObject info = new JSONObject();
        try {
            info.put("deviceType", String.valueOf(settings.deviceType));
            info.put("deviceVersion", String.valueOf(appState.deviceVersion));
            info.put("currentDevice", String.valueOf(settings.detectorName));
        } catch (Exception e) {
        }

        passJSON(callback, info.toString());
    }

    public void getLeDeviceInfo(String callback) {
        JSONObject info = new JSONObject();
        try {
            info.put("currentDevice", String.valueOf(settings.detectorName));
        } catch (Exception e) {
        }

        passJSON(callback, info.toString());
    }

    /**
     * Get the maximum exposure compensation value
     */
    public int getMaxExposureCompensation() {
        return TimerService.maxExposureComp;
    }

    /**
     * Get the minimum exposure compensation value
     */
    public int getMinExposureCompensation() {
        return TimerService.minExposureComp;
    }

    /**
     * Gets the supported exposure compensation range and step
     */
    public String getSupportedExposureCompensation() {

        String exposureStep = String.valueOf(TimerService.exposureStep);
        String maxExposure = String.valueOf(TimerService.maxExposureComp);
        String minExposure = String.valueOf(TimerService.minExposureComp);

        Log.d("JUNK", " getSupportedExposureCompensation function   " + exposureStep + "   " + maxExposure + "   " + minExposure);


        // For example, with min -12, max 12 and step 0.5 this returns "Min : -12<br>   Max :
        // 12<br>   Step : 0.5", ready for an HTML view.
        return "Min : " + minExposure + "<br>   " +
                "Max : " + maxExposure + "<br>   " +
                "Step : " + exposureStep;

    }

    public String getSupportedFPS() {


        // Each bound is divided by 1000 for display. For example, fpsMin 15000 and fpsMax 30000
        // give "15 - 30". The text is also written into TimerService.defaultIso as a side effect.
        TimerService.defaultIso = String.valueOf(TimerService.fpsMin / 1000) + " - " + String.valueOf(TimerService.fpsMax / 1000);
        Log.d("JUNK", " getSupportedFPS function  " + TimerService.fpsMin + "   " + TimerService.fpsMax);
        return TimerService.defaultIso;

    }

    /**
     * Gets the supported ISO values
     */
    public String getSupportedISO() {
        Log.d("JUNK", " getSupportedISO function  " + TimerService.isoValues);
        return TimerService.isoValues;
    }

    public String checkISOvalue() {
        String enteredIso = settings.cameraIso;
        Log.d("JUNK", "check ISO value (enteredISO) 000  : " + enteredIso + "  ISOVAUES  : " + TimerService.isoValues);
        // Only auto, 0, 100, 200, 400, 800, 1600 and 3200 pass, and anything else gives null;
        // "640", for example, gives null. TimerService.isoValues is only logged, not checked
        // against.
        if (!enteredIso.equals("auto") && !enteredIso.equals("100") && !enteredIso.equals("200") && !enteredIso.equals("400") && !enteredIso.equals("800")
                && !enteredIso.equals("1600") && !enteredIso.equals("3200") && !enteredIso.equals("0")) {
            enteredIso = null;
        } else {
            Log.d("JUNK", "check ISO value is OK : " + enteredIso);
        }
        return enteredIso;
    }

    /**
     * Gets the version name of this program from the package manager.
     */
    public void getVersionName() {
        // "NA" is what the page receives when the package lookup fails.
        String versionName = "NA";
        try {
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        passJSON("displayVersion", versionName);
    }

    /**
     * The text depends on measuringState and on where frameCounter sits relative to the noise
     * window and the timeout. powerSaveMode 1 and 0 differ only in the idle and measuring strings.
     */
    public String getSurveyMode() {
        // Returns the last text set when no branch matches, including a measuringState or
        // powerSaveMode outside 0 and 1. It is null before any branch has set it.
        if (TimerService.powerSaveMode == 1) {
            if (TimerService.measuringState == 0 && TimerService.frameCounter == 0) {
                surveyModeText = getString(nu.obtalix.gammaGuard.R.string.camera_idle);
            } else if (TimerService.measuringState == 1) {
                surveyModeText = getString(nu.obtalix.gammaGuard.R.string.camera_measuring);
            } else if (TimerService.measuringState == 0 && TimerService.frameCounter != 0) {
                // Some counts match no branch: noiseStartFrame and the frame after it,
                // noiseEndFrame + 1, and anything from resetDelayMillis + 1 on. With
                // noiseStartFrame 10, frames 10 and 11 keep the previous text.
                if (TimerService.frameCounter < TimerService.noiseStartFrame) {
                    surveyModeText = getString(nu.obtalix.gammaGuard.R.string.camera_findingnoise) + " "
                            + Integer.toString(TimerService.frameCounter) + "/" + Integer.toString(TimerService.resetDelayMillis);
                } else if (TimerService.frameCounter > TimerService.noiseStartFrame + 1 && TimerService.frameCounter < TimerService.noiseEndFrame + 1) {
                    surveyModeText = getString(nu.obtalix.gammaGuard.R.string.camera_findingnoise) + " "
                            + Integer.toString(TimerService.noiseLevel) + "  " + Integer.toString(TimerService.frameCounter) + "/"
                            + Integer.toString(TimerService.resetDelayMillis);
                } else if (TimerService.frameCounter > TimerService.noiseEndFrame + 1 && TimerService.frameCounter < TimerService.resetDelayMillis + 1) {
                    surveyModeText = getString(nu.obtalix.gammaGuard.R.string.camera_findingnoise) + " "
                            + Integer.toString(TimerService.noiseLevel) + "  " + Integer.toString(TimerService.frameCounter) + "/"
                            + Integer.toString(TimerService.resetDelayMillis);
                }
            }
        } else if (TimerService.powerSaveMode == 0) {
            if (TimerService.measuringState == 0 && TimerService.frameCounter == 0) {
                surveyModeText = getString(nu.obtalix.gammaGuard.R.string.camera_idleps);
            } else if (TimerService.measuringState == 1) {
                surveyModeText = getString(nu.obtalix.gammaGuard.R.string.camera_measuringps);
            } else if (TimerService.measuringState == 0 && TimerService.frameCounter != 0) {
                if (TimerService.frameCounter < TimerService.noiseStartFrame) {
                    surveyModeText = getString(nu.obtalix.gammaGuard.R.string.camera_findingnoise) + " "
                            + Integer.toString(TimerService.frameCounter) + "/" + Integer.toString(TimerService.resetDelayMillis);
                } else if (TimerService.frameCounter > TimerService.noiseStartFrame + 1 && TimerService.frameCounter < TimerService.noiseEndFrame + 1) {
                    surveyModeText = getString(nu.obtalix.gammaGuard.R.string.camera_findingnoise) + " "
                            + Integer.toString(TimerService.noiseLevel) + "  " + Integer.toString(TimerService.frameCounter) + "/"
                            + Integer.toString(TimerService.resetDelayMillis);
                } else if (TimerService.frameCounter > TimerService.noiseEndFrame + 1 && TimerService.frameCounter < TimerService.resetDelayMillis + 1) {
                    surveyModeText = getString(nu.obtalix.gammaGuard.R.string.camera_findingnoise) + " "
                            + Integer.toString(TimerService.noiseLevel) + "  " + Integer.toString(TimerService.frameCounter) + "/"
                            + Integer.toString(TimerService.resetDelayMillis);
                }
            }
        }
        return surveyModeText;
    }

    public void gotoDetector() {
        // appMode becomes 3 while a link is up or a measurement is running, and 2 otherwise.
        if (appState.linkConnected || appState.measuring)
            appState.appMode = 3;
        else
            appState.appMode = 2;
        if (settings.cameraDetectorModeInLeSetting) {
        }
        updateSound();    // Make sure sound-pack is loaded
    }

    public void gotoCT007Detector() {
        if (appState.linkConnected || appState.measuring) {
            Log.d("MainActivity", "survey detector CT007");
            appState.appMode = 3;
        } else
            appState.appMode = 2;
        updateSound();    // Make sure sound-pack is loaded
    }

    public void gotoLe() {
        // Same appMode rule as gotoDetector; it also starts an LE scan, which clears the earlier
        // scan results first.
        if (appState.linkConnected || appState.measuring) {
            Log.d("MainActivity", "survey");
            appState.appMode = 3;
        } else
            appState.appMode = 2;
        startScan();
        updateSound();    // Make sure sound-pack is loaded
    }

    public void onBtnScan() {
        if (scanning) {
            stopScan();
        } else {
            startScan();
        }
    }

    /**
     * Both the count and the map are cleared before scanning, so onConnect and selectDevice only
     * see devices from this scan.
     */
    public void startScan() {
        if (leAdapter != null && leAdapter.isEnabled()) {
            deviceCount = 0;
            deviceInfoMap.clear();
            scanLeDevice(true);
        }
    }

    public void stopScan() {
        if (scanning) {
            scanLeDevice(false);
        }
    }

    /**
     * Returns the new scanning state. stopLeScan has to receive the same callback object that
     * startLeScan got, which is why both calls use bleManager.scanCallback.
     */
    private boolean scanLeDevice(boolean enable) {
        if (enable) {
            // The service UUID filter is built, but the scan itself is unfiltered
            UUID[] vendorServiceUuid = new UUID[1];
            vendorServiceUuid[0] = UUID.fromString(GattUuids.vendorServiceUuid);
            scanning = true;
            leAdapter.startLeScan(bleManager.scanCallback);
        } else {
            scanning = false;
            leAdapter.stopLeScan(bleManager.scanCallback);
        }

        return scanning;
    }

    /**
     * Disconnects the given device and, if requested, reloads the detector fragment.
     */
    public void BluetoothLeDisconnect(boolean updateInterfaces, String address) {
        stopScan();
        // Disconnecting slot 1 clears appState.measuring and slot 2 clears appState.logging, so
        // those two flags track the links of the two slots. An address that matches neither slot
        // only stops the scan and, if asked, reloads the screen.
        if (address.equals(device1Address)) {
            Log.d("MainActivity", "Test: Disconnecting from: " + device1Address);
            bleManager.leService.disconnect(device1Address);
            device1Address = "";
            device1Name = "None";
            device1Info = "None";
            appState.measuring = false;
        } else if (address.equals(device2Address)) {
            Log.d("MainActivity", "Test: Disconnecting from: " + device2Address);
            bleManager.leService.disconnect(device2Address);
            device2Address = "";
            device2Name = "None";
            device2Info = "None";
            appState.logging = false;
        }
        // Only the current mode's cached fragments are dropped, and its screen is shown again
        // without a back stack entry, so it is rebuilt against the changed connection.
        if (updateInterfaces) {
            if (!directionalMode) {
                externalFragment = null;
                externalDetectorFragment1 = null;
                externalDetectorFragment2 = null;
                externalDetectorFragment3 = null;
                navigateFragment(nu.obtalix.gammaGuard.R.id.external_detector, false);
            } else {
                detectorScanFragment = null;
                unnormalizedDirectionalFragment = null;
                directionalFragment = null;
                connectedDevicesFragment = null;
                sumFragment = null;
                navigateFragment(nu.obtalix.gammaGuard.R.id.directional_detector, false);
            }
        }
    }

    /**
     * Connects to a Bluetooth LE device.
     *
     * @param address The MAC address of the device.
     */
    public void BluetoothLeConnect(String address) {
        // The connecting flag is set before onConnect, so it is already true when the connection
        // attempt starts.
        this.connecting = true;
        onConnect(address);
    }

    public void connectToDevice(String address) {
        // checkBluetoothAddress accepts only uppercase colon-separated hex. "00:11:22:AA:BB:CC"
        // passes, and the lowercase form is rejected.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.d("MainActivity", "Error: Could not get a device from address.");
        } else {
            BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(address);
            if (remoteDevice != null) {
                // Discovery is cancelled first because a running scan slows down connection
                // attempts on Android.
                bluetoothAdapter.cancelDiscovery();
                stopService(new Intent(this, ProtocolService.class));
                Intent protocolIntent = new Intent(this, ProtocolService.class);
                Bundle protocolExtras = new Bundle();
                protocolExtras.putSerializable(ProtocolService.commandKeyName, ServiceCommand.FORCE_RESTART);
                protocolIntent.putExtras(protocolExtras);
                startService(protocolIntent);
                stopBTService();
                Intent btIntent = new Intent(this, BluetoothService.class);
                // This key string is the value of BluetoothDevice.EXTRA_DEVICE. putExtras then
                // merges the command bundle into the same extras, so BluetoothService gets both
                // the device and INITIATE_CONNECTION.
                btIntent.putExtra("android.bluetooth.device.extra.DEVICE", remoteDevice);
                Bundle btExtras = new Bundle();
                btExtras.putSerializable(BluetoothService.commandExtraKey, BtCommand.INITIATE_CONNECTION);
                btIntent.putExtras(btExtras);
                startService(btIntent);
            }
        }
    }

    /**
     * The read only starts here; the value arrives later through the GATT read callback, not as a
     * return value.
     */
    final void readLeBatteryLevel(String address) {
        if (address.equals(device1Address)) {
            bleManager.leService.readCharacteristic(bleManager.leService.batteryCharacteristic1, device1Address);
        } else if (address.equals(device2Address)) {
            bleManager.leService.readCharacteristic(bleManager.leService.batteryCharacteristic2, device2Address);
        }
    }

    /**
     * Needs service discovery to have finished for the address. It walks every characteristic of
     * every service and keeps the ones with known UUIDs in the slot's fields, ignoring all others.
     * A UUID repeated across services leaves the last one found. An address that matches neither
     * slot stores nothing.
     */
    final void setCharacteristic(String address) {
        List gattServices;
        List gattCharacteristics;

        gattServices = bleManager.leService.getServices(address);

        for (Iterator serviceIterator = gattServices.iterator(); serviceIterator.hasNext(); ) {
            BluetoothGattService gattService = (BluetoothGattService) serviceIterator.next();

            gattCharacteristics = gattService.getCharacteristics();
            for (Iterator characteristicIterator = gattCharacteristics.iterator(); characteristicIterator.hasNext(); ) {
                BluetoothGattCharacteristic gattCharacteristic = (BluetoothGattCharacteristic) characteristicIterator.next();
                String uuid = gattCharacteristic.getUuid().toString();
                if (address.equals(device1Address)) {
                    if (uuid.equals(GattUuids.batteryLevelUuid)) {
                        bleManager.leService.batteryCharacteristic1 = gattCharacteristic;
                    } else if (uuid.equals(GattUuids.radCountUuid)) {
                        bleManager.leService.radCountCharacteristic1 = gattCharacteristic;
                    } else if (uuid.equals(GattUuids.oadIdentifyUuid)) {
                        Log.d("MainActivity", "Test: OAD Identify characteristic set");
                        bleManager.leService.oadIdentifyCharacteristic1 = gattCharacteristic;
                    } else if (uuid.equals(GattUuids.oadBlockUuid)) {
                        Log.d("MainActivity", "Test: OAD Block characteristic set");
                        bleManager.leService.oadBlockCharacteristic1 = gattCharacteristic;
                    } else if (uuid.equals(GattUuids.commInputUuid)) {
                        Log.d("MainActivity", "Test: Comm Input characteristic set");
                        bleManager.leService.commInputCharacteristic1 = gattCharacteristic;
                    } else if (uuid.equals(GattUuids.commOutputUuid)) {
                        Log.d("MainActivity", "Test: Comm Output characteristic set");
                        bleManager.leService.commOutputCharacteristic1 = gattCharacteristic;
                    } else if (uuid.equals(GattUuids.firmwareRevisionUuid)) {
                        Log.d("MainActivity", "Test: Firmware revision characteristic set");
                        bleManager.leService.firmwareCharacteristic1 = gattCharacteristic;
                    }

                } else if (address.equals(device2Address)) {
                    if (uuid.equals(GattUuids.batteryLevelUuid)) {
                        bleManager.leService.batteryCharacteristic2 = gattCharacteristic;
                    } else if (uuid.equals(GattUuids.radCountUuid)) {
                        bleManager.leService.radCountCharacteristic2 = gattCharacteristic;
                    } else if (uuid.equals(GattUuids.oadIdentifyUuid)) {
                        Log.d("MainActivity", "Test: OAD Identify characteristic 2 set");
                        bleManager.leService.oadIdentifyCharacteristic2 = gattCharacteristic;
                    } else if (uuid.equals(GattUuids.oadBlockUuid)) {
                        Log.d("MainActivity", "Test: OAD Block characteristic 2 set");
                        bleManager.leService.oadBlockCharacteristic2 = gattCharacteristic;
                    } else if (uuid.equals(GattUuids.commInputUuid)) {
                        Log.d("MainActivity", "Test: Comm Input characteristic 2 set");
                        bleManager.leService.commInputCharacteristic2 = gattCharacteristic;
                    } else if (uuid.equals(GattUuids.commOutputUuid)) {
                        Log.d("MainActivity", "Test: Comm Output characteristic 2 set");
                        bleManager.leService.commOutputCharacteristic2 = gattCharacteristic;
                    } else if (uuid.equals(GattUuids.firmwareRevisionUuid)) {
                        Log.d("MainActivity", "Test: Firmware revision characteristic 2 set");
                        bleManager.leService.firmwareCharacteristic2 = gattCharacteristic;
                    }
                }
            }

        }
    }


    // Sends a console message in chunks of 20 bytes, ending with a line separator
    final boolean sendConsole(String msg, String address) {
        boolean result = false;
        byte[] chunkBytes;
        if (bleManager.leService.commOutputCharacteristic1 != null) {
            // 20 bytes is the default BLE attribute payload. For example, a 45-character message
            // goes out as 20, 20, then 5 characters plus the line separator. Exactly 20 characters
            // sends them, and then a second write holding only the separator. An empty message
            // sends just the separator.
            int maxLen = 20;
            boolean finished = false;
            String remaining = msg;
            String toSend = "";
            do {
                int len = remaining.length();
                if (len == 0) {
                    toSend = System.getProperty("line.separator");
                    finished = true;
                    remaining = "";
                } else if (len < maxLen) {
                    toSend = remaining.substring(0, len) + System.getProperty("line.separator");
                    finished = true;
                    remaining = "";
                } else if (len == maxLen) {
                    toSend = remaining.substring(0, maxLen);
                    remaining = "";
                } else if (len > maxLen) {
                    toSend = remaining.substring(0, maxLen);
                    remaining = remaining.substring(maxLen);
                }

                Log.d("MainActivity", "Test: Sending to console:" + toSend);
                // maxLen counts characters, and getBytes uses the platform charset, UTF-8 on
                // Android, so a chunk with non-ASCII characters encodes to more than 20 bytes.
                chunkBytes = toSend.getBytes();

                try {
                    bleManager.leService.waitWhileBusy(500);
                    if (address.equals(device1Address)) {
                        Log.d("MainActivity", "Test: Sending to device 1 console:" + toSend);
                        result = bleManager.leService.writeCharacteristicBytes(bleManager.leService.commOutputCharacteristic1, chunkBytes, device1Address);
                    } else if (address.equals(device2Address)) {
                        Log.d("MainActivity", "Test: Sending to device 2 console:" + toSend);
                        result = bleManager.leService.writeCharacteristicBytes(bleManager.leService.commOutputCharacteristic2, chunkBytes, device2Address);
                    }
                    bleManager.leService.waitWhileBusy(500);
                } catch (Exception e) {
                    result = false;
                }
                // The first failed chunk returns false, and any chunks already written stay sent.
                // An address that matches neither slot fails on the first chunk, because result
                // stays false.
                if (!result) {
                    Log.d("MainActivity", "Test: Console log failed");
                    return false;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                // Chunks are spaced 50 ms apart. A chunk starting with "new", in any case, gets
                // one more second before the next write.
                if ((toSend.length() > 2) && (toSend.substring(0, 3).toLowerCase().equals("new"))) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            } while (!finished);
            Log.d("MainActivity", "Test: Console log success: " + result);
        } else {
            Log.d("MainActivity", "Test: Console log failed, no comm characterisitc");
        }

        return result;
    }

    /**
     * Broadcasts the measure request if the application is calibrated.
     */
    public void measure() {
        if (settings.calibrationFlag) {
            Intent measureActivityActionButtonPressedIntent = new Intent();
            measureActivityActionButtonPressedIntent.setAction("MEASURE_ACTIVITY_BUTTON_PRESSED");
            sendBroadcast(measureActivityActionButtonPressedIntent);
            Log.d("JUNK", "Measure intent sent");
        }
    }

    public void measureplus() {
        // The same broadcast as measure, but sent without checking calibrationFlag.
        Intent measureActivityActionButtonPressedIntent = new Intent();
        measureActivityActionButtonPressedIntent.setAction("MEASURE_ACTIVITY_BUTTON_PRESSED");
        sendBroadcast(measureActivityActionButtonPressedIntent);
        Log.d("JUNK", "Measure plus intent sent");
    }

    public void calibrate()
    {
        Intent mainActivityButtonPressedIntent = new Intent();
        mainActivityButtonPressedIntent.setAction("MAIN_ACTIVITY_BUTTON_PRESSED");
        sendBroadcast(mainActivityButtonPressedIntent);
        Log.d("JUNK", "Intent sent");
    }

    public void changeMode(int mode) {
        // Going to mode 3 from appMode 9 while not linkConnected is recorded as a survey started from
        // an alarm, and the UI is told.
        if (appState.appMode == 9 && mode == 3 && !appState.linkConnected) {
            Log.d("MainActivity", "Setting surveyFromAlarm to true.");
            appState.paused = true;
            surveyPendingStatus();
        }
        // The mode travels as the long value of a Packet wrapped in a Command. ProtocolService
        // receives it under the "msg" extra with the SEND_PACKET command.
        Packet packet = new Packet((byte) 8, (long) mode);
        Command command = new Command(packet, (byte) 9);
        Log.d("MainActivity", "Placing mode " + String.valueOf(mode) + " in queue");
        Intent protocolIntent = new Intent(this, ProtocolService.class);
        Bundle protocolExtras = new Bundle();
        protocolExtras.putSerializable(ProtocolService.commandKeyName, ServiceCommand.SEND_PACKET);
        protocolExtras.putSerializable("msg", command);
        protocolIntent.putExtras(protocolExtras);
        startService(protocolIntent);
    }

    public void navigateFragment(int itemId, boolean addToBackStack) {
        Fragment fragment = null;
        String title = "";
        if (itemId == nu.obtalix.gammaGuard.R.id.home) {
            // Home, and every unknown id in the final else, reuse the cached HomeFragment, so an
            // unexpected id falls back to the home screen.
            if (homeFragment == null) {
                homeFragment = new HomeFragment(this);
            }
            fragment = homeFragment;
            title = getString(nu.obtalix.gammaGuard.R.string.app_name);
        } else if (itemId == nu.obtalix.gammaGuard.R.id.camera_detector) {
            if (cameraFragment == null) {
                cameraFragment = new CameraFragment(this);
            }
            fragment = cameraFragment;
            title = getString(nu.obtalix.gammaGuard.R.string.drawer_cameradetector);
        } else if (itemId == nu.obtalix.gammaGuard.R.id.external_detector) {
            // Leaving directional mode disconnects both detectors
            if (directionalMode) {
                if (appState.measuring) {
                    BluetoothLeDisconnect(false, device1Address);
                }
                if (appState.logging) {
                    BluetoothLeDisconnect(false, device2Address);
                }
                detectorScanFragment = null;
                unnormalizedDirectionalFragment = null;
                directionalFragment = null;
                connectedDevicesFragment = null;
                sumFragment = null;
                clearAccumulatedDose();
                directionalMode = false;
            }
            // The external fragment is rebuilt unless a measurement is running, and the scan is
            // stopped first; while measuring, the cached fragment keeps its live view.
            if (!appState.measuring) {
                stopScan();
                externalFragment = new ExternalFragment(this);
            } else if (externalFragment == null) {
                externalFragment = new ExternalFragment(this);
            }
            fragment = externalFragment;
            // externalMode 0 and 1 each get their own title, and any other value gets the generic
            // external-detector title.
            title = settings.externalMode == 0 ? getString(nu.obtalix.gammaGuard.R.string.external_gammamode)
                    : settings.externalMode == 1 ? getString(nu.obtalix.gammaGuard.R.string.external_contaminationmode)
                    : getString(nu.obtalix.gammaGuard.R.string.drawer_external);
        } else if (itemId == nu.obtalix.gammaGuard.R.id.directional_detector) {
            if (!directionalMode) {
                if (appState.measuring) {
                    BluetoothLeDisconnect(false, device1Address);
                }
                externalFragment = null;
                externalDetectorFragment1 = null;
                externalDetectorFragment2 = null;
                externalDetectorFragment3 = null;
                clearAccumulatedDose();
                directionalMode = true;
            }
            // The scan fragment is reused only while both slots are linked, with measuring and
            // logging both true. For example, with only slot 1 linked, the scan stops and a new
            // scan fragment is built.
            if (appState.measuring && appState.logging) {
                if (detectorScanFragment == null) {
                    detectorScanFragment = new DetectorScanFragment(this);
                }
            } else {
                stopScan();
                detectorScanFragment = new DetectorScanFragment(this);
            }
            fragment = detectorScanFragment;
            title = getString(nu.obtalix.gammaGuard.R.string.drawer_directionaldetector);
        } else if (itemId == nu.obtalix.gammaGuard.R.id.camera_settings) {
            // The three settings screens are always built new. The email and close items build no
            // fragment, so no transaction, back stack entry or title change follows.
            fragment = new SettingsFragment();
            title = getString(nu.obtalix.gammaGuard.R.string.drawer_settings);
        } else if (itemId == nu.obtalix.gammaGuard.R.id.external_settings) {
            externalSettingsFragment = new ExternalPrefsFragment();
            fragment = externalSettingsFragment;
            title = getString(nu.obtalix.gammaGuard.R.string.drawer_settings);
        } else if (itemId == nu.obtalix.gammaGuard.R.id.directional_settings) {
            directionalSettingsFragment = new DirectionalPrefsFragment();
            fragment = directionalSettingsFragment;
            title = getString(nu.obtalix.gammaGuard.R.string.drawer_settings);
        } else if (itemId == nu.obtalix.gammaGuard.R.id.camera_email) {
            sendCameraEmail();
        } else if (itemId == nu.obtalix.gammaGuard.R.id.external_email) {
            sendExternalEmail();
        } else if (itemId == nu.obtalix.gammaGuard.R.id.close) {
            closeProgram();
        } else {
            if (homeFragment == null) {
                homeFragment = new HomeFragment(this);
            }
            fragment = homeFragment;
            title = getString(nu.obtalix.gammaGuard.R.string.app_name);
        }
        if (fragment != null) {
            // commit schedules the swap rather than running it at once. The app's own backStack of
            // ids is used instead of the FragmentManager back stack.
            getFragmentManager().beginTransaction().replace(nu.obtalix.gammaGuard.R.id.frame, fragment).commit();
            if (addToBackStack) {
                backStack.push(itemId);
            }
            navigationView.setCheckedItem(itemId);
            setTitle(title);
            drawerLayout.closeDrawers();
        }
    }

    public void clickCamera(View view) {
        navigateFragment(nu.obtalix.gammaGuard.R.id.camera_detector, true);
    }

    public void clickDirectional(View view) {
        navigateFragment(nu.obtalix.gammaGuard.R.id.directional_detector, true);
    }

    public void clickExternal(View view) {
        navigateFragment(nu.obtalix.gammaGuard.R.id.external_detector, true);
    }

    /**
     * Starts a measurement after the heat warning, or asks whether to stop a running one.
     */
    public void clickMeasure(View view) {
        // measuringState 0 means no measurement is running. The heat warning is skipped when
        // skipHeatWarning is set in Saved_Settings, and measure is then called straight away.
        if (TimerService.measuringState == 0) {
            // Check heat warning
            LayoutInflater li = LayoutInflater.from(MainActivity.this);
            View promptsView = li.inflate(nu.obtalix.gammaGuard.R.layout.checkbox, null);
            final CheckBox heatWarning = (CheckBox) promptsView.findViewById(nu.obtalix.gammaGuard.R.id.skip);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            alertDialogBuilder.setView(promptsView);
            alertDialogBuilder.setTitle(getString(nu.obtalix.gammaGuard.R.string.prompt_attention));
            alertDialogBuilder.setMessage(getString(nu.obtalix.gammaGuard.R.string.prompt_heatwarning));
            alertDialogBuilder.setPositiveButton(getString(nu.obtalix.gammaGuard.R.string.prompt_ok), new HeatWarningListener(MainActivity.this, heatWarning));
            boolean skip = getSharedPreferences("Saved_Settings", 0).getBoolean("skipHeatWarning", false);
            if (!skip) {
                alertDialogBuilder.create().show();
            } else {
                measure();
            }
        } else {
            // A measurement is running, so the user chooses between stop-and-reset (yes) and stop
            // only (no), handled by the two listeners.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            alertDialogBuilder.setTitle(getString(nu.obtalix.gammaGuard.R.string.prompt_stopping));
            alertDialogBuilder.setMessage(getString(nu.obtalix.gammaGuard.R.string.prompt_resetdata));
            alertDialogBuilder.setPositiveButton(getString(nu.obtalix.gammaGuard.R.string.prompt_yes), new CamStopResetListener(MainActivity.this));
            alertDialogBuilder.setNegativeButton(getString(nu.obtalix.gammaGuard.R.string.prompt_no), new CamStopListener(MainActivity.this));
            alertDialogBuilder.create().show();
        }
    }

    public void clickCalibrate(View view) {

        // Once calibrated, recalibrating needs the password unless passwordShown is already set.
        // Before the first calibration, the confirm dialog comes up directly.
        if (!passwordShown && settings.calibrationFlag) {
            LayoutInflater li = LayoutInflater.from(MainActivity.this);
            View promptsView = li.inflate(nu.obtalix.gammaGuard.R.layout.passwordbox, null);
            final EditText input = (EditText) promptsView.findViewById(nu.obtalix.gammaGuard.R.id.textPassword);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            alertDialogBuilder.setView(promptsView);
            alertDialogBuilder.setTitle(getString(nu.obtalix.gammaGuard.R.string.prompt_attention));
            alertDialogBuilder.setMessage(getString(nu.obtalix.gammaGuard.R.string.prompt_password));
            alertDialogBuilder.setPositiveButton(getString(nu.obtalix.gammaGuard.R.string.prompt_ok), new PasswordCheckListener(MainActivity.this, input));
            alertDialogBuilder.setNegativeButton(getString(nu.obtalix.gammaGuard.R.string.prompt_cancel), new IgnoreAlertListener(MainActivity.this));
            alertDialogBuilder.create().show();
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            alertDialogBuilder.setTitle(getString(nu.obtalix.gammaGuard.R.string.prompt_attention));
            alertDialogBuilder.setMessage(getString(nu.obtalix.gammaGuard.R.string.prompt_calibrate));
            alertDialogBuilder.setPositiveButton(getString(nu.obtalix.gammaGuard.R.string.prompt_startcalibrate), new CalibrateListener(MainActivity.this));
            alertDialogBuilder.setNegativeButton(getString(nu.obtalix.gammaGuard.R.string.prompt_cancel), new DismissAlertListener(MainActivity.this));
            alertDialogBuilder.create().show();
        }

    }

    public void clickResetDirection(View view) {
        DoseCollector.maxValue = -1;
    }

    public void clickResetGearDifference(View view) {
        DoseCollector.difToneRange = 1;
    }

    public void clickResetGearSum(View view) {
        DoseCollector.sumToneRange = 1;
    }

    public void clickReZeroHeading(View view) {
        // The current heading becomes the zero point. For example, facing 90 degrees stores offset
        // 90; clickUnzeroHeading puts the offset back to 0.
        DoseCollector.headingOffset = DoseCollector.heading;
    }

    public void clickUnzeroHeading(View view) {
        DoseCollector.headingOffset = 0;
    }

    public void clickDisconnect(View view) {
        // Disconnects slot 1 and reloads the current mode's screen, then clears the accumulated
        // dose.
        BluetoothLeDisconnect(true, device1Address);
        clearAccumulatedDose();
    }

    public void clickDisconnectDirDet1(View view) {
        // Switch to directional detecting mode
        directionalMode = true;
        BluetoothLeDisconnect(true, device1Address);
        stopScan();
        startScan();

    }

    public void clickDisconnectDirDet2(View view) {
        // Switch to directional detecting mode
        directionalMode = true;
        BluetoothLeDisconnect(true, device2Address);
        stopScan();
        startScan();

    }

    public void clickLog(View view) {
        shareDataNow();
    }

    public void clickLogCam(View view) {
        shareDataNowCam();
    }

    public void displayAlert(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(getString(nu.obtalix.gammaGuard.R.string.prompt_ok), new DismissAlertListener(this));
        alertDialogBuilder.create().show();
    }

    public void displayToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // Collects console output; clears the waiting flag once a full line has arrived
    final void receivedConsole(String msg) {
        // Once the buffer has grown past 10000 characters it is emptied before the next append, so
        // it only goes beyond that size by one message. Any separator in the buffer clears
        // consoleWaiting, including one left from earlier output.
        if (consoleBuffer.length() > 10000) {
            consoleBuffer = "";
        }
        consoleBuffer += msg;
        try {
            if (consoleBuffer.indexOf(System.getProperty("line.separator")) >= 0) {
                consoleWaiting = false;
            }
        } catch (Exception e) {
        }

    }

    public void closeProgram() {
        // Disconnect devices and stop all services
        try {
            BluetoothLeDisconnect(false,device1Address);
            if (directionalMode)
                BluetoothLeDisconnect(false,device2Address);
            stopBTService();
        } catch (Exception e) {
        }

        stopService(new Intent(this, ProtocolService.class));
        stopService(new Intent(this, TimerService.class));
        stopService(new Intent(this, LocationService.class));
        stopService(new Intent(this, ToneService.class));
        stopService(new Intent(this, BluetoothLeService.class));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        // Every notification of the app is removed and the shared state is reset before the
        // activity finishes.
        appState.reset();

        this.finish();
    }

    public void tryTurningDeviceOff() {
        Log.d("MainActivity", "Closing application");
        appState.appMode = 0;
        // The page is told the new mode 0 before closing starts.
        UpdateDetectorState();
        // While linkConnected and measuring, the detector is sent mode 0 first. Closing is delayed one
        // second so ProtocolService can send that packet before closeProgram stops it.
        if (appState.linkConnected && appState.measuring) {
            changeMode(0);
            handler.postDelayed(new CloseProgramTask(this), 1000);
        } else {
            closeProgram();
        }
    }

    /**
     * The change is posted to the main handler rather than applied here, so it runs on the main
     * thread.
     */
    public void changeScreenTimeout() {
        handler.post(new ScreenTimeoutRunnable(this));
    }

    public void forceScreenTimeoutOff() {
        handler.post(new KeepScreenOnRunnable(this));
    }

    public boolean locationServicesEnabled() {
        // True when at least one of the GPS and network location providers is enabled, and false
        // only when both are off.
        LocationManager locationManager = (LocationManager) getBaseContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !gpsEnabled) {
            return false;
        } else {
            Log.d("TEST", "Location service enabled");
            return true;
        }
    }

    public void getUnits(String callback) {
        passJSON(callback, Units.unitsJson(settings.countToUsvConversion));
    }

    public boolean coverLens() {
        // Raises sampleCount on every call and returns true only on the call that brings it to 1.
        // From 0, the first call returns true and the second false, until something resets
        // TimerService.sampleCount.
        TimerService.sampleCount++;
        int m = TimerService.sampleCount;
        Log.d("JUNK","m is "+Integer.toString(lensCounter));

        if (m == 1)
        {
            return true;
        }
        else
        {
            return false;
        }

    }

    public boolean checkonfull(){

        // True only when powerSaveMode is 1.
        if (TimerService.powerSaveMode == 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean cameraUncovered(){

            // True only when uncoveredFlag is exactly 1.
            if (TimerService.uncoveredFlag == 1)
            {
                return true;
            }
            else
            {
                return false;
            }
        }

    public void resetCamUncovered() {
        // Setting uncoveredFlag to 5 makes cameraUncovered return false. A frameCounter of 0 makes
        // getTotalFrames return 0 and, with measuringState 0, makes getSurveyMode show the idle
        // text.
        TimerService.uncoveredFlag = 5;
        TimerService.isoCommandFlag = 0;
        TimerService.frameCounter = 0;
        Log.d("JUNK","reset Cam Uncovered");
    }

    public boolean AlreadyMeasuring(){

        // True only past the timeout plus the throughput frames plus 2. With resetDelayMillis 100
        // and 50 throughput frames, it turns true from frame 153.
        if (TimerService.frameCounter > (TimerService.resetDelayMillis + settings.numberOfThroughoutFrames + 2))
        {
            Log.d("JUNK","AlreadyMeasuring  (yes):  " + TimerService.frameCounter );
            return true;
        }
        else
        {
            Log.d("JUNK","AlreadyMeasuring  (No):  " + TimerService.frameCounter );
            return false;
        }
    }

    public boolean AlreadyCalibrated(){
        return settings.calibrationFlag;
    }

    public boolean CheckifCT007mode() {
        boolean ct007Mode = settings.ct007DetectorMode;
        Log.d("MainActivity", "listening CT007 ---- [CheckifCT007mode] :  " + ct007Mode);
        return ct007Mode;
    }

    public void checkIfCamSharingTurnedOff(String callback) {
        // Here & evaluates both sides and gives the same result as &&. The callback fires, with an
        // empty string, only when isCameraShareData() is true while the cameraShareData field is
        // false.
        if (settings.isCameraShareData() & !settings.cameraShareData) {
            Log.d("MainActivity", "camData sharing is off but is supposed to be on!");
            passJSON(callback, "");
        }
    }

    public void checkIfSharingTurnedOff(String callback) {
        // The same check as checkIfCamSharingTurnedOff, but for shareData.
        if (settings.isShareData() & !settings.shareData) {
            Log.d("MainActivity", "Data sharing is off but is supposed to be on!");
            passJSON(callback, "");
        }
    }

    public void UpdateAlarmState() {
        // The alarm flag is cleared only when nothing is measuring or linkConnected. It is sent to the
        // UI either way.
        if (!appState.measuring && !appState.linkConnected) {
            appState.externalAlarm = false;
        }
        passJSON("handleAlarm", String.valueOf(appState.externalAlarm));
    }

    public void UpdateCamAlarmState() {
        passJSON("handleCamAlarm", String.valueOf(appState.cameraAlarm));

    }

    public void UpdateDetectorState() {
        // appMode goes to the page's handMode function as a decimal string.
        passJSON("handMode", Integer.toString(appState.appMode));
    }

    public void TurnOnLeBt()
    {
        Log.d("MainActivity", "listening CT007 ----  turn on LEbt ");
        // Restarts BluetoothLeService with stop then start, without binding it again.
        if (Integer.valueOf(Build.VERSION.SDK) > 16) {
            stopService(new Intent(this, BluetoothLeService.class));
            Intent bleIntent = new Intent(this, BluetoothLeService.class);
            startService(bleIntent);
        }

    }

    public void TurnOffBtOnCameraPage()
    {
        Log.d("MainActivity", "listening CT007 ----  turn off --bt ");
        // Stops both services that classic Bluetooth depends on.
        stopService(new Intent(this, ProtocolService.class));
        stopBTService();
    }

    public void TurnOffLeBt()
    {
        Log.d("MainActivity", "listening CT007 ----  turn off LEbt ");
        if (Integer.valueOf(Build.VERSION.SDK) > 16) {
            stopService(new Intent(this, BluetoothLeService.class));

        }

    }

    public boolean supportBle() {
        // The same threshold as the "SDK above 16" checks elsewhere in this class.
        return Integer.valueOf(Build.VERSION.SDK) >= 17;
    }

    public void surveyPendingStatus() {
        if (appState.paused) {
            passJSON("surveyModePending", "true");
        } else {
            passJSON("surveyModePending", "false");
        }
    }

    public void terminalPage() {
        startActivity(new Intent(this, DebugPage.class));
    }

    public int getVersion() {
        return version;
    }

    public void gotoCamera() {
        // Unlike gotoDetector, this always sets appMode to 3, whatever the link or measuring
        // state.
        appState.appMode = 3;
        updateCamSound();
    }

    public void updateCT007DetectorLink() {
        passJSON("handleCt007DetectorLink", settings.modesToJson());
    }

    public void updateCameraDetectorLink() {
        passJSON("handleCameraDetectorLink", settings.modesToJson());
    }

    public void updateExternalDetectorLink() {
        passJSON("handleExternalDetectorLink", settings.modesToJson());
    }

    public void updateCamDataSharing() {
        // Applies the stored setting through camShareData, which also restarts LocationService
        // when sharing is on.
        if (settings.cameraShareData) {
            Log.d("MainActivity", "Trying to turn on cam sharing");
            camShareData(true);
        } else {
            Log.d("MainActivity", "Turning off cam data sharing");
            camShareData(false);
        }
    }

    public void updateDataSharing() {
        if (settings.shareData) {
            Log.d("MainActivity", "Trying to turn on sharing");
            shareData(true);
        } else {
            Log.d("MainActivity", "Turning off data sharing");
            shareData(false);
        }
    }

    public void updateCamSound() {
        // Stopping before starting makes ToneService start again even if it is running.
        // updateSound drives the same service from externalSound instead of cameraSound.
        if (settings.cameraSound) {
            stopService(new Intent(this, ToneService.class));
            startService(new Intent(this, ToneService.class));
        } else {
            stopService(new Intent(this, ToneService.class));
        }
    }

    public void updateSound() {
        if (settings.externalSound) {
            stopService(new Intent(this, ToneService.class));
            startService(new Intent(this, ToneService.class));
        } else {
            stopService(new Intent(this, ToneService.class));
        }
    }

    @Override
    public void onBackPressed() {
        // While a session is running (updateStep not 0), back presses are ignored.
        if (appState.updateStep == 0) {
            Log.d("MainActivity", "Test: Back button pressed " + backStack.size());
            // For example, with the stack [home, camera] the camera id is popped and home is shown
            // without a new push. With only one entry, the app closes unless background mode is
            // on, in which case nothing happens.
            if (backStack.size() > 1) {
                backStack.pop();
                navigateFragment(backStack.peek(), false);
            } else if (!settings.backgroundMode) {
                closeProgram();
            }
        }
    }
}
