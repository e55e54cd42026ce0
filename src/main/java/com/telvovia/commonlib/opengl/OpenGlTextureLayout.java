/*
 * Keeps a texture of known pixel size placed inside a bounds rectangle, tracking its scale and the
 * rect it currently covers. Callers set the bounds and texture size, then scroll or scale. Each
 * move goes through getTextureRectForPosition, which clamps the rect so a larger texture covers
 * the bounds and a smaller one is centered. It then goes through setTextureRect, which records
 * which bounds edges the texture is snapped to, and those flags decide what stays pinned when the
 * bounds or dimensions change. Animated scroll and scale only store an Animator, so the caller
 * must call updateAnimation each frame; the whole state can be saved and restored as a Parcelable.
 */
package com.telvovia.commonlib.opengl;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.CommonUtils;
import com.telvovia.commonlib.utils.DoubleInt;
import com.telvovia.commonlib.utils.MathUtils;

public class OpenGlTextureLayout {

    /**
     * State
     */

    private static class State implements Parcelable {

        /**
         * Bit flags combined into mTextureSnap, at most one horizontal and one vertical in
         * practice; LEFT|TOP is the starting value.
         */
        public static final int SNAP_LEFT = 1;
        public static final int SNAP_RIGHT = 1 << 1;
        public static final int SNAP_TOP = 1 << 2;
        public static final int SNAP_BOTTOM = 1 << 3;

        public final Rect mBounds = new Rect();
        public int mTextureWidth = 0;
        public int mTextureHeight = 0;
        /**
         * Where the scaled texture currently lies, in the same coordinates as mBounds; it extends
         * past the bounds whenever the scaled texture is larger on that axis.
         */
        public final Rect mTextureRect = new Rect();
        public boolean mIsSnapEnabled = true;
        /**
         * Edges the texture stays pinned to when bounds or texture size change; recomputed by
         * setTextureRect after every placement.
         */
        public int mTextureSnap = SNAP_LEFT | SNAP_TOP;
        public int mScaleMode = OpenGlTextureLayout.SCALE_MODE_FILL_BOUNDS;
        /**
         * Factor from texture pixels to bounds pixels; for example, scale 2 turns a 50 px texture
         * into 100 px on screen.
         */
        public float mScale = 1.f;
        /**
         * True while mScale is within 0.01 of the fit (or fill) scale, as set by scaleTo;
         * setBoundsAndTextureDimensions then keeps following that mode's scale on resize instead
         * of keeping the old factor.
         */
        public boolean mIsFitToBoundsModeScale = true;
        public boolean mIsFillBoundsModeScale = true;
        public boolean mIsExtraScaleEnabled = false;

        public State() {
        }

        public State(final State state) {
            assign(state);
        }

        public State duplicate() {
            return new State(this);
        }

        public void assign(final State state) {
            mBounds.set(state.mBounds);
            mTextureWidth = state.mTextureWidth;
            mTextureHeight = state.mTextureHeight;
            mIsSnapEnabled = state.mIsSnapEnabled;
            mTextureRect.set(state.mTextureRect);
            mTextureSnap = state.mTextureSnap;
            mScaleMode = state.mScaleMode;
            mScale = state.mScale;
            mIsFitToBoundsModeScale = state.mIsFitToBoundsModeScale;
            mIsFillBoundsModeScale = state.mIsFillBoundsModeScale;
            mIsExtraScaleEnabled = state.mIsExtraScaleEnabled;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them, so changing one side
         * without the other corrupts restored state; booleans travel as single bytes.
         */
        private State(Parcel in, ClassLoader loader) {
            mBounds.set(in.readInt(), in.readInt(), in.readInt(), in.readInt());
            mTextureWidth = in.readInt();
            mTextureHeight = in.readInt();
            mIsSnapEnabled = (in.readByte() != 0);
            mTextureRect.set(in.readInt(), in.readInt(), in.readInt(), in.readInt());
            mTextureSnap = in.readInt();
            mScaleMode = in.readInt();
            mScale = in.readFloat();
            mIsFitToBoundsModeScale = (in.readByte() != 0);
            mIsFillBoundsModeScale = (in.readByte() != 0);
            mIsExtraScaleEnabled = (in.readByte() != 0);
        }

        @Override
        public int describeContents() {
            // Zero means no special objects such as file descriptors are written.
            int mask = 0;
            return (mask);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(mBounds.left);
            out.writeInt(mBounds.top);
            out.writeInt(mBounds.right);
            out.writeInt(mBounds.bottom);
            out.writeInt(mTextureWidth);
            out.writeInt(mTextureHeight);
            out.writeByte((byte)(mIsSnapEnabled ? 1 : 0));
            out.writeInt(mTextureRect.left);
            out.writeInt(mTextureRect.top);
            out.writeInt(mTextureRect.right);
            out.writeInt(mTextureRect.bottom);
            out.writeInt(mTextureSnap);
            out.writeInt(mScaleMode);
            out.writeFloat(mScale);
            out.writeByte((byte)(mIsFitToBoundsModeScale ? 1 : 0));
            out.writeByte((byte)(mIsFillBoundsModeScale ? 1 : 0));
            out.writeByte((byte)(mIsExtraScaleEnabled ? 1 : 0));
        }

        public static final ClassLoaderCreator<State> CREATOR = new ClassLoaderCreator<State>() {
            @Override
            public State createFromParcel(Parcel source) {
                // Uses the class loader that loaded the creator class when none is given.
                return createFromParcel(source, CREATOR.getClass().getClassLoader());
            }

            @Override
            public State createFromParcel(Parcel source, ClassLoader loader) {
                return new State(source, loader);
            }

            @Override
            public State[] newArray(int size) {
                return new State[size];
            }
        };
    }

    /**
     * Animator
     */
    
    private static interface Animator {

        /**
         * Applies one frame and returns true while more frames remain.
         */
        boolean animate();
    }

    /**
     * Defaults
     */

    private static final int ANIMATION_DURATION = 300;

    /**
     * Constants
     */

    public static final float EXTRA_SCALE_FACTOR = 3.f;

    /**
     * Scale modes
     */
    public static final int SCALE_MODE_FIT_TO_BOUNDS = 0;
    /**
     * Fit uses the smaller of the width and height ratios, so the whole texture is visible; fill
     * uses the larger, so the bounds are fully covered.
     */
    public static final int SCALE_MODE_FILL_BOUNDS = 1;

    /**
     * Interpolators
     */

    private static final Interpolator SCALE_INTERPOLATOR = new AccelerateInterpolator();
    /**
     * Scale animations start slow and speed up, while scroll animations start fast and slow down.
     */
    private static final Interpolator SCROLL_INTERPOLATOR = new DecelerateInterpolator();

    /**
     * State
     */

    private final State mState = new State();

    /**
     * Data
     */

    private Animator mAnimator = null;

    public void setBounds(final Rect rect) {
        setBounds(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Keeps the current texture size and repositions through the same path as a size change.
     */
    public void setBounds(final int left, final int top, final int right, final int bottom) {
        setBoundsAndTextureDimensions(left, top, right, bottom, mState.mTextureWidth, mState.mTextureHeight);
    }

    public void setTextureDimensions(final int textureWidth, final int textureHeight) {

        setBoundsAndTextureDimensions(
                mState.mBounds.left,
                mState.mBounds.top,
                mState.mBounds.right,
                mState.mBounds.bottom,
                textureWidth,
                textureHeight
        );
    }

    /**
     * Applies new bounds and texture size together and stops any running animation. It picks a new
     * scale: it follows the current mode's scale if the texture was sitting at it, and otherwise
     * clamps the old scale into the new range. It then places the texture: pinned to snapped
     * edges, shifted on unsnapped axes, or simply recentered when snapping is off. An unchanged
     * call returns before any of this.
     */
    public void setBoundsAndTextureDimensions(final int boundsLeft, final int boundsTop, final int boundsRight, final int boundsBottom, final int textureWidth, final int textureHeight) {

        // Nothing changed?
        if (mState.mBounds.left == boundsLeft &&
                mState.mBounds.top == boundsTop &&
                mState.mBounds.right == boundsRight &&
                mState.mBounds.bottom == boundsBottom &&
                mState.mTextureWidth == textureWidth &&
                mState.mTextureHeight == textureHeight) {
            return;
        }

        // Stop animation
        stopAnimation();

        // Check if previous texture was valid
        final boolean wasValidTextureWidth = (mState.mTextureWidth > 0);
        // Captured before the new size is stored; a texture that had no width has no meaningful
        // old position, so X falls back to the bounds center.
        final boolean wasValidTextureHeight = (mState.mTextureHeight > 0);

        // Calculate the diff of the bounds and the texture
        final int boundsWidthDiff = mState.mBounds.width() - (boundsRight - boundsLeft);
        final int boundsHeightDiff = mState.mBounds.height() - (boundsBottom - boundsTop);
        final int textureWidthDiff = textureWidth - mState.mTextureWidth;
        final int textureHeightDiff = textureHeight - mState.mTextureHeight;
        // Texture growth plus bounds shrinkage (old width minus new); for example, a texture going
        // 100→140 and bounds going 200→180 give 40 + 20 = 60.
        final int widthDiff = textureWidthDiff + boundsWidthDiff;
        final int heightDiff = textureHeightDiff + boundsHeightDiff;

        // Apply new bounds and texture
        mState.mBounds.set(boundsLeft, boundsTop, boundsRight, boundsBottom);
        mState.mTextureWidth = textureWidth;
        mState.mTextureHeight = textureHeight;

        // Calculate the new scale
        final float minScale = getMinScale();
        final float maxScale = getMaxScale();
        float newScale = mState.mScale;
        // Java gives && precedence over ||, so this is true when either mode is active and the
        // scale was at that mode's value.
        if (mState.mScaleMode == SCALE_MODE_FIT_TO_BOUNDS && mState.mIsFitToBoundsModeScale ||
                mState.mScaleMode == SCALE_MODE_FILL_BOUNDS && mState.mIsFillBoundsModeScale) {
            // Keep the scale of the current scale mode
            newScale = getScaleForCurrentScaleMode();
        } else if (mState.mScale < minScale) {
            // Ensure scale is not less that min scale
            newScale = minScale;
        } else if (mState.mScale > maxScale) {
            // Ensure scale is not greater than max scale
            newScale = maxScale;
        }

        if (mState.mIsSnapEnabled) {

            // mScale still holds the old scale, because scaleTo runs later; for example, going
            // from 2 to 3 gives 1.5.
            final float scaleDiff = newScale / mState.mScale;

            // Calculate how shifted the texture should be
            final int offsetDeltaX = (int) ((mState.mBounds.centerX() - mState.mTextureRect.centerX()) * (1.f - scaleDiff));
            // Shifts the center as if scaling about the bounds center: a texture center 40 px left
            // of it, growing by 1.5, moves 40 × (1 − 1.5) = 20 px further left.
            final int offsetDeltaY = (int) ((mState.mBounds.centerY() - mState.mTextureRect.centerY()) * (1.f - scaleDiff));

            // Calculate the delta for texture position based on
            // diff between old and new texture/bounds sizes * new scale
            final int positionDeltaX = ((int) (widthDiff * newScale)) / 2;
            final int positionDeltaY = ((int) (heightDiff * newScale)) / 2;

            // Supposed the texture will be scrolled to the center
            int newCenterX = mState.mBounds.centerX();
            int newCenterY = mState.mBounds.centerY();

            // Scroll to left/right
            final int textureSnap = mState.mTextureSnap;
            // A snapped side is expressed as an extreme center that getTextureRectForPosition
            // clamps. MAX_VALUE/2 yields the largest allowed left (flush with bounds.left when
            // wider), and MIN_VALUE/2 the smallest (flush with bounds.right). Halving leaves room
            // to subtract half the width without int overflow, and LEFT wins over RIGHT.
            if ((textureSnap & State.SNAP_LEFT) != 0) {
                // X snapped to the left
                newCenterX = Integer.MAX_VALUE / 2;
            } else if ((textureSnap & State.SNAP_RIGHT) != 0) {
                // X snapped to the right
                newCenterX = Integer.MIN_VALUE / 2;
            } else if (wasValidTextureWidth) {
                // Shift X
                final int offsetX = mState.mTextureRect.centerX() + offsetDeltaX + positionDeltaX;
                newCenterX = offsetX;
            }

            // Scroll to top/bottom
            if ((textureSnap & State.SNAP_TOP) != 0) {
                // Y snapped to the top
                newCenterY = Integer.MAX_VALUE / 2;
            } else if ((textureSnap & State.SNAP_BOTTOM) != 0) {
                // Y snapped to the bottom
                newCenterY = Integer.MIN_VALUE / 2;
            } else if (wasValidTextureHeight) {
                // Shift Y
                final int offsetY = mState.mTextureRect.centerY() + offsetDeltaY + positionDeltaY;
                newCenterY = offsetY;
            }

            // Apply the new scale
            scaleTo(newScale, 0, 0);

            // Position the new texture rect
            final Rect rect = getTextureRectForPosition(newCenterX, newCenterY);
            // Replaces the rect that scaleTo just placed with one at the centers computed above;
            // the 0,0 pivot passed to scaleTo only affects that intermediate rect and its snap
            // update.
            setTextureRect(rect);
        } else {
            // Scale to default value
            scaleToSuggestedScale(0);

            // Position the new texture rect
            final Rect rect = getTextureRectForPosition(
                    mState.mBounds.centerX(),
                    mState.mBounds.centerY()
            );
            // Without snapping, a size change always returns to the current mode's scale, centered
            // in the bounds.
            setTextureRect(rect);
        }
    }

    public void setIsSnapEnabled(final boolean enabled) {
        // Within this class only setBoundsAndTextureDimensions acts on it, so it takes effect on
        // the next bounds or texture size change.
        mState.mIsSnapEnabled = enabled;
    }

    public boolean isSnapEnabled() {
        return mState.mIsSnapEnabled;
    }

    public Rect getBoundsRect() {
        // Returns the internal Rect itself, so a caller that modifies it changes this layout's
        // bounds directly.
        return mState.mBounds;
    }

    public long getTextureDimensions() {
        // Packs width and height into one long through DoubleInt.encode.
        return DoubleInt.encode(mState.mTextureWidth, mState.mTextureHeight);
    }

    public Rect getTextureRect() {
        return mState.mTextureRect;
    }

    public long getHorizontalScrollRange() {
        // First is how far the texture can still move right (≥ 0), second how far left (≤ 0);
        // bounds 0..100 with texture −30..150 give 30 and −50.
        final int first = Math.max(mState.mBounds.left - mState.mTextureRect.left, 0);
        final int second = Math.min(mState.mBounds.right - mState.mTextureRect.right, 0);
        return DoubleInt.encode(first, second);
    }

    public long getVerticalScrollRange() {
        final int first = Math.max(mState.mBounds.top - mState.mTextureRect.top, 0);
        final int second = Math.min(mState.mBounds.bottom - mState.mTextureRect.bottom, 0);
        return DoubleInt.encode(first, second);
    }

    /**
     * A positive dX moves the texture right. That is allowed only while the shifted left edge
     * does not pass the left edge of the bounds. A negative dX is checked against the right edge
     * in the same way.
     */
    public boolean canScroll(final int dX, final int dY) {

        // Example: bounds 0..100 and texture −50..150; dX 30 gives left −20 ≤ 0 and is allowed, dX
        // 60 gives left 10 and is refused.
        final int left = mState.mTextureRect.left + dX;
        final int top = mState.mTextureRect.top + dY;
        final int right = mState.mTextureRect.right + dX;
        final int bottom = mState.mTextureRect.bottom + dY;

        boolean ableX;
        if (dX > 0) {
            ableX = left <= mState.mBounds.left;
        } else if (dX == 0) {
            ableX = true;
        } else {
            ableX = right >= mState.mBounds.right;
        }

        boolean ableY;
        if (dY > 0) {
            ableY = top <= mState.mBounds.top;
        } else if (dY == 0) {
            ableY = true;
        } else {
            ableY = bottom >= mState.mBounds.bottom;
        }

        // A diagonal scroll needs both axes to allow it, and a zero component always does.
        return (ableX & ableY);
    }

    /**
     * duration is in milliseconds and is converted to nanoseconds for System.nanoTime. At zero or
     * less the texture jumps at once; otherwise a ScrollAnimator is stored, its first frame is
     * applied immediately, and updateAnimation must drive the rest.
     */
    public void scroll(final int dX, final int dY, final long duration) {

        // Stop any current animation
        stopAnimation();

        // Scrolling?
        if (dX != 0 || dY != 0) {
            if (duration <= 0) {
                // No animation
                scrollTextureBy(dX, dY);
            } else {
                // Animate scrolling
                final long startTime = System.nanoTime();
                final long endTime = startTime + (duration * 1000000);
                // The animator keeps the start center and total distance, so each frame sets an
                // absolute position instead of adding deltas.
                mAnimator = new ScrollAnimator(mState.mTextureRect.centerX(), mState.mTextureRect.centerY(), dX, dY, startTime, endTime);
                mAnimator.animate();
            }
        }
    }

    /**
     * Scales about point x,y in bounds coordinates, which stays fixed on screen; scaleTo clamps
     * the target to the min/max range on every step, animated or not.
     */
    public void scale(final float scale, final int x, final int y, final long duration) {

        // On rescaling stop all current animation
        stopAnimation();

        // Got meaningful rescale?
        if (!CommonUtils.floatEquals(mState.mScale, scale, Float.NaN)) {

            if (duration <= 0) {
                // Rescale
                scaleTo(scale, x, y);
            } else {
                // Animate scaling
                final long startTime = System.nanoTime();
                final long endTime = startTime + (duration * 1000000);
                // Stores the start scale and the total change; the accelerate interpolator makes
                // the change slow at first.
                mAnimator = new ScaleAnimator(mState.mScale, scale - mState.mScale, x, y, startTime, endTime);
                mAnimator.animate();
            }
        }
    }

    /**
     * Turning extra scale off lowers the max to the larger of the fill scale and 1. If the current
     * scale then falls outside the range, it returns to the current mode's scale, over 300 ms when
     * animated, rather than to the nearest limit.
     */
    public void setExtraScale(final boolean enable, final boolean useAnimation) {
        if (mState.mIsExtraScaleEnabled != enable) {

            // Apply new value
            mState.mIsExtraScaleEnabled = enable;

            // Check current scale
            if (mState.mScale < getMinScale() || mState.mScale > getMaxScale()) {
                final long duration = (useAnimation ? ANIMATION_DURATION : 0);
                scaleToSuggestedScale(duration);
            }
        }
    }

    /**
     * Flips between the two modes; an unknown mode value leaves everything as is. Since the mode
     * always changes here, no forceUpdate is needed for the rescale.
     */
    public void toggleScaleMode(final boolean useAnimation) {
        switch (mState.mScaleMode) {
            case SCALE_MODE_FIT_TO_BOUNDS:
                setScaleMode(SCALE_MODE_FILL_BOUNDS, false, useAnimation ? ANIMATION_DURATION : 0);
                break;
            case SCALE_MODE_FILL_BOUNDS:
                setScaleMode(SCALE_MODE_FIT_TO_BOUNDS, false, useAnimation ? ANIMATION_DURATION : 0);
                break;
        }
    }

    /**
     * forceUpdate rescales to the mode's scale even when that mode is already set, for example
     * after the user zoomed away from it.
     */
    public void setScaleMode(final int mode, final boolean forceUpdate, final boolean useAnimation) {
        setScaleMode(mode, forceUpdate, (useAnimation ? ANIMATION_DURATION : 0));
    }

    public float getScale() {
        return mState.mScale;
    }

    public int getScaleMode() {
        return mState.mScaleMode;
    }

    private void scrollTextureBy(final int dX, final int dY) {
        if (dX != 0 || dY != 0) {
            final int newCenterX = mState.mTextureRect.centerX() + dX;
            final int newCenterY = mState.mTextureRect.centerY() + dY;
            scrollTextureTo(newCenterX, newCenterY);
        }
    }

    /**
     * The requested center may be clamped, so the stored center can differ from the one asked for.
     */
    private void scrollTextureTo(final int newCenterX, final int newCenterY) {
        if (mState.mTextureRect.centerX() != newCenterX || mState.mTextureRect.centerY() != newCenterY) {
            final Rect rect = getTextureRectForPosition(newCenterX, newCenterY);
            setTextureRect(rect);
        }
    }

    private Rect getTextureRectForPosition(final int newCenterX, final int newCenterY) {

        // The scaled size of the texture
        final int scaledWidth = (int) (mState.mTextureWidth * mState.mScale);
        // Truncated to whole pixels, so the rect size can be up to one pixel short of the exact
        // product.
        final int scaledHeight = (int) (mState.mTextureHeight * mState.mScale);

        // The left/top position of the texture if it is placed in the center of bounds
        final int centerX = mState.mBounds.left + mState.mBounds.width() / 2 - scaledWidth / 2;
        // Example: bounds 0..100 and scaled width 60 give 0 + 50 − 30 = 20.
        final int centerY = mState.mBounds.top + mState.mBounds.height() / 2 - scaledHeight / 2;

        // Center the texture if bounds are wider than the texture
        final int translationX1 = (mState.mBounds.width() >= scaledWidth ? centerX : (mState.mBounds.right - scaledWidth));
        // X1 and X2 are the lowest and highest allowed left edges. For a wider texture they run
        // from bounds.right − scaledWidth up to bounds.left, so the bounds stay covered; for a
        // narrower one both are the centered left, so the texture cannot move on that axis.
        final int translationX2 = (mState.mBounds.width() >= scaledWidth ? centerX : mState.mBounds.left);
        final int translationY1 = (mState.mBounds.height() >= scaledHeight ? centerY : (mState.mBounds.bottom - scaledHeight));
        final int translationY2 = (mState.mBounds.height() >= scaledHeight ? centerY : mState.mBounds.top);

        // Left/top position of the new rect if scrolled to the requested position
        final int centerPositionX = newCenterX - (scaledWidth / 2);
        final int centerPositionY = newCenterY - (scaledHeight / 2);

        // The translation to apply
        final int translationX = (centerPositionX < translationX1 ? translationX1 : (centerPositionX > translationX2 ? translationX2 : centerPositionX));
        final int translationY = (centerPositionY < translationY1 ? translationY1 : (centerPositionY > translationY2 ? translationY2 : centerPositionY));

        // Calculate the texture rect
        final int left = translationX;
        final int top = translationY;
        final int right = left + scaledWidth;
        final int bottom = top + scaledHeight;

        // Returns a new Rect; callers pass it to setTextureRect to store it.
        return new Rect(left, top, right, bottom);
    }

    private void setTextureRect(final Rect rect) {
        setTextureRect(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Stores the rect and then recomputes mTextureSnap from where the rect ended up.
     */
    private void setTextureRect(final int left, final int top, final int right, final int bottom) {

        if (mState.mTextureRect.left != left || mState.mTextureRect.top != top ||
                mState.mTextureRect.right != right || mState.mTextureRect.bottom != bottom) {
            mState.mTextureRect.set(left, top, right, bottom);
        }

        // If both bounds and texture are empty snap to the left and the top
        if (mState.mBounds.isEmpty() && mState.mTextureRect.isEmpty()) {
            // With nothing to measure against, the default LEFT|TOP snap is restored.
            mState.mTextureSnap = State.SNAP_LEFT | State.SNAP_TOP;
            return;
        }

        // Default snap size
        final int xSnapTolerance = mState.mBounds.width() / 20; // about 5% size on x-axis
        final int ySnapTolerance = mState.mBounds.height() / 20; // about 5% size on y-axis

        // Collect the sides the texture can snap to
        int newSnap = 0;

        // Try to snap to the left
        if (mState.mTextureRect.left >= mState.mBounds.left - xSnapTolerance) {
            // An edge qualifies when it is inside the bounds or overhangs by at most the
            // tolerance, so a texture narrower than the bounds qualifies for both LEFT and RIGHT.
            newSnap |= State.SNAP_LEFT;
        }

        // Try to snap to the right
        if (mState.mTextureRect.right <= mState.mBounds.right + xSnapTolerance) {
            newSnap |= State.SNAP_RIGHT;
        }

        // Try to snap to the top
        if (mState.mTextureRect.top >= mState.mBounds.top - ySnapTolerance) {
            newSnap |= State.SNAP_TOP;
        }

        // Try to snap to the bottom
        if (mState.mTextureRect.bottom <= mState.mBounds.bottom + ySnapTolerance) {
            newSnap |= State.SNAP_BOTTOM;
        }

        // Calculate values to be applied
        mState.mTextureSnap &= newSnap;
        // The previous snap survives only where it still qualifies, so a texture pinned right
        // stays pinned right even if it also fits the left; LEFT is preferred only when no
        // horizontal flag survives. Example: with tolerance 5, a rect from −50 to 150 qualifies
        // for neither side and loses horizontal snap.
        if ((mState.mTextureSnap & State.SNAP_LEFT) == 0 && (mState.mTextureSnap & State.SNAP_RIGHT) == 0) {
            if ((newSnap & State.SNAP_LEFT) != 0) {
                mState.mTextureSnap |= State.SNAP_LEFT;
            } else if ((newSnap & State.SNAP_RIGHT) != 0) {
                mState.mTextureSnap |= State.SNAP_RIGHT;
            }
        }

        // Same rule on the vertical axis, with TOP preferred over BOTTOM.
        if ((mState.mTextureSnap & State.SNAP_TOP) == 0 && (mState.mTextureSnap & State.SNAP_BOTTOM) == 0) {
            if ((newSnap & State.SNAP_TOP) != 0) {
                mState.mTextureSnap |= State.SNAP_TOP;
            } else if ((newSnap & State.SNAP_BOTTOM) != 0) {
                mState.mTextureSnap |= State.SNAP_BOTTOM;
            }
        }
    }

    /**
     * Example: bounds 100×200 and texture 50×50 give ratios 2 and 4, so fit is 2 and fill is 4.
     */
    private float getScaleForScaleMode(final int scaleMode) {

        // Scale on x,y axis
        final float kX = (mState.mTextureWidth > 0 ? (mState.mBounds.width() / (float) mState.mTextureWidth) : 1.f);
        // A texture size of zero or less counts as ratio 1 on that axis.
        final float kY = (mState.mTextureHeight > 0 ? (mState.mBounds.height() / (float) mState.mTextureHeight) : 1.f);

        float newScale;

        switch (scaleMode) {
            case SCALE_MODE_FIT_TO_BOUNDS:
                newScale = Math.min(kX, kY);
                break;
            case SCALE_MODE_FILL_BOUNDS:
                newScale = Math.max(kX, kY);
                break;
            default:
                // Unknown modes call Assert.ASSERT and then yield 1.
                Assert.ASSERT();
                newScale = 1.f;
                break;
        }

        return newScale;
    }

    private float getScaleForCurrentScaleMode() {
        return getScaleForScaleMode(mState.mScaleMode);
    }

    private float getMinScale() {
        // The lowest allowed scale is the one that shows the whole texture.
        return getScaleForScaleMode(SCALE_MODE_FIT_TO_BOUNDS);
    }

    private float getMaxScale() {

        // Scale on x,y axis
        final float kX = (mState.mTextureWidth > 0 ? (mState.mBounds.width() * EXTRA_SCALE_FACTOR / (float) mState.mTextureWidth) : 1.f);
        final float kY = (mState.mTextureHeight > 0 ? (mState.mBounds.height() * EXTRA_SCALE_FACTOR / (float) mState.mTextureHeight) : 1.f);

        // Max possible zoom scale
        float maxZoomScale = Math.max(kX, kY);

        if (!mState.mIsExtraScaleEnabled) {
            // Without extra scale the zoom limit is the texture's natural size. For a 1000×1000
            // texture in 100×200 bounds the max becomes max(0.2, 1) = 1, and for the 50×50 example
            // it stays at the fill scale of 4.
            maxZoomScale = 1;
        }

        return Math.max(getScaleForScaleMode(SCALE_MODE_FILL_BOUNDS), maxZoomScale);
    }

    private void setScaleMode(final int mode, final boolean forceUpdate, final long duration) {
        // The new mode is stored before rescaling, because scaleToSuggestedScale reads the target
        // from the current mode.
        if (mState.mScaleMode != mode || forceUpdate) {

            // Apply new value
            mState.mScaleMode = mode;

            // Scale according to the mode
            scaleToSuggestedScale(duration);
        }
    }

    private void scaleToSuggestedScale(final long duration) {
        // The pivot is the bounds center, so switching modes zooms about the middle of the view.
        final int centerX = mState.mBounds.centerX();
        final int centerY = mState.mBounds.centerY();

        // On rescaling stop all current animation
        stopAnimation();

        if (duration <= 0) {
            // Rescale
            scaleTo(getScaleForCurrentScaleMode(), centerX, centerY);
        } else {
            // Animate scaling
            final long startTime = System.nanoTime();
            final long endTime = startTime + (duration * 1000000);
            // The target scale is taken once, at start; bounds changes stop the animation anyway
            // through setBoundsAndTextureDimensions.
            mAnimator = new ScaleAnimator(mState.mScale, getScaleForCurrentScaleMode() - mState.mScale, centerX, centerY, startTime, endTime);
            mAnimator.animate();
        }
    }

    private void scaleTo(final float scale, final int x, final int y) {

        final float minScale = getMinScale();
        final float maxScale = getMaxScale();

        // Limit the scale value
        final float newScale = MathUtils.clamp(scale, minScale, maxScale);

        if (!CommonUtils.floatEquals(mState.mScale, newScale, Float.NaN)) {

            // Keep old data
            final int oldCenterX = mState.mTextureRect.centerX();
            // The center is captured before mScale changes, because the shift below is computed
            // from the old layout.
            final int oldCenterY = mState.mTextureRect.centerY();

            // The delta corresponding to scale
            final float scaleDelta = newScale / mState.mScale;

            // Ensure the texture will be scaled from x,y position
            final int deltaX = (int) ((x - oldCenterX) * (1.f - scaleDelta));
            // Keeps point x,y fixed: with center 50, x 100 and scale 1→2, delta is 50 × (1 − 2) =
            // −50. The new center 0 then puts the texture point that was at 100 back at 100.
            final int deltaY = (int) ((y - oldCenterY) * (1.f - scaleDelta));

            // Apply new scale value
            mState.mScale = newScale;

            // Check if the new scale is equal to scale in bounds mode separately for each mode
            mState.mIsFitToBoundsModeScale = CommonUtils.floatEquals(mState.mScale, getScaleForScaleMode(SCALE_MODE_FIT_TO_BOUNDS), 0.01f);
            // The 0.01 tolerance lets a scale reached by animation or rounding still count as the
            // mode's scale.
            mState.mIsFillBoundsModeScale = CommonUtils.floatEquals(mState.mScale, getScaleForScaleMode(SCALE_MODE_FILL_BOUNDS), 0.01f);

            // Move texture to the x,y center position
            final int newCenterX = oldCenterX + deltaX;
            final int newCenterY = oldCenterY + deltaY;
            // Repositioning clamps the shifted center, so near the edges the pivot may not stay
            // exactly fixed.
            final Rect textureRect = getTextureRectForPosition(newCenterX, newCenterY);
            setTextureRect(textureRect);
        }
    }

    public void stopAnimation() {
        // Drops the animator without finishing it, leaving the texture at the last frame's scale
        // and position.
        mAnimator = null;
    }

    public boolean updateAnimation() {
        // Call once per frame; returns true while more frames are needed, and the last frame (t
        // reaching 1) is applied before the animator is cleared.
        boolean result = (mAnimator != null && mAnimator.animate());
        if (!result) {
            mAnimator = null;
        }
        return result;
    }

    public boolean isAnimationActive() {
        return (mAnimator != null);
    }

    public Parcelable storeState() {
        // Returns a copy, so later changes to this layout do not alter the stored state.
        return new State(mState);
    }

    public void restoreState(final Parcelable state) {
        // Expects a State from storeState or a Parcel; any other Parcelable fails the cast with
        // ClassCastException.
        mState.assign((State) state);
    }

    /**
     * ScrollAnimator
     */

    private class ScrollAnimator implements Animator {

        private final int mStartX;
        private final int mStartY;
        private final float mDistanceX;
        private final float mDistanceY;
        private final long mStartTime;
        private final long mEndTime;

        /**
         * x,y is the starting texture center and dx,dy the total distance; times come from
         * System.nanoTime.
         */
        public ScrollAnimator(final int x, final int y, final float dx, final float dy, final long startTime, final long endTime) {
            mStartX = x;
            mStartY = y;
            mDistanceX = dx;
            mDistanceY = dy;
            mStartTime = startTime;
            mEndTime = endTime;
        }

        @Override
        public boolean animate() {

            // Interpolation times
            final long duration = (mEndTime > mStartTime ? mEndTime - mStartTime : 0);
            // Elapsed fraction, capped at 1, and a zero or negative span jumps straight to 1; 150
            // ms into 300 ms gives 0.5.
            float t = (duration > 0 ? (float) (System.nanoTime() - mStartTime) / duration : 1.f);
            t = (t < 1.f ? t : 1.f);

            // Interpolation coefficients
            final float k = SCROLL_INTERPOLATOR.getInterpolation(t);

            // Scroll
            final int px = (int) MathUtils.lerp(mStartX, mDistanceX, k);
            final int py = (int) MathUtils.lerp(mStartY, mDistanceY, k);
            // px and py come from MathUtils.lerp with start, distance and the eased fraction,
            // truncated; scrollTextureTo then clamps them into the allowed range.
            scrollTextureTo(px, py);

            // Animated?
            return (t >= 0.f && t < 1.f);
        }
    }

    /**
     * ScaleAnimator
     */

    private class ScaleAnimator implements Animator {

        private final float mStartScale;
        private final float mScaleDelta;
        private final int mX;
        private final int mY;
        private final long mStartTime;
        private final long mEndTime;

        /**
         * startScale and scaleDelta define the target range, and x,y is the pivot kept fixed on
         * screen.
         */
        public ScaleAnimator(final float startScale, final float scaleDelta, final int x, final int y, final long startTime, final long endTime) {
            mStartScale = startScale;
            mScaleDelta = scaleDelta;
            mX = x;
            mY = y;
            mStartTime = startTime;
            mEndTime = endTime;
        }

        @Override
        public boolean animate() {

            // Limits are read on every frame, so they follow the current bounds and extra-scale
            // setting.
            final float minScale = getMinScale();
            final float maxScale = getMaxScale();

            // Interpolation times
            final long duration = (mEndTime > mStartTime ? mEndTime - mStartTime : 0);
            // Same timing as the scroll animation: fraction of the span elapsed, capped at 1.
            float t = (duration > 0 ? (float) (System.nanoTime() - mStartTime) / duration : 1.f);
            t = (t < 1.f ? t : 1.f);

            // Interpolation coefficients
            final float k = SCALE_INTERPOLATOR.getInterpolation(t);

            // Rescale
            final float s = MathUtils.clamp(MathUtils.lerp(mStartScale, mScaleDelta, k), minScale, maxScale);
            // scaleTo clamps again and keeps mX,mY fixed; it does nothing when the scale has not
            // changed since the last frame.
            scaleTo(s, mX, mY);

            // Animated?
            return (t >= 0.f && t < 1.f);
        }
    }
}
