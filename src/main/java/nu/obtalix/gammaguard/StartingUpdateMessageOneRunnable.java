/*
 * Sets the shared progress dialog's text to the starting-update prompt, only when the dialog
 * exists and is showing.
 */
package nu.obtalix.gammaguard;

import nu.obtalix.gammaGuard.R;

class StartingUpdateMessageOneRunnable implements Runnable {
    final ConnectTask owner;

    StartingUpdateMessageOneRunnable(ConnectTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.activity.progressDialog != null && owner.activity.progressDialog.isShowing())
            owner.activity.progressDialog.setMessage(owner.activity.getString(R.string.prompt_startingupdate));
    }
}
