/*
 * Paints a bitmap into its padded bounds, scaled to cover them fully and centered, and clipped
 * either to a rectangle or to the largest centered circle. The setters for padding, roundness and
 * bitmap store state and invalidate only on a change. draw rebuilds the scale-and-translate matrix
 * from the current bounds on every call and reuses one BitmapShader until setBitmap replaces the
 * bitmap. Alpha and the color filter go straight to the shared paint.
 */
package com.telvovia.commonlib.ui.views.drawables;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class BitmapDrawable extends Drawable implements PaddingDrawable {

    /**
     * Anti-aliasing keeps the edge of the circular shape smooth in round mode.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();
    private final Rect mBounds = new Rect();
    private final Rect mPadding = new Rect();
    private Bitmap mBitmap = null;
    /**
     * Built lazily in draw and cleared by setBitmap, so a new bitmap gets a fresh shader on the
     * next draw.
     */
    private BitmapShader mBitmapShader = null;
    private boolean mIsRound = false;

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        if (mPadding.left != left
                || mPadding.top != top
                || mPadding.right != right
                || mPadding.bottom != bottom) {

            mPadding.set(left, top, right, bottom);
            invalidateSelf();
        }
    }

    public int getPaddingLeft() {
        return mPadding.left;
    }

    public int getPaddingTop() {
        return mPadding.top;
    }

    public int getPaddingRight() {
        return mPadding.right;
    }

    public int getPaddingBottom() {
        return mPadding.bottom;
    }

    public void setIsRound(boolean isRound) {
        if (mIsRound != isRound) {
            mIsRound = isRound;
            invalidateSelf();
        }
    }

    public boolean isRound() {
        return mIsRound;
    }

    public void setBitmap(Bitmap bitmap) {
        if (mBitmap != bitmap) {
            mBitmap = bitmap;
            mBitmapShader = null;
            invalidateSelf();
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        // A null or zero-sized bitmap draws nothing, which also keeps the ratio divisions below
        // from dividing by zero.
        if (mBitmap != null && mBitmap.getWidth() > 0 && mBitmap.getHeight() > 0) {
            mBounds.set(getBounds());
            mBounds.left += mPadding.left;
            mBounds.top += mPadding.top;
            mBounds.right -= mPadding.right;
            mBounds.bottom -= mPadding.bottom;

            // Scale the bitmap to fill the padded bounds and center it
            final int width = mBounds.width();
            final int height = mBounds.height();
            final float widthRatio = (float) width / mBitmap.getWidth();
            final float heightRatio = (float) height / mBitmap.getHeight();
            // The larger ratio makes the bitmap cover both dimensions and crops the overflow. With
            // padded bounds of 100x50 and a 200x200 bitmap, the ratios are 0.5 and 0.25, so 0.5
            // wins, the image becomes 100x100, and dy is top minus 25.
            final float ratio = Math.max(widthRatio, heightRatio);
            final float centerX = width / (float) 2;
            final float centerY = height / (float) 2;
            // Offsets are measured from the canvas origin; the padded bounds' left and top are
            // added. With bounds 0..120, padding 10 per side and a bitmap scaled to 100 wide, dx is
            // 10 + (100-100)/2 = 10.
            final float dx = mBounds.left + (width - mBitmap.getWidth() * ratio)
                    / (float) 2;
            final float dy = mBounds.top + (height - mBitmap.getHeight() * ratio)
                    / (float) 2;

            mMatrix.reset();
            mMatrix.setScale(ratio, ratio);
            mMatrix.postTranslate(dx, dy);

            if (mBitmapShader == null) {
                mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader
                        .TileMode.CLAMP);
            }

            // The matrix is applied on every draw because the bounds or padding may have changed
            // since the shader was built.
            mBitmapShader.setLocalMatrix(mMatrix);
            mPaint.setShader(mBitmapShader);

            if (mIsRound) {
                // The radius is half the shorter padded side, so a 100x50 area gets a circle of
                // radius 25 around its center.
                canvas.drawCircle(mBounds.centerX(), mBounds.centerY(), Math.min(centerX, centerY), mPaint);
            } else {
                canvas.drawRect(mBounds, mPaint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // This changes the paint without invalidating, so the new alpha appears on the next draw.
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, since round mode and alpha leave pixels uncovered or
        // partly transparent.
        return PixelFormat.TRANSLUCENT;
    }

}
