package nu.obtalix.gammaguard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): starts the app as a user does, lets it run for a few seconds,
 * prints what the screen shows and writes target/screenshot.png. Run with
 * mvn -B test -Dtest=StartApp (the normal test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        MainActivity activity = host.start();
        host.idle(Long.getLong("seconds", 3) * 1000);
        System.out.println("=== Services running: " + host.services.keySet());
        System.out.println("=== Screen:");
        System.out.print(AppHost.screenText(activity));
        File png = new File("target/screenshot.png");
        AppHost.screenshot(activity, png);
        System.out.println("=== Screenshot: " + png.getAbsolutePath());
    }
}
