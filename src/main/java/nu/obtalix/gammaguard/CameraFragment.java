/*
 * Fragment that hosts the camera tabs. It inflates the camera_detector layout, then wires a
 * TabPagerAdapter into the activity's ViewPager and TabLayout, and finally moves to the camera
 * view through gotoCamera.
 */
package nu.obtalix.gammaguard;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nu.obtalix.gammaGuard.R;

public class CameraFragment extends Fragment {

    MainActivity activity;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Stores the activity directly; onAttach later overwrites the same field with the activity the
     * fragment is attached to.
     */
    public CameraFragment(MainActivity activity){
        this.activity=activity;
    }

    // Used when the system recreates the fragment; onAttach then gives it the activity.
    public CameraFragment(){
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a MainActivity; any other activity throws
        // ClassCastException here.
        this.activity=(MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.camera_detector,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The pager and tabs are looked up in the activity's view tree, not in the view passed in.
        // If either is absent, the setAdapter or setupWithViewPager call below fails on null.
        viewPager = (ViewPager) activity.findViewById(R.id.viewPager);
        tabLayout = (TabLayout) activity.findViewById(R.id.tabLayout);

        viewPager.setAdapter(new TabPagerAdapter(activity,getChildFragmentManager(),activity));
        tabLayout.setupWithViewPager(viewPager);

        activity.gotoCamera();

    }

}
