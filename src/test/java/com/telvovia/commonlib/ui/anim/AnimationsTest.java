/*
 * Runs a chained ViewAnimator on one view and a standalone AlphaAnimation on another on
 * Robolectric's main looper. It checks their end values, that the end listener runs once, and that
 * the in-progress flag clears. It then steps an AnimatableFloatVariable through time by moving the
 * system clock and reading its value at the middle and past the end.
 */
package com.telvovia.commonlib.ui.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AnimationsTest {

    @Test
    public void viewAnimationsRunToTheirEndValues() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final View view = new View(activity);
        activity.setContentView(view);
        // An array, so the anonymous listener can change the count.
        final int[] ends = new int[1];
        // The three animations are queued on the animator and started together by startAnimation.
        new ViewAnimator(view, 50, 300)
                .scheduleAlphaAnimation(0.25f)
                .scheduleScaleAnimation(2f)
                .scheduleVisibilityAnimation(View.INVISIBLE)
                .startAnimation();
        final AlphaAnimation fade = new AlphaAnimation();
        final View other = new View(activity);
        fade.setListener(new AnimationListener() {
            @Override
            public void onAnimationStart() {
            }

            @Override
            public void onAnimationEnd() {
                ends[0]++;
            }

            @Override
            public void onAnimationCancel() {
            }
        });
        fade.start(other, 0f, 0, 200);
        assertTrue(fade.isInProgress());

        // One second is longer than any of the durations set above, so every animation has
        // finished by the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0.25f, view.getAlpha(), 0f);
        assertEquals(2f, view.getScaleX(), 0f);
        assertEquals(2f, view.getScaleY(), 0f);
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertEquals(0f, other.getAlpha(), 0f);
        // onAnimationEnd ran exactly once, and the fade reached alpha 0.
        assertEquals(1, ends[0]);
        assertFalse(fade.isInProgress());

        // A value animated over 200 ms is half way at 100 ms and at its target at the end
        final AnimatableFloatVariable value = new AnimatableFloatVariable(200);
        value.animate(10f, 30f);
        // 100 ms into a 200 ms run from 10 to 30 is half way, and half way gives 10 + (30 - 10) /
        // 2 = 20.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 100);
        assertEquals(20f, value.calculate().getValue(), 0.01f);
        // 300 ms after the start is past the 200 ms duration, so the value sits exactly at its
        // target and the variable reports finished.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 200);
        assertEquals(30f, value.calculate().getValue(), 0f);
        assertTrue(value.isFinished());
    }
}
