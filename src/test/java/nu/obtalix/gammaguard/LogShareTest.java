package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nu.obtalix.ct007.cameraProvider.StoredReadingsTable;
import nu.obtalix.gammaGuard.R;
import nu.obtalix.stubs.RadResponderStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10 and J11: sharing on, the camera page's Log button, the survey at RadResponder, the log e-mailed. */
@RunWith(RobolectricTestRunner.class)
public class LogShareTest {

    final AppHost host = new AppHost();
    RadResponderStandIn standIn;

    @After
    public void close() {
        ShareHost.close(host);
        if (standIn != null) {
            standIn.stop();
        }
    }

    @Test
    public void logButtonLogsStoresAndSendsSurveyWithPositionAndEventThenMailsLog() throws Exception {
        // A phone whose camera was calibrated before (J4); the battery broadcast every phone holds.
        host.app.getSharedPreferences("Saved_Settings", 0).edit().putBoolean("CALIBRATION_FLAG", true).commit();
        // 312 tenths of a degree, that is 31.2 °C, goes into the sticky battery broadcast that
        // TimerService reads.
        ShareHost.battery(host, 312);
        MainActivity activity = host.start();
        standIn = ShareHost.startStandIn(host);
        ShareHost.signInFromHome(host);
        ShareHost.tapDialogButton(host, host.app.getString(R.string.prompt_logdata), DialogInterface.BUTTON_POSITIVE);
        ShareHost.tapDialogItem(host, "Stand-in exercise");

        // Camera settings: leave the password prompt, switch camera data logging on.
        ScreensHelper.drawer(host, R.id.camera_settings);
        ShareHost.tapDialogButton(host, host.app.getString(R.string.prompt_passwordsettings), DialogInterface.BUTTON_NEGATIVE);
        ScreensHelper.tap(host, ScreensHelper.settingsScreen(activity), "pref_key_camera_logging");
        // Switching camera logging on starts LocationService; the position is simulated only once
        // it runs.
        assertTrue(host.services.containsKey(LocationService.class.getName()));
        ShareHost.position(host, 59.3293, 18.0686);

        // Measure with the covered camera, then log now.
        ScreensHelper.drawer(host, R.id.camera_detector);
        activity.findViewById(R.id.buttonMeasure).performClick();
        ShareHost.tapDialogButton(host, host.app.getString(R.string.prompt_heatwarning), DialogInterface.BUTTON_POSITIVE);
        TimerService service = host.service(TimerService.class);
        // Each poll feeds one all-zero frame of width*height*3/2 bytes while the camera previews,
        // until the dose rate is no longer NaN or 15 s pass.
        assertTrue("no camera reading", ShareHost.darkFrames(host, 15_000, () -> !Double.isNaN(service.cameraCounts.uSvDoseRate)));
        activity.findViewById(R.id.buttonLogCam).performClick();
        assertTrue("no survey", host.waitFor(5_000, () -> !standIn.receivedSurveys().isEmpty()));

        String survey = standIn.receivedSurveys().get(0);
        assertTrue(survey, survey.contains("\"eventId\":348501"));
        assertTrue(survey, survey.contains("\"latitude\":59.3293") && survey.contains("\"longitude\":18.0686"));
        assertTrue(survey, survey.contains("GammaGuard logged (Camera)"));
        File log = new File(Environment.getExternalStorageDirectory(), "GammaGuard/DataLog-Camera.csv");
        String lines = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Latitude and longitude are separated by a space, then a tab and the Camera-Logging tag.
        assertTrue(lines, lines.contains("59.3293 18.0686\tCamera-Logging"));
        try (Cursor rows = host.app.getContentResolver().query(StoredReadingsTable.contentUri, null, null, null, null)) {
            boolean here = false;
            while (rows.moveToNext()) {
                // here stays true once any row's latitude string equals 59.3293, so rows at other
                // positions do not fail the check.
                here |= "59.3293".equals(rows.getString(rows.getColumnIndex(StoredReadingsTable.COLUMN_LATITUDE)));
            }
            assertTrue("no stored reading at the position", here);
        }

        // E-mail the camera log from the drawer.
        ScreensHelper.drawer(host, R.id.camera_email);
        // The ACTION_SEND inside the chooser must attach the same CSV file read above as its
        // stream.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(log), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
