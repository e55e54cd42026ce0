/*
 * Draws an arc as a ShapeDrawable whose shape must be an ArcShape, and setShape refuses anything
 * else. Every angle setter goes through setAngles, where NaN means "leave unchanged", so the start
 * and sweep can be updated separately. The drawable invalidates itself only when a stored angle
 * really changes.
 */
package com.telvovia.commonlib.ui.views.drawables;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.CommonUtils;

public class ArcShapeDrawable extends ShapeDrawable {

    public ArcShapeDrawable() {
        this(0, 0);
    }

    public ArcShapeDrawable(float startAngle, float sweepAngle) {
        super(new ArcShape());
        setAngles(startAngle, sweepAngle);
    }

    public ArcShape getArcShape() {
        final Shape tempShape = getShape();
        return (tempShape instanceof ArcShape ? ((ArcShape) tempShape) : null);
    }

    public void setStartAngle(float startAngle) {
        setAngles(startAngle, Float.NaN);
    }

    public void setSweepAngle(float sweepAngle) {
        setAngles(Float.NaN, sweepAngle);
    }

    public void setSweepAngleByPercentage(float percentage) {
        // Maps a fraction of a full turn to degrees and clamps it to one turn either way: 0.25
        // gives 90, 1.5 gives 540, clamped to 360, and -2 gives -360.
        final float sweepAngle = Math.min(Math.max(360.0F * percentage, -360.0F), 360.0F);
        setAngles(Float.NaN, sweepAngle);
    }

    private void setAngles(float startAngle, float sweepAngle) {
        final Shape tempShape = getShape();
        if (tempShape instanceof ArcShape) {
            final ArcShape arcShape = (ArcShape) tempShape;

            boolean isUpdated = false;

            // NaN and infinite values are skipped, which is how the single-angle setters leave the
            // other angle untouched.
            if (!Float.isNaN(startAngle) && !Float.isInfinite(startAngle)
                    && !CommonUtils.floatEquals(arcShape.getStartAngle(), startAngle, Float.NaN)) {
                isUpdated = true;
                arcShape.setStartAngle(startAngle);
            }

            if (!Float.isNaN(sweepAngle) && !Float.isInfinite(sweepAngle)
                    && !CommonUtils.floatEquals(arcShape.getSweepAngle(), sweepAngle, Float.NaN)) {
                isUpdated = true;
                arcShape.setSweepAngle(sweepAngle);
            }

            if (isUpdated) {
                invalidateSelf();
            }

        } else if (tempShape != null) {
            // A shape that is set but is not an ArcShape is reported through Assert, and a null
            // shape is passed over without action.
            Assert.ASSERT();
        }
    }

    @Override
    public void setShape(Shape shape) {
        // The shape is replaced only when Assert.ASSERT returns true for the null-or-ArcShape
        // check; otherwise the current shape stays.
        if (Assert.ASSERT(shape == null || shape instanceof ArcShape)) {
            super.setShape(shape);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
        super.onDraw(shape, canvas, paint);
    }

}
