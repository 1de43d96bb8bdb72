/*
 * Dialog button handler that starts a measurement by calling measure() on the activity held by its
 * UpdateReceiver.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;

class MeasureClickListener
    implements android.content.DialogInterface.OnClickListener
{

    MeasureClickListener(UpdateReceiver updatereceiver)
    {
        host = updatereceiver;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        host.activity.measure();
    }

    final UpdateReceiver host;
}
