/*
 * Calls DebugPage.sendTestPackets when the attached button is clicked; that method sends nothing
 * without a connected link.
 */
package nu.obtalix.ct007.debugging;

import android.view.View;

class SendTestPacketsListener implements View.OnClickListener
{
    final DebugPage debugPage;
    SendTestPacketsListener(DebugPage page){ debugPage = page; };

    @Override
    public void onClick(View v) { debugPage.sendTestPackets(); }

}
