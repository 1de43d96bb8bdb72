package nu.obtalix.ct007.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Compass dial for the directional page: a needle at the heading (degrees, clockwise from the
 * top, as View.setRotation turns the other compass images) and an arc towards the source.
 */
public class CustomCompass extends View {

	private float heading = 0;
	/** Start of the source arc in canvas degrees (0 = 3 o'clock, clockwise), as the caller passes it. */
	private float arcRotation = -90;
	/** Normalised difference; its size (0..1) sets how wide the source arc is drawn. */
	private float arcValue = 0;

	private final Paint dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public CustomCompass(Context context) {
		this(context, null);
	}

	public CustomCompass(Context context, AttributeSet attrs) {
		super(context, attrs);
		dialPaint.setStyle(Paint.Style.STROKE);
		dialPaint.setColor(Color.GRAY);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setColor(Color.RED);
		needlePaint.setStyle(Paint.Style.STROKE);
		needlePaint.setStrokeCap(Paint.Cap.ROUND);
		needlePaint.setColor(Color.BLUE);
	}

	/**
	 * Moves the source arc: rotation is its direction in canvas degrees, value the normalised
	 * difference that sets its width.
	 */
	public void update(float rotation, float value) {
		this.arcRotation = rotation;
		this.arcValue = value;
		invalidate();
	}

	public void setHeading(float heading) {
		this.heading = heading;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
		if (size <= 0) return;
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float stroke = size / 20f;
		float radius = size / 2f - stroke;
		bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

		dialPaint.setStrokeWidth(stroke / 2f);
		canvas.drawCircle(cx, cy, radius, dialPaint);

		// Source arc, centred on the given direction, wider as the difference grows.
		float sweep = 10f + 170f * Math.min(1f, Math.abs(arcValue));
		arcPaint.setStrokeWidth(stroke);
		canvas.drawArc(bounds, arcRotation - sweep / 2f, sweep, false, arcPaint);

		// Needle at the heading.
		double rad = Math.toRadians(heading);
		needlePaint.setStrokeWidth(stroke);
		canvas.drawLine(cx, cy, cx + (float) (Math.sin(rad) * radius * 0.9), cy - (float) (Math.cos(rad) * radius * 0.9), needlePaint);
	}
}
