/*
 * Shows the history log in a PinnedHeaderListView backed by LogViewAdapter, which also acts as the
 * scroll listener for the pinned header. An inner AsyncTask loads the rows. In the background it
 * calls clearLog with the keep_log_day setting when that is not zero, then queries the log list.
 * On the UI thread it hands the cursor to the adapter and sets a log-count subtitle. The task runs
 * from onResume while the adapter has no cursor, and from the refresh menu item. onPause dismisses
 * its dialog and cancels it. Result codes: 0 for rows loaded, 1 for an empty table, 2 when the
 * activity is gone.
 */
package kr.galsabex.batterylog.ui;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import kr.galsabex.batterylog.DatabaseHandler;
import kr.galsabex.batterylog.LogViewAdapter;
import kr.galsabex.batterylog.R;
import kr.galsabex.batterylog.widget.PinnedHeaderListView;

public class LogViewFragment extends Fragment {
	/**
	 * Written by the background task, read in onPostExecute and closed in onDestroy.
	 */
	private Cursor mCursor;
	private DatabaseHandler mDB;
	
	private PinnedHeaderListView mListView;
	private LogViewAdapter mAdapter;
	
	private LogViewThread mThread;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_logview, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// mCursor is still null when the fragment is first created; the task supplies the rows
		// later.
		mAdapter = new LogViewAdapter(getActivity(), mCursor);
		
		mListView = (PinnedHeaderListView)getView().findViewById(R.id.logview_list);
		// The empty view is looked up in the activity's views, not the fragment's.
		mListView.setEmptyView(getActivity().findViewById(R.id.list_empty));
		mListView.setPinnedHeaderView(LayoutInflater.from(getActivity())
                .inflate(R.layout.logview_item_header, mListView, false));
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(mAdapter);
        
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Loads only while the list holds no cursor, so returning to the screen keeps the current
		// rows, and a load cut short in onPause runs again. The refresh menu item forces a reload.
		if(mAdapter.getCursor() == null && !isDetached()) {
			mThread = new LogViewThread();
			mThread.execute();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// A cancelled task skips onPostExecute, so its dialog is dismissed here.
		if(mThread != null && mThread.getStatus() == AsyncTask.Status.RUNNING) {
			mThread.mProgress.dismiss();
			mThread.cancel(true);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(mCursor != null) mCursor.close();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.logview, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_logview_refresh:
			// Refresh starts a new load whatever the adapter currently holds.
			mThread = new LogViewThread();
			mThread.execute();
			break;
		}
		
		return false;
	}
	
	private class LogViewThread extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog mProgress;
		
		@Override
		protected void onPreExecute() {
			mProgress = new ProgressDialog(getActivity());
			// A spinner style is used because this task reports no per-row progress.
			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgress.setMessage(getString(R.string.msg_wait_a_moment));
			mProgress.setCancelable(false);
			mProgress.show();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			// The activity is checked again before each step that needs a Context, because the
			// fragment can detach while the query runs.
			if(getActivity() == null) {
				return 2;
			}
			
			mDB = DatabaseHandler.getInstance(getActivity());
			if(mDB.getLogCount() == 0) {
				mCursor = null;
				return 1; // 기록된 로그가 없음
			}
			else if(getActivity() == null) {
				return 2;
			}
			else {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// The setting is stored as a string; the value 0 skips clearLog.
				int keepDay = Integer.parseInt(pref.getString("keep_log_day", null));
				if(keepDay != 0) {
					mDB.clearLog(keepDay);
				}
				
				if(getActivity() == null) {
					return 2;
				}
				else {
					mCursor = mDB.getLogList();
					return 0; // 로그가 존재함
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			switch(result) {
			case 0:
				mAdapter.changeCursor(mCursor);
				mListView.setSelection(0);
				
				if(getActivity() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// The subtitle count comes from a second query that runs after clearLog.
					getActivity().getActionBar().setSubtitle(mDB.getLogCount() + " Logs");
				}
				
				break;
			case 1:
				mAdapter.changeCursor(null);
				break;
			case 2:
				// Code 2 closes any cursor and returns before dismissing the dialog, because no
				// activity is attached.
				if(mCursor != null) {
					mCursor.close();
				}
				return;
			}
			
			// The dialog is dismissed only while the fragment is still attached to an activity.
			if(getActivity() != null) mProgress.dismiss();
		}
	}
}
