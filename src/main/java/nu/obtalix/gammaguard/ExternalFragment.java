package nu.obtalix.gammaguard;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;

import nu.obtalix.gammaGuard.R;

//External behavior, either gamma scanning or contamination scanning.
public class ExternalFragment extends Fragment {
    //Reference to parent class.
    MainActivity activity;

    //Device list, view pager, tab layout and mode switch widget.
    private ListView deviceList;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * modeSwitch only exists once the options menu has been built, and that menu is requested only
     * when a front detector is connected.
     */
    private Switch modeSwitch;

    //Constructor.
    public ExternalFragment(MainActivity activity) {
        //Set parent reference.
        this.activity = activity;
    }

    //Constructor for the system's recreation of the fragment; onAttach sets the parent reference.
    public ExternalFragment() {
    }

    //On attach to activity.
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }


    //Create options menu with mode switch.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //Inflate switch menu.
        inflater.inflate(R.menu.menu, menu);

        //Attach mode switch to inflated menu.
        modeSwitch = (Switch) menu.findItem(R.id.switchMenu).getActionView().findViewById(R.id.switchMode);

        //Get current mode and set checked accordingly.
        if(activity.settings.externalMode == 0) {
            //Mode 0: gamma mode.
            modeSwitch.setChecked(false);
        } else if(activity.settings.externalMode == 1) {
            //Mode 1: contamination mode.
            modeSwitch.setChecked(true);
        }

        //Set on change listener
        modeSwitch.setOnCheckedChangeListener(new ModeSwitchListener(this));

        //Super method for menu.
        super.onCreateOptionsMenu(menu, inflater);
    }


    //Fragment creation method.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Create view variable to hold result.
        View rootView;

        //Load appropriate layout and set title.
        if(activity.appState.measuring) {
            //Inflate layout, set title variable.
            rootView = inflater.inflate(R.layout.external_detector, container, false);

            //Set title.
            String title;
            // externalMode 0 is gamma and 1 is contamination. Any other value gets the generic
            // title here and leaves the menu switch unchecked.
            if(activity.settings.externalMode == 0) {
                title = getString(R.string.external_gammamode);
            } else if (activity.settings.externalMode == 1) {
                title = getString(R.string.external_contaminationmode);
            } else {
                title = getString(R.string.drawer_external);
            }

            //Set title.
            activity.setTitle(title);

            //Enable options menu in this fragment.
            setHasOptionsMenu(true);
        } else {
            //Inflate layout, set title.
            rootView = inflater.inflate(R.layout.detector_scan, container, false);

            //Set title.
            String title = getString(R.string.drawer_externalscan);
            // No options menu is requested on this path, so the mode switch is hidden while
            // scanning.
            activity.setTitle(title);
        }

        //Return layout.
        return rootView;
    }

    //View created callback
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //Set view pager adapters if detector is connected, add device list otherwise.
        if(activity.appState.measuring) {
            //Get view pager, set view pager adapter.
            viewPager = (ViewPager) activity.findViewById(R.id.viewPager);
            // The tab layout ID is "tabLayout", camel case, unlike "tablayout" in
            // DetectorScanFragment.
            tabLayout = (TabLayout) activity.findViewById(R.id.tabLayout);

            //Set view pager data adapter.
            viewPager.setAdapter(new ExternalPagerAdapter(activity, getChildFragmentManager(), activity));
            // The adapter must be set first because the tabs are built from its page titles.
            tabLayout.setupWithViewPager(viewPager);
        } else {
            //Get device list, set device list content.
            deviceList = (ListView) activity.findViewById(R.id.listDevice);
            // Each scanner view gets a new adapter that replaces the activity's shared one, so
            // devices listed earlier are not carried over.
            activity.deviceListAdapter = new DeviceListAdapter(activity);
            deviceList.setAdapter(activity.deviceListAdapter);

            //Set device list click listener.
            deviceList.setOnItemClickListener(activity.deviceClickListener);

            //Turn off camera and BlueTooth, turn on low power Bluetooth and run Bluetooth action.
            activity.TurnOffBtOnCameraPage();
            // The list adapter and click listener are already attached, so devices reported from
            // gotoLe onward have a list to go into.
            activity.TurnOnLeBt();
            activity.gotoLe();
        }
    }
}
