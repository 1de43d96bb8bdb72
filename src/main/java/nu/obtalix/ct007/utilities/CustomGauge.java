/*
 * Draws a 270-degree arc gauge whose filled length follows the value. The setters clamp or store
 * their input and call invalidate, so onDraw repaints with the new state. onDraw fits a square
 * inside the padding, draws the full arc as a grey track, then draws the filled part over it with
 * a sweep gradient rotated to begin where the arc begins.
 */
package nu.obtalix.ct007.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * Arc gauge for the dose rate pages. The value runs from 0 to 1000 (the scale UpdateReceiver
 * builds); the filled part of the arc shades from the start colour to the end colour.
 */
public class CustomGauge extends View {

	private static final int MAX_VALUE = 1000;
	/**
	 * Canvas angles run clockwise from 3 o'clock, so the arc starts at lower left and ends at 135
	 * + 270 = 405, that is 45 degrees, lower right, leaving the gap at the bottom.
	 */
	private static final float START_ANGLE = 135;
	private static final float SWEEP_ANGLE = 270;

	private int value = 0;
	private int pointStartColor = Color.GREEN;
	private int pointEndColor = Color.YELLOW;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public CustomGauge(Context context) {
		this(context, null);
	}

	public CustomGauge(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.BUTT);
	}

	public void setValue(int value) {
		// Out-of-range input is clamped rather than rejected: 1200 draws as 1000 and -5 as 0.
		this.value = Math.max(0, Math.min(MAX_VALUE, value));
		invalidate();
	}

	public void setPointStartColor(int color) {
		this.pointStartColor = color;
		invalidate();
	}

	public void setPointEndColor(int color) {
		this.pointEndColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
		if (size <= 0) return;
		float stroke = size / 10f;
		// The square is centred in the padded area and inset by half the stroke so the thick line
		// stays inside it; a 200 by 300 view with no padding gives size 200, stroke 20 and bounds
		// 10, 60, 190, 240.
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f + stroke / 2f;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f + stroke / 2f;
		bounds.set(left, top, left + size - stroke, top + size - stroke);
		paint.setStrokeWidth(stroke);

		// Empty track.
		paint.setShader(null);
		// The shader is cleared first because the same paint still holds the gradient from the
		// previous filled pass.
		paint.setColor(Color.LTGRAY);
		canvas.drawArc(bounds, START_ANGLE, SWEEP_ANGLE, false, paint);

		// Filled part, shading from the start colour to the end colour over the whole arc.
		float sweep = SWEEP_ANGLE * value / MAX_VALUE;
		// A value of 0 gives a sweep of 0, so only the track is drawn; 500 gives 270 * 500 / 1000
		// = 135 degrees.
		if (sweep > 0) {
			// The end colour sits at 270/360 = 0.75 of the turn, so it is reached only at the full
			// arc.
			SweepGradient gradient = new SweepGradient(bounds.centerX(), bounds.centerY(),
					new int[]{pointStartColor, pointEndColor}, new float[]{0f, SWEEP_ANGLE / 360f});
			Matrix rotate = new Matrix();
			// Without this rotation the gradient would start at 3 o'clock instead of at the arc's
			// start.
			rotate.setRotate(START_ANGLE, bounds.centerX(), bounds.centerY());
			gradient.setLocalMatrix(rotate);
			paint.setShader(gradient);
			canvas.drawArc(bounds, START_ANGLE, sweep, false, paint);
		}
	}
}
