/*
 * Passes the index the user picked in the debug options dialog to DebugPage.runDebugOption, which
 * maps indexes 0 to 4 onto actions.
 */
package nu.obtalix.ct007.debugging;

import android.content.DialogInterface;

class DebugOptionListener implements DialogInterface.OnClickListener
{
    final DebugPage debugPage;
    DebugOptionListener(DebugPage page){ debugPage = page; };

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        debugPage.runDebugOption(which);
    }
}
