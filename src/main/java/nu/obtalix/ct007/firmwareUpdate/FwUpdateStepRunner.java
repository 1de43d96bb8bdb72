package nu.obtalix.ct007.firmwareUpdate;

/**
 * Basic-update counterpart: refreshes line progress text, then finishes the basic update.
 */
class FwUpdateStepRunner
implements Runnable {
    final FwUpdateActivity activity;

    FwUpdateStepRunner(FwUpdateActivity fwUpdateActivity) {
        this.activity = fwUpdateActivity;
    }

    public void run() {
        this.activity.refreshLineProgressText();
        this.activity.finishBasicUpdate();
    }
}
