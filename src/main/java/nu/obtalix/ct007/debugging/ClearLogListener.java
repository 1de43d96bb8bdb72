/*
 * Clears the debug page's log when its button is clicked by emptying the TextView it shares with
 * LogAppendTask.
 */
package nu.obtalix.ct007.debugging;

import android.view.View;

class ClearLogListener implements View.OnClickListener
{
    final DebugPage debugPage;
    ClearLogListener(DebugPage page) { debugPage = page; };

    @Override
    public void onClick(View v)
    {
        debugPage.logView.setText("");
    }

}
