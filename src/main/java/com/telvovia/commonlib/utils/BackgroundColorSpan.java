/*
 * Draws a span's text over a filled rectangle, rounded when a radius is given, in two colors
 * resolved from resources. The constructors and setters look both colors up through the context's
 * theme; draw later paints the background inset by the padding, then the text on top. The shorter
 * constructors pass zero radius and zero or uniform padding.
 */
package com.telvovia.commonlib.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.ColorRes;
import android.support.v4.content.res.ResourcesCompat;
import android.text.style.ReplacementSpan;

public class BackgroundColorSpan extends ReplacementSpan
{
    /**
     * Reused on every rounded draw so no RectF is created per call.
     */
    private final RectF mRect = new RectF();
    private int mBackgroundColor = 0;
    private int mTextColor = Color.WHITE;
    private final int mRadius;
    private final int mPaddingLeft;
    private final int mPaddingTop;
    private final int mPaddingRight;
    private final int mPaddingBottom;

    public BackgroundColorSpan(Context context, @ColorRes int backgroundColorResId,
                               @ColorRes int textColorResId, int radius, int paddingLeft, int paddingTop,
                               int paddingRight, int paddingBottom)
    {
        mBackgroundColor = ResourcesCompat.getColor(context.getResources(), backgroundColorResId,
                context.getTheme());
        mTextColor = ResourcesCompat.getColor(context.getResources(), textColorResId,
                context.getTheme());

        mRadius = radius;
        mPaddingLeft = paddingLeft;
        mPaddingTop = paddingTop;
        mPaddingRight = paddingRight;
        mPaddingBottom = paddingBottom;
    }

    public BackgroundColorSpan(final Context context, @ColorRes int backgroundColorResId,
                               @ColorRes int textColorResId)
    {
        this(context, backgroundColorResId, textColorResId, 0, 0);
    }

    public BackgroundColorSpan(final Context context, @ColorRes int backgroundColorResId,
                               @ColorRes int textColorResId, int radius)
    {
        this(context, backgroundColorResId, textColorResId, radius, 0);
    }

    public BackgroundColorSpan(final Context context, @ColorRes int bgColorResId,
                               @ColorRes int textColorResId, int radius, int padding)
    {
        this(context, bgColorResId, textColorResId, radius, padding, padding, padding, padding);
    }

    public void setBackgroundColor(final Context context, @ColorRes int backgroundColorResId)
    {
        mBackgroundColor = ResourcesCompat.getColor(context.getResources(), backgroundColorResId,
                context.getTheme());
    }

    public void setTextColor(final Context context, @ColorRes int textColorResId)
    {
        mTextColor = ResourcesCompat.getColor(context.getResources(), textColorResId,
                context.getTheme());
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
    {
        return (int) paint.measureText(text, start, end);
    }

    @Override
    public void draw(final Canvas canvas, final CharSequence text, final int start, final int end,
                     float x, int top, int y, int bottom, final Paint paint)
    {
        // Example: x 10, text width 50 and left and right padding 4 give a background from 14 to
        // 56; top and bottom padding inset it from the line's top and bottom the same way.
        int width = (int) paint.measureText(text, start, end);
        int width_x = (int) x;
        // The passed paint's color is overwritten here and left as the text color after drawing.
        paint.setColor(mBackgroundColor);

        if (mRadius > 0)
        {
            mRect.set(width_x + mPaddingLeft, top + mPaddingTop, width_x + width - mPaddingRight,
                    bottom - mPaddingBottom);
            canvas.drawRoundRect(mRect, mRadius, mRadius, paint);
        }
        else
        {
            canvas.drawRect(width_x + mPaddingLeft, top + mPaddingTop,
                    width_x + width - mPaddingRight, bottom - mPaddingBottom, paint);
        }

        paint.setColor(mTextColor);
        canvas.drawText(text, start, end, x, y, paint);
    }
}
