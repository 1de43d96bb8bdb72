package nu.obtalix.gammaguard;

import android.content.DialogInterface;

//Listener for password dialog cancel button.
class ExternalCancelListener implements DialogInterface.OnClickListener {
    //Reference to parent class.
    final ExternalPrefsFragment owner;

    //Constructor.
    ExternalCancelListener(ExternalPrefsFragment owner) {
        //Set reference to parent class.
        this.owner = owner;
    }

    //On-click action.
    @Override
    public void onClick(DialogInterface dialog, int which) {
        //Do nothing.
    }
}
