/*
 * Runs one screen-capture session on MediaProjection, moving through STATE_IDLE,
 * STATE_REQUESTING_PERMISSION and STATE_ACTIVE and notifying weak listeners on each change.
 * startScreenCapture asks the user through the top activity; the result must be fed to
 * onScreenCaptureStartPermission, which creates the projection and a mirroring virtual display
 * that renders into an ImageReader. captureSnapshot then turns the latest frame into a Bitmap.
 * Every failure and the projection's own stop callback go through stopScreenCapture, which
 * releases everything and returns to idle. Configuration changes tear the display down and rebuild
 * it after a delay, scaled down to the limits in Params; the capture methods do nothing below
 * Lollipop.
 */
package com.telvovia.commonlib.screencapture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.telvovia.commonlib.R;
import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.ui.activities.BaseActivity;
import com.telvovia.commonlib.utils.ActivitiesStack;
import com.telvovia.commonlib.utils.BitmapBuffer;
import com.telvovia.commonlib.utils.DoubleInt;
import com.telvovia.commonlib.utils.Hardware;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.Log;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

@TargetApi(VERSION_CODES.LOLLIPOP)
@SuppressWarnings("UnusedDeclaration")
public class ScreenCaptureController
{
    public static final int STATE_IDLE = 0;
    public static final int STATE_REQUESTING_PERMISSION = 1;
    public static final int STATE_ACTIVE = 2;

    private static final Log.Logger LOGGER = new Log.Logger(ScreenCaptureController.class);
    private static final ScreenCaptureController INSTANCE = new ScreenCaptureController();

    /**
     * Milliseconds to wait before rebuilding the virtual display after a configuration change.
     */
    private static final int VIRTUAL_DISPLAY_RESTART_DELAY = 1000;

    /**
     * Created during static initialisation, so it posts to the looper of the thread that first
     * loads this class.
     */
    private final Handler mHandler = new Handler();
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<WeakReference<Listener>>();

    private final Canvas mSnapshotCanvas = new Canvas();
    /**
     * The canvas is parked on this 1x1 bitmap between snapshots, so it does not stay attached to a
     * bitmap handed out to a caller.
     */
    private final Bitmap mSnapshotFakeBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    private final BitmapBuffer mSnapshotBitmapBuffer = new BitmapBuffer();
    private final Rect mSnapshotClipRect = new Rect();

    private Params mParams = null;
    private MediaProjectionManager mMediaProjectionManager = null;
    private MediaProjection mMediaProjection = null;
    private MediaProjection.Callback mMediaProjectionCallback = null;
    private VirtualDisplay mVirtualDisplay = null;
    private ImageReader mImageReader = null;
    private int mState = STATE_IDLE;

    /**
     * Default factory used when captureSnapshot gets null; it ignores clipRect and resizes the
     * shared buffer to the requested size and config.
     */
    private final BitmapFactory mBitmapFactory = new BitmapFactory()
    {
        @Override
        public Bitmap getBitmap(final int bitmapWidth, final int bitmapHeight, final Rect clipRect, final Bitmap.Config bitmapConfig)
        {
            mSnapshotBitmapBuffer.reset(bitmapWidth, bitmapHeight, bitmapConfig);
            return mSnapshotBitmapBuffer.getBitmap();
        }
    };

    /**
     * Rebuilds the display only if capture is still active; a failed rebuild ends the session.
     */
    private final Runnable mCreateVirtualDisplayRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(mState == STATE_ACTIVE && !createVirtualDisplay())
            {
                stopScreenCapture();
            }
        }
    };

    private ScreenCaptureController()
    {
    }

    public static boolean isSupported()
    {
        return Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP;
    }

    public static ScreenCaptureController getInstance()
    {
        return INSTANCE;
    }

    public void addListener(final Listener listener)
    {
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(final Listener listener)
    {
        Listeners.removeWeakListener(listener, mListeners);
    }

    public int getState()
    {
        return mState;
    }

    public void startScreenCapture(final Params params)
    {
        // Stopping first releases any previous projection and display and returns to idle, so each
        // start begins from a clean state.
        stopScreenCapture();

        if(!isSupported())
        {
            return;
        }

        // With no activity on screen nothing happens and the state stays idle.
        final Activity activity = ActivitiesStack.getInstance().getTopActivity();
        if(activity != null)
        {
            mMediaProjectionManager = (MediaProjectionManager)activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // Params are copied, so changes made after this call do not affect the running
            // session.
            mParams = params != null ? new Params(params.mData) : null;
            setState(STATE_REQUESTING_PERMISSION);
            try
            {
                // The user's answer returns to the activity under
                // SCREEN_CAPTURE_START_PERMISSION_REQUEST_CODE and must be forwarded to
                // onScreenCaptureStartPermission.
                activity.startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), BaseActivity.SCREEN_CAPTURE_START_PERMISSION_REQUEST_CODE);
            }
            catch(final Exception e)
            {
                LOGGER.e("Failed to start screen capture", e);
                stopScreenCapture();
            }
        }
    }

    public void stopScreenCapture()
    {
        if(!isSupported())
        {
            return;
        }

        if(mMediaProjection != null)
        {
            // The callback is removed before stop() so the resulting onStop does not re-enter
            // stopScreenCapture.
            if(mMediaProjectionCallback != null)
            {
                mMediaProjection.unregisterCallback(mMediaProjectionCallback);
                mMediaProjectionCallback = null;
            }
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        destroyVirtualDisplay();
        // The canvas is detached before the buffer is reset so it holds no reference to the
        // buffer's bitmap.
        mSnapshotCanvas.setBitmap(mSnapshotFakeBitmap);
        mSnapshotBitmapBuffer.reset();
        mMediaProjectionManager = null;
        setState(STATE_IDLE);
    }

    /**
     * Returns null when capture is not active, no new frame is ready, the frame format is
     * unexpected or the factory returns null.
     */
    public Bitmap captureSnapshot(BitmapFactory bitmapFactory)
    {
        if(!isSupported() || mState != STATE_ACTIVE || mImageReader == null)
        {
            return null;
        }

        if(bitmapFactory == null)
        {
            bitmapFactory = mBitmapFactory;
        }

        try
        {
            // acquireLatestImage drops older queued frames and returns null when no new frame
            // arrived since the last call.
            final Image image = mImageReader.acquireLatestImage();
            if(image != null)
            {
                try
                {
                    final Image.Plane[] planes = image.getPlanes();
                    final ByteBuffer buffer = planes[0].getBuffer();
                    final int pixelStride = planes[0].getPixelStride();
                    final int srcBitmapWidth = image.getWidth();
                    final int srcBitmapHeight = image.getHeight();
                    // Rows can be padded past width*4 bytes, so the bitmap is made as wide as a
                    // full row and the buffer can be copied unchanged. Example: width 1080 and row
                    // stride 4352 bytes give a 1088-pixel-wide bitmap with 8 padding columns.
                    final int destBitmapWidth = planes[0].getRowStride() / pixelStride;
                    final int destBitmapHeight = srcBitmapHeight;
                    // Only tightly packed 4-byte RGBA pixels with a row at least as wide as the
                    // image are converted.
                    if(image.getFormat() == PixelFormat.RGBA_8888 && srcBitmapWidth > 0 && srcBitmapHeight > 0 && destBitmapWidth >= srcBitmapWidth && destBitmapHeight >= srcBitmapHeight && pixelStride == 4)
                    {
                        // Tells the factory which part of the wider bitmap holds real screen
                        // pixels.
                        mSnapshotClipRect.set(0, 0, srcBitmapWidth, srcBitmapHeight);
                        final Bitmap bitmap = bitmapFactory.getBitmap(destBitmapWidth, destBitmapHeight, mSnapshotClipRect, Bitmap.Config.ARGB_8888);
                        if(bitmap != null)
                        {
                            bitmap.copyPixelsFromBuffer(buffer);
                            mSnapshotCanvas.setBitmap(bitmap);
                            mSnapshotCanvas.save();
                            // Clears everything right of the real width to transparent, so in the
                            // example columns 1080 to 1087 lose their padding bytes.
                            mSnapshotCanvas.clipRect(srcBitmapWidth, 0, Integer.MAX_VALUE, destBitmapHeight);
                            mSnapshotCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            mSnapshotCanvas.restore();
                            mSnapshotCanvas.setBitmap(mSnapshotFakeBitmap);
                            return bitmap;
                        }
                    }
                }
                catch(final Exception e)
                {
                    LOGGER.e("Failed to convert snapshot to bitmap", e);
                }
                finally
                {
                    // Each acquired image is closed even on failure, because the reader holds at
                    // most two and would stop delivering frames.
                    image.close();
                }
            }
        }
        catch(final Exception e)
        {
            LOGGER.e("Failed to read snapshot", e);
        }

        return null;
    }

    public void onSystemConfigurationChanged()
    {
        if(!isSupported())
        {
            return;
        }

        if(mState == STATE_ACTIVE)
        {
            destroyVirtualDisplay();
            // Rebuilding later picks up the new display size, since doCreateVirtualDisplay reads
            // the size when it runs.
            mHandler.postDelayed(mCreateVirtualDisplayRunnable, VIRTUAL_DISPLAY_RESTART_DELAY);
        }
    }

    public void onScreenCaptureStartPermission(final int resultCode, final Intent resultData)
    {
        if(!isSupported())
        {
            return;
        }

        // A cancelled result, or a result that arrives when no request is pending, ends the
        // session.
        if(mState == STATE_REQUESTING_PERMISSION && resultCode == Activity.RESULT_OK)
        {
            mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, resultData);
            if(mMediaProjection != null)
            {
                mMediaProjectionCallback = new MediaProjection.Callback()
                {
                    @Override
                    public void onStop()
                    {
                        stopScreenCapture();
                    }
                };
                mMediaProjection.registerCallback(mMediaProjectionCallback, null);
                if(createVirtualDisplay())
                {
                    setState(STATE_ACTIVE);
                }
                else
                {
                    stopScreenCapture();
                }
            }
            else
            {
                stopScreenCapture();
            }
        }
        else
        {
            stopScreenCapture();
        }
    }

    private void destroyVirtualDisplay()
    {
        // Cancels a pending delayed rebuild too, so a stop cannot be undone by the runnable firing
        // afterwards.
        mHandler.removeCallbacks(mCreateVirtualDisplayRunnable);

        if(mVirtualDisplay != null)
        {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if(mImageReader != null)
        {
            mImageReader.close();
            mImageReader = null;
        }
    }

    /**
     * Returns false on any failure and releases whatever was partly created.
     */
    private boolean createVirtualDisplay()
    {
        destroyVirtualDisplay();
        try
        {
            doCreateVirtualDisplay(PixelFormat.RGBA_8888);
        }
        catch(final Exception e)
        {
            destroyVirtualDisplay();
            return false;
        }
        return true;
    }

    private void doCreateVirtualDisplay(final int imageFormat) throws Exception
    {
        final long displaySize = Hardware.getDisplaySize(Application.getInstance());
        // Width and height arrive packed in one long and are unpacked here.
        final int displayWidth = DoubleInt.decodeFirstInt(displaySize);
        final int displayHeight = DoubleInt.decodeSecondInt(displaySize);
        final float virtualDisplayScale = calcVirtualDisplayScale(displayWidth, displayHeight);
        final int virtualDisplayWidth = (int)(displayWidth * virtualDisplayScale);
        final int virtualDisplayHeight = (int)(displayHeight * virtualDisplayScale);
        final String virtualDisplayName = Application.getInstance().getString(R.string.app_name);

        // The reader keeps at most two frames, so snapshots must close each image they acquire.
        mImageReader = ImageReader.newInstance(virtualDisplayWidth, virtualDisplayHeight, imageFormat, 2);
        // AUTO_MIRROR makes the display show the default screen's content at the scaled size.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay(virtualDisplayName, virtualDisplayWidth, virtualDisplayHeight, DisplayMetrics.DENSITY_DEFAULT, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, null);
    }

    private float calcVirtualDisplayScale(final int displayWidth, final int displayHeight)
    {
        float virtualDisplayScale = 1f;

        // Without params, or with an unknown display size, the scale stays 1.
        if(mParams != null && (displayWidth > 0 && displayHeight > 0))
        {
            int maxNarrowWidth;
            int maxWideWidth;
            // The wide limit bounds the longer side: it caps width in landscape, and in portrait
            // the limits swap so it caps height.
            if(displayWidth >= displayHeight)
            {
                maxWideWidth = mParams.getVirtualDisplayMaxWideWidth();
                maxNarrowWidth = mParams.getVirtualDisplayMaxNarrowWidth();
            }
            else
            {
                maxWideWidth = mParams.getVirtualDisplayMaxNarrowWidth();
                maxNarrowWidth = mParams.getVirtualDisplayMaxWideWidth();
            }
            // Example: a 1080x1920 portrait screen with wide 1280 and narrow 720 gives wScale
            // 1080/720 and hScale 1920/1280, both 1.5, so scale is 1/1.5 and the display is
            // 720x1280. The MAX_VALUE defaults never trigger scaling.
            if((displayWidth > maxWideWidth || displayHeight > maxNarrowWidth) && maxWideWidth > 0 && maxNarrowWidth > 0)
            {
                final float wScale = (float)displayWidth / (float)maxWideWidth;
                final float hScale = (float)displayHeight / (float)maxNarrowWidth;
                virtualDisplayScale = 1 / Math.max(wScale, hScale);
            }
        }

        return virtualDisplayScale;
    }

    private void setState(final int state)
    {
        // Listeners hear only real transitions, not repeated sets of the same state.
        if(mState != state)
        {
            mState = state;
            onStateChanged();
        }
    }

    private void onStateChanged()
    {
        for(WeakReference<Listener> ref : mListeners)
        {
            final Listener listener = ref.get();
            if(listener != null)
            {
                listener.onStateChanged(mState);
            }
        }
    }

    public interface Listener
    {
        void onStateChanged(final int state);
    }

    /**
     * Lets callers supply their own bitmap; returning null makes captureSnapshot return null.
     */
    public interface BitmapFactory
    {
        Bitmap getBitmap(int bitmapWidth, int bitmapHeight, Rect clipRect, Bitmap.Config bitmapConfig);
    }

    public static class Params
    {
        /**
         * Each Params owns its own copy of the values, so it does not change once built.
         */
        private final Data mData;

        private Params(final Data data)
        {
            mData = new Data(data);
        }

        public int getVirtualDisplayMaxWideWidth()
        {
            return mData.mVirtualDisplayMaxWideWidth;
        }

        public int getVirtualDisplayMaxNarrowWidth()
        {
            return mData.mVirtualDisplayMaxNarrowWidth;
        }

        public static class Builder
        {
            private final Data mData = new Data();

            public Builder()
            {
            }

            public Builder setVirtualDisplayMaxWideWidth(final int width)
            {
                mData.mVirtualDisplayMaxWideWidth = width;
                return this;
            }

            public Builder setVirtualDisplayMaxNarrowWidth(final int width)
            {
                mData.mVirtualDisplayMaxNarrowWidth = width;
                return this;
            }

            public Params build()
            {
                // The data is copied, so the builder can keep being changed and reused without
                // affecting Params already built.
                return new Params(mData);
            }
        }

        private static class Data
        {
            /**
             * MAX_VALUE means no limit, so a side is scaled only when a limit is set explicitly.
             */
            private int mVirtualDisplayMaxWideWidth = Integer.MAX_VALUE;
            private int mVirtualDisplayMaxNarrowWidth = Integer.MAX_VALUE;

            public Data()
            {
            }

            public Data(final Data data)
            {
                mVirtualDisplayMaxWideWidth = data.mVirtualDisplayMaxWideWidth;
                mVirtualDisplayMaxNarrowWidth = data.mVirtualDisplayMaxNarrowWidth;
            }
        }
    }
}
