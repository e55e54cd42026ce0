/*
 * Collects alpha, scale and visibility changes for one view and starts them together. The schedule
 * methods store a target with its delay and duration and return this for chaining.
 * startAnimation() cancels whatever is running, then starts each scheduled animation once and
 * clears its flag. The view is held through a WeakReference, so this object does not keep it
 * alive, and nothing is started once the view is gone. The constructor's delay and duration are
 * the defaults for the one-argument schedule overloads.
 */
package com.telvovia.commonlib.ui.anim;

import android.view.View;

import java.lang.ref.WeakReference;

public class ViewAnimator {

    /**
     * It is an inner class, not a static one, so reset() can read the view and the enclosing
     * animator's default delay and duration.
     */
    private abstract class AbsAnimationParams {

        public boolean mIsScheduled = false;
        public int mDelay = 0;
        public int mDuration = 0;

        /**
         * Clears the schedule. If the view still exists, it reloads the defaults and lets the
         * subclass copy the view's current value, so the getters report the live state until
         * something is scheduled.
         */
        public void reset() {

            final View view = getView();

            mIsScheduled = false;

            if (view != null) {
                mDelay = ViewAnimator.this.mDelay;
                mDuration = ViewAnimator.this.mDuration;
                doReset(view);
            }
        }

        protected void doReset(final View view) {
        }
    }

    private class VisibilityAnimationParams extends AbsAnimationParams {
        public int mVisibility = View.VISIBLE;

        @Override
        protected void doReset(final View view) {
            super.doReset(view);
            mVisibility = view.getVisibility();
        }
    }

    private class AlphaAnimationParams extends AbsAnimationParams {
        public float mAlpha = 1.0f;

        @Override
        protected void doReset(View view) {
            super.doReset(view);
            mAlpha = view.getAlpha();
        }
    }

    private class ScaleAnimationParams extends AbsAnimationParams {
        public float mScaleX = 1.0f;
        public float mScaleY = 1.0f;

        @Override
        protected void doReset(View view) {
            super.doReset(view);
            mScaleX = view.getScaleX();
            mScaleY = view.getScaleY();
        }
    }

    private final int mDelay;
    private final int mDuration;

    private final WeakReference<View> mViewRef;

    private final VisibilityAnimation mVisibilityAnimation = new VisibilityAnimation();
    private final VisibilityAnimationParams mVisibilityAnimationParams = new VisibilityAnimationParams();

    private final AlphaAnimation mAlphaAnimation = new AlphaAnimation();
    private final AlphaAnimationParams mAlphaAnimationParams = new AlphaAnimationParams();

    private final ScaleAnimation mScaleAnimation = new ScaleAnimation();
    private final ScaleAnimationParams mScaleAnimationParams = new ScaleAnimationParams();

    public ViewAnimator(final View view, final int delay, final int duration) {

        mViewRef = ((view != null ? new WeakReference<View>(view) : null));
        mDelay = delay;
        mDuration = duration;

        // mViewRef, mDelay and mDuration must be set before these calls because reset() reads
        // them. With a null view the params keep their field defaults, such as alpha 1 and delay
        // 0.
        mVisibilityAnimationParams.reset();
        mAlphaAnimationParams.reset();
        mScaleAnimationParams.reset();
    }

    public ViewAnimator(final View view) {
        this(view, 0, 0);
    }

    /**
     * The cast is unchecked: T is inferred at the call site, so asking for the wrong View subtype
     * throws ClassCastException there. The result is null when no view was given or it has been
     * collected.
     */
    public <T extends View> T getView() {
        return ((mViewRef != null ? (T) mViewRef.get() : null));
    }

    public void cancelAnimation() {
        mVisibilityAnimation.cancel();
        mAlphaAnimation.cancel();
        mScaleAnimation.cancel();
    }

    public void endAnimation() {
        mVisibilityAnimation.end();
        mAlphaAnimation.end();
        mScaleAnimation.end();
    }

    public void startAnimation() {
        // The local reference keeps the view alive through this call. If the view is already gone,
        // running animations are still cancelled, but the schedule flags stay set.
        final View view = getView();
        cancelAnimation();
        if (view != null) {
            if (mVisibilityAnimationParams.mIsScheduled) {
                mVisibilityAnimationParams.mIsScheduled = false;
                mVisibilityAnimation.start(view, mVisibilityAnimationParams.mVisibility, mVisibilityAnimationParams.mDelay, mVisibilityAnimationParams.mDuration);
            }
            // Alpha and scale skip a target the view already shows; for example, a scheduled alpha
            // of 0 on a view already at 0 starts no fade, since everything was cancelled just
            // above.
            if (mAlphaAnimationParams.mIsScheduled) {
                mAlphaAnimationParams.mIsScheduled = false;
                mAlphaAnimation.start(view, mAlphaAnimationParams.mAlpha, mAlphaAnimationParams.mDelay, mAlphaAnimationParams.mDuration);
            }
            if (mScaleAnimationParams.mIsScheduled) {
                mScaleAnimationParams.mIsScheduled = false;
                mScaleAnimation.start(view, mScaleAnimationParams.mScaleX, mScaleAnimationParams.mScaleY, mScaleAnimationParams.mDelay, mScaleAnimationParams.mDuration);
            }
        }
    }

    public ViewAnimator scheduleVisibilityAnimation(final int visibility) {
        return scheduleVisibilityAnimation(visibility, mDelay, mDuration);
    }

    public ViewAnimator scheduleVisibilityAnimation(final int visibility, final int delay, final int duration) {
        // Scheduling again before startAnimation() replaces the earlier target.
        mVisibilityAnimationParams.mIsScheduled = true;
        mVisibilityAnimationParams.mVisibility = visibility;
        mVisibilityAnimationParams.mDelay = delay;
        mVisibilityAnimationParams.mDuration = duration;
        return this;
    }

    /**
     * Returns the last scheduled value even after it has started, or the value captured at
     * construction if nothing was scheduled.
     */
    public int getScheduledVisibility() {
        return mVisibilityAnimationParams.mVisibility;
    }

    public ViewAnimator scheduleAlphaAnimation(final float alpha) {
        return scheduleAlphaAnimation(alpha, mDelay, mDuration);
    }

    public ViewAnimator scheduleAlphaAnimation(final float alpha, final int delay, final int duration) {
        mAlphaAnimationParams.mIsScheduled = true;
        mAlphaAnimationParams.mAlpha = alpha;
        mAlphaAnimationParams.mDelay = delay;
        mAlphaAnimationParams.mDuration = duration;
        return this;
    }

    public float getScheduledAlpha() {
        return mAlphaAnimationParams.mAlpha;
    }

    public ViewAnimator scheduleScaleAnimation(final float scale) {
        return scheduleScaleAnimation(scale, mDelay, mDuration);
    }

    public ViewAnimator scheduleScaleAnimation(final float scale, final int delay, final int duration) {
        mScaleAnimationParams.mIsScheduled = true;
        mScaleAnimationParams.mScaleX = scale;
        mScaleAnimationParams.mScaleY = scale;
        mScaleAnimationParams.mDelay = delay;
        mScaleAnimationParams.mDuration = duration;
        return this;
    }

    public float getScheduledScaleX() {
        return mScaleAnimationParams.mScaleX;
    }

    public float getScheduledScaleY() {
        return mScaleAnimationParams.mScaleY;
    }
}
