/*
 * Draws a filled rectangle or circle in its padded bounds, with optional centered text on top.
 * Every setter compares against the stored value and invalidates only on a change. The typeface is
 * resolved through FontUtils when the font path or style changes, so a Context is needed only
 * then. draw reuses one paint for both background and text, and mAlpha scales each color's own
 * alpha rather than replacing it.
 */
package com.telvovia.commonlib.ui.views.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.telvovia.commonlib.utils.FontUtils;
import com.telvovia.commonlib.utils.TextUtils;

public class LetterDrawable extends Drawable implements PaddingDrawable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mBounds = new Rect();
    private final Rect mPadding = new Rect();
    /**
     * Both colors start transparent, so nothing visible is drawn until they are set.
     */
    private int mBackgroundColor = Color.TRANSPARENT;
    private int mTextColor = Color.TRANSPARENT;
    private String mText = null;
    private String mFontFamilyPath = null;
    private int mFontStyle = Typeface.NORMAL;
    private boolean mIsRound = false;
    /**
     * Kept apart from the paint because draw resets the paint's color, and with it the alpha, for
     * each layer.
     */
    private int mAlpha = 255;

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

    public void setBackgroundColor(int backgroundColor) {
        if (mBackgroundColor != backgroundColor) {
            mBackgroundColor = backgroundColor;
            invalidateSelf();
        }
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setText(String text) {
        if (!TextUtils.equals(mText, text)) {
            mText = text;
            invalidateSelf();
        }
    }

    public String getText() {
        return mText;
    }

    public void setTextColor(int textColor) {
        if (mTextColor != textColor) {
            mTextColor = textColor;
            invalidateSelf();
        }
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextTypeface(Context context, String fontFamilyPath, int style) {
        if (!TextUtils.equals(mFontFamilyPath, fontFamilyPath) || mFontStyle != style) {
            mFontFamilyPath = fontFamilyPath;
            mFontStyle = style;
            mPaint.setTypeface(FontUtils.getTypeface(context, mFontFamilyPath, mFontStyle));
            invalidateSelf();
        }
    }

    public String getFontFamilyPath() {
        return mFontFamilyPath;
    }

    public int getFontStyle() {
        return mFontStyle;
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

    @Override
    public void draw(Canvas canvas) {
        mBounds.set(getBounds());
        mBounds.left += mPadding.left;
        mBounds.top += mPadding.top;
        mBounds.right -= mPadding.right;
        mBounds.bottom -= mPadding.bottom;

        final int width = mBounds.width();
        final int height = mBounds.height();

        mPaint.setColor(mBackgroundColor);
        // setColor also overwrites the paint's alpha, so the scaled alpha must be set after it; a
        // color with alpha 128 and an mAlpha of 128 gives 64.
        mPaint.setAlpha(Color.alpha(mBackgroundColor) * mAlpha / 255);
        if (mIsRound) {
            final float centerX = width / (float) 2;
            final float centerY = height / (float) 2;
            // The radius is half the shorter padded side, matching BitmapDrawable's round mode.
            canvas.drawCircle(mBounds.centerX(), mBounds.centerY(), Math.min(centerX, centerY), mPaint);
        } else {
            canvas.drawRect(mBounds, mPaint);
        }

        // Text is skipped when TextUtils.isEmpty reports it empty, which leaves only the
        // background.
        if (!TextUtils.isEmpty(mText)) {
            mPaint.setColor(mTextColor);
            mPaint.setAlpha(Color.alpha(mTextColor) * mAlpha / 255);
            // Text size follows the shorter padded side, so 85 pixels gives a size of 50.
            mPaint.setTextSize(Math.min(width, height) / 1.7f);
            // Center alignment puts x at the middle of the text, and the baseline below is shifted
            // down by half of ascent plus descent; for example, an ascent of -40 and a descent of
            // 10 place it 15 below the center.
            mPaint.setTextAlign(Paint.Align.CENTER);
            // Center the text vertically around the bounds center
            canvas.drawText(mText, mBounds.centerX(), mBounds.centerY() - (mPaint.descent() + mPaint
                    .ascent()) / 2, mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Only stored here; the next draw applies it to both colors, and no invalidate is issued.
        mAlpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
