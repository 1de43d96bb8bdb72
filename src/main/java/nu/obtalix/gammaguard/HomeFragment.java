package nu.obtalix.gammaguard;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import nu.obtalix.gammaGuard.R;

//Home screen with RadResponder login state and directional mode button.
public class HomeFragment extends Fragment {
    //Reference to parent class.
    MainActivity activity;

    //Child views.
    private TextView userText, detectorLinkText;
    private Button loginButton, logoutButton, directionalButton;
    private LinearLayout radResponderLayout;

    //Constructor.
    public HomeFragment(MainActivity activity) {
        this.activity = activity;
    }

    //Constructor for the system's recreation of the fragment; onAttach sets the parent reference.
    public HomeFragment() {
    }

    //On attach to activity.
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }

    //Update displayed login state.
    public void updateLoginState() {
        // Needs the views bound in onViewCreated, so calling it earlier hits null buttons. The
        // user label is refreshed in both branches.
        if(activity.radResponderClient.isLoggedIn()) {
            //Logged in: show logout button.
            loginButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            //Not logged in: show login button.
            loginButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
        }

        //Set user.
        userText.setText(getString(R.string.rr_user)+" "+activity.radResponderClient.getUser());
    }

    //Update visibility of directional mode button.
    public void updateDirectionalButton() {
        //Show directional mode button if enabled, hide otherwise.
        if(activity.settings.displayDirectionalDetector) {
            // GONE hides the button and also removes the space it takes in the layout.
            directionalButton.setVisibility(View.VISIBLE);
        } else {
            directionalButton.setVisibility(View.GONE);
        }
    }

    //On fragment create.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Return inflated layout.
        return inflater.inflate(R.layout.home, container, false);
    }

    //On view created.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //Get buttons from view.
        this.userText = (TextView) view.findViewById(R.id.textRadResponderUser);
        this.loginButton = (Button) view.findViewById(R.id.buttonRadResponderLogin);
        this.logoutButton = (Button) view.findViewById(R.id.buttonRadResponderLogout);
        // Unlike the other views, this one is looked up through the activity rather than the
        // fragment's own view.
        this.radResponderLayout = (LinearLayout) activity.findViewById(R.id.layoutRadResponder);
        this.directionalButton = (Button) view.findViewById(R.id.buttonDirectional);
        // Setting LinkMovementMethod below is what makes links in this text respond to taps.
        this.detectorLinkText = (TextView) view.findViewById(R.id.textDetectorLink);

        //Activate link.
        detectorLinkText.setMovementMethod(LinkMovementMethod.getInstance());


        //Update login state.
        updateLoginState();

        //Update directional mode button visibility.
        updateDirectionalButton();
    }
}
