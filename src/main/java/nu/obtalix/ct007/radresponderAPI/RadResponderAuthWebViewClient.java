/*
 * WebViewClient that drives the login page. It shows the activity's progress dialog while
 * following links and hides it when each page finishes, and it checks each finished URL for the
 * authorization result. A URL containing ?code= stores the code in preferences and starts a
 * RadResponderTokenTask with the activity's client id, secret and redirect URL.
 */
package nu.obtalix.ct007.radresponderAPI;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import nu.obtalix.gammaGuard.R;

class RadResponderAuthWebViewClient extends WebViewClient
{

    /**
     * Set by the first code or by access_denied; the code branch checks it, so reloading the
     * redirect page does not start a second token exchange.
     */
    boolean codeReceived = false;
    final Activity activity;
    final LoginActivity loginActivity;

    RadResponderAuthWebViewClient(LoginActivity LA, Activity act)
    {
        loginActivity = LA;
        activity = act;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {

        // once the page has loaded, hide the progress dialog
        loginActivity.progressDialog.dismiss();
        super.onPageFinished(view, url);

        if (url.contains("?code=") && codeReceived == false)
        {
            Uri uri = Uri.parse(url);
            String authCode = uri.getQueryParameter("code");
            Log.i("", "CODE received");
            codeReceived = true;
            SharedPreferences.Editor editor = loginActivity.preferences.edit();
            editor.putString(loginActivity.getResources().getString(R.string.pref_rr_oauth_code_key), authCode);
            // commit writes synchronously, so the code is already in preferences when
            // RadResponderTokenTask.onPreExecute reads it back.
            editor.commit();
            RadResponderTokenTask tokenTask = new RadResponderTokenTask(activity, loginActivity.preferences);
            tokenTask.execute(loginActivity.clientId, loginActivity.clientSecret, loginActivity.redirectUrl);
        } else if (url.contains("error=access_denied"))
        {
            Log.i("", "ACCESS_DENIED_HERE");
            codeReceived = true;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // The WebView loads the redirect page itself, so onPageFinished sees its "?code=".
        if (url.contains(loginActivity.redirectUrl))
        {
            return false;
        }
        loginActivity.progressDialog.show();
        view.loadUrl(url);
        return true;
    }
}
