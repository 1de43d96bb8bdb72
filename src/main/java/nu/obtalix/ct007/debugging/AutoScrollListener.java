/*
 * Forwards clicks on the auto-scroll button to DebugPage, which flips its scroll mode and the
 * button label.
 */
package nu.obtalix.ct007.debugging;

import android.view.View;

class AutoScrollListener implements View.OnClickListener
{
    final DebugPage debugPage;
    AutoScrollListener(DebugPage page){ debugPage = page; };

    @Override
    public void onClick(View v)
    {
        debugPage.toggleAutoScroll();
    }

}
