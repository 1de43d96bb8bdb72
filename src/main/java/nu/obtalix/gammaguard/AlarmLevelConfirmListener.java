package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.util.Log;

//===================================================================
// Listener for alarm level confirmation click
//===================================================================

class AlarmLevelConfirmListener implements DialogInterface.OnClickListener {

    final PreferenceChangeHandler listener;

    AlarmLevelConfirmListener(PreferenceChangeHandler listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Puts the pending externalAlarmLevel and then sends a detector command built from the
        // result.
        Log.d("MainActivity", "Test: External detector alarm level " + listener.activity.externalAlarmLevel);
        listener.activity.settings.setInt("LE_DOSE_RATE_ALARM", listener.activity.externalAlarmLevel);
        // settings.externalAlarmLevel is read only after the put above; keep this order so the
        // command carries whatever value that put leaves there.
        String command = "153 F = " + listener.activity.settings.externalAlarmLevel;
        // The setting task runs on its own thread rather than inside this click callback.
        new Thread(new DetectorSettingTask(listener.activity, command, true)).start();
    }
}
