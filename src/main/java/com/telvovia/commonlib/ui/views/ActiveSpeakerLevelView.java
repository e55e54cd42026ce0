/*
 * Draws a vertical level meter of nine stacked blocks that fills from the bottom up. setLevel
 * clamps the value into the min/max range, and getDynamicLevel maps it onto 0 to 9 lit blocks.
 * updateBitmap paints those blocks into a small fixed-size bitmap, which onDraw scales into the
 * padded content area. The bitmap exists only while the view is attached and has a non-empty
 * content area: attach, size changes and each draw rebuild or repaint it, and detach recycles it.
 * The active flag switches lit blocks between two palettes, and the range and level survive
 * instance-state save and restore.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.util.AttributeSet;
import android.view.View;

public class ActiveSpeakerLevelView extends View {

    // Defaults

    private static final int DEFAULT_MIN_LEVEL = 0;
    /**
     * The default range gives sixteen input values, 0 to 15, which getDynamicLevel maps onto the
     * nine blocks.
     */
    private static final int DEFAULT_MAX_LEVEL = 15;

    // Parameters

    private int mMinLevel = DEFAULT_MIN_LEVEL;
    private int mMaxLevel = DEFAULT_MAX_LEVEL;
    private int mLevel = mMinLevel;
    private boolean mIsActive = true;

    // Bitmap

    private Bitmap mBitmap = null;
    private Canvas mCanvas = null;
    /**
     * True only between onAttachedToWindow and onDetachedFromWindow; updateBitmap allocates
     * nothing outside that span, so a size change before attach creates no bitmap.
     */
    private boolean mAttached = false;

    // Drawing

    private final Rect mDrawSrcRect = new Rect();
    private final Rect mDrawDestRect = new Rect();
    private final Rect mDrawBlockRect = new Rect();
    private final Paint mDrawPaint = new Paint();
    private final Paint mBitmapDrawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    // Dynamic configurations

    private static final int DYNAMIC_LEVELS_COUNT = 9;
    /**
     * Block height and gap in bitmap pixels; the bitmap is later stretched to the content area, so
     * these set proportions, not on-screen size.
     */
    private static final int BLOCK_SIZE = 6;
    private static final int BLOCK_SPACE_SIZE = 1;
    private static final int[] DYNAMIC_ACTIVE_LEVEL_COLORS;
    private static final int[] DYNAMIC_INACTIVE_LEVEL_COLORS;
    private static final int[] DYNAMIC_UNFILLED_LEVEL_COLORS;

    static {
        DYNAMIC_ACTIVE_LEVEL_COLORS = new int[9];
        DYNAMIC_ACTIVE_LEVEL_COLORS[0] = 0xFF5B7FCF;
        DYNAMIC_ACTIVE_LEVEL_COLORS[1] = 0xFF5ABEDF;
        DYNAMIC_ACTIVE_LEVEL_COLORS[2] = 0xFF7DCB82;
        DYNAMIC_ACTIVE_LEVEL_COLORS[3] = 0xFF97E25A;
        DYNAMIC_ACTIVE_LEVEL_COLORS[4] = 0xFFC2DF5A;
        DYNAMIC_ACTIVE_LEVEL_COLORS[5] = 0xFFDCDF5A;
        DYNAMIC_ACTIVE_LEVEL_COLORS[6] = 0xFFF3E05A;
        DYNAMIC_ACTIVE_LEVEL_COLORS[7] = 0xFFFFB15B;
        DYNAMIC_ACTIVE_LEVEL_COLORS[8] = 0xFFFF5A5A;

        DYNAMIC_INACTIVE_LEVEL_COLORS = new int[9];
        DYNAMIC_INACTIVE_LEVEL_COLORS[0] = 0xFFB8B8B8;
        DYNAMIC_INACTIVE_LEVEL_COLORS[1] = 0xFFB8B8B8;
        DYNAMIC_INACTIVE_LEVEL_COLORS[2] = 0xFFB8B8B8;
        DYNAMIC_INACTIVE_LEVEL_COLORS[3] = 0xFFB8B8B8;
        DYNAMIC_INACTIVE_LEVEL_COLORS[4] = 0xFFB8B8B8;
        DYNAMIC_INACTIVE_LEVEL_COLORS[5] = 0xFFB8B8B8;
        DYNAMIC_INACTIVE_LEVEL_COLORS[6] = 0xFFB8B8B8;
        DYNAMIC_INACTIVE_LEVEL_COLORS[7] = 0xFFB8B8B8;
        DYNAMIC_INACTIVE_LEVEL_COLORS[8] = 0xFFB8B8B8;

        DYNAMIC_UNFILLED_LEVEL_COLORS = new int[9];
        DYNAMIC_UNFILLED_LEVEL_COLORS[0] = 0xFFE8E8E8;
        DYNAMIC_UNFILLED_LEVEL_COLORS[1] = 0xFFE8E8E8;
        DYNAMIC_UNFILLED_LEVEL_COLORS[2] = 0xFFE8E8E8;
        DYNAMIC_UNFILLED_LEVEL_COLORS[3] = 0xFFE8E8E8;
        DYNAMIC_UNFILLED_LEVEL_COLORS[4] = 0xFFE8E8E8;
        DYNAMIC_UNFILLED_LEVEL_COLORS[5] = 0xFFE8E8E8;
        DYNAMIC_UNFILLED_LEVEL_COLORS[6] = 0xFFE8E8E8;
        DYNAMIC_UNFILLED_LEVEL_COLORS[7] = 0xFFE8E8E8;
        DYNAMIC_UNFILLED_LEVEL_COLORS[8] = 0xFFE8E8E8;
    }

    public ActiveSpeakerLevelView(Context context) {
        super(context);
        init();
    }

    public ActiveSpeakerLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActiveSpeakerLevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    public void setActive(boolean active) {
        if (mIsActive != active) {
            mIsActive = active;
            invalidate();
        }
    }

    /**
     * A minimum above the maximum pulls the maximum up with it, then the current level is clamped
     * again. Example: with range 0..15 at level 3, setMinLevel(5) moves the level to 5;
     * setMinLevel(20) makes the range 20..20 and the level 20.
     */
    public void setMinLevel(int level) {
        if (mMinLevel != level) {
            mMinLevel = level;
            if (mMinLevel > mMaxLevel) {
                mMaxLevel = mMinLevel;
            }

            setLevel(mLevel);

            invalidate();
        }
    }

    /**
     * Mirrors setMinLevel: a maximum below the minimum pulls the minimum down, then the level is
     * clamped into the new range.
     */
    public void setMaxLevel(int level) {
        if (mMaxLevel != level) {
            mMaxLevel = level;
            if (mMaxLevel < mMinLevel) {
                mMinLevel = mMaxLevel;
            }

            setLevel(mLevel);

            invalidate();
        }
    }

    /**
     * Clamps into [mMinLevel, mMaxLevel] and redraws only when the stored level actually changes.
     */
    public void setLevel(int level) {
        if (level < mMinLevel) {
            level = mMinLevel;
        } else if (level > mMaxLevel) {
            level = mMaxLevel;
        }

        if (mLevel != level) {
            mLevel = level;
            invalidate();
        }
    }

    public int getMinLevel() {
        return mMinLevel;
    }

    public int getMaxLevel() {
        return mMaxLevel;
    }

    public int getLevel() {
        return mLevel;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBitmap();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Mark as attached
        mAttached = true;

        // Always update bitmap on attach
        updateBitmap();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Mark as detached
        mAttached = false;

        // Always destroy bitmap on detach
        destroyBitmap();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Repaints the small bitmap on every draw, so it reflects the current level and active
        // flag.
        updateBitmap();

        if (mBitmap != null) {
            // The whole 6-pixel-wide bitmap is scaled into the padded content area; the filtering
            // paint smooths the stretch.
            mDrawSrcRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            mDrawDestRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

            // clipRect returns false when the resulting clip is empty, and then nothing is drawn.
            if (canvas.clipRect(mDrawDestRect)) {
                canvas.drawBitmap(mBitmap, mDrawSrcRect, mDrawDestRect, mBitmapDrawPaint);
            }
        }
    }

    /**
     * Maps the level onto 0..DYNAMIC_LEVELS_COUNT lit blocks; adding 0.4 before rounding means a
     * fraction of 0.1 or more lights the next block. Example with range 0..15: level 1 gives 0.6 +
     * 0.4 = 1.0, one block; level 5 gives 3.4, three blocks; level 14 gives 8.8, nine blocks;
     * level 0 gives 0.4, none.
     */
    private int getDynamicLevel() {
        // A range narrower than 1 lights no blocks, which also avoids dividing by zero.
        if (mMaxLevel - mMinLevel < 1) {
            return 0;
        }

        final int level = Math.round((mLevel - mMinLevel) / ((float) mMaxLevel - mMinLevel) * DYNAMIC_LEVELS_COUNT + 0.4f);

        // The final clamp to 0..9 covers levels outside the range, such as values
        // onRestoreInstanceState stores without clamping.
        return Math.max(Math.min(level, DYNAMIC_LEVELS_COUNT), 0);
    }

    private void updateBitmap() {
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // With no content area, or while detached, any existing bitmap is released instead of
        // painted.
        if (width < 1 || height < 1 || !mAttached) {
            destroyBitmap();
            return;
        }

        final int bitmapWidth = BLOCK_SIZE;
        // Nine 6-pixel blocks plus eight 1-pixel gaps give a 6x62 bitmap.
        final int bitmapHeight = (DYNAMIC_LEVELS_COUNT * BLOCK_SIZE) +
                ((DYNAMIC_LEVELS_COUNT - 1) * BLOCK_SPACE_SIZE);

        // Both sizes are constant, so a bitmap is created only after destroyBitmap has released
        // one; otherwise the existing bitmap is repainted.
        if (mBitmap == null || mBitmap.getWidth() != bitmapWidth || mBitmap.getHeight() != bitmapHeight) {
            destroyBitmap();

            mBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }

        // Clear background
        mBitmap.eraseColor(0);

        // Draw dynamic bars
        mDrawBlockRect.set(0, 0, bitmapWidth, 0);
        // Block i is drawn at row DYNAMIC_LEVELS_COUNT - i, so block 9 sits at the top (top 0) and
        // block 1 at the bottom (top 8 * 6 + 8 = 56, bottom 62).
        for (int i = DYNAMIC_LEVELS_COUNT; i >= 1; --i) {
            mDrawBlockRect.top = ((DYNAMIC_LEVELS_COUNT - i) * BLOCK_SIZE) + ((DYNAMIC_LEVELS_COUNT - i) * BLOCK_SPACE_SIZE);
            mDrawBlockRect.bottom = mDrawBlockRect.top + BLOCK_SIZE;

            // Select color
            final int color;
            // Blocks up to the dynamic level take the active or inactive color depending on
            // mIsActive; higher blocks take the unfilled color.
            if (i <= getDynamicLevel()) {
                color = mIsActive ? DYNAMIC_ACTIVE_LEVEL_COLORS[i - 1] : DYNAMIC_INACTIVE_LEVEL_COLORS[i - 1];
            } else {
                color = DYNAMIC_UNFILLED_LEVEL_COLORS[i - 1];
            }
            mDrawPaint.setColor(color);

            // Draw
            mCanvas.drawRect(mDrawBlockRect, mDrawPaint);
        }
    }

    /**
     * Recycling frees the pixel memory at once; the canvas is dropped too, because it draws into
     * that bitmap.
     */
    private void destroyBitmap() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }

        mCanvas = null;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only the range and level are saved; the bitmap is rebuilt from them on the next draw.
        final SavedState state = new SavedState(super.onSaveInstanceState());
        state.mMinLevel = mMinLevel;
        state.mMaxLevel = mMaxLevel;
        state.mLevel = mLevel;
        return state;
    }

    @Override
    public void onRestoreInstanceState(final Parcelable passedState) {
        if (passedState instanceof SavedState) {
            final SavedState state = (SavedState) passedState;
            super.onRestoreInstanceState(state.getSuperState());
            // Fields are assigned directly, so setLevel's clamping and its invalidate call are not
            // run here.
            mMinLevel = state.mMinLevel;
            mMaxLevel = state.mMaxLevel;
            mLevel = state.mLevel;
            requestLayout();
        } else {
            super.onRestoreInstanceState(passedState);
        }
    }

    // Internal classes

    private static class SavedState extends AbsViewSavedState {

        /**
         * Defaults match the view's; the three ints are written and read in the same order, which
         * the parcel format depends on.
         */
        private int mMinLevel = DEFAULT_MIN_LEVEL;
        private int mMaxLevel = DEFAULT_MAX_LEVEL;
        private int mLevel = mMinLevel;

        public SavedState(final Parcelable superState) {
            super(superState);
        }

        protected SavedState(final Parcel parcel, final ClassLoader classLoader) {
            super(parcel, classLoader);

            mMinLevel = parcel.readInt();
            mMaxLevel = parcel.readInt();
            mLevel = parcel.readInt();
        }

        @Override
        public void writeToParcel(final Parcel parcel, final int flags) {
            super.writeToParcel(parcel, flags);

            parcel.writeInt(mMinLevel);
            parcel.writeInt(mMaxLevel);
            parcel.writeInt(mLevel);
        }

        /**
         * The creator hands createFromParcel the class loader, and the parcel constructor passes
         * it on to AbsViewSavedState.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel in, final ClassLoader loader) {
                return new SavedState(in, loader);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        });
    }
}
