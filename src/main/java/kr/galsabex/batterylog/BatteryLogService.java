/*
 * Runs as a started service that listens for battery broadcasts, turns each one into a reading,
 * and stores it in the history table when it differs enough from the last stored row. It can also
 * keep an ongoing status notification. onCreate registers the inner receiver and prepares the
 * preferences, the notification manager and the tap intent used later. onDestroy unregisters the
 * receiver and removes the notification. On every broadcast the receiver rereads the preferences
 * into the service's fields, and showNotify builds its text from the values the latest broadcast
 * left in the receiver.
 */
package kr.galsabex.batterylog;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.Locale;

public class BatteryLogService extends Service {
    /**
     * Created on first use in showNotify and then reused, so settings from earlier calls, such as
     * the ticker, carry over to later notifications.
     */
    private NotificationCompat.Builder  mBuilder;
    private NotificationManager         mManager;
    private PendingIntent               mPIntent;

    private BatteryReceiver             mReceiver;
    private SharedPreferences           mPrefs;
    /**
     * Copies of preferences, refreshed by the receiver at the start of every broadcast and read by
     * showNotify and getTemperature.
     */
    private boolean                     mPrefShowIcon;
    private boolean                     mPrefNotify;
    private boolean                     mPrefNotifyCharge;
    private boolean                     mPrefChargeLog;
    private boolean                     mPrefTempFahrenheit;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service runs only when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mReceiver = new BatteryReceiver();
        // Battery-changed is a sticky broadcast, so registering delivers the current battery state
        // right away as well as later changes.
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mPIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        // The drawable id doubles as the notification id that showNotify posts under.
        mManager.cancel(R.drawable.ic_launcher);
    }

    public void showNotify(String tickerText) {
        if (mBuilder == null) {
            mBuilder = new NotificationCompat.Builder(this);
        }

        // Temperature arrives in tenths of a degree, so 250 prints as 25.0; in Fahrenheit mode
        // getTemperature has already converted it.
        String msgText = Common.getHealthText(this, mReceiver.mHealth) + " / " +
                (mReceiver.getTemperature() / 10.0) + (mPrefTempFahrenheit ? "℉" : "℃") + " / " +
                mReceiver.getVoltage() + "㎷";

        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setContentText(msgText);
        // Level icons are consecutive drawables starting at stat_level_000
        mBuilder.setSmallIcon(R.drawable.stat_level_000 + mReceiver.getLevel());
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setContentIntent(mPIntent);
        mBuilder.setOngoing(true);

        // An empty string sets no ticker, leaving whatever ticker the reused builder already
        // holds.
        if (!"".equals(tickerText)) {
            mBuilder.setTicker(tickerText);
        }

        mManager.notify(R.drawable.ic_launcher, mBuilder.build());

        // With the icon preference off, the notification posted just above is cancelled straight
        // away.
        if (!mPrefShowIcon) {
            mManager.cancel(R.drawable.ic_launcher);
        }
    }

    private class BatteryReceiver extends BroadcastReceiver {
        private DatabaseHandler mDB;

        /**
         * Latest reading from the most recent broadcast; showNotify reads mHealth directly and the
         * rest through the getters.
         */
        private int     mScale, mLevel, mTemperature, mVoltage, mStatusCode, mHealth;
        private long    mTime;

        private int     mCount;

        @Override
        public void onReceive(Context context, Intent intent) {
            mDB = DatabaseHandler.getInstance(context);

            mPrefShowIcon = mPrefs.getBoolean("show_icon", false);
            mPrefNotify = mPrefs.getBoolean("notify_battery_level", false);
            mPrefNotifyCharge = mPrefs.getBoolean("notify_battery_level_charging", false);
            mPrefChargeLog = mPrefs.getBoolean("record_charge_log", false);
            mPrefTempFahrenheit = mPrefs.getBoolean("convert_to_fahrenheit", false);

            // Zeros stand for "no previous row". lastTime == 0 suppresses the level notification
            // below.
            long lastTime = 0;
            int  lastLevel = 0, lastStatusCode = 0;
            String tickerText = "";

            // Columns 1, 2 and 5 of the history table are time, level and status.
            if (mDB.getLogCount() > 0) {
                Cursor c = mDB.getLastLog();
                lastTime = c.getLong(1);
                lastLevel = c.getInt(2);
                lastStatusCode = c.getInt(5);
                c.close();
            }

            // 0 means running on battery; any other value is the plug source.
            int source = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

            mTime = System.currentTimeMillis();
            mScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Normalized to a percentage with integer division, e.g. a raw 150 on scale 200 gives
            // 75.
            mLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / mScale;
            mTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            mVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            // Status goes in the hundreds digit and plug source in the tens, e.g. charging (2) on
            // USB (2) gives 220 and discharging on battery gives 300.
            mStatusCode = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) * 100 +
                    source * 10;
            mHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);

            // Not charging while on battery (status 4, source 0) is stored as plain discharging.
            if (mStatusCode == 400)
                mStatusCode = 300;

            // Units digit 1 marks a change of plug source since the last stored row, e.g. 300
            // after 220 becomes 301. lastStatusCode % 100 / 10 recovers the stored source, e.g. 221
            // gives 2. The first broadcast after creation is never marked.
            if (mCount > 0 && source != (lastStatusCode % 100 / 10)) {
                mStatusCode++;
            }

            // A row is written when the level moves or the status differs by more than the change
            // flag, so 301 following a stored 300 writes nothing.
            if (mLevel != lastLevel || Math.abs(mStatusCode - lastStatusCode) > 1) {
                // With the charge log off, steady charging rows 210 and 220 are skipped, while
                // flagged plug-in rows such as 221 are still stored.
                if (mPrefChargeLog || (!mPrefChargeLog &&
                        mStatusCode != 210 && mStatusCode != 220))
                    mDB.insertLog(mTime, mLevel, mTemperature, mVoltage, mStatusCode);
            }

            // Needs a previous row to measure from. While plugged in it also needs charge
            // notifications enabled. The time shown is measured from the last stored row.
            if (mPrefNotify && (source == 0 || mPrefNotifyCharge) && lastTime != 0 && mLevel != lastLevel) {
                tickerText = getString(R.string.notify_level_changed) + ": " + mLevel + "%, " +
                        getString(R.string.notify_usage_time) + ": " +
                        getTimeDiff(mTime, lastTime);
            }

            // The notification is refreshed on every broadcast while the icon is shown; otherwise
            // it is refreshed only when there is a ticker.
            if (mPrefShowIcon || !"".equals(tickerText))
                showNotify(tickerText);

            mCount++;
        }

        public int getLevel() {
            return mLevel;
        }

        public int getTemperature() {
            // Converts tenths of a degree Celsius to tenths Fahrenheit, hence 320 rather than 32:
            // 250 becomes 770, shown as 77.0.
            return mPrefTempFahrenheit ?
                    (int) (mTemperature * 1.8 + 320.0) :
                    mTemperature;
        }

        public int getVoltage() {
            return mVoltage;
        }

        private String getTimeDiff(long time1, long time2) {
            // Absolute difference in whole seconds, so the argument order does not matter.
            int diff = (int) Math.abs((time2 - time1) / 1000L);
            int[] time = new int[3];

            String result;

            // 3725 seconds gives 1, 2, 5 and "1′ 02′ 05″"; 125 seconds takes the else branch and
            // gives "2′ 05″".
            if (diff >= 3600) {
                time[0] = diff / 3600;
                time[1] = (diff - (time[0] * 3600)) / 60;
                time[2] = diff % 60;

                result = String.format(Locale.getDefault(), "%d′ %02d′ %02d″",
                        time[0], time[1], time[2]);
            } else {
                time[1] = diff / 60;
                time[2] = diff % 60;

                result = String.format(Locale.getDefault(), "%d′ %02d″",
                        time[1], time[2]);
            }

            return result;
        }
    }
}
