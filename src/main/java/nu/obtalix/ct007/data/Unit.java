/*
 * Four display units, each with a fixed code from 0 to 3 that serves as its key in UnitMap.
 */
package nu.obtalix.ct007.data;

public enum Unit {
	uSv(0), mSv(1), mRem(2), counts(3);

	private final int code;

	Unit(int c) {
		code = c;
	}

	public int getCode() {
		return code;
	}

}
