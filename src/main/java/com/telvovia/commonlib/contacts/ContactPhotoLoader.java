/*
 * Loads contact photos in the background and hands each result to the request's listener through
 * mHandler, which is bound to the looper of the thread that first initializes this class. A
 * request is answered from its in-memory bitmap cache when possible. Otherwise it is parked behind
 * an identical request already loading, or started as a job on a five-thread pool that reads the
 * photo through the contacts provider. Each job's completion returns through mHandler, which
 * completes the request and any parked duplicates with the same bitmap. The request lists and the
 * expired-key map have no locks, so submitRequest and completion handling belong on the handler's
 * thread.
 */
package com.telvovia.commonlib.contacts;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.provider.ContactsContract;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.cache.mem.BitmapMemCache;
import com.telvovia.commonlib.cache.mem.pool.MemoryPool;
import com.telvovia.commonlib.utils.ActivitiesStack;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Contacts;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.TextUtils;
import com.telvovia.commonlib.utils.ThreadFactory;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContactPhotoLoader {

    /**
     * Cache shared by requests that choose it; only keys in this cache are checked against
     * EXPIRED_MEMORY_CACHE_KEYS.
     */
    public final static BitmapMemCache BITMAPS_MEMORY_CACHE = new BitmapMemCache("contacts");
    /**
     * Used as a set of keys. Keys are added while the cache is trimmed on going to background and
     * removed when a request with that key completes.
     */
    private final static HashMap<String, Void> EXPIRED_MEMORY_CACHE_KEYS = new HashMap<String, Void>();

    private final static ContactPhotoLoader INSTANCE = new ContactPhotoLoader();
    private final static ExecutorService POOL = Executors.newFixedThreadPool(5, new ThreadFactory(5));
    private final static Log.Logger LOGGER = new Log.Logger(ContactPhotoLoader.class);

    private final static int MSG_REQUEST_COMPLETE = 1;

    /**
     * Created during static initialization of INSTANCE, so completions run on the looper of
     * whichever thread first touched this class.
     */
    private final Handler mHandler = new Handler(this);
    /**
     * Holds one request per distinct contact id, lookup key and resolution that has a job running.
     */
    private final ArrayList<ContactPhotoLoadRequest> mProcessingRequests = new ArrayList<ContactPhotoLoadRequest>();
    /**
     * Holds requests that match a processing request and wait for its bitmap instead of starting a
     * second job.
     */
    private final ArrayList<ContactPhotoLoadRequest> mPendingRequests = new ArrayList<ContactPhotoLoadRequest>();

    //region Activities stack listener

    private final ActivitiesStack.Listener mActivitiesStackListener = new ActivitiesStackListenerImpl();

    private class ActivitiesStackListenerImpl extends ActivitiesStack.ListenerImpl
    {

        @Override
        public void onAppMovedToBackground() {
            BITMAPS_MEMORY_CACHE.reduceMemUsage(new MemoryPool.Filter() {
                @Override
                public boolean filter(Object key, Object value) {
                    // Every String key passed through the filter is marked expired, so a later
                    // lookup skips the cached entry even if it is still held.
                    if (key instanceof String) {
                        EXPIRED_MEMORY_CACHE_KEYS.put((String)key, null);
                    }
                    return true;
                }
            });
        }
    }

    //endregion

    private ContactPhotoLoader() {
        // Registered for the singleton's lifetime, so every app-to-background transition trims the
        // shared cache.
        final ActivitiesStack activitiesStack = ActivitiesStack.getInstance();
        activitiesStack.addListener(mActivitiesStackListener);
    }

    public static ContactPhotoLoader getInstance() {
        return INSTANCE;
    }

    public void submitRequest(ContactPhotoLoadRequest request) {
        submitRequest(request, true);
    }

    /**
     * With immediateCompletionAllowed true, a cache hit or invalid id calls the listener before
     * this method returns. With false, the result is posted and delivered on a later pass of the
     * handler's looper.
     */
    public void submitRequest(ContactPhotoLoadRequest request, boolean immediateCompletionAllowed) {

        // Ensure that the request is valid
        if (!Assert.ASSERT(!request.isCanceled() && !request.isComplete())) {
            // A canceled or already complete request is dropped without any callback.
            return;
        }

        // Check the cache
        final BitmapMemCache bitmapsCache = request.getBitmapMemCache();
        // A valid contact Id?
        if (request.getContactId() > 0) {

            if (bitmapsCache != null) {
                // Check the in-memory cache
                final String key = request.getCacheKey();
                // For a key marked expired in the shared cache, 0 is passed as the max age instead
                // of the request's valid time, so that lookup goes against the age limit the
                // request asked for.
                final long maxAge = (bitmapsCache == BITMAPS_MEMORY_CACHE) && EXPIRED_MEMORY_CACHE_KEYS.containsKey(key)
                                    ? 0
                                    : request.getCacheValidTime();
                final Bitmap bitmap = bitmapsCache.get(key, maxAge);
                if (bitmap != null) {
                    // Cache hit
                    final Message message = mHandler.obtainMessage(MSG_REQUEST_COMPLETE, new Result(request, bitmap));
                    if (immediateCompletionAllowed) {
                        mHandler.dispatchMessage(message);
                    }
                    else {
                        mHandler.sendMessage(message);
                    }
                    return;
                }
            }

        } else {
            // No valid contact id
            final Message message = mHandler.obtainMessage(MSG_REQUEST_COMPLETE, new Result(request, null));
            if (immediateCompletionAllowed) {
                mHandler.dispatchMessage(message);
            }
            else {
                mHandler.sendMessage(message);
            }
            return;
        }

        // Check to see a similar request is running
        for (final ContactPhotoLoadRequest processingRequest: mProcessingRequests) {
            // Requests match only when id, lookup key and high-res flag are all equal, the same
            // test used when completing pending requests.
            if (   (request.getContactId() == processingRequest.getContactId())
                    && TextUtils.equals(request.getContactLookupKey(), processingRequest.getContactLookupKey())
                    && (request.isHighRes() == processingRequest.isHighRes())) {
                mPendingRequests.add(request);
                return;
            }
        }

        // Submit the job
        mProcessingRequests.add(request);
        POOL.submit(new LoadPhotoJob(request));
    }

    private void onImageLoadRequestComplete(ContactPhotoLoadRequest request, Bitmap bitmap) {
        final ArrayList<ContactPhotoLoadRequest> completePendingRequests = new ArrayList<ContactPhotoLoadRequest>();


        // If an equal request is still in the list after this removal, later identical submissions
        // keep being parked.
        mProcessingRequests.remove(request);

        // Process the complete request
        processCompleteImageLoadRequest(request, bitmap);

        // Prepare the list of requests that have been completed too
        for (int i = mPendingRequests.size() - 1; i >= 0; --i) {
            final ContactPhotoLoadRequest pendingRequest = mPendingRequests.get(i);
            if (    (request.getContactId() == pendingRequest.getContactId())
                    && TextUtils.equals(request.getContactLookupKey(), pendingRequest.getContactLookupKey())
                    && (request.isHighRes() == pendingRequest.isHighRes())) {
                completePendingRequests.add(mPendingRequests.remove(i));
            }
        }

        // Process completed pending requests
        for (int i = completePendingRequests.size() - 1; i >= 0; --i) {
            final ContactPhotoLoadRequest completeRequest = completePendingRequests.remove(i);
            processCompleteImageLoadRequest(completeRequest, bitmap);
        }
    }

    private void processCompleteImageLoadRequest(ContactPhotoLoadRequest request, Bitmap bitmap) {
        // The expiry mark is cleared even when the request was canceled, since a fresh bitmap for
        // the key has just been produced or found missing.
        EXPIRED_MEMORY_CACHE_KEYS.remove(request.getCacheKey());
        if (!request.isCanceled() && !request.isComplete()) {
            final ContactPhotoLoadRequest.Listener listener = request.getListener();
            // Marked complete before the callback, so the request already reports complete inside
            // the listener, and resubmitting it there is rejected.
            request.complete();
            if (listener != null) {
                listener.onContactPhotoLoadRequestComplete(request, bitmap);
            }
        }
    }

    //region LoadPhotoJob

    private class LoadPhotoJob implements Runnable {
        private final ContentResolver mContentResolver;
        private final ContactPhotoLoadRequest mRequest;
        private final Uri mContactUri;

        /**
         * Runs on the submitting thread, so the contact URI is resolved there before the job
         * reaches the pool.
         */
        public LoadPhotoJob(ContactPhotoLoadRequest request) {
            mRequest = request;
            mContentResolver = Application.getInstance().getContentResolver();
            mContactUri = Contacts.getContactContentUri(mContentResolver, mRequest.getContactId(), mRequest.getContactLookupKey());
        }

        @Override
        public void run() {
            Bitmap bitmap = null;
            try {
                // If the preferred resolution yields nothing, the other one is tried. High-res
                // falls back to the thumbnail and the reverse.
                bitmap = loadBitmap(mRequest.isHighRes());
                if (bitmap == null) {
                    bitmap = loadBitmap(!mRequest.isHighRes());
                }
            } catch (Exception e) {
                LOGGER.e("Failed to load contact photo", e);
            }

            // Only a non-null bitmap is cached, stored under the request's key even when it came
            // from the fallback resolution.
            if ((bitmap != null) && (mRequest.getBitmapMemCache() != null)) {
                mRequest.getBitmapMemCache().put(mRequest.getCacheKey(), bitmap);
            }

            // Posted even when loading failed, so the request always leaves mProcessingRequests
            // and its pending duplicates complete with null.
            ContactPhotoLoader.this.mHandler.sendMessage(ContactPhotoLoader.this.mHandler.obtainMessage(MSG_REQUEST_COMPLETE, new Result(mRequest, bitmap)));
        }

        private Bitmap loadBitmap(boolean highRes) {
            InputStream istream = null;
            Bitmap bitmap = null;
            try {
                // Returns null when the contact has no photo at that resolution, which leaves
                // bitmap null.
                istream = ContactsContract.Contacts.openContactPhotoInputStream(mContentResolver, mContactUri, highRes);
                if (istream != null) {
                    bitmap = BitmapFactory.decodeStream(istream);
                }
            }
            catch (Exception e) {
                LOGGER.e("Failed to load contact photo", e);
            }
            finally {
                if (istream != null) {
                    try {
                        // A failure to close is ignored so it cannot replace an already decoded
                        // bitmap.
                        istream.close();
                    } catch (Exception e) {
                    }
                }
            }
            return bitmap;
        }
    }

    //endregion

    //region Handler

    private static class Handler extends android.os.Handler {

        /**
         * Weak, so the handler alone does not keep the loader reachable; if it is gone, queued
         * results are dropped.
         */
        private final WeakReference<ContactPhotoLoader> mImageLoaderRef;

        public Handler(ContactPhotoLoader imageLoader) {
            mImageLoaderRef = new WeakReference<ContactPhotoLoader>(imageLoader);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages with any other code are ignored.
            if (msg.what == MSG_REQUEST_COMPLETE) {
                final Result result = (Result)msg.obj;
                final ContactPhotoLoader imageLoader = mImageLoaderRef.get();
                if (imageLoader != null) {
                    imageLoader.onImageLoadRequestComplete(result.mRequest, result.mBitmap);
                }
            }
        }
    }

    //endregion

    //region Result

    private static class Result {
        public final ContactPhotoLoadRequest mRequest;
        /**
         * Null means no photo was found or loading failed; listeners receive it as is.
         */
        public final Bitmap mBitmap;
        public Result(ContactPhotoLoadRequest request, Bitmap bitmap) {
            mRequest = request;
            mBitmap = bitmap;
        }
    }

    //endregion
}
