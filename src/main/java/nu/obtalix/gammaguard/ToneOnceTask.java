/*
 * Plays one tone per run and reposts itself on the service handler after toneInterval until
 * toneCount runs out.
 */
package nu.obtalix.gammaguard;

import android.util.Log;

class ToneOnceTask implements Runnable {

    final ToneService toneService;

    ToneOnceTask(ToneService svc){this.toneService=svc;}
    @Override
    public void run() {
        Log.d("ToneService","Play tone");
        try {
            SoundPlayer.playSound(1, 1.0f);
        }
        catch(Exception e){
            Log.d("ToneService","Failed to play tone");
        }
        // The count falls even when playback throws, so the sequence always ends. A toneCount of 2
        // plays twice, and a toneCount of 1 or less plays once.
        toneService.toneCount--;
        if(toneService.toneCount>0) {
            toneService.handler.postDelayed(this, toneService.toneInterval);
        }
    }
}
