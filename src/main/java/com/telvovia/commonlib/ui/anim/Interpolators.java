/*
 * Provides three stateless curves that map animation progress in [0, 1] to a fraction in [0, 1].
 * Each is kept per thread through a ThreadLocal, so a getter returns the same instance on one
 * thread and never shares it with another.
 */
package com.telvovia.commonlib.ui.anim;

import android.view.animation.Interpolator;

public class Interpolators {

    public static LinearInterpolator getLinearInterpolator() {
        return LINEAR_INTERPOLATOR.get();
    }

    public static AcceleratedInterpolator getAcceleratedInterpolator() {
        return ACCELERATED_INTERPOLATOR.get();
    }

    public static DeceleratedInterpolator getDeceleratedInterpolator() {
        return DECELERATED_INTERPOLATOR.get();
    }

    /**
     * initialValue() runs on a thread's first get() and creates that thread's instance.
     */
    private static final ThreadLocal<LinearInterpolator> LINEAR_INTERPOLATOR = new ThreadLocal<LinearInterpolator>() {
        @Override
        protected LinearInterpolator initialValue() {
            return new LinearInterpolator();
        }
    };

    private static final ThreadLocal<AcceleratedInterpolator> ACCELERATED_INTERPOLATOR = new ThreadLocal<AcceleratedInterpolator>() {
        @Override
        protected AcceleratedInterpolator initialValue() {
            return new AcceleratedInterpolator();
        }
    };

    private static final ThreadLocal<DeceleratedInterpolator> DECELERATED_INTERPOLATOR = new ThreadLocal<DeceleratedInterpolator>() {
        @Override
        protected DeceleratedInterpolator initialValue() {
            return new DeceleratedInterpolator();
        }
    };

    static class LinearInterpolator implements Interpolator {

        private LinearInterpolator() { }

        @Override
        public float getInterpolation(float input) {
            // Clamps progress outside the range; for example, 1.3 maps to 1.
            return Math.min(Math.max(input, 0.0f), 1.0f);
        }
    }

    public static class AcceleratedInterpolator implements Interpolator {

        private AcceleratedInterpolator() { }

        @Override
        public float getInterpolation(float input) {
            // Squaring makes the curve start slow and speed up: 0.5 maps to 0.25.
            return Math.min(Math.max(input * input, 0.0f), 1.0f);
        }
    }

    private static class DeceleratedInterpolator implements Interpolator {

        private DeceleratedInterpolator() { }

        @Override
        public float getInterpolation(float input) {
            // The square root makes the curve start fast and slow down: 0.25 maps to 0.5.
            return Math.min(Math.max((float) Math.sqrt(input), 0.0f), 1.0f);
        }
    }
}
