/*
 * Takes timer, protocol and Bluetooth broadcasts for the main activity and pushes their JSON
 * payloads into whichever display fragments exist at that moment. onReceive first turns the
 * toolbar grey when no measurement is running. It then branches on the intent action:
 * directional-detector data, external-detector dose data and camera data each parse the "msg"
 * extra, fill every non-null fragment and colour the toolbar against the warning thresholds, and
 * the dose and camera branches also forward the raw message with passJSON. State is shared through
 * MainActivity, both its instance fields (settings, appState, the tick counters) and its static
 * ones (toolbar, fragment references), so those must be set up before broadcasts arrive. Any
 * exception during parsing or view updates is caught and logged, and whatever was updated before
 * the failure stays on screen.
 */
package nu.obtalix.gammaguard;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import nu.obtalix.ct007.data.Units;
import nu.obtalix.ct007.utilities.DetectorRegistry;
import nu.obtalix.gammaGuard.R;

import org.json.JSONObject;

/**
 * Keeps no state of its own beyond the activity reference. The tick counters that pace compass and
 * battery updates live on MainActivity, so they persist across broadcasts and would be shared by a
 * second receiver for the same activity.
 */
class UpdateReceiver extends BroadcastReceiver {
    /**
     * Read on every broadcast for settings, app state and fragment references, and written through
     * compassTick and batteryTick. It must be non-null: otherwise the first access inside the try
     * throws, and every broadcast is only logged.
     */
    final MainActivity activity;

    UpdateReceiver(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs once per broadcast and takes only the first branch whose action string matches. An
     * action not listed gets only the toolbar reset. All work sits inside one try block, so a
     * failure stops the rest of that branch but leaves earlier view changes visible.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action is not checked here. The first equals call then throws inside the try, and
        // the catch logs the message with "null" as the action.
        String action = intent.getAction();

        try {
            // Runs before the action dispatch for every broadcast, so this grey is the baseline
            // that the colour branches below overwrite. When either the activity flag or the
            // service state shows a measurement, the previous colour stays until a branch sets a
            // new one.
            if (!activity.appState.measuring && TimerService.measuringState != 1) {
                MainActivity.toolbar.setBackgroundColor(0xfff5f5f5);
            }

            // One directional message feeds up to four fragments. Each block reads only the keys
            // it needs, so a fragment that is not shown costs no parsing.
            if (action.equals("TIMER_SERVICE_SEND_DATA_TO_DIRDET_UI_gammaGuard")) {
                String message = intent.getStringExtra("msg");
                JSONObject json = new JSONObject(message);

                // These -1 defaults are what a fragment shows when the matching key holds NaN; a
                // NaN NormDif, for example, appears as "-1.00" under the %.2f format. The three
                // angles default to 0 instead.
                double normDif     = -1.0;
                double sumCount    = -1.0;
                double counts1     = -1.0;
                double counts2     = -1.0;
                double highest    = -1.0;
                int averagingTime = -1;
                float azimuth     = 0.0F;
                float source      = 0.0F;
                float rotation    = 0.0F;


                // Each key is read twice, once for the NaN test and once for the value. A missing
                // key makes getDouble throw JSONException, which ends this branch before the
                // remaining fragments and the toolbar colour are updated.
                if (activity.directionalFragment != null) {

                    if (!Double.valueOf(json.getDouble("NormDif")).isNaN())          { normDif         = json.getDouble("NormDif"); }
                    // AveragingTime has no NaN guard. getInt throws if the value cannot be read as
                    // a number, with the same effect as a missing key.
                    averagingTime                                                                     = json.getInt("AveragingTime");
                    if (!Double.valueOf(json.getDouble("HighestValue")).isNaN())        { highest          = json.getDouble("HighestValue"); }
                    if (!Double.valueOf(json.getDouble("MainCompassRotation")).isNaN())   { azimuth          = (float)json.getDouble("MainCompassRotation"); }
                    if (!Double.valueOf(json.getDouble("SourceCompassRotation")).isNaN()) { source           = (float)json.getDouble("SourceCompassRotation"); }
                    if (!Double.valueOf(json.getDouble("ArcRotation")).isNaN())           { rotation         = (float)json.getDouble("ArcRotation"); }

                    // The arc is only moved on every eleventh update
                    if (activity.compassTick >= 10) {
                        // The arc angle is negated and shifted by a quarter turn, so an
                        // ArcRotation of 30 becomes -120. normDif is narrowed to float and arrives
                        // as -1 when the message held NaN.
                        activity.directionalFragment.updateCompass(-rotation - 90, (float)normDif);
                        activity.compassTick = 0;
                    } else {
                        activity.compassTick++;
                    }
                    // Heading, texts and source rotation are set on every update, unlike the arc,
                    // so only the arc lags between ticks.
                    activity.directionalFragment.setHeading(azimuth);
                    activity.directionalFragment.setNormalizedDifferenceText(String.format("%.2f", normDif));
                    activity.directionalFragment.setAveragingTimeText(String.valueOf(averagingTime));
                    activity.directionalFragment.setMaxValueText(String.format("%.2f", highest));
                    activity.directionalFragment.onOrientation(azimuth);
                    activity.directionalFragment.setSourceRotation(source);

                    // Stamped by each fragment block that runs, so the time marks the last
                    // fragment update of this broadcast. When no fragment exists it is left
                    // unchanged.
                    MainActivity.lastUpdateTime = System.currentTimeMillis();
                }

                // The directional block did not touch sumCount or the two count values, so they
                // still start at -1 here and show as "-1.00" when NaN.
                if (activity.sumFragment != null) {

                    if (!Double.valueOf(json.getDouble("SumCounts")).isNaN())   { sumCount = json.getDouble("SumCounts"); }
                    if (!Double.valueOf(json.getDouble("Counts1")).isNaN())   { counts1 = json.getDouble("Counts1"); }
                    if (!Double.valueOf(json.getDouble("Counts2")).isNaN())   { counts2 = json.getDouble("Counts2"); }

                    activity.sumFragment.setZeroText(String.format("%.2f", sumCount));
                    activity.sumFragment.setUnitTexts(json.getString("SumUnits"));
                    activity.sumFragment.setFrontDetCountsText(String.format("%.2f", counts1));
                    activity.sumFragment.setBackDetCountsText(String.format("%.2f", counts2));
                    // The tone range runs from zero to ToneRangeSumMax: a max of 12.5 gives
                    // "ToneRange: 0.0 to 12.5 " followed by the SumUnits string. The max is not
                    // NaN-checked, so a NaN prints as "NaN".
                    activity.sumFragment.setToneRangeText("ToneRange: 0.0 to " +  String.format("%.1f", json.getDouble("ToneRangeSumMax")) + " " + json.getString("SumUnits"));


                    MainActivity.lastUpdateTime = System.currentTimeMillis();
                }

                // Reads the same keys again rather than relying on values set above, so it works
                // whether or not the directional fragment exists. ArcRotation is not read here.
                if (activity.unnormalizedDirectionalFragment != null) {

                    if (!Double.valueOf(json.getDouble("SumCounts")).isNaN())            { sumCount         = json.getDouble("SumCounts"); }
                    if (!Double.valueOf(json.getDouble("NormDif")).isNaN())              { normDif          = json.getDouble("NormDif"); }
                    if (!Double.valueOf(json.getDouble("HighestValue")).isNaN())         { highest          = json.getDouble("HighestValue"); }
                    averagingTime                                                                      = json.getInt("AveragingTime");
                    if (!Double.valueOf(json.getDouble("MainCompassRotation")).isNaN())   { azimuth           = (float)json.getDouble("MainCompassRotation"); }
                    if (!Double.valueOf(json.getDouble("SourceCompassRotation")).isNaN()) { source            = (float)json.getDouble("SourceCompassRotation"); }

                    activity.unnormalizedDirectionalFragment.setAveragingTimeText(String.valueOf(averagingTime));
                    activity.unnormalizedDirectionalFragment.setAvgDoseRateText(String.format("%.2f", sumCount));
                    // The units are wrapped in brackets and a colon, so a SumUnits of "X" shows as
                    // " (X):".
                    activity.unnormalizedDirectionalFragment.setAvgDoseRateUnitsText(" (" + json.getString("SumUnits") + "):");
                    activity.unnormalizedDirectionalFragment.setNormalizedDifferenceText(String.format("%.2f", normDif));
                    activity.unnormalizedDirectionalFragment.setMaxValueText(String.format("%.2f", highest));
                    activity.unnormalizedDirectionalFragment.setMainCompassRotation(azimuth);
                    activity.unnormalizedDirectionalFragment.setSourceCompassRotation(source);
                    // The range is symmetric around zero: a ToneRangeDifMax of 3 gives "ToneRange:
                    // -3.0 to 3.0 " followed by the units.
                    activity.unnormalizedDirectionalFragment.setToneRangeText("ToneRange: -" + String.format("%.1f", json.getDouble("ToneRangeDifMax")) + " to " +  String.format("%.1f", json.getDouble("ToneRangeDifMax")) + " " + json.getString("SumUnits"));


                    MainActivity.lastUpdateTime = System.currentTimeMillis();
                }



                // Names and addresses come from static MainActivity fields, not from the message.
                // This block reads nothing from the JSON and cannot fail on a missing key.
                if (activity.connectedDevicesFragment != null) {
                    activity.connectedDevicesFragment.setFrontNameText(MainActivity.device1Name);
                    activity.connectedDevicesFragment.setFrontAddressText(MainActivity.device1Info);
                    activity.connectedDevicesFragment.setBackNameText(MainActivity.device2Name);
                    activity.connectedDevicesFragment.setBackAddressText(MainActivity.device2Info);

                    // The front status follows appState.measuring and the back status follows
                    // appState.logging, not a per-device connection flag.
                    if (activity.appState.measuring) {
                        activity.connectedDevicesFragment.setFrontConnectedText(activity.getString(R.string.external_connected));
                    } else {
                        activity.connectedDevicesFragment.setFrontConnectedText(activity.getString(R.string.external_disconnected));
                    }
                    if (activity.appState.logging) {
                        activity.connectedDevicesFragment.setBackConnectedText(activity.getString(R.string.external_connected));
                    } else {
                        activity.connectedDevicesFragment.setBackConnectedText(activity.getString(R.string.external_disconnected));
                    }
                }


                //Set status bar colour
                if (activity.appState.measuring) {

                    // On this path the toolbar colour comes from SumuSv. A NaN value counts as 0
                    // and so shows green whenever warningLevel1 is above 0.
                    Double avg1 = 0.0;
                    if (!Double.valueOf(json.getDouble("SumuSv")).isNaN())       { avg1 = json.getDouble("SumuSv"); }

                    // Below warningLevel1 is green, from warningLevel1 up to but not including
                    // warningLevel2 is yellow, and warningLevel2 or more is red. The bands only
                    // cover every value when warningLevel1 is no greater than warningLevel2.
                    if (avg1 < activity.settings.warningLevel1) {
                        MainActivity.toolbar.setBackgroundColor(0xff00ff00); //Green
                    } else if (avg1 >= activity.settings.warningLevel1 && avg1 < activity.settings.warningLevel2) {
                        MainActivity.toolbar.setBackgroundColor(0xffffff00); //Yellow
                    } else if (avg1 >= activity.settings.warningLevel2) {
                        MainActivity.toolbar.setBackgroundColor(0xffff0000); //Red
                    }
                }



            } //END DIRDET


            else if (action.equals("TIMER_SERVICE_SEND_DATA_TO_UI_gammaGuard")) {
                // External detector branch. The message carries the readings, their display units,
                // titles and a format string that is applied to every number shown in the detector
                // fragments.
                String message = intent.getStringExtra("msg");
                JSONObject json = new JSONObject(message);
                // unitChoice selects the dose factor used for newFactor below. Index 0 is the
                // reference the factor divides by, so choosing index 0 gives a factor of 1 as long
                // as that factor is nonzero.
                int index = activity.settings.unitChoice;
                // counts has no NaN guard and is shown only by the second detector fragment. A
                // missing or non-numeric value throws and ends the branch.
                Integer counts = Integer.valueOf(String.valueOf(json.getInt("counts")));

                // Each reading below starts at 0 and keeps that value when the message holds NaN.
                // A NaN therefore shows as zero and falls into the lowest colour band.
                Double avg1 = 0.0;
                if (!Double.valueOf(json.getDouble("avg1")).isNaN())
                    avg1 = json.getDouble("avg1");

                Double accumulatedDose = 0.0;
                if (!Double.valueOf(json.getDouble("accumulatedDose")).isNaN())
                    accumulatedDose = json.getDouble("accumulatedDose");

                Double uSvDoseRate = 0.0;
                if (!Double.valueOf(json.getDouble("uSvDoseRate")).isNaN())
                    uSvDoseRate = json.getDouble("uSvDoseRate");

                Double uSvDose = 0.0;
                if (!Double.valueOf(json.getDouble("uSvDose")).isNaN())
                    uSvDose = json.getDouble("uSvDose");

                // Starts as the uSv dose rate. This is the value compared with the thresholds for
                // the toolbar colour, the max-range text and the gauge, while avg1 is the value
                // displayed as the rate.
                Double gammaAverageValue = 0.0;
                if (!Double.valueOf(json.getDouble("uSvDoseRate")).isNaN())
                    gammaAverageValue = json.getDouble("uSvDoseRate");

                // range and range2 are the two bounds for the range background colour below. A
                // range of 0 also leaves the range text as it was.
                Double tr = 0.0;
                if (!Double.valueOf(json.getDouble("range")).isNaN())
                    tr = json.getDouble("range");

                Double tr2 = 0.0;
                if (!Double.valueOf(json.getDouble("range2")).isNaN())
                    tr2 = json.getDouble("range2");


                // The three thresholds are compared against the unscaled reading. Only the
                // max-range text multiplies them by newFactor for display.
                double low = activity.settings.warningLevel1;
                double high = activity.settings.warningLevel2;
                double max = activity.settings.warningLevel3;
                // The ratio of the dose factor for the chosen unit to that of unit index 0, both
                // with the same conversion setting. It converts a threshold into the chosen unit
                // for display only.
                double newFactor = Units.camDoseFactor(index, activity.settings.countToUsvConversion) / Units.camDoseFactor(0, activity.settings.countToUsvConversion);

                // Mode 1 shows avg1 against the cam thresholds without unit scaling
                if (activity.settings.externalMode == 1) {
                    // In mode 1 the compared value becomes avg1. If avg1 is NaN, gammaAverageValue
                    // keeps the dose rate set above instead of dropping to zero.
                    if (!Double.valueOf(json.getDouble("avg1")).isNaN())
                        gammaAverageValue = json.getDouble("avg1");
                    low = activity.settings.contaminationWarningLevel1;
                    high = activity.settings.contaminationWarningLevel2;
                    max = activity.settings.contaminationWarningLevel3;
                    newFactor = 1.0;
                }


                //Set status bar colour
                if (activity.appState.measuring) {
                    // Below low is green, from low up to but not including high is yellow, and
                    // high or more is red. With low 1 and high 3, a value of 2 turns the toolbar
                    // yellow.
                    if (gammaAverageValue < low) {
                        MainActivity.toolbar.setBackgroundColor(0xff00ff00); //Green
                    } else if (gammaAverageValue >= low && gammaAverageValue < high) {
                        MainActivity.toolbar.setBackgroundColor(0xffffff00); //Yellow
                    } else if (gammaAverageValue >= high) {
                        MainActivity.toolbar.setBackgroundColor(0xffff0000); //Red
                    }
                }


                //Update battery stats and connection status
                if (activity.appState.measuring) {
                    // The counter is compared before it is incremented, so the first battery read
                    // comes on the 61st measuring update and later ones on every 60th. Leaving the
                    // measuring state resets it, and the count starts over.
                    if (activity.batteryTick >= 60) {
                        activity.readLeBatteryLevel(MainActivity.device1Address);
                        activity.batteryTick = 0;
                    }
                    activity.batteryTick++;
                } else {
                    activity.batteryTick = 0;
                }

                // All three detector fragments repeat the range, mode and dose-rate steps.
                // Fragment 1 adds the threshold text and gauge, fragment 2 adds the counts and
                // dose, and fragment 3 adds the dose and the interpretation text.
                if (MainActivity.externalDetectorFragment1 != null) {

                    // Fragment 1 checks the stored name string, while fragments 2 and 3 call
                    // selectedDevice.getName(). With a null selectedDevice those two throw, and
                    // the catch ends the branch before passJSON.
                    if (activity.selectedDeviceName != null) {
                        MainActivity.externalDetectorFragment1.setDetectorText(activity.selectedDeviceName);
                    }

                    // The label, a line break and the range formatted with the message's format
                    // string are joined with avg1Unit.
                    if (tr != 0) {
                        MainActivity.externalDetectorFragment1.setRangeText(activity.getString(R.string.external_rangeto) + System.getProperty("line.separator") + String.format(json.getString("format"), tr) + " " + json.getString("avg1Unit"));
                    }

                    // range2 is tested first, so it wins. With range 10 and range2 20, an avg1 of
                    // 15 gives yellow, 25 gives red, and 10 or less gives a transparent
                    // background.
                    if (avg1 > tr2) {
                        MainActivity.externalDetectorFragment1.setRangeBackgroundColor(0xffff0000);
                    } else if (avg1 > tr) {
                        MainActivity.externalDetectorFragment1.setRangeBackgroundColor(0xffffff00);
                    } else {
                        MainActivity.externalDetectorFragment1.setRangeBackgroundColor(0x00000000);
                    }

                    if (activity.appState.measuring) {
                        // The battery figure comes from appState.batteryLevel rounded to a whole
                        // number, not from this message; 87.6 shows as 88%.
                        MainActivity.externalDetectorFragment1.setModeText(activity.getString(R.string.external_connected) + " - " + activity.getString(R.string.external_battery) + " " + String.format("%.0f", activity.appState.batteryLevel) + "%");
                    } else {
                        MainActivity.externalDetectorFragment1.setModeText(activity.getString(R.string.external_disconnected));
                    }

                    MainActivity.externalDetectorFragment1.setDoseRateText(String.format(json.getString("format"), avg1));
                    MainActivity.externalDetectorFragment1.setAvgUnitText(json.getString("avg1Unit"));
                    MainActivity.externalDetectorFragment1.setDoseRateTitleText(json.getString("doseRateTitle"));

                    // Shows the threshold of the band the value is in, converted with newFactor:
                    // low below low, high in the yellow band, and the third threshold, max, at or
                    // above high.
                    if (gammaAverageValue < low) {
                        MainActivity.externalDetectorFragment1.setMaxRangeText(String.format(json.getString("format"), low * newFactor));
                    } else if (gammaAverageValue >= low && gammaAverageValue < high) {
                        MainActivity.externalDetectorFragment1.setMaxRangeText(String.format(json.getString("format"), high * newFactor));
                    } else if (gammaAverageValue >= high) {
                        MainActivity.externalDetectorFragment1.setMaxRangeText(String.format(json.getString("format"), max * newFactor));
                    }

                    // The gauge runs from 0 to 1000 within each band, and its colours change per
                    // band. With low 1.0 and a value of 0.25, (0.25 / 1.0) * 1000 gives 250 on a
                    // green-to-yellow gauge.
                    if (gammaAverageValue < low) {
                        int maxValue = 100 * 10;
                        int initValue = (int) (gammaAverageValue / low * maxValue);
                        MainActivity.externalDetectorFragment1.setGaugeStartColor(0xff00ff00);
                        MainActivity.externalDetectorFragment1.setGaugeEndColor(0xffffff00);
                        MainActivity.externalDetectorFragment1.setGaugeValue(initValue);
                    } else if (gammaAverageValue >= low && gammaAverageValue < high) {
                        // Position inside the yellow band: with low 1, high 3 and a value of 2.5,
                        // the result is (1.5 / 2) * 1000 = 750.
                        int initValue = (int) ((gammaAverageValue - low) / (high - low) * 1000.0);
                        MainActivity.externalDetectorFragment1.setGaugeStartColor(0xffffff00);
                        MainActivity.externalDetectorFragment1.setGaugeEndColor(0xffff0000);
                        MainActivity.externalDetectorFragment1.setGaugeValue(initValue);
                    } else if (gammaAverageValue >= high) {
                        int maxValue = 100 * 10;
                        // Values between high and max scale linearly, so high 3, max 5 and a value
                        // of 4 give 500. Anything above max is capped at 1000.
                        int initValue = (int) ((gammaAverageValue - high) / (max - high) * 1000.0);
                        if (initValue > maxValue) {
                            initValue = maxValue;
                        }
                        MainActivity.externalDetectorFragment1.setGaugeStartColor(0xffff0000);
                        MainActivity.externalDetectorFragment1.setGaugeEndColor(0xff000000);
                        MainActivity.externalDetectorFragment1.setGaugeValue(initValue);
                    }
                }

                if (MainActivity.externalDetectorFragment2 != null) {

                    if (activity.selectedDevice.getName() != null) {
                        MainActivity.externalDetectorFragment2.setDetectorText(activity.selectedDeviceName);
                    }

                    if (tr != 0) {
                        MainActivity.externalDetectorFragment2.setRangeText(activity.getString(R.string.external_rangeto) + System.getProperty("line.separator") + String.format(json.getString("format"), tr) + " " + json.getString("avg1Unit"));
                    }

                    if (avg1 > tr2) {
                        MainActivity.externalDetectorFragment2.setRangeBackgroundColor(0xffff0000);
                    } else if (avg1 > tr) {
                        MainActivity.externalDetectorFragment2.setRangeBackgroundColor(0xffffff00);
                    } else {
                        MainActivity.externalDetectorFragment2.setRangeBackgroundColor(0x00000000);
                    }

                    if (activity.appState.measuring) {
                        MainActivity.externalDetectorFragment2.setModeText(activity.getString(R.string.external_connected) + " - " + activity.getString(R.string.external_battery) + " " + String.format("%.0f", activity.appState.batteryLevel) + "%");
                    } else {
                        MainActivity.externalDetectorFragment2.setModeText(activity.getString(R.string.external_disconnected));

                    }

                    // Only this fragment shows the raw count, written out as plain digits.
                    MainActivity.externalDetectorFragment2.setCountText(String.valueOf(counts));
                    MainActivity.externalDetectorFragment2.setDoseRateText(String.format(json.getString("format"), avg1));
                    MainActivity.externalDetectorFragment2.setAvgUnitText(json.getString("avg1Unit"));

                    // accumulatedDose uses the same format as the rate but its own unit and title
                    // strings.
                    MainActivity.externalDetectorFragment2.setDoseText(String.format(json.getString("format"), accumulatedDose));
                    MainActivity.externalDetectorFragment2.setDoseUnitText(json.getString("doseUnit"));
                    MainActivity.externalDetectorFragment2.setDoseRateTitleText(json.getString("doseRateTitle"));
                    MainActivity.externalDetectorFragment2.setDoseTitleText(json.getString("doseTitle"));


                }

                if (MainActivity.externalDetectorFragment3 != null) {

                    if (activity.selectedDevice.getName() != null) {
                        MainActivity.externalDetectorFragment3.setDetectorText(activity.selectedDeviceName);
                    }

                    if (tr != 0) {
                        MainActivity.externalDetectorFragment3.setRangeText(activity.getString(R.string.external_rangeto) + System.getProperty("line.separator") + String.format(json.getString("format"), tr) + " " + json.getString("avg1Unit"));
                    }

                    if (avg1 > tr2) {
                        MainActivity.externalDetectorFragment3.setRangeBackgroundColor(0xffff0000);
                    } else if (avg1 > tr) {
                        MainActivity.externalDetectorFragment3.setRangeBackgroundColor(0xffffff00);
                    } else {
                        MainActivity.externalDetectorFragment3.setRangeBackgroundColor(0x00000000);
                    }

                    if (activity.appState.measuring) {
                        MainActivity.externalDetectorFragment3.setModeText(activity.getString(R.string.external_connected) + " - " + activity.getString(R.string.external_battery) + " " + String.format("%.0f", activity.appState.batteryLevel) + "%");
                    } else {
                        MainActivity.externalDetectorFragment3.setModeText(activity.getString(R.string.external_disconnected));
                    }

                    MainActivity.externalDetectorFragment3.setDoseRateText(String.format(json.getString("format"), avg1));
                    MainActivity.externalDetectorFragment3.setAvgUnitText(json.getString("avg1Unit"));
                    MainActivity.externalDetectorFragment3.setDoseText(String.format(json.getString("format"), accumulatedDose));
                    MainActivity.externalDetectorFragment3.setDoseUnitText(json.getString("doseUnit"));
                    MainActivity.externalDetectorFragment3.setDoseRateTitleText(json.getString("doseRateTitle"));
                    MainActivity.externalDetectorFragment3.setDoseTitleText(json.getString("doseTitle"));


                    // A zero dose rate, which includes a NaN in the message, selects the no-data
                    // text and skips the divisions below. Those divisions would otherwise give
                    // infinite limits.
                    if (uSvDoseRate == 0) {
                        MainActivity.externalDetectorFragment3.setInterpretText(activity.getString(R.string.interpret_none));

                    } else {
                        Double doseRate = uSvDoseRate;
                        // Both limits are the constants divided by the dose rate, and both
                        // percentages are the dose over the constants. A rate of 2.0 and a dose of
                        // 50 give 250.0, 125000.0, 10 and 0 (0.02 rounded by %.0f).
                        Double doseLimitMin = 500 / doseRate;
                        Double doseLimitMax = 250000 / doseRate;
                        Double doseLimitMinPercentage = (uSvDose) / 500 * 100.0;
                        Double doseLimitMaxPercentage = (uSvDose) / 250000 * 100.0;

                        String sDoseRate = String.format("%.2f", doseRate);
                        String sDose = String.format("%.2f", uSvDose);
                        String smDoseLimitMin = String.format("%.1f", doseLimitMin);
                        String smDoseLimitMax = String.format("%.1f", doseLimitMax);
                        String smDoseLimitMinPercentage = String.format("%.0f", doseLimitMinPercentage);
                        String smDoseLimitMaxPercentage = String.format("%.0f", doseLimitMaxPercentage);

                        // Mode 0 builds one sentence from six string resources and the four
                        // numbers. Mode 1 instead compares avg1 with the contamination threshold,
                        // and any other mode leaves the interpretation text unchanged.
                        if (activity.settings.externalMode == 0) {
                            MainActivity.externalDetectorFragment3.setInterpretText(activity.getString(R.string.interpret_msg1) + " " + sDoseRate + " " + activity.getString(R.string.interpret_msg2) + " " + smDoseLimitMin + " " + activity.getString(R.string.interpret_msg3) + " " + smDoseLimitMax + " " + activity.getString(R.string.interpret_msg4) + " " + smDoseLimitMinPercentage + " " + activity.getString(R.string.interpret_msg5) + " " + smDoseLimitMaxPercentage + " " + activity.getString(R.string.interpret_msg6));
                        } else if (activity.settings.externalMode == 1) {
                            // Whether the contamination wording appears depends on
                            // DetectorRegistry for the current detector id. Otherwise a fixed
                            // unsupported message is shown.
                            if (DetectorRegistry.isAlarmEnabled(activity.appState.detectorId)) {
                                // avg1 is rounded to a whole number for the sentence, so 42.7
                                // reads 43.
                                String surface = String.format("%.0f", avg1);
                                String tests = "";
                                // Both messages quote contaminationWarningLevel1. Only the wording
                                // changes with the side of the threshold that avg1 is on.
                                if (avg1 < activity.settings.contaminationWarningLevel1) {
                                    tests = activity.getString(R.string.interpret_contaminationmsg1low) + " " + String.format("%.0f", activity.settings.contaminationWarningLevel1) + " " + activity.getString(R.string.interpret_contaminationmsg2low);
                                } else {
                                    tests = activity.getString(R.string.interpret_contaminationmsg1high) + " " + String.format("%.0f", activity.settings.contaminationWarningLevel1) + " " + activity.getString(R.string.interpret_contaminationmsg2high);
                                }
                                MainActivity.externalDetectorFragment3.setInterpretText(surface + " " + tests);
                            } else {
                                MainActivity.externalDetectorFragment3.setInterpretText(activity.getString(R.string.interpret_contaminationmsgunsupported));
                            }

                        }
                    }
                }
                // The raw message is forwarded only after all fragments are updated. A failure in
                // any fragment above therefore skips both the forward and the battery refresh for
                // this update.
                activity.passJSON("updateCounts", message);

                // Runs on every dose update, separately from the paced readLeBatteryLevel call
                // above.
                activity.refreshBatteryStats();
            } // END UI


            else if (action.equals("TIMER_SERVICE_SEND_CAM_DATA_TO_UI" )) {
                // Camera branch. The message supplies both the display value camAvg2 and the uSv
                // dose rate. Thresholds, toolbar and gauge are judged on the dose rate, while the
                // text shows camAvg2.
                String message = intent.getStringExtra("msg");
                JSONObject json = new JSONObject(message);

                // On the camera path the toolbar is coloured only in timer mode 1, using the uSv
                // dose rate against warningLevel1 and warningLevel2.
                if (TimerService.measuringState == 1) {
                    Double avg = 0.0;
                    if (!Double.valueOf(json.getDouble("uSvDoseRate")).isNaN()) {
                        avg = json.getDouble("uSvDoseRate");
                    }

                    if (avg < activity.settings.warningLevel1) {
                        MainActivity.toolbar.setBackgroundColor(0xff00ff00); //Green
                    } else if (avg >= activity.settings.warningLevel1 && avg < activity.settings.warningLevel2) {
                        MainActivity.toolbar.setBackgroundColor(0xffffff00); //Yellow
                    } else if (avg >= activity.settings.warningLevel2) {
                        MainActivity.toolbar.setBackgroundColor(0xffff0000); //Red
                    }
                }


                // The uncovered state is reset before the dialog is built. The dialog uses this
                // broadcast's context and passes this receiver to both listeners: resume goes to
                // MeasureClickListener and cancel to DismissClickListener.
                if (activity.cameraUncovered()) {
                    activity.resetCamUncovered();

                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(activity.getString(R.string.prompt_attention));
                    builder.setMessage(activity.getString(R.string.prompt_camerauncovered));
                    builder.setPositiveButton(activity.getString(R.string.prompt_resume), new MeasureClickListener(this));
                    builder.setNegativeButton(activity.getString(R.string.prompt_cancel), new DismissClickListener(this));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

                // Runs whatever measuringState is, so the values and the gauge update even when
                // the toolbar colour above is left alone.
                if (MainActivity.cameraViewOneFragment != null) {

                    Double avg2 = 0.0;
                    if (!Double.valueOf(json.getDouble("camAvg2")).isNaN()) {
                        avg2 = json.getDouble("camAvg2");
                    }

                    Double avg = 0.0;
                    if (!Double.valueOf(json.getDouble("uSvDoseRate")).isNaN()) {
                        avg = json.getDouble("uSvDoseRate");
                    }

                    // The buttons and the survey mode text are refreshed before any value, so they
                    // still update if a key read below is missing.
                    MainActivity.cameraViewOneFragment.updateButtons();

                    MainActivity.cameraViewOneFragment.setModeText(activity.getSurveyMode());
                    // camAvg2 is shown as the rate, while avg, the uSv dose rate, only drives the
                    // threshold text and the gauge.
                    MainActivity.cameraViewOneFragment.setDoseRateText(String.format(json.getString("format"), avg2));
                    MainActivity.cameraViewOneFragment.setDoseRateUnitText(json.getString("avg2Unit"));
                    MainActivity.cameraViewOneFragment.setDoseRateTitleText(json.getString("doseRateTitle"));

                    // The camera thresholds are scaled with the dose-rate factor and
                    // camCountsToUsv. The dose display above uses camDoseFactor with calibration
                    // instead.
                    double newFactor = Units.camDoseRateFactor(activity.settings.unitChoice, activity.settings.camCountsToUsv) / Units.camDoseRateFactor(0, activity.settings.camCountsToUsv);

                    // Shows the threshold of the current band, scaled by newFactor: warningLevel1
                    // below it, warningLevel2 in the yellow band, and warningLevel3 from
                    // warningLevel2 upwards.
                    if (avg < activity.settings.warningLevel1) {
                        MainActivity.cameraViewOneFragment.setMaxRangeText(String.format(json.getString("format"), activity.settings.warningLevel1 * newFactor));
                    } else if (avg >= activity.settings.warningLevel1 && avg < activity.settings.warningLevel2) {
                        MainActivity.cameraViewOneFragment.setMaxRangeText(String.format(json.getString("format"), activity.settings.warningLevel2 * newFactor));
                    } else if (avg >= activity.settings.warningLevel2) {
                        MainActivity.cameraViewOneFragment.setMaxRangeText(String.format(json.getString("format"), activity.settings.warningLevel3 * newFactor));
                    }

                    // The gauge uses the same 0 to 1000 bands as the dose display, built on
                    // warningLevel1, warningLevel2 and warningLevel3.
                    if (avg < activity.settings.warningLevel1) {
                        int maxValue = 100 * 10;
                        // With warningLevel1 at 0.5 and avg at 0.2, (0.2 / 0.5) * 1000 gives 400.
                        int initValue = (int) (avg / activity.settings.warningLevel1 * maxValue);
                        MainActivity.cameraViewOneFragment.setGaugeStartColor(0xff00ff00);
                        MainActivity.cameraViewOneFragment.setGaugeEndColor(0xffffff00);
                        MainActivity.cameraViewOneFragment.setGaugeValue(initValue);
                    } else if (avg >= activity.settings.warningLevel1 && avg < activity.settings.warningLevel2) {
                        // Yellow band position: warningLevel1 0.5, warningLevel2 1.5 and avg 1.0
                        // give (0.5 / 1.0) * 1000 = 500.
                        int initValue = (int) ((avg - activity.settings.warningLevel1) / (activity.settings.warningLevel2 - activity.settings.warningLevel1) * 1000.0);
                        MainActivity.cameraViewOneFragment.setGaugeStartColor(0xffffff00);
                        MainActivity.cameraViewOneFragment.setGaugeEndColor(0xffff0000);
                        MainActivity.cameraViewOneFragment.setGaugeValue(initValue);
                    } else if (avg >= activity.settings.warningLevel2) {
                        int max = 100 * 10;
                        // With warningLevel2 1.5, warningLevel3 2.5 and avg 3.0 this gives 1500,
                        // which is clamped to 1000.
                        int initValue = (int) ((avg - activity.settings.warningLevel2) / (activity.settings.warningLevel3 - activity.settings.warningLevel2) * 1000.0);
                        if (initValue > max) {
                            initValue = max;
                        }
                        MainActivity.cameraViewOneFragment.setGaugeStartColor(0xffff0000);
                        MainActivity.cameraViewOneFragment.setGaugeEndColor(0xff000000);
                        MainActivity.cameraViewOneFragment.setGaugeValue(initValue);
                    }
                }

                if (MainActivity.cameraViewTwoFragment != null) {

                    // camCounts is read first, so a missing key throws before any button or text
                    // of this fragment is touched.
                    Integer counts = Integer.valueOf(String.valueOf(json.getInt("camCounts")));

                    Double xdose = 0.0;
                    if (!Double.valueOf(json.getDouble("xdose")).isNaN()) {
                        xdose = json.getDouble("xdose");
                    }


                    Double avg2UnitScale = 0.0;
                    if (!Double.valueOf(json.getDouble("camAvg2")).isNaN()) {
                        avg2UnitScale = json.getDouble("camAvg2");
                    }


                    Integer camAccumulatedDose = 0;
                    // camAccumulatedDose is read as an int with no NaN test. It is shown over the
                    // total frame count, so 42 and 300 give "42/300".
                    camAccumulatedDose = Integer.valueOf(String.valueOf(json.getInt("camAccumulatedDose")));

                    MainActivity.cameraViewTwoFragment.updateButtons();
                    MainActivity.cameraViewTwoFragment.setModeText(activity.getSurveyMode());
                    MainActivity.cameraViewTwoFragment.setCountText(String.valueOf(json.getInt("camCounts")));
                    MainActivity.cameraViewTwoFragment.setDoseText(String.format(json.getString("format"), xdose));
                    MainActivity.cameraViewTwoFragment.setDoseUnitText(json.getString("doseUnits"));
                    MainActivity.cameraViewTwoFragment.setDoseRateText(String.format(json.getString("format"), avg2UnitScale));
                    MainActivity.cameraViewTwoFragment.setDoseRateUnitText(json.getString("avg2Unit"));
                    MainActivity.cameraViewTwoFragment.setCntPerFrText(camAccumulatedDose + "/" + MainActivity.getTotalFrames());
                    MainActivity.cameraViewTwoFragment.setDoseRateTitleText(json.getString("doseRateTitle"));
                    MainActivity.cameraViewTwoFragment.setDoseTitleText(json.getString("doseTitle"));
                }

                if (MainActivity.cameraViewThreeFragment != null) {

                    // The third camera view reads its own copies of the values, so it does not
                    // depend on the second view existing.
                    Double xdose = 0.0;
                    if (!Double.valueOf(json.getDouble("xdose")).isNaN()) {
                        xdose = json.getDouble("xdose");
                    }

                    Double avg2UnitScale = 0.0;
                    if (!Double.valueOf(json.getDouble("camAvg2")).isNaN()) {
                        avg2UnitScale = json.getDouble("camAvg2");
                    }

                    Double uSvDoseRate = 0.0;
                    if (!Double.valueOf(json.getDouble("uSvDoseRate")).isNaN()) {
                        uSvDoseRate = json.getDouble("uSvDoseRate");
                    }

                    Double uSvDose = 0.0;
                    if (!Double.valueOf(json.getDouble("uSvDose")).isNaN()) {
                        uSvDose = json.getDouble("uSvDose");
                    }

                    MainActivity.cameraViewThreeFragment.updateButtons();
                    MainActivity.cameraViewThreeFragment.setModeText(activity.getSurveyMode());
                    MainActivity.cameraViewThreeFragment.setDoseText(String.format(json.getString("format"), xdose));
                    MainActivity.cameraViewThreeFragment.setDoseUnitText(json.getString("doseUnits"));
                    MainActivity.cameraViewThreeFragment.setDoseRateText(String.format(json.getString("format"), avg2UnitScale));
                    MainActivity.cameraViewThreeFragment.setDoseRateUnitText(json.getString("avg2Unit"));
                    MainActivity.cameraViewThreeFragment.setDoseRateTitleText(json.getString("doseRateTitle"));
                    MainActivity.cameraViewThreeFragment.setDoseTitleText(json.getString("doseTitle"));

                    // As in the detector branch, zero selects the no-data text, and the limits use
                    // the same constants: a rate of 4.0 gives 125.0 and 62500.0. Unlike the
                    // detector branch, no mode check chooses the wording here.
                    if (uSvDoseRate == 0) {
                        MainActivity.cameraViewThreeFragment.setInterpretText(activity.getString(R.string.interpret_none));

                    } else {
                        Double doseRate = uSvDoseRate;
                        Double doseLimitMin = 500 / doseRate;
                        Double doseLimitMax = 250000 / doseRate;
                        Double doseLimitMinPercentage = (uSvDose) / 500 * 100.0;
                        Double doseLimitMaxPercentage = (uSvDose) / 250000 * 100.0;

                        String sDoseRate = String.format("%.2f", doseRate);
                        String sDose = String.format("%.2f", uSvDose);
                        String smDoseLimitMin = String.format("%.1f", doseLimitMin);
                        String smDoseLimitMax = String.format("%.1f", doseLimitMax);
                        String smDoseLimitMinPercentage = String.format("%.0f", doseLimitMinPercentage);
                        String smDoseLimitMaxPercentage = String.format("%.0f", doseLimitMaxPercentage);

                        MainActivity.cameraViewThreeFragment.setInterpretText(activity.getString(R.string.interpret_msg1) + " " + sDoseRate + " " + activity.getString(R.string.interpret_msg2) + " " + smDoseLimitMin + " " + activity.getString(R.string.interpret_msg3) + " " + smDoseLimitMax + " " + activity.getString(R.string.interpret_msg4) + " " + smDoseLimitMinPercentage + " " + activity.getString(R.string.interpret_msg5) + " " + smDoseLimitMaxPercentage + " " + activity.getString(R.string.interpret_msg6));

                    }
                }

                // Forwarded only after all camera views are updated, and before the threshold
                // refresh and the camera choice that follow.
                activity.passJSON("updateCamCounts", message);
                activity.refreshThresholdStats();
                activity.getCameraChoice();

                // Cleared after every camera broadcast that gets this far. An exception earlier in
                // the branch leaves it unchanged.
                TimerService.displayFrames = 0.0;

            } //END CAM UI



            else if (action.equals("TIMER_SERVICE_SEND_ALARM_LOW_POWER_DATA_TO_UI")) {
                String curAdd = "Unknown";
                if (!"file:///android_asset/Home.html".equals(curAdd)) {
                    return;
                }
                String message = intent.getStringExtra("msg");
                activity.passJSON("updateAlarm", message);
            } // END BLE ALARM

            else if (action.equals("TIMER_SERVICE_SEND_ALARM_STATUS_TO_UI" )) {
                String curAdd = "Unknown";
                boolean isHome = "file:///android_asset/Home.html".equals(curAdd);
                boolean isLeHome = "file:///android_asset/LeHome.html".equals(curAdd);


                if (!isHome & !isLeHome) { //if NOT on home page
                    return;
                }

                Log.d("MainActivity", "Updating alarm");
                activity.UpdateAlarmState();
            } // END STATE UI

            else if (action.equals("TIMER_SERVICE_SEND_CAM_ALARM_STATUS_TO_UI")) {
                String curAdd = "Unknown";

                boolean isCamera = "file:///android_asset/Camera.html".equals(curAdd);

                if (!isCamera) { //if NOT on Camera page
                    return;
                }
                Log.d("MainActivity", "Updating cam alarm");
                activity.UpdateCamAlarmState();
                Log.d("JUNK","CamAlarmState " );

            } // END CAM STATE UI

            else if (action.equals("BLUETOOTH_SERVICE_CONNECTION_CHANGED_gammaGuard")) {
                String curAdd = "Unknown";
                boolean isLeHome = "file:///android_asset/LeHome.html".equals(curAdd);
                boolean isHome = "file:///android_asset/Home.html".equals(curAdd);
                boolean isSettings = "file:///android_asset/Settings.html".equals(curAdd);
                if (!isLeHome & !isHome) {
                    return;
                }
                if (isSettings) {
                    return;
                }


            } // END BLE DISCONNECT UI


            else if (action.equals("PROTOCOL_SERVICE_MODE_CHANGED_gammaGuard")) {
                String curAdd = "Unknown";
                boolean isHome = "file:///android_asset/Home.html".equals(curAdd);
                if (isHome) { //if on home page
                    Log.d("MainActivity", "Mode changed to " + Integer.toString(activity.appState.mode));
                    activity.UpdateDetectorState();
                }

            }



            else if (action.equals("PROTOCOL_SERVICE_UPDATE_BATTERY_VOLTAGE_gammaGuard")) {

                String curAdd = "Unknown";
                boolean isHome = "file:///android_asset/Home.html".equals(curAdd);
                if (isHome) { //if on home page
                    activity.refreshBatteryStats();
                }


            }


            else if (action.equals("PROTOCOL_SERVICE_DOSE_CLEARED_gammaGuard" )) {
                String curAdd = "Unknown";
                boolean isSettings = "file:///android_asset/Settings.html".equals(curAdd);
                if (!isSettings) { //if NOT on settings page
                    return;
                }
                activity.passJSON("accumulatedDoseCleared", "");
            }
        } catch (Exception e) {
            // Catches JSON errors from missing or unreadable keys and any runtime error from the
            // views. Only the message is logged, and nothing already updated for this broadcast is
            // rolled back.
            Log.d("MainActivity", "updateUIReciever failed to deal with action: " + action + ". " + e.getMessage());
        }
    }
}
