/*
 * Posted by FwStatusPoller onto the UI thread to refresh the activity's line progress text.
 */
package nu.obtalix.ct007.firmwareUpdate;

class FwUiPollRefresher
implements Runnable {
    final FwStatusPoller poller;

    FwUiPollRefresher(FwStatusPoller fwStatusPoller) {
        this.poller = fwStatusPoller;
    }

    public void run() {
        this.poller.activity.refreshLineProgressText();
    }
}
