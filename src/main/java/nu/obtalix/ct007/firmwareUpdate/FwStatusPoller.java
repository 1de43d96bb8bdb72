package nu.obtalix.ct007.firmwareUpdate;

/**
 * A {@link Runnable} that repeatedly calls {@link FwUpdateActivity#sendBasicLine} to communicate with the device.<br/>
 * Runs while {@link FwUpdateActivity#basicUpdating} is true and refreshes the line progress text
 * after each step.
 */
class FwStatusPoller
implements Runnable {
    /**
     * The enclosing {@link FwUpdateActivity}
     */
    final FwUpdateActivity activity;

    /**
     * Constructor
     * @param fwUpdateActivity
     */
    FwStatusPoller(FwUpdateActivity fwUpdateActivity) {
        this.activity = fwUpdateActivity;
    }

    public void run() {
        // The flag is checked once per pass, so clearing basicUpdating stops the loop only after
        // the current sleep, send and refresh. An interrupt is only logged and does not end the
        // loop.
        while (this.activity.basicUpdating) {
            try {
                Thread.sleep(50);
            }
            catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
            this.activity.sendBasicLine();
            this.activity.runOnUiThread(new FwUiPollRefresher(this));
        }
    }
}
