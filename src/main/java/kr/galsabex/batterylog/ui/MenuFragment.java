/*
 * Shows the main menu: a list whose entries open the log list, the log graph or the export screen,
 * a button that starts or stops BatteryLogService, and a footer with live battery readings.
 * onActivityCreated wires up the views and the adapter. Taps and restored state go through
 * showDetailFragment, which swaps tagged fragments in the detail pane in dual pane mode and starts
 * DetailActivity otherwise. mPosition records the entry last shown and is shared by the click
 * handler, showDetailFragment and onSaveInstanceState. The battery receiver is registered in
 * onResume and unregistered in onPause, so the footer only updates while the fragment is resumed.
 */
package kr.galsabex.batterylog.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import kr.galsabex.batterylog.BatteryLogService;
import kr.galsabex.batterylog.Common;
import kr.galsabex.batterylog.MainActivity;
import kr.galsabex.batterylog.R;

public class MenuFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView mListView;
	private View mFooterView;
	private Button mBtnService;
	private TextView mTxtLevel, mTxtTemperature, mTxtVoltage, mTxtHealth, mTxtStatus;
	/**
	 * Index of the menu entry last shown. It starts at 0 (the log list), is saved under "position"
	 * and is restored in onActivityCreated.
	 */
	private int mPosition = 0;
	/**
	 * mDualPane comes from a resource boolean, so it follows the device configuration.
	 * mPrefTempFahrenheit is read only in onActivityCreated, so a later change takes effect only
	 * when that runs again.
	 */
	private boolean mDualPane, mPrefTempFahrenheit;
	private SharedPreferences mPrefs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_menu, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			mPosition = savedInstanceState.getInt("position", 0);
		}

		mDualPane = getResources().getBoolean(R.bool.is_dual_pane);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mPrefTempFahrenheit = mPrefs.getBoolean("convert_to_fahrenheit", false);

		// The footer is inflated with no parent, so its text views are looked up on mFooterView
		// rather than on getView().
		mFooterView = getActivity().getLayoutInflater().inflate(R.layout.menu_list_footer, null, false);
		mBtnService = (Button)getView().findViewById(R.id.menu_button_service);
		mListView  = (ListView)getView().findViewById(R.id.menu_list);
		mTxtLevel = (TextView)mFooterView.findViewById(R.id.menu_footer_level);
		mTxtTemperature = (TextView)mFooterView.findViewById(R.id.menu_footer_temperature);
		mTxtVoltage = (TextView)mFooterView.findViewById(R.id.menu_footer_voltage);
		mTxtHealth = (TextView)mFooterView.findViewById(R.id.menu_footer_health);
		mTxtStatus = (TextView)mFooterView.findViewById(R.id.menu_footer_status);

		// The footer is added before setAdapter below, because older ListView versions reject
		// addFooterView once an adapter is set. It only shows the battery, so it can't be chosen.
		mListView.addFooterView(mFooterView, null, false);
		mListView.setFooterDividersEnabled(false);

		mBtnService.setOnClickListener(this);
		mListView.setOnItemClickListener(this);

		int listViewLayout;
		// The alternative item layout is used only in dual pane mode on API 11 or later; every
		// other case gets the plain item layout.
		if (mDualPane && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			listViewLayout = R.layout.menu_list_item_act;
		} else {
			listViewLayout = R.layout.menu_list_item;
		}
		mListView.setAdapter(ArrayAdapter.createFromResource(getActivity(), R.array.menu_list, 
				listViewLayout));

		// In single pane mode, tagged detail fragments left in the manager from a dual pane run
		// are removed, unless they were declared in the layout. Only the tags tab0 and tab1 are
		// checked.
		if (!mDualPane) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			for (int i=0;i<2;i++) {
				Fragment f = fm.findFragmentByTag("tab" + i);
				if (f != null && !f.isInLayout()) ft.remove(f);
			}

			ft.commit();
		}

		// Dual pane always shows a detail. Single pane waits for a tap, as DetailActivity restores
		// itself.
		if (mDualPane) {
			showDetailFragment(mPosition);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Register the BroadcastReceiver for battery changed
		getActivity().registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// The label is refreshed on every resume, because the service may have started or stopped
		// while the fragment was paused.
		setButton();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregister the BroadcastReceiver
		getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("position", mPosition);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_button_service:
			if (!Common.isServiceRunning(getActivity())) {
				// Start the Service
				getActivity().startService(new Intent(getActivity(), BatteryLogService.class));
				MainActivity.showToast(getActivity(), R.string.msg_service_start);
			} else {
				// Stop the Service
				getActivity().stopService(new Intent(getActivity(), BatteryLogService.class));
				MainActivity.showToast(getActivity(), R.string.msg_service_stop);
			}
			// The label is recomputed from isServiceRunning just after the start or stop request.
			setButton();

			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Position -1 is ignored, so nothing is opened.
		if (position != -1) {
			// Entry 3 opens the system power usage screen instead of a detail. The check is put
			// back on mPosition, which stays unchanged, so the highlight remains on the detail
			// still shown.
			if (position == 3) {
				// Android Battery Manager
				mListView.setItemChecked(mPosition, true);
				Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
				startActivity(intent);
			} else {
				showDetailFragment(position);
			}
		}
	}

	private void showDetailFragment(int position) {
		Class<? extends Fragment> fragmentClass = null;
		String title = "";

		// Positions 0 to 2 map to a fragment class and a title. Any other position leaves
		// fragmentClass null and title empty.
		switch (position) {
		// Battery Log list
		case 0:
			fragmentClass = LogViewFragment.class;
			title = getString(R.string.log_info_list);
			break;
		// Battery Log graph
		case 1:
			fragmentClass = GraphViewFragment.class;
			title = getString(R.string.log_info_graph);
			break;
		// Export to File
		case 2:
			fragmentClass = ExportToFileFragment.class;
			title = getString(R.string.export_to_file);
			break;
		default:
			break;
		}

		if (mDualPane) {
			// Display the fragment
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// f is the fragment shown for the previous position; f2 is one already created for the
			// requested position, if any.
			Fragment f = fm.findFragmentByTag("tab" + mPosition);
			Fragment f2 = fm.findFragmentByTag("tab" + position);

			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			// The first visit to a position detaches the old fragment and adds a new instance
			// tagged "tab" + position. A revisit detaches the old fragment and reattaches the
			// existing one, keeping its state. For example, going from 0 to 1 for the first time
			// detaches tab0 and adds a GraphViewFragment as tab1; going back to 0 detaches tab1
			// and reattaches tab0. Asking for the position already shown changes nothing.
			if (f2 == null) {
				if (f != null) ft.detach(f);
				try {
					ft.replace(R.id.fragment_detail, fragmentClass.newInstance(), "tab" + position);
				} catch (Exception e) {}
			} else if (mPosition != position) {
				ft.detach(f);
				ft.attach(f2);
			}
			ft.commit();
		} else {
			// Start the Activity
			Intent intent = new Intent();
			// DetailActivity gets the fragment class, title and position as extras, and builds the
			// detail from them.
			intent.putExtra("class", fragmentClass);
			intent.putExtra("title", title);
			intent.putExtra("position", position);
			intent.setClass(getActivity(), DetailActivity.class);
			
			startActivity(intent);
			getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		
		// Both branches mark and record the position, so the list highlight and the saved state
		// stay in step.
		mListView.setItemChecked(position, true);
		mPosition = position;
	}

	/**
	 * Set labels for stop and start button
	 */
	private void setButton() {
		if (Common.isServiceRunning(getActivity())) {
			// Display stop button when Service is running
			mBtnService.setText(R.string.service_stop);
		} else {
			// Display start button when Service is not running
			mBtnService.setText(R.string.service_start);
		}
	}

	/**
	 * Battery state receiver
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// If the intent has no scale, 100 is assumed, so the level is then read as a
			// percentage already.
			final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// Integer percentage: level 45 with scale 50 gives 45 * 100 / 50 = 90.
			final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale;
			// The extra is in tenths of a degree Celsius: 315 becomes 31.5.
			double temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0;
			int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
			int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
			int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			// Packs status, plug type and a trailing 1 into one code. For example, charging (2) on
			// AC (1) gives 2*100 + 1*10 + 1 = 211, and discharging (3) unplugged (0) gives 301.
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0) * 100 + chargePlug * 10 + 1;

			// Status code 301 is shown as 300
			if (status == 301) --status;
			
			mTxtLevel.setText(level + " %");
			// Fahrenheit is 1.8 * C + 32, so 31.5 is shown as "88.7 ℉".
			mTxtTemperature.setText(String.format("%.1f%s", mPrefTempFahrenheit ? (1.8 * temperature + 32) : temperature, 
					mPrefTempFahrenheit ? " ℉" : " ℃"));
			mTxtVoltage.setText(voltage + " ㎷");
			mTxtHealth.setText(Common.getHealthText(getActivity(), health));
			mTxtStatus.setText(Common.getStatusText(getActivity(), status));
		}
	};

}
