/*
 * Finishes detector setup on the UI thread: clears cached fragments, navigates to the external or
 * directional detector screen, and dismisses the connecting dialog. It then compares the
 * conversion factor read from the device with the registry default. When they disagree, it shows
 * an alert that offers to keep the device value (ConversionOkListener) or reset it
 * (ResetConversionListener).
 */
package nu.obtalix.gammaguard;

import android.app.AlertDialog;
import android.util.Log;

import nu.obtalix.gammaGuard.R;

class SetupFinishedRunnable implements Runnable {
    final DetectorSetupRunnable setupTask;

    SetupFinishedRunnable(DetectorSetupRunnable setupTask) {
        this.setupTask = setupTask;
    }

    @Override
    public void run() {
        // Proceed to the appropriate detector fragment.
        if (!MainActivity.directionalMode) {
            // Outside directional mode, all four cached fragments are cleared before navigating.
            // In directional mode, directionalFragment and the scan fragment are cleared, so the
            // pager is built once both detectors are in.
            setupTask.activity.sumFragment = null;
            setupTask.activity.connectedDevicesFragment = null;
            setupTask.activity.detectorScanFragment = null;
            MainActivity.externalFragment = null;
            setupTask.activity.navigateFragment(R.id.external_detector, false);
        } else {
            setupTask.activity.directionalFragment = null;
            setupTask.activity.detectorScanFragment = null;
            setupTask.activity.navigateFragment(R.id.directional_detector, false);
        }
        Log.d("MainActivity", "Test: Dismissing connecting dialog");
        // Dismissed after navigation, and only if still showing; a null or hidden dialog is
        // skipped.
        if (setupTask.activity.progressDialog != null && setupTask.activity.progressDialog.isShowing()) {
            setupTask.activity.progressDialog.dismiss();
            Log.d("MainActivity", "Test: Connecting dialog dismissed");
        }

        // Both values must be positive, so a timed-out read (deviceConversion 0) or an unknown
        // default never triggers the alert. For example, device 175 and default 150 show it; 150
        // and 150 do not.
        if (setupTask.activity.deviceConversion > 0 && setupTask.activity.defaultConversion > 0 && setupTask.activity.deviceConversion != setupTask.activity.defaultConversion) {
            // Lines in order: intro, default value with its unit, second prompt, device value with
            // its unit, closing prompt.
            String message =
                    setupTask.activity.getString(R.string.prompt_unexpectedconversion1) +
                            System.getProperty("line.separator") +
                            setupTask.activity.defaultConversion +
                            " " + setupTask.activity.getString(R.string.unit_cpmusvh) +
                            System.getProperty("line.separator") +
                            setupTask.activity.getString(R.string.prompt_unexpectedconversion2) +
                            System.getProperty("line.separator") +
                            setupTask.activity.deviceConversion +
                            " " + setupTask.activity.getString(R.string.unit_cpmusvh) +
                            System.getProperty("line.separator") +
                            setupTask.activity.getString(R.string.prompt_unexpectedconversion3);

            AlertDialog.Builder builder = new AlertDialog.Builder(setupTask.activity);
            builder.setTitle(setupTask.activity.getString(R.string.prompt_attention));
            builder.setMessage(message);

            // OK keeps the device value; the negative button writes the default back through
            // ResetConversionListener.
            builder.setPositiveButton(setupTask.activity.getString(R.string.prompt_ok), new ConversionOkListener(this));
            builder.setNegativeButton(setupTask.activity.getString(R.string.prompt_resetconversion), new ResetConversionListener(this));

            builder.create().show();
        }
    }
}
