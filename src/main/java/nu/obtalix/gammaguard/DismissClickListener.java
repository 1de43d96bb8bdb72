/*
 * Dialog button handler whose onClick does nothing beyond the dialog's own handling of the press.
 * The UpdateReceiver it holds is not read.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;

class DismissClickListener
    implements android.content.DialogInterface.OnClickListener
{

    DismissClickListener(UpdateReceiver updatereceiver)
    {
        host = updatereceiver;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
    }

    final UpdateReceiver host;
}
