package nu.obtalix.ct007.radresponderAPI;

import java.io.Serializable;

/**
 * The scopes a login asks for. Serializable so that it can travel to LoginActivity as the
 * RR_SCOPES extra.
 */
public class RadResponderScopes implements Serializable
{
    private static final long serialVersionUID = 1L;

    protected RadResponderScope[] scopes;

    public RadResponderScopes(RadResponderScope... _scopes)
    {
        scopes = _scopes;
    }

    /**
     * The scope names joined with '+', the encoded space, so the string goes into the URL as is.
     */
    public String getScopeString()
    {
        StringBuilder sb = new StringBuilder();
        for (RadResponderScope scope : scopes)
        {
            if (sb.length() > 0)
            {
                sb.append('+');
            }
            sb.append(scope.scopeName);
        }
        return sb.toString();
    }
}
