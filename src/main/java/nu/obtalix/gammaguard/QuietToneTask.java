/*
 * Same self-rescheduling tone loop as LoudToneTask; the only difference is 0.5f instead of 1.0f as
 * the second argument to playSound.
 */
package nu.obtalix.gammaguard;

import android.util.Log;

class QuietToneTask implements Runnable {
    final ToneService service;

    QuietToneTask(ToneService svc) {
        service = svc;
    }

    public void run() {

        Log.d("ToneService", "Play tone");
        try {
            SoundPlayer.playSound(1, 0.5f);
        } catch (Exception e) {
            Log.d("ToneService", "Failed to play tone");
        }
        // Each run consumes one count, so a count of 2 plays two tones, and a count of 0 or less
        // still plays once.
        service.toneCount--;
        if (service.toneCount > 0)
            service.handler.postDelayed(this, service.toneInterval);
    }
}
