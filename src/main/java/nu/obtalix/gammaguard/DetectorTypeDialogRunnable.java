/*
 * Shows a list dialog of detector type names. Tapping one calls DetectorTypeSelectedListener with
 * that index, which stores the chosen name and clears awaitingUserInput.
 */
package nu.obtalix.gammaguard;

import android.app.AlertDialog;

import nu.obtalix.gammaGuard.R;

class DetectorTypeDialogRunnable implements Runnable {
    final ConnectTask owner;
    final String[] detectorTypes;

    DetectorTypeDialogRunnable(ConnectTask owner, String[] detectorTypes) {
        this.owner = owner;
        this.detectorTypes = detectorTypes;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
        builder.setTitle(owner.activity.getString(R.string.prompt_selectdetectortype));

        builder.setItems(detectorTypes, new DetectorTypeSelectedListener(this));

        builder.create().show();
    }
}
