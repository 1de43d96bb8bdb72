/*
 * Reads a detector's settings over its text console after it connects, saves them to the app
 * settings, then starts the detector's timers and data collection and hands off to
 * SetupFinishedRunnable on the UI thread. Each query clears activity.consoleBuffer, sets
 * activity.consoleWaiting, sends a PRINT command to pendingAddress and polls until consoleWaiting
 * turns false, then parses the first line of the buffer. It sleeps between steps and posts its
 * result with runOnUiThread, so it is meant to run off the UI thread. The queries run strictly one
 * after another because they share that one buffer and flag.
 */
package nu.obtalix.gammaguard;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import nu.obtalix.ct007.data.Units;
import nu.obtalix.ct007.utilities.DetectorRegistry;

class DetectorSetupRunnable implements Runnable {
    final MainActivity activity;

    DetectorSetupRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Only the bare sleeps can throw InterruptedException out of this try. An interrupt skips
        // the remaining reads and leaves readingSettings true, but the timers, data collection and
        // finish step below still run.
        try {
            activity.appState.readingSettings = true; // Set while the detector settings are read.
            // Cleared before sending so the parse sees only this reply and no earlier console
            // text.
            activity.consoleBuffer = "";
            activity.sendConsole("PRINT T(0)", MainActivity.pendingAddress);
            // Unlike the later queries, this one waits a fixed 500 ms and does not poll
            // consoleWaiting.
            Thread.sleep(500);
            try {
                // The value is the text before the first line separator. With no separator,
                // indexOf gives -1, substring throws, and detectorId keeps its previous value.
                int newlineIndex = activity.consoleBuffer.indexOf(System.getProperty("line.separator"));
                // For example, a buffer of "7" followed by a newline gives detectorId 7.
                activity.appState.detectorId = Integer.parseInt(activity.consoleBuffer.substring(0, newlineIndex));
            } catch (Exception e) {
            }
            Log.d("MainActivity", "Test: Device ID read " + activity.appState.detectorId);
            Log.d("MainActivity", "Test: Setting units to " + Units.doseUnitName(DetectorRegistry.getUnit(activity.appState.detectorId)));
            // Unit choice and contamination level 1 are looked up from detectorId even when the
            // parse above failed.
            activity.settings.setInt(SettingKey.UNIT_CHOICE.getKey(), DetectorRegistry.getUnit(activity.appState.detectorId));
            Log.d("MainActivity", "Test: Setting contamination warning level 1 to " + DetectorRegistry.getSensitivity(activity.appState.detectorId));
            // Stores the registry sensitivity for this detector id as contamination warning level
            // 1.
            activity.settings.setDouble(SettingKey.CONTAMINATION_WARNING_LEVEL1.getKey(), DetectorRegistry.getSensitivity(activity.appState.detectorId));

            activity.consoleBuffer = "";
            // Set before sending so the loop below waits for this command's reply.
            activity.consoleWaiting = true;
            activity.sendConsole("PRINT V", MainActivity.pendingAddress);
            // Polls up to 50 × 10 ms, about 500 ms in all, and stops as soon as consoleWaiting
            // turns false.
            for (int i = 0; activity.consoleWaiting && i < 50; i++)
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            // consoleWaiting still true means the wait ran out. deviceConversion is then 0, which
            // the finish step treats as "unknown".
            if (!activity.consoleWaiting) {
                try {
                    int newlineIndex = activity.consoleBuffer.indexOf(System.getProperty("line.separator"));
                    // A reply with no separator, or one that is not an integer, leaves
                    // deviceConversion at its previous value, which is still logged and saved
                    // below.
                    activity.deviceConversion = Integer.parseInt(activity.consoleBuffer.substring(0, newlineIndex));
                } catch (Exception e) {

                }
                Log.d("MainActivity", "Test: Conversion factor read " + activity.deviceConversion);
                // The integer is saved as a double.
                activity.settings.setDouble(SettingKey.DETECTOR_CONVERSION.getKey(), activity.deviceConversion);
            } else {
                // Zero on timeout. DETECTOR_CONVERSION is not written, so the stored setting keeps
                // its earlier value.
                activity.deviceConversion = 0;
                Log.d("MainActivity", "Test: Failed to retrieve conversion factor");
            }
            // Registry default for the detector id; SetupFinishedRunnable later compares it with
            // deviceConversion.
            activity.defaultConversion = DetectorRegistry.getVoltage(activity.appState.detectorId);
            Log.d("MainActivity", "Test: Device conversion: " + activity.deviceConversion + " Default conversion: " + activity.defaultConversion);

            activity.consoleBuffer = "";
            activity.consoleWaiting = true;
            activity.sendConsole("PRINT W", MainActivity.pendingAddress);
            // Same send-and-poll pattern for W, the dead time.
            for (int i = 0; activity.consoleWaiting && i < 50; i++)
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            if (!activity.consoleWaiting) {
                try {
                    int newlineIndex = activity.consoleBuffer.indexOf(System.getProperty("line.separator"));
                    activity.deviceDeadTime = Integer.parseInt(activity.consoleBuffer.substring(0, newlineIndex));
                } catch (Exception e) {

                }
                Log.d("MainActivity", "Test: Dead time read " + activity.deviceDeadTime);
                activity.settings.setInt(SettingKey.DEAD_TIME.getKey(), activity.deviceDeadTime);
            } else {
                // On timeout the field is zeroed, but DEAD_TIME is not written.
                activity.deviceDeadTime = 0;
                Log.d("MainActivity", "Test: Failed to retrieve dead time");
            }
            // Registry default dead time, used only in the log line here.
            activity.defaultDeadTime = DetectorRegistry.getDeadTime(activity.appState.detectorId);
            Log.d("MainActivity", "Test: Device dead time: " + activity.deviceDeadTime + " Default dead time: " + activity.defaultDeadTime);

            activity.consoleBuffer = "";
            activity.consoleWaiting = true;
            activity.sendConsole("PRINT T(36)", MainActivity.pendingAddress);
            for (int i = 0; activity.consoleWaiting && i < 50; i++)
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            if (!activity.consoleWaiting) {
                // Starts at 0, so an unparsable reply stores 0 as the detector units.
                int units = 0;
                try {
                    int newlineIndex = activity.consoleBuffer.indexOf(System.getProperty("line.separator"));
                    units = Integer.parseInt(activity.consoleBuffer.substring(0, newlineIndex));
                } catch (Exception e) {

                }
                Log.d("MainActivity", "Test: Detector units read " + units);
                activity.settings.setInt(SettingKey.DETECTOR_UNITS.getKey(), units);
            } else {
                // On timeout DETECTOR_UNITS keeps its stored value.
                Log.d("MainActivity", "Test: Failed to retrieve detector units");
            }

            // Collects the numbers of the enabled screens as strings.
            Set<String> screens = new HashSet<>();
            activity.consoleBuffer = "";
            activity.consoleWaiting = true;
            activity.sendConsole("PRINT X(1),X(2),X(3),X(4)", MainActivity.pendingAddress);
            for (int i = 0; activity.consoleWaiting && i < 50; i++)
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            if (!activity.consoleWaiting) {
                try {
                    // The reply is read as single characters at positions 0 to 3, one per X(n).
                    // For example, "1011" gives {"1", "3", "4"}. A non-digit, or a buffer shorter
                    // than four characters, stops parsing at that position and keeps the entries
                    // added so far.
                    int val0 = Integer.parseInt(activity.consoleBuffer.substring(0,1));
                    if (val0 == 1)
                        screens.add("1");
                    int val1 = Integer.parseInt(activity.consoleBuffer.substring(1,2));
                    if (val1 == 1)
                        screens.add("2");
                    int val2 = Integer.parseInt(activity.consoleBuffer.substring(2,3));
                    if (val2 == 1)
                        screens.add("3");
                    int val3 = Integer.parseInt(activity.consoleBuffer.substring(3,4));
                    if (val3 == 1)
                        screens.add("4");
                } catch (Exception e) {

                }
                Log.d("MainActivity", "Test: Detector screens read " + screens);
                // Saved even when empty, and replaces the stored set.
                activity.settings.setStringSet(SettingKey.DETECTOR_SCREENS.getKey(), screens);
            } else {
                Log.d("MainActivity", "Test: Failed to retrieve detector screen");
            }
            activity.consoleBuffer = "";
            activity.consoleWaiting = true;
            activity.sendConsole("PRINT T(12)", MainActivity.pendingAddress);
            for (int i = 0; activity.consoleWaiting && i < 50; i++)
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            if (!activity.consoleWaiting) {
                boolean detectorBuzzer = false;
                try {
                    int newlineIndex = activity.consoleBuffer.indexOf(System.getProperty("line.separator"));
                    int val0 = Integer.parseInt(activity.consoleBuffer.substring(0, newlineIndex));
                    // Any value above 0 turns the buzzer on; a reply that fails to parse stores
                    // false.
                    detectorBuzzer = (val0 > 0);
                } catch (Exception e) {

                }
                Log.d("MainActivity", "Test: Buzzer value read " + detectorBuzzer);
                activity.settings.setBoolean(SettingKey.USE_DETECTOR_BUZZER.getKey(), detectorBuzzer);
            } else {
                Log.d("MainActivity", "Test: Failed to retrieve buzzer value");
            }
            activity.consoleBuffer = "";
            activity.consoleWaiting = true;
            activity.sendConsole("PRINT T(2)", MainActivity.pendingAddress);
            for (int i = 0; activity.consoleWaiting && i < 50; i++)
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            if (!activity.consoleWaiting) {
                boolean detectorSpeaker = false;
                try {
                    int newlineIndex = activity.consoleBuffer.indexOf(System.getProperty("line.separator"));
                    int val0 = Integer.parseInt(activity.consoleBuffer.substring(0, newlineIndex));
                    // Same rule for tones: a positive value means on, and a parse failure stores
                    // false.
                    detectorSpeaker = (val0 > 0);
                } catch (Exception e) {

                }
                Log.d("MainActivity", "Test: Tones value read " + detectorSpeaker);
                activity.settings.setBoolean(SettingKey.USE_DETECTOR_TONES.getKey(), detectorSpeaker);
            } else {
                Log.d("MainActivity", "Test: Failed to retrieve tones value");
            }
            activity.consoleBuffer = "";
            activity.consoleWaiting = true;
            activity.sendConsole("PRINT F", MainActivity.pendingAddress);
            for (int i = 0; activity.consoleWaiting && i < 50; i++)
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            if (!activity.consoleWaiting) {
                // Defaults to 0, so an unparsable reply stores 0 as the alarm level.
                int alarm = 0;
                try {
                    int newlineIndex = activity.consoleBuffer.indexOf(System.getProperty("line.separator"));
                    alarm = Integer.parseInt(activity.consoleBuffer.substring(0, newlineIndex));
                } catch (Exception e) {
                }
                Log.d("MainActivity", "Test: Detector alarm read " + alarm);
                activity.settings.setInt(SettingKey.LE_DOSE_RATE_ALARM.getKey(), alarm);
            } else {
                Log.d("MainActivity", "Test: Failed to retrieve detector alarm");
            }

            // The battery read is bracketed by waitWhileBusy calls on the LE service and followed
            // by a fixed 500 ms sleep before the next console command.
            MainActivity.bleManager.leService.waitWhileBusy(500);
            activity.readLeBatteryLevel(MainActivity.pendingAddress);
            MainActivity.bleManager.leService.waitWhileBusy(500);
            Thread.sleep(500);

            // A null device name becomes "Unknown", which fails the "ct" check and leads to the
            // LIST query.
            String detectorName = (activity.selectedDevice.getName() != null) ? activity.selectedDevice.getName() : "Unknown";
            // Case-insensitive prefix test: a name starting with "CT" or "ct" is used as it
            // stands.
            if (detectorName.toLowerCase().startsWith("ct")) {
                Log.d("MainActivity", "Test: Using detector name");
                activity.selectedDeviceName = detectorName;
            } else {
                Log.d("MainActivity", "Test: List current code");
                activity.consoleBuffer = "";
                activity.sendConsole("LIST 3630", MainActivity.pendingAddress);
                // Fixed 5 s wait, because this reply is read without polling consoleWaiting.
                Thread.sleep(5000);
                // The code is the text between the first two double quotes in the reply. For
                // example, a reply containing "abc" gives abc; fewer than two quotes give "".
                int beginIndex = activity.consoleBuffer.indexOf("\"");
                int endIndex = activity.consoleBuffer.indexOf("\"", beginIndex + 1);
                String code = (endIndex < 0) ? "" : activity.consoleBuffer.substring(beginIndex + 1, endIndex);
                activity.consoleBuffer = "";

                // An empty code becomes "Unknown", which fails the "ct" check below and falls back
                // to detectorName.
                if (code.length() == 0)
                    code = "Unknown";

                if (code.toLowerCase().startsWith("ct")) {
                    Log.d("MainActivity", "Test: Using basic name");
                    activity.selectedDeviceName = code;
                } else {
                    Log.d("MainActivity", "Test: Defaulting to detector name despite incorrect formatting.");
                    activity.selectedDeviceName = detectorName;
                }
            }
            // Reached only when no interrupt occurred.
            activity.appState.readingSettings = false; // Detector settings read.
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        Log.d("MainActivity", "Test: Starting detector timers");
        // Runs after the try whether or not the reads completed: clears counter 0 and starts two
        // repeating detector timers, one every 1000 ms and one every 200 ms.
        activity.sendConsole("counter 0, clear", MainActivity.pendingAddress);
        activity.sendConsole("TIMER 2, 1000 REPEAT GOSUB 2110", MainActivity.pendingAddress);
        activity.sendConsole("TIMER 0, 200 REPEAT GOSUB 2100", MainActivity.pendingAddress);
        // When the pending detector is the second one, collection on the first is enabled too,
        // before the pending one.
        if (MainActivity.pendingAddress.equals(MainActivity.device2Address)) activity.enableDataCollection(true, MainActivity.device1Address);
        activity.enableDataCollection(true, MainActivity.pendingAddress);

        // Navigation and dialogs must run on the UI thread, so the finish step is posted there.
        activity.runOnUiThread(new SetupFinishedRunnable(this));
    }
}
