/*
 * Static helpers shared by the service and the log list. They turn battery health codes and the
 * app's composite status codes into localized text, build a version label, and check whether the
 * logging service is running.
 */
package kr.galsabex.batterylog;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;

public final class Common {
    /**
     * Get battery condition
     *
     * @param context Context
     * @param healthCode Battery condition code
     * @return Battery condition value
     */
    public static String getHealthText(Context context, int healthCode) {
        String text;

        // Any code not listed, including BatteryManager's own unknown health value, falls to the
        // default text.
        switch (healthCode) {
            case BatteryManager.BATTERY_HEALTH_GOOD:
                text = context.getString(R.string.battery_health_good);
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                text = context.getString(R.string.battery_health_dead);
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                text = context.getString(R.string.battery_health_overheat);
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                text = context.getString(R.string.battery_health_over_voltage);
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                text = context.getString(R.string.battery_health_unspecified_failure);
                break;
            case BatteryManager.BATTERY_HEALTH_COLD:
                text = context.getString(R.string.battery_health_cold);
                break;
            default:
                text = context.getString(R.string.battery_health_unknown);
        }

        return text;
    }

    /**
     * Get charging status
     *
     * @param context Context
     * @param statusCode Charging status code
     * @return Charging status value
     */
    public static String getStatusText(Context context, int statusCode) {
        String text;

        // Codes follow BatteryLogService: the hundreds digit is the battery status and the tens
        // digit the plug source (1 AC, 2 USB, 4 wireless). A units digit of 1 marks a change of
        // plug source, so 221 is the first row after plugging into USB and 301 the first after
        // unplugging.
        switch (statusCode) {
            case 211:
                text = context.getString(R.string.plugged_ac);
                break;
            case 221:
                text = context.getString(R.string.plugged_usb);
                break;
            case 241:
                text = context.getString(R.string.plugged_wireless);
                break;
            case 210:
            case 220:
                text = context.getString(R.string.charging);
                break;
            // 400 maps to the same text as 300; the service itself stores not charging on battery
            // as 300.
            case 300:
            case 400:
                text = context.getString(R.string.discharging);
                break;
            case 301:
                text = context.getString(R.string.unplugged);
                break;
            // Not charging and full each accept any plug source, with or without the change flag.
            case 410:
            case 411:
            case 420:
            case 421:
            case 440:
            case 441:
                text = context.getString(R.string.not_charging);
                break;
            case 510:
            case 511:
            case 520:
            case 521:
            case 540:
            case 541:
                text = context.getString(R.string.full_charged);
                break;
            default:
                text = context.getString(R.string.unknown);
        }

        return text;
    }

    /**
     * Get version Information
     *
     * @param context Context
     * @return version Information
     */
    public static String getVersion(Context context) {
        // Stays empty when the package lookup fails, so callers get an empty label rather than an
        // exception.
        String version = "";

        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = "v" + pkgInfo.versionName + " (Build " + pkgInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) { /* Ignore */ }

        return version;
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE as the limit asks for every running service, so none is cut off from
        // the scan.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // The class name is matched as a literal, so renaming or moving the service class
            // means changing this string too.
            if ("kr.galsabex.batterylog.BatteryLogService".equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }
}
