package nu.obtalix.gammaguard;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nu.obtalix.gammaGuard.R;
import nu.obtalix.stubs.BleDetectorStandIn;

import static nu.obtalix.gammaguard.AppHost.dialogShowing;
import static nu.obtalix.gammaguard.AppHost.number;
import static nu.obtalix.gammaguard.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The directional detector (job J8) from the start command's app: Home's Directional button, the
 * front and back detectors picked from the scan list, and the four tabs fed from the counts of
 * both, with two BleDetectorStandIns at their own addresses on the other side of the radio.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectionalDetectorTest {

    static final String FRONT = "C4:BE:84:00:00:01";
    static final String BACK = "C4:BE:84:00:00:02";

    {
        FreshProcess.reset();
    }

    final BleRadio radio = new BleRadio();
    final BleDetectorStandIn front = radio.add(FRONT, "CT007-F01");
    final BleDetectorStandIn back = radio.add(BACK, "CT007-B02");
    final AppHost host = new AppHost();
    MainActivity activity;

    @After
    public void tearDown() {
        radio.close();
    }

    /** J8: front and back connected, the tabs appear and the difference of their counts shows. */
    @Test
    public void bothConnectedShowDifference() {
        // The user turned on "Show the directional detector" earlier.
        host.app.getSharedPreferences("Saved_Settings", Context.MODE_PRIVATE).edit()
                .putBoolean("DISPLAY_DIRECTIONAL_DETECTOR", true).commit();
        front.setCountRate(200);
        back.setCountRate(50);
        activity = host.start();
        host.click("Directional detector");
        assertEquals("Select the front detector", activity.getTitle().toString());

        tap(FRONT);
        assertTrue("front connected and set up", host.waitFor(40000, () -> activity.appState.measuring && !dialogShowing()
                && "Select the back detector".contentEquals(activity.getTitle())));
        tap(BACK);
        assertTrue("back connected and the tabs shown", host.waitFor(40000, () -> activity.appState.logging && !dialogShowing()
                && activity.findViewById(R.id.tablayout) != null));
        assertTrue(radio.linked(FRONT) && radio.linked(BACK));

        TabLayout tabs = activity.findViewById(R.id.tablayout);
        tabs.getTabAt(2).select();
        host.idle(300);
        View hybrid = activity.unnormalizedDirectionalFragment.getView();
        assertTrue("average dose rate and a positive difference (front stronger)", host.waitFor(15000, () ->
                number(hybrid, R.id.AvgDoseRate) > 0 && number(hybrid, R.id.NormalizedDifference) > 0));

        tabs.getTabAt(3).select();
        host.idle(300);
        View list = activity.connectedDevicesFragment.getView();
        assertTrue("both shown connected", host.waitFor(5000, () ->
                "Connected".equals(text(list, R.id.FrontDetectorConnected)) && "Connected".equals(text(list, R.id.BackDetectorConnected))));
        assertEquals(FRONT, text(list, R.id.FrontDetectorAddress));
        assertEquals(BACK, text(list, R.id.BackDetectorAddress));
    }

    /** A rotation recreates the activity with the scan page on show; the app goes on. */
    @Test
    public void scanPageSurvivesRecreation() {
        host.app.getSharedPreferences("Saved_Settings", Context.MODE_PRIVATE).edit()
                .putBoolean("DISPLAY_DIRECTIONAL_DETECTOR", true).commit();
        host.start();
        host.click("Directional detector");
        host.controller.recreate();
        host.idle(300);
        assertTrue(AppHost.screenText(host.controller.get()).contains("Choose a detector"));
    }

    /** Taps the scan list's row of the detector at this address. */
    private void tap(String address) {
        ListView list = activity.findViewById(R.id.listDevice);
        assertNotNull("scan list", list);
        assertTrue("the detector is listed", host.waitFor(15000, () -> row(list, address) >= 0));
        int i = row(list, address);
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        host.idle(300);
    }

    private static int row(ListView list, String address) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (address.equals(text(list.getChildAt(i), R.id.deviceAddress))) {
                return i;
            }
        }
        return -1;
    }
}
