// A stand-in for the device's image buffers behind an ImageReader, for Robolectric runs.
package standin.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * The reader's surface keeps what is drawn into it: each frame posted to it is queued, and each
 * image the reader hands out has one plane over that frame's pixels, four bytes a pixel (RGBA_8888),
 * width x 4 bytes a row. As the device's, the reader hands out at most getMaxImages() at once.
 */
@Implements(ImageReader.class)
public class ShadowImageReader {

    // * nativeImageSetup's answers, as ImageReader reads them
    private static final int ACQUIRE_SUCCESS = 0;
    private static final int ACQUIRE_NO_BUFS = 1;
    private static final int ACQUIRE_MAX_IMAGES = 2;

    @RealObject
    private ImageReader mReader;
    private Bitmap mPixels = null;
    private final ArrayDeque<ByteBuffer> mFrames = new ArrayDeque<>();
    private int mAcquiredImages = 0;

    @Implementation
    protected Surface nativeGetSurface() {
        return new Surface() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                if (mPixels == null) {
                    mPixels = Bitmap.createBitmap(mReader.getWidth(), mReader.getHeight(), Bitmap.Config.ARGB_8888);
                }
                return new Canvas(mPixels);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                final ByteBuffer frame = ByteBuffer.allocate(mPixels.getByteCount());
                mPixels.copyPixelsToBuffer(frame);
                frame.rewind();
                mFrames.add(frame);
            }
        };
    }

    @Implementation
    protected int nativeImageSetup(Image image) {
        if (mAcquiredImages >= mReader.getMaxImages()) {
            return ACQUIRE_MAX_IMAGES;
        }
        if (mFrames.isEmpty()) {
            return ACQUIRE_NO_BUFS;
        }
        ++mAcquiredImages;
        final ShadowSurfaceImage surfaceImage = Shadow.extract(image);
        surfaceImage.mReader = mReader;
        surfaceImage.mFrame = mFrames.remove();
        return ACQUIRE_SUCCESS;
    }

    @Implementation
    protected void nativeReleaseImage(Image image) {
        --mAcquiredImages;
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowSurfaceImage {
        private ImageReader mReader;
        private ByteBuffer mFrame;

        @Implementation
        protected int getWidth() {
            return mReader.getWidth();
        }

        @Implementation
        protected int getHeight() {
            return mReader.getHeight();
        }

        @Implementation
        protected int getFormat() {
            return mReader.getImageFormat();
        }

        @Implementation
        protected Image.Plane[] getPlanes() {
            return new Image.Plane[]{new Image.Plane() {
                @Override
                public int getRowStride() {
                    return mReader.getWidth() * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return mFrame;
                }
            }};
        }
    }
}
