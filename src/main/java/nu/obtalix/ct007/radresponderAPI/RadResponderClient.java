package nu.obtalix.ct007.radresponderAPI;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import nu.obtalix.gammaGuard.R;

/**
 * Calls the RadResponder API with the OAuth tokens that RadResponderTokenTask stores in the default
 * SharedPreferences. Nothing is kept in the instance, so every client (MainActivity's and
 * TimerService's) sees the same login.
 */
public class RadResponderClient
{
    final Context context;
    final String clientId;
    final String clientSecret;
    final SharedPreferences preferences;

    public RadResponderClient(Context _context, String _clientId, String _clientSecret)
    {
        context = _context;
        clientId = _clientId;
        clientSecret = _clientSecret;
        preferences = PreferenceManager.getDefaultSharedPreferences(_context);
    }

    String getPreference(int keyId)
    {
        String value = preferences.getString(context.getString(keyId), "");
        return (value == null) ? "" : value;
    }

    public boolean isLoggedIn()
    {
        return getPreference(R.string.pref_rr_oauth_access_token_key).length() > 0;
    }

    /**
     * Surveys may be sent once an access token is stored.
     */
    public boolean isAuthorized()
    {
        return isLoggedIn();
    }

    /**
     * The name the token response gave, or "" when nobody is logged in.
     */
    public String getUser()
    {
        return getPreference(R.string.pref_rr_oauth_name_key);
    }

    public void logout()
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(context.getString(R.string.pref_rr_oauth_access_token_key));
        editor.remove(context.getString(R.string.pref_rr_oauth_refresh_token_key));
        editor.remove(context.getString(R.string.pref_rr_oauth_name_key));
        editor.commit();
    }

    /**
     * Returns the events list as the server sends it, a JSON array of objects with "id" and
     * "name", or "" when the server does not answer with a 2xx status.
     */
    public String getEvents() throws IOException
    {
        HttpGet httpGet = new HttpGet(context.getString(R.string.rr_api_host)
                + context.getString(R.string.rr_events_uri));
        String body = execute(httpGet);
        return (body != null) ? body : "";
    }

    /**
     * Sends the survey as a one-survey RadResponderSurveyBatch. True when the server accepted it
     * with a 2xx status.
     */
    public boolean submitSurvey(RadResponderFieldSurvey survey) throws IOException
    {
        RadResponderSurveyBatch batch = new RadResponderSurveyBatch();
        batch.fieldSurveys = new RadResponderFieldSurvey[] { survey };

        HttpPost httpPost = new HttpPost(context.getString(R.string.rr_api_host)
                + context.getString(R.string.rr_fieldsurvey_uri));
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setEntity(new StringEntity(new Gson().toJson(batch), "UTF-8"));
        return execute(httpPost) != null;
    }

    /**
     * Sends the request with the stored access token. Returns the response body when the status
     * is 2xx, otherwise null.
     */
    String execute(HttpUriRequest request) throws IOException
    {
        request.setHeader("Authorization", "Bearer " + getPreference(R.string.pref_rr_oauth_access_token_key));
        DefaultHttpClient httpClient = RadResponderHostnameVerifier.createHttpClient();
        try
        {
            HttpResponse httpResponse = httpClient.execute(request);
            int status = httpResponse.getStatusLine().getStatusCode();
            HttpEntity httpEntity = httpResponse.getEntity();
            String body = (httpEntity != null) ? EntityUtils.toString(httpEntity, "UTF-8") : "";
            return (status >= 200 && status < 300) ? body : null;
        } finally
        {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
