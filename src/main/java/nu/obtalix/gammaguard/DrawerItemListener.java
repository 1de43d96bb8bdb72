/*
 * Forwards each navigation drawer selection to the activity's selectDrawerItem.
 */
package nu.obtalix.gammaguard;

import android.view.MenuItem;

class DrawerItemListener implements android.support.design.widget.NavigationView.OnNavigationItemSelectedListener {
    final MainActivity activity;

    DrawerItemListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        activity.selectDrawerItem(menuItem);
        // Returning true tells NavigationView to show the item as selected, whatever
        // selectDrawerItem did with it.
        return true;


    }
}
