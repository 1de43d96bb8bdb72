/*
 * Pager adapter that serves three camera view tabs. Each page fragment is created on first request
 * and cached in a field on MainActivity, so later calls, and any new adapter built over the same
 * activity, reuse that instance. Tab titles come from string resources read once in the
 * constructor.
 */
package nu.obtalix.gammaguard;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;

import nu.obtalix.ct007.ui.CameraViewOneFragment;
import nu.obtalix.ct007.ui.CameraViewThreeFragment;
import nu.obtalix.ct007.ui.CameraViewTwoFragment;
import nu.obtalix.gammaGuard.R;

public class TabPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {

    final MainActivity activity;
    private Context context;
    /**
     * Must match the length of titles and the cases in getItem().
     */
    final int pageCount = 3;
    /**
     * Titles in page order; getPageTitle indexes this array directly, so a position outside 0 to 2
     * throws ArrayIndexOutOfBoundsException.
     */
    private String titles [];

    public TabPagerAdapter(MainActivity activity, FragmentManager fm, Context context){
        super(fm);
        this.activity=activity;
        this.titles = new String[]{ activity.getString(R.string.drawer_simple), activity.getString(R.string.drawer_detailed), activity.getString(R.string.drawer_interpret) };
        this.context = context;
    }

    // Page fragment for the given position
    @Override
    public Fragment getItem(int position) {

        // Positions other than 0 to 2 match no case in the switch, so null is returned.
        Fragment fragment = null;
        switch(position){
            case 0:
                if (activity.cameraViewOneFragment == null){
                    activity.cameraViewOneFragment = CameraViewOneFragment.newInstance();
                }
                fragment = activity.cameraViewOneFragment;
                break;
            case 1:
                if (activity.cameraViewTwoFragment == null){
                    activity.cameraViewTwoFragment = CameraViewTwoFragment.newInstance();
                }
                fragment = activity.cameraViewTwoFragment;
                break;
            case 2:
                if (activity.cameraViewThreeFragment == null){
                    activity.cameraViewThreeFragment = CameraViewThreeFragment.newInstance();
                }
                fragment = activity.cameraViewThreeFragment;
                break;
        }

        return fragment;
    }

    // Number of pages
    @Override
    public int getCount() {
        return pageCount;
    }

    // Tab title for the given position
    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
