/*
 * Shows a long toast with the not-compatible-update prompt on the connection task's activity.
 */
package nu.obtalix.gammaguard;

import android.widget.Toast;

import nu.obtalix.gammaGuard.R;

class NotCompatibleUpdateToastRunnable implements Runnable {
    final ConnectTask owner;

    NotCompatibleUpdateToastRunnable(ConnectTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Toast.makeText(owner.activity, owner.activity.getString(R.string.prompt_notcompatibleupdate), Toast.LENGTH_LONG).show();
    }
}
