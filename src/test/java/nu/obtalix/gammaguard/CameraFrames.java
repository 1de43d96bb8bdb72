package nu.obtalix.gammaguard;

import android.hardware.Camera;

import org.robolectric.shadows.ShadowCamera;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone camera for the camera tests. Robolectric's ShadowCamera plays the device; this class
 * gives it a small sensor and makes its NV21 preview frames: a covered, dark sensor whose luma
 * repeats the DARK table (level 3 marks a hot pixel), plus a few bright pixels where particles hit.
 */
final class CameraFrames {

    static final int WIDTH = 32;
    static final int HEIGHT = 24;
    /** Dark luma levels, repeated over the sensor; 3 is a hot pixel. */
    static final int[] DARK = {0, 1, 0, 1, 1, 0, 3, 1};
    static final int HOT = 3;
    /** Luma of a pixel hit by a particle. */
    static final int HIT = 200;

    private CameraFrames() {
    }

    /** Gives camera id 0 a small sensor: its only preview size is WIDTH x HEIGHT. */
    static void smallSensor() {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        ShadowCamera.ShadowParameters shadow = shadowOf(parameters);
        shadow.initSupportedPreviewSizes();
        shadow.addSupportedPreviewSize(WIDTH, HEIGHT);
        parameters.setPreviewSize(WIDTH, HEIGHT);
        camera.setParameters(parameters);
        camera.release();
    }

    /** Number of sensor pixels that are hot in every dark frame. */
    static int hotPixels() {
        int count = 0;
        for (int i = 0; i < WIDTH * HEIGHT; i++) {
            count += DARK[i % DARK.length] == HOT ? 1 : 0;
        }
        return count;
    }

    /** A dark frame with hits bright pixels; seq moves the hits from frame to frame, off the hot pixels. */
    static byte[] frame(int hits, int seq) {
        int pixels = WIDTH * HEIGHT;
        byte[] nv21 = new byte[pixels * 3 / 2];
        for (int i = 0; i < pixels; i++) {
            nv21[i] = (byte) DARK[i % DARK.length];
        }
        for (int i = pixels; i < nv21.length; i++) {
            nv21[i] = (byte) 128;
        }
        for (int j = 0; j < hits; j++) {
            int at = (seq * 37 + j * 101) % pixels;
            if (DARK[at % DARK.length] == HOT) {
                at = (at + 1) % pixels;
            }
            nv21[at] = (byte) HIT;
        }
        return nv21;
    }

    /**
     * Plays up to count frames with hits bright pixels each into the camera the service holds,
     * while that camera is previewing. Returns the number of frames played.
     */
    static int play(TimerService service, int count, int hits) {
        int played = 0;
        while (played < count) {
            Camera camera = service.camera;
            if (camera == null || !shadowOf(camera).isPreviewing()) {
                break;
            }
            shadowOf(camera).invokePreviewCallback(frame(hits, played));
            played++;
        }
        return played;
    }
}
