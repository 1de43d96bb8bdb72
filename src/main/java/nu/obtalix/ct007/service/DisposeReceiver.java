/*
 * Calls dispose on its Disposable for any broadcast it receives, whatever the intent holds. With
 * no Disposable set, it does nothing.
 */
package nu.obtalix.ct007.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DisposeReceiver extends BroadcastReceiver {

    private Disposable disposable;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (disposable == null) {
            return;
        }
        disposable.dispose();
    }
}
