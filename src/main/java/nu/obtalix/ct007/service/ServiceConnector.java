/*
 * Holds a bound service connection and tears it down through dispose. dispose refuses with
 * DisposeException while asyncInProgress is set. disposeWhenIdle is the path that does not throw:
 * under the same lock it either records disposePending or disposes at once.
 */
package nu.obtalix.ct007.service;

import android.content.Context;
import android.content.ServiceConnection;
import android.util.Log;

import com.remote.service.api.RemoteService;

public class ServiceConnector {

    Context context;
    RemoteService connection;
    String logTag;
    ServiceConnection serviceConnection;
    ConnectionListener listener;
    String asyncOperation;

    boolean asyncInProgress;
    private Object lock = new Object();
    boolean disposePending;

    boolean disposed;
    boolean connected;

    boolean debug;

    /**
     * unbindService runs only when both serviceConnection and context are still set. Afterwards
     * every held reference is cleared and disposed is set.
     */
    public void dispose() throws DisposeException {
        synchronized (lock) {
            if (asyncInProgress) {
                throw new DisposeException("Can't dispose because an async operation (" + asyncOperation + ") is in progress.");
            }
        }
        log("Disposing.");
        connected = false;
        if (serviceConnection != null) {
            log("Unbinding from service.");
            if (context != null) {
                context.unbindService(serviceConnection);
            }
        }
        disposed = true;
        context = null;
        serviceConnection = null;
        connection = null;
        listener = null;
    }

    void log(String message)
    {
        if (debug)
        {
            Log.d(logTag, message);
        }
    }

    public void disposeWhenIdle()
    {
        synchronized (lock)
        {
            if (asyncInProgress) {
                log("Will dispose after async operation finishes.");
                disposePending = true;
            } else {
                try {
                    // dispose takes lock again, which Java allows because monitors are reentrant;
                    // its exception is swallowed here.
                    dispose();
                } catch (DisposeException d) {}
            }
        }
    }
}
