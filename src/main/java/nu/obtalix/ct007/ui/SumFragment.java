/*
 * Shows summed directional readings (a zero value, front and back detector counts, units and tone
 * range) through setters that fill views bound in onCreateView. After binding the views, it
 * broadcasts REQUEST_DIRET_DATA so that a receiver of that action can fill them. Calling a setter
 * before onCreateView hits a null view field.
 */
package nu.obtalix.ct007.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nu.obtalix.gammaGuard.R;

public class SumFragment extends Fragment {
    /**
     * The system needs a public no-argument constructor to recreate fragments; newInstance only
     * wraps it.
     */
    public static SumFragment newInstance() { return new SumFragment(); }
    public SumFragment(){}
    private TextView zeroText;
    private TextView frontDetCountsText;
    private TextView backDetCountsText;
    private TextView unitText;
    private TextView indivUnitsText;
    private TextView toneRangeText;
    public void setZeroText(String str)         { zeroText.setText(str); }
    public void setFrontDetCountsText(String str)   { frontDetCountsText.setText(str); }
    public void setBackDetCountsText(String str)    { backDetCountsText.setText(str); }
    /**
     * Shows one unit string in both the total and the individual unit labels, so the two can never
     * differ.
     */
    public void setUnitTexts(String str)
    {
        unitText.setText(str);
        indivUnitsText.setText(str);
    }
    public void setToneRangeText(String str)    { toneRangeText.setText(str); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.sum_fragment, container, false);

        zeroText                = (TextView)v.findViewById(R.id.textZero);
        frontDetCountsText      = (TextView)v.findViewById(R.id.frontDetCounts);
        backDetCountsText       = (TextView)v.findViewById(R.id.backDetCounts);
        unitText                = (TextView)v.findViewById(R.id.textUnit);
        indivUnitsText          = (TextView)v.findViewById(R.id.indivUnits);
        toneRangeText           = (TextView)v.findViewById(R.id.toneRange);

        // Sent after all six views are bound, so setters called in response find their views
        // assigned.
        Intent debugIntent = new Intent();
        debugIntent.setAction("REQUEST_DIRET_DATA");
        getActivity().sendBroadcast(debugIntent);

        return v;
    }

}
