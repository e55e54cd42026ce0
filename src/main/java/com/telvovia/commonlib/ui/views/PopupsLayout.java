/*
 * Keeps a stack of popup children on top of this FrameLayout's other content, where a popup is any
 * child whose layout params are PopupsLayout.LayoutParams and the topmost is the last such child.
 * showPopup turns a PopupParams, built by its Builder, into those params, adds the view and tells
 * the weakly held listeners; hidePopup removes it and tells them. A touch-down that misses the top
 * popup hides popups from the top down until one contains the touch, or until a modal popup is
 * hidden, which swallows the event. Each popup stores an absolute auto-hide deadline, and one
 * runnable is kept posted for the earliest deadline and rescheduled after every show and hide. A
 * LayoutTransition scales and fades popups as they appear and disappear.
 */
package com.telvovia.commonlib.ui.views;

import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telvovia.commonlib.utils.DoubleInt;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.MathUtils;
import com.telvovia.commonlib.utils.ViewUtils;

import java.lang.ref.WeakReference;

public class PopupsLayout extends FrameLayout {

    public static class LayoutParams extends FrameLayout.LayoutParams {

        public boolean mIsModal = false;
        public boolean mIsFocusable = false;
        /**
         * Absolute SystemClock.elapsedRealtime() deadline in ms; Long.MAX_VALUE means the popup
         * never auto-hides.
         */
        public long mAutoHideTime = Long.MAX_VALUE;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(int width, int height, int gravity) {
            super(width, height, gravity);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }
    }

    /**
     * Holds the view weakly, so params kept by a caller do not keep the view alive; if the view
     * has been collected, showPopup does nothing.
     */
    public static class PopupParams {

        private WeakReference<View> mViewRef = null;
        private int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int mGravity = Gravity.CENTER;
        private int mLeftMargin = 0;
        private int mTopMargin = 0;
        private int mRightMargin = 0;
        private int mBottomMargin = 0;
        private boolean mIsModal = false;
        private boolean mIsFocusable = false;
        /**
         * Delay in ms; zero, negative or Long.MAX_VALUE means no auto-hide (see
         * createPopupLayoutParams).
         */
        private long mAutoHideDelay = 0;

        private PopupParams() {}

        private PopupParams(PopupParams source) {
            // The copy holds a new weak reference to the same view, or to null if the view has
            // already been collected.
            mViewRef = source.mViewRef != null ? new WeakReference<View>(source.mViewRef.get()) : null;
            mWidth = source.mWidth;
            mHeight = source.mHeight;
            mGravity = source.mGravity;
            mLeftMargin = source.mLeftMargin;
            mTopMargin = source.mTopMargin;
            mRightMargin = source.mRightMargin;
            mBottomMargin = source.mBottomMargin;
            mIsModal = source.mIsModal;
            mIsFocusable = source.mIsFocusable;
            mAutoHideDelay = source.mAutoHideDelay;
        }

        public View getView() {
            return mViewRef != null ? mViewRef.get() : null;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getGravity() {
            return mGravity;
        }

        public int getLeftMargin() {
            return mLeftMargin;
        }

        public int getTopMargin() {
            return mTopMargin;
        }

        public int getRightMargin() {
            return mRightMargin;
        }

        public int getBottomMargin() {
            return mBottomMargin;
        }

        public boolean isModal() {
            return mIsModal;
        }

        public boolean isFocusable() {
            return mIsFocusable;
        }

        public long getAutoHideDelay() {
            return mAutoHideDelay;
        }

        public static class Builder {

            private final PopupParams mParams;

            public Builder() {
                mParams = new PopupParams();
            }

            public PopupParams.Builder setView(View view) {
                mParams.mViewRef = new WeakReference<View>(view);
                return this;
            }

            public PopupParams.Builder setWidth(int width) {
                mParams.mWidth = width;
                return this;
            }

            public PopupParams.Builder setHeight(int height) {
                mParams.mHeight = height;
                return this;
            }

            public PopupParams.Builder setGravity(int gravity) {
                mParams.mGravity = gravity;
                return this;
            }

            public PopupParams.Builder setLeftMargin(int margin) {
                mParams.mLeftMargin = margin;
                return this;
            }

            public PopupParams.Builder setTopMargin(int margin) {
                mParams.mTopMargin = margin;
                return this;
            }

            public PopupParams.Builder setRightMargin(int margin) {
                mParams.mRightMargin = margin;
                return this;
            }

            public PopupParams.Builder setBottomMargin(int margin) {
                mParams.mBottomMargin = margin;
                return this;
            }

            public PopupParams.Builder setModal(boolean isModal) {
                mParams.mIsModal = isModal;
                return this;
            }

            public PopupParams.Builder setFocusable(boolean focusable) {
                mParams.mIsFocusable = focusable;
                return this;
            }

            public PopupParams.Builder setAutoHideDelay(long delay) {
                mParams.mAutoHideDelay = delay;
                return this;
            }

            /**
             * Returns a copy, so setters called on the builder later leave built params unchanged.
             */
            public PopupParams build() {
                return new PopupParams(mParams);
            }
        }
    }

    public interface Listener {
        void onPopupShown(View popupView);
        void onPopupHidden(View popupView);
    }

    /**
     * Durations in ms, suited as auto-hide delays.
     */
    public static final int SHORT_DURATION = 2 * 1000;
    public static final int MEDIUM_DURATION = 3500;
    public static final int LONG_DURATION = 5 * 1000;

    /**
     * Popups grow from 90% scale on appearing and shrink to it on disappearing.
     */
    private static final float ANIMATION_SCALE = 0.90f;
    private static final int ANIMATION_DURATION = 170;
    private static final Log.Logger LOG = new Log.Logger(PopupsLayout.class);

    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<WeakReference<Listener>>();

    public PopupsLayout(Context context) {
        super(context);
        init();
    }

    public PopupsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        final LayoutTransition layoutTransition = new LayoutTransition();

        // The animators have null targets because LayoutTransition sets each animator's target to
        // the child being added or removed.
        final AnimatorSet appearingAnimation = new AnimatorSet();
        appearingAnimation.playTogether(
                ObjectAnimator.ofFloat(null, "scaleX", ANIMATION_SCALE, 1),
                ObjectAnimator.ofFloat(null, "scaleY", ANIMATION_SCALE, 1),
                ObjectAnimator.ofFloat(null, "alpha", 0, 1));

        final AnimatorSet disappearingAnimation = new AnimatorSet();
        disappearingAnimation.playTogether(
                ObjectAnimator.ofFloat(null, "scaleX", 1, ANIMATION_SCALE),
                ObjectAnimator.ofFloat(null, "scaleY", 1, ANIMATION_SCALE),
                ObjectAnimator.ofFloat(null, "alpha", 1, 0));

        layoutTransition.setDuration(ANIMATION_DURATION);
        layoutTransition.setStartDelay(LayoutTransition.APPEARING, 0);
        layoutTransition.setStartDelay(LayoutTransition.DISAPPEARING, 0);
        layoutTransition.setAnimator(LayoutTransition.APPEARING, appearingAnimation);
        layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, disappearingAnimation);

        // Only appear and disappear run here, so other popups do not slide when one comes or goes;
        // below JELLY_BEAN the enable/disable calls are unavailable, so the change animators are
        // cleared to the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            layoutTransition.enableTransitionType(LayoutTransition.APPEARING);
            layoutTransition.enableTransitionType(LayoutTransition.DISAPPEARING);
            layoutTransition.disableTransitionType(LayoutTransition.CHANGING);
            layoutTransition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
            layoutTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        } else {
            layoutTransition.setAnimator(LayoutTransition.CHANGE_APPEARING, null);
            layoutTransition.setAnimator(LayoutTransition.CHANGE_DISAPPEARING, null);
        }

        setLayoutTransition(layoutTransition);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mAutoHideToastRunnable);
        // Hides every popup, so listeners get onPopupHidden for each; with no popups left, no new
        // timer is posted.
        hidePopups();
    }

    public void addListener(Listener l) {
        // Held weakly, so the caller must keep its own strong reference or the listener stops
        // being called.
        Listeners.addWeakListener(l, mListeners);
    }

    public void removeListener(Listener l) {
        Listeners.removeWeakListener(l, mListeners);
    }

    @Override
    protected PopupsLayout.LayoutParams generateDefaultLayoutParams() {
        // A child added without params gets popup params here, so it counts as a popup.
        return new PopupsLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected FrameLayout.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
        return new PopupsLayout.LayoutParams(p);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only touch-down is checked. With three popups and a touch inside the lowest, the top two
        // are hidden and the loop stops at the third; a hidden modal popup ends the loop sooner.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            final int x = (int) ev.getX();
            final int y = (int) ev.getY();
            for (;;) {
                final View popupView = getTopPopup();
                if (popupView == null) break;

                boolean consumed = false;
                final LayoutParams popupLayoutParams = (LayoutParams) popupView.getLayoutParams();
                if (ViewUtils.isViewAtLocation(popupView, x, y, true)) {
                    consumed = true;

                } else {
                    final View rootView = getRootView();
                    final ViewGroup rootViewGroup = rootView instanceof ViewGroup ? (ViewGroup) rootView : null;
                    // As a second chance, a PopupView is asked, in root-view coordinates, whether
                    // the point counts as touchable for it; if so, it stays shown.
                    if (rootViewGroup != null && popupView instanceof PopupView) {
                        final long location = ViewUtils.getLocationAtViewInRootCoordinates(this, x, y, true);
                        // The root-coordinate point comes packed as two ints in one long.
                        final int rootViewX = DoubleInt.decodeFirstInt(location);
                        final int rootViewY = DoubleInt.decodeSecondInt(location);
                        final PopupView view = (PopupView) popupView;
                        if (view.isTouchableViewAtLocation(rootViewGroup, rootViewX, rootViewY, false)) {
                            consumed = true;
                        }
                    }
                }

                if (consumed) {
                    break;
                } else {
                    hidePopup(popupView);
                    // After hiding a modal popup the down event is consumed, so lower popups and
                    // the content never see it; after a non-modal one the loop goes on to the next
                    // popup.
                    if (popupLayoutParams.mIsModal) {
                        return true;
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Hides every popup whose deadline has passed, walking from the top down so removing child i
     * leaves lower, unvisited indices in place. The final reschedule also covers the case where
     * nothing expired.
     */
    private final Runnable mAutoHideToastRunnable = new Runnable() {
        @Override
        public void run() {
            final long now = SystemClock.elapsedRealtime();
            for (int i  = getChildCount() - 1; i >= 0; --i) {
                final View view = getChildAt(i);
                final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if (layoutParams instanceof LayoutParams) {
                    final LayoutParams popupLayoutParams = (LayoutParams) layoutParams;
                    if (now >= popupLayoutParams.mAutoHideTime) {
                        hidePopup(view);
                    }
                }
            }
            rescheduleAutoHideTimer();
        }
    };

    public boolean isPopupShown() {
        return getTopPopup() != null;
    }

    public boolean isPopupShown(Class<? extends View> viewClass) {
        return getTopPopup(viewClass) != null;
    }

    /**
     * Non-popup children are skipped, so the top popup is the highest-index child with popup
     * params, not simply the last child.
     */
    public View getTopPopup() {
        View view = null;
        for (int i  = getChildCount() - 1; i >= 0; --i) {
            view = getChildAt(i);
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams instanceof PopupsLayout.LayoutParams) {
                return view;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getTopPopup(Class<T> viewClass) {
        if (viewClass != null) {
            for (int i  = getChildCount() - 1; i >= 0; --i) {
                final View view = getChildAt(i);
                final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if (layoutParams instanceof PopupsLayout.LayoutParams && viewClass.isInstance(view)) {
                    return (T) view;
                }
            }
        }
        return null;
    }

    public void hidePopups() {
        hidePopups(null);
    }

    public void hidePopups(Class<? extends View> viewClass) {
        // Rescans from the top after each removal, since removing changes the child list. Matches
        // any popup child of the given class, or every popup child when the class is null.
        for (;;) {
            // Find top popup
            View topPopupView = null;
            for (int i = getChildCount() - 1; i >= 0; --i) {
                final View view = getChildAt(i);
                if (view.getLayoutParams() instanceof PopupsLayout.LayoutParams
                        && (viewClass == null || viewClass.isInstance(view))) {
                    topPopupView = view;
                    break;
                }
            }
            if (topPopupView != null) {
                hidePopup(topPopupView);
            } else {
                break; // no more popups
            }
        }
    }

    /**
     * Does nothing if the view is not a direct child. Listeners are told after removal, and the
     * timer is rescheduled because the earliest deadline may have changed.
     */
    public void hidePopup(View view) {
        if (view != null) {
            boolean found = false;
            for (int j = getChildCount() - 1; j >= 0; --j) {
                if (getChildAt(j) == view) {
                    found = true;
                    break;
                }
            }
            if (found) {
                removeView(view);
                for (WeakReference<Listener> listenerRef : mListeners) {
                    final Listener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onPopupHidden(view);
                    }
                }
                rescheduleAutoHideTimer();
            }
        }
    }

    public void showPopup(PopupParams params) {
        final View view = params != null && params.mViewRef != null ? params.mViewRef.get() : null;
        if (params != null && view != null) {
            // Showing a view that is already shown first hides it, firing onPopupHidden, then adds
            // it back on top with fresh params and a fresh deadline.
            hidePopup(view);
            try {
                addView(view, createPopupLayoutParams(params));
            } catch (Exception e) {
                LOG.e("Failed to show popup", e);
                return;
            }
            if (params.mIsFocusable) {
                view.requestFocus();
            }
            for (WeakReference<Listener> l : mListeners) {
                final Listener listener = l.get();
                if (listener != null) {
                    listener.onPopupShown(view);
                }
            }
            rescheduleAutoHideTimer();
        }
    }

    private LayoutParams createPopupLayoutParams(PopupParams params) {
        final LayoutParams popupLayoutParams = new LayoutParams(params.mWidth, params.mHeight);
        popupLayoutParams.width = params.mWidth;
        popupLayoutParams.height = params.mHeight;
        popupLayoutParams.gravity = params.mGravity;
        popupLayoutParams.leftMargin = params.mLeftMargin;
        popupLayoutParams.topMargin = params.mTopMargin;
        popupLayoutParams.rightMargin = params.mRightMargin;
        popupLayoutParams.bottomMargin = params.mBottomMargin;
        popupLayoutParams.mIsModal = params.mIsModal;
        popupLayoutParams.mIsFocusable = params.mIsFocusable;
        // A delay of 3500 shown at elapsedRealtime 10000 gives a deadline of 13500; a delay of
        // zero, negative or Long.MAX_VALUE gives Long.MAX_VALUE.
        popupLayoutParams.mAutoHideTime =
                params.mAutoHideDelay > 0 && params.mAutoHideDelay < Long.MAX_VALUE ? MathUtils.sum(SystemClock.elapsedRealtime(), params.mAutoHideDelay) : Long.MAX_VALUE;
        return popupLayoutParams;
    }

    /**
     * Posts one timer for the earliest deadline among popup children. With deadlines 13500 and
     * 12000 at now = 11000, it fires after 1000 ms; a deadline already passed gives delay 0.
     */
    private void rescheduleAutoHideTimer() {
        removeCallbacks(mAutoHideToastRunnable);
        long autoHideTime = Long.MAX_VALUE;
        for (int i  = 0; i < getChildCount(); ++i) {
            final View view = getChildAt(i);
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams instanceof LayoutParams) {
                final LayoutParams popupLayoutParams = (LayoutParams) layoutParams;
                if (autoHideTime > popupLayoutParams.mAutoHideTime) {
                    autoHideTime = popupLayoutParams.mAutoHideTime;
                }
            }
        }
        // When no popup has a deadline, nothing is posted, and the earlier removeCallbacks has
        // cancelled any old timer.
        if (autoHideTime != Long.MAX_VALUE) {
            postDelayed(mAutoHideToastRunnable, Math.max(autoHideTime - SystemClock.elapsedRealtime(), 0));
        }
    }
}
