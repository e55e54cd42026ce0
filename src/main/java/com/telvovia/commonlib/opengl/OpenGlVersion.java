package com.telvovia.commonlib.opengl;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;

/**
 * OpenGL ES version of an EGL context, with the attribute list that requests it.
 */
public enum OpenGlVersion {
    OpenGLES20(2);

    private final int[] mContextAttributes;

    OpenGlVersion(final int clientVersion) {
        // EGL_NONE ends the attribute list and must stay last.
        mContextAttributes = new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL10.EGL_NONE};
    }

    /**
     * Attribute list for eglCreateContext.
     */
    public int[] getContextAttributes() {
        return mContextAttributes;
    }
}
