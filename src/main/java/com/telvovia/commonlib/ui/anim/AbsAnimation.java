/*
 * Runs one view animation at a time: the Animator in mAnimator stays set while it runs, and its
 * start, end and cancel callbacks are passed on to an optional AnimationListener. Subclasses build
 * the animator and attach an AnimatorListenerImpl so the framework's callbacks reach the protected
 * hooks. Subclasses clear mAnimator when the animation ends, and cancel() and end() stop it from
 * outside.
 */
package com.telvovia.commonlib.ui.anim;

import android.animation.Animator;

public abstract class AbsAnimation<T extends Animator> {

    protected T mAnimator = null;
    protected AnimationListener mListener = null;

    public AbsAnimation() { }

    public void setListener(AnimationListener listener) {
        mListener = listener;
    }

    public boolean isInProgress() {
        return (mAnimator != null);
    }

    /**
     * For a running animator, the framework's cancel() calls onAnimationCancel and then
     * onAnimationEnd on its listeners before it returns, so those callbacks run before the
     * reference is dropped here.
     */
    public void cancel() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    public void end() {
        if (mAnimator != null) {
            mAnimator.end();
            mAnimator = null;
        }
    }

    protected void onAnimationStart() {
        notifyOnAnimationStart();
    }

    protected void onAnimationEnd() {
        notifyOnAnimationEnd();
    }

    protected void onAnimationCancel() {
        notifyOnAnimationCancel();
    }

    private void notifyOnAnimationStart() {
        if (mListener != null) {
            mListener.onAnimationStart();
        }
    }

    private void notifyOnAnimationEnd() {
        if (mListener != null) {
            mListener.onAnimationEnd();
        }
    }

    private void notifyOnAnimationCancel() {
        if (mListener != null) {
            mListener.onAnimationCancel();
        }
    }

    /**
     * It is an inner class, not a static one, so each callback reaches the hooks of the enclosing
     * animation. The public flags record which callbacks have fired, which lets an overriding
     * onAnimationEnd tell a cancel from a normal finish.
     */
    public class AnimatorListenerImpl implements Animator.AnimatorListener {

        public boolean mIsStarted = false;
        public boolean mIsEnded = false;
        public boolean mIsCanceled = false;

        @Override
        public void onAnimationStart(Animator animation) {
            mIsStarted = true;
            AbsAnimation.this.onAnimationStart();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            mIsEnded = true;
            AbsAnimation.this.onAnimationEnd();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            mIsCanceled = true;
            AbsAnimation.this.onAnimationCancel();
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }
}
