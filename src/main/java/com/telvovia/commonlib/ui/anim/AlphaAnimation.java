/*
 * Fades a view's alpha with an ObjectAnimator, or sets it at once when the duration is not
 * positive. The toggle and two-argument start overloads pick a target and pass it to the full
 * start(). That method cancels any running fade, records both endpoints and attaches an end
 * callback that releases mAnimator and sets the final alpha.
 */
package com.telvovia.commonlib.ui.anim;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import com.telvovia.commonlib.utils.CommonUtils;

public class AlphaAnimation extends AbsAnimation<Animator> {

    private float mAlphaStart = 0.0f;
    private float mAlphaEnd = 0.0f;

    public AlphaAnimation() {
    }

    public float getAlphaStart() {
        return mAlphaStart;
    }

    public float getAlphaEnd() {
        return mAlphaEnd;
    }

    public void toggle(final View view, final float alphaStart, final float alphaEnd, final int delay, final int duration) {
        // While a fade runs, its end value counts as the current alpha, so repeated toggles flip
        // direction. Example: endpoints 0 and 1 with an idle view at 0.2 give differences 0.2 and
        // 0.8, so it fades to 1; a tie also picks alphaEnd.
        final float currentAlpha = (mAnimator != null ? mAlphaEnd : view.getAlpha());
        final float startDiff = Math.abs(alphaStart - currentAlpha);
        final float endDiff = Math.abs(alphaEnd - currentAlpha);
        cancel();
        // Animate towards whichever endpoint is farther from the current alpha
        start(view, (startDiff > endDiff ? alphaStart : alphaEnd), delay, duration);
    }

    public void start(final View view, final float alpha, final int delay, final int duration) {
        // Nothing happens when the view already shows the target and no fade runs. A running fade
        // is restarted from the view's current alpha.
        if (!CommonUtils.floatEquals(view.getAlpha(), alpha, Float.NaN) || mAnimator != null) {
            start(view, view.getAlpha(), alpha, delay, duration);
        }
    }

    public void start(final View view, final float alphaStart, final float alphaEnd, final int delay, final int duration) {

        cancel();

        mAlphaStart = alphaStart;
        mAlphaEnd = alphaEnd;

        if (duration > 0) {

            mAnimator = ObjectAnimator.ofFloat(view, "alpha", alphaStart, alphaEnd);
            mAnimator.setStartDelay(Math.max(delay, 0));
            mAnimator.setDuration(Math.max(duration, 0));
            mAnimator.addListener(new AnimatorListenerImpl() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    mAnimator.removeListener(this);
                    mAnimator = null;
                    // onAnimationEnd also arrives after a cancel, so this flag keeps a cancelled
                    // fade from jumping to its end alpha.
                    if (!mIsCanceled) {
                        view.setAlpha(alphaEnd);
                    }
                    super.onAnimationEnd(animator);
                }
            });
            mAnimator.start();

        } else {
            onAnimationStart();
            view.setAlpha(alphaEnd);
            onAnimationEnd();
        }
    }
}
