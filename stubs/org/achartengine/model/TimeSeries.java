/*
 * Stand-in for AChartEngine's TimeSeries, which no registry here serves: a titled list of points
 * with a time on x.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeSeries {
    private final String mTitle;
    private final List<double[]> mPoints = new ArrayList<double[]>();

    public TimeSeries(String title) {
        mTitle = title;
    }

    public void add(Date x, double y) {
        mPoints.add(new double[]{x.getTime(), y});
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * @return x in milliseconds at 0, y at 1, in the order added
     */
    public List<double[]> getPoints() {
        return mPoints;
    }
}
