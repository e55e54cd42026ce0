/*
 * Loads bitmaps for ImageLoadRequest objects from a memory cache, then a file-system cache, then
 * HTTP, and delivers each result to the request's listener through a Handler. submitRequest
 * completes at once for an empty URL or a memory-cache hit. Otherwise the first request for a URL
 * is recorded as processing, and a LocalFetchJob checks the file-system cache on LOCAL_POOL,
 * falling back to a RemoteFetchJob on REMOTE_POOL. Later requests for the same URL wait in the
 * pending list. A fetch ends by posting MSG_REQUEST_COMPLETE; handling it removes the request from
 * processing and completes it and every pending request for that URL with the same bitmap, which
 * is null on failure.
 */
package com.telvovia.commonlib.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.text.TextUtils;

import com.telvovia.commonlib.net.http.HttpClient;
import com.telvovia.commonlib.net.http.HttpClientRequest;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.ThreadFactory;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    private static final int MSG_REQUEST_COMPLETE = 1;

    private static final ImageLoader INSTANCE = new ImageLoader();
    private static final ExecutorService LOCAL_POOL = Executors.newFixedThreadPool(5, new ThreadFactory(5));
    private static final ExecutorService REMOTE_POOL = Executors.newFixedThreadPool(5, new ThreadFactory(1));
    private static final Log.Logger LOGGER = new Log.Logger(ImageLoader.class);

    /**
     * Created during class initialisation with the no-argument android.os.Handler constructor, so
     * it uses the looper of the thread that first loads this class. Queued completions run on that
     * thread.
     */
    private final Handler mHandler = new Handler(this);
    /**
     * Holds the one request per URL whose fetch is running; later requests for those URLs go to
     * mPendingRequests.
     */
    private final ArrayList<ImageLoadRequest> mProcessingRequests = new ArrayList<>();
    private final ArrayList<ImageLoadRequest> mPendingRequests = new ArrayList<>();

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public void submitRequest(ImageLoadRequest request) {
        submitRequest(request, true);
    }

    /**
     * When immediateCompletionAllowed is true, dispatchMessage runs the completion, and so the
     * listener, on the calling thread before this method returns. When it is false, the result is
     * queued to the handler's thread.
     */
    public void submitRequest(ImageLoadRequest request, boolean immediateCompletionAllowed) {
        // A request that is already canceled goes through Assert.ASSERT; when that returns false,
        // the request is dropped without any callback.
        if (!Assert.ASSERT(!request.isCanceled())) {
            return;
        }
        // An empty or null URL completes at once with a null bitmap, without touching either
        // cache.
        if (TextUtils.isEmpty(request.getUrl())) {
            final Message msg = mHandler.obtainMessage(MSG_REQUEST_COMPLETE, new Result(request, null));
            if (immediateCompletionAllowed) {
                mHandler.dispatchMessage(msg);
            } else {
                mHandler.sendMessage(msg);
            }
            return;
        }
        if (request.getBitmapMemCache() != null) {
            Bitmap bitmap = request.getBitmapMemCache().get(request.getUrlHash(), request.getCacheValidTime());
            if (bitmap != null) {
                final Message msg = mHandler.obtainMessage(MSG_REQUEST_COMPLETE, new Result(request, bitmap));
                if (immediateCompletionAllowed) {
                    mHandler.dispatchMessage(msg);
                } else {
                    mHandler.sendMessage(msg);
                }
                return;
            }
        }
        // Matching uses the exact URL string, not the hash key.
        boolean requestIsInProgress = false;
        for (ImageLoadRequest processingRequest : mProcessingRequests) {
            if (TextUtils.equals(request.getUrl(), processingRequest.getUrl())) {
                requestIsInProgress = true;
                break;
            }
        }
        // Requests for a URL already being fetched wait for that fetch to complete
        if (requestIsInProgress) {
            mPendingRequests.add(request);
            return;
        }
        mProcessingRequests.add(request);
        LOCAL_POOL.submit(new LocalFetchJob(request));
    }

    /**
     * The finished request's listener is called first, then the listeners of the pending requests
     * for the same URL; any request that is canceled or whose listener was collected is skipped.
     * The request leaves the processing list before any callback, so a listener that resubmits the
     * same URL is not treated as in progress.
     */
    private void onImageLoadRequestComplete(ImageLoadRequest request, Bitmap bitmap) {
        final ArrayList<ImageLoadRequest> completePendingRequests = new ArrayList<>();
        final ImageLoadRequest.Listener listener = request.getListener();
        mProcessingRequests.remove(request);
        if (!request.isCanceled() && listener != null) {
            listener.onImageLoadRequestComplete(request, bitmap);
        }
        // Scanning backwards lets remove(i) run without skipping items. It collects matches in
        // reverse order, and the second backward loop restores submission order: pending A then B
        // become [B, A], and removing from the end calls A, then B.
        for (int i = mPendingRequests.size() - 1; i >= 0; --i) {
            final ImageLoadRequest pendingRequest = mPendingRequests.get(i);
            if (TextUtils.equals(request.getUrl(), pendingRequest.getUrl())) {
                completePendingRequests.add(mPendingRequests.remove(i));
            }
        }
        for (int i = completePendingRequests.size() - 1; i >= 0; --i) {
            final ImageLoadRequest completePendingRequest = completePendingRequests.remove(i);
            final ImageLoadRequest.Listener completePendingRequestListener = completePendingRequest.getListener();
            if (!completePendingRequest.isCanceled() && completePendingRequestListener != null) {
                completePendingRequestListener.onImageLoadRequestComplete(completePendingRequest, bitmap);
            }
        }
    }

    /**
     * Holds the loader weakly and forwards MSG_REQUEST_COMPLETE to onImageLoadRequestComplete;
     * other message codes are ignored.
     */
    private static class Handler extends android.os.Handler {

        private final WeakReference<ImageLoader> mImageLoaderRef;

        public Handler(ImageLoader imageLoader) {
            mImageLoaderRef = new WeakReference<>(imageLoader);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUEST_COMPLETE: {
                    final Result result = (Result) msg.obj;
                    final ImageLoader imageLoader = mImageLoaderRef.get();
                    if (imageLoader != null) {
                        imageLoader.onImageLoadRequestComplete(result.mRequest, result.mBitmap);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }


    /**
     * Message payload that pairs a request with its bitmap, which may be null.
     */
    private static class Result {
        public final ImageLoadRequest mRequest;
        public final Bitmap mBitmap;

        public Result(ImageLoadRequest request, Bitmap bitmap) {
            mRequest = request;
            mBitmap = bitmap;
        }
    }

    private abstract class AbsFetchJob implements Runnable {

        protected final ImageLoadRequest mRequest;

        public AbsFetchJob(ImageLoadRequest request) {
            mRequest = request;
        }
    }

    private class LocalFetchJob extends AbsFetchJob {

        public LocalFetchJob(ImageLoadRequest request) {
            super(request);
        }

        @Override
        public void run() {
            Bitmap bitmap = null;
            try {
                // Any exception from the file-system cache is logged and treated as a miss.
                bitmap = mRequest.getBitmapFSCache() != null ? mRequest.getBitmapFSCache().getData(mRequest.getUrlHash(), mRequest.getCacheValidTime()) : null;
            } catch (Exception e) {
                LOGGER.e("LocalFetchJob: exception", e);
            }
            // A file-system hit is also put into the memory cache, so the next submit for this URL
            // completes without a fetch. A miss hands the same request to the remote pool.
            if (bitmap != null) {
                if (mRequest.getBitmapMemCache() != null) {
                    mRequest.getBitmapMemCache().put(mRequest.getUrlHash(), bitmap);
                }
                mHandler.sendMessage(mHandler.obtainMessage(MSG_REQUEST_COMPLETE, new Result(mRequest, bitmap)));
            } else {
                REMOTE_POOL.submit(new RemoteFetchJob(mRequest));
            }
        }
    }

    private class RemoteFetchJob extends AbsFetchJob {

        private final int MAX_ATTEMPTS_COUNT = 3;
        private final HttpClient.ResponseParser<Bitmap> mHttpClientResponseParser = new HttpClient.ResponseParser<Bitmap>() {
            @Override
            public Bitmap parseHttpClientResponse(InputStream istream) throws Exception {
                return BitmapFactory.decodeStream(istream);
            }
        };

        public RemoteFetchJob(ImageLoadRequest request) {
            super(request);
        }

        @Override
        public void run() {
            Bitmap bitmap = null;
            int attemptNumber = 0;
            // Makes up to MAX_ATTEMPTS_COUNT tries with no delay between them. After each failure
            // the counter goes to 1, 2, then 3, and the loop stops at 3, so there are three
            // requests in total. A null decode counts as a failure, just like an exception.
            do {
                try {
                    final HttpClient<Bitmap> httpClient = new HttpClient<>();
                    final HttpClientRequest.Builder builder = new HttpClientRequest.Builder();
                    builder.setMethod("GET");
                    builder.setUrl(mRequest.getUrl());
                    bitmap = httpClient.executeRequest(builder.build(), mHttpClientResponseParser);
                } catch (Exception e) {
                    LOGGER.e("RemoteFetchJob: exception [" + e + "]");
                }
            } while (bitmap == null && ++attemptNumber < MAX_ATTEMPTS_COUNT);
            if (bitmap != null) {
                if (mRequest.getBitmapMemCache() != null) {
                    mRequest.getBitmapMemCache().put(mRequest.getUrlHash(), bitmap);
                }
                // A failed file-system write is only logged; the bitmap is still delivered.
                if (mRequest.getBitmapFSCache() != null) {
                    try {
                        mRequest.getBitmapFSCache().cacheData(mRequest.getUrlHash(), bitmap);
                    } catch (Exception e) {
                        LOGGER.e("RemoteFetchJob: Failed to cache bitmap: " + mRequest.getUrl() + ", [" + e + "]");
                    }
                }
            }
            // Sent even when every attempt failed, so the request and any waiting requests
            // complete with a null bitmap.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_REQUEST_COMPLETE, new Result(mRequest, bitmap)));
        }
    }
}
