/*
 * Collects detector counts into ring buffers and turns them into averaged rates, totals, alarm
 * states and JSON for the displays. processCounts and addDoseSample feed the rings and running
 * totals, and doseRateAverage and averageRing read them back. buildJson and buildCamJson convert
 * those results through Units. In directional mode processCounts also pairs counts from two
 * detectors with compass headings, and buildJson uses the resulting sum, difference and mean
 * heading to rotate the compass display and pace audible tones. Much of the directional state is
 * static and so shared by every instance.
 */
package nu.obtalix.ct007.data;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import nu.obtalix.gammaguard.MainActivity;
import nu.obtalix.gammaguard.ToneService;
import nu.obtalix.gammaguard.DetectorSettings;
import nu.obtalix.ct007.utilities.AppState;
import nu.obtalix.ct007.utilities.DetectorRegistry;

import org.json.JSONObject;

public class DoseCollector {

    private DetectorSettings settings = DetectorSettings.instance;
    private AppState prefs = AppState.instance;

    /**
     * Running sums for the two detectors, built up inside processCounts and zeroed again before it
     * returns.
     */
    private double posCounts;
    private double negCounts;
    /**
     * Directional history rings. Slot k holds one reading from each detector plus the heading
     * taken at the first detector's reading. Only the first averagingTime * 5 slots are used,
     * since historyIndex wraps there.
     */
    private double[] sumHistory = new double[100];
    private double[] difHistory = new double[100];
    private double[] headingHistory = new double[100];
    /**
     * Last heading in degrees, set by buildJson from currentHeading.
     */
    public static double heading = 0;
    /**
     * Highest normalized difference so far. It starts at -1, the lowest ratio nonnegative counts
     * can produce, and being static it persists across instances.
     */
    public static double maxValue = -1;
    public static double maxHeading = 0;
    /**
     * Subtracted from every heading before display. Nothing in this class sets it.
     */
    public static double headingOffset = 0;
    public static float mainRotation = 0;
    private static float sourceRotation = 0;
    private static float arcRotation = 0;
    private static double lastPosCounts = 0;
    private static double lastNegCounts = 0;
    private static double countDiff;
    private static double countSum;
    /**
     * Averaging window in history units, since the loops read averagingTime * 5 slots. It comes
     * from settings unless settings.averagingTime is -1, in which case processCounts picks it from
     * the count sum.
     */
    static int averagingTime = 1;
    private static double avgHeading;

    /**
     * Fractional tone counts carried between buildJson calls so that fractions are not lost.
     */
    private static double mainToneRemainder = 0;
    private static double sumToneRemainder = 0;
    private static double difToneRemainder = 0;

    /**
     * Decade scales for the sum and difference tones. buildJson multiplies them by 10 as the
     * signals grow, and nothing in this class lowers them.
     */
    public static int sumToneRange = 1;
    public static int difToneRange = 1;

    /* Circular Array */
    private double[] countRing = new double[120];
    // Arrays to hold dose and dose rate samples
    private double[] doseSamples = new double[6];
    /**
     * The rate rings keep 120 entries and the dose rings 6. All four are averaged over their full
     * length, including slots not yet written.
     */
    private double[] rateSamples = new double[120];
    private double[] doseWeights = new double[6];
    private double[] rateWeights = new double[120];

    /**
     * lastCounts is the latest corrected sample, totalCounts the sum of processCounts input, and
     * cumulativeCounts the sum of addDoseSample input. The long targets drop fractions on every
     * addition.
     */
    private long lastCounts = 0;
    private long totalCounts = 0;
    private long cumulativeCounts = 0;

    // Write positions in the ring buffers
    private int countIndex = 0;
    /**
     * Each index is the next slot to write, so the newest entry sits one before it.
     */
    private int doseIndex = 0;
    private int rateIndex = 0;
    private int historyIndex = 0;
    private int spareIndex = 0;

    /**
     * Its heading is the static value shared with every CompassSensor.
     */
    private CompassSensor compass = new CompassSensor();
    private ToneService tone = new ToneService();

    // Most recent averaged reading
    private double currentAverage;

    /**
     * Accumulated dose from addDoseSample, reset by clearSamples.
     */
    double xDoseTotal = 0;
    /**
     * Public copies of the last values buildCamJson computed, for readers outside this class.
     */
    public double lastXDose;
    public double camDoseRate;
    public double uSvDoseRate;

    // Helper function to take care of the Dead_Time feature

    private double correctDeadTime(double newCount, double Interval) {
        // Scales newCount by 1 / (1 - r), where r = newCount / deadTime / Interval. Example:
        // deadTime 1000, newCount 100 and Interval 1 give r = 0.1, so the result is 100 / 0.9 =
        // 111.1. A deadTime of 0, or an r of 1 or more, returns newCount unchanged.
        double countrate = 0;

        if (settings.deadTime != 0) {
            // only correct rate if we are below the
            // dead time limit

            countrate = (newCount / settings.deadTime) / Interval;

            if (countrate < 1.0) {
                newCount = newCount / (1.0 - countrate);
            }
        }

        return newCount;
    }

    /**
     * Converts the compass heading from radians to degrees in the range 0 to 360. For example,
     * -π/2 becomes -90 and then 270.
     */
    private double currentHeading() {
        Log.d("CollectedData", "getting heading");
        double x = compass.getHeading();
        double d = Math.toDegrees(x);
        if (d < 0) {
            d = d + 360;
        }
        return d;
    }

    /**
     * Mean of one whole array chosen by method: 1 dose samples, 2 rate samples, 3 dose weights, 4
     * rate weights. Unwritten slots count as zeros, so three samples of 10 in the 120-slot rate
     * ring average 0.25. A negative mean or an unknown method gives 0.
     */
    public double averageRing(int method) {
        double doseRate = 0;
        double sum = 0;
        double average = 0;
        switch (method) {
            case 1:
                for (int i = 0; i < doseSamples.length; i++) {
                    sum = sum + doseSamples[i];
                }
                average = sum / doseSamples.length;
                break;
            case 2:
                for (int i = 0; i < rateSamples.length; i++) {
                    sum = sum + rateSamples[i];
                }
                average = sum / rateSamples.length;
                break;
            case 3:
                for (int i = 0; i < doseWeights.length; i++) {
                    sum = sum + doseWeights[i];
                }
                average = sum / doseWeights.length;
                break;
            case 4:
                for (int i = 0; i < rateWeights.length; i++) {
                    sum = sum + rateWeights[i];
                }
                average = sum / rateWeights.length;
                break;
        }

        if (average < 0) {
            doseRate = 0;
        } else {
            doseRate = average;
        }
        return doseRate;

    }

    // Builds the check-in status JSON
    public String checkinJson(long timeRemaining, Date lastCheckin, Date nextCheckin) {
        // Reports the rate-ring mean in the user's unit, with times in 12-hour US format with
        // AM/PM. Any exception, including a null date, is logged and an empty string is returned.
        int c = settings.unitChoice;
        currentAverage = averageRing(2) * Units.camDoseFactor(c, settings.countToUsvConversion);
        JSONObject jsonObject = new JSONObject();
        String jsonString = "";
        try {
            SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.US);
            jsonObject.put("timeRemaining", String.valueOf(timeRemaining));
            jsonObject.put("doseRate", String.valueOf(currentAverage));
            jsonObject.put("doseRateUnit", Units.doseRateUnitName(c));
            jsonObject.put("lastCheckin", format.format(Long.valueOf(lastCheckin.getTime())));
            jsonObject.put("nextCheckin", format.format(Long.valueOf(nextCheckin.getTime())));
            jsonString = jsonObject.toString();
        } catch (Exception e) {
            Log.d("CollectedData", "Could not store values as JSON");
        }
        Log.d("CollectedData", jsonString);
        return jsonString;
    }

    /**
     * Empties every sample ring and the count ring and resets all totals. The write indexes and
     * the directional history keep their values.
     */
    public void clearSamples() {
        Arrays.fill(countRing, 0);
        Arrays.fill(doseSamples, 0);
        Arrays.fill(rateSamples, 0);
        Arrays.fill(doseWeights, 0);
        Arrays.fill(rateWeights, 0);

        lastCounts = 0;
        totalCounts = 0;
        cumulativeCounts = 0;
        xDoseTotal = 0;
    }

    // Adds data, for direct dose measurement
    public void addDoseSample(double samples, double measuretime, double doseUsvh) {

        // Adds samples / measuretime * doseUsvh * 1000 / 3600 to xDoseTotal. For example, 100
        // samples over 10 with doseUsvh 8 adds 22.22. A measuretime of 0 makes the increment
        // infinite or NaN, since double division does not throw. totalCounts is left alone, and
        // each sample is stored with measuretime as its weight in both rings.
        lastCounts = (long) samples;
        cumulativeCounts += samples;
        xDoseTotal = xDoseTotal + ((((samples / measuretime) * doseUsvh) * 1000)/3600);
        System.out.println("xdose =  ( " + samples + " / " + measuretime + " x " + doseUsvh + " )  x 1000 = " + xDoseTotal);

        doseSamples[doseIndex] = samples;
        doseWeights[doseIndex] = measuretime;
        doseIndex++;
        if (doseIndex == doseSamples.length) {
            doseIndex = 0;
        }
        rateSamples[rateIndex] = samples;
        rateWeights[rateIndex] = measuretime;
        rateIndex++;
        if (rateIndex == rateSamples.length) {
            rateIndex = 0;
        }

    }

    // Process new count data
    public void processCounts(double newCount,  double elements, String deviceAddress) {

        // newCount is the number of counts since the last sample
        // elements is the number of elements to store

        // Correct the dead time before we store it.
        newCount = correctDeadTime(newCount, elements);

        // From here on newCount is the dead-time corrected value, with elements used as its
        // interval.
        lastCounts = (long) newCount;
        totalCounts += newCount;

        // Store at least one element
        int el = (int) Math.round(elements);
        // el is how many ring slots the sample fills: elements rounded, but at least one. So 2.4
        // fills 2 slots and 0.3 fills 1.
        if (el == 0) {
            el=1;
        }

        // Avoid divide by zero error
        double Counts;
        // Counts is the per-slot share, so 30 counts over 3 elements puts 10 in each slot.
        if (elements > 0) {
            Counts = newCount / elements;
        } else {
            Counts = 0;
        }

        //user option to set
        if (settings.averagingTime != -1) {
            // A fixed setting overrides whatever automatic averaging chose on the previous call.
            averagingTime = settings.averagingTime;
        }

        // store count data for use with directional mode
        if (MainActivity.directionalMode) {
            // Device 1 writes its count and the heading. Device 2 then writes into the same slot
            // and advances the index, so a slot is complete only after both have reported.
            // deviceAddress must be non-null here. The empty address passed by preloadArrays
            // matches neither device unless a stored address is also empty.
            if (deviceAddress.equals(MainActivity.device1Address)) {
                sumHistory[historyIndex] = newCount;
                headingHistory[historyIndex] = currentHeading();
            } else if (deviceAddress.equals(MainActivity.device2Address)) {
                difHistory[historyIndex] = newCount;
                historyIndex++;
                // Wraps at the current window, which may have changed since the last wrap.
                if (historyIndex >= averagingTime * 5) {
                    historyIndex = 0;
                }
            }
        }

        // Debug information
        String str = "Counts: " + String.valueOf(newCount);
        str += " Elements: " + String.valueOf(el);
        str += " Average Counts: " + String.valueOf(Counts);
        Log.d("CollectedData", str);

        //store averaged count data and calculate difference

        double tempVectorY = 0;
        double tempVectorX = 0;
        avgHeading = 0;


        // Runs even outside directional mode. Each detector's slots are summed and divided by
        // averagingTime, so averagingTime 2 with ten slots of 4 gives posCounts 20. Headings are
        // averaged as unit vectors, so 350 and 10 average to 0 rather than 180.
        for (int i = 0; i < averagingTime * 5; i++) {
            posCounts += (sumHistory[i] / averagingTime);
            negCounts += (difHistory[i] / averagingTime);
            tempVectorX += Math.cos(Math.toRadians(headingHistory[i]));
            tempVectorY += Math.sin(Math.toRadians(headingHistory[i]));
        }
        // atan2 gives the mean direction in degrees between -180 and 180.
        avgHeading = Math.toDegrees(Math.atan2(tempVectorY, tempVectorX));

        countDiff = posCounts - negCounts;
        countSum = posCounts + negCounts;

        //if automatic averaging is enabled
        if (settings.averagingTime == -1) {
            // Automatic mode shortens the window as the count sum rises; for example, a sum of
            // 3000 sets 3. The new value applies from the next call.
            if (countSum > 10000) {
                averagingTime = 1;
            } else if (countSum > 5000) {
                averagingTime = 2;
            } else if (countSum > 1000) {
                averagingTime = 3;
            } else {
                averagingTime = 6;
            }
        }

        // The last sums are kept for buildJson, and the working sums are zeroed so the next call
        // starts fresh.
        lastPosCounts = posCounts;
        lastNegCounts = negCounts;

        posCounts = 0;
        negCounts = 0;

        // Avoid dividing by zero later.
        if (countSum == 0) countSum = 1;


        // Fold this data into the array
        for (int i = 1; i <= el; i++) {
            // Each ring receives el copies of Counts, wrapping its index at the ring length.
            countRing[countIndex] = Counts;
            countIndex++;
            if (countIndex >= countRing.length) {
                countIndex = 0;
            }
        }

        for (int i = 1; i <= el; i++) {
            // With el of 6 or more, this rewrites the whole 6-slot dose ring.
            doseSamples[doseIndex] = Counts;
            doseIndex++;
            if (doseIndex == doseSamples.length) {
                doseIndex = 0;
            }
        }

        for (int i = 1; i <= el; i++) {
            rateSamples[rateIndex] = Counts;
            rateIndex++;
            if (rateIndex == rateSamples.length) {
                rateIndex = 0;
            }
        }
    }


    // Used to restore an accumulated total count
    public void setTotalCounts(long tc) {
        totalCounts = tc;
    }


    // Preloads the ring buffers from saved counts. Window is the period of
    // the preferred average, duration the whole period the counts cover.

    public void preloadArrays(long counts, long doseCounts, long window,
                              long countlimit, long duration, long doseduration) {

        // With no window, load the dose sample and the counts directly;
        // otherwise split the counts over the two periods.

        String str = "Preloading Arrays, COUNTS: " + String.valueOf(counts) + ", ";
        str = str + "WINDOW: " + String.valueOf(window) + ", ";
        str = str + "DURATION: " + String.valueOf(duration) + ", ";
        str = str + "COUNTLIMIT: " + String.valueOf(countlimit);
        Log.d("TEST", str);

        // Example with a window: counts 600 over duration 60, with window 10 and countlimit 200.
        // The first call writes 400 / 50 = 8 into 50 slots, then the second writes 200 / 10 = 20
        // into the 10 newest, so the window's rate ends up at the head of the rings. Both calls
        // also go through dead-time correction and add to totalCounts.
        if (window == 0) {
            // Without a window, the dose sample uses a fixed doseUsvh of 8.0.
            this.addDoseSample(doseCounts, doseduration, 8.0);
            this.processCounts(counts, duration, "");
        } else {
            this.processCounts(counts - countlimit, duration - window, "");
            this.processCounts(countlimit, window, "");
            Log.d("CollectedData", "Preloaded array value (no factor): " + String.valueOf(this.averageRing(2)));
        }
    }


    // doseRateAverage
    // Averages the count ring and applies the detector factor.

    // method = 1 uses the given display window from the preference list
    // method = 2 uses the minimum count window
    public double doseRateAverage(int method) {

        // SampleElements counts the slots actually read and becomes the divisor.
        double SampleTotal = 0;
        double SampleElements = 0;
        double doseRate = 0;

        switch (method) {
            case 1:
                // countIndex - 1 is the newest slot. The walk runs backwards and wraps from 0 to
                // the end of the ring.
                int ringIndex=countIndex-1;
                if (settings.responseTime==0) {
                    // With no response time set, the walk reads up to the detector's sample count
                    // but stops once 100 counts are summed. For example, newest slots 40, 35 and
                    // 30 reach 105 after three reads and give 35.
                    int SamplePeriod = DetectorRegistry.getSampleCount(prefs.detectorId);

                    if (ringIndex < 0) {
                        ringIndex = countRing.length - 1;
                    }

                    for (int i = 0; i < SamplePeriod; i++) {

                        SampleTotal = SampleTotal + countRing[ringIndex];
                        SampleElements++;
                        ringIndex--;
                        if (ringIndex < 0) {
                            ringIndex = countRing.length - 1;
                        }

                        // stop once 100 counts have been summed
                        if (SampleTotal >= 100) {
                            break;
                        }
                    }
                } else {
                    // A set response time averages exactly that many of the newest slots.
                    SampleElements = settings.responseTime;
                    if (ringIndex < 0) {
                        ringIndex = countRing.length - 1;
                    }
                    for (int i = 0; i < SampleElements; i++) {

                        SampleTotal = SampleTotal + countRing[ringIndex];
                        ringIndex--;
                        if (ringIndex < 0) {
                            ringIndex = countRing.length - 1;
                        }
                    }
                }
                doseRate = (SampleTotal / SampleElements);
                break;
            case 2:
                // Method 2 always averages the detector's full sample count of newest slots, with
                // no early stop.
                int SamplePeriod = DetectorRegistry.getSampleCount(prefs.detectorId);
                ringIndex=countIndex-1;

                if (ringIndex < 0) {
                    ringIndex = countRing.length - 1;
                }
                for (int i = 0; i < SamplePeriod; i++) {
                    SampleTotal = SampleTotal + countRing[ringIndex];
                    ringIndex--;
                    if (ringIndex < 0) {
                        ringIndex = countRing.length - 1;
                    }
                }
                SampleElements = SamplePeriod;
                doseRate = (SampleTotal / SampleElements);
                break;
        }

        // Negative averages are clamped to 0 before the detector factor is applied. An unknown
        // method yields 0.
        if (doseRate < 0) doseRate = 0;

        doseRate = doseRate * settings.detectorFactor;

        return doseRate;
    }

    public void clearHistory() {
        Arrays.fill(countRing, 0);
        Arrays.fill(doseSamples, 0);
        Arrays.fill(rateSamples, 0);
        Arrays.fill(doseWeights, 0);
        Arrays.fill(rateWeights, 0);

        lastCounts = 0;
    }

    public void resetTotalCounts() {
        totalCounts = 0;
    }

    // Builds the JSON with the converted dose data and the
    // directional mode data for the displays.

    public String buildJson() {

        // unitChoice keeps the user's unit for the directional fields, while c may be forced to
        // counts for the main readings.
        int unitChoice = settings.unitChoice;
        int c = settings.unitChoice;
        // External mode always reports counts

        if (settings.externalMode == 1) {
            c = Unit.counts.getCode();
        }

        double avg = this.doseRateAverage(1);
        double avg2 = this.doseRateAverage(2);

        // Total Counts
        double dose = this.scaledTotalCounts();

        double lc = this.lastCounts();

        // Same method as avg, but converted below with unit code 0 instead of c.
        double countrate = this.doseRateAverage(1);

        // Apply conversions

        dose = dose * Units.doseFactor(c, settings.countToUsvConversion);


        avg = avg * Units.camDoseFactor(c, settings.countToUsvConversion);  //doseRate

        avg2 = avg2 * Units.camDoseFactor(c, settings.countToUsvConversion);  //doseRate

        // Dose rate in uSv
        countrate = countrate * Units.camDoseFactor(0, settings.countToUsvConversion);

        // Generate the Counts per Tone for audible output from device

        //ratio of the dif to the sum. If mostly Dif, will be closer to 1. Before processCounts
        // has run, countSum is 0 and the ratio is 0.
        double normDif = countSum == 0 ? 0 : countDiff / countSum;

        // The main tone count grows by four times the absolute normalized difference, and the
        // fraction carries over. For example, a remainder of 0.9 plus 0.3 * 4 gives 2.1: 2 tones
        // now, with 0.1 kept after the subtraction below.
        mainToneRemainder += Math.abs(normDif * 4);
        int mainToneNum = (int) mainToneRemainder;

        // Raises the sum scale by a decade once half the sum reaches ten times the scale,
        // restarting the remainder. For example, countSum 60 with range 1 gives 30, so the range
        // becomes 10 and the increment is 30 / 25 = 1.2.
        if ((countSum / 2) / sumToneRange >= 10) {
            sumToneRange = sumToneRange * 10;
            sumToneRemainder = 0;
        }

        sumToneRemainder += ((countSum / 2) / (sumToneRange * 2.5));
        int sumToneNum = (int) sumToneRemainder;

        // The difference tone scales the same way, using the absolute difference.
        if (Math.abs(countDiff / difToneRange) >= 10) {
            difToneRange = difToneRange * 10;
            difToneRemainder = 0;
        }

        difToneRemainder += Math.abs(countDiff / (difToneRange * 2.5));
        int difToneNum = (int) difToneRemainder;

        heading = currentHeading();

        // Rotations are negated headings after the offset. The source marker also subtracts
        // maxHeading, and the arc uses the mean directional heading.
        mainRotation = (float) -(heading - headingOffset);
        sourceRotation = (float) -(heading - maxHeading - headingOffset);
        arcRotation = (float) -(avgHeading - headingOffset);

        // processCounts already keeps countSum at least 1 after its first run; this guards the
        // ratios below before that.
        if (countSum == 0) {
            countSum = 1;
        }

        // Records a new highest ratio together with its mean heading moved into 0 to 360. For
        // example, avgHeading -30 with no offset stores 330.
        if (countDiff / countSum > maxValue) {
            maxValue = countDiff / countSum;
            maxHeading = ((avgHeading - headingOffset) + 360) % 360;
        }

        // Whole tones are removed, leaving only the fractions for the next call.
        mainToneRemainder = mainToneRemainder - mainToneNum;
        sumToneRemainder = sumToneRemainder - sumToneNum;
        difToneRemainder = difToneRemainder - difToneNum;

        // Tones play only in directional mode with external sound on. Modes 0 and 2 pass 0 for a
        // positive difference and 1 for a negative one, and play nothing when it is exactly zero.
        // Mode 1 passes 2.
        if (MainActivity.directionalMode && settings.externalSound) {
            switch (MainActivity.soundMode) {
                case 0:
                    if (countDiff / countSum > 0) {
                        tone.startTones(mainToneNum, 200, 0);
                    } else if (countDiff / countSum < 0) {
                        tone.startTones(mainToneNum, 200, 1);
                    }
                    break;
                case 1:
                    tone.startTones(sumToneNum, 200, 2);
                    break;
                case 2:
                    if (countDiff / countSum > 0) {
                        tone.startTones(difToneNum, 200, 0);
                    } else if (countDiff / countSum < 0) {
                        tone.startTones(difToneNum, 200, 1);
                    }
                    break;
            }
        }

        // Keep the latest average dose rate
        currentAverage = avg;

        JSONObject jsonObject = new JSONObject();
        String jsonString = "";
        // Building array of objects using JSON API

        try {
            // Uses unit code 0 whatever the user chose.
            double uSvDose = scaledTotalCounts() * Units.doseFactor(0, settings.countToUsvConversion);

            jsonObject.put("counts", String.valueOf(lc));

            jsonObject.put("avg1", String.valueOf(avg));
            jsonObject.put("avg1Unit", Units.doseRateUnitName(c));

            jsonObject.put("avg2", String.valueOf(avg2));
            jsonObject.put("avg2Unit", Units.doseRateUnitName(c));

            jsonObject.put("accumulatedDose", String.valueOf(dose));
            jsonObject.put("doseUnit", Units.doseUnitName(c));

            jsonObject.put("uSvDoseRate", String.valueOf(countrate));
            jsonObject.put("uSvDose", String.valueOf(uSvDose));

            // Halving the sum gives the mean of the two detectors, expressed in unit c.
            jsonObject.put("uSvhDose", String.valueOf(((countSum * Units.camDoseFactor(c, settings.countToUsvConversion)) / 2)));

            jsonObject.put("doseRateTitle", Units.doseRateTitle(c));
            jsonObject.put("doseTitle", Units.doseTitle(c));

            // Both range values are multiplied by the ratio of the rate factors for c and unit
            // code 0. The conversion factor cancels unless one side is the counts unit, which
            // ignores it. range and range2 go in as numbers, while most other values are strings.
            double geigerRange = DetectorRegistry.getMaxRange(prefs.detectorId);

            // returns the same range, now in whatever format is expected

            jsonObject.put("range", geigerRange * Units.camDoseFactor(c, settings.countToUsvConversion) / Units.camDoseFactor(0, settings.countToUsvConversion));
            jsonObject.put("range2", DetectorRegistry.getSampleCount(prefs.detectorId) * Units.camDoseFactor(c, settings.countToUsvConversion) / Units.camDoseFactor(0, settings.countToUsvConversion));

            jsonObject.put("format", Units.formatPattern(c));


            /* Directional Data Package for Screen Display */

            jsonObject.put("NormDif", String.valueOf(countDiff / countSum));
            // These directional fields use unitChoice, so external mode does not switch them to
            // counts.
            jsonObject.put("Dif", String.valueOf(countDiff * Units.camDoseFactor(unitChoice, settings.countToUsvConversion)));
            jsonObject.put("SumCounts", String.valueOf((countSum * Units.camDoseFactor(unitChoice, settings.countToUsvConversion)) / 2));
            jsonObject.put("SumuSv", String.valueOf((countSum * Units.camDoseFactor(0, settings.countToUsvConversion)) / 2));
            jsonObject.put("Counts1", String.valueOf(lastPosCounts * Units.camDoseFactor(unitChoice, settings.countToUsvConversion)));
            jsonObject.put("Counts2", String.valueOf(lastNegCounts * Units.camDoseFactor(unitChoice, settings.countToUsvConversion)));
            jsonObject.put("SumUnits", Units.doseRateUnitName(unitChoice));
            jsonObject.put("AveragingTime", String.valueOf(averagingTime));
            jsonObject.put("HighestValue", String.valueOf(maxValue));
            jsonObject.put("MainCompassRotation", String.valueOf(mainRotation));
            jsonObject.put("SourceCompassRotation", String.valueOf(sourceRotation));
            jsonObject.put("ArcRotation", String.valueOf(arcRotation));
            jsonObject.put("ToneRangeSumMax", String.valueOf(sumToneRange * 10 * Units.camDoseFactor(unitChoice, settings.countToUsvConversion)));
            jsonObject.put("ToneRangeDifMax", String.valueOf(difToneRange * 10 * Units.camDoseFactor(unitChoice, settings.countToUsvConversion)));


            jsonString = jsonObject.toString();

        } catch (Exception e) {
            // A failure leaves jsonString empty, so callers can receive an empty string.
            Log.d("CollectedData", "Could not store values as JSON");
        }

        return jsonString;

    }

    public String debugSummary() {
        // DR1 and DR2 are the raw means of the dose and rate sample rings, without unit
        // conversion.
        String retval = "DR1: " + String.valueOf(this.averageRing(1));
        retval = retval + ", DR2: " + String.valueOf(this.averageRing(2));
        retval = retval + ", DC: " + String.valueOf("NOT IMPLEMENTED");
        retval = retval + ", DRC: " + String.valueOf("NOT IMPLEMENTED");
        retval = retval + ", AlarmLevel: " + String.valueOf(settings.cpsAlarmRate);

        return retval;
    }


    // is the dose rate alarm on.
    public boolean isDoseAlarm() {
        boolean retval = false;
        if (settings.useCamAlarm) {
            // Dividing the rate-sample mean by the rate-weight mean equals total samples over
            // total weight, since both rings are 120 long. For example, means of 5 and 1 give 5
            // times the factor times 1000.
            double doseRate = (averageRing(2) * Units.camDoseRateFactor(0, settings.camCountsToUsv) * 1000.0) / averageRing(4);
            if (doseRate >= settings.cameraAlarmLevel) {
                Log.d("IntTime", "alarm rate is " + Double.toString(settings.cameraAlarmLevel) + "current dose level is " + Double.toString(doseRate));
                retval = true;
            } else {
                retval = false;
            }
        } else {
            retval = false;
        }
        return retval;
    }

    // is the count rate alarm on.
    public boolean isRateAlarm() {
        boolean retval = false;
        if (settings.useAlarm) {
            // The method 1 average already includes the detector factor when it is compared with
            // the alarm level.
            double avg1 = this.doseRateAverage(1);
            if (avg1 >= settings.cpsAlarmRate) {
                Log.d("IntTime", "alarm rate is " + Double.toString(settings.cpsAlarmRate) + "current dose level is " + Double.toString(avg1));
                retval = true;
            } else {
                retval = false;
            }
        } else {
            retval = false;
        }
        return retval;
    }

    /*
        Returns the total counts scaled by the detector factor.
    */

    public long scaledTotalCounts() {
        long value = 0;
        double factor = 1.0;


        factor = settings.detectorFactor;

        // The cast truncates toward zero, so 1234 counts with factor 0.85 give 1048.9, returned as
        // 1048.
        value = (long) (totalCounts * factor);

        return value;
    }

    public long cumulativeCounts() {
        return cumulativeCounts;
    }

    public long lastCounts() {
        return lastCounts;
    }

    /**
     * Returns the same value as lastCounts.
     */
    public long currentCounts() {
        return this.lastCounts();
    }

    public String buildCamJson() {

        int c = settings.unitChoice;

        // dmaxTime is the rate-sample mean and dmaxvisTime the rate-weight mean. Dividing by the
        // latter below turns mean samples into samples per unit weight before the factor of 1000.
        double dmaxTime = averageRing(2);
        double dmaxvisTime = averageRing(4);
        double totalVisible = this.cumulativeCounts();
        double geigerCounts = this.currentCounts();

        currentAverage = dmaxTime;

        double camDose = currentAverage * Units.camDoseRateFactor(c, settings.camCountsToUsv);
        // The accumulated dose uses countRateFactor while the rates use camDoseRateFactor; the uSv
        // values use unit code 0.
        double xdoseAccum = xDoseTotal * Units.countRateFactor(c, settings.camCountsToUsv);
        double uSVaccum = xDoseTotal * Units.countRateFactor(0, settings.camCountsToUsv);
        double uSVDoseRate = (currentAverage * Units.camDoseRateFactor(0, settings.camCountsToUsv));

        // These public fields and currentAverage are updated as side effects of building the JSON.
        lastXDose = xdoseAccum;
        camDoseRate = (camDose * 1000) / dmaxvisTime;
        uSvDoseRate = (uSVDoseRate * 1000) / dmaxvisTime;

        JSONObject jsonRec = new JSONObject();
        // Prep the JSON string for the data if possible
        String jsonString = "";

        try {
            jsonRec.put("camCounts", String.valueOf(geigerCounts));
            jsonRec.put("avg1Unit", Units.doseRateUnitName(c));
            jsonRec.put("camAvg2", String.valueOf((camDose * 1000) / dmaxvisTime));
            jsonRec.put("avg2Unit", Units.camDoseRateUnitName(c));
            // camAccumulatedDose reports cumulativeCounts without conversion.
            jsonRec.put("camAccumulatedDose", String.valueOf(totalVisible));
            jsonRec.put("xdose", String.valueOf(xdoseAccum));
            jsonRec.put("doseUnits", Units.camDoseUnitName(c));
            jsonRec.put("uSvDoseRate", String.valueOf((uSVDoseRate * 1000) / dmaxvisTime));
            jsonRec.put("uSvDose", String.valueOf(uSVaccum));
            jsonRec.put("format", Units.camFormatPattern(c));
            jsonRec.put("doseRateTitle", Units.camDoseRateTitle(c));
            jsonRec.put("doseTitle", Units.camDoseTitle(c));
            jsonString = jsonRec.toString();

        } catch (Exception e) {
            Log.d("CollectedData", "Could not store values as JSON");
        }

        return jsonString;

    }
}
