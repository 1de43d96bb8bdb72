/*
 * Value holder for one device type: display and model names plus boxed conversion, shield, scale
 * and energy factors.
 */
package nu.obtalix.ct007.utilities;

public class DeviceModel {
	String name = "";
	String modelName = "";
	Double conversionFactor = 1.0;
	Double shieldFactor = 1.0;
	Double scale = 1.0;
	Double energyFactor = 3.3;
	
	public DeviceModel(String name, String modelName, Double energyFactor, Double factor, Double shield, double scale) {
		this.name = name;
		this.modelName = modelName;
		this.energyFactor = energyFactor;
		this.conversionFactor = factor;
		this.shieldFactor = shield;
		this.scale = scale;
	}

	/**
	 * Unboxes the Double, so a null factor would throw NullPointerException.
	 */
	public double getConversionFactor() {
		return this.conversionFactor;
	}

	public String getName() {
		return this.name;
	}
}
