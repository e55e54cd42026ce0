/*
 * Extends the support SwipeRefreshLayout so the scroll-up check is made from the point where the
 * current touch went down. A child's request to stop interception is kept here for the current
 * gesture, and each new ACTION_DOWN clears it.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.telvovia.commonlib.R;
import com.telvovia.commonlib.utils.ViewUtils;

public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    public interface Suppressor {
    }

    private float mTouchDownX = 0;
    private float mTouchDownY = 0;
    private boolean mIsTouchInterceptionAllowed = true;

    public SwipeRefreshLayout(final Context context) {
        super(context);
        init(null);
    }

    public SwipeRefreshLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SwipeRefreshLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs);
        init(attrs);
    }

    private void init(final AttributeSet attrs) {
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setColorSchemeResources(
                R.color.swipe_refresh_layout_indicator, R.color.swipe_refresh_layout_indicator,
                R.color.swipe_refresh_layout_indicator, R.color.swipe_refresh_layout_indicator);
    }

    @Override
    public boolean canChildScrollUp() {
        // Passes the touch-down point from the last ACTION_DOWN, so the check follows where the
        // gesture began.
        return ViewUtils.canScrollChild(this, 0, -1, mTouchDownX, mTouchDownY, true);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(final boolean disallowIntercept) {
        // Super is not called, so the request goes no further up. It only switches off
        // onInterceptTouchEvent here until the next ACTION_DOWN.
        mIsTouchInterceptionAllowed = !disallowIntercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Re-allows interception at the start of every gesture, so a child's request lasts
            // only for the gesture it was made in.
            requestDisallowInterceptTouchEvent(false);
            mTouchDownX = event.getX();
            mTouchDownY = event.getY();
        }
        return mIsTouchInterceptionAllowed && super.onInterceptTouchEvent(event);
    }
}
