/*
 * Self-rescheduling Runnable that plays one sound through SoundPlayer on each run. It reposts
 * itself on the service's handler until the service's tone counter runs out.
 */
package nu.obtalix.gammaguard;

import android.util.Log;

class LoudToneTask implements Runnable {
    final ToneService service;

    LoudToneTask(ToneService svc) {
        service = svc;
    }

    public void run() {

        Log.d("ToneService", "Play tone");
        try {
            SoundPlayer.playSound(1, 1.0f);
        } catch (Exception e) {
            Log.d("ToneService", "Failed to play tone");
        }
        // The count is decremented after playing. A count of 3 gives three tones spaced
        // toneInterval apart, and a count of 0 or less still plays once.
        service.toneCount--;
        if (service.toneCount > 0)
            service.handler.postDelayed(this, service.toneInterval);
    }
}
