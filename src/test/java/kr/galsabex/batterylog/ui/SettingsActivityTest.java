/*
 * Robolectric tests of the settings screen, reached each time through the main screen's options
 * menu. Preferences are found by key and tapped through the screen's root adapter so their click
 * handlers run as on a device. The tests then check summaries, stored logs, toasts, enabled states
 * and the intents or service restarts that result. The database handler seeds and counts logs and
 * is closed after every test.
 */
package kr.galsabex.batterylog.ui;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import kr.galsabex.batterylog.BatteryLogService;
import kr.galsabex.batterylog.DatabaseHandler;
import kr.galsabex.batterylog.MainActivity;
import kr.galsabex.batterylog.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Used to seed and count log rows directly, so a test sees what the screen's actions did to
     * the stored data.
     */
    private final DatabaseHandler db = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void closeDatabase() {
        db.close();
    }

    /** Opens the settings from the main screen's options menu. */
    private static SettingsActivity open() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // setup takes the activity through create, start and resume, so the preference screen
        // exists before any lookup.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @SuppressWarnings("deprecation")
    private static Preference click(SettingsActivity settings, String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        // The root adapter also lists preferences from inside categories, so i is the position a
        // real tap would pass to onItemClick; a key that is not found fails the test with the key
        // as its message.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            Object item = screen.getRootAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                screen.onItemClick(null, null, i, 0);
                return (Preference) item;
            }
        }
        throw new AssertionError(key);
    }

    @SuppressWarnings("deprecation")
    @Test
    public void showsChoicesAndClearsLogs() {
        // One stored log gives clearing a row to delete and starts the clear item enabled; the
        // next test shows it disabled on an empty table.
        db.insertLog(1, 50, 300, 4000, 300);
        SettingsActivity settings = open();
        ListPreference keep = (ListPreference) settings.findPreference("keep_log_day");

        // The summary shows the chosen entry's label in brackets above a fixed description.
        assertEquals("【1 month】\nOlder logs are deleted when the list opens", keep.getSummary().toString());
        assertEquals("【45 ℃ (113 ℉)】\nTemperatures at or above this are highlighted in the list",
                settings.findPreference("highlight_temperature").getSummary().toString());
        // Setting 7 through setValue must refresh the summary to 1 week without a tap.
        keep.setValue("7");
        assertEquals("【1 week】\nOlder logs are deleted when the list opens", keep.getSummary().toString());
        assertEquals("v1.0 (Build 1)", settings.findPreference("version").getSummary().toString());

        // One tap empties the table at once, then disables the item since nothing is left to
        // clear.
        Preference clear = click(settings, "clear_all_logs");
        assertEquals(0, db.getLogCount());
        assertEquals("All logs have been cleared", ShadowToast.getTextOfLatestToast());
        assertFalse(clear.isEnabled());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void chargeNoticesNeedChargeLogging() {
        SettingsActivity settings = open();
        assertFalse(settings.findPreference("clear_all_logs").isEnabled());
        // Switching on level notices and then their charging variant must force charge logging on
        // and explain why in a toast.
        click(settings, "notify_battery_level");
        click(settings, "notify_battery_level_charging");

        assertTrue(((CheckBoxPreference) settings.findPreference("record_charge_log")).isChecked());
        assertEquals("Charge logging is turned on, as charging notifications need it", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unitOrIconChangeRestartsARunningService() {
        SettingsActivity settings = open();
        click(settings, "convert_to_fahrenheit");
        // With no service reported running, a unit change stops nothing.
        assertNull(shadowOf(settings).getNextStoppedService());

        // Reporting the logging service as running makes the icon tap stop it and start it again.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(settings, BatteryLogService.class);
        shadowOf((ActivityManager) settings.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        click(settings, "show_icon");
        assertEquals(BatteryLogService.class.getName(), shadowOf(settings).getNextStoppedService().getComponent().getClassName());
        assertEquals(BatteryLogService.class.getName(), shadowOf(settings).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aboutItemsOpenBrowserMailAndLicences() {
        SettingsActivity settings = open();
        // The about items fire plain VIEW and SENDTO intents rather than choosers; the licence
        // item opens a dialog whose text names AChartEngine.
        click(settings, "homepage");
        Intent browse = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://homepage.example/?mid=batterylog", browse.getDataString());

        click(settings, "email");
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:batterylog@homepage.example", mail.getDataString());

        click(settings, "open_source_license");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("AChartEngine"));
    }
}
