/*
 * Looks up device models by numeric id and recognises device names by the text before their first
 * hyphen. The factor fields must stay declared above devices, because static fields initialise in
 * source order and DefaultDevices reads them while devices is being built.
 */
package nu.obtalix.ct007.utilities;

import android.annotation.SuppressLint;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public final class DeviceRegistry {

	private static String unknownDeviceName = "Unknown Device";

	static double lowFactor = 0.00037037037037037035; // DRD
	static double highFactor = 4.030257936507937e-06; // AM
	static double referenceValue = 15.33;
	static double unitScale = 1.0;

	private static Map 
		devices = new DefaultDevices();
    
	public static String getDeviceName(long deviceId) {
		return (devices.containsKey(deviceId)) 
				? ((DeviceModel)devices.get(deviceId)).name 
				: unknownDeviceName;
	}

	/**
	 * Returns the live table itself, so changes made through it affect every later lookup.
	 */
	public static Map getDevices() {
		return devices;
	}

	public static boolean hasDevice(int deviceId) {
		return devices.containsKey((long) deviceId);
	}

	public static boolean isKnownDevice(String name) {
		boolean isKnown = false;
		String prefix = extractPrefix(name);

		for(Map.Entry entry : (Set<Map.Entry>) devices.entrySet()) {
			String registeredName = ((DeviceModel)entry.getValue()).name.toLowerCase(Locale.US);
			if(prefix.toLowerCase(Locale.US).equals(registeredName)) { isKnown = true; break; }
		}
		return isKnown; 
	}

	/**
	 * "DRD - 0042" gives "DRD"; a name without a hyphen gives "", which matches no registered
	 * name.
	 */
	public static String extractPrefix(String string) {
		return (string.indexOf("-") == -1) 
				? "" 
				: string.substring(0, string.indexOf("-")).trim();
	}
	
	public static DeviceModel getDevice(int deviceId) {
		return (DeviceModel)devices.get((long) deviceId);
	}
}
