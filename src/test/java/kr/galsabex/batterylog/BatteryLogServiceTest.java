/*
 * Drives BatteryLogService with real broadcasts and checks what it writes to the history table and
 * what it posts as a notification. battery() sends a changed intent and idles the main looper, so
 * the service's receiver has run before any assert. set() commits the preferences the service
 * reads. rows() and getLastLog read the database back, and the shared DatabaseHandler is closed
 * after each test.
 */
package kr.galsabex.batterylog;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.BatteryManager.BATTERY_PLUGGED_USB;
import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_NOT_CHARGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatteryLogServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @After
    public void closeDatabase() {
        DatabaseHandler.getInstance(app).close();
    }

    private void set(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    private void battery(int level, int status, int plugged) {
        app.sendBroadcast(Battery.changed(level, 315, status, plugged));
        // Broadcasts are delivered through the main looper, so without idle the assertions would
        // run before the receiver does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** level and status of each history row, oldest first */
    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        // Ordering by _id gives insertion order; each entry reads "level:status", for example
        // "80:300".
        Cursor c = DatabaseHandler.getInstance(app).rawQuery("SELECT level, status FROM history ORDER BY _id");
        while (c.moveToNext()) rows.add(c.getInt(0) + ":" + c.getInt(1));
        c.close();
        return rows;
    }

    @Test
    public void writesARowWhenTheLevelChanges() {
        // Only create() runs, and that is enough for the service to log broadcasts.
        Robolectric.buildService(BatteryLogService.class).create();
        battery(80, BATTERY_STATUS_DISCHARGING, 0);
        battery(80, BATTERY_STATUS_DISCHARGING, 0);
        battery(79, BATTERY_STATUS_DISCHARGING, 0);

        // The repeated 80 adds no row; the drop to 79 does.
        assertEquals(Arrays.asList("80:300", "79:300"), rows());
        Cursor last = DatabaseHandler.getInstance(app).getLastLog();
        // The cursor from getLastLog is read directly, so it is already on its row; columns 3 and
        // 4 hold the fixed 315 temperature and 4100 voltage.
        assertEquals(315, last.getInt(3));
        assertEquals(4100, last.getInt(4));
        last.close();
    }

    @Test
    public void statusCodesMarkPlugChangesAndSkipPlainChargingRows() {
        Robolectric.buildService(BatteryLogService.class).create();
        battery(50, BATTERY_STATUS_DISCHARGING, 0);
        battery(50, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_USB);   // plugged in: 221
        battery(51, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_USB);   // plain charging 220: skipped
        battery(51, BATTERY_STATUS_DISCHARGING, 0);                  // unplugged: 301
        battery(51, BATTERY_STATUS_NOT_CHARGING, 0);                 // stored as 300, only the marker differs
        assertEquals(Arrays.asList("50:300", "50:221", "51:301"), rows());

        set("record_charge_log", true);
        // With record_charge_log on, replugging still writes 221, and a level change while
        // charging is now stored as 220 instead of being skipped.
        battery(51, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_USB);
        battery(52, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_USB);
        assertEquals(Arrays.asList("50:300", "50:221", "51:301", "51:221", "52:220"), rows());
    }

    @Test
    public void showsTheLevelIconWhileRunning() {
        set("show_icon", true);
        ServiceController<BatteryLogService> service = Robolectric.buildService(BatteryLogService.class).create();
        battery(85, BATTERY_STATUS_DISCHARGING, 0);

        // The service posts its notification under the id R.drawable.ic_launcher, which is the id
        // getNotification looks up.
        Notification notification = notifications.getNotification(R.drawable.ic_launcher);
        // The icon follows the level: 85 selects stat_level_085.
        assertEquals(R.drawable.stat_level_085, notification.icon);
        assertEquals("Battery Log", shadowOf(notification).getContentTitle().toString());
        // The text joins health, temperature (315 as 31.5) and voltage with slashes.
        assertEquals("Good / 31.5℃ / 4100㎷", shadowOf(notification).getContentText().toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        service.destroy();
        // Destroying the service removes the notification.
        assertEquals(0, notifications.size());
    }

    @Test
    public void noticesLevelChangesOnBatteryOrWhenAskedWhileCharging() {
        set("show_icon", true);
        set("notify_battery_level", true);
        DatabaseHandler.getInstance(app).insertLog(System.currentTimeMillis(), 60, 315, 4100, 300);
        Robolectric.buildService(BatteryLogService.class).create();
        battery(61, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_USB);
        // While charging, no ticker is set until notify_battery_level_charging is on, as the later
        // steps show.
        assertNull(ticker());

        battery(61, BATTERY_STATUS_DISCHARGING, 0);
        assertTrue(ticker().startsWith("Battery level changed: 61%, Usage time: 0′ 0"));
        set("notify_battery_level_charging", true);
        battery(62, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_USB);
        assertTrue(ticker().startsWith("Battery level changed: 62%"));

        set("show_icon", false);
        battery(63, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_USB);
        // show_icon is read on every broadcast: switching it off after the start makes the next
        // broadcast remove the notification.
        assertEquals(0, notifications.size());
    }

    private String ticker() {
        // Throws NullPointerException if nothing is posted under that id; a notification without a
        // ticker gives null.
        CharSequence ticker = notifications.getNotification(R.drawable.ic_launcher).tickerText;
        return ticker == null ? null : ticker.toString();
    }

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling lets the boot receiver run before the started-service check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsTheServiceAfterClearingLogs() {
        DatabaseHandler.getInstance(app).insertLog(1, 50, 300, 4000, 300);
        boot();
        // Without boot_on_start, the boot broadcast starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        set("boot_on_start", true);
        set("clear_logs_on_boot", true);
        boot();
        assertEquals(BatteryLogService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // clear_logs_on_boot empties the table, including the row inserted at time 1.
        assertEquals(0, DatabaseHandler.getInstance(app).getLogCount());
    }
}
