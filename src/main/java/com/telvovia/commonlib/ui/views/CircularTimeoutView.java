/*
 * Draws an arc that shrinks as a countdown runs out: the window starts at mStartTime and ends
 * mTimeout milliseconds later, measured on the wall clock or, when mUseBootTime is set, on the
 * time since boot. getTimeoutPercent turns the current time into the remaining fraction, which
 * onDraw uses as the sweep from a configurable start angle. While the view is attached and its
 * activity resumed, each draw that still shows an arc posts a redraw mUpdatePeriod milliseconds
 * later, so the display refreshes in steps rather than every frame. All timing and style fields
 * are saved and restored with the view state.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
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
import com.telvovia.commonlib.utils.CommonUtils;
import com.telvovia.commonlib.utils.ResourcesUtils;
import com.telvovia.commonlib.utils.ViewUtils;

public class CircularTimeoutView extends View implements BaseActivity.LifecycleEventsListener, ViewUtils.MeasurableView {
    /**
     * One redraw per second unless the updateDuration attribute or setUpdatePeriod says otherwise.
     */
    private static final long DEFAULT_UPDATE_PERIOD = 1000;

    private final Handler mHandler = new Handler();

    private final ArcShapeDrawable mTimeoutDrawable = new ArcShapeDrawable();

    private int mStrokeColor = 0;
    private int mStrokeWidth = 0;
    private long mTimeout = 0;
    private long mStartTime = 0;
    /**
     * mEndTime is kept equal to mStartTime + mTimeout by setTimeout, setStartTime and restart;
     * only state restore sets it on its own.
     */
    private long mEndTime = 0;
    private float mStartAngle = 0;
    private long mUpdatePeriod = DEFAULT_UPDATE_PERIOD;
    /**
     * Picks the clock for both restart and getTimeoutPercent: false means
     * System.currentTimeMillis, true means SystemClock.elapsedRealtime.
     */
    private boolean mUseBootTime = false;

    private boolean mIsActive = false;
    private boolean mIsAttached = false;

    public CircularTimeoutView(Context context) {
        super(context);
        init(null);
    }

    public CircularTimeoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CircularTimeoutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Each attribute falls back to the field's current value when absent, so a view built in code
     * has width 0 and draws nothing until setStrokeWidth is called.
     */
    private void init(AttributeSet attrs) {
        mStrokeColor = ResourcesUtils.getColorFromAttributes(getContext(), attrs, R.styleable.CircularTimeoutView, R.styleable.CircularTimeoutView_strokeColor, mStrokeColor);
        mStrokeWidth = ResourcesUtils.getDimensionFromAttributes(getContext(), attrs, R.styleable.CircularTimeoutView, R.styleable.CircularTimeoutView_strokeWidth, mStrokeWidth);
        mStartAngle = ResourcesUtils.getFloatFromAttributes(getContext(), attrs, R.styleable.CircularTimeoutView, R.styleable.CircularTimeoutView_startAngle, mStartAngle);
        // Without the attribute the period stays DEFAULT_UPDATE_PERIOD.
        mUpdatePeriod = ResourcesUtils.getIntFromAttributes(getContext(), attrs, R.styleable.CircularTimeoutView, R.styleable.CircularTimeoutView_updateDuration, (int) mUpdatePeriod);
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
    protected Parcelable onSaveInstanceState() {
        final SavedState state = new SavedState(super.onSaveInstanceState());

        state.mStrokeColor = mStrokeColor;
        state.mStrokeWidth = mStrokeWidth;
        state.mTimeout = mTimeout;
        state.mStartTime = mStartTime;
        state.mEndTime = mEndTime;
        state.mStartAngle = mStartAngle;
        state.mUpdatePeriod = mUpdatePeriod;
        state.mUseBootTime = mUseBootTime;

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            final SavedState savedState = (SavedState) state;

            super.onRestoreInstanceState(savedState.getSuperState());

            mStrokeColor = savedState.mStrokeColor;
            mStrokeWidth = savedState.mStrokeWidth;
            mTimeout = savedState.mTimeout;
            mStartTime = savedState.mStartTime;
            mEndTime = savedState.mEndTime;
            mStartAngle = savedState.mStartAngle;
            mUpdatePeriod = savedState.mUpdatePeriod;
            mUseBootTime = savedState.mUseBootTime;

        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public void onActivityLifecycleEvent(final BaseActivity activity, int event) {
        updateActivation();
    }

    private void updateActivation() {
        if (mIsAttached && BaseActivity.Utils.isActivityResumedForView(this)) {
            activate();
        } else {
            deactivate();
        }
    }

    /**
     * The invalidate triggers onDraw, which posts the first delayed update if an arc remains.
     */
    private void activate() {
        if (!mIsActive) {
            mIsActive = true;
            invalidate();
        }
    }

    /**
     * Cancels the pending update; any draw after this sees mIsActive false and posts none.
     */
    private void deactivate() {
        if (mIsActive) {
            mIsActive = false;
            mHandler.removeCallbacks(mUpdateRunnable);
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

        final float timeoutPercent = getTimeoutPercent();

        if (mStrokeWidth > 0) {
            mTimeoutDrawable.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            mTimeoutDrawable.setIntrinsicWidth(getWidth() - getPaddingLeft() - getPaddingRight());
            mTimeoutDrawable.setIntrinsicHeight(getHeight() - getPaddingTop() - getPaddingBottom());
            mTimeoutDrawable.setStartAngle(mStartAngle);

            mTimeoutDrawable.getPaint().setStyle(Paint.Style.STROKE);
            mTimeoutDrawable.getPaint().setAntiAlias(true);
            mTimeoutDrawable.getPaint().setColor(mStrokeColor);
            mTimeoutDrawable.getPaint().setStrokeWidth(mStrokeWidth);

            // At fraction 0 (window over, empty or never set) nothing is drawn and no update is
            // posted, so the view stays blank until restart, setStartTime or setTimeout
            // invalidates it.
            if (timeoutPercent > 0) {
                mTimeoutDrawable.setSweepAngleByPercentage(-1.f * timeoutPercent);
                mTimeoutDrawable.draw(canvas);

                if (mIsActive) {
                    // A negative period or Long.MAX_VALUE turns periodic updates off, so the arc
                    // changes only on other invalidations. Removing the old callback first keeps
                    // just one update pending.
                    if (mUpdatePeriod >= 0 && mUpdatePeriod < Long.MAX_VALUE) {
                        mHandler.removeCallbacks(mUpdateRunnable);
                        mHandler.postDelayed(mUpdateRunnable, mUpdatePeriod);
                    }
                }
            }
        }
    }

    /**
     * Invalidates once; the next update is posted by the resulting onDraw, not by this runnable.
     */
    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    /**
     * Returns a fraction from 0 to 1, not a percentage. Before the window it is 1, inside it falls
     * linearly, and from mEndTime on, or when mTimeout is 0 or negative, it is 0. Example: start
     * 1000, end 11000, now 3500 gives 1 - 2500 / 10000 = 0.75.
     */
    public float getTimeoutPercent() {
        final long now = (mUseBootTime ? SystemClock.elapsedRealtime() : System.currentTimeMillis());

        if (mStartTime < mEndTime) {
            if (now < mStartTime) {
                return 1.f;
            } else if (now < mEndTime) {
                return 1.f - (float) (now - mStartTime) / (float) (mEndTime - mStartTime);
            }
        }

        return 0.f;
    }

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

    public long getTimeout() {
        return mTimeout;
    }

    public void setTimeout(long timeout) {
        if (mTimeout != timeout) {
            mTimeout = timeout;
            // A sum that overflows past Long.MAX_VALUE wraps negative, leaving mEndTime below
            // mStartTime, so getTimeoutPercent returns 0.
            mEndTime = mStartTime + mTimeout;
            invalidate();
        }
    }

    public long getStartTime() {
        return mStartTime;
    }

    /**
     * setStartTime and setTimeout can be called in either order, since each recomputes mEndTime
     * from both fields. The value is compared against the clock chosen by mUseBootTime.
     */
    public void setStartTime(long startTime) {
        if (mStartTime != startTime) {
            mStartTime = startTime;
            mEndTime = mStartTime + mTimeout;
            invalidate();
        }
    }

    /**
     * Starts the countdown now on the selected clock, so the arc jumps back to full.
     */
    public void restart() {
        mStartTime = (mUseBootTime ? SystemClock.elapsedRealtime() : System.currentTimeMillis());
        mEndTime = mStartTime + mTimeout;
        invalidate();
    }

    public float getStartAngle() {
        return mStartAngle;
    }

    public void setStartAngle(float startAngle) {
        if (!CommonUtils.floatEquals(mStartAngle, startAngle, Float.NaN)) {
            mStartAngle = startAngle;
            invalidate();
        }
    }

    public long getUpdatePeriod() {
        return mUpdatePeriod;
    }

    public void setUpdatePeriod(long updatePeriod) {
        if (mUpdatePeriod != updatePeriod) {
            mUpdatePeriod = updatePeriod;
            invalidate();
        }
    }

    public boolean getUseBootTime() {
        return mUseBootTime;
    }

    /**
     * The stored start and end times are not converted; from now on they are compared against the
     * newly chosen clock, and restart re-bases them.
     */
    public void setUseBootTime(boolean value) {
        if (mUseBootTime != value) {
            mUseBootTime = value;
            invalidate();
        }
    }

    /**
     * The times are stored as absolute clock readings, so after restore the remaining fraction
     * includes the time that passed while the state was kept.
     */
    protected static class SavedState extends AbsViewSavedState {
        private int mStrokeColor = 0;
        private int mStrokeWidth = 0;
        private long mTimeout = 0;
        private long mStartTime = 0;
        private long mEndTime = 0;
        private float mStartAngle = 0;
        private long mUpdatePeriod = 0;
        private boolean mUseBootTime = false;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads in writeToParcel order: two ints, three longs, a float, a long, then the flag as a
         * byte where any nonzero value means true.
         */
        protected SavedState(Parcel parcel, ClassLoader classLoader) {
            super(parcel, classLoader);

            mStrokeColor = parcel.readInt();
            mStrokeWidth = parcel.readInt();
            mTimeout = parcel.readLong();
            mStartTime = parcel.readLong();
            mEndTime = parcel.readLong();
            mStartAngle = parcel.readFloat();
            mUpdatePeriod = parcel.readLong();
            mUseBootTime = (parcel.readByte() != 0);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(mStrokeColor);
            out.writeInt(mStrokeWidth);
            out.writeLong(mTimeout);
            out.writeLong(mStartTime);
            out.writeLong(mEndTime);
            out.writeFloat(mStartAngle);
            out.writeLong(mUpdatePeriod);
            out.writeByte((byte) (mUseBootTime ? 1 : 0));
        }

        public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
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
}
