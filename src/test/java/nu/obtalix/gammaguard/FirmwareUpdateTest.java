package nu.obtalix.gammaguard;

import android.content.Intent;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import nu.obtalix.ct007.firmwareUpdate.FwUpdateActivity;
import nu.obtalix.gammaGuard.R;
import nu.obtalix.stubs.BleDetectorStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J12: a BLE detector with firmware older than Botspine.version, from the start command's app:
 * ConnectTask's update path, FwUpdateActivity sending Botspine.bin over OAD, then the detector's
 * BASIC program over the console, with a BleDetectorStandIn on the other side of the radio.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    static final String ADDRESS = "C4:BE:84:12:34:57";
    static final String NAME = "CT007-S12";

    final BleRadio radio = new BleRadio();
    final AppHost host = new AppHost();
    final BleDetectorStandIn detector = radio.add(new BleDetectorStandIn(ADDRESS, NAME));
    MainActivity activity;

    @After
    public void tearDown() {
        radio.close();
    }

    /** From the outdated revision to every image block and the BASIC program on the detector, then a normal reconnect. */
    @Test
    public void outdatedFirmwareGetsImageAndBasicProgram() throws IOException {
        byte[] image = asset("Botspine.bin");
        long bundled = Long.parseLong(new String(asset("Botspine.version"), StandardCharsets.US_ASCII).trim());
        detector.setFirmwareRevision(bundled - 1);
        detector.setImageRevision(new String(image, 8, 4, StandardCharsets.US_ASCII), bundled);

        activity = host.start();
        host.click("External detector");
        ListView list = activity.findViewById(R.id.listDevice);
        assertTrue("the detector is listed", host.waitFor(15000, () -> list.getChildCount() > 0));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

        // Session 1: the detector reboots into its update image and the app comes back with the image.
        ActivityController<FwUpdateActivity> update = startUpdate();
        assertTrue("REBOOT UP reached the detector", detector.consoleLines().contains("REBOOT UP"));
        assertTrue("every block of Botspine.bin reached the detector", host.waitFor(15000, () -> update.get().isFinishing()));
        assertEquals(image.length / 16, detector.imageBlocksReceived());
        assertArrayEquals(image, detector.receivedImage());
        assertEquals(update.get().getString(R.string.fwupdate_updatingimagecomplete), AppHost.text(update.get().getWindow().getDecorView(), R.id.tw_log).trim());
        finish(update);

        // Session 2: once the detector runs the new image, the BASIC program goes over the console.
        ActivityController<FwUpdateActivity> basic = startUpdate();
        int[] most = {0};
        ProgressBar progress = basic.get().findViewById(R.id.pb_progress);
        assertTrue("the BASIC program reached the detector", host.waitFor(20000, () -> {
            most[0] = Math.max(most[0], progress.getProgress());
            return basic.get().isFinishing();
        }));
        assertTrue("progress was shown", most[0] > 0);
        assertEquals("REM \"" + NAME + "\"", detector.programLine(3630));
        assertEquals("REM \"" + ADDRESS.substring(15) + "\"", detector.programLine(3640));
        assertEquals("T(31) = 1", detector.programLine(30));
        finish(basic);

        // Then the app reconnects normally: no further update, the detector measures.
        assertTrue("the app reconnects and measures", host.waitFor(40000, () -> radio.linked(ADDRESS) && activity.appState.measuring
                && !activity.appState.readingSettings && detector.timerRunning(0) && activity.findViewById(R.id.tabLayout) != null));
        assertEquals(0, activity.appState.updateStep);
        assertFalse(shadowOf(activity).peekNextStartedActivityForResult() != null);
    }

    /** Waits for ConnectTask to start FwUpdateActivity and starts it as the host would. */
    private ActivityController<FwUpdateActivity> startUpdate() {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue("FwUpdateActivity was started", host.waitFor(40000, () -> shadow.peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(FwUpdateActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<FwUpdateActivity> c = Robolectric.buildActivity(FwUpdateActivity.class, started.intent).setup();
        lastStarted = started.intent;
        return c;
    }

    private Intent lastStarted;

    /** Closes the finished update screen and hands its result back to MainActivity. */
    private void finish(ActivityController<FwUpdateActivity> c) {
        ShadowActivity shadow = shadowOf(c.get());
        c.pause().stop().destroy();
        shadowOf(activity).receiveResult(lastStarted, shadow.getResultCode(), shadow.getResultIntent());
        host.idle(300);
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream in = host.app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }
}
