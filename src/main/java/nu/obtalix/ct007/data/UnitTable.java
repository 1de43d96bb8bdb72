/*
 * Maps each unit code to its labels, scales, number format and titles, which Units reads for its
 * conversions and captions. The labels are resolved from app resources once, when the table is
 * built. The application context must therefore be available when Units first loads.
 */
package nu.obtalix.ct007.data;

import java.util.HashMap;

import nu.obtalix.gammaGuard.R;

// Dose unit table, keyed by unit code

final class UnitTable extends HashMap {
    
    UnitTable() {
        super();
        // The mSv scales, 0.001 and 3600 / 1000 = 3.6, are the uSv values 1.0 and 3600 divided by
        // 1000.
        put(Unit.mSv.getCode(),
                new AltUnitInfo(
                        Units.resourceString(R.string.unit_mSv),
                        0.001, 
                        Units.resourceString(R.string.unit_mSvhr),
                        (double) 3600/1000, 
                        "%.2f",
                        Units.resourceString(R.string.doserate),
                        Units.resourceString(R.string.totaldose)
                ));
        put(Unit.uSv.getCode(),
                new AltUnitInfo(
                        Units.resourceString(R.string.unit_uSv),
                        1.0, 
                        Units.resourceString(R.string.unit_uSvhr),
                        3600.0/1, 
                        "%.2f",
                        Units.resourceString(R.string.doserate),
                        Units.resourceString(R.string.totaldose)
                ));
        // Counts keep a scale of 1.0, a rate scale of 60 and a whole-number format.
        put(Unit.counts.getCode(),
                new AltUnitInfo(
                        Units.resourceString(R.string.unit_cnts),
                        1.0, 
                        Units.resourceString(R.string.unit_cntsm),
                        (double) 60/1, 
                        "%.0f",
                        Units.resourceString(R.string.countrate),
                        Units.resourceString(R.string.totalcounts)
                ));
        // The mRem scales, 0.1 and 360, are one tenth of the uSv values.
        put(Unit.mRem.getCode(),
                new AltUnitInfo(
                        Units.resourceString(R.string.unit_mRem),
                        0.1, 
                        Units.resourceString(R.string.unit_mRemhr),
                        (double) 360/1, 
                        "%.2f",
                        Units.resourceString(R.string.doserate),
                        Units.resourceString(R.string.totaldose)
                ));
    }
}
