/*
 * Describes one image fetch for ImageLoader: a URL, a weakly held completion listener, cache
 * settings and a sequential id. Builder fills a Data holder, and build copies it, so later builder
 * calls do not change a request already built. Requests built from the same builder share one id,
 * because the id is set when the builder is created. The listener and caches are held through weak
 * references, so a request never keeps them alive, and the getters return null once they are
 * collected.
 */
package com.telvovia.commonlib.io;

import android.graphics.Bitmap;

import com.telvovia.commonlib.cache.GlobalCache;
import com.telvovia.commonlib.cache.fs.BitmapFSCache;
import com.telvovia.commonlib.cache.mem.BitmapMemCache;

import java.lang.ref.WeakReference;

public class ImageLoadRequest {

    private final Data mData;
    /**
     * Set by cancel and never cleared. ImageLoader then skips this request's listener but does not
     * stop a fetch that is already running.
     */
    private boolean mCanceled = false;

    private ImageLoadRequest(Data data) {
        mData = new Data(data);
    }

    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public String getUrl() {
        return mData.mUrl;
    }

    public Listener getListener() {
        return mData.mListenerRef != null ? mData.mListenerRef.get() : null;
    }

    public int getId() {
        return mData.mId;
    }

    public long getCacheValidTime() {
        return mData.mCacheValidTime;
    }

    public BitmapMemCache getBitmapMemCache() {
        return mData.mBitmapMemCacheRef != null ? mData.mBitmapMemCacheRef.get() : null;
    }

    public BitmapFSCache getBitmapFSCache() {
        return mData.mBitmapFSCacheRef != null ? mData.mBitmapFSCacheRef.get() : null;
    }

    /**
     * Used as the cache key: the hex form of String.hashCode, so it is at most eight hex digits
     * and equal URLs give equal keys.
     */
    public String getUrlHash() {
        return Integer.toHexString(mData.mUrl.hashCode());
    }

    @Override
    public String toString() {
        return "Image load request: " + mData.mUrl;
    }

    private static class Data {

        /**
         * Shared by all Data instances; each Builder takes the next value, starting at 1.
         */
        private static int sIdsCounter = 0;

        private final String mUrl;
        private final WeakReference<Listener> mListenerRef;
        private int mId = ++sIdsCounter;
        private long mCacheValidTime = Long.MAX_VALUE;
        /**
         * Defaults to the global bitmap memory cache as it is when the builder is created; the
         * file-system cache stays off unless it is set.
         */
        private WeakReference<BitmapMemCache> mBitmapMemCacheRef = new WeakReference<>(GlobalCache.Memory.getBitmapMemCache());
        private WeakReference<BitmapFSCache> mBitmapFSCacheRef = null;

        public Data(String url, Listener listener) {
            mUrl = url;
            mListenerRef = new WeakReference<>(listener);
        }

        /**
         * Shallow copy: the weak references themselves are shared, not copied.
         */
        public Data(Data data) {
            mUrl = data.mUrl;
            mListenerRef = data.mListenerRef;
            mId = data.mId;
            mCacheValidTime = data.mCacheValidTime;
            mBitmapMemCacheRef = data.mBitmapMemCacheRef;
            mBitmapFSCacheRef = data.mBitmapFSCacheRef;
        }
    }

    public static class Builder {

        private final Data mData;

        public Builder(String url, Listener listener) {
            mData = new Data(url, listener);
        }

        public Builder setCacheValidTime(long time) {
            mData.mCacheValidTime = time;
            return this;
        }

        public Builder setBitmapMemCache(BitmapMemCache bitmapMemCache) {
            // Passing null turns the memory cache off rather than restoring the global default.
            mData.mBitmapMemCacheRef = bitmapMemCache != null ? new WeakReference<>(bitmapMemCache) : null;
            return this;
        }

        public Builder setBitmapMemCache(WeakReference<BitmapMemCache> bitmapMemCacheRef) {
            mData.mBitmapMemCacheRef = bitmapMemCacheRef;
            return this;
        }

        public Builder setBitmapFSCache(BitmapFSCache bitmapFSCache) {
            mData.mBitmapFSCacheRef = bitmapFSCache != null ? new WeakReference<>(bitmapFSCache) : null;
            return this;
        }

        public Builder setBitmapFSCache(WeakReference<BitmapFSCache> bitmapFSCacheRef) {
            mData.mBitmapFSCacheRef = bitmapFSCacheRef;
            return this;
        }

        public ImageLoadRequest build() {
            return new ImageLoadRequest(mData);
        }
    }

    public interface Listener {
        void onImageLoadRequestComplete(ImageLoadRequest request, Bitmap bitmap);
    }
}
