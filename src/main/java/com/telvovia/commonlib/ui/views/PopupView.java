/*
 * Popup container for PopupsLayout. It caps its own measured size, consumes every touch that
 * reaches it, and keeps weak references to views whose areas count as touchable. It moves by
 * changing its PopupsLayout margins, either at once or through an animation that samples four
 * animated values on each posted frame until all of them finish. Detaching removes any pending
 * animation or hide runnable.
 */
package com.telvovia.commonlib.ui.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telvovia.commonlib.ui.activities.BaseActivity;
import com.telvovia.commonlib.ui.anim.AnimatableIntVariable;
import com.telvovia.commonlib.ui.anim.Interpolators;
import com.telvovia.commonlib.utils.ActivityUtils;
import com.telvovia.commonlib.utils.CommonUtils;
import com.telvovia.commonlib.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PopupView extends FrameLayout {

    /**
     * Weak references do not keep views alive; cleared entries stay in the list and are passed on
     * as null during hit tests.
     */
    private final ArrayList<WeakReference<View>> mTouchableViews = new ArrayList<>();

    /**
     * One animated value per margin, each with an accelerating curve, so all four edges move
     * together.
     */
    private final AnimatableIntVariable mLeftMarginAnimatableVariable = new AnimatableIntVariable(Interpolators.getAcceleratedInterpolator());
    private final AnimatableIntVariable mTopMarginAnimatableVariable = new AnimatableIntVariable(Interpolators.getAcceleratedInterpolator());
    private final AnimatableIntVariable mRightMarginAnimatableVariable = new AnimatableIntVariable(Interpolators.getAcceleratedInterpolator());
    private final AnimatableIntVariable mBottomMarginAnimatableVariable = new AnimatableIntVariable(Interpolators.getAcceleratedInterpolator());

    /**
     * Integer.MAX_VALUE means no cap in that direction.
     */
    private int mMaxWidth = Integer.MAX_VALUE;
    private int mMaxHeight = Integer.MAX_VALUE;

    public PopupView(Context context) {
        super(context);
        init();
    }

    public PopupView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public PopupView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init();
    }

    private void init() {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Without this, queued runnables could still run and change layout params after the view
        // has left the window.
        removeCallbacks(mAnimationRunnable);
        removeCallbacks(mHideRunnable);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int wMode = MeasureSpec.getMode(widthMeasureSpec);
        final int wSize = MeasureSpec.getSize(widthMeasureSpec);
        final int hMode = MeasureSpec.getMode(heightMeasureSpec);
        final int hSize = MeasureSpec.getSize(heightMeasureSpec);

        // A cap turns the spec into AT_MOST with the smaller of the parent size and the cap; an
        // UNSPECIFIED parent yields the cap itself. Example: cap 600 with an EXACTLY 1080 parent
        // gives AT_MOST 600, so an exact parent size is loosened as well.
        if (mMaxWidth != Integer.MAX_VALUE) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(wMode != MeasureSpec.UNSPECIFIED ? wSize : mMaxWidth, mMaxWidth) & 0xffffff, MeasureSpec.AT_MOST);
        }
        if (mMaxHeight != Integer.MAX_VALUE) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(hMode != MeasureSpec.UNSPECIFIED ? hSize : mMaxHeight, mMaxHeight) & 0xffffff, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch, so touches never pass through the popup to views
        // behind it.
        super.onTouchEvent(event);
        return true;
    }

    public void addTouchableView(View view) {
        if (view != null) {
            CommonUtils.addWeakObjectToList(view, mTouchableViews);
        }
    }

    public void removeTouchableView(View view) {
        if (view != null) {
            CommonUtils.removeWeakObjectFromList(view, mTouchableViews);
        }
    }

    public void removeAllTouchableViews() {
        mTouchableViews.clear();
    }

    /**
     * Returns true as soon as any registered view covers the point; the coordinate mode is passed
     * through to ViewUtils unchanged.
     */
    public boolean isTouchableViewAtLocation(ViewGroup viewGroup, int x, int y, boolean inViewCoordinates) {
        for (final WeakReference<View> viewRef : mTouchableViews) {
            if (ViewUtils.isViewAtLocation(viewGroup, viewRef.get(), x, y, inViewCoordinates)) {
                return true;
            }
        }
        return false;
    }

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
     * Aborting freezes the margins at their last applied values, and removing the runnable drops
     * any frame already queued.
     */
    protected void stopMoveAnimation() {
        mLeftMarginAnimatableVariable.abort();
        mTopMarginAnimatableVariable.abort();
        mRightMarginAnimatableVariable.abort();
        mBottomMarginAnimatableVariable.abort();
        removeCallbacks(mAnimationRunnable);
    }

    /**
     * Offsets are added to the current margins, so repeated calls accumulate; does nothing outside
     * a PopupsLayout.
     */
    protected void setMarginsOffsets(int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams instanceof PopupsLayout.LayoutParams) {
            final PopupsLayout.LayoutParams params = (PopupsLayout.LayoutParams) layoutParams;
            setMargins(params.leftMargin + leftMargin, params.topMargin + topMargin, params.rightMargin + rightMargin, params.bottomMargin + bottomMargin);
        }
    }

    /**
     * The layout params are changed in place, and a layout is requested only when a margin
     * actually differs.
     */
    protected void setMargins(int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams instanceof PopupsLayout.LayoutParams) {
            final PopupsLayout.LayoutParams params = (PopupsLayout.LayoutParams) layoutParams;
            if (params.leftMargin != leftMargin || params.topMargin != topMargin ||
                    params.rightMargin != rightMargin || params.bottomMargin != bottomMargin) {

                params.leftMargin = leftMargin;
                params.topMargin = topMargin;
                params.rightMargin = rightMargin;
                params.bottomMargin = bottomMargin;
                requestLayout();
            }
        }
    }

    protected void setMarginsAnimated(int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams instanceof PopupsLayout.LayoutParams) {
            // Stopping first makes the new animation start from the margins last applied, not from
            // a stale target.
            stopMoveAnimation();

            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
            mLeftMarginAnimatableVariable.animate(params.leftMargin, leftMargin, 0);
            mTopMarginAnimatableVariable.animate(params.topMargin, topMargin, 0);
            mRightMarginAnimatableVariable.animate(params.rightMargin, rightMargin, 0);
            mBottomMarginAnimatableVariable.animate(params.bottomMargin, bottomMargin, 0);

            post(mAnimationRunnable);
        }
    }

    private Runnable mAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            // Each frame applies the four animated values through setMargins, which skips the
            // layout when nothing moved.
            setMargins(
                    mLeftMarginAnimatableVariable.calculate().getValue(),
                    mTopMarginAnimatableVariable.calculate().getValue(),
                    mRightMarginAnimatableVariable.calculate().getValue(),
                    mBottomMarginAnimatableVariable.calculate().getValue()
            );

            // Clearing any queued copy before reposting keeps at most one frame pending.
            removeCallbacks(mAnimationRunnable);
            if (!mLeftMarginAnimatableVariable.isFinished() ||
                    !mTopMarginAnimatableVariable.isFinished() ||
                    !mRightMarginAnimatableVariable.isFinished() ||
                    !mBottomMarginAnimatableVariable.isFinished()) {

                post(mAnimationRunnable);
            }
        }
    };

    /**
     * Asks the hosting activity's PopupsLayout to hide this popup; nothing happens when the
     * context does not resolve to a BaseActivity.
     */
    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            final Activity activity = ActivityUtils.resolveActivity(getContext());
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).getPopupsLayout().hidePopup(PopupView.this);
            }
        }
    };
}
