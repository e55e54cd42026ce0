package com.telvovia.commonlib.net.nsd;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Message;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.Log;

import java.lang.ref.WeakReference;

/**
 * Advertises mServiceName on mPortNumber as an "_http._tcp." DNS-SD service. Registration
 * callbacks are reposted to a Handler on the thread that called start().
 */
@TargetApi(21)
public class NsdServer {

    /**
     * States
     */
    public static final int STATE_STOPPED = 0;
    public static final int STATE_STARTING = 1;
    public static final int STATE_STARTED = 2;

    /**
     * Messages fired from the NsdServer.RegistrationListenerImpl instance and processed in the NsdServer.Handler instance.
     */
    private static final int MSG_ON_STARTED = 1;
    private static final int MSG_ON_STOPPED = 2;

    /**
     * Service type
     */
    private static final String SERVICE_TYPE = "_http._tcp.";

    /**
     * Logger
     */
    private static final Log.Logger LOGGER = new Log.Logger(NsdServer.class);

    /**
     * Listener
     */
    public interface Listener {
        void onStateChanged(int state);
    }

    /**
     * Listeners
     */
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();

    /**
     * Service settings. They are not supposed to change once the server has started.
     */
    private final NsdManager mNsdManager;
    /**
     * Kept as requested; a name the system changes on conflict is not stored here.
     */
    private final String mServiceName;
    private final int mPortNumber;

    /**
     * State
     */
    private int mState = STATE_STOPPED;

    /**
     * NSD stuff
     */
    private RegistrationListenerImpl mRegistrationListener = null;

    /**
     * Constructor
     */
    public NsdServer(Context context, String serviceName, int portNumber) {
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        mServiceName = serviceName;
        mPortNumber = portNumber;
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
     * Starts
     */
    public void start() {
        if (Nsd.isSupported()) {
            // Only a stopped server may register; otherwise the current registration is left as it
            // is.
            if (!Assert.ASSERT(mState == STATE_STOPPED)) {
                return;
            }

            final NsdServiceInfo serviceInfo = new NsdServiceInfo();
            serviceInfo.setServiceType(SERVICE_TYPE);
            serviceInfo.setServiceName(mServiceName);
            serviceInfo.setPort(mPortNumber);
            // A new handler per registration is bound to the caller's Looper; the previous one was
            // detached in stop(), so its late callbacks are dropped.
            mRegistrationListener = new RegistrationListenerImpl(new Handler(this));
            mNsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);
            // Set after the request; MSG_ON_STARTED arrives later through the handler, so
            // listeners see STARTING before STARTED.
            setState(STATE_STARTING);
        }
    }

    /**
     * Stops
     */
    public void stop() {
        if (Nsd.isSupported()) {
            if (mRegistrationListener != null) {
                try {
                    mNsdManager.unregisterService(mRegistrationListener);
                } catch (IllegalArgumentException e) {
                    // The platform already dropped this listener (e.g. after a failed registration).
                    LOGGER.e("NSD listener was not registered: " + e.getMessage());
                }
                // Detaches the handler, so the onServiceUnregistered that follows this call is not
                // delivered.
                mRegistrationListener.destroy();
                mRegistrationListener = null;
            }

            // Also reached from MSG_ON_STOPPED; there is no notification if already stopped.
            setState(STATE_STOPPED);
        }
    }

    /**
     * Sets state
     */
    private void setState(int state) {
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
     * Registration listener
     */
    private static class RegistrationListenerImpl implements NsdManager.RegistrationListener {

        /**
         * Handler
         */
        private final Handler mHandler;

        /**
         * Constructor
         */
        public RegistrationListenerImpl(Handler handler) {
            mHandler = handler;
        }

        /**
         * Destroys
         */
        public void destroy() {
            mHandler.destroy();
        }

        /**
         * Called when the Service Register call triggered by registerService has successfully completed.
         * The service name may be different from that originally requested, if renaming happened on conflicts.
         */
        public void onServiceRegistered(NsdServiceInfo serviceInfo) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_STARTED));
        }

        /**
         * Called when the Service Register call triggered by RegisterService fails.
         * This is only called for errors that occur before the registration process starts.
         */
        public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            // The service won't run now. Let's stop the service
            LOGGER.e("Failed to start NSD server: " + errorCode);
            // A failed registration ends in STATE_STOPPED, so start() may be called again.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_STOPPED));
        }

        /**
         * Called when an ongoing Service Unregister call has completed.
         */
        public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_STOPPED));
        }

        /**
         * Called when the UnregisterService call fails.
         */
        public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            // The service won't stop now. Let's stop the service
            LOGGER.e("Failed to stop NSD server: " + errorCode);
            // An unregistration failure is handled like success: the server is marked stopped.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_STOPPED));
        }
    }

    /**
     * Handler
     */
    private static class Handler extends android.os.Handler {

        /**
         * NSD
         */
        private WeakReference<NsdServer> mNdsServerRef = null;

        /**
         * Constructor
         */
        public Handler(NsdServer ndsServer) {
            // Weak so queued messages do not keep the server alive; destroy() clears it.
            mNdsServerRef = new WeakReference<>(ndsServer);
        }

        /**
         * Destroys
         */
        public void destroy() {
            mNdsServerRef = null;
        }

        /**
         * Handles messages
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final NsdServer ndsServer = mNdsServerRef != null? mNdsServerRef.get() : null;
            if (ndsServer != null) {
                switch (msg.what) {
                    case MSG_ON_STARTED: {
                        ndsServer.setState(STATE_STARTED);
                        break;
                    }
                    case MSG_ON_STOPPED: {
                        // Every stop or failure path goes through stop(), which releases the
                        // listener and reaches STATE_STOPPED.
                        ndsServer.stop();
                        break;
                    }
                    default: {
                        Assert.ASSERT();
                        break;
                    }
                }
            }
        }
    }
}
