/*
 * Tests the launcher screen through its views: the menu list, the battery footer that a changed
 * broadcast fills in, the start and stop button, and where each menu item opens its screen.
 * Without a qualifier the layout is single-pane and items start DetailActivity. With "large", the
 * chosen fragment replaces R.id.fragment_detail beside the list. tap() sends a real down and up at
 * a row's centre, going through the list's own touch handling instead of performItemClick, and
 * detail() runs pending transactions before looking up the fragment.
 */
package kr.galsabex.batterylog;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import kr.galsabex.batterylog.ui.DetailActivity;
import kr.galsabex.batterylog.ui.ExportToFileFragment;
import kr.galsabex.batterylog.ui.GraphViewFragment;
import kr.galsabex.batterylog.ui.LogViewFragment;
import kr.galsabex.batterylog.ui.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void closeDatabase() {
        DatabaseHandler.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsWithMenuAndBatteryFooter() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.menu_list);
        activity.sendBroadcast(Battery.changed(85, 315, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        // The footer is updated by a receiver run on the main looper, so the looper is idled
        // before the footer is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Footer rows are counted by getCount, so they are subtracted to count only the menu
        // items.
        assertEquals(4, list.getCount() - list.getFooterViewsCount());
        assertEquals("Battery usage", list.getItemAtPosition(3).toString());
        // A level of 85 at scale 100 shows as "85 %", the 315 tenths as "31.5 ℃", and the voltage
        // in millivolts.
        assertEquals("85 %", text(activity, R.id.menu_footer_level));
        assertEquals("31.5 ℃", text(activity, R.id.menu_footer_temperature));
        assertEquals("4100 ㎷", text(activity, R.id.menu_footer_voltage));
        assertEquals("Good", text(activity, R.id.menu_footer_health));
        assertEquals("Discharging", text(activity, R.id.menu_footer_status));
    }

    @Test
    public void footerFollowsUnitAndPlugSource() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("convert_to_fahrenheit", true).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.sendBroadcast(Battery.changed(40, 315, BatteryManager.BATTERY_STATUS_CHARGING,
                BatteryManager.BATTERY_PLUGGED_USB));
        shadowOf(Looper.getMainLooper()).idle();

        // Fahrenheit from tenths of Celsius: 31.5 × 9 / 5 + 32 = 56.7 + 32 = 88.7.
        assertEquals("88.7 ℉", text(activity, R.id.menu_footer_temperature));
        // While charging, the status names the plug source, here USB.
        assertEquals("Plugged in (USB)", text(activity, R.id.menu_footer_status));
    }

    @Test
    public void serviceButtonStartsAndStopsTheService() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Button button = (Button) activity.findViewById(R.id.menu_button_service);
        // With no running services reported, the button offers to start.
        assertEquals("Start logging", button.getText().toString());

        button.performClick();
        assertEquals(BatteryLogService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals("Battery logging started", ShadowToast.getTextOfLatestToast());

        // The shadow ActivityManager now reports the service as running, so the next click stops
        // it instead of starting it again.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new android.content.ComponentName(activity, BatteryLogService.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        button.performClick();
        assertEquals(BatteryLogService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals("Battery logging stopped", ShadowToast.getTextOfLatestToast());
        assertEquals("Stop logging", button.getText().toString());
    }

    @Test
    public void menuItemOpensItsScreenInDetailActivity() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.menu_list);
        // Position 2 is the export screen; on a normal-size screen the click starts an activity
        // instead of replacing a fragment.
        list.performItemClick(null, 2, 2);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Building DetailActivity from that same intent checks the title and class extras the menu
        // put into it.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        assertEquals("Export to file", detail.getTitle().toString());
        assertTrue(detail.getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof ExportToFileFragment);
    }

    @Test
    @Config(qualifiers = "large")
    public void dualPaneShowsTheChosenScreenBesideTheMenu() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.menu_list);
        // On a large screen, item 0's LogViewFragment is shown and checked from the start.
        assertTrue(detail(activity) instanceof LogViewFragment);
        assertEquals(0, list.getCheckedItemPosition());

        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail(activity) instanceof GraphViewFragment);
        assertEquals(1, list.getCheckedItemPosition());
        // The choice stays inside this activity, and nothing is started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "large")
    public void tappingTheBatteryFooterKeepsTheChosenScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.menu_list);
        tap(list, 1);
        // The last position is the footer row; tapping it must change neither the checked item nor
        // the visible screen.
        tap(list, list.getCount() - 1);
        assertTrue(detail(activity) instanceof GraphViewFragment && detail(activity).isVisible());
        assertEquals(1, list.getCheckedItemPosition());

        tap(list, 0);
        assertTrue(detail(activity) instanceof LogViewFragment && detail(activity).isVisible());
    }

    private static void tap(ListView list, int position) {
        // Child indexes count from the first visible row, so the target row must be on screen or
        // getChildAt returns null.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The list performs the click from callbacks it posts during the gesture, so the looper
        // runs for a second to let them fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Fragment detail(MainActivity activity) {
        // Fragment commits are asynchronous; executing the pending ones makes the lookup see the
        // latest replace.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_detail);
    }

    @Test
    public void recreatedMenuOpensNoScreenUnasked() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ListView) controller.get().findViewById(R.id.menu_list)).performItemClick(null, 1, 1);
        // getNextStartedActivity consumes the intent, so the later null only concerns starts after
        // recreation.
        assertEquals(DetailActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        // Back from the detail screen to a menu that was recreated meanwhile
        controller.recreate();
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void fourthItemOpensSystemBatteryUsage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((ListView) activity.findViewById(R.id.menu_list)).performItemClick(null, 3, 3);

        // Position 3 opens the system battery usage screen through its action, not through a
        // component of this app.
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void optionsMenuOpensSettings() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // clickMenuItem goes through onOptionsItemSelected, which handles R.id.menu_settings
        // itself.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);

        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
