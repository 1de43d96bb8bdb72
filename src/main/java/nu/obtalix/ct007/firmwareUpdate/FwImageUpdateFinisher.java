package nu.obtalix.ct007.firmwareUpdate;

/**
 * Refreshes the image progress text and then finishes the image update, in that order, on
 * whichever thread runs it.
 */
class FwImageUpdateFinisher
implements Runnable {
    final FwUpdateActivity activity;

    /**
     * Constructor
     */
    FwImageUpdateFinisher(FwUpdateActivity fwUpdateActivity) {
        this.activity = fwUpdateActivity;
    }

    /**
     * When an object implementing interface <code>Runnable</code> is used
     * to create a thread, starting the thread causes the object's
     * <code>run</code> method to be called in that separately executing
     * thread.
     * <p>
     * The general contract of the method <code>run</code> is that it may
     * take any action whatsoever.
     *
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        this.activity.refreshImageProgressText();
        this.activity.finishImageUpdate();
    }
}
