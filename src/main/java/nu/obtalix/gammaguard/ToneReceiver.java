/*
 * Receives two broadcast actions and starts tones on the tone service, passing the count from the
 * "msg" extra, which is 0 when absent. Protocol-service counts start tones only outside
 * directional mode, with 200 and 2. Timer-service counts start tones in every mode, with 1000 and
 * 2.
 */
package nu.obtalix.gammaguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class ToneReceiver extends BroadcastReceiver {
    final ToneService toneService;
    ToneReceiver(ToneService svc){this.toneService=svc;}
    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity.getCurrentURL();
        String action=intent.getAction();

        // An action matching neither name is ignored.
        if(action.equals("PROTOCOL_SERVICE_COUNTS_gammaGuard")) {
            long counts = 0;
            if(!MainActivity.directionalMode) {
                counts = intent.getLongExtra("msg", 0);
                Log.d("ToneService", "tone service ps count received");
                toneService.startTones(counts, 200, 2);
            }
        }
        else if(action.equals("TIMER_SERVICE_COUNTS_gammaGuard")) {
            long counts = 0;
            counts = intent.getLongExtra("msg", 0);
            toneService.startTones(counts, 1000, 2);
        }
    }
}
