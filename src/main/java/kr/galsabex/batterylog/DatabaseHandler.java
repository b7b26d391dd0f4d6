package kr.galsabex.batterylog;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Class for database handling
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Database version
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Database file name
     */
    private static final String DATABASE_NAME = "BatteryLog.db";

    /**
     * Singleton. The read and write handles are opened once, on the first getInstance, and shared
     * by all callers.
     */
    private static DatabaseHandler  mDBHandler;

    private static SQLiteDatabase   mDBRead;

    private static SQLiteDatabase   mDBWrite;

    private DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseHandler getInstance(Context context) {
        if (mDBHandler == null) {
            mDBHandler = new DatabaseHandler(context);
            mDBRead = mDBHandler.getReadableDatabase();
            mDBWrite = mDBHandler.getWritableDatabase();
        }

        return mDBHandler;
    }

    /**
     * Clears the singleton so the next getInstance builds a new helper.
     */
    @Override
    public synchronized void close() {
        if (mDBHandler != null) {
            super.close();
            mDBHandler = null;
        }
    }

    /**
     * Get number of logs
     *
     * @return logs count
     */
    public int getLogCount() {
        Cursor cursor = mDBRead.rawQuery("SELECT COUNT(*) FROM history", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();

        return count;
    }

    /**
     * Get latest log from database
     *
     * @return Cursor
     */
    public Cursor getLastLog() {
        String selectQuery = "SELECT * FROM history ORDER BY _id DESC LIMIT 1";
        Cursor cursor = mDBRead.rawQuery(selectQuery, null);

        // Returns null on an empty table, so callers check getLogCount first or test for null.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
        } else {
            cursor = null;
        }

        return cursor;
    }

    /**
     * Get all logs
     *
     * @return Cursor
     */
    public Cursor getLogList() {
        String selectQuery = "SELECT * FROM history ORDER BY _id DESC";
        Cursor cursor = mDBRead.rawQuery(selectQuery, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
        } else {
            cursor = null;
        }

        return cursor;
    }

    /**
     * Write a log
     *
     * @param time Time
     * @param level Level
     * @param temperature Temperature
     * @param voltage Voltage
     * @param status Status
     */
    public void insertLog(long time, int level, int temperature, int voltage, int status) {
        // All values are numeric, so they are concatenated without quoting.
        String insertQuery = "INSERT INTO history " +
                "(time,level,temperature,voltage,status) VALUES (" +
                time + "," + level + "," + temperature + "," + voltage + "," + status + ")";
        mDBWrite.execSQL("BEGIN TRANSACTION");
        mDBWrite.execSQL(insertQuery);
        mDBWrite.execSQL("COMMIT");
    }

    /**
     * Clears all logs
     */
    public void clearLog() {
        mDBWrite.execSQL("DELETE FROM history");
    }

    public void clearLog(int keepDay) {
        // SQLite evaluates the subtraction. The long factor avoids int overflow: 25 days is
        // 2,160,000,000 ms, above Integer.MAX_VALUE. With keepDay 7, rows older than 604,800,000
        // ms are removed.
        String deleteQuery = "DELETE FROM history WHERE time < " +
                System.currentTimeMillis() + "-" + (keepDay * 86400000L);

        mDBWrite.execSQL(deleteQuery);
    }

    public Cursor rawQuery(String query) {
        return mDBRead.rawQuery(query, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters: callers read SELECT * rows by index, with time at 1, level 2,
        // temperature 3, voltage 4 and status 5.
        String CREATE_HISTORY_TABLE = "CREATE TABLE history (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "time INTEGER NOT NULL," +
                "level INTEGER NOT NULL," +
                "temperature INTEGER NOT NULL," +
                "voltage INTEGER NOT NULL," +
                "status INTEGER NOT NULL)";
        db.execSQL(CREATE_HISTORY_TABLE);
    }

    /**
     * Any version change discards all stored history.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS history");

        // Create tables again
        onCreate(db);
    }
}
