/*
 * Describes one request to load a contact's photo at high or low resolution, and tracks whether
 * the request was canceled or completed. A Builder fills a Data holder and build copies it, so
 * later builder calls do not change a request that is already built. The listener and the bitmap
 * memory cache are held through weak references, so both getters can return null. cancel and
 * complete exclude each other: whichever is called first takes effect.
 */
package com.telvovia.commonlib.contacts;

import android.graphics.Bitmap;

import com.telvovia.commonlib.cache.GlobalCache;
import com.telvovia.commonlib.cache.mem.BitmapMemCache;
import com.telvovia.commonlib.utils.Uuid;

import java.lang.ref.WeakReference;

public class ContactPhotoLoadRequest {

    public interface Listener {
        void onContactPhotoLoadRequestComplete(ContactPhotoLoadRequest request, Bitmap photo);
    }

    public static class Builder {

        private final Data mData;

        public Builder(final long contactId, final String contactLookupKey, final boolean isHighRes, final Listener listener) {
            mData = new Data(contactId, contactLookupKey, isHighRes, listener);
        }

        public Builder setCacheValidTime(final long cacheValidTime) {
            mData.mCacheValidTime = cacheValidTime;
            return this;
        }

        public Builder setBitmapMemCache(final BitmapMemCache bitmapMemCache) {
            mData.mBitmapMemCacheRef = (bitmapMemCache != null) ? new WeakReference<>(bitmapMemCache) : null;
            return this;
        }

        /**
         * The given reference is stored as it is, so passing null makes getBitmapMemCache return
         * null.
         */
        public Builder setBitmapMemCache(final WeakReference<BitmapMemCache> bitmapMemCacheRef) {
            mData.mBitmapMemCacheRef = bitmapMemCacheRef;
            return this;
        }

        /**
         * Each call creates a new request, but all of them share the uuid generated once when the
         * Builder was created, because the Data copy keeps mUuid.
         */
        public ContactPhotoLoadRequest build() {
            return new ContactPhotoLoadRequest(mData);
        }
    }

    private static class Data {
        private final long mUuid;
        private final long mContactId;
        private final String mContactLookupKey;
        private final boolean mIsHighRes;
        private final WeakReference<Listener> mListenerRef;
        /**
         * Defaults: the cache time has no limit unless it is set, and the cache is the global
         * bitmap memory cache.
         */
        private long mCacheValidTime = Long.MAX_VALUE;
        private WeakReference<BitmapMemCache> mBitmapMemCacheRef = new WeakReference<>(GlobalCache.Memory.getBitmapMemCache());

        public Data(final long contactId, final String contactLookupKey, final boolean isHighRes, final Listener listener) {
            mUuid = Uuid.genLongUuid();
            mContactId = contactId;
            mContactLookupKey = contactLookupKey;
            mIsHighRes = isHighRes;
            mListenerRef = new WeakReference<>(listener);
        }

        /**
         * Copies every field and shares the weak reference objects rather than creating new ones.
         */
        public Data(final Data data) {
            mUuid = data.mUuid;
            mContactId = data.mContactId;
            mContactLookupKey = data.mContactLookupKey;
            mIsHighRes = data.mIsHighRes;
            mListenerRef = data.mListenerRef;
            mCacheValidTime = data.mCacheValidTime;
            mBitmapMemCacheRef = data.mBitmapMemCacheRef;
        }
    }

    private boolean mIsCanceled = false;
    private boolean mIsComplete = false;
    private final Data mData;

    /*************
     * Constructor
     *************/

    private ContactPhotoLoadRequest(final Data data) {
        mData = new Data(data);
    }

    public long getUuid() {
        return mData.mUuid;
    }

    public long getContactId() {
        return mData.mContactId;
    }

    public String getContactLookupKey() {
        return mData.mContactLookupKey;
    }

    public boolean isHighRes() {
        return mData.mIsHighRes;
    }

    public ContactPhotoLoadRequest.Listener getListener() {
        return ((mData.mListenerRef != null) ? mData.mListenerRef.get() : null);
    }

    public long getCacheValidTime() {
        return mData.mCacheValidTime;
    }

    public BitmapMemCache getBitmapMemCache() {
        return ((mData.mBitmapMemCacheRef != null) ? mData.mBitmapMemCacheRef.get() : null);
    }

    /**
     * Built from resolution and contact id only, without the lookup key. For example, id 255 at
     * high resolution gives "contact_photo_loader_high_res_ff". Long.toHexString treats negative
     * ids as unsigned.
     */
    public String getCacheKey() {
        return "contact_photo_loader_" + (mData.mIsHighRes ? "high_res_" : "low_res_")
                + Long.toHexString(mData.mContactId);
    }

    /**
     * Has no effect once the request is complete, so a finished request cannot later be marked
     * canceled.
     */
    public void cancel() {
        if (!mIsComplete) {
            mIsCanceled = true;
        }
    }

    public boolean isCanceled() {
        return mIsCanceled;
    }

    /**
     * Has no effect once the request is canceled, so a canceled request never reports completion.
     */
    public void complete() {
        if (!mIsCanceled) {
            mIsComplete = true;
        }
    }

    public boolean isComplete() {
        return mIsComplete;
    }

    @Override
    public String toString() {
        return "Contact photo load request: " + mData.mContactId;
    }
}
