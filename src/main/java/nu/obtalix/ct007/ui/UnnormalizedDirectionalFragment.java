/*
 * Shows directional measurements (averaging time, average dose rate and units, normalized
 * difference, max value, tone range) and two compass images turned by rotation setters.
 * onCreateView inflates the layout into rootView, binds the views, and then broadcasts
 * REQUEST_DIRET_DATA, the same action SumFragment sends. The setters need onCreateView to have run
 * first, because the view fields start null.
 */
package nu.obtalix.ct007.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import nu.obtalix.gammaGuard.R;

public class UnnormalizedDirectionalFragment extends Fragment {
    /**
     * The system needs a public no-argument constructor to recreate fragments; newInstance only
     * wraps it.
     */
    public static UnnormalizedDirectionalFragment newInstance() { return new UnnormalizedDirectionalFragment(); }
    public UnnormalizedDirectionalFragment(){}

    private TextView averagingTimeText;
    private TextView avgDoseRateText;
    private TextView avgDoseRateUnitsText;
    private TextView normalizedDifferenceText;
    private TextView maxValueText;
    private ImageView mainCompass;
    private ImageView sourceCompass;
    private TextView toneRangeText;
    private Button resetButton = null;

    /**
     * Holds the inflated layout; it is used to look up the child views and is returned from
     * onCreateView.
     */
    private View rootView = null;


    /**
     * Rotation is in degrees, clockwise about the view's pivot, which defaults to its center; for
     * example, 90 turns the main compass a quarter turn.
     */
    public void setMainCompassRotation(float val)   { mainCompass.setRotation(val); }
    public void setAveragingTimeText(String str)    { averagingTimeText.setText(str); }
    /**
     * Turns the source compass on its own, so its angle is separate from the main compass.
     */
    public void setSourceCompassRotation(float val) { sourceCompass.setRotation(val); }
    public void setAvgDoseRateText(String str)      { avgDoseRateText.setText(str); }
    public void setAvgDoseRateUnitsText(String str) { avgDoseRateUnitsText.setText(str); }
    public void setNormalizedDifferenceText(String str){ normalizedDifferenceText.setText(str); }
    public void setMaxValueText(String str)         { maxValueText.setText(str); }
    public void setToneRangeText(String str)        { toneRangeText.setText(str); }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.unnormalized_directional_fragment, container, false);

        averagingTimeText       = (TextView)rootView.findViewById(R.id.AveragingTime);
        avgDoseRateText         = (TextView)rootView.findViewById(R.id.AvgDoseRate);
        avgDoseRateUnitsText    = (TextView)rootView.findViewById(R.id.AvgDoseRateUnits);
        normalizedDifferenceText= (TextView)rootView.findViewById(R.id.NormalizedDifference);
        maxValueText            = (TextView)rootView.findViewById(R.id.MaxValue);
        mainCompass             = (ImageView)rootView.findViewById(R.id.MainCompass);
        sourceCompass           = (ImageView)rootView.findViewById(R.id.SourceCompass);
        toneRangeText           = (TextView)rootView.findViewById(R.id.toneRange);
        resetButton             = (Button)rootView.findViewById(R.id.Reset);



        // Sent after the views are bound, so setters called in response find their views assigned.
        Intent debugIntent = new Intent();
        debugIntent.setAction("REQUEST_DIRET_DATA");
        getActivity().sendBroadcast(debugIntent);

        return rootView;
    }
}
