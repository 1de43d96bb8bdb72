/*
 * Confirm handler that stores the activity's externalScreens set under "DETECTOR_SCREENS". It then
 * turns the stored set into a comma list of flags and sends that list to the detector through a
 * DetectorSettingTask.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.util.Log;

class DetectorScreensConfirmListener
    implements android.content.DialogInterface.OnClickListener
{

    DetectorScreensConfirmListener(PreferenceChangeHandler preferencechangehandler)
    {
        host = preferencechangehandler;
    }

    @Override
    public void onClick(DialogInterface di, int i)
    {
        Log.d("MainActivity", "Test: External detector screens "+String.valueOf(host.activity.externalScreens));
        host.activity.settings.setStringSet("DETECTOR_SCREENS", host.activity.externalScreens);

        // Each entry from "1" to "4" adds "1," if it is in settings.detectorScreens and "0,"
        // otherwise; any other entries are ignored. For example, the set {"1","3"} gives
        // "1,0,1,0,", and the command becomes "155 X = 0,1,0,1,0,0,0,0,0,0,0".
        String screenSwitches = "";

        if (host.activity.settings.detectorScreens.contains("1"))
            screenSwitches = screenSwitches+"1,";
        else
            screenSwitches = screenSwitches+"0,";

        if (host.activity.settings.detectorScreens.contains("2"))
            screenSwitches = screenSwitches+"1,";
        else
            screenSwitches = screenSwitches+"0,";

        if (host.activity.settings.detectorScreens.contains("3"))
            screenSwitches = screenSwitches+"1,";
        else
            screenSwitches = screenSwitches+"0,";

        if (host.activity.settings.detectorScreens.contains("4"))
            screenSwitches = screenSwitches+"1,";
        else
            screenSwitches = screenSwitches+"0,";

        new Thread(new DetectorSettingTask(host.activity, "155 X = 0,"+screenSwitches+"0,0,0,0,0,0", true)).start();
    }


    final PreferenceChangeHandler host;
}
