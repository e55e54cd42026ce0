/*
 * Runs a VoIP call engine inside an Android bound service and exposes it through an AIDL binder.
 * Each binder method becomes a Handler message, so client requests run one at a time on the
 * service's handler thread. Requests such as start, end, hold, mute, DTMF, media, audio routing
 * and status queries are checked against the engine-started flag and the current CallState,
 * forwarded to the VoIPClientWrapper singleton, and recorded as a pending state. The wrapper's
 * callbacks map results and states into CallState and pass every change through setCallState,
 * which drives the ringback tone, Wi-Fi lock, voice audio source, notifications, the periodic
 * duration and active-speaker update, and the conference state. Events go out to two
 * RemoteCallbackList listener sets, errors as a service code combined with a per-operation mask
 * bit. A 30-second stop task stops the service once nothing needs it, and params and caller info
 * are saved on destroy and restored when the engine starts.
 */
package com.telvovia.sipphone.fcccommon.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.telvovia.commonlib.media.AudioManager;
import com.telvovia.commonlib.media.AudioRouter;
import com.telvovia.commonlib.media.MediaPlayer;
import com.telvovia.commonlib.media.MediaPlayerPlaybackParams;
import com.telvovia.commonlib.media.MediaPlayerState;
import com.telvovia.commonlib.tracker.Tracker;
import com.telvovia.commonlib.utils.ActivitiesStack;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.MemoryLeaksManager;
import com.telvovia.commonlib.utils.NetworkUtils;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.conference.Attendee;
import com.telvovia.sipphone.fcccommon.conference.Attendees;
import com.telvovia.sipphone.fcccommon.conference.Conference;
import com.telvovia.sipphone.fcccommon.conference.Group;
import com.telvovia.sipphone.fcccommon.conference.Groups;
import com.telvovia.sipphone.fcccommon.config.BuildConfiguration;
import com.telvovia.sipphone.fcccommon.notification.Notifications;
import com.telvovia.sipphone.fcccommon.voipcore.AutoGainControlStatus;
import com.telvovia.sipphone.fcccommon.voipcore.CodecInfo;
import com.telvovia.sipphone.fcccommon.voipcore.EchoControlStatus;
import com.telvovia.sipphone.fcccommon.voipcore.VoIPClientWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class AbsVoIPClientService extends Service {

    private static final Log.Logger LOGGER = new Log.Logger(AbsVoIPClientService.class);

    /**
     * Service error codes sent to listeners through onError. They fit in the low 16 bits, so
     * trimErrorMask recovers them from a masked code. ERR_SIP_ENGINE_NOT_READY is sent bare, with
     * no mask bit, whenever a request arrives before the engine has started.
     */
    public static final int ERR_NONE = 0;
    public static final int ERR_CALL_ALREADY_EXISTS = 1;
    public static final int ERR_CALL_NOT_FOUND = 2;
    public static final int ERR_CALL_NOT_ACTIVE = 3;
    public static final int ERR_CALL_INIT_FAILED = 4;
    public static final int ERR_CALL_HOLD_FAILED = 5;
    public static final int ERR_MUTE_FAILED = 6;
    public static final int ERR_INVALID_DTMF_CODE = 7;
    public static final int ERR_INVALID_MEDIA_TYPE = 8;
    public static final int ERR_NETWORK_ERROR = 9;
    public static final int ERR_DISCARDED = 10;
    public static final int ERR_SIP_ENGINE_NOT_READY = 11;

    /**
     * Selects the high 16 bits. trimErrorMask clears them and leaves the ERR_ value, and each
     * ERR_MASK_ constant below sets one bit inside this range to name the operation that failed.
     */
    private static final int ERR_MASK = ~0xFFFF;
    /**
     * wrapperErrorToErrorCode ORs one of these with an ERR_ value. Example: a hold that fails with
     * the wrapper's ERR_CALL_NOT_ACTIVE is reported as 0x10000000 | 3 = 0x10000003, and
     * trimErrorMask turns that back into 3.
     */
    public static final int ERR_MASK_START_CALL = 0x40000000;
    public static final int ERR_MASK_END_CALL = 0x20000000;
    public static final int ERR_MASK_CALL_HOLD = 0x10000000;
    public static final int ERR_MASK_CALL_MUTE = 0x8000000;
    public static final int ERR_MASK_DTMF = 0x4000000;

    /**
     * Bit flags combined in mActiveAudioSource. AudioManager is activated while any bit is set and
     * deactivated when the value drops back to ACTIVE_AUDIO_SOURCE_NONE.
     */
    private static final int ACTIVE_AUDIO_SOURCE_NONE = 0;
    private static final int ACTIVE_AUDIO_SOURCE_VOICE = 0x1;
    private static final int ACTIVE_AUDIO_SOURCE_TONE = 0x2;
    private static final int ACTIVE_AUDIO_SOURCE_MEDIA = 0x4;

    /**
     * Argument of startRingtonePlayer. Each value picks one raw asset played in a loop, and any
     * other value trips Assert.ASSERT.
     */
    public static final int RING_TONE_TYPE_RINGBACK = 0;
    public static final int RING_TONE_TYPE_BUSY = 1;

    public static final int AUDIO_ROUTING_SPEAKERPHONE = 0;
    public static final int AUDIO_ROUTING_EARPIECE_HEADSET = 1;

    /**
     * Attendee lists go to conference listeners in batches of at most ATTENDEES_UPDATE_MAX_COUNT
     * entries, with ATTENDEES_UPDATE_DELAY ms between batches.
     */
    public static final int ATTENDEES_UPDATE_DELAY = 100;
    public static final int ATTENDEES_UPDATE_MAX_COUNT = 100;

    /**
     * Delay of MSG_STOP_SERVICE. Every call to scheduleStopServiceTask restarts the full wait.
     */
    private static final int STOP_SERVICE_DELAY = 30000; // 30 seconds

    /**
     * Polling periods of the two self-rescheduling runnables posted on mHandler.
     */
    private static final int MEDIA_PLAYER_PERIODIC_UPDATE_INTERVAL = 500; // ms
    private static final int CALL_PERIODIC_UPDATE_INTERVAL = 500; // ms

    /**
     * Message ids handled by Handler.handleMessage. Binder posts one per remote method, and
     * msg.obj carries that method's argument, boxed when it is a primitive.
     */
    private static final int MSG_ADD_LISTENER = 1;
    private static final int MSG_REMOVE_LISTENER = 2;
    private static final int MSG_ADD_CONFERENCE_LISTENER = 3;
    private static final int MSG_REMOVE_CONFERENCE_LISTENER = 4;
    private static final int MSG_REQUEST_CALL_STATE = 5;
    private static final int MSG_START_CALL = 6;
    private static final int MSG_END_CALL = 7;
    private static final int MSG_HOLD_CALL = 8;
    private static final int MSG_MUTE_CALL = 9;
    private static final int MSG_SEND_DTMF = 10;
    private static final int MSG_INIT_ENGINE = 11;
    private static final int MSG_STOP_SERVICE = 12;
    private static final int MSG_REQUEST_READINESS = 13;
    private static final int MSG_REQUEST_CALL_DURATION = 14;
    private static final int MSG_CONNECTION_TIMEOUT = 15;
    private static final int MSG_REQUEST_CALL_PARAMS = 16;
    private static final int MSG_SET_CALL_PARAMS = 17;
    private static final int MSG_START_RINGTONE_PLAYER = 18;
    private static final int MSG_STOP_RINGTONE_PLAYER = 19;
    private static final int MSG_START_MEDIA_PLAYER = 20;
    private static final int MSG_STOP_MEDIA_PLAYER = 21;
    private static final int MSG_SEND_MESSAGE = 22;
    private static final int MSG_REQUEST_CONFERENCE_STATUS = 23;
    private static final int MSG_ADD_MEDIA = 24;
    private static final int MSG_REMOVE_MEDIA = 25;
    private static final int MSG_UPDATE_NOTIFICATIONS = 26;
    private static final int MSG_REQUEST_AUDIO_ROUTE = 27;
    private static final int MSG_TOGGLE_AUDIO_ROUTE = 28;
    private static final int MSG_SET_PRIMARY_AUDIO_ROUTE = 29;
    private static final int MSG_PAUSE_MEDIA_PLAYER = 30;
    private static final int MSG_RESUME_MEDIA_PLAYER = 31;
    private static final int MSG_SEEK_MEDIA_PLAYER = 32;
    private static final int MSG_REQUEST_MEDIA_PLAYER_STATE = 33;

    /**
     * Runs every request on the looper of the thread that constructed the service. It holds the
     * service only through a weak reference. Once the service is collected, or onDestroy has set
     * mDestroyed, queued messages are dropped without effect.
     */
    private static class Handler extends android.os.Handler {

        private WeakReference<AbsVoIPClientService> mServiceRef = null;

        public Handler(AbsVoIPClientService service) {
            mServiceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final AbsVoIPClientService service = mServiceRef != null ? mServiceRef.get() : null;
            if (service == null || service.mDestroyed) {
                return;
            }
            LOGGER.d("handleMessage: " + msg.what + ", " + msg.obj);
            switch (msg.what) {
                // Posted by scheduleInitEngineTask on each bind or rebind. The engine's start is
                // reported later through onVoIPEngineStarted, not here.
                case MSG_INIT_ENGINE: {
                    VoIPClientWrapper.getInstance().initEngine(service.getApplicationContext());
                    break;
                }
                // Fires STOP_SERVICE_DELAY ms after the last re-arm. If the service is still
                // required, nothing is rescheduled here; the timer starts again only from a binder
                // call, an unbind or a call state change.
                case MSG_STOP_SERVICE: {
                    if (!service.isServiceRequired()) {
                        Log.d("VoIPClientService: Stopping service...");
                        service.stopSelf();
                    }
                    break;
                }
                case MSG_ADD_LISTENER: {
                    service.addListener((IVoIPClientEventListener) msg.obj);
                    break;
                }
                case MSG_REMOVE_LISTENER: {
                    service.removeListener((IVoIPClientEventListener) msg.obj);
                    break;
                }
                case MSG_ADD_CONFERENCE_LISTENER: {
                    service.addConferenceListener((IVoIPClientConferenceEventListener) msg.obj);
                    break;
                }
                case MSG_REMOVE_CONFERENCE_LISTENER: {
                    service.removeConferenceListener((IVoIPClientConferenceEventListener) msg.obj);
                    break;
                }
                // Merges the given params into the stored ones and applies them only if the engine
                // is running.
                case MSG_SET_CALL_PARAMS: {
                    service.setCallParams((CallParams) msg.obj);
                    break;
                }
                // The tone type arrives boxed as an Integer and is unboxed here before use.
                case MSG_START_RINGTONE_PLAYER: {
                    final int toneType = (Integer) msg.obj;
                    service.startRingtonePlayer(toneType);
                    break;
                }
                case MSG_STOP_RINGTONE_PLAYER: {
                    service.stopRingtonePlayer();
                    break;
                }
                case MSG_START_MEDIA_PLAYER: {
                    final String url = (String) msg.obj;
                    service.startMediaPlayer(url);
                    break;
                }
                case MSG_STOP_MEDIA_PLAYER: {
                    service.stopMediaPlayer();
                    break;
                }
                case MSG_PAUSE_MEDIA_PLAYER: {
                    service.pauseMediaPlayer();
                    break;
                }
                case MSG_RESUME_MEDIA_PLAYER: {
                    service.resumeMediaPlayer();
                    break;
                }
                case MSG_SEEK_MEDIA_PLAYER: {
                    final int msec = (Integer) msg.obj;
                    service.seekMediaPlayer(msec);
                    break;
                }
                case MSG_REQUEST_MEDIA_PLAYER_STATE: {
                    service.requestMediaPlayerState();
                    break;
                }
                // msg.obj is the Object[] built in Binder.startCall, read by position: URL,
                // registrar host, withAudio, calling name, calling number, call data. Changing the
                // order on one side needs the same change on the other.
                case MSG_START_CALL: {
                    String url = (String) ((Object[]) msg.obj)[0];
                    String baseUrl = (String) ((Object[]) msg.obj)[1];
                    final Boolean withAudio = (Boolean) ((Object[]) msg.obj)[2];
                    final String callingName = (String) ((Object[]) msg.obj)[3];
                    final String callingNumber = (String) ((Object[]) msg.obj)[4];
                    final CallData callData = (CallData) ((Object[]) msg.obj)[5];

                    // Caller info and call data are stored before startCall runs, so
                    // updateCallerInfo hands these values to the wrapper when the call is placed.
                    service.mCallingName = callingName;
                    service.mCallingNumber = callingNumber;
                    service.mCallState.setCallData(callData);

                    service.startCall(url, baseUrl, withAudio);

                    break;
                }
                case MSG_REQUEST_CALL_STATE: {
                    service.handleRequestCallState();
                    break;
                }
                case MSG_REQUEST_CALL_DURATION: {
                    service.handleRequestCallDuration();
                    break;
                }
                // The boolean for hold and mute arrives boxed and is unboxed by the callee's
                // parameter.
                case MSG_END_CALL: {
                    service.endCall();
                    break;
                }
                case MSG_HOLD_CALL: {
                    service.holdCall((Boolean) msg.obj);
                    break;
                }
                case MSG_MUTE_CALL: {
                    service.muteCall((Boolean) msg.obj);
                    break;
                }
                case MSG_SEND_DTMF: {
                    service.sendDtmf((String) msg.obj);
                    break;
                }
                case MSG_REQUEST_READINESS: {
                    service.handleRequestReadiness();
                    break;
                }
                // Asks NetworkUtils to wake the Wi-Fi connection; no call state is changed.
                case MSG_CONNECTION_TIMEOUT: {
                    LOGGER.d("Trying to reconnect wifi...");
                    NetworkUtils.wakeupWiFi(service);
                    break;
                }
                case MSG_REQUEST_CALL_PARAMS: {
                    service.handleRequestCallParams();
                    break;
                }
                // Passes the text straight to the wrapper, with no engine-started or call state
                // check, unlike the call requests.
                case MSG_SEND_MESSAGE: {
                    final String message = (String) msg.obj;
                    VoIPClientWrapper.getInstance().sendMessage(message);
                    break;
                }
                case MSG_REQUEST_CONFERENCE_STATUS: {
                    service.handleRequestConferenceStatus();
                    break;
                }
                // Media add and remove go straight to the wrapper, and the resulting state comes
                // back through onMediaStateChanged.
                case MSG_ADD_MEDIA: {
                    final int mediaType = (Integer) msg.obj;
                    VoIPClientWrapper.getInstance().addMedia(mediaType);
                    break;
                }
                case MSG_REMOVE_MEDIA: {
                    final int mediaType = (Integer) msg.obj;
                    VoIPClientWrapper.getInstance().removeMedia(mediaType);
                    break;
                }
                // When clearFirst is true, every notification is cancelled before
                // updateNotifications recreates the ones that apply.
                case MSG_UPDATE_NOTIFICATIONS: {
                    final Boolean clearFirst = (Boolean) msg.obj;
                    if (clearFirst) {
                        Notifications.cancelAllNotifications(service);
                    }
                    service.updateNotifications();
                    break;
                }
                case MSG_REQUEST_AUDIO_ROUTE: {
                    service.handleRequestAudioRoute();
                    break;
                }
                case MSG_TOGGLE_AUDIO_ROUTE: {
                    service.toggleAudioRoute();
                    break;
                }
                // The route arrives boxed as an Integer, and setPrimaryAudioRoute rejects it with
                // an error while the engine is not started.
                case MSG_SET_PRIMARY_AUDIO_ROUTE: {
                    final int route = (Integer) msg.obj;
                    service.setPrimaryAudioRoute(route);
                    break;
                }
                // Any message id without a case trips Assert.ASSERT.
                default: {
                    Assert.ASSERT();
                    break;
                }
            }
        }
    }

    /**
     * Both connection callbacks are empty, so an instance keeps no state about the connection.
     */
    private static class LogsServiceConnectionImpl implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    /**
     * AIDL stub handed to clients from onBind. Binder threads never touch service state directly;
     * each method only posts a message, so requests are handled one at a time, in arrival order,
     * on mHandler.
     */
    private static class Binder extends IVoIPClientService.Stub {

        private final WeakReference<AbsVoIPClientService> mServiceRef;

        public Binder(AbsVoIPClientService service) {
            mServiceRef = new WeakReference<>(service);
        }

        /**
         * Re-arms the stop timer before posting, so a client that keeps calling keeps the service
         * alive for another STOP_SERVICE_DELAY ms. If the service has been collected, the request
         * is dropped without any reply.
         */
        private void sendMessage(int msgId, Object obj) {
            final AbsVoIPClientService service = mServiceRef != null ? mServiceRef.get() : null;
            if (service != null) {
                service.scheduleStopServiceTask();
                service.mHandler.sendMessage(service.mHandler.obtainMessage(msgId, obj));
            }
        }

        @Override
        public void addListener(IVoIPClientEventListener listener) throws RemoteException {
            sendMessage(MSG_ADD_LISTENER, listener);
        }

        @Override
        public void removeListener(IVoIPClientEventListener listener) throws RemoteException {
            sendMessage(MSG_REMOVE_LISTENER, listener);
        }

        @Override
        public void addConferenceListener(IVoIPClientConferenceEventListener listener)
                throws RemoteException {
            sendMessage(MSG_ADD_CONFERENCE_LISTENER, listener);
        }

        @Override
        public void removeConferenceListener(IVoIPClientConferenceEventListener listener)
                throws RemoteException {
            sendMessage(MSG_REMOVE_CONFERENCE_LISTENER, listener);
        }

        @Override
        public void requestCallState() throws RemoteException {
            sendMessage(MSG_REQUEST_CALL_STATE, null);
        }

        /**
         * Packs the arguments in the order Handler reads them back for MSG_START_CALL; withAudio
         * is autoboxed to Boolean.
         */
        @Override
        public void startCall(String conferenceUrl, String registrarHost, boolean withAudio,
                              String callingName, String callingNumber, CallData callData)
                throws RemoteException {
            final Object[] params = new Object[]{conferenceUrl, registrarHost, withAudio,
                    callingName, callingNumber, callData};
            sendMessage(MSG_START_CALL, params);
        }

        @Override
        public void endCall() throws RemoteException {
            sendMessage(MSG_END_CALL, null);
        }

        @Override
        public void holdCall(boolean hold) throws RemoteException {
            sendMessage(MSG_HOLD_CALL, hold);
        }

        @Override
        public void muteCall(boolean mute) throws RemoteException {
            sendMessage(MSG_MUTE_CALL, mute);
        }

        @Override
        public void sendDtmf(String code) throws RemoteException {
            sendMessage(MSG_SEND_DTMF, code);
        }

        @Override
        public void requestReadiness() throws RemoteException {
            sendMessage(MSG_REQUEST_READINESS, null);
        }

        @Override
        public void requestCallDuration() throws RemoteException {
            sendMessage(MSG_REQUEST_CALL_DURATION, null);
        }

        @Override
        public void requestCallParams() throws RemoteException {
            sendMessage(MSG_REQUEST_CALL_PARAMS, null);
        }

        @Override
        public void setCallParams(CallParams callParams) throws RemoteException {
            sendMessage(MSG_SET_CALL_PARAMS, callParams);
        }

        @Override
        public void startRingtonePlayer(int tonetype) throws RemoteException {
            sendMessage(MSG_START_RINGTONE_PLAYER, tonetype);
        }

        @Override
        public void stopRingtonePlayer() throws RemoteException {
            sendMessage(MSG_STOP_RINGTONE_PLAYER, null);
        }

        @Override
        public void startMediaPlayer(String url) throws RemoteException {
            sendMessage(MSG_START_MEDIA_PLAYER, url);
        }

        @Override
        public void stopMediaPlayer() throws RemoteException {
            sendMessage(MSG_STOP_MEDIA_PLAYER, null);
        }

        @Override
        public void pauseMediaPlayer() throws RemoteException {
            sendMessage(MSG_PAUSE_MEDIA_PLAYER, null);
        }

        @Override
        public void resumeMediaPlayer() throws RemoteException {
            sendMessage(MSG_RESUME_MEDIA_PLAYER, null);
        }

        @Override
        public void seekMediaPlayer(int msec) throws RemoteException {
            sendMessage(MSG_SEEK_MEDIA_PLAYER, msec);
        }

        @Override
        public void requestMediaPlayerState() throws RemoteException {
            sendMessage(MSG_REQUEST_MEDIA_PLAYER_STATE, null);
        }

        /**
         * Overloads the private sendMessage(int, Object). This one carries the text to forward as
         * MSG_SEND_MESSAGE.
         */
        @Override
        public void sendMessage(String msg) throws RemoteException {
            sendMessage(MSG_SEND_MESSAGE, msg);
        }

        @Override
        public void requestConferenceStatus() throws RemoteException {
            sendMessage(MSG_REQUEST_CONFERENCE_STATUS, null);
        }

        @Override
        public void addMedia(int mediaType) throws RemoteException {
            sendMessage(MSG_ADD_MEDIA, mediaType);
        }

        @Override
        public void removeMedia(int mediaType) throws RemoteException {
            sendMessage(MSG_REMOVE_MEDIA, mediaType);
        }

        @Override
        public void updateNotifications(boolean clearFirst) throws RemoteException {
            sendMessage(MSG_UPDATE_NOTIFICATIONS, clearFirst);
        }

        @Override
        public void requestAudioRoute() throws RemoteException {
            sendMessage(MSG_REQUEST_AUDIO_ROUTE, null);
        }

        @Override
        public void toggleAudioRoute() throws RemoteException {
            sendMessage(MSG_TOGGLE_AUDIO_ROUTE, null);
        }

        @Override
        public void setPrimaryAudioRoute(int route) throws RemoteException {
            sendMessage(MSG_SET_PRIMARY_AUDIO_ROUTE, route);
        }
    }

    /**
     * Client callback sets. RemoteCallbackList drops a callback when its process dies, and every
     * broadcast must pair beginBroadcast with finishBroadcast.
     */
    private final RemoteCallbackList<IVoIPClientEventListener> mListeners =
            new RemoteCallbackList<>();
    private final RemoteCallbackList<IVoIPClientConferenceEventListener> mConferenceListeners =
            new RemoteCallbackList<>();

    private Handler mHandler = null;
    private Binder mBinder = null;
    /**
     * Call state shared with listeners. Most changes go through setCallState, which compares an
     * edited copy against it; MSG_START_CALL and restoreState write call data into it directly.
     */
    private final CallState mCallState = new CallState();
    /**
     * Set when the call state first gains CALL_STATE_MASK_ACTIVE; notifyListenersOnCallDuration
     * subtracts it from the current elapsed time.
     */
    private long mStartCallTime = 0; // based on android.os.SystemClock.elapsedRealtime()
    /**
     * Holds all four params once setCallParams has run. applyCallParams reads them before each
     * call and whenever the audio routes change while the engine runs.
     */
    private CallParams mCallParams = new CallParams();
    /**
     * Local clock in seconds minus the creation time of this client's own attendee. Set in
     * onAttendeeAdded, reset to 0 by restoreState.
     */
    private long mServerTimeShift = 0;
    /**
     * Created in onCreate and held only while the call state is not CALL_STATE_IDLE.
     */
    private WifiManager.WifiLock mWifiLock = null;

    /**
     * True between onBind or onRebind and onUnbind. isServiceRequired keeps the service running
     * while it is set.
     */
    private boolean mBound = false;
    /**
     * Set and cleared only by the wrapper listener. While it is false, most request handlers
     * answer with ERR_SIP_ENGINE_NOT_READY instead of acting.
     */
    private boolean mVoIPEngineStarted = false;
    /**
     * Set in onDestroy so Handler ignores messages still in flight.
     */
    private boolean mDestroyed = false;

    /**
     * Starting a player destroys the previous one first, and stopping it sets the field back to
     * null.
     */
    private MediaPlayer mRingtonePlayer = null;
    private MediaPlayer mMediaPlayer = null;

    private String mCallingName = null;
    private String mCallingNumber = null;

    /**
     * OR of ACTIVE_AUDIO_SOURCE_ bits; for example voice plus tone gives 0x3.
     */
    private int mActiveAudioSource = ACTIVE_AUDIO_SOURCE_NONE;

    /**
     * Replaced by createVoIPServiceConference in onCreate and on each engine start. Only the
     * current instance has mVoIPServiceConferenceListener attached.
     */
    private VoIPServiceConference mVoIPServiceConference = null;
    /**
     * Index of the next attendee to send in the batched attendees update; startAttendeesUpdate
     * resets it to 0.
     */
    private int mAttendeesUpdateIndex = 0;

    /**
     * Filled by onActiveSpeaker and emptied by the call periodic update after each hand-off to the
     * conference.
     */
    private final ActiveSpeakers mActiveSpeakers = new ActiveSpeakers();

    /**
     * Starts true. startCall sets it false and endCall sets it to the app's visibility, and
     * updateNotifications takes the call-ended path only when it is false. Example: a remote
     * hang-up while the app is in the background leaves it false, so the ended notification path
     * runs.
     */
    private boolean mEndCallRequestWhileAppOnTop = true;

    /**
     * The handler is created here, before onCreate, which posts the first stop task through it.
     */
    public AbsVoIPClientService() {
        mHandler = new Handler(this);
    }

    /**
     * Asks the player for its state every MEDIA_PLAYER_PERIODIC_UPDATE_INTERVAL ms, and the answer
     * reaches listeners through mMediaPlayerListener. It keeps rescheduling itself until
     * stopMediaPlayerStatePeriodicUpdate removes it.
     */
    private final Runnable mMediaPlayerStatePeriodicUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            mMediaPlayer.requestState();
            mHandler.postDelayed(mMediaPlayerStatePeriodicUpdateRunnable,
                    MEDIA_PLAYER_PERIODIC_UPDATE_INTERVAL);
        }
    };

    /**
     * While the call state carries CALL_STATE_MASK_ACTIVE, this flushes the collected active speakers
     * every 500 ms and reports the call duration every second run, once per second.
     */
    private final Runnable mCallPeriodicUpdateRunnable = new Runnable() {

        // Counts runs; only even counts send the call duration.
        private int counter = 0;

        @Override
        public void run() {
            ++counter;
            // The collected speakers go to the conference before the buffer is cleared, so all
            // reports between two runs form one batch.
            mVoIPServiceConference.handleActiveSpeakers(mActiveSpeakers);
            mActiveSpeakers.reset();
            if (counter % 2 == 0) {
                notifyListenersOnCallDuration();
            }
            // Keep polling while the call state has the in-call bit set
            final boolean startCall = (mCallState.getCallState() & CallState.CALL_STATE_MASK_ACTIVE) != 0;
            if (startCall) {
                mHandler.postDelayed(mCallPeriodicUpdateRunnable, CALL_PERIODIC_UPDATE_INTERVAL);
            }
        }
    };

    /**
     * Sends the conference's attendees in slices. Example with 250 attendees: the first three runs
     * send 100, 100 and 50, moving the index 0 to 100 to 200 to 250, each 100 ms apart, and the
     * fourth run finds 0 left and reports finished.
     */
    private final Runnable mAttendeesUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            final Attendees srcAttendees = mVoIPServiceConference.getState().mAttendees;
            // A negative difference, when the list has shrunk below the index, also counts as
            // nothing left and ends the update.
            final int numberToAdd = Math.min(srcAttendees.getAttendeesCount() - mAttendeesUpdateIndex,
                    ATTENDEES_UPDATE_MAX_COUNT);
            if (numberToAdd > 0) {
                final Attendees dstAttendees = new Attendees();
                dstAttendees.updateAttendees(srcAttendees, mAttendeesUpdateIndex, numberToAdd);
                notifyConferenceListenersOnAttendeesUpdate(dstAttendees);
                mAttendeesUpdateIndex += numberToAdd;
                mHandler.postDelayed(mAttendeesUpdateRunnable, ATTENDEES_UPDATE_DELAY);
            } else {
                notifyConferenceListenersOnAttendeesUpdateFinished();
            }
        }
    };

    /**
     * On audio interruption tones and media always stop. In the call state set for wrapper state
     * CALL_STATE_CONGESTION the call is ended; in any other state a hold is requested.
     */
    private final AudioManager.Listener mAudioManagerListener = new AudioManager.Listener() {
        @Override
        public void onInterrupted() {
            stopRingtonePlayer();
            stopMediaPlayer();
            if (mCallState.getCallState() == CallState.CALL_STATE_CONGESTED) {
                endCall();
            } else {
                holdCall(true);
            }
        }

        // Route changes always reach listeners. With the engine running, the stored params are
        // pushed again and the resulting params are reported back.
        @Override
        public void onRoutesUpdated(int availableRoutes, int currentRoute) {
            notifyListenersOnAudioRouteChanged();
            if (mVoIPEngineStarted) {
                applyCallParams();
                handleRequestCallParams();
            }
        }
    };

    private final MediaPlayer.Listener mMediaPlayerListener = new MediaPlayer.Listener() {
        @Override
        public void onStateChanged(MediaPlayer player, MediaPlayerState state) {
            notifyListenersOnMediaPlayerState(state);
            // The player reporting STATE_IDLE is torn down. stopMediaPlayer then reports IDLE again,
            // so listeners may see idle twice.
            if (state.getState() == MediaPlayerState.STATE_IDLE) {
                stopMediaPlayer();
            }
        }
    };

    private final MediaPlayer.Listener mRingtonePlayerListener = new MediaPlayer.Listener() {
        @Override
        public void onStateChanged(MediaPlayer player, MediaPlayerState state) {
            // Releases the tone player and its audio source once it reports STATE_IDLE.
            if (state.getState() == MediaPlayerState.STATE_IDLE) {
                stopRingtonePlayer();
            }
        }
    };

    private final VoIPClientWrapper.Listener mVoIPClientWrapperListener = new VoIPClientWrapper.Listener() {
        @Override
        public void onVoIPEngineStarted() {
            mVoIPEngineStarted = true;
            restoreState();
            notifyListenersOnVoIPEngineStarted();
        }

        @Override
        public void onVoIPEngineStopped() {
            // Only the flag and the listeners change here; the call state is left as it is.
            mVoIPEngineStarted = false;
            notifyListenersOnVoIPEngineStopped();
        }

        @Override
        public void onCallStarted(int error) {
            // Wrapper error ERR_NONE means success
            if (error != VoIPClientWrapper.ERR_NONE) {
                LOGGER.e("onCallStarted error: " + error);
                notifyListenersOnError(wrapperErrorToErrorCode(error, ERR_MASK_START_CALL));
                // Wrapper error ERR_CALL_ALREADY_EXISTS maps to ERR_CALL_ALREADY_EXISTS, and the
                // existing call state is kept. Any other failure resets the state to
                // CALL_STATE_IDLE.
                if (error != VoIPClientWrapper.ERR_CALL_ALREADY_EXISTS) {
                    final CallState newState = mCallState.getTransientCopy();
                    newState.setCallState(CallState.CALL_STATE_IDLE);
                    setCallState(newState);
                }
            }
        }

        @Override
        public void onCallHangedUp(int error) {
            if (error != VoIPClientWrapper.ERR_NONE) {
                LOGGER.e("onCallHangedUp error: " + error);
                notifyListenersOnError(wrapperErrorToErrorCode(error, ERR_MASK_END_CALL));
            }
            // A hang-up always ends with CALL_STATE_IDLE, even when the wrapper reports an error.
            final CallState newState = mCallState.getTransientCopy();
            newState.setCallState(CallState.CALL_STATE_IDLE);
            setCallState(newState);
        }

        @Override
        public void onCallHeld(int error) {
            if (error == VoIPClientWrapper.ERR_NONE) {
                final CallState newState = mCallState.getTransientCopy();
                // holdCall stores HOLD_STATE_HOLD_REQUESTED for a requested hold and
                // HOLD_STATE_UNHOLD_REQUESTED for a requested resume. On success, a pending hold
                // becomes HOLD_STATE_HELD and anything else becomes HOLD_STATE_UNHELD.
                newState.setHoldState(mCallState.getHoldState() != CallState.HOLD_STATE_HOLD_REQUESTED
                        ? CallState.HOLD_STATE_UNHELD : CallState.HOLD_STATE_HELD);
                setCallState(newState);
            } else {
                LOGGER.e("onCallHeld error: " + error);
                notifyListenersOnError(wrapperErrorToErrorCode(error, ERR_MASK_CALL_HOLD));
            }
        }

        // Same rule as onCallHeld: on success a pending MUTE_STATE_MUTE_REQUESTED becomes
        // MUTE_STATE_MUTED and every other state becomes MUTE_STATE_UNMUTED. On failure the
        // pending state is left unchanged and only the error goes out.
        @Override
        public void onCallMuted(int error) {
            if (error == VoIPClientWrapper.ERR_NONE) {
                final CallState newState = mCallState.getTransientCopy();
                newState.setMuteState(mCallState.getMuteState() != CallState.MUTE_STATE_MUTE_REQUESTED
                        ? CallState.MUTE_STATE_UNMUTED : CallState.MUTE_STATE_MUTED);
                setCallState(newState);
            } else {
                LOGGER.e("onCallMuted error: " + error);
                notifyListenersOnError(wrapperErrorToErrorCode(error, ERR_MASK_CALL_MUTE));
            }
        }

        @Override
        public void onDTMFSent(int error) {
            if (error != VoIPClientWrapper.ERR_NONE) {
                LOGGER.e("onDTMFSent error: " + error);
                notifyListenersOnError(wrapperErrorToErrorCode(error, ERR_MASK_DTMF));
            } else {
                notifyListenersOnDTMFSent();
            }
        }

        // Wrapper states not listed leave newState at CALL_STATE_IDLE, which clears the call. States
        // CALL_STATE_HOLD and CALL_STATE_ACTIVE share one call state; only CALL_STATE_HOLD also
        // forces HOLD_STATE_HELD.
        @Override
        public void onCallStateChanged(int wrapperState) {
            // Maps wrapper call states to service call states
            int newState = CallState.CALL_STATE_IDLE;
            switch (wrapperState) {
                case VoIPClientWrapper.CALL_STATE_TRYING:
                    newState = CallState.CALL_STATE_ESTABLISHING;
                    break;
                case VoIPClientWrapper.CALL_STATE_RINGING:
                    newState = CallState.CALL_STATE_RINGING;
                    break;
                case VoIPClientWrapper.CALL_STATE_HOLD:
                case VoIPClientWrapper.CALL_STATE_ACTIVE:
                    newState = CallState.CALL_STATE_ACTIVE;
                    break;
                case VoIPClientWrapper.CALL_STATE_CONGESTION:
                    newState = CallState.CALL_STATE_CONGESTED;
                    break;
                case VoIPClientWrapper.CALL_STATE_TERMINATING:
                    newState = CallState.CALL_STATE_TERMINATING;
                    break;
            }
            final CallState callState = mCallState.getTransientCopy();
            callState.setCallState(newState);
            if (wrapperState == VoIPClientWrapper.CALL_STATE_HOLD) {
                callState.setHoldState(CallState.HOLD_STATE_HELD);
            }
            setCallState(callState);
        }

        // The conference model handles the message before listeners receive it.
        @Override
        public void onCallRtMessage(String message) {
            LOGGER.d("onCallRtMessage: " + message);
            mVoIPServiceConference.handleRtMessage(message);
            notifyListenersOnCallRtMessage(message);
        }

        @Override
        public void onMediaStateChanged(int mediaType, int state) {
            LOGGER.d("onMediaStateChanged: " + mediaType + ", " + state);
            switch (mediaType) {
                case VoIPClientWrapper.MEDIA_TYPE_AUDIO: {
                    // Media states CALL_MEDIA_STATE_HOLD and CALL_MEDIA_STATE_ACTIVE count as
                    // active. MEDIA_TYPE_AUDIO is the one setCallState uses to start or stop the
                    // voice audio source.
                    if ((state == VoIPClientWrapper.CALL_MEDIA_STATE_ACTIVE) ||
                            (state == VoIPClientWrapper.CALL_MEDIA_STATE_HOLD)) {
                        addMediaType(CallState.MEDIA_TYPE_AUDIO);
                        Tracker.getInstance().trackEvent("Voice::Start voice call");
                    } else {
                        removeMediaType(CallState.MEDIA_TYPE_AUDIO);
                    }
                    break;
                }
                // Screen sharing follows the same active-or-hold rule as audio, but its bit does
                // not affect the voice audio source.
                case VoIPClientWrapper.MEDIA_TYPE_SCREEN_SHARING: {
                    if ((state == VoIPClientWrapper.CALL_MEDIA_STATE_ACTIVE) ||
                            (state == VoIPClientWrapper.CALL_MEDIA_STATE_HOLD)) {
                        addMediaType(CallState.MEDIA_TYPE_SCREEN_SHARING);
                    } else {
                        removeMediaType(CallState.MEDIA_TYPE_SCREEN_SHARING);
                    }
                    break;
                }
            }
        }

        @Override
        public void onActiveSpeaker(int sessionId, int dbPower) {
            // Reports for ACTIVE_SPEAKER_SILENCE are skipped. The rest accumulate until the call
            // periodic update flushes them.
            if (sessionId != VoIPClientWrapper.ACTIVE_SPEAKER_SILENCE) {
                mActiveSpeakers.update(sessionId, dbPower);
            }
        }
    };

    private final VoIPServiceConference.Listener mVoIPServiceConferenceListener = new VoIPServiceConference.Listener() {
        @Override
        public void onConferenceCreated(Conference conference) {
            notifyConferenceListenersOnConferenceCreated(conference);
        }

        @Override
        public void onConferenceUpdated(Conference conference) {
            notifyConferenceListenersOnConferenceUpdated(conference);
        }

        // Only this client's own attendee, matched by session id, sets the time shift. Example:
        // elapsedRealtime 125000 ms gives 125, and a creation time of 100 gives a shift of 25.
        @Override
        public void onAttendeeAdded(Attendee attendee) {
            notifyConferenceListenersOnAttendeeAdded(attendee);
            if (attendee.getAttendeeData().mSessionId == mCallState.getSessionId()) {
                mServerTimeShift = (android.os.SystemClock.elapsedRealtime() / 1000) -
                        attendee.getAttendeeData().mCreationTime;
                notifyConferenceListenersOnServerTimeShiftChanged();
            }
        }

        @Override
        public void onAttendeeUpdated(Attendee attendee) {
            notifyConferenceListenersOnAttendeeUpdated(attendee);
        }

        @Override
        public void onAttendeeRemoved(Attendee attendee) {
            notifyConferenceListenersOnAttendeeRemoved(attendee);
        }

        // Any single group change sends the conference's whole current group list.
        @Override
        public void onGroupUpdated(Group group) {
            notifyConferenceListenersOnGroupsUpdated(mVoIPServiceConference.getState().mGroups);
        }

        @Override
        public void onActiveSpeakersUpdated(ActiveSpeakers activeSpeakers) {
            notifyConferenceListenersOnActiveSpeakers(activeSpeakers);
        }
    };

    /**
     * Registers with the wrapper and AudioManager and builds the conference model. It then starts
     * the stop timer, so a service that is started but never bound stops after STOP_SERVICE_DELAY
     * ms if isServiceRequired is false.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        MemoryLeaksManager.getInstance().monitorObject(this);

        VoIPClientWrapper.getInstance().addListener(mVoIPClientWrapperListener);

        // Wi-Fi locks are reference counted by default; lockWiFi and unlockWiFi check isHeld so
        // one acquire is matched by one release.
        mWifiLock = ((android.net.wifi.WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE)).createWifiLock("wifilock");

        AudioManager.getInstance().addListener(mAudioManagerListener);

        createVoIPServiceConference();

        scheduleStopServiceTask();
    }

    /**
     * Detaches the listener from the old instance first so it stops forwarding events, then builds
     * a fresh one, dropping any conference state it held.
     */
    private void createVoIPServiceConference() {
        if (mVoIPServiceConference != null) {
            mVoIPServiceConference.removeListener(mVoIPServiceConferenceListener);
        }
        mVoIPServiceConference = new VoIPServiceConference(null);
        mVoIPServiceConference.addListener(mVoIPServiceConferenceListener);
    }

    /**
     * storeState runs before any teardown, so the saved params, caller info and call data are
     * those of the live service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        storeState();

        mDestroyed = true;

        // After kill the lists hold no callbacks, so the idle report sent by stopMediaPlayer below
        // reaches no client.
        mListeners.kill();
        mConferenceListeners.kill();

        if (mBinder != null) {
            mBinder = null;
        }

        // Removes queued requests, the stop task and all periodic runnables in one call.
        mHandler.removeCallbacksAndMessages(null);

        VoIPClientWrapper.getInstance().removeListener(mVoIPClientWrapperListener);
        VoIPClientWrapper.getInstance().destroyEngine();

        AudioManager.getInstance().removeListener(mAudioManagerListener);

        mVoIPServiceConference.removeListener(mVoIPServiceConferenceListener);

        unlockWiFi();
        stopRingtonePlayer();
        stopMediaPlayer();
        stopCallPeriodicUpdate();
        stopMediaPlayerStatePeriodicUpdate();
    }

    /**
     * Saves through DbHelper the data that restoreState reads back: call params, calling name and
     * number, and call data.
     */
    private void storeState() {
        DbHelper.saveServiceState(this, new VoIPClientServiceState(
                mCallParams, mCallingName, mCallingNumber, mCallState.getCallData()));
    }

    /**
     * Called when the engine starts. A null saved state gives null caller info, a reset call state
     * without call data, and default params.
     */
    private void restoreState() {
        createVoIPServiceConference();

        final VoIPClientServiceState state = DbHelper.readServiceState(this);

        mServerTimeShift = 0;
        mStartCallTime = 0;
        mCallingName = state != null ? state.getCallingName() : null;
        mCallingNumber = state != null ? state.getCallingNumber() : null;

        mCallState.reset(state != null ? state.getCallData() : null);

        CallParams callParams = state != null ? state.getCallParams() : null;
        setCallParams(callParams != null ? callParams : new CallParams());
    }

    /**
     * Merges the incoming params into the current ones. Each param the caller did not set keeps
     * its current value if that is set; otherwise it gets a default: codec 0, AGC (true, true),
     * echo control CLIENT_MODE_NORMAL, noise suppression false. For example, passing only a codec
     * keeps the current AGC, echo and noise settings.
     */
    private void setCallParams(CallParams callParams) {
        // Params: PARAM_PREFERRED_CODEC, PARAM_AGC_STATUS, PARAM_EC_STATUS, PARAM_NS_STATUS
        final CallParams params = new CallParams(callParams);
        if (!params.isParamSet(CallParams.PARAM_PREFERRED_CODEC)) {
            final int codec = mCallParams.isParamSet(CallParams.PARAM_PREFERRED_CODEC) ?
                    mCallParams.getPreferredCodec() : 0;
            params.setPreferredCodec(codec);
        }
        if (!params.isParamSet(CallParams.PARAM_AGC_STATUS)) {
            final AutoGainControlStatus agcStatus = mCallParams.isParamSet(CallParams.PARAM_AGC_STATUS) ?
                    mCallParams.getAgcStatus() : new AutoGainControlStatus(true, true);
            params.setAgcStatus(agcStatus);
        }
        if (!params.isParamSet(CallParams.PARAM_EC_STATUS)) {
            final EchoControlStatus ecStatus = mCallParams.isParamSet(CallParams.PARAM_EC_STATUS) ?
                    mCallParams.getEcStatus() : new EchoControlStatus(EchoControlStatus.CLIENT_MODE_NORMAL);
            params.setEcStatus(ecStatus);
        }
        if (!params.isParamSet(CallParams.PARAM_NS_STATUS)) {
            final boolean nsStatus = mCallParams.isParamSet(CallParams.PARAM_NS_STATUS) ?
                    mCallParams.getNsStatus() : false;
            params.setNsStatus(nsStatus);
        }
        mCallParams = params;
        if (mVoIPEngineStarted) {
            applyCallParams();
        }
    }

    /**
     * Pushes the stored params to the wrapper in the order codec, AGC, echo control, noise
     * suppression. The asserts hold once setCallParams has run, because it fills every param.
     */
    private void applyCallParams() {
        final AutoGainControlStatus agcStatus = mCallParams.getAgcStatus();
        final EchoControlStatus ecStatus = mCallParams.getEcStatus();
        final Boolean nsStatus = mCallParams.getNsStatus();

        Assert.ASSERT(agcStatus != null);
        Assert.ASSERT(ecStatus != null);
        Assert.ASSERT(nsStatus != null);

        VoIPClientWrapper.getInstance().setPreferredCodec(mCallParams.getPreferredCodec());
        VoIPClientWrapper.getInstance().setAutoGainControlStatus(agcStatus);
        VoIPClientWrapper.getInstance().setEchoControlStatus(ecStatus);
        VoIPClientWrapper.getInstance().setNoiseSuppressionStatus(nsStatus);
    }

    /**
     * Recomputes the mask, then activates or deactivates AudioManager based on the whole mask, not
     * the one bit. activate is called again even when another source had already activated it.
     */
    private void addActiveAudioSource(int source) {
        setActiveAudioSource(mActiveAudioSource | source);
        if (mActiveAudioSource != ACTIVE_AUDIO_SOURCE_NONE) {
            AudioManager.getInstance().activate();
        } else {
            AudioManager.getInstance().deactivate();
        }
    }

    /**
     * Example: with voice and tone active (0x3), removing tone leaves 0x1 and AudioManager stays
     * active; removing voice then gives 0 and it is deactivated. Removing a bit that is not set
     * leaves the mask unchanged.
     */
    private void removeActiveAudioSource(int source) {
        setActiveAudioSource(mActiveAudioSource & ~source);
        if (mActiveAudioSource != ACTIVE_AUDIO_SOURCE_NONE) {
            AudioManager.getInstance().activate();
        } else {
            AudioManager.getInstance().deactivate();
        }
    }

    private void setActiveAudioSource(int source) {
        mActiveAudioSource = source;
    }

    /**
     * The binder is created once and reused for later binds, and each bind queues an engine init.
     */
    @Override
    public IBinder onBind(Intent intent) {
        mBound = true;
        if (mBinder == null) {
            mBinder = new Binder(this);
        }
        scheduleInitEngineTask();
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        mBound = true;
        scheduleInitEngineTask();
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when a client binds again.
     * The stop timer starts so an unbound, idle service stops after the delay.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        mBound = false;
        scheduleStopServiceTask();
        return true;
    }

    /**
     * Removing the pending message first keeps at most one init queued when binds come in quick
     * succession.
     */
    private void scheduleInitEngineTask() {
        mHandler.removeMessages(MSG_INIT_ENGINE);
        mHandler.sendEmptyMessage(MSG_INIT_ENGINE);
    }

    /**
     * The service must keep running while a client is bound, the call is not CALL_STATE_IDLE, or
     * any audio source bit is set. For example, a media player still playing after the last unbind
     * keeps it alive.
     */
    private boolean isServiceRequired() {
        return mBound ||
                mCallState.getCallState() != CallState.CALL_STATE_IDLE ||
                mActiveAudioSource != ACTIVE_AUDIO_SOURCE_NONE;
    }

    /**
     * Replaces any pending stop message, so the wait counts from the latest call.
     */
    private void scheduleStopServiceTask() {
        mHandler.removeMessages(MSG_STOP_SERVICE);
        mHandler.sendEmptyMessageDelayed(MSG_STOP_SERVICE, STOP_SERVICE_DELAY);
    }

    private void lockWiFi() {
        if (!mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
    }

    private void unlockWiFi() {
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    /**
     * START_STICKY asks the system to restart the service after it is killed; the intent itself is
     * not read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    /**
     * Every notify method shares this pattern. beginBroadcast returns the number of live
     * callbacks, each callback is called in its own try so an exception from one client does not
     * skip the rest, and finishBroadcast must run before the next broadcast.
     */
    private void notifyListenersOnCallStateChanged() {
        final int count = mListeners.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                mListeners.getBroadcastItem(i).onCallStateChanged(mCallState);
            } catch (Exception e) {
                LOGGER.e("Failed to notify listener", e);
            }
        }
        mListeners.finishBroadcast();
    }

    private void notifyListenersOnDTMFSent() {
        final int count = mListeners.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                mListeners.getBroadcastItem(i).onDTMFSent();
            } catch (Exception e) {
                LOGGER.e("Failed to notify listener", e);
            }
        }
        mListeners.finishBroadcast();
    }

    private void notifyListenersOnCallRtMessage(String message) {
        final int count = mListeners.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                mListeners.getBroadcastItem(i).onCallMessage(message);
            } catch (Exception e) {
                LOGGER.e("Failed to notify listener", e);
            }
        }
        mListeners.finishBroadcast();
    }

    /**
     * Receives either a masked code from wrapperErrorToErrorCode or a bare
     * ERR_SIP_ENGINE_NOT_READY.
     */
    private void notifyListenersOnError(int errorCode) {
        final int count = mListeners.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                mListeners.getBroadcastItem(i).onError(errorCode);
            } catch (Exception e) {
                LOGGER.e("Failed to notify listener", e);
            }
        }
        mListeners.finishBroadcast();
    }

    private void notifyListenersOnVoIPEngineStarted() {
        final int count = mListeners.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                mListeners.getBroadcastItem(i).onVoIPEngineStarted();
            } catch (Exception e) {
                LOGGER.e("Failed to notify listener", e);
            }
        }
        mListeners.finishBroadcast();
    }

    private void notifyListenersOnVoIPEngineStopped() {
        final int count = mListeners.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                mListeners.getBroadcastItem(i).onVoIPEngineStopped();
            } catch (Exception e) {
                LOGGER.e("Failed to notify listener", e);
            }
        }
        mListeners.finishBroadcast();
    }

    /**
     * Sends the snapshot built by handleRequestCallParams, not the stored mCallParams object.
     */
    private void notifyListenersOnCallParams(CallParams callparams) {
        final int count = mListeners.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                mListeners.getBroadcastItem(i).onCallParams(callparams);
            } catch (Exception e) {
                LOGGER.e("Failed to notify listener", e);
            }
        }
        mListeners.finishBroadcast();
    }

    /**
     * Elapsed is 0 unless the call state has CALL_STATE_MASK_ACTIVE. Example: a call started at
     * 10000 ms, read at 75500 ms, gives 65500 ms. The long is cast to int for the AIDL call.
     */
    private void notifyListenersOnCallDuration() {
        final long elapsed = ((mCallState.getCallState() & CallState.CALL_STATE_MASK_ACTIVE) != 0) ?
                android.os.SystemClock.elapsedRealtime() - mStartCallTime : 0;
        final int count = mListeners.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                mListeners.getBroadcastItem(i).onCallDuration((int) elapsed);
            } catch (Exception e) {
                LOGGER.e("Failed to notify listener", e);
            }
        }
        mListeners.finishBroadcast();

    }

    /**
     * Reads the router once before the loop, so every listener gets the same current route and the
     * same route list, converted by AudioRouter.routesListToRoutes into one int.
     */
    private void notifyListenersOnAudioRouteChanged() {
        final int currentRoute = AudioManager.getInstance().getAudioRouter().getCurrentRoute();
        final int availableRoutes = AudioRouter.routesListToRoutes(
                AudioManager.getInstance().getAudioRouter().getRoutesList());

        final int count = mListeners.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                mListeners.getBroadcastItem(i).onAudioRouteChanged(currentRoute, availableRoutes);
            } catch (Exception e) {
                LOGGER.e("Failed to notify listener", e);
            }
        }
        mListeners.finishBroadcast();
    }

    /**
     * Called both with player reports and with IDLE_STATE_INSTANCE when no player exists or one
     * has just been stopped.
     */
    private void notifyListenersOnMediaPlayerState(MediaPlayerState state) {
        final int count = mListeners.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                mListeners.getBroadcastItem(i).onMediaPlayerStateChanged(state);
            } catch (Exception e) {
                LOGGER.e("Failed to notify listener", e);
            }
        }
        mListeners.finishBroadcast();
    }

    /**
     * Conference broadcasts use mConferenceListeners with the same begin/finish pairing and
     * per-listener exception handling as the call listeners.
     */
    private void notifyConferenceListenersOnConferenceCreated(Conference conference) {
        final int count = mConferenceListeners.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                mConferenceListeners.getBroadcastItem(i).onConferenceCreated(conference);
            } catch (Exception e) {
                LOGGER.e("Failed to notify listener", e);
            }
        }
        mConferenceListeners.finishBroadcast();
    }

    private void notifyConferenceListenersOnConferenceUpdated(Conference conference) {
        final int count = mConferenceListeners.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                mConferenceListeners.getBroadcastItem(i).onConferenceUpdated(conference);
            } catch (Exception e) {
                LOGGER.e("Failed to notify listener", e);
            }
        }
        mConferenceListeners.finishBroadcast();
    }

    /**
     * Together with onAttendeesUpdateFinished, brackets the batched attendees update; between the
     * two, listeners receive one onAttendeesUpdate per batch.
     */
    private void notifyConferenceListenersOnAttendeesUpdateStarted() {
        final int count = mConferenceListeners.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                mConferenceListeners.getBroadcastItem(i).onAttendeesUpdateStarted();
            } catch (Exception e) {
                LOGGER.e("Failed to notify listener", e);
            }
        }
        mConferenceListeners.finishBroadcast();
    }

    private void notifyConferenceListenersOnAttendeesUpdate(Attendees attendees) {
        final int count = mConferenceListeners.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                mConferenceListeners.getBroadcastItem(i).onAttendeesUpdate(attendees);
            } catch (Exception e) {
                LOGGER.e("Failed to notify listener", e);
            }
        }
        mConferenceListeners.finishBroadcast();
    }

    private void notifyConferenceListenersOnAttendeesUpdateFinished() {
        final int count = mConferenceListeners.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                mConferenceListeners.getBroadcastItem(i).onAttendeesUpdateFinished();
            } catch (Exception e) {
                LOGGER.e("Failed to notify listener", e);
            }
        }
        mConferenceListeners.finishBroadcast();
    }

    private void notifyConferenceListenersOnAttendeeAdded(Attendee attendee) {
        final int count = mConferenceListeners.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                mConferenceListeners.getBroadcastItem(i).onAttendeeAdded(attendee);
            } catch (Exception e) {
                LOGGER.e("Failed to notify listener", e);
            }
        }
        mConferenceListeners.finishBroadcast();
    }

    private void notifyConferenceListenersOnAttendeeUpdated(Attendee attendee) {
        final int count = mConferenceListeners.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                mConferenceListeners.getBroadcastItem(i).onAttendeeUpdated(attendee);
            } catch (Exception e) {
                LOGGER.e("Failed to notify listener", e);
            }
        }
        mConferenceListeners.finishBroadcast();
    }

    private void notifyConferenceListenersOnAttendeeRemoved(Attendee attendee) {
        final int count = mConferenceListeners.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                mConferenceListeners.getBroadcastItem(i).onAttendeeRemoved(attendee);
            } catch (Exception e) {
                LOGGER.e("Failed to notify listener", e);
            }
        }
        mConferenceListeners.finishBroadcast();
    }

    private void notifyConferenceListenersOnGroupsUpdated(Groups groups) {
        final int count = mConferenceListeners.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                mConferenceListeners.getBroadcastItem(i).onGroupsUpdated(groups);
            } catch (Exception e) {
                LOGGER.e("Failed to notify listener", e);
            }
        }
        mConferenceListeners.finishBroadcast();
    }

    /**
     * Sends the current mServerTimeShift, which stays 0 until this client's own attendee has been
     * seen.
     */
    private void notifyConferenceListenersOnServerTimeShiftChanged() {
        final int count = mConferenceListeners.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                mConferenceListeners.getBroadcastItem(i).onServerTimeShiftChanged(
                        mServerTimeShift);
            } catch (Exception e) {
                LOGGER.e("Failed to notify listener", e);
            }
        }
        mConferenceListeners.finishBroadcast();
    }

    /**
     * Forwards the batch the conference model produced from the speakers flushed by the call
     * periodic update.
     */
    private void notifyConferenceListenersOnActiveSpeakers(ActiveSpeakers activeSpeakers) {
        final int count = mConferenceListeners.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                mConferenceListeners.getBroadcastItem(i).onActiveSpeakersUpdate(activeSpeakers);
            } catch (Exception e) {
                LOGGER.e("Failed to notify listener", e);
            }
        }
        mConferenceListeners.finishBroadcast();
    }

    /**
     * Snapshots the old call, hold and media values, normalizes newState, assigns it and notifies
     * listeners, then runs each side effect only when its input changed. Callers pass an edited
     * copy; editing mCallState itself would make old and new values equal, and the side effects
     * would be skipped.
     */
    private void setCallState(CallState newState) {
        final int oldCallState = mCallState.getCallState();
        final int oldHoldState = mCallState.getHoldState();
        final int oldActiveMediaTypes = mCallState.getActiveMediaTypes();

        // CALL_STATE_MASK_ACTIVE marks an active call
        if ((newState.getCallState() & CallState.CALL_STATE_MASK_ACTIVE) != 0) {
            // The session id is taken from the wrapper on the first state with CALL_STATE_MASK_ACTIVE and
            // kept after that.
            if (newState.getSessionId() == 0) {
                newState.setSessionId(VoIPClientWrapper.getInstance().getSessionId());
            }
        } else {
            // Outside the in-call bit, hold, mute, media and session are always cleared. Call data
            // survives until the state reaches CALL_STATE_IDLE.
            newState.setHoldState(CallState.HOLD_STATE_UNHELD);
            newState.setMuteState(CallState.MUTE_STATE_UNMUTED);
            newState.setActiveMediaTypes(0);
            newState.setSessionId(0L);
            if (newState.getCallState() == CallState.CALL_STATE_IDLE) {
                newState.setCallData(null);
            }
        }

        // Changing call state
        mCallState.assign(newState);
        // Listeners are told before the side effects run, so a client sees the new state before
        // the ringtone, Wi-Fi lock or notifications react.
        notifyListenersOnCallStateChanged();

        // Call info
        if (mCallState.getCallState() == CallState.CALL_STATE_IDLE) {
            mCallingName = null;
            mCallingNumber = null;
        }

        if (mCallState.getCallState() != oldCallState) {

            // Ringtone
            if (mCallState.getCallState() == CallState.CALL_STATE_RINGING) {
                startRingtonePlayer(RING_TONE_TYPE_RINGBACK);
            } else {
                stopRingtonePlayer();
            }
        }

        // WiFi
        if (mCallState.getCallState() != oldCallState) {
            if (mCallState.getCallState() == CallState.CALL_STATE_IDLE) {
                unlockWiFi();
            } else {
                lockWiFi();
            }
        }

        // Active audio
        if ((mCallState.getActiveMediaTypes() != oldActiveMediaTypes) ||
                (mCallState.getHoldState() != oldHoldState)) {
            // Voice audio needs MEDIA_TYPE_AUDIO active and a hold state other than HOLD_STATE_HELD.
            // Starting it stops the ringtone and the media player first.
            if ((mCallState.getActiveMediaTypes() & CallState.MEDIA_TYPE_AUDIO) != 0 &&
                    mCallState.getHoldState() != CallState.HOLD_STATE_HELD) {
                stopRingtonePlayer();
                stopMediaPlayer();
                addActiveAudioSource(ACTIVE_AUDIO_SOURCE_VOICE);
            } else {
                // Voice
                removeActiveAudioSource(ACTIVE_AUDIO_SOURCE_VOICE);
            }
        }

        // Notifications
        if (mCallState.getCallState() != oldCallState ||
                mCallState.getHoldState() != oldHoldState) {
            updateNotifications();
        }

        // Periodic update
        final boolean oldIsInCall = (oldCallState & CallState.CALL_STATE_MASK_ACTIVE) != 0;
        final boolean newIsInCall = (mCallState.getCallState() & CallState.CALL_STATE_MASK_ACTIVE) != 0;
        // The start time is taken only on the edge into the active mask, so hold, mute or media
        // changes inside the call do not reset the duration.
        if (newIsInCall != oldIsInCall) {
            if (newIsInCall) {
                mStartCallTime = android.os.SystemClock.elapsedRealtime();
                startCallPeriodicUpdate();
            } else {
                stopCallPeriodicUpdate();
            }
        }

        // Conference
        if ((mCallState.getCallState() != oldCallState) &&
                (mCallState.getCallState() & CallState.CALL_STATE_MASK_ACTIVE) == 0) {
            mVoIPServiceConference.resetState();
        }

        // Stop service if needed
        if (mCallState.getCallState() != oldCallState) {
            scheduleStopServiceTask();
        }
    }

    /**
     * Acts only while the app is not visible; when it is visible, every notification is cancelled.
     * In the background an active call gets the hold or call action, an idle call not ended from
     * the foreground gets the ended action, and anything else cancels all. An action is sent as an
     * ordered broadcast when BuildConfiguration returns a non-empty one; otherwise the matching
     * notification is cancelled.
     */
    private void updateNotifications() {
        if (!ActivitiesStack.getInstance().isAppVisible()) {
            if ((mCallState.getCallState() & CallState.CALL_STATE_MASK_ACTIVE) != 0) {
                Notifications.cancelOnCallEndedNotification(this);
                if (mCallState.getHoldState() == CallState.HOLD_STATE_HELD) {
                    Notifications.cancelOnCallNotification(this);
                    final String action = BuildConfiguration.getInstance().getCallOnHoldNotificationAction();
                    if (!TextUtils.isEmpty(action)) {
                        sendOrderedBroadcast(new Intent(action), null);
                    } else {
                        Notifications.cancelOnCallHeldNotification(this);
                    }
                } else {
                    Notifications.cancelOnCallHeldNotification(this);
                    final String action = BuildConfiguration.getInstance().getCallNotificationAction();
                    if (!TextUtils.isEmpty(action)) {
                        sendOrderedBroadcast(new Intent(action), null);
                    } else {
                        Notifications.cancelOnCallNotification(this);
                    }
                }

            } else if (mCallState.getCallState() == CallState.CALL_STATE_IDLE &&
                    !mEndCallRequestWhileAppOnTop) {
                Notifications.cancelOnCallNotification(this);
                Notifications.cancelOnCallHeldNotification(this);
                final String action = BuildConfiguration.getInstance().getCallEndedNotificationAction();
                if (!TextUtils.isEmpty(action)) {
                    sendOrderedBroadcast(new Intent(action), null);
                } else {
                    Notifications.cancelOnCallEndedNotification(this);
                }
            } else {
                Notifications.cancelAllNotifications(this);
            }
        } else {
            Notifications.cancelAllNotifications(this);
        }
    }

    /**
     * Stops any previous tone before adding the tone source, so only one tone player exists. The
     * tone loops until stopRingtonePlayer, which setCallState calls when the call state changes
     * away from RINGING.
     */
    private void startRingtonePlayer(int tonetype) {
        stopRingtonePlayer();
        addActiveAudioSource(ACTIVE_AUDIO_SOURCE_TONE);
        final int assetId;
        switch (tonetype) {
            case RING_TONE_TYPE_RINGBACK: {
                assetId = R.raw.ringback_tone;
                break;
            }
            case RING_TONE_TYPE_BUSY: {
                assetId = R.raw.busy_tone;
                break;
            }
            default: {
                Assert.ASSERT();
                return;
            }
        }
        mRingtonePlayer = new MediaPlayer();
        mRingtonePlayer.addListener(mRingtonePlayerListener);
        mRingtonePlayer.playAsset(this, assetId,
                new MediaPlayerPlaybackParams.Builder().setIsLooped(true).build());
    }

    /**
     * Clears the tone bit even when no player exists, so a repeated call has no further effect.
     */
    private void stopRingtonePlayer() {
        removeActiveAudioSource(ACTIVE_AUDIO_SOURCE_TONE);
        if (mRingtonePlayer != null) {
            mRingtonePlayer.destroy();
            mRingtonePlayer = null;
        }
    }

    /**
     * Replaces any current player, marks the media source active, starts playback from the URL and
     * begins the periodic state polling.
     */
    private void startMediaPlayer(String url) {
        stopMediaPlayer();
        addActiveAudioSource(ACTIVE_AUDIO_SOURCE_MEDIA);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.addListener(mMediaPlayerListener);
        mMediaPlayer.playUrl(url);
        startMediaPlayerStatePeriodicUpdate();
    }

    /**
     * Pause, resume and seek do nothing when no player exists, and none of them changes the active
     * audio source.
     */
    private void pauseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    private void resumeMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.resume();
        }
    }

    private void seekMediaPlayer(int msec) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(msec);
        }
    }

    /**
     * With no player, listeners get the idle state at once instead of a player report.
     */
    private void requestMediaPlayerState() {
        if (mMediaPlayer != null) {
            mMediaPlayer.requestState();
        } else {
            notifyListenersOnMediaPlayerState(MediaPlayerState.IDLE_STATE_INSTANCE);
        }
    }

    /**
     * Ends by reporting IDLE_STATE_INSTANCE even when no player existed, so listeners always get a
     * reply.
     */
    private void stopMediaPlayer() {
        removeActiveAudioSource(ACTIVE_AUDIO_SOURCE_MEDIA);
        if (mMediaPlayer != null) {
            mMediaPlayer.destroy();
            mMediaPlayer = null;
        }
        stopMediaPlayerStatePeriodicUpdate();
        notifyListenersOnMediaPlayerState(MediaPlayerState.IDLE_STATE_INSTANCE);
    }

    /**
     * Removes any pending poll first so only one chain of polls runs.
     */
    private void startMediaPlayerStatePeriodicUpdate() {
        stopMediaPlayerStatePeriodicUpdate();
        mHandler.post(mMediaPlayerStatePeriodicUpdateRunnable);
    }

    private void stopMediaPlayerStatePeriodicUpdate() {
        mHandler.removeCallbacks(mMediaPlayerStatePeriodicUpdateRunnable);
    }

    /**
     * As with media polling, removing first keeps a single chain, and the first run happens as
     * soon as the handler is free.
     */
    private void startCallPeriodicUpdate() {
        stopCallPeriodicUpdate();
        mHandler.post(mCallPeriodicUpdateRunnable);
    }

    private void stopCallPeriodicUpdate() {
        mHandler.removeCallbacks(mCallPeriodicUpdateRunnable);
    }

    /**
     * Wrapper ERR_NONE gives ERR_NONE with no mask bit. Each listed wrapper error maps to the
     * service code of the same name ORed with mask. An unlisted code trips Assert.ASSERT and, if
     * that returns, yields ERR_NONE.
     */
    private int wrapperErrorToErrorCode(int wrapperError, int mask) {
        // Translates wrapper error codes into service error codes combined with the mask
        int code = ERR_NONE;
        switch (wrapperError) {
            case VoIPClientWrapper.ERR_NONE: {
                break;
            }
            case VoIPClientWrapper.ERR_CALL_ALREADY_EXISTS: {
                code = mask | ERR_CALL_ALREADY_EXISTS;
                break;
            }
            case VoIPClientWrapper.ERR_CALL_NOT_FOUND: {
                code = mask | ERR_CALL_NOT_FOUND;
                break;
            }
            case VoIPClientWrapper.ERR_CALL_NOT_ACTIVE: {
                code = mask | ERR_CALL_NOT_ACTIVE;
                break;
            }
            case VoIPClientWrapper.ERR_CALL_INIT_FAILED: {
                code = mask | ERR_CALL_INIT_FAILED;
                break;
            }
            case VoIPClientWrapper.ERR_MUTE_FAILED: {
                code = mask | ERR_MUTE_FAILED;
                break;
            }
            case VoIPClientWrapper.ERR_CALL_HOLD_FAILED: {
                code = mask | ERR_CALL_HOLD_FAILED;
                break;
            }
            case VoIPClientWrapper.ERR_INVALID_DTMF_CODE: {
                code = mask | ERR_INVALID_DTMF_CODE;
                break;
            }
            case VoIPClientWrapper.ERR_INVALID_MEDIA_TYPE: {
                code = mask | ERR_INVALID_MEDIA_TYPE;
                break;
            }
            case VoIPClientWrapper.ERR_NETWORK_ERROR: {
                code = mask | ERR_NETWORK_ERROR;
                break;
            }
            case VoIPClientWrapper.ERR_DISCARDED: {
                code = mask | ERR_DISCARDED;
                break;
            }
            default: {
                Assert.ASSERT();
                break;
            }
        }
        return code;
    }

    /**
     * Strips the operation bits from a code received by a listener. Example: 0x40000009 gives 9,
     * ERR_NETWORK_ERROR.
     */
    public static int trimErrorMask(int code) {
        return (code & ~ERR_MASK);
    }

    /**
     * Holds what getLaunchIntent needs; the two-argument form leaves action and extras null.
     */
    public static class LaunchParams {

        public final Context mContext;
        public final Class<?> mServiceClass;
        public final String mAction;
        public final Bundle mExtras;

        public LaunchParams(Context context, Class<?> claz) {
            this(context, claz, null, null);
        }

        public LaunchParams(Context context, Class<?> claz, String action, Bundle extras) {
            mContext = context;
            mServiceClass = claz;
            mAction = action;
            mExtras = extras;
        }
    }

    /**
     * Built on the application context, so the intent holds no reference to an activity context.
     * Action and extras are set only when given.
     */
    public static Intent getLaunchIntent(LaunchParams params) {
        final Intent intent = new Intent(params.mContext.getApplicationContext(),
                params.mServiceClass);
        if (params.mAction != null) {
            intent.setAction(params.mAction);
            intent.replaceExtras(params.mExtras);
        }
        if (params.mExtras != null) {
            intent.replaceExtras(params.mExtras);
        }
        return intent;
    }

    /**
     * Stops the given service class through the application context.
     */
    public static void stopService(Context context, Class<?> serviceClass) {
        context.getApplicationContext().stopService(new Intent(context.getApplicationContext(),
                serviceClass));
    }

    /**
     * Runs on the handler; RemoteCallbackList drops the callback by itself if its process dies.
     */
    private void addListener(IVoIPClientEventListener l) {
        mListeners.register(l);
    }

    private void removeListener(IVoIPClientEventListener l) {
        mListeners.unregister(l);
    }

    private void addConferenceListener(IVoIPClientConferenceEventListener l) {
        mConferenceListeners.register(l);
    }

    private void removeConferenceListener(IVoIPClientConferenceEventListener l) {
        mConferenceListeners.unregister(l);
    }

    /**
     * Clears the foreground-end flag first, so a later remote hang-up takes the ended notification
     * path. From CALL_STATE_IDLE it applies params and caller info, asks the wrapper to call, and
     * sets CALL_STATE_START_CALL_REQUESTED. In any other state it only re-sends the current state,
     * so a second start during a call places no new call.
     */
    private void startCall(String conferenceUrl, String registrarHost, boolean withAudio) {
        mEndCallRequestWhileAppOnTop = false;
        if (!mVoIPEngineStarted) {
            notifyListenersOnError(ERR_SIP_ENGINE_NOT_READY);
        } else if (mCallState.getCallState() == CallState.CALL_STATE_IDLE) {
            applyCallParams();
            updateCallerInfo();
            if (withAudio) {
                VoIPClientWrapper.getInstance().startCallWithAudio(conferenceUrl, registrarHost);
            } else {
                VoIPClientWrapper.getInstance().startCall(conferenceUrl, registrarHost);
            }
            final CallState oldState = mCallState.getTransientCopy();
            oldState.setCallState(CallState.CALL_STATE_START_CALL_REQUESTED);
            setCallState(oldState);
            Tracker.getInstance().trackEvent("Session::Open");
        } else {
            notifyListenersOnCallStateChanged();
        }
    }

    private void endCall() {
        // Records app visibility at the moment of the request; updateNotifications reads it once
        // the call reaches CALL_STATE_IDLE.
        mEndCallRequestWhileAppOnTop = ActivitiesStack.getInstance().isAppVisible();
        // A call that is already idle or already ending gets no second hang-up; the current state
        // is re-sent instead. Otherwise the state moves to CALL_STATE_END_CALL_REQUESTED, and
        // onCallHangedUp later sets CALL_STATE_IDLE.
        if (!mVoIPEngineStarted) {
            notifyListenersOnError(ERR_SIP_ENGINE_NOT_READY);
        } else if (mCallState.getCallState() == CallState.CALL_STATE_IDLE ||
                mCallState.getCallState() == CallState.CALL_STATE_END_CALL_REQUESTED) {
            notifyListenersOnCallStateChanged();
        } else {
            VoIPClientWrapper.getInstance().endCall();
            final CallState newState = mCallState.getTransientCopy();
            newState.setCallState(CallState.CALL_STATE_END_CALL_REQUESTED);
            setCallState(newState);
        }
    }

    /**
     * A skipped request still answers with onCallStateChanged, so the client gets a reply either
     * way.
     */
    private void holdCall(boolean hold) {
        if (!mVoIPEngineStarted) {
            notifyListenersOnError(ERR_SIP_ENGINE_NOT_READY);
        } else {
            if (!holdRequestRequired(hold)) {
                notifyListenersOnCallStateChanged();
                return;
            }
            VoIPClientWrapper.getInstance().holdCall(hold);
            final CallState newState = mCallState.getTransientCopy();
            // Pending value: onCallHeld turns it into HOLD_STATE_HELD or HOLD_STATE_UNHELD once the
            // wrapper confirms.
            newState.setHoldState(hold ? CallState.HOLD_STATE_HOLD_REQUESTED :
                    CallState.HOLD_STATE_UNHOLD_REQUESTED);
            setCallState(newState);
        }
    }

    /**
     * Moves the router to its next route; the change comes back through onRoutesUpdated.
     */
    private void toggleAudioRoute() {
        if (!mVoIPEngineStarted) {
            notifyListenersOnError(ERR_SIP_ENGINE_NOT_READY);
        } else {
            AudioManager.getInstance().getAudioRouter().setNextRoute();
        }
    }

    /**
     * Clears the router's last active route before choosing the primary one.
     */
    private void setPrimaryAudioRoute(int route) {
        if (!mVoIPEngineStarted) {
            notifyListenersOnError(ERR_SIP_ENGINE_NOT_READY);
        } else {
            AudioManager.getInstance().getAudioRouter().resetLastActiveRoute();
            AudioManager.getInstance().getAudioRouter().setPrimaryRoute(route);
        }
    }

    /**
     * Hold changes are allowed only in the state mapped from wrapper states CALL_STATE_HOLD and
     * CALL_STATE_ACTIVE. A request is skipped when the hold state is already at the target or
     * already pending toward it.
     */
    private boolean holdRequestRequired(boolean hold) {
        // Example: in CALL_STATE_ACTIVE with HOLD_STATE_HOLD_REQUESTED, hold(true) returns false,
        // while hold(false) returns true.
        boolean required = mCallState.getCallState() == CallState.CALL_STATE_ACTIVE;
        if (required) {
            if (hold) {
                required = (mCallState.getHoldState() != CallState.HOLD_STATE_HELD) &&
                        (mCallState.getHoldState() != CallState.HOLD_STATE_HOLD_REQUESTED);
            } else {
                required = (mCallState.getHoldState() != CallState.HOLD_STATE_UNHELD) &&
                        (mCallState.getHoldState() != CallState.HOLD_STATE_UNHOLD_REQUESTED);
            }
        }
        return required;
    }

    /**
     * Mirrors holdCall: a skipped request re-sends the state, and a sent one sets a pending mute
     * state that onCallMuted resolves.
     */
    private void muteCall(boolean mute) {
        if (!mVoIPEngineStarted) {
            notifyListenersOnError(ERR_SIP_ENGINE_NOT_READY);
        } else {
            if (!muteRequestRequired(mute)) {
                notifyListenersOnCallStateChanged();
                return;
            }
            VoIPClientWrapper.getInstance().muteCall(mute);
            final CallState newState = mCallState.getTransientCopy();
            newState.setMuteState(mute ? CallState.MUTE_STATE_MUTE_REQUESTED :
                    CallState.MUTE_STATE_UNMUTE_REQUESTED);
            setCallState(newState);
        }
    }

    /**
     * Same rules as holdRequestRequired, applied to mute: only in CALL_STATE_ACTIVE, and not when
     * the mute state is already at or pending toward the target.
     */
    private boolean muteRequestRequired(boolean mute) {
        boolean required = mCallState.getCallState() == CallState.CALL_STATE_ACTIVE;
        if (required) {
            if (mute) {
                required = (mCallState.getMuteState() != CallState.MUTE_STATE_MUTED) &&
                        (mCallState.getMuteState() != CallState.MUTE_STATE_MUTE_REQUESTED);
            } else {
                required = (mCallState.getMuteState() != CallState.MUTE_STATE_UNMUTED) &&
                        (mCallState.getMuteState() != CallState.MUTE_STATE_UNMUTE_REQUESTED);
            }
        }
        return required;
    }

    /**
     * DTMF goes out only in CALL_STATE_ACTIVE, and the result comes back through onDTMFSent. In
     * other states the current call state is re-sent and nothing is dialed.
     */
    private void sendDtmf(String code) {
        if (!mVoIPEngineStarted) {
            notifyListenersOnError(ERR_SIP_ENGINE_NOT_READY);
        } else if (mCallState.getCallState() == CallState.CALL_STATE_ACTIVE) {
            VoIPClientWrapper.getInstance().sendDtmf(code);
        } else {
            notifyListenersOnCallStateChanged();
        }
    }

    /**
     * Builds a fresh CallParams for listeners instead of sending mCallParams. Available codecs
     * stay null when the wrapper returns null or an empty array, and the active codec always comes
     * from the wrapper. Each other param is the stored value when set, otherwise the wrapper's
     * current value.
     */
    private void handleRequestCallParams() {
        if (!mVoIPEngineStarted) {
            notifyListenersOnError(ERR_SIP_ENGINE_NOT_READY);
        } else {
            CallParams callParams = new CallParams();
            CodecInfo[] wrapperCodecs = VoIPClientWrapper.getInstance().getAvailableCodecs();
            List<CodecInfo> codecs = null;
            if (wrapperCodecs != null && wrapperCodecs.length > 0) {
                codecs = new ArrayList<>(wrapperCodecs.length);
                for (CodecInfo codec : wrapperCodecs) {
                    codecs.add(codec);
                }
            }
            callParams.setAvailableCodecs(codecs);
            callParams.setActiveCodec(VoIPClientWrapper.getInstance().getActiveCodec());
            callParams.setPreferredCodec(mCallParams.isParamSet(CallParams.PARAM_PREFERRED_CODEC) ?
                    mCallParams.getPreferredCodec() : VoIPClientWrapper.getInstance().
                    getPreferredCodec());
            callParams.setAgcStatus(mCallParams.isParamSet(CallParams.PARAM_AGC_STATUS) ?
                    mCallParams.getAgcStatus() :
                    VoIPClientWrapper.getInstance().
                            getAutoGainControlStatus());
            callParams.setEcStatus(mCallParams.isParamSet(CallParams.PARAM_EC_STATUS) ?
                    mCallParams.getEcStatus() : VoIPClientWrapper.getInstance().
                    getEchoControlStatus());
            callParams.setNsStatus(mCallParams.isParamSet(CallParams.PARAM_NS_STATUS) ?
                    mCallParams.getNsStatus() : VoIPClientWrapper.getInstance().
                    getNoiseSuppressionStatus());
            notifyListenersOnCallParams(callParams);
        }
    }

    /**
     * Null caller info is sent to the wrapper as an empty string.
     */
    private void updateCallerInfo() {
        VoIPClientWrapper.getInstance().setCallingName(
                mCallingName != null ? mCallingName : "");
        VoIPClientWrapper.getInstance().setCallingNumber(
                mCallingNumber != null ? mCallingNumber : "");
    }

    /**
     * Answers without an error in both cases, unlike the other request handlers.
     */
    private void handleRequestReadiness() {
        if (mVoIPEngineStarted) {
            notifyListenersOnVoIPEngineStarted();
        } else {
            notifyListenersOnVoIPEngineStopped();
        }
    }

    /**
     * The duration and audio route queries below follow the same pattern: an error before the
     * engine starts, otherwise the current value.
     */
    private void handleRequestCallState() {
        if (!mVoIPEngineStarted) {
            notifyListenersOnError(ERR_SIP_ENGINE_NOT_READY);
        } else {
            notifyListenersOnCallStateChanged();
        }
    }

    private void handleRequestCallDuration() {
        if (!mVoIPEngineStarted) {
            notifyListenersOnError(ERR_SIP_ENGINE_NOT_READY);
        } else {
            notifyListenersOnCallDuration();
        }
    }

    private void handleRequestAudioRoute() {
        if (!mVoIPEngineStarted) {
            notifyListenersOnError(ERR_SIP_ENGINE_NOT_READY);
        } else {
            notifyListenersOnAudioRouteChanged();
        }
    }

    /**
     * Sends the conference, the groups and the time shift at once, then starts the batched
     * attendees update. A new request restarts the batches from index 0.
     */
    private void handleRequestConferenceStatus() {
        if (!mVoIPEngineStarted) {
            notifyListenersOnError(ERR_SIP_ENGINE_NOT_READY);
        } else {
            notifyConferenceListenersOnConferenceUpdated(mVoIPServiceConference.getState().mConference);
            notifyConferenceListenersOnGroupsUpdated(mVoIPServiceConference.getState().mGroups);
            notifyConferenceListenersOnServerTimeShiftChanged();
            startAttendeesUpdate();
        }
    }

    /**
     * Removing the pending runnable first stops an earlier batch chain before the index is reset.
     */
    private void startAttendeesUpdate() {
        mHandler.removeCallbacks(mAttendeesUpdateRunnable);
        mAttendeesUpdateIndex = 0;
        notifyConferenceListenersOnAttendeesUpdateStarted();
        mHandler.post(mAttendeesUpdateRunnable);
    }

    /**
     * Media changes go through setCallState so the voice audio source follows them. When the call
     * state lacks CALL_STATE_MASK_ACTIVE, setCallState zeroes the media types, so the change does
     * not stick.
     */
    private void addMediaType(int type) {
        final CallState oldState = mCallState.getTransientCopy();
        oldState.addActiveMediaType(type);
        setCallState(oldState);
    }

    private void removeMediaType(int type) {
        final CallState oldState = mCallState.getTransientCopy();
        oldState.removeActiveMediaType(type);
        setCallState(oldState);
    }
}
