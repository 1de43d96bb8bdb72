/*
 * Cancel handler that re-saves the settings object's current detectorScreens set under
 * "DETECTOR_SCREENS". It sends nothing to the detector.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.util.Log;

class DetectorScreensCancelListener
    implements android.content.DialogInterface.OnClickListener
{

    DetectorScreensCancelListener(PreferenceChangeHandler preferencechangehandler)
    {
        host = preferencechangehandler;
    }

    @Override
    public void onClick(DialogInterface di, int i)
    {
        Log.d("MainActivity", "Test: User canceled - External detector screens " + host.activity.settings.detectorScreens);
        host.activity.settings.setStringSet("DETECTOR_SCREENS", host.activity.settings.detectorScreens);
    }

    final PreferenceChangeHandler host;
}
