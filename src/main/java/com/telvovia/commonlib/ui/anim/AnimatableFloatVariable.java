/*
 * Computes a float animation that a caller polls each frame: animate() stores the start, the
 * target, a start velocity and the time. Each calculate() call then derives the value from the
 * milliseconds elapsed on SystemClock.elapsedRealtime(). The value follows the interpolator from
 * start to target, plus velocity times elapsed seconds, and is kept between the two endpoints;
 * isFinished() turns true once it equals the target. abort() freezes the value, finish() jumps to
 * the target, and updateTargetValue() changes the target without restarting the clock.
 */
package com.telvovia.commonlib.ui.anim;

import android.os.SystemClock;
import android.view.animation.Interpolator;

public class AnimatableFloatVariable {

    private final int mDuration;
    private final Interpolator mInterpolator;

    private float mStartValue = 0;
    private float mTargetValue = 0;
    private long mStartTime = 0;
    private float mStartVelocity = 0;

    private float mValue = 0;
    private boolean mIsFinished = true;

    public AnimatableFloatVariable(final int duration, final Interpolator interpolator) {
        mDuration = duration;
        mInterpolator = interpolator;
    }

    public AnimatableFloatVariable() {
        this(AnimationDurations.DURATION_SHORT);
    }

    public AnimatableFloatVariable(final int duration) {
        this(duration, Interpolators.getLinearInterpolator());
    }

    public AnimatableFloatVariable(final Interpolator interpolator) {
        this(AnimationDurations.DURATION_SHORT, interpolator);
    }

    public void animate(final float startValue, final float endValue) {
        animate(startValue, endValue, 0);
    }

    public void animate(final float startValue, final float targetValue, final float startVelocity) {

        // Only the endpoints are checked here; the velocity is accepted as given.
        if (Float.isNaN(startValue) || Float.isInfinite(startValue)
            || Float.isNaN(targetValue) || Float.isInfinite(targetValue)) {
            throw new IllegalArgumentException();
        }

        mStartValue = startValue;
        mTargetValue = targetValue;
        mStartVelocity = startVelocity;
        mStartTime = SystemClock.elapsedRealtime();
        mValue = mStartValue;
        mIsFinished = false;
    }

    public void updateTargetValue(final float targetValue) {
        mTargetValue = targetValue;
    }

    /**
     * Keeps the last computed value, unlike finish().
     */
    public void abort() {
        mIsFinished = true;
    }

    public void finish() {
        mValue = mTargetValue;
        mIsFinished = true;
    }

    public AnimatableFloatVariable calculate() {

        if (!mIsFinished) {

            if (mInterpolator == null || mStartValue == mTargetValue) {
                mValue = mStartValue;
                mIsFinished = true;
            } else if (mDuration > 0) {

                final long currentTime = SystemClock.elapsedRealtime();
                final long dTime = Math.abs(currentTime - mStartTime);
                if (dTime > 0) {
                    float percent = (float) dTime / (float) mDuration;
                    percent = Math.min(Math.max(percent, 0.0f), 1.0f);
                    if (percent == 0.0f) {
                        mValue = mStartValue;
                    } else if (percent == 1.0f) {
                        mValue = mTargetValue;
                    } else {
                        final float dValue = (mTargetValue - mStartValue);
                        final float minValue = (dValue > 0 ? mStartValue : mTargetValue);
                        final float maxValue = (dValue < 0 ? mStartValue : mTargetValue);
                        // Example: start 0, target 100, duration 250 and dTime 125 give percent
                        // 0.5, so a linear curve yields 50. A start velocity of 200 per second
                        // adds 200*125/1000 = 25, for 75 in all. The clamp below stops the
                        // velocity from carrying the value past 100.
                        mValue = mStartValue + (mStartVelocity * dTime / 1000.0f) + mInterpolator.getInterpolation(percent) * dValue;
                        mValue = Math.min(Math.max(mValue, minValue), maxValue);
                    }
                } else {
                    mValue = mStartValue;
                }

                // The clamp can reach the target before the full duration, and that also ends the
                // run.
                mIsFinished = (mValue == mTargetValue);

            } else {
                mValue = mTargetValue;
                mIsFinished = true;
            }
        }

        return this;
    }

    public float getStartValue() {
        return mStartValue;
    }

    public float getTargetValue() {
        return mTargetValue;
    }

    public float getValue() {
        return mValue;
    }

    public boolean isFinished() {
        return mIsFinished;
    }
}
