/*
 * Picks an EGLConfig for a requested color layout, an optional 16-bit depth buffer and an optional
 * 8-bit stencil buffer. It first asks EGL for up to 32 configs that match the attribute list built
 * by getConfigSpec. It then walks them in the driver's order and takes the first whose red, green
 * and blue sizes equal the spec exactly and whose alpha, depth and stencil sizes reach the
 * requested amounts. If none qualifies it falls back to the first config returned.
 */
package com.telvovia.commonlib.opengl;

import android.opengl.EGL14;

import com.telvovia.commonlib.utils.IntArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class OpenGlDefaultConfigChooser implements OpenGlConfigChooser {
    private final OpenGlColorSpec mColorSpec;
    private final boolean mDepthEnable;
    private final boolean mStencilEnable;

    public OpenGlDefaultConfigChooser() {
        // Defaults to RGBA8 color with depth on and stencil off.
        this(OpenGlColorSpec.RGBA8, true, false);
    }

    public OpenGlDefaultConfigChooser(final OpenGlColorSpec colorSpec, final boolean depthEnable, final boolean stencilEnable) {
        mColorSpec = colorSpec;
        mDepthEnable = depthEnable;
        mStencilEnable = stencilEnable;
    }

    @Override
    public EGLConfig chooseConfig(final EGL10 egl, final EGLDisplay display, final OpenGlVersion version) {

        // Get the egl configs matching the spec
        EGLConfig[] configs = new EGLConfig[32];
        final int[] configNum = new int[1];
        // eglChooseConfig treats the size attributes as minimums, so it can return configs with
        // more bits. The loop below filters for exact color sizes.
        if (!egl.eglChooseConfig(display, getConfigSpec(version), configs, configs.length, configNum)) {
            // Failure here is thrown to the caller rather than returned as null.
            throw new RuntimeException("eglChooseConfig");
        }
        final int CONFIG_NUM = configNum[0];

        final int rBits = mColorSpec.getRedSize();
        final int gBits = mColorSpec.getGreenSize();
        final int bBits = mColorSpec.getBlueSize();
        final int aBits = mColorSpec.getAlphaSize();
        // Uses the same depth and stencil sizes as getConfigSpec, so the filter checks against
        // what the query asked for.
        final int dBits = mDepthEnable ? 16 : 0;
        final int sBits = mStencilEnable ? 8 : 0;

        EGLConfig config;
        for (int i=0; i<CONFIG_NUM; ++i) {
            config = configs[i];

            final int rConfig = getConfigAttribute(egl, display, config, EGL10.EGL_RED_SIZE);
            final int gConfig = getConfigAttribute(egl, display, config, EGL10.EGL_GREEN_SIZE);
            final int bConfig = getConfigAttribute(egl, display, config, EGL10.EGL_BLUE_SIZE);
            final int aConfig = getConfigAttribute(egl, display, config, EGL10.EGL_ALPHA_SIZE);
            final int dConfig = getConfigAttribute(egl, display, config, EGL10.EGL_DEPTH_SIZE);
            final int sConfig = getConfigAttribute(egl, display, config, EGL10.EGL_STENCIL_SIZE);

            // Example with depth on and stencil off: dBits is 16 and sBits is 0. A config whose
            // RGB sizes equal the spec, with alpha at least aBits, 24-bit depth and 0-bit stencil,
            // is accepted. A config with a different red size is skipped however large its depth
            // buffer is.
            if ((rConfig != rBits) || (gConfig != gBits) || (bConfig != bBits)) {
                continue;
            }
            if ((aConfig >= aBits) && (dConfig >= dBits) && (sConfig >= sBits)) {
                return config;
            }
        }

        // Can't find the best config. Get the first one
        return configs[0];
    }

    /**
     * Builds key/value pairs ended by EGL_NONE. The alpha, depth and stencil pairs are added only
     * when nonzero, leaving those sizes at EGL's default. For OpenGLES20 with default depth the
     * list is RENDERABLE_TYPE, ES2 bit, RED r, GREEN g, BLUE b, an ALPHA pair if alpha is nonzero,
     * DEPTH 16, NONE.
     */
    private int[] getConfigSpec(final OpenGlVersion version) {
        final int redSize = mColorSpec.getRedSize();
        final int blueSize = mColorSpec.getBlueSize();
        final int greenSize = mColorSpec.getGreenSize();
        final int alphaSize = mColorSpec.getAlphaSize();
        final int depthSize = mDepthEnable ? 16 : 0;
        final int stencilSize = mStencilEnable ? 8 : 0;

        final IntArrayList result = new IntArrayList();
        // Only OpenGLES20 restricts the renderable type; any other version adds no such pair.
        if (version == OpenGlVersion.OpenGLES20) {
            result.add(EGL10.EGL_RENDERABLE_TYPE);
            result.add(EGL14.EGL_OPENGL_ES2_BIT);
        }
        result.add(EGL10.EGL_RED_SIZE);
        result.add(redSize);
        result.add(EGL10.EGL_GREEN_SIZE);
        result.add(greenSize);
        result.add(EGL10.EGL_BLUE_SIZE);
        result.add(blueSize);
        if (alphaSize > 0) {
            result.add(EGL10.EGL_ALPHA_SIZE);
            result.add(alphaSize);
        }
        if (depthSize > 0) {
            result.add(EGL10.EGL_DEPTH_SIZE);
            result.add(depthSize);
        }
        if (stencilSize > 0) {
            result.add(EGL10.EGL_STENCIL_SIZE);
            result.add(stencilSize);
        }
        result.add(EGL10.EGL_NONE);
        return result.toArray();
    }

    /**
     * The boolean result of eglGetConfigAttrib is not checked. If nothing is written, the fresh
     * array yields 0.
     */
    private static int getConfigAttribute(final EGL10 egl, final EGLDisplay eglDisplay, final EGLConfig EGLConfig, final int attr){
        final int[] value = new int[1];
        egl.eglGetConfigAttrib(eglDisplay, EGLConfig, attr, value);
        return value[0];
    }
}
