/*
 * Handles a tap in the detector type list: copies the chosen name from the parent's array into
 * detectorTypeSelection, then clears awaitingUserInput.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.util.Log;

class DetectorTypeSelectedListener implements DialogInterface.OnClickListener {
    final DetectorTypeDialogRunnable parent;

    DetectorTypeSelectedListener(DetectorTypeDialogRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int position) {
        try {
            // position is the tapped list entry. An out-of-range index is logged, and
            // detectorTypeSelection keeps its old value.
            parent.owner.activity.detectorTypeSelection = parent.detectorTypes[position];
            Log.d("MainActivity", "Test: Selected detector type " + parent.owner.activity.detectorTypeSelection);
        } catch(Exception e) {
            Log.d("MainActivity", "Test: Could not find selected detector type.");
        }
        // Cleared on both paths, so a bad index still ends the wait for user input.
        parent.owner.activity.awaitingUserInput = false;
    }
}
