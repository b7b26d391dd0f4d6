/*
 * Stand-in for AChartEngine's GraphicalView, which no registry here serves: draws the time chart
 * from the dataset and renderer, zooms on x from outside and pans x by dragging.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class GraphicalView extends View {
    private static final double ZOOM_RATE = 1.5;

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final SimpleDateFormat mFormat;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mLastX;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
                  String format) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
        mFormat = new SimpleDateFormat(format, Locale.getDefault());
    }

    public void zoomIn() {
        zoom(1 / ZOOM_RATE);
    }

    public void zoomOut() {
        zoom(ZOOM_RATE);
    }

    private void zoom(double factor) {
        // Only x is scaled; AChartEngine's zoom also scales y when y zoom is enabled.
        if (mRenderer.externalZoom && mRenderer.zoomX) {
            double center = (mRenderer.xMin + mRenderer.xMax) / 2;
            double half = (mRenderer.xMax - mRenderer.xMin) / 2 * factor;
            setXRange(center - half, center + half);
        }
    }

    /** Fits every point of every series on x. */
    public void zoomReset() {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (TimeSeries series : mDataset.getSeries()) {
            for (double[] point : series.getPoints()) {
                min = Math.min(min, point[0]);
                max = Math.max(max, point[0]);
            }
        }
        if (min <= max) setXRange(min, max);
    }

    private void setXRange(double min, double max) {
        mRenderer.xMin = min;
        mRenderer.xMax = max;
        invalidate();
    }

    /** Moves the x range by shift, keeping it within the pan limits where it fits in them. */
    private void pan(double shift) {
        double min = mRenderer.xMin + shift, max = mRenderer.xMax + shift;
        double[] limits = mRenderer.panLimits;
        // Only the x pair of the limits is read; AChartEngine also holds y within the y pair when
        // it pans y.
        if (limits != null && (min < limits[0] || max > limits[1])) {
            if (max - min >= limits[1] - limits[0]) return;
            shift = min < limits[0] ? limits[0] - mRenderer.xMin : limits[1] - mRenderer.xMax;
        }
        setXRange(mRenderer.xMin + shift, mRenderer.xMax + shift);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handles single-finger drags only; AChartEngine's view also pinch-zooms when zoom is
        // enabled, which this stub never does.
        if (!mRenderer.panX) return super.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int width = getWidth() - mRenderer.margins[1] - mRenderer.margins[3];
            pan((mLastX - event.getX()) * (mRenderer.xMax - mRenderer.xMin) / width);
        }
        mLastX = event.getX();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        XYMultipleSeriesRenderer r = mRenderer;
        int left = r.margins[1], top = r.margins[0];
        int right = getWidth() - r.margins[3], bottom = getHeight() - r.margins[2] - r.legendHeight;
        double xScale = (right - left) / (r.xMax - r.xMin), yScale = (bottom - top) / (r.yMax - r.yMin);

        if (r.marginsColor != 0) canvas.drawColor(r.marginsColor);

        // Grid and labels: y steps from yMin to yMax, x steps across the shown time range
        mPaint.setStrokeWidth(1);
        mPaint.setTextSize(r.labelsTextSize);
        for (int i = 0; i <= r.yLabels; i++) {
            float y = bottom - (bottom - top) * i / (float) r.yLabels;
            mPaint.setColor(Color.DKGRAY);
            if (r.showGrid) canvas.drawLine(left, y, right, y, mPaint);
            mPaint.setColor(Color.LTGRAY);
            mPaint.setTextAlign(r.yLabelsAlign);
            canvas.drawText(String.format(Locale.getDefault(), "%.0f", r.yMin + (r.yMax - r.yMin) * i / r.yLabels),
                    left - 4, y + r.labelsTextSize / 3, mPaint);
        }
        mPaint.setTextAlign(Paint.Align.CENTER);
        // As many x labels as fit with half a label of space between them
        int xLabels = Math.max(1, (int) ((right - left) / (mPaint.measureText(mFormat.format(0L)) * 1.5f)));
        for (int i = 0; i <= xLabels; i++) {
            float x = left + (right - left) * i / (float) xLabels;
            mPaint.setColor(Color.DKGRAY);
            if (r.showGrid) canvas.drawLine(x, top, x, bottom, mPaint);
            mPaint.setColor(Color.LTGRAY);
            canvas.drawText(mFormat.format((long) (r.xMin + (r.xMax - r.xMin) * i / xLabels)),
                    x, bottom + r.labelsTextSize + 4, mPaint);
        }

        // Series lines, clipped to the plot, and their legend below the labels
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTextSize(r.legendTextSize);
        float legendX = left, legendY = getHeight() - r.legendHeight / 2f;
        for (int s = 0; s < mDataset.getSeries().size(); s++) {
            TimeSeries series = mDataset.getSeries().get(s);
            XYSeriesRenderer sr = r.seriesRenderers.get(s);
            Path path = new Path();
            for (int i = 0; i < series.getPoints().size(); i++) {
                double[] point = series.getPoints().get(i);
                float x = (float) (left + (point[0] - r.xMin) * xScale);
                float y = (float) (bottom - (point[1] - r.yMin) * yScale);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            mPaint.setColor(sr.color);
            mPaint.setStrokeWidth(sr.lineWidth);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.save();
            canvas.clipRect(left, top, right, bottom);
            canvas.drawPath(path, mPaint);
            canvas.restore();
            mPaint.setStyle(Paint.Style.FILL);

            canvas.drawLine(legendX, legendY, legendX + 30, legendY, mPaint);
            canvas.drawText(series.getTitle(), legendX + 36, legendY + r.legendTextSize / 3, mPaint);
            legendX += 50 + mPaint.measureText(series.getTitle());
        }
    }
}
