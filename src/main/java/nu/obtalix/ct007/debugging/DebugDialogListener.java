/*
 * Opens the debug options dialog on DebugPage when the attached button is clicked.
 */
package nu.obtalix.ct007.debugging;

import android.view.View;

class DebugDialogListener implements View.OnClickListener
{
    final DebugPage debugPage;
    DebugDialogListener(DebugPage page){ debugPage = page; };

    @Override
    public void onClick(View v)
    {
        debugPage.showDebugDialog();
    }

}
