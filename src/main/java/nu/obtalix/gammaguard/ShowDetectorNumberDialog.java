package nu.obtalix.gammaguard;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;

import nu.obtalix.gammaGuard.R;

//Show dialog to enter detector number.
class ShowDetectorNumberDialog implements Runnable {
    //Reference to parent class.
    final ConnectTask owner;

    //Constructor.
    ShowDetectorNumberDialog(ConnectTask owner) {
        //Set reference to parent class.
        this.owner = owner;
    }

    //Show dialog.
    @Override
    public void run() {
        //Create numeric input field.
        final EditText input = new EditText(owner.activity);
        // The number class installs a digit-only key listener; the raw input type set afterwards
        // changes only what is reported to the keyboard, not that listener.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setRawInputType(Configuration.KEYBOARD_12KEY);

        //Build dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
        builder.setTitle(owner.activity.getString(R.string.prompt_enterdetectornumber));
        builder.setView(input);
        builder.setPositiveButton(owner.activity.getString(R.string.prompt_ok), new DetectorNumberClickListener(this, input));

        //Create and show dialog with the soft keyboard visible.
        AlertDialog alert = builder.create();
        // The soft input mode has to be set on the window before show() so the keyboard opens at
        // once.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }
}
