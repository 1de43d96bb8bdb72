/*
 * Sits between the Bluetooth service, a CommandQueueThread and the timer service, driving a
 * detector through numbered packet types. Outgoing commands are queued at high or low priority,
 * and the queue's onSent callback hands each packet's bytes to the Bluetooth service. Replies
 * arrive as HANDLE_PACKET intents, are dispatched by type in handlePacket, and are then passed
 * back to the queue. State is shared through the AppState and DetectorSettings singletons. A
 * check-in sets checkingIn so that counts and the alarm window are held in fields, and
 * onQueueEmpty then relays both to the timer service.
 */
package nu.obtalix.gammaguard;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Arrays;

import nu.obtalix.ct007.data.Unit;
import nu.obtalix.ct007.data.Units;
import nu.obtalix.ct007.debugging.DebugLogger;
import nu.obtalix.ct007.protocol.Command;
import nu.obtalix.ct007.protocol.CommandQueueThread;
import nu.obtalix.ct007.protocol.Packet;
import nu.obtalix.ct007.protocol.QueueListener;
import nu.obtalix.ct007.protocol.SettingId;
import nu.obtalix.ct007.utilities.AppState;
import nu.obtalix.ct007.utilities.CommonUtils;
import nu.obtalix.ct007.utilities.DeviceRegistry;

public class ProtocolService extends Service implements QueueListener
{
    private BroadcastReceiver connectionReceiver;
    /**
     * Counts stored by sendCounts while checkingIn is set; onQueueEmpty sends them to the timer
     * service.
     */
    long baseCounts = 0;
    /**
     * Payload of the last type 75 reply; onQueueEmpty passes it as the check-in duration.
     */
    long alarmWindow = 0;
    public static String commandKeyName = "commandKey";
    /**
     * Stays null until onCreate builds it. Only enqueuePacket checks for null; every other method
     * calls it directly and relies on onCreate having run.
     */
    CommandQueueThread packetQueue;
    AppState appState = AppState.instance;
    public DetectorSettings settings = DetectorSettings.instance;

    /**
     * While true, counts replies go into baseCounts instead of being broadcast. Volatile so that a
     * write on one thread is seen on another, since the queue runs as its own started thread.
     */
    volatile boolean checkingIn = false;

    public ProtocolService() {
        // Created here but only registered in onCreate, and unregistered in onDestroy.
        connectionReceiver = new ConnectionReceiver(this);
        packetQueue = null;
    }

    /**
     * Multiplies the uSv dose factor by the rate and by 1000, then truncates to a long. For
     * example, a factor of 2.0 and a rate of 0.5 give 2.0 * 0.5 * 1000 = 1000.
     */
    private long doseToAlarmCounts(double doseRate){
        long count = (long) (Units.camDoseFactor(Unit.uSv.getCode(), settings.countToUsvConversion) * doseRate * 1000);
        Log.d("ProtocolService", "Setting dose rate alarm to: " + String.valueOf(count) + " nSv/hr");
        return count;
    }

    /**
     * Runs on the detector's mode reply (type 73). The reported mode together with
     * appState.appMode picks one branch. The single | and & are applied to booleans here, so they
     * give the same result as || and && but evaluate both sides.
     */
    private void handleDrdMode(int mode){
        logMessage("Handling mode " + String.valueOf(mode));

        // Request the current counts while the app is still in state 2
        if(appState.appMode == 2){
            // The type 107 reply goes to sendCounts, which in app mode 2 hands the counts to the
            // timer service as base counts.
            packetQueue.enqueueHigh(new Command(new Packet((byte)106),(byte)107));
            packetQueue.kick();
        }

        // Modes 15 and 13 are handled the same way in every app mode. setupDevice already queues a
        // mode 3 request, so this path queues a second one behind it.
        if(mode == 15 | mode == 13){
            logMessage("Connection from pairing mode of device");
            setupDevice();
            sendToSurvey();
        }
        else if ((mode == 12 | mode == 11) & (appState.appMode == 2)){
            logMessage("Connection from first time from app");
            setupDevice();
        }
        else if ((mode == 12 | mode == 11) & (appState.appMode == 9)){
            logMessage("Connection from device while app is in low power");
            doCheckIn();
        }
        else if ((mode == 12 | mode == 11) & (appState.appMode == 3)){
           logMessage("Connection from device while app is in survey mode likely lost connection");
            sendToSurvey();
        }
        else {
            // Any other pairing is also appended to debug.txt so that it survives beyond logcat.
            String msg = "Unknown transition. AppState: " + String.valueOf(appState.appMode) + ", DRDState: " + String.valueOf(mode);
            logMessage(msg);
            FileLogger.writeLogLine("GammaGuard", "debug.txt", msg, true, true);
        }

    }

    /**
     * Picks one of three routes. In app mode 2 the counts go to the timer service as base counts.
     * Otherwise, outside a check-in, they are broadcast, which ToneService listens for. During a
     * check-in they are only stored, for onQueueEmpty to relay.
     */
    private void sendCounts(long counts){
        if(appState.appMode == 2) {
            Intent serviceIntent = new Intent("nu.obtalix.gammaGuard.timerService");

            Bundle bundle = new Bundle();
            bundle.putSerializable(TimerService.commandKey, TimerCommand.HANDLE_BASE_COUNTS);
            bundle.putLong(TimerExtraKey.BASE_COUNTS.name(),counts);

            serviceIntent.putExtras(bundle);
            startService(serviceIntent);
        } else if (!checkingIn) {
            Intent intent = new Intent();
            intent.setAction("PROTOCOL_SERVICE_COUNTS_gammaGuard");
            intent.putExtra("msg", counts);
            sendBroadcast(intent);
        } else {
            baseCounts = counts;
        }
    }

    /**
     * Sends counts and duration together in one timer-service intent; the only caller passes
     * alarmWindow as the duration.
     */
    private void sendCheckinData(long counts,long duration){
        Intent serviceIntent = new Intent("nu.obtalix.gammaGuard.timerService");

        Bundle bundle = new Bundle();
        bundle.putSerializable(TimerService.commandKey, TimerCommand.HANDLE_CHECKIN_DATA);
        bundle.putLong(TimerExtraKey.CHECKIN_COUNTS.name(),counts);
        bundle.putLong(TimerExtraKey.CHECKIN_TIME.name(), duration);
        serviceIntent.putExtras(bundle);
        startService(serviceIntent);
    }

    /**
     * Writes to logcat and also broadcasts the text, so a listening screen can show the same log.
     */
    void logMessage(String message){
        Log.d("ProtocolService", message);
        Intent intent = new Intent();
        intent.setAction("PROTOCOL_SERVICE_LOG_MESSAGE_gammaGuard");
        intent.putExtra("msg", message);
        sendBroadcast(intent);
    }

    /**
     * The payload holds the requested mode. A fresh mode command is built for 0, 3 or 9, the
     * passed command itself is never queued, and any other mode is silently dropped.
     */
    private void handleTransitionPacket(Command command){
        int mode = (int) command.getPacket().getPayloadAsLong();
        switch (mode){
            case 0:
                shutdownDrd();
                break;
            case 3:
                sendToSurvey();
                break;
            case 9:
                sendToLowPower();
                break;
            default:
                break;
        }
    }

    /**
     * Besides logging the queue contents, this queues a mode query (72 to 73). Its reply runs
     * handleDrdMode, so a debug request can trigger setup, a check-in or a survey transition.
     */
    private void sendDebugQueue(){
        String data = "DEBUG> Queue data: " + packetQueue.describeQueues();
        logMessage(data + ", CheckingIn: " + String.valueOf(checkingIn));

        Packet p = new Packet((byte) 72);
        enqueuePacket(new Command(p,(byte)73));
    }

    /**
     * Uses the same pairs setupDevice uses: a 54 packet naming the setting, then a 52 value
     * packet, then a 60 save. All go on the low queue in that order, so they stay adjacent and run
     * behind any high-priority commands.
     */
    private void setAlarmLevel(double newRate){

        Packet config = new Packet((byte) 54, SettingId.ALARM_ID);
        Command configCommand = new Command(config, (byte) 55);
        packetQueue.enqueueLow(configCommand);

        Packet alarm = new Packet((byte)52, doseToAlarmCounts(newRate));
        Command alarmCommand = new Command(alarm, (byte) 53);
        Log.d("ProtocolService", "Alarm Set To: " + alarm.toString());
        packetQueue.enqueueLow(alarmCommand);

        // The local setting is written at once, before the device has acknowledged any of the
        // queued packets.
        settings.setDouble(SettingKey.DOSE_RATE_ALARM.getKey(), newRate);

        Packet saveSettings = new Packet((byte)60);
        Command saveSettingsCommand = new Command(saveSettings, (byte)61);
        packetQueue.enqueueLow(saveSettingsCommand);

        packetQueue.kick();
    }

    /**
     * Called from the type 9 reply confirming a mode. Only 3 and 9 change appState.appMode. Mode 0
     * is logged only, so appMode keeps its previous value.
     */
    private void setAppMode(int mode){
        if(mode == 3){
            logMessage("Setting app mode to survey");
            appState.appMode = 3;
            broadcastModeChanged();
        }
        else if(mode == 9){
            logMessage("Setting app mode to low power");
            // Entering low power also clears paused and tells the timer service, after the UI
            // broadcast.
            appState.appMode = 9;
            appState.paused = false;
            broadcastModeChanged();
            notifyTimerLowPower();
        }
        else if(mode == 0){
            logMessage("Setting app mode to shutdown");
        }
        else {
            logMessage("Got an unhandled mode " + String.valueOf(mode));
        }
    }

    private void updateBatteryLevel(long battReading){
        // Scales the raw reading to volts. For example, batteryVoltage 3.3 with fullScale 1024 and
        // a reading of 1024 gives 3.3 * 1024 / 1024 = 3.3.
        double bVolts = settings.batteryVoltage / appState.fullScale;
        appState.lastValue = bVolts * battReading;

        // The first sample while linkConnected, and any sample in low power with no connection, is
        // reported at once without being collected.
        if(appState.firstSample && appState.linkConnected) {
            appState.firstSample = false;
            appState.batteryLevel = appState.lastValue;
            broadcastBatteryVoltage();
        } else if (appState.appMode == 9 && !appState.linkConnected) {
            Log.d("ProtocolService", "BATT: Check-in case");
            appState.batteryLevel = appState.lastValue;
            broadcastBatteryVoltage();
        } else {
            // displayMode is used here as the fill index into readings. Nothing is broadcast until
            // every slot has been filled.
            appState.readings[appState.displayMode] = appState.lastValue;
            appState.displayMode++;
            if (appState.displayMode == appState.readings.length) {
                // Report the highest of the collected readings
                appState.batteryLevel = 0;
                for (int i = 0; i < appState.readings.length; i++) {
                    if (appState.readings[i] > appState.batteryLevel) appState.batteryLevel = appState.readings[i];
                }

                // Clearing the array and index starts the next batch from the first slot.
                Arrays.fill(appState.readings, 0);
                appState.displayMode = 0;
                broadcastBatteryVoltage();
            }
        }
    }

    /**
     * Used for commands coming from intents. With no queue yet, the command is dropped and only
     * logged.
     */
    private void enqueuePacket(Command command){
        if(packetQueue != null) {
            packetQueue.enqueueLow(command);
            packetQueue.kick();
        } else {
            Log.d("ProtocolService", "Queue is null");
        }
    }

    /**
     * Runs when the device acknowledges a dose reset (63). It resets the timer service's dose and
     * then broadcasts that the dose was cleared.
     */
    private void sendDoseReset(){
        Intent serviceIntent = new Intent("nu.obtalix.gammaGuard.timerService");

        Bundle bundle = new Bundle();
        bundle.putSerializable(TimerService.commandKey, TimerCommand.DOSE_RESET);

        serviceIntent.putExtras(bundle);
        startService(serviceIntent);

        final Intent intent = new Intent();
        intent.setAction("PROTOCOL_SERVICE_DOSE_CLEARED_gammaGuard");
        sendBroadcast(intent);
    }

    /**
     * Queues the whole configuration on the high queue in a fixed order: the phone's MAC, then
     * setting and value pairs, then a save and a switch to mode 3. One kick starts them in that
     * order.
     */
    private void setupDevice(){
        Log.d("ProtocolService","Setting up device");
        // Default value sent for both interval and averaging. Only a registered device named "AM"
        // lowers it to 60.
        int interval = 1800;

        long alarmCount = doseToAlarmCounts(settings.cpsAlarmRate);
        float threshold = (float)(Units.doseFactor(Unit.uSv.getCode(), settings.countToUsvConversion) * 1000 * settings.detectorFactor);
        // Parses the local Bluetooth adapter's address text as hex into a long, which is sent as
        // the type 48 payload.
        long mac = CommonUtils.parseHex(BluetoothAdapter.getDefaultAdapter().getAddress());

        if (DeviceRegistry.hasDevice(settings.deviceType)){
            if(DeviceRegistry.getDevice(settings.deviceType).getName().equals("AM")) {
                Log.d("ProtocolService","Setting up an AM device");
                interval = 60;
            }
        } else {
            // An unregistered device type is only logged. Setup still continues with the default
            // interval.
            Log.e("ProtocolService","Not a connectable device: " + String.valueOf(settings.deviceType));
        }

        Packet macPacket = new Packet((byte)48, mac);
        Command macCommand = new Command(macPacket, (byte)49);
        packetQueue.enqueueHigh(macCommand);

        //Units
        Packet config = new Packet((byte)54, SettingId.UNITS_ID);
        Command configCommand = new Command(config,(byte)55);
        packetQueue.enqueueHigh(configCommand);

        Packet value = new Packet((byte)52, 1);
        Command valueCommand = new Command(value,(byte)53);
        packetQueue.enqueueHigh(valueCommand);


        // Interval
        Packet config1 = new Packet((byte)54, SettingId.INTERVAL_ID);
        Command configCommand1 = new Command(config1,(byte)55);
        packetQueue.enqueueHigh(configCommand1);

        Packet value1 = new Packet((byte)52, interval);
        Command valueCommand1 = new Command(value1, (byte)53);
        packetQueue.enqueueHigh(valueCommand1);


        // AVERAGING
        Packet config2 = new Packet((byte) 54, SettingId.AVERAGING_ID);
        Command configCommand2 = new Command(config2, (byte) 55);
        packetQueue.enqueueHigh(configCommand2);

        // Averaging is sent the same value as interval.
        Packet value2 = new Packet((byte) 52, interval);
        Command valueCommand2 = new Command(value2, (byte)53);
        packetQueue.enqueueHigh(valueCommand2);


        // DISPLAY MODE
        Packet config3 = new Packet((byte)54, SettingId.DISPLAY_ID);
        Command configCommand3 = new Command(config3, (byte) 55);
        packetQueue.enqueueHigh(configCommand3);

        Packet value3 = new Packet((byte) 52, 0);
        Command valueCommand3 = new Command(value3, (byte)53);
        packetQueue.enqueueHigh(valueCommand3);


        // Alarm
        Packet config4 = new Packet((byte)54, SettingId.ALARM_ID);
        Command configCommand4 = new Command(config4, (byte)55);
        packetQueue.enqueueHigh(configCommand4);

        // Sent as the count from doseToAlarmCounts applied to cpsAlarmRate, not the raw rate.
        Packet value4 = new Packet((byte)52, alarmCount);
        Command valueCommand4 = new Command(value4, (byte)53);
        Log.d("ProtocolService", "Alarm Set To: " + value4.toString());
        packetQueue.enqueueHigh(valueCommand4);


        // THRESHOLD
        Packet asvConfig = new Packet((byte)54, SettingId.THRESHOLD_ID);
        Command configAsvCommand = new Command(asvConfig, (byte)55);
        packetQueue.enqueueHigh(configAsvCommand);

        // The threshold goes out as a float payload, unlike the long payloads of the other values.
        Packet asvSet = new Packet((byte)52, threshold);
        Command valueAsvCommand = new Command(asvSet, (byte)53);
        packetQueue.enqueueHigh(valueAsvCommand);


        // ENABLE
        Packet enableAlarm = new Packet((byte) 54, SettingId.ENABLE_ID);
        Command enableAlarmCommand = new Command(enableAlarm, (byte)55);
        packetQueue.enqueueHigh(enableAlarmCommand);

        Packet enableAlarmValue = new Packet((byte)52, 1);
        Command enableAlarmValueCommand = new Command(enableAlarmValue, (byte) 53);
        packetQueue.enqueueHigh(enableAlarmValueCommand);


        // SAVE AND GO TO SURVEY MODE
        Packet saveToEEPROM = new Packet((byte)60);
        Command commandEEPROM = new Command(saveToEEPROM, (byte)61);
        packetQueue.enqueueHigh(commandEEPROM);

        // The same mode 3 request as sendToSurvey, queued last so that it follows the save.
        Packet rebootWithSettings = new Packet((byte)8, 3L);
        Command commandReboot = new Command(rebootWithSettings, (byte)9);
        packetQueue.enqueueHigh(commandReboot);

        packetQueue.kick();
    }

    /**
     * Called from onSent, so each packet the queue releases reaches the Bluetooth service as raw
     * bytes under "msg".
     */
    private void sendToBluetooth(Packet pkt){
        Intent serviceIntent = new Intent("nu.obtalix.gammaGuard.bluetoothService");

        Bundle bundle = new Bundle();
        bundle.putSerializable(BluetoothService.commandExtraKey, BtCommand.SEND_DATA);
        bundle.putByteArray("msg", pkt.getData());

        serviceIntent.putExtras(bundle);
        startService(serviceIntent);
    }

    /**
     * The device confirms with a type 9 reply, and that reply's payload then sets appMode through
     * setAppMode.
     */
    private void sendToSurvey(){
        Log.d("ProtocolService","Sending to survey");
        Packet p = new Packet((byte)8, 3L);
        Command c = new Command(p, (byte)9);
        packetQueue.enqueueHigh(c);
        packetQueue.kick();
    }

    /**
     * Every reply except a ping falls through to handleResponse after the switch, including
     * unhandled types, so the queue sees each one.
     */
    private void handlePacket(Packet pkt){
        byte type = pkt.getType();
        String message = "Received: " + pkt.toString();

        // Ping requests are answered directly and not passed to the queue
        if(type == 12){
            replyToPing(pkt);
            return;
        }

        switch (type){
            case 15:
                logMessage(message + " Bluetooth turned off");
                break;
            case 9:
                // Payload is the mode the device has started, and it becomes the app mode.
                logMessage(message + " Mode " + String.valueOf(pkt.getPayloadAsLong()) + " started!");

                setAppMode((int) pkt.getPayloadAsLong());

                break;
            case 49:
                logMessage(message + " MAC set");
                break;
            case 55:
                logMessage(message + " Setting ID set");
                break;
            case 53:
                logMessage(message + " Setting value set");
                break;
            case 61:
                logMessage(message + " EEPROM Settings saved");
                break;
            case 63:
                logMessage(message + " Dose reset");
                sendDoseReset();
                break;
            case 12:
                logMessage(message + " Got a PING request");
                replyToPing(pkt);
                break;
            case 107:
                logMessage(message + " Counts: " + String.valueOf(pkt.getPayloadAsLong()));
                sendCounts(pkt.getPayloadAsLong());
                break;
            case 81:
                logMessage(message + " Battery level: " + String.valueOf(pkt.getPayloadAsLong()));
                updateBatteryLevel(pkt.getPayloadAsLong());
                break;
            case 17:
                logMessage(message + " Version: " + pkt.getPayloadAsString());
                appState.deviceVersion = pkt.getPayloadAsString();
                break;
            case 117:
                logMessage(message + " Alarm acknowledged");
                break;
            // Stored for the check-in relay in onQueueEmpty.
            case 75:
                logMessage(message + " Alarm time window");
                alarmWindow = pkt.getPayloadAsLong();
                break;
            case 73:
                logMessage(message + " Detector is in Mode: " + String.valueOf(pkt.getPayloadAsLong()));
                handleDrdMode((int) pkt.getPayloadAsLong());
                break;
            case 5:
                logMessage(message + " Device Type: " + DeviceRegistry.getDeviceName(pkt.getPayloadAsLong()));
                // Stored as a setting; setupDevice looks the device type up in DeviceRegistry
                // through settings.deviceType.
                settings.setInt(SettingKey.DEVICE_TYPE.getKey(), (int) pkt.getPayloadAsLong());
                break;
            default:
                logMessage("Received unhandled packet: " + pkt.toString());
                break;
        }

        packetQueue.handleResponse(pkt);
    }

    /**
     * Requests mode 0. Its confirmation only logs, since setAppMode changes nothing for 0.
     */
    private void shutdownDrd(){
        Log.d("ProtocolService","Shutting down DRD");
        Packet p = new Packet((byte)8, 0L);
        Command c = new Command(p, (byte)9);
        packetQueue.enqueueHigh(c);
        packetQueue.kick();
    }

    private void replyToPing(Packet pkt){
        // Reuses and changes the received packet: type 12 becomes 13 with the same payload. It is
        // sent straight to the Bluetooth service, bypassing the queue.
        pkt.setType((byte) 13);

        Intent serviceIntent = new Intent("nu.obtalix.gammaGuard.bluetoothService");

        Bundle bundle = new Bundle();
        bundle.putSerializable(BluetoothService.commandExtraKey, BtCommand.SEND_DATA);
        bundle.putByteArray("msg", pkt.getData());

        serviceIntent.putExtras(bundle);
        startService(serviceIntent);
    }

    /**
     * Both commands go on the high queue, so the type 14 command follows the mode 9 request.
     */
    private void sendToLowPower(){
        Log.d("ProtocolService","Sending to low power");
        Packet p = new Packet((byte)8, 9L);
        Command c = new Command(p, (byte)9);
        packetQueue.enqueueHigh(c);

        Packet rebootWhenFinished = new Packet((byte)14);
        Command command = new Command(rebootWhenFinished, (byte)15);
        packetQueue.enqueueHigh(command);

        packetQueue.kick();
    }

    private void doCheckIn(){
        Log.d("ProtocolService","Doing check in logic");
        // Set before queuing, so the 107 reply is stored in baseCounts rather than broadcast; the
        // 75 reply fills alarmWindow.
        checkingIn = true;
        // Request the counts, the alarm time window and the alarm acknowledgement
        Packet pkt = new Packet((byte)106);
        Command cmd = new Command(pkt, (byte)107);
        packetQueue.enqueueHigh(cmd);

        pkt = new Packet((byte) 74);
        cmd = new Command(pkt, (byte) 75);
        packetQueue.enqueueHigh(cmd);

        pkt = new Packet((byte) 116);
        cmd = new Command(pkt, (byte) 117);
        packetQueue.enqueueHigh(cmd);

        packetQueue.kick();
    }

    /**
     * Called when a packet gets no response. It clears linkConnected and tells the Bluetooth service to
     * listen.
     */
    private void stopListening(){
        appState.linkConnected = false;

        Intent serviceIntent = new Intent("nu.obtalix.gammaGuard.bluetoothService");

        Bundle bundle = new Bundle();
        bundle.putSerializable(BluetoothService.commandExtraKey, BtCommand.LISTEN);

        serviceIntent.putExtras(bundle);
        startService(serviceIntent);
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate()
    {
        // Promotes the service to the foreground with notification id 4 before any other setup.
        startForeground(4, CommonUtils.buildNotification(this, ""));
        logMessage("Protocol service started!");

        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("BLUETOOTH_SERVICE_CONNECTION_CHANGED_gammaGuard");
        theFilter.addAction("BLUETOOTH_SERVICE_DATASTREAM_READY_gammaGuard");
        // Only these two Bluetooth-service actions reach ConnectionReceiver.
        registerReceiver(connectionReceiver, theFilter);

        packetQueue = new CommandQueueThread();
        // The listener is set before start, so callbacks from the queue reach this service from
        // its first run.
        packetQueue.setListener(this);
        packetQueue.start();

        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        DebugLogger.logTerminated("Protocol Service");

        // Failures to unregister are ignored, and the field is cleared only when unregistering
        // succeeds.
        if(connectionReceiver != null)
        {
            try
            {
                unregisterReceiver(connectionReceiver);
                connectionReceiver = null;
            }
            catch(Exception e)
            {
            }
        }

        if(packetQueue != null)
            packetQueue.stopQueue();


        logMessage("Protocol service closed");

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent, such as a sticky restart, or missing extras do nothing. The command is
        // read under BluetoothService's key and cast to ServiceCommand.
        ServiceCommand cmd;

        if(intent != null)
        {
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                cmd = (ServiceCommand) extras.getSerializable(BluetoothService.commandExtraKey);
                if (cmd == null)
                {
                    Log.d("ProtocolService", "Command is NULL");
                    return Service.START_STICKY;
                }

                double alarmValue;

                switch (cmd)
                {
                    case SEND_PACKET:
                        Command command = (Command) extras.getSerializable("msg");
                        // Type 8 packets are not forwarded. handleTransitionPacket reads their
                        // payload and queues its own mode command.
                        if(command.getPacket().getType() == 8){
                            Log.d("ProtocolService","A mode transition has been requested");
                            handleTransitionPacket(command);
                        } else {
                            Log.d("ProtocolService", "sendDataToQueue called");
                            enqueuePacket(command);
                        }
                        break;

                    case DEBUG:
                        sendDebugQueue();
                        break;

                    case HANDLE_PACKET:
                        handlePacket((Packet) extras.getSerializable("pkt"));
                        break;
                    case CHANGE_ALARM_LEVEL:
                        alarmValue = extras.getDouble(AlarmExtraKey.ALARM_RATE.name());
                        setAlarmLevel(alarmValue);
                        break;

                    case CHECKIN_COMPLETED:
                        // Clearing the flag and kicking lets queued commands continue, and later
                        // counts are broadcast again.
                        checkingIn = false;
                        packetQueue.kick();
                        break;

                    case CLEAR_ACCUMULATED_DOSE:
                        clearAccumulatedDose();
                        break;

                    case FORCE_RESTART:

                        /* Not Used */

                        break;

                    default:
                        Log.d("ProtocolService", "Unknown command " + cmd.name());
                        break;
                }
            }
        }

        return Service.START_STICKY; // run until explicitly stopped.
    }

    /**
     * Queued low; the 63 acknowledgement runs sendDoseReset.
     */
    private void clearAccumulatedDose(){
        Packet p = new Packet((byte)62);
        Command c = new Command(p,(byte)63);
        packetQueue.enqueueLow(c);
        packetQueue.kick();
    }

    @Override
    public void onQueueEmpty() {
        // Acts only during a check-in. The flag is cleared before relaying, so a later empty queue
        // does not send the data again.
        if(checkingIn){
            checkingIn = false;
            logMessage("Relaying checkin data to timer service");
            sendCheckinData(baseCounts, alarmWindow);
        }
    }

    @Override
    public void onSent(Packet pkt) {
        sendToBluetooth(pkt);
    }

    @Override
    public void onFailed(Packet pkt) {
        Log.d("ProtocolService", "No response from packet: " + pkt.toString());
        // Any packet that times out marks the link down and puts the Bluetooth service back into
        // listening.
        stopListening();
    }

    @Override
    public void onUnsupported(Packet pkt) {
        // Only logged, with no change to link state.
        Log.d("ProtocolService", "Unsupported packet: " + pkt.toString());
    }

    private void broadcastBatteryVoltage(){
        // The broadcast has no extras; the new level is in appState.batteryLevel, where
        // updateBatteryLevel stored it.
        Intent intent = new Intent();
        intent.setAction("PROTOCOL_SERVICE_UPDATE_BATTERY_VOLTAGE_gammaGuard");
        sendBroadcast(intent);
    }

    private void broadcastModeChanged(){
        Intent intent = new Intent();
        intent.setAction("PROTOCOL_SERVICE_MODE_CHANGED_gammaGuard");
        sendBroadcast(intent);
        Log.d("ProtocolService","Updating UI mode to: " + String.valueOf(appState.appMode));
    }

    /**
     * Sent only when the app enters low power, after the UI broadcast.
     */
    private void notifyTimerLowPower(){
        Intent serviceIntent = new Intent("nu.obtalix.gammaGuard.timerService");

        Bundle bundle = new Bundle();
        bundle.putSerializable(TimerService.commandKey, TimerCommand.BACK_IN_LOW_POWER);

        serviceIntent.putExtras(bundle);
        startService(serviceIntent);
    }
}
