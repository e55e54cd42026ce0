// A stand-in for the device's EGL (javax.microedition.khronos.egl.EGL10), for Robolectric runs.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * EGLContext.getEGL() makes this class. The device's own one is native, and Robolectric leaves
 * javax.* classes and what they load outside its sandbox, so no shadow can reach it: this class,
 * ahead of android-all on the test class path, takes its place. It answers the EGL10 calls that
 * the app makes with plain handles and success, and keeps the context and surface that
 * eglMakeCurrent makes current, per thread. It draws nothing; the calls the app never makes are
 * not supported.
 */
public class EGLImpl implements EGL10 {

    private static final EGLDisplay DISPLAY = new EGLDisplay() {
    };

    // * What eglMakeCurrent made current on each thread
    private static final ThreadLocal<EGLContext> CURRENT_CONTEXT = ThreadLocal.withInitial(() -> EGL_NO_CONTEXT);
    private static final ThreadLocal<EGLSurface> CURRENT_SURFACE = ThreadLocal.withInitial(() -> EGL_NO_SURFACE);

    @Override
    public EGLDisplay eglGetDisplay(Object displayId) {
        return DISPLAY;
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        majorMinor[0] = 1;
        majorMinor[1] = 4;
        return true;
    }

    /**
     * One config, with exactly the sizes asked for.
     */
    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count) {
        configs[0] = new SpecConfig(attributes);
        count[0] = 1;
        return true;
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        final int[] attributes = ((SpecConfig) config).mAttributes;
        value[0] = 0;
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            if (attributes[i] == attribute) {
                value[0] = attributes[i + 1];
            }
        }
        return true;
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attributes) {
        return new EGLContextImpl(0);
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes) {
        return new EGLSurface() {
        };
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        CURRENT_CONTEXT.set(context);
        CURRENT_SURFACE.set(draw);
        return true;
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        return CURRENT_CONTEXT.get();
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readDraw) {
        return CURRENT_SURFACE.get();
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Override
    public int eglGetError() {
        return EGL_SUCCESS;
    }

    private static class SpecConfig extends EGLConfig {
        private final int[] mAttributes;

        SpecConfig(int[] attributes) {
            mAttributes = attributes.clone();
        }
    }

    // * Not called by the app

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attributes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglReleaseThread() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglWaitGL() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        throw new UnsupportedOperationException();
    }
}
