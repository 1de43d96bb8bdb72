package nu.obtalix.gammaguard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Camera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import nu.obtalix.ct007.utilities.AppState;
import nu.obtalix.gammaGuard.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera detector (jobs J3 and J4): from the app's Camera page, the camera (Robolectric's
 * ShadowCamera, fed with CameraFrames) is calibrated and measures.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraDetectorTest {

    /** Bright pixels in each measuring frame. */
    static final int HITS = 3;
    /** Frames played while measuring. */
    static final int FRAMES = 600;

    AppHost host;

    /**
     * Each test is a new launch of the app, as in a new process. The JVM's statics outlive a test,
     * so the flag that makes MainActivity start the services is set again, and the settings
     * singleton gets the new Application, as it would when a new process creates it.
     */
    @Before
    public void freshLaunch() {
        AppState.instance.active = true;
        ReflectionHelpers.setField(DetectorSettings.instance, "appContext", MyApp.getInstance().getApplicationContext());
    }

    @After
    public void closeApp() {
        if (host != null && host.controller != null) {
            host.controller.pause().stop().destroy();
            host.runServices();
        }
        if (host != null) {
            // Ends the services' timers, which would otherwise keep reporting into the next test.
            for (org.robolectric.android.controller.ServiceController<?> service : host.services.values()) {
                service.destroy();
            }
        }
        MainActivity.passwordShown = false;
    }

    @Test
    public void measureTurnsBrightPixelsIntoDoseRateThenStops() {
        CameraFrames.smallSensor();
        SharedPreferences prefs = host().app.getSharedPreferences("Saved_Settings", 0);
        // A calibration made earlier: measuring needs one.
        prefs.edit().putBoolean("CALIBRATION_FLAG", true).putInt("THRESHOLD", 12).commit();
        MainActivity activity = host.start();
        activity.findViewById(R.id.buttonCamera).performClick();
        host.idle(300);

        click(MainActivity.cameraViewOneFragment, R.id.buttonMeasure);
        assertTrue(AppHost.screenText(activity).contains(activity.getString(R.string.prompt_heatwarning)));
        ScreensHelper.dialogButton(host, DialogInterface.BUTTON_POSITIVE);

        TimerService timer = host.service(TimerService.class);
        assertEquals(1, TimerService.measuringState);
        assertEquals(FRAMES, CameraFrames.play(timer, FRAMES, HITS));
        // The first numberOfThroughoutFrames frames warm the camera up and count no pixels.
        final long counted = (long) HITS * (FRAMES - timer.settings.numberOfThroughoutFrames);
        assertTrue(host.waitFor(5000, () -> text(MainActivity.cameraViewTwoFragment, R.id.textCntPerFr).startsWith(counted + "/")));
        host.idle(1200);

        // Dose rate = bright pixels per frame x camCountsToUsv (1.0) x 1000 uSv/h.
        double rate = Double.parseDouble(text(MainActivity.cameraViewOneFragment, R.id.textDoseRate));
        assertEquals(HITS * 1000.0, rate, HITS * 1000.0 * 0.03);
        assertEquals(text(MainActivity.cameraViewOneFragment, R.id.textDoseRate), text(MainActivity.cameraViewTwoFragment, R.id.textDoseRate));
        assertFalse("0.00".equals(text(MainActivity.cameraViewTwoFragment, R.id.textDose)));
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2);
        host.idle(300);
        String interpretation = text(MainActivity.cameraViewThreeFragment, R.id.textInterpret);
        assertTrue(interpretation, interpretation.contains(String.format("%.2f", rate)));

        // Stop keeps the data; the camera is released.
        click(MainActivity.cameraViewThreeFragment, R.id.buttonMeasure);
        ScreensHelper.dialogButton(host, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, TimerService.measuringState);
        assertTrue(timer.camera == null);
        assertEquals(activity.getString(R.string.camera_measure), text(MainActivity.cameraViewThreeFragment, R.id.buttonMeasure));
        assertTrue(text(MainActivity.cameraViewTwoFragment, R.id.textCntPerFr).startsWith(counted + "/"));

        // Measure again, then stop and reset clears the data.
        click(MainActivity.cameraViewThreeFragment, R.id.buttonMeasure);
        ScreensHelper.dialogButton(host, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, TimerService.measuringState);
        click(MainActivity.cameraViewThreeFragment, R.id.buttonMeasure);
        ScreensHelper.dialogButton(host, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, TimerService.measuringState);
        assertTrue(text(MainActivity.cameraViewTwoFragment, R.id.textCntPerFr).startsWith("0/"));
        assertEquals("0.00", text(MainActivity.cameraViewThreeFragment, R.id.textDose));
        assertEquals(activity.getString(R.string.interpret_none), text(MainActivity.cameraViewThreeFragment, R.id.textInterpret));
    }

    @Test
    public void calibrationStoresThresholdAndBadPixelsThenNeedsPassword() {
        CameraFrames.smallSensor();
        SharedPreferences prefs = host().app.getSharedPreferences("Saved_Settings", 0);
        prefs.edit().putBoolean("CALIBRATION_FLAG", false).commit();
        MainActivity activity = host.start();
        activity.findViewById(R.id.buttonCamera).performClick();
        host.idle(300);
        assertFalse(MainActivity.cameraViewOneFragment.getView().findViewById(R.id.buttonMeasure).isEnabled());

        click(MainActivity.cameraViewOneFragment, R.id.buttonCalibrate);
        assertTrue(AppHost.screenText(activity).contains(activity.getString(R.string.prompt_calibrate)));
        ScreensHelper.dialogButton(host, DialogInterface.BUTTON_POSITIVE);

        TimerService timer = host.service(TimerService.class);
        // Stage 1 finds the hot pixels, stage 2 the dark level (1), then the camera stops.
        int played = CameraFrames.play(timer, 3 * TimerService.resetDelayMillis, 0);
        assertEquals(TimerService.resetDelayMillis + 1, played);
        host.idle(300);
        assertTrue(prefs.getBoolean("CALIBRATION_FLAG", false));
        assertEquals(1 * 2 + 10, prefs.getInt("THRESHOLD", 0));
        assertEquals(CameraFrames.hotPixels(), prefs.getInt("BAD_PIXEL_ARRAY_size", 0));
        assertTrue(MainActivity.cameraViewOneFragment.getView().findViewById(R.id.buttonMeasure).isEnabled());

        // Calibrating again asks for the password first.
        click(MainActivity.cameraViewOneFragment, R.id.buttonCalibrate);
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.screenText(activity).contains(activity.getString(R.string.prompt_password)));
        ScreensHelper.answerDialog(host, "1234");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm != password && confirm.isShowing());
        ScreensHelper.dialogButton(host, DialogInterface.BUTTON_POSITIVE);
        assertTrue(timer.camera != null && shadowOf(timer.camera).isPreviewing());
        assertEquals(0, TimerService.frameCounter);

        // Closing the program while the camera is open releases it.
        Camera held = timer.camera;
        activity.closeProgram();
        host.idle(100);
        assertTrue(shadowOf(held).isReleased());
    }

    /** A rotation recreates the activity with the Camera page, then the Home page, on show; the app goes on. */
    @Test
    public void cameraPageSurvivesRecreation() {
        host().start().findViewById(R.id.buttonCamera).performClick();
        host.idle(300);
        host.controller.recreate();
        host.idle(300);
        assertTrue(AppHost.screenText(host.controller.get()).contains("Choose a detector"));
        // Rotated again with the Home page on show.
        host.controller.recreate();
        host.idle(300);
        assertTrue(AppHost.screenText(host.controller.get()).contains("Choose a detector"));
    }

    private AppHost host() {
        host = new AppHost();
        return host;
    }

    private void click(android.app.Fragment page, int id) {
        page.getView().findViewById(id).performClick();
        host.idle(100);
    }

    private static String text(android.app.Fragment page, int id) {
        return AppHost.text(page.getView(), id);
    }
}
