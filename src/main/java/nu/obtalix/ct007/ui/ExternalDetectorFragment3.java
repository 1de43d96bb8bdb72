/*
 * Shows one external detector's readings with dose, dose rate, range, mode and an interpretation
 * text, through setters that write into bound views. onCreateView inflates the layout, binds the
 * views, shows the detector name, sets the log button's visibility from the shared
 * DetectorSettings, and then broadcasts REQUEST_DATA. The setters work only after onCreateView has
 * run, because each view field is null until then.
 */
package nu.obtalix.ct007.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import nu.obtalix.gammaguard.DetectorSettings;
import nu.obtalix.gammaGuard.R;

public class ExternalDetectorFragment3 extends Fragment
{
    /**
     * The system needs a public no-argument constructor to recreate fragments; newInstance only
     * wraps it.
     */
    public static ExternalDetectorFragment3 newInstance()
    { return new ExternalDetectorFragment3(); }
    public ExternalDetectorFragment3(){}

    private TextView detectorText;
    private TextView rangeText;
    private TextView modeText;
    private TextView doseRateText;
    private TextView avgUnitText;
    private TextView doseText;
    private TextView doseUnitText;
    private TextView hoursRoutineText;
    private TextView hoursEmergencyText;
    private TextView percentRoutineText;
    private TextView percentEmergencyText;
    private TextView doseRateTitleText;
    private TextView doseTitleText;
    private TextView interpretText;
    private Button   logButton;

    /**
     * The settings singleton is shared and read only when the view is created, so a later change
     * shows only in a newly created view.
     */
    public DetectorSettings settings = DetectorSettings.instance;


    /**
     * Takes an Android color int and applies it as the range label's background.
     */
    public void setRangeBackgroundColor(int color)  { rangeText.setBackgroundColor(color); }
    public void setDetectorText(String str)         { detectorText.setText(str); }
    public void setRangeText(String str)            { rangeText.setText(str); }
    public void setModeText(String str)             { modeText.setText(str); }
    public void setDoseRateText(String str)         { doseRateText.setText(str); }
    public void setAvgUnitText(String str)          { avgUnitText.setText(str); }
    public void setDoseText(String str)             { doseText.setText(str); }
    public void setDoseUnitText(String str)         { doseUnitText.setText(str); }
    public void setDoseRateTitleText(String str)    { doseRateTitleText.setText(str); }
    public void setDoseTitleText(String str)        { doseTitleText.setText(str); }
    /**
     * The interpretation string is shown exactly as given, with no formatting here.
     */
    public void setInterpretText(String str)        { interpretText.setText(str); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to container, because the fragment framework adds the
        // returned view itself.
        View v = inflater.inflate(R.layout.external_detector_view3, container, false);
        detectorText = (TextView)v.findViewById(R.id.textDetector);
        rangeText = (TextView)v.findViewById(R.id.textRange);
        modeText = (TextView)v.findViewById(R.id.textMode);
        doseRateText = (TextView)v.findViewById(R.id.textDoseRate1);
        avgUnitText = (TextView)v.findViewById(R.id.textAvg1Unit);
        doseText = (TextView)v.findViewById(R.id.textDose);
        doseUnitText = (TextView)v.findViewById(R.id.textDoseUnit);
        hoursRoutineText        = (TextView)v.findViewById(R.id.textHoursRoutine);
        hoursEmergencyText      = (TextView)v.findViewById(R.id.textHoursEmergency);
        percentRoutineText      = (TextView)v.findViewById(R.id.textPercentRoutine);
        percentEmergencyText    = (TextView)v.findViewById(R.id.textPercentEmergency);
        doseRateTitleText = (TextView)v.findViewById(R.id.textDoseRate1Title);
        doseTitleText = (TextView)v.findViewById(R.id.textDoseTitle);
        interpretText = (TextView)v.findViewById(R.id.textInterpret);
        logButton = (Button)v.findViewById(R.id.buttonLog);

        // GONE removes the log button from the layout entirely, instead of leaving an empty gap.
        if(settings.shareData)
            logButton.setVisibility(View.VISIBLE);
        else
            logButton.setVisibility(View.GONE);

        detectorText.setText(settings.detectorName);

        // Sent only after every view is bound, so setters called in response find their views
        // assigned.
        Intent debugIntent = new Intent();
        debugIntent.setAction("REQUEST_DATA");
        getActivity().sendBroadcast(debugIntent);

        return v;
    }

}
