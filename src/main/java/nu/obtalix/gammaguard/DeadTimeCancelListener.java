/*
 * Handles the cancel button of the dead-time dialog raised by PreferenceChangeHandler: it puts the
 * current settings.deadTime back under DEAD_TIME in place of the pending activity.deadTime, and
 * starts no detector command.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.util.Log;

//===================================================================
// Listener for dead time cancellation click
//===================================================================

class DeadTimeCancelListener implements DialogInterface.OnClickListener {

    final PreferenceChangeHandler listener;

    DeadTimeCancelListener(PreferenceChangeHandler listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.d("MainActivity", "Test: User canceled - External detector dead time " + listener.activity.settings.deadTime);
        listener.activity.settings.setInt("DEAD_TIME", listener.activity.settings.deadTime);
    }
}
