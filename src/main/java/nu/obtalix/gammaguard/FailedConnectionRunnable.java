/*
 * Reports a failed connection: shows a long toast, closes the progress dialog if it is showing,
 * resets updateStep to 0 and disconnects the pending device.
 */
package nu.obtalix.gammaguard;

import android.widget.Toast;

import nu.obtalix.gammaGuard.R;

class FailedConnectionRunnable implements Runnable {
    final ConnectTask owner;

    FailedConnectionRunnable(ConnectTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Toast.makeText(owner.activity, owner.activity.getString(R.string.prompt_failedconnection), Toast.LENGTH_LONG).show();

        if (owner.activity.progressDialog != null && owner.activity.progressDialog.isShowing())
            owner.activity.progressDialog.dismiss();

        owner.activity.appState.updateStep = 0;
        // Disconnects the device at pendingAddress, the one whose connection failed.
        owner.activity.BluetoothLeDisconnect(true, MainActivity.pendingAddress);
    }
}
