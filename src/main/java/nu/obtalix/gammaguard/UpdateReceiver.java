package nu.obtalix.gammaguard;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import nu.obtalix.ct007.data.Unit;
import nu.obtalix.ct007.data.Units;
import nu.obtalix.ct007.utilities.DetectorRegistry;
import nu.obtalix.gammaGuard.R;

import org.json.JSONObject;

/**
 * Receives broadcasts from the timer, protocol and bluetooth services, reads the JSON in the "msg"
 * extra and writes it into whichever activity panels currently exist.
 */
class UpdateReceiver extends BroadcastReceiver {
    final MainActivity activity;

    UpdateReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action fails at the first equals call below and is only logged by the catch.
        String action = intent.getAction();

        try {
            // This resets the toolbar to light grey when device 1 is not connected and the timer
            // is not in mode 1. When device 1 is connected, the colour steps below overwrite it on
            // the same update.
            if (!activity.appState.device1Connected && TimerService.mode != 1) {
                MainActivity.toolbar.setBackgroundColor(0xfff5f5f5);
            }

            if (action.equals("TIMER_SERVICE_SEND_DATA_TO_DIRDET_UI_gammaGuard")) {
                String message = intent.getStringExtra("msg");
                JSONObject json = new JSONObject(message);

                // A -1 placeholder is shown for any field that is NaN or that no present panel has
                // read. sumCount, normDif and highest are read again by later panel blocks, so a
                // later block overwrites whatever an earlier one read.
                double normDif     = -1.0;
                double sumCount    = -1.0;
                double counts1     = -1.0;
                double counts2     = -1.0;
                double highest    = -1.0;
                int averagingTime = -1;
                float azimuth     = 0.0F;
                float source      = 0.0F;
                float rotation    = 0.0F;


                if (activity.compassView != null) {

                    // getDouble throws on a missing key, which aborts the rest of this update. A
                    // NaN value leaves the -1.0 placeholder in place, so it is shown as "-1.00".
                    if (!Double.valueOf(json.getDouble("NormDif")).isNaN())          { normDif         = json.getDouble("NormDif"); }
                    averagingTime                                                                     = json.getInt("AveragingTime");
                    if (!Double.valueOf(json.getDouble("HighestValue")).isNaN())        { highest          = json.getDouble("HighestValue"); }
                    if (!Double.valueOf(json.getDouble("MainCompassRotation")).isNaN())   { azimuth          = (float)json.getDouble("MainCompassRotation"); }
                    if (!Double.valueOf(json.getDouble("SourceCompassRotation")).isNaN()) { source           = (float)json.getDouble("SourceCompassRotation"); }
                    if (!Double.valueOf(json.getDouble("ArcRotation")).isNaN())           { rotation         = (float)json.getDouble("ArcRotation"); }

                    // The arc is only moved on every eleventh update
                    if (activity.compassTick >= 10) {
                        // The arc is turned to the negated angle minus 90, so an ArcRotation of 30
                        // becomes -120. normDif is passed as a float and is -1 when the payload
                        // value was NaN.
                        activity.compassView.setArcRotation(-rotation - 90, (float)normDif);
                        activity.compassTick = 0;
                    } else {
                        activity.compassTick++;
                    }
                    activity.compassView.setMainCompassRotation(azimuth);
                    activity.compassView.setNormDifText(String.format("%.2f", normDif));
                    activity.compassView.setAveragingTimeText(String.valueOf(averagingTime));
                    activity.compassView.setHighestValueText(String.format("%.2f", highest));
                    activity.compassView.setMainRotation(azimuth);
                    activity.compassView.setSourceRotation(source);

                    // lastUpdateTime is stamped by each panel block, so it only moves when at
                    // least one of the compass, sum or difference panels exists.
                    MainActivity.lastUpdateTime = activity.clock.now();
                }

                if (activity.sumPanel != null) {

                    if (!Double.valueOf(json.getDouble("SumCounts")).isNaN())   { sumCount = json.getDouble("SumCounts"); }
                    if (!Double.valueOf(json.getDouble("Counts1")).isNaN())   { counts1 = json.getDouble("Counts1"); }
                    if (!Double.valueOf(json.getDouble("Counts2")).isNaN())   { counts2 = json.getDouble("Counts2"); }

                    activity.sumPanel.setSumText(String.format("%.2f", sumCount));
                    activity.sumPanel.setUnitsText(json.getString("SumUnits"));
                    activity.sumPanel.setCounts1Text(String.format("%.2f", counts1));
                    activity.sumPanel.setCounts2Text(String.format("%.2f", counts2));
                    // The sum range always starts at zero and ends at ToneRangeSumMax.
                    activity.sumPanel.setToneRangeText("ToneRange: 0.0 to " +  String.format("%.1f", json.getDouble("ToneRangeSumMax")) + " " + json.getString("SumUnits"));


                    MainActivity.lastUpdateTime = activity.clock.now();
                }

                if (activity.diffPanel != null) {

                    // This block reads its own keys again so the difference panel still gets
                    // values when the compass and sum panels are absent.
                    if (!Double.valueOf(json.getDouble("SumCounts")).isNaN())            { sumCount         = json.getDouble("SumCounts"); }
                    if (!Double.valueOf(json.getDouble("NormDif")).isNaN())              { normDif          = json.getDouble("NormDif"); }
                    if (!Double.valueOf(json.getDouble("HighestValue")).isNaN())         { highest          = json.getDouble("HighestValue"); }
                    averagingTime                                                                      = json.getInt("AveragingTime");
                    if (!Double.valueOf(json.getDouble("MainCompassRotation")).isNaN())   { azimuth           = (float)json.getDouble("MainCompassRotation"); }
                    if (!Double.valueOf(json.getDouble("SourceCompassRotation")).isNaN()) { source            = (float)json.getDouble("SourceCompassRotation"); }

                    activity.diffPanel.setAveragingText(String.valueOf(averagingTime));
                    activity.diffPanel.setSumText(String.format("%.2f", sumCount));
                    activity.diffPanel.setUnitsSuffixText(" (" + json.getString("SumUnits") + "):");
                    activity.diffPanel.setNormDifText(String.format("%.2f", normDif));
                    activity.diffPanel.setHighestText(String.format("%.2f", highest));
                    activity.diffPanel.setMainRotation(azimuth);
                    activity.diffPanel.setSourceRotation(source);
                    // The difference range is symmetric, so a ToneRangeDifMax of 2.5 is shown as
                    // "-2.5 to 2.5" followed by SumUnits.
                    activity.diffPanel.setToneRangeText("ToneRange: -" + String.format("%.1f", json.getDouble("ToneRangeDifMax")) + " to " +  String.format("%.1f", json.getDouble("ToneRangeDifMax")) + " " + json.getString("SumUnits"));


                    MainActivity.lastUpdateTime = activity.clock.now();
                }



                if (activity.devicePanel != null) {
                    activity.devicePanel.setDevice1Status(MainActivity.device1Status);
                    activity.devicePanel.setDevice1Info(MainActivity.device1Info);
                    activity.devicePanel.setDevice2Status(MainActivity.device2Status);
                    activity.devicePanel.setDevice2Info(MainActivity.device2Info);

                    if (activity.appState.device1Connected) {
                        activity.devicePanel.setDevice1Text(activity.getString(R.string.external_connected));
                    } else {
                        activity.devicePanel.setDevice1Text(activity.getString(R.string.external_disconnected));
                    }
                    if (activity.appState.device2Connected) {
                        activity.devicePanel.setDevice2Text(activity.getString(R.string.external_connected));
                    } else {
                        activity.devicePanel.setDevice2Text(activity.getString(R.string.external_disconnected));
                    }
                }


                //Set status bar colour
                if (activity.appState.device1Connected) {

                    // On this path the toolbar colour comes from SumuSv. A NaN value counts as 0
                    // and so shows green whenever alarmLow is above 0.
                    Double avg1 = 0.0;
                    if (!Double.valueOf(json.getDouble("SumuSv")).isNaN())       { avg1 = json.getDouble("SumuSv"); }

                    // Below alarmLow is green, from alarmLow up to but not including alarmHigh is
                    // yellow, and alarmHigh or more is red. The bands only cover every value when
                    // alarmLow is no greater than alarmHigh.
                    if (avg1 < activity.settings.alarmLow) {
                        MainActivity.toolbar.setBackgroundColor(0xff00ff00); //Green
                    } else if (avg1 >= activity.settings.alarmLow && avg1 < activity.settings.alarmHigh) {
                        MainActivity.toolbar.setBackgroundColor(0xffffff00); //Yellow
                    } else if (avg1 >= activity.settings.alarmHigh) {
                        MainActivity.toolbar.setBackgroundColor(0xffff0000); //Red
                    }
                }



            } //END DIRDET


            else if (action.equals("TIMER_SERVICE_SEND_DATA_TO_UI_gammaGuard")) {
                String message = intent.getStringExtra("msg");
                JSONObject json = new JSONObject(message);
                int index = activity.settings.doseUnitIndex;
                Integer counts = Integer.valueOf(String.valueOf(json.getInt("counts")));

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

                // gammaAverageValue starts as the uSv dose rate and is replaced by avg1 in mode 1.
                // It drives the toolbar colour, the threshold text and the gauge.
                Double gammaAverageValue = 0.0;
                if (!Double.valueOf(json.getDouble("uSvDoseRate")).isNaN())
                    gammaAverageValue = json.getDouble("uSvDoseRate");

                Double tr = 0.0;
                if (!Double.valueOf(json.getDouble("range")).isNaN())
                    tr = json.getDouble("range");

                Double tr2 = 0.0;
                if (!Double.valueOf(json.getDouble("range2")).isNaN())
                    tr2 = json.getDouble("range2");


                double low = activity.settings.alarmLow;
                double high = activity.settings.alarmHigh;
                double max = activity.settings.alarmMax;
                // Thresholds are stored in unit index 0 and scaled into the selected unit by the
                // ratio of the two factors. If factor(index) is 1000 and factor(0) is 1, a low
                // threshold of 0.5 is shown as 500.
                double newFactor = Units.camDoseFactor(index, activity.settings.calibration) / Units.camDoseFactor(0, activity.settings.calibration);

                // Mode 1 shows avg1 against the cam thresholds without unit scaling
                if (activity.settings.mode == 1) {
                    Unit.Calibrator.c2uSv();
                    if (!Double.valueOf(json.getDouble("avg1")).isNaN())
                        gammaAverageValue = json.getDouble("avg1");
                    low = activity.settings.camAlarmLow;
                    high = activity.settings.camAlarmHigh;
                    max = activity.settings.camAlarmMax;
                    newFactor = 1.0;
                }


                //Set status bar colour
                if (activity.appState.device1Connected) {
                    // These are the same three colour bands as on the direction path, applied to
                    // gammaAverageValue with the mode's thresholds.
                    if (gammaAverageValue < low) {
                        MainActivity.toolbar.setBackgroundColor(0xff00ff00); //Green
                    } else if (gammaAverageValue >= low && gammaAverageValue < high) {
                        MainActivity.toolbar.setBackgroundColor(0xffffff00); //Yellow
                    } else if (gammaAverageValue >= high) {
                        MainActivity.toolbar.setBackgroundColor(0xffff0000); //Red
                    }
                }


                //Update battery stats and connection status
                if (activity.appState.device1Connected) {
                    // The counter starts at 0, so the first battery read happens on the 61st
                    // connected update. After a read it restarts at 1 through the increment below,
                    // so later reads come every 60 updates. Any update while disconnected resets
                    // it to 0.
                    if (activity.batteryTick >= 60) {
                        activity.readLeBatteryLevel(MainActivity.device1Address);
                        activity.batteryTick = 0;
                    }
                    activity.batteryTick++;
                } else {
                    activity.batteryTick = 0;
                }

                if (MainActivity.doseDisplay != null) {

                    if (activity.selectedDeviceName != null) {
                        MainActivity.doseDisplay.setDeviceName(activity.selectedDeviceName);
                    }

                    // A zero range leaves the previous range text on screen rather than clearing
                    // it.
                    if (tr != 0) {
                        MainActivity.doseDisplay.setRangeText(activity.getString(R.string.external_rangeto) + System.getProperty("line.separator") + String.format(json.getString("format"), tr) + " " + json.getString("avg1Unit"));
                    }

                    // tr2 is checked first, so red wins whenever avg1 is above both limits. Yellow
                    // only applies between tr and tr2 when tr2 is the larger.
                    if (avg1 > tr2) {
                        MainActivity.doseDisplay.setRangeColour(0xffff0000);
                    } else if (avg1 > tr) {
                        MainActivity.doseDisplay.setRangeColour(0xffffff00);
                    } else {
                        MainActivity.doseDisplay.setRangeColour(0x00000000);
                    }

                    if (activity.appState.device1Connected) {
                        MainActivity.doseDisplay.setConnectionText(activity.getString(R.string.external_connected) + " - " + activity.getString(R.string.external_battery) + " " + String.format("%.0f", activity.appState.batteryPercent) + "%");
                    } else {
                        MainActivity.doseDisplay.setConnectionText(activity.getString(R.string.external_disconnected));
                    }

                    // The payload's "format" string is applied to every number, so it has to take
                    // exactly one floating-point argument. Otherwise String.format throws and the
                    // update ends in the catch.
                    MainActivity.doseDisplay.setDoseRateText(String.format(json.getString("format"), avg1));
                    MainActivity.doseDisplay.setDoseRateUnitText(json.getString("avg1Unit"));
                    MainActivity.doseDisplay.setDoseRateTitle(json.getString("doseRateTitle"));

                    // The threshold text shows the boundary the value is heading towards, which is
                    // low, then high, then max, all scaled by newFactor.
                    if (gammaAverageValue < low) {
                        MainActivity.doseDisplay.setThresholdText(String.format(json.getString("format"), low * newFactor));
                    } else if (gammaAverageValue >= low && gammaAverageValue < high) {
                        MainActivity.doseDisplay.setThresholdText(String.format(json.getString("format"), high * newFactor));
                    } else if (gammaAverageValue >= high) {
                        MainActivity.doseDisplay.setThresholdText(String.format(json.getString("format"), max * newFactor));
                    }

                    // Each band fills the gauge from 0 to 1000. Below low the value is a fraction
                    // of low, so low 0.5 and value 0.2 give 400.
                    if (gammaAverageValue < low) {
                        int maxValue = 100 * 10;
                        int initValue = (int) (gammaAverageValue / low * maxValue);
                        MainActivity.doseDisplay.setGaugeStartColour(0xff00ff00);
                        MainActivity.doseDisplay.setGaugeEndColour(0xffffff00);
                        MainActivity.doseDisplay.setGaugeProgress(initValue);
                    } else if (gammaAverageValue >= low && gammaAverageValue < high) {
                        // In the middle band the position is measured from low to high. Low 0.5,
                        // high 1.5 and value 1.0 give 500.
                        int initValue = (int) ((gammaAverageValue - low) / (high - low) * 1000.0);
                        MainActivity.doseDisplay.setGaugeStartColour(0xffffff00);
                        MainActivity.doseDisplay.setGaugeEndColour(0xffff0000);
                        MainActivity.doseDisplay.setGaugeProgress(initValue);
                    } else if (gammaAverageValue >= high) {
                        int maxValue = 100 * 10;
                        // The top band is the only one that can pass 1000, because nothing above
                        // max bounds it. With high 1.5, max 2.5 and value 4.0 it gives 2500, which
                        // is clamped to 1000.
                        int initValue = (int) ((gammaAverageValue - high) / (max - high) * 1000.0);
                        if (initValue > maxValue) {
                            initValue = maxValue;
                        }
                        MainActivity.doseDisplay.setGaugeStartColour(0xffff0000);
                        MainActivity.doseDisplay.setGaugeEndColour(0xff000000);
                        MainActivity.doseDisplay.setGaugeProgress(initValue);
                    }
                }

                if (MainActivity.rateDisplay != null) {

                    if (activity.selectedDevice.getName() != null) {
                        MainActivity.rateDisplay.setDeviceName(activity.selectedDeviceName);
                    }

                    if (tr != 0) {
                        MainActivity.rateDisplay.setRangeText(activity.getString(R.string.external_rangeto) + System.getProperty("line.separator") + String.format(json.getString("format"), tr) + " " + json.getString("avg1Unit"));
                    }

                    if (avg1 > tr2) {
                        MainActivity.rateDisplay.setRangeColour(0xffff0000);
                    } else if (avg1 > tr) {
                        MainActivity.rateDisplay.setRangeColour(0xffffff00);
                    } else {
                        MainActivity.rateDisplay.setRangeColour(0x00000000);
                    }

                    if (activity.appState.device1Connected) {
                        MainActivity.rateDisplay.setConnectionText(activity.getString(R.string.external_connected) + " - " + activity.getString(R.string.external_battery) + " " + String.format("%.0f", activity.appState.batteryPercent) + "%");
                    } else {
                        MainActivity.rateDisplay.setConnectionText(activity.getString(R.string.external_disconnected));

                    }

                    MainActivity.rateDisplay.setCountsText(String.valueOf(counts));
                    MainActivity.rateDisplay.setDoseRateText(String.format(json.getString("format"), avg1));
                    MainActivity.rateDisplay.setDoseRateUnitText(json.getString("avg1Unit"));

                    MainActivity.rateDisplay.setDoseText(String.format(json.getString("format"), accumulatedDose));
                    MainActivity.rateDisplay.setDoseUnitText(json.getString("doseUnit"));
                    MainActivity.rateDisplay.setDoseRateTitle(json.getString("doseRateTitle"));
                    MainActivity.rateDisplay.setDoseTitle(json.getString("doseTitle"));


                }

                if (MainActivity.summaryDisplay != null) {

                    if (activity.selectedDevice.getName() != null) {
                        MainActivity.summaryDisplay.setDeviceName(activity.selectedDeviceName);
                    }

                    if (tr != 0) {
                        MainActivity.summaryDisplay.setRangeText(activity.getString(R.string.external_rangeto) + System.getProperty("line.separator") + String.format(json.getString("format"), tr) + " " + json.getString("avg1Unit"));
                    }

                    if (avg1 > tr2) {
                        MainActivity.summaryDisplay.setRangeColour(0xffff0000);
                    } else if (avg1 > tr) {
                        MainActivity.summaryDisplay.setRangeColour(0xffffff00);
                    } else {
                        MainActivity.summaryDisplay.setRangeColour(0x00000000);
                    }

                    if (activity.appState.device1Connected) {
                        MainActivity.summaryDisplay.setConnectionText(activity.getString(R.string.external_connected) + " - " + activity.getString(R.string.external_battery) + " " + String.format("%.0f", activity.appState.batteryPercent) + "%");
                    } else {
                        MainActivity.summaryDisplay.setConnectionText(activity.getString(R.string.external_disconnected));
                    }

                    MainActivity.summaryDisplay.setDoseRateText(String.format(json.getString("format"), avg1));
                    MainActivity.summaryDisplay.setDoseRateUnitText(json.getString("avg1Unit"));
                    MainActivity.summaryDisplay.setDoseText(String.format(json.getString("format"), accumulatedDose));
                    MainActivity.summaryDisplay.setDoseUnitText(json.getString("doseUnit"));
                    MainActivity.summaryDisplay.setDoseRateTitle(json.getString("doseRateTitle"));
                    MainActivity.summaryDisplay.setDoseTitle(json.getString("doseTitle"));


                    // A zero rate gets a fixed message because the limits below divide by the rate
                    // and would come out infinite.
                    if (uSvDoseRate == 0) {
                        MainActivity.summaryDisplay.setInterpretationText(activity.getString(R.string.interpret_none));

                    } else {
                        Double doseRate = uSvDoseRate;
                        // With a rate of 2.0 the two figures are 500 / 2 = 250.0 and 250000 / 2 =
                        // 125000.0.
                        Double doseLimitMin = 500 / doseRate;
                        Double doseLimitMax = 250000 / doseRate;
                        // With a dose of 50 the percentages are 10% of 500 and 0.02% of 250000.
                        // The second one prints as "0" because of "%.0f".
                        Double doseLimitMinPercentage = (uSvDose) / 500 * 100.0;
                        Double doseLimitMaxPercentage = (uSvDose) / 250000 * 100.0;

                        String sDoseRate = String.format("%.2f", doseRate);
                        String sDose = String.format("%.2f", uSvDose);
                        String smDoseLimitMin = String.format("%.1f", doseLimitMin);
                        String smDoseLimitMax = String.format("%.1f", doseLimitMax);
                        String smDoseLimitMinPercentage = String.format("%.0f", doseLimitMinPercentage);
                        String smDoseLimitMaxPercentage = String.format("%.0f", doseLimitMaxPercentage);

                        // Only modes 0 and 1 write an interpretation. In any other mode the
                        // previous text stays.
                        if (activity.settings.mode == 0) {
                            MainActivity.summaryDisplay.setInterpretationText(activity.getString(R.string.interpret_msg1) + " " + sDoseRate + " " + activity.getString(R.string.interpret_msg2) + " " + smDoseLimitMin + " " + activity.getString(R.string.interpret_msg3) + " " + smDoseLimitMax + " " + activity.getString(R.string.interpret_msg4) + " " + smDoseLimitMinPercentage + " " + activity.getString(R.string.interpret_msg5) + " " + smDoseLimitMaxPercentage + " " + activity.getString(R.string.interpret_msg6));
                        } else if (activity.settings.mode == 1) {
                            if (DetectorRegistry.isAlarmEnabled(activity.appState.device1Type)) {
                                String surface = String.format("%.0f", avg1);
                                String tests = "";
                                // Both messages quote camAlarmLow. Only the wording changes with
                                // the side of the threshold that avg1 is on.
                                if (avg1 < activity.settings.camAlarmLow) {
                                    tests = activity.getString(R.string.interpret_contaminationmsg1low) + " " + String.format("%.0f", activity.settings.camAlarmLow) + " " + activity.getString(R.string.interpret_contaminationmsg2low);
                                } else {
                                    tests = activity.getString(R.string.interpret_contaminationmsg1high) + " " + String.format("%.0f", activity.settings.camAlarmLow) + " " + activity.getString(R.string.interpret_contaminationmsg2high);
                                }
                                MainActivity.summaryDisplay.setInterpretationText(surface + " " + tests);
                            } else {
                                MainActivity.summaryDisplay.setInterpretationText(activity.getString(R.string.interpret_contaminationmsgunsupported));
                            }

                        }
                    }
                }
                // The raw message is forwarded after the native panels have been updated, and only
                // if none of the steps above threw.
                activity.passJSON("updateCounts", message);

                activity.refreshBatteryStats();
            } // END UI


            else if (action.equals("TIMER_SERVICE_SEND_CAM_DATA_TO_UI" )) {
                String message = intent.getStringExtra("msg");
                JSONObject json = new JSONObject(message);

                // On the camera path the toolbar is coloured only in timer mode 1, using the uSv
                // dose rate against alarmLow and alarmHigh.
                if (TimerService.mode == 1) {
                    Double avg = 0.0;
                    if (!Double.valueOf(json.getDouble("uSvDoseRate")).isNaN()) {
                        avg = json.getDouble("uSvDoseRate");
                    }

                    if (avg < activity.settings.alarmLow) {
                        MainActivity.toolbar.setBackgroundColor(0xff00ff00); //Green
                    } else if (avg >= activity.settings.alarmLow && avg < activity.settings.alarmHigh) {
                        MainActivity.toolbar.setBackgroundColor(0xffffff00); //Yellow
                    } else if (avg >= activity.settings.alarmHigh) {
                        MainActivity.toolbar.setBackgroundColor(0xffff0000); //Red
                    }
                }


                // The uncovered flag is reset before the dialog is built, so the next broadcast
                // does not open a second dialog for the same event.
                if (activity.cameraUncovered()) {
                    activity.resetCamUncovered();

                    // The dialog uses the receiver's context, and its buttons get this receiver
                    // through the listeners.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(activity.getString(R.string.prompt_attention));
                    builder.setMessage(activity.getString(R.string.prompt_camerauncovered));
                    builder.setPositiveButton(activity.getString(R.string.prompt_resume), new MeasureClickListener(this));
                    builder.setNegativeButton(activity.getString(R.string.prompt_cancel), new DismissClickListener(this));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

                if (MainActivity.cameraView != null) {

                    Double avg2 = 0.0;
                    if (!Double.valueOf(json.getDouble("camAvg2")).isNaN()) {
                        avg2 = json.getDouble("camAvg2");
                    }

                    Double avg = 0.0;
                    if (!Double.valueOf(json.getDouble("uSvDoseRate")).isNaN()) {
                        avg = json.getDouble("uSvDoseRate");
                    }

                    MainActivity.cameraView.refresh();

                    MainActivity.cameraView.setSurveyMode(activity.getSurveyMode());
                    MainActivity.cameraView.setDoseRateText(String.format(json.getString("format"), avg2));
                    MainActivity.cameraView.setDoseRateUnitText(json.getString("avg2Unit"));
                    MainActivity.cameraView.setDoseRateTitle(json.getString("doseRateTitle"));

                    // The camera thresholds are scaled with the dose-rate factor and
                    // camCalibration. The dose display above uses camDoseFactor with calibration
                    // instead.
                    double newFactor = Units.camDoseRateFactor(activity.settings.doseUnitIndex, activity.settings.camCalibration) / Units.camDoseRateFactor(0, activity.settings.camCalibration);

                    // The threshold text follows the same rule as the dose display, showing the
                    // next boundary above the current uSv rate.
                    if (avg < activity.settings.alarmLow) {
                        MainActivity.cameraView.setThresholdText(String.format(json.getString("format"), activity.settings.alarmLow * newFactor));
                    } else if (avg >= activity.settings.alarmLow && avg < activity.settings.alarmHigh) {
                        MainActivity.cameraView.setThresholdText(String.format(json.getString("format"), activity.settings.alarmHigh * newFactor));
                    } else if (avg >= activity.settings.alarmHigh) {
                        MainActivity.cameraView.setThresholdText(String.format(json.getString("format"), activity.settings.alarmMax * newFactor));
                    }

                    // The gauge uses the same 0 to 1000 bands as the dose display, built on
                    // alarmLow, alarmHigh and alarmMax.
                    if (avg < activity.settings.alarmLow) {
                        int maxValue = 100 * 10;
                        int initValue = (int) (avg / activity.settings.alarmLow * maxValue);
                        MainActivity.cameraView.setGaugeStartColour(0xff00ff00);
                        MainActivity.cameraView.setGaugeEndColour(0xffffff00);
                        MainActivity.cameraView.setGaugeProgress(initValue);
                    } else if (avg >= activity.settings.alarmLow && avg < activity.settings.alarmHigh) {
                        int initValue = (int) ((avg - activity.settings.alarmLow) / (activity.settings.alarmHigh - activity.settings.alarmLow) * 1000.0);
                        MainActivity.cameraView.setGaugeStartColour(0xffffff00);
                        MainActivity.cameraView.setGaugeEndColour(0xffff0000);
                        MainActivity.cameraView.setGaugeProgress(initValue);
                    } else if (avg >= activity.settings.alarmHigh) {
                        int max = 100 * 10;
                        // With alarmHigh 1.5, alarmMax 2.5 and avg 3.0 this gives 1500, which is
                        // clamped to 1000.
                        int initValue = (int) ((avg - activity.settings.alarmHigh) / (activity.settings.alarmMax - activity.settings.alarmHigh) * 1000.0);
                        if (initValue > max) {
                            initValue = max;
                        }
                        MainActivity.cameraView.setGaugeStartColour(0xffff0000);
                        MainActivity.cameraView.setGaugeEndColour(0xff000000);
                        MainActivity.cameraView.setGaugeProgress(initValue);
                    }
                }

                if (MainActivity.cameraReadout != null) {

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
                    // camAccumulatedDose is shown as the numerator of the frames text, as in "12/"
                    // followed by the total frame count.
                    camAccumulatedDose = Integer.valueOf(String.valueOf(json.getInt("camAccumulatedDose")));

                    MainActivity.cameraReadout.refresh();
                    MainActivity.cameraReadout.setSurveyMode(activity.getSurveyMode());
                    MainActivity.cameraReadout.setCountsText(String.valueOf(json.getInt("camCounts")));
                    MainActivity.cameraReadout.setDoseText(String.format(json.getString("format"), xdose));
                    MainActivity.cameraReadout.setDoseUnitText(json.getString("doseUnits"));
                    MainActivity.cameraReadout.setDoseRateText(String.format(json.getString("format"), avg2UnitScale));
                    MainActivity.cameraReadout.setDoseRateUnitText(json.getString("avg2Unit"));
                    MainActivity.cameraReadout.setFramesText(camAccumulatedDose + "/" + MainActivity.getTotalFrames());
                    MainActivity.cameraReadout.setDoseRateTitle(json.getString("doseRateTitle"));
                    MainActivity.cameraReadout.setDoseTitle(json.getString("doseTitle"));
                }

                if (MainActivity.cameraDoseView != null) {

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

                    MainActivity.cameraDoseView.refresh();
                    MainActivity.cameraDoseView.setSurveyMode(activity.getSurveyMode());
                    MainActivity.cameraDoseView.setDoseText(String.format(json.getString("format"), xdose));
                    MainActivity.cameraDoseView.setDoseUnitText(json.getString("doseUnits"));
                    MainActivity.cameraDoseView.setDoseRateText(String.format(json.getString("format"), avg2UnitScale));
                    MainActivity.cameraDoseView.setDoseRateUnitText(json.getString("avg2Unit"));
                    MainActivity.cameraDoseView.setDoseRateTitle(json.getString("doseRateTitle"));
                    MainActivity.cameraDoseView.setDoseTitle(json.getString("doseTitle"));

                    // A zero rate shows the fixed message instead of the infinite limits the
                    // division below would produce.
                    if (uSvDoseRate == 0) {
                        MainActivity.cameraDoseView.setInterpretationText(activity.getString(R.string.interpret_none));

                    } else {
                        Double doseRate = uSvDoseRate;
                        // With a rate of 4.0 the figures are 125.0 and 62500.0. A dose of 25 gives
                        // 5% and 0.01%, and the second prints as "0".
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

                        MainActivity.cameraDoseView.setInterpretationText(activity.getString(R.string.interpret_msg1) + " " + sDoseRate + " " + activity.getString(R.string.interpret_msg2) + " " + smDoseLimitMin + " " + activity.getString(R.string.interpret_msg3) + " " + smDoseLimitMax + " " + activity.getString(R.string.interpret_msg4) + " " + smDoseLimitMinPercentage + " " + activity.getString(R.string.interpret_msg5) + " " + smDoseLimitMaxPercentage + " " + activity.getString(R.string.interpret_msg6));

                    }
                }

                activity.passJSON("updateCamCounts", message);
                activity.refreshThresholdStats();
                activity.getCameraChoice();

                // This reset runs only after every step of the camera branch has succeeded,
                // because an exception earlier skips it.
                TimerService.longitude = 0.0;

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
                    Log.d("MainActivity", "Mode changed to " + Integer.toString(activity.appState.protocolMode));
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
            // Any exception from a missing JSON key, a bad format string or a null view ends up
            // here and is only logged. Panels updated before the failure keep their new values,
            // and the later steps of that branch, such as passJSON or the battery refresh, are
            // skipped.
            Log.d("MainActivity", "updateUIReciever failed to deal with action: " + action + ". " + e.getMessage());
        }
    }
}
