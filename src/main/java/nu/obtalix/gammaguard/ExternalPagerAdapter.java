package nu.obtalix.gammaguard;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;

import nu.obtalix.ct007.ui.ExternalDetectorFragment1;
import nu.obtalix.ct007.ui.ExternalDetectorFragment2;
import nu.obtalix.ct007.ui.ExternalDetectorFragment3;
import nu.obtalix.gammaGuard.R;

/** View pager workflow management for external detectors.
 * Handles page switching, maintains pages in separate fragments.
 */
public class ExternalPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {
    //Page count.
    final int pageCount;

    //Page names.
    private String[] titles;

    //Context.
    private Context context;

    //Reference to parent activity.
    final MainActivity activity;

    //Constructor.
    public ExternalPagerAdapter(MainActivity activity, FragmentManager fm, Context context) {
        super(fm);

        //Set activity reference.
        this.activity = activity;

        //Set page count and names.
        pageCount = 3;
        // Titles are read from resources once and indexed by position. They must stay in step with
        // pageCount and with cases 0 to 2.
        titles = new String[] {activity.getString(R.string.drawer_simple),activity.getString(R.string.drawer_detailed),activity.getString(R.string.drawer_interpret)};


        //Set context.
        this.context = context;
    }

    /**
     * The fragments live in static fields, so they outlive this adapter and the activity instance.
     * Every call returns the same object, and positions outside 0 to 2 return null.
     */
    @Override
    //Get appropriate fragment for selected view pager item.  Fragments are kept in static fields.
    public Fragment getItem(int position) {
        //Create fragment for storing selected view.
        Fragment currentFragment = null;

        //Determine fragment by position.
        switch (position) {
            //Get first page if position is 0.
            case 0:
                //Create first fragment if it does not exist yet.
                if(MainActivity.externalDetectorFragment1 == null) {
                    MainActivity.externalDetectorFragment1 = ExternalDetectorFragment1.newInstance();
                }

                //Set current fragment.
                currentFragment = MainActivity.externalDetectorFragment1;
                break;

            //Get second page if position is 1.
            case 1:
                //Create second fragment if it does not exist yet.
                if(MainActivity.externalDetectorFragment2 == null) {
                    MainActivity.externalDetectorFragment2 = ExternalDetectorFragment2.newInstance();
                }

                //Set current fragment.
                currentFragment = MainActivity.externalDetectorFragment2;
                break;

            //Get third page if position is 2.
            case 2:
                //Create third fragment if it does not exist yet.
                if(MainActivity.externalDetectorFragment3 == null) {
                    MainActivity.externalDetectorFragment3 = ExternalDetectorFragment3.newInstance();
                }

                //Set current fragment.
                currentFragment = MainActivity.externalDetectorFragment3;
                break;
        }

        //Return selected page.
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
        // A position outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return titles[position];
    }
}
