/*
 * Background loop that, while imageUpdating stays true, pauses 25 ms, sends up to four image
 * blocks, and posts a FwProgressUiUpdater to the UI thread when blocksSent is a multiple of 100.
 */
package nu.obtalix.ct007.firmwareUpdate;

class FwProgressPoller
implements Runnable {
    final FwUpdateActivity activity;

    FwProgressPoller(FwUpdateActivity fwUpdateActivity) {
        this.activity = fwUpdateActivity;
    }

    public void run() {
        while (this.activity.imageUpdating) {
            try {
                Thread.sleep(25);
            }
            catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
            int n = 0;
            // Rechecks imageUpdating before each of the up to four sends, so a cleared flag stops
            // sending partway through a batch.
            while (n < 4 & this.activity.imageUpdating) {
                this.activity.sendImageBlock();
                ++n;
            }
            // Skips the UI refresh unless blocksSent is a multiple of 100, including zero.
            if (this.activity.transferState.blocksSent % 100 != 0) continue;
            this.activity.runOnUiThread(new FwProgressUiUpdater(this));
        }
    }
}
