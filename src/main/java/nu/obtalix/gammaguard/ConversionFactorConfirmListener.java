/*
 * Confirm handler that saves the activity's pending conversionFactor under "DETECTOR_CONVERSION".
 * It then starts a thread running a DetectorSettingTask whose command string ends with
 * settings.detectorConversion.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.util.Log;

class ConversionFactorConfirmListener
    implements android.content.DialogInterface.OnClickListener
{

    ConversionFactorConfirmListener(PreferenceChangeHandler preferencechangehandler)
    {
        host = preferencechangehandler;
    }

    @Override
    public void onClick(DialogInterface di, int i)
    {
        Log.d("MainActivity", "Test: External detector conversion factor " + host.activity.conversionFactor);
        host.activity.settings.setDouble("DETECTOR_CONVERSION", host.activity.conversionFactor);
        // The task runs on its own thread, so the click callback returns without waiting for the
        // detector exchange.
        new Thread(new DetectorSettingTask(host.activity, "150 V = " + host.activity.settings.detectorConversion, true)).start();
    }

    final PreferenceChangeHandler host;
}
