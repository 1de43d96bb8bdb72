/*
 * Specialises the generic chart base for line data: it returns the chart's own data object through
 * the line data provider interface and installs a line renderer during initialisation. On
 * detaching from its window, it releases the renderer's bitmap before the base class finishes
 * detaching.
 */
package nu.obtalix.ct007.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import nu.obtalix.ct007.charting.data.LineData;
import nu.obtalix.ct007.charting.interfaces.dataprovider.LineDataProvider;
import nu.obtalix.ct007.charting.renderer.LineChartRenderer;

/**
 * Chart that draws lines.
 */
public class LineChart extends ChartBase<LineData> implements LineDataProvider {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public LineData getLineData() {
        return mData;
    }

    @Override
    protected void init() {
        super.init();
        // Built after the base init, so the renderer gets the view port handler and animator
        // fields as the base setup left them.
        mRenderer = new LineChartRenderer(this, mViewPortHandler, mAnimator);
    }

    @Override
    protected void onDetachedFromWindow() {
        // releases the bitmap in the renderer
        if (mRenderer != null && mRenderer instanceof LineChartRenderer) {
            ((LineChartRenderer) mRenderer).releaseBitmap();
        }
        super.onDetachedFromWindow();
    }
}
