/*
 * Resolves one NSD service at a time through NsdManager and reports the outcome to weakly held
 * listeners. The resolve method drops any earlier request, builds a new ResolveListenerImpl with
 * its own Handler, and passes it to resolveService. Platform callbacks become messages on that
 * Handler, which forwards them to the resolver's notify methods. The cancel method only detaches
 * the Handler, so a late callback still posts a message that handleMessage then discards. Nothing
 * happens when Nsd.isSupported() is false.
 */
package com.telvovia.commonlib.net.nsd;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Message;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Listeners;

import java.lang.ref.WeakReference;

@TargetApi(21)
public class NsdServiceInfoResolver {

    /**
     * Listener
     */
    public interface Listener {
        void onServiceResolved(NsdServiceInfo serviceInfo);
        void onServiceResolveFailed(NsdServiceInfo serviceInfo);
    }

    /**
     * Message
     */
    private static final int MSG_ON_RESOLVED = 1;
    private static final int MSG_ON_RESOLVE_FAILED = 2;

    /**
     * Listeners
     */
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();

    /**
     * NSD manager
     */
    private final NsdManager mNsdManager;

    /**
     * NSD stuff
     */
    private ResolveListenerImpl mResolveListener = null;

    /**
     * Constructor
     */
    public NsdServiceInfoResolver(Context context) {
        mNsdManager = (NsdManager)context.getSystemService(Context.NSD_SERVICE);
    }

    /**
     * Listeners
     */
    public void addListener(Listener listener) {
        // Listeners are held through weak references, so one that is garbage collected drops out
        // without a removeListener call.
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    /**
     * Resolves service info. The method returns immediately, the result is delivered through listener.
     */
    public void resolve(NsdServiceInfo serviceInfo) {
        if (Nsd.isSupported()) {
            // Cancelling first detaches the previous request's Handler, so its late result cannot
            // reach listeners as if it belonged to this request.
            cancel();
            // The Handler binds to the calling thread's Looper, so resolve needs a thread with a
            // Looper, and results are delivered on that thread.
            mResolveListener = new ResolveListenerImpl(new Handler(this));
            mNsdManager.resolveService(serviceInfo, mResolveListener);
        }
    }

    /**
     * Cancels the current request
     */
    public void cancel() {
        // The platform request is left running; only the link from its Handler to this resolver is
        // cut.
        if (Nsd.isSupported() && mResolveListener != null) {
            mResolveListener.destroy();
            mResolveListener = null;
        }
    }

    /**
     * Called when the service has been resolved
     */
    private void onServiceResolved(NsdServiceInfo serviceInfo) {
        for (WeakReference<Listener> listenerRef : mListeners) {
            final Listener listener = listenerRef.get();
            if (listener != null) {
                // References whose listener has been collected are skipped.
                listener.onServiceResolved(serviceInfo);
            }
        }
    }

    /**
     * Called when the service could not be resolved
     */
    public void onServiceResolveFailed(NsdServiceInfo serviceInfo) {
        for (WeakReference<Listener> listenerRef : mListeners) {
            final Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onServiceResolveFailed(serviceInfo);
            }
        }
    }

    /**
     * Resolve listener
     */
    private static class ResolveListenerImpl implements NsdManager.ResolveListener {

        /**
         * Handler
         */
        private final Handler mHandler;

        /**
         * Constructor
         */
        public ResolveListenerImpl(Handler handler) {
            mHandler = handler;
        }

        /**
         * Destroys
         */
        public void destroy() {
            mHandler.destroy();
        }

        /**
         * Called after the service has been successfully resolved
         */
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            // Posting to the Handler moves delivery from the platform callback thread to the
            // thread that called resolve.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_RESOLVED, serviceInfo));
        }

        /**
         * Called when the service could not be resolved
         */
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            // The error code is not passed on; listeners receive only the service info.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_RESOLVE_FAILED, serviceInfo));
        }
    }

    /**
     * Handler
     */
    private static class Handler extends android.os.Handler {

        /**
         * NSD
         */
        private WeakReference<NsdServiceInfoResolver> mNdsResolverRef = null;

        /**
         * Constructor
         */
        public Handler(NsdServiceInfoResolver ndsResolver) {
            mNdsResolverRef = new WeakReference<>(ndsResolver);
        }

        /**
         * Destroys
         */
        public void destroy() {
            // After this, every message still queued for or later sent to this Handler is ignored.
            mNdsResolverRef = null;
        }

        /**
         * Handles messages
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final NsdServiceInfoResolver ndsResolver = mNdsResolverRef != null? mNdsResolverRef.get() : null;
            final NsdServiceInfo serviceInfo = (NsdServiceInfo) msg.obj;
            // A message is dropped when the resolver is gone or detached, or when it carries no
            // service info, even for a failure.
            if (ndsResolver != null && serviceInfo != null) {
                switch (msg.what) {
                    case MSG_ON_RESOLVED: {
                        ndsResolver.onServiceResolved(serviceInfo);
                        break;
                    }
                    case MSG_ON_RESOLVE_FAILED: {
                        ndsResolver.onServiceResolveFailed(serviceInfo);
                        break;
                    }
                    default: {
                        // Only the two message codes above are ever sent, so any other value trips
                        // the assertion.
                        Assert.ASSERT();
                        break;
                    }
                }
            }
        }
    }
}
