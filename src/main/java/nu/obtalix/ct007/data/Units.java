/*
 * Converts unit codes into the factors, labels, formats and titles needed to show dose and rate
 * values. Lookups go to one of two tables: the dose table built by UnitTable or the count-unit
 * table. Each method falls back to a default when the code is missing: a factor of 1.0, the name
 * NA, the format %.2f or a generic resource title. The counts unit is never multiplied by the
 * caller's conversion factor.
 */
package nu.obtalix.ct007.data;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.Map;

import nu.obtalix.gammaguard.MyApp;
import nu.obtalix.gammaguard.DetectorSettings;
import nu.obtalix.gammaGuard.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Units class - for use in converting between various Count Unit types
 *
 * Also provides the unit labels and titles pulled from the
 * string resources in R.string
 */

public final class Units {

    public static DetectorSettings settings = DetectorSettings.instance;


    /**
     * Lint prefers SparseArray for integer keys; the suppression keeps a Map here.
     */
    @SuppressLint("UseSparseArrays")
    private static Map unitTable = new UnitTable();

    /**
     * Read by countRateFactor, camDoseRateFactor and the camera format and title methods.
     */
    private static Map countUnitTable = new UnitMap();
    
    
    /**
     * Unknown codes return 1. Counts ignore factor, so a count total is only rescaled by its table
     * scale.
     */
    public static double doseFactor(int unit, double factor) {
        double retval = 1;

        if (unitTable.containsKey(Integer.valueOf(unit))) {
            if (unit == Unit.counts.getCode()) {
                retval = ((AltUnitInfo) unitTable.get(Integer.valueOf(unit))).unitScale;
            } else {
                retval = ((AltUnitInfo) unitTable.get(Integer.valueOf(unit))).unitScale * factor;
            }
        }
        
        return retval;
    }

    /**
     * Builds one object per dose-table entry. HashMap iteration order is unspecified, and so is
     * the array order. A failure on one entry is logged and only that entry is skipped.
     */
    public static String unitsJson(double factor) {

        // Build the units JSON Array
        JSONArray jroot = new JSONArray();

        for (Object obj : unitTable.entrySet()) {
            Map.Entry<Integer, AltUnitInfo> entry = (Map.Entry<Integer, AltUnitInfo>) obj;
            try {
                JSONObject jitem = new JSONObject();
                int m = entry.getKey().intValue();
                jitem.put("unitID", Integer.valueOf(m));
                jitem.put("doseUnit", Units.doseUnitName(m));
                jitem.put("camdoseUnit", Units.camDoseUnitName(m));
                jitem.put("doseConversion", Units.doseFactor(m, factor));
                jitem.put("doseRateUnit", Units.doseRateUnitName(m));
                jitem.put("camdoseRateUnit", Units.camDoseRateUnitName(m));
                jitem.put("doseRateConversion", Units.camDoseFactor(m, factor));
                jitem.put("camdoseRateConversion", Units.camDoseRateFactor(m, factor));

                jroot.put(jitem);
            } catch (Exception e) {
                Log.e("TEST", "Could not form json object for units structure");
            }
        }

        return jroot.toString();
    }

    public static String doseUnitName(int unit){
        String retval = "NA";

        if (unitTable.containsKey(Integer.valueOf(unit))) {
            retval = ((AltUnitInfo) unitTable.get(Integer.valueOf(unit))).unitLabel;
        }

        return retval;
    }


    // Rate conversion values for use between units
    public static double camDoseFactor(int unit, double factor) {
        // Reads rateScale from the dose table, not the count-unit table. Counts ignore factor, and
        // unknown codes give 1.0.
        double retval = 1.0;

        if (unitTable.containsKey(Integer.valueOf(unit))) {
            if (unit == Unit.counts.getCode()) {
                retval = ((AltUnitInfo) unitTable.get(Integer.valueOf(unit))).rateScale;
            } else {
                retval = ((AltUnitInfo) unitTable.get(Integer.valueOf(unit))).rateScale * factor;
            }
        }
        
        return retval;
    }
    
    public static String camDoseUnitName(int unit){
        // Counts get a separate resource label; other known units reuse the dose label.
        String retval = "NA";

        if (unitTable.containsKey(Integer.valueOf(unit))) {
            if (unit == Unit.counts.getCode()) {
                retval = Units.resourceString(R.string.unit_cntsh1000f);
            } else {
                retval = ((AltUnitInfo) unitTable.get(Integer.valueOf(unit))).unitLabel;
            }
        }
        
        return retval;
    }

    public static double countRateFactor(int unit, double factor) {
        // Known units other than counts return the count-unit table's unitScale times factor.
        double retval = 1.0;
        // Counts and unknown units are left unscaled

        if (countUnitTable.containsKey(Integer.valueOf(unit))) {
            if (unit != Unit.counts.getCode() ) {
                retval = ((UnitInfo) countUnitTable.get(Integer.valueOf(unit))).unitScale * factor;
            }
        }
        
        return retval;
    }

    public static String doseRateUnitName(int unit) {
        String retval = "NA";

        if (unitTable.containsKey(Integer.valueOf(unit))) {
            retval = ((AltUnitInfo) unitTable.get(Integer.valueOf(unit))).rateLabel;
        }

        return retval;
    }
    
    
    public static double camDoseRateFactor(int unit, double factor) {
        // Same rule as countRateFactor, but using the entry's rateScale.
        double retval = 1.0;

        if (countUnitTable.containsKey(Integer.valueOf(unit))) {
            if (unit != Unit.counts.getCode() ) {
                retval = ((UnitInfo) countUnitTable.get(Integer.valueOf(unit))).rateScale * factor;
            }
        }
        
        return retval;
    }
        

    // Gets the name of a unit for a specific unit
    public static String camDoseRateUnitName(int unit) {
        // Counts use their own resource label; other known units reuse the dose table's rateLabel.
        String retval = "NA";

        if (unitTable.containsKey(Integer.valueOf(unit))) {
            if (unit == Unit.counts.getCode()) {
                retval = Units.resourceString(R.string.unit_cnts1000f);
            } else {
                retval = ((AltUnitInfo) unitTable.get(Integer.valueOf(unit))).rateLabel;
            }
        }

        return retval;
    }

    public static String formatPattern(int unit) {
        String retval = "%.2f";

        if (unitTable.containsKey(Integer.valueOf(unit))) {
            retval = ((AltUnitInfo) unitTable.get(Integer.valueOf(unit))).formatPattern;
        }

        return retval;
    }

    /**
     * Formatting pattern for the camera data
     */
    public static String camFormatPattern(int unit) {
        String retval = "%.2f";

        if (countUnitTable.containsKey(Integer.valueOf(unit))) {
            retval = ((UnitInfo) countUnitTable.get(Integer.valueOf(unit))).rateUnitLabel;
        }
        
        return retval;
    }

    public static String doseRateTitle(int unit) {
        // Each title method starts from a generic resource string, which is replaced when the code
        // is in its table.
        String retval = Units.resourceString(R.string.doserate);

        if (unitTable.containsKey(Integer.valueOf(unit))) {
            retval = ((AltUnitInfo) unitTable.get(Integer.valueOf(unit))).doseRateLabel;
        }

        return retval;
    }

    public static String camDoseRateTitle(int unit) {
        String retval = Units.resourceString(R.string.doserate);

        if (countUnitTable.containsKey(Integer.valueOf(unit))) {
            retval = ((UnitInfo) countUnitTable.get(Integer.valueOf(unit))).doseRateTitle;
        }

        return retval;
    }

    public static String doseTitle(int unit) {
        String retval = Units.resourceString(R.string.dose);

        if (unitTable.containsKey(Integer.valueOf(unit))) {
            retval = ((AltUnitInfo) unitTable.get(Integer.valueOf(unit))).totalLabel;
        }

        return retval;
    }

    public static String camDoseTitle(int unit) {
        String retval = Units.resourceString(R.string.dose);

        if (countUnitTable.containsKey(Integer.valueOf(unit))) {
            retval = ((UnitInfo) countUnitTable.get(Integer.valueOf(unit))).totalLabel;
        }

        return retval;
    }

    /**
     * Accesses the MyApp object instance and then passes
     * the reference ID to the context callable resource getter
     */

    static String resourceString(int resId) {
        // Needs MyApp.getAppContext() to return a context; a null would throw
        // NullPointerException.
        return MyApp.getAppContext().getResources().getString(resId);
    }
}
