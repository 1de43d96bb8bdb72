/*
 * Handles the OK button of the conversion-mismatch alert by doing nothing, so the device's
 * conversion factor is kept and the dialog simply closes.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;

class ConversionOkListener implements DialogInterface.OnClickListener {
    final SetupFinishedRunnable parent;

    ConversionOkListener(SetupFinishedRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {

    }
}
