package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.telvovia.commonlib.async.AbsAsyncTask;
import com.telvovia.commonlib.async.AsyncTaskHelper;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Uuid;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link android.support.v7.widget.RecyclerView} that contains a list of the items. The items list can be displayed using
 * {@link Adapter} adapter. This class supports progressive loading and can be customized for different views. It also supports
 * different "empty", "loading" and "error" views.
 */

public class ItemsRecyclerView<Item extends Parcelable, VH extends ExtendedRecyclerView.AdapterViewHolder> extends ExtendedRecyclerView {

    /**
     * Idle state (neither loading the items no displaying an error)
     */
    public static final int STATE_IDLE = Adapter.STATE_IDLE;
    /**
     * "Items loading" state
     */
    public static final int STATE_LOADING = Adapter.STATE_LOADING;
    /**
     * Loading error state
     */
    public static final int STATE_LOAD_ERROR = Adapter.STATE_LOAD_ERROR;


    /**
     * Initial state is "more items available"
     */
    public static final int STATE_FLAG_MORE_ITEMS_AVAILABLE = 0x1 << 29;
    /**
     * At least one item visible to the user
     */
    public static final int STATE_FLAG_HAS_ITEMS = 0x1 << 30;
    /**
     * At least one item loaded (could be filtered)
     */
    public static final int STATE_FLAG_HAS_ORIGINAL_ITEMS = 0x1 << 31;


    /**
     * The low 8 bits hold STATE_IDLE, STATE_LOADING or STATE_LOAD_ERROR; the STATE_FLAG_* bits sit
     * above them.
     */
    private static final int STATE_MASK = 0xFF;


    /**
     * STATE_FLAG_HAS_ORIGINAL_ITEMS is bit 31, so a compound state with it set is negative; code
     * must test flags with a mask, not compare with zero.
     */
    private int mCompoundState = STATE_FLAG_MORE_ITEMS_AVAILABLE | STATE_IDLE;
    /**
     * Held weakly, so the caller must keep its own reference or getItemsProvider() returns null.
     */
    private WeakReference<ItemsProvider<Item>> mItemsProviderRef = null;
    private Parcelable mLayoutManagerState = null;
    private boolean mIsLoadingFinished = false;
    private boolean mIsErrorOccurred = false;
    private View mEmptyView = null;
    private View mLoadingView = null;
    private View mErrorView = null;


    /**
     * A class that provides items in a asynchronous manner.
     *
     * @param <Item> Items type
     */
    public interface ItemsProvider<Item> {
        /**
         * Sets a weak reference to the {@link ItemsConsumer} object
         */
        void setItemsConsumer(ItemsConsumer<Item> itemsConsumer);

        /**
         * Submits requests for a new portion of the items
         *
         * @param offset Offset that shows how many your items the consumer has received already
         */
        void requestItems(int offset);

        /**
         * Cancels previous requests for a new portion of the items
         */
        void cancelItemsRequest();

        /**
         * @return true if request for a new portion of the items is being processed at the moment
         */
        boolean isItemsRequestInProgress();
    }


    /**
     * Used to notify consumer that he has received a new portion of the items
     *
     * @param <Item> Data item type
     */
    public interface ItemsConsumer<Item> {
        /**
         * Will be called when a new portion of the items is ready
         *
         * @param items                List of the new items
         * @param isMoreItemsAvailable If true, more items can be supplied in the future
         */
        void onNewItemsAvailable(List<Item> items, boolean isMoreItemsAvailable);
    }


    /**
     * A listener interface that can be used to get the items view events back.
     *
     * @param <Item> Items type
     */
    public interface Listener<Item> extends ExtendedRecyclerView.Listener {
        /**
         * This callback will be called when a list item has been clicked.
         *
         * @param item     Clicked item
         * @param position The position of the item within the adapter's data set
         */
        void onItemClick(Item item, int position);

        /**
         * This callback will be called when a list item has been long clicked.
         *
         * @param item     Long clicked item
         * @param position The position of the item within the adapter's data set
         */
        void onItemLongClick(Item item, int position);

        /**
         * This callback will be called when view state has been changed.
         *
         * @param state Current view state: {@link #STATE_IDLE}, {@link #STATE_LOADING}, {@link #STATE_LOAD_ERROR}
         * @param flags Compound flags that represent current state
         */
        void onStateChanged(int state, int flags);
    }


    /**
     * This is an empty implementation of the {@link Listener}
     *
     * @param <Item> Items type
     */
    public static class ListenerImpl<Item> implements Listener<Item> {
        /**
         * Empty bodies let subclasses override only the callbacks they need.
         */
        @Override
        public void onRecyclerViewItemClick(View v, int position) {
        }

        @Override
        public void onRecyclerViewItemLongClick(View v, int position) {
        }

        @Override
        public void onItemClick(Item item, int position) {
        }

        @Override
        public void onItemLongClick(Item item, int position) {
        }

        @Override
        public void onStateChanged(int state, int flags) {
        }
    }


    /**
     * Adapter that appends a "loading" or "loading error" item after the data items depending on its state
     *
     * @param <Item> Items type
     */
    public static abstract class Adapter<Item, VH extends ExtendedRecyclerView.AdapterViewHolder>
            extends ExtendedRecyclerView.Adapter<Item, VH> {

        /**
         * Constructor
         *
         * @param view Parent recycler view
         */
        public Adapter(ExtendedRecyclerView view) {
            super(view);
        }

        /**
         * Constructor
         *
         * @param view  Parent recycler view
         * @param items Initial items list
         */
        public Adapter(ExtendedRecyclerView view, List<Item> items) {
            super(view, items);
        }

        /**
         * Item view type reserved for data items
         */
        public static final int TYPE_DATA_ITEM = Uuid.genAbsIntUuid();

        /**
         * Item view type reserved for "loading" item
         */
        public static final int TYPE_LOADING_ITEM = Uuid.genAbsIntUuid();

        /**
         * Item view type reserved for "loading error" item
         */
        public static final int TYPE_LOAD_ERROR_ITEM = Uuid.genAbsIntUuid();

        /**
         * Idle state (neither loading the items no displaying an error)
         */
        public static final int STATE_IDLE = 0;

        /**
         * "Items loading" state
         */
        public static final int STATE_LOADING = 1;

        /**
         * Loading error state
         */
        public static final int STATE_LOAD_ERROR = 2;


        private int mState = STATE_IDLE;


        /**
         * Sets current state control items will be added to items list or not
         *
         * @param state New state
         */
        public void setState(int state) {
            if (mState != state) {
                mState = state;
                notifyDataSetChanged();
            }
        }

        /**
         * @return Current state
         */
        public int getState() {
            return mState;
        }

        @Override
        public int getItemCount() {
            int count = getDataItemCount();
            // The footer row is added only when data items exist, e.g. 5 items in STATE_LOADING
            // give 6, with position 5 the loading item; with no data the full-size loading or
            // error view is used instead.
            if (count > 0 && (mState == STATE_LOADING || mState == STATE_LOAD_ERROR)) {
                ++count;
            }
            return count;
        }

        /**
         * @return Underlying data items count
         */
        public int getDataItemCount() {
            return super.getItemCount();
        }

        @Override
        public int getItemViewType(int position) {
            int n = getDataItemCount();
            if (position == n) {
                if (mState == STATE_LOADING) {
                    return TYPE_LOADING_ITEM;
                } else if (mState == STATE_LOAD_ERROR) {
                    return TYPE_LOAD_ERROR_ITEM;
                }
            }
            return TYPE_DATA_ITEM;
        }

        /**
         * The error footer stays enabled so it can be clicked to retry loading.
         */
        public boolean isEnabled(int position) {
            return getItemViewType(position) != TYPE_LOADING_ITEM;
        }
    }


    /**
     * Constructor
     */
    public ItemsRecyclerView(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor
     */
    public ItemsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Constructor
     */
    public ItemsRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    /**
     * Initialize control
     */
    private void init() {
        // Recomputes the initial compound state; with no provider or adapter yet, it drops the
        // initial STATE_FLAG_MORE_ITEMS_AVAILABLE flag.
        updateState();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addOnScrollListener(mOnScrollListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeOnScrollListener(mOnScrollListener);
        // A pending load request must not run while the view is detached.
        removeCallbacks(mRequestMoreItemsRunnable);
    }


    /**
     * Sets {@link ItemsProvider} that can be used to load new portions of items
     *
     * @param itemsProvider {@link ItemsProvider}
     */
    public void setItemsProvider(ItemsProvider<Item> itemsProvider) {
        final ItemsProvider<Item> oldItemsProvider = getItemsProvider();
        if (oldItemsProvider != itemsProvider) {
            // Stopping first cancels a request of the old provider, and clearing its consumer
            // keeps late results from arriving here.
            stopItemsLoading();
            if (oldItemsProvider != null) {
                oldItemsProvider.setItemsConsumer(null);
            }
            mItemsProviderRef = itemsProvider != null ? new WeakReference<>(itemsProvider) : null;
            if (itemsProvider != null) {
                itemsProvider.setItemsConsumer(mItemsConsumer);
            }
            updateState();
        }
    }

    /**
     * @return Items provider
     */
    public ItemsProvider<Item> getItemsProvider() {
        return mItemsProviderRef != null ? mItemsProviderRef.get() : null;
    }


    /**
     * Stops items loading
     */
    public void stopItemsLoading() {
        ItemsProvider<Item> itemsProvider = getItemsProvider();
        removeCallbacks(mRequestMoreItemsRunnable);
        if (itemsProvider != null) {
            itemsProvider.cancelItemsRequest();
        }
        updateState();
    }


    /**
     * Stops items loading and replaces the items with the given list
     */
    public void setItems(List<Item> items) {
        stopItemsLoading();

        final Adapter<Item, VH> adapter = getAdapter();
        if (adapter != null) {
            adapter.setOriginalItems(items);
            // Items set directly count as complete, so scrolling requests no more.
            mIsLoadingFinished = true;
            mIsErrorOccurred = false;
            updateState();
        }
    }


    /**
     * Returns current state: {@link #STATE_IDLE}, {@link #STATE_LOADING} or {@link #STATE_LOAD_ERROR}
     */
    public int getState() {
        return mCompoundState & STATE_MASK;
    }

    /**
     * Returns compound state flags
     */
    public int getStateFlags() {
        return mCompoundState & ~STATE_MASK;
    }


    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // Only Adapter subclasses or null are accepted; otherwise the current adapter is kept.
        if (Assert.ASSERT(adapter instanceof Adapter || adapter == null)) {
            super.setAdapter(adapter);
        }
    }

    @Override
    protected void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        super.onAdapterChanged(oldAdapter, newAdapter);
        // The adapter listener moves with the adapter so item updates recompute the state flags.
        if (oldAdapter instanceof ExtendedRecyclerView.Adapter) {
            ((ExtendedRecyclerView.Adapter) oldAdapter).removeListener(mAdapterListener);
        }
        if (newAdapter instanceof ExtendedRecyclerView.Adapter) {
            ((ExtendedRecyclerView.Adapter) newAdapter).addListener(mAdapterListener);
        }
        updateState();
    }

    @Override
    public Adapter<Item, VH> getAdapter() {
        @SuppressWarnings("unchecked")
        Adapter<Item, VH> typedAdapter =
                (Adapter<Item, VH>) (Assert.ASSERT(super.getAdapter() instanceof Adapter ||
                        super.getAdapter() == null) ? super.getAdapter() : null);
        return typedAdapter;
    }


    public void setEmptyView(View view) {
        if (mEmptyView != view) {
            mEmptyView = view;
            applyState();
        }
    }

    public View getEmptyView() {
        return mEmptyView;
    }

    public boolean setEmptyViewVisibility(int visibility) {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(visibility);
            return true;
        } else {
            return false;
        }
    }


    public void setLoadingView(View view) {
        if (mLoadingView != view) {
            mLoadingView = view;
            applyState();
        }
    }

    public View getLoadingView() {
        return mLoadingView;
    }

    public boolean setLoadingViewVisibility(int visibility) {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(visibility);
            return true;
        } else {
            return false;
        }
    }


    public void setErrorView(View view) {
        if (mErrorView != view) {
            mErrorView = view;
            applyState();
        }
    }

    public View getErrorView() {
        return mErrorView;
    }

    public boolean setErrorViewVisibility(int visibility) {
        if (mErrorView != null) {
            mErrorView.setVisibility(visibility);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Updates control state
     */
    public void updateState() {

        int state = STATE_IDLE;
        int flags = 0;

        final ItemsProvider<Item> itemsProvider = getItemsProvider();
        final Adapter<Item, VH> adapter = getAdapter();

        // Without both a provider and an adapter the state is idle with no flags, so
        // STATE_FLAG_MORE_ITEMS_AVAILABLE is cleared too.
        if (itemsProvider != null && adapter != null) {
            // A request in progress takes precedence over an earlier error.
            if (itemsProvider.isItemsRequestInProgress()) {
                state = STATE_LOADING;
            } else {
                state = mIsErrorOccurred ? STATE_LOAD_ERROR : STATE_IDLE;
            }
            if (adapter.getOriginalItemCount() > 0) {
                flags |= STATE_FLAG_HAS_ORIGINAL_ITEMS;
            }
            if (adapter.getDataItemCount() > 0) {
                flags |= STATE_FLAG_HAS_ITEMS;
            }
            if (!mIsLoadingFinished) {
                flags |= STATE_FLAG_MORE_ITEMS_AVAILABLE;
            }
        }

        setCompoundState(flags | state);
    }

    private void setCompoundState(int state) {
        if (mCompoundState != state) {

            mCompoundState = state;
            // Views are updated before listeners are told, so listeners see visibility already
            // matching the new state.
            onCompoundStateChanged();

            for (WeakReference<ExtendedRecyclerView.Listener> listenerRef : getListeners()) {
                final ExtendedRecyclerView.Listener abstractListener = listenerRef.get();
                // Cleared weak references give null, which fails instanceof and is skipped.
                if (abstractListener instanceof ItemsRecyclerView.Listener) {
                    Listener<Item> listener = (ItemsRecyclerView.Listener<Item>) abstractListener;
                    listener.onStateChanged(getState(), getStateFlags());
                }
            }
        }
    }


    /**
     * The method is called every time when all internal features are updated
     */
    protected void onCompoundStateChanged() {
        applyState();
    }


    /**
     * Will be called when a new portion of the items is ready.
     * If the items is null, then items loading can be considered failed
     * if the {@code isMoreItemsAvailable} argument is true.
     * The method will be called directly from the UI thread!
     *
     * @param items                List of the new items
     * @param isMoreItemsAvailable If true, more items can be supplied in the future
     */
    protected void onNewItemsAvailable(List<Item> items, boolean isMoreItemsAvailable) {
        final Adapter<Item, VH> adapter = getAdapter();
        if (adapter != null) {
            if (items != null) {
                // New items have been received
                mIsLoadingFinished = !isMoreItemsAvailable;
                mIsErrorOccurred = false;
                adapter.addOriginalItems(items);
            } else {
                // No items: a loading error if more items were expected
                mIsLoadingFinished = !isMoreItemsAvailable;
                mIsErrorOccurred = isMoreItemsAvailable;
            }
        } else {
            // There are no adapter here, so there is no point trying to load any items.
            mIsLoadingFinished = true;
            mIsErrorOccurred = false;
        }

        updateState();
        // The saved layout state is applied once, on the first batch after reloadItems(true).
        restoreLayoutManagerState();
    }


    /**
     * Changes views visibility according to the current state etc
     */
    protected void applyState() {
        final Adapter<Item, VH> adapter = getAdapter();
        if (adapter != null) {

            // HAS_ORIGINAL_ITEMS counts loaded items before filtering, HAS_ITEMS counts visible
            // ones; the empty view follows visible items, the loading and error views follow
            // loaded ones.
            final boolean hasOriginalItems = (getStateFlags() & STATE_FLAG_HAS_ORIGINAL_ITEMS) != 0;
            final boolean hasItems = (getStateFlags() & STATE_FLAG_HAS_ITEMS) != 0;

            switch (getState()) {
                case STATE_IDLE:
                    adapter.setState(Adapter.STATE_IDLE);
                    // A filter that hides every loaded item still shows the empty view here.
                    setEmptyViewVisibility(hasItems ? GONE : VISIBLE);
                    setLoadingViewVisibility(GONE);
                    setErrorViewVisibility(GONE);
                    break;

                case STATE_LOADING:
                    adapter.setState(Adapter.STATE_LOADING);
                    setEmptyViewVisibility(GONE);
                    // Once items have loaded, progress shows only as the footer row.
                    setLoadingViewVisibility(hasOriginalItems ? GONE : VISIBLE);
                    setErrorViewVisibility(GONE);
                    break;

                case STATE_LOAD_ERROR:
                    adapter.setState(Adapter.STATE_LOAD_ERROR);
                    setLoadingViewVisibility(GONE);
                    // With no error view set, the empty view stands in for it; when items exist,
                    // the error shows as the list footer instead.
                    if (setErrorViewVisibility(hasOriginalItems ? GONE : VISIBLE)) {
                        setEmptyViewVisibility(GONE);
                    } else {
                        setEmptyViewVisibility(hasOriginalItems ? GONE : VISIBLE);
                    }
                    break;

                default:
                    Assert.ASSERT();
                    break;

            }
        } else {
            // Without an adapter no overlay view is shown at all.
            setEmptyViewVisibility(GONE);
            setLoadingViewVisibility(GONE);
            setErrorViewVisibility(GONE);
        }
    }


    private void saveLayoutManagerState() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager != null) {
            mLayoutManagerState = layoutManager.onSaveInstanceState();
        }
    }

    private void restoreLayoutManagerState() {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager != null && mLayoutManagerState != null) {
            layoutManager.onRestoreInstanceState(mLayoutManagerState);
        }
        // Cleared even when nothing was restored, so a later batch never reapplies an old scroll
        // position.
        mLayoutManagerState = null;
    }


    /**
     * Reload all the items
     */
    public void reloadItems() {
        reloadItems(false);
    }

    /**
     * Reload all the items
     *
     * @param saveLayoutManagerState If true, an attempt to restore layout manager state will be made when new items will arrive
     */
    public void reloadItems(boolean saveLayoutManagerState) {
        if (saveLayoutManagerState) {
            saveLayoutManagerState();
        } else {
            // Dropping any earlier saved state keeps a previous reloadItems(true) from restoring
            // on this reload.
            mLayoutManagerState = null;
        }
        loadItems(true);
    }


    private final ItemsConsumer<Item> mItemsConsumer = new ItemsConsumer<Item>() {
        @Override
        public void onNewItemsAvailable(List<Item> items, boolean isMoreItemsAvailable) {
            ItemsRecyclerView.this.onNewItemsAvailable(items, isMoreItemsAvailable);
        }
    };

    private void loadMoreItems() {
        loadItems(false);
    }

    private void loadItems(boolean fromScratch) {
        final ItemsProvider<Item> itemsProvider = getItemsProvider();
        if ((fromScratch || !mIsLoadingFinished) && itemsProvider != null) {

            final Adapter<Item, VH> adapter = getAdapter();
            // The offset counts unfiltered items, e.g. 20 loaded with 5 shown by a filter gives
            // offset 20; a reload from scratch always starts at 0.
            final int offset = adapter != null && !fromScratch ? adapter.getOriginalItemCount() : 0;

            // Cancelling first keeps a stale earlier request from appending its results after this
            // one.
            removeCallbacks(mRequestMoreItemsRunnable);
            itemsProvider.cancelItemsRequest();

            // Nothing is kept when starting at offset 0, whether from a reload or because nothing
            // has loaded yet.
            if (adapter != null && offset == 0) {
                adapter.setOriginalItems(null);
            }

            // Reset before requestItems because an InstantItemsProvider delivers synchronously
            // inside that call, and onNewItemsAvailable must be able to overwrite these flags.
            mIsLoadingFinished = false;
            mIsErrorOccurred = false;
            itemsProvider.requestItems(offset);

            // Runs after the request, so a synchronous delivery is already reflected; for an async
            // provider this picks up STATE_LOADING.
            updateState();
        }
    }


    private final ExtendedRecyclerView.Adapter.Listener mAdapterListener = new ExtendedRecyclerView.Adapter.Listener() {
        @Override
        public void onItemsUpdated() {
            updateState();
        }

        @Override
        public void onItemsOrderChanged() {
        }
    };


    private final OnScrollListener mOnScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            final LayoutManager layoutManager = getLayoutManager();
            final Adapter<Item, VH> adapter = getAdapter();
            if (layoutManager instanceof LinearLayoutManager && getState() == STATE_IDLE) {
                final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                // Posting defers the load until after the scroll callback returns, and removing
                // first keeps at most one pending request.
                if (linearLayoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    removeCallbacks(mRequestMoreItemsRunnable);
                    post(mRequestMoreItemsRunnable);
                }
            }
        }
    };


    private final Runnable mRequestMoreItemsRunnable = new Runnable() {
        @Override
        public void run() {
            loadMoreItems();
        }
    };


    @Override
    protected void onItemClick(View v, int position) {
        super.onItemClick(v, position);
        handleItemClick(position, false);
    }

    @Override
    protected void onItemLongClick(View v, int position) {
        super.onItemLongClick(v, position);
        handleItemClick(position, true);
    }


    private void handleItemClick(int position, boolean longClick) {
        final Adapter<Item, VH> adapter = getAdapter();
        if (adapter != null) {
            final int type = adapter.getItemViewType(position);
            final Item item = adapter.getItem(position);

            // Footer rows and null items are not passed to listeners; only the error footer acts,
            // by retrying from the current offset.
            if (type == Adapter.TYPE_LOADING_ITEM
                    || type == Adapter.TYPE_LOAD_ERROR_ITEM
                    || item == null) {
                // Clicking the "loading error" item retries loading
                if (type == Adapter.TYPE_LOAD_ERROR_ITEM) {
                    loadMoreItems();
                }
                return;
            }

            for (WeakReference<ExtendedRecyclerView.Listener> listenerRef : getListeners()) {
                final ExtendedRecyclerView.Listener abstractListener = listenerRef.get();
                if (abstractListener instanceof Listener) {
                    Listener<Item> listener = (ItemsRecyclerView.Listener<Item>) abstractListener;
                    if (longClick) {
                        listener.onItemLongClick(item, position);
                    } else {
                        listener.onItemClick(item, position);
                    }
                }
            }
        }
    }


    @Override
    public Parcelable onSaveInstanceState() {
        //begin boilerplate code that allows parent classes to save state of the view
        Adapter<Item, VH> adapter = getAdapter();
        SavedState<Item> savedState = new SavedState<>(super.onSaveInstanceState());
        if (adapter != null) {
            // Original, unfiltered items and the filter are saved so filtering can be reapplied on
            // restore.
            savedState.mRawItems.clear();
            for (int i = 0; i < adapter.getOriginalItemCount(); ++i) {
                savedState.mRawItems.add(adapter.getOriginalItem(i));
            }
            savedState.mItemsFilter = adapter.getItemsFilter();
        }
        savedState.mIsLoadingFinished = mIsLoadingFinished;
        savedState.mIsErrorOccurred = mIsErrorOccurred;
        //end
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Begin boilerplate code so parent classes can restore state
        if (!(state instanceof SavedState<?>)) {
            super.onRestoreInstanceState(state);
            return;
        }
        Adapter<Item, VH> adapter = getAdapter();
        @SuppressWarnings("unchecked")
        SavedState<Item> savedState = (SavedState<Item>) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // The adapter must be set before restoring, or the saved items are dropped while the
        // loading flags are still restored.
        if (adapter != null) {
            adapter.setOriginalItems(savedState.mRawItems);
            adapter.setItemsFilter(savedState.mItemsFilter);
        }
        //end
        mIsLoadingFinished = savedState.mIsLoadingFinished;
        mIsErrorOccurred = savedState.mIsErrorOccurred;
        // No request state is saved; after restore isItemsRequestInProgress() decides whether the
        // view shows loading.
        updateState();
    }


    /**
     * Saved state
     *
     * @param <Item> Item type
     */
    protected static class SavedState<Item extends Parcelable> extends AbsViewSavedState {
        /**
         * A list of original items
         */
        private final List<Item> mRawItems = new ArrayList<>();

        /**
         * An items filter
         */
        private AdapterItemsFilter<Item> mItemsFilter = null;

        /**
         * If true, the loading finished
         */
        private boolean mIsLoadingFinished = false;

        /**
         * If true, the error occurred
         */
        private boolean mIsErrorOccurred = false;


        /**
         * Reads must follow the write order in writeToParcel: item count, items, filter, then the
         * two flag bytes.
         */
        protected SavedState(Parcel in, ClassLoader classLoader) {
            super(in, classLoader);

            mRawItems.clear();
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                mRawItems.add((Item) in.readParcelable(classLoader));
            }

            mItemsFilter = (AdapterItemsFilter<Item>) in.readParcelable(classLoader);
            mIsLoadingFinished = in.readByte() != 0;
            mIsErrorOccurred = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(mRawItems.size());
            for (int i = 0; i < mRawItems.size(); i++) {
                out.writeParcelable(mRawItems.get(i), flags);
            }

            // The filter is written with flags 0, while items use the caller's flags.
            out.writeParcelable(mItemsFilter, 0);
            out.writeByte((byte) (mIsLoadingFinished ? 1 : 0));
            out.writeByte((byte) (mIsErrorOccurred ? 1 : 0));
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Parcelable.ClassLoaderCreator<SavedState> CREATOR =
                new Parcelable.ClassLoaderCreator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        // Without a loader, readParcelable falls back to the default class loader.
                        return createFromParcel(in, null);
                    }

                    public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                        return new SavedState(in, loader);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }


    /**
     * A class that can be used to request items in a synchronous manner.
     *
     * @param <Item> Data item type
     */
    public static abstract class InstantItemsProvider<Item> implements ItemsProvider<Item> {

        /**
         * The consumer is held weakly so the provider does not keep the view alive.
         */
        private WeakReference<ItemsConsumer<Item>> mItemsConsumerRef = null;


        @Override
        public void setItemsConsumer(ItemsConsumer<Item> itemsConsumer) {
            mItemsConsumerRef = itemsConsumer != null ? new WeakReference<>(itemsConsumer) : null;
        }

        @Override
        public void requestItems(int offset) {
            ItemsConsumer<Item> consumer = mItemsConsumerRef != null ? mItemsConsumerRef.get() : null;

            // Cancelling does nothing here; it runs before delivery to keep the ItemsProvider call
            // order.
            cancelItemsRequest();

            if (consumer != null) {
                sendItemsToConsumer(offset, consumer);
            }
        }

        @Override
        public void cancelItemsRequest() {
        }

        @Override
        public boolean isItemsRequestInProgress() {
            // Delivery is synchronous, so this provider never puts the view in STATE_LOADING.
            return false;
        }


        /**
         * Sends items to consumer
         *
         * @param offset   Number of items that consumer has right now
         * @param consumer Items consumer. Can't be null.
         */
        protected abstract void sendItemsToConsumer(int offset, ItemsConsumer<Item> consumer);
    }


    /**
     * A class that can be used to request items in a asynchronous manner.
     *
     * @param <Item>            Data item type
     * @param <AsyncTaskResult> Result type provided by the {@link #createAsyncTask(int)}
     */
    public static abstract class AsyncTaskItemsProvider<Item, AsyncTaskProgress, AsyncTaskResult> implements ItemsProvider<Item> {

        /**
         * Holds the id of the last executed or attached task; isItemsRequestInProgress is true
         * only while AsyncTaskHelper still finds it.
         */
        private long mAsyncTaskId = 0;
        private WeakReference<ItemsConsumer<Item>> mItemsConsumerRef = null;


        /**
         * Creates new task that will be responsible for request items in asynchronous mode.
         * The returned task is executed by the provider; if null is returned, the consumer gets a loading error.
         *
         * @param offset Number of items that consumer has right now
         * @return Created task
         */
        public abstract AbsAsyncTask<AsyncTaskProgress, AsyncTaskResult> createAsyncTask(int offset);

        /**
         * @return {@link AbsAsyncTask.Listener} that will be used to process result and error
         */
        public abstract AbsAsyncTask.Listener<AsyncTaskProgress, AsyncTaskResult> getAsyncTaskListener();


        @Override
        public void setItemsConsumer(ItemsConsumer<Item> itemsConsumer) {
            mItemsConsumerRef = itemsConsumer != null ? new WeakReference<>(itemsConsumer) : null;
        }

        @Override
        public void requestItems(int offset) {
            cancelItemsRequest();

            AbsAsyncTask<AsyncTaskProgress, AsyncTaskResult> asyncTask = createAsyncTask(offset);
            if (asyncTask != null) {
                mAsyncTaskId = asyncTask.execute().getId();
            } else {
                ItemsConsumer<Item> consumer = mItemsConsumerRef != null ? mItemsConsumerRef.get() : null;
                if (consumer != null) {
                    // A null task is reported as a load error, so the view shows its error view or
                    // error footer.
                    consumer.onNewItemsAvailable(null, true);
                }
            }
        }

        @Override
        public void cancelItemsRequest() {
            AsyncTaskHelper.cancel(mAsyncTaskId);
        }

        @Override
        public boolean isItemsRequestInProgress() {
            return AsyncTaskHelper.findTask(mAsyncTaskId) != null;
        }


        /**
         * @return Processed async task id
         */
        public long getAsyncTaskId() {
            return mAsyncTaskId;
        }

        /**
         * @return Items consumer
         */
        public ItemsConsumer<Item> getItemsConsumer() {
            return mItemsConsumerRef != null ? mItemsConsumerRef.get() : null;
        }


        /**
         * Attaches the async task with the given ID to this provider's listener
         *
         * @param asyncTaskId Async task ID
         */
        public void attachAsyncTask(long asyncTaskId) {
            // Rebinds this provider to a task started earlier, such as one whose id was kept from
            // getAsyncTaskId().
            mAsyncTaskId = asyncTaskId;
            AsyncTaskHelper.attach(mAsyncTaskId, getAsyncTaskListener());
        }

        /**
         * Detaches the async task from this provider's listener
         */
        public void detachAsyncTask() {
            AsyncTaskHelper.detach(mAsyncTaskId, getAsyncTaskListener());
        }

    }

}
