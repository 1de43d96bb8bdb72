/*
 * Sets the shared progress dialog's text to the discovering-services prompt, only when the dialog
 * exists and is showing.
 */
package nu.obtalix.gammaguard;

import nu.obtalix.gammaGuard.R;

class DiscoveringServicesMessageRunnable implements Runnable {
    final ConnectTask owner;

    DiscoveringServicesMessageRunnable(ConnectTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.activity.progressDialog != null && owner.activity.progressDialog.isShowing())
            owner.activity.progressDialog.setMessage(owner.activity.getString(R.string.prompt_discoveringservices));
    }
}
