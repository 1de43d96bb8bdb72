/*
 * Posted by FwProgressPoller onto the UI thread; refreshes the image progress text through the
 * poller's activity.
 */
package nu.obtalix.ct007.firmwareUpdate;

class FwProgressUiUpdater
implements Runnable {
    final FwProgressPoller poller;

    FwProgressUiUpdater(FwProgressPoller firmwareProgressPoller) {
        this.poller = firmwareProgressPoller;
    }

    public void run() {
        this.poller.activity.refreshImageProgressText();
    }
}
