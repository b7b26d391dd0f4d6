/*
 * Stand-in for AChartEngine's ChartFactory, which no registry here serves: only the member that
 * GraphViewFragment calls.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public final class ChartFactory {
    private ChartFactory() {
    }

    /**
     * @param format SimpleDateFormat pattern of the x axis labels
     */
    public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
                                                 XYMultipleSeriesRenderer renderer, String format) {
        // Unlike AChartEngine, this stub never checks that series counts match.
        return new GraphicalView(context, dataset, renderer, format);
    }
}
