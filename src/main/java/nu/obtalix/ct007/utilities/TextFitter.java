/*
 * Checks whether the view's current text, drawn at a trial size, fits the available space,
 * returning -1 if it fits and 1 if not. It writes the trial size into the view's paint and the
 * measured bounds into the view's textRect, so both hold the last probed size afterwards.
 */
package nu.obtalix.ct007.utilities;

import android.annotation.TargetApi;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;

class TextFitter implements SizeProbe {
	
    final AutoResizeTextView view;

    TextFitter(AutoResizeTextView view) { this.view = view; }

    @TargetApi(16)
	@Override public int probeSize(int textSize, RectF availableSpace) {
        this.view.paint.setTextSize(textSize);
        String text = this.view.getText().toString();
        boolean singleline = this.view.getMaxLines() == 1;
        if (singleline) {
            this.view.textRect.bottom = this.view.paint.getFontSpacing();
            this.view.textRect.right = this.view.paint.measureText(text);
        } else {
            StaticLayout layout = new StaticLayout(text, this.view.paint, 
            		this.view.widthLimit, Layout.Alignment.ALIGN_NORMAL, this.view.spacingMult, this.view.spacingAdd, true);
            // Return early if we have more lines than allowed
            if (this.view.getMaxLines() != -1 && layout.getLineCount() > this.view.getMaxLines()) {
                return 1;
            }
            this.view.textRect.bottom = layout.getHeight();
            int maxWidth = -1;
            // The widest line sets the width, since StaticLayout wraps at widthLimit but the lines
            // may be narrower.
            for (int i = 0; i < layout.getLineCount(); i++) {
                if (maxWidth < layout.getLineWidth(i)) {
                    maxWidth = (int) layout.getLineWidth(i);
                }
            }
            this.view.textRect.right = maxWidth;
        }
        // contains() checks position as well as size, so the measured rect is placed at the origin
        // first.
        this.view.textRect.offsetTo(0.0f, 0.0f);
        return availableSpace.contains(this.view.textRect) ? -1 : 1;
    }
}
