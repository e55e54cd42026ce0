/*
 * Fixed animation lengths in milliseconds; a zero length makes the animations here apply their end
 * value at once.
 */
package com.telvovia.commonlib.ui.anim;

public class AnimationDurations {

    public static final int DURATION_NONE = 0;
    public static final int DURATION_MEDIUM = 600;
    public static final int DURATION_SHORT = 250;
    public static final int DURATION_LONG = 1000;

    private AnimationDurations() { }
}
