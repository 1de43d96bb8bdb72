package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import nu.obtalix.gammaGuard.R;

//On-click handler for dialog button.
class DetectorNumberClickListener implements DialogInterface.OnClickListener {
    //Reference to parent class and dialog text field.
    final ShowDetectorNumberDialog owner;
    /**
     * This field is read when the button is clicked, so its text at that moment is what gets
     * checked.
     */
    final EditText input;

    //Constructor.
    DetectorNumberClickListener(ShowDetectorNumberDialog owner, EditText input) {
        this.owner = owner;
        this.input = input;
    }

    //On-click action.
    @Override
    public void onClick(DialogInterface dialog, int which) {
        //Get entered text.
        String value = input.getText().toString();

        //Attempt to parse into int. Return error toast on failure.
        try {
            //Parse entered value into an int.
            Integer.parseInt(value);

            //Show error if value is not two digits long. Set number entered otherwise.
            if(value.length() == 2) {
                // Only reached after parseInt succeeds, so the text is an int and exactly two
                // characters long: "07" passes, while "7" and "123" do not.
                //Assign detector number to main activity variable.
                owner.owner.activity.detectorNumberEntry = value;
                owner.owner.activity.numberEntered = true;
            } else {
                // On a wrong length the entered flag keeps its earlier value, and the awaiting
                // flag below is still cleared.
                Log.d("MainActivity","Test: Wrong number of digits in detector number.");
                Toast.makeText(owner.owner.activity, owner.owner.activity.getString(R.string.prompt_invaliddetectornumber), Toast.LENGTH_LONG).show();
            }

            //Log detector number.
            Log.d("MainActivity","Test: Detector number "+owner.owner.activity.detectorNumberEntry);
        } catch (Exception e) {
            // Text that is not a number, or is outside int range, ends here. The awaiting flag is
            // cleared after this as well.
            Log.d("MainActivity","Test: Failed to parse detector number.");
            Toast.makeText(owner.owner.activity, owner.owner.activity.getString(R.string.prompt_invaliddetectornumber), Toast.LENGTH_LONG).show();
        }

        //No longer waiting for detector number.
        owner.owner.activity.awaitingUserInput = false;
    }
}
