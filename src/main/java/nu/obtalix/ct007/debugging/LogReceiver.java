/*
 * Turns each received broadcast into a debug log line by taking the text from its "msg" extra and
 * passing it to DebugPage.appendLog.
 */
package nu.obtalix.ct007.debugging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class LogReceiver extends BroadcastReceiver
{
    final DebugPage debugPage;
    LogReceiver(DebugPage page) { super(); debugPage = page; }
    @Override public void onReceive(Context context, Intent intent)
    {
        debugPage.appendLog(intent.getStringExtra("msg"));
    }
}// end logReceiver
