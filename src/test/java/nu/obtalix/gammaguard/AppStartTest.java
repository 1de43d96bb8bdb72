/*
 * Starts the app through AppHost and checks that launch puts HomeFragment in the frame container,
 * shows its detector prompt and leaves TimerService running.
 */
package nu.obtalix.gammaguard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nu.obtalix.gammaGuard.R;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsHomeAndRunsTimerService() {
        AppHost host = new AppHost();
        MainActivity activity = host.start();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.frame) instanceof HomeFragment);
        assertTrue(AppHost.screenText(activity).contains("Choose a detector"));
        // The service is found only if AppHost created it from the app's start request while
        // idling.
        assertNotNull(host.service(TimerService.class));
    }
}
