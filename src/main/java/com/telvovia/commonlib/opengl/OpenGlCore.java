/*
 * Owns one EGL display, config, context and window surface, built in order by initialize and torn
 * down by destroy. initialize takes a config chooser and a version, and ends by making a window
 * surface on a private placeholder SurfaceTexture, so a surface exists before the caller supplies
 * one. setSurfaceTexture later swaps that surface for one on the caller's texture. bind makes the
 * context and surface current on the calling thread for drawing, swapBuffers presents the frame,
 * and unbind releases the context and surface. setSurfaceTexture, bind, unbind and swapBuffers
 * return false until initialize has succeeded.
 */
package com.telvovia.commonlib.opengl;

import android.graphics.SurfaceTexture;

import com.telvovia.commonlib.utils.SurfaceTextureIdGenerator;

import javax.microedition.khronos.egl.EGL;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

import static com.telvovia.commonlib.utils.Assert.ASSERT;

public class OpenGlCore {
    private boolean mIsInitialized = false;
    private EGL10 mEgl = null;
    private EGLDisplay mEglDisplay = null;
    private EGLSurface mEglSurface = null;
    private EGLContext mEglContext = null;
    private EGLConfig mEglConfig = null;
    private GL mGl = null;
    /**
     * Texture the current surface was made for. It stays null after initialize even though a
     * surface already exists on the placeholder, so the first setSurfaceTexture call always
     * rebuilds the surface.
     */
    private SurfaceTexture mSurfaceTexture = null;
    /**
     * Placeholder target for the first window surface and for setSurfaceTexture(null). It is
     * created with the instance, so it exists before initialize and is still there after destroy.
     */
    private final SurfaceTexture mDummySurfaceTexture = new SurfaceTexture(SurfaceTextureIdGenerator.generate());

    /**
     * Runs the EGL setup steps in dependency order, each using the result of the one before. On
     * any failure it returns false with mIsInitialized still false, and fields set by earlier
     * steps keep their values, which destroy checks before releasing them.
     */
    public boolean initialize(final OpenGlConfigChooser configChooser, final OpenGlVersion version) {

        // Must not be initialized yet
        if (!ASSERT(!mIsInitialized)) {
            return false;
        }

        // Get EGL
        mEgl = (EGL10) EGLContext.getEGL();
        if (!ASSERT(mEgl != null)) {
            return false;
        }

        // Get display
        mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if ((mEglDisplay == null) || (mEglDisplay == EGL10.EGL_NO_DISPLAY)) {
            ASSERT("Failed to get display: " + OpenGlUtils.getGlError());
            return false;
        }

        // Initialize EGL
        {
            // Receives the EGL major and minor version, which are not used afterwards.
            final int[] version_no = new int[2];
            if (!mEgl.eglInitialize(mEglDisplay, version_no)) {
                ASSERT("Failed to initialize display: " + OpenGlUtils.getGlError());
                return false;
            }
        }

        // Choose config
        mEglConfig = configChooser.chooseConfig(mEgl, mEglDisplay, version);
        if (mEglConfig == null) {
            ASSERT("Failed to choose config");
            return false;
        }

        // Get context for window
        mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, version.getContextAttributes());
        if ((mEglContext == null) || (mEglContext == EGL10.EGL_NO_CONTEXT)) {
            ASSERT("Failed to get context: " + OpenGlUtils.getGlError());
            return false;
        }

        // Get GL
        mGl = mEglContext.getGL();
        if (mGl == null) {
            ASSERT("Failed to get GL: " + OpenGlUtils.getGlError());
            return false;
        }

        // Set dummy surface
        mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, mDummySurfaceTexture, null);
        if ((mEglSurface == null) || (mEglSurface == EGL10.EGL_NO_SURFACE)) {
            ASSERT("Failed to set surface: " + OpenGlUtils.getGlError());
            return false;
        }

        mIsInitialized = true;
        return true;
    }

    public boolean setSurfaceTexture(SurfaceTexture rawSurfaceTexture, final boolean forceUpdate) {

        if (!mIsInitialized) {
            return false;
        }

        // A null argument maps to the placeholder. For example, setSurfaceTexture(null, false)
        // right after initialize still rebuilds the surface, because mSurfaceTexture is null and
        // not the placeholder.
        final SurfaceTexture newSurfaceTexture = (rawSurfaceTexture != null ? rawSurfaceTexture : mDummySurfaceTexture);
        if ((mSurfaceTexture == newSurfaceTexture) && !forceUpdate) {
            return true;
        }

        // Unbind
        unbind();

        // The surface was unbound just above, so it is no longer current when it is destroyed.
        if (mEglSurface != null && mEglSurface != EGL10.EGL_NO_SURFACE) {
            // Destroy
            mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
        }

        // Create new surface
        mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, newSurfaceTexture, null);
        if ((mEglSurface != null) && (mEglSurface != EGL10.EGL_NO_SURFACE)) {
            mSurfaceTexture = newSurfaceTexture;
            return true;
        }

        // Clearing the recorded texture means a retry with the same texture is not cut short by
        // the equality check above.
        mSurfaceTexture = null;
        ASSERT("Failed to create surface: " + OpenGlUtils.getGlError());
        return false;
    }

    /**
     * Can run on a partly initialized instance, because each release is guarded by null and
     * EGL_NO_ checks. unbind runs first while mIsInitialized still holds, so the context is
     * released from this thread before it is destroyed.
     */
    public void destroy() {
        unbind();
        if (mEgl != null) {
            if ((mEglDisplay != null) && (mEglSurface != null) && (mEglSurface != EGL10.EGL_NO_SURFACE)) {
                mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
            }
            if ((mEglDisplay != null) && (mEglContext != null) && (mEglContext != EGL10.EGL_NO_CONTEXT)) {
                mEgl.eglDestroyContext(mEglDisplay, mEglContext);
            }
        }

        mEglDisplay = null;
        mEglSurface = null;
        mEglContext = null;
        mEglConfig = null;
        mEgl = null;

        mIsInitialized = false;
        mGl = null;
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public boolean isSurfaceSet() {
        return (mEglSurface != null && mEglSurface != EGL10.EGL_NO_SURFACE);
    }

    public EGLConfig getConfig() {
        return mEglConfig;
    }

    public EGL getEgl() {
        return mEgl;
    }

    public GL getGl() {
        return mGl;
    }

    public boolean bind() {

        if (!mIsInitialized || (mEglSurface == null) || (mEglSurface == EGL10.EGL_NO_SURFACE)) {
            return false;
        }

        // Skips eglMakeCurrent when this context and draw surface are already current, so repeated
        // calls do not switch again.
        if (!(mEglContext.equals(mEgl.eglGetCurrentContext()) && mEglSurface.equals(mEgl.eglGetCurrentSurface(EGL10.EGL_DRAW)))) {
            if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
                ASSERT("Failed to make current: " + OpenGlUtils.getGlError());
                return false;
            }
        }
        return true;
    }

    public boolean unbind() {

        if (!mIsInitialized) {
            return false;
        }

        // Detaches whatever context and surface are current on the calling thread, whether or not
        // they belong to this instance.
        if (!mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)) {
            ASSERT("Failed to make current: " + OpenGlUtils.getGlError());
            return false;
        }

        return true;
    }

    public boolean swapBuffers() {

        if (!mIsInitialized || (mEglSurface == null) || (mEglSurface == EGL10.EGL_NO_SURFACE)) {
            return false;
        }

        if (!mEgl.eglSwapBuffers(mEglDisplay, mEglSurface)) {
            ASSERT("Failed to swap buffers: " + OpenGlUtils.getGlError());
            return false;
        }

        return true;
    }
}
