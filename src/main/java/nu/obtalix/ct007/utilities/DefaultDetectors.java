/*
 * Seeds the detector table, keyed by boxed Integer id, with DetectorConfig entries built from
 * fixed ranges, sample counts, sensitivities and alarm flags.
 */
package nu.obtalix.ct007.utilities;

import java.util.HashMap;

import nu.obtalix.ct007.data.Unit;

final class DefaultDetectors extends HashMap {
	
	DefaultDetectors() {
	    // Each constructor call reads its asset file, so building this map does file I/O; id 5 has
	    // no entry.
	    put(0, new DetectorConfig(0, "S", "S.txt", Unit.uSv.getCode(), 5000, 10000, 30, 500.00, false));
	    put(1, new DetectorConfig(1, "P", "P.txt", Unit.uSv.getCode(), 300, 700, 30, 500.00, true));
	    put(2, new DetectorConfig(2, "AM", "AM.txt", Unit.uSv.getCode(), 10, 25, 30, 500.00, false));
	    put(3, new DetectorConfig(3, "EC", "EC.txt", Unit.uSv.getCode(), 10000, 20000, 30, 500.00, false));
	    put(4, new DetectorConfig(4, "N", "N.txt", Unit.uSv.getCode(), 800, 1700, 30, 500.00, false));
	    put(6, new DetectorConfig(6, "F", "F.txt", Unit.uSv.getCode(), 10000, 20000, 30, 100.00, true));
	}
}
