/*
 * Each constant holds fixed red, green, blue and alpha bit counts, set once by the constructor and
 * read back unchanged by one getter per channel.
 */
package com.telvovia.commonlib.opengl;

/**
 * Bits per color channel of an EGL config.
 */
public enum OpenGlColorSpec {
    /**
     * Eight bits for each of the four channels, 32 bits per pixel.
     */
    RGBA8(8, 8, 8, 8);

    private final int mRedSize;
    private final int mGreenSize;
    private final int mBlueSize;
    private final int mAlphaSize;

    OpenGlColorSpec(final int redSize, final int greenSize, final int blueSize, final int alphaSize) {
        mRedSize = redSize;
        mGreenSize = greenSize;
        mBlueSize = blueSize;
        mAlphaSize = alphaSize;
    }

    public int getRedSize() {
        return mRedSize;
    }

    public int getGreenSize() {
        return mGreenSize;
    }

    public int getBlueSize() {
        return mBlueSize;
    }

    public int getAlphaSize() {
        return mAlphaSize;
    }
}
