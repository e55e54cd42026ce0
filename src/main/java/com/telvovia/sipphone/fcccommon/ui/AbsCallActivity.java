/*
 * Drives one outgoing SIP call screen through a small state machine held in mState. Once the VoIP
 * service is initialized, onInitialized either adopts a call that is already active or
 * establishing, or starts loading the call configuration for the profile's dial-in number;
 * onLoadVoIPCallConfigurationTaskFinished then checks the result and starts the SIP call. Engine
 * readiness and call-state changes feed onCallFailed, which ends the call and, through delayed
 * runnables on one Handler, plays a busy tone, relaunches after signup or finishes. The profile
 * and state are kept across recreation in the saved bundle.
 */
package com.telvovia.sipphone.fcccommon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.telvovia.commonlib.config.GatewayUrl;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.PhoneNumberUtils;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.config.AppConfiguration;
import com.telvovia.sipphone.fcccommon.config.AppConfigurationFactory;
import com.telvovia.sipphone.fcccommon.config.BuildConfiguration;
import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.sipphone.fcccommon.model.LocalCallProfile;
import com.telvovia.sipphone.fcccommon.service.CallData;
import com.telvovia.sipphone.fcccommon.service.CallParams;
import com.telvovia.sipphone.fcccommon.service.CallState;

public abstract class AbsCallActivity extends AbsVoIPCallActivity {

    /**
     * State codes kept in mState; failed and dropped are terminal, because setState ignores every
     * change once either is set.
     */
    protected static final int STATE_INITIALIZING = 0;
    protected static final int STATE_CALLING = 1;
    protected static final int STATE_CALL_FAILED = 2;
    protected static final int STATE_CALL_DROPPED = 3;
    protected static final int STATE_REGISTERING_ACCOUNT = 4;
    /**
     * Delays in milliseconds: 1 s before the post-termination runnable, a 60 s window after signup
     * in which failures count as registering, 20 s before that redial, 1 s before a backgrounded
     * screen closes, and 5 s of busy tone.
     */
    private static final int END_CALL_DELAY = 1000;
    private static final int ACCOUNT_SIGNUP_TIMEOUT = 60000;
    private static final int ACCOUNT_SIGNUP_REDIAL_DELAY = 20000;
    private static final int ACTIVITY_CLOSE_TIMEOUT = 1000;
    private static final int PLAY_BUSY_RINGTONE_TIMEOUT = 5000;
    private static final String KEY_STATE = "KEY_STATE";
    private CallProfile mCallProfile = null;
    private int mState = STATE_INITIALIZING;
    private final Handler mHandler = new Handler();
    /**
     * Starts true, so a failure before the first onResume closes the screen without playing the
     * busy tone.
     */
    private boolean mPaused = true;
    protected final Runnable mFinishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };
    /**
     * Redials by replacing this activity with a new instance of the same concrete class carrying
     * the current profile; with no saved state the new instance starts in STATE_INITIALIZING, and
     * the zero transitions hide both the close and the open animation.
     */
    private final Runnable mCallFailedWaitingSignupRunnable = new Runnable() {
        @Override
        public void run() {
            final Intent intent = new Intent(AbsCallActivity.this, AbsCallActivity.this.getClass());
            intent.putExtra("KEY_CALL_PROFILE", getCallProfile());
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            overridePendingTransition(0,0);
            startActivity(intent);
            overridePendingTransition(0,0);
        }
    };
    private final Runnable mCallFailedRunnable = new Runnable() {
        @Override
        public void run() {
            notifyUserCallFailed();
        }
    };
    private final Runnable mStopRingtoneRunnable = new Runnable() {
        @Override
        public void run() {
            stopRingtonePlayer();
            finish();
        }
    };
    private final Runnable mActivityCloseOnPauseRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending runnable so none can finish or relaunch the activity after it is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
        // Closes the screen one second after it leaves the foreground unless a call is in
        // progress; onResume cancels this if the user returns within that second.
        if (mState != STATE_CALLING) {
            mHandler.postDelayed(mActivityCloseOnPauseRunnable, ACTIVITY_CLOSE_TIMEOUT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        mHandler.removeCallbacks(mActivityCloseOnPauseRunnable);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("KEY_CALL_PROFILE", mCallProfile);
        outState.putInt(KEY_STATE, mState);
    }

    @Override
    protected void initUi(final Bundle savedInstanceState) {
        // The profile comes from saved state if present, else from the launch extras, but the
        // state code comes only from saved state, so a fresh launch always begins in
        // STATE_INITIALIZING.
        final Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        mCallProfile = bundle != null ? (CallProfile)bundle.getSerializable("KEY_CALL_PROFILE") : null;
        mState = savedInstanceState != null ? savedInstanceState.getInt(KEY_STATE, STATE_INITIALIZING) : STATE_INITIALIZING;
    }

    protected CallProfile getCallProfile() {
        return mCallProfile;
    }

    protected int getState() {
        return mState;
    }

    protected boolean isCallTerminated() {
        return mState == STATE_CALL_DROPPED || mState == STATE_CALL_FAILED;
    }

    protected Handler getHandler() {
        return mHandler;
    }

    protected boolean isActivityPaused() {
        return mPaused;
    }

    @Override
    protected void showError(final int errorId) {
    }

    /**
     * Ignores every change once the call has failed or been dropped, and refreshes the controls
     * only when the state really changes.
     */
    private void setState(final int state) {
        if (!isCallTerminated()) {
            if (mState != state) {
                mState = state;
                updateControls(UPDATE_UI_TYPE_ALL);
            }
        }
    }

    @Override
    protected void onInitialized() {
        // A terminal state restored from a saved bundle closes the screen at once.
        if (isCallTerminated()) {
            finish();
            return;
        }

        final int callState = getCallState().getCallState();

        switch (mState) {
            case STATE_INITIALIZING: {
                // A call that is already active or establishing (either mask bit set) is adopted
                // instead of being dialed again.
                if ((callState & CallState.CALL_STATE_MASK_ACTIVE) != 0 ||
                        (callState & CallState.CALL_STATE_MASK_ESTABLISHING) != 0) {
                    setState(STATE_CALLING);
                } else {
                    String phoneNumber = PhoneNumberUtils.uniform(mCallProfile.getActiveDialInPhoneNumber());
                    // Local profiles dial without the North American country code
                    if (!TextUtils.isEmpty(phoneNumber) && mCallProfile instanceof LocalCallProfile) {
                        // Example: "15551234567" (11 chars) and "+15551234567" (12 chars) both
                        // become "5551234567"; any other length is left as it is.
                        if (phoneNumber.length() == 11 && phoneNumber.startsWith("1")) {
                            phoneNumber = phoneNumber.substring(1);
                        } else if (phoneNumber.length() == 12 && phoneNumber.startsWith("+1")) {
                            phoneNumber = phoneNumber.substring(2);
                        }
                    }
                    startLoadVoIPCallConfigurationTask(new AppConfigurationFactory(), phoneNumber);
                    setCallParams(new CallParams());
                    requestCallParams();
                }
                break;
            }

            case STATE_CALLING: {
                // A restored STATE_CALLING whose call has since ended closes the screen.
                if ((callState & CallState.CALL_STATE_MASK_ACTIVE) == 0 &&
                        (callState & CallState.CALL_STATE_MASK_ESTABLISHING) == 0) {
                    finish();
                    return;
                }
                break;
            }

            case STATE_CALL_DROPPED:
            case STATE_CALL_FAILED: {
                finish();
                return;
            }

            case STATE_REGISTERING_ACCOUNT: {
                break;
            }
        }

        updateControls(UPDATE_UI_TYPE_ALL);
    }

    @Override
    protected void onLoadVoIPCallConfigurationTaskFinished(final AppConfiguration configuration, final GatewayUrl gatewayUrl, final String sbcDomain) {
        super.onLoadVoIPCallConfigurationTaskFinished(configuration, gatewayUrl, sbcDomain);

        // A call that failed or was dropped while the configuration was loading is not started.
        if (isCallTerminated()) {
            finish();
            return;
        }

        // Each failed precondition (no configuration or gateway, a required update in production
        // builds, no profile) goes through onCallFailed, so the signup redial still applies.
        if (configuration == null || gatewayUrl == null) {
            onCallFailed();
            return;
        }

        if (BuildConfiguration.getInstance().isProduction() && configuration.isAppUpdateRequired(this)) {
            Toast.makeText(this, R.string.app_update_required_toast, Toast.LENGTH_LONG).show();
            onCallFailed();
            return;
        }

        if (mCallProfile == null) {
            onCallFailed();
            return;
        }

        // Calling is set before startCall, so from here on the readiness and call-state handlers
        // treat a call that is no longer active or establishing as a failure.
        setState(STATE_CALLING);
        String callingName = null;
        String callingEmail = null;

        if (mCallProfile instanceof AbsOnlineCallProfile) {
            final AbsOnlineCallProfile callProfile = (AbsOnlineCallProfile) mCallProfile;

            // Name and email are sent only when the privacy value is
            // CALLING_PRIVACY_ALLOW_SEND_IDENTITY; otherwise both stay null.
            if (callProfile.getCallingPrivacy() == AbsOnlineCallProfile.CALLING_PRIVACY_ALLOW_SEND_IDENTITY) {
                callingName = callProfile.getName();
            }

            if (callProfile.getCallingPrivacy() == AbsOnlineCallProfile.CALLING_PRIVACY_ALLOW_SEND_IDENTITY) {
                callingEmail = callProfile.getEmail();
            }

        } else if (mCallProfile instanceof LocalCallProfile) {
            final LocalCallProfile callProfile = (LocalCallProfile) mCallProfile;
            callingName = callProfile.getDisplayName();
            callingEmail = callProfile.getDisplayEmail();

        }  else {
            Assert.ASSERT();
        }

        // The SIP URI is "sip:" plus the profile's dial-in SIP URL built from the gateway URL
        // string; the profile travels as call data, so onCallStateChanged can read it back.
        startCall("sip:" + mCallProfile.getActiveDialinSipUrl(gatewayUrl.toString()),
                null, audioMediaRequiredOnCallStart(), callingName, callingEmail, new CallData(mCallProfile));
        updateControls(UPDATE_UI_TYPE_ALL);
    }

    protected void dropCall() {
        terminateCall(STATE_CALL_DROPPED, mFinishRunnable, END_CALL_DELAY);
    }

    /**
     * While paused the screen just closes after END_CALL_DELAY; in the foreground the busy tone
     * plays first.
     */
    protected void failCall() {
        terminateCall(STATE_CALL_FAILED, (mPaused ? mFinishRunnable : mCallFailedRunnable), END_CALL_DELAY);
    }

    /**
     * Records the new state, cancels any configuration load, ends the call and schedules the
     * follow-up runnable; if the call was already terminated setState does nothing, but the call
     * is still ended and the runnable still posted.
     */
    private void terminateCall(final int state, final Runnable runnable, final long runnableDelay) {
        setState(state);
        stopLoadVoIPCallConfigurationTask();
        endCall();
        if (runnable != null) {
            mHandler.postDelayed(runnable, runnableDelay);
        }
    }

    /**
     * True only for online profiles signed up 0 to 60000 ms ago; a signup 15 s ago gives diff
     * 15000 and counts, while a signup time in the future gives a negative diff and does not.
     */
    protected boolean isAccountRegistrationActive() {
        if (getCallProfile() instanceof AbsOnlineCallProfile) {
            final long diff = System.currentTimeMillis() - ((AbsOnlineCallProfile) getCallProfile()).getSignupTime();
            return diff >= 0 && diff <= ACCOUNT_SIGNUP_TIMEOUT;
        }
        return false;
    }

    @Override
    protected void onVoIPEngineReadinessChanged(final boolean readiness) {
        super.onVoIPEngineReadinessChanged(readiness);
        // Losing the engine counts as a failure only while a call is in progress or waiting for
        // signup.
        if (!readiness && (mState == STATE_CALLING || mState == STATE_REGISTERING_ACCOUNT)) {
            onCallFailed();
        }
    }

    @Override
    protected void onCallStateChanged(final CallState callState) {

        final boolean callStartedFirstTime = isInitialized() &&
                (getCallState().getCallState() & CallState.CALL_STATE_MASK_ACTIVE) == 0 &&
                (callState.getCallState() & CallState.CALL_STATE_MASK_ACTIVE) != 0;

        // With neither call data nor a profile there is nothing to show, so this is a failure
        // unless the call was already dropped.
        if (callState.getCallData() == null && mCallProfile == null) {
            if (mState != STATE_CALL_DROPPED) {
                onCallFailed();
            }
            return;
        }

        if (callState.getCallData() != null) {
            mCallProfile = (CallProfile)callState.getCallData().getData();
        }

        super.onCallStateChanged(callState);

        // Runs after the superclass has handled the change; a calling screen whose call state is
        // neither active nor establishing is treated as failed.
        if (mState == STATE_CALLING
                && (getCallState().getCallState() & CallState.CALL_STATE_MASK_ACTIVE) == 0
                && (getCallState().getCallState() & CallState.CALL_STATE_MASK_ESTABLISHING) == 0) {
            onCallFailed();
        }
    }

    /**
     * Within the signup window the call ends in STATE_REGISTERING_ACCOUNT and the activity
     * relaunches itself after 20 s; otherwise it fails normally. A failure after termination just
     * closes the screen.
     */
    protected void onCallFailed() {
        if (!isCallTerminated()) {
            if (isAccountRegistrationActive()) {
                terminateCall(STATE_REGISTERING_ACCOUNT, mCallFailedWaitingSignupRunnable, ACCOUNT_SIGNUP_REDIAL_DELAY);
            } else {
                failCall();
            }
        } else {
            finish();
        }
    }

    /**
     * Starts the ringtone player with argument 1, then stops it and finishes after
     * PLAY_BUSY_RINGTONE_TIMEOUT.
     */
    protected void notifyUserCallFailed() {
        startRingtonePlayer(1);
        mHandler.postDelayed(mStopRingtoneRunnable, PLAY_BUSY_RINGTONE_TIMEOUT);
    }

    /**
     * Passed to startCall to say whether audio media is needed as soon as the call starts.
     */
    protected abstract boolean audioMediaRequiredOnCallStart();
}
