/*
 * Keeps one reusable off-screen bitmap with a canvas that draws into it, cleared to a background
 * color that defaults to transparent. reset(width, height) reuses the bitmap when size and config
 * match and reallocates it otherwise. update copies a source bitmap in, redrawing only a
 * sub-rectangle when one is given. A failed or empty allocation leaves both bitmap and canvas
 * null, so the size getters report 0.
 */
package com.telvovia.commonlib.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

public class BitmapBuffer {
    private final Paint mPaint = new Paint();
    private Bitmap mBitmap = null;
    private Canvas mCanvas = null;
    private final Bitmap.Config mConfig;

    public BitmapBuffer(Bitmap.Config config) {
        mConfig = config;
        mPaint.setColor(Color.TRANSPARENT);
    }

    public BitmapBuffer() {
        this(Bitmap.Config.ARGB_8888);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public Canvas getCanvas() {
        return mCanvas;
    }

    public int getWidth() {
        return (mBitmap != null ? mBitmap.getWidth() : 0);
    }

    public int getHeight() {
        return (mBitmap != null ? mBitmap.getHeight() : 0);
    }

    public void setBackgroundColor(int color) {
        mPaint.setColor(color);
    }

    public void reset() {
        mBitmap = null;
        mCanvas = null;
    }

    public void reset(int width, int height) {
        reset(width, height, mConfig);
    }

    public void reset(int width, int height, Bitmap.Config config) {

        // When the size and config match, the allocation is kept and the bitmap is just cleared to
        // the background color.
        if (mBitmap != null && mCanvas != null && mBitmap.getWidth() == width && mBitmap.getHeight() == height && mBitmap.getConfig() == config) {
            mBitmap.eraseColor(mPaint.getColor());
            return;
        } else {
            reset();
        }

        // The buffer is cleared first, so a zero or negative size leaves it empty instead of
        // keeping the old bitmap.
        if (width <= 0 || height <= 0) {
            return;
        }

        try {
            mBitmap = Bitmap.createBitmap(width, height, config);
            mCanvas = (mBitmap != null ? new Canvas(mBitmap) : null);
            if (mBitmap != null && mPaint.getColor() != Color.TRANSPARENT) {
                mBitmap.eraseColor(mPaint.getColor());
            }
        } catch (OutOfMemoryError err) {
            // Running out of memory leaves the buffer empty rather than crashing.
            reset();
        }
    }

    /**
     * Returns whether the buffer holds a bitmap afterwards. A buffer of the same size is repainted
     * in place. Any other size is replaced by a mutable ARGB_8888 copy, which ignores mConfig.
     */
    public boolean update(Bitmap bitmap, Rect visibleRect) {

        if (bitmap == null) {
            reset();
            return false;
        }

        if (mBitmap != null && mCanvas != null && mBitmap.getWidth() == bitmap.getWidth() && mBitmap.getHeight() == bitmap.getHeight()) {
            // Only a rectangle that leaves part of the source uncovered takes the clipped path,
            // for example (0,0,100,50) on a 100x100 bitmap. Pixels outside the rectangle keep
            // their old content.
            if (visibleRect != null && (visibleRect.left > 0 || visibleRect.top > 0 || visibleRect.right < bitmap.getWidth() || visibleRect.bottom < bitmap.getHeight())) {
                mCanvas.save();
                mCanvas.clipRect(visibleRect);
                // SRC replaces the clipped pixels, alpha included, so old content cannot show
                // through a translucent source.
                mCanvas.drawColor(mPaint.getColor(), PorterDuff.Mode.SRC);
                mCanvas.drawBitmap(bitmap, visibleRect, visibleRect, null);
                mCanvas.restore();
            } else {
                mBitmap.eraseColor(mPaint.getColor());
                mCanvas.drawBitmap(bitmap, 0, 0, null);
            }
        } else {
            reset();
            try {
                mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                mCanvas = (mBitmap != null ? new Canvas(mBitmap) : null);
            } catch (java.lang.OutOfMemoryError e) {
                reset();
            }
        }

        return (mBitmap != null && mCanvas != null);
    }
}
