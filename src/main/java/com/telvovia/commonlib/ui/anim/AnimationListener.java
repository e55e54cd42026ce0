package com.telvovia.commonlib.ui.anim;

/**
 * Receives the start, end and cancel of an AbsAnimation.
 */
public interface AnimationListener {
    void onAnimationStart();

    void onAnimationEnd();

    void onAnimationCancel();
}
