/*
 * Shows the app's settings screen, built from R.xml.settings. onCreate binds each preference and
 * fills in the list summaries. Clicks go to onPreferenceClick and stored value changes go to
 * onSharedPreferenceChanged, whose listener is registered only between onResume and onPause. Some
 * clicks restart a running BatteryLogService, clear the log database, or turn the charge log on
 * alongside charging notifications; others open a browser, a mail client or a license dialog.
 */
package kr.galsabex.batterylog.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import kr.galsabex.batterylog.BatteryLogService;
import kr.galsabex.batterylog.Common;
import kr.galsabex.batterylog.DatabaseHandler;
import kr.galsabex.batterylog.R;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, 
		Preference.OnPreferenceClickListener {
	private DatabaseHandler mDB;
	private SharedPreferences mPrefs;
	private CheckBoxPreference mPrefFahrenheit, mPrefChargeLog, mPrefNotifyCharge, mPrefShowIcon;
	private Preference mPrefClearLog, mPrefHomepage, mPrefEMail, mPrefOpensource;
	private ListPreference mPrefPeriod, mPrefHighlight;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		mDB = DatabaseHandler.getInstance(this);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mPrefFahrenheit = (CheckBoxPreference)findPreference("convert_to_fahrenheit");
		mPrefShowIcon = (CheckBoxPreference)findPreference("show_icon");
		mPrefNotifyCharge = (CheckBoxPreference)findPreference("notify_battery_level_charging");
		mPrefChargeLog = (CheckBoxPreference)findPreference("record_charge_log");
		mPrefClearLog = findPreference("clear_all_logs");
		mPrefHomepage = findPreference("homepage");
		mPrefEMail = findPreference("email");
		mPrefOpensource = findPreference("open_source_license");
		mPrefPeriod = (ListPreference)findPreference("keep_log_day");
		mPrefHighlight = (ListPreference)findPreference("highlight_temperature");

		mPrefFahrenheit.setOnPreferenceClickListener(this);
		mPrefShowIcon.setOnPreferenceClickListener(this);
		mPrefNotifyCharge.setOnPreferenceClickListener(this);
		mPrefClearLog.setOnPreferenceClickListener(this);
		mPrefHomepage.setOnPreferenceClickListener(this);
		mPrefEMail.setOnPreferenceClickListener(this);
		mPrefOpensource.setOnPreferenceClickListener(this);

		// If there are no logs, disable the preference
		if (mDB.getLogCount() == 0) mPrefClearLog.setEnabled(false);

		// Show summary of logs period and highlight temperature
		onSharedPreferenceChanged(mPrefs, "keep_log_day");
		onSharedPreferenceChanged(mPrefs, "highlight_temperature");

		// Show summary of Battery Log version
		findPreference("version").setSummary(Common.getVersion(this));
		// The version entry only displays its summary and can't be chosen.
		findPreference("version").setSelectable(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The Fahrenheit and icon options cause a stop and then a start of the service, but only
		// if it is already running, so the new value is used without starting logging that was
		// off.
		if ((preference.getKey().equals("convert_to_fahrenheit") 
				|| preference.getKey().equals("show_icon")) 
				&& Common.isServiceRunning(this)) {
			// If Service is running, restart Service
			stopService(new Intent(this, BatteryLogService.class));
			startService(new Intent(this, BatteryLogService.class));
		} else if (preference.getKey().equals("clear_all_logs") && mDB.getLogCount() != 0) {
			// Delete battery logs
			mDB.clearLog();
			mPrefClearLog.setEnabled(false);
			Toast.makeText(this, R.string.msg_log_clear, Toast.LENGTH_SHORT).show();
		} else if (preference.getKey().equals("notify_battery_level_charging") && mPrefNotifyCharge.isChecked() 
				&& !mPrefChargeLog.isChecked()) {
			// Check record charge log
			mPrefChargeLog.setChecked(true);

			Toast.makeText(this, R.string.msg_need_record_charge_log, Toast.LENGTH_LONG).show();
		} else if (preference.getKey().equals("homepage")) {
			// Open the homepage
			final Uri uri = Uri.parse("http://homepage.example/?mid=batterylog");
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else if (preference.getKey().equals("email")) {
			// Start a E-mail client
			final Uri uri = Uri.parse("mailto:" + getString(R.string.pref_email_summary));
			final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			startActivity(intent);
		} else if (preference.getKey().equals("open_source_license")) {
			// Display Open Source License
			new AlertDialog.Builder(this)
					.setTitle(R.string.pref_open_source_license)
					.setMessage(R.string.txt_open_source_license_summary)
					.setNeutralButton(R.string.close, null).show();
		}

		// Every branch returns false, leaving the click to the preference's default handling.
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("keep_log_day")) {
			// Set summary of the number of days of log retention
			final String value = sharedPreferences.getString(key, null);
			final String[] values = getResources().getStringArray(R.array.keep_log_day_value);
			final String[] summary = getResources().getStringArray(R.array.keep_log_day);
			mPrefPeriod.setSummary(getSummaryFromValue(value, values, summary) +
					getString(R.string.pref_keep_log_day_summary));
		} else if (key.equals("highlight_temperature")) {
			// Set highlight temperature summary
			final String value = sharedPreferences.getString(key, null);
			final String[] values = getResources().getStringArray(R.array.highlight_temperature_value);
			final String[] summary = getResources().getStringArray(R.array.highlight_temperature);
			mPrefHighlight.setSummary(getSummaryFromValue(value, values, summary) +
					getString(R.string.pref_highlight_temperature_summary));
		}
	}

	/**
	 * Any options item, including the action bar Up button, behaves like Back.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		onBackPressed();
		return true;
    }

	@Override
	public void onBackPressed() {
    	super.onBackPressed();
    	// Uses the same fade as the one MenuFragment uses when it opens DetailActivity.
    	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * values and summary are parallel arrays, with summary's length bounding the loop. If value
	 * equals values[2], the result is "【" + summary[2] + "】\n"; if nothing matches, it is "".
	 */
	private String getSummaryFromValue(String value, String[] values, String[] summary) {
		int size = summary.length;

		for (int i=0;i<size;i++) {
			if (values[i].equals(value)) return "【" + summary[i] + "】\n";
		}
		return "";
	}

}
