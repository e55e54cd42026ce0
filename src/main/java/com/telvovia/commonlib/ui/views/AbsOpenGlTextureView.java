/*
 * Renders a TextureView's content on a separate OpenGlThread. The listener callbacks record the
 * SurfaceTexture and its size under mLock and queue a render; on the GL thread renderSurface reads
 * them under the same lock, binds the core to that texture, calls the subclass's onSurfaceRender
 * and swaps buffers. bindOpenGlThread moves the view between threads by running the unbind action
 * on the old thread and the bind action on the new one. All three actions carry mOpenGlActionTag
 * so unbinding can drop every queued action of this view.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.telvovia.commonlib.opengl.OpenGlCore;
import com.telvovia.commonlib.opengl.OpenGlThread;

public abstract class AbsOpenGlTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Subclass actions created with this tag are also dropped when the view unbinds.
     */
    protected final Object mOpenGlActionTag = new Object();

    /**
     * Guards the surface texture and size shared between the UI-thread callbacks and the GL
     * thread.
     */
    private final Object mLock = new Object();
    private OpenGlThread mOpenGlThread = null;
    private SurfaceTexture mSurfaceTexture = null;
    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;

    public AbsOpenGlTextureView(Context context) {
        super(context);
        init();
    }

    public AbsOpenGlTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AbsOpenGlTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setSurfaceTextureListener(this);
    }

    public void bindOpenGlThread(final OpenGlThread openGlThread) {
        if (mOpenGlThread != openGlThread) {
            // The unbind action on the old thread drops that thread's queued actions for this view
            // before the new thread is stored.
            if (mOpenGlThread != null) {
                mOpenGlThread.postActionAndWait(mUnbindSurfaceTextureAction, 0);
            }
            mOpenGlThread = openGlThread;
            if (mOpenGlThread != null) {
                mOpenGlThread.postActionAndWait(mBindSurfaceTextureAction, 0);
            }
        }
    }

    public boolean isOpenGlThreadBound() {
        return mOpenGlThread != null;
    }

    public boolean postOpenGlAction(final OpenGlThread.Action action) {
        // False when no thread is bound, otherwise whatever the thread returns.
        return mOpenGlThread != null && mOpenGlThread.postAction(action);
    }

    public boolean postOpenGlAction(final OpenGlThread.Action action, final int priority) {
        return mOpenGlThread != null && mOpenGlThread.postAction(action, priority);
    }

    public boolean postOpenGlActionAndWait(final OpenGlThread.Action action) {
        return mOpenGlThread != null && mOpenGlThread.postActionAndWait(action);
    }

    public boolean postOpenGlActionAndWait(final OpenGlThread.Action action, final int priority) {
        return mOpenGlThread != null && mOpenGlThread.postActionAndWait(action, priority);
    }

    public void postOpenGlRenderAction() {
        // Render requests default to priority 1, while the surface callbacks use 0.
        postOpenGlRenderAction(1);
    }

    public void postOpenGlRenderAction(final int priority) {
        if (mOpenGlThread != null) {
            mOpenGlThread.postAction(mSurfaceTextureRenderAction, priority);
        }
    }

    public void postOpenGlRenderActionAndWait() {
        postOpenGlRenderActionAndWait(1);
    }

    public void postOpenGlRenderActionAndWait(final int priority) {
        if (mOpenGlThread != null) {
            mOpenGlThread.postActionAndWait(mSurfaceTextureRenderAction, priority);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        synchronized (mLock) {
            mSurfaceTexture = surface;
            mSurfaceWidth = width;
            mSurfaceHeight = height;
        }
        postOpenGlRenderActionAndWait(0);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        synchronized (mLock) {
            mSurfaceWidth = width;
            mSurfaceHeight = height;
        }
        postOpenGlRenderActionAndWait(0);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Cleared under the lock first, so a render that runs afterwards finds no texture; the
        // unbind action then drops queued actions and detaches the core. Returning true lets
        // TextureView release the SurfaceTexture itself.
        synchronized (mLock) {
            mSurfaceTexture = null;
        }
        postOpenGlActionAndWait(mUnbindSurfaceTextureAction, 0);
        return true;
    }

    protected void renderSurface(final OpenGlThread openGlThread, final OpenGlCore openGlCore) {
        synchronized (mLock) {
            // Removing queued render actions first collapses several pending requests into this
            // one render.
            openGlThread.removeActions(mSurfaceTextureRenderAction);
            // The whole render holds mLock, so the size passed to onSurfaceRender matches the
            // texture, and the UI-thread callbacks wait until the frame is done.
            if (mSurfaceTexture != null && openGlCore.setSurfaceTexture(mSurfaceTexture, false)) {
                if (openGlCore.bind()) {
                    onSurfaceRender(openGlThread, openGlCore, mSurfaceWidth, mSurfaceHeight);
                    openGlCore.swapBuffers();
                }
            }
        }
    }

    /**
     * Called on the GL thread with the core bound to this view's texture; buffers are swapped
     * after it returns.
     */
    protected abstract void onSurfaceRender(final OpenGlThread openGlThread, final OpenGlCore openGlCore,
                                            final int surfaceWidth, final int surfaceHeight);

    private final OpenGlThread.Action mBindSurfaceTextureAction = new OpenGlThread.ActionWithTag(mOpenGlActionTag) {

        @Override
        public void performAction(final OpenGlThread openGlThread, final OpenGlCore openGlCore) {
            synchronized (mLock) {
                // Does nothing without a texture; a later render attaches the texture through
                // renderSurface.
                if (mSurfaceTexture != null) {
                    openGlCore.setSurfaceTexture(mSurfaceTexture, true);
                }
            }
        }
    };

    private final OpenGlThread.Action mUnbindSurfaceTextureAction = new OpenGlThread.ActionWithTag(mOpenGlActionTag) {

        @Override
        public void performAction(final OpenGlThread openGlThread, final OpenGlCore openGlCore) {
            // Runs on the GL thread, dropping every queued action carrying this view's tag before
            // detaching the texture from the core.
            openGlThread.removeActionsWithTag(mOpenGlActionTag);
            openGlCore.setSurfaceTexture(null, true);
        }
    };

    private final OpenGlThread.Action mSurfaceTextureRenderAction = new OpenGlThread.ActionWithTag(mOpenGlActionTag) {

        @Override
        public void performAction(final OpenGlThread openGlThread, final OpenGlCore openGlCore) {
            renderSurface(openGlThread, openGlCore);
        }
    };
}
