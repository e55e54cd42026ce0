package com.telvovia.commonlib.ui.views.drawables;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.shapes.RectShape;

/**
 * An arc of the oval that fills the shape, from the start angle through the sweep angle, both in
 * degrees. 0 is at 3 o'clock and positive angles go clockwise. The arc is drawn without the
 * lines to the centre.
 */
public class ArcShape extends RectShape {

    private final RectF mOval = new RectF();
    private float mStartAngle = 0;
    private float mSweepAngle = 0;

    public ArcShape() {
    }

    public float getStartAngle() {
        return mStartAngle;
    }

    public void setStartAngle(float startAngle) {
        mStartAngle = startAngle;
    }

    public float getSweepAngle() {
        return mSweepAngle;
    }

    public void setSweepAngle(float sweepAngle) {
        mSweepAngle = sweepAngle;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // A stroke is centred on the oval's outline, so the oval is inset by half the stroke width
        // to keep the whole stroke inside the shape.
        final float inset = paint.getStrokeWidth() / 2.f;
        mOval.set(rect());
        mOval.inset(inset, inset);
        canvas.drawArc(mOval, mStartAngle, mSweepAngle, false, paint);
    }
}
