/*
 * Tests the log list screen. Rows are newest first, the first row of each day carries a date
 * label, and PinnedHeaderListView pins that label at the top. Refresh, pausing during a load and
 * keep_log_day pruning must all end with the right rows shown. Times are set from local midnight,
 * so each row falls on a known day.
 */
package kr.galsabex.batterylog.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kr.galsabex.batterylog.DatabaseHandler;
import kr.galsabex.batterylog.LogViewAdapter;
import kr.galsabex.batterylog.R;
import kr.galsabex.batterylog.widget.PinnedHeaderListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogViewFragmentTest {
    private static final long HOUR = 3600000L;
    private final DatabaseHandler db = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
    private final long midnight;

    public LogViewFragmentTest() {
        // Local midnight of the day the test object is made, in the default time zone.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        midnight = today.getTimeInMillis();
    }

    @After
    public void closeDatabase() {
        db.close();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int dateLabel(View row) {
        // Gives the visibility of a row's date label, which these tests find VISIBLE on the first
        // row of each day.
        return row.findViewById(R.id.logview_list_date).getVisibility();
    }

    @Test
    public void listsLogsNewestFirstUnderDateLabels() {
        // Two rows yesterday, the later one hot, and two today: newest first they are 0 to 3
        db.insertLog(midnight - 12 * HOUR, 60, 300, 4000, 300);
        db.insertLog(midnight - 11 * HOUR, 59, 460, 4000, 221);
        db.insertLog(midnight + 60000, 58, 315, 4100, 300);
        db.insertLog(midnight + 120000, 57, 315, 4100, 300);
        DetailActivity detail = Screens.open(0);
        PinnedHeaderListView list = (PinnedHeaderListView) detail.findViewById(R.id.logview_list);

        assertEquals(4, list.getCount());
        assertEquals("4 Logs", detail.getActionBar().getSubtitle());
        View top = list.getChildAt(0);
        // Newest first, row 0 is midnight plus 120000 ms, shown as 00:02:00.
        assertEquals("00:02:00", text(top, R.id.logview_list_time));
        assertEquals("57%", text(top, R.id.logview_list_level));
        assertEquals("31.5℃", text(top, R.id.logview_list_temperature));
        assertEquals("4100㎷", text(top, R.id.logview_list_voltage));
        assertEquals("Discharging", text(top, R.id.logview_list_status));
        // Row 2 is the 460 log (46.0 ℃), and its temperature text takes the highlight colour.
        assertEquals(Color.argb(192, 255, 128, 0),
                ((TextView) list.getChildAt(2).findViewById(R.id.logview_list_temperature)).getCurrentTextColor());

        db.insertLog(midnight + 180000, 56, 315, 4100, 300);
        // Refresh reloads from the database, so the row added after opening shows up.
        shadowOf(detail).clickMenuItem(R.id.menu_logview_refresh);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, list.getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dateLabelsAndPinnedHeaderFollowTheDayChange() {
        // 20 rows a day: newest first, today's are 0 to 19 and yesterday's 20 to 39
        for (int i = -20; i < 20; i++) {
            db.insertLog(midnight + i * 60000L, 60 - i, 315, 4100, 300);
        }
        DetailActivity detail = Screens.open(0);
        PinnedHeaderListView list = (PinnedHeaderListView) detail.findViewById(R.id.logview_list);
        LogViewAdapter adapter = (LogViewAdapter) list.getAdapter();
        assertEquals(View.VISIBLE, dateLabel(list.getChildAt(0)));
        assertEquals(View.GONE, dateLabel(list.getChildAt(1)));
        // The adapter reports 1 for a plain header at the top and 0 for a position before the
        // list.
        assertEquals(1, adapter.getPinnedHeaderState(0));
        assertEquals(0, adapter.getPinnedHeaderState(-1));

        // Today's last row 19 on top, 5 pixels of it left: yesterday's label pushes the header up
        list.setSelectionFromTop(19, 5 - list.getChildAt(1).getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, dateLabel(list.getChildAt(1)));
        assertEquals(2, adapter.getPinnedHeaderState(19));
        Bitmap screen = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(screen));
        // Pixel (1, 1) lies inside the pinned header, which is drawn over the row.
        int header = screen.getPixel(1, 1);
        assertTrue(Color.blue(header) > 0 && Color.blue(header) < 0xAA);

        View view = LayoutInflater.from(detail).inflate(R.layout.logview_item_header, list, false);
        // Position 20 is yesterday's first row; at percent 50 the colour channels are halved: 0x77
        // / 2 = 0x3B and 0xAA / 2 = 0x55.
        adapter.configurePinnedHeader(view, 20, 50);
        assertEquals(text(list.getChildAt(1), R.id.logview_list_date), ((TextView) view).getText().toString());
        assertEquals(Color.rgb(0, 0x77 / 2, 0xAA / 2), ((ColorDrawable) view.getBackground()).getColor());
    }

    @Test
    public void logsStillLoadingWhenTheScreenIsLeftShowOnReturn() throws InterruptedException {
        db.insertLog(midnight, 60, 300, 4000, 300);
        List<Thread> loads = new ArrayList<>();
        // Every AsyncTask run now gets its own thread, so the load really runs off the main
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(load -> {
            loads.add(new Thread(load));
            loads.get(0).start();
        });
        ActivityController<DetailActivity> screen = Screens.start(0);
        // The load waits for the database while the screen is left
        synchronized (DatabaseHandler.class) {
            screen.setup();
            // The loop waits until the load thread is BLOCKED on the DatabaseHandler class lock
            // held here, so the pause below surely comes before the load ends.
            while (loads.get(0).getState() != Thread.State.BLOCKED) {
                Thread.yield();
            }
            screen.pause();
        }
        loads.get(0).join();
        // Once the lock is released, the load finishes while the screen is paused, and idling
        // delivers its result then.
        shadowOf(Looper.getMainLooper()).idle();

        // From here tasks run inline, so a load started on resume completes within resume.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The row must be shown after resume, whether the late result or a fresh load put it
        // there.
        assertEquals(1, ((PinnedHeaderListView) screen.get().findViewById(R.id.logview_list)).getCount());
    }

    @Test
    public void pruningKeepsTheChosenDaysAndShowsEmptyView() {
        // keep_log_day is stored as a string; "1" keeps one day, so the 50-hour-old row is pruned
        // and the one-hour-old row stays.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("keep_log_day", "1").commit();
        db.insertLog(System.currentTimeMillis() - 50 * HOUR, 60, 300, 4000, 300);
        db.insertLog(System.currentTimeMillis() - HOUR, 59, 300, 4000, 300);
        DetailActivity detail = Screens.open(0);
        assertEquals(1, ((PinnedHeaderListView) detail.findViewById(R.id.logview_list)).getCount());

        db.clearLog();
        shadowOf(detail).clickMenuItem(R.id.menu_logview_refresh);
        shadowOf(Looper.getMainLooper()).idle();
        // After clearLog and a refresh, the list is empty and the list_empty view is shown.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.list_empty).getVisibility());
    }
}
