/*
 * Fades a view's alpha between 0 and 1 and sets its visibility at the ends, using an
 * ObjectAnimator on the alpha property. toggle picks which of two visibilities to head for. The
 * three-argument start skips work when the view already matches. The five-argument start records
 * the targets, cancels any previous run, and then either animates or applies the end state at
 * once. While an animator runs, mVisibilityEnd holds its target, so toggle reads the intended
 * state from it rather than from the view.
 */
package com.telvovia.commonlib.ui.anim;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import com.telvovia.commonlib.utils.CommonUtils;

public class VisibilityAnimation extends AbsAnimation<Animator> {

  /**
   * Targets of the latest five-argument start call; both are GONE until then.
   */
  private int mVisibilityStart;
  private int mVisibilityEnd;

  public VisibilityAnimation() {
    super();
    mVisibilityStart = View.GONE;
    mVisibilityEnd = View.GONE;
  }

  public int getVisibilityStart() {
    return mVisibilityStart;
  }

  public int getVisibilityEnd() {
    return mVisibilityEnd;
  }

  public void toggle(final View view, final int delay, final int duration) {
    toggle(view, View.GONE, View.VISIBLE, delay, duration);
  }

  public void toggle(final View view,
                     final int visibilityStart,
                     final int visibilityEnd,
                     final int delay,
                     final int duration) {
    // Compare against the target of a running animation, otherwise against the current view state
    final int visibility = (mAnimator != null ? mVisibilityEnd : view.getVisibility());
    // Only visible versus not visible counts here, so GONE and INVISIBLE are alike. With the
    // default GONE/VISIBLE pair, a visible view gives distanceStart 1 and distanceEnd 0 and heads
    // to GONE, while a hidden view gives 0 and 1 and heads to VISIBLE. A tie goes to
    // visibilityEnd.
    final float distanceStart =
        ((visibilityStart == View.VISIBLE) != (visibility == View.VISIBLE) ? 1f : 0f);
    final float distanceEnd =
        ((visibilityEnd == View.VISIBLE) != (visibility == View.VISIBLE) ? 1f : 0f);

    cancel();
    start(view, (distanceStart > distanceEnd ? visibilityStart : visibilityEnd), delay, duration);
  }

  public void start(final View view,
                    final int visibility,
                    final int delay,
                    final int duration) {
    // Restarts only if the visibility or alpha is off target or an animation is running, so a
    // repeated call on a settled view does nothing.
    if (view.getVisibility() != visibility ||
        !CommonUtils.floatEquals(view.getAlpha(),
            (visibility == View.VISIBLE ? 1f : 0f), Float.NaN) ||
        mAnimator != null) {

      start(view, view.getVisibility(), visibility, delay, duration);
    }
  }

  public void start(final View view,
                    final int visibilityStart,
                    final int visibilityEnd,
                    final int delay,
                    final int duration) {
    cancel();

    mVisibilityStart = visibilityStart;
    mVisibilityEnd = visibilityEnd;

    if (duration > 0) {
      // A visible view fades from its current alpha, so a reversed fade continues from where it
      // stopped. A hidden view starts from the alpha that its start visibility implies.
      final float start = (view.getVisibility() == View.VISIBLE ?
          view.getAlpha() : (visibilityStart == View.VISIBLE ? 1f : 0f));
      final float end = (visibilityEnd == View.VISIBLE ? 1f : 0f);

      mAnimator = ObjectAnimator.ofFloat(view, "alpha", start, end);
      //noinspection ConstantConditions
      mAnimator.setStartDelay(Math.max(delay, 0));
      //noinspection ConstantConditions
      mAnimator.setDuration(Math.max(duration, 0));
      mAnimator.addListener(new AnimatorListenerImpl() {

        @Override
        public void onAnimationStart(Animator animator) {
          super.onAnimationStart(animator);

          // The view is made visible at the start so that a fade in or out can be seen at all.
          if (visibilityStart == View.VISIBLE || visibilityEnd == View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
          }
        }

        @Override
        public void onAnimationEnd(Animator animator) {
          // The animator is cleared before the end state is applied, so start and toggle see no
          // running animation from here on.
          mAnimator.removeListener(this);
          mAnimator = null;

          // When mIsCanceled is set, visibility and alpha are left where the fade stopped.
          if (!mIsCanceled) {
            view.setVisibility(visibilityEnd);
            view.setAlpha(visibilityEnd == View.VISIBLE ? 1f : 0f);
          }

          super.onAnimationEnd(animator);
        }

      });
      mAnimator.start();

    } else {
      // A zero or negative duration applies the end state immediately, still wrapped in the start
      // and end callbacks.
      onAnimationStart();
      view.setVisibility(visibilityEnd);
      view.setAlpha(visibilityEnd == View.VISIBLE ? 1f : 0f);
      onAnimationEnd();
    }
  }

}
