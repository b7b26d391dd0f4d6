/*
 * Binds history rows to list items and drives a pinned date header above the list. bindView
 * formats each row, hides the date line when it matches the previous row's date, and records in
 * mPositionState which rows begin a new date. onScroll remembers the first visible row and asks
 * PinnedHeaderListView to reposition its header. getPinnedHeaderState and configurePinnedHeader
 * supply that header's state and text from mCursor and mPositionState, so a row's flag is accurate
 * only after that row has been bound.
 */
package kr.galsabex.batterylog;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import kr.galsabex.batterylog.widget.PinnedHeaderListView;

public class LogViewAdapter extends CursorAdapter implements
        AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {
    private Context mContext;
    private Cursor mCursor;
    private SharedPreferences mPrefs;

    private SimpleDateFormat mDateFormat;
    private SimpleDateFormat mTimeFormat;

    private boolean mPrefTempFahrenheit;
    /**
     * Highlight threshold in whole degrees of the display unit.
     */
    private int mPrefTempHighlight;

    /**
     * One flag per cursor row, true when that row starts a new date; rebuilt to the cursor's size
     * whenever the cursor changes.
     */
    private boolean[] mPositionState;
    /**
     * First visible row index from the latest onScroll, read by getPinnedHeaderState.
     */
    private int mFirstVisible;

    public LogViewAdapter(Context context, Cursor cursor) {
        super(context, cursor, true);
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        mTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

        mPrefTempFahrenheit = mPrefs.getBoolean("convert_to_fahrenheit", false);
        // The stored preference is divided by 10, so "450" gives 45, which becomes 113 in
        // Fahrenheit mode.
        mPrefTempHighlight = Integer.parseInt(mPrefs.getString("highlight_temperature", null)) / 10;
        mPrefTempHighlight = mPrefTempFahrenheit ?
                (int) (mPrefTempHighlight * 1.8 + 32) :
                mPrefTempHighlight;

        // With a null cursor, mCursor and mPositionState stay null until changeCursor supplies
        // one.
        if (cursor != null) {
            mCursor = cursor;
            mPositionState = new boolean[cursor.getCount()];
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        mCursor = cursor;

        // Preferences are reread here so a changed unit or threshold takes effect when the list is
        // reloaded.
        mPrefTempFahrenheit = mPrefs.getBoolean("convert_to_fahrenheit", false);
        mPrefTempHighlight = Integer.parseInt(mPrefs.getString("highlight_temperature", null)) / 10;
        mPrefTempHighlight = mPrefTempFahrenheit ?
                (int) (mPrefTempHighlight * 1.8 + 32) :
                mPrefTempHighlight;

        if (cursor != null) {
            mPositionState = new boolean[cursor.getCount()];
        } else {
            mPositionState = new boolean[0];
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.logview_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView txtDate = (TextView) view.findViewById(R.id.logview_list_date);
        TextView txtTime = (TextView) view.findViewById(R.id.logview_list_time);
        TextView txtLevel = (TextView) view.findViewById(R.id.logview_list_level);
        TextView txtTemperature = (TextView) view.findViewById(R.id.logview_list_temperature);
        TextView txtVoltage = (TextView) view.findViewById(R.id.logview_list_voltage);
        TextView txtStatus = (TextView) view.findViewById(R.id.logview_list_status);

        // Column 1 holds the time in epoch milliseconds; date and time are formatted separately
        // for their two fields.
        String date = mDateFormat.format(cursor.getLong(1));
        String time = mTimeFormat.format(cursor.getLong(1));

        // The cursor is moved to the previous row to compare dates and then moved back, because
        // the columns below are read at the current position.
        int position = cursor.getPosition();

        if (position == 0) {
            txtDate.setVisibility(View.VISIBLE);
            // Row 0 always shows its date but is never flagged, since it can never be the row
            // after the first visible one.
            mPositionState[0] = false;
        } else {
            cursor.moveToPosition(position - 1);

            String datePre = mDateFormat.format(cursor.getLong(1));

            cursor.moveToPosition(position);

            if (datePre.equals(date)) {
                txtDate.setVisibility(View.GONE);
                mPositionState[position] = false;
            } else {
                txtDate.setVisibility(View.VISIBLE);
                mPositionState[position] = true;
            }
        }

        int level = cursor.getInt(2);
        // Stored in tenths of a degree Celsius, e.g. 312 becomes 31.2, or 88.16 in Fahrenheit.
        double temperature = (cursor.getInt(3) / 10.0);
        int status = cursor.getInt(5);
        int voltage = cursor.getInt(4);

        temperature = mPrefTempFahrenheit ?
                1.8 * temperature + 32.0 :
                temperature;

        txtDate.setText(date);
        txtTime.setText(time);
        txtLevel.setText(level + "%");
        // Below 100 one decimal is shown and from 100 up none, so 104.9 prints as 105.
        txtTemperature.setText(String.format(
                temperature < 100 ? "%.1f%s" : "%.0f%s", temperature,
                mPrefTempFahrenheit ? "℉" : "℃"
        ));
        txtVoltage.setText(voltage + "㎷");
        txtStatus.setText(Common.getStatusText(context, status));

        // Both sides are in the display unit, because the threshold was converted the same way.
        if (temperature >= mPrefTempHighlight) {
            txtTemperature.setTextColor(Color.argb(192, 255, 128, 0));
        } else {
            txtTemperature.setTextColor(Color.argb(255, 190, 190, 190));
        }

        // Charging codes are green, unflagged full blue, discharging grey and the unplug row
        // yellow; everything else, such as not charging or a flagged full row, is orange.
        switch (status) {
            case 211:
            case 221:
            case 241:
            case 210:
            case 220:
            case 240:
                txtStatus.setTextColor(Color.argb(192, 160, 192, 64));
                break;
            case 510:
            case 520:
            case 540:
                txtStatus.setTextColor(Color.argb(192, 128, 192, 255));
                break;
            case 300:
            case 400:
                txtStatus.setTextColor(Color.argb(192, 128, 128, 128));
                break;
            case 301:
                txtStatus.setTextColor(Color.argb(224, 232, 208, 24));
                break;
            default:
                txtStatus.setTextColor(Color.argb(192, 255, 128, 0));
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Ignores callbacks for an empty list or one not yet laid out.
        if (firstVisibleItem >= 0 && visibleItemCount != 0 && totalItemCount != 0) {
            mFirstVisible = firstVisibleItem;

            // Only a PinnedHeaderListView has a header to reposition.
            if (view instanceof PinnedHeaderListView)
                ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }


    @Override
    public int getPinnedHeaderState(int position) {
        // 0: gone, 1: visible, 2: pushed up by the next section header
        int state = 1;

        // 0 hides the header when there are no rows, the cursor is closed or the position is
        // negative.
        if (mCursor == null || mCursor.getCount() == 0 || mCursor.isClosed() || position < 0) {
            state = 0;
        } else if (mFirstVisible == position && mCursor.getCount() > 1 &&
                mPositionState[mFirstVisible + 1]) {
            // 2 when the row right after the first visible one starts a new date, read from the
            // flag bindView set for that row.
            state = 2;
        }

        return state;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int percent) {

        // Views and colours are looked up once and kept on the header's tag.
        PinnedHeaderListView.PinnedHeaderCache cache = (PinnedHeaderListView.PinnedHeaderCache) header.getTag();

        if (cache == null) {
            cache = new PinnedHeaderListView.PinnedHeaderCache();
            cache.headerView = (TextView) header.findViewById(R.id.logview_list_header);
            cache.headerBackground = mContext.getResources().getColor(R.color.logview_item_header_background);
            cache.headerTextColor = mContext.getResources().getColor(R.color.logview_item_header_text);
            header.setTag(cache);
        }

        // Moves the shared cursor to the header row to read its date.
        mCursor.moveToPosition(position);

        cache.headerView.setText(mDateFormat.format(mCursor.getLong(1)));

        // Below 100, each RGB channel is scaled toward black, e.g. a channel of 200 at 50 percent
        // becomes 100; Color.rgb makes the result opaque.
        if (percent == 100) {
            cache.headerView.setBackgroundColor(cache.headerBackground);
            cache.headerView.setTextColor(cache.headerTextColor);
        } else {
            cache.headerView.setBackgroundColor(
                    Color.rgb(
                            Color.red(cache.headerBackground) * percent / 100,
                            Color.green(cache.headerBackground) * percent / 100,
                            Color.blue(cache.headerBackground) * percent / 100
                    )
            );

            cache.headerView.setTextColor(
                    Color.rgb(
                            Color.red(cache.headerTextColor) * percent / 100,
                            Color.green(cache.headerTextColor) * percent / 100,
                            Color.blue(cache.headerTextColor) * percent / 100
                    )
            );
        }
    }
}
