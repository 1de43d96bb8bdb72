/*
 * Bundles display labels, two scale factors and a format pattern for one unit. Other classes in
 * this package read its package-private fields directly.
 */
package nu.obtalix.ct007.data;

class AltUnitInfo {
	
	
	String unitLabel = "";
	String unitLabelAlt = "";
	double unitScale = 1.0;
	String rateLabel = "";
 	String rateLabelAlt = "";
 	double rateScale = 1.0;
	String formatPattern = "";
	String doseRateLabel= "";
	String totalLabel= "";
	
	/**
	 * unitLabelAlt and rateLabelAlt are not set here and stay empty strings.
	 */
	public AltUnitInfo(String unitLabel, double unitScale,
			String rateLabel, double rateScale,
			String formatPattern, String doseRateLabel,
			String totalLabel ) {
		
		
		this.unitLabel = unitLabel;
		this.unitScale = unitScale;
		this.rateLabel = rateLabel;
		this.rateScale = rateScale;
		this.formatPattern = formatPattern;
		this.doseRateLabel = doseRateLabel;
		this.totalLabel = totalLabel;
		
	}

}
