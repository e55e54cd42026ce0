/*
 * Keeps one process-wide instance that coordinates audio focus, the platform audio mode and an
 * AudioRouter around a voice-communication session. activate requests focus for the voice-call
 * stream and, when granted, marks the session active, activates the router and switches to
 * communication mode; deactivate undoes these steps. Permanent focus loss, a failed activation or
 * a phone call going off-hook while active each tell registered listeners onInterrupted, and route
 * changes from the router are forwarded as onRoutesUpdated. Listeners are held only through weak
 * references, so callers must keep their own strong references.
 */
package com.telvovia.commonlib.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.Log;

import java.lang.ref.WeakReference;

public class AudioManager {

    public interface Listener {

        void onInterrupted();

        void onRoutesUpdated(int availableRoutes, int currentRoute);
    }

    private final static Log.Logger LOGGER = new Log.Logger(AudioManager.class);
    /**
     * Created eagerly when the class loads, so Application.getInstance() must already be available
     * and the loading thread needs a Looper for the Handler below.
     */
    private final static AudioManager INSTANCE = new AudioManager();

    private final Listeners<WeakReference<Listener>> mListeners =
            new Listeners<WeakReference<Listener>>();
    /**
     * A no-argument Handler binds to the Looper of the thread that creates the singleton;
     * interrupted events posted by postInterruptedEvent run there.
     */
    private final Handler mHandler = new Handler();
    private AudioRouter mAudioRouter = null;
    private android.media.AudioManager mNativeAudioManager = null;
    private TelephonyManager mTelephonyManager = null;
    private boolean mIsActive = false;
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // An off-hook call only notifies listeners, synchronously in this callback; it does
            // not deactivate, so mIsActive stays true until deactivate is called.
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (mIsActive) {
                    for (WeakReference<Listener> listenerRef : mListeners) {
                        final Listener listener = listenerRef.get();
                        if (listener != null) {
                            listener.onInterrupted();
                        }
                    }
                }
            }
        }
    };

    private final android.media.AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener =
            new android.media.AudioManager.OnAudioFocusChangeListener() {

                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        // Only permanent loss is handled; transient losses fall to default and
                        // leave the session active. Deactivating before posting means listeners
                        // already see isActive() false when the event arrives.
                        case android.media.AudioManager.AUDIOFOCUS_LOSS:
                            if (mIsActive) {
                                deactivate();
                                postInterruptedEvent();
                            }
                            break;
                        default:
                            break;
                    }
                }
            };

    private final AudioRouter.Listener mAudioRouterListener = new AudioRouter.Listener() {
        @Override
        public void onRoutesUpdated(int availableRoutes, int currentRoute) {
            // Cleared references are skipped, and route updates are forwarded synchronously
            // whether or not the session is active.
            for (WeakReference<Listener> listenerRef : mListeners) {
                final Listener listener = listenerRef.get();
                if (listener != null) {
                    listener.onRoutesUpdated(availableRoutes, currentRoute);
                }
            }
        }
    };

    private final Runnable mInterruptedRunnable = new Runnable() {
        @Override
        public void run() {
            for (WeakReference<Listener> listenerRef : mListeners) {
                final Listener listener = listenerRef.get();
                if (listener != null) {
                    listener.onInterrupted();
                }
            }
        }
    };

    private AudioManager() {
        final Application application = Application.getInstance();
        mAudioRouter = new AudioRouter();
        mNativeAudioManager =
                (android.media.AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        mTelephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        // Call-state listening starts with the singleton and is not stopped anywhere in this
        // class.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        mAudioRouter.addListener(mAudioRouterListener);
    }

    public static AudioManager getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    public void activate() {
        // A repeated activate while active does nothing. On failure, deactivateAudioState still
        // runs to release focus and reset the router and mode, and listeners get an interrupted
        // event.
        if (!mIsActive) {
            final boolean result = tryActivateAudioState();

            if (!result) {
                deactivateAudioState();
                postInterruptedEvent();
            }
        }
    }

    public void deactivate() {
        if (mIsActive) {
            deactivateAudioState();
        }
    }

    public boolean isActive() {
        return mIsActive;
    }

    private boolean tryActivateAudioState() {
        boolean result = false;
        if (requestAudioFocus()) {
            // The flag is set before the router and mode change, and a failed setMode is only
            // logged, so activation still counts as successful.
            mIsActive = true;
            mAudioRouter.activate();
            try {
                mNativeAudioManager.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
            } catch (Exception e) {
                LOGGER.e("Failed to setup native audio manager", e);
            }
            result = true;
        }
        return result;
    }

    private void deactivateAudioState() {
        // Every step runs regardless of the current state, which activate relies on to clean up
        // after a refused focus request.
        mIsActive = false;
        abandonAudioFocus();
        mAudioRouter.deactivate();
        try {
            mNativeAudioManager.setMode(android.media.AudioManager.MODE_NORMAL);
        } catch (Exception e) {
            LOGGER.e("Failed to back to defaults native audio manager", e);
        }
    }

    @NonNull
    public AudioRouter getAudioRouter() {
        return mAudioRouter;
    }

    public android.media.AudioManager getNativeAudioManager() {
        return mNativeAudioManager;
    }

    @SuppressWarnings("deprecation")
    public void playNotificationRingtone(int streamType) {
        try {
            final Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            final Ringtone ringtone = RingtoneManager.getRingtone(Application.getInstance(),
                    ringtoneUri);
            // Audio attributes exist only from Lollipop; on older versions the ringtone plays on
            // its default stream and streamType is not applied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
                attributesBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
                attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
                attributesBuilder.setLegacyStreamType(streamType);
                ringtone.setAudioAttributes(attributesBuilder.build());
            }
            ringtone.play();
        } catch (Exception e) {
            // Any failure while building or playing the ringtone is logged rather than thrown.
            LOGGER.e("Failed to play notification ringtone", e);
        }
    }

    private boolean requestAudioFocus() {
        boolean result = false;
        // Releases any focus this listener already holds before requesting it again.
        abandonAudioFocus();
        // No request is made while a phone call is off-hook, so activate fails and reports an
        // interruption in that case.
        if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
            final int status = mNativeAudioManager.requestAudioFocus(mAudioFocusChangeListener,
                    android.media.AudioManager.STREAM_VOICE_CALL,
                    android.media.AudioManager.AUDIOFOCUS_GAIN);
            if (status == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                result = true;
            }
        }
        return result;
    }

    private void abandonAudioFocus() {
        mNativeAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
    }

    private void postInterruptedEvent() {
        // Removing before posting collapses several interruptions raised before the handler runs
        // into a single onInterrupted per listener.
        mHandler.removeCallbacks(mInterruptedRunnable);
        mHandler.post(mInterruptedRunnable);
    }
}
