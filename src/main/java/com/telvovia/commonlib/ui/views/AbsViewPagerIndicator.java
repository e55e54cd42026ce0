/*
 * Draws one horizontal bar per ViewPager page along the bottom of the view, highlighting the
 * current page and reporting taps on a bar to a Listener. Bar sizes and colors come from the
 * subclass's IndicatorConfig, with sizes in dp converted to pixels on each use. When the width
 * cannot fit a bar for every page at minimum width, only as many bars as fit are drawn.
 * pageIndexToItemIndex and itemIndexToPageIndex then map a window of pages onto those bars. onDraw
 * and getPageIndexByX compute the same bar layout independently, so they must stay in step for
 * taps to land on the drawn bar.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telvovia.commonlib.utils.Dimension;

/**
 * ViewPager indicator
 */

public abstract class AbsViewPagerIndicator extends View {

    /**
     * Receives the page index of a bar that was both pressed and released.
     */
    public interface Listener {
        void onPageClick(int pageIndex);
    }

    /**
     * Appearance values: colors are ARGB ints and sizes are dp, converted to pixels by
     * Dimension.dpToPixels.
     */
    public static class IndicatorConfig {
        public int mColorUnselected = 0x80555555;
        public int mColorSelected = 0xff33b5e5;
        public int mColorPressed = 0xff33b5e5;
        public int mIndicatorItemMinWidth = 20;
        public int mIndicatorItemMaxWidth = 90;
        public int mIndicatorItemHeight = 3;
        public int mIndicatorItemGap = 4;
    }

    /**
     * Null means taps are tracked and drawn but not reported.
     */
    private Listener mListener = null;

    private int mPagesCount = 0;
    private int mCurrentPageIndex = 0;
    /**
     * Page under the current press, or -1 when nothing is pressed.
     */
    private int mPressedPageIndex = -1;
    private final Paint mPaint = new Paint();

    public AbsViewPagerIndicator(Context context) {
        super(context);
        init();
    }

    public AbsViewPagerIndicator(Context context, AttributeSet set) {
        super(context, set);
        init();
    }

    public AbsViewPagerIndicator(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        init();
    }

    private void init() {
    }

    /**
     * Called on every measure, draw and hit test, so it may be called often.
     */
    protected abstract IndicatorConfig getIndicatorConfig();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = 0;
        int height;

        final int itemMinWidth = Dimension.dpToPixels(getContext(), getIndicatorConfig().mIndicatorItemMinWidth);
        final int itemHeight = Dimension.dpToPixels(getContext(), getIndicatorConfig().mIndicatorItemHeight);
        final int itemGap = Dimension.dpToPixels(getContext(), getIndicatorConfig().mIndicatorItemGap);

        // Width is the exact size if one is given. Otherwise it is every page at minimum width
        // plus gaps and padding, and with no pages it stays 0. Example: 5 pages, 20 px bars, 4 px
        // gaps and no padding give 5 * 20 + 4 * 4 = 116.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (mPagesCount > 0) {
            width = mPagesCount * itemMinWidth + (mPagesCount - 1) * itemGap + getPaddingLeft() + getPaddingRight();
        }

        // Height is the exact size if one is given, otherwise one bar height plus vertical
        // padding.
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            height = getPaddingTop() + itemHeight + getPaddingBottom();
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn without pages, which also keeps the divisions below from dividing by
        // zero.
        if (mPagesCount > 0) {
            final int itemMinWidth = Dimension.dpToPixels(getContext(), getIndicatorConfig().mIndicatorItemMinWidth);
            final int itemMaxWidth = Dimension.dpToPixels(getContext(), getIndicatorConfig().mIndicatorItemMaxWidth);
            final int itemHeight = Dimension.dpToPixels(getContext(), getIndicatorConfig().mIndicatorItemHeight);
            final int itemGap = Dimension.dpToPixels(getContext(), getIndicatorConfig().mIndicatorItemGap);
            final int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();

            // Width shared by all bars is (available - (pages - 1) * gap) / pages, clamped to the
            // configured range. Example: 300 px available, 4 px gap and 5 pages give 284 / 5 = 56,
            // and maxItemsCount is 304 / 60 = 5, so all 5 bars are drawn. With 20 pages and a 20
            // px minimum, the width rises to 20, only 304 / 24 = 12 bars fit, and 8 pages get no
            // bar.
            final int itemWidth = Math.max(itemMinWidth, Math.min(itemMaxWidth, (availableWidth + itemGap - mPagesCount * itemGap) / mPagesCount));
            final int maxItemsCount = (availableWidth + itemGap) / (itemWidth + itemGap);
            final int itemsCount = Math.min(mPagesCount, maxItemsCount);

            if (itemsCount > 0) {

                final int requiredWidth;

                if (itemsCount > 0) {
                    requiredWidth = itemWidth * itemsCount + (itemsCount - 1) * itemGap;
                } else {
                    requiredWidth = 0;
                }

                // Centers the row. For 5 bars of 56 px with 4 px gaps the row needs 296 px,
                // leaving (300 - 296) / 2 = 2 px before the first bar.
                int itemOffset = (availableWidth - requiredWidth) / 2 + getPaddingLeft();
                final int currentItemIndex = pageIndexToItemIndex(mCurrentPageIndex, mCurrentPageIndex, mPagesCount, itemsCount);

                for (int i = 0; i < itemsCount; i++) {
                    final int pageIndex = itemIndexToPageIndex(i, mCurrentPageIndex, mPagesCount, itemsCount);

                    // Pressed color wins over selected, which wins over unselected.
                    mPaint.setColor(pageIndex == mPressedPageIndex ? getIndicatorConfig().mColorPressed : (i == currentItemIndex ? getIndicatorConfig().mColorSelected : getIndicatorConfig().mColorUnselected));

                    final int left = itemOffset;
                    // Bars sit on the bottom padding edge. The top is clamped so that in a short
                    // view the bar starts at the top padding.
                    final int top = Math.max(getPaddingTop(), getHeight() - getPaddingBottom() - itemHeight);
                    final int right = left + itemWidth;
                    final int bottom = getHeight() - getPaddingBottom();

                    canvas.drawRect(left, top, right, bottom, mPaint);

                    itemOffset += itemWidth + itemGap;
                }
            }

        }
    }

    /**
     * Returns the page whose bar, widened by half a gap on each side, contains x, or -1. Example
     * with a 4 px gap and a bar from 10 to 66: x from 9 to 67 matches.
     */
    private int getPageIndexByX(int x) {
        if (mPagesCount > 0) {
            final int itemMinWidth = Dimension.dpToPixels(getContext(), getIndicatorConfig().mIndicatorItemMinWidth);
            final int itemMaxWidth = Dimension.dpToPixels(getContext(), getIndicatorConfig().mIndicatorItemMaxWidth);
            final int itemGap = Dimension.dpToPixels(getContext(), getIndicatorConfig().mIndicatorItemGap);
            final int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();

            final int itemWidth = Math.max(itemMinWidth, Math.min(itemMaxWidth, (availableWidth + itemGap - mPagesCount * itemGap) / mPagesCount));
            final int maxItemsCount = (availableWidth + itemGap) / (itemWidth + itemGap);
            final int itemsCount = Math.min(mPagesCount, maxItemsCount);

            if (itemsCount > 0) {
                final int requiredWidth;

                if (itemsCount > 0) {
                    requiredWidth = itemWidth * itemsCount + (itemsCount - 1) * itemGap;
                } else {
                    requiredWidth = 0;
                }

                int itemOffset = (availableWidth - requiredWidth) / 2 + getPaddingLeft();

                for (int i = 0; i < itemsCount; i++) {
                    final int left = itemOffset;
                    final int right = left + itemWidth;

                    if ((x > (left - itemGap / 2)) && (x < (right + itemGap / 2))) {
                        return itemIndexToPageIndex(i, mCurrentPageIndex, mPagesCount, itemsCount);
                    }

                    itemOffset += itemWidth + itemGap;
                }
            }

        }

        return -1;
    }

    /**
     * Bar index of a page in the drawn window. Here it is only called with pageIndex equal to
     * currentPageIndex, so delta is 0. With 20 pages and 12 bars, 8 pages are skipped: current
     * page 3 gives bar 0 and current page 10 gives bar 2. When pagesCount <= itemsCount, the page
     * index itself is returned.
     */
    private int pageIndexToItemIndex(int pageIndex, int currentPageIndex, int pagesCount, int itemsCount) {
        final int delta = pageIndex - currentPageIndex;
        final int skippedItems;

        if (pagesCount > itemsCount) {
            skippedItems = pagesCount - itemsCount;
        } else {
            skippedItems = 0;
        }

        return ((currentPageIndex >= skippedItems) ? currentPageIndex - skippedItems : 0) + delta;
    }

    /**
     * Inverse of pageIndexToItemIndex for the same window. If the current page is before the
     * skipped count, the window starts at the current page; otherwise it shows the last itemsCount
     * pages. Example with 20 pages and 12 bars: current 3 maps bar 0 to page 3, and current 10
     * maps bar 2 to page 10.
     */
    private int itemIndexToPageIndex(int itemIndex, int currentPageIndex, int pagesCount, int itemsCount) {

        final int skippedItems;

        if (pagesCount > itemsCount) {
            skippedItems = pagesCount - itemsCount;
        } else {
            skippedItems = 0;
        }

        final int value;

        if (currentPageIndex < skippedItems) {
            value = currentPageIndex + itemIndex;
        } else {
            value =  itemIndex + skippedItems;
        }

        return value;
    }

    /**
     * Tracks one press, and a click fires only when down and up fall on the same bar. Returning
     * true keeps the rest of the gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPressedPageIndex = getPageIndexByX((int) event.getX());
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving off the pressed bar clears the press. Once it is -1, it stays -1 until
                // the next ACTION_DOWN, since a hit on a bar never equals -1 and a miss keeps it
                // at -1.
                if (mPressedPageIndex != getPageIndexByX((int) event.getX())) {
                    mPressedPageIndex = -1;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // A release over no bar yields -1 on both sides, so the -1 check keeps it from
                // being reported.
                if (mPressedPageIndex == getPageIndexByX((int) event.getX())) {
                    if ((mPressedPageIndex != -1) && (mListener != null)) {
                        mListener.onPageClick(mPressedPageIndex);
                    }
                }
                mPressedPageIndex = -1;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                mPressedPageIndex = -1;
                invalidate();
                break;
        }

        return true;
    }

    /**
     * The measured width depends on the page count, so a change needs a new layout, not just a
     * redraw.
     */
    public void setPagesCount(int pagesCount) {
        if (mPagesCount != pagesCount) {
            mPagesCount = pagesCount;
            requestLayout();
            invalidate();
        }
    }

    /**
     * Size does not depend on the current page, so only a redraw is requested.
     */
    public void setCurrentPageIndex(int index) {
        if (mCurrentPageIndex != index) {
            mCurrentPageIndex = index;
            invalidate();
        }
    }

    /**
     * A pager without an adapter counts as zero pages.
     */
    public void updateParams(ViewPager viewPager) {
        setPagesCount((viewPager.getAdapter() != null) ? viewPager.getAdapter().getCount() : 0);
        setCurrentPageIndex(viewPager.getCurrentItem());
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * The pressed state is not saved, so a restored view starts unpressed.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        final SavedState state = new SavedState(super.onSaveInstanceState());

        state.mPagesCount = mPagesCount;
        state.mCurrentPageIndex = mCurrentPageIndex;

        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            final SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());

            mPagesCount = savedState.mPagesCount;
            mCurrentPageIndex = savedState.mCurrentPageIndex;

            // New layout for the restored page count, which drives the measured width.
            requestLayout();
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Parcelable state. The read order in the parcel constructor must match writeToParcel.
     */
    private static class SavedState extends AbsViewSavedState {
        private int mPagesCount = 0;
        private int mCurrentPageIndex = 0;

        protected SavedState(Parcel parcel, ClassLoader classLoader) {
            super(parcel, classLoader);

            mPagesCount = parcel.readInt();
            mCurrentPageIndex = parcel.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(mPagesCount);
            dest.writeInt(mCurrentPageIndex);
        }

        /**
         * Created through ParcelableCompat so the class loader reaches the superclass state.
         */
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
