/*
 * Loads every history row once when the activity is created and plots two series against log time
 * in one AChartEngine time chart inside the layout's chart container: battery level, and
 * temperature converted from tenths to degrees. The first visible window covers the most recent
 * rows, with the row count derived from the screen width. Panning and zooming work on the time
 * axis only, and panning is limited to the logged period. Three image buttons call the chart's
 * zoom in, zoom out and reset through onClick.
 */
package kr.galsabex.batterylog.ui;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.galsabex.batterylog.DatabaseHandler;
import kr.galsabex.batterylog.R;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphViewFragment extends Fragment
	implements View.OnClickListener {
	private DatabaseHandler mDB;
	private Cursor mCursor;
	/**
	 * Set only when the table has rows; the zoom buttons get their listener after it exists.
	 */
	private GraphicalView mChartView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_graphview, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		TextView titleView = (TextView)getView().findViewById(R.id.graph_title);
		LinearLayout chartLayout = (LinearLayout)getView().findViewById(R.id.chart);
		
		ImageButton btnZoomIn = (ImageButton)getView().findViewById(R.id.graph_zoom_in);
		ImageButton btnZoomOut = (ImageButton)getView().findViewById(R.id.graph_zoom_out);
		ImageButton btnZoomReset = (ImageButton)getView().findViewById(R.id.graph_zoom_reset);
		
		mDB		 	 = DatabaseHandler.getInstance(getActivity());
		// Ordered by _id, so date[0] and date[logCount-1] are treated below as the first and last
		// entries of the log period.
		mCursor 	 = mDB.rawQuery("SELECT * FROM history ORDER BY _id ASC");
		int logCount = mCursor.getCount();
		
		// With an empty table nothing is added to the layout and the zoom buttons stay without a
		// listener.
		if(logCount == 0) {
			mCursor.close();
			return;
		}
		
		Date[] date   		= new Date[logCount];
		double[] level 		= new double[logCount];
		double[] temperature = new double[logCount];
		
		for(int i = 0; mCursor.moveToNext(); i++) {
			date[i] 	 	= new Date(mCursor.getLong(mCursor.getColumnIndex("time")));
			level[i] 		= mCursor.getInt(mCursor.getColumnIndex("level"));
			// Tenths become degrees: 315 becomes 31.5, which fits the same 0–100 Y axis as the
			// level.
			temperature[i]  = mCursor.getInt(mCursor.getColumnIndex("temperature")) / 10.0;
		}
		mCursor.close();
		
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Shows one point per 4 dp of width: 1080 px at density 3.0 is 360 dp, which gives 90
		// points; in dual-pane mode this becomes 54, because the int is truncated after *= 0.6.
		int logDataView = (int)(dm.widthPixels / dm.density / 4.0f);
		if(getResources().getBoolean(R.bool.is_dual_pane)) logDataView *= 0.6;
		// The cap keeps logCount - logDataView at 0 or more, so the X axis minimum below stays a
		// valid index.
		logDataView = (logCount < logDataView)? logCount : logDataView;
		
		TimeSeries batteryLevelSeries = new TimeSeries(getString(R.string.level));
		TimeSeries batteryTemperatureSeries = new TimeSeries(getString(R.string.temperature));
		for(int k = 0; k < logCount; ++k) {
			batteryLevelSeries.add(date[k], level[k]);
			batteryTemperatureSeries.add(date[k], temperature[k]);
		}
		
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		dataset.addSeries(batteryLevelSeries);
		dataset.addSeries(batteryTemperatureSeries);
		
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		// Renderers match the series in the order they were added: yellow for level, dark green
		// for temperature.
		int[] colors = {
				Color.YELLOW,
				Color.argb(0xFF, 0, 0x80, 0)
		};
		for(int g = 0; g < colors.length; g++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(colors[g]);
			r.setLineWidth(2);
			renderer.addSeriesRenderer(r);
		}

		titleView.setText(Html.fromHtml("<b>" + getString(R.string.log_period) + "</b>: " + 
				new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(date[0]) +
				" ~ " + 
				new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(date[logCount-1])));
		
		if(getResources().getBoolean(R.bool.is_dual_pane)) renderer.setMarginsColor(Color.rgb(33, 33, 34));
		renderer.setMargins(new int[]{15, 30, 50, 10});
		renderer.setLegendTextSize(20);
		renderer.setLegendHeight(50);
		renderer.setLabelsTextSize(18);
		renderer.setYLabels(10);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setShowGrid(true);
		
		// The first view spans the newest logDataView points, ending at the last entry.
		renderer.setXAxisMin(date[logCount-logDataView].getTime());
		renderer.setXAxisMax(date[logCount-1].getTime());
		
		renderer.setYAxisMin(0);
		renderer.setYAxisMax(100);
		
		// Pan limits are {minX, maxX, minY, maxY}: the whole logged period on X and 0–100 on Y.
		renderer.setPanLimits(new double[]{
				date[0].getTime(), 
				date[logCount-1].getTime(), 
				0, 
				100
		});
		
		// The X axis can pan and zoom; the Y axis stays fixed at 0–100.
		renderer.setPanEnabled(true, false);
		renderer.setZoomEnabled(true, false);
		// External zoom lets the zoomIn, zoomOut and zoomReset calls from the buttons take effect.
		renderer.setExternalZoomEnabled(true);
		
		// "MM-dd HH" is the format of the X-axis time labels.
		mChartView = ChartFactory.getTimeChartView(getActivity(), dataset, renderer, "MM-dd HH");
		
		chartLayout.addView(mChartView);
		
		btnZoomIn.setOnClickListener(this);
		btnZoomOut.setOnClickListener(this);
		btnZoomReset.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.graph_zoom_in:
			mChartView.zoomIn();
			break;
		case R.id.graph_zoom_out:
			mChartView.zoomOut();
			break;
		case R.id.graph_zoom_reset:
			mChartView.zoomReset();
			break;
		}
	}
}
