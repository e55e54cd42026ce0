package com.telvovia.commonlib.utils;

/**
 * Math utilities.
 *
 */
public class MathUtils {
    /**
     * Return a value that's in between max and min.
     *
     * @param a
     *            value to clamp
     * @param min
     *            The min value inclusive
     * @param max
     *            The max value inclusive
     * @return a restricted within the provided min and max bounds
     */
    public static float clamp(float a, float min, float max) {
        // When min > max the result is always min, because Math.max is applied last. A NaN value
        // passes through as NaN.
        return Math.max(min, Math.min(a, max));
    }

    /**
     * Returns the linear interpolation of startValue & deltaValue based on the specified parameter.
     * Essentially, <code>startValue</code> refers to what happens at a factor of 0.0, and
     * <code>startValue + deltaValue</code> refers to what happens at a factor of 1.0, with
     * anything in between mapped to the corresponding location on the line between those values.
     *
     * @param startValue
     *            The start value
     * @param deltaValue
     *            The difference between the end value and the start value
     * @param factor
     *            the factor used to interpolate a value between <code>startValue</code> and
     *            <code>startValue + deltaValue</code>. Factor should be in range 0...1
     * @return The interpolated value
     */
    public static float lerp(float startValue, float deltaValue, float factor) {
        // The factor is not clamped. For start 10 and delta 4, a factor of 0.5 gives 12 and a
        // factor of 2 extrapolates to 18.
        return startValue + (factor * deltaValue);
    }

    /**
     * Return minimum from specified numbers.
     *
     * @param numbers
     *            The array of numbers to find out minimum
     * @return Returns minimum from the specified numbers. In case if there are no arguments it
     *         returns Integer.MAX_VALUE
     */
    public static int min(int... numbers) {
        int min = Integer.MAX_VALUE;
        for (int number : numbers) {
            if (number < min) {
                min = number;
            }
        }
        return min;
    }

    /**
     * Return maximum from specified numbers.
     *
     * @param numbers
     *            The array of numbers to find out maximum
     * @return Returns maximum from the specified numbers. In case if there are no arguments it
     *         returns Integer.MIN_VALUE
     */
    public static int max(int... numbers) {
        int max = Integer.MIN_VALUE;
        for (int number : numbers) {
            if (number > max) {
                max = number;
            }
        }
        return max;
    }

    /**
     * Calculates current radian angle for animation loop using the following formula:
     *
     * f = 1 / T - is the frequency (the number of occurrences of a repeating event) T = 1/f - is
     * the period (the time it takes to complete one cycle)
     *
     * -1 < sin(A * x) < 1 - is single angle circle where argument A regulates the period of sinus
     * circle
     *
     * A = 2PI / T - cause T = 2PI / A
     *
     * it is clear then T = 1/f <= 2PI / A - so A = f * 2PI - so length of sinus segment equals to
     * A * x - where x might be any time bound value - In this case x is system time
     *
     * @param nanoSeconds
     *            not used, the current System.nanoTime() value is taken instead
     * @param fullCircleSeconds
     *            - The number of seconds to complete one full circle
     * @return Returns current radian angle
     */
    public static double calcRadianAngle(long nanoSeconds, double fullCircleSeconds) {
        // The divisor cast to long must be nonzero, otherwise the long modulo throws
        // ArithmeticException, so fullCircleSeconds must not be tiny. Math.abs is needed because
        // nanoTime may be negative and % keeps the dividend's sign.
        double angle = Math.abs(System.nanoTime() % (long) (1.59154943 * fullCircleSeconds * 6.2831853E08)
                / (1.59154943E08 * fullCircleSeconds));
        return angle;
    }

    /**
     * Sums specified numbers. Uses 32bit signed integer type in order to avoid N+M overflow
     * condition
     *
     * @param values
     *            input integer signed 32 bit values separated by ','
     * @return sum of all members of values array
     */
    public static int sum(int... values) {
        int result = 0;
        for (int value : values) {
            // both positive: clamp to avoid overflow
            if (result > 0 && value > 0) {
                // Saturates at MAX_VALUE. For example, 2,000,000,000 + 500,000,000 adds only
                // 147,483,647. Saturation happens per step, so the order matters: MAX, then +1,
                // then -1 ends at MAX-1.
                result += Math.min(value, ((Integer.MAX_VALUE - result)));
                // both negative: clamp to avoid underflow
            } else if (result < 0 && value < 0) {
                // MIN_VALUE - result cannot overflow while result is negative, and the sum stops
                // at MIN_VALUE.
                result += Math.max(value, ((Integer.MIN_VALUE - result)));
            } else {
                // Values of opposite sign, or a zero, cannot overflow, so they are added directly.
                result += value;
            }
        }
        return result;
    }

    /**
     * Sums specified numbers. Uses 64 bit signed long type in order to avoid N+M overflow condition
     *
     * @param values
     *            input long signed 64 bit values separated by ','
     * @return sum of all members of values array
     */
    public static long sum(long... values) {
        long result = 0;
        for (long value : values) {
            // both positive: clamp to avoid overflow
            if (result > 0 && value > 0) {
                // The same saturating step as the int version, bounded by Long.MAX_VALUE.
                result += Math.min(value, ((Long.MAX_VALUE - result)));
                // both negative: clamp to avoid underflow
            } else if (result < 0 && value < 0) {
                result += Math.max(value, ((Long.MIN_VALUE - result)));
            } else {
                result += value;
            }
        }
        return result;
    }
}
