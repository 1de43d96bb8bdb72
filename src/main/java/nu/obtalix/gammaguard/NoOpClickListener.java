/*
 * Dialog button listener that does nothing; the dialog closes through its own default handling.
 */
package nu.obtalix.gammaguard;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;

    NoOpClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Do nothing.
    }
}
