/*
 * Tests the graph screen by drawing its chart view into bitmaps and comparing them: zooming and
 * panning must change the picture, and reset must give back the first one exactly. NATIVE graphics
 * mode is needed so drawing produces pixels to compare.
 */
package kr.galsabex.batterylog.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import kr.galsabex.batterylog.DatabaseHandler;
import kr.galsabex.batterylog.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphViewFragmentTest {
    private final DatabaseHandler db = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void closeDatabase() {
        db.close();
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The view must be laid out, since a width or height of 0 makes createBitmap throw.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void drag(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        // Down, move and up share one timestamp and y = 100; dragging from 200 to 100 moves the
        // finger 100 px to the left.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void plotsTheLogAndZoomsAndPansAlongTime() {
        long start = System.currentTimeMillis() - 3600000L * 10;
        for (int i = 0; i < 10; i++) {
            // Ten hourly rows ending one hour before now: i = 9 gives level 45 and temperature
            // 390, against 90 and 300 at i = 0.
            db.insertLog(start + 3600000L * i, 90 - 5 * i, 300 + 10 * i, 4000, 300);
        }
        DetailActivity detail = Screens.open(1);
        assertTrue(((TextView) detail.findViewById(R.id.graph_title)).getText().toString().startsWith("Log period: "));
        // The plot is the container's first child; with no logs the container stays empty, as the
        // second test checks.
        View chart = ((ViewGroup) detail.findViewById(R.id.chart)).getChildAt(0);
        Bitmap whole = draw(chart);

        detail.findViewById(R.id.graph_zoom_in).performClick();
        Bitmap zoomed = draw(chart);
        assertFalse(zoomed.sameAs(whole));
        drag(chart, 200, 100);
        Bitmap panned = draw(chart);
        assertFalse(panned.sameAs(zoomed));
        detail.findViewById(R.id.graph_zoom_out).performClick();
        assertFalse(draw(chart).sameAs(panned));
        detail.findViewById(R.id.graph_zoom_reset).performClick();
        // sameAs compares pixels, so reset must restore the exact first scale and offset.
        assertTrue(draw(chart).sameAs(whole));

        // The whole log is shown, so there is nothing to pan to
        drag(chart, 200, 100);
        assertTrue(draw(chart).sameAs(whole));
    }

    @Test
    public void showsNoChartWithoutLogs() {
        DetailActivity detail = Screens.open(1);
        assertEquals(0, ((ViewGroup) detail.findViewById(R.id.chart)).getChildCount());
        // No assert follows: the test only requires that zooming with no chart doesn't throw.
        detail.findViewById(R.id.graph_zoom_in).performClick();
    }
}
