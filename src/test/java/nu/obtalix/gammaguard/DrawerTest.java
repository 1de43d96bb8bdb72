/*
 * Starts MainActivity through AppHost, then walks a table of drawer menu ids and the fragment
 * classes they should show. For each row it fires the menu item, lets queued work run, and checks
 * three things: the fragment in R.id.frame has the expected class, its view is built, and the
 * drawer marks that item checked.
 */
package nu.obtalix.gammaguard;

import android.app.Fragment;
import android.support.design.widget.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nu.obtalix.gammaGuard.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** MainActivity starts, and each drawer item opens its page (close and e-mail are tested elsewhere). */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void eachDrawerItemOpensItsPage() {
        AppHost host = new AppHost();
        MainActivity activity = host.start();
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.drawer);
        // Each row pairs a menu item id, boxed as an Integer, with the class of the fragment the
        // frame should hold after the tap. The rows are visited in order.
        Object[][] pages = {
                {R.id.camera_detector, CameraFragment.class},
                {R.id.camera_settings, SettingsFragment.class},
                {R.id.external_detector, ExternalFragment.class},
                {R.id.external_settings, ExternalPrefsFragment.class},
                {R.id.directional_detector, DetectorScanFragment.class},
                {R.id.directional_settings, DirectionalPrefsFragment.class},
                {R.id.home, HomeFragment.class},
        };
        for (Object[] page : pages) {
            int id = (Integer) page[0];
            // A tap on the item: the menu hands it to the NavigationView's listener.
            assertTrue(drawer.getMenu().performIdentifierAction(id, 0));
            // Gives the fragment change time to be applied before the frame is read.
            host.idle(100);
            Fragment shown = activity.getFragmentManager().findFragmentById(R.id.frame);
            assertEquals(page[1], shown.getClass());
            // A null view would mean the fragment is attached but its layout was never inflated.
            assertNotNull(shown.getView());
            // Checks that the drawer's highlight follows the tapped item, not only the frame's
            // content.
            assertEquals(id, drawer.getCheckedItem().getItemId());
        }
    }
}
