/*
 * Base layout for pickers built on a ListView that snaps a row edge to the top padding once
 * scrolling stops. The scroll listener posts the snap when the list goes idle and cancels it when
 * scrolling resumes or the view detaches. getCurrentPos reports the row crossing the vertical
 * centre of the padded area, and setCurrentPos scrolls to a row.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

public abstract class AbsListViewPicker extends LinearLayout {

    private static final int SMOOTH_SCROLL_DURATION = 300;

    protected Drawable mForeground = null;

    public AbsListViewPicker(final Context context) {
        super(context);
        init();
    }

    public AbsListViewPicker(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        setGravity(Gravity.CENTER_VERTICAL);
        // Runs from the constructor, before subclass field initializers, so
        // getForegroundDrawableResId can depend only on state already set at that point.
        mForeground = ContextCompat.getDrawable(getContext(), getForegroundDrawableResId());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mSmoothScrollRunnable);
    }

    protected void smoothScroll(final ListView listView) {
        final View centerView = listView.getChildAt(0);
        if (centerView != null && centerView.getTop() != getPaddingTop()) {
            // Snaps to the nearer edge of the top row. With top padding 0 and row height 100, top
            // -30 and bottom 70 > 50 scrolls by -30 to show it fully; top -60 and bottom 40
            // scrolls by 40 to the next row.
            if (centerView.getBottom() > getPaddingTop() + centerView.getHeight() / 2) {
                listView.smoothScrollBy(centerView.getTop() - getPaddingTop(), SMOOTH_SCROLL_DURATION);
            } else {
                listView.smoothScrollBy(centerView.getBottom() - getPaddingTop(), SMOOTH_SCROLL_DURATION);
            }
        }
    }

    protected int getCurrentPos(final ListView listView) {

        final int listCenter = getPaddingTop() + ((getHeight() - getPaddingTop() - getPaddingBottom()) / 2);

        for (int i = 0; i < listView.getChildCount(); i++) {
            final View v = listView.getChildAt(i);
            // Comparisons are strict, so a centre exactly on a row boundary, or a list with no
            // children yet, falls through to getDefaultPosition.
            if ((v.getTop() < listCenter) && (v.getBottom() > listCenter)) {
                return listView.getFirstVisiblePosition() + i;
            }
        }

        return getDefaultPosition();
    }

    protected void setCurrentPos(final ListView listView, final int pos) {
        // Puts the row before pos at the top, so pos is the second visible row.
        listView.setSelection(pos - 1);
    }

    protected abstract int getForegroundDrawableResId();

    protected abstract int getDefaultPosition();

    protected abstract void smoothScroll();

    private final Runnable mSmoothScrollRunnable = new Runnable() {

        @Override
        public void run() {
            smoothScroll();
        }
    };

    protected final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                             final int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(final AbsListView listView, final int scrollState) {
            // Cancelling before posting keeps at most one snap queued, and any other scroll state
            // cancels it so the snap doesn't fight a drag or fling.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                removeCallbacks(mSmoothScrollRunnable);
                post(mSmoothScrollRunnable);
            } else {
                removeCallbacks(mSmoothScrollRunnable);
            }
        }
    };
}
