package nu.obtalix.ct007.firmwareUpdate;

import java.util.TimerTask;

/**
 * A timer task whose run method does nothing.
 */
class FwIdleTask
extends TimerTask {
    /**
     * The enclosing {@link FwUpdateActivity}
     */
    final FwUpdateActivity activity;

    /**
     * Constructor
     * @param fwUpdateActivity
     */
    FwIdleTask( FwUpdateActivity fwUpdateActivity) {
        // The activity is stored but run never uses it, so scheduling this task has no effect.
        this.activity = fwUpdateActivity;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
    }
}
