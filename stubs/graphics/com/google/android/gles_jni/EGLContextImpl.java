// A stand-in for the device's EGL context handle, for Robolectric runs (see EGLImpl beside it).
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * EGL10's constants make this class. The device's own one makes a native GLImpl; this one takes
 * its place, as EGLImpl does, with a plain GL. Contexts are equal only to themselves.
 */
public class EGLContextImpl extends EGLContext {

    private final GL mGl = new GL() {
    };

    public EGLContextImpl(long context) {
    }

    @Override
    public GL getGL() {
        return mGl;
    }
}
