/*
 * A vertical list that behaves like a spinner, where the item resting at the list's vertical
 * centre is the selection. The supplied adapter is wrapped so that a placeholder view, half the
 * list's height tall, sits before the first and after the last real item, letting either end
 * scroll to the centre. The selection is kept in wrapper coordinates, with real items at 1 to
 * count, and is clamped onto a real item. It is re-centred when scrolling stops, after layouts
 * flagged by adapter, size or selection changes, and after state restore. Subclasses supply the
 * highlight animation and receive scroll and selection hooks.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.AbsSavedState;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public abstract class AbsSpinnerListView extends ListView {

    /**
     * Selected index in wrapper coordinates, where 1 is the first real item; it is
     * INVALID_POSITION until an adapter holding at least one item is set, and whenever the adapter
     * has no real items.
     */
    private int mSelectedPosition = AdapterView.INVALID_POSITION;
    /**
     * When true, the next layoutChildren posts a re-run of selectPosition so that centring uses
     * the final child positions; adapter, size and selection changes set it, and so does a jump to
     * a row that was not yet on screen.
     */
    private boolean mUpdateSelectionOnLayoutUpdate = true;

    /*************************************************************************
     * Private wrapper classes. They are used to serve as placeholders for
     * header and footer views.
     *************************************************************************/
    private static class DummyView extends View {
        public DummyView(Context context) {
            super(context);
            initView(context);
        }

        public DummyView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initView(context);
        }

        public DummyView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initView(context);
        }

        private void initView(Context context) {
            setClickable(true);
        }

        /**
         * Height is half the parent list's height plus its padding offsets, so with a 600 px list
         * and zero offsets each placeholder is 300 px tall and the first or last real item can be
         * scrolled to the middle. Without a parent the height is 0; the width keeps what
         * View.onMeasure chose.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int height = 0;
            final AbsSpinnerListView listView = (AbsSpinnerListView) getParent();
            if (listView != null) {
                height = listView.getHeight() + listView.getTopPaddingOffset() + listView.getBottomPaddingOffset();
                height /= 2;
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    /**
     * Presents the wrapped adapter shifted by one: position 0 is the header placeholder, 1 to n
     * map to wrapped items 0 to n-1, and n+1 is the footer; any other position throws
     * AssertionError. With n = 5 the count is 7 and position 3 is wrapped item 2.
     */
    private static class AdapterWrapper extends BaseAdapter {

        /**
         * Fixed ids reported for the two placeholder rows.
         */
        private static final int HEADER_ID = Integer.MIN_VALUE;
        private static final int FOOTER_ID = Integer.MIN_VALUE + 1;

        private final Context mContext;

        private final ListAdapter mAdapter;
        private View mHeaderView = null;
        private View mFooterView = null;

        public AdapterWrapper(Context context, ListAdapter adapter) {
            mContext = context;
            mAdapter = adapter;
        }

        /**
         * Two rows are added even for an empty wrapped adapter, so the list holds rows once any
         * adapter is set.
         */
        @Override
        public int getCount() {
            return mAdapter.getCount() + 2;
        }

        @Override
        public Object getItem(int position) {
            final Object result;
            if (position == 0) {
                result = mHeaderView;
            } else if ((position > 0) && (position <= mAdapter.getCount())) {
                result = mAdapter.getItem(position - 1);
            } else if (position == (mAdapter.getCount() + 1)) {
                result = mFooterView;
            } else {
                throw new AssertionError();
            }
            return result;
        }

        @Override
        public long getItemId(int position) {
            final long result;
            if (position == 0) {
                result = HEADER_ID;
            } else if ((position > 0) && (position <= mAdapter.getCount())) {
                result = mAdapter.getItemId(position - 1);
            } else if (position == (mAdapter.getCount() + 1)) {
                result = FOOTER_ID;
            } else {
                throw new AssertionError();
            }
            return result;
        }

        /**
         * ITEM_VIEW_TYPE_IGNORE keeps the list's recycler from reusing placeholder views for real
         * rows; real rows keep the wrapped adapter's types.
         */
        @Override
        public int getItemViewType(int position) {
            final int result;
            if (position == 0) {
                result = AdapterView.ITEM_VIEW_TYPE_IGNORE;
            } else if ((position > 0) && (position <= mAdapter.getCount())) {
                result = mAdapter.getItemViewType(position - 1);
            } else if (position == (mAdapter.getCount() + 1)) {
                result = AdapterView.ITEM_VIEW_TYPE_IGNORE;
            } else {
                throw new AssertionError();
            }
            return result;
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount() + 2;
        }

        @Override
        public boolean isEnabled(int position) {
            final boolean result;
            if (position == 0) {
                result = true;
            } else if ((position > 0) && (position <= mAdapter.getCount())) {
                result = mAdapter.isEnabled(position - 1);
            } else if (position == (mAdapter.getCount() + 1)) {
                result = true;
            } else {
                throw new AssertionError();
            }
            return result;
        }

        /**
         * Each placeholder is created on first request and the same instance is returned
         * afterwards, ignoring convertView; real rows are delegated with their position shifted
         * down by one.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View result;
            if (position == 0) {
                if (mHeaderView == null) {
                    mHeaderView = new DummyView(mContext);
                }
                result = mHeaderView;
            } else if ((position > 0) && (position <= mAdapter.getCount())) {
                result = mAdapter.getView(position - 1, convertView, parent);
            } else if (position == (mAdapter.getCount() + 1)) {
                if (mFooterView == null) {
                    mFooterView = new DummyView(mContext);
                }
                result = mFooterView;
            } else {
                throw new AssertionError();
            }
            return result;
        }

        public ListAdapter getAdapter() {
            return mAdapter;
        }
    }

    public AbsSpinnerListView(Context context) {
        super(context);
        init();
    }

    public AbsSpinnerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AbsSpinnerListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Installs the listener that drives snapping to the centre; a later setOnScrollListener call
     * would replace it, so subclasses observe scrolling through the onScroll hooks instead.
     */
    private void init() {
        setOnScrollListener(mOnScrollListener);
    }

    /**
     * Hides the wrapper so callers get back the adapter they passed in; positions reported by
     * ListView itself, such as from pointToPosition or getFirstVisiblePosition, remain in wrapper
     * coordinates.
     */
    @Override
    public ListAdapter getAdapter() {
        final ListAdapter superAdapter = super.getAdapter();
        return superAdapter instanceof AdapterWrapper ?
                ((AdapterWrapper)superAdapter).getAdapter() : superAdapter;
    }

    /**
     * Every call wraps afresh, so each adapter gets new placeholders. The selection is then reset:
     * INVALID_POSITION is clamped to 1, the first real item, or stays INVALID_POSITION for an
     * empty adapter.
     */
    @Override
    public void setAdapter(final ListAdapter adapter) {
        if (adapter != null) {
            super.setAdapter(new AdapterWrapper(getContext(), adapter));
        } else {
            super.setAdapter(null);
        }

        mUpdateSelectionOnLayoutUpdate = true;

        selectPosition(AdapterView.INVALID_POSITION);
    }

    /**
     * Returns the raw wrapper index, one higher than the adapter position given by
     * getSelectedItemPosition.
     */
    protected int getSelectedPosition() {
        return mSelectedPosition;
    }

    /**
     * Converts back to adapter coordinates: with 5 real items (wrapper count 7), a selection of 3
     * yields 2, while 0, 6 or INVALID_POSITION yield INVALID_POSITION. It reads the wrapper
     * through super.getAdapter, so an adapter must be set.
     */
    @Override
    public int getSelectedItemPosition() {
        return mSelectedPosition > 0 && mSelectedPosition < super.getAdapter().getCount() - 1 ?
                mSelectedPosition - 1 : AdapterView.INVALID_POSITION;
    }

    /**
     * A new height moves the centre line, so the selected item is re-centred after the next
     * layout.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mUpdateSelectionOnLayoutUpdate = true;
    }

    /**
     * Clearing the flag before posting gives one re-selection per request; posting defers
     * selectPosition until this layout pass has finished, so getChildAt and getTop see the new
     * child positions.
     */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (mUpdateSelectionOnLayoutUpdate) {
            mUpdateSelectionOnLayoutUpdate = false;
            post(new Runnable() {
                @Override
                public void run() {
                    selectPosition(mSelectedPosition);
                }
            });
        }
    }

    /**
     * Counts the header placeholder whenever an adapter is set, on top of headers added through
     * addHeaderView.
     */
    @Override
    public int getHeaderViewsCount() {
        int count = super.getHeaderViewsCount();
        if (super.getAdapter() != null) {
            ++count;
        }
        return count;
    }

    /**
     * Counts the footer placeholder the same way.
     */
    @Override
    public int getFooterViewsCount() {
        int count = super.getFooterViewsCount();
        if (super.getAdapter() != null) {
            ++count;
        }
        return count;
    }

    /*************************************************************************
     * Save/Restore the state
     *************************************************************************/
    private static class SavedState extends AbsSavedState {
        /**
         * Saved selection, in wrapper coordinates.
         */
        private int mSelectedPosition = AdapterView.INVALID_POSITION;


        /**
         * Reads the parent state first and then the int that writeToParcel wrote last; both must
         * keep the same order.
         */
        private SavedState(final Parcel parcel, final ClassLoader loader) {
            super(parcel);
            mSelectedPosition = parcel.readInt();
        }

        SavedState(final Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(mSelectedPosition);
        }

        /**
         * The one-argument createFromParcel delegates with this creator's own class loader.
         */
        public static final ClassLoaderCreator<SavedState> CREATOR = new ClassLoaderCreator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel source) {
                return createFromParcel(source, CREATOR.getClass().getClassLoader());
            }

            @Override
            public SavedState createFromParcel(final Parcel source, final ClassLoader loader) {
                return new SavedState(source, loader);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Saves the wrapper index, not the adapter position.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState ss = new SavedState(superState);
        ss.mSelectedPosition = mSelectedPosition;
        return ss;
    }

    /**
     * Restores the index and calls selectPosition at once, which clamps it against whatever
     * adapter is set now. A saved 4 with 2 real items (count 4) becomes 2; with no adapter it
     * becomes INVALID_POSITION.
     */
    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        if (state instanceof SavedState) {
            final SavedState ss = (SavedState) state;
            mSelectedPosition = ss.mSelectedPosition;
            super.onRestoreInstanceState(ss.getSuperState());
        } else {
            super.onRestoreInstanceState(state);
        }
        selectPosition(mSelectedPosition);
    }

    /**
     * selectPosition calls stop, then start, each time it scrolls a visible selected row to the
     * centre.
     */
    protected abstract void startHighlightAnimation();
    protected abstract void stopHighlightAnimation();

    /**
     * Hook called after the internal listener has handled a scroll state change, including any
     * snap it triggered; empty by default.
     */
    protected void onScrollStateChanged(final AbsListView view, final int scrollState) {

    }

    /**
     * Hook forwarded unchanged from every onScroll callback.
     */
    protected void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                            final int totalItemCount) {

    }

    /**
     * Called at the end of every selectPosition with the wrapper index (1 for the first real item)
     * or INVALID_POSITION, even when the value did not change.
     */
    protected void onSelectedPositionChanged(final int selectedPosition) {

    }

    private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        // Except during a touch drag, the row under the vertical centre line is selected and
        // centred. If no row is there, pointToPosition gives INVALID_POSITION and the first real
        // item is chosen; a hit on a placeholder is clamped onto the nearest real item.
        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            if (scrollState != OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                selectPosition(AbsSpinnerListView.this.pointToPosition(0, getHeight() / 2));
            }
            AbsSpinnerListView.this.onScrollStateChanged(view, scrollState);
        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem,
                             final int visibleItemCount, final int totalItemCount) {
            AbsSpinnerListView.this.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    };

    /**
     * Takes an adapter position and adds one for the header, so 0 selects wrapper row 1;
     * INVALID_POSITION passes through and is clamped to the first real item. The flag and the
     * posted invalidateViews make the following layout re-centre and redraw the rows.
     */
    public void setSelectedPosition(int position) {
        selectPosition(position != AbsSpinnerListView.INVALID_POSITION ? position + 1 : AbsSpinnerListView.INVALID_POSITION);
        mUpdateSelectionOnLayoutUpdate = true;
        post(new Runnable() {
            @Override
            public void run() {
                AbsSpinnerListView.this.invalidateViews();
            }
        });
    }

    /**
     * Moves a placeholder position onto the nearest real item. INVALID_POSITION becomes the first
     * item, a position at or past the footer becomes the last item, and any other value is
     * returned as is. The result is INVALID_POSITION unless the
     * wrapper holds at least one real item.
     */
    private int adjustSelectedPosition(int position) {
        final ListAdapter adapter = super.getAdapter();
        int selected = AdapterView.INVALID_POSITION;
        // A count above 2 means at least one real item sits between the placeholders; with 3 real
        // items (count 5) position 7 becomes 3 and -1 becomes 1.
        if (adapter instanceof AdapterWrapper && adapter.getCount() > 2) {
            if (position == 0) {
                selected = 1;
            } else if (position >= adapter.getCount() - 1) {
                selected = adapter.getCount() - 2;
            } else if (position == AdapterView.INVALID_POSITION) {
                selected = 1;
            } else {
                selected = position;
            }
        }
        return selected;
    }

    /**
     * Clamps the position, then centres the selected row. When the row is on screen its top is
     * moved to half the list height minus half the row height (600 px list and 100 px row give
     * 250), and the highlight restarts only if the row was not already there. When it is off
     * screen it is first jumped to the top and the layout flag is set, so the post from
     * layoutChildren calls this again to centre it once the row exists.
     */
    private void selectPosition(final int position) {

        mSelectedPosition = adjustSelectedPosition(position);

        // check if we can move selection item to the center
        if (mSelectedPosition != -1) {
            final int topPosition = getFirstVisiblePosition();
            if (topPosition != AdapterView.INVALID_POSITION
                    && mSelectedPosition != AdapterView.INVALID_POSITION) {
                // getChildAt returns null for an index past the laid-out children, so rows below
                // the visible range also take the jump branch.
                final View view = mSelectedPosition >= topPosition
                        ? getChildAt(mSelectedPosition - topPosition) : null;
                if (view != null) {
                    final int offset = (getHeight() / 2) - (view.getHeight() / 2);
                    if (view.getTop() != offset) {
                        setSelectionFromTop(mSelectedPosition, offset);
                        stopHighlightAnimation();
                        startHighlightAnimation();
                    }
                } else {
                    mUpdateSelectionOnLayoutUpdate = true;
                    setSelectionFromTop(mSelectedPosition, 0);
                }
            }
        }

        // Reached even when centring was skipped.
        onSelectedPositionChanged(mSelectedPosition);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        return commonKey(keyCode, 1, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return commonKey(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return commonKey(keyCode, 1, event);
    }

    private boolean commonKey(int keyCode, int count, KeyEvent event) {
        return false;
    }

}
