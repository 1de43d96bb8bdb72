/*
 * Shows or updates the activity's shared progress dialog while a connection is attempted, and
 * picks the message from the mode and the app state. In directional mode, not measuring selects
 * the F connection prompt. Measuring without logging selects the B prompt. Measuring while logging
 * selects the plain connecting prompt. Outside directional mode the plain prompt is always used.
 * Each branch reuses an existing dialog by changing its text and showing it again if hidden; it
 * builds a new one only when the activity holds none.
 */
package nu.obtalix.gammaguard;

import android.app.ProgressDialog;

import nu.obtalix.gammaGuard.R;

class ConnectionDialogRunnable implements Runnable {
    final ConnectTask owner;

    ConnectionDialogRunnable(ConnectTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (MainActivity.directionalMode) {
            if (!owner.activity.appState.measuring) {
                if (owner.activity.progressDialog == null) {
                    // The final true makes the dialog indeterminate, a spinner with no progress
                    // value. The new dialog is stored on the activity so the message runnables can
                    // update it later.
                    owner.activity.progressDialog = ProgressDialog.show(owner.activity, owner.activity.getString(R.string.prompt_pleasewait), owner.activity.getString(R.string.prompt_attempting_connection_F), true);
                    // Not cancelable, so Back cannot close it; it goes away only when code such as
                    // FailedConnectionRunnable or SetupFinishedRunnable dismisses it.
                    owner.activity.progressDialog.setCancelable(false);
                } else {
                    owner.activity.progressDialog.setMessage(owner.activity.getString(R.string.prompt_attempting_connection_F));
                    // A dialog dismissed earlier is shown again rather than rebuilt, so the
                    // activity keeps one dialog instance.
                    if (!owner.activity.progressDialog.isShowing())
                        owner.activity.progressDialog.show();
                } // Display progress dialog while initializing.
            } else if (!owner.activity.appState.logging) {
                if (owner.activity.progressDialog == null) {
                    owner.activity.progressDialog = ProgressDialog.show(owner.activity, owner.activity.getString(R.string.prompt_pleasewait), owner.activity.getString(R.string.prompt_attempting_connection_B), true);
                    owner.activity.progressDialog.setCancelable(false);
                } else {
                    owner.activity.progressDialog.setMessage(owner.activity.getString(R.string.prompt_attempting_connection_B));
                    if (!owner.activity.progressDialog.isShowing())
                        owner.activity.progressDialog.show();
                } // Display progress dialog while initializing.
            } else {
                if (owner.activity.progressDialog == null) {
                    owner.activity.progressDialog = ProgressDialog.show(owner.activity, owner.activity.getString(R.string.prompt_pleasewait), owner.activity.getString(R.string.prompt_connecting), true);
                    owner.activity.progressDialog.setCancelable(false);
                } else {
                    owner.activity.progressDialog.setMessage(owner.activity.getString(R.string.prompt_connecting));
                    if (!owner.activity.progressDialog.isShowing())
                        owner.activity.progressDialog.show();
                } // Display progress dialog while initializing.
            }
        } else  {
            if (owner.activity.progressDialog == null) {
                owner.activity.progressDialog = ProgressDialog.show(owner.activity, owner.activity.getString(R.string.prompt_pleasewait), owner.activity.getString(R.string.prompt_connecting), true);
                owner.activity.progressDialog.setCancelable(false);
            } else {
                owner.activity.progressDialog.setMessage(owner.activity.getString(R.string.prompt_connecting));
                if (!owner.activity.progressDialog.isShowing())
                    owner.activity.progressDialog.show();
            } // Display progress dialog while initializing.
        }
    }
}
