package com.telvovia.commonlib.net.nsd;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Message;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Discovers "_http._tcp." services over DNS-SD and keeps the found ones in a list keyed by service
 * type and name. NsdManager callbacks are reposted to a Handler, so state and list changes happen
 * on the thread that called start().
 */
@TargetApi(21)
public class NsdClient {

    /**
     * States
     */
    public static final int STATE_STOPPED = 0;
    public static final int STATE_STARTING = 1;
    public static final int STATE_STARTED = 2;

    /**
     * Messages fired from the NsdClient.DiscoveryListenerImpl instance and processed in the Handler.
     */
    private static final int MSG_ON_STARTED = 1;
    private static final int MSG_ON_STOPPED = 2;
    private static final int MSG_ON_SERVICE_FOUND = 3;
    private static final int MSG_ON_SERVICE_LOST = 4;

    /**
     * Service type
     */
    private static final String SERVICE_TYPE = "_http._tcp.";

    /**
     * Logger
     */
    private static final Log.Logger LOGGER = new Log.Logger(NsdClient.class);

    /**
     * Listener
     */
    public interface Listener {
        void onStateChanged(int state);
        void onServicesUpdated();
    }

    /**
     * Listeners
     */
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();

    /**
     * NSD manager
     */
    private final NsdManager mNsdManager;

    /**
     * Discovered services
     */
    private final ArrayList<NsdServiceInfo> mDiscoveredServices = new ArrayList<>();

    /**
     * State
     */
    private int mState = STATE_STOPPED;

    /**
     * NSD stuff
     */
    private DiscoveryListenerImpl mDiscoveryListener = null;

    /**
     * Constructor
     */
    public NsdClient(Context context) {
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    /**
     * Listeners
     */
    public void addListener(Listener listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    /**
     * Gets state
     */
    public int getState() {
        return mState;
    }

    /**
     * Gets a list of discovered services.
     */
    public List<NsdServiceInfo> getDiscoveredServices() {
        // This is the same list the handler updates, not a copy.
        return mDiscoveredServices;
    }

    /**
     * Starts
     */
    public void start() {
        // Without NSD support, start and stop do nothing and the state stays STATE_STOPPED.
        if (Nsd.isSupported()) {
            // Only a stopped client may start; in any other state this returns and leaves the
            // running discovery untouched.
            if (!Assert.ASSERT(mState == STATE_STOPPED)) {
                return;
            }

            // A fresh Handler per run is created with the calling thread's Looper, so start() must
            // run on a Looper thread. The old handler was detached in stop(), so late callbacks
            // from a previous run are dropped.
            mDiscoveryListener = new DiscoveryListenerImpl(new Handler(this));
            // Results from a previous run are discarded before the new discovery begins.
            mDiscoveredServices.clear();
            mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
            // Set after the request so listeners see STARTING first; MSG_ON_STARTED only arrives
            // later through the handler.
            setState(STATE_STARTING);
        }
    }

    /**
     * Stops
     */
    public void stop() {
        if (Nsd.isSupported()) {
            if (mDiscoveryListener != null) {
                // This must be the same listener instance that was given to discoverServices().
                mNsdManager.stopServiceDiscovery(mDiscoveryListener);
                // Detaches the handler so callbacks still in flight for this listener no longer
                // reach the client.
                mDiscoveryListener.destroy();
                mDiscoveryListener = null;
            }

            // setState skips the notification when already stopped.
            setState(STATE_STOPPED);
        }
    }

    /**
     * Sets state
     */
    private void setState(int state) {
        // Listeners are notified only on a real change.
        if (mState != state) {
            mState = state;
            onStateChanged();
        }
    }

    /**
     * Called when state was updated
     */
    private void onStateChanged() {
        for (WeakReference<Listener> listenerRef : mListeners) {
            Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onStateChanged(mState);
            }
        }
    }

    /**
     * Called after the list of discovered services has been updated.
     */
    private void onServicesUpdated() {
        for (WeakReference<Listener> listenerRef : mListeners) {
            Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onServicesUpdated();
            }
        }
    }

    /**
     * Discovery listener
     */
    private static class DiscoveryListenerImpl implements NsdManager.DiscoveryListener {

        /**
         * Handler
         */
        private final Handler mHandler;

        /**
         * Constructor
         */
        public DiscoveryListenerImpl(Handler handler) {
            mHandler = handler;
        }

        /**
         * Destroys
         */
        public void destroy() {
            mHandler.destroy();
        }

        /**
         * Called as soon as service discovery begins.
         */
        public void onDiscoveryStarted(String serviceType) {
            // Callbacks may arrive on another thread, so every event is posted to the handler
            // instead of touching the client directly.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_STARTED));
        }

        /**
         * Called when the start discovery call fails.
         */
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            // The service won't run now. Let's stop the service
            LOGGER.e("Failed to start NSD client: " + errorCode);
            // A start failure is treated like a stop, so the client returns to STATE_STOPPED and
            // can be started again.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_STOPPED));
        }

        /**
         * Called when service discovery has stopped.
         */
        public void onDiscoveryStopped(String serviceType) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_STOPPED));
        }

        /**
         * Called when the stop discovery call fails.
         */
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            // The service won't stop now. Let's stop the service
            LOGGER.e("Failed to stop NSD client: " + errorCode);
            // A stop failure also ends in STATE_STOPPED; nothing is retried.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_STOPPED));
        }

        /**
         * Called when the Service Discovery detects and has resolved (discovered) a service instance whose type matches that passed to discoverServices().
         */
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            // The service info travels as msg.obj; the handler ignores a null one.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_SERVICE_FOUND, serviceInfo));
        }

        /**
         * A service instance was lost. This is called when a service which was previously discovered via discoverServices stops being advertised.
         * This callback is not called for services that disappear simultaneously with their network (e.g., on Wi-Fi down.
         * ServiceLost is only sent when we lose a service but still have connectivity.)
         */
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_SERVICE_LOST, serviceInfo));
        }
    }

    /**
     * Handler
     */
    private static class Handler extends android.os.Handler {

        /**
         * NSD
         */
        private WeakReference<NsdClient> mNdsClientRef = null;

        /**
         * Constructor
         */
        public Handler(NsdClient ndsClient) {
            // Holds the client weakly so pending messages do not keep it alive; after destroy()
            // later messages are ignored.
            mNdsClientRef = new WeakReference<>(ndsClient);
        }

        /**
         * Destroys
         */
        public void destroy() {
            mNdsClientRef = null;
        }

        /**
         * Handles messages
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Null after destroy() or once the client is collected; the message is then dropped.
            final NsdClient ndsClient = mNdsClientRef != null? mNdsClientRef.get() : null;
            if (ndsClient != null) {
                switch (msg.what) {
                    case MSG_ON_STARTED: {
                        ndsClient.setState(STATE_STARTED);
                        break;
                    }
                    case MSG_ON_STOPPED: {
                        // The platform has already dropped the listener, so it is released
                        // here without unregistering and the state becomes STATE_STOPPED.
                        if (ndsClient.mDiscoveryListener != null) {
                            ndsClient.mDiscoveryListener.destroy();
                            ndsClient.mDiscoveryListener = null;
                        }
                        ndsClient.setState(STATE_STOPPED);
                        break;
                    }
                    case MSG_ON_SERVICE_FOUND: {
                        final NsdServiceInfo foundServiceInfo = (NsdServiceInfo) msg.obj;
                        if (foundServiceInfo != null) {
                            // A service with the same type and name is replaced in place, keeping
                            // its position, rather than listed twice.
                            final int index = getServiceInfoIndex(foundServiceInfo);
                            if (index != -1) {
                                ndsClient.mDiscoveredServices.set(index, foundServiceInfo);

                            } else {
                                ndsClient.mDiscoveredServices.add(foundServiceInfo);
                            }

                            ndsClient.onServicesUpdated();
                        }

                        break;
                    }

                    case MSG_ON_SERVICE_LOST: {
                        final NsdServiceInfo lostServiceInfo = (NsdServiceInfo) msg.obj;
                        if (lostServiceInfo != null) {
                            final int index = getServiceInfoIndex(lostServiceInfo);
                            // Unknown services are ignored and listeners are not notified.
                            if (index != -1) {
                                ndsClient.mDiscoveredServices.remove(index);
                                ndsClient.onServicesUpdated();
                            }
                        }

                        break;
                    }
                    default: {
                        // Only the four MSG_ constants above are ever sent.
                        Assert.ASSERT();
                        break;
                    }
                }
            }
        }

        /**
         * Gets index of the specified service info
         */
        private int getServiceInfoIndex(NsdServiceInfo serviceInfo) {
            // Returns -1 when no entry matches or the client is gone. Matching uses type and name
            // only, not host or port.
            final NsdClient ndsClient = mNdsClientRef != null? mNdsClientRef.get() : null;
            if (ndsClient != null) {
                for (int i = 0; i < ndsClient.mDiscoveredServices.size(); i++) {
                    final NsdServiceInfo storedServiceInfo = ndsClient.mDiscoveredServices.get(i);
                    if (TextUtils.equals(storedServiceInfo.getServiceType(), serviceInfo.getServiceType()) &&
                        TextUtils.equals(storedServiceInfo.getServiceName(), serviceInfo.getServiceName())) {
                        return i;
                    }
                }
            }

            return -1;
        }
    }
}
