/*
 * Stand-in for AChartEngine's XYMultipleSeriesRenderer, which no registry here serves: the chart
 * settings that GraphViewFragment sets, read by GraphicalView, which also moves the x range.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
    public final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();
    /** 0 leaves the margins transparent */
    public int marginsColor;
    /** top, left, bottom, right */
    public int[] margins = {20, 30, 10, 20};
    public float legendTextSize = 12;
    public int legendHeight;
    public float labelsTextSize = 10;
    public int yLabels = 5;
    public Paint.Align yLabelsAlign = Paint.Align.CENTER;
    public boolean showGrid;
    public double xMin, xMax, yMin, yMax;
    /** x min, x max, y min, y max; null leaves panning free */
    public double[] panLimits;
    public boolean panX = true, zoomX = true, externalZoom;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public void setLegendTextSize(float size) {
        legendTextSize = size;
    }

    public void setLegendHeight(int height) {
        legendHeight = height;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public void setYLabels(int count) {
        yLabels = count;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public void setXAxisMin(double min) {
        xMin = min;
    }

    public void setXAxisMax(double max) {
        xMax = max;
    }

    public void setYAxisMin(double min) {
        yMin = min;
    }

    public void setYAxisMax(double max) {
        yMax = max;
    }

    public void setPanLimits(double[] limits) {
        panLimits = limits;
    }

    /** Only x is panned; y stays as set. */
    public void setPanEnabled(boolean x, boolean y) {
        // AChartEngine stores the y flag and can pan y; this stub drops it.
        panX = x;
    }

    /** Only x is zoomed; y stays as set. */
    public void setZoomEnabled(boolean x, boolean y) {
        // Likewise the y flag is dropped here, unlike AChartEngine.
        zoomX = x;
    }

    public void setExternalZoomEnabled(boolean enabled) {
        externalZoom = enabled;
    }
}
