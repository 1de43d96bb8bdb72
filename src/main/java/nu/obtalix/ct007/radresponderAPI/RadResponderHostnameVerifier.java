/*
 * Wraps the HTTPS hostname verifier of an Apache DefaultHttpClient. createHttpClient takes the
 * https scheme's SSLSocketFactory and installs this wrapper unless the factory already holds one,
 * and verify passes each check to the wrapped verifier unchanged.
 */
package nu.obtalix.ct007.radresponderAPI;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;

public class RadResponderHostnameVerifier extends AbstractVerifier
{
    private final X509HostnameVerifier delegate;

    public RadResponderHostnameVerifier(X509HostnameVerifier delegate)
    {
        this.delegate = delegate;
    }

    public static DefaultHttpClient createHttpClient()
    {
        DefaultHttpClient httpClient = new DefaultHttpClient();

        SSLSocketFactory factory = ((SSLSocketFactory)httpClient.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory());
        X509HostnameVerifier delegate = factory.getHostnameVerifier();
        // The instanceof check stops repeated calls from nesting wrappers when clients share one
        // factory.
        if (!(delegate instanceof RadResponderHostnameVerifier))
        {
            factory.setHostnameVerifier(new RadResponderHostnameVerifier(
                    delegate));
        }

        return httpClient;
    }

    @Override
    public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException
    {
        delegate.verify(host, cns, subjectAlts);
    }
}
