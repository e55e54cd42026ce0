/*
 * Voice-only call screen built on AbsCallActivity. It shows call state, mute, hold, audio route,
 * duration, dial-in number and host role in a VoiceCallView, and passes the view's button presses
 * to the base class call controls. Calls to updateControls are merged as bits and handled by one
 * posted runnable, which refreshes only the duration, only the proximity overlay, or everything.
 * mIsHost is first taken from a type 2 profile's access code type and then from attendee updates
 * for this session; the first value and any later change force a full refresh. Losing audio media
 * during the call is reported through onCallFailed.
 */
package com.telvovia.sipphone.fcccommon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telvovia.commonlib.utils.ActivityUtils;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Hardware;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.conference.Attendee;
import com.telvovia.sipphone.fcccommon.conference.Attendees;
import com.telvovia.sipphone.fcccommon.conference.Conference;
import com.telvovia.sipphone.fcccommon.conference.Groups;
import com.telvovia.sipphone.fcccommon.conference.RtMessages;
import com.telvovia.sipphone.fcccommon.config.BuildConfiguration;
import com.telvovia.sipphone.fcccommon.model.LocalCallProfile;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType2;
import com.telvovia.sipphone.fcccommon.preferences.Preferences;
import com.telvovia.sipphone.fcccommon.service.ActiveSpeakers;
import com.telvovia.sipphone.fcccommon.service.CallParams;
import com.telvovia.sipphone.fcccommon.service.CallState;
import com.telvovia.sipphone.fcccommon.ui.conference.ConfControlCallActivity;
import com.telvovia.sipphone.fcccommon.ui.view.VoiceCallView;

public class VoiceCallActivity extends AbsCallActivity {

    private final Log.Logger LOGGER = new Log.Logger("VoiceCallActivity");

    // ================================================
    // Data
    // ================================================

    // Update controls ...
    private int mUpdateControlsType = 0;

    // ================================================
    // Members
    // ================================================

    // Attendee role ...
    private Boolean mIsHost = null;

    // Views ...
    private VoiceCallView mVoiceCallView = null;
    /**
     * Overlay for proximity mode. Its visibility is the only record of whether proximity mode is
     * on, and isProximityViewActivated reads it.
     */
    private View mProximityView = null;

    // ================================================
    // Lifecycle methods
    // ================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutResId() {
        // This layout must contain the voice_call_view and proximity views that initUi looks up.
        return R.layout.voice_call;
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume records CALL_TYPE_VOICE as the last call type.
        Preferences.setLastCallType(this, Preferences.CALL_TYPE_VOICE);
    }

    @Override
    protected void initUi(Bundle savedInstanceState) {
        super.initUi(savedInstanceState);

        mVoiceCallView = (VoiceCallView) findViewById(R.id.voice_call_view);
        mProximityView = findViewById(R.id.proximity);

        // The listener is attached before the first state is set, so button presses reach this
        // activity from the start.
        mVoiceCallView.setup(mVoiceCallViewListener);

        // Set initial state ...
        mVoiceCallView.setState(VoiceCallView.STATE_INDETERMINATE);
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();

        // Skipped when the activity is already finishing.
        if (!isFinishing()) {
            // Set primary audio route ....
            final int primaryAudioRoute = Hardware.isTabletDevice(this) ? 2 : 1;
            // Tablets start on route 2 and other devices on route 1; proximity mode requires route
            // 1, so tablets start outside it.
            setPrimaryAudioRoute(primaryAudioRoute);
        }
    }

    @Override
    protected void updateControls(int type) {
        // Bits are OR-ed together, and the runnable is removed and posted again, so several calls
        // before it runs collapse into one pass. For example,
        // updateControls(UPDATE_UI_TYPE_CALL_DURATION) followed by
        // updateControls(UPDATE_UI_TYPE_PROXIMITY) gives one run with both bits set.
        mUpdateControlsType |= type;
        getHandler().removeCallbacks(mUpdateControlsRunnable);
        getHandler().post(mUpdateControlsRunnable);
    }

    private final Runnable mUpdateControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if (mUpdateControlsType != 0) {
                // Only duration (UPDATE_UI_TYPE_CALL_DURATION) and/or proximity
                // (UPDATE_UI_TYPE_PROXIMITY) updates requested
                if ((mUpdateControlsType & ~(UPDATE_UI_TYPE_CALL_DURATION | UPDATE_UI_TYPE_PROXIMITY)) == 0) {
                    // With only UPDATE_UI_TYPE_CALL_DURATION, just the duration is refreshed. With
                    // UPDATE_UI_TYPE_PROXIMITY and no change in the overlay, the full refresh is
                    // skipped. An overlay change falls through to the full refresh.
                    if ((mUpdateControlsType & UPDATE_UI_TYPE_CALL_DURATION) != 0) {
                        refreshDuration();
                    }
                    if ((mUpdateControlsType & UPDATE_UI_TYPE_PROXIMITY) != 0) {
                        boolean shouldBeActivated = isProximityViewShouldBeActivated();
                        boolean actuallyActivated = isProximityViewActivated();
                        if (shouldBeActivated == actuallyActivated) {
                            mUpdateControlsType = 0;
                            return;
                        }
                    } else {
                        mUpdateControlsType = 0;
                        return;
                    }
                }
                // Any bit other than UPDATE_UI_TYPE_CALL_DURATION or UPDATE_UI_TYPE_PROXIMITY (for
                // example UPDATE_UI_TYPE_ALL) ends up here.
                refreshProximity();
                // The call view is refreshed only while the overlay is hidden. When the overlay is
                // later removed, the proximity change falls through to here and the view is
                // brought up to date.
                if (!isProximityViewActivated()) {
                    refreshVoiceCallView();
                }
            }
            // The bits are cleared after each run, so a later updateControls starts from nothing.
            mUpdateControlsType = 0;
        }
    };

    private boolean isProximityViewShouldBeActivated() {
        // Proximity mode needs an initialized call on route 1 with audio media (MEDIA_TYPE_AUDIO)
        // active and hold state HOLD_STATE_UNHELD.
        boolean isProximityModeAllowed = isInitialized()
                && (getCurrentAudioRoute() == 1)
                && ((getCallState().getActiveMediaTypes() & CallState.MEDIA_TYPE_AUDIO) != 0)
                && (getCallState().getHoldState() == CallState.HOLD_STATE_UNHELD);
        // Besides the conditions above, the proximity sensor must report an object through
        // isProximityDetected.
        boolean proximityShouldBeActive = isProximityModeAllowed && isProximityDetected();
        return proximityShouldBeActive;
    }

    private boolean isProximityViewActivated() {
        boolean isProximityViewVisible = (mProximityView.getVisibility() == View.VISIBLE);
        return isProximityViewVisible;
    }

    /**
     * The overlay and full-screen mode are always switched together.
     */
    private void refreshProximity() {
        boolean shouldBeActivated = isProximityViewShouldBeActivated();
        if (shouldBeActivated) {
            mProximityView.setVisibility(View.VISIBLE);
            ActivityUtils.setFullScreen(this, true);
        } else {
            mProximityView.setVisibility(View.GONE);
            ActivityUtils.setFullScreen(this, false);
        }
    }

    private void refreshDuration() {
        mVoiceCallView.setDuration(getCallDuration());
    }

    private void refreshVoiceCallView() {
        // Starts at STATE_DIALING. An unknown getState() value triggers an assert and keeps
        // STATE_DIALING.
        int state = VoiceCallView.STATE_DIALING;
        switch (getState()) {
            case STATE_INITIALIZING:
                state = VoiceCallView.STATE_DIALING;
                break;
            case STATE_CALLING:
                // Bit CALL_STATE_MASK_ACTIVE is the same bit onCallStateChanged treats as "active".
                state = ((getCallState().getCallState() & CallState.CALL_STATE_MASK_ACTIVE) != 0) ? VoiceCallView.STATE_INCALL : VoiceCallView.STATE_DIALING;
                break;
            case STATE_CALL_FAILED:
                state = VoiceCallView.STATE_CALL_FAILED;
                break;
            case STATE_CALL_DROPPED:
                state = VoiceCallView.STATE_CALL_DROPPED;
                break;
            case STATE_REGISTERING_ACCOUNT:
                state = VoiceCallView.STATE_REGISTERING_ACCOUNT;
                break;
            default:
                Assert.ASSERT();
        }

        // Bit CALL_STATE_MASK_INDETERMINATE overrides the mapping above: STATE_DIALING if bit
        // CALL_STATE_MASK_ACTIVE or CALL_STATE_MASK_ESTABLISHING is also set, otherwise
        // STATE_INDETERMINATE.
        if ((getCallState().getCallState() & CallState.CALL_STATE_MASK_INDETERMINATE) != 0) {
            if ((getCallState().getCallState() & CallState.CALL_STATE_MASK_ACTIVE) != 0 || (getCallState().getCallState() & CallState.CALL_STATE_MASK_ESTABLISHING) != 0) {
                state = VoiceCallView.STATE_DIALING;
            } else {
                state = VoiceCallView.STATE_INDETERMINATE;
            }
        }
        mVoiceCallView.setState(state);

        // The remaining view fields are pushed in full on every full refresh, with no change
        // checks.
        mVoiceCallView.setMuteState(getCallState().getMuteState());

        mVoiceCallView.setHoldState(getCallState().getHoldState());

        mVoiceCallView.setAudioRoute(getCurrentAudioRoute());

        mVoiceCallView.setDuration(getCallDuration());

        mVoiceCallView.setDialinNumber(getDialinNumberText());

        // A null role, meaning no profile or attendee data has set it yet, is shown as not host.
        boolean isHost = mIsHost != null && mIsHost;
        mVoiceCallView.setIsHost(isHost);

        // Conference control needs a client value other than CLIENT_FCCI and a call profile.
        final boolean isConferenceControlEnabled = BuildConfiguration.getInstance().getClient() != BuildConfiguration.CLIENT_FCCI && getCallProfile() != null;
        mVoiceCallView.setConferenceControlEnabled(isConferenceControlEnabled);

        // An empty CallParams is passed when none are set, so the view is never given null.
        mVoiceCallView.setCallParams(getCallParams() != null ? getCallParams() : new CallParams());

        mVoiceCallView.refresh(true);
    }

    /**
     * Builds "number / code". A type 2 profile uses its active access code and a local profile its
     * guest access code. Any other profile type asserts and shows only the number, and no profile
     * gives an empty string.
     */
    private String getDialinNumberText() {
        String dialinNumberText;
        if (getCallProfile() instanceof OnlineCallProfileFCCType2) {
            final OnlineCallProfileFCCType2 profile = (OnlineCallProfileFCCType2) getCallProfile();
            dialinNumberText = profile.getActiveDisplayDialInPhoneNumber() + " / " + profile.getActiveAccessCode();
        } else if (getCallProfile() instanceof LocalCallProfile) {
            final LocalCallProfile profile = (LocalCallProfile) getCallProfile();
            dialinNumberText = profile.getActiveDisplayDialInPhoneNumber() + " / " + profile.getGuestAccessCode();
        } else if (getCallProfile() != null) {
            Assert.ASSERT();
            dialinNumberText = getCallProfile().getActiveDisplayDialInPhoneNumber();
        } else {
            dialinNumberText = "";
        }
        return dialinNumberText;
    }

    private final VoiceCallView.Listener mVoiceCallViewListener = new VoiceCallView.Listener() {

        @Override
        public void onDtmfCode(String dtmf) {
            sendDtmf(dtmf);
        }

        @Override
        public void onBtnStartVoiceCallClick() {
            // Do nothing ...
        }

        @Override
        public void onBtnEndVoiceCallClick() {
            dropCall();
        }

        @Override
        public void onBtnAudioRouteClick() {
            toggleAudioRoute();
        }

        @Override
        public void onBtnMuteClick() {
            // Mutes when the mute state is MUTE_STATE_UNMUTED, otherwise unmutes.
            muteCall(getCallState().getMuteState() == CallState.MUTE_STATE_UNMUTED);
        }

        @Override
        public void onBtnHoldClick() {
            // Holds when the call is unheld and unholds it otherwise.
            holdCall(getCallState().getHoldState() == CallState.HOLD_STATE_UNHELD);
        }

        @Override
        public void onBtnCtrlClick() {
            // This screen finishes before the control activity starts; a failed start is only
            // logged, so in that case the call screen is already closing.
            VoiceCallActivity.this.finish();

            try {
                final Intent intent = new Intent(VoiceCallActivity.this, ConfControlCallActivity.class);
                startActivity(intent);
            } catch (Exception e) {
                LOGGER.e("Failed to start conference call activity", e);
            }
        }

        @Override
        public void onCallParamsChanged(CallParams callParams) {
            // The new parameters are stored first, then requestCallParams is called.
            setCallParams(callParams);
            requestCallParams();
        }
    };

    // ================================================
    // Back Button
    // ================================================

    @Override
    public void onBackPressed() {
        // While the call is still running, Back opens the home screen in a new task instead of
        // closing this screen. Default Back handling applies only after the call ends.
        if (!isCallTerminated()) {
            final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    // ================================================
    // Conference events handler
    // ================================================

    @Override
    protected AbsVoIPCallActivity.ConferenceEventsHandler getConferenceEventsHandler() {
        return mConferenceEventsHandler;
    }

    private final AbsVoIPCallActivity.ConferenceEventsHandler mConferenceEventsHandler = new AbsVoIPCallActivity.ConferenceEventsHandler() {

        @Override
        public void onConferenceCreated(Conference conference) {
        }

        @Override
        public void onConferenceUpdated(Conference conference) {
        }

        @Override
        public void onAttendeesUpdateStarted() {
        }

        @Override
        public void onAttendeesUpdate(Attendees attendees) {
            // Looks up the attendee with this call's session id; when none is found,
            // parseAttendeeRole gets null and ignores it.
            parseAttendeeRole(attendees.findAttendee(getCallState().getSessionId()));
        }

        @Override
        public void onAttendeesUpdateFinished() {
        }

        @Override
        public void onAttendeeAdded(Attendee attendee) {
            parseAttendeeRole(attendee);
        }

        @Override
        public void onAttendeeRemoved(Attendee attendee) {
        }

        @Override
        public void onAttendeeUpdated(Attendee attendee) {
            parseAttendeeRole(attendee);
        }

        @Override
        public void onGroupsUpdated(Groups groups) {
        }

        @Override
        public void onServerTimeShiftChanged(long timeShiftMs) {
        }

        @Override
        public void onActiveSpeakersUpdate(ActiveSpeakers activeSpeakers) {
        }

        private void parseAttendeeRole(Attendee attendee) {
            if (attendee != null) {
                // Added and updated events can concern other attendees, so only the attendee with
                // this call's session id sets the role, and a moderator role type means host.
                if (attendee.getAttendeeData().mSessionId == getCallState().getSessionId()) {
                    final boolean isHost = attendee.getAttendeeData().mRoleType == RtMessages.AbsRtMessage.ROLE_TYPE_MODERATOR;
                    // Refreshes only on the first role value or a change. UPDATE_UI_TYPE_ALL sets
                    // every bit, which forces a full refresh.
                    if (mIsHost == null || (mIsHost != isHost)) {
                        mIsHost = isHost;
                        updateControls(UPDATE_UI_TYPE_ALL);
                    }
                }
            }
        }
    };

    // ================================================
    // Call state
    // ================================================

    @Override
    protected boolean audioMediaRequiredOnCallStart() {
        // Always true here, so the addMedia(1) branch in onCallStateChanged is never taken by this
        // class.
        return true;
    }

    @Override
    protected void onCallStateChanged(CallState callState) {
        // The previous values are read from getCallState() before super.onCallStateChanged is
        // given the new state, so each pair compares before with after.
        final boolean wasActive = (getCallState().getCallState() & CallState.CALL_STATE_MASK_ACTIVE) != 0;
        final boolean isActive = (callState.getCallState() & CallState.CALL_STATE_MASK_ACTIVE) != 0;
        final boolean hadAudioMedia = (getCallState().getActiveMediaTypes() & CallState.MEDIA_TYPE_AUDIO) != 0;
        final boolean hasAudioMedia = (callState.getActiveMediaTypes() & CallState.MEDIA_TYPE_AUDIO) != 0;

        super.onCallStateChanged(callState);

        // Going from audio to no audio counts as a failure. A call gaining audio or keeping it, or
        // never having had it, takes the else branch.
        if (hadAudioMedia && !hasAudioMedia) {
            onCallFailed();
        } else {
            if (!wasActive && isActive) {
                if (!audioMediaRequiredOnCallStart()) {
                    addMedia(1);
                }
            }
            // Until an attendee update gives the role, access code type ACCESS_CODE_HOST is taken
            // to mean host.
            // Later attendee updates can still change this.
            if (mIsHost == null && getCallProfile() instanceof OnlineCallProfileFCCType2) {
                final OnlineCallProfileFCCType2 callProfileFCC2 = (OnlineCallProfileFCCType2) getCallProfile();
                if (callProfileFCC2.getActiveAccessCodeType() == OnlineCallProfileFCCType2.ACCESS_CODE_HOST) {
                    mIsHost = true;
                    updateControls(UPDATE_UI_TYPE_ALL);
                }
            }
        }
    }
}
