package nu.obtalix.ct007.radresponderAPI;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import nu.obtalix.gammaGuard.R;
import nu.obtalix.gammaguard.AppHost;
import nu.obtalix.gammaguard.MainActivity;
import nu.obtalix.stubs.RadResponderStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in from Home's button through LoginActivity against the RadResponder stand-in: token stored, user known. */
@RunWith(RobolectricTestRunner.class)
public class RadResponderSignInTest {

    RadResponderStandIn standIn = new RadResponderStandIn("gammaguard", "gammaguard-secret");

    @Before
    public void startServer() throws Exception {
        // The port is rr_api_host's; another test run on this machine may hold it for a while.
        for (int tries = 1; ; tries++) {
            try {
                standIn.start(RadResponderStandIn.DEFAULT_PORT, 60000);
                return;
            } catch (java.net.BindException e) {
                if (tries == 60) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    @After
    public void stopServer() {
        standIn.stop();
    }

    @Test
    public void signInStoresTokenAndUser() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = host.start();
        main.findViewById(R.id.buttonRadResponderLogin).performClick();
        Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();

        // What the WebView does with the sign-in page: the stand-in redirects to the callback with a code.
        WebView web = (WebView) login.findViewById(R.id.webView);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String callback = page.getHeaderField("Location");
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, callback));
        client.onPageFinished(web, callback);

        // The token exchange runs in the background, then LoginActivity finishes.
        assertTrue(host.waitFor(5000, login::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        RadResponderClient rr = new RadResponderClient(main, main.getString(R.string.rr_client_id), main.getString(R.string.rr_client_secret));
        assertTrue(rr.isLoggedIn());
        assertEquals(RadResponderStandIn.USER_NAME, rr.getUser());

        // Back on Home the user is shown.
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, null);
        host.idle(200);
        assertTrue(AppHost.screenText(main).contains(RadResponderStandIn.USER_NAME));
    }
}
