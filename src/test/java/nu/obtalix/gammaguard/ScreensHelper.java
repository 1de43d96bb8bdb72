package nu.obtalix.gammaguard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

/** What a user does on the settings screens and the drawer, for the screens tests. */
class ScreensHelper {

    /** Taps a drawer item, as NavigationView hands it to the app. */
    static void drawer(AppHost host, int itemId) {
        MainActivity.navigationView.getMenu().performIdentifierAction(itemId, 0);
        host.idle(100);
    }

    /** The settings screen on show. */
    static PreferenceFragment settingsScreen(MainActivity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(nu.obtalix.gammaGuard.R.id.frame);
    }

    /** Taps the row of the preference with this key in the screen's list. */
    static void tap(AppHost host, PreferenceFragment screen, String key) {
        PreferenceScreen root = screen.getPreferenceScreen();
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        ListAdapter adapter = root.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                host.idle(100);
                return;
            }
        }
        throw new AssertionError("no row " + key + " on the screen");
    }

    /** Types the text into the open dialog's field and presses OK. */
    static void answerDialog(AppHost host, String text) {
        if (!AppHost.dialogShowing()) {
            throw new AssertionError("no dialog open");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(nu.obtalix.gammaGuard.R.id.textPassword)).setText(text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(100);
    }

    /** Taps the showing alert dialog's button (DialogInterface.BUTTON_*). */
    static void dialogButton(AppHost host, int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is showing", dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(which).performClick();
        host.idle(300);
    }

    /** How many rows with this key the screen shows. */
    static int rows(PreferenceFragment screen, String key) {
        ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
        int n = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                n++;
            }
        }
        return n;
    }
}
