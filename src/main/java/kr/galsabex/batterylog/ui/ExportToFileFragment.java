/*
 * Shows export options in four spinners and, when the save menu item is chosen, copies every row
 * of the history table to external storage as a CSV file or a new SQLite database. The work runs
 * in an inner AsyncTask. onPreExecute counts the rows on the UI thread and sizes a horizontal
 * progress dialog to that count. doInBackground reads the spinner choices, writes the file and
 * reports each row written, and onPostExecute turns a numeric result code into a toast. onPause
 * dismisses the progress dialog, cancels a running export and closes the help dialog, so none of
 * them outlives the screen.
 */
package kr.galsabex.batterylog.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

import kr.galsabex.batterylog.Common;
import kr.galsabex.batterylog.DatabaseHandler;
import kr.galsabex.batterylog.R;

public class ExportToFileFragment extends Fragment {
	private Spinner spnFileType;
	private Spinner spnSavePath;
	private Spinner spnDateType;
	private Spinner spnSortType;
	
	/**
	 * Holds the most recent help dialog so onPause can dismiss it.
	 */
	private AlertDialog mDialog;
	/**
	 * The latest export task; each save starts a new one, and onPause checks this one.
	 */
	private ExportToFileThread mThread;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_export, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// On Honeycomb (API 11) and later the summary view is hidden; the help menu item opens a
		// dialog with the export summary string instead.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getView().findViewById(R.id.export_summary).setVisibility(View.GONE);
		}
		
		spnFileType = (Spinner)getView().findViewById(R.id.export_file_type_value);
		spnSavePath = (Spinner)getView().findViewById(R.id.export_save_path_value);
		spnDateType = (Spinner)getView().findViewById(R.id.export_date_type_value);
		spnSortType = (Spinner)getView().findViewById(R.id.export_sort_type_value);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// After cancel(true), onPostExecute is not called, so the progress dialog has to be
		// dismissed here or it stays on screen.
		if(mThread != null && mThread.getStatus() == AsyncTask.Status.RUNNING) {
			mThread.mProgress.dismiss();
			mThread.cancel(true);
		}
		if(mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.export, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_export_save:
			showExportThread();
			break;
		case R.id.menu_export_help:
			showExportHelp();
			break;
		}
		
		// Always returns false, so the selection is not reported as consumed even for the two
		// items handled above.
		return false;
	}
	
	private void showExportHelp() {
		mDialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.help)
			.setMessage(R.string.txt_export_summary)
			.setNeutralButton(R.string.close, null)
			.show();
	}
	
	private void showExportThread() {
		mThread = new ExportToFileThread();
		mThread.execute();
	}
	
	private class ExportToFileThread extends AsyncTask<Void, Integer, Integer> {
		private DatabaseHandler mDB;
		private Cursor mCursor;
		private ProgressDialog mProgress;
		private String mSavePath;
		private String mOrderType;
		private int mLogCount;

		@Override
		protected void onPreExecute() {
			mDB		  = DatabaseHandler.getInstance(getActivity());
			mCursor   = mDB.rawQuery("SELECT COUNT(*) FROM history");
				
			mCursor.moveToFirst();
			mLogCount = mCursor.getInt(0);
			mCursor.close();
				
			mProgress = new ProgressDialog(getActivity());
			mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgress.setMessage(getString(R.string.msg_wait_a_moment));
			mProgress.setCancelable(false);
			// The maximum equals the row count, and each row reports i + 1: with 250 rows, the
			// last row sets progress to 250, which is full.
			mProgress.setMax(mLogCount);
			mProgress.setProgress(0);
				
			// With zero rows the dialog is built but not shown; doInBackground then returns 3, and
			// onPostExecute still calls dismiss on it.
			if(mLogCount > 0) {
				mProgress.show();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Spinner position 0 selects the storage root and position 1 selects the public
			// Downloads folder.
			switch(spnSavePath.getSelectedItemPosition()) {
			case 0:
				mSavePath = Environment.getExternalStorageDirectory().getAbsolutePath();
				break;
			case 1:
				mSavePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
				break;
			}
			
			// Position 0 sorts oldest first and position 1 sorts newest first; the word is
			// appended straight into the ORDER BY clause below.
			switch(spnSortType.getSelectedItemPosition()) {
			case 0:
				mOrderType = "ASC";
				break;
			case 1:
				mOrderType = "DESC";
				break;
			}
				
			// Storage is checked before the row count, so a device with an unmounted card and no
			// logs reports code 2, not 3.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				if(mLogCount == 0) {
					return 3; // 기록된 로그가 없음
				}
			}
			else {
				return 2; // 미디어 인식불가
			}
			
			// The cursor starts before the first row, so each moveToNext loop visits every row
			// once; the outer finally closes it for both formats and on error.
			mCursor = mDB.rawQuery("SELECT * FROM history ORDER BY time " + mOrderType);
			try {
				File outputDir = new File(mSavePath);
				if(!outputDir.exists()) {
					// mkdirs also creates missing parents; its result is not checked, and a
					// failure shows up when the file is opened, which returns code 1.
					outputDir.mkdirs();
				}
				
				// The selected spinner text is used as a SimpleDateFormat pattern with the time
				// added, so an item yyyy-MM-dd becomes the pattern yyyy-MM-dd HH:mm:ss.
				String dateType = spnDateType.getSelectedItem().toString() + " HH:mm:ss";
				switch(spnFileType.getSelectedItemPosition()) {
				case 0:
					// The name is fixed, and FileOutputStream truncates, so each CSV export
					// replaces the previous BatteryLog.csv.
					File outputCsv = new File(mSavePath + "/BatteryLog.csv");
					OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(outputCsv), "UTF-8");
					
					try {
						out.write("datetime,level,temperature,voltage,status\r\n");
						for(int i = 0; mCursor.moveToNext(); i++) {
							// Columns are read by position: 1 time in milliseconds, 2 level, 3
							// temperature in tenths, 4 voltage, 5 status code.
							String datetime = new SimpleDateFormat(dateType, Locale.getDefault()).format(mCursor.getLong(1));
							String level 	= mCursor.getString(2);
							// Temperature is stored in tenths of a degree: 315 becomes "31.5".
							String temperature = (mCursor.getInt(3) / 10.0) + "";
							String voltage  = mCursor.getString(4);
							String strStatus  = Common.getStatusText(getActivity(), mCursor.getInt(5));
						
							// Status is the only quoted field; the quotes keep a comma in its
							// localized text inside one CSV column.
							String result = String.format("%s,%s,%s,%s,\"%s\"\r\n",
									datetime, level, temperature, voltage, strStatus);
						
							out.write(result);
						
							publishProgress(i + 1);
						}
					}
					finally {
						// Closing in finally releases the file even when a write throws; the
						// exception still reaches the outer catch and becomes code 1.
						out.close();
					}
					break;
				case 1:
					String dbName = mSavePath + "/" + "BatteryLog.db";
					SQLiteDatabase exportDB = getActivity()
						.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
					
					try {
						// The table is dropped and recreated, so each export replaces earlier
						// contents instead of appending to them.
						exportDB.execSQL("DROP TABLE IF EXISTS history");
						exportDB.execSQL(
								"CREATE TABLE history" + 
								" (" + 
								"datetime    STRING  NOT NULL," +
								"level       INTEGER NOT NULL," +
								"temperature REAL    NOT NULL," +
								"voltage     INTEGER NOT NULL," +
								"status      TEXT    NOT NULL" +
								")");
					
						for(int i = 0; mCursor.moveToNext(); i++) {
							String datetime = new SimpleDateFormat(dateType, Locale.getDefault()).format(mCursor.getLong(1));
							int  level 		= mCursor.getInt(2);
							String temperature = (mCursor.getInt(3) / 10.0) + "";
							String voltage 	= mCursor.getString(4);
							String strStatus = Common.getStatusText(getActivity(), mCursor.getInt(5));
						
							String query = String.format(
									"INSERT INTO %s (%s, %s, %s, %s, %s) VALUES ('%s', %d, %s, %s, '%s')",
									"history",
									"datetime",
									"level",
									"temperature",
									"voltage",
									"status",
									datetime, level, temperature, voltage, strStatus);
							exportDB.execSQL(query);
						
							publishProgress(i + 1);
						}
					}
					finally {
						exportDB.close();
					}
					
					// Removes a rollback journal left beside the exported file, if one exists, so
					// only BatteryLog.db remains.
					File deleteFile = new File(mSavePath + "/" + "BatteryLog.db" + "-journal");
					if(deleteFile.exists()) {
						deleteFile.delete();
					}
					
					break;
				}
				
				return 0; // 성공
			}
			catch(Exception e) {
				// Any I/O or SQL exception becomes code 1; rows already written stay in the file.
				return 1; // 그외 오류
			}
			finally {
				mCursor.close();
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread with the row count passed to publishProgress.
			mProgress.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			switch(result) {
			case 0:
				Toast.makeText(getActivity(), R.string.msg_export_complete, Toast.LENGTH_LONG).show();
				break;
			case 1:
				Toast.makeText(getActivity(), R.string.msg_export_failed, Toast.LENGTH_LONG).show();
				break;
			case 2:
				Toast.makeText(getActivity(), R.string.msg_media_unmounted, Toast.LENGTH_LONG).show();
				break;
			case 3:
				Toast.makeText(getActivity(), R.string.msg_export_no_data, Toast.LENGTH_LONG).show();
				break;
			}
			
			// Called for every result code, including the zero-row case where the dialog was never
			// shown.
			mProgress.dismiss();
		}
	}
}
