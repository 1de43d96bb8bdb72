/*
 * Checked exception ServiceConnector.dispose throws while asyncInProgress is set.
 */
package nu.obtalix.ct007.service;

public class DisposeException extends Exception {

    public DisposeException(String message)
    {
        super(message);
    }
}
