package nu.obtalix.gammaguard;

import android.content.DialogInterface;

//Listener for password dialog cancel button.
class DirectionalCancelListener implements DialogInterface.OnClickListener {
    //Reference to parent class.
    final DirectionalPrefsFragment owner;

    //Constructor.
    DirectionalCancelListener(DirectionalPrefsFragment owner) {
        //Set reference to parent class.
        this.owner = owner;
    }

    //On-click action.
    @Override
    public void onClick(DialogInterface dialog, int which) {
        //Do nothing.
    }
}
