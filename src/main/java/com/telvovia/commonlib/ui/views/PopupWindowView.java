/*
 * Shows a FrameLayout in its own WindowManager window and moves it by writing x/y into its
 * WindowManager.LayoutParams and calling updateViewLayout. Animated moves set up one
 * AnimatableIntVariable per axis, starting from the current window position, and a runnable
 * re-posts itself to apply one step per message-loop turn until both axes finish. An ACTION_DOWN
 * outside the view's bounds, or an ACTION_OUTSIDE event, posts a request asking PopupWindowManager
 * to hide this view. onMeasure caps the size at the optional max width and height, and detaching
 * drops both pending runnables.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.telvovia.commonlib.ui.PopupWindowManager;
import com.telvovia.commonlib.ui.anim.AnimatableIntVariable;
import com.telvovia.commonlib.ui.anim.Interpolators;

public class PopupWindowView extends FrameLayout {

    private final AnimatableIntVariable mXAnimatableVariable = new AnimatableIntVariable(Interpolators.getAcceleratedInterpolator());
    private final AnimatableIntVariable mYAnimatableVariable = new AnimatableIntVariable(Interpolators.getAcceleratedInterpolator());
    private WindowManager mWindowManager = null;
    /**
     * Integer.MAX_VALUE means no cap; onMeasure then passes the parent's spec through unchanged.
     */
    private int mMaxWidth = Integer.MAX_VALUE;
    private int mMaxHeight = Integer.MAX_VALUE;

    /**
     * Applies one animation frame: moves the window to both axes' current values, then re-posts
     * itself while either axis is unfinished.
     */
    private final Runnable mAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            moveTo(mXAnimatableVariable.calculate().getValue(), mYAnimatableVariable.calculate().getValue());
            // Removing before posting keeps at most one copy of this runnable queued, even if
            // moveToAnimated posted one too.
            removeCallbacks(mAnimationRunnable);
            if (!mXAnimatableVariable.isFinished() || !mYAnimatableVariable.isFinished()) {
                post(mAnimationRunnable);
            }
        }
    };

    /**
     * Posted rather than run inline, so the hide happens after the current touch dispatch has
     * returned.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            PopupWindowManager.getInstance().hidePopup(PopupWindowView.this);
        }
    };

    public PopupWindowView(Context context) {
        super(context);
        init();
    }

    public PopupWindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PopupWindowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Without this, a queued frame or hide could run after the view has left its window.
        removeCallbacks(mAnimationRunnable);
        removeCallbacks(mHideRunnable);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean needToHide = false;
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            final int x = (int) ev.getX();
            final int y = (int) ev.getY();
            // Uses > rather than >=, so a touch exactly on the right or bottom edge counts as
            // inside: with width 200, x = 200 does not hide.
            if (x < 0 || y < 0 || x > getWidth() || y > getHeight()) {
                needToHide=true;
            }
        } else if (action == MotionEvent.ACTION_OUTSIDE) {
            needToHide = true;
        }

        if (needToHide) {
            post(mHideRunnable);
        }
        // The event still goes to the children, even when a hide has been posted.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // With a cap of 300, an EXACTLY 500 or an UNSPECIFIED parent spec becomes AT_MOST 300, and
        // AT_MOST 200 stays AT_MOST 200; an EXACTLY spec is always loosened to AT_MOST.
        final int maxWidthSpec = mMaxWidth != Integer.MAX_VALUE ?
                MeasureSpec.makeMeasureSpec(Math.min(widthSpecMode != MeasureSpec.UNSPECIFIED ? widthSpecSize : mMaxWidth, mMaxWidth) & MEASURED_SIZE_MASK,
                        MeasureSpec.AT_MOST) : widthMeasureSpec;

        final int maxHeightSpec = mMaxHeight != Integer.MAX_VALUE ?
                MeasureSpec.makeMeasureSpec(Math.min(heightSpecMode != MeasureSpec.UNSPECIFIED ? heightSpecSize : mMaxHeight, mMaxHeight) & MEASURED_SIZE_MASK,
                        MeasureSpec.AT_MOST) : heightMeasureSpec;

        super.onMeasure(maxWidthSpec, maxHeightSpec);
    }

    /**
     * Relayout is requested only when the value actually changes.
     */
    public void setMaxWidth(int maxWidth) {
        if (mMaxWidth != maxWidth) {
            mMaxWidth = maxWidth;
            requestLayout();
        }
    }

    public void setMaxHeight(int maxHeight) {
        if (mMaxHeight != maxHeight) {
            mMaxHeight = maxHeight;
            requestLayout();
        }
    }

    /**
     * Returns null unless the view was added with WindowManager.LayoutParams, for example while it
     * sits in an ordinary ViewGroup; every move method then does nothing.
     */
    protected WindowManager.LayoutParams getWindowManagerLayoutParams() {
        final ViewGroup.LayoutParams lp = getLayoutParams();
        return lp instanceof WindowManager.LayoutParams ? (WindowManager.LayoutParams) getLayoutParams() : null;
    }

    protected void stopMoveAnimation() {
        mXAnimatableVariable.abort();
        mYAnimatableVariable.abort();
        removeCallbacks(mAnimationRunnable);
    }

    protected void moveBy(int dX, int dY) {
        final WindowManager.LayoutParams layoutParams = getWindowManagerLayoutParams();
        // The move is skipped when the view is not shown.
        if (layoutParams != null && isShown()) {
            moveTo(layoutParams.x + dX, layoutParams.y + dY);
        }
    }

    protected void moveTo(int x, int y) {
        final WindowManager.LayoutParams layoutParams = getWindowManagerLayoutParams();
        if (layoutParams != null && isShown()) {
            layoutParams.x = x;
            layoutParams.y = y;
            mWindowManager.updateViewLayout(this, layoutParams);
        }
    }

    /**
     * Does not check isShown itself; each animation frame goes through moveTo, which does, so
     * frames for a hidden view are skipped while the animation keeps running.
     */
    protected void moveToAnimated(int x, int y, float xVelocity, float yVelocity) {
        final WindowManager.LayoutParams layoutParams = getWindowManagerLayoutParams();
        if (layoutParams != null) {
            stopMoveAnimation();
            mXAnimatableVariable.animate(layoutParams.x, x, xVelocity);
            mYAnimatableVariable.animate(layoutParams.y, y, yVelocity);
            post(mAnimationRunnable);
        }
    }
}
