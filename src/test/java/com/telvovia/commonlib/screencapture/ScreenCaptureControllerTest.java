/*
 * Takes the ScreenCaptureController singleton from a start request, through the consent-screen
 * result, to an active capture, a snapshot and a stop. A BaseActivity is the host that launches
 * the system's capture request for a result. The projection token is a Binder whose attached
 * IMediaProjection reports valid. A frame is drawn straight into the controller's virtual display
 * surface to give the snapshot content. NATIVE graphics mode makes the canvas and bitmap calls
 * produce real pixels, and a second test checks that BitmapBuffer.reset honours the requested
 * config.
 */
package com.telvovia.commonlib.screencapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.telvovia.commonlib.ui.activities.BaseActivity;
import com.telvovia.commonlib.utils.BitmapBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenCaptureControllerTest {

    @Test
    public void capturesAScreenSnapshotOnceThePermissionIsGiven() {
        final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        final ScreenCaptureController controller = ScreenCaptureController.getInstance();
        // Caps the virtual display at 640 px on its wide side and 360 px on its narrow side.
        controller.startScreenCapture(new ScreenCaptureController.Params.Builder().setVirtualDisplayMaxWideWidth(640).setVirtualDisplayMaxNarrowWidth(360).build());
        assertEquals(ScreenCaptureController.STATE_REQUESTING_PERMISSION, controller.getState());
        // The controller asked for consent by starting an activity for a result. That request is
        // compared with the intent MediaProjectionManager builds.
        final Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent(), request.getComponent());

        // The system's consent screen answers with a projection token
        final Binder token = new Binder();
        final IMediaProjection projection = new IMediaProjection.Default() {
            @Override
            public IBinder asBinder() {
                return token;
            }

            @Override
            public boolean isValid() {
                return true;
            }
        };
        // Attaching the interface makes queryLocalInterface on the token return this projection
        // in-process, with no remote calls.
        token.attachInterface(projection, IMediaProjection.class.getName());
        final Intent answer = new Intent();
        // The platform reads the projection binder from the result under this extra.
        answer.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ScreenCaptureController.STATE_ACTIVE, controller.getState());
        // No frame yet, no snapshot; then the mirror draws the screen into its surface
        assertNull(controller.captureSnapshot(null));
        // Read by reflection, since the test needs the display's surface to post a frame into.
        final VirtualDisplay mirror = ReflectionHelpers.getField(controller, "mVirtualDisplay");
        final Canvas frame = mirror.getSurface().lockCanvas(null);
        frame.drawColor(Color.rgb(20, 140, 220));
        mirror.getSurface().unlockCanvasAndPost(frame);
        final Bitmap snapshot = controller.captureSnapshot(null);
        // the whole 320x470 screen, within the limits asked for
        assertEquals(new Point(320, 470), new Point(snapshot.getWidth(), snapshot.getHeight()));
        // (160, 235) is the centre of the 320x470 snapshot.
        assertEquals(Color.rgb(20, 140, 220), snapshot.getPixel(160, 235));
        controller.stopScreenCapture();
        assertEquals(ScreenCaptureController.STATE_IDLE, controller.getState());
    }

    @Test
    public void theSnapshotBufferTakesTheConfigAskedFor() {
        final BitmapBuffer buffer = new BitmapBuffer();
        // Resetting to the same size with a different config must give a bitmap of the new config,
        // not the old one.
        buffer.reset(8, 4, Bitmap.Config.RGB_565);
        assertEquals(Bitmap.Config.RGB_565, buffer.getBitmap().getConfig());
        buffer.reset(8, 4, Bitmap.Config.ARGB_8888);
        assertEquals(Bitmap.Config.ARGB_8888, buffer.getBitmap().getConfig());
    }
}
