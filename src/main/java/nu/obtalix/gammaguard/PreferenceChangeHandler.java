/*
 * Turns each change in the app's shared preferences into an action on MainActivity: most keys are
 * read with a fallback for an absent value, logged, and passed to saveBoolean, saveInteger or a
 * settings setter under a different name. Settings of the external detector take a three-way path.
 * When the activity is not measuring, a toast is shown and the value already in settings is put
 * back. When measuring with readingSettings set, a differing value is put directly; otherwise it
 * waits in an activity field while an AlertDialog asks the user to confirm. The confirm and cancel
 * listeners each get this handler and reach that pending field and settings through its activity,
 * so the field is written before the dialog is built. A few keys also refresh screens reached
 * through static fields of MainActivity.
 */
package nu.obtalix.gammaguard;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.util.Arrays;
import java.util.HashSet;

import nu.obtalix.gammaGuard.R;

//******************************************************************************************************
// Listener for changes to the user preferences
//******************************************************************************************************

class PreferenceChangeHandler implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Activity the handler acts on; it is also the route by which the dialog listeners created
     * below reach the activity's pending values and settings, since each of them receives this
     * handler rather than the activity.
     */
    final MainActivity activity;

    /**
     * Holds the activity only; no work is done until a preference change arrives.
     */
    PreferenceChangeHandler(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs once per changed preference with its key; the key is matched against literal names in a
     * chain of independent if statements, and since each literal differs, at most one branch acts
     * per call. Keys not listed have no effect beyond the first log line.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        Log.d("MainActivity", "Test: Preference key: " + key);
        // The camera switches below share one shape: read the boolean, using true only when the
        // key is absent, log it and forward it to activity.saveBoolean under a different name,
        // here CAM_POWER_SAVE.
        if (key.equals("pref_key_camera_power_save")) { //change camera power save mode
            Boolean power_save = preferences.getBoolean("pref_key_camera_power_save", true);
            Log.d("MainActivity", "Test: Power save " + power_save.toString());
            activity.saveBoolean("CAM_POWER_SAVE", power_save);
            }
        if (key.equals("pref_key_camera_sound")) { //change camera sound
            Boolean Sound = preferences.getBoolean("pref_key_camera_sound", true);
            Log.d("MainActivity", "Test: Sound " + Sound.toString());
            activity.saveBoolean("CAM_SOUND", Sound);
            }
        if (key.equals("pref_key_camera_alarm")) { //change alarm
            Boolean alarm = preferences.getBoolean("pref_key_camera_alarm", true);
            Log.d("MainActivity", "Test: Alarm " + alarm.toString());
            activity.saveBoolean("USE_CAM_ALARM", alarm);
            }
        // The boolean is named for the front camera; it is forwarded under CAMERA_CHOICE as is,
        // with no mapping to a camera index here.
        if (key.equals("pref_key_camera_front")) { //change camera choice
            Boolean camera_choice = preferences.getBoolean("pref_key_camera_front", true);
            Log.d("MainActivity", "Test: Front camera " + camera_choice.toString());
            activity.saveBoolean("CAMERA_CHOICE", camera_choice);
            }
        //If changed, React to change in uncovered warning mode
        if (key.equals("pref_key_camera_uncovered_warning")) {
            Boolean warning = preferences.getBoolean("pref_key_camera_uncovered_warning", true);
            Log.d("MainActivity", "Test: Camera uncovered warning " + warning.toString());
            activity.saveBoolean("UNCOVERED_WARNING_MODE", warning);
        }
        // Unlike the switches, the level stays a String and goes to setCamAlarmLevel without
        // parsing here; the text "10" is used only when the key is absent.
        if (key.equals("pref_key_camera_alarm_level")) { //change camera alarm level
            String level = preferences.getString("pref_key_camera_alarm_level", "10");
            Log.d("MainActivity", "Test: Alarm level " + level.toString());
            activity.setCamAlarmLevel(level);
            }
        if (key.equals("pref_key_units")) { //change units
            // Integer.parseInt accepts only whole-number text, so "2" works but "2.0" would throw
            // NumberFormatException here, whereas most numeric keys further down go through
            // Double.parseDouble and Math.round.
            Integer units = Integer.parseInt(preferences.getString("pref_key_units", "0"));
            Log.d("MainActivity", "Test: Unit " + units.toString());
            activity.saveInteger("UNIT_CHOICE", units);
            }
        if (key.equals("pref_key_camera_logging")) { //change camera data logging mode
            Boolean logging = preferences.getBoolean("pref_key_camera_logging", true);
            Log.d("MainActivity", "Test: Logging " + logging.toString());
            // CAM_SHARE_DATA is saved before the location check, so turning logging on is recorded
            // even when the user is then sent to the location settings; turning it off skips the
            // check entirely.
            if (logging) {
                activity.saveBoolean("CAM_SHARE_DATA", true);
                if (!activity.locationServicesEnabled()) activity.redirectToLocationSettings();
            } else activity.saveBoolean("CAM_SHARE_DATA", false);
        }
        if (key.equals("pref_key_logging_interval")) { //change logging interval
            Log.d("MainActivity", "Test: Casting to int");
            // Parsed as a double and rounded so decimal text is accepted: "300" gives 300, "299.5"
            // gives 300 and "12.4" gives 12; Math.round returns a long, narrowed to int by the
            // cast.
            Integer logging_interval = (int) Math.round(Double.parseDouble(preferences.getString("pref_key_logging_interval", "300")));
            Log.d("MainActivity", "Test: Logging interval " + logging_interval.toString());
            activity.saveInteger("SHARING_INTERVAL", logging_interval);
        }
        if (key.equals("pref_key_screen_timeout")) { //change screen timeout mode
            Boolean timeout = preferences.getBoolean("pref_key_screen_timeout", true);
            Log.d("MainActivity", "Test: Screen timeout " + timeout.toString());
            activity.saveBoolean("SCREEN_TIMEOUT", timeout);
        }
        if (key.equals("pref_key_background_mode")) { //change background mode
            // Background mode is the one switch in this group whose fallback is false rather than
            // true.
            Boolean background = preferences.getBoolean("pref_key_background_mode", false);
            Log.d("MainActivity", "Test: Background mode " + background.toString());
            activity.saveBoolean("BACKGROUND_MODE", background);
        }
        if (key.equals("pref_key_camera_threshold")) { //change camera threshold
            String threshold = preferences.getString("pref_key_camera_threshold", "30");
            Log.d("MainActivity", "Test: Threshold " + threshold.toString());
            // The threshold, like the mode below, is forwarded as raw text to an activity setter,
            // with "30" and "4" used only when the key is absent.
            activity.setThreshold(threshold);
            }
        if (key.equals("pref_key_camera_mode")) { //change camera mode
            String mode = preferences.getString("pref_key_camera_mode", "4");
            Log.d("MainActivity", "Test: Mode " + mode.toString());
            activity.setMode(mode);
        }
        if (key.equals("pref_key_camera_conversion")) { //change camera conversion factor
            // The factor is kept unrounded as a double, so "0.85" is stored as 0.85, in contrast
            // to the external detector factor further down, which is rounded to an int.
            Double Correction = Double.parseDouble(preferences.getString("pref_key_camera_conversion", "1"));
            Log.d("MainActivity", "Test: Camera conversion factor " + Correction.toString());
            activity.settings.setDouble("CAM_COUNTS_TO_USV", Correction.doubleValue());
        }
        if (key.equals("pref_key_camera_histogram")) { //change camera histogram logging mode
            Boolean histogram = preferences.getBoolean("pref_key_camera_histogram", false);
            Log.d("MainActivity", "Test: Camera histogram logging " + histogram.toString());
            activity.saveBoolean("CAMERA_HISTOGRAM", histogram);
        }
        // External detector sound and alarm switches mirror the camera ones, saving to SOUND and
        // USE_ALARM without the connection check used by the detector settings that follow.
        if (key.equals("pref_key_external_sound")) { //change external detector sound
            Boolean Sound = preferences.getBoolean("pref_key_external_sound", true);
            Log.d("MainActivity", "Test: Sound " + Sound.toString());
            activity.saveBoolean("SOUND", Sound);
            }
        if (key.equals("pref_key_external_alarm")) { //change alarm
            Boolean alarm = preferences.getBoolean("pref_key_external_alarm", true);
            Log.d("MainActivity", "Test: Alarm " + alarm.toString());
            activity.saveBoolean("USE_ALARM", alarm);
            }
        // This and the detector settings below (buzzer, tones, conversion factor, dead time,
        // units, screens) pass through the measuring check and, when the value differs, either a
        // direct put or a confirmation dialog, rather than being saved at once.
        if (key.equals("pref_key_external_alarm_level")) { //change external detector alarm level
            // With measuring set, the rounded value is compared with settings.externalAlarmLevel;
            // when the two match, nothing is put and no dialog appears.
            if (activity.appState.measuring){
                // Rounded before it is compared with settings.externalAlarmLevel: "49.6" becomes 50.
                activity.externalAlarmLevel = (int) Math.round(Double.parseDouble(preferences.getString("pref_key_external_alarm_level", "50")));
                //provide warning if not the same as the current setting
                if (activity.externalAlarmLevel != activity.settings.externalAlarmLevel) {
                    // While readingSettings is set, the differing value is put at once, with no
                    // dialog and no DetectorSettingTask.
                    if (activity.appState.readingSettings) {
                        Log.d("MainActivity", "Test: External detector alarm level " + activity.externalAlarmLevel);
                        activity.settings.setInt("LE_DOSE_RATE_ALARM", activity.externalAlarmLevel);
                    } //saved
                    else {
                        // The pending value sits in activity.externalAlarmLevel until a button is
                        // pressed; the listeners read it from there through this handler.
                        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(activity);
                        dialog_builder.setTitle(activity.getString(R.string.prompt_attention));
                        dialog_builder.setMessage(activity.getString(R.string.prompt_storesettingwarning));
                        // AlarmLevelConfirmListener puts the pending level and starts a
                        // DetectorSettingTask carrying a command built from
                        // settings.externalAlarmLevel.
                        dialog_builder.setPositiveButton(activity.getString(R.string.prompt_acceptsetting),new AlarmLevelConfirmListener(this));
                        dialog_builder.setNegativeButton(activity.getString(R.string.prompt_cancel),new AlarmLevelCancelListener(this));
                        AlertDialog dialog = dialog_builder.create();
                        // A dialog dismissed without a button, for example with Back, runs neither
                        // listener, so in that case nothing is put for this key.
                        dialog.show();
                    }//not saved
                } //settings.externalAlarmLevel
            } //measuring
            else {
                // Not connected: settings.externalAlarmLevel goes back under LE_DOSE_RATE_ALARM
                // in place of the value the user chose.
                Toast.makeText (activity, activity.getString(R.string.prompt_notconnectedsetting), Toast.LENGTH_LONG).show();
                Log.d("MainActivity", "Test: Not connected - External detector alarm level " + activity.settings.externalAlarmLevel);
                activity.settings.setInt("LE_DOSE_RATE_ALARM", activity.settings.externalAlarmLevel);
            } //not measuring
        } //external detector alarm level change handler
        
        if (key.equals("pref_key_external_buzzer")) { //change external detector buzzer
            if (activity.appState.measuring){
                // The buzzer block repeats the alarm-level pattern with a boolean, compared
                // against settings.useDetectorBuzzer.
                activity.externalBuzzer = preferences.getBoolean("pref_key_external_buzzer", false);
                //provide warning if not the same as the current setting
                if (activity.externalBuzzer != activity.settings.useDetectorBuzzer) {
                    if (activity.appState.readingSettings) {
                        Log.d("MainActivity", "Test: External detector buzzer " + activity.externalBuzzer);
                        activity.settings.setBoolean("USE_DETECTOR_BUZZER", activity.externalBuzzer);
                    } 
                    else {
                        // Cleared on every prompt so a flag left by an earlier buzzer dialog does
                        // not carry over when this one does not need it.
                        activity.turnTonesOff = false;
                        String message = activity.getString(R.string.prompt_storesettingwarning);
                        // Turning the buzzer on while settings.useDetectorTones is true sets
                        // turnTonesOff and puts the buzzer warning first, then two line
                        // separators, which leave a blank line, then the usual store-setting
                        // warning.
                        if  (activity.externalBuzzer && activity.settings.useDetectorTones){
                             activity.turnTonesOff = true;
                             message = activity.getString(R.string.prompt_storebuzzerwarning) + System.getProperty("line.separator") + System.getProperty("line.separator") + activity.getString(R.string.prompt_storesettingwarning);
                             }
                        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(activity);
                        dialog_builder.setTitle(activity.getString(R.string.prompt_attention));
                        dialog_builder.setMessage(message);
                        // The buzzer listeners receive this handler and so can reach
                        // activity.externalBuzzer and activity.turnTonesOff as set just above.
                        dialog_builder.setPositiveButton(activity.getString(R.string.prompt_acceptsetting),new DetectorBuzzerConfirmListener(this));
                        dialog_builder.setNegativeButton(activity.getString(R.string.prompt_cancel),new DetectorBuzzerCancelListener(this));
                        AlertDialog dialog = dialog_builder.create();
                        dialog.show();
                    } //not saved
                } //settings.buzzer
            } //measuring
            else {
                Toast.makeText (activity, activity.getString(R.string.prompt_notconnectedsetting), Toast.LENGTH_LONG).show();
                Log.d("MainActivity", "Test: Not connected - External detector buzzer " + activity.settings.useDetectorBuzzer);
                // Not measuring: the value already in settings.useDetectorBuzzer is put back under
                // USE_DETECTOR_BUZZER, with a toast instead of a dialog.
                activity.settings.setBoolean("USE_DETECTOR_BUZZER", activity.settings.useDetectorBuzzer);
            } //not measuring
        } //external detector buzzer change handler
        
        if (key.equals("pref_key_external_tones")) { //change external detector tones
            if (activity.appState.measuring){
                // Tones mirror the buzzer block with the roles swapped: compared against
                // settings.useDetectorTones, and turnBuzzerOff is raised when tones are turned on
                // while the buzzer is in use.
                activity.externalTones = preferences.getBoolean("pref_key_external_tones", false);
                //provide warning if not the same as the current setting
                if (activity.externalTones != activity.settings.useDetectorTones) {
                    if (activity.appState.readingSettings) {
                        Log.d("MainActivity", "Test: External detector tones " + activity.externalTones);
                        activity.settings.setBoolean("USE_DETECTOR_TONES", activity.externalTones);
                    } 
                    else {
                        // Reset for each prompt, for the same reason as turnTonesOff in the buzzer
                        // block.
                        activity.turnBuzzerOff = false;
                        String message = activity.getString(R.string.prompt_storesettingwarning);
                        if  (activity.externalTones && activity.settings.useDetectorBuzzer){
                             activity.turnBuzzerOff = true;
                             message = activity.getString(R.string.prompt_storetoneswarning) + System.getProperty("line.separator") + System.getProperty("line.separator") + activity.getString(R.string.prompt_storesettingwarning);
                             }
                        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(activity);
                        dialog_builder.setTitle(activity.getString(R.string.prompt_attention));
                        dialog_builder.setMessage(message);
                        dialog_builder.setPositiveButton(activity.getString(R.string.prompt_acceptsetting),new DetectorTonesConfirmListener(this));
                        dialog_builder.setNegativeButton(activity.getString(R.string.prompt_cancel),new DetectorTonesCancelListener(this));
                        AlertDialog dialog = dialog_builder.create();
                        dialog.show();
                    } //not saved
                } //settings.tones
            } //measuring
            else {
                Toast.makeText (activity, activity.getString(R.string.prompt_notconnectedsetting), Toast.LENGTH_LONG).show();
                Log.d("MainActivity", "Test: Not connected - External detector tones " + activity.settings.useDetectorTones);
                // Not measuring: settings.useDetectorTones is put back under USE_DETECTOR_TONES.
                activity.settings.setBoolean("USE_DETECTOR_TONES", activity.settings.useDetectorTones);
            } //not measuring
        } //external detector tones change handler
        
        if (key.equals("pref_key_external_logging")) { //change external detector data logging mode
            Boolean logging = preferences.getBoolean("pref_key_external_logging", true);
            Log.d("MainActivity", "Test: Logging " + logging.toString());
            // Same shape as camera logging, under SHARE_DATA: saved first, and only turning it on
            // leads to the location check.
            if (logging) {
                activity.saveBoolean("SHARE_DATA", true);
                if (!activity.locationServicesEnabled()) activity.redirectToLocationSettings();
            } else activity.saveBoolean("SHARE_DATA", false);
        }
        if (key.equals("pref_key_external_conversion")) { //change external detector conversion factor
            if (activity.appState.measuring){
                // Rounded before comparison with settings.detectorConversion: "44.6" and "45.4"
                // both give 45, so with 45 already in settings neither is treated as a change and
                // no dialog appears.
                activity.conversionFactor = (int) Math.round(Double.parseDouble(preferences.getString("pref_key_external_conversion", "45")));
                //provide warning if not the same as the current setting
                if (activity.conversionFactor != activity.settings.detectorConversion) {
                    if (activity.appState.readingSettings) {
                        Log.d("MainActivity", "Test: External detector conversion factor " + activity.conversionFactor);
                        // The rounded int is widened back to double for DETECTOR_CONVERSION, so
                        // "44.6" is stored as 45.0.
                        activity.settings.setDouble("DETECTOR_CONVERSION", (double) activity.conversionFactor);
                    } //saved
                    else {
                        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(activity);
                        dialog_builder.setTitle(activity.getString(R.string.prompt_attention));
                        dialog_builder.setMessage(activity.getString(R.string.prompt_storesettingwarning));
                        dialog_builder.setPositiveButton(activity.getString(R.string.prompt_acceptsetting),new ConversionFactorConfirmListener(this));
                        dialog_builder.setNegativeButton(activity.getString(R.string.prompt_cancel),new ConversionFactorCancelListener(this));
                        AlertDialog dialog = dialog_builder.create();
                        dialog.show();
                    }//not saved
                } //settings.conversionFactor
            } //measuring
            else {
                Toast.makeText (activity, activity.getString(R.string.prompt_notconnectedsetting), Toast.LENGTH_LONG).show();
                Log.d("MainActivity", "Test: Not connected - External detector conversion factor " + activity.settings.detectorConversion);
                // Not measuring: settings.detectorConversion is put back as a double, with a toast
                // instead of a dialog.
                activity.settings.setDouble("DETECTOR_CONVERSION", (double) activity.settings.detectorConversion);
            } //not measuring
        } //external detector conversion factor change handler
        if (key.equals("pref_key_external_dead_time")) { //change external detector dead time
            if (activity.appState.measuring){
                // Rounded the same way as the other numeric detector settings, so decimal text is
                // accepted and compared as a whole number with settings.deadTime.
                activity.deadTime = (int) Math.round(Double.parseDouble(preferences.getString("pref_key_external_dead_time", "17241")));
                //provide warning if not the same as the current setting
                if (activity.deadTime != activity.settings.deadTime) {
                    if (activity.appState.readingSettings) {
                        Log.d("MainActivity", "Test: External detector dead time " + activity.deadTime);
                        activity.settings.setInt("DEAD_TIME", activity.deadTime);
                    } //saved
                    else {
                        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(activity);
                        dialog_builder.setTitle(activity.getString(R.string.prompt_attention));
                        dialog_builder.setMessage(activity.getString(R.string.prompt_storesettingwarning));
                        dialog_builder.setPositiveButton(activity.getString(R.string.prompt_acceptsetting),new DeadTimeConfirmListener(this));
                        // DeadTimeCancelListener puts settings.deadTime back under DEAD_TIME and
                        // starts no detector command.
                        dialog_builder.setNegativeButton(activity.getString(R.string.prompt_cancel),new DeadTimeCancelListener(this));
                        AlertDialog dialog = dialog_builder.create();
                        dialog.show();
                    }//not saved
                } //settings.deadTime
            } //measuring
            else {
                Toast.makeText (activity, activity.getString(R.string.prompt_notconnectedsetting), Toast.LENGTH_LONG).show();
                Log.d("MainActivity", "Test: Not connected - External detector dead time " + activity.settings.deadTime);
                // Not measuring: settings.deadTime is put back under DEAD_TIME, the same put the
                // cancel listener makes.
                activity.settings.setInt("DEAD_TIME", activity.settings.deadTime);
            } //not measuring
        } //external detector dead time change handler
        if (key.equals("pref_key_external_response_time")) { //change external detector response time
            // Response time is saved at once with no measuring check or dialog, after rounding and
            // clamping to 0..30: "45" gives 30, "-3" gives 0 and "12.6" gives 13.
            Integer Averaging_Time = (int) Math.round(Double.parseDouble(preferences.getString("pref_key_external_response_time", "30")));
            if(Averaging_Time > 30) {
                Averaging_Time = 30;
            } else if (Averaging_Time < 0) {
                Averaging_Time = 0;
            }
            Log.d("MainActivity", "Test: External detector response time " + Averaging_Time.toString());
            activity.saveInteger("RESPONSE_TIME", Averaging_Time);
        }
        if (key.equals("pref_key_external_detector_units")) { //change external detector units 
            if (activity.appState.measuring){
                // Units arrive as text and are rounded to an int before comparison with
                // settings.detectorUnits.
                activity.detectorUnits = (int) Math.round(Double.parseDouble(preferences.getString("pref_key_external_detector_units", "2")));
                //provide warning if not the same as the current setting
                if (activity.detectorUnits != activity.settings.detectorUnits) {
                    if (activity.appState.readingSettings) {
                        Log.d("MainActivity", "Test: External detector units " + activity.detectorUnits);
                        activity.settings.setInt("DETECTOR_UNITS", activity.detectorUnits);
                    } //saved
                    else {
                        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(activity);
                        dialog_builder.setTitle(activity.getString(R.string.prompt_attention));
                        dialog_builder.setMessage(activity.getString(R.string.prompt_storesettingwarning));
                        dialog_builder.setPositiveButton(activity.getString(R.string.prompt_acceptsetting),new UnitsConfirmListener(this));
                        // UnitsConfirmListener puts the pending units and starts a
                        // DetectorSettingTask with a command built from settings.detectorUnits;
                        // UnitsCancelListener only puts settings.detectorUnits back.
                        dialog_builder.setNegativeButton(activity.getString(R.string.prompt_cancel),new UnitsCancelListener(this));
                        AlertDialog dialog = dialog_builder.create();
                        dialog.show();
                    }//not saved
                } //settings.units
            } //measuring
            else {
                Toast.makeText (activity, activity.getString(R.string.prompt_notconnectedsetting), Toast.LENGTH_LONG).show();
                Log.d("MainActivity", "Test: Not connected - External detector units " + activity.settings.detectorUnits);
                // Not measuring: settings.detectorUnits is put back under DETECTOR_UNITS, matching
                // what the cancel button does.
                activity.settings.setInt("DETECTOR_UNITS", activity.settings.detectorUnits);
            } //not measuring
        } //external detector units change handler
        if (key.equals("pref_key_external_detector_screens")) { //change external detector screens to use
            if (activity.appState.measuring){
                // The fallback set of four screen entries is used only when the key is absent.
                String defaultScreens[] = {"1","2","3","4"};
                // Under the SharedPreferences contract the set returned here must not be modified;
                // it is kept as activity.externalScreens and compared below with equals, so the
                // same screens chosen in any order count as unchanged.
                activity.externalScreens = preferences.getStringSet("pref_key_external_detector_screens", new HashSet<String>(Arrays.asList(defaultScreens)));
                //provide warning if not the same as the current setting
                if (!activity.externalScreens.equals(activity.settings.detectorScreens)) {
                    if (activity.appState.readingSettings) {
                        Log.d("MainActivity", "Test: External detector screens " + String.valueOf(activity.externalScreens));
                        activity.settings.setStringSet("DETECTOR_SCREENS", activity.externalScreens);
                    } //saved
                    else {
                        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(activity);
                        dialog_builder.setTitle(activity.getString(R.string.prompt_attention));
                        dialog_builder.setMessage(activity.getString(R.string.prompt_storesettingwarning));
                        dialog_builder.setPositiveButton(activity.getString(R.string.prompt_acceptsetting),new DetectorScreensConfirmListener(this));
                        dialog_builder.setNegativeButton(activity.getString(R.string.prompt_cancel),new DetectorScreensCancelListener(this));
                        AlertDialog dialog = dialog_builder.create();
                        dialog.show();
                    }//not saved
                } //settings.screens
            } //measuring
            else {
                Toast.makeText (activity, activity.getString(R.string.prompt_notconnectedsetting), Toast.LENGTH_LONG).show();
                Log.d("MainActivity", "Test: Not connected - External detector screens " + activity.settings.detectorScreens);
                // Not measuring: settings.detectorScreens is put back under DETECTOR_SCREENS.
                activity.settings.setStringSet("DETECTOR_SCREENS", activity.settings.detectorScreens);
            } //not measuring
        } //external detector screens change handler
        if (key.equals("pref_key_radresponder_eventid")) { //change RadResponder eventID for measurements
            // The event ID is rounded like the other numeric fields and saved at once, with no
            // measuring check.
            Integer eventID = (int) Math.round(Double.parseDouble(preferences.getString("pref_key_radresponder_eventid", "348500")));
            Log.d("MainActivity", "Test: RadResponder eventID " + eventID.toString());
            activity.saveInteger("RADRESPONDER_EVENTID", eventID);
        }
        if (key.equals("pref_key_detector1")) { //change first detector name
            // With "" as fallback, an absent key yields an empty name; the summaries are refreshed
            // only when the static externalSettingsFragment is not null, and skipped otherwise.
            String detector = String.valueOf(preferences.getString("pref_key_detector1", ""));
            Log.d("MainActivity", "Test: Detector 1: " + detector);
            activity.settings.setString("DETECTOR1",detector);
            if(MainActivity.externalSettingsFragment != null) MainActivity.externalSettingsFragment.updateDetectorSummaries();
        }
        if (key.equals("pref_key_detector2")) { //change second detector name
            String detector = String.valueOf(preferences.getString("pref_key_detector2", ""));
            Log.d("MainActivity", "Test: Detector 2: " + detector);
            activity.settings.setString("DETECTOR2",detector);
            if(MainActivity.externalSettingsFragment != null) MainActivity.externalSettingsFragment.updateDetectorSummaries();
        }
        if (key.equals("pref_key_detector3")) { //change third detector name
            String detector = String.valueOf(preferences.getString("pref_key_detector3", ""));
            Log.d("MainActivity", "Test: Detector 3: " + detector);
            activity.settings.setString("DETECTOR3",detector);
            if(MainActivity.externalSettingsFragment != null) MainActivity.externalSettingsFragment.updateDetectorSummaries();
        }
        if (key.equals("pref_key_detector4")) { //change fourth detector name
            String detector = String.valueOf(preferences.getString("pref_key_detector4", ""));
            Log.d("MainActivity", "Test: Detector 4: " + detector);
            activity.settings.setString("DETECTOR4",detector);
            if(MainActivity.externalSettingsFragment != null) MainActivity.externalSettingsFragment.updateDetectorSummaries();
        }
        if (key.equals("pref_key_password")){ //change password if requested
            // The log line records only that the password changed, never its value; the text is
            // stored under PASSWORD unchanged.
            String password = String.valueOf(preferences.getString("pref_key_password", "1234"));
            Log.d("MainActivity", "Test: Password changed");
            activity.settings.setString("PASSWORD",password);
        }
        if (key.equals("pref_key_warning_level1")){
            // The warning levels are parsed as doubles without rounding and stored one at a time;
            // no ordering between levels 1, 2 and 3 is applied here, and text that is not a number
            // makes parseDouble throw NumberFormatException.
            Double Warning_level1 = Double.parseDouble(preferences.getString("pref_key_warning_level1", "5"));
            Log.d("MainActivity", "Test: Warning level 1 " + Warning_level1.toString());
            activity.settings.setDouble("WARNING_LEVEL1", Warning_level1.doubleValue());
        }
        if (key.equals("pref_key_warning_level2")){
            Double Warning_level2 = Double.parseDouble(preferences.getString("pref_key_warning_level2", "250000"));
            Log.d("MainActivity", "Test: Warning level 2 " + Warning_level2.toString());
            activity.settings.setDouble("WARNING_LEVEL2", Warning_level2.doubleValue());
        }
        if (key.equals("pref_key_warning_level3")){
            Double Warning_level3 = Double.parseDouble(preferences.getString("pref_key_warning_level3", "1000000"));
            Log.d("MainActivity", "Test: Warning level 3 " + Warning_level3.toString());
            activity.settings.setDouble("WARNING_LEVEL3", Warning_level3.doubleValue());
        }
        if (key.equals("pref_key_contamination_warning_level1")){
            // Contamination levels follow the same pattern under their own keys, each with its own
            // fallback for an absent key.
            Double Warning_level1 = Double.parseDouble(preferences.getString("pref_key_contamination_warning_level1", "300"));
            Log.d("MainActivity", "Test: Contamination warning level 1 " + Warning_level1.toString());
            activity.settings.setDouble("CONTAMINATION_WARNING_LEVEL1", Warning_level1.doubleValue());
        }
        if (key.equals("pref_key_contamination_warning_level2")){
            Double Warning_level2 = Double.parseDouble(preferences.getString("pref_key_contamination_warning_level2", "100000"));
            Log.d("MainActivity", "Test: Contamination warning level 2 " + Warning_level2.toString());
            activity.settings.setDouble("CONTAMINATION_WARNING_LEVEL2", Warning_level2.doubleValue());
        }
        if (key.equals("pref_key_contamination_warning_level3")){
            Double Warning_level3 = Double.parseDouble(preferences.getString("pref_key_contamination_warning_level3", "500000"));
            Log.d("MainActivity", "Test: Contamination warning level 3 " + Warning_level3.toString());
            activity.settings.setDouble("CONTAMINATION_WARNING_LEVEL3", Warning_level3.doubleValue());
        }
        if (key.equals("pref_key_external_display_all_detectors")) {
            Boolean multi_detector_mode = preferences.getBoolean("pref_key_external_display_all_detectors", false);
            Log.d("MainActivity", "Test: Display all detectors " + multi_detector_mode.toString());
            activity.saveBoolean("DISPLAY_ALL_DETECTORS", multi_detector_mode);
        }
        if (key.equals("pref_key_external_clear_bluetooth_cache")) {
            // The clear-cache flag is only saved here; this branch does nothing to the Bluetooth
            // cache itself.
            Boolean clear_cache = preferences.getBoolean("pref_key_external_clear_bluetooth_cache", false);
            Log.d("MainActivity", "Test: Clear Bluetooth cache " + clear_cache.toString());
            activity.saveBoolean("CLEAR_BLUETOOTH_CACHE", clear_cache);
        }
        if (key.equals("pref_key_display_directional_detector")){
            Boolean view = preferences.getBoolean("pref_key_display_directional_detector", false);
            activity.saveBoolean("DISPLAY_DIRECTIONAL_DETECTOR",view);
            // The directional menu entry is shown or hidden to match the flag through the static
            // navigationView, and the home fragment, when it is not null, updates its directional
            // button.
            if (view) MainActivity.navigationView.getMenu().findItem(R.id.directional).setVisible(true);
            else MainActivity.navigationView.getMenu().findItem(R.id.directional).setVisible(false);
            if (MainActivity.homeFragment != null) MainActivity.homeFragment.updateDirectionalButton();
        }
        if (key.equals("pref_key_Averaging")){ //change averaging time
            // Uses key itself and, as fallback, the current settings.averagingTime as text, so an
            // absent key re-saves the current value: with averagingTime 10 the fallback "10"
            // yields 10; the text must be a whole number for parseInt.
            Integer time = Integer.parseInt(preferences.getString(key,Integer.toString(activity.settings.averagingTime)));
            activity.saveInteger("SET_AVERAGING_TIME",time);
        }
        if (key.equals("pref_key_magnetic_compass")){ //change magnetic compass mode
            // The compass choice is saved as is, false when the key is absent.
            Boolean useMagnetic = preferences.getBoolean("pref_key_magnetic_compass", false);
            activity.saveBoolean("USE_MAGNETIC_COMPASS", useMagnetic);
        }
    }
}
