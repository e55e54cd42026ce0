/*
 * Shows caller-supplied views as floating application windows over the view's host window, removes
 * them when their duration runs out, and keeps toasts that share a window, stack mode and gravity
 * laid out side by side or one above another. showToast copies the Params into a ToastData entry
 * in mToasts, adds the view to the WindowManager, and posts a hide runnable and a rearrange
 * runnable on one Handler. The hide runnable removes expired entries and re-arms itself for the
 * next deadline. The rearrange pass shifts each group's members by the sizes of earlier members,
 * sliding moves toward smaller offsets over several posted passes. All state lives in the
 * singleton and is changed both by public calls and by the Handler's runnables.
 */
package com.telvovia.commonlib.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;

import com.telvovia.commonlib.utils.IntArrayList;
import com.telvovia.commonlib.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ToastWindowManager {
    private static final Log.Logger LOGGER = new Log.Logger(ToastWindowManager.class);

    public static final int STACK_NONE = 0;
    public static final int STACK_HORIZONTAL = 1;
    public static final int STACK_VERTICAL = 2;

    public static final int SHORT_DURATION = 2000;
    public static final int MEDIUM_DURATION = 3500;
    public static final int LONG_DURATION = 5000;

    /**
     * Maps elapsed milliseconds to a factor that falls from 1 at 0 ms to 0 at 400 ms along 1 -
     * (t/400)^2, clamped to [0, 1]; for example 200 ms gives 1 - 0.25 = 0.75. Negative input is
     * treated as 0.
     */
    private static final Interpolator INTERPOLATOR = new Interpolator() {
        @Override
        public float getInterpolation(float input) {
            input = Math.max(input, 0.f);
            final float kMaxIn = 400.f;
            final float k = input / kMaxIn;
            return Math.min(Math.max(1.f - k * k, 0.f), 1.f);
        }
    };

    private static final ToastWindowManager INSTANCE = new ToastWindowManager();

    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that
     * initializes this class, and both runnables run on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Kept in show order; that order decides each toast's place within its stack.
     */
    private final ArrayList<ToastData> mToasts = new ArrayList<>();
    /**
     * Scratch lists reused by rearrangeToasts() to hold the distinct contexts, stack modes and
     * gravities; they are cleared before and after each pass.
     */
    private final ArrayList<Context> mRearrangeContexts = new ArrayList<>();
    private final IntArrayList mRearrangeStacks = new IntArrayList();
    private final IntArrayList mRearrangeGravities = new IntArrayList();

    private ToastWindowManager() {}

    public static ToastWindowManager getInstance() {
        return INSTANCE;
    }

    private WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Walks backwards so remove(i) does not skip the next entry. Entries whose view has been
     * garbage-collected are dropped too, though detachToastFromWindowManager does nothing for
     * them.
     */
    public void hideToasts(Context context) {
        for (int i = mToasts.size() - 1; i >= 0; --i) {
            final ToastData toastData = mToasts.get(i);
            final View toastView = toastData.mParams.mViewRef.get();
            final Context toastContext = toastView != null ? toastView.getContext() : null;
            if (toastView == null || toastContext == context) {
                detachToastFromWindowManager(mToasts.remove(i));
            }
        }
    }

    public void hideToasts(View view) {
        for (int i = mToasts.size() - 1; i >= 0; --i) {
            final View v = mToasts.get(i).mParams.mViewRef.get();
            // A null argument matches nothing, so no entry is removed.
            if (view != null && view == v) {
                detachToastFromWindowManager(mToasts.remove(i));
            }
        }
    }

    /**
     * Dead entries are always purged; with a null class only those are removed.
     */
    public void hideToasts(Class<? extends View> viewClass) {
        for (int i = mToasts.size() - 1; i >= 0; --i) {
            final ToastData toastData = mToasts.get(i);
            final View view = toastData.mParams.mViewRef.get();
            if (view == null) {
                detachToastFromWindowManager(mToasts.remove(i));
            } else if (viewClass != null && viewClass.isInstance(view)) {
                detachToastFromWindowManager(mToasts.remove(i));
            }
        }
    }

    /**
     * Gravity is compared as a whole integer, so BOTTOM | CENTER does not match plain BOTTOM.
     */
    public void hideToasts(Class<? extends View> viewClass, int gravity) {
        for (int i = mToasts.size() - 1; i >= 0; --i) {
            final ToastData toastData = mToasts.get(i);
            final View view = toastData.mParams.mViewRef.get();
            final int viewGravity = toastData.mParams.mGravity;
            if (view == null) {
                detachToastFromWindowManager(mToasts.remove(i));
            } else if (viewClass != null && viewGravity == gravity && viewClass.isInstance(view)) {
                detachToastFromWindowManager(mToasts.remove(i));
            }
        }
    }

    public void hideToasts() {
        for (int i = mToasts.size() - 1; i >= 0; --i) {
            detachToastFromWindowManager(mToasts.remove(i));
        }
    }

    /**
     * True when the view is tracked, whether or not it is currently visible on screen.
     */
    public boolean isToastShown(View view) {
        for (final ToastData toastData : mToasts) {
            final View v = toastData.mParams.mViewRef.get();
            if (v != null && v == view) {
                return true;
            }
        }
        return false;
    }

    public boolean isToastShown(Class<? extends View> viewClass) {
        for (final ToastData toastData : mToasts) {
            final View v = toastData.mParams.mViewRef.get();
            if (v != null && viewClass != null && viewClass.isInstance(v)) {
                return true;
            }
        }
        return false;
    }

    public void resetToastTimeout(View view) {
        resetToastTimeout(view, 0);
    }

    /**
     * mHideTime is final, so the timeout is renewed by replacing the entry with a fresh ToastData,
     * whose hide time becomes now plus the duration. A duration of zero or less keeps the stored
     * one. The replacement also zeroes the animation fields.
     */
    public void resetToastTimeout(View view, int duration) {
        for (int i = 0; i < mToasts.size(); ++i) {
            final ToastData toastData = mToasts.get(i);
            final View v = toastData.mParams.mViewRef.get();
            if (v != null && v == view) {
                if (duration > 0) {
                    toastData.mParams.mDuration = duration;
                }
                mToasts.set(i, new ToastData(toastData.mParams));
                rescheduleHideTimer();
            }
        }
    }

    /**
     * Stores the new base offset on the tracked copy and rearranges only that view's group.
     */
    public void setToastOffset(View view, int dX, int dY) {
        for (int i = 0; i < mToasts.size(); ++i) {
            final ToastData toastData = mToasts.get(i);
            final View v = toastData.mParams.mViewRef.get();
            final Context context = v != null ? v.getContext() : null;
            if (v != null && v == view) {
                // The group pass then sees the old position relative to the new base. For example,
                // moving mDx from 0 to 20 gives x = 0 - 20 = -20 against a target of 0; dX is +20,
                // so the window snaps to 20. Because resetRearrangeAnimation left the start time
                // at 0, a decrease makes dTime the whole uptime; the interpolator returns 0 and
                // the window also lands straight on its target.
                if (toastData.mParams.mDx != dX || toastData.mParams.mDy != dY) {
                    toastData.mParams.mDx = dX;
                    toastData.mParams.mDy = dY;
                    resetRearrangeAnimation();
                    rearrangeToasts(context, toastData.mParams.mStack, toastData.mParams.mGravity);
                }
            }
        }
    }

    public void showToast(Params params) {
        // Returns silently if params, the reference or its view is null.
        final View view = params != null && params.mViewRef != null ? params.mViewRef.get() : null;
        if (view != null) {
            final WindowManager windowManager = getWindowManager(view.getContext());
            final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            final View.OnClickListener onClickListener
                    = params.mOnClickListenerRef != null ? params.mOnClickListenerRef.get() : null;
            // Removes any earlier entry for the same view, so a view is tracked at most once.
            hideToasts(view);
            // The window token is read from the view before it is added.
            setupWindowLayoutParams(layoutParams, params, view.getWindowToken());
            try {
                windowManager.addView(view, layoutParams);
            } catch (final Exception e) {
                LOGGER.e("Failed to show toast", e);
                return;
            }
            // ToastData copies params, so later changes to the caller's Params object do not
            // affect this toast.
            mToasts.add(new ToastData(params));
            view.addOnLayoutChangeListener(mOnLayoutChangeListener);
            // The listener is held weakly; if it has been collected or was never set, a click
            // hides the toast instead.
            view.setOnClickListener(onClickListener != null ? onClickListener : mDefaultOnClickListener);
            // Clears every entry's animation start, so the next pass records fresh starting
            // offsets for all toasts.
            resetRearrangeAnimation();
            rescheduleHideTimer();
            rescheduleRearrangeTimer();
        }
    }

    /**
     * Callers remove the entry from mToasts first; this only undoes the window side. It acts only
     * when the view is still alive and attached to a parent.
     */
    private void detachToastFromWindowManager(ToastData toastData) {
        if (toastData != null) {
            final View view = toastData.mParams.mViewRef.get();
            final Context context = view != null ? view.getContext() : null;
            if (view != null && view.getParent() != null) {
                view.removeOnLayoutChangeListener(mOnLayoutChangeListener);
                view.setOnClickListener(null);
                // Removes the window synchronously, so the following rearrangement no longer
                // counts this view.
                getWindowManager(context).removeViewImmediate(view);
                resetRearrangeAnimation();
                rescheduleHideTimer();
                rescheduleRearrangeTimer();
            }
        }
    }

    private void setupWindowLayoutParams(WindowManager.LayoutParams layoutParams, Params params, IBinder token) {
        layoutParams.width = params.mWidth;
        layoutParams.height = params.mHeight;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        layoutParams.x = params.mDx;
        layoutParams.y = params.mDy;
        layoutParams.verticalMargin = params.mVerticalMargin;
        layoutParams.horizontalMargin = params.mHorizontalMargin;
        layoutParams.gravity = params.mGravity;
        layoutParams.token = token;
        layoutParams.windowAnimations = params.mAnimationStyleResId;
        // The default mDimBehind of 0 falls in this range, so dimming is on with amount 0. A
        // negative value or one of 1 or more leaves FLAG_DIM_BEHIND unset.
        if (params.mDimBehind >= 0f && params.mDimBehind < 1f) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            layoutParams.dimAmount = params.mDimBehind;
        }
        // A fill gravity gets a weight of 1 so the window stretches across that axis.
        if ((params.mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
            layoutParams.horizontalWeight = 1f;
        }
        if ((params.mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL) {
            layoutParams.verticalWeight = 1f;
        }
    }

    /**
     * A start time of 0 marks an entry as needing a new start position on the next
     * startRearrangeAnimationPass.
     */
    private void resetRearrangeAnimation() {
        for (final ToastData toastData : mToasts) {
            toastData.mAnimationStartTime = 0;
            toastData.mAnimationStartDx = 0;
            toastData.mAnimationStartDy = 0;
        }
    }

    /**
     * Clears every animation flag and records where each unstarted toast sits relative to its base
     * offset. For example, layout x 150 with mDx 10 stores a start dx of 140.
     */
    private void startRearrangeAnimationPass() {
        for (final ToastData toastData : mToasts) {
            toastData.mIsAnimationRequired = false;
            if (toastData.mAnimationStartTime == 0) {
                toastData.mAnimationStartTime = SystemClock.elapsedRealtime();
                final View view = toastData.mParams.mViewRef.get();
                if (view != null) {
                    final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
                    if (layoutParams != null) {
                        toastData.mAnimationStartDx = layoutParams.x - toastData.mParams.mDx;
                        toastData.mAnimationStartDy = layoutParams.y - toastData.mParams.mDy;
                    }
                }
            }
        }
    }

    /**
     * Entries that reached their target lose their start data, so their next move begins from
     * scratch. If any entry is still moving, another pass is posted, which repeats until every
     * toast settles.
     */
    private void finishRearrangeAnimationPass() {
        boolean isAnimationRequired = false;
        for (final ToastData toastData : mToasts) {
            if (!toastData.mIsAnimationRequired) {
                toastData.mAnimationStartTime = 0;
                toastData.mAnimationStartDx = 0;
                toastData.mAnimationStartDy = 0;
            } else {
                isAnimationRequired = true;
            }
        }
        if (isAnimationRequired) {
            rescheduleRearrangeTimer();
        }
    }

    /**
     * Builds the distinct contexts, stack modes and gravities with linear searches, then runs the
     * group layout for every combination. Combinations that contain no toast change nothing.
     */
    private void rearrangeToasts() {
        startRearrangeAnimationPass();
        mRearrangeContexts.clear();
        mRearrangeStacks.clear();
        mRearrangeGravities.clear();
        // Collect context
        for (final ToastData toastData : mToasts) {
            final View view = toastData.mParams.mViewRef.get();
            // A collected view contributes a null context; that group matches nothing, because the
            // group layout requires a live view.
            final Context context = view != null ? view.getContext() : null;
            boolean found = false;
            for (int i = 0; i < mRearrangeContexts.size(); ++i) {
                if (context == mRearrangeContexts.get(i)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                mRearrangeContexts.add(context);
            }
        }
        // Collect stack
        for (final ToastData toastData : mToasts) {
            final int stack = toastData.mParams.mStack;
            boolean found = false;
            for (int i = 0; i < mRearrangeStacks.size(); ++i) {
                if (stack == mRearrangeStacks.get(i)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                mRearrangeStacks.add(stack);
            }
        }
        // Collect gravities
        for (final ToastData toastData : mToasts) {
            final int gravity = toastData.mParams.mGravity;
            boolean found = false;
            for (int i = 0; i < mRearrangeGravities.size(); ++i) {
                if (gravity == mRearrangeGravities.get(i)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                mRearrangeGravities.add(gravity);
            }
        }
        // Rearrange toasts
        for (int i = 0; i < mRearrangeContexts.size(); ++i) {
            for (int j = 0; j < mRearrangeStacks.size(); ++j) {
                for (int k = 0; k < mRearrangeGravities.size(); ++k) {
                    rearrangeToasts(mRearrangeContexts.get(i), mRearrangeStacks.get(j), mRearrangeGravities.get(k));
                }
            }
        }
        mRearrangeContexts.clear();
        mRearrangeStacks.clear();
        mRearrangeGravities.clear();
        finishRearrangeAnimationPass();
    }

    /**
     * Places the toasts of one group in show order. Each toast's target offset is the total width
     * (horizontal stack) or height (vertical stack) of the earlier shown members; with STACK_NONE
     * every member keeps offset 0 and they overlap at the base position.
     */
    private void rearrangeToasts(Context context, int stack, int gravity) {
        int xOffset = 0;
        int yOffset = 0;
        for (final ToastData toastData : mToasts) {
            final View v = toastData.mParams.mViewRef.get();
            if (v != null) {
                if (v.getContext() == context) {
                    if (toastData.mParams.mStack == stack) {
                        if (toastData.mParams.mGravity == gravity) {
                            // Views that are not shown take no space in the stack.
                            if (v.isShown()) {
                                final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) v.getLayoutParams();
                                if (layoutParams != null) {
                                    // x and y are the current position relative to the toast's own
                                    // base offset mDx and mDy.
                                    final int x = layoutParams.x
                                            - toastData.mParams.mDx;
                                    final int y = layoutParams.y
                                            - toastData.mParams.mDy;
                                    if (xOffset != x || yOffset != y) {
                                        // A positive delta means the toast must move to a larger
                                        // offset, and it jumps there at once. Otherwise it slides
                                        // from the recorded start toward the target. For example,
                                        // target 0 and start 100 give 0 - (0 - 100) * 0.75 = 75 at
                                        // 200 ms, and 0 from 400 ms on.
                                        final int dX = xOffset - x;
                                        final int dY = yOffset - y;
                                        // Measured from the start time set by
                                        // startRearrangeAnimationPass.
                                        final long dTime = Math.abs(SystemClock.elapsedRealtime() - toastData.mAnimationStartTime);
                                        if (dX > 0) {
                                            layoutParams.x = toastData.mParams.mDx + xOffset;
                                        } else {
                                            // Setting the flag makes finishRearrangeAnimationPass
                                            // post another pass; once the position matches the
                                            // target, this block is skipped and the flag stays
                                            // false.
                                            toastData.mIsAnimationRequired = true;
                                            layoutParams.x = toastData.mParams.mDx + xOffset - (int)((xOffset - toastData.mAnimationStartDx) * INTERPOLATOR.getInterpolation(dTime));
                                        }
                                        if (dY > 0) {
                                            layoutParams.y = toastData.mParams.mDy + yOffset;
                                        } else {
                                            toastData.mIsAnimationRequired = true;
                                            layoutParams.y = toastData.mParams.mDy + yOffset - (int)((yOffset - toastData.mAnimationStartDy) * INTERPOLATOR.getInterpolation(dTime));
                                        }
                                        getWindowManager(v.getContext()).updateViewLayout(v, layoutParams);
                                    }
                                    // The offset grows for every shown member, whether or not its
                                    // window was moved.
                                    if (toastData.mParams.mStack == STACK_HORIZONTAL) {
                                        xOffset += v.getWidth();
                                    } else if (toastData.mParams.mStack == STACK_VERTICAL) {
                                        yOffset += v.getHeight();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps a single pending hide runnable aimed at the earliest deadline. Nothing is posted when
     * the list is empty, and a deadline already past gives a delay of 0.
     */
    private void rescheduleHideTimer() {
        mHandler.removeCallbacks(mHideToastRunnable);
        long time = Long.MAX_VALUE;
        for (final ToastData toastData : mToasts) {
            if (toastData.mHideTime < time) {
                time = toastData.mHideTime;
            }
        }
        if (time != Long.MAX_VALUE) {
            final long timeDelta = Math.max(time - SystemClock.elapsedRealtime(), 0);
            mHandler.postDelayed(mHideToastRunnable, timeDelta);
        }
    }

    /**
     * Removing before posting merges several requests made in one handler turn into one rearrange
     * pass.
     */
    private void rescheduleRearrangeTimer() {
        mHandler.removeCallbacks(mRearrangeToastsRunnable);
        mHandler.post(mRearrangeToastsRunnable);
    }

    private final Runnable mHideToastRunnable = new Runnable() {
        @Override
        public void run() {
            final long time = SystemClock.elapsedRealtime();
            // Removes every expired entry in one run, then re-arms the timer for the next
            // deadline.
            for (int i = mToasts.size() - 1; i >= 0; --i) {
                if (mToasts.get(i).mHideTime <= time) {
                    detachToastFromWindowManager(mToasts.remove(i));
                }
            }
            rescheduleHideTimer();
        }
    };

    private final Runnable mRearrangeToastsRunnable = new Runnable() {
        @Override
        public void run() {
            rearrangeToasts();
        }
    };

    /**
     * A size change moves the toasts that follow in the same stack, so a rearrange pass is queued.
     */
    private final View.OnLayoutChangeListener mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            rescheduleRearrangeTimer();
        }
    };

    private final View.OnClickListener mDefaultOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Hides only the clicked toast.
            ToastWindowManager.getInstance().hideToasts(view);
        }
    };

    /**
     * Created only through Builder, since both constructors are private. The view and click
     * listener are held weakly, so the caller must keep them referenced elsewhere or they may be
     * collected.
     */
    public static class Params {
        private WeakReference<View> mViewRef = null;
        /**
         * Defaults: vertical stacking, wrap-content size, bottom-center gravity and the short
         * duration.
         */
        private int mStack = STACK_VERTICAL;
        private int mWidth = WindowManager.LayoutParams.WRAP_CONTENT;
        private int mHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        private int mGravity = Gravity.BOTTOM | Gravity.CENTER;
        /**
         * Milliseconds added to elapsedRealtime() when the entry is created.
         */
        private long mDuration = SHORT_DURATION;
        /**
         * Base window offsets; the stack offset computed during rearrangement is added on top of
         * them.
         */
        private int mDx = 0;
        private int mDy = 0;
        private float mHorizontalMargin = 0f;
        private float mVerticalMargin = 0f;
        private int mAnimationStyleResId = android.R.style.Animation_Toast;
        private float mDimBehind = 0f;
        private WeakReference<View.OnClickListener> mOnClickListenerRef = null;

        private Params() {}

        /**
         * Makes new weak references to the same referents, so the copy does not keep the view or
         * listener alive.
         */
        private Params(Params params) {
            mViewRef = params.mViewRef != null ? new WeakReference<View>(params.mViewRef.get()) : null;
            mStack = params.mStack;
            mWidth = params.mWidth;
            mHeight = params.mHeight;
            mGravity = params.mGravity;
            mDuration = params.mDuration;
            mDx = params.mDx;
            mDy = params.mDy;
            mHorizontalMargin = params.mHorizontalMargin;
            mVerticalMargin = params.mVerticalMargin;
            mAnimationStyleResId = params.mAnimationStyleResId;
            mDimBehind = params.mDimBehind;
            mOnClickListenerRef = params.mOnClickListenerRef != null ? new WeakReference<View.OnClickListener>(params.mOnClickListenerRef.get()) : null;
        }
    }

    /**
     * Pairs a private copy of the params with an absolute hide time on the elapsedRealtime clock,
     * plus the per-toast animation state used by the rearrange passes.
     */
    private static class ToastData {
        public final Params mParams;
        public final long mHideTime;
        /**
         * 0 means no animation has started for this entry.
         */
        public long mAnimationStartTime = 0;
        /**
         * Position relative to the base offset when the current slide began; the interpolation
         * moves from here to the target.
         */
        public int mAnimationStartDx = 0;
        public int mAnimationStartDy = 0;
        /**
         * Set during a group layout pass when the toast has not yet reached its target.
         */
        public boolean mIsAnimationRequired = false;

        public ToastData(Params params) {
            mParams = new Params(params);
            // A duration near Long.MAX_VALUE overflows to a negative hide time, so such a toast
            // expires on the next hide check.
            mHideTime = SystemClock.elapsedRealtime() + params.mDuration;
        }
    }

    /**
     * Collects settings into one Params; build() returns a copy, so the builder can be reused for
     * further toasts.
     */
    public static class Builder {
        private final Params mParams = new Params();

        public Builder() {}

        public Builder setView(View view) {
            mParams.mViewRef = new WeakReference<View>(view);
            return this;
        }

        public Builder setStack(int stack) {
            mParams.mStack = stack;
            return this;
        }

        public Builder setWidth(int width) {
            mParams.mWidth = width;
            return this;
        }

        public Builder setHeight(int height) {
            mParams.mHeight = height;
            return this;
        }

        public Builder setGravity(int gravity) {
            mParams.mGravity = gravity;
            return this;
        }

        public Builder setDuration(long duration) {
            mParams.mDuration = duration;
            return this;
        }

        public Builder setDx(int dX) {
            mParams.mDx = dX;
            return this;
        }

        public Builder setDy(int dY) {
            mParams.mDy = dY;
            return this;
        }

        public Builder setHorizontalMargin(float horizontalMargin) {
            mParams.mHorizontalMargin = horizontalMargin;
            return this;
        }

        public Builder setVerticalMargin(float verticalMargin) {
            mParams.mVerticalMargin = verticalMargin;
            return this;
        }

        public Builder setAnimationStyleResId(int animationStyleResId) {
            mParams.mAnimationStyleResId = animationStyleResId;
            return this;
        }

        public Builder setDimBehind(float dimBehind) {
            mParams.mDimBehind = dimBehind;
            return this;
        }

        public Params build() {
            return new Params(mParams);
        }

        public Builder setOnClickListener(View.OnClickListener onClickListener) {
            // Only a weak reference is kept, so an anonymous listener with no other reference may
            // be collected before a click.
            mParams.mOnClickListenerRef = new WeakReference<View.OnClickListener>(onClickListener);
            return this;
        }
    }
}
