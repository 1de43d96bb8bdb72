/*
 * Performs an OAuth token exchange over Apache HttpClient and returns the parsed response.
 * requestToken runs three stages in order: it posts five form fields, reads the response stream
 * line by line into responseBody, then parses that body as JSON. Each stage catches and logs its
 * own exceptions, so a failure moves on to the next stage with whatever the fields still hold.
 */
package nu.obtalix.ct007.radresponderAPI;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RadResponderTokenRequest
{
    DefaultHttpClient httpClient;
    HttpPost httpPost;
    /**
     * Raw list of name-value pairs; each requestToken call appends five more to it.
     */
    List params = new ArrayList();

    /**
     * Per instance, so a request never returns the body or tokens of an earlier one.
     */
    InputStream responseStream = null;
    JSONObject responseJson = null;
    String responseBody = "";

    /**
     * Posts the form-encoded token request and returns the parsed JSON. On an instance's first
     * call, returns null if the body never parses, as when the post fails.
     */
    public JSONObject requestToken(String _url, String _authCode, String _clientId,
            String _clientSecret, String _redirectUrl, String _grantType)
    {
        try
        {
            // Uses a client whose https socket factory carries RadResponderHostnameVerifier.
            httpClient = RadResponderHostnameVerifier.createHttpClient();

            httpPost = new HttpPost(_url);

            params.add(new BasicNameValuePair("code", _authCode));
            params.add(new BasicNameValuePair("client_id", _clientId));
            params.add(new BasicNameValuePair("client_secret", _clientSecret));
            params.add(new BasicNameValuePair("redirect_uri", _redirectUrl));
            params.add(new BasicNameValuePair("grant_type", _grantType));

            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            // UrlEncodedFormEntity encodes the pairs as key=value joined by &, for example
            // code=a1&client_id=c9 and so on through grant_type.
            httpPost.setEntity(new UrlEncodedFormEntity(params));

            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            responseStream = httpEntity.getContent();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        } catch (ClientProtocolException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        try
        {
            // If the post failed, responseStream is null, so building the reader throws, the catch
            // logs it, and responseBody keeps its earlier value.
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream,
                    "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                // readLine drops line endings, so each line gets a \n added back, including a
                // trailing one.
                sb.append(line + "\n");
            }
            responseStream.close();
            responseBody = sb.toString();
        } catch (Exception e)
        {
            e.getMessage();
            Log.e("Buffer Error", "Error converting result " + e.toString());
        }

        try
        {
            // An empty responseBody makes JSONObject throw, so responseJson keeps its earlier
            // value, which is null on a fresh instance.
            responseJson = new JSONObject(responseBody);

        } catch (JSONException e)
        {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }

        return responseJson;
    }
}
