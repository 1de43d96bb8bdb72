package nu.obtalix.gammaguard;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;

import nu.obtalix.ct007.ui.ConnectedDevicesFragment;
import nu.obtalix.ct007.ui.DirectionalFragment;
import nu.obtalix.ct007.ui.SumFragment;
import nu.obtalix.ct007.ui.UnnormalizedDirectionalFragment;

/** View pager workflow management.
 * Handles page switching, maintains pages in separate fragments.
 */
public class DirectionalPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {
    //Page count.
    final int pageCount;

    //Page names.
    private String[] titles;

    //Current fragment.
    private Fragment currentFragment;

    //Reference to parent activity.
    final MainActivity activity;

    //Constructor.
    DirectionalPagerAdapter(MainActivity activity, FragmentManager fm, Context context) {
        super(fm);

        //Set activity reference.
        this.activity = activity;

        //Set page count and names.
        pageCount = 4;
        // Titles are indexed by position. They must stay in step with pageCount and with switch
        // cases 0 to 3.
        titles = new String[] {"Directional","Dose","Hybrid","List"};

        //Set current fragment null as default value.
        currentFragment = null;
    }

    /**
     * Fragments are cached on the activity, so every adapter returns the same instances. Case 0
     * registers the sensor listener each time it is called.
     */
    @Override
    //Get appropriate fragment for selected view pager item.
    public Fragment getItem(int position) {
        //Depending on position: set current fragment.
        switch (position) {
            //Select for first (main) fragment.
            case 0:
                //Create first fragment if non-existent.
                if (activity.directionalFragment == null) {
                    // Created only once and then reused for as long as the activity field is kept.
                    activity.directionalFragment = DirectionalFragment.newInstance();
                }

                //Set sensor listeners.
                MainActivity.sensors.resumeListening(MainActivity.sensors.sensorManager);

                //Show first visual page.
                currentFragment = activity.directionalFragment;
                break;

            //Select for second (sum) fragment.
            case 1:
                //Create sum fragment if non-existent.
                if (activity.sumFragment == null) {
                    activity.sumFragment = SumFragment.newInstance();
                }

                //Show second visual page.
                currentFragment = activity.sumFragment;
                break;

            //Select for third (unnormalized) fragment.
            case 2:
                //Create unnormalized fragment if non-existent.
                if (activity.unnormalizedDirectionalFragment == null) {
                    activity.unnormalizedDirectionalFragment = UnnormalizedDirectionalFragment.newInstance();
                }

                //Show third visual page.
                currentFragment = activity.unnormalizedDirectionalFragment;
                break;

            //Select for fourth (connected devices list) fragment.
            case 3:
                //Create connected devices list if non-existent.
                if (activity.connectedDevicesFragment == null) {
                    activity.connectedDevicesFragment = ConnectedDevicesFragment.newInstance();
                }

                //Show fourth visual page.
                currentFragment = activity.connectedDevicesFragment;
                break;

            //No page for other positions.
            default:
                // Positions past 3 return null; getCount stops the pager from asking for them.
                currentFragment = null;
                break;
        }

        //Return new page.
        return currentFragment;
    }

    //Return page count.
    @Override
    public int getCount() {
        return pageCount;
    }

    //Return page title.
    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        return titles[position];
    }
}
