/*
 * Runs a detector connection on a background thread as a numbered state machine kept in
 * activity.connectionState, with activity fields as the state shared with the UI runnables. Each
 * stage sends a connect, discovery, characteristic read or console command and then polls in 10 ms
 * sleeps until the state or consoleWaiting changes or a timeout passes; the next stage acts only
 * if the state still has the value it expects. A normal connection reads the firmware revision,
 * the basic code version, memory and a chain of detector settings into appState. It then ends in
 * state 50 (start data collection), 75 (clear the program and disconnect for an update) or 100
 * (retry by starting a new ConnectTask, or give up). When appState.updateStep is nonzero, the
 * query chain is skipped and the firmware update screen is launched once services are found.
 */
package nu.obtalix.gammaguard;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import nu.obtalix.bluetoothLE.BluetoothLeService;
import nu.obtalix.ct007.utilities.DetectorRegistry;
import nu.obtalix.gammaGuard.R;

// Runs the connection sequence for a Bluetooth detector on a background thread.
class ConnectTask implements Runnable {

    /**
     * Holds only the activity; all progress is kept in the activity's fields, so a retry that
     * builds a new ConnectTask picks up retryCount and appState where this one left them.
     */
    ConnectTask(MainActivity activity){
        this.activity = activity;
    }

    /**
     * Package-visible so the runnables handed this task can reach the activity and its fields from
     * the UI thread.
     */
    final MainActivity activity;

    @Override
    public void run() {
        // Each step polls for the previous step's result, so the steps run strictly in order.


        Log.d("MainActivity", "Test: Running ConnectTask");

        // UI work is posted with runOnUiThread because run() executes off the UI thread; this
        // dialog is shown before any Bluetooth call is made.
        activity.runOnUiThread(new ConnectionDialogRunnable(this));

        Log.d("MainActivity", "Test: ConnectTask - Starting connection");
        // connectionState is reset to 0 first, so the wait below ends only on a result from this
        // attempt. updateMode starts false and is read again before the stop commands are sent and
        // before the firmware comparison, so whatever sets it during the connection changes what
        // is sent.
        activity.connectionState = 0;
        activity.updateMode = false;
        activity.BluetoothLeConnect(activity.pendingAddress);

        // Waits up to 3000 × 10 ms, about 30 s, for connectionState to reach at least 1. Only a
        // value of exactly 2 counts as connected. A 1, or a 0 left by the timeout, takes the
        // failure branch. A value above 2 takes neither branch and is left for the later stages.
        int count = 0;
        while (activity.connectionState < 1 && count < 3000){
            count++;
            try {
                Thread.sleep(10);
            } catch (Exception ex){

            }
        }

        // On success the address is added to the stored detectors, unless detectorStored reports
        // it is already there, so a reconnect does not store it twice.
        if (activity.connectionState == 2) {

            Log.d("MainActivity", "Test: ConnectTask - Connection success");

            //Store the detector to our list of connected detectors.
            if (activity.detectorStored(activity.pendingAddress) == false) {
                activity.storeDetector(activity.pendingAddress);
            }

            activity.runOnUiThread(new DiscoveringServicesMessageRunnable(this));

            // When services are already known for the address, discovery is skipped and the state
            // jumps straight to 4. Otherwise the state is set to 3 and discovery starts, and the
            // wait below runs until something moves the state to 4.
            if (MainActivity.bleManager.leService.getServiceCount(activity.pendingAddress) == 0) {
                // The state is set to 3 before discoverServices is called, so a fast result that
                // raises the state to 4 is not overwritten afterwards.
                activity.connectionState = 3;
                activity.discoverServices(activity.pendingAddress);
            } else {
                activity.connectionState = 4;
            }
        } else {
            // Only states below 2 count as a failed connection here; a higher state reached in the
            // meantime is left alone.
            if (activity.connectionState < 2) {

                Log.d("MainActivity", "Test: ConnectTask - Connection failed");
                // The slot flag for the failed address is cleared: device1Address clears measuring
                // and device2Address clears logging. An address that matches neither slot changes
                // neither flag.
                activity.connecting = false;


                if (activity.pendingAddress.equals(activity.device1Address)) {
                    activity.appState.measuring = false;
                } else {
                    if (activity.pendingAddress.equals(activity.device2Address)) {
                        activity.appState.logging = false;
                    }
                }

                // State 100 is the failure mark that every later stage lets pass and that the
                // retry block at the end acts on.
                activity.connectionState = 100;
            }

        }

        // Waits up to 1500 × 10 ms, about 15 s, for service discovery to reach 4. The wait is
        // skipped when the state is already 4 or more, which includes the failure value 100.
        if (activity.connectionState < 4) {
            count = 0;
            while (activity.connectionState < 4 && count < 1500){
                count++;
                try {
                    Thread.sleep(10);
                } catch (Exception ex){

                }
            }
        }

        // A normal connection first clears every detector field in appState, so a query that fails
        // or times out leaves a blank or -1 value instead of one from an earlier detector. The
        // queries below refill the fields one at a time.
        if (activity.appState.updateStep == 0) {
            activity.appState.deviceName = "";
            activity.appState.deviceId = "";
            activity.appState.selectedDevice = -1;
            activity.appState.basicVersion = "";
            activity.appState.conversionFactor = 0;
            activity.appState.deadTime = 0;
            activity.appState.detectorUnits = 0;
            activity.appState.detectorScreens = "";
            activity.appState.buzzerOn = false;
            activity.appState.tonesOn = false;
            activity.appState.detectorAlarm = -1;

            if (activity.connectionState == 4) {

                Log.d("MainActivity", "Test: ConnectTask - Service discovery success");


                // When the address being connected is the device2 slot, data collection for the
                // device1 address is switched off with enableDataCollection(false, …) before comm
                // is enabled for the new address.
                if (activity.pendingAddress.equals(activity.device2Address)) {
                    activity.enableDataCollection(false, activity.device1Address);
                }

                // Comm is enabled before any console command goes out, because every sendConsole
                // below targets this address.
                activity.enableComm(true, activity.pendingAddress);

                activity.runOnUiThread(new CheckingUpdateMessageRunnable(this));

                // A one-second pause separates enableComm from the first console commands, and a
                // second one follows the stop commands before the firmware read.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                //Stop the detector timers unless in update mode.
                if (activity.updateMode == false) {

                    Log.d("MainActivity", "Test: Stopping detector timers");

                    // The three timers are stopped and the buzzer is turned off before the
                    // settings are queried. Update mode skips this step and leaves the detector as
                    // it is.
                    activity.sendConsole("TIMER 0 STOP", activity.pendingAddress);
                    activity.sendConsole("TIMER 1 STOP", activity.pendingAddress);
                    activity.sendConsole("TIMER 2 STOP", activity.pendingAddress);
                    activity.sendConsole("BUZZER OFF", activity.pendingAddress);


                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                //Send the buzzer off command once more after the delay.

                if (activity.updateMode == false) {
                    activity.sendConsole("BUZZER OFF", activity.pendingAddress);
                }

                // The firmware read needs the static firmwareCharacteristic1. When it is null, the
                // connection is marked failed, and the flow goes to a retry rather than carrying
                // on without a revision.
                if (BluetoothLeService.firmwareCharacteristic1 != null) {

                    Log.d("MainActivity", "Test: Attempt to read firmware revision");


                    // incompatible, the state and firmwareRevision are reset before the read is
                    // issued. The wait below then ends only when the reply moves the state to 6.
                    activity.incompatible = false;
                    activity.connectionState = 5;
                    activity.firmwareRevision = "";

                    // waitWhileBusy is called before readCharacteristic so that the read is not
                    // issued while the service is still busy.
                    MainActivity.bleManager.leService.waitWhileBusy(500);

                    // The characteristic is picked by slot. If pendingAddress matches neither
                    // slot, no read is issued, the state stays 5 and the wait times out into the
                    // failure branch.
                    if (activity.pendingAddress.equals(activity.device1Address)) {
                        MainActivity.bleManager.leService.readCharacteristic(BluetoothLeService.firmwareCharacteristic1, activity.pendingAddress);
                    } else {
                        if (activity.pendingAddress.equals(activity.device2Address)) {
                            MainActivity.bleManager.leService.readCharacteristic(BluetoothLeService.firmwareCharacteristic2, activity.pendingAddress);
                        }
                    }
                } else {

                    Log.d("MainActivity", "Test: ConnectTask - FW revision check failed");
                    activity.connectionState = 100;
                }
            } else {
                // Only a state below 4 is turned into a failure here; 100 is already failed, and 4
                // or more means discovery finished.
                if (activity.connectionState < 4) {

                    Log.d("MainActivity", "Test: ConnectTask - Service discovery failed");
                    activity.connectionState = 100;
                }

            }

            // Waits up to 500 × 10 ms, about 5 s, for the firmware revision reply to move the
            // state to 6. The same 500 × 10 ms limit is used by each wait that follows.
            count = 0;
            while (activity.connectionState < 6 && count < 500){
                count++;
                try {
                    Thread.sleep(10);
                } catch (Exception ex){

                }
            }


            if (activity.connectionState == 6) {

                Log.d("MainActivity", "Test: ConnectTask - Retrieved firmware revision");


                Boolean updateFirmware = false;
                String updateFW = "";
                String currentFwStr = "";

                // firmwareRevision is expected to hold seven leading characters before the revision
                // digits; only the remainder is parsed.
                currentFwStr = activity.firmwareRevision.substring(7);

                // Only the first line of Botspine.version is read, and it is taken as the target
                // revision. A read error is only logged and leaves updateFW as the empty string.
                try {

                    Log.d("MainActivity", "Test: Opening file Botspine.version");

                    BufferedReader in = new BufferedReader(new InputStreamReader(activity.getAssets().open("Botspine.version")));
                    updateFW = in.readLine();
                    in.close();
                } catch (IOException e) {

                    Log.d("MainActivity", "Failed to read file");

                }

                Log.d("MainActivity", "Test: Update revision: " + updateFW);
                Log.d("MainActivity", "Test: Current revision: " + currentFwStr);


                try {
                    // A missing or empty Botspine.version leaves updateFW empty or null, and
                    // either makes the parse throw. The catch then skips the update-mode jump, the
                    // pendingUpdate handling and the forceDefaults setting, and no firmware update
                    // is made.
                    Long updateFWVal = Long.parseLong(updateFW.trim());
                    // Both revisions are parsed as Long, so long digit strings compare
                    // numerically. For example, a current revision of 100 against a target of 120
                    // sets updateFirmware. A current revision of 130 sets incompatible. Equal
                    // values set neither.
                    Long currentFWVal = Long.parseLong(currentFwStr.trim());

                    Log.d("MainActivity", "Test: Current FW val: " + currentFWVal + " Update FW val: " + updateFWVal);


                    if (currentFWVal < updateFWVal) {
                        updateFirmware = true;
                    } else {
                        if (currentFWVal > updateFWVal) {
                            activity.incompatible = true;
                        }
                    }

                    //In update mode, skip data collection by jumping ahead to the detector name step.
                    if (currentFWVal == 0 || activity.updateMode == true) {

                        Log.d("MainActivity", "Test: In updating mode. Skipping data collection.");

                        // Jumping straight to 31 with consoleWaiting already false skips every
                        // query from 7 to 30 and lets the name step pass without a LIST reply.
                        // With consoleBuffer empty, no quoted name is found, and that step then
                        // moves on to 75, so this path leads to the update step. Neither PRINT V
                        // nor the version query is sent either, since both require state 6.
                        activity.connectionState = 31;
                        activity.consoleBuffer = "";
                        activity.consoleWaiting = false;
                    }

                    // pendingUpdate forces a firmware update whatever the comparison found, and it
                    // is cleared so that it applies to one connection only. It is checked only
                    // when both revisions parsed.
                    if (activity.pendingUpdate) {
                        updateFirmware = true;
                        activity.pendingUpdate = false;
                    }

                    //Older firmware: force detector settings to defaults.
                    if (currentFWVal < 20160927150143l) {
                        // This firmware check sets forceDefaults both ways, whereas the later
                        // basic-version check can only set it to true.
                        Log.d("MainActivity", "Test: Forcing detector settings to defaults.");
                        activity.appState.forceDefaults = true;
                    } else {
                        activity.appState.forceDefaults = false;
                    }
                } catch (Exception ex) {
                    Log.d("MainActivity", "Test: Firmware comparison failed - " + ex.getMessage());
                    updateFirmware = false;
                }

                Log.d("MainActivity", "Test: Update firmware " + updateFirmware);
                Log.d("MainActivity", "Test: Incompatible firmware " + activity.incompatible);


                // A firmware update still runs the whole settings chain from the conversion factor
                // onward, so the detector's settings are in appState before state 75 clears the
                // program. basicOnlyUpdate false is what later makes state 75 send REBOOT UP.
                if (updateFirmware == true) {
                    String updateVersion = "";
                    activity.basicOnlyUpdate = false;

                    Log.d("MainActivity", "Test: FW update start");

                    activity.runOnUiThread(new StartingUpdateMessageRunnable(this));

                    try {

                        Log.d("MainActivity", "Test: Opening file CT007.version");

                        BufferedReader in = new BufferedReader(new InputStreamReader(activity.getAssets().open("CT007.version")));
                        updateVersion = in.readLine();
                        in.close();

                        // basicVersion takes the first line of CT007.version, the same line the
                        // basic-version comparison below reads.
                        activity.appState.basicVersion = updateVersion;

                        Log.d("MainActivity", "Test: Basic update version read: " + updateVersion);


                    } catch (IOException e) {

                        Log.d("MainActivity", "Test: Failed to read file");


                    }


                    // The state is checked again because the update-mode jump may already have
                    // moved it to 31. In that case PRINT V is not sent.
                    if (activity.connectionState == 6) {

                        Log.d("MainActivity", "Test: Print conversion factor");

                        activity.connectionState = 9;
                        activity.consoleBuffer = "";
                        activity.consoleWaiting = true;
                        activity.appState.conversionFactor = 0;
                        activity.sendConsole("PRINT V", activity.pendingAddress);
                    }
                } else {
                    // No firmware update is needed, so the basic code version is queried instead.
                    // The reply is expected as two numbers joined by a dot and is compared with
                    // CT007.version below.
                    if (activity.connectionState == 6) {

                        Log.d("MainActivity", "Test: Checking basic code version");


                        activity.connectionState = 7;
                        activity.consoleBuffer = "";
                        activity.consoleWaiting = true;
                        activity.sendConsole("PRINT T(31),\".\",T(32)", activity.pendingAddress);
                    }
                }
            } else {
                if (activity.connectionState < 6) {

                    Log.d("MainActivity", "Test: ConnectTask - Reading firmware revision failed");
                    activity.connectionState = 100;
                }
            }

            count = 0;
            // Each reply wait also stops when consoleWaiting is false. With the update-mode jump,
            // the state is 31 and consoleWaiting is false, so this wait and the later ones return
            // at once.
            while (activity.connectionState < 8 && activity.consoleWaiting && count < 500) {
                count++;
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {

                }
            }

            // A stage runs only if the state is exactly its own value and the reply has arrived.
            // Any other state, whether 31, 100 or 9, passes through to its own handler.
            if ((activity.connectionState == 7) && (activity.consoleWaiting == false)) {

                Log.d("MainActivity", "Test: ConnectTask - Retrieved basic code version");


                String updateVersion = "";
                String replyStr = activity.consoleBuffer;

                try {

                    Log.d("MainActivity", "Test: Opening file CT007.version");

                    BufferedReader in = new BufferedReader(new InputStreamReader(activity.getAssets().open("CT007.version")));
                    updateVersion = in.readLine();
                    in.close();

                    activity.appState.basicVersion = updateVersion;

                    Log.d("MainActivity", "Test: Basic update version read: " + updateVersion);


                } catch (IOException e) {

                    Log.d("MainActivity", "Test: Failed to read file");


                }

                // updateBasic starts true, and the catch below leaves it unchanged, so any parse
                // failure in either version string leads to a basic-only update.
                boolean updateBasic = true;
                int updateVal = 0;
                int currentVal = 0;

                try {

                    int pos = updateVersion.indexOf(".");
                    int len = updateVersion.length();

                    // A version "a.b" is packed as (a << 8) + b, so the minor part may range from
                    // 0 to 255 without overlapping the major part. For example, "1.5" gives 256 +
                    // 5 = 261.
                    updateVal = (Integer.parseInt(updateVersion.substring(0, pos)) << 8) + Integer.parseInt(updateVersion.substring(pos + 1, len));


                    int pos2 = replyStr.indexOf(".");
                    // The reply is cut at the first line separator. For example, "1.4" followed by
                    // a newline gives 256 + 4 = 260, which is below 261, so the basic code is
                    // updated. A reply with no dot or no line separator makes a substring call
                    // throw.
                    int len2 = replyStr.indexOf(System.getProperty("line.separator"));

                    int currentVer = Integer.parseInt(replyStr.substring(0, pos2));
                    int currentRev = Integer.parseInt(replyStr.substring(pos2 + 1, len2));

                    currentVal = (currentVer << 8) + currentRev;

                    // An equal version needs no update. A detector version above the app's marks
                    // incompatible and suppresses the update. Only a lower version asks for one.
                    if (currentVal == updateVal) {
                        updateBasic = false;
                    } else {
                        if (currentVal > updateVal) {
                            activity.incompatible = true;
                            updateBasic = false;
                        } else {
                            updateBasic = true;
                        }
                    }

                    //Older basic code: force detector settings to defaults.
                    if (currentVal < 29) {
                        // For example, a reply of "0.28" packs to 28 and forces defaults, while
                        // "1.0" packs to 256 and does not.
                        Log.d("MainActivity", "Test: Forcing detector settings to defaults.");
                        activity.appState.forceDefaults = true;
                    }
                } catch (Exception ex) {
                }

                Log.d("MainActivity", "Test: Basic current version " + currentVal + " Basic update version " + updateVal + " Updating basic " + updateBasic + " Incompatible version " + activity.incompatible);

                //Reprogram the basic code when the detector has the default name or no name
                //and its address differs from the stored one.
                if (activity.selectedDevice.getName() != null) {
                    // This check runs after the version comparison and can turn an update back on.
                    // Storing the address in programmedAddress means the next connection to the
                    // same detector, still carrying the same name, does not force reprogramming
                    // again.
                    if (activity.selectedDevice.getName().equals("Test") && !activity.selectedDevice.getAddress().equals(activity.appState.programmedAddress)) {
                        Log.d("MainActivity", "Test: Default programmed detector, reprogramming basic");
                        activity.appState.programmedAddress = activity.selectedDevice.getAddress();
                        updateBasic = true;
                    }
                } else {
                    if (!activity.selectedDevice.getAddress().equals(activity.appState.programmedAddress)) {
                        Log.d("MainActivity", "Test: Invalid name programmed detector, reprogramming basic");
                        activity.appState.programmedAddress = activity.selectedDevice.getAddress();
                        updateBasic = true;
                    }
                }


                // A basic-only update still reads every setting, starting with PRINT V, before
                // state 75 is reached.
                if (updateBasic == true) {
                    activity.basicOnlyUpdate = true;

                    Log.d("MainActivity", "Test: Basic only update start");

                    activity.runOnUiThread(new StartingUpdateMessageOneRunnable(this));

                    Log.d("MainActivity", "Test: Print conversion factor");


                    activity.connectionState = 9;
                    activity.consoleBuffer = "";
                    activity.consoleWaiting = true;
                    activity.appState.conversionFactor = 0;
                    activity.sendConsole("PRINT V", activity.pendingAddress);
                } else {

                    Log.d("MainActivity", "Test: Checking remaining memory");


                    // With no basic update needed, free memory is queried next, since a low value
                    // still triggers a basic-only update.
                    activity.connectionState = 8;
                    activity.consoleBuffer = "";
                    activity.consoleWaiting = true;
                    activity.sendConsole("MEM", activity.pendingAddress);
                }
            } else {
                // A query that timed out, still at 7 with consoleWaiting true, becomes a failure.
                // The same pattern closes each query stage below.
                if ((activity.connectionState == 7) && (activity.consoleWaiting == true)) {

                    activity.connectionState = 100;
                }
            }

            count = 0;
            while (activity.connectionState < 9 && activity.consoleWaiting && count < 500) {
                count++;
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {

                }
            }

            if ((activity.connectionState == 8) && (activity.consoleWaiting == false)) {

                Log.d("MainActivity", "Test: ConnectTask - Retrieved remaining memory");

                String replyStr = activity.consoleBuffer;

                Log.d("MainActivity", "Test: Memory reply: " + replyStr);


                int memoryVal = 0;
                boolean updateBasic = true;

                try {
                    // The number before the first space is the memory value. For example, a reply
                    // beginning "150 " gives 150, which is below 200, so the basic code is
                    // updated. A reply with no space, or a non-numeric start, also updates.
                    memoryVal = Integer.parseInt(replyStr.substring(0, replyStr.indexOf(" ")));

                    if (memoryVal < 200) {
                        updateBasic = true;
                    } else {
                        updateBasic = false;
                    }

                } catch (Exception ex) {
                    updateBasic = true;
                }

                // An incompatible detector is never reprogrammed because of low memory; this
                // overrides both the threshold and the parse-failure default.
                if (activity.incompatible == true) {
                    updateBasic = false;
                }

                Log.d("MainActivity", "Test: Remaining memory: " + memoryVal + " Updating basic " + updateBasic);


                if (updateBasic == true) {
                    activity.basicOnlyUpdate = true;

                    Log.d("MainActivity", "Test: Basic only update start");

                    activity.runOnUiThread(new StartingUpdateMessageTwoRunnable(this));

                    Log.d("MainActivity", "Test: Print conversion factor");


                    activity.connectionState = 9;
                    activity.consoleBuffer = "";
                    activity.consoleWaiting = true;
                    activity.appState.conversionFactor = 0;
                    activity.sendConsole("PRINT V", activity.pendingAddress);
                } else {
                    // State 50 skips the settings chain and the update, and goes straight to the
                    // data-collection block after this branch.
                    activity.connectionState = 50;
                }
            } else {
                if ((activity.connectionState == 8) && (activity.consoleWaiting == true)) {

                    activity.connectionState = 100;
                }
            }

            count = 0;
            while (activity.connectionState < 10 && activity.consoleWaiting && count < 500) {
                count++;
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {

                }
            }

            if ((activity.connectionState == 9) && (activity.consoleWaiting == false)) {

                Log.d("MainActivity", "Test: ConnectTask - Retrieved conversion factor");

                String replyStr = activity.consoleBuffer;
                int updateVal = 0;

                try {
                    // Each settings reply is the integer before the first line separator. For
                    // example, "1234" followed by a newline gives 1234. Anything unparseable
                    // stores 0, the same value the field was cleared to.
                    updateVal = Integer.parseInt(replyStr.substring(0, replyStr.indexOf(System.getProperty("line.separator"))));
                } catch (Exception ex) {
                    updateVal = 0;
                }

                Log.d("MainActivity", "Test: Update conversion factor: " + updateVal);

                // The field is written before the next query is sent, so state 10 only begins once
                // the conversion factor is in appState.
                activity.appState.conversionFactor = updateVal;

                Log.d("MainActivity", "Test: Print dead time");

                activity.connectionState = 10;
                activity.consoleBuffer = "";
                activity.consoleWaiting = true;
                activity.appState.deadTime = 0;

                activity.sendConsole("PRINT W", activity.pendingAddress);
            } else {
                if ((activity.connectionState == 9) && (activity.consoleWaiting == true)) {

                    activity.connectionState = 100;
                }
            }


            count = 0;
            while (activity.connectionState < 11 && activity.consoleWaiting && count < 500) {
                count++;
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {

                }
            }

            if ((activity.connectionState == 10) && (activity.consoleWaiting == false)) {

                Log.d("MainActivity", "Test: ConnectTask - Retrieved dead time");

                String replyStr = activity.consoleBuffer;
                int updateVal = 0;

                try {
                    updateVal = Integer.parseInt(replyStr.substring(0, replyStr.indexOf(System.getProperty("line.separator"))));
                } catch (Exception ex) {
                    updateVal = 0;
                }

                Log.d("MainActivity", "Test: Update dead time: " + updateVal);

                // The dead time is stored, and then the units query goes out under state 11.
                activity.appState.deadTime = updateVal;

                Log.d("MainActivity", "Test: Print detector units");

                activity.connectionState = 11;
                activity.consoleBuffer = "";
                activity.consoleWaiting = true;
                activity.appState.detectorUnits = 0;

                activity.sendConsole("PRINT T(36)", activity.pendingAddress);
            } else {
                if ((activity.connectionState == 10) && (activity.consoleWaiting == true)) {

                    activity.connectionState = 100;
                }
            }

            count = 0;
            while (activity.connectionState < 12 && activity.consoleWaiting && count < 500) {
                count++;
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {

                }
            }

            if ((activity.connectionState == 11) && (activity.consoleWaiting == false)) {

                Log.d("MainActivity", "Test: ConnectTask - Retrieved detector units");

                String replyStr = activity.consoleBuffer;
                int updateVal = 0;

                try {
                    updateVal = Integer.parseInt(replyStr.substring(0, replyStr.indexOf(System.getProperty("line.separator"))));
                } catch (Exception ex) {
                    updateVal = 0;
                }

                Log.d("MainActivity", "Test: Update detector units: " + updateVal);

                // The units value falls back to 0, like the conversion factor and dead time, when
                // the reply does not parse.
                activity.appState.detectorUnits = updateVal;

                Log.d("MainActivity", "Test: Print detector screens");

                activity.connectionState = 12;
                activity.consoleBuffer = "";
                activity.consoleWaiting = true;
                activity.appState.detectorScreens = "";

                activity.sendConsole("PRINT X(1),X(2),X(3),X(4)", activity.pendingAddress);
            } else {
                if ((activity.connectionState == 11) && (activity.consoleWaiting == true)) {

                    activity.connectionState = 100;
                }
            }

            count = 0;
            while (activity.connectionState < 13 && activity.consoleWaiting && count < 500) {
                count++;
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {

                }
            }

            if ((activity.connectionState == 12) && (activity.consoleWaiting == false)) {

                Log.d("MainActivity", "Test: ConnectTask - Retrieved detector screens");


                String replyStr = activity.consoleBuffer;
                String updateVal = "";

                try {
                    // The first four characters of the whole buffer are read as single digits
                    // rather than a line. For example, "1011" gives "1,0,1,1,". If a character is
                    // not a digit, parsing stops there and the flags built so far are kept: "1 0 1
                    // 1" gives only "1,".
                    if (Integer.parseInt(activity.consoleBuffer.substring(0, 1)) == 1) {
                        updateVal += "1,";
                    } else {
                        updateVal += "0,";
                    }

                    if (Integer.parseInt(activity.consoleBuffer.substring(1, 2)) == 1) {
                        updateVal += "1,";
                    } else {
                        updateVal += "0,";
                    }

                    if (Integer.parseInt(activity.consoleBuffer.substring(2, 3)) == 1) {
                        updateVal += "1,";
                    } else {
                        updateVal += "0,";
                    }

                    if (Integer.parseInt(activity.consoleBuffer.substring(3, 4)) == 1) {
                        updateVal += "1,";
                    } else {
                        updateVal += "0,";
                    }

                } catch (Exception ex) {
                }

                Log.d("MainActivity", "Test: Update detector screens: " + updateVal);

                activity.appState.detectorScreens = updateVal;

                Log.d("MainActivity", "Test: Print buzzer value");


                activity.connectionState = 13;
                activity.consoleBuffer = "";
                activity.consoleWaiting = true;
                activity.appState.buzzerOn = false;

                activity.sendConsole("PRINT T(12)", activity.pendingAddress);
            } else {
                if ((activity.connectionState == 12) && (activity.consoleWaiting == true)) {

                    activity.connectionState = 100;
                }
            }

            count = 0;
            while (activity.connectionState < 14 && activity.consoleWaiting && count < 500) {
                count++;
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {

                }
            }


            if ((activity.connectionState == 13) && (activity.consoleWaiting == false)) {

                Log.d("MainActivity", "Test: ConnectTask - Retrieved detector buzzer value");

                String replyStr = activity.consoleBuffer;
                boolean updateVal = false;

                try {
                    // Any value above 0 counts as on. A negative or unparseable reply leaves the
                    // buzzer flag false. The tones flag below follows the same rule.
                    updateVal = Integer.parseInt(replyStr.substring(0, replyStr.indexOf(System.getProperty("line.separator")))) > 0;
                } catch (Exception ex) {
                    updateVal = false;
                }

                Log.d("MainActivity", "Test: Update detector buzzer value: " + updateVal);

                activity.appState.buzzerOn = updateVal;

                Log.d("MainActivity", "Test: Print detector tones value");

                activity.connectionState = 14;
                activity.consoleBuffer = "";
                activity.consoleWaiting = true;
                activity.appState.tonesOn = false;

                activity.sendConsole("PRINT T(2)", activity.pendingAddress);
            } else {
                if ((activity.connectionState == 13) && (activity.consoleWaiting == true)) {

                    activity.connectionState = 100;
                }
            }

            count = 0;
            while (activity.connectionState < 15 && activity.consoleWaiting && count < 500) {
                count++;
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {

                }
            }

            if ((activity.connectionState == 14) && (activity.consoleWaiting == false)) {

                Log.d("MainActivity", "Test: ConnectTask - Retrieved detector tones value");


                String replyStr = activity.consoleBuffer;
                boolean updateVal = false;

                try {
                    updateVal = Integer.parseInt(replyStr.substring(0, replyStr.indexOf(System.getProperty("line.separator")))) > 0;
                } catch (Exception ex) {
                    updateVal = false;
                }

                Log.d("MainActivity", "Test: Update detector tones value: " + updateVal);

                activity.appState.tonesOn = updateVal;

                Log.d("MainActivity", "Test: Print detector alarm");

                activity.connectionState = 15;
                activity.consoleBuffer = "";
                activity.consoleWaiting = true;
                activity.appState.detectorAlarm = -1;

                activity.sendConsole("PRINT F", activity.pendingAddress);
            } else {
                if ((activity.connectionState == 14) && (activity.consoleWaiting == true)) {

                    activity.connectionState = 100;
                }
            }

            count = 0;
            while (activity.connectionState < 16 && activity.consoleWaiting && count < 500) {
                count++;
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {

                }
            }

            if ((activity.connectionState == 15) && (activity.consoleWaiting == false)) {
                Log.d("MainActivity", "Test: ConnectTask - Retrieved detector alarm");

                String replyStr = activity.consoleBuffer;
                int updateVal = -1;

                try {
                    // An alarm reply that does not parse keeps -1, the cleared value.
                    updateVal = Integer.parseInt(replyStr.substring(0, replyStr.indexOf(System.getProperty("line.separator"))));
                } catch (Exception ex) {
                    updateVal = -1;
                }

                Log.d("MainActivity", "Test: Update detector alarm: " + updateVal);

                activity.appState.detectorAlarm = updateVal;

                Log.d("MainActivity", "Test: Print detector ID");

                // The state jumps from 15 to 30. The next wait runs while the state is below 31,
                // so no values in between are used.
                activity.connectionState = 30;
                activity.consoleBuffer = "";
                activity.consoleWaiting = true;
                activity.appState.selectedDevice = -1;

                activity.sendConsole("PRINT T(0)", activity.pendingAddress);

            } else {
                if ((activity.connectionState == 15) && (activity.consoleWaiting == true)) {

                    activity.connectionState = 100;
                }
            }

            count = 0;
            while (activity.connectionState < 31 && activity.consoleWaiting && count < 500) {
                count++;
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {

                }
            }

            if ((activity.connectionState == 30) && (activity.consoleWaiting == false)) {

                Log.d("MainActivity", "Test: ConnectTask - Retrieved detector ID");


                String replyStr = activity.consoleBuffer;
                int updateVal = -1;

                try {
                    // This int id goes into appState.selectedDevice. It is separate from
                    // activity.selectedDevice, the device object whose name and address are read
                    // below. A failed parse stores -1.
                    updateVal = Integer.parseInt(replyStr.substring(0, replyStr.indexOf(System.getProperty("line.separator"))));
                } catch (Exception ex) {
                    updateVal = -1;
                }

                Log.d("MainActivity", "Test: Update device ID: " + updateVal);

                activity.appState.selectedDevice = updateVal;

                Log.d("MainActivity", "Test: List current code");


                activity.connectionState = 31;
                activity.consoleBuffer = "";
                activity.consoleWaiting = true;
                activity.appState.deviceName = "";
                // detectorNameReply and deviceName are cleared before LIST 3630 is sent, so a
                // timed-out name step leaves no stale name.
                activity.detectorNameReply = "";

                activity.sendConsole("LIST 3630", activity.pendingAddress);
            } else {
                if ((activity.connectionState == 30) && (activity.consoleWaiting == true)) {

                    activity.connectionState = 100;
                }
            }

            count = 0;
            // Unlike the other reply waits, this one does not stop when consoleWaiting clears. It
            // runs the full 500 × 10 ms, about 5 s, unless connectionState moves past 31, which
            // includes the case reached by the update-mode jump.
            while (activity.connectionState < 32 && count < 500) {
                count++;
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {

                }
            }


            // The name step passes when the LIST reply arrived and also after the update-mode
            // jump, which leaves consoleWaiting false with an empty buffer.
            if (activity.connectionState == 31 && activity.consoleWaiting == false) {

                Log.d("MainActivity", "Test: ConnectTask - Retrieved detector name");

                activity.detectorNameReply = activity.consoleBuffer;

                String deviceName = "";
                String extractedName = "";

                try {
                    // The advertised device name is used when present. A null name, or any
                    // exception while reading it, leaves deviceName empty.
                    if (activity.selectedDevice.getName() != null) {
                        deviceName = activity.selectedDevice.getName();
                    }
                } catch (Exception ex) {
                    deviceName = "";
                }

                try {
                    // The name is the text between the first two double quotes of the reply. For
                    // example, x "ctABC123" y gives ctABC123. With no quote, startPos is -1,
                    // endPos is also -1 and substring(0, -1) throws, so the extracted name stays
                    // empty.
                    int startPos = activity.detectorNameReply.indexOf("\"");
                    int endPos = activity.detectorNameReply.indexOf("\"", startPos + 1);

                    extractedName = activity.detectorNameReply.substring(startPos + 1, endPos);

                    Log.d("MainActivity", "Test: Start: " + startPos + " End: " + endPos + " Name: " + extractedName);

                } catch (Exception ex) {
                    extractedName = "";
                }

                Log.d("MainActivity", "Test: Detector name: " + deviceName + " Basic name: " + extractedName);


                // A name is accepted only if it is longer than 6 characters and starts with "ct"
                // in any case. An advertised "CTxy123" is kept, while a shorter or differently
                // prefixed name becomes "Test". A qualifying quoted name from the program then
                // replaces either one.
                if (!(deviceName.length() > 6 && deviceName.substring(0, 2).toLowerCase().equals("ct"))) {
                    deviceName = "Test";
                } else {
                    Log.d("MainActivity", "Test: Using detector name");
                }

                if (extractedName.length() > 6 && extractedName.substring(0, 2).toLowerCase().equals("ct")) {
                    Log.d("MainActivity", "Test: Using basic name");
                    deviceName = extractedName;
                }

                activity.appState.deviceName = deviceName;

                // "Test" here means neither source gave a usable name, so the user is asked to
                // build one. The earlier "Test" check on the advertised name uses the same
                // literal.
                if (activity.appState.deviceName.equals("Test")) {

                    //Clear any previous user input.
                    activity.detectorTypeSelection = "";
                    activity.detectorNumberEntry = "";
                    activity.numberEntered = false;

                    // The type dialog appears only when the queried id is not in DetectorRegistry;
                    // a failed id parse leaves -1 here. This thread sleeps in 100 ms steps with no
                    // timeout until awaitingUserInput is cleared.
                    if (DetectorRegistry.contains(activity.appState.selectedDevice) == false) {
                        String[] detectorTypeList = activity.getResources().getStringArray(R.array.detectorTypes);

                        Log.d("MainActivity", "Test: Can't determine detector type, prompting user.");

                        activity.awaitingUserInput = true;

                        activity.runOnUiThread(new DetectorTypeDialogRunnable(this, detectorTypeList));


                        while (activity.awaitingUserInput) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // The id stored in appState is replaced by the one DetectorRegistry gives
                        // for the type name the user chose.
                        activity.appState.selectedDevice = DetectorRegistry.idForName(activity.detectorTypeSelection);

                        Log.d("MainActivity", "Test: Done retrieving name from user.");
                    }

                    // The number dialog is shown again on each pass, with awaitingUserInput set
                    // each time, until numberEntered is true. Closing the dialog without a number
                    // therefore brings it back.
                    while (!activity.numberEntered) {

                        activity.awaitingUserInput = true;

                        activity.runOnUiThread(new ShowDetectorNumberDialog(this));

                        while (activity.awaitingUserInput) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    Log.d("MainActivity", "Test: Done retrieving number from user.");

                    // The final name is built by DetectorRegistry.getTag from the id and the
                    // number entered, and it replaces "Test".
                    activity.appState.deviceName = DetectorRegistry.getTag(activity.appState.selectedDevice, activity.detectorNumberEntry);

                    Log.d("MainActivity", "Test: User entered name: " + activity.appState.deviceName);


                }

                String id = "??";

                try {
                    // Characters 15 and 16 of a colon-separated address such as
                    // "AA:BB:CC:DD:EE:FF" are the last octet, "FF". A shorter address makes
                    // substring throw and leaves "??".
                    id = activity.selectedDevice.getAddress().substring(15, 17);
                } catch (Exception ex) {

                }

                Log.d("MainActivity", "Test: MAC address using: " + id + " from: " + activity.selectedDevice.getAddress());

                activity.appState.deviceId = id;

                // Proceed to the update step.
                activity.connectionState = 75;

            } else {
                if (activity.connectionState == 31 && activity.consoleWaiting == true) {

                    activity.connectionState = 100;
                }
            }

        } else if (activity.appState.updateStep > 0) {
            // In update mode the task only needs services; none of the query stages run.
            if (activity.connectionState == 4) {

                Log.d("MainActivity", "Test: ConnectTask - Service discovery success");


                // updateStep 1 means REBOOT UP was sent, and comm is not enabled in that case.
                if (activity.appState.updateStep != 1) {
                    activity.enableComm(true, activity.pendingAddress);
                }

                // A one-second pause and waitWhileBusy come before the update activity is
                // launched, as before the firmware read in the normal path.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                MainActivity.bleManager.leService.waitWhileBusy(500);


                Log.d("MainActivity", "Test: Launching firmware update activity");


                // The state stays 4 on this path, so none of the 50, 51, 75 or 100 blocks below
                // run, and the task ends after the launch.
                activity.runOnUiThread(new LaunchFirmwareUpdate(this));

            } else {
                // A discovery failure during an update retries like any other failure, keeping
                // updateStep for the next attempt.
                if (activity.connectionState < 4) {

                    Log.d("MainActivity", "Test: ConnectTask - Service discovery failed");
                    activity.connectionState = 100;


                }
            }
        }

        if (activity.connectionState == 50) {

            Log.d("MainActivity", "Test: ConnectTask - Update not needed");


            // The slot flag for the address is set, which reverses what a failed connection
            // clears: device1Address sets measuring and device2Address sets logging.
            if (activity.pendingAddress.equals(activity.device1Address)) {
                activity.appState.measuring = true;
            } else {
                if (activity.pendingAddress.equals(activity.device2Address)) {
                    activity.appState.logging = true;
                }
            }

            activity.runOnUiThread(new CollectingDataMessageRunnable(this));
            // Without batteryCharacteristic1, the user is shown the not-compatible message and the
            // task gives up without retrying.
            if (BluetoothLeService.batteryCharacteristic1 != null) {
                // An incompatible detector has its compatibility number checked before setup.
                // Otherwise the state becomes 52 and DetectorSetupRunnable starts on its own
                // thread, not the UI thread.
                if (activity.incompatible == true) {

                    Log.d("MainActivity", "Test: Checking compatibility version");


                    activity.connectionState = 51;
                    activity.consoleBuffer = "";
                    activity.consoleWaiting = true;
                    activity.sendConsole("PRINT T(35)", activity.pendingAddress);
                } else {
                    activity.connectionState = 52;
                    new Thread(new DetectorSetupRunnable(activity)).start();
                }
            } else {

                activity.runOnUiThread(new NotCompatibleToastRunnable(this));
                // Setting retryCount to 3 makes the failure block give up at once and show the
                // failure message instead of retrying.
                activity.retryCount = 3;
                activity.connectionState = 100;
            }
        }

        count = 0;
        // The wait ends at once when the state is already 52 or more, or when no reply is pending,
        // as on every path except state 51.
        while (activity.connectionState < 52 && activity.consoleWaiting && count < 500) {
            count++;
            try {
                Thread.sleep(10);
            } catch (Exception ex) {

            }

        }

        if (activity.connectionState == 51 && activity.consoleWaiting == false) {

            Log.d("MainActivity", "Test: ConnectTask - Retrieved compatibility version");

            boolean compatible = false;
            String compatibilityStr = "";
            int updateCompatibilityVal = 0;
            String replyStr = activity.consoleBuffer;
            int currentCompatibilityVal = 0;

            try {
                Log.d("MainActivity", "Test: Opening file CT007.version");

                BufferedReader in = new BufferedReader(new InputStreamReader(activity.getAssets().open("CT007.version")));
                String updateVersion = in.readLine();
                // The second line of CT007.version holds the compatibility number; the first line
                // is read only to skip it. A file with a single line leaves compatibilityStr null.
                compatibilityStr = in.readLine();
                in.close();

                Log.d("MainActivity", "Test: Update compatibility read: " + compatibilityStr);

            } catch (IOException e) {

                Log.d("MainActivity", "Test: Failed to read file");


            }

            try {

                // Only a detector value above the app's value counts as incompatible; equal or
                // lower values pass. For example, an app value of 3 with a detector value of 4
                // fails. Any parse error, including a null compatibilityStr, counts as compatible.
                updateCompatibilityVal = Integer.parseInt(compatibilityStr.substring(0, compatibilityStr.length()));

                currentCompatibilityVal = Integer.parseInt(replyStr.substring(0, replyStr.indexOf(System.getProperty("line.separator"))));

                if (currentCompatibilityVal == updateCompatibilityVal) {
                    compatible = true;
                } else {
                    if (currentCompatibilityVal <= updateCompatibilityVal) {
                        compatible = true;
                    }
                }

            } catch (Exception ex) {
                compatible = true;
            }

            Log.d("MainActivity", "Test: ConnectTask - Compatible " + compatible + " updateCompatibility " + updateCompatibilityVal + " currentCompatibility " + currentCompatibilityVal);


            if (compatible == true) {
                activity.connectionState = 52;
                new Thread(new DetectorSetupRunnable(activity)).start();
            } else {

                // An incompatible detector ends like a missing battery characteristic: a message
                // is shown, retryCount is set to 3 and the state is set to 100, so no retry
                // follows.
                activity.runOnUiThread(new NotCompatibleUpdateToastRunnable(this));
                activity.retryCount = 3;
                activity.connectionState = 100;
            }
        } else {
            if (activity.connectionState == 51 && activity.consoleWaiting == true) {

                Log.d("MainActivity", "Test: ConnectTask - Reading compatibility version failed");
                activity.connectionState = 100;
            }
        }

        if (activity.connectionState == 75) {

            Log.d("MainActivity", "Test: ConnectTask - Start update");


            Log.d("MainActivity", "Test: Clearing basic program");

            // NEW is sent for both kinds of update; only a full firmware update also sends REBOOT
            // UP.
            activity.sendConsole("NEW", activity.pendingAddress);

            if (activity.basicOnlyUpdate == false) {

                Log.d("MainActivity", "Test: Rebooting to update mode");

                activity.sendConsole("REBOOT UP", activity.pendingAddress);
            }

            // updateStep records the update kind for the next connection: 1 after REBOOT UP, 2 for
            // a basic-only update. Any nonzero value sends the next run to the firmware update
            // branch instead of the query sequence.
            if (activity.basicOnlyUpdate) {
                activity.appState.updateStep = 2;
            } else {
                activity.appState.updateStep = 1;
            }


            // Screen timeout is turned off before the disconnect, ahead of the update that
            // updateStep now selects.
            activity.forceScreenTimeoutOff();

            // The disconnect ends this connection. The state stays 75, so the retry block does not
            // run.
            activity.BluetoothLeDisconnect(false, activity.pendingAddress);
        }

        if (activity.connectionState == 100) {
            // There are up to three retries, each on a new ConnectTask thread after a 3 s pause,
            // and this task ends after starting it. cacheRefreshPending is set once retryCount
            // reaches 3.
            if (activity.retryCount < 3) {

                Log.d("MainActivity", "Test: ConnectTask - Process failed - Retrying");


                // The detector is disconnected before the retry, so the new task starts from an
                // unconnected state.
                activity.BluetoothLeDisconnect(false, activity.pendingAddress);
                activity.runOnUiThread(new RetryConnectionMessageRunnable(this));

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The count rises after the 3 s pause. Runs that see counts of 0, 1 and 2 each
                // start a retry, the third retry runs with cacheRefreshPending set, and a failure
                // that finds 3 shows the failure dialog.
                activity.retryCount++;
                if (activity.retryCount == 3) {
                    activity.appState.cacheRefreshPending = true;
                }

                // The retry runs on a new thread while this thread returns. Both tasks share the
                // same activity fields, and the new task resets connectionState to 0 as it starts.
                new Thread(new ConnectTask(activity)).start();
            } else {

                Log.d("MainActivity", "Test: ConnectTask - Process failed - Giving up");

                activity.runOnUiThread(new FailedConnectionRunnable(this));
            }
        }

        Log.d("MainActivity", "Test: ConnectTask - End of connect task");


    }
}
