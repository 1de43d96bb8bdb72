package nu.obtalix.gammaguard;

import android.content.DialogInterface;
import android.util.Log;

import org.json.JSONArray;

/**
 * Item-click handler for a list of RadResponder events. The clicked position indexes the JSON
 * array, and that event's id is saved under RADRESPONDER_EVENTID through the activity.
 */
class RadResponderEventListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
        final JSONArray events;

    RadResponderEventListener(MainActivity activity , JSONArray events) {
        this.activity = activity;
        this.events = events;
    }

    public void onClick(DialogInterface arg0, int which) {
        try {
            // which must be a valid index into events. A negative button code, an out-of-range
            // index or a missing id throws and is only logged, so nothing is saved.
            Integer foundEventID = events.getJSONObject(which).getInt("id");
            Log.d("MainActivity", "Test: RadResponder eventID " + foundEventID.toString());
            activity.saveInteger("RADRESPONDER_EVENTID", foundEventID);

        } catch (Exception e) {
            Log.d("MainActivity", "Test: Could not find selected event.");


        }

    }
}
