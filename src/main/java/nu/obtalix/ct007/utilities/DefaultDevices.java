/*
 * Seeds the device table with two DeviceModel entries, keyed by boxed Long ids 1 and 8, using
 * factors from DeviceRegistry.
 */
package nu.obtalix.ct007.utilities;

import java.util.HashMap;

import nu.obtalix.ct007.data.Unit;
import nu.obtalix.ct007.data.Units;

final class DefaultDevices extends HashMap {
	DefaultDevices() {
	    // Keys are Long, so lookups must pass a long; an Integer key never matches.
	    put(1L, new DeviceModel("DRD", "DRD", 3.3, DeviceRegistry.lowFactor,
	    		DeviceRegistry.referenceValue / Units.camDoseFactor(Unit.uSv.getCode(), DeviceRegistry.lowFactor), DeviceRegistry.unitScale));
	    put(8L, new DeviceModel("AM", "AM003", 18.9, DeviceRegistry.highFactor,
	    		DeviceRegistry.referenceValue / Units.camDoseFactor(Unit.uSv.getCode(), DeviceRegistry.highFactor), DeviceRegistry.unitScale));
	}
}
