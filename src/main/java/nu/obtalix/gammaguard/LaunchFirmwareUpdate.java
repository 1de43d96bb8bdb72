/*
 * Runnable that starts the firmware update activity from the activity held by its owning
 * ConnectTask.
 */
package nu.obtalix.gammaguard;

import android.content.Intent;

import nu.obtalix.ct007.firmwareUpdate.FwUpdateActivity;

class LaunchFirmwareUpdate implements Runnable {
    final ConnectTask owner;

    LaunchFirmwareUpdate(ConnectTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        //Create and start firmware intent.
        Intent fwUpdate = new Intent(owner.activity, FwUpdateActivity.class);
        // Request code 0 comes back to that activity's onActivityResult when the update screen
        // returns.
        owner.activity.startActivityForResult(fwUpdate,0);
    }
}
