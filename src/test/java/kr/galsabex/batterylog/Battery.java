/*
 * Builds the battery broadcast the tests send; the scale is fixed at 100, so the level reads as a
 * percent.
 */
package kr.galsabex.batterylog;

import android.content.Intent;
import android.os.BatteryManager;

/** The ACTION_BATTERY_CHANGED broadcast a device sends. */
public final class Battery {
    /**
     * Temperature is in tenths of a degree: 315 appears as 31.5 ℃ in the tests, and the fixed
     * voltage and good health appear in their expected strings.
     */
    public static Intent changed(int level, int temperature, int status, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }
}
