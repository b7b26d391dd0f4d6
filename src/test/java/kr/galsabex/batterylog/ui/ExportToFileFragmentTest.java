/*
 * Tests the export screen end to end. save() picks a file type, a save path and a sort order by
 * spinner index, presses the save menu item, and idles so the export and its toast finish. The
 * first test checks the CSV and SQLite copies that are written, and the second checks each toast
 * shown when nothing is saved.
 */
package kr.galsabex.batterylog.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import kr.galsabex.batterylog.DatabaseHandler;
import kr.galsabex.batterylog.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportToFileFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final DatabaseHandler db = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void closeDatabase() {
        db.close();
    }

    private static void save(DetailActivity detail, int fileType, int savePath, int sortType) {
        ((Spinner) detail.findViewById(R.id.export_file_type_value)).setSelection(fileType);
        ((Spinner) detail.findViewById(R.id.export_save_path_value)).setSelection(savePath);
        ((Spinner) detail.findViewById(R.id.export_sort_type_value)).setSelection(sortType);
        shadowOf(detail).clickMenuItem(R.id.menu_export_save);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savesTheLogAsCsvOrSqlite() throws Exception {
        // Parsed in the default time zone and locale, so the exported local datetime text matches
        // the parsed string whatever zone the test runs in.
        long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse("2026-01-02 03:04:05").getTime();
        db.insertLog(time, 80, 312, 4100, 300);
        db.insertLog(time + 60000, 79, 315, 4090, 221);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 2 is the menu position of the export screen, as in MainActivityTest.
        DetailActivity detail = Screens.open(2);

        // Indices 0, 0, 0: CSV into the external storage root, oldest row first.
        save(detail, 0, 0, 0);
        assertEquals("Export complete", ShadowToast.getTextOfLatestToast());
        // Traced from the inserts: 312 becomes 31.2, status 300 "Discharging" and 221 "Plugged in
        // (USB)", and the second row is one minute later.
        assertEquals(Arrays.asList("datetime,level,temperature,voltage,status",
                        "2026-01-02 03:04:05,80,31.2,4100,\"Discharging\"",
                        "2026-01-02 03:05:05,79,31.5,4090,\"Plugged in (USB)\""),
                Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "BatteryLog.csv").toPath(),
                        StandardCharsets.UTF_8));

        // Indices 1, 1, 1: a SQLite file in Downloads, newest first, so the first row read back is
        // the level-79 one.
        save(detail, 1, 1, 1);
        File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BatteryLog.db");
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(exported.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor rows = copy.rawQuery("SELECT datetime, level, temperature, status FROM history", null);
        rows.moveToFirst();
        assertEquals(2, rows.getCount());
        assertEquals("2026-01-02 03:05:05 79 31.5 Plugged in (USB)",
                rows.getString(0) + " " + rows.getInt(1) + " " + rows.getDouble(2) + " " + rows.getString(3));
        rows.close();
        copy.close();

        shadowOf(detail).clickMenuItem(R.id.menu_export_help);
        // The help item shows txt_export_summary in a dialog.
        assertEquals(detail.getString(R.string.txt_export_summary),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void saysWhyNothingWasSaved() throws Exception {
        DetailActivity detail = Screens.open(2);
        save(detail, 0, 0, 0);
        // External storage is not reported as mounted until the test sets it, so nothing is
        // written.
        assertEquals("External storage is not mounted", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        save(detail, 0, 0, 0);
        assertEquals("There are no logs to export", ShadowToast.getTextOfLatestToast());

        db.insertLog(System.currentTimeMillis(), 80, 312, 4100, 300);
        // The new storage directory lies beneath a plain file, so it can't be created and the
        // write fails.
        ShadowEnvironment.setExternalStorageDirectory(folder.newFile().toPath().resolve("sub"));
        save(detail, 0, 0, 0);
        assertEquals("Export failed", ShadowToast.getTextOfLatestToast());
    }
}
