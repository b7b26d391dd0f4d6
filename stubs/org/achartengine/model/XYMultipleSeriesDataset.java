/*
 * Stand-in for AChartEngine's XYMultipleSeriesDataset, which no registry here serves: the series
 * of one chart, in the order added.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<TimeSeries> mSeries = new ArrayList<TimeSeries>();

    public void addSeries(TimeSeries series) {
        mSeries.add(series);
    }

    public List<TimeSeries> getSeries() {
        return mSeries;
    }
}
