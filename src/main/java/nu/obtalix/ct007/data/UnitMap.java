/*
 * Fills itself on construction with one UnitInfo for each of the four Unit values, taking the
 * label text from string resources through Units.resourceString.
 */
package nu.obtalix.ct007.data;

import java.util.HashMap;

import nu.obtalix.gammaGuard.R;

/**
 * The raw HashMap is keyed by autoboxed Integer codes, so a lookup must pass getCode(); Unit.mSv,
 * for example, gives key 1. Passing the enum itself finds nothing, and values come back as Object.
 */
final class UnitMap extends HashMap {


	UnitMap(){
		this.put( Unit.mSv.getCode(), new UnitInfo(
				Units.resourceString(R.string.unit_mSv),
				0.001,
				Units.resourceString(R.string.unit_mSvhr),
				0.001,
				"%.2f",
				Units.resourceString(R.string.doserate),
				Units.resourceString(R.string.totaldose)	
				));
		this.put( Unit.uSv.getCode(), new UnitInfo(
				Units.resourceString(R.string.unit_uSv),
				1.0,
				Units.resourceString(R.string.unit_uSvhr),
				1.0,
				"%.2f",
				Units.resourceString(R.string.doserate),
				Units.resourceString(R.string.totaldose)
				));

		this.put( Unit.counts.getCode(), new UnitInfo(
				Units.resourceString(R.string.unit_cnts),
				1.0,
				Units.resourceString(R.string.unit_cntss),
				1.0,
				"%.1f",
				Units.resourceString(R.string.countrate),
				Units.resourceString(R.string.totalcounts)
				));

		this.put( Unit.mRem.getCode(), new UnitInfo(
				Units.resourceString(R.string.unit_mRem),
				0.1,
				Units.resourceString(R.string.unit_mRemhr),
				0.1,
				"%.2f",
				Units.resourceString(R.string.doserate),
				Units.resourceString(R.string.totaldose)	
				));



	}

}
