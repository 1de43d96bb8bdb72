/*
 * Contract for testing whether text at a given size fits a rectangle.
 */
package nu.obtalix.ct007.utilities;

import android.graphics.RectF;

interface SizeProbe {
	int probeSize(int textSize, RectF availableSpace);
}
