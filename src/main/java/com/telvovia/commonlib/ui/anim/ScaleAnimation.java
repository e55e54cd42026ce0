/*
 * Scales a view on X and Y together with two ObjectAnimators played by one AnimatorSet, or sets
 * the scale at once when the duration is not positive. The toggle and shorter start overloads pick
 * a target and pass it to the seven-argument start(). That method cancels any running scale,
 * records all four endpoints and attaches an end callback that releases mAnimator and sets the
 * final scale unless cancelled. The single-scale overloads use the same value for both axes.
 */
package com.telvovia.commonlib.ui.anim;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.telvovia.commonlib.utils.CommonUtils;

public class ScaleAnimation extends AbsAnimation<AnimatorSet> {

    private float mScaleXStart = 0.0f;
    private float mScaleXEnd = 0.0f;
    private float mScaleYStart = 0.0f;
    private float mScaleYEnd = 0.0f;

    public ScaleAnimation() {
    }

    public float getScaleXStart() {
        return mScaleXStart;
    }

    public float getScaleXEnd() {
        return mScaleXEnd;
    }

    public float getScaleYStart() {
        return mScaleYStart;
    }

    public float getScaleYEnd() {
        return mScaleYEnd;
    }

    public void toggle(final View view, final float scaleStart, final float scaleEnd, final int delay, final int duration) {
        toggle(view, scaleStart, scaleStart, scaleEnd, scaleEnd, delay, duration);
    }

    public void toggle(final View view, float scaleXStart, float scaleYStart, float scaleXEnd, float scaleYEnd, final int delay, final int duration) {

        // While a scale runs, its end scale stands in for the current one, so repeated toggles
        // alternate between targets.
        final float currentScaleX = (mAnimator != null ? mScaleXEnd : view.getScaleX());
        final float currentScaleY = (mAnimator != null ? mScaleYEnd : view.getScaleY());

        final float startDiffX = scaleXStart - currentScaleX;
        final float startDiffY = scaleYStart - currentScaleY;
        final float endDiffX = scaleXEnd - currentScaleX;
        final float endDiffY = scaleYEnd - currentScaleY;

        // Distances are Euclidean over both axes. Example: current (1, 1), start (0.5, 0.5) and
        // end (1, 1) give about 0.707 against 0, so it heads to the start; a tie heads to the end.
        final double startDistance = Math.sqrt(startDiffX * startDiffX + startDiffY * startDiffY);
        final double endDistance = Math.sqrt(endDiffX * endDiffX + endDiffY * endDiffY);

        cancel();

        // Animate towards whichever endpoint is farther from the current scale
        start(view, (startDistance > endDistance ? scaleXStart : scaleXEnd), (startDistance > endDistance ? scaleYStart : scaleYEnd), delay, duration);
    }

    public void start(final View view, final float scale, final int delay, final int duration) {
        start(view, scale, scale, delay, duration);
    }

    public void start(final View view, final float scaleX, final float scaleY, final int delay, final int duration) {
        // The scale restarts when either axis differs from the target or an animation is running.
        // It then begins from the view's current scale, so a redirected animation continues from
        // where it is.
        if (!CommonUtils.floatEquals(view.getScaleX(), scaleX, Float.NaN)
                || !CommonUtils.floatEquals(view.getScaleY(), scaleY, Float.NaN)
                || mAnimator != null) {
            start(view, view.getScaleX(), view.getScaleY(), scaleX, scaleY, delay, duration);
        }
    }

    public void start(final View view, float scaleXStart, float scaleYStart, float scaleXEnd, float scaleYEnd, final int delay, final int duration) {

        cancel();

        mScaleXStart = scaleXStart;
        mScaleXEnd = scaleXEnd;

        mScaleYStart = scaleYStart;
        mScaleYEnd = scaleYEnd;

        if (duration > 0) {

            mAnimator = new AnimatorSet();
            // The listener sits on the set, so start and end are reported once for both axes.
            // onAnimationEnd also follows a cancel, which is why mIsCanceled decides whether to
            // set the end scale.
            mAnimator.addListener(new AnimatorListenerImpl() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    mAnimator.removeListener(this);
                    mAnimator = null;
                    if (!mIsCanceled) {
                        view.setScaleX(scaleXEnd);
                        view.setScaleY(scaleYEnd);
                    }
                    super.onAnimationEnd(animator);
                }
            });

            final Animator scaleX = ObjectAnimator.ofFloat(view, "scaleX", scaleXStart, scaleXEnd);
            final Animator scaleY = ObjectAnimator.ofFloat(view, "scaleY", scaleYStart, scaleYEnd);

            // Each child gets the duration, but the set gets the start delay, so both axes begin
            // together.
            scaleX.setDuration(Math.max(duration, 0));
            scaleY.setDuration(Math.max(duration, 0));
            mAnimator.setStartDelay(Math.max(delay, 0));
            mAnimator.playTogether(scaleX, scaleY);
            mAnimator.start();

        } else {
            onAnimationStart();
            view.setScaleX(scaleXEnd);
            view.setScaleY(scaleYEnd);
            onAnimationEnd();
        }
    }
}
