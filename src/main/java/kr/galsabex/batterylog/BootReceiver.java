/*
 * When boot_on_start is set, this optionally clears every stored log and then starts the logging
 * service; with it unset, nothing happens.
 */
package kr.galsabex.batterylog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean prefBootStart = prefs.getBoolean("boot_on_start", false);

        if (prefBootStart) {
            boolean prefClearLog = prefs.getBoolean("clear_logs_on_boot", false);

            // Clearing runs before the service starts, so the service's first broadcast finds no
            // previous row and raises no level notification.
            if (prefClearLog) {
                DatabaseHandler.getInstance(context).clearLog();
            }

            context.startService(new Intent(context, BatteryLogService.class));
        }
    }
}
