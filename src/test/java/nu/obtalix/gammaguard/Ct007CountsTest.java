package nu.obtalix.gammaguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nu.obtalix.ct007.data.Unit;
import nu.obtalix.ct007.data.Units;
import nu.obtalix.stubs.Ct007StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J13: the app in CT007 mode accepts the detector, sets it up, sends it to survey, and the counts
 * packets it then sends reach the dose the UI gets, on top of the dose the detector already held;
 * when the detector closes the link, the app takes it in.
 */
@RunWith(RobolectricTestRunner.class)
public class Ct007CountsTest {

    @Test
    public void countsPacketsReachTheDoseTheUiGets() throws Exception {
        AppHost host = new AppHost();
        Ct007Link.storeCt007Mode(host.app);
        final List<JSONObject> ui = new CopyOnWriteArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    ui.add(new JSONObject(intent.getStringExtra("msg")));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }, new IntentFilter("TIMER_SERVICE_SEND_DATA_TO_UI_gammaGuard"));
        host.start();

        Ct007StandIn detector = new Ct007StandIn();
        detector.setCountsPerSecond(20);
        try {
            assertTrue(Ct007Link.connect(host, detector, 5000));
            assertTrue("no counts reached the UI", host.waitFor(15000,
                    () -> !ui.isEmpty() && ui.get(ui.size() - 1).optDouble("counts") > 0));
            assertEquals(Ct007StandIn.MODE_SURVEY, detector.mode());

            double uSv = ui.get(ui.size() - 1).getDouble("uSvDose");
            DetectorSettings settings = DetectorSettings.instance;
            double uSvPerCount = Units.doseFactor(Unit.uSv.getCode(), settings.countToUsvConversion) * settings.detectorFactor;
            // Its stored 25000 counts plus what it counted since, never more than it has counted.
            assertTrue("dose " + uSv, uSv > 25000 * uSvPerCount);
            assertTrue("dose " + uSv, uSv <= detector.totalCounts() * uSvPerCount);

            detector.dropLink();
            assertTrue("the app notices the closed link", Ct007Link.waitUntilLinkDown(host, 10000));
            // Its read loop ends at the end of the stream instead of reading it again and again.
            long ends = ShadowLog.getLogsForTag("IOThread").stream().filter(l -> l.msg.startsWith("GOT MINUS ONE")).count();
            assertTrue("end of stream read " + ends + " times", ends <= 1);
        } finally {
            detector.dropLink();
        }
    }
}
