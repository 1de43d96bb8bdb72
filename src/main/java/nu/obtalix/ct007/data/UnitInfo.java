/*
 * Holds the labels, scales and format used to display one unit, as UnitMap stores them under that
 * unit's code.
 */
package nu.obtalix.ct007.data;

class UnitInfo {
	
	String defaultName= "";
	String unitLabel = "";
	double defaultUnitScale = 1.0;
	double unitScale = 1.0;
	String defaultFormat = "";
	String format = "";
	double defaultRateScale = 1.0;
	double rateScale = 1.0;
	String rateUnitLabel = "";
	String doseRateTitle = "";
	String totalLabel = "";
	
	/**
	 * defaultName, defaultUnitScale, defaultFormat and defaultRateScale are not set here and keep
	 * their initial values.
	 */
	public UnitInfo(String unitLabel, double unitScale, String format,
			double rateScale, String rateUnitLabel, String doseRateTitle,
			String totalLabel) {
		
		this.unitLabel = unitLabel;
		this.unitScale = unitScale;
		this.format = format;
		this.rateScale = rateScale;
		this.rateUnitLabel = rateUnitLabel;
		this.doseRateTitle = doseRateTitle;
		this.totalLabel = totalLabel;
	}

}
