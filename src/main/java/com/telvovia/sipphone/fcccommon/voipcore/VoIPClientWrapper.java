/*
 * Singleton bridge between Java callers and a native VoIP library. The constructor loads the
 * shared library once, and the public methods forward engine, call, codec and audio-processing
 * requests to private native methods. mInitialized is set only when the library loads, and the
 * engine, call, codec and audio methods check it first, so without the library commands do nothing
 * and getters return null, -1, false or 0. Events travel the other way through the static
 * onVoIPEngineAction, which wraps them in ActionData and posts them to mHandler. Its
 * dispatchMessage then calls the matching Listener method on each registered listener still
 * reachable through its WeakReference.
 */
package com.telvovia.sipphone.fcccommon.voipcore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Hardware;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.Log;

import java.lang.ref.WeakReference;

@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class VoIPClientWrapper {

    /*
     * Constants
     */
    private static final int MSG_ACTION = 0;

    // * Actions
    private static final int ACTION_ON_VOIP_ENGINE_STARTED = 0;
    /**
     * Action codes 0 to 10 select a branch in dispatchMessage; any other code reaches the default
     * branch and its Assert.ASSERT call.
     */
    private static final int ACTION_ON_VOIP_ENGINE_STOPPED = 1;
    private static final int ACTION_ON_CALL_STARTED = 2;
    private static final int ACTION_ON_CALL_HANGED_UP = 3;
    private static final int ACTION_ON_CALL_HELD = 4;
    private static final int ACTION_ON_CALL_MUTED = 5;
    private static final int ACTION_ON_DTMF_SENT = 6;
    private static final int ACTION_ON_CALL_STATE_CHANGED = 7;
    private static final int ACTION_ON_CALL_RT_MESSAGE = 8;
    private static final int ACTION_ON_MEDIA_STATE_CHANGED = 9;
    private static final int ACTION_ON_ACTIVE_SPEAKER = 10;

    public static final int CALL_STATE_IDLE = 0;
    public static final int CALL_STATE_TRYING = 1;
    public static final int CALL_STATE_RINGING = 2;
    public static final int CALL_STATE_HOLD = 3;
    public static final int CALL_STATE_ACTIVE = 4;
    public static final int CALL_STATE_CONGESTION = 5;
    public static final int CALL_STATE_TERMINATING = 6;
    public static final int CALL_STATE_TERMINATED = 7;

    /**
     * Media-state codes share numbers with the call-state codes but not meanings. 3 and 4 line up
     * with HOLD and ACTIVE, while 5 and 6 here are TERMINATING and TERMINATED, against CONGESTION
     * and TERMINATING among the call states.
     */
    public static final int CALL_MEDIA_STATE_HOLD = 3;
    public static final int CALL_MEDIA_STATE_ACTIVE = 4;
    public static final int CALL_MEDIA_STATE_TERMINATING = 5;
    public static final int CALL_MEDIA_STATE_TERMINATED = 6;

    public static final int VOLUME_NORMAL = 0;
    public static final int VOLUME_HALF = 1;

    public static final int MEDIA_TYPE_NONE = 0;
    public static final int MEDIA_TYPE_AUDIO = 1;
    public static final int MEDIA_TYPE_SCREEN_SHARING = 2;

    public static final int ACTIVE_SPEAKER_SILENCE = 0x0FFFFFFF;

    // * Return codes
    public static final int ERR_NONE = 1;
    /**
     * ERR_NONE above is 1, so the failure codes run from 2 to 11 and 0 is none of them.
     */
    public static final int ERR_CALL_ALREADY_EXISTS = 2;
    public static final int ERR_CALL_NOT_FOUND = 3;
    public static final int ERR_CALL_NOT_ACTIVE = 4;
    public static final int ERR_CALL_INIT_FAILED = 5;
    public static final int ERR_MUTE_FAILED = 6;
    public static final int ERR_CALL_HOLD_FAILED = 7;
    public static final int ERR_INVALID_DTMF_CODE = 8;
    public static final int ERR_INVALID_MEDIA_TYPE = 9;
    public static final int ERR_NETWORK_ERROR = 10;
    public static final int ERR_DISCARDED = 11;

    /*
     * * Data
     */

    // * Singleton instance
    private static final VoIPClientWrapper INSTANCE = new VoIPClientWrapper();

    // * Flags
    private boolean mInitialized = false;

    // * Listeners
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();

    // * Handler
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        // Overriding dispatchMessage means each message is handled here directly. The Handler is
        // created with no Looper argument while INSTANCE is built, so it belongs to the Looper of
        // the thread that first loads this class. All listener callbacks run on that thread, in
        // the order events were posted, and that thread needs a Looper or the Handler constructor
        // throws.
        @Override
        public void dispatchMessage(Message msg) {

            // Drops queued events when the native library never loaded.
            if (!mInitialized) {
                return;
            }

            switch (msg.what) {
                case MSG_ACTION:
                    // Only onVoIPEngineAction posts MSG_ACTION, and it always attaches an
                    // ActionData, so this cast holds.
                    ActionData data = (ActionData) msg.obj;
                    switch (data.mAction) {

                        case ACTION_ON_VOIP_ENGINE_STARTED:
                            for (WeakReference<Listener> listenerRef : mListeners) {
                                // get() returns null once the listener has been garbage-collected;
                                // such entries are skipped here, not removed.
                                final Listener listener = listenerRef.get();
                                if (listener != null) {
                                    listener.onVoIPEngineStarted();
                                }
                            }
                            break;

                        case ACTION_ON_VOIP_ENGINE_STOPPED:
                            for (WeakReference<Listener> listenerRef : mListeners) {
                                final Listener listener = listenerRef.get();
                                if (listener != null) {
                                    listener.onVoIPEngineStopped();
                                }
                            }
                            break;

                        case ACTION_ON_CALL_STARTED:
                            for (WeakReference<Listener> listenerRef : mListeners) {
                                final Listener listener = listenerRef.get();
                                if (listener != null) {
                                    // mArg1 is the arg1 given to onVoIPEngineAction; mArg2 is
                                    // ignored for this action.
                                    listener.onCallStarted(data.mArg1);
                                }
                            }
                            break;

                        case ACTION_ON_CALL_HANGED_UP:
                            for (WeakReference<Listener> listenerRef : mListeners) {
                                final Listener listener = listenerRef.get();
                                if (listener != null) {
                                    listener.onCallHangedUp(data.mArg1);
                                }
                            }
                            break;

                        case ACTION_ON_CALL_HELD:
                            for (WeakReference<Listener> listenerRef : mListeners) {
                                final Listener listener = listenerRef.get();
                                if (listener != null) {
                                    listener.onCallHeld(data.mArg1);
                                }
                            }
                            break;

                        case ACTION_ON_CALL_MUTED:
                            for (WeakReference<Listener> listenerRef : mListeners) {
                                final Listener listener = listenerRef.get();
                                if (listener != null) {
                                    listener.onCallMuted(data.mArg1);
                                }
                            }
                            break;

                        case ACTION_ON_DTMF_SENT:
                            for (WeakReference<Listener> listenerRef : mListeners) {
                                final Listener listener = listenerRef.get();
                                if (listener != null) {
                                    listener.onDTMFSent(data.mArg1);
                                }
                            }
                            break;

                        case ACTION_ON_CALL_STATE_CHANGED:
                            for (WeakReference<Listener> listenerRef : mListeners) {
                                final Listener listener = listenerRef.get();
                                if (listener != null) {
                                    listener.onCallStateChanged(data.mArg1);
                                }
                            }
                            break;

                        case ACTION_ON_CALL_RT_MESSAGE:
                            for (WeakReference<Listener> listenerRef : mListeners) {
                                final Listener listener = listenerRef.get();
                                if (listener != null) {
                                    // mObj is the String passed to onVoIPEngineAction, so the cast
                                    // holds; it is null if that call passed null.
                                    listener.onCallRtMessage((String) data.mObj);
                                }
                            }
                            break;

                        case ACTION_ON_MEDIA_STATE_CHANGED:
                            for (WeakReference<Listener> listenerRef : mListeners) {
                                final Listener listener = listenerRef.get();
                                if (listener != null) {
                                    // Both ints are forwarded: arg1 as callState and arg2 as
                                    // callMediaState.
                                    listener.onMediaStateChanged(data.mArg1, data.mArg2);
                                }
                            }
                            break;

                        case ACTION_ON_ACTIVE_SPEAKER:
                            for (WeakReference<Listener> listenerRef : mListeners) {
                                final Listener listener = listenerRef.get();
                                if (listener != null) {
                                    // arg1 becomes speakerId and arg2 becomes energyLevel.
                                    listener.onActiveSpeaker(data.mArg1, data.mArg2);
                                }
                            }
                            break;

                        default:
                            Assert.ASSERT();
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Runs once, while INSTANCE is created; mInitialized turns true only if loadLibrary returns
     * normally. UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch.
     * Without that catch, a missing library would escape class initialization and every later use
     * of the class would fail.
     */
    private VoIPClientWrapper() {
        try {
            System.loadLibrary("voip_client_shared");
            mInitialized = true;
        } catch (Exception e) {
            Log.e("Unable to load VoIP library: ", e);
        } catch (UnsatisfiedLinkError e) {
            Log.e("Unable to load VoIP library: ", new Exception(e));
        }
    }

    public static VoIPClientWrapper getInstance() {
        return INSTANCE;
    }

    /**
     * Fixed after construction, because the constructor is the only place that sets the flag.
     */
    public boolean isInitialized() {
        return mInitialized;
    }

    public void addListener(Listener listener) {
        // mListeners holds WeakReference<Listener> entries, so the caller must keep its own strong
        // reference or the listener can be collected and stop getting events.
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    public void initEngine(Context context) {

        if (!mInitialized) {
            return;
        }

        // True when the app's ApplicationInfo carries FLAG_DEBUGGABLE; this value goes to the
        // native engine before the audio parameters are set.
        boolean inDebugging = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        jniInitEngine(inDebugging);

        int audioSamplesRate = Hardware.getAudioSamplesRate(context);
        int audioPacketSize = Hardware.getAudioFramesPerBuffer(context);

        // The frames-per-buffer value is scaled by 4 before it reaches the native layer; for
        // example, 192 becomes 768 and is passed alongside the sample rate.
        audioPacketSize *= 4;
        jniSetAudioParams(audioSamplesRate, audioPacketSize);
    }

    public void destroyEngine() {

        if (!mInitialized) {
            return;
        }

        // After the native shutdown returns, the calling thread blocks for 2000 ms; an
        // InterruptedException ends the wait early and is ignored.
        jniDestroyEngine();
        // Sleep for two seconds
        try {
            Thread.sleep(2000);
        } catch (Exception ignored) {
        }
    }

    public void startCall(String sipUrl, String audioBase) {
        if (!mInitialized) {
            return;
        }
        if (!TextUtils.isEmpty(audioBase) && !audioBase.endsWith("/")) {
            audioBase += '/';
        }
        jniStartCall(sipUrl);
    }

    @SuppressWarnings("UnusedParameters")
    public void startCallWithAudio(String sipUrl, String audioBase) {
        if (!mInitialized) {
            return;
        }
        if (!TextUtils.isEmpty(audioBase) && !audioBase.endsWith("/")) {
            audioBase += '/';
        }
        // Unlike startCall, this requests media type MEDIA_TYPE_AUDIO (1) explicitly.
        jniStartCallWithMedia(sipUrl, MEDIA_TYPE_AUDIO);
    }

    public void endCall() {
        if (!mInitialized) {
            return;
        }
        jniEndCall();
    }

    public void holdCall(boolean hold) {
        if (!mInitialized) {
            return;
        }
        jniHoldCall(hold);
    }

    public void muteCall(boolean mute) {
        if (!mInitialized) {
            return;
        }
        jniMuteCall(mute);
    }

    @SuppressWarnings("unused")
    public void sendDtmf(String dtmfCode) {
        if (!mInitialized) {
            return;
        }
        jniSendDtmf(dtmfCode);
    }

    @SuppressWarnings("unused")
    public void rememberPlayoutVolume() {
        if (!mInitialized) {
            return;
        }
        jniRememberPlayoutVolume();
    }

    public void adjustPlayoutVolume(int volume) {
        if (!mInitialized) {
            return;
        }
        jniAdjustPlayoutVolume(volume);
    }

    public CodecInfo[] getAvailableCodecs() {
        if (!mInitialized) {
            // Returns null, not an empty array, when the library is not loaded, so callers must
            // null-check.
            return null;
        }
        return jniGetAvailableCodecs();
    }

    public void setPreferredCodec(int preferredCodec) {
        if (!mInitialized) {
            return;
        }
        jniSetPreferredCodec(preferredCodec);
    }

    @SuppressWarnings("unused")
    public int getPreferredCodec() {
        if (!mInitialized) {
            // -1 stands for no answer when the library is not loaded.
            return -1;
        }
        return jniGetPreferredCodec();
    }

    @SuppressWarnings("unused")
    public CodecInfo getActiveCodec() {
        if (!mInitialized) {
            return null;
        }
        return jniGetActiveCodec();
    }

    public void setEchoControlStatus(EchoControlStatus ecStatus) {
        if (!mInitialized) {
            return;
        }
        // A null ecStatus throws NullPointerException, but only after the initialized check. The
        // four values are passed in the same order as the EchoControlStatus constructor takes
        // them.
        jniSetEcStatus(ecStatus.isEcEnabled(), ecStatus.getEcMode(), ecStatus.getAecmMode(), ecStatus.isCngEnabled());
    }

    @SuppressWarnings("unused")
    public EchoControlStatus getEchoControlStatus() {
        if (!mInitialized) {
            return null;
        }
        return jniGetEcStatus();
    }

    @SuppressWarnings("unused")
    public void setAutoGainControlStatus(AutoGainControlStatus agcSettings) {
        if (!mInitialized) {
            return;
        }
        // A null argument throws NullPointerException once the library is loaded; the mic flag is
        // passed before the speaker flag.
        jniSetAgcStatus(agcSettings.isMicAgcEnabled(), agcSettings.isSpeakerAgcEnabled());
    }

    @SuppressWarnings("unused")
    public AutoGainControlStatus getAutoGainControlStatus() {
        if (!mInitialized) {
            return null;
        }
        return jniGetAgcStatus();
    }

    public void setNoiseSuppressionStatus(boolean enabled) {
        if (!mInitialized) {
            return;
        }
        jniSetNsStatus(enabled);
    }

    @SuppressWarnings("unused")
    public boolean getNoiseSuppressionStatus() {
        // Short-circuit: the native getter runs only when the library is loaded, and otherwise the
        // result is false.
        return mInitialized && jniGetNsStatus();

    }

    @SuppressWarnings("unused")
    public void setCallingNumber(String callingNumber) {
        if (!mInitialized) {
            return;
        }
        jniSetCallingNumber(callingNumber);
    }

    public void setCallingName(String callingName) {
        if (!mInitialized) {
            return;
        }
        jniSetCallingName(callingName);
    }

    public void sendMessage(String message) {
        if (!mInitialized) {
            return;
        }
        jniSendMessage(message);
    }

    public long getSessionId() {
        // Returns 0 when the library is not loaded.
        return mInitialized ? jniGetSessionId() : 0;
    }

    public void addMedia(int mediaType) {
        if (mInitialized) {
            jniAddMedia(mediaType);
        }
    }

    @SuppressWarnings("unused")
    public void removeMedia(int mediaType) {
        if (mInitialized) {
            jniRemoveMedia(mediaType);
        }
    }

    /**
     * Static event entry point that can be called from any thread. It takes a pooled Message,
     * wraps the four values in a new ActionData and queues it on mHandler, so listeners run later
     * on the handler's thread rather than the caller's. Events are dropped when the library did
     * not load.
     */
    public static void onVoIPEngineAction(int action, int arg1, int arg2, String obj) {
        if (getInstance().mInitialized) {
            final Message msg = getInstance().mHandler.obtainMessage();
            msg.what = MSG_ACTION;
            msg.obj = new ActionData(action, arg1, arg2, obj);
            getInstance().mHandler.sendMessage(msg);
        }
    }

    /*
     * Declaration of native methods
     */

    // * Engine
    private native void jniInitEngine(boolean debugging);

    private native void jniDestroyEngine();

    private native void jniSetAudioParams(int samplesRate, int packetSize);

    // * Call
    private native void jniStartCall(String sipUrl);

    private native void jniStartCallWithMedia(String sipUrl, int mediaType);

    private native void jniEndCall();

    private native void jniHoldCall(boolean hold);

    private native void jniMuteCall(boolean mute);

    private native void jniSendDtmf(String dtmfCode);

    private native void jniRememberPlayoutVolume();

    private native void jniAdjustPlayoutVolume(int volume);

    // * Codecs
    private native CodecInfo[] jniGetAvailableCodecs();

    private native void jniSetPreferredCodec(int codecIdx);

    private native int jniGetPreferredCodec();

    private native CodecInfo jniGetActiveCodec();

    // * Audio processing
    private native void jniSetEcStatus(boolean enable, int ecMode, int aecmMode, boolean cngEnable);

    private native EchoControlStatus jniGetEcStatus();

    private native void jniSetAgcStatus(boolean micAgcStatus, boolean speakerAgcStatus);

    private native AutoGainControlStatus jniGetAgcStatus();

    private native void jniSetNsStatus(boolean enable);

    private native boolean jniGetNsStatus();

    private native void jniSetCallingNumber(String number);

    private native void jniSetCallingName(String name);

    private native void jniSendMessage(String message);

    // * Multi Media
    private native long jniGetSessionId();

    private native void jniAddMedia(int mediaType);

    private native void jniRemoveMedia(int mediaType);

    /*
     * #ActionData class
     */
    private static class ActionData {
        /**
         * Immutable event record (action code, two int arguments and an optional object) that
         * dispatchMessage reads back.
         */
        final private int mAction;
        final private int mArg1;
        final private int mArg2;
        final private Object mObj;

        @SuppressWarnings("SameParameterValue")
        public ActionData(int action, int arg1, int arg2, Object obj) {
            mAction = action;
            mArg1 = arg1;
            mArg2 = arg2;
            mObj = obj;
        }

        @Override
        public String toString() {
            // Prints the fields comma-separated; for example, action 7 with arg1 4, arg2 0 and a
            // null obj gives "7, 4, 0, null".
            return mAction + ", " + mArg1 + ", " + mArg2 + ", " + mObj;
        }
    }

    /*
     * #Listener interface
     */
    public interface Listener {

        /**
         * Each callback below is called once per event for every listener still reachable, on
         * mHandler's thread.
         */
        void onVoIPEngineStarted();

        void onVoIPEngineStopped();

        /**
         * Each error value here is the arg1 passed to onVoIPEngineAction for the matching action.
         */
        void onCallStarted(int error);

        void onCallHangedUp(int error);

        void onCallHeld(int error);

        void onCallMuted(int error);

        void onDTMFSent(int error);

        void onCallStateChanged(int callState);

        void onCallRtMessage(String rtMessage);

        void onMediaStateChanged(int callState, int callMediaState);

        void onActiveSpeaker(int speakerId, int energyLevel);

    }
}
