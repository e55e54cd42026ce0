/*
 * Shows an image fetched by URL through the shared ImageLoader and supplies the start and stop
 * hooks that AbsAsyncImageView declares. Starting builds an ImageLoadRequest with the current URL
 * and the memory and file-system bitmap caches. It keeps the request so stopping can cancel it,
 * and a listener hands the resulting bitmap to setLoadedBitmap. Both caches are held weakly and
 * default to the global ones. Only the URL is saved in instance state, so restoring starts a fresh
 * load.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.util.AttributeSet;

import com.telvovia.commonlib.cache.GlobalCache;
import com.telvovia.commonlib.cache.fs.BitmapFSCache;
import com.telvovia.commonlib.cache.mem.BitmapMemCache;
import com.telvovia.commonlib.io.ImageLoadRequest;
import com.telvovia.commonlib.io.ImageLoader;
import com.telvovia.commonlib.utils.TextUtils;

import java.lang.ref.WeakReference;

public class AsyncImageView extends AbsAsyncImageView {

    private String mUrl = null;
    private ImageLoadRequest mRequest = null;
    /**
     * With weak references the view never keeps a cache alive; once a cache is collected, its
     * getter returns null and later requests are built with null for it.
     */
    private WeakReference<BitmapMemCache> mBitmapMemCacheRef = null;
    private WeakReference<BitmapFSCache> mBitmapFSCacheRef = null;

    private final ImageLoadRequest.Listener mImageLoadRequestListener = new ImageLoadRequest.Listener() {
        @Override
        public void onImageLoadRequestComplete(final ImageLoadRequest request, final Bitmap bitmap) {
            setLoadedBitmap(bitmap);
        }
    };

    public AsyncImageView(Context context) {
        super(context);
        init();
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mBitmapMemCacheRef = new WeakReference<BitmapMemCache>(GlobalCache.Memory.getBitmapMemCache());
        mBitmapFSCacheRef = new WeakReference<BitmapFSCache>(GlobalCache.FileSystem.getBitmapFSCache());
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final SavedState state = new SavedState(super.onSaveInstanceState());
        state.mUrl = mUrl;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable passedState) {
        if (passedState instanceof SavedState) {
            final SavedState state = (SavedState) passedState;
            super.onRestoreInstanceState(state.getSuperState());
            mUrl = state.mUrl;

            // The bitmap itself is not saved, so the restored URL is loaded again.
            reloadImage();
        } else {
            super.onRestoreInstanceState(passedState);
        }
    }

    /**
     * Compares against the live cache, so passing the same instance again keeps the existing
     * reference; null clears it.
     */
    public void setBitmapMemCache(final BitmapMemCache bitmapMemCache) {
        if (getBitmapMemCache() != bitmapMemCache) {
            mBitmapMemCacheRef = (bitmapMemCache != null ? new WeakReference<BitmapMemCache>(bitmapMemCache) : null);
        }
    }

    public BitmapMemCache getBitmapMemCache() {
        return mBitmapMemCacheRef != null ? mBitmapMemCacheRef.get() : null;
    }

    public void setBitmapFSCache(final BitmapFSCache bitmapFSCache) {
        if (getBitmapFSCache() != bitmapFSCache) {
            mBitmapFSCacheRef = (bitmapFSCache != null ? new WeakReference<BitmapFSCache>(bitmapFSCache) : null);
        }
    }

    public BitmapFSCache getBitmapFSCache() {
        return mBitmapFSCacheRef != null ? mBitmapFSCacheRef.get() : null;
    }

    /**
     * Setting the same URL again still reloads when the state is initial or canceled, which
     * restarts a load that was stopped before it finished.
     */
    public void setUrl(final String url) {
        // Reload when the url changes or the current state is STATE_INITIAL or STATE_LOAD_CANCELED
        if (!TextUtils.equals(mUrl, url) || getState() == STATE_INITIAL || getState() == STATE_LOAD_CANCELED) {
            mUrl = url;
            reloadImage();
        }
    }

    @Override
    protected void doStartImageLoading() {
        // A null or empty URL skips the loader and reports a null bitmap straight away.
        if (!TextUtils.isEmpty(mUrl)) {
            // Prepare the request
            final ImageLoadRequest.Builder builder = new ImageLoadRequest.Builder(mUrl, mImageLoadRequestListener)
                    .setBitmapMemCache(getBitmapMemCache())
                    .setBitmapFSCache(getBitmapFSCache());

            // Build the request
            mRequest = builder.build();

            // Submit for processing
            ImageLoader.getInstance().submitRequest(mRequest);

        } else {
            setLoadedBitmap(null);
        }
    }

    @Override
    protected void doStopImageLoading() {
        // Cancel the pending request
        if (mRequest != null) {
            // Clearing the reference makes the next start build a new request; with nothing
            // pending, stopping does nothing.
            mRequest.cancel();
            mRequest = null;
        }
    }

    protected static class SavedState extends AbsViewSavedState {

        /**
         * Written and read as the only field after the superclass state, in the same order on both
         * sides.
         */
        private String mUrl = null;

        public SavedState(final Parcelable superState) {
            super(superState);
        }

        protected SavedState(final Parcel parcel, final ClassLoader classLoader) {
            super(parcel, classLoader);

            mUrl = parcel.readString();
        }

        @Override
        public void writeToParcel(final Parcel parcel, final int flags) {
            super.writeToParcel(parcel, flags);

            parcel.writeString(mUrl);
        }

        /**
         * The creator hands its class loader to the parcel constructor, which passes it on to
         * AbsViewSavedState.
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
