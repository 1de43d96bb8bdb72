package nu.obtalix.gammaguard;

import android.view.MenuItem;

class DrawerItemListener implements android.support.design.widget.av {
    final MainActivity activity;

    DrawerItemListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Passes every selected item to selectDrawerItem and returns true for all of them.
     */
    @Override
    public boolean a(MenuItem menuItem) {
        activity.selectDrawerItem(menuItem);
        return true;


    }
}
