package com.telvovia.commonlib.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenGlTest {

    @Test
    public void layoutFillsScrollsAndFitsTheTextureAndTheThreadStopsWithoutGl() {
        // A wide 800x300 texture in 400x300 bounds fills them at scale 1, snapped to the left
        final OpenGlTextureLayout layout = new OpenGlTextureLayout();
        layout.setBoundsAndTextureDimensions(0, 0, 400, 300, 800, 300);
        assertEquals(1f, layout.getScale(), 0f);
        assertEquals(new Rect(0, 0, 800, 300), layout.getTextureRect());
        assertTrue(layout.canScroll(-1, 0));
        layout.scroll(-100, 0, 0);
        assertEquals(new Rect(-100, 0, 700, 300), layout.getTextureRect());
        // Fitting shows it whole at half size, centred vertically
        layout.toggleScaleMode(false);
        assertEquals(OpenGlTextureLayout.SCALE_MODE_FIT_TO_BOUNDS, layout.getScaleMode());
        assertEquals(new Rect(0, 75, 400, 225), layout.getTextureRect());

        // Without GL here (EGL has no native library) the thread's core cannot start: the thread ends, stop() joins it
        final OpenGlThread thread = new OpenGlThread();
        thread.start();
        thread.stop(null);
        assertFalse(thread.postAction((openGlThread, openGlCore) -> { }));
    }
}
