package nu.obtalix.gammaguard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nu.obtalix.ct007.radresponderAPI.LoginActivity;
import nu.obtalix.gammaGuard.R;
import nu.obtalix.stubs.RadResponderStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2: RadResponder sign-in from Home's button, event choice, logout. */
@RunWith(RobolectricTestRunner.class)
public class RadResponderSignInTest {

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
    public void homeLoginSignsInShowsUserKeepsChosenEventAndLogoutClearsIt() throws Exception {
        MainActivity activity = host.start();
        standIn = ShareHost.startStandIn(host);

        // signInFromHome returns LoginActivity's result code, so RESULT_OK means the sign-in went
        // through.
        assertEquals(Activity.RESULT_OK, ShareHost.signInFromHome(host));
        String token = PreferenceManager.getDefaultSharedPreferences(host.app)
                .getString(host.app.getString(R.string.pref_rr_oauth_access_token_key), "");
        assertTrue(token, token.startsWith("access-"));
        String screen = AppHost.screenText(activity);
        assertTrue(screen, screen.contains("RadResponder user: " + RadResponderStandIn.USER_NAME));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonRadResponderLogout).getVisibility());

        ShareHost.tapDialogButton(host, host.app.getString(R.string.prompt_logdata), DialogInterface.BUTTON_POSITIVE);
        ShareHost.tapDialogItem(host, "Stand-in exercise");
        assertEquals(348501, activity.settings.radResponderEventId);

        activity.findViewById(R.id.buttonRadResponderLogout).performClick();
        // Logout gets 100 ms of looper time before its effects are checked.
        host.idle(100);
        assertFalse(activity.radResponderClient.isLoggedIn());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonRadResponderLogin).getVisibility());
        assertFalse(AppHost.screenText(activity).contains(RadResponderStandIn.USER_NAME));

        // Signing in again when the token request cannot reach the server fails, with no old tokens.
        activity.findViewById(R.id.buttonRadResponderLogin).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        standIn.stop();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        WebView web = login.findViewById(R.id.webView);
        // Instead of browsing, the redirect carrying a code is reported directly as a finished
        // page, which triggers the token request.
        shadowOf(web).getWebViewClient().onPageFinished(web, started.getStringExtra("RR_REDIRECT_URL") + "?code=code-1");
        assertTrue(host.waitFor(10_000, login::isFinishing));
        // With no old tokens and no server, the request ends in RESULT_CANCELED within the 10 s
        // wait.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }
}
