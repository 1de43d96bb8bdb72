/*
 * Activity that opens an OAuth authorization page in a WebView. onCreate reads the client id,
 * client secret, redirect URL and scopes from the launching intent, formats them into the
 * authorization URL from string resources, shows a progress dialog the user cannot cancel and
 * loads the page. RadResponderAuthWebViewClient later reads clientId, clientSecret, redirectUrl,
 * preferences and progressDialog from this activity, so all of them are set before loadUrl.
 */
package nu.obtalix.ct007.radresponderAPI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import nu.obtalix.gammaGuard.R;

public class LoginActivity extends Activity
{
    String clientId;
    String clientSecret;
    String redirectUrl;
    String authUrl;
    RadResponderScopes scopes;
    ProgressDialog progressDialog;
    SharedPreferences preferences;
    
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        // redirectUrl and clientId need to be non-null, since URLEncoder.encode is called on both
        // below.
        Bundle bundle = getIntent().getExtras();
        clientId = bundle.getString("RR_CLIENT_ID");
        clientSecret = bundle.getString("RR_CLIENT_SECRET");
        redirectUrl = bundle.getString("RR_REDIRECT_URL");
        scopes = (RadResponderScopes)getIntent().getSerializableExtra("RR_SCOPES");
        
        try
        {
            // The joined format string takes, in order, the scope string, the URL-encoded redirect
            // URL and the URL-encoded client id; if encoding throws, authUrl stays null.
            authUrl = String.format(getResources().getString(R.string.rr_api_host)
                    + getResources().getString(R.string.rr_oauth_uri), scopes.getScopeString(),
                    URLEncoder.encode(redirectUrl, "UTF-8"), URLEncoder.encode(clientId, "UTF-8"));
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        
        progressDialog = ProgressDialog.show(LoginActivity.this,
                getString(R.string.prompt_loading), getString(R.string.prompt_pleasewait), true);
        progressDialog.setCancelable(false);
        
        WebView webView = (WebView)findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new RadResponderAuthWebViewClient(this, this));
        webView.loadUrl(authUrl);
    }
}
