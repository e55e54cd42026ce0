/*
 * A ListView that loads its items page by page from a provider as the user scrolls near the end.
 * It keeps a compound state: idle, loading or error, plus flags for "no items" and "more items
 * available". That state is mirrored into the adapter so it can show one extra footer row, and it
 * is reported to a listener. A scroll near the bottom posts mRequestMoreItemsRunnable, which calls
 * loadItems, which calls provider.requestItems(from); the provider answers through onItemsLoaded,
 * which appends items and calls updateState, then setCompoundState, then onCompoundStateChanged.
 * The provider and the listener are held only by weak references, so the caller must keep them
 * alive, and the provider gets this view's listener only while the view is attached.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telvovia.commonlib.adapter.AbsItemsAdapter;
import com.telvovia.commonlib.async.AbsAsyncTask;
import com.telvovia.commonlib.async.AsyncTaskHelper;
import com.telvovia.commonlib.utils.Assert;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ItemsListView<Item extends Parcelable> extends ListView {
    /**
     * The low byte holds the state and the high bits hold flags; for example STATE_LOADING |
     * STATE_FLAG_NO_ITEMS is 0x80000001, so getState returns 1 and getStateFlags returns
     * 0x80000000.
     */
    static final private int                                    STATE_MASK                          = 0x000000ff;
    static final public  int                                    STATE_FLAG_NO_ITEMS                 = 0x80000000;
    static final public  int                                    STATE_FLAG_MORE_ITEMS_AVAILABLE     = 0x40000000;
    static final public  int                                    STATE_IDLE                          = 0x00000000;
    static final public  int                                    STATE_LOADING                       = 0x00000001;
    static final public  int                                    STATE_LOAD_ERROR                    = 0x00000002;

    /**
     * Adds one footer row after the real items while loading or after an error, so getCount can
     * exceed getItemsCount by one; code that needs only real items must use getItemsCount.
     */
    static public abstract class Adapter<Item> extends AbsItemsAdapter<Item> {
        static final public int STATE_IDLE       = ItemsListView.STATE_IDLE;
        static final public int STATE_LOADING    = ItemsListView.STATE_LOADING;
        static final public int STATE_LOAD_ERROR = ItemsListView.STATE_LOAD_ERROR;

        private int mState = STATE_IDLE;

        public Adapter(Context context) {
            super(context);
        }

        public void setState(int state) {
            // Repeated calls with the same state skip notifyDataSetChanged, so the list is not
            // redrawn for nothing.
            if (mState != state) {
                mState = state;
                notifyDataSetChanged();
            }
        }

        public int getState() {
            return mState;
        }

        public int getItemsCount() {
            return super.getCount();
        }

        @Override
        public int getCount() {
            int count = super.getCount();
            // With 10 items in STATE_LOAD_ERROR the count is 11 and position 10 is the footer;
            // with 0 items no footer is added in any state.
            if ((count > 0) && ((mState == STATE_LOADING) || (mState == STATE_LOAD_ERROR))) {
                ++count;
            }
            return count;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            boolean result = false;
            if (super.isEnabled(position)) {
                final int count = super.getCount();
                // Item rows are enabled, and the footer only in the error state, so tapping it can
                // retry while the loading footer ignores taps.
                if (((position >= 0) && (position < count)) || ((position == count) && (mState == STATE_LOAD_ERROR))) {
                    result = true;
                }
            }
            return result;
        }
    }

    static public interface ItemsProviderListener<Item> {
        public void onItemsLoaded(List<Item> items, boolean error);
    }

    /**
     * requestItems(from) returns whether a request started, and results come back later through
     * the listener's onItemsLoaded, where a null list signals no data or, with error set, a
     * failure.
     */
    static public interface ItemsProvider<Item> {
        public void setListener(ItemsProviderListener<Item> listener);
        public boolean requestItems(int from);
        public void cancelItemsRequest();
        public boolean isRequestInProgress();
    }

    /**
     * Tracks a single task by its id through AsyncTaskHelper; subclasses create the task and
     * supply the listener that receives its progress and result.
     */
    static public abstract class AsyncTaskItemsProvider<Item, AsyncTaskProgress, AsyncTaskResult> implements ItemsProvider<Item> {
        private long                                mAsyncTaskId = 0;
        private WeakReference<ItemsProviderListener<Item>> mListenerRef = null;

        public AsyncTaskItemsProvider() {
        }

        @Override
        public void setListener(ItemsProviderListener<Item> listener) {
            mListenerRef = (listener != null) ? new WeakReference<>(listener) : null;
        }

        @Override
        public boolean requestItems(int from) {
            boolean requested = false;
            // Cancels any earlier task first, because mAsyncTaskId can hold only one id and is
            // overwritten below.
            cancelItemsRequest();
            final AbsAsyncTask<AsyncTaskProgress, AsyncTaskResult> task = createAsyncTask(from);
            if (task != null) {
                mAsyncTaskId = task.execute().getId();
                requested = true;
            }
            return requested;
        }

        @Override
        public void cancelItemsRequest() {
            AsyncTaskHelper.cancel(mAsyncTaskId);
        }

        @Override
        public boolean isRequestInProgress() {
            return (AsyncTaskHelper.findTask(mAsyncTaskId) != null);
        }

        public long getAsyncTaskId() {
            return mAsyncTaskId;
        }

        public ItemsProviderListener<Item> getListener() {
            final ItemsProviderListener<Item> listener = (mListenerRef != null) ? mListenerRef.get() : null;
            return listener;
        }

        /**
         * Binds this provider to an existing task by id, so a task it did not start here can be
         * tracked and cancelled; detachAsyncTask unbinds the same listener.
         */
        public void attachAsyncTask(long asyncTaskId) {
            mAsyncTaskId = asyncTaskId;
            AsyncTaskHelper.attach(mAsyncTaskId, getAsyncTaskListener());
        }

        public void detachAsyncTask() {
            AsyncTaskHelper.detach(mAsyncTaskId, getAsyncTaskListener());
        }

        public abstract AbsAsyncTask<AsyncTaskProgress, AsyncTaskResult> createAsyncTask(int from);
        public abstract AbsAsyncTask.Listener<AsyncTaskProgress, AsyncTaskResult> getAsyncTaskListener();
    }

    public interface Listener<Item> {
        public void onStateChanged(int state, int flags);
        public void onItemClick(Item item);
        public void onItemLongClick(Item item);
    }

    /**
     * Parcel layout is the super state, the item count, each item, then one byte for each flag;
     * the parcel constructor reads the same fields in the same order.
     */
    static protected class SavedState<Item extends Parcelable> extends AbsViewSavedState {
        final private List<Item> mItems = new ArrayList<>();
        private boolean mIsLoadingFinished = false;
        private boolean mIsErrorOccurred = false;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        protected SavedState(Parcel parcel, ClassLoader classLoader) {
            super(parcel, classLoader);
            mItems.clear();
            int count = parcel.readInt();
            for (int i = 0; i < count; ++i) {
                mItems.add((Item)parcel.readParcelable(classLoader));
            }
            mIsLoadingFinished = (parcel.readByte() != 0);
            mIsErrorOccurred = (parcel.readByte() != 0);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(mItems.size());
            for (int i = 0; i < mItems.size(); ++i) {
                out.writeParcelable(mItems.get(i), flags);
            }
            out.writeByte(mIsLoadingFinished ? (byte)1 : 0);
            out.writeByte(mIsErrorOccurred ? (byte)1 : 0);
        }

        static final public Parcelable.ClassLoaderCreator<SavedState> CREATOR = new Parcelable.ClassLoaderCreator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                // With no class loader given, the loader of the CREATOR's own class is used to
                // read the items.
                return createFromParcel(parcel, CREATOR.getClass().getClassLoader());
            }

            @Override
            public SavedState createFromParcel(Parcel parcel, ClassLoader classLoader) {
                return new SavedState(parcel, classLoader);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }

    private boolean                         mIsAttached = false;
    /**
     * Starts idle with both flags set, which differs from what updateState computes with no
     * provider, where only STATE_FLAG_NO_ITEMS is set; the first updateState therefore reports a
     * change.
     */
    private int                             mCompoundState = STATE_IDLE | STATE_FLAG_NO_ITEMS | STATE_FLAG_MORE_ITEMS_AVAILABLE;
    private WeakReference<ItemsProvider<Item>> mItemsProviderRef = null;
    private WeakReference<Listener<Item>>       mListenerRef = null;
    private boolean                         mIsLoadingFinished = false;
    private boolean                         mIsErrorOccurred = false;

    private final ItemsProviderListener<Item> mItemsProviderListener = new ItemsProviderListener<Item>() {
        @Override
        public void onItemsLoaded(List<Item> items, boolean error) {
            // If the provider or adapter is gone, loading is marked finished without error, so
            // scrolling stops asking for more.
            final ItemsProvider<Item> provider = (mItemsProviderRef != null) ? mItemsProviderRef.get() : null;
            final Adapter<Item> adapter = getAdapter();
            if ((provider == null) || (adapter == null)) {
                mIsLoadingFinished = true;
                mIsErrorOccurred = false;
            } else {
                // Delivered items append to the adapter. Loading stays unfinished while a page
                // brings items. A null list ends loading unless it reports an error, which shows the
                // retry footer.
                if (items != null) {
                    // A page of 20 items leaves loading unfinished, so the next scroll to the end
                    // requests from 20; an empty page marks it finished.
                    mIsLoadingFinished = items.isEmpty();
                    mIsErrorOccurred = false;
                    adapter.addItems(items);
                } else {
                    mIsLoadingFinished = error ? false : true;
                    mIsErrorOccurred = error;
                }
            }
            updateState();
        }
    };

    private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Only the idle state triggers paging, so no second request starts while one runs, and
            // after an error only a footer tap retries. With firstVisibleItem 15, visibleItemCount
            // 5 and totalItemCount 20 the end is reached; with an empty list 0 + 0 >= 0 also
            // triggers.
            if (getState() == STATE_IDLE) {
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                    // Posting defers the load out of the scroll callback, and removing first keeps
                    // at most one queued request.
                    removeCallbacks(mRequestMoreItemsRunnable);
                    post(mRequestMoreItemsRunnable);
                }
            }
        }
    };

    private final Runnable mRequestMoreItemsRunnable = new Runnable() {
        @Override
        public void run() {
            loadItems(false);
        }
    };

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            handleItemClick(position, false);
        }
    };

    private final AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            handleItemClick(position, true);
            return true;
        }
    };

    public ItemsListView(Context context) {
        super(context);
        init();
    }

    public ItemsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ItemsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnItemClickListener(mOnItemClickListener);
        setOnItemLongClickListener(mOnItemLongClickListener);
        setOnScrollListener(mOnScrollListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Setting the flag before updateItemsProviderListener makes the provider get this view's
        // listener; on detach the same call clears it, so results that arrive while detached are
        // not delivered here.
        mIsAttached = true;
        updateItemsProviderListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mIsAttached = false;
        updateItemsProviderListener();
        // Drops a queued page request so nothing loads after the view leaves the window.
        removeCallbacks(mRequestMoreItemsRunnable);
    }

    public void setItemsProvider(ItemsProvider<Item> provider) {
        // The current provider's request is cancelled before the reference is replaced, so its
        // late results do not reach this view.
        stopItemsLoading();
        mItemsProviderRef = (provider != null) ? new WeakReference<>(provider) : null;
        updateItemsProviderListener();
        updateState();
    }

    public ItemsProvider<Item> getItemsProvider() {
        final ItemsProvider<Item> provider = (mItemsProviderRef != null) ? mItemsProviderRef.get() : null;
        return provider;
    }

    private void updateItemsProviderListener() {
        final ItemsProvider<Item> provider = (mItemsProviderRef != null) ? mItemsProviderRef.get() : null;
        if (provider != null) {
            provider.setListener(mIsAttached ? mItemsProviderListener : null);
        }
    }

    public void setListener(Listener<Item> listener) {
        mListenerRef = (listener != null) ? new WeakReference<>(listener) : null;
    }

    public Listener<Item> getListener() {
        final Listener<Item> listener = (mListenerRef != null) ? mListenerRef.get() : null;
        return listener;
    }

    public void reloadItems() {
        loadItems(true);
    }

    public void stopItemsLoading() {
        removeCallbacks(mRequestMoreItemsRunnable);
        final ItemsProvider<Item> provider = (mItemsProviderRef != null) ? mItemsProviderRef.get() : null;
        if (provider != null) {
            provider.cancelItemsRequest();
        }
        updateState();
    }

    public void setItems(List<Item> items) {
        // Items set directly count as fully loaded, so scrolling requests nothing more until
        // reloadItems; with no adapter only the stop takes effect.
        stopItemsLoading();
        final Adapter<Item> adapter = getAdapter();
        if (adapter != null) {
            adapter.setItems(items);
            mIsLoadingFinished = true;
            mIsErrorOccurred = false;
            updateState();
        }
    }

    public int getState() {
        return (mCompoundState & STATE_MASK);
    }

    public int getStateFlags() {
        return (mCompoundState & (~STATE_MASK));
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The adapter is installed only when Assert.ASSERT returns true for this check, which
        // holds for an Adapter subclass or null.
        if (Assert.ASSERT((adapter instanceof Adapter) || (adapter == null))) {
            super.setAdapter(adapter);
            updateState();
        }
    }

    @Override
    public Adapter<Item> getAdapter() {
        ListAdapter adapter = super.getAdapter();
        if (!Assert.ASSERT((adapter instanceof Adapter) || (adapter == null))) {
            adapter = null;
        }
        return (Adapter<Item>)adapter;
    }

    /**
     * Without both a provider and an adapter the result is idle with only STATE_FLAG_NO_ITEMS.
     * Otherwise a running request outranks a stored error. For example, a busy provider with 12
     * items and loading unfinished gives STATE_LOADING | STATE_FLAG_MORE_ITEMS_AVAILABLE, which is
     * 0x40000001.
     */
    private void updateState() {
        int state = STATE_IDLE;
        int stateFlags = STATE_FLAG_NO_ITEMS;
        final ItemsProvider<Item> provider = (mItemsProviderRef != null) ? mItemsProviderRef.get() : null;
        final Adapter<Item> adapter = getAdapter();
        if ((provider != null) && (adapter != null)) {
            if (provider.isRequestInProgress()) {
                state = STATE_LOADING;
            } else if (mIsErrorOccurred) {
                state = STATE_LOAD_ERROR;
            }

            if (adapter.getItemsCount() > 0) {
                stateFlags &= (~STATE_FLAG_NO_ITEMS);
            } else {
                stateFlags |= STATE_FLAG_NO_ITEMS;
            }

            if (mIsLoadingFinished) {
                stateFlags &= (~STATE_FLAG_MORE_ITEMS_AVAILABLE);
            } else {
                stateFlags |= STATE_FLAG_MORE_ITEMS_AVAILABLE;
            }
        }

        final int compoundState = state | stateFlags;
        setCompoundState(compoundState);
    }

    private void setCompoundState(int compoundState) {
        // The adapter and listener are updated only when the value changes, so repeated
        // updateState calls are cheap.
        if (mCompoundState != compoundState) {
            mCompoundState = compoundState;
            onCompoundStateChanged();
            final Listener<Item> listener = (mListenerRef != null) ? mListenerRef.get() : null;
            if (listener != null) {
                listener.onStateChanged(getState(), getStateFlags());
            }
        }
    }

    protected void onCompoundStateChanged() {
        final Adapter<Item> adapter = getAdapter();
        if (adapter != null) {
            switch (getState()) {
                case STATE_IDLE:
                    adapter.setState(Adapter.STATE_IDLE);
                    break;

                case STATE_LOADING:
                    // The loading or error footer is shown only when there are items; with an
                    // empty list the adapter stays idle, matching its getCount, which adds no
                    // footer to an empty list.
                    adapter.setState(((getStateFlags() & STATE_FLAG_NO_ITEMS) == 0) ? Adapter.STATE_LOADING : Adapter.STATE_IDLE);
                    break;

                case STATE_LOAD_ERROR:
                    adapter.setState(((getStateFlags() & STATE_FLAG_NO_ITEMS) == 0) ? Adapter.STATE_LOAD_ERROR : Adapter.STATE_IDLE);
                    break;

                default:
                    Assert.ASSERT();
                    break;
            }
        }
    }

    /**
     * A refresh restarts from 0 even after loading finished; paging continues from the current
     * item count. With 30 items paging calls requestItems(30), while a refresh clears the adapter
     * and calls requestItems(0).
     */
    private void loadItems(boolean refresh) {
        removeCallbacks(mRequestMoreItemsRunnable);
        if ((!mIsLoadingFinished) || (refresh)) {
            final ItemsProvider<Item> provider = (mItemsProviderRef != null) ? mItemsProviderRef.get() : null;
            final Adapter<Item> adapter = getAdapter();
            final int from = ((adapter != null) && (!refresh)) ? adapter.getItemsCount() : 0;
            if (provider != null) {
                provider.cancelItemsRequest();
            }
            // The adapter is cleared whenever the request starts from 0, which also covers paging
            // from an empty list.
            if ((adapter != null) && (from == 0)) {
                adapter.setItems(null);
            }
            mIsLoadingFinished = false;
            // A missing provider, or one that declines the request, is stored as an error, so the
            // state becomes STATE_LOAD_ERROR and the footer offers a retry.
            mIsErrorOccurred = (provider == null) || (!provider.requestItems(from));
            updateState();
        }
    }

    private void handleItemClick(int position, boolean longClick) {
        Adapter<Item> adapter = getAdapter();
        if (adapter != null) {
            final int count = adapter.getItemsCount();
            // Positions below the item count are real items; position == count is the footer row,
            // which retries only in the error state.
            if (position < count) {
                Listener<Item> listener = (mListenerRef != null) ? mListenerRef.get() : null;
                if (listener != null) {
                    final Item item = (Item)adapter.getItem(position);
                    if (longClick) {
                        listener.onItemLongClick(item);
                    } else {
                        listener.onItemClick(item);
                    }
                }
            } else if ((position == count) && (getState() == STATE_LOAD_ERROR)) {
                loadItems(false);
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Adapter<Item> adapter = getAdapter();
        final SavedState<Item> ss = new SavedState<>(super.onSaveInstanceState());
        if (adapter != null) {
            // Only the adapter's real items are saved, and they must all be Parcelable to be
            // written; the footer row is not part of them.
            ss.mItems.addAll(getAdapter().getItems());
        }
        ss.mIsLoadingFinished = mIsLoadingFinished;
        ss.mIsErrorOccurred = mIsErrorOccurred;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A running request is not saved, so after restore updateState derives the state from the
        // provider again. Items are restored only if an adapter is already set, while both flags
        // are restored in either case.
        if (state instanceof SavedState) {
            final Adapter<Item> adapter = getAdapter();
            final SavedState<Item> ss = (SavedState<Item>)state;
            super.onRestoreInstanceState(ss.getSuperState());

            if (adapter != null) {
                adapter.setItems(ss.mItems);
            }
            mIsLoadingFinished = ss.mIsLoadingFinished;
            mIsErrorOccurred = ss.mIsErrorOccurred;
            updateState();
        } else {
            super.onRestoreInstanceState(state);
        }
    }
}
