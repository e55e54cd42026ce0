/*
 * Draws an endlessly spinning progress arc whose start angle turns at a fixed rate while its sweep
 * grows and shrinks, both computed from the time elapsed since the view was built. Stroke colour,
 * width and a speed code come from XML attributes or the setters. Attach, detach and activity
 * lifecycle events all go through updateActivation, so the view animates only while attached and
 * its activity is resumed. Each onDraw asks ArcShape for the current angles, draws the arc and,
 * while active, schedules the next frame, so drawing itself drives the loop.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.util.AttributeSet;
import android.view.View;

import com.telvovia.commonlib.R;
import com.telvovia.commonlib.ui.activities.BaseActivity;
import com.telvovia.commonlib.ui.views.drawables.ArcShapeDrawable;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.CommonUtils;
import com.telvovia.commonlib.utils.ResourcesUtils;
import com.telvovia.commonlib.utils.ViewUtils;

public class CircularProgressView extends View implements BaseActivity.LifecycleEventsListener, ViewUtils.MeasurableView {

    /**
     * Speed codes accepted by setRotationSpeed; ArcShape maps SLOW, MEDIUM and FAST to 180, 270
     * and 360 degrees per second, so one full turn takes 2, about 1.33 or 1 second.
     */
    public static final int ROTATION_SPEED_SLOW = 0;
    public static final int ROTATION_SPEED_MEDIUM = 1;
    public static final int ROTATION_SPEED_FAST = 2;

    /**
     * Delay in milliseconds between frames on releases before Jelly Bean, where
     * postInvalidateOnAnimation is unavailable.
     */
    private static final long LEGACY_UPDATE_PERIOD = 10;

    private final Handler mHandler = new Handler();

    private final ArcShape mArcShape = new ArcShape();

    private int mStrokeColor = 0;
    private int mStrokeWidth = 0;
    private int mRotationSpeed = 0;

    /**
     * mIsActive records whether the frame loop should keep running; mIsAttached is one of the two
     * inputs to updateActivation.
     */
    private boolean mIsActive = false;
    private boolean mIsAttached = false;

    public CircularProgressView(Context context) {
        super(context);
        init(null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Each attribute falls back to the field's current value when absent, so a view built in code
     * starts with width 0 (nothing drawn) and the slow speed.
     */
    private void init(AttributeSet attrs) {
        mStrokeColor = ResourcesUtils.getColorFromAttributes(getContext(), attrs, R.styleable.CircularProgressView, R.styleable.CircularProgressView_strokeColor, mStrokeColor);
        mStrokeWidth = ResourcesUtils.getDimensionFromAttributes(getContext(), attrs, R.styleable.CircularProgressView, R.styleable.CircularProgressView_strokeWidth, mStrokeWidth);
        mRotationSpeed = ResourcesUtils.getEnumFromAttributes(getContext(), attrs, R.styleable.CircularProgressView, R.styleable.CircularProgressView_rotationSpeed, mRotationSpeed);
        mArcShape.setRotationSpeed(mRotationSpeed);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mIsAttached = true;
        updateActivation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mIsAttached = false;
        updateActivation();
    }

    @Override
    public void onActivityLifecycleEvent(final BaseActivity activity, int event) {
        updateActivation();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final SavedState state = new SavedState(super.onSaveInstanceState());

        state.mStrokeColor = mStrokeColor;
        state.mStrokeWidth = mStrokeWidth;

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            final SavedState savedState = (SavedState) state;

            super.onRestoreInstanceState(savedState.getSuperState());

            mStrokeColor = savedState.mStrokeColor;
            mStrokeWidth = savedState.mStrokeWidth;

        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Activation needs both window attachment and a resumed activity; losing either stops the
     * frame loop.
     */
    private void updateActivation() {
        if (mIsAttached && BaseActivity.Utils.isActivityResumedForView(this)) {
            activate();
        } else {
            deactivate();
        }
    }

    /**
     * The invalidate starts the frame loop, because onDraw sees mIsActive and schedules the next
     * frame. Calls while already active do nothing, so no second loop starts.
     */
    private void activate() {
        if (!mIsActive) {
            mIsActive = true;
            invalidate();
        }
    }

    /**
     * On Jelly Bean and later nothing is cancelled here; the loop ends because the next onDraw
     * finds mIsActive false and schedules no further frame.
     */
    private void deactivate() {
        if (mIsActive) {
            mIsActive = false;
            mHandler.removeCallbacks(mLegacyInvalidateOnAnimationRunnable);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewUtils.measureViewByAspectRatio(this, widthMeasureSpec, heightMeasureSpec, 1.f, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void applyMeasuredDimension(int measuredWidth, int measuredHeight) {
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A width of 0 or less draws nothing and schedules no further frame, so the animation
        // halts until something else invalidates the view.
        if (mStrokeWidth > 0) {
            final int left = getPaddingLeft();
            final int top = getPaddingTop();
            final int right = getWidth() - getPaddingRight();
            final int bottom = getHeight() - getPaddingBottom();

            // When padding leaves no content area the arc is skipped, but the frame loop below
            // still continues.
            if (right > left && bottom > top) {
                // Angles are recomputed from the clock on every frame, so a delayed frame never
                // slows the animation; the arc just jumps to where it should be.
                mArcShape.updateProgress();

                mArcShape.mDrawable.setBounds(left, top, right, bottom);
                mArcShape.mDrawable.setIntrinsicWidth(right - left);
                mArcShape.mDrawable.setIntrinsicHeight(bottom - top);
                mArcShape.mDrawable.getPaint().setColor(mStrokeColor);
                mArcShape.mDrawable.getPaint().setStrokeWidth(mStrokeWidth);

                mArcShape.mDrawable.draw(canvas);
            }

            if (mIsActive) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    postInvalidateOnAnimation();
                } else {
                    // Removing first keeps at most one frame runnable pending even if onDraw runs
                    // for another reason before it fires.
                    mHandler.removeCallbacks(mLegacyInvalidateOnAnimationRunnable);
                    mHandler.postDelayed(mLegacyInvalidateOnAnimationRunnable, LEGACY_UPDATE_PERIOD);
                }
            }
        }
    }

    private final Runnable mLegacyInvalidateOnAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public void setStrokeColor(int color) {
        if (mStrokeColor != color) {
            mStrokeColor = color;
            invalidate();
        }
    }

    public int getStrokeWidth() {
        return mStrokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        if (mStrokeWidth != strokeWidth) {
            mStrokeWidth = strokeWidth;
            invalidate();
        }
    }

    public int getRotationSpeed() {
        return mRotationSpeed;
    }

    /**
     * ArcShape keeps its original start time, so a new speed places the arc where that speed would
     * have taken it since construction rather than continuing from the current angle.
     */
    public void setRotationSpeed(int rotationSpeed) {
        if (mRotationSpeed != rotationSpeed) {
            mRotationSpeed = rotationSpeed;
            mArcShape.setRotationSpeed(mRotationSpeed);
            invalidate();
        }
    }

    protected static class SavedState extends AbsViewSavedState {
        private int mStrokeColor = 0;
        private int mStrokeWidth = 0;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Fields must be read in the order writeToParcel writes them: colour, then width.
         */
        protected SavedState(Parcel parcel, ClassLoader classLoader) {
            super(parcel, classLoader);

            mStrokeColor = parcel.readInt();
            mStrokeWidth = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(mStrokeColor);
            out.writeInt(mStrokeWidth);
        }

        public static final Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        });
    }

    /**
     * Computes the arc angles as functions of elapsed time since construction, with speeds in
     * degrees per second, so no per-frame state is kept besides the drawable.
     */
    private static class ArcShape {
        public final ArcShapeDrawable mDrawable = new ArcShapeDrawable();

        private final long mAnimationStartTime;
        private final float mStartAngle;
        private final float mMaxSweepAngle;
        private float mRotationSpeed;
        private float mSweepSpeed;

        public ArcShape() {
            mAnimationStartTime = SystemClock.elapsedRealtime();
            mStartAngle = 270.f;
            mMaxSweepAngle = 315.f;
            mRotationSpeed = 180.f;
            mSweepSpeed = mRotationSpeed / 2.f;

            mDrawable.setSweepAngle(mMaxSweepAngle * (float) Math.random());

            mDrawable.getPaint().setStyle(Paint.Style.STROKE);
            mDrawable.getPaint().setAntiAlias(true);
        }

        /**
         * Any code other than the three constants triggers Assert.ASSERT and falls back to 180
         * degrees per second. The sweep speed, always half the rotation speed, is recomputed only
         * when the rotation speed changes.
         */
        public void setRotationSpeed(int enumeratedRotationSpeed) {
            float rotationSpeed;
            switch (enumeratedRotationSpeed) {
                case ROTATION_SPEED_SLOW:
                    rotationSpeed = 180.f;
                    break;

                case ROTATION_SPEED_MEDIUM:
                    rotationSpeed = 270.f;
                    break;

                case ROTATION_SPEED_FAST:
                    rotationSpeed = 360.f;
                    break;

                default:
                    Assert.ASSERT();
                    rotationSpeed = 180.f;
                    break;
            }
            if (!CommonUtils.floatEquals(mRotationSpeed, rotationSpeed, Float.NaN)) {
                mRotationSpeed = rotationSpeed;
                mSweepSpeed = mRotationSpeed / 2.f;
            }
        }

        public void updateProgress() {
            updateStartAngle();
            updateSweepAngle();
        }

        private void updateStartAngle() {
            final long now = SystemClock.elapsedRealtime();
            // Example at 180 degrees per second: circleTime is 2000 ms; 2500 ms after construction
            // duration is 500, angleOffset 90, and the start angle (270 + 90) % 360 = 0.
            final long circleTime = (long) (360.f / mRotationSpeed * 1000);
            final long duration = (now - mAnimationStartTime) % circleTime;
            final float angleOffset = mRotationSpeed * duration / 1000;

            mDrawable.setStartAngle((mStartAngle + angleOffset) % 360.f);
        }

        // The sweep grows and shrinks alternately between 0 and the maximum sweep angle
        private void updateSweepAngle() {
            final long now = SystemClock.elapsedRealtime();
            final long maxSweepTime = (long) (mMaxSweepAngle / mSweepSpeed * 1000);

            // Adding one maxSweepTime makes the cycle begin in the odd, shrinking phase. Slow
            // speed example: mSweepSpeed is 90, maxSweepTime 3500 ms; at 0 ms duration is 3500 - 0
            // and the sweep 315; at 1000 ms it is 2500 and 225; at 3500 ms the quotient is 2
            // (even), the remainder 0 and the sweep 0, after which it grows.
            long duration = now - mAnimationStartTime + maxSweepTime;
            if (duration / maxSweepTime % 2 == 0) {
                duration %= maxSweepTime;
            } else {
                duration = maxSweepTime - duration % maxSweepTime;
            }

            mDrawable.setSweepAngle(mSweepSpeed * duration / 1000);
        }
    }
}
