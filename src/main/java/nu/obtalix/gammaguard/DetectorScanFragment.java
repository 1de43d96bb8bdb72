package nu.obtalix.gammaguard;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import nu.obtalix.gammaGuard.R;

//Detector scan fragment.
public class DetectorScanFragment extends Fragment {
    //Reference to parent class
    MainActivity activity;

    //Device list, view pager and tab layout.
    private ListView deviceList;
    private ViewPager viewPager;
    /**
     * tabLayout is only assigned when both detectors are connected; in scanner mode it stays null.
     */
    public TabLayout tabLayout;

    //Constructor.
    public DetectorScanFragment(MainActivity activity) {
        //Set parent reference.
        this.activity = activity;
    }

    //Constructor for the system's recreation of the fragment; onAttach sets the parent reference.
    public DetectorScanFragment() {
    }

    //On attach to activity.
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }

    //Check which tab is active.
    public int getSelectedTab() {
        // Only valid after onViewCreated has run in directional mode; otherwise tabLayout is null
        // and this throws NullPointerException.
        return tabLayout.getSelectedTabPosition();
    }

    //On-create action.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Create view variable to hold result.
        View rootView;

        //Check if front and back detectors are connected, set fragment accordingly.
        if(activity.appState.measuring && activity.appState.logging) {
            //If both detectors are connected: load directional layout.
            rootView = inflater.inflate(R.layout.directionaldet, container, false);
        } else {
            //Otherwise: load scanner layout and set title.
            rootView = inflater.inflate(R.layout.detector_scan, container, false);

            //Set title.
            String title = getString(R.string.drawer_externalscan);
            // Inside this branch at least one detector is missing, so one of these two titles
            // always replaces the default. With both missing, the front title is shown.
            if(!activity.appState.measuring) {
                //Set front scan string if front detector is not connected.
                title = getString(R.string.drawer_externalscanfront);
            } else if(!activity.appState.logging) {
                //Set back scan string if back detector is not connected.
                title = getString(R.string.drawer_externalscanback);
            }

            //Set title.
            activity.setTitle(title);
        }

        //Return layout.
        return rootView;
    }

    //View created callback
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //Set view pager adapters if both detectors are connected, add device list otherwise.
        if(activity.appState.measuring && activity.appState.logging) {
            //Get view pager, set view pager adapter.
            viewPager = (ViewPager) activity.findViewById(R.id.viewPager);
            // Both views are looked up through the activity. The tab layout ID here is
            // "tablayout", lower case, unlike "tabLayout" in ExternalFragment.
            tabLayout = (TabLayout) activity.findViewById(R.id.tablayout);

            //Set view pager data adapter.
            viewPager.setAdapter(new DirectionalPagerAdapter(activity, getChildFragmentManager(), activity));
            // setupWithViewPager builds its tabs from the adapter's page titles, so the adapter
            // must be set first.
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
            // The list adapter and click listener are in place before these run, so devices
            // reported from gotoLe onward have a list to go into.
            activity.TurnOnLeBt();
            activity.gotoLe();
        }
    }
}
