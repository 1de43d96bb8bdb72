/*
 * Appends one message to the debug log view and, when auto-scroll is on, scrolls so that the last
 * line is visible.
 */
package nu.obtalix.ct007.debugging;

import android.util.Log;

class LogAppendTask implements Runnable
{
    final String message;
    final DebugPage debugPage;
    LogAppendTask(DebugPage page, String message){ this.debugPage = page; this.message = message; }

    @Override
    public void run()
    {
        Log.d("DebugPage", message );
        debugPage.logView.append(">" + message + '\n');

        // getLayout is null until the view has been laid out, and scrolling is skipped until then.
        if(debugPage.logView.getLayout() != null && debugPage.autoScroll)
        {
            // The top of the line after the last line is the bottom of the text, and the visible
            // height is subtracted from it; for example, 1200 minus 800 scrolls by 400.
            int scroll_amount = debugPage.logView.getLayout().getLineTop(debugPage.logView.getLineCount())
            - debugPage.logView.getHeight();
            // if there is no need to scroll, scroll_amount will be <=0
            if (scroll_amount > 0){ debugPage.logView.scrollTo(0, scroll_amount); }
            else    { debugPage.logView.scrollTo(0, 0); }
        }
    }
}
