/*
 * AsyncTask that exchanges a stored authorization code for tokens. onPreExecute runs on the UI
 * thread: it caches the activity's resources, shows a progress dialog and reads the code from
 * preferences. doInBackground then posts the code with the client id, secret and redirect URL
 * passed to execute, and onPostExecute stores the tokens and finishes the activity. The background
 * step needs the resources and authCode fields that onPreExecute writes, so that order must hold.
 */
package nu.obtalix.ct007.radresponderAPI;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import nu.obtalix.gammaGuard.R;

import org.json.JSONException;
import org.json.JSONObject;

class RadResponderTokenTask extends AsyncTask<String, Void, JSONObject>
{

    String authCode;
    Activity activity;
    SharedPreferences preferences;
    Resources resources;
    private ProgressDialog progressDialog;

    public RadResponderTokenTask(Activity _activity, SharedPreferences _preferences)
    {
        activity = _activity;
        preferences = _preferences;
    }

    /**
     * Reads params[0] through params[2], so fewer than three arguments throw
     * ArrayIndexOutOfBoundsException; the token URL is the API host resource followed by the token
     * path resource.
     */
    protected JSONObject requestTokenInBackground(String... params)
    {
        // params will be clientId, clientSecret, redirectUrl

        RadResponderTokenRequest tokenReq = new RadResponderTokenRequest();

        JSONObject jObj = tokenReq.requestToken(
                resources.getString(R.string.rr_api_host) + resources.getString(R.string.rr_token_uri),
                authCode,
                params[0], 
                params[1], 
                params[2],
                resources.getString(R.string.rr_grant_type));

        return jObj;
    }

    protected void handleTokenResponse(JSONObject jObj)
    {
        // Null means the post or the parse failed, and JSON missing any of the four keys throws
        // JSONException; both give RESULT_CANCELED. On every path the dialog is then dismissed and
        // the activity finished.
        if (jObj != null)
        {
            try
            {
                String accessToken = jObj.getString("access_token");
                String expiresIn = jObj.getString("expires_in");
                String refreshToken = jObj.getString("refresh_token");
                String name = jObj.getString("name");
                Log.d("Expire", expiresIn);
                
                progressDialog.setMessage("Authentication Successful!");
                SharedPreferences.Editor editor = preferences.edit();
                // Clears the one-time code once the tokens are stored; expires_in is only logged,
                // never saved.
                editor.putString(resources.getString(R.string.pref_rr_oauth_code_key), null);
                editor.putString(resources.getString(R.string.pref_rr_oauth_access_token_key), accessToken);
                editor.putString(resources.getString(R.string.pref_rr_oauth_refresh_token_key), refreshToken);
                editor.putString(resources.getString(R.string.pref_rr_oauth_name_key), name);
                editor.commit();
                activity.setResult(Activity.RESULT_OK);
            } catch (JSONException e)
            {
                e.printStackTrace();
                activity.setResult(Activity.RESULT_CANCELED);
            }
        } else
        {
            Log.d("Error", "Network Error");
            activity.setResult(Activity.RESULT_CANCELED);
        }
        progressDialog.dismiss();
        activity.finish();
    }

    @Override
    protected JSONObject doInBackground(String... params)
    {
        JSONObject jObj = requestTokenInBackground(params);
        return jObj;
    }

    @Override
    protected void onPostExecute(JSONObject jObj)
    {
        handleTokenResponse(jObj);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        resources = activity.getResources();
        
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Contacting RadResponder ...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        // Defaults to an empty string when no code is stored, and that empty string is then sent
        // as the code field.
        authCode = preferences.getString(resources.getString(R.string.pref_rr_oauth_code_key), "");
        progressDialog.show();
    }
}
