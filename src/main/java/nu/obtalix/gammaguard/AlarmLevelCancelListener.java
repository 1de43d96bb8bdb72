/*
 * Cancel handler that writes the settings object's current externalAlarmLevel back under the
 * "LE_DOSE_RATE_ALARM" key. The stored preference ends up matching the field the settings already
 * hold, and nothing is sent to the detector.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.util.Log;

class AlarmLevelCancelListener
        implements android.content.DialogInterface.OnClickListener
{

    AlarmLevelCancelListener(PreferenceChangeHandler preferencechangehandler)
    {
        host = preferencechangehandler;
    }

    @Override
    public void onClick(DialogInterface di, int i)
    {
        Log.d("MainActivity", "Test: User canceled - External detector alarm level " + host.activity.settings.externalAlarmLevel);
        host.activity.settings.setDouble("LE_DOSE_RATE_ALARM", host.activity.settings.externalAlarmLevel);
    }

    final PreferenceChangeHandler host;
}
