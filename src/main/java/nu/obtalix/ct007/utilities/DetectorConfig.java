/*
 * Describes one detector. The constructor stores the values passed in, then reads the named asset
 * file twice: once for the integer after the marker "150 V = ", which it stores as voltage, and
 * once for the integer after "156 W = ", which it stores as deadTime. The file is opened through
 * the application context, so that context must exist before any instance is built. tag() builds
 * log tags from the name.
 */
package nu.obtalix.ct007.utilities;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import nu.obtalix.gammaguard.MyApp;

public class DetectorConfig {
	
	int id = -1;
	String name = "";
	String assetFile = "";
	int unit = 0;
	int minRange = 0;
	int maxRange = 0;
	int sampleCount = 0;
	double sensitivity = 100;
	boolean alarmEnabled = true;
	int voltage = 0;
	int deadTime = 0;
	
	public DetectorConfig(int id, String name, String assetFile, int unit, int minRange, int maxRange, int sampleCount, double sensitivity, boolean alarmEnabled) {
		this.id = id;
		this.name = name;
		this.assetFile = assetFile;
		this.unit = unit;
		this.minRange = minRange;
		this.maxRange = maxRange;
		this.sampleCount = sampleCount;
		this.sensitivity = sensitivity;
		this.alarmEnabled = alarmEnabled;
		
        int tmpVoltage = 0;
    	String strLine = "";
        try {
        	BufferedReader filein = new BufferedReader(
        			new InputStreamReader(MyApp.getAppContext().getAssets().open(assetFile)));
        	boolean endFound = false;
			// The line is read before endFound is tested, so one extra line is read after a match;
			// the first matching line wins.
			while ((strLine = filein.readLine()) != null && !endFound) {
				int index = strLine.indexOf("150 V = ");
				if (index != -1) {
					String voltage = strLine.substring(index + "150 V = ".length(), strLine.length());
					// Everything from the marker to the end of the line is parsed, so trailing
					// spaces or text make parseInt throw NumberFormatException, which the
					// IOException handler does not catch.
					tmpVoltage = Integer.parseInt(voltage);
					endFound = true;
				}
			}
			filein.close();
        } catch (IOException ex) {
	        // If the file is missing or unreadable, the value stays 0.
	        Log.d("CT", "Test: Problem reading file");      
	    }
        Log.d("CT", "Test: Setting conversion factor for: " + name + " to " + tmpVoltage);
        this.voltage = tmpVoltage;
        
        int tmpDeadTime = 0;
    	strLine = "";
        try {
        	BufferedReader filein = new BufferedReader(
        			new InputStreamReader(MyApp.getAppContext().getAssets().open(assetFile)));
        	boolean endFound = false;
			while ((strLine = filein.readLine()) != null && !endFound) {
				int index = strLine.indexOf("156 W = ");
				if (index != -1) {
					String deadTime = strLine.substring(index + "156 W = ".length(), strLine.length());
					tmpDeadTime = Integer.parseInt(deadTime);
					endFound = true;
				}
			}
			filein.close();
        } catch (IOException ex) {
	        Log.d("CT", "Test: Problem reading file");      
	    }
        Log.d("CT", "Test: Setting dead time for: " + name + " to " + tmpDeadTime);
        this.deadTime = tmpDeadTime;
	}

	public String tag(String tag) {
		return "CT-" + this.name + "-" + tag;
	}
}
