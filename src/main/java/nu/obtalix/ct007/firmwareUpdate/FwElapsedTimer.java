package nu.obtalix.ct007.firmwareUpdate;

import java.util.TimerTask;

/**
 * A timer task that increments {@link FwTransferState#elapsedMs} by 1000 each time it runs.
 */
class FwElapsedTimer
extends TimerTask {
    final FwUpdateActivity activity;

    /**
     * Constructor
     * @param fwUpdateActivity
     */
    FwElapsedTimer(FwUpdateActivity fwUpdateActivity) {
        this.activity = fwUpdateActivity;
    }

    public void run() {
        FwTransferState fwTransferState = this.activity.transferState;
        // Adds a fixed 1000 ms per run, so the total is right only if the task is scheduled at a
        // one-second period.
        fwTransferState.elapsedMs = (int)((long)fwTransferState.elapsedMs + 1000);
    }
}
