package nu.obtalix.ct007.data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nu.obtalix.gammaGuard.R;
import nu.obtalix.gammaguard.DetectorSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Units' conversion factors and labels for each Unit. */
@RunWith(RobolectricTestRunner.class)
public class UnitsTest {

    @Test
    public void conversionsBetweenUnits() {
        // The app loads its settings before Units (Units' tables are built from DetectorSettings'
        // load); touching Units first would meet DetectorSettings half-built.
        assertNotNull(DetectorSettings.instance);
        double factor = 2.5;   // counts to uSv
        assertEquals(2.5, Units.doseFactor(Unit.uSv.getCode(), factor), 1e-12);
        assertEquals(0.0025, Units.doseFactor(Unit.mSv.getCode(), factor), 1e-12);
        assertEquals(0.25, Units.doseFactor(Unit.mRem.getCode(), factor), 1e-12);
        assertEquals(1.0, Units.doseFactor(Unit.counts.getCode(), factor), 1e-12);   // counts stay counts
        // Rates: counts per second to uSv/h (x3600), counts per minute (x60).
        assertEquals(9000.0, Units.camDoseFactor(Unit.uSv.getCode(), factor), 1e-9);
        assertEquals(60.0, Units.camDoseFactor(Unit.counts.getCode(), factor), 1e-12);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unit_mSvhr),
                Units.doseRateUnitName(Unit.mSv.getCode()));
    }
}
