/*
 * Extends RecyclerView so that clicks on item views are forwarded to weakly held listeners, and so
 * that an optional ItemTouchHelper is attached only while the view is in a window. It also
 * provides item decorations for LinearLayoutManager lists and a filtering adapter. An
 * AdapterViewHolder click goes through mListenerProxy to onItemClick or onItemLongClick, which
 * call every listener still alive. The nested Adapter keeps the full item list plus an ascending
 * list of indices of the items that pass an optional AdapterItemsFilter. Its mutators keep both
 * lists in step, send fine-grained notify calls, then call onItemsUpdated, which informs adapter
 * listeners and posts a decoration invalidation. A filter reaches its adapter through
 * FilterableAdapter and calls applyFilter whenever its criteria change.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.IntArrayList;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * setAdapter only accepts adapters of the nested Adapter type, or null, so every bound adapter
 * supports filtering and the view-holder click wiring.
 */
public class ExtendedRecyclerView extends RecyclerView {

    /**
     * Listeners are held by weak reference, so one that nothing else references can be collected;
     * each dispatch loop skips references that have been cleared.
     */
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();
    /**
     * Stays null until setItemTouchHelperCallback gets a non-null callback; it is attached to this
     * view only while mIsAttached is true.
     */
    private ItemTouchHelper mItemTouchHelper = null;
    /**
     * Records window attachment so that setItemTouchHelperCallback can tell whether a new helper
     * must be attached at once or wait for onAttachedToWindow.
     */
    private boolean mIsAttached = false;
    /**
     * The single entry point used by AdapterViewHolder; it forwards to the protected onItemClick
     * and onItemLongClick, so a subclass that overrides those changes dispatch for every holder.
     */
    private final Listener mListenerProxy = new Listener() {
        @Override
        public void onRecyclerViewItemClick(final View v, final int position) {
            ExtendedRecyclerView.this.onItemClick(v, position);
        }

        @Override
        public void onRecyclerViewItemLongClick(final View v, final int position) {
            ExtendedRecyclerView.this.onItemLongClick(v, position);
        }
    };

    public ExtendedRecyclerView(final Context context) {
        super(context);
        init();
    }

    public ExtendedRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExtendedRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called last by every constructor; it is empty, so it is the place for setup shared by all
     * three.
     */
    private void init() {

    }

    @Override
    protected void onAttachedToWindow() {
        // The superclass attach is skipped in the layout editor preview, but the flag and helper
        // attachment still run.
        if (!isInEditMode()) {
            super.onAttachedToWindow();
        }
        mIsAttached = true;
        if (mItemTouchHelper != null) {
            mItemTouchHelper.attachToRecyclerView(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The helper is detached with null so it stops intercepting touches while the view is
        // off-window; onAttachedToWindow reattaches the same instance.
        super.onDetachedFromWindow();
        mIsAttached = false;
        if (mItemTouchHelper != null) {
            mItemTouchHelper.attachToRecyclerView(null);
        }
    }

    /**
     * The caller must keep its own strong reference to the listener, because only a weak reference
     * is stored here.
     */
    public void addListener(final Listener listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(final Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    /**
     * Exposes the weak listener set so subclasses can dispatch their own events to the same
     * listeners.
     */
    protected Listeners<WeakReference<Listener>> getListeners() {
        return mListeners;
    }

    @Override
    public void setAdapter(final RecyclerView.Adapter adapter) {
        // An adapter of any other type is silently ignored. Setting the current adapter again is a
        // no-op, so onAdapterChanged runs only on a real swap, including a swap to or from null.
        if (adapter instanceof Adapter || adapter == null) {
            final RecyclerView.Adapter oldAdapter = getAdapter();
            if (oldAdapter != adapter) {
                super.setAdapter(adapter);
                onAdapterChanged(oldAdapter, getAdapter());
            }
        }
    }

    /**
     * Rebinds each child currently laid out by calling the adapter's onBindViewHolder directly,
     * with no notify call, so no change animation, recycling or relayout happens; use it to
     * refresh visible content in place.
     */
    public void updateVisibleItems() {
        final RecyclerView.Adapter adapter = getAdapter();
        if (adapter instanceof Adapter) {
            final Adapter<?, AdapterViewHolder> extendedAdapter = (Adapter) adapter;
            for (int i = 0; i < getChildCount(); i++) {
                final View view = getChildAt(i);
                final RecyclerView.ViewHolder viewHolder = getChildViewHolder(view);
                // Holders with NO_POSITION, such as those being removed, are skipped, because
                // binding them would read an item index that no longer exists.
                if (viewHolder instanceof AdapterViewHolder && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    extendedAdapter.onBindViewHolder((AdapterViewHolder) viewHolder, viewHolder.getAdapterPosition());
                }
            }
        }
    }

    /**
     * By default it forces a full rebind of the new adapter; a subclass can override it to move
     * state between the old and new adapters.
     */
    protected void onAdapterChanged(final RecyclerView.Adapter oldAdapter, final RecyclerView.Adapter newAdapter) {
        if (newAdapter != null) {
            newAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Detaches any previous helper before replacing it, so two helpers never handle touches at
     * once; a null callback removes drag and swipe support entirely.
     */
    public void setItemTouchHelperCallback(final ItemTouchHelper.Callback callback) {
        if (mItemTouchHelper != null) {
            mItemTouchHelper.attachToRecyclerView(null);
        }
        mItemTouchHelper = callback != null ? new ItemTouchHelper(callback) : null;
        // If the view is not attached yet, the new helper is attached later in onAttachedToWindow.
        if (mIsAttached && mItemTouchHelper != null) {
            mItemTouchHelper.attachToRecyclerView(this);
        }
    }

    /**
     * Called through mListenerProxy with the adapter position from the holder, which is the
     * position in the filtered list.
     */
    protected void onItemClick(final View view, final int position) {
        for (final WeakReference<Listener> listenerRef : mListeners) {
            final Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onRecyclerViewItemClick(view, position);
            }
        }
    }

    protected void onItemLongClick(final View view, final int position) {
        for (final WeakReference<Listener> listenerRef : mListeners) {
            final Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onRecyclerViewItemLongClick(view, position);
            }
        }
    }

    /**
     * Positions passed to these callbacks are positions in the adapter's filtered list, not
     * original item positions.
     */
    public interface Listener {
        void onRecyclerViewItemClick(final View v, final int position);

        void onRecyclerViewItemLongClick(final View v, final int position);
    }

    /**
     * A no-op implementation, so a caller can override only the callback it needs.
     */
    public static class ListenerImpl implements Listener {

        @Override
        public void onRecyclerViewItemClick(final View v, final int position) {

        }

        @Override
        public void onRecyclerViewItemLongClick(final View v, final int position) {

        }
    }

    /**
     * Adds mOffset before the first item and/or after the last item along the list's scroll axis,
     * according to the EDGE_START and EDGE_END bits in mEdges.
     */
    public static class EdgeOffsetItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * The flags are bits and can be combined: EDGE_START | EDGE_END gives 3 and pads both
         * ends.
         */
        public static final int EDGE_START = (0x1 << 0);
        public static final int EDGE_END = (0x1 << 1);

        private final int mEdges;
        private final int mOffset;

        public EdgeOffsetItemDecoration(final int edges, final int offset) {
            super();
            mEdges = edges;
            mOffset = offset;
        }

        /**
         * Returns -1 when there is no LinearLayoutManager, after calling Assert.ASSERT(); the
         * switch in getItemOffsets then falls to its default branch and leaves the insets at zero.
         */
        private int getOrientation(final RecyclerView parent) {
            int orientation = -1;
            if (parent != null && parent.getLayoutManager() instanceof LinearLayoutManager) {
                orientation = ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();
            } else {
                Assert.ASSERT();
            }
            return orientation;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // We can supply forced insets for each item view here in the Rect
            outRect.set(0, 0, 0, 0);
            // A zero or negative offset leaves every item with empty insets.
            if (mOffset > 0) {
                // The item's layout position is compared with state's item count. For example, a
                // vertical list of 5 items with edges 3 and offset 16 gets top 16 on item 0 and
                // bottom 16 on item 4; a single item gets both.
                final int itemPosition = parent.getChildLayoutPosition(view);
                final int itemsCount = state.getItemCount();
                if (itemPosition != RecyclerView.NO_POSITION) {
                    final int orientation = getOrientation(parent);
                    switch (orientation) {
                        case LinearLayoutManager.HORIZONTAL:
                            if (itemPosition  == 0 && (mEdges & EDGE_START) != 0) {
                                outRect.left = mOffset;
                            }
                            if (itemPosition  == itemsCount - 1 && (mEdges & EDGE_END) != 0) {
                                outRect.right = mOffset;
                            }
                            break;
                        case LinearLayoutManager.VERTICAL:
                            if (itemPosition  == 0 && (mEdges & EDGE_START) != 0) {
                                outRect.top = mOffset;
                            }
                            if (itemPosition  == itemsCount - 1 && (mEdges & EDGE_END) != 0) {
                                outRect.bottom = mOffset;
                            }
                            break;
                        default:
                            Assert.ASSERT();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Draws a divider after each laid-out child, using either a drawable or a solid paint color,
     * and reserves the same space through getItemOffsets. The constructors are private, so
     * instances come only from the two factory methods.
     */
    public static class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private Drawable mDrawable = null;
        private Paint mPaint = null;
        private int mHorizontalThickness = 0;
        private int mVerticalThickness = 0;

        /**
         * The color form uses one thickness for both orientations; mDrawable stays null, so
         * drawing falls through to the paint branch.
         */
        private DividerItemDecoration(final int color, final int thickness) {
            super();
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mHorizontalThickness = thickness;
            mVerticalThickness = thickness;
            mPaint.setColor(color);
        }

        private DividerItemDecoration(final Drawable drawable, final int horizontalThickness, final int verticalThickness) {
            super();
            mDrawable = drawable;
            mHorizontalThickness = horizontalThickness;
            mVerticalThickness = verticalThickness;
        }

        private DividerItemDecoration(final Drawable drawable, final int thickness) {
            this(drawable, thickness, thickness);
        }

        /**
         * Same rule as in EdgeOffsetItemDecoration: -1 when there is no LinearLayoutManager, which
         * sends onDraw and getItemOffsets to their default branches.
         */
        private int getOrientation(final RecyclerView parent) {
            int orientation = -1;
            if (parent != null && parent.getLayoutManager() instanceof LinearLayoutManager) {
                orientation = ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();
            } else {
                Assert.ASSERT();
            }
            return orientation;
        }

        /**
         * The thickness comes from the drawable's intrinsic size. A missing drawable gives
         * thickness 0, so nothing is drawn or reserved; the intrinsic size is -1 for drawables
         * that have none, which the > 0 checks and Math.max clamp to nothing.
         */
        public static DividerItemDecoration createFromDrawable(final Context context, final int drawableResId) {
            final Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), drawableResId, context.getTheme());
            final int horizontalThickness = drawable != null ? drawable.getIntrinsicWidth() : 0;
            final int verticalThickness = drawable != null ? drawable.getIntrinsicHeight() : 0;
            return new DividerItemDecoration(drawable, horizontalThickness, verticalThickness);
        }

        /**
         * The color is resolved against the context's theme, so themed color resources are
         * honoured.
         */
        public static DividerItemDecoration createFromColor(final Context context, final int colorResId, final int thickness) {
            return new DividerItemDecoration(ResourcesCompat.getColor(context.getResources(), colorResId, context.getTheme()), thickness);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Drawing is skipped when there is no drawable and the paint color is exactly
            // Color.TRANSPARENT, though getItemOffsets still reserves the space.
            if (mDrawable != null || (mPaint != null && mPaint.getColor() != Color.TRANSPARENT)) {
                final int orientation = getOrientation(parent);
                switch (orientation) {
                    case LinearLayoutManager.HORIZONTAL:
                        drawHorizontal(c, parent);
                        break;
                    case LinearLayoutManager.VERTICAL:
                        drawVertical(c, parent);
                        break;
                    default:
                        Assert.ASSERT();
                        break;
                }
            }
        }

        /**
         * Draws a vertical bar to the right of each child across the padded height. For example, a
         * child with right 200, right margin 8 and thickness 2 gets a bar from x 208 to 210.
         */
        private void drawHorizontal(Canvas c, RecyclerView parent) {
            if (mHorizontalThickness > 0) {
                final int itemsCount = parent.getChildCount();
                final int top = parent.getPaddingTop();
                final int bottom = parent.getHeight() - parent.getPaddingBottom();

                for (int i = 0; i < itemsCount; i++) {
                    final View child = parent.getChildAt(i);
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int left = child.getRight() + params.rightMargin;
                    final int right = left + mHorizontalThickness;
                    if (mDrawable != null) {
                        mDrawable.setBounds(left, top, right, bottom);
                        mDrawable.draw(c);
                    } else if (mPaint != null) {
                        c.drawRect(left, top, right, bottom, mPaint);
                    }
                }
            }
        }

        /**
         * Draws a horizontal bar below each child across the padded width. For example, a child
         * with bottom 300, bottom margin 4 and thickness 3 gets a bar from y 304 to 307.
         */
        private void drawVertical(Canvas c, RecyclerView parent) {
            if (mVerticalThickness > 0) {
                final int itemsCount = parent.getChildCount();
                final int left = parent.getPaddingLeft();
                final int right = parent.getWidth() - parent.getPaddingRight();

                for (int i = 0; i < itemsCount; i++) {
                    final View child = parent.getChildAt(i);
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int top = child.getBottom() + params.bottomMargin;
                    final int bottom = top + mVerticalThickness;
                    if (mDrawable != null) {
                        mDrawable.setBounds(left, top, right, bottom);
                        mDrawable.draw(c);
                    } else if (mPaint != null) {
                        c.drawRect(left, top, right, bottom, mPaint);
                    }
                }
            }
        }

        /**
         * Reserves the divider thickness after every item, including the last, on the right in
         * horizontal lists and at the bottom in vertical ones, which matches where drawHorizontal
         * and drawVertical paint.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // We can supply forced insets for each item view here in the Rect
            outRect.set(0, 0, 0, 0);
            final int orientation = getOrientation(parent);
            switch (orientation) {
                case LinearLayoutManager.HORIZONTAL:
                    outRect.set(0, 0, Math.max(mHorizontalThickness, 0), 0);
                    break;
                case LinearLayoutManager.VERTICAL:
                    outRect.set(0, 0, 0, Math.max(mVerticalThickness, 0));
                    break;
                default:
                    Assert.ASSERT();
                    break;
            }
        }
    }

    /**
     * Holds a trimmed search text and its upper-case form in the default locale, so subclasses can
     * compare without case in itemMeetsFilterCondition; only the text is written to a Parcel.
     */
    public static abstract class AdapterItemsTextFilter<Item> extends AdapterItemsFilter<Item> {

        private String mText = null;
        private String mUpperCaseText = null;

        public AdapterItemsTextFilter() {
            super();
        }

        /**
         * Rebuilds the upper-case copy from the parceled text; the adapter binding is not
         * restored, so the filter does nothing until passed to Adapter.setItemsFilter again.
         */
        public AdapterItemsTextFilter(final Parcel in, final ClassLoader loader) {
            super();
            mText = in.readString();
            mUpperCaseText = (mText != null ? mText.toUpperCase(Locale.getDefault()) : null);
        }

        /**
         * Text that is unchanged after trimming triggers nothing. A change runs onTextChanged
         * before apply, so a subclass can update derived state before the adapter refilters.
         */
        public void setText(final String text) {
            final String trimmedText = TextUtils.trim(text);
            if (!TextUtils.equals(mText, trimmedText)) {
                mText = trimmedText;
                mUpperCaseText = (mText != null ? mText.toUpperCase(Locale.getDefault()) : null);
                onTextChanged();
                apply();
            }
        }

        public String getText() {
            return mText;
        }

        public String getUpperCaseText() {
            return mUpperCaseText;
        }

        /**
         * Empty hook for subclasses; it runs after both text fields are updated and before
         * refiltering.
         */
        @SuppressWarnings("EmptyMethod")
        protected void onTextChanged() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes only mText; the Parcel constructor must read the same single string in the same
         * order.
         */
        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(mText);
        }
    }

    /**
     * Base for adapter filters. The bound adapter is kept so apply can trigger refiltering, and
     * subclasses decide which items stay visible.
     */
    public static abstract class AdapterItemsFilter<Item> implements Parcelable {

        private FilterableAdapter mFilterableAdapter = null;

        /**
         * Called by Adapter.setItemsFilter. Binding a different non-null adapter refilters it at
         * once; binding null only drops the link.
         */
        void bindFilterableAdapter(final FilterableAdapter filterableAdapter) {
            if (mFilterableAdapter != filterableAdapter) {
                mFilterableAdapter = filterableAdapter;
                if (mFilterableAdapter != null) {
                    mFilterableAdapter.applyFilter();
                }
            }
        }

        /**
         * Subclasses call this after changing their criteria; while unbound it does nothing.
         */
        protected void apply() {
            if (mFilterableAdapter != null) {
                mFilterableAdapter.applyFilter();
            }
        }

        /**
         * Called for each original item in applyFilter and setOriginalItems, and for single items
         * on insert, replace and bulk insert.
         */
        protected abstract boolean itemMeetsFilterCondition(final Item item);
    }

    /**
     * Private callback interface that lets a filter trigger refiltering without knowing the
     * adapter's type parameters.
     */
    private interface FilterableAdapter {
        void applyFilter();
    }

    /**
     * Holds only a weak reference to its ExtendedRecyclerView. Click listeners are installed only
     * when a view is supplied at construction, so holders built with null never report clicks.
     */
    public static class AdapterViewHolder extends RecyclerView.ViewHolder {

        private WeakReference<ExtendedRecyclerView> mRecyclerViewRef = null;

        public AdapterViewHolder(final View view, final ExtendedRecyclerView recyclerView) {
            this(view, recyclerView, false);
        }

        /**
         * The long-click listener is opt-in; without it, long presses are not dispatched to
         * ExtendedRecyclerView listeners.
         */
        public AdapterViewHolder(final View view, final ExtendedRecyclerView recyclerView, final boolean bindOnLongClickListener) {
            super(view);
            if (recyclerView != null) {
                mRecyclerViewRef = new WeakReference<>(recyclerView);
                view.setOnClickListener(mOnClickListener);
                if (bindOnLongClickListener) {
                    view.setOnLongClickListener(mOnLongClickListener);
                }
            }
        }

        /**
         * Meant to be set on a drag-handle view. On ACTION_DOWN it starts a drag at once through
         * the view's ItemTouchHelper, and it returns true only for that event; without a helper it
         * consumes nothing.
         */
        public final View.OnTouchListener mItemMovementTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                boolean handled = false;
                final ExtendedRecyclerView recyclerView = getRecyclerView();
                if (recyclerView != null && recyclerView.mItemTouchHelper != null) {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        // Start the drag
                        try {
                            // Exceptions thrown by these two calls are caught and dropped, and the
                            // event still counts as handled.
                            SlidingOverlayLayout.disallowTouchTrackingInParents(v);
                            recyclerView.mItemTouchHelper.startDrag(AdapterViewHolder.this);
                        } catch (final Exception e) {
                            // ignore
                        }
                        handled = true;
                    }
                }
                return handled;
            }
        };

        /**
         * A click is forwarded only when the adapter and layout positions agree, so clicks on an
         * item whose position is shifted by pending, not yet laid-out updates are dropped.
         */
        private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final ExtendedRecyclerView recyclerView = getRecyclerView();
                if (recyclerView != null) {
                    final int adapterPosition = getAdapterPosition();
                    final int layoutPosition = getLayoutPosition();
                    if (adapterPosition == layoutPosition) {
                        recyclerView.mListenerProxy.onRecyclerViewItemClick(v, adapterPosition);
                    }
                }
            }
        };

        /**
         * Always returns true, so the long press is consumed even when nothing is dispatched.
         */
        private final View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                final ExtendedRecyclerView recyclerView = getRecyclerView();
                if (recyclerView != null) {
                    final int adapterPosition = getAdapterPosition();
                    final int layoutPosition = getLayoutPosition();
                    if (adapterPosition == layoutPosition) {
                        // The position check above guarantees that the layout position passed here
                        // equals the adapter position.
                        recyclerView.mListenerProxy.onRecyclerViewItemLongClick(v, getLayoutPosition());
                    }
                }
                return true;
            }
        };

        public ExtendedRecyclerView getRecyclerView() {
            return mRecyclerViewRef != null ? mRecyclerViewRef.get() : null;
        }
    }

    /**
     * mOriginalItems holds every item, and mFilteredItems holds, in ascending order, the indices
     * of the items that pass the filter; RecyclerView positions index into mFilteredItems. The
     * binary search and the shift loops in the mutators all depend on that ascending order.
     */
    public static abstract class Adapter<Item, AVH extends AdapterViewHolder> extends RecyclerView.Adapter<AVH> implements FilterableAdapter {

        /**
         * Adapter-level events: onItemsUpdated after content changes, onItemsOrderChanged after a
         * move.
         */
        public interface Listener {
            void onItemsUpdated();
            void onItemsOrderChanged();
        }

        /**
         * Null when the adapter was built without a view; getRecyclerView then returns null, and
         * decoration invalidation does nothing.
         */
        private final WeakReference<ExtendedRecyclerView> mRecyclerViewRef;
        private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();
        /**
         * A no-argument Handler binds to the constructing thread's Looper, so the adapter must be
         * created on a thread that has one, normally the main thread.
         */
        private final Handler mHandler = new Handler();
        private final ArrayList<Item> mOriginalItems = new ArrayList<>();
        private final IntArrayList mFilteredItems = new IntArrayList();
        private AdapterItemsFilter<Item> mItemsFilter = null;
        /**
         * Decoration offsets depend on positions, such as which item is last for
         * EdgeOffsetItemDecoration, so they are recomputed after data changes.
         */
        private final Runnable mInvalidateItemDecorationsRunnable = new Runnable() {
            @Override
            public void run() {
                final RecyclerView recyclerView = getRecyclerView();
                if (recyclerView != null) {
                    recyclerView.invalidateItemDecorations();
                }
            }
        };

        /**
         * The given list's elements are copied into mOriginalItems and filtered; later changes to
         * the caller's list are not seen.
         */
        public Adapter(final ExtendedRecyclerView recyclerView, final List<Item> items) {
            mRecyclerViewRef = (recyclerView != null ? new WeakReference<>(recyclerView) : null);
            setOriginalItems(items);
        }

        public Adapter(final ExtendedRecyclerView recyclerView) {
            this(recyclerView, null);
        }

        public void addListener(final Listener listener) {
            Listeners.addWeakListener(listener, mListeners);
        }

        public void removeListener(final Listener listener) {
            Listeners.removeWeakListener(listener, mListeners);
        }

        /**
         * Counts all items, while getItemCount counts only those passing the filter.
         */
        public int getOriginalItemCount() {
            return mOriginalItems.size();
        }

        @Override
        public int getItemCount() {
            return mFilteredItems.size();
        }

        /**
         * Returns null for an out-of-range index instead of throwing.
         */
        public Item getOriginalItem(final int originalPosition) {
            return (originalPosition >= 0 && originalPosition < mOriginalItems.size() ? mOriginalItems.get(originalPosition) : null);
        }

        /**
         * Maps a filtered position to its original index and returns that item; returns null when
         * out of range.
         */
        public Item getItem(final int position) {
            return (position >= 0 && position < mFilteredItems.size() ? mOriginalItems.get(mFilteredItems.get(position)) : null);
        }

        public ExtendedRecyclerView getRecyclerView() {
            return mRecyclerViewRef != null ? mRecyclerViewRef.get() : null;
        }

        /**
         * Returns -1 for an out-of-range position.
         */
        public int positionToOriginalPosition(final int position) {
            return (position >= 0 && position < mFilteredItems.size() ? mFilteredItems.get(position) : -1);
        }

        /**
         * A non-negative result is the filtered position; a negative one means the item is
         * filtered out, and the mutators treat its bitwise complement as the insertion slot.
         */
        public int originalPositionToPosition(final int originalPosition) {
            return mFilteredItems.binarySearch(originalPosition);
        }

        /**
         * Rebuilds the index list from scratch in ascending order. For example, items [a, b, c, d]
         * with a filter passing b and d give [1, 3]; it then issues a full notifyDataSetChanged.
         */
        @Override
        public void applyFilter() {
            mFilteredItems.clear();
            mFilteredItems.ensureCapacity(mOriginalItems.size());
            for (int i = 0; i < mOriginalItems.size(); i++) {
                if (mItemsFilter == null || mItemsFilter.itemMeetsFilterCondition(mOriginalItems.get(i))) {
                    mFilteredItems.add(i);
                }
            }
            notifyDataSetChanged();
            onItemsUpdated();
        }

        /**
         * Unbinds the old filter so it can no longer refilter this adapter. Binding the new filter
         * already refilters once, and the final applyFilter also covers the change to null.
         */
        public void setItemsFilter(final AdapterItemsFilter<Item> filter) {
            if (mItemsFilter != filter) {
                if (mItemsFilter != null) {
                    mItemsFilter.bindFilterableAdapter(null);
                }
                mItemsFilter = filter;
                if (mItemsFilter != null) {
                    mItemsFilter.bindFilterableAdapter(this);
                }
                applyFilter();
            }
        }

        public AdapterItemsFilter<Item> getItemsFilter() {
            return mItemsFilter;
        }

        /**
         * Identity is compared with the internal list, so any caller-supplied list is copied. A
         * null or empty list clears everything, and a full notify follows.
         */
        public void setOriginalItems(final List<Item> items) {
            if (mOriginalItems != items) {
                mOriginalItems.clear();
                mFilteredItems.clear();
                if (items != null && items.size() > 0) {
                    mOriginalItems.ensureCapacity(items.size());
                    mFilteredItems.ensureCapacity(items.size());
                    for (int i = 0; i < items.size(); i++) {
                        final Item item = items.get(i);
                        mOriginalItems.add(i, item);
                        if (mItemsFilter == null || mItemsFilter.itemMeetsFilterCondition(item)) {
                            mFilteredItems.add(i);
                        }
                    }
                }
                notifyDataSetChanged();
                onItemsUpdated();
            }
        }

        /**
         * Maps the filtered position to its original index; an out-of-range position does nothing.
         */
        public void setItemAtPosition(final Item item, final int position) {
            if (position >= 0 && position < mFilteredItems.size()) {
                setItemAtOriginalPosition(item, mFilteredItems.get(position));
            }
        }

        /**
         * Items are compared by identity, so passing the same instance after changing its fields
         * produces no notification. There are four cases: visible and still passing is a change;
         * visible and now failing is a removal; hidden and now passing is an insertion; hidden and
         * still failing changes only the stored item.
         */
        public void setItemAtOriginalPosition(final Item item, final int originalPosition) {
            if (originalPosition >= 0 && originalPosition < mOriginalItems.size()) {
                if (item != mOriginalItems.get(originalPosition)) {
                    final int position = originalPositionToPosition(originalPosition);
                    mOriginalItems.set(originalPosition, item);
                    if (mItemsFilter != null && !mItemsFilter.itemMeetsFilterCondition(mOriginalItems.get(originalPosition))) {
                        // Item no longer meets the filter condition. Remove it from the filter
                        if (position >= 0) {
                            mFilteredItems.remove(position);
                            notifyItemRemoved(position);
                        }
                    } else {
                        if (position >= 0) {
                            notifyItemChanged(position);
                        } else {
                            // With filtered [1, 3] and original 2 now passing, the search returns
                            // ~1, so index 2 is inserted at slot 1, giving [1, 2, 3] and
                            // notifyItemInserted(1).
                            mFilteredItems.add(~position, originalPosition);
                            notifyItemInserted(~position);
                        }
                    }
                    onItemsUpdated();
                }
            }
        }

        /**
         * Appends at the end, which skips the index shifting below.
         */
        public void addOriginalItem(final Item item) {
            addOriginalItem(item, mOriginalItems.size());
        }

        /**
         * Walks the filtered indices from the end and shifts each one at or above the insertion
         * point up by one, stopping at the first smaller one. For example, filtered [0, 2, 5] with
         * an insert at 2 gives [0, 3, 6] and slot 1; a passing item then gives [0, 2, 3, 6].
         */
        public void addOriginalItem(final Item item, final int originalPosition) {
            if (originalPosition >= 0 && originalPosition <= mOriginalItems.size()) {
                int position = mFilteredItems.size();
                mOriginalItems.add(originalPosition, item);
                // Checked after the add, so originalPosition < size - 1 means the item did not go
                // at the end and existing indices must move.
                if (originalPosition < mOriginalItems.size() - 1) {
                    // The position is in the middle. Rearrange the filtered items
                    for (int i = mFilteredItems.size() - 1; i >= 0; i--) {
                        final int originalPos = mFilteredItems.get(i);
                        if (originalPos >= originalPosition) {
                            mFilteredItems.set(i, originalPos + 1);
                            position = i;
                        } else {
                            break;
                        }
                    }
                }
                if (mItemsFilter == null || mItemsFilter.itemMeetsFilterCondition(mOriginalItems.get(originalPosition))) {
                    mFilteredItems.add(position, originalPosition);
                    notifyItemInserted(position);
                }
                onItemsUpdated();
            }
        }

        public void addOriginalItems(final List<Item> items) {
            addOriginalItems(items, mOriginalItems.size());
        }

        /**
         * Shifts the affected indices by the whole batch size, then inserts the passing new
         * indices one after another from the first shifted slot. fsi records the first filtered
         * slot used and fc the count, so a single notify covers the batch.
         */
        public void addOriginalItems(final List<Item> items, final int originalPosition) {
            if (items != null && items.size() > 0 && originalPosition >= 0 && originalPosition <= mOriginalItems.size()) {
                int position = mFilteredItems.size();
                int fsi = -1;
                int fc = 0;

                if (originalPosition < mOriginalItems.size()) {
                    // The position is in the middle. Rearrange the filtered items
                    for (int i = mFilteredItems.size() - 1; i >= 0; i--) {
                        final int originalPos = mFilteredItems.get(i);
                        if (originalPos >= originalPosition) {
                            mFilteredItems.set(i, items.size() + originalPos);
                            position = i;
                        } else {
                            break;
                        }
                    }
                }
                for (int i = 0; i < items.size(); i++) {
                    mOriginalItems.add(originalPosition + i, items.get(i));
                    if (mItemsFilter == null || mItemsFilter.itemMeetsFilterCondition(mOriginalItems.get(originalPosition + i))) {
                        mFilteredItems.add(position, originalPosition + i);
                        if (fsi == -1) {
                            fsi = position;
                        }
                        position++;
                    }
                }
                // For example, filtered [0, 3] with two passing items inserted at 1: 3 becomes 5,
                // the slot is 1, the list becomes [0, 1, 2, 5], and fc is 2, giving
                // notifyItemRangeInserted(1, 2). If none pass, no insert is notified.
                fc = (fsi != -1 ? position - fsi : 0);

                if (fc == 1) {
                    notifyItemInserted(fsi);
                } else if (fc > 1) {
                    notifyItemRangeInserted(fsi, fc);
                }
                onItemsUpdated();
            }
        }

        /**
         * Maps the filtered position to its original index before removing.
         */
        public void removeItem(final int position) {
            if (position >= 0 && position < mFilteredItems.size()) {
                removeOriginalItem(mFilteredItems.get(position));
            }
        }

        /**
         * Walks from the end, decrementing indices above the removed one. On reaching the removed
         * index it drops that slot and notifies its removal; a filtered-out item only shifts later
         * indices. For example, [0, 2, 4] minus original 2 gives [0, 3] and notifyItemRemoved(1).
         */
        public void removeOriginalItem(final int originalPosition) {
            if (originalPosition >= 0 && originalPosition < mOriginalItems.size()) {
                mOriginalItems.remove(originalPosition);
                // Rearrange filtered items
                for (int i = mFilteredItems.size() - 1; i >= 0; i--) {
                    final int id = mFilteredItems.get(i);
                    if (id > originalPosition) {
                        mFilteredItems.set(i, id - 1);
                    } else if (id == originalPosition) {
                        mFilteredItems.remove(i);
                        notifyItemRemoved(i);
                        break;
                    } else {
                        break;
                    }
                }
                onItemsUpdated();
            }
        }

        /**
         * Both positions are mapped to original indices, so a move across hidden items puts the
         * item at the target item's original index.
         */
        public void moveItem(final int fromPosition, final int toPosition) {
            if (fromPosition != toPosition && fromPosition >= 0 && fromPosition < mFilteredItems.size() && toPosition >= 0 && toPosition < mFilteredItems.size()) {
                moveOriginalItem(mFilteredItems.get(fromPosition), mFilteredItems.get(toPosition));
            }
        }

        /**
         * Works in two passes: a removal like removeOriginalItem records the item's old slot sp,
         * then an insert shifts indices at or above the target and records the first shifted slot
         * dp. For example, filtered [0, 1, 2, 3] moving 0 to 2 gives sp 0, dp 2, the list [0, 1,
         * 2, 3] and notifyItemMoved(0, 2).
         */
        public void moveOriginalItem(final int originalFromPosition, final int originalToPosition) {
            if (originalFromPosition != originalToPosition && originalFromPosition >= 0 && originalFromPosition < mOriginalItems.size() && originalToPosition >= 0 && originalToPosition < mOriginalItems.size()) {
                int sp = -1;
                int dp = -1;
                final Item item = mOriginalItems.remove(originalFromPosition);
                for (int i = mFilteredItems.size() - 1; i >= 0; i--) {
                    final int id = mFilteredItems.get(i);
                    if (id > originalFromPosition) {
                        mFilteredItems.set(i, id - 1);
                    } else if (id == originalFromPosition) {
                        mFilteredItems.remove(i);
                        sp = i;
                        break;
                    } else {
                        break;
                    }
                }

                mOriginalItems.add(originalToPosition, item);
                // Rearrange filtered items
                for (int i = mFilteredItems.size() - 1; i >= 0; i--) {
                    final int id = mFilteredItems.get(i);
                    if (id >= originalToPosition) {
                        mFilteredItems.set(i, id + 1);
                        dp = i;
                    } else {
                        break;
                    }
                }

                // A hidden item (sp < 0) moves with no adapter notification. When no index was
                // shifted, dp becomes the end of the list.
                if (sp >= 0) {
                    if (dp < 0) {
                        dp = mFilteredItems.size();
                    }
                    mFilteredItems.add(dp, originalToPosition);
                    notifyItemMoved(sp, dp);
                }

                // Unlike the other mutators, only onItemsOrderChanged runs here, so no
                // onItemsUpdated callback or decoration invalidation is posted.
                onItemsOrderChanged();
            }
        }

        /**
         * Listeners are told at once. The invalidation is removed before it is posted, so a burst
         * of updates in one looper pass yields a single invalidateItemDecorations.
         */
        protected void onItemsUpdated() {
            notifyListenersOnItemsUpdated();
            mHandler.removeCallbacks(mInvalidateItemDecorationsRunnable);
            mHandler.post(mInvalidateItemDecorationsRunnable);
        }

        /**
         * Subclasses can override it to react to reordering; by default it only notifies
         * listeners.
         */
        protected void onItemsOrderChanged() {
            notifyListenersOnItemsOrderChanged();
        }

        /**
         * Listeners that have been garbage-collected are skipped, not removed, from the set.
         */
        private void notifyListenersOnItemsUpdated() {
            for (final WeakReference<Listener> listenerRef : mListeners) {
                final Listener listener = listenerRef.get();
                if (listener != null) {
                    listener.onItemsUpdated();
                }
            }
        }

        private void notifyListenersOnItemsOrderChanged() {
            for (final WeakReference<Listener> listenerRef : mListeners) {
                final Listener listener = listenerRef.get();
                if (listener != null) {
                    listener.onItemsOrderChanged();
                }
            }
        }
    }
}
