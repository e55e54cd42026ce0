/*
 * Integer version of the float animatable: animate() stores the endpoints, the velocity and the
 * start time, and each calculate() call recomputes mValue from the milliseconds elapsed on
 * SystemClock.elapsedRealtime() until it reaches the target. Unlike the float version, it accepts
 * any endpoints and settles trivial cases inside animate(): with no positive duration, or with
 * equal endpoints, it starts already finished on the target.
 */
package com.telvovia.commonlib.ui.anim;

import android.os.SystemClock;
import android.view.animation.Interpolator;

public class AnimatableIntVariable {

    private final int mDuration;
    private final Interpolator mInterpolator;

    private int mStartValue = 0;
    private int mTargetValue = 0;
    private long mStartTime = 0;
    private float mStartVelocity = 0;

    private int mValue = 0;
    private boolean mIsFinished = true;

    public AnimatableIntVariable(final int duration, final Interpolator interpolator) {
        mDuration = duration;
        mInterpolator = interpolator;
    }

    public AnimatableIntVariable() {
        this(AnimationDurations.DURATION_SHORT);
    }

    public AnimatableIntVariable(final int duration) {
        this(duration, Interpolators.getLinearInterpolator());
    }

    public AnimatableIntVariable(final Interpolator interpolator) {
        this(AnimationDurations.DURATION_SHORT, interpolator);
    }

    public void animate(final int startValue, final int endValue) {
        animate(startValue, endValue, 0);
    }

    public void animate(final int startValue, final int targetValue, final float startVelocity) {

        mStartValue = startValue;
        mTargetValue = targetValue;
        mStartVelocity = startVelocity;
        mStartTime = SystemClock.elapsedRealtime();
        // Example: with duration 0, animate(3, 9) leaves the value at 9 and finished; with
        // duration 250, animate(3, 3) is finished on 3 before any calculate().
        mValue = (mDuration > 0 ? mStartValue : targetValue);
        mIsFinished = (mValue == targetValue);
    }

    public void updateTargetValue(final int targetValue) {
        mTargetValue = targetValue;
    }

    public void abort() {
        mIsFinished = true;
    }

    public void finish() {
        mValue = mTargetValue;
        mIsFinished = true;
    }

    public AnimatableIntVariable calculate() {

        if (!mIsFinished) {

            // This branch also covers a target moved onto the start by updateTargetValue(); the
            // value settles there and the run ends.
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
                        final int dValue = (mTargetValue - mStartValue);
                        final int minValue = (dValue > 0 ? mStartValue : mTargetValue);
                        final int maxValue = (dValue < 0 ? mStartValue : mTargetValue);
                        // The int cast truncates the velocity term toward zero, while the curve
                        // term is rounded. Example: target 10 from 0, duration 500 and dTime 125
                        // give percent 0.25 and Math.round(2.5) = 3 on a linear curve; a velocity
                        // of 100 per second adds (int) 12.5 = 12, for 15.
                        mValue = mStartValue + (int) (mStartVelocity * dTime / 1000.0f) + Math.round(mInterpolator.getInterpolation(percent) * dValue);
                        mValue = Math.min(Math.max(mValue, minValue), maxValue);
                    }
                } else {
                    mValue = mStartValue;
                }

                // Finishes once the value reaches the target, whether the clock or the clamp put
                // it there.
                mIsFinished = (mValue == mTargetValue);

            } else {
                mValue = mTargetValue;
                mIsFinished = true;
            }
        }

        return this;
    }

    public int getStartValue() {
        return mStartValue;
    }

    public int getTargetValue() {
        return mTargetValue;
    }

    public int getValue() {
        return mValue;
    }

    public boolean isFinished() {
        return mIsFinished;
    }
}
