package nu.obtalix.ct007.firmwareUpdate;

import android.util.Log;

import java.util.TimerTask;

class FwImageInfoTimeout
extends TimerTask {
    /**
     * The enclosing {@link FwUpdateActivity}
     */
    final FwUpdateActivity activity;

    /**
     * Constructor
     * @param fwUpdateActivity
     */
    FwImageInfoTimeout(FwUpdateActivity fwUpdateActivity) {
        this.activity = fwUpdateActivity;
    }

    /*
     * Waits 10 seconds then checks if {@link FwUpdateActivity#awaitingTargetInfo} is still true.
     * If so, sets the settings' cacheRefreshPending to true, updateStep to 3 and calls {@link FwUpdateActivity#finish()}
     */
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        try {
            // Sleeps 10000 ms on the timer thread, on top of any scheduling delay, which also
            // holds up other tasks on the same Timer. An interrupt is only logged and the check
            // still runs.
            Thread.sleep(10000);
        }
        catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        }
        if (this.activity.awaitingTargetInfo) {
            Log.d(FwUpdateActivity.TAG, "Test: Waiting for image info timed out. Resetting update state and clearing BT cache.");
            this.activity.settings.cacheRefreshPending = true;
            this.activity.settings.updateStep = 3;
            this.activity.finish();
        }
    }
}
