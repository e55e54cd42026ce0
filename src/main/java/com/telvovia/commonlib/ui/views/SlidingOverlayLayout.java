/*
 * Hosts up to two children, a content view and an overlay, and slides the overlay in from one edge
 * by a progress value between 0 (hidden) and 1 (fully shown). The progress lives in
 * mInternalOverlayState; onMeasure and onLayout turn it into a pixel offset along the gravity
 * axis, position the overlay, and then size or shift the content according to the content layout
 * type. Touches go to processTouchEvent, either from the interception path
 * (onInterceptTouchEvent/onTouchEvent) or, with TOUCH_TRACKING_FLAG_IGNORE_INTERCEPTION, from
 * dispatchTouchEvent. Drags change the progress directly, while taps, releases, flings and
 * auto-hide start an AnimatableFloatVariable that a posted runnable steps every few milliseconds.
 * Each progress change goes through setOverlayState, which requests a layout and then notifies the
 * subclass hook and the weakly held listeners with a separate external copy of the state.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.telvovia.commonlib.ui.anim.AnimatableFloatVariable;
import com.telvovia.commonlib.ui.anim.Interpolators;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.CommonUtils;
import com.telvovia.commonlib.utils.DoubleInt;
import com.telvovia.commonlib.utils.Hardware;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * Container view which consists of 2 subviews - content view and overlay view. The subviews 'slide' relatively
 * each other depending on type of overlay layout. Overlay can be in one of four positions - left, right, top or bottom,
 * defined in {@link #setGravity(int)}.
 * First subview is interpreted as content view, and second one as overlay. A single subview is interpreted as overlay.
 *
 * Content view can be scrollable, which allows to optimize layout of content view in some cases during scrollable
 * content scrolling (see {@link #setContentLayoutType(int)} ). This feature requires that content view or one of its
 * descendants implements {@link ScrollableView} interface.
 *
 */
public class SlidingOverlayLayout extends ViewGroup
{
    // Gravity
    /**
     * Overlay is aligned to left side of the layout. Sliding direction is horizontal.
     */
    public static final int GRAVITY_LEFT = 0;
    /**
     * Overlay is aligned to right side of the layout. Sliding direction is horizontal.
     */
    public static final int GRAVITY_RIGHT = 1;
    /**
     * Overlay is aligned to top side of the layout. Sliding direction is vertical.
     */
    public static final int GRAVITY_TOP = 2;
    /**
     * Overlay is aligned to bottom side of the layout. Sliding direction is vertical.
     */
    public static final int GRAVITY_BOTTOM = 3;

    // Content layout type
    /**
     * Content occupies all available space. It is always same size as layout.
     */
    public static final int CONTENT_LAYOUT_TYPE_PARENT_MATCH = 0;
    /**
     * Content occupies remaining part of layout. When overlay expanded, content is resized.
     */
    public static final int CONTENT_LAYOUT_TYPE_ATTACHED_TO_OVERLAY_RESIZABLE = 1;
    /**
     * Content is attached to overlay. When overlay expanded, content is shifted but not resized.
     */
    public static final int CONTENT_LAYOUT_TYPE_ATTACHED_TO_OVERLAY_UNRESIZABLE = 2;

    // Overlay layout type
    /**
     * Overlay is normal overlay which can be expanded and collapsed.
     */
    public static final int OVERLAY_LAYOUT_TYPE_FLOAT = 0;
    /**
     * Overlay is collapsed to 0 size.
     */
    public static final int OVERLAY_LAYOUT_TYPE_FIXED_HIDDEN = 1;
    /**
     * Overlay is expanded to it's normal size ({@link #OVERLAY_LAYOUT_TYPE_FLOAT} with overlay state
     * {@link OverlayState#isCompletelyVisible()} = true ).
     */
    public static final int OVERLAY_LAYOUT_TYPE_FIXED_SHOWN = 2;

    // Touch tracking flags
    public static final int TOUCH_TRACKING_FLAG_NONE = 0;
    /**
     * Enables overlay 'show/hide' behavior by tap.
     */
    public static final int TOUCH_TRACKING_FLAG_TAP_OVERLAY = 1;
    /**
     * Enables overlay 'show/hide' behavior by tap on content area.
     */
    public static final int TOUCH_TRACKING_FLAG_TAP_CONTENT = 2;
    /**
     * Enables overlay drag behavior.
     */
    public static final int TOUCH_TRACKING_FLAG_DRAG_OVERLAY = 4;
    /**
     * Enables overlay drag behavior if content has no propriate drag handling.
     */
    public static final int TOUCH_TRACKING_FLAG_DRAG_CONTENT = 8;
    /**
     * Touch events are tracked on dispatch stage without intercepting them from children.
     */
    public static final int TOUCH_TRACKING_FLAG_IGNORE_INTERCEPTION = 16;
    /**
     * Fling velocity is ignored when overlay is settled after drag.
     */
    public static final int TOUCH_TRACKING_FLAG_IGNORE_DRAG_VELOCITY = 32;
    /**
     * If set, tap is confirmed after single tap has been completed ( {@link SimpleOnGestureListener#onSingleTapConfirmed(MotionEvent)}
     * ). Otherwise tap is handled immediately {@link SimpleOnGestureListener#onSingleTapUp(MotionEvent)}.
     */
    public static final int TOUCH_TRACKING_FLAG_TAP_WITH_CONFIRMATION = 64;
    /**
     * If set, then when user performs tap on layout ( content or overlay ) zone, which is not recognized as zone
     * that accepts some touch event ( drag or tap ), overlay is collapsed.
     */
    public static final int TOUCH_TRACKING_FLAG_HIDE_OVERLAY_ON_OUTSIDE_TOUCH = 128;
    /**
     * If set, then when overlay is touched, {@link ViewParent#requestDisallowInterceptTouchEvent(boolean)}
     * will be called.
     */
    public static final int TOUCH_TRACKING_FLAG_DISALLOW_PARENT_INTERCEPTION_ON_OVERLAY_TOUCH = 256;

    // Drag types
    private static final int DRAG_TYPE_NONE = 0;
    /**
     * The axis is fixed on the first accepted drag move by comparing total travel from the down
     * point, and stays fixed until the gesture ends.
     */
    private static final int DRAG_TYPE_HORIZONTAL = 1;
    private static final int DRAG_TYPE_VERTICAL = 2;

    /**
     * Milliseconds between animation steps posted by mOverlayAnimationRunnable.
     */
    private static final int ANIMATION_DELAY = 10;

    /**
     * Default milliseconds of idle time before the auto-hide runnable collapses the overlay. The
     * timer restarts on each progress change and at each touch end.
     */
    private static final int AUTO_HIDE_DELAY = 5000;

    /**
     * The live progress that layout, drawing, touch handling and settling read. It is replaced
     * only through setOverlayState, which compares before assigning.
     */
    private final OverlayState mInternalOverlayState = new OverlayState();
    /**
     * The copy handed to listeners, to onOverlayStateUpdated and to getOverlayState callers, so
     * outside code receives this object and not the internal one. It is resynced from the internal
     * state whenever the two differ.
     */
    private final OverlayState mExternalOverlayState = new OverlayState();
    /**
     * Listeners are held as WeakReference entries, so a listener with no other strong reference
     * can disappear; cleared references are skipped when notifying.
     */
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();
    /**
     * Drives animated progress changes from a start value to a target value. Each call to
     * calculate() in the animation runnable yields the next value, shaped by the accelerated
     * interpolator.
     */
    private final AnimatableFloatVariable mOverlayAnimatableVariable = new AnimatableFloatVariable(Interpolators.getAcceleratedInterpolator());

    private int mGravity = GRAVITY_LEFT;
    private int mContentLayoutType = CONTENT_LAYOUT_TYPE_PARENT_MATCH;
    private int mOverlayLayoutType = OVERLAY_LAYOUT_TYPE_FLOAT;
    private int mTouchTrackingFlags = TOUCH_TRACKING_FLAG_NONE;
    /**
     * Auto-hide also requires OVERLAY_LAYOUT_TYPE_FLOAT and no active drag; see
     * isOverlayAutoHideApplicable.
     */
    private boolean mOverlayAutoHideAllowed = true;
    private int mOverlayAutoHideDelay = AUTO_HIDE_DELAY;
    /**
     * When set, drawChild clips the content to the area not covered by the overlay.
     */
    private boolean mClipContentLayout = false;
    /**
     * Read in onMeasure: with a bounded (non-UNSPECIFIED) spec, the children get the full spec
     * size instead of wrapping their own size.
     */
    private boolean mFillViewport = false;
    /**
     * When set, applyState measures and lays out synchronously instead of waiting for the next
     * layout pass.
     */
    private boolean mInstantLayoutUpdate = false;

    /**
     * Per-gesture permissions. At ACTION_DOWN all four are set to true when a trackable zone was
     * hit, otherwise to false. Children may clear them during the gesture through the public
     * disallow methods or the static *InParents helpers.
     */
    private boolean mIsContentDragTrackingAllowed = true;
    private boolean mIsOverlayDragTrackingAllowed = true;
    private boolean mIsContentTapTrackingAllowed = true;
    private boolean mIsOverlayTapTrackingAllowed = true;

    /**
     * Touch-down position in this layout's coordinates. Total travel from here decides the drag
     * axis and is checked against the move threshold.
     */
    private float mTouchDownX = 0;
    private float mTouchDownY = 0;
    /**
     * Last accepted move position. Drag deltas passed to handleDrag are measured from here, not
     * from the down point.
     */
    private float mTouchDragX = 0;
    private float mTouchDragY = 0;
    /**
     * Which child the current gesture began on. The overlay takes precedence when both are under
     * the finger, so at most one of these two is true.
     */
    private boolean mIsContentTouched = false;
    private boolean mIsOverlayTouched = false;
    /**
     * Becomes true on the first move accepted by CommonUtils.isActualPointerMoveEvent. After that
     * every later move counts as drag without re-checking the threshold.
     */
    private boolean mIsDragDetected = false;
    private int mOverlayDragType = DRAG_TYPE_NONE;
    /**
     * Returned from onInterceptTouchEvent. Once true, the rest of the gesture goes to this
     * layout's onTouchEvent instead of the children.
     */
    private boolean mIsTouchIntercepted = false;
    /**
     * Fling velocity as a fraction of display size per second, positive toward showing. Set by
     * onFling, cleared at ACTION_DOWN, and read by settleOverlay when the touch ends.
     */
    private float mDragVelocity = 0.0f;
    /**
     * Tri-state per gesture: null means not checked yet. True means a touched child can scroll in
     * the first drag direction, and then drag handling and both gesture detectors are skipped for
     * the rest of the gesture.
     */
    private Boolean mChildCanBeScrolled = null;
    /**
     * The tap detector toggles the overlay. The drag detector only records fling velocity.
     */
    private GestureDetector mTapGestureDetector = null;
    private GestureDetector mDragGestureDetector = null;

    /**
     * Gates applyState, so nothing is measured or laid out while detached. onAttachedToWindow
     * reapplies the state.
     */
    private boolean mIsAttached = false;

    public SlidingOverlayLayout(Context context)
    {
        super(context);
        init();
    }

    public SlidingOverlayLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SlidingOverlayLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The listener fields used here are declared further down but are already set, because field
     * initialisers run right after the superclass constructor and before this constructor body.
     */
    private void init()
    {
        mTapGestureDetector = new GestureDetector(getContext(), mTapGestureListener);
        mDragGestureDetector = new GestureDetector(getContext(), mDragGestureListener);
    }

    /**
     * The attached flag must be set before applyState, or the layout request inside it would be
     * skipped.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        mIsAttached = true;

        applyState();
    }

    /**
     * Stops the animation and removes the pending auto-hide callback, so no posted runnable keeps
     * changing the progress of a detached view.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        mIsAttached = false;

        stopOverlayAnimation();

        removeCallbacks(mOverlayAutoHideRunnable);
    }

    /**
     * Finishing the animation first makes the progress read below the value the animation ends at
     * rather than a mid-step value.
     */
    @Override
    protected Parcelable onSaveInstanceState()
    {
        finishOverlayAnimation();

        final SavedState ss = new SavedState(super.onSaveInstanceState());

        ss.mGravity = mGravity;
        ss.mContentLayoutType = mContentLayoutType;
        ss.mOverlayLayoutType = mOverlayLayoutType;
        ss.mTouchTrackingFlags = mTouchTrackingFlags;
        ss.mOverlayAutoHideAllowed = mOverlayAutoHideAllowed;
        ss.mOverlayAutoHideDelay = mOverlayAutoHideDelay;
        ss.mClipContentLayout = mClipContentLayout;
        ss.mFillViewport = mFillViewport;
        ss.mInstantLayoutUpdate = mInstantLayoutUpdate;

        // Rounding stores 0 or 1, so a partly open overlay is saved at its nearer edge. For
        // example, 0.5 rounds to 1 and 0.49 rounds to 0.
        ss.mOverlayProgress = Math.round(mInternalOverlayState.getProgress());

        return ss;
    }

    /**
     * Restores the configuration fields, then the saved progress. Settling without animation then
     * snaps the progress to whatever the restored overlay layout type allows.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        if (state instanceof SavedState)
        {
            final SavedState ss = (SavedState)state;
            super.onRestoreInstanceState(ss.getSuperState());

            mGravity = ss.mGravity;
            mContentLayoutType = ss.mContentLayoutType;
            mOverlayLayoutType = ss.mOverlayLayoutType;
            mTouchTrackingFlags = ss.mTouchTrackingFlags;
            mOverlayAutoHideAllowed = ss.mOverlayAutoHideAllowed;
            mOverlayAutoHideDelay = ss.mOverlayAutoHideDelay;
            mClipContentLayout = ss.mClipContentLayout;
            mFillViewport = ss.mFillViewport;
            mInstantLayoutUpdate = ss.mInstantLayoutUpdate;

            // getTransientCopy returns a shared scratch object. It is filled from the internal
            // state, given the new progress, and immediately copied back by setOverlayState.
            setOverlayState(mInternalOverlayState.getTransientCopy().setProgress(ss.mOverlayProgress));
            // The saved 0 or 1 is already a snap point for FLOAT, so this changes nothing there.
            // The fixed layout types force MIN or MAX progress.
            settleOverlay(false, 0.0f);
        }
        else
        {
            super.onRestoreInstanceState(state);
        }

        // Runs on both branches so that a restore without SavedState also triggers a relayout when
        // attached.
        applyState();
    }

    /**
     * Only a weak reference is kept, so the caller must keep its own strong reference for the
     * listener to keep receiving updates.
     */
    public void addListener(Listener listener)
    {
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(Listener listener)
    {
        Listeners.removeWeakListener(listener, mListeners);
    }

    /**
     * Depth-first, pre-order search: the view itself is checked first, then each child subtree in
     * index order. The first match wins, and null is returned when nothing in the subtree
     * implements ScrollableView.
     */
    private ScrollableView findScrollableView(View view)
    {
        ScrollableView scrollableView;

        if (view instanceof ScrollableView)
        {
            scrollableView = (ScrollableView)view;
        }
        else
        {
            if (view instanceof ViewGroup)
            {
                final int childCount = ((ViewGroup)view).getChildCount();
                for (int i = 0; i < childCount; ++i)
                {
                    final View childView = ((ViewGroup)view).getChildAt(i);
                    scrollableView = findScrollableView(childView);
                    if (scrollableView != null)
                    {
                        return scrollableView;
                    }
                }
            }

            scrollableView = null;
        }

        return scrollableView;
    }

    /**
     * Converts a fractional progress into the number of overlay pixels revealed along the sliding
     * axis. For example, a 300 px wide overlay with LEFT gravity at progress 0.4 gives round(300 *
     * 0.4) = 120. handleDrag calls it at 1.0 and 0.0 to get the full travel in pixels. An unknown
     * gravity hits the assert and yields 0.
     */
    protected int calcOverlayAbsoluteProgress(View overlayView, int overlayWidth, int overlayHeight, float absoluteProgress)
    {
        int value;

        if (mGravity == GRAVITY_LEFT || mGravity == GRAVITY_RIGHT)
        {
            value = Math.round(overlayWidth * absoluteProgress);
        }
        else if (mGravity == GRAVITY_TOP || mGravity == GRAVITY_BOTTOM)
        {
            value = Math.round(overlayHeight * absoluteProgress);
        }
        else
        {
            value = 0;
            Assert.ASSERT();
        }

        return value;
    }

    /**
     * The sliding axis is limited to AT_MOST the available size so the overlay can be narrower or
     * shorter than the layout. The cross axis is EXACTLY the inner size, so the overlay spans the
     * layout across.
     */
    protected void measureOverlayView(View overlayView, int width, int height)
    {
        if (mGravity == GRAVITY_LEFT || mGravity == GRAVITY_RIGHT)
        {
            overlayView.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            );
        }
        else if (mGravity == GRAVITY_TOP || mGravity == GRAVITY_BOTTOM)
        {
            overlayView.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
            );
        }
        else
        {
            Assert.ASSERT();
        }
    }

    /**
     * Chooses the pixel offset by overlay layout type. FIXED_HIDDEN gives 0, FIXED_SHOWN gives the
     * full measured size along the gravity axis, and FLOAT scales the size by the current
     * progress. With no overlay child the result is 0.
     */
    private int calcOverlayAbsoluteProgress(int overlayWidth, int overlayHeight)
    {
        final View overlayView = getOverlayView();
        if (overlayView == null)
        {
            return 0;
        }

        switch (mOverlayLayoutType)
        {
            case OVERLAY_LAYOUT_TYPE_FIXED_HIDDEN:
                return 0;

            case OVERLAY_LAYOUT_TYPE_FIXED_SHOWN:
                if (mGravity == GRAVITY_LEFT || mGravity == GRAVITY_RIGHT)
                {
                    return overlayWidth;
                }
                else if (mGravity == GRAVITY_TOP || mGravity == GRAVITY_BOTTOM)
                {
                    return overlayHeight;
                }
                Assert.ASSERT();
                break;

            case OVERLAY_LAYOUT_TYPE_FLOAT:
                return calcOverlayAbsoluteProgress(overlayView, overlayWidth, overlayHeight, mInternalOverlayState.getProgress());

            default:
                Assert.ASSERT();
                break;
        }

        return 0;
    }

    /**
     * Measures in two passes. The first pass derives this layout's own size, wrapping children
     * only on axes that are not filled from the spec. The second pass re-measures the overlay and
     * then the content against the final inner size, so the content can shrink by the overlay's
     * pixel offset.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final View contentView = getContentView();
        final View overlayView = getOverlayView();
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();

        int childrenMaxMeasuredWidth = 0;
        int childrenMaxMeasuredHeight = 0;
        int childrenMeasuredState = 0;
        // An axis is filled from the spec when the spec is EXACTLY, or when fillViewport is on and
        // the spec is bounded (AT_MOST). Only UNSPECIFIED always falls back to wrapping the
        // children.
        boolean fillViewportX = (mFillViewport && widthSpecMode != MeasureSpec.UNSPECIFIED) || widthSpecMode == MeasureSpec.EXACTLY;
        boolean fillViewportY = (mFillViewport && heightSpecMode != MeasureSpec.UNSPECIFIED) || heightSpecMode == MeasureSpec.EXACTLY;

        if (fillViewportX)
        {
            childrenMaxMeasuredWidth = Math.max(childrenMaxMeasuredWidth, widthSpecSize - paddingLeft - paddingRight);
        }

        if (fillViewportY)
        {
            childrenMaxMeasuredHeight = Math.max(childrenMaxMeasuredHeight, heightSpecSize - paddingTop - paddingBottom);
        }

        // Children are measured with this layout's own specs only when at least one axis still
        // needs their wrapped size.
        if (contentView != null && (!fillViewportX || !fillViewportY))
        {
            measureChild(contentView, widthMeasureSpec, heightMeasureSpec);
            childrenMeasuredState = combineMeasuredStates(childrenMeasuredState, contentView.getMeasuredState());

            if (!fillViewportX)
            {
                childrenMaxMeasuredWidth = Math.max(childrenMaxMeasuredWidth, contentView.getMeasuredWidth());
            }

            if (!fillViewportY)
            {
                childrenMaxMeasuredHeight = Math.max(childrenMaxMeasuredHeight, contentView.getMeasuredHeight());
            }
        }

        if (overlayView != null && (!fillViewportX || !fillViewportY))
        {
            // When content exists, the overlay contributes only when its sliding axis is not
            // filled. For example, with LEFT gravity and an EXACTLY width, only the content's
            // height is taken into account.
            boolean measureView = true;

            if (contentView != null)
            {
                if (mGravity == GRAVITY_LEFT || mGravity == GRAVITY_RIGHT)
                {
                    measureView = !fillViewportX;
                }
                else if (mGravity == GRAVITY_TOP || mGravity == GRAVITY_BOTTOM)
                {
                    measureView = !fillViewportY;
                }
                else
                {
                    Assert.ASSERT();
                }
            }

            if (measureView)
            {
                measureChild(overlayView, widthMeasureSpec, heightMeasureSpec);
                childrenMeasuredState = combineMeasuredStates(childrenMeasuredState, overlayView.getMeasuredState());

                if (!fillViewportX)
                {
                    childrenMaxMeasuredWidth = Math.max(childrenMaxMeasuredWidth, overlayView.getMeasuredWidth());
                }

                if (!fillViewportY)
                {
                    childrenMaxMeasuredHeight = Math.max(childrenMaxMeasuredHeight, overlayView.getMeasuredHeight());
                }
            }
        }

        // Padding is added back, the suggested minimum is applied, and resolveSizeAndState
        // reconciles the result with the spec and merges the children's too-small state bits.
        int measuredWidth = childrenMaxMeasuredWidth + getPaddingLeft() + getPaddingRight();
        final int minWidth = getSuggestedMinimumWidth();
        measuredWidth = Math.max(measuredWidth, minWidth);
        measuredWidth = resolveSizeAndState(measuredWidth, widthMeasureSpec, childrenMeasuredState);

        int measuredHeight = childrenMaxMeasuredHeight + getPaddingTop() + getPaddingBottom();
        final int minHeight = getSuggestedMinimumHeight();
        measuredHeight = Math.max(measuredHeight, minHeight);
        measuredHeight = resolveSizeAndState(measuredHeight, heightMeasureSpec, childrenMeasuredState << MEASURED_HEIGHT_STATE_SHIFT);

        // MEASURED_SIZE_MASK strips the state bits that resolveSizeAndState may have added,
        // leaving the plain pixel size.
        final int widthWithoutPadding = (measuredWidth & MEASURED_SIZE_MASK) - paddingLeft - paddingRight;
        final int heightWithoutPadding = (measuredHeight & MEASURED_SIZE_MASK) - paddingTop - paddingBottom;

        if (overlayView != null)
        {
            measureOverlayView(overlayView, widthWithoutPadding, heightWithoutPadding);
        }

        if (contentView != null)
        {
            // Uses the overlay size just measured in the second pass, so the content follows the
            // overlay's current size rather than an older one.
            int overlayAbsoluteProgress = (overlayView != null ?
                    calcOverlayAbsoluteProgress(overlayView.getMeasuredWidth(), overlayView.getMeasuredHeight()) : 0);

            // Only the resizable type gives up space to the overlay. For example, inner width 1000
            // with a 300 px overlay at progress 1 measures the content 700 wide. Both values are
            // computed, but only the one on the gravity axis is used below.
            int contentViewMeasuredWidth = (mContentLayoutType == CONTENT_LAYOUT_TYPE_ATTACHED_TO_OVERLAY_RESIZABLE ?
                    widthWithoutPadding - overlayAbsoluteProgress : widthWithoutPadding);

            int contentViewMeasuredHeight = (mContentLayoutType == CONTENT_LAYOUT_TYPE_ATTACHED_TO_OVERLAY_RESIZABLE ?
                    heightWithoutPadding - overlayAbsoluteProgress : heightWithoutPadding);

            if (mGravity == GRAVITY_LEFT || mGravity == GRAVITY_RIGHT)
            {
                contentView.measure(
                        MeasureSpec.makeMeasureSpec(contentViewMeasuredWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heightWithoutPadding, MeasureSpec.EXACTLY)
                );
            }
            else if (mGravity == GRAVITY_TOP || mGravity == GRAVITY_BOTTOM)
            {
                contentView.measure(
                        MeasureSpec.makeMeasureSpec(widthWithoutPadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(contentViewMeasuredHeight, MeasureSpec.EXACTLY)
                );
            }
            else
            {
                Assert.ASSERT();
            }
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Places the overlay so that exactly overlayAbsoluteProgress pixels of it lie inside the
     * padded area, then places the content beside, under or shifted by that amount. paddedWidth
     * and paddedHeight are right and bottom edge coordinates, not sizes.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        final View contentView = getContentView();
        final View overlayView = getOverlayView();
        // The scrollable descendant is looked up only for the attached content types, since
        // PARENT_MATCH content never moves.
        final ScrollableView scrollableView = (mContentLayoutType != CONTENT_LAYOUT_TYPE_PARENT_MATCH ? getScrollableView() : null);
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();
        final int paddedWidth = getWidth() - paddingRight;
        final int paddedHeight = getHeight() - paddingBottom;
        int overlayAbsoluteProgress = 0;

        if (overlayView != null)
        {
            final int overlayViewMeasuredWidth = overlayView.getMeasuredWidth();
            final int overlayViewMeasuredHeight = overlayView.getMeasuredHeight();

            // Uses the measured sizes, so onMeasure must have run with the current progress for
            // layout and measurement to agree.
            overlayAbsoluteProgress = calcOverlayAbsoluteProgress(overlayViewMeasuredWidth, overlayViewMeasuredHeight);

            switch (mGravity)
            {
                case GRAVITY_LEFT:
                    // For example, a 300 px overlay at 120 px progress with zero left padding gets
                    // left -180 and right 120, so 120 px are visible.
                    overlayView.layout(paddingLeft + overlayAbsoluteProgress - overlayViewMeasuredWidth,
                            paddingTop,
                            paddingLeft + overlayAbsoluteProgress,
                            paddedHeight
                    );
                    break;

                case GRAVITY_RIGHT:
                    overlayView.layout(paddedWidth - overlayAbsoluteProgress,
                            paddingTop,
                            paddedWidth - overlayAbsoluteProgress + overlayViewMeasuredWidth,
                            paddedHeight
                    );
                    break;

                case GRAVITY_TOP:
                    overlayView.layout(paddingLeft,
                            paddingTop + overlayAbsoluteProgress - overlayViewMeasuredHeight,
                            paddedWidth,
                            paddingTop + overlayAbsoluteProgress
                    );
                    break;

                case GRAVITY_BOTTOM:
                    overlayView.layout(paddingLeft,
                            paddedHeight - overlayAbsoluteProgress,
                            paddedWidth,
                            paddedHeight - overlayAbsoluteProgress + overlayViewMeasuredHeight
                    );
                    break;

                default:
                    Assert.ASSERT();
                    break;
            }
        }

        if (contentView != null)
        {
            // The old edges are kept so the pixel shift caused by this layout pass can be reported
            // to the ScrollableView.
            final int previousContentViewLeft = contentView.getLeft();
            final int previousContentViewTop = contentView.getTop();

            switch (mGravity)
            {
                case GRAVITY_LEFT:
                    switch (mContentLayoutType)
                    {
                        case CONTENT_LAYOUT_TYPE_PARENT_MATCH:
                            contentView.layout(paddingLeft, paddingTop, paddedWidth, paddedHeight);
                            break;

                        case CONTENT_LAYOUT_TYPE_ATTACHED_TO_OVERLAY_RESIZABLE:
                            contentView.layout(paddingLeft + overlayAbsoluteProgress, paddingTop, paddedWidth, paddedHeight);
                            // Reports the content's horizontal shift to the ScrollableView, but
                            // only while no finger is down on the layout. The vertical TOP cases
                            // do the same with the top edge.
                            if (!isTouched() && scrollableView != null)
                            {
                                scrollableView.scrollScrollableContentBy(contentView.getLeft() - previousContentViewLeft, 0);
                            }
                            break;

                        case CONTENT_LAYOUT_TYPE_ATTACHED_TO_OVERLAY_UNRESIZABLE:
                            // The content keeps its full inner width and moves right by the
                            // offset, so part of it extends past the right padding edge while the
                            // overlay is open.
                            contentView.layout(paddingLeft + overlayAbsoluteProgress, paddingTop, paddedWidth + overlayAbsoluteProgress, paddedHeight);
                            if (!isTouched() && scrollableView != null)
                            {
                                scrollableView.scrollScrollableContentBy(contentView.getLeft() - previousContentViewLeft, 0);
                            }
                            break;

                        default:
                            Assert.ASSERT();
                            break;
                    }
                    break;

                case GRAVITY_RIGHT:
                    switch (mContentLayoutType)
                    {
                        case CONTENT_LAYOUT_TYPE_PARENT_MATCH:
                            contentView.layout(paddingLeft, paddingTop, paddedWidth, paddedHeight);
                            break;

                        case CONTENT_LAYOUT_TYPE_ATTACHED_TO_OVERLAY_RESIZABLE:
                            // The right edge pulls in by the offset, so the content shrinks to
                            // make room for the overlay.
                            contentView.layout(paddingLeft, paddingTop, paddedWidth - overlayAbsoluteProgress, paddedHeight);
                            break;

                        case CONTENT_LAYOUT_TYPE_ATTACHED_TO_OVERLAY_UNRESIZABLE:
                            // Both edges move left by the offset, so the content keeps its width
                            // and slides out past the left padding edge.
                            contentView.layout(paddingLeft - overlayAbsoluteProgress, paddingTop, paddedWidth - overlayAbsoluteProgress, paddedHeight);
                            break;

                        default:
                            Assert.ASSERT();
                            break;
                    }
                    break;

                case GRAVITY_TOP:
                    switch (mContentLayoutType)
                    {
                        case CONTENT_LAYOUT_TYPE_PARENT_MATCH:
                            contentView.layout(paddingLeft, paddingTop, paddedWidth, paddedHeight);
                            break;

                        case CONTENT_LAYOUT_TYPE_ATTACHED_TO_OVERLAY_RESIZABLE:
                            contentView.layout(paddingLeft, paddingTop + overlayAbsoluteProgress, paddedWidth, paddedHeight);
                            if (!isTouched() && scrollableView != null)
                            {
                                scrollableView.scrollScrollableContentBy(0, contentView.getTop() - previousContentViewTop);
                            }
                            break;

                        case CONTENT_LAYOUT_TYPE_ATTACHED_TO_OVERLAY_UNRESIZABLE:
                            contentView.layout(paddingLeft, paddingTop + overlayAbsoluteProgress, paddedWidth, paddedHeight + overlayAbsoluteProgress);
                            if (!isTouched() && scrollableView != null)
                            {
                                scrollableView.scrollScrollableContentBy(0, contentView.getTop() - previousContentViewTop);
                            }
                            break;

                        default:
                            Assert.ASSERT();
                            break;
                    }
                    break;

                case GRAVITY_BOTTOM:
                    switch (mContentLayoutType)
                    {
                        case CONTENT_LAYOUT_TYPE_PARENT_MATCH:
                            contentView.layout(paddingLeft, paddingTop, paddedWidth, paddedHeight);
                            break;

                        case CONTENT_LAYOUT_TYPE_ATTACHED_TO_OVERLAY_RESIZABLE:
                            contentView.layout(paddingLeft, paddingTop, paddedWidth, paddedHeight - overlayAbsoluteProgress);
                            break;

                        case CONTENT_LAYOUT_TYPE_ATTACHED_TO_OVERLAY_UNRESIZABLE:
                            // Both edges move up by the offset, so the content keeps its height
                            // and slides above the top padding edge.
                            contentView.layout(paddingLeft, paddingTop - overlayAbsoluteProgress, paddedWidth, paddedHeight - overlayAbsoluteProgress);
                            break;

                        default:
                            Assert.ASSERT();
                            break;
                    }
                    break;

                default:
                    Assert.ASSERT();
                    break;
            }
        }
    }

    /**
     * With clipping on, the content is drawn only in the strip the overlay does not cover. The
     * overlay's laid-out size, not its measured size, gives the covered amount.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime)
    {
        final View contentView = getContentView();
        final View overlayView = getOverlayView();

        if (contentView != null && child == contentView && mClipContentLayout)
        {
            final int viewWidth = getWidth();
            final int viewHeight = getHeight();
            final int paddingLeft = getPaddingLeft();
            final int paddingTop = getPaddingTop();
            final int paddingRight = getPaddingRight();
            final int paddingBottom = getPaddingBottom();

            int overlayProgress = 0;
            if (overlayView != null)
            {
                overlayProgress = calcOverlayAbsoluteProgress(overlayView.getWidth(), overlayView.getHeight());
            }

            // Saving and restoring to this count keeps the clip from applying to the other
            // children's drawing.
            final int count = canvas.save();

            switch (mGravity)
            {
                case GRAVITY_LEFT:
                    canvas.clipRect(
                            paddingLeft + overlayProgress,
                            paddingTop ,
                            viewWidth - paddingRight,
                            viewHeight - paddingBottom
                    );
                    break;

                case GRAVITY_RIGHT:
                    canvas.clipRect(
                            paddingLeft,
                            paddingTop,
                            viewWidth - overlayProgress - paddingRight,
                            viewHeight - paddingBottom
                    );
                    break;

                case GRAVITY_TOP:
                    canvas.clipRect(
                            paddingLeft,
                            paddingTop + overlayProgress,
                            viewWidth - paddingRight,
                            viewHeight - paddingBottom
                    );
                    break;

                case GRAVITY_BOTTOM:
                    canvas.clipRect(
                            paddingLeft,
                            paddingTop,
                            viewWidth - paddingRight,
                            viewHeight - overlayProgress - paddingBottom
                    );
                    break;

                default:
                    Assert.ASSERT();
                    break;
            }

            boolean result = super.drawChild(canvas, child, drawingTime);
            canvas.restoreToCount(count);

            return result;
        }

        return super.drawChild(canvas, child, drawingTime);
    }

    /**
     * While an overlay drag is in progress, the layout reports itself as scrollable along its
     * sliding axis whenever the progress can still move, so ancestors that query
     * canScrollHorizontally see it as able to absorb the gesture.
     */
    @Override
    public boolean canScrollHorizontally(int direction)
    {
        if (mGravity == GRAVITY_LEFT || mGravity == GRAVITY_RIGHT)
        {
            return canScroll(direction) || super.canScrollHorizontally(direction);
        }

        return super.canScrollHorizontally(direction);
    }

    @Override
    public boolean canScrollVertically(int direction)
    {
        if (mGravity == GRAVITY_TOP || mGravity == GRAVITY_BOTTOM)
        {
            return canScroll(direction) || super.canScrollVertically(direction);
        }

        return super.canScrollVertically(direction);
    }

    /**
     * Maps a scroll direction to a progress limit. For LEFT or TOP, a positive direction is
     * possible while progress is above 0 and a negative one while progress is below 1. RIGHT and
     * BOTTOM are mirrored. The result is false for direction 0, for the fixed layout types, and
     * outside an active drag.
     */
    private boolean canScroll(int direction)
    {
        // Negative to check scrolling up, positive to check scrolling down.
        if (direction != 0 && mOverlayLayoutType == OVERLAY_LAYOUT_TYPE_FLOAT && isDragTrackingInProgress())
        {
            if (direction > 0)
            {
                if (mGravity == GRAVITY_LEFT || mGravity == GRAVITY_TOP)
                {
                    return mInternalOverlayState.getProgress() > 0;
                }
                else
                {
                    return mInternalOverlayState.getProgress() < 1;
                }
            }
            else
            {
                if (mGravity == GRAVITY_LEFT || mGravity == GRAVITY_TOP)
                {
                    return mInternalOverlayState.getProgress() < 1;
                }
                else
                {
                    return mInternalOverlayState.getProgress() > 0;
                }
            }
        }

        return false;
    }

    private void allowContentTapTracking()
    {
        mIsContentTapTrackingAllowed = true;
    }

    /**
     * Lets a child stop the current gesture from toggling the overlay by a content tap. The
     * permission comes back at the next ACTION_DOWN if that touch hits a trackable zone.
     */
    public void disallowContentTapTracking()
    {
        mIsContentTapTrackingAllowed = false;
    }

    /**
     * Requires both the per-gesture permission and the configured TOUCH_TRACKING_FLAG_TAP_CONTENT
     * flag. The other three checks follow the same pattern with their own flag.
     */
    private boolean isContentTapTrackingApplicable()
    {
        return mIsContentTapTrackingAllowed && (mTouchTrackingFlags & TOUCH_TRACKING_FLAG_TAP_CONTENT) != 0;
    }

    private void allowOverlayTapTracking()
    {
        mIsOverlayTapTrackingAllowed = true;
    }

    public void disallowOverlayTapTracking()
    {
        mIsOverlayTapTrackingAllowed = false;
    }

    private boolean isOverlayTapTrackingApplicable()
    {
        return mIsOverlayTapTrackingAllowed && (mTouchTrackingFlags & TOUCH_TRACKING_FLAG_TAP_OVERLAY) != 0;
    }

    private void allowContentDragTracking()
    {
        mIsContentDragTrackingAllowed = true;
    }

    /**
     * Cleared for the rest of the gesture, so later moves in the content no longer drag the
     * overlay.
     */
    public void disallowContentDragTracking()
    {
        mIsContentDragTrackingAllowed = false;
    }

    private boolean isContentDragTrackingApplicable()
    {
        return mIsContentDragTrackingAllowed && (mTouchTrackingFlags & TOUCH_TRACKING_FLAG_DRAG_CONTENT) != 0;
    }

    private void allowOverlayDragTracking()
    {
        mIsOverlayDragTrackingAllowed = true;
    }

    public void disallowOverlayDragTracking()
    {
        mIsOverlayDragTrackingAllowed = false;
    }

    private boolean isOverlayDragTrackingApplicable()
    {
        return mIsOverlayDragTrackingAllowed && (mTouchTrackingFlags & TOUCH_TRACKING_FLAG_DRAG_OVERLAY) != 0;
    }

    /**
     * Called at each ACTION_DOWN that hits a trackable zone, undoing any disallow calls from the
     * previous gesture.
     */
    private void allowTouchTracking()
    {
        allowContentTapTracking();
        allowOverlayTapTracking();
        allowContentDragTracking();
        allowOverlayDragTracking();
    }

    public void disallowContentTouchTracking()
    {
        disallowContentTapTracking();
        disallowContentDragTracking();
    }

    public void disallowOverlayTouchTracking()
    {
        disallowOverlayTapTracking();
        disallowOverlayDragTracking();
    }

    /**
     * Also used at ACTION_DOWN when no trackable zone was hit, so neither taps nor drags are
     * tracked for that gesture.
     */
    public void disallowTouchTracking()
    {
        disallowContentTouchTracking();
        disallowOverlayTouchTracking();
    }

    /**
     * Finds the nearest enclosing SlidingOverlayLayout. The walk stops at the first parent that is
     * not a View, such as the root of the view hierarchy.
     */
    private static SlidingOverlayLayout findSlidingOverlayLayoutInParents(View view)
    {
        ViewParent parent = view.getParent();

        while (parent instanceof View)
        {
            if (parent instanceof SlidingOverlayLayout)
            {
                return (SlidingOverlayLayout)parent;
            }

            parent = parent.getParent();
        }

        return null;
    }

    /**
     * These static helpers affect only the nearest enclosing layout, and do nothing when the view
     * has none.
     */
    public static void disallowContentTapTrackingInParents(View view)
    {
        final SlidingOverlayLayout slidingOverlayLayout = findSlidingOverlayLayoutInParents(view);
        if (slidingOverlayLayout != null)
        {
            slidingOverlayLayout.disallowContentTapTracking();
        }
    }

    public static void disallowOverlayTapTrackingInParents(View view)
    {
        final SlidingOverlayLayout slidingOverlayLayout = findSlidingOverlayLayoutInParents(view);
        if (slidingOverlayLayout != null)
        {
            slidingOverlayLayout.disallowOverlayTapTracking();
        }
    }

    public static void disallowContentDragTrackingInParents(View view)
    {
        final SlidingOverlayLayout slidingOverlayLayout = findSlidingOverlayLayoutInParents(view);
        if (slidingOverlayLayout != null)
        {
            slidingOverlayLayout.disallowContentDragTracking();
        }
    }

    public static void disallowOverlayDragTrackingInParents(View view)
    {
        final SlidingOverlayLayout slidingOverlayLayout = findSlidingOverlayLayoutInParents(view);
        if (slidingOverlayLayout != null)
        {
            slidingOverlayLayout.disallowOverlayDragTracking();
        }
    }

    public static void disallowTouchTrackingInParents(View view)
    {
        final SlidingOverlayLayout slidingOverlayLayout = findSlidingOverlayLayoutInParents(view);
        if (slidingOverlayLayout != null)
        {
            slidingOverlayLayout.disallowTouchTracking();
        }
    }

    /**
     * Protected hit-test hook, delegated to ViewUtils. Subclasses can override it to change which
     * touches count as hitting the content.
     */
    protected boolean isContentAtLocation(View contentView, int x, int y)
    {
        return ViewUtils.isViewAtLocation(contentView, x, y, true);
    }

    protected boolean isOverlayAtLocation(View overlayView, int x, int y)
    {
        return ViewUtils.isViewAtLocation(overlayView, x, y, true);
    }

    /**
     * Converts the touch point to the content's local coordinates using the packed offset (first
     * int x, second int y). It then asks whether the content itself, or the child under that
     * point, can scroll horizontally or vertically in the given direction, checking each axis on
     * its own.
     */
    protected boolean isContentCanBeScrolled(View contentView, int dx, int dy, int x, int y)
    {
        final long offset = ViewUtils.getViewCoordinatesOffset(contentView, true);
        final int viewLocalX = x - DoubleInt.decodeFirstInt(offset);
        final int viewLocalY = y - DoubleInt.decodeSecondInt(offset);

        return ViewUtils.canScroll(contentView, dx, 0) ||
                ViewUtils.canScroll(contentView, 0, dy) ||
                (
                contentView instanceof ViewGroup &&
                        (
                        ViewUtils.canScrollChild((ViewGroup)contentView, dx, 0, viewLocalX, viewLocalY, false) ||
                        ViewUtils.canScrollChild((ViewGroup)contentView, 0, dy, viewLocalX, viewLocalY, false)
                        )
                );
    }

    /**
     * The same check as for the content, applied to the overlay subtree.
     */
    protected boolean isOverlayCanBeScrolled(View overlayView, int dx, int dy, int x, int y)
    {
        final long offset = ViewUtils.getViewCoordinatesOffset(overlayView, true);
        final int viewLocalX = x - DoubleInt.decodeFirstInt(offset);
        final int viewLocalY = y - DoubleInt.decodeSecondInt(offset);

        return ViewUtils.canScroll(overlayView, dx, 0) ||
                ViewUtils.canScroll(overlayView, 0, dy) ||
                (
                        overlayView instanceof ViewGroup &&
                                (
                                        ViewUtils.canScrollChild((ViewGroup)overlayView, dx, 0, viewLocalX, viewLocalY, false) ||
                                                ViewUtils.canScrollChild((ViewGroup)overlayView, 0, dy, viewLocalX, viewLocalY, false)
                                )
                );
    }

    /**
     * A child claiming the gesture ends this layout's tracking with a synthetic cancel, which also
     * settles a half-dragged overlay. Dispatch-stage tracking (IGNORE_INTERCEPTION) ignores such
     * claims.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept)
    {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);

        if (disallowIntercept && (mTouchTrackingFlags & TOUCH_TRACKING_FLAG_IGNORE_INTERCEPTION) == 0)
        { // A child takes over the gesture, cancel own tracking
            sendCancelTouchEvent();
        }
    }

    /**
     * In dispatch-stage mode every event is seen here before the children. The layout never
     * consumes events at this stage and leaves delivery to the normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if ((mTouchTrackingFlags & TOUCH_TRACKING_FLAG_IGNORE_INTERCEPTION) != 0)
        {
            processTouchEvent(event);
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * From ACTION_DOWN on, events are processed here until mIsTouchIntercepted turns true. That
     * happens either for a drag along the sliding axis or for an outside tap that hides the
     * overlay.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        if (mTouchTrackingFlags == TOUCH_TRACKING_FLAG_NONE || (mTouchTrackingFlags & TOUCH_TRACKING_FLAG_IGNORE_INTERCEPTION) != 0)
        { // Touch tracking is disabled or is not necessary on interception stage
            return super.onInterceptTouchEvent(event);
        }

        processTouchEvent(event);
        return mIsTouchIntercepted;
    }

    /**
     * Events arrive here after an interception, or when no child consumed them. Returning false
     * when nothing is tracked means the gesture is not claimed, so later events of this gesture
     * are not sent here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (mTouchTrackingFlags == TOUCH_TRACKING_FLAG_NONE || (mTouchTrackingFlags & TOUCH_TRACKING_FLAG_IGNORE_INTERCEPTION) != 0)
        { // Touch tracking is disabled or is performed on dispatch stage
            return super.onTouchEvent(event);
        }

        final boolean touchTrackingInProgress = mIsTouchIntercepted || mIsContentTouched || mIsOverlayTouched;
        if (!touchTrackingInProgress)
        { // Touch tracking is not in progress
            sendCancelTouchEvent();
            return false;
        }

        processTouchEvent(event);
        return true;
    }

    /**
     * The synthetic ACTION_CANCEL at (0,0) runs only the end-of-touch branch of processTouchEvent:
     * it clears the touch flags, settles the overlay and restarts auto-hide. The event is recycled
     * afterwards.
     */
    private void sendCancelTouchEvent()
    {
        final MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        processTouchEvent(cancelEvent);
        cancelEvent.recycle();
    }

    /**
     * Handles the steps of one gesture. ACTION_DOWN records the hit zone and resets per-gesture
     * state. ACTION_MOVE turns accepted movement into progress changes. Every event is then fed to
     * the detectors, and any action other than down, move or pointer changes ends the gesture and
     * settles the overlay.
     */
    protected void processTouchEvent(MotionEvent event)
    {
        final View overlayView = getOverlayView();
        final View contentView = getContentView();
        final int action = event.getActionMasked();
        final float x = event.getX();
        final float y = event.getY();

        if (action == MotionEvent.ACTION_DOWN)
        {
            mTouchDownX = x;
            mTouchDownY = y;
            mTouchDragX = mTouchDownX;
            mTouchDragY = mTouchDownY;

            mIsOverlayTouched = false;
            mIsContentTouched = false;
            mIsDragDetected = false;
            mOverlayDragType = DRAG_TYPE_NONE;
            mIsTouchIntercepted = false;
            mDragVelocity = 0.0f;
            mChildCanBeScrolled = null;

            if (overlayView != null)
            {
                mIsOverlayTouched = isOverlayAtLocation(overlayView, (int)mTouchDownX, (int)mTouchDownY);
            }

            if (contentView != null)
            {
                // The content counts as touched only when the overlay was not hit, so where the
                // two overlap the overlay wins.
                mIsContentTouched = !mIsOverlayTouched && isContentAtLocation(contentView, (int)mTouchDownX, (int)mTouchDownY);
            }

            // Disallow parent to intercept event
            if (mIsOverlayTouched && (mTouchTrackingFlags & TOUCH_TRACKING_FLAG_DISALLOW_PARENT_INTERCEPTION_ON_OVERLAY_TOUCH) != 0)
            {
                getParent().requestDisallowInterceptTouchEvent(true);
            }

            // Check if tracking is available for overlay
            boolean isOverlayTouchTrackingAllowed = mIsOverlayTouched && mOverlayLayoutType == OVERLAY_LAYOUT_TYPE_FLOAT &&
                    ((mTouchTrackingFlags & TOUCH_TRACKING_FLAG_TAP_OVERLAY) != 0 ||
                            (mTouchTrackingFlags & TOUCH_TRACKING_FLAG_DRAG_OVERLAY) != 0);

            // Check if tracking is available for content
            boolean isContentTouchTrackingAllowed = mIsContentTouched && mOverlayLayoutType == OVERLAY_LAYOUT_TYPE_FLOAT &&
                    ((mTouchTrackingFlags & TOUCH_TRACKING_FLAG_TAP_CONTENT) != 0 ||
                            (mTouchTrackingFlags & TOUCH_TRACKING_FLAG_DRAG_CONTENT) != 0);

            // Tracking is possible only in FLOAT mode, on a zone whose tap or drag flag is set.
            // Otherwise all four permissions are cleared and this gesture is left to the children.
            if (isOverlayTouchTrackingAllowed || isContentTouchTrackingAllowed)
            {
                allowTouchTracking();
            }
            else
            {
                disallowTouchTracking();

                // Hide overlay by touch outside ?
                if ((mTouchTrackingFlags & TOUCH_TRACKING_FLAG_HIDE_OVERLAY_ON_OUTSIDE_TOUCH) != 0)
                {
                    // Check if overlay is animating toward hidden position
                    final boolean overlayAnimatingToHidden = !mOverlayAnimatableVariable.isFinished() &&
                            CommonUtils.floatEquals(mOverlayAnimatableVariable.getTargetValue(), OverlayState.MIN_PROGRESS, Float.NaN);

                    // Check if overlay is already hidden
                    final boolean overlaySettled = mOverlayAnimatableVariable.isFinished() && mInternalOverlayState.isCompletelyInvisible();

                    // For example, a visible overlay, a tap on content with no content tracking
                    // flags, and the hide flag set start an animated hide. Setting the
                    // interception flag then takes the rest of the gesture from the children when
                    // tracking runs through interception.
                    if (!mIsOverlayTouched && mOverlayLayoutType == OVERLAY_LAYOUT_TYPE_FLOAT && !overlaySettled && !overlayAnimatingToHidden)
                    { // Overlay is not settled and is not animating toward hidden position
                        hideOverlay(true);

                        mIsTouchIntercepted = true;
                    }
                }
            }
        }
        else if (action == MotionEvent.ACTION_MOVE)
        {
            // Movement counts only once it passes the threshold check. Since mTouchDragX is
            // updated only after an accepted move, the first delta includes all the travel since
            // the down point.
            if (mIsDragDetected || CommonUtils.isActualPointerMoveEvent(getContext(), x, y, mTouchDownX, mTouchDownY))
            {
                final float dx = x - mTouchDragX;
                final float dy = y - mTouchDragY;
                mIsDragDetected = true;

                // Dispatch-stage mode applies the drag directly, with no axis detection, no
                // child-scroll check and no interception.
                if ((mTouchTrackingFlags & TOUCH_TRACKING_FLAG_IGNORE_INTERCEPTION) != 0)
                {
                    if (isDragTrackingInProgress())
                    {
                        handleDrag(dx, dy);
                    }
                }
                else
                {
                    if (isDragTrackingInProgress())
                    {
                        // Determine drag type
                        if (mOverlayDragType == DRAG_TYPE_NONE)
                        {
                            final float totalDragX = Math.abs(x - mTouchDownX);
                            final float totalDragY = Math.abs(y - mTouchDownY);
                            // For example, 30 px of horizontal travel and 10 px of vertical travel
                            // give a horizontal drag. Equal travel counts as horizontal.
                            mOverlayDragType = totalDragX >= totalDragY ? DRAG_TYPE_HORIZONTAL : DRAG_TYPE_VERTICAL;
                        }

                        // Check if one of children can be scrolled
                        if (mChildCanBeScrolled == null)
                        {
                            if (contentView != null && mIsContentTouched)
                            {
                                // Asked once per gesture, with the first delta negated because
                                // content scrolls opposite to the finger. The content is checked
                                // when it was touched, and the overlay only when the content check
                                // did not run.
                                mChildCanBeScrolled = isContentCanBeScrolled(contentView, (int)-dx, (int)-dy, (int)mTouchDownX, (int)mTouchDownY);
                            }
                        }

                        if (mChildCanBeScrolled == null)
                        {
                            if (overlayView != null && mIsOverlayTouched )
                            {
                                mChildCanBeScrolled = isOverlayCanBeScrolled(overlayView, (int)-dx, (int)-dy, (int)mTouchDownX, (int)mTouchDownY);
                            }
                        }

                        if (mChildCanBeScrolled == null || !mChildCanBeScrolled)
                        { // Neither child can be scrolled
                            // Only a drag along the gravity's axis intercepts and blocks the
                            // parent. handleDrag still runs for an off-axis drag, but it uses only
                            // the delta component along the sliding axis.
                            if ((mOverlayDragType == DRAG_TYPE_HORIZONTAL && (mGravity == GRAVITY_LEFT || mGravity == GRAVITY_RIGHT)) ||
                                    (mOverlayDragType == DRAG_TYPE_VERTICAL && (mGravity == GRAVITY_TOP || mGravity == GRAVITY_BOTTOM)))
                            {
                                // Intercept touch event
                                mIsTouchIntercepted = true;
                                // Prevent parent to intercept event
                                getParent().requestDisallowInterceptTouchEvent(true);
                            }

                            handleDrag(dx, dy);
                        }
                    }
                }

                mTouchDragX = x;
                mTouchDragY = y;
            }
        }

        // The detectors get every event of the gesture, ACTION_DOWN included, unless a child was
        // found able to scroll.
        if (mChildCanBeScrolled == null || !mChildCanBeScrolled)
        {
            if (isTapTrackingInProgress())
            {
                mTapGestureDetector.onTouchEvent(event);
            }

            if (isDragTrackingInProgress())
            {
                mDragGestureDetector.onTouchEvent(event);
            }
        }

        // Any other action, such as ACTION_UP or ACTION_CANCEL, ends the gesture. The detectors
        // were fed above first, so a fling detected on the final event has already set
        // mDragVelocity before it is read here.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
        ; // Do nothing
        else
        { // Touch ended somehow
            mIsOverlayTouched = false;
            mIsContentTouched = false;
            mIsDragDetected = false;
            mOverlayDragType = DRAG_TYPE_NONE;

            // A running animation, for example one started by a tap, is left alone. Otherwise a
            // mid-way progress snaps to an edge using the fling velocity, or the nearer edge when
            // there was no fling.
            if (mOverlayAnimatableVariable.isFinished() && !mInternalOverlayState.isSettled())
            { // Overlay is not settled, settle it now
                settleOverlay(true, mDragVelocity);
            }

            // The touch flags were cleared just above, so auto-hide now depends only on the
            // allowed flag and FLOAT mode.
            removeCallbacks(mOverlayAutoHideRunnable);
            if (isOverlayAutoHideApplicable())
            {
                postDelayed(mOverlayAutoHideRunnable, mOverlayAutoHideDelay);
            }
        }
    }

    private boolean isTouched()
    {
        return mIsContentTouched || mIsOverlayTouched;
    }

    /**
     * True when the touched zone has both its tap flag and its per-gesture permission.
     */
    private boolean isTapTrackingInProgress()
    {
        return (mIsContentTouched && isContentTapTrackingApplicable()) || (mIsOverlayTouched && isOverlayTapTrackingApplicable());
    }

    private boolean isDragTrackingInProgress()
    {
        return (mIsContentTouched && isContentDragTrackingApplicable()) || (mIsOverlayTouched && isOverlayDragTrackingApplicable());
    }

    /**
     * Stops any animation so the finger alone controls the position. FLOAT mode converts the pixel
     * delta into progress by dividing by the full travel. For example, a 300 px LEFT overlay at
     * 0.2 dragged 60 px right becomes 0.2 + 60/300 = 0.4; RIGHT and BOTTOM subtract instead.
     * setProgress clamps the result to 0..1, and the fixed types simply pin the progress.
     */
    private void handleDrag(float dx, float dy)
    {
        if (dx == 0.0f && dy == 0.0f)
        { // Nothing to do
            return;
        }

        stopOverlayAnimation();

        switch (mOverlayLayoutType)
        {
            case OVERLAY_LAYOUT_TYPE_FIXED_HIDDEN:
                setOverlayState(mInternalOverlayState.getTransientCopy().setProgress(OverlayState.MIN_PROGRESS));
                break;

            case OVERLAY_LAYOUT_TYPE_FIXED_SHOWN:
                setOverlayState(mInternalOverlayState.getTransientCopy().setProgress(OverlayState.MAX_PROGRESS));
                break;

            case OVERLAY_LAYOUT_TYPE_FLOAT:
            {
                final View overlayView = getOverlayView();
                // Before the first layout the overlay has no size, so no pixel-to-progress ratio
                // exists and the drag is dropped.
                if (overlayView == null || overlayView.getWidth() <= 0 || overlayView.getHeight() <= 0)
                { // Overlay is not laid out, cannot handle drag
                    return;
                }

                float progress = mInternalOverlayState.getProgress();
                final OverlayState overlayState = mInternalOverlayState.getTransientCopy();
                final int totalAbsProgress =
                        calcOverlayAbsoluteProgress(overlayView, overlayView.getWidth(), overlayView.getHeight(), 1.0f) -
                        calcOverlayAbsoluteProgress(overlayView, overlayView.getWidth(), overlayView.getHeight(), 0.0f);

                if (totalAbsProgress != 0)
                {
                    switch (mGravity)
                    {
                        case GRAVITY_LEFT:
                            overlayState.setProgress(progress + (dx / totalAbsProgress));
                            break;
                        case GRAVITY_RIGHT:
                            overlayState.setProgress(progress - (dx / totalAbsProgress));
                            break;
                        case GRAVITY_TOP:
                            overlayState.setProgress(progress + (dy / totalAbsProgress));
                            break;
                        case GRAVITY_BOTTOM:
                            overlayState.setProgress(progress - (dy / totalAbsProgress));
                            break;
                        default:
                            Assert.ASSERT();
                            break;
                    }
                }

                setOverlayState(overlayState);
            }
                break;

            default:
                Assert.ASSERT();
                break;
        }
    }

    /**
     * With animation: a running animation is retargeted only when its target differs, and the step
     * runnable is reposted either way. An idle animation starts only when the progress has to
     * change; otherwise any animation is stopped. Without animation, the progress is set at once.
     * In every case the auto-hide timer restarts from zero.
     */
    private void setOverlayProgress(float progress, boolean animate, float velocity)
    {
        if (animate)
        {
            if (!mOverlayAnimatableVariable.isFinished())
            {
                if (!CommonUtils.floatEquals(mOverlayAnimatableVariable.getTargetValue(), progress, Float.NaN))
                {
                    mOverlayAnimatableVariable.animate(mInternalOverlayState.getProgress(), progress, velocity);
                }
                removeCallbacks(mOverlayAnimationRunnable);
                post(mOverlayAnimationRunnable);
            }
            else if (!CommonUtils.floatEquals(mInternalOverlayState.getProgress(), progress, Float.NaN))
            {
                mOverlayAnimatableVariable.animate(mInternalOverlayState.getProgress(), progress, velocity);
                removeCallbacks(mOverlayAnimationRunnable);
                post(mOverlayAnimationRunnable);
            }
            else
            {
                stopOverlayAnimation();
            }
        }
        else
        {
            stopOverlayAnimation();
            setOverlayState(mInternalOverlayState.getTransientCopy().setProgress(progress));
        }

        removeCallbacks(mOverlayAutoHideRunnable);
        if (isOverlayAutoHideApplicable())
        {
            postDelayed(mOverlayAutoHideRunnable, mOverlayAutoHideDelay);
        }
    }

    /**
     * In FLOAT mode a nonzero velocity decides by its sign alone: negative hides and positive
     * shows. Otherwise the nearer edge wins. For example, progress 0.3 with no fling hides, while
     * progress 0.3 with velocity 0.5 shows. The fixed types always settle to their own edge.
     */
    private void settleOverlay(boolean animate, float velocity)
    {
        switch (mOverlayLayoutType)
        {
            case OVERLAY_LAYOUT_TYPE_FLOAT:
            {
                float progress;

                // Check fling velocity
                if (!CommonUtils.floatEquals(velocity, 0, Float.NaN))
                {
                    if (velocity < 0)
                    {
                        progress = OverlayState.MIN_PROGRESS;
                    }
                    else
                    {
                        progress = OverlayState.MAX_PROGRESS;
                    }
                }
                else
                { // Use finger position
                    progress = mInternalOverlayState.getNearestSnapProgress();
                }

                setOverlayProgress(progress, animate, velocity);
            }
            break;

            case OVERLAY_LAYOUT_TYPE_FIXED_HIDDEN:
                setOverlayProgress(OverlayState.MIN_PROGRESS, animate, 0);
                break;

            case OVERLAY_LAYOUT_TYPE_FIXED_SHOWN:
                setOverlayProgress(OverlayState.MAX_PROGRESS, animate, 0);
                break;

            default:
                Assert.ASSERT();
                break;
        }
    }

    /**
     * Each step applies the next animated value, and reposts itself every ANIMATION_DELAY ms until
     * the animation reports finished. Removing its own callback first keeps at most one step
     * queued, even if another path also posted it.
     */
    private final Runnable mOverlayAnimationRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            setOverlayState(mInternalOverlayState.getTransientCopy().setProgress(mOverlayAnimatableVariable.calculate().getValue()));

            removeCallbacks(mOverlayAnimationRunnable);

            if (!mOverlayAnimatableVariable.isFinished())
            {
                postDelayed(mOverlayAnimationRunnable, ANIMATION_DELAY);
            }
            else if (!mInternalOverlayState.isCompletelyInvisible() && !mInternalOverlayState.isCompletelyVisible())
            { // If animation finished but progress is not completely invisible or completely visible - settle it to edge values
                Assert.ASSERT();
                settleOverlay(true, 0.0f);
            }
        }
    };

    /**
     * Rechecks applicability when it runs, since the conditions may have changed during the delay.
     * It starts the hide animation directly instead of going through setOverlayProgress, so the
     * auto-hide timer is not scheduled again by this path.
     */
    private final Runnable mOverlayAutoHideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (isOverlayAutoHideApplicable())
            {
                final View overlayView = getOverlayView();
                final ScrollableView scrollableView = getScrollableView();

                // By default, assume that overlay should be collapsed
                boolean shouldOverlayBeCollapsed = true;

                // If content layout type is not match parent, overlay should be collapsed only in special cases
                if (overlayView != null && scrollableView != null && mContentLayoutType != CONTENT_LAYOUT_TYPE_PARENT_MATCH)
                {
                    final int overlayWidth = overlayView.getWidth();
                    final int overlayHeight = overlayView.getHeight();

                    // For attached content with LEFT or TOP gravity, the overlay stays open while
                    // the scrollable content is scrolled by less than the overlay's size. For
                    // example, with a 300 px overlay and scroll X 120, it stays open.
                    if (
                            (mGravity == GRAVITY_LEFT && scrollableView.getScrollableContentScrollX() < overlayWidth) ||
                                    (mGravity == GRAVITY_TOP && scrollableView.getScrollableContentScrollY() < overlayHeight)
                            )
                    {
                        shouldOverlayBeCollapsed = false;
                    }
                }

                if (shouldOverlayBeCollapsed)
                {
                    // Stop animation first
                    stopOverlayAnimation();

                    // Set target progress to hide overlay
                    mOverlayAnimatableVariable.animate(mInternalOverlayState.getProgress(), OverlayState.MIN_PROGRESS);

                    // Start animation
                    post(mOverlayAnimationRunnable);
                }
            }
        }
    };

    /**
     * A single child is treated as the overlay, so content exists only with two or more children,
     * and then it is child 0. Children beyond the second are neither measured nor laid out.
     */
    public View getContentView()
    {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    public View getOverlayView()
    {
        final int childCount = getChildCount();
        // Child 1 when there are two or more children, the sole child when there is one, and null
        // for an empty layout.
        return childCount > 1 ? getChildAt(1) : (childCount > 0 ? getChildAt(0) : null);
    }

    /**
     * Searches the content subtree on every call, with no caching, so a ScrollableView added later
     * is found.
     */
    public ScrollableView getScrollableView()
    {
        final View contentView = getContentView();
        return contentView != null ? findScrollableView(contentView) : null;
    }

    /**
     * Settles without animation under the new gravity, then always relayouts through
     * overlayStateUpdated. Listeners hear about it only if the progress actually changed.
     */
    public void setGravity(int gravity)
    {
        if (mGravity != gravity)
        {
            mGravity = gravity;

            settleOverlay(false, 0.0f);
            overlayStateUpdated();
        }
    }

    public int getGravity()
    {
        return mGravity;
    }

    public void setContentLayoutType(int contentLayoutType)
    {
        if (mContentLayoutType != contentLayoutType)
        {
            mContentLayoutType = contentLayoutType;

            // The setters for layout type follow the same sequence as setGravity, because the
            // pixel offset and the content placement both depend on it.
            settleOverlay(false, 0.0f);
            overlayStateUpdated();
        }
    }

    public int getContentLayoutType()
    {
        return mContentLayoutType;
    }

    public void setOverlayLayoutType(int overlayLayoutType)
    {
        if (mOverlayLayoutType != overlayLayoutType)
        {
            mOverlayLayoutType = overlayLayoutType;

            settleOverlay(false, 0.0f);
            overlayStateUpdated();
        }
    }

    public int getOverlayLayoutType()
    {
        return mOverlayLayoutType;
    }

    /**
     * The new flags take effect on the next event. A gesture already in progress keeps the hit
     * zones and permissions decided at its ACTION_DOWN.
     */
    public void setTouchTrackingFlags(int flags)
    {
        if (mTouchTrackingFlags != flags)
        {
            mTouchTrackingFlags = flags;
        }
    }

    public int getTouchTrackingFlags()
    {
        return mTouchTrackingFlags;
    }

    /**
     * Restarts the timer with the full delay, or just cancels it when auto-hide no longer applies.
     */
    public void setOverlayAutoHideAllowed(boolean allowed)
    {
        if (mOverlayAutoHideAllowed != allowed)
        {
            mOverlayAutoHideAllowed = allowed;

            removeCallbacks(mOverlayAutoHideRunnable);
            if (isOverlayAutoHideApplicable())
            {
                postDelayed(mOverlayAutoHideRunnable, mOverlayAutoHideDelay);
            }
        }
    }

    public boolean isOverlayAutoHideAllowed()
    {
        return mOverlayAutoHideAllowed;
    }

    /**
     * Negative delays are clamped to 0. A changed delay restarts the pending timer from zero.
     */
    public void setOverlayAutoHideDelay(int delayMillis)
    {
        delayMillis = Math.max(delayMillis, 0);

        if (mOverlayAutoHideDelay != delayMillis)
        {
            mOverlayAutoHideDelay = delayMillis;

            removeCallbacks(mOverlayAutoHideRunnable);
            if (isOverlayAutoHideApplicable())
            {
                postDelayed(mOverlayAutoHideRunnable, mOverlayAutoHideDelay);
            }
        }
    }

    public int getOverlayAutoHideDelay()
    {
        return mOverlayAutoHideDelay;
    }

    /**
     * Only a redraw is needed, because clipping happens in drawChild and does not affect layout.
     */
    public void setClipContentLayout(boolean clipContentLayout)
    {
        mClipContentLayout = clipContentLayout;
        invalidate();
    }

    public boolean getClipContentLayout()
    {
        return mClipContentLayout;
    }

    /**
     * No layout is requested, so the change takes effect at the next measure pass.
     */
    public void setFillViewport(boolean fillViewport)
    {
        mFillViewport = fillViewport;
    }

    public boolean getFillViewport()
    {
        return mFillViewport;
    }

    public void setInstantLayoutUpdate(boolean instant)
    {
        mInstantLayoutUpdate = instant;
    }

    public boolean getInstantLayoutUpdate()
    {
        return mInstantLayoutUpdate;
    }

    /**
     * Auto-hide is blocked only while a finger is down with an active drag. A touch that only
     * taps, or a touch on a zone without drag tracking, does not block it.
     */
    private boolean isOverlayAutoHideApplicable()
    {
        return mOverlayAutoHideAllowed && mOverlayLayoutType == OVERLAY_LAYOUT_TYPE_FLOAT && (!isTouched() || !isDragTrackingInProgress());
    }

    public void showOverlay(boolean animate)
    {
        setOverlayProgress(OverlayState.MAX_PROGRESS, animate, 0);
    }

    public void hideOverlay(boolean animate)
    {
        setOverlayProgress(OverlayState.MIN_PROGRESS, animate, 0);
    }

    /**
     * Clamps to 0..1 and passes zero velocity, so an animated change follows the interpolator
     * alone.
     */
    public void setOverlayProgress(float progress, boolean animate)
    {
        progress = Math.min(Math.max(progress, OverlayState.MIN_PROGRESS), OverlayState.MAX_PROGRESS);
        setOverlayProgress(progress, animate, 0);
    }

    /**
     * The progress stays wherever the last step left it, and no settling happens here.
     */
    private void stopOverlayAnimation()
    {
        mOverlayAnimatableVariable.abort();
        removeCallbacks(mOverlayAnimationRunnable);
    }

    /**
     * After finish(), one synchronous run of the step runnable applies the final value immediately
     * instead of waiting for the next posted step.
     */
    private void finishOverlayAnimation()
    {
        if (!mOverlayAnimatableVariable.isFinished())
        {
            mOverlayAnimatableVariable.finish();

            mOverlayAnimationRunnable.run();
        }
    }

    /**
     * Both the previous and the current progress take part in the comparison, so a change of
     * direction alone also counts as an update and triggers relayout and notification.
     */
    private void setOverlayState(OverlayState overlayState)
    {
        if (!mInternalOverlayState.equalToState(overlayState))
        {
            mInternalOverlayState.assign(overlayState);
            overlayStateUpdated();
        }
    }

    /**
     * Returns the shared external object, which is overwritten in place on later updates. A caller
     * that needs a snapshot has to copy it, for example with the OverlayState copy constructor.
     */
    public OverlayState getOverlayState()
    {
        if (!mExternalOverlayState.equalToState(mInternalOverlayState))
        {
            mExternalOverlayState.assign(mInternalOverlayState);
        }
        return mExternalOverlayState;
    }

    /**
     * The layout is requested first, then the subclass hook runs, then each live listener, all
     * receiving the same external object.
     */
    private void overlayStateUpdated()
    {
        applyState();

        if (!mExternalOverlayState.equalToState(mInternalOverlayState))
        {
            mExternalOverlayState.assign(mInternalOverlayState);

            onOverlayStateUpdated(mExternalOverlayState);

            for (WeakReference<Listener> listenerRef : mListeners)
            {
                final Listener listener = listenerRef.get();
                if (listener != null)
                {
                    listener.onOverlayStateUpdated(mExternalOverlayState);
                }
            }
        }
    }

    /**
     * In instant mode the layout is measured and laid out synchronously at its current size with
     * EXACTLY specs, then requestLayout still runs so that parents get a normal pass too. While
     * detached, nothing happens.
     */
    private void applyState()
    {
        if (mIsAttached)
        {
            if (mInstantLayoutUpdate)
            {
                forceLayout();
                measure(
                        MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY)
                );
                layout(getLeft(), getTop(), getRight(), getBottom());
            }

            requestLayout();
        }
    }

    /**
     * Empty hook for subclasses. It runs before the registered listeners on each state change.
     */
    protected void onOverlayStateUpdated(OverlayState overlayState)
    {

    }

    /**
     * Keeps the previous progress alongside the current one so callers can tell the direction of
     * movement, not just the position.
     */
    public static class OverlayState
    {
        private final static float MIN_PROGRESS = 0.0f;
        private final static float MAX_PROGRESS = 1.0f;

        /**
         * A single static scratch object shared by every layout. Each getTransientCopy call
         * overwrites it, so its result must be consumed right away, as setOverlayState does by
         * copying it.
         */
        private static final OverlayState TRANSIENT_STATE_COPY = new OverlayState();

        private float mPreviousProgress = MIN_PROGRESS;
        private float mCurrentProgress = MIN_PROGRESS;

        public OverlayState()
        {

        }

        public OverlayState(OverlayState overlayState)
        {
            assign(overlayState);
        }

        public OverlayState assign(OverlayState overlayState)
        {
            mPreviousProgress = overlayState.mPreviousProgress;
            mCurrentProgress = overlayState.mCurrentProgress;
            return this;
        }

        /**
         * Clamps to 0..1. When the current value sits on an edge, both fields take the new value,
         * so leaving an edge starts with no direction. For example, going from 0 to 0.2 gives
         * 0.2/0.2 (not becoming visible); a later 0.3 gives 0.2/0.3 (becoming visible). An
         * unchanged value leaves both fields as they are.
         */
        protected OverlayState setProgress(float progress)
        {
            progress = Math.max(MIN_PROGRESS, Math.min(MAX_PROGRESS, progress));
            if (!CommonUtils.floatEquals(mCurrentProgress, progress, Float.NaN))
            {
                if (CommonUtils.floatEquals(mCurrentProgress, MIN_PROGRESS, Float.NaN) ||
                        CommonUtils.floatEquals(mCurrentProgress, MAX_PROGRESS, Float.NaN))
                {
                    mCurrentProgress = mPreviousProgress = progress;
                }
                else
                {
                    mPreviousProgress = mCurrentProgress;
                    mCurrentProgress = progress;
                }
            }
            return this;
        }

        public float getProgress()
        {
            return mCurrentProgress;
        }

        public boolean isCompletelyInvisible()
        {
            return CommonUtils.floatEquals(mCurrentProgress, MIN_PROGRESS, Float.NaN);
        }

        public boolean isCompletelyVisible()
        {
            return CommonUtils.floatEquals(mCurrentProgress, MAX_PROGRESS, Float.NaN);
        }

        public boolean isBecomingInvisible()
        {
            return mCurrentProgress < mPreviousProgress;
        }

        public boolean isBecomingVisible()
        {
            return mCurrentProgress > mPreviousProgress;
        }

        public boolean isSettled()
        {
            return isCompletelyInvisible() || isCompletelyVisible();
        }

        /**
         * Equal distances go to MAX, so exactly 0.5 snaps to fully visible.
         */
        public float getNearestSnapProgress()
        {
            final float distanceToInvisibleState = Math.abs(mCurrentProgress - MIN_PROGRESS);
            final float distanceToVisibleState = Math.abs(mCurrentProgress - MAX_PROGRESS);
            return distanceToInvisibleState < distanceToVisibleState ? MIN_PROGRESS : MAX_PROGRESS;
        }

        /**
         * See TRANSIENT_STATE_COPY: the returned object is shared, not a fresh copy.
         */
        protected OverlayState getTransientCopy()
        {
            TRANSIENT_STATE_COPY.assign(this);
            return TRANSIENT_STATE_COPY;
        }

        /**
         * Compares both fields through CommonUtils.floatEquals, so states at the same position but
         * with different previous values are not equal.
         */
        protected boolean equalToState(OverlayState state)
        {
            return (CommonUtils.floatEquals(mPreviousProgress, state.mPreviousProgress, Float.NaN) &&
                    CommonUtils.floatEquals(mCurrentProgress, state.mCurrentProgress, Float.NaN));
        }
    }

    /**
     * Writes and reads the fields in the same order. The booleans are stored as single bytes, 1
     * for true and 0 for false.
     */
    protected static class SavedState extends AbsViewSavedState
    {
        /**
         * The ParcelableCompat creator passes a ClassLoader through to the parcel constructor,
         * which forwards it to AbsViewSavedState.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(
                new ParcelableCompatCreatorCallbacks<SavedState>()
                {
                    @Override
                    public SavedState createFromParcel(Parcel parcel, ClassLoader classLoader)
                    {
                        return new SavedState(parcel, classLoader);
                    }

                    @Override
                    public SavedState[] newArray(int size)
                    {
                        return new SavedState[size];
                    }
                });

        private int mGravity = GRAVITY_LEFT;
        private int mContentLayoutType = CONTENT_LAYOUT_TYPE_PARENT_MATCH;
        private int mOverlayLayoutType = OVERLAY_LAYOUT_TYPE_FLOAT;
        private int mTouchTrackingFlags = TOUCH_TRACKING_FLAG_NONE;
        private boolean mOverlayAutoHideAllowed = true;
        private int mOverlayAutoHideDelay = AUTO_HIDE_DELAY;
        private boolean mClipContentLayout = false;
        private boolean mFillViewport = false;
        private boolean mInstantLayoutUpdate = true;
        /**
         * Holds the rounded 0 or 1 written by onSaveInstanceState.
         */
        private float mOverlayProgress = 0.0f;

        public SavedState(Parcelable superState)
        {
            super(superState);
        }

        protected SavedState(Parcel parcel, ClassLoader classLoader)
        {
            super(parcel, classLoader);

            mGravity = parcel.readInt();
            mContentLayoutType = parcel.readInt();
            mOverlayLayoutType = parcel.readInt();
            mTouchTrackingFlags = parcel.readInt();
            mOverlayAutoHideAllowed = parcel.readByte() != 0;
            mOverlayAutoHideDelay = parcel.readInt();
            mClipContentLayout = parcel.readByte() != 0;
            mFillViewport = parcel.readByte() != 0;
            mInstantLayoutUpdate = parcel.readByte() != 0;
            mOverlayProgress = parcel.readFloat();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);

            out.writeInt(mGravity);
            out.writeInt(mContentLayoutType);
            out.writeInt(mOverlayLayoutType);
            out.writeInt(mTouchTrackingFlags);
            out.writeByte((byte)(mOverlayAutoHideAllowed ? 1 : 0));
            out.writeInt(mOverlayAutoHideDelay);
            out.writeByte((byte)(mClipContentLayout ? 1 : 0));
            out.writeByte((byte)(mFillViewport ? 1 : 0));
            out.writeByte((byte)(mInstantLayoutUpdate ? 1 : 0));
            out.writeFloat(mOverlayProgress);
        }
    }

    /**
     * Implemented by the content or one of its descendants. The attached layout types report
     * content shifts to it, and auto-hide reads its scroll offsets.
     */
    public static interface ScrollableView
    {
        /**
         * Receives the pixel shift of the content during layout, only when no finger is down.
         */
        void scrollScrollableContentBy(int dx, int dy);

        public int getScrollableContentScrollX();

        public int getScrollableContentScrollY();
    }

    /**
     * Receives the shared external state, which changes in place on later updates.
     */
    public static interface Listener
    {
        void onOverlayStateUpdated(OverlayState overlayState);
    }

    /**
     * Exactly one of the two callbacks acts, chosen by TOUCH_TRACKING_FLAG_TAP_WITH_CONFIRMATION.
     * Both return true either way.
     */
    private final GestureDetector.SimpleOnGestureListener mTapGestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            if ((mTouchTrackingFlags & TOUCH_TRACKING_FLAG_TAP_WITH_CONFIRMATION) == 0)
            {
                handleTap();
            }

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            if ((mTouchTrackingFlags & TOUCH_TRACKING_FLAG_TAP_WITH_CONFIRMATION) != 0)
            {
                handleTap();
            }

            return true;
        }

        // Toggles the overlay based on the direction of movement. It opens when the overlay is
        // neither fully visible nor moving toward visible, and closes otherwise. For example,
        // progress 0.4 rising from 0.2 closes on a tap, while progress 0.4 falling opens.
        private void handleTap()
        {
            final boolean invisibleStateAnimating = !mInternalOverlayState.isCompletelyVisible() && !mInternalOverlayState.isBecomingVisible();
            setOverlayProgress(invisibleStateAnimating ? OverlayState.MAX_PROGRESS : OverlayState.MIN_PROGRESS, true, 0.0f);
        }
    };

    /**
     * Stores the fling as display fractions per second, using the first packed display dimension
     * for horizontal gravity and the second for vertical gravity. The sign is flipped for RIGHT
     * and BOTTOM so that positive always means toward showing. For example, 1500 px/s rightward on
     * a 1080 px wide display with LEFT gravity gives about 1.39.
     */
    private final GestureDetector.SimpleOnGestureListener mDragGestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            if ((mTouchTrackingFlags & TOUCH_TRACKING_FLAG_IGNORE_DRAG_VELOCITY) == 0)
            {
                final long displaySize = Hardware.getDisplaySize(getContext());
                float velocityPercentageX = 0.0f;

                switch (mGravity)
                {
                    case GRAVITY_LEFT:
                        velocityPercentageX = velocityX / DoubleInt.decodeFirstInt(displaySize);
                        break;

                    case GRAVITY_RIGHT:
                        velocityPercentageX = -velocityX / DoubleInt.decodeFirstInt(displaySize);
                        break;

                    case GRAVITY_TOP:
                        velocityPercentageX = velocityY / DoubleInt.decodeSecondInt(displaySize);
                        break;

                    case GRAVITY_BOTTOM:
                        velocityPercentageX = -velocityY / DoubleInt.decodeSecondInt(displaySize);
                        break;

                    default:
                        Assert.ASSERT();
                        break;
                }

                mDragVelocity = velocityPercentageX;
            }
            else
            {
                // With velocity ignored, the touch end snaps to the nearer edge only.
                mDragVelocity = 0.0f;
            }

            return true;
        }
    };
}
