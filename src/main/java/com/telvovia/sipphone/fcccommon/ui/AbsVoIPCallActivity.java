/*
 * Drives a VoIP call screen: it binds to the VoIP client service through a VoIPServiceConnector,
 * forwards user commands such as start, end, hold, mute, DTMF, media and audio-route changes to
 * that service, and turns the service's replies into cached state plus updateControls callbacks
 * for a subclass. Replies arrive as Handler messages that HandlerImpl dispatches by code to the
 * on...Changed methods or to the subclass's ConferenceEventsHandler. Four tracking bits record
 * that the engine is ready and that call state, call params and audio route have each been
 * received. Commands need only the ready bit, while onInitialized fires once all four are set.
 * Audio calls first pass through a microphone permission request whose result resumes the call
 * from a saved Bundle. The proximity sensor and notification receiver are active only between
 * onResume and onPause.
 */
package com.telvovia.sipphone.fcccommon.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.telvovia.commonlib.async.AbsAsyncTask;
import com.telvovia.commonlib.config.GatewayUrl;
import com.telvovia.commonlib.permissions.PermissionsController;
import com.telvovia.commonlib.ui.activities.BaseActivity;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.MemoryLeaksManager;
import com.telvovia.commonlib.utils.Uuid;
import com.telvovia.sipphone.fcccommon.conference.Attendee;
import com.telvovia.sipphone.fcccommon.conference.Attendees;
import com.telvovia.sipphone.fcccommon.conference.Conference;
import com.telvovia.sipphone.fcccommon.conference.Groups;
import com.telvovia.sipphone.fcccommon.conference.RtMessages;
import com.telvovia.sipphone.fcccommon.config.AppConfiguration;
import com.telvovia.sipphone.fcccommon.config.AppConfigurationFactory;
import com.telvovia.sipphone.fcccommon.notification.Notifications;
import com.telvovia.sipphone.fcccommon.service.AbsVoIPServiceConnector;
import com.telvovia.sipphone.fcccommon.service.ActiveSpeakers;
import com.telvovia.sipphone.fcccommon.service.CallData;
import com.telvovia.sipphone.fcccommon.service.CallParams;
import com.telvovia.sipphone.fcccommon.service.CallState;
import com.telvovia.sipphone.fcccommon.service.IVoIPClientService;
import com.telvovia.sipphone.fcccommon.service.VoIPServiceConnector;
import com.telvovia.sipphone.fcccommon.task.LoadVoIPCallConfigurationTask;

import java.lang.ref.WeakReference;

/**
 * Subclasses supply the layout, UI setup, error display and control refresh; this class owns the
 * service connection and the cached call data those refreshes read.
 */
public abstract class AbsVoIPCallActivity extends BaseActivity implements AbsVoIPServiceConnector.Listener {

    /**
     * Receives the conference messages the handler forwards; each method is called only when
     * getConferenceEventsHandler returns non-null at the moment the matching message is handled,
     * with the message object cast to the parameter type.
     */
    public interface ConferenceEventsHandler {
        void onConferenceCreated(Conference conference);

        void onConferenceUpdated(Conference conference);

        /**
         * onAttendeesUpdateStarted, onAttendeesUpdate and onAttendeesUpdateFinished each map to
         * their own message code, so they are called in whatever order those messages arrive.
         */
        void onAttendeesUpdateStarted();

        void onAttendeesUpdate(Attendees attendees);

        void onAttendeesUpdateFinished();

        void onAttendeeAdded(Attendee attendee);

        void onAttendeeUpdated(Attendee attendee);

        void onAttendeeRemoved(Attendee attendee);

        void onGroupsUpdated(Groups groups);

        void onServerTimeShiftChanged(long value);

        void onActiveSpeakersUpdate(ActiveSpeakers activeSpeakers);
    }

    /**
     * Type codes passed to updateControls. The positive ones are distinct single bits and -1 has
     * every bit set, so a subclass that tests (type & UPDATE_UI_TYPE_CALL_STATE) != 0 also matches
     * UPDATE_UI_TYPE_ALL.
     */
    protected static final int UPDATE_UI_TYPE_ALL = -1;
    protected static final int UPDATE_UI_TYPE_CALL_STATE = 1;
    protected static final int UPDATE_UI_TYPE_CALL_PARAMS = 2;
    protected static final int UPDATE_UI_TYPE_CALL_DURATION = 4;
    /**
     * Sent only when the near/far reading flips, not on every sensor event.
     */
    protected static final int UPDATE_UI_TYPE_PROXIMITY = 8;

    /**
     * Generated once during class initialization and compared in onPermissionsReviewed to tell
     * this class's microphone request apart from other requests on the shared
     * PermissionsController.
     */
    private static final int PERMISSION_REQUEST_ID_MIC = Uuid.genAbsIntUuid();

    /**
     * Bundle keys that carry startCall's arguments through the permission request, so the call can
     * be started once the result comes back.
     */
    private static final String KEY_CALLING_URL = "CALLING_URL";
    private static final String KEY_BASE_URL = "BASE_URL";
    private static final String KEY_WITH_AUDIO = "WITH_AUDIO";
    private static final String KEY_CALLING_NAME = "CALLING_NAME";
    private static final String KEY_CALLING_NUMBER = "CALLING_NUMBER";
    private static final String KEY_CALL_DATA = "CALL_DATA";

    /**
     * Created in onCreate and destroyed in onDestroy; every service command reaches the service
     * through its getVoIPClientService.
     */
    private VoIPServiceConnector mVoIPServiceConnector = null;
    /**
     * Set in onResume and cleared in onPause, so it is non-null only while the activity is
     * resumed.
     */
    private BroadcastReceiver mNotificationReceiver = null;

    /**
     * Bits of mTrackingFlag. VOIP_READY is set when the engine reports ready; the other three are
     * set when call state, call params and audio route are received. TRACKING_FLAG_TRACKING is all
     * four together, 0x000F.
     */
    private final static int TRACKING_FLAG_VOIP_READY = 0x0001;
    private final static int TRACKING_FLAG_CALL_STATE_VALID = 0x0002;
    private final static int TRACKING_FLAG_CALL_PARAMS_VALID = 0x0004;
    private final static int TRACKING_FLAG_AUDIO_ROUTE_VALID = 0x0008;
    private final static int TRACKING_FLAG_TRACKING = (TRACKING_FLAG_VOIP_READY |
            TRACKING_FLAG_CALL_STATE_VALID | TRACKING_FLAG_CALL_PARAMS_VALID |
            TRACKING_FLAG_AUDIO_ROUTE_VALID);

    /**
     * Reset to 0 whenever the engine stops being ready or the service disconnects, after which the
     * cached values below are hidden by the getters until they are reported again.
     */
    private int mTrackingFlag = 0;
    private SensorManager mSensorManager = null;
    /**
     * Null when the device has no proximity sensor; onResume then skips registration and
     * mProximityDetected keeps its value of false.
     */
    private Sensor mProximitySensor = null;
    /**
     * Non-null only while a configuration load is running; both the finish listener and
     * stopLoadVoIPCallConfigurationTask reset it.
     */
    private LoadVoIPCallConfigurationTask mLoadVoIPCallConfigurationTask = null;

    /**
     * Final, so getCallState always returns this one instance; new states are applied to it
     * through assign rather than by replacing it.
     */
    private final CallState mCallState = new CallState();
    private CallParams mCallParams = null;
    /**
     * Last value from a duration message, forced to 0 whenever the call state lacks the active
     * bit.
     */
    private int mCallDuration = 0;
    private boolean mProximityDetected = false;
    /**
     * Kept until the first audio-route message; getCurrentAudioRoute returns it even before that
     * message arrives.
     */
    private int mCurrentAudioRoute = 2;
    private int mAvailableAudioRoutes = 0;

    /**
     * Called once in onCreate and passed to setContentView.
     */
    protected abstract int getLayoutResId();

    /**
     * Runs after setContentView, so views exist, but while the tracking flags are still 0, so
     * service-backed commands are skipped here.
     */
    protected abstract void initUi(Bundle savedInstanceState);

    /**
     * Receives arg1 of an error message from the service, unchanged.
     */
    protected abstract void showError(int errorCode);

    /**
     * Called with one UPDATE_UI_TYPE_* value; getCallParams and getCallDuration return null and 0
     * while isInitialized is false, so implementations must cope with both.
     */
    protected abstract void updateControls(int type);

    /**
     * Called each time the tracking flags go from incomplete to all four set, so it can run again
     * after a disconnect or a loss of engine readiness.
     */
    protected abstract void onInitialized();

    /**
     * May return null; conference messages are then dropped.
     */
    protected abstract ConferenceEventsHandler getConferenceEventsHandler();

    /**
     * Order matters: the layout is set before initUi so views exist, the connector is created
     * after initUi, and the final updateControls(ALL) runs with no tracking flags so the subclass
     * draws the uninitialized state.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MemoryLeaksManager.getInstance().monitorObject(this);

        // Hardware volume keys then adjust the voice-call stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        setContentView(getLayoutResId());
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        initUi(savedInstanceState);

        // The connector receives this activity and a HandlerImpl that holds it only through a weak
        // reference, so pending messages do not keep the activity alive.
        mVoIPServiceConnector = new VoIPServiceConnector(this, this, new HandlerImpl(this));
        updateControls(UPDATE_UI_TYPE_ALL);
    }

    /**
     * Playback and the configuration load are stopped before the connector is destroyed, because
     * the player stops go through the service; they do nothing unless the engine-ready bit is
     * still set.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopRingtonePlayer();
        stopMediaPlayer();
        stopLoadVoIPCallConfigurationTask();

        mVoIPServiceConnector.destroy();

        // Drops the permission listener in case a microphone request is still pending, so no
        // result reaches a destroyed activity.
        PermissionsController.getInstance().removeListener(mPermissionsControllerListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Notifications.unregisterDummyNotificationReceiver(this, mNotificationReceiver);
        mNotificationReceiver = null;
        // Proximity updates stop here; mProximityDetected keeps its last value until the next
        // reading after onResume.
        mSensorManager.unregisterListener(mSensorEventListener);

        updateNotifications(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver pairs with the unregister in onPause, and cancelAllNotifications clears
        // existing notifications while the call screen is visible.
        mNotificationReceiver = Notifications.registerDummyNotificationReceiver(this);
        Notifications.cancelAllNotifications(this);
        if (mProximitySensor != null) {
            mSensorManager.registerListener(mSensorEventListener, mProximitySensor,
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    protected boolean isProximityDetected() {
        return mProximityDetected;
    }

    /**
     * True only when all four tracking bits are set. Example: ready (0x1), state (0x2) and params
     * (0x4) give 0x7, which stays short of 0xF until an audio-route message adds 0x8.
     */
    protected boolean isInitialized() {
        return (mTrackingFlag == TRACKING_FLAG_TRACKING);
    }

    /**
     * Returns 0 until initialized, even if a duration message has already arrived.
     */
    protected int getCallDuration() {
        return (isInitialized() ? mCallDuration : 0);
    }

    /**
     * Returns null until initialized, hiding params received before the other bits are set.
     */
    protected CallParams getCallParams() {
        return (isInitialized() ? mCallParams : null);
    }

    /**
     * Not gated by isInitialized, so callers may see the default CallState before any report.
     */
    protected CallState getCallState() {
        return mCallState;
    }

    /**
     * Like getAvailableAudioRoutes below, not gated by isInitialized; the value is whatever the
     * last audio-route message set, or the initial field value.
     */
    protected int getCurrentAudioRoute() {
        return mCurrentAudioRoute;
    }

    protected int getAvailableAudioRoutes() {
        return mAvailableAudioRoutes;
    }

    /**
     * Compares initialization before and after the assignment so onInitialized fires only on the
     * false-to-true transition; setting the full mask again, or adding a bit already set, does not
     * call it a second time.
     */
    private void setTrackingFlag(int flag) {
        final boolean initialized = isInitialized();
        mTrackingFlag = flag;
        if (!initialized && isInitialized()) {
            onInitialized();
        }
    }

    /**
     * Bits are only ever added here; in this class they are cleared only by setTrackingFlag(0).
     */
    private void addTrackingFlag(int flag) {
        setTrackingFlag(mTrackingFlag | flag);
    }

    /**
     * Uses the connector's service rather than the parameter and only asks for readiness; the
     * flags change later, when the handler receives a readiness message and calls
     * onVoIPEngineReadinessChanged.
     */
    @Override
    public void onConnectedToService(IVoIPClientService service) {
        if (mVoIPServiceConnector.getVoIPClientService() != null) {
            try {
                mVoIPServiceConnector.getVoIPClientService().requestReadiness();
            } catch (Exception e) {
                Log.e("AbsCallActivity::onConnetedToService: Failed to request call state", e);
            }
        }
    }

    @Override
    public void onDisconnectedFromService() {
        // Clearing every bit makes each service command a no-op and keeps isInitialized false
        // until all four reports arrive again.
        setTrackingFlag(0);
        updateControls(UPDATE_UI_TYPE_ALL);
    }

    /**
     * With audio, the arguments are packed into a Bundle and the call waits for the microphone
     * permission result in mPermissionsControllerListener; without audio it starts at once. The
     * listener is added before the request so it is in place when the result is delivered.
     */
    protected void startCall(String callingUrl, String baseUrl, boolean withAudio,
                             String callingName, String callingNumber,
                             CallData callData) {
        if (withAudio) {
            final Bundle args = new Bundle();
            args.putString(KEY_CALLING_URL, callingUrl);
            args.putString(KEY_BASE_URL, baseUrl);
            args.putBoolean(KEY_WITH_AUDIO, true);
            args.putString(KEY_CALLING_NAME, callingName);
            args.putString(KEY_CALLING_NUMBER, callingNumber);
            args.putParcelable(KEY_CALL_DATA, callData);

            PermissionsController.getInstance().addListener(mPermissionsControllerListener);
            PermissionsController.getInstance().requestPermissions(
                    PERMISSION_REQUEST_ID_MIC, args, true, Manifest.permission.RECORD_AUDIO);
        } else {
            doStartCall(callingUrl, baseUrl, false, callingName, callingNumber, callData);
        }
    }

    private void doStartCall(String callingUrl, String baseUrl, boolean withAudio,
                             String callingName, String callingNumber,
                             CallData callData) {
        try {
            Log.d("AbsCallActivity::startCall: " + callingUrl + ", base URL: " + baseUrl);
            mVoIPServiceConnector.getVoIPClientService().startCall(callingUrl, baseUrl, withAudio,
                    callingName, callingNumber, callData);
            // After the service accepts the request, a transient copy of the cached state with
            // only the call state set to START_CALL_REQUESTED goes through onCallStateChanged, so
            // the UI shows the request before the service reports back; this also sets the
            // CALL_STATE_VALID bit. If startCall throws, this step is skipped.
            final CallState callState = mCallState.getTransientCopy();
            callState.setCallState(CallState.CALL_STATE_START_CALL_REQUESTED);
            onCallStateChanged(callState);
        } catch (Exception e) {
            Log.e("AbsCallActivity::startCall: Failed to start call: " + callingUrl, e);
        }
    }

    /**
     * Guarded like every command below: it needs only the engine-ready bit and a bound service,
     * not full initialization, and a failed remote call is logged and otherwise ignored.
     */
    protected void endCall() {
        if (isVoIPEngineStarted() && mVoIPServiceConnector.getVoIPClientService() != null) {
            try {
                mVoIPServiceConnector.getVoIPClientService().endCall();
                // Same local echo as in doStartCall, with END_CALL_REQUESTED as the call state.
                final CallState callState = mCallState.getTransientCopy();
                callState.setCallState(CallState.CALL_STATE_END_CALL_REQUESTED);
                onCallStateChanged(callState);
            } catch (Exception e) {
                Log.e("AbsCallActivity::endCall: Failed to end call", e);
            }
        }
    }

    protected void holdCall(boolean state) {
        if (isVoIPEngineStarted() && mVoIPServiceConnector.getVoIPClientService() != null) {
            try {
                mVoIPServiceConnector.getVoIPClientService().holdCall(state);
                final CallState callState = mCallState.getTransientCopy();
                // Only the hold state changes in the copy; the requested value is shown until the
                // service reports the actual state.
                callState.setHoldState(state ? CallState.HOLD_STATE_HOLD_REQUESTED : CallState.HOLD_STATE_UNHOLD_REQUESTED);
                onCallStateChanged(callState);
            } catch (Exception e) {
                Log.e("AbsCallActivity::holdCall: Failed to hold call: " + state, e);
            }
        }
    }

    protected void muteCall(boolean state) {
        if (isVoIPEngineStarted() && mVoIPServiceConnector.getVoIPClientService() != null) {
            try {
                mVoIPServiceConnector.getVoIPClientService().muteCall(state);
                final CallState callState = mCallState.getTransientCopy();
                // Mute uses its own requested states, leaving call and hold state as they are in
                // the cached copy.
                callState.setMuteState((state ? CallState.MUTE_STATE_MUTE_REQUESTED : CallState.MUTE_STATE_UNMUTE_REQUESTED));
                onCallStateChanged(callState);
            } catch (Exception e) {
                Log.e("AbsCallActivity::holdCall: Failed to mute call: " + state, e);
            }
        }
    }

    /**
     * Sends the code as given, with no local state change or UI update.
     */
    protected void sendDtmf(String code) {
        if (isVoIPEngineStarted() && mVoIPServiceConnector.getVoIPClientService() != null) {
            try {
                mVoIPServiceConnector.getVoIPClientService().sendDtmf(code);
            } catch (Exception e) {
                Log.e("AbsCallActivity::holdCall: Failed to send DTMF: " + code, e);
            }
        }
    }

    protected void sendRtMessage(final RtMessages.AbsOutgoingRtMessage rtMessage) {
        if (isVoIPEngineStarted() && (mVoIPServiceConnector.getVoIPClientService() != null)) {
            // The message is serialized only when the engine is ready; the resulting string is
            // what gets logged on failure.
            final String transportMessage = rtMessage.toTransportRTMessage();
            try {
                mVoIPServiceConnector.getVoIPClientService().sendMessage(transportMessage);
            } catch (Exception e) {
                Log.e("AbsCallActivity::holdCall: Failed to send DTMF: " + transportMessage, e);
            }
        }
    }

    /**
     * The type code is passed straight to the service; this class does not interpret it.
     */
    protected void addMedia(int type) {
        if (isVoIPEngineStarted() && mVoIPServiceConnector.getVoIPClientService() != null) {
            try {
                mVoIPServiceConnector.getVoIPClientService().addMedia(type);
            } catch (Exception e) {
                Log.e("AbsCallActivity::addMedia: Failed to add media: " + type, e);
            }
        }
    }

    protected void removeMedia(int type) {
        if (isVoIPEngineStarted() && mVoIPServiceConnector.getVoIPClientService() != null) {
            try {
                mVoIPServiceConnector.getVoIPClientService().removeMedia(type);
            } catch (Exception e) {
                Log.e("AbsCallActivity::removeMedia: Failed to remove media: " + type, e);
            }
        }
    }

    /**
     * Called with true from onPause; skipped when the engine is not ready.
     */
    protected void updateNotifications(boolean force) {
        if (isVoIPEngineStarted() && mVoIPServiceConnector.getVoIPClientService() != null) {
            try {
                mVoIPServiceConnector.getVoIPClientService().updateNotifications(force);
            } catch (Exception e) {
                Log.e("AbsCallActivity::removeMedia: Failed to update notifications", e);
            }
        }
    }

    /**
     * Checks only the VOIP_READY bit, so commands work before call state, params and route have
     * been reported.
     */
    private boolean isVoIPEngineStarted() {
        return ((mTrackingFlag & TRACKING_FLAG_VOIP_READY) != 0);
    }

    /**
     * The handler routes call-params messages to onCallParamsChanged, which is where refreshed
     * params become visible to the subclass.
     */
    protected void requestCallParams() {
        if (isVoIPEngineStarted() && mVoIPServiceConnector.getVoIPClientService() != null) {
            try {
                mVoIPServiceConnector.getVoIPClientService().requestCallParams();
            } catch (Exception e) {
                Log.e("AbsCallActivity::requestCallParamsRefresh: Failed to request call params",
                        e);
            }
        }
    }

    /**
     * Sends the params without touching mCallParams; the cached value changes only when a
     * call-params message arrives.
     */
    protected void setCallParams(CallParams callParams) {
        if (isVoIPEngineStarted() && mVoIPServiceConnector.getVoIPClientService() != null) {
            try {
                mVoIPServiceConnector.getVoIPClientService().setCallParams(callParams);
            } catch (Exception e) {
                Log.e("AbsCallActivity::setCallParams: Failed to apply call params", e);
            }
        }
    }

    protected void requestAudioRoute() {
        if (isVoIPEngineStarted() && mVoIPServiceConnector.getVoIPClientService() != null) {
            try {
                mVoIPServiceConnector.getVoIPClientService().requestAudioRoute();
            } catch (Exception e) {
                Log.e("AbsCallActivity::requestAudioRoute: Failed to request audio route", e);
            }
        }
    }

    /**
     * The local route fields change only when an audio-route message arrives, not here.
     */
    protected void toggleAudioRoute() {
        if (isVoIPEngineStarted() && mVoIPServiceConnector.getVoIPClientService() != null) {
            try {
                mVoIPServiceConnector.getVoIPClientService().toggleAudioRoute();
            } catch (Exception e) {
                Log.e("AbsCallActivity::toggleAudioRoute: Failed to toggle audio route", e);
            }
        }
    }

    protected void setPrimaryAudioRoute(int route) {
        if (isVoIPEngineStarted() && mVoIPServiceConnector.getVoIPClientService() != null) {
            try {
                mVoIPServiceConnector.getVoIPClientService().setPrimaryAudioRoute(route);
            } catch (Exception e) {
                Log.e("AbsCallActivity::setPrimaryAudioRoute: Failed to set primary audio route",
                        e);
            }
        }
    }

    /**
     * Starts at most one load: a call made while one is running is ignored, even with a different
     * phone number.
     */
    protected void startLoadVoIPCallConfigurationTask(AppConfigurationFactory factory,
                                                      String phoneNumber) {
        if (mLoadVoIPCallConfigurationTask == null) {
            mLoadVoIPCallConfigurationTask = new LoadVoIPCallConfigurationTask(factory, false,
                    phoneNumber, mLoadVoIPCallConfigurationTaskListener);
            mLoadVoIPCallConfigurationTask.execute();
        }
    }

    /**
     * Also called from onDestroy; clearing the field lets startLoadVoIPCallConfigurationTask start
     * a new load afterwards.
     */
    protected void stopLoadVoIPCallConfigurationTask() {
        if (mLoadVoIPCallConfigurationTask != null) {
            mLoadVoIPCallConfigurationTask.cancel();
            mLoadVoIPCallConfigurationTask = null;
        }
    }

    protected void requestConferenceStatus() {
        if (isVoIPEngineStarted() && mVoIPServiceConnector.getVoIPClientService() != null) {
            try {
                mVoIPServiceConnector.getVoIPClientService().requestConferenceStatus();
            } catch (Exception e) {
                Log.e("AbsCallActivity::requestConferenceStatus: " +
                        "Failed to request call options", e);
            }
        }
    }

    /**
     * On true, the ready bit is added and the service is asked for state, params, duration and
     * route, whose handler messages set the remaining bits. On false, every bit is cleared, so the
     * request block is skipped. The UI is refreshed with ALL in both cases.
     */
    protected void onVoIPEngineReadinessChanged(boolean state) {
        if (state) {
            addTrackingFlag(TRACKING_FLAG_VOIP_READY);
        } else {
            setTrackingFlag(0);
        }
        if (isVoIPEngineStarted() && mVoIPServiceConnector.getVoIPClientService() != null) {
            try {
                mVoIPServiceConnector.getVoIPClientService().requestCallState();
                mVoIPServiceConnector.getVoIPClientService().requestCallParams();
                mVoIPServiceConnector.getVoIPClientService().requestCallDuration();
                mVoIPServiceConnector.getVoIPClientService().requestAudioRoute();
            } catch (Exception e) {
                Log.e("AbsCallActivity::onVoIPEngineReadinessChanged: " +
                        "Failed to request service state", e);
            }
        }
        updateControls(UPDATE_UI_TYPE_ALL);
    }

    /**
     * Empty default hook; it receives three nulls when the task yields no result.
     */
    protected void onLoadVoIPCallConfigurationTaskFinished(AppConfiguration configuration,
                                                           GatewayUrl gatewayUrl,
                                                           String sbcUrl) {
    }

    /**
     * Does not touch the tracking flags, so a duration report is not needed for isInitialized;
     * getCallDuration still hides the value until then.
     */
    protected void onCallDurationChanged(int value) {
        mCallDuration = value;
        updateControls(UPDATE_UI_TYPE_CALL_DURATION);
    }

    /**
     * Audio-route changes reuse UPDATE_UI_TYPE_CALL_PARAMS, so subclasses must refresh route
     * controls under that type.
     */
    protected void onAudioRouteChanged(int currentRoute, int availableRoutes) {
        mCurrentAudioRoute = currentRoute;
        mAvailableAudioRoutes = availableRoutes;
        addTrackingFlag(TRACKING_FLAG_AUDIO_ROUTE_VALID);
        updateControls(UPDATE_UI_TYPE_CALL_PARAMS);
    }

    /**
     * A null params object still sets the CALL_PARAMS_VALID bit.
     */
    protected void onCallParamsChanged(CallParams params) {
        mCallParams = params;
        addTrackingFlag(TRACKING_FLAG_CALL_PARAMS_VALID);
        updateControls(UPDATE_UI_TYPE_CALL_PARAMS);
    }

    /**
     * Every state change, including the local echoes from the command methods, sets the
     * CALL_STATE_VALID bit and refreshes with CALL_STATE before the duration check below.
     */
    protected void onCallStateChanged(CallState callState) {
        mCallState.assign(callState);
        addTrackingFlag(TRACKING_FLAG_CALL_STATE_VALID);
        updateControls(UPDATE_UI_TYPE_CALL_STATE);

        // Whenever bit CALL_STATE_MASK_ACTIVE is clear in the new call state, the shown duration
        // is reset to 0.
        if ((mCallState.getCallState() & CallState.CALL_STATE_MASK_ACTIVE) == 0) {
            onCallDurationChanged(0);
        }
    }

    /**
     * Empty default hook; the handler calls it only with a non-empty decoded array.
     */
    protected void onRtMessage(RtMessages.AbsIncomingRtMessage[] messages) {

    }

    /**
     * The player commands share the usual guard, so the stop calls in onDestroy do nothing once
     * the ready bit has been cleared.
     */
    protected void startRingtonePlayer(int type) {
        if (isVoIPEngineStarted() && mVoIPServiceConnector.getVoIPClientService() != null) {
            try {
                mVoIPServiceConnector.getVoIPClientService().startRingtonePlayer(type);
            } catch (Exception e) {
                Log.e("AbsCallActivity::startRingtonePlayer: Failed to start ringtone player", e);
            }
        }
    }

    protected void stopRingtonePlayer() {
        if (isVoIPEngineStarted() && mVoIPServiceConnector.getVoIPClientService() != null) {
            try {
                mVoIPServiceConnector.getVoIPClientService().stopRingtonePlayer();
            } catch (Exception e) {
                Log.e("AbsCallActivity::stopRingtonePlayer: Failed to stop ringtone player", e);
            }
        }
    }

    /**
     * The URL is passed to the service as given.
     */
    protected void startMediaPlayer(String url) {
        if (isVoIPEngineStarted() && mVoIPServiceConnector.getVoIPClientService() != null) {
            try {
                mVoIPServiceConnector.getVoIPClientService().startMediaPlayer(url);
            } catch (Exception e) {
                Log.e("AbsCallActivity::startMediaPlayer: Failed to start media player", e);
            }
        }
    }

    protected void stopMediaPlayer() {
        if (isVoIPEngineStarted() && mVoIPServiceConnector.getVoIPClientService() != null) {
            try {
                mVoIPServiceConnector.getVoIPClientService().stopMediaPlayer();
            } catch (Exception e) {
                Log.e("AbsCallActivity::stopMediaPlayer: Failed to stop media player", e);
            }
        }
    }

    /**
     * Registered in onResume with SENSOR_DELAY_UI and removed in onPause.
     */
    private final SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.values != null && event.values.length > 0) {
                // Example: a reading of 0.0 counts as near and 5.0 as far; 0.5 itself counts as
                // far because the test is strictly less than.
                final boolean detected = (event.values[0] < 0.5f); // near
                // Only a flip in the value updates controls, so repeated equal readings cause no
                // redraws.
                if (mProximityDetected != detected) {
                    mProximityDetected = detected;
                    updateControls(UPDATE_UI_TYPE_PROXIMITY);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Handles the microphone request made by startCall; it removes itself on the first result it
     * receives, whatever the request id.
     */
    private final PermissionsController.Listener mPermissionsControllerListener =
            new PermissionsController.Listener() {

                @Override
                public void onPermissionsReviewed(int requestId, Bundle bundle,
                                                  String[] explainedPermissions) {
                    PermissionsController.getInstance().removeListener(
                            mPermissionsControllerListener);

                    if (requestId == PERMISSION_REQUEST_ID_MIC) {
                        if (PermissionsController.getInstance().isPermissionGranted(
                                Manifest.permission.RECORD_AUDIO)) {
                            // When permission is granted but the engine is not ready or the
                            // service is gone, nothing happens and the saved arguments are
                            // dropped.
                            if (isVoIPEngineStarted() &&
                                    mVoIPServiceConnector.getVoIPClientService() != null) {
                                final String callingUrl = (bundle == null ? null :
                                        bundle.getString(KEY_CALLING_URL));
                                final String baseUrl = (bundle == null ? null :
                                        bundle.getString(KEY_BASE_URL));
                                // A missing bundle yields null strings, a null CallData and
                                // withAudio false.
                                final boolean withAudio = (bundle != null) &&
                                        bundle.getBoolean(KEY_WITH_AUDIO);
                                final String callingName = (bundle == null ? null :
                                        bundle.getString(KEY_CALLING_NAME));
                                final String callingNumber = (bundle == null ? null :
                                        bundle.getString(KEY_CALLING_NUMBER));
                                final CallData callData = (bundle == null ? null :
                                        (CallData) bundle.getParcelable(KEY_CALL_DATA));
                                doStartCall(callingUrl, baseUrl, withAudio,
                                        callingName, callingNumber, callData);
                            }
                        } else {
                            // A denied microphone permission closes the call screen.
                            AbsVoIPCallActivity.this.finish();
                        }
                    }
                }

                @Override
                public void onPermissionsExplanationRequested(int requestId, Bundle bundle,
                                                              String[] explainedPermissions) {
                }
            };

    /**
     * Runs when the configuration load ends; it clears the task field before calling the hook, so
     * the hook may start a new load.
     */
    private final AbsAsyncTask.Listener<Void, LoadVoIPCallConfigurationTask.Result>
            mLoadVoIPCallConfigurationTaskListener =
            new AbsAsyncTask.Listener<Void, LoadVoIPCallConfigurationTask.Result>() {
                @Override
                public void onAsyncTaskFinished(AbsAsyncTask<Void, LoadVoIPCallConfigurationTask.Result> task,
                                                LoadVoIPCallConfigurationTask.Result result) {
                    mLoadVoIPCallConfigurationTask = null;
                    if (result != null) {
                        onLoadVoIPCallConfigurationTaskFinished(result.mConfiguration,
                                result.mGatewayUrl, result.mSbcUrl);
                    } else {
                        // A null result still reaches the hook, as three nulls, so subclasses can
                        // treat it as a failed load.
                        onLoadVoIPCallConfigurationTaskFinished(
                                null, null, null);
                    }
                }
            };

    /**
     * Static, with a weak reference, so queued messages do not keep a destroyed activity
     * reachable; messages for a collected or finishing activity are dropped.
     */
    private static class HandlerImpl extends Handler {

        WeakReference<AbsVoIPCallActivity> mActivityRef = null;

        public HandlerImpl(AbsVoIPCallActivity activity) {
            mActivityRef = new WeakReference<AbsVoIPCallActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final AbsVoIPCallActivity activity = ((mActivityRef == null) ? null :
                    mActivityRef.get());
            if (activity != null && !activity.isFinishing()) {
                // Message codes map to callbacks as listed. MSG_TYPE_DTMF and any code not
                // listed are ignored.
                switch (msg.what) {
                    case AbsVoIPServiceConnector.MSG_TYPE_VOIP_ENGINE_READINESS:
                        // arg1 is 0 for not ready and any other value for ready.
                        activity.onVoIPEngineReadinessChanged((msg.arg1 != 0));
                        break;
                    case AbsVoIPServiceConnector.MSG_TYPE_CALL_STATE_CHANGED:
                        activity.onCallStateChanged((CallState) msg.obj);
                        break;
                    case AbsVoIPServiceConnector.MSG_TYPE_VOIP_MESSAGE:
                        // The string payload is decoded here; a null or empty result is not
                        // forwarded to onRtMessage.
                        final RtMessages.AbsIncomingRtMessage[] messages =
                                RtMessages.Factory.decode((String) msg.obj);
                        if (messages != null && messages.length > 0) {
                            activity.onRtMessage(messages);
                        }
                        break;
                    case AbsVoIPServiceConnector.MSG_TYPE_ERROR:
                        activity.showError(msg.arg1);
                        break;
                    case AbsVoIPServiceConnector.MSG_TYPE_CALL_PARAMS:
                        activity.onCallParamsChanged((CallParams) msg.obj);
                        break;
                    case AbsVoIPServiceConnector.MSG_TYPE_CALL_DURATION:
                        activity.onCallDurationChanged(msg.arg1);
                        break;
                    case AbsVoIPServiceConnector.MSG_TYPE_AUDIO_ROUTE:
                        // arg1 carries the current route and arg2 the available routes, in the
                        // same order as onAudioRouteChanged takes them.
                        activity.onAudioRouteChanged(msg.arg1, msg.arg2);
                        break;
                    case AbsVoIPServiceConnector.MSG_TYPE_CONFERENCE_CREATED:
                        // getConferenceEventsHandler is called once for the check and again for
                        // the call, so a subclass should return the same handler both times.
                        if (activity.getConferenceEventsHandler() != null) {
                            activity.getConferenceEventsHandler().onConferenceCreated(
                                    (Conference) msg.obj);
                        }
                        break;
                    case AbsVoIPServiceConnector.MSG_TYPE_CONFERENCE_UPDATED:
                        if (activity.getConferenceEventsHandler() != null) {
                            activity.getConferenceEventsHandler().onConferenceUpdated(
                                    (Conference) msg.obj);
                        }
                        break;
                    case AbsVoIPServiceConnector.MSG_TYPE_ATTENDEES_UPDATE_STARTED:
                        if (activity.getConferenceEventsHandler() != null) {
                            activity.getConferenceEventsHandler().onAttendeesUpdateStarted();
                        }
                        break;
                    case AbsVoIPServiceConnector.MSG_TYPE_ATTENDEES_UPDATE:
                        if (activity.getConferenceEventsHandler() != null) {
                            activity.getConferenceEventsHandler().onAttendeesUpdate(
                                    (Attendees) msg.obj);
                        }
                        break;
                    case AbsVoIPServiceConnector.MSG_TYPE_ATTENDEES_UPDATE_FINISHED:
                        if (activity.getConferenceEventsHandler() != null) {
                            activity.getConferenceEventsHandler().onAttendeesUpdateFinished();
                        }
                        break;
                    case AbsVoIPServiceConnector.MSG_TYPE_ATTENDEE_ADDED:
                        if (activity.getConferenceEventsHandler() != null) {
                            activity.getConferenceEventsHandler().onAttendeeAdded(
                                    (Attendee) msg.obj);
                        }
                        break;
                    case AbsVoIPServiceConnector.MSG_TYPE_ATTENDEE_UPDATED:
                        if (activity.getConferenceEventsHandler() != null) {
                            activity.getConferenceEventsHandler().onAttendeeUpdated(
                                    (Attendee) msg.obj);
                        }
                        break;
                    case AbsVoIPServiceConnector.MSG_TYPE_ATTENDEE_REMOVED:
                        if (activity.getConferenceEventsHandler() != null) {
                            activity.getConferenceEventsHandler().onAttendeeRemoved(
                                    (Attendee) msg.obj);
                        }
                        break;
                    case AbsVoIPServiceConnector.MSG_TYPE_GROUPS_UPDATED:
                        if (activity.getConferenceEventsHandler() != null) {
                            activity.getConferenceEventsHandler().onGroupsUpdated(
                                    (Groups) msg.obj);
                        }
                        break;
                    case AbsVoIPServiceConnector.MSG_TYPE_SERVER_TIME_SHIFT_CHANGED:
                        if (activity.getConferenceEventsHandler() != null) {
                            // The Long payload is unboxed to long for the handler.
                            activity.getConferenceEventsHandler().onServerTimeShiftChanged(
                                    (Long) msg.obj);
                        }
                        break;
                    case AbsVoIPServiceConnector.MSG_TYPE_ACTIVE_SPEAKERS_UPDATE:
                        if (activity.getConferenceEventsHandler() != null) {
                            activity.getConferenceEventsHandler().onActiveSpeakersUpdate(
                                    (ActiveSpeakers) msg.obj);
                        }
                        break;
                }
            }
        }
    }
}
