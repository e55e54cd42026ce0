package com.telvovia.commonlib.opengl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks the EGL config that OpenGlCore creates its context and surfaces with.
 */
public interface OpenGlConfigChooser {
    EGLConfig chooseConfig(final EGL10 egl, final EGLDisplay display, final OpenGlVersion version);
}
