package nu.obtalix.gammaguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import nu.obtalix.ct007.data.Units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Counts reaching the app's TimerService come out as the dose-rate broadcast UpdateReceiver reads. */
@RunWith(RobolectricTestRunner.class)
public class TimerServiceCountsTest {

    @Test
    public void countsBecomeDoseRateBroadcast() throws Exception {
        AppHost host = new AppHost();
        host.start();
        assertNotNull(host.service(TimerService.class));
        final List<String> messages = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                messages.add(intent.getStringExtra("msg"));
            }
        }, new IntentFilter("TIMER_SERVICE_SEND_DATA_TO_UI_gammaGuard"));

        // What ProtocolService / ProtocolDataReceiver send for a detector's counts.
        Intent counts = new Intent("PROTOCOL_SERVICE_COUNTS_gammaGuard");
        counts.putExtra("msg", 50L);
        host.app.sendBroadcast(counts);

        // TimerService's one-second tick drains the counts into its collector and broadcasts it.
        final JSONObject[] report = new JSONObject[1];
        assertTrue(host.waitFor(4000, () -> {
            for (String m : messages) {
                try {
                    JSONObject json = new JSONObject(m);
                    if (json.getDouble("counts") == 50.0) {
                        report[0] = json;
                    }
                } catch (org.json.JSONException e) {
                    throw new AssertionError(e);
                }
            }
            return report[0] != null;
        }));
        assertTrue(Double.parseDouble(report[0].getString("avg1")) > 0);
        assertEquals(Units.doseRateUnitName(DetectorSettings.instance.unitChoice), report[0].getString("avg1Unit"));
    }
}
