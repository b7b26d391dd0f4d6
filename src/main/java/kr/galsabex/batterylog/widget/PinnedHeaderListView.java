/*
 * Keeps one extra header view outside the adapter's rows and paints it over the top edge of the
 * list. onMeasure sizes it, and onLayout places it and calls configureHeaderView for the first
 * visible position. configureHeaderView asks the adapter for a state, moves the header up while
 * the next section pushes it, passes the adapter a percent, and records whether dispatchDraw
 * should paint it after the rows.
 */
package kr.galsabex.batterylog.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView that draws a header view pinned over its top row. The adapter tells the state and the
 * content of the header for the first visible position.
 */
public class PinnedHeaderListView extends ListView {

    public interface PinnedHeaderAdapter {
        /**
         * @return 0: gone, 1: visible, 2: pushed up by the next section header
         */
        int getPinnedHeaderState(int position);

        /**
         * @param percent 100 for a plain header, less as the next section header pushes it up
         */
        void configurePinnedHeader(View header, int position, int percent);
    }

    /**
     * Views and colours of the header, kept in its tag by the adapter.
     */
    public static class PinnedHeaderCache {
        public TextView headerView;
        public int headerBackground;
        public int headerTextColor;
    }

    private PinnedHeaderAdapter mAdapter;
    private View mHeaderView;
    private boolean mHeaderViewVisible;
    private int mHeaderViewWidth, mHeaderViewHeight;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * requestLayout makes the list measure and place the new header before it is drawn.
     */
    public void setPinnedHeaderView(View view) {
        mHeaderView = view;
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The adapter must implement PinnedHeaderAdapter or this cast throws ClassCastException; a
        // null adapter leaves mAdapter null, and configureHeaderView then does nothing.
        mAdapter = (PinnedHeaderAdapter) adapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mHeaderView != null) {
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderViewWidth = mHeaderView.getMeasuredWidth();
            mHeaderViewHeight = mHeaderView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (mHeaderView != null) {
            mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    public void configureHeaderView(int position) {
        if (mHeaderView == null || mAdapter == null) {
            return;
        }

        int y = 0, percent = 100;

        switch (mAdapter.getPinnedHeaderState(position)) {
            case 0:
                // Returning here keeps the header's last position and only stops dispatchDraw from
                // painting it.
                mHeaderViewVisible = false;
                return;
            case 2:
                // The next date label is the bottom of the top row: the header moves up with it
                // and darkens as it goes.
                View firstView = getChildAt(0);
                int bottom = firstView == null ? mHeaderViewHeight : firstView.getBottom();

                // Example: a header 40 px high over a top row ending at 10 px gives y = -30 and
                // percent = 25. If the row ends at or below 40, the header stays at 0 with percent
                // 100. A missing first child counts as ending at the header's height, so nothing
                // moves.
                if (bottom < mHeaderViewHeight) {
                    y = bottom - mHeaderViewHeight;
                    percent = 100 * bottom / mHeaderViewHeight;
                }
                break;
        }

        mAdapter.configurePinnedHeader(mHeaderView, position, percent);
        if (mHeaderView.getTop() != y) {
            mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
        }
        mHeaderViewVisible = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (mHeaderViewVisible) {
            // The header is drawn after super.dispatchDraw so it lies over the rows; drawChild
            // uses the header's own layout, including a negative top.
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }
}
