/*
 * Tests OpenGlTextureLayout's fill, scroll and fit arithmetic on its own, then runs an
 * OpenGlThread together with a minimal AbsOpenGlTextureView subclass. LayerView's onSurfaceRender
 * draws one texture layer and records, for each frame, the surface size, whether it ran on the GL
 * thread with an EGL draw surface current, and the layer's draw rectangle. The test drives the
 * view through its SurfaceTextureListener the way Android would, and compares the recorded frames.
 * It then checks that a destroyed surface renders nothing and that a stopped thread refuses new
 * actions.
 */
package com.telvovia.commonlib.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.telvovia.commonlib.ui.views.AbsOpenGlTextureView;
import com.telvovia.commonlib.utils.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;

@RunWith(RobolectricTestRunner.class)
public class OpenGlTest {

    /** The library's caller: a view that draws one texture layer in each frame */
    static class LayerView extends AbsOpenGlTextureView {
        /**
         * These attribute names match the ones declared in the vertex shader below.
         */
        final OpenGlTextureLayer mLayer = new OpenGlTextureLayer("aPosition", "aTextureCoord");
        final OpenGlProgram mProgram = new OpenGlProgram(
                "attribute vec4 aPosition; attribute vec2 aTextureCoord; varying vec2 vTextureCoord;"
                        + " void main() { gl_Position = aPosition; vTextureCoord = aTextureCoord; }",
                "precision mediump float; uniform sampler2D sTexture; varying vec2 vTextureCoord;"
                        + " void main() { gl_FragColor = texture2D(sTexture, vTextureCoord); }");
        final List<String> mFrames = new ArrayList<>();

        LayerView(Context context) {
            super(context);
        }

        @Override
        protected void onSurfaceRender(OpenGlThread openGlThread, OpenGlCore openGlCore, int surfaceWidth, int surfaceHeight) {
            GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
            // The program is compiled on the first frame and reused while it stays valid. If
            // creation fails, the frame still lays out and draws the layer.
            if (mProgram.isValid() || mProgram.create()) {
                GLES20.glUseProgram(mProgram.getProgramId());
            }
            // A 32x32 texture filling a 48 px tall surface becomes 48x48. In a 64 px wide surface
            // it is centred from x = (64 - 48) / 2 = 8, giving [8,0][56,48].
            mLayer.layout(32, 32, OpenGlTextureLayer.GRAVITY_HCENTER | OpenGlTextureLayer.GRAVITY_VFILL);
            mLayer.draw();
            final Rect drawRect = new Rect();
            mLayer.getDrawRectInViewportCoordinates(surfaceWidth, surfaceHeight, drawRect);
            // " on GL " is recorded only when an EGL draw surface is current as well, so a frame
            // run on the right thread without a bound surface still shows up.
            final boolean drawing = ((EGL10) openGlCore.getEgl()).eglGetCurrentSurface(EGL10.EGL_DRAW) != EGL10.EGL_NO_SURFACE;
            mFrames.add(surfaceWidth + "x" + surfaceHeight + (openGlThread.isOpenGlThread() && drawing ? " on GL " : " ") + drawRect.toShortString());
        }
    }

    @Test
    public void layoutFillsScrollsAndFitsTheTexture() {
        // A wide 800x300 texture in 400x300 bounds fills them at scale 1, snapped to the left
        final OpenGlTextureLayout layout = new OpenGlTextureLayout();
        // The 300 px texture height matches the 300 px bounds, so the scale is 1 and the 800 px
        // width overflows to the right.
        layout.setBoundsAndTextureDimensions(0, 0, 400, 300, 800, 300);
        assertEquals(1f, layout.getScale(), 0f);
        assertEquals(new Rect(0, 0, 800, 300), layout.getTextureRect());
        // With 400 px hidden on the right, the texture can move left.
        assertTrue(layout.canScroll(-1, 0));
        // Moving by -100 shifts both edges of the rectangle left by 100.
        layout.scroll(-100, 0, 0);
        assertEquals(new Rect(-100, 0, 700, 300), layout.getTextureRect());
        // Fitting shows it whole at half size, centred vertically
        layout.toggleScaleMode(false);
        assertEquals(OpenGlTextureLayout.SCALE_MODE_FIT_TO_BOUNDS, layout.getScaleMode());
        assertEquals(new Rect(0, 75, 400, 225), layout.getTextureRect());
    }

    @Test
    public void theThreadRunsActionsAndAViewRendersFramesOnIt() {
        final OpenGlThread thread = new OpenGlThread();
        thread.start();
        final List<Boolean> ranOnGlThread = new ArrayList<>();
        // postActionAndWait returns true once the action has run on the GL thread with an
        // initialised core.
        assertTrue(thread.postActionAndWait((openGlThread, openGlCore) -> ranOnGlThread.add(openGlThread.isOpenGlThread() && openGlCore.isInitialized())));
        assertEquals(List.of(true), ranOnGlThread);

        // Android hands the view its SurfaceTexture once it is shown; each hand-over renders a frame on the GL thread
        final LayerView view = new LayerView(RuntimeEnvironment.getApplication());
        view.bindOpenGlThread(thread);
        final SurfaceTexture surfaceTexture = new SurfaceTexture(7);
        // Each of these two calls renders one frame, which gives the two entries checked below.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, 64, 48);
        view.getSurfaceTextureListener().onSurfaceTextureSizeChanged(surfaceTexture, 48, 64);
        // The 32x32 texture fills the height, centred across: 48 of 64 wide, or cropped to all 48
        assertEquals(List.of("64x48 on GL [8,0][56,48]", "48x64 on GL [0,0][48,64]"), view.mFrames);
        // No message under the library's log tag starts with "ASSERT" during these frames.
        assertTrue(ShadowLog.getLogsForTag(Log.TAG).stream().noneMatch(log -> log.msg.startsWith("ASSERT")));

        // Returning true tells TextureView it may release the SurfaceTexture itself.
        assertTrue(view.getSurfaceTextureListener().onSurfaceTextureDestroyed(surfaceTexture));
        view.postOpenGlRenderActionAndWait();
        // A render requested after the surface is destroyed adds no frame.
        assertEquals(2, view.mFrames.size());
        thread.stop(null);
        // postAction returns false once the thread is stopped.
        assertFalse(thread.postAction((openGlThread, openGlCore) -> { }));
    }
}
