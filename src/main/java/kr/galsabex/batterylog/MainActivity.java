/*
 * Launcher activity: it stores the preference defaults, then inflates the layout that builds the
 * menu fragment. It also adds an options menu whose settings item opens SettingsActivity. Other
 * classes call the static showToast for short messages from a string resource.
 */
package kr.galsabex.batterylog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import kr.galsabex.batterylog.ui.SettingsActivity;

/**
 * Launcher screen holding MenuFragment, and the detail pane beside it where is_dual_pane is set.
 */
public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragments parse keep_log_day and highlight_temperature with no fallback, so the
        // defaults are stored before the layout builds them.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        // setDefaultValues above never overwrites values already stored, so the user's settings
        // survive each launch.
        setContentView(R.layout.activity_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here, and returning true consumes it; every other id
        // goes to super, which also offers it to the fragments' own menu items.
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
