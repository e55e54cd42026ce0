/*
 * Draws an on/off switch whose handle position runs from 0 (off) to 1 (on). onDraw places the
 * handle along the bar at that fraction and fades the "on" drawables in over the "off" ones as it
 * rises; other drawables are used when the view is disabled. A touch drags the handle once the
 * finger has really moved. On release the state follows the half the handle is in, or flips on a
 * tap. setIsOn tells the listener and moves the handle, either by jumping or by an animation
 * posted frame by frame.
 */
package com.telvovia.commonlib.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.telvovia.commonlib.R;
import com.telvovia.commonlib.ui.anim.AnimatableFloatVariable;
import com.telvovia.commonlib.ui.anim.Interpolators;
import com.telvovia.commonlib.utils.CommonUtils;

public class ToggleView extends View {

    public interface Listener {
        void onToggle(final ToggleView toggleView, final boolean isOn);
    }

    /**
     * Moves the handle from its current spot to 0 or 1. settleHandle starts it and
     * mAnimationRunnable reads it each frame.
     */
    private final AnimatableFloatVariable mAnimatableVariable = new AnimatableFloatVariable(Interpolators.getAcceleratedInterpolator());

    // Drawables and geometry
    private Drawable mBarDisabledDrawable = null;
    private Drawable mBarOnDrawable = null;
    private Drawable mBarOffDrawable = null;
    private Drawable mHandleDisabledDrawable = null;
    private Drawable mHandleOnDrawable = null;
    private Drawable mHandleOffDrawable = null;
    /**
     * Each set's largest intrinsic width and height across its three drawables, used for measuring
     * and for aspect ratios. If every drawable in a set reports -1, the rect is empty: onMeasure
     * skips the ratio step and onDraw draws nothing.
     */
    private final Rect mBarDrawableRect = new Rect();
    private final Rect mHandleDrawableRect = new Rect();

    // State
    private boolean mIsOn = false;
    /**
     * Follows the finger during a drag and the animation otherwise, so it can differ from mIsOn
     * until settling ends.
     */
    private float mHandlePosition = 0;
    private final Point mTouchDownPoint = new Point();
    private float mTouchDownHandlePosition = 0;
    /**
     * Set once the pointer passes CommonUtils.isActualPointerMoveEvent in this gesture. A gesture
     * that never sets it counts as a tap.
     */
    private boolean mHandleMoveInProgress = false;
    private Listener mListener = null;

    private final Runnable mAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            // Clamps each frame's value to 0..1, redraws, and reposts until the animation is
            // finished. Removing first keeps at most one run in the queue.
            mHandlePosition = Math.max(Math.min(mAnimatableVariable.calculate().getValue(), 1), 0);
            invalidate();
            removeCallbacks(mAnimationRunnable);
            if (!mAnimatableVariable.isFinished()) {
                post(mAnimationRunnable);
            }
        }
    };

    public ToggleView(final Context context) {
        super(context);
        init(null);
    }

    public ToggleView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ToggleView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(final AttributeSet attrs) {
        mBarDisabledDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_toggle_bar_disabled);
        mBarOnDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_toggle_bar_on);
        mBarOffDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_toggle_bar_off);
        mHandleDisabledDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_toggle_handle_disabled);
        mHandleOnDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_toggle_handle_on);
        mHandleOffDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_toggle_handle_off);

        mBarDrawableRect.set(
                0, 0,
                Math.max(mBarDisabledDrawable.getIntrinsicWidth(), Math.max(mBarOnDrawable.getIntrinsicWidth(), mBarOffDrawable.getIntrinsicWidth())),
                Math.max(mBarDisabledDrawable.getIntrinsicHeight(), Math.max(mBarOnDrawable.getIntrinsicHeight(), mBarOffDrawable.getIntrinsicHeight())));
        mHandleDrawableRect.set(
                0, 0,
                Math.max(mHandleDisabledDrawable.getIntrinsicWidth(), Math.max(mHandleOnDrawable.getIntrinsicWidth(), mHandleOffDrawable.getIntrinsicWidth())),
                Math.max(mHandleDisabledDrawable.getIntrinsicHeight(), Math.max(mHandleOnDrawable.getIntrinsicHeight(), mHandleOffDrawable.getIntrinsicHeight())));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Aborting leaves mHandlePosition at the last frame's value.
        stopAnimation();
    }

    public boolean isOn() {
        return mIsOn;
    }

    public void setIsOn(final boolean isOn) {
        // Jumps the handle without animation but still notifies the listener.
        setIsOn(isOn, false, true);
    }

    public void setIsOn(final boolean isOn, final boolean animated, final boolean notifyListener) {
        // Setting the current state again does nothing: no listener call and no handle move. The
        // listener hears of a change before the handle starts moving.
        if (mIsOn != isOn) {
            mIsOn = isOn;
            if (notifyListener) {
                if( mListener != null ) {
                    mListener.onToggle(this, mIsOn);
                }
            }
            settleHandle(animated);
        }
    }

    public void setListener(final Listener listener) {
        mListener = listener;
    }

    private void stopAnimation() {
        mAnimatableVariable.abort();
        removeCallbacks(mAnimationRunnable);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!isEnabled()) {
            // A disabled toggle leaves the touch unconsumed.
            return false;
        }

        final int action = event.getActionMasked();
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            mHandleMoveInProgress = false;
            mTouchDownHandlePosition = mHandlePosition;
            mTouchDownPoint.set(x, y);

        } else if (action == MotionEvent.ACTION_MOVE) {
            if (!mHandleMoveInProgress) {
                mHandleMoveInProgress = CommonUtils.isActualPointerMoveEvent(getContext(), x, y, mTouchDownPoint.x, mTouchDownPoint.y);
            }
            if (mHandleMoveInProgress) {
                final int width = getWidth() - getPaddingLeft() - getPaddingRight();
                if (width > 0) {
                    mHandlePosition = calcHandlePosition(x - mTouchDownPoint.x);
                    invalidate();
                }
            }

        } else {
            if (action == MotionEvent.ACTION_UP) {
                final float handlePosition = calcHandlePosition(x - mTouchDownPoint.x);
                if (mHandleMoveInProgress) {
                    boolean isOnAfterTouch;
                    // Past the middle counts as on: 0.6 turns on, 0.5 stays off. A drag that ends
                    // on the current side skips setIsOn, and the settle below returns the handle
                    // to its end.
                    if (handlePosition > 0.5F) {
                        isOnAfterTouch = true;
                    } else {
                        isOnAfterTouch = false;
                    }
                    if (isOnAfterTouch != mIsOn) {
                        playSoundEffect(SoundEffectConstants.CLICK);
                        setIsOn(isOnAfterTouch, true, true);
                    }
                } else {
                    playSoundEffect(SoundEffectConstants.CLICK);
                    // Without a drag, an up flips the state as a tap.
                    setIsOn(!mIsOn, true, true);
                }
            }

            // Runs for up, cancel and any other action. The drag ends and the handle animates to
            // mIsOn's end, replacing any animation setIsOn just began from the same spot.
            mHandleMoveInProgress = false;
            settleHandle(true);
        }

        // During a drag the parent is asked not to intercept, so a scrolling parent cannot take
        // the gesture over. Every other event, down, up and cancel included, passes false and
        // lifts the request.
        getParent().requestDisallowInterceptTouchEvent(mHandleMoveInProgress);
        return true;
    }

    /**
     * Adds dX as a fraction of the inner width to the touch-down position and clamps the sum to
     * 0..1. From 0.5 with a 100 px inner width, dX 30 gives 0.8 and dX 80 gives 1. A zero or
     * negative width gives 0.
     */
    private float calcHandlePosition(final int dX) {
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width > 0) {
            return Math.max(Math.min((mTouchDownHandlePosition + (float) dX / (float) width), 1), 0);
        }
        return 0;
    }

    @Override
    public boolean canScrollHorizontally(final int direction) {
        // Positive direction reports true while the handle is above 0, and negative while it is
        // below 1. Only a handle at that end reports it cannot scroll that way.
        if (direction > 0) {
            return mHandlePosition > 0;
        } else if (direction < 0) {
            return mHandlePosition < 1;
        } else {
            return false;
        }
    }

    @Override
    public boolean canScrollVertically(final int direction) {
        return false;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int wMode = MeasureSpec.getMode(widthMeasureSpec);
        final int hMode = MeasureSpec.getMode(heightMeasureSpec);
        final int specWidth = Math.max(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), 0);
        final int specHeight = Math.max(MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom(), 0);

        final boolean widthResizable = (wMode != MeasureSpec.EXACTLY);
        final boolean heightResizable = (hMode != MeasureSpec.EXACTLY);
        int width;
        int height;

        // AT_MOST takes the bar's intrinsic size up to the limit and UNSPECIFIED takes it as is;
        // padding is excluded until setMeasuredDimensionWithPadding.
        if (wMode == MeasureSpec.EXACTLY) {
            width = specWidth;
        } else if (wMode == MeasureSpec.AT_MOST) {
            width = Math.min(mBarDrawableRect.width(), specWidth);
        } else {
            width = mBarDrawableRect.width();
        }

        if (hMode == MeasureSpec.EXACTLY) {
            height = specHeight;
        } else if (hMode == MeasureSpec.AT_MOST) {
            height = Math.min(mBarDrawableRect.height(), specHeight);
        } else {
            height = mBarDrawableRect.height();
        }

        // When exactly one side is fixed, the free side follows the bar's aspect ratio, then any
        // AT_MOST limit. Example: a 100x40 bar with height fixed at 60 and width AT_MOST 200 gives
        // width round(60 * 2.5) = 150.
        if (((widthResizable && !heightResizable) || (!widthResizable && heightResizable)) &&
                !mBarDrawableRect.isEmpty() && !mHandleDrawableRect.isEmpty()) {
            final float aspectRatio = (float) mBarDrawableRect.width() / (float) mBarDrawableRect.height();
            if (widthResizable) {
                width = Math.round(height * aspectRatio);
                if (wMode == MeasureSpec.AT_MOST) {
                    width = Math.min(width, specWidth);
                }
            } else if (heightResizable) {
                height = Math.round(width / aspectRatio);
                if (hMode == MeasureSpec.AT_MOST) {
                    height = Math.min(height, specHeight);
                }
            }
        }

        setMeasuredDimensionWithPadding(width, height);
    }

    private void setMeasuredDimensionWithPadding(final int width, final int height) {
        setMeasuredDimension(getPaddingLeft() + width + getPaddingRight(), getPaddingTop() + height + getPaddingBottom());
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (mBarDrawableRect.isEmpty() || mHandleDrawableRect.isEmpty()) {
            return;
        }

        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();

        if (width <= 0 || height <= 0) {
            return;
        }

        // The "on" drawables go over the "off" ones with this alpha, so at 0.5 they show at 127
        // and the switch looks halfway between.
        final int alpha = Math.max(Math.min((int) (255F * mHandlePosition), 255), 0);
        final float handleAspectRatio = (float) mHandleDrawableRect.width() / (float) mHandleDrawableRect.height();
        // The handle fills the inner height at its drawables' aspect ratio and travels over width
        // minus its own width. Example: inner 100x40 with a square handle gives width 40 and range
        // 60, and at 0.5 the left edge sits 30 px in. A handle wider than the bar gives a negative
        // range, which the clamps turn into 0.
        final int handleWidth = Math.round(height * handleAspectRatio);
        final int handleRange = width - handleWidth;
        final int handleLeft = getPaddingLeft() + Math.max(Math.min((int) (handleRange * mHandlePosition), handleRange), 0);

        if (isEnabled()) {

            mBarOffDrawable.setBounds(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getPaddingTop() + height);
            mBarOnDrawable.setBounds(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getPaddingTop() + height);
            mHandleOffDrawable.setBounds(handleLeft, getPaddingTop(), handleLeft + handleWidth, getPaddingTop() + height);
            mHandleOnDrawable.setBounds(handleLeft, getPaddingTop(), handleLeft + handleWidth, getPaddingTop() + height);

            mBarOnDrawable.setAlpha(alpha);
            mHandleOnDrawable.setAlpha(alpha);

            mBarOffDrawable.draw(canvas);
            mBarOnDrawable.draw(canvas);
            mHandleOffDrawable.draw(canvas);
            mHandleOnDrawable.draw(canvas);

        } else {

            // Disabled drawables get no alpha change; the handle still sits at mHandlePosition.
            mBarDisabledDrawable.setBounds(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getPaddingTop() + height);
            mHandleDisabledDrawable.setBounds(handleLeft, getPaddingTop(), handleLeft + handleWidth, getPaddingTop() + height);

            mBarDisabledDrawable.draw(canvas);
            mHandleDisabledDrawable.draw(canvas);
        }
    }

    private void settleHandle(final boolean animated) {
        // Stops any running animation first, so the new one starts from where the handle is now.
        stopAnimation();
        if (animated) {
            mAnimatableVariable.animate(
                    mHandlePosition,
                    !mIsOn ? 0 : 1);
            post(mAnimationRunnable);
        } else {
            mHandlePosition = !mIsOn ? 0 : 1;
            invalidate();
        }
    }
}
