/*
 * Shows a long toast with the not-compatible prompt on the connection task's activity.
 */
package nu.obtalix.gammaguard;

import android.widget.Toast;

import nu.obtalix.gammaGuard.R;

class NotCompatibleToastRunnable implements Runnable {
    final ConnectTask owner;

    NotCompatibleToastRunnable(ConnectTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Toast.makeText(owner.activity, owner.activity.getString(R.string.prompt_notcompatible), Toast.LENGTH_LONG).show();
    }
}
