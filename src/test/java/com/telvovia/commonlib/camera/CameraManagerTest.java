package com.telvovia.commonlib.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {

    /** Runs the main looper in real time while the open and release tasks run on their pool. */
    static void pumpUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void opensPreviewsOnTheTextureCapturesFramesAndReleases() throws Exception {
        // One back camera (the front one asked for by default falls back to it); it offers 320x240 and 640x480
        final Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        final CameraManager manager = CameraManager.getInstance();
        final List<byte[]> frames = new ArrayList<>();
        final CameraManager.FramesListener framesListener = (configuration, frame) -> frames.add(frame);

        // 100000 pixels asked: 320x240 is the nearest size
        manager.setResolution(100000);
        manager.startPreview(new SurfaceTexture(1));
        assertTrue(CameraManager.Utils.isBusy());
        pumpUntil(CameraManager.Utils::isActive);
        final ActiveCamera active = CameraController.getInstance().getActiveCamera();
        final ShadowCamera camera = shadowOf(active.mCamera);
        assertTrue(camera.isPreviewing());
        assertEquals(76800, manager.getActiveCameraConfiguration().getResolution());
        assertEquals(90, camera.getDisplayOrientation());

        // Capturing with the same settings keeps the open camera and hands it two frame buffers
        manager.startCapture(framesListener);
        assertTrue(CameraManager.Utils.isCapturing());
        assertSame(active, CameraController.getInstance().getActiveCamera());
        assertEquals(2, camera.getAddedCallbackBuffers().size());
        final byte[] frame = camera.getAddedCallbackBuffers().get(0);
        assertEquals(320 * 240 * 12 / 8, frame.length);
        camera.invokePreviewCallback(frame);
        assertEquals(1, frames.size());
        assertSame(frame, frames.get(0));

        manager.stopCapture();
        manager.stopPreview();
        pumpUntil(() -> manager.getState() == CameraManager.STATE_IDLE);
        assertTrue(camera.isReleased());
        assertFalse(camera.isPreviewing());
    }
}
