/*
 * Runnable that refreshes the activity's line progress text, then calls finishBasicUpdate on the
 * activity.
 */
package nu.obtalix.ct007.firmwareUpdate;

class FwBasicUpdateFinisher
implements Runnable {
    final FwUpdateActivity activity;

    FwBasicUpdateFinisher(FwUpdateActivity fwUpdateActivity) {
        this.activity = fwUpdateActivity;
    }

    public void run() {
        this.activity.refreshLineProgressText();
        this.activity.finishBasicUpdate();
    }
}
