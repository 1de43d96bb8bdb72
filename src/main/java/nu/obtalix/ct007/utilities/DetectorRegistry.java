/*
 * Answers detector lookups by id from a static table built on first use of the class, which reads
 * every detector's asset file at that moment. Every per-field getter falls back to the entry for
 * defaultId when the id is absent, so an unknown id returns detector 0's values rather than
 * failing. contains() lets callers tell the two cases apart, and idForName maps the other way,
 * from a name to an id.
 */
package nu.obtalix.ct007.utilities;

import android.annotation.SuppressLint;

import java.util.Map;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public final class DetectorRegistry {

    private static Map
		detectors = new DefaultDetectors();
    /**
     * This must stay a key present in detectors, or every fallback lookup gets null and throws.
     */
    private static int defaultId = 0;
    
	/**
	 * Linear, case-insensitive scan using the default locale: "ec" matches "EC" and returns 3, no
	 * match returns -1, and a null name throws.
	 */
	public static int idForName(String name) {
		for(Map.Entry entry : (Set<Map.Entry>) detectors.entrySet()) {
			String registeredName = ((DetectorConfig)entry.getValue()).name.toLowerCase();
			if(name.toLowerCase().equals(registeredName)) {
				return ((DetectorConfig)entry.getValue()).id;
			}
		}
		return -1;
	}

    /**
     * For id 1 and tag "rate" this gives "CT-P-rate"; id 99 falls back to "CT-S-rate".
     */
    public static String getTag(int detectorId, String tag) {
        DetectorConfig info = (detectors.containsKey(detectorId)) 
        		? (DetectorConfig)detectors.get(detectorId) 
        		: (DetectorConfig)detectors.get(defaultId);
        return info.tag(tag);
    }

	public static boolean contains(int detectorId) {
		return detectors.containsKey(detectorId);
	}

	public static String getName(int detectorId) {
        return (detectors.containsKey(detectorId)) 
        		? ((DetectorConfig)detectors.get(detectorId)).name 
        		: ((DetectorConfig)detectors.get(defaultId)).name;
	}

	public static String getAssetFile(int detectorId) {
        return (detectors.containsKey(detectorId)) 
        		? ((DetectorConfig)detectors.get(detectorId)).assetFile 
        		: ((DetectorConfig)detectors.get(defaultId)).assetFile;
	}

	/**
	 * Returns the value parsed from the asset file at construction, which is 0 if the file could
	 * not be read.
	 */
	public static int getVoltage(int detectorId) {
        return (detectors.containsKey(detectorId)) 
        		? ((DetectorConfig)detectors.get(detectorId)).voltage 
        		: ((DetectorConfig)detectors.get(defaultId)).voltage;
	}

	public static int getDeadTime(int detectorId) {
        return (detectors.containsKey(detectorId)) 
        		? ((DetectorConfig)detectors.get(detectorId)).deadTime 
        		: ((DetectorConfig)detectors.get(defaultId)).deadTime;
	}

	public static int getUnit(int detectorId) {
        return (detectors.containsKey(detectorId)) 
        		? ((DetectorConfig)detectors.get(detectorId)).unit 
        		: ((DetectorConfig)detectors.get(defaultId)).unit;
	}

	public static int getMinRange(int detectorId) {
        return (detectors.containsKey(detectorId)) 
        		? ((DetectorConfig)detectors.get(detectorId)).minRange 
        		: ((DetectorConfig)detectors.get(defaultId)).minRange;
	}

	public static int getMaxRange(int detectorId) {
        return (detectors.containsKey(detectorId)) 
        		? ((DetectorConfig)detectors.get(detectorId)).maxRange 
        		: ((DetectorConfig)detectors.get(defaultId)).maxRange;
	}

	public static int getSampleCount(int detectorId) {
        return (detectors.containsKey(detectorId)) 
        		? ((DetectorConfig)detectors.get(detectorId)).sampleCount 
        		: ((DetectorConfig)detectors.get(defaultId)).sampleCount;
	}

	public static double getSensitivity(int detectorId) {
        return (detectors.containsKey(detectorId)) 
        		? ((DetectorConfig)detectors.get(detectorId)).sensitivity 
        		: ((DetectorConfig)detectors.get(defaultId)).sensitivity;
	}

	public static boolean isAlarmEnabled(int detectorId) {
        return (detectors.containsKey(detectorId)) 
        		? ((DetectorConfig)detectors.get(detectorId)).alarmEnabled 
        		: ((DetectorConfig)detectors.get(defaultId)).alarmEnabled;
	}
}
