/*
 * Runs the moderator's conference console: it mirrors conference, group and attendee events from
 * the call layer into tabbed views and a toolbar, and turns the moderator's taps into outgoing RT
 * messages. Each event handler stores its data in mConference, mGroups or mAttendeesController and
 * then calls updateControls, which merges requests into one posted refresh of tabs, toolbar,
 * counters, voice panel and progress dialogs. Outgoing messages go through sendRtMessage, which
 * records the latest request and raises a pending progress state that onRtResponse lowers when the
 * matching reply arrives. Progress states are bits in one mask, and only the highest-ranked set
 * bit is shown as a dialog. A separate voice panel starts and stops audio media after a microphone
 * permission check.
 */
package com.telvovia.sipphone.fcccommon.ui.conference;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telvovia.commonlib.permissions.PermissionsController;
import com.telvovia.commonlib.tracker.Tracker;
import com.telvovia.commonlib.utils.ActivityUtils;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.DateTimeUtils;
import com.telvovia.commonlib.utils.Uuid;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.conference.Attendee;
import com.telvovia.sipphone.fcccommon.conference.Attendees;
import com.telvovia.sipphone.fcccommon.conference.BundledAttendee;
import com.telvovia.sipphone.fcccommon.conference.BundledAttendeesFilter;
import com.telvovia.sipphone.fcccommon.conference.Conference;
import com.telvovia.sipphone.fcccommon.conference.GroupData;
import com.telvovia.sipphone.fcccommon.conference.Groups;
import com.telvovia.sipphone.fcccommon.conference.RtMessages;
import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.sipphone.fcccommon.model.LocalCallProfile;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType2;
import com.telvovia.sipphone.fcccommon.preferences.Preferences;
import com.telvovia.sipphone.fcccommon.service.ActiveSpeakers;
import com.telvovia.sipphone.fcccommon.service.CallParams;
import com.telvovia.sipphone.fcccommon.service.CallState;
import com.telvovia.sipphone.fcccommon.ui.AbsCallActivity;
import com.telvovia.sipphone.fcccommon.ui.AbsVoIPCallActivity;
import com.telvovia.sipphone.fcccommon.ui.VoiceCallActivity;
import com.telvovia.sipphone.fcccommon.ui.conference.dialog.ConfAbsListDialog;
import com.telvovia.sipphone.fcccommon.ui.conference.dialog.ConfLeaveDialog;
import com.telvovia.sipphone.fcccommon.ui.conference.view.ConfTabAttendeesView;
import com.telvovia.sipphone.fcccommon.ui.conference.view.ConfTabHelpView;
import com.telvovia.sipphone.fcccommon.ui.conference.view.ConfTabHostInterface;
import com.telvovia.sipphone.fcccommon.ui.conference.view.ConfTabPreferencesView;
import com.telvovia.sipphone.fcccommon.ui.conference.view.ConfTabQaAttendeesView;
import com.telvovia.sipphone.fcccommon.ui.conference.view.ConfTabViewInterface;
import com.telvovia.sipphone.fcccommon.ui.conference.view.ConfToggleButtonView;
import com.telvovia.sipphone.fcccommon.ui.dialog.OneButtonDialog;
import com.telvovia.sipphone.fcccommon.ui.view.NumericTextView;
import com.telvovia.sipphone.fcccommon.ui.view.VoiceCallView;

import java.util.ArrayList;

public class ConfControlCallActivity extends AbsCallActivity {
    /**
     * Milliseconds the join, drop or question banner stays on screen; each new banner cancels the
     * pending hide and restarts this countdown in showAttendeeNotification.
     */
    private static final int ATTENDEE_NOTIFICATION_TIMEOUT = 5000;
    /**
     * Tab ids stored in TabInfo.mId and mCurrentTab; tabs are matched by comparing ids, and the
     * current id is saved and restored under KEY_CURRENT_TAB.
     */
    private static final int TAB_ATTENDEES = 0;
    private static final int TAB_QA = 1;
    private static final int TAB_PREFERENCES = 2;
    private static final int TAB_HELP = 3;
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in initUi when the
     * activity is recreated.
     */
    private static final String KEY_CURRENT_TAB = "KEY_CURRENT_TAB";
    private static final String KEY_ACTIVE_SPEAKERS_MODE = "ACTIVE_SPEAKERS_MODE";
    private static final String KEY_ALL_ATTENDEES_FILTER = "ALL_ATTENDEES_FILTER";
    /**
     * Positions in the mute mode spinner; the spinner listener turns each position into RT
     * messages, and getConferenceMuteModeIndex turns conference and group state back into a
     * position.
     */
    private static final int MUTE_MODE_INDEX_OFF = 0;
    private static final int MUTE_MODE_INDEX_MUTE = 1;
    private static final int MUTE_MODE_INDEX_LECTURE = 2;
    private static final int MUTE_MODE_INDEX_QA = 3;
    /**
     * Each progress state is a separate bit, so several can be pending in mProgressDialogType at
     * once. Which one is shown is decided by the fixed ranking in getTopProgressDialog, not by the
     * numeric value.
     */
    private static final int PROGRESS_DIALOG_TYPE_NONE = 0;
    private static final int PROGRESS_DIALOG_TYPE_PROCESS_REQUEST = 1;
    private static final int PROGRESS_DIALOG_TYPE_JOIN = 2;
    private static final int PROGRESS_DIALOG_TYPE_WAIT_CONFERENCE = 4;
    private static final int PROGRESS_DIALOG_TYPE_REGISTERING_ACCOUNT = 8;
    private static final int PROGRESS_DIALOG_TYPE_TERMINATING_CONFERENCE = 16;
    private static final int PROGRESS_DIALOG_TYPE_TERMINATING_CALL = 32;
    private static final String KEY_MESSAGE = "MESSAGE";
    /**
     * Ids come from Uuid.genAbsIntUuid when the class loads and are only compared against
     * themselves in createDialog and onPermissionsReviewed.
     */
    private static final int DLG_MESSAGE = Uuid.genAbsIntUuid();
    private static final int DLG_HANG_UP_ACTIONS = Uuid.genAbsIntUuid();
    private static final int PERMISSION_REQUEST_ID_MIC = Uuid.genAbsIntUuid();
    private ConfTabAttendeesView mAttendeesTabView = null;
    private ConfTabQaAttendeesView mQaAttendeesTabView = null;
    private ConfTabPreferencesView mPreferencesTabView = null;
    private ConfTabHelpView mHelpTabView = null;
    private TabInfo[] mTabs = null;
    private int mCurrentTab = TAB_ATTENDEES;
    /**
     * Updated in place through assign instead of being replaced, so the same instance is compared
     * against incoming data and passed to every tab refresh.
     */
    private final Conference mConference = new Conference();
    /**
     * Created in initUi and shared with every tab through refreshTabs; it holds the attendee list,
     * its bundles and per-attendee Q&A and speaker state.
     */
    private AttendeesController mAttendeesController = null;
    /**
     * Filled by onGroupsUpdated; read by getConferenceHold for the hold toggle and by
     * getConferenceMuteModeIndex for the spinner.
     */
    private final Groups mGroups = new Groups();
    /**
     * Only the most recent outgoing message is kept, so a response is matched to a request only
     * when it answers this one; errors for earlier requests fall back to a toast in onRtResponse.
     */
    private RtMessages.AbsOutgoingRtMessage mLastOutgoingRtMessage = null;
    /**
     * Set from onServerTimeShiftChanged; subtracted in getDuration and passed to each tab's
     * refreshDuration.
     */
    private long mServerTimeShift = 0;
    /**
     * OR of all pending progress bits; only the top-ranked set bit owns the visible dialog, and -1
     * passed to hideOperationInProgressDialog clears the whole mask.
     */
    private int mProgressDialogType = PROGRESS_DIALOG_TYPE_NONE;
    /**
     * The single dialog currently on screen, or null; replaced whenever the top-ranked progress
     * state changes.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * One toast reused by showToast so a new message replaces the text of the previous toast.
     */
    private Toast mToast = null;
    private Animation mSlideInRightAnimation = null;
    private Animation mSlideOutRightAnimation = null;
    private Animation mSlideInTopAnimation = null;
    private Animation mSlideOutTopAnimation = null;
    /**
     * Pending update bits merged by updateControls; the runnable reads them and resets the mask to
     * zero at the end of each run.
     */
    private int mUpdateControlsType = 0;
    private View mConfControlGroup = null;
    private TextView mTextDialInNumber = null;
    private NumericTextView mTextHostAccessCode = null;
    private NumericTextView mTextParticipantAccessCode = null;
    private TextView mTextAudioKeyLabel = null;
    private TextView mTextAudioKey = null;
    private Spinner mSpinnerMuteMode = null;
    private TextView mTextParticipantsCount = null;
    private View mTextQuestionsCountGroup = null;
    private TextView mTextQuestionsCount = null;
    private TextView mTextDuration = null;
    private TextView mTextQaToolbarNote = null;
    private ConfToggleButtonView mToggleBtnRecord = null;
    private ConfToggleButtonView mToggleBtnHold = null;
    private ConfToggleButtonView mToggleBtnLock = null;
    private View mVoiceCallBtn = null;
    private ImageView mVoiceCallBtnImage = null;
    private View mAttendeeNotificationGroup = null;
    private VoiceCallView mVoicePanel = null;
    private View mProximityView = null;
    private ScrollView mConfScrollView = null;
    /**
     * Coalesces all refresh requests. mUpdateControlsType is the OR of every type passed to
     * updateControls since the last run. UPDATE_UI_TYPE_ALL sets every bit, so it always takes the
     * full path. When only bits UPDATE_UI_TYPE_CALL_DURATION and/or UPDATE_UI_TYPE_PROXIMITY are
     * set the run is cheap: UPDATE_UI_TYPE_CALL_DURATION refreshes the duration only, and
     * UPDATE_UI_TYPE_PROXIMITY falls through to a full refresh only when the proximity cover must
     * be shown or hidden. Example: with both bits set and the cover already matching the sensor,
     * only the duration changes.
     */
    private final Runnable mUpdateControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if (mUpdateControlsType != 0) {
                // Only duration (UPDATE_UI_TYPE_CALL_DURATION) and/or proximity
                // (UPDATE_UI_TYPE_PROXIMITY) updates requested
                if ((mUpdateControlsType & ~(UPDATE_UI_TYPE_CALL_DURATION | UPDATE_UI_TYPE_PROXIMITY)) == 0) {
                    if ((mUpdateControlsType & UPDATE_UI_TYPE_CALL_DURATION) != 0) {
                        refreshDuration();
                    }

                    if ((mUpdateControlsType & UPDATE_UI_TYPE_PROXIMITY) != 0) {
                        final boolean proximityViewShouldBeActivated = isProximityViewShouldBeActivated();
                        final boolean proximityViewActivated = isProximityViewActivated();
                        if (proximityViewShouldBeActivated == proximityViewActivated) {
                            mUpdateControlsType = 0;
                            return;
                        }
                    } else {
                        mUpdateControlsType = 0;
                        return;
                    }
                }

                // Reached for any bit other than duration or proximity, or when the cover must
                // flip; the cover is refreshed first because it decides whether the rest runs.
                refreshProximity();

                // While the cover is shown every other refresh is skipped; they run again on the
                // full path once a proximity change hides the cover.
                if (!isProximityViewActivated()) {
                    refreshTabs();
                    refreshToolbar();
                    refreshConference();
                    refreshDuration();
                    refreshVoicePanel();
                    refreshVoiceToolbar();
                    refreshActiveSpeakers();
                    refreshProgressDialogs();
                }
            }

            // Cleared after the work, so requests made during this run by the refresh methods are
            // dropped rather than repeated.
            mUpdateControlsType = 0;
        }
    };
    /**
     * Position OFF, MUTE and LECTURE first switch Q&A mode off and then set the speaker group to
     * MUTE_TYPE_FALSE, MUTE_TYPE_RELAXED or MUTE_TYPE_STRICT; QA only switches Q&A mode on and
     * leaves group muting as it is. Each send replaces mLastOutgoingRtMessage, so only the second
     * message of a pair is matched to its response. refreshConference detaches this listener while
     * it sets the selection from code.
     */
    private final AdapterView.OnItemSelectedListener mOnSpinnerMuteModeItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case MUTE_MODE_INDEX_OFF:
                    sendRtMessage(new RtMessages.QaModeRtMessage(false));
                    sendRtMessage(new RtMessages.MuteGroupRtMessage(RtMessages.AbsRtMessage.MUTE_TYPE_FALSE, RtMessages.AbsRtMessage.ROLE_TYPE_SPEAKER));
                    break;

                case MUTE_MODE_INDEX_MUTE:
                    sendRtMessage(new RtMessages.QaModeRtMessage(false));
                    sendRtMessage(new RtMessages.MuteGroupRtMessage(RtMessages.AbsRtMessage.MUTE_TYPE_RELAXED, RtMessages.AbsRtMessage.ROLE_TYPE_SPEAKER));
                    break;

                case MUTE_MODE_INDEX_LECTURE:
                    sendRtMessage(new RtMessages.QaModeRtMessage(false));
                    sendRtMessage(new RtMessages.MuteGroupRtMessage(RtMessages.AbsRtMessage.MUTE_TYPE_STRICT, RtMessages.AbsRtMessage.ROLE_TYPE_SPEAKER));
                    break;

                case MUTE_MODE_INDEX_QA:
                    sendRtMessage(new RtMessages.QaModeRtMessage(true));
                    break;

                default:
                    Assert.ASSERT();
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * Attached to the join, wait-for-conference and registering dialogs, so backing out of any of
     * them ends the call.
     */
    private final DialogInterface.OnCancelListener mTerminateCallProgressDialogOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dropCall();
        }
    };
    /**
     * Posted by showAttendeeNotification with ATTENDEE_NOTIFICATION_TIMEOUT; hides the banner with
     * the slide-out animation.
     */
    private final Runnable mHideAttendeeNotificationRunnable = new Runnable() {
        @Override
        public void run() {
            mAttendeeNotificationGroup.setVisibility(View.INVISIBLE);
            mAttendeeNotificationGroup.startAnimation(mSlideOutRightAnimation);
        }
    };
    /**
     * The banner's tag holds the attendee set by showAttendeeNotification. The tab switch and
     * speakers mode 0 are applied at once, and the selection is posted so it runs on a later loop
     * pass, after the attendees tab has been made visible.
     */
    private final View.OnClickListener mAttendeeNotificationOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Attendee) {
                setCurrentTab(TAB_ATTENDEES);
                mAttendeesTabView.setActiveSpeakersMode(0);

                final Attendee attendee = (Attendee) v.getTag();
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mAttendeesTabView.selectAttendeeBySessionId(attendee.getAttendeeData().mSessionId);
                    }
                });
            }
        }
    };
    /**
     * Same as the attendee banner click but for question banners: it opens the Q&A tab and leaves
     * the attendees tab's speakers mode untouched.
     */
    private final View.OnClickListener mQaAttendeeNotificationOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Attendee) {
                setCurrentTab(TAB_QA);

                final Attendee attendee = (Attendee) v.getTag();
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mQaAttendeesTabView.selectAttendeeBySessionId(attendee.getAttendeeData().mSessionId);
                    }
                });
            }
        }
    };
    /**
     * Receives conference events from the call layer; each handler stores the new data and
     * requests a full refresh, except onServerTimeShiftChanged and onActiveSpeakersUpdate, which
     * refresh less.
     */
    private final AbsVoIPCallActivity.ConferenceEventsHandler mConferenceEventsHandler = new AbsVoIPCallActivity.ConferenceEventsHandler() {
        // The active speakers list as filtered on the last visible update, compared by reference
        // with the new result to decide whether tabs must be redrawn.
        private final ArrayList<BundledAttendee> mPrevActiveSpeakersBundledAttendeesList = new ArrayList<>();
        private final ArrayList<BundledAttendee> mNewActiveSpeakersBundledAttendeesList = new ArrayList<>();
        // Built on the first active speakers update and kept afterwards; it keeps active speakers
        // only and orders them with ActiveSpeakersAttendeeComparator.
        private BundledAttendeesFilter mFilter = null;

        @Override
        public void onConferenceCreated(Conference conference) {
            // Both checks compare the stored conference with the incoming one, so they must run
            // before assign overwrites mConference. A newly created conference always starts with
            // an empty attendee list.
            checkConferenceQaModeChange(mConference, conference);
            scrollConferenceView(mConference, conference);
            mConference.assign(conference);
            mAttendeesController.clear();
            updateControls(UPDATE_UI_TYPE_ALL);
        }

        @Override
        public void onConferenceUpdated(Conference conference) {
            // Unlike creation, an update keeps the attendee list unless the conference has become
            // invalid.
            checkConferenceQaModeChange(mConference, conference);
            scrollConferenceView(mConference, conference);
            mConference.assign(conference);
            if (!mConference.isValid()) {
                mAttendeesController.clear();
            }
            updateControls(UPDATE_UI_TYPE_ALL);
        }

        @Override
        public void onAttendeesUpdateStarted() {
            // A bulk attendee load clears the list first; batches from onAttendeesUpdate then fill
            // it, and onAttendeesUpdateFinished redraws once more.
            mAttendeesController.clear();
            updateControls(UPDATE_UI_TYPE_ALL);
        }

        @Override
        public void onAttendeesUpdate(Attendees attendees) {
            // The own attendee is looked up in the incoming batch; if it is present without
            // moderator role the whole batch is dropped and the call ends. A batch that does not
            // contain it passes the check.
            final Attendee currentAttendee = attendees.findAttendee(getCallState().getSessionId());
            if (checkAttendeeRole(currentAttendee)) {
                mAttendeesController.updateAttendees(attendees);
                updateControls(UPDATE_UI_TYPE_ALL);
            }
        }

        @Override
        public void onAttendeesUpdateFinished() {
            updateControls(UPDATE_UI_TYPE_ALL);
        }

        @Override
        public void onAttendeeAdded(Attendee attendee) {
            if (checkAttendeeRole(attendee)) {
                mAttendeesController.updateAttendee(attendee);
                // A join banner is shown only for other attendees created after the own attendee.
                // Example: own creation time 150, newcomer 180 gives a banner; an attendee with
                // 100, already present when the moderator joined, does not. With no own attendee
                // stored yet, no banner is shown.
                if (attendee.getAttendeeData().mSessionId != getCallState().getSessionId()) {
                    final Attendee currentAttendee = mAttendeesController.findAttendeeBySessionId(getCallState().getSessionId());
                    if (currentAttendee != null && attendee.getAttendeeData().mCreationTime > currentAttendee.getAttendeeData().mCreationTime) {
                        showAttendeeNotificationJoin(attendee);
                    }
                }
                updateControls(UPDATE_UI_TYPE_ALL);
            }
        }

        @Override
        public void onAttendeeUpdated(Attendee attendee) {
            if (checkAttendeeRole(attendee)) {
                // checkQaAttendeeQa compares against the stored copy to spot newly raised Q&A
                // flags, so it must run before updateAttendee replaces that copy.
                checkQaAttendeeQa(attendee);
                mAttendeesController.updateAttendee(attendee);
                updateControls(UPDATE_UI_TYPE_ALL);
            }
        }

        @Override
        public void onAttendeeRemoved(Attendee attendee) {
            // Removal skips the role check; a drop banner is shown for any attendee except the own
            // session.
            mAttendeesController.removeAttendee(attendee);
            if (attendee.getAttendeeData().mSessionId != getCallState().getSessionId()) {
                showAttendeeNotificationDrop(attendee);
            }
            updateControls(UPDATE_UI_TYPE_ALL);
        }

        @Override
        public void onGroupsUpdated(Groups groups) {
            // Groups drive the hold toggle and the mute mode spinner, so a full refresh follows.
            mGroups.assign(groups);
            updateControls(UPDATE_UI_TYPE_ALL);
        }

        @Override
        public void onServerTimeShiftChanged(long timeShift) {
            mServerTimeShift = timeShift;
            // A new shift only changes displayed durations, so only UPDATE_UI_TYPE_CALL_DURATION is
            // requested.
            updateControls(UPDATE_UI_TYPE_CALL_DURATION);
        }

        @Override
        public void onActiveSpeakersUpdate(ActiveSpeakers activeSpeakers) {
            boolean refreshTabsRequired = false;

            // The filter and its comparator depend only on this activity, so they are built once
            // and reused on every update.
            if (mFilter == null) {
                mFilter = new BundledAttendeesFilter(ConfControlCallActivity.this);
                mFilter.setFilterParamActiveSpeakersOnly(true);
                mFilter.setComparator(new BundledAttendeesFilter.ActiveSpeakersAttendeeComparator(ConfControlCallActivity.this));
            }

            // Levels are applied only to attendees already in the controller; session ids it does
            // not know are ignored.
            for (int i = 0; i < activeSpeakers.getCount(); ++i) {
                final Attendee attendee = mAttendeesController.findAttendeeBySessionId(activeSpeakers.getSessionIdAt(i));
                if (attendee != null) {
                    attendee.getActiveSpeakerStatusData().update(activeSpeakers.getLevelAt(i));
                    mAttendeesController.updateAttendee(attendee);
                }
            }

            // Filtering and comparison happen only while the speakers list is on screen, which is
            // the attendees tab in speakers mode 1. Otherwise the previous list is left untouched,
            // so the first visible update after a switch compares against older data.
            final boolean isActiveSpeakersViewVisible = (mCurrentTab == TAB_ATTENDEES) && (mAttendeesTabView.getActiveSpeakersMode() == 1);

            if (isActiveSpeakersViewVisible) {
                mAttendeesController.filterBundledAttendees(mFilter, mNewActiveSpeakersBundledAttendeesList);

                // Same size is not enough: entries are compared by reference in order. Example:
                // previous [A, B] and new [B, A] differ at index 0, so tabs are redrawn; [A, B]
                // against [A, B, C] differs by size.
                if (mPrevActiveSpeakersBundledAttendeesList.size() == mNewActiveSpeakersBundledAttendeesList.size()) {
                    for (int i = 0; i < mPrevActiveSpeakersBundledAttendeesList.size(); ++i) {
                        if (mPrevActiveSpeakersBundledAttendeesList.get(i) != mNewActiveSpeakersBundledAttendeesList.get(i)) {
                            refreshTabsRequired = true;
                            break;
                        }
                    }
                } else {
                    refreshTabsRequired = true;
                }

                mPrevActiveSpeakersBundledAttendeesList.clear();
                mPrevActiveSpeakersBundledAttendeesList.addAll(mNewActiveSpeakersBundledAttendeesList);
            }

            // A narrower refresh than updateControls: tabs are rebuilt only when the speaker order
            // changed, while level indicators are refreshed on every update. Nothing is redrawn
            // while the proximity cover is shown.
            if (!isProximityViewActivated()) {
                if (refreshTabsRequired) {
                    refreshTabs();
                }
                refreshActiveSpeakers();
            }
        }

        // Returns false, after ending the call, only for the own attendee with a role other than
        // ROLE_TYPE_MODERATOR. Null and other attendees pass.
        private boolean checkAttendeeRole(Attendee attendee) {
            if (attendee != null) {
                if (attendee.getAttendeeData().mSessionId == getCallState().getSessionId()) {
                    // Only a moderator may use the conference console
                    if (attendee.getAttendeeData().mRoleType != RtMessages.AbsRtMessage.ROLE_TYPE_MODERATOR) {
                        showToast(getString(R.string.conference_permission_denied));
                        dropCall();
                        return false;
                    }
                }
            }
            return true;
        }

        // Runs only while Q&A is active. When the incoming attendee has a request or talk flag, a
        // question banner is shown unless the stored copy already had a request, and the Q&A tab
        // is told to select it unless the stored copy already had talk. An attendee with no stored
        // copy triggers both.
        private void checkQaAttendeeQa(Attendee attendee) {
            if (!mConference.isValid() || !mConference.getConferenceData().mIsQaActive) {
                return;
            }

            if (attendee.getQaStatusData().mIsQaRequest || attendee.getQaStatusData().mIsQaTalk) {
                final long sessionId = attendee.getAttendeeData().mSessionId;
                final Attendee oldAttendee = mAttendeesController.findAttendeeBySessionId(sessionId);

                if (oldAttendee == null || !oldAttendee.getQaStatusData().mIsQaRequest) {
                    showAttendeeNotificationQuestion(attendee);
                }

                if (oldAttendee == null || !oldAttendee.getQaStatusData().mIsQaTalk) {
                    // Posted so the selection runs after the refresh requested by
                    // onAttendeeUpdated has put the attendee into the Q&A list.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            mQaAttendeesTabView.selectAttendeeBySessionId(sessionId);
                        }
                    });
                }
            }
        }

        // An invalid conference counts as Q&A off. Only the change from on to off acts, resetting
        // Q&A state in the controller; switching on changes nothing here.
        private void checkConferenceQaModeChange(Conference oldConference, Conference newConference) {
            final boolean oldIsQaActive = oldConference.isValid() ? oldConference.getConferenceData().mIsQaActive : false;
            final boolean newIsQaActive = newConference.isValid() ? newConference.getConferenceData().mIsQaActive : false;

            if (oldIsQaActive != newIsQaActive) {
                if (!newIsQaActive) {
                    mAttendeesController.resetQaMode();
                }
            }
        }

        // Fires once when the conference first becomes valid and scrolls the console to its bottom
        // after 100 ms, after the posted full refresh has shown the control group.
        private void scrollConferenceView(Conference oldConference, Conference newConference) {
            if (!oldConference.isValid() && newConference != null && newConference.isValid()) {
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mConfScrollView.fullScroll(View.FOCUS_DOWN);
                    }
                }, 100);
            }
        }
    };
    /**
     * Bridges the voice panel's buttons to this activity's call controls; DTMF and the mute and
     * hold toggles act only while voice media is active.
     */
    private final VoiceCallView.Listener mVoiceCallViewListener = new VoiceCallView.Listener() {
        @Override
        public void onDtmfCode(String dtmfCode) {
            // DTMF is sent only while voice media (MEDIA_TYPE_AUDIO) is active.
            if ((getCallState().getActiveMediaTypes() & CallState.MEDIA_TYPE_AUDIO) != 0) {
                sendDtmf(dtmfCode);
            }
        }

        @Override
        public void onBtnStartVoiceCallClick() {
            startVoiceCall();
        }

        @Override
        public void onBtnEndVoiceCallClick() {
            endVoiceCall();
        }

        @Override
        public void onBtnAudioRouteClick() {
            toggleAudioRoute();
        }

        @Override
        public void onBtnMuteClick() {
            toggleVoiceCallMuteState();
        }

        @Override
        public void onBtnHoldClick() {
            toggleVoiceCallHoldState();
        }

        @Override
        public void onBtnCtrlClick() {
            switchToVoiceCallActivity();
        }

        // The new parameters are stored first and then requested again, so the panel is redrawn
        // from what the call layer reports.
        @Override
        public void onCallParamsChanged(CallParams callParams) {
            setCallParams(callParams);
            requestCallParams();
        }
    };
    /**
     * Listens for the outcome of the microphone request made by startVoiceCall; explanation
     * requests need no action here.
     */
    private final PermissionsController.Listener mPermissionsControllerListener = new PermissionsController.Listener() {
        @Override
        public void onPermissionsExplanationRequested(int requestId, Bundle data, String[] permissions) {

        }

        @Override
        public void onPermissionsReviewed(int requestId, Bundle data, String[] permissions) {
            // Removed on the first result so one request is answered once; startVoiceCall adds it
            // again for the next request.
            PermissionsController.getInstance().removeListener(mPermissionsControllerListener);

            if (requestId == PERMISSION_REQUEST_ID_MIC) {
                if (PermissionsController.getInstance().isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
                    // Audio media is added only when permission is granted and audio is not
                    // already active; the voice toolbar is refreshed in every case so its button
                    // matches the panel.
                    if ((getCallState().getActiveMediaTypes() & CallState.MEDIA_TYPE_AUDIO) == 0) {
                        addMedia(1);
                    }
                }

                refreshVoiceToolbar();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Base setup runs first and builds the UI through initUi, then the console opening is
        // recorded with the tracker.
        super.onCreate(savedInstanceState);
        Tracker.getInstance().trackEvent("Console::open");
    }

    @Override
    protected int getLayoutResId() {
        // The console layout that initUi searches for its views.
        return R.layout.conf_control_call;
    }

    @Override
    protected void onDestroy() {
        // Passing -1 clears every bit, because the complement of -1 is 0, so any progress dialog
        // is dismissed before the window goes away.
        hideOperationInProgressDialog(-1);

        // Tab views lose their host so their actions no longer reach this activity after it is
        // destroyed.
        for (TabInfo tab : mTabs) {
            tab.mTabView.setTabHost(null);
        }

        PermissionsController.getInstance().removeListener(mPermissionsControllerListener);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A full refresh catches up on anything that changed while paused; then this console is
        // recorded as the last call type.
        updateControls(UPDATE_UI_TYPE_ALL);
        Preferences.setLastCallType(this, Preferences.CALL_TYPE_CONTROL);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the tab, the attendees tab's speakers mode and its filter text, the three values
        // initUi restores.
        outState.putInt(KEY_CURRENT_TAB, mCurrentTab);
        outState.putInt(KEY_ACTIVE_SPEAKERS_MODE, mAttendeesTabView.getActiveSpeakersMode());
        outState.putString(KEY_ALL_ATTENDEES_FILTER, mAttendeesTabView.getFilterPattern());
    }

    @Override
    protected void initUi(Bundle savedInstanceState) {
        // Animations and views are loaded before initTabs, which builds TabInfo entries from the
        // tab views and toolbar buttons found here.
        super.initUi(savedInstanceState);

        mSlideInRightAnimation = AnimationUtils.loadAnimation(ConfControlCallActivity.this, R.anim.slide_in_right);
        mSlideOutRightAnimation = AnimationUtils.loadAnimation(ConfControlCallActivity.this, R.anim.slide_out_right);
        mSlideInTopAnimation = AnimationUtils.loadAnimation(ConfControlCallActivity.this, R.anim.slide_in_top);
        mSlideOutTopAnimation = AnimationUtils.loadAnimation(ConfControlCallActivity.this, R.anim.slide_out_top);
        mAttendeesController = new AttendeesController(getApplicationContext());
        mAttendeesTabView = (ConfTabAttendeesView) findViewById(R.id.conf_tab_attendees);
        mQaAttendeesTabView = (ConfTabQaAttendeesView) findViewById(R.id.conf_tab_qa_attendees);
        mPreferencesTabView = (ConfTabPreferencesView) findViewById(R.id.conf_tab_preferences);
        mHelpTabView = (ConfTabHelpView) findViewById(R.id.conf_tab_help);
        mConfControlGroup = findViewById(R.id.conf_control_group);
        mTextDialInNumber = (TextView) findViewById(R.id.conf_text_dialin_number);
        mTextHostAccessCode = (NumericTextView) findViewById(R.id.conf_text_host_code);
        mTextParticipantAccessCode = (NumericTextView) findViewById(R.id.conf_text_participant_code);
        mTextAudioKeyLabel = (TextView) findViewById(R.id.conf_text_audiokey_label);
        mTextAudioKey = (TextView) findViewById(R.id.conf_text_audiokey);
        mSpinnerMuteMode = (Spinner) findViewById(R.id.conf_spinner_mute_mode);
        mTextParticipantsCount = (TextView) findViewById(R.id.conf_text_participants_count);
        mTextQuestionsCountGroup = findViewById(R.id.conf_text_questions_count_group);
        mTextQuestionsCount = (TextView) findViewById(R.id.conf_text_questions_count);
        mTextDuration = (TextView) findViewById(R.id.conf_text_duration);
        mTextQaToolbarNote = (TextView) findViewById(R.id.conf_toolbar_text_qa_note);
        mToggleBtnRecord = (ConfToggleButtonView) findViewById(R.id.conf_btn_record);
        mToggleBtnHold = (ConfToggleButtonView) findViewById(R.id.conf_btn_hold);
        mToggleBtnLock = (ConfToggleButtonView) findViewById(R.id.conf_btn_lock);
        mVoiceCallBtn = findViewById(R.id.btn_conference_voice);
        mVoiceCallBtnImage = (ImageView) findViewById(R.id.btn_conference_voice_image);
        mAttendeeNotificationGroup = findViewById(R.id.conf_attendee_notification);
        mVoicePanel = (VoiceCallView) findViewById(R.id.conf_voice_panel);
        mProximityView = findViewById(R.id.proximity);
        mConfScrollView = (ScrollView) findViewById(R.id.conf_conference_scroll);

        initTabs();

        // Each toggle only sends a message; its on or off look is reset from conference data on
        // every refreshConference, including after an error response.
        mToggleBtnRecord.setListener(new ConfToggleButtonView.Listener() {
            @Override
            public void onToggle(ConfToggleButtonView view, boolean isOn) {
                sendRtMessage(new RtMessages.RecordingRtMessage(isOn));
            }
        });

        // The hold toggle's state is later read back through getConferenceHold, which treats the
        // conference as held when any group is on hold.
        mToggleBtnHold.setListener(new ConfToggleButtonView.Listener() {
            @Override
            public void onToggle(ConfToggleButtonView view, boolean isOn) {
                // Sends two messages, for groups ROLE_TYPE_LISTENER and ROLE_TYPE_SPEAKER. Only
                // the second becomes the tracked latest message.
                sendRtMessage(new RtMessages.HoldGroupRtMessage(isOn, RtMessages.AbsRtMessage.ROLE_TYPE_LISTENER));
                sendRtMessage(new RtMessages.HoldGroupRtMessage(isOn, RtMessages.AbsRtMessage.ROLE_TYPE_SPEAKER));
            }
        });

        mToggleBtnLock.setListener(new ConfToggleButtonView.Listener() {
            @Override
            public void onToggle(ConfToggleButtonView view, boolean isOn) {
                sendRtMessage(new RtMessages.LockRtMessage(isOn));
            }
        });

        // Selection OFF is set before the listener is attached, and the listener is attached after
        // a delay, so this initial selection sends no messages.
        final String[] muteModeArray = getResources().getStringArray(R.array.conference_mute_mode_array);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.conf_spinner, muteModeArray);
        arrayAdapter.setDropDownViewResource(R.layout.fcc_spinner_dropdown_item);
        mSpinnerMuteMode.setAdapter(arrayAdapter);
        mSpinnerMuteMode.setSelection(MUTE_MODE_INDEX_OFF);
        setupSpinnerMuteModeListener();

        mVoicePanel.setup(mVoiceCallViewListener);

        // Restored values fall back to the attendees tab, speakers mode 0 and no filter.
        // doSetCurrentTab is used because initTabs left every tab button unselected and
        // setCurrentTab skips the work when the restored tab equals the default TAB_ATTENDEES.
        final int currentTab = (savedInstanceState != null) ? savedInstanceState.getInt(KEY_CURRENT_TAB, TAB_ATTENDEES) : TAB_ATTENDEES;
        final int activeSpeakersMode = (savedInstanceState != null) ? savedInstanceState.getInt(KEY_ACTIVE_SPEAKERS_MODE, 0) : 0;
        final String filterPattern = (savedInstanceState != null) ? savedInstanceState.getString(KEY_ALL_ATTENDEES_FILTER) : null;
        doSetCurrentTab(currentTab);
        mAttendeesTabView.setActiveSpeakersMode(activeSpeakersMode);
        mAttendeesTabView.setFilterPattern(filterPattern);
    }

    /**
     * Pairs each tab view with its toolbar button in mTabs. Only the tab matching mCurrentTab is
     * made visible; selection of the buttons is left to doSetCurrentTab.
     */
    private void initTabs() {
        mTabs = new TabInfo[]{
                new TabInfo(TAB_ATTENDEES, mAttendeesTabView, findViewById(R.id.conf_toolbar_text_attendees)),
                new TabInfo(TAB_QA, mQaAttendeesTabView, findViewById(R.id.conf_toolbar_text_qa)),
                new TabInfo(TAB_PREFERENCES, mPreferencesTabView, findViewById(R.id.conf_toolbar_text_preferences)),
                new TabInfo(TAB_HELP, mHelpTabView, findViewById(R.id.conf_toolbar_text_help))
        };

        for (TabInfo tab : mTabs) {
            ((View) tab.mTabView).setVisibility(tab.mId == mCurrentTab ? View.VISIBLE : View.GONE);
            ((View) tab.mTabView).setClickable(true);

            tab.mTabButton.setSelected(false);
            // The button's tag carries its TabInfo so one click listener can resolve which tab was
            // tapped.
            tab.mTabButton.setTag(tab);
            tab.mTabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag() != null) {
                        final TabInfo tabInfo = (TabInfo) view.getTag();
                        setCurrentTab(tabInfo.mId);
                    }
                }
            });

            // Tab views act through this host: RT messages go through the activity's sendRtMessage
            // and so raise a progress state, and unmute and unhold map to muteCall(false) and
            // holdCall(false).
            tab.mTabView.setTabHost(new ConfTabHostInterface() {
                @Override
                public void sendRtMessage(RtMessages.AbsOutgoingRtMessage rtMessage) {
                    ConfControlCallActivity.this.sendRtMessage(rtMessage);
                }

                @Override
                public void unMuteCall() {
                    muteCall(false);
                }

                @Override
                public void unHoldCall() {
                    holdCall(false);
                }

                @Override
                public CallProfile getCallProfile() {
                    return ConfControlCallActivity.this.getCallProfile();
                }
            });
        }
    }

    @Override
    protected void onInitialized() {
        // Once initialization completes, the conference status is requested and the primary audio
        // route is set to 2, unless the activity is already finishing.
        super.onInitialized();

        if (!isFinishing()) {
            requestConferenceStatus();
            setPrimaryAudioRoute(2);
        }
    }

    @Override
    protected void onCallStateChanged(CallState callState) {
        // Read before super updates the state, so the voice panel opens or closes only when voice
        // media (MEDIA_TYPE_AUDIO) starts or stops. A panel the user hid stays hidden while voice
        // continues.
        final int oldActiveMediaTypes = getCallState().getActiveMediaTypes();
        super.onCallStateChanged(callState);
        updateControls(UPDATE_UI_TYPE_ALL);

        if ((oldActiveMediaTypes & CallState.MEDIA_TYPE_AUDIO) != 0 && (getCallState().getActiveMediaTypes() & CallState.MEDIA_TYPE_AUDIO) == 0) {
            hideVoicePanel();
        } else if ((oldActiveMediaTypes & CallState.MEDIA_TYPE_AUDIO) == 0 && (getCallState().getActiveMediaTypes() & CallState.MEDIA_TYPE_AUDIO) != 0) {
            showVoicePanel();
        }
    }

    /**
     * Ignores a request for the tab already shown, so tapping the current tab's button does
     * nothing.
     */
    private void setCurrentTab(int currentTab) {
        if (mCurrentTab != currentTab) {
            doSetCurrentTab(currentTab);
        }
    }

    /**
     * Shows exactly one tab view and marks exactly one button as selected, both chosen by
     * mCurrentTab.
     */
    private void doSetCurrentTab(int currentTab) {
        mCurrentTab = currentTab;

        for (TabInfo tab : mTabs) {
            ((View) tab.mTabView).setVisibility(tab.mId == mCurrentTab ? View.VISIBLE : View.GONE);
            tab.mTabButton.setSelected(tab.mId == mCurrentTab);
        }
    }

    @Override
    protected void notifyUserCallFailed() {
        // A failed call closes the console instead of showing a notice.
        finish();
    }

    @Override
    protected void updateControls(int updateType) {
        // Merges the type into the pending mask and reposts the runnable, so many calls in one
        // loop pass produce one run. Example: CALL_DURATION followed by ALL before the run leaves
        // every bit set, so the run takes the full path.
        mUpdateControlsType |= updateType;
        getHandler().removeCallbacks(mUpdateControlsRunnable);
        getHandler().post(mUpdateControlsRunnable);
    }

    /**
     * The proximity cover needs initialization, audio route 1, active voice media and hold state
     * HOLD_STATE_UNHELD, and then shows only while proximity is detected.
     */
    private boolean isProximityViewShouldBeActivated() {
        final boolean isProximityModeAllowed = isInitialized()
                && (getCurrentAudioRoute() == 1)
                && ((getCallState().getActiveMediaTypes() & CallState.MEDIA_TYPE_AUDIO) != 0)
                && (getCallState().getHoldState() == CallState.HOLD_STATE_UNHELD);
        return isProximityModeAllowed && isProximityDetected();
    }

    private boolean isProximityViewActivated() {
        // The cover's visibility is the only record of whether proximity mode is on.
        return (mProximityView.getVisibility() == View.VISIBLE);
    }

    /**
     * Showing the cover hides open dialogs and switches to full screen; any other outcome hides it
     * and leaves full screen.
     */
    private void refreshProximity() {
        if (isProximityViewShouldBeActivated()) {
            getDialogsController().hideDialogs();
            mProximityView.setVisibility(View.VISIBLE);
            ActivityUtils.setFullScreen(this, true);
        } else {
            mProximityView.setVisibility(View.GONE);
            ActivityUtils.setFullScreen(this, false);
        }
    }

    /**
     * The Q&A tab's badge shows how many entries its list holds while Q&A is active and that count
     * is above zero; otherwise the badge is hidden.
     */
    private void refreshToolbar() {
        if (mConference.isValid() && mConference.getConferenceData().mIsQaActive) {
            final int count = mQaAttendeesTabView.getBundledAttendeeListAdapterCount();
            if (count > 0) {
                mTextQaToolbarNote.setText(String.valueOf(count));
                mTextQaToolbarNote.setVisibility(View.VISIBLE);
            } else {
                mTextQaToolbarNote.setVisibility(View.GONE);
            }
        } else {
            mTextQaToolbarNote.setVisibility(View.GONE);
        }
    }

    /**
     * Online profiles show the country profile's dial-in number, and only
     * OnlineCallProfileFCCType2 also fills the host and participant codes. Local profiles show
     * their dial-in number, and any other profile clears the field.
     */
    private void refreshConference() {
        final CallProfile callProfile = getCallProfile();
        if (getCallProfile() instanceof AbsOnlineCallProfile) {
            final AbsOnlineCallProfile absOnlineCallProfile = (AbsOnlineCallProfile) callProfile;
            mTextDialInNumber.setText(absOnlineCallProfile.getActiveCountryProfile().getDisplayConferenceNumberEx());

            if (getCallProfile() instanceof OnlineCallProfileFCCType2) {
                final OnlineCallProfileFCCType2 onlineCallProfile = (OnlineCallProfileFCCType2) callProfile;
                mTextHostAccessCode.setText(onlineCallProfile.getHostAccessCode());
                mTextParticipantAccessCode.setText(onlineCallProfile.getParticipantAccessCode());
            } else {
                Assert.ASSERT();
            }
        } else if (callProfile instanceof LocalCallProfile) {
            final LocalCallProfile localCallProfile = (LocalCallProfile) callProfile;
            mTextDialInNumber.setText(localCallProfile.getDialInPhoneNumber());
        } else {
            mTextDialInNumber.setText("");
        }

        if (mConference.isValid()) {
            mConfControlGroup.setVisibility(View.VISIBLE);
            mTextAudioKey.setText(getAudioKey());
            mToggleBtnRecord.setIsOn(mConference.getConferenceData().mIsRecordingActive, false);
            mToggleBtnHold.setIsOn(getConferenceHold(), false);
            mToggleBtnLock.setIsOn(mConference.getConferenceData().mIsLockActive, false);
            // The listener is detached before the selection is set from conference state and
            // reattached after a delay, so syncing the spinner does not send RT messages back to
            // the conference.
            mSpinnerMuteMode.setOnItemSelectedListener(null);
            mSpinnerMuteMode.setSelection(getConferenceMuteModeIndex());
            setupSpinnerMuteModeListener();
            // The participants count comes from the attendee controller, so it lags until attendee
            // events arrive.
            mTextParticipantsCount.setText(String.valueOf(mAttendeesController.getCount(false)));
            mTextQuestionsCountGroup.setVisibility(mConference.getConferenceData().mIsQaActive ? View.VISIBLE : View.GONE);
            // The questions count equals the Q&A tab's list size while Q&A is active, and 0
            // otherwise.
            mTextQuestionsCount.setText(String.valueOf(mConference.getConferenceData().mIsQaActive ? mQaAttendeesTabView.getBundledAttendeeListAdapterCount() : 0));
            mTextDuration.setText(getDuration());
        } else {
            mConfControlGroup.setVisibility(View.GONE);
        }

        // The audio key row is shown only for a valid conference where isAudioKeyVisible holds.
        if (mConference.isValid() && isAudioKeyVisible()) {
            mTextAudioKeyLabel.setVisibility(View.VISIBLE);
            mTextAudioKey.setVisibility(View.VISIBLE);
        } else {
            mTextAudioKeyLabel.setVisibility(View.GONE);
            mTextAudioKey.setVisibility(View.GONE);
        }
    }

    private void refreshTabs() {
        // profileId is set for any online profile and the access token only for
        // OnlineCallProfileFCCType2; both stay null for local profiles.
        String profileId = null;
        String profileAccessToken = null;

        if (getCallProfile() instanceof AbsOnlineCallProfile) {
            final AbsOnlineCallProfile absOnlineCallProfile = (AbsOnlineCallProfile) getCallProfile();
            profileId = absOnlineCallProfile.getOnlineId();
        }

        if (getCallProfile() instanceof OnlineCallProfileFCCType2) {
            final OnlineCallProfileFCCType2 onlineCallProfile = (OnlineCallProfileFCCType2) getCallProfile();
            profileAccessToken = onlineCallProfile.getAccessToken();
        }

        // Every tab gets the same snapshot of session id, conference, attendees, mute state and
        // hold state, plus the current server time shift.
        for (TabInfo tab : mTabs) {
            tab.mTabView.refresh(profileId, profileAccessToken, getCallState().getSessionId(), mConference, mAttendeesController, getCallState().getMuteState(), getCallState().getHoldState());
            tab.mTabView.refreshDuration(mServerTimeShift);
        }
    }

    /**
     * Turns activity and call state into progress bits. Finishing clears all; a terminated call
     * shows the terminating dialog; registering shows the registering dialog; while calling, the
     * wait dialog stays until the conference becomes valid; any other state shows the joining
     * dialog. Example: calling with an invalid conference sets WAIT_CONFERENCE, and the next
     * refresh after the conference turns valid clears it.
     */
    private void refreshProgressDialogs() {
        if (isFinishing()) {
            hideOperationInProgressDialog(-1);
        } else if (isCallTerminated()) {
            hideOperationInProgressDialog(PROGRESS_DIALOG_TYPE_JOIN);
            hideOperationInProgressDialog(PROGRESS_DIALOG_TYPE_WAIT_CONFERENCE);
            hideOperationInProgressDialog(PROGRESS_DIALOG_TYPE_REGISTERING_ACCOUNT);
            showOperationInProgressDialog(PROGRESS_DIALOG_TYPE_TERMINATING_CALL);
        } else {
            hideOperationInProgressDialog(PROGRESS_DIALOG_TYPE_TERMINATING_CALL);

            if (getState() == STATE_REGISTERING_ACCOUNT) {
                hideOperationInProgressDialog(PROGRESS_DIALOG_TYPE_JOIN);
                hideOperationInProgressDialog(PROGRESS_DIALOG_TYPE_WAIT_CONFERENCE);
                showOperationInProgressDialog(PROGRESS_DIALOG_TYPE_REGISTERING_ACCOUNT);
            } else if (getState() == STATE_CALLING) {
                hideOperationInProgressDialog(PROGRESS_DIALOG_TYPE_JOIN);

                if (mConference.isValid()) {
                    hideOperationInProgressDialog(PROGRESS_DIALOG_TYPE_WAIT_CONFERENCE);
                    hideOperationInProgressDialog(PROGRESS_DIALOG_TYPE_REGISTERING_ACCOUNT);
                } else {
                    showOperationInProgressDialog(PROGRESS_DIALOG_TYPE_WAIT_CONFERENCE);
                    hideOperationInProgressDialog(PROGRESS_DIALOG_TYPE_REGISTERING_ACCOUNT);
                }
            } else {
                showOperationInProgressDialog(PROGRESS_DIALOG_TYPE_JOIN);
                hideOperationInProgressDialog(PROGRESS_DIALOG_TYPE_WAIT_CONFERENCE);
                hideOperationInProgressDialog(PROGRESS_DIALOG_TYPE_REGISTERING_ACCOUNT);
            }
        }
    }

    private void refreshDuration() {
        // Redraws the console's duration and each tab's durations without touching anything else,
        // which is what the cheap path of the refresh runnable relies on.
        mTextDuration.setText(getDuration());

        for (TabInfo tab : mTabs) {
            tab.mTabView.refreshDuration(mServerTimeShift);
        }
    }

    /**
     * The panel merges server-side state into the local state. Unless bit
     * CALL_STATE_MASK_INDETERMINATE is set in the local mute or hold state, a mute or hold reported
     * on the own bundled attendee forces that state to MUTE_STATE_MUTED or HOLD_STATE_HELD. The
     * call state is STATE_INCALL in a voice call and STATE_IDLE otherwise. It is overridden when
     * getCallState() has bit CALL_STATE_MASK_INDETERMINATE: STATE_INDETERMINATE if neither
     * CALL_STATE_MASK_ACTIVE nor CALL_STATE_MASK_ESTABLISHING is also set, else STATE_DIALING.
     * Example: 0x50000000 gives STATE_DIALING.
     */
    private void refreshVoicePanel() {
        final BundledAttendee bundledAttendee = mAttendeesController.findBundledAttendeeBySessionId(getCallState().getSessionId());
        final boolean isInVoiceCall = (getCallState().getActiveMediaTypes() & CallState.MEDIA_TYPE_AUDIO) != 0;
        int muteState = getCallState().getMuteState();
        int holdState = getCallState().getHoldState();

        if (bundledAttendee != null) {
            if ((muteState & CallState.CALL_STATE_MASK_INDETERMINATE) == 0 && bundledAttendee.isMuteActual()) {
                muteState = CallState.MUTE_STATE_MUTED;
            }

            if ((holdState & CallState.CALL_STATE_MASK_INDETERMINATE) == 0 && bundledAttendee.isHoldActual()) {
                holdState = CallState.HOLD_STATE_HELD;
            }
        }

        int callState = isInVoiceCall ? VoiceCallView.STATE_INCALL : VoiceCallView.STATE_IDLE;

        if ((getCallState().getCallState() & CallState.CALL_STATE_MASK_INDETERMINATE) != 0) {
            if ((getCallState().getCallState() & CallState.CALL_STATE_MASK_ACTIVE) == 0 && (getCallState().getCallState() & CallState.CALL_STATE_MASK_ESTABLISHING) == 0) {
                callState = VoiceCallView.STATE_INDETERMINATE;
            } else {
                callState = VoiceCallView.STATE_DIALING;
            }
        }

        mVoicePanel.setState(callState);
        mVoicePanel.setMuteState(muteState);
        mVoicePanel.setHoldState(holdState);
        mVoicePanel.setAudioRoute(getCurrentAudioRoute());
        mVoicePanel.setIsHost(true);
        mVoicePanel.setConferenceControlEnabled(true);
        mVoicePanel.setCallParams(getCallParams() != null ? getCallParams() : new CallParams());
    }

    private void refreshVoiceToolbar() {
        // The voice button's listener and image are swapped to match the panel: a visible panel
        // gives a hide action, a hidden one a show action.
        if (mVoicePanel.getVisibility() == View.VISIBLE) {
            mVoiceCallBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideVoicePanel();
                }
            });

            mVoiceCallBtnImage.setImageResource(R.drawable.conf_btn_hide_voice_panel_selector);
        } else {
            mVoiceCallBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVoicePanel();
                }
            });

            mVoiceCallBtnImage.setImageResource(R.drawable.conf_btn_show_voice_panel_selector);
        }
    }

    private void refreshActiveSpeakers() {
        // Lets each tab redraw its speaker level indicators without a full tab refresh.
        for (TabInfo tab : mTabs) {
            tab.mTabView.refreshActiveSpeakers();
        }
    }

    private void setupSpinnerMuteModeListener() {
        // The 100 ms delay lets a selection just set from code settle before the listener returns,
        // so that selection is not treated as a user choice.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSpinnerMuteMode.setOnItemSelectedListener(mOnSpinnerMuteModeItemSelectedListener);
            }
        }, 100);
    }

    @Override
    protected Dialog createDialog(int id, Bundle args) {
        // The message dialog reads its text from KEY_MESSAGE in the arguments built by
        // onRtResponse.
        if (id == DLG_MESSAGE) {
            return OneButtonDialog.createSimpleNotificationDialog(this, args.getString(KEY_MESSAGE));
        }

        if (id == DLG_HANG_UP_ACTIONS) {
            // The leave dialog is told whether voice media is active, and its chosen action is
            // handled by handleHangUpAction.
            return ConfLeaveDialog.create(this, new ConfAbsListDialog.Listener() {
                @Override
                public void onActionSelected(int action) {
                    handleHangUpAction(action);
                }
            }, (getCallState().getActiveMediaTypes() & CallState.MEDIA_TYPE_AUDIO) != 0);
        }

        return super.createDialog(id, args);
    }

    /**
     * Reverse of the spinner mapping. An active Q&A wins. Otherwise the first group in mGroups
     * whose mRoleType is not ROLE_TYPE_LISTENER with mute type MUTE_TYPE_STRICT gives lecture, and
     * with MUTE_TYPE_RELAXED gives mute. Groups with other mute types are skipped, and no match
     * gives off.
     */
    private int getConferenceMuteModeIndex() {
        if (!mConference.isValid() || !mConference.getConferenceData().mIsQaActive) {
            for (int i = 0; i < mGroups.getGroupsCount(); ++i) {
                final GroupData group = mGroups.getGroupAt(i).getGroupData();
                if (group.mRoleType != RtMessages.AbsRtMessage.ROLE_TYPE_LISTENER) {
                    if (group.mMuteType == RtMessages.AbsRtMessage.MUTE_TYPE_STRICT) {
                        return MUTE_MODE_INDEX_LECTURE;
                    }
                    if (group.mMuteType == RtMessages.AbsRtMessage.MUTE_TYPE_RELAXED) {
                        return MUTE_MODE_INDEX_MUTE;
                    }
                }
            }
        } else {
            return MUTE_MODE_INDEX_QA;
        }
        return MUTE_MODE_INDEX_OFF;
    }

    private String getAudioKey() {
        // Without the own attendee, or when its audio key is 0, the placeholder text is returned
        // instead of a number.
        final Attendee attendee = mAttendeesController.findAttendeeBySessionId(getCallState().getSessionId());
        if (attendee != null) {
            return (attendee.getAttendeeData().mAudioKey == 0)
                    ? getString(R.string.conference_audiokey_empty_value)
                    : getString(R.string.conference_audiokey_value, String.valueOf(attendee.getAttendeeData().mAudioKey));
        }
        return getString(R.string.conference_audiokey_empty_value);
    }

    private boolean isAudioKeyVisible() {
        // True only when the own session has no bundled attendee and the own attendee's media type
        // is 0 or 32.
        final long sessionId = getCallState().getSessionId();
        if (!mAttendeesController.isBundledAttendeeExists(sessionId)) {
            final Attendee attendee = mAttendeesController.findAttendeeBySessionId(sessionId);
            if (attendee != null) {
                return attendee.getAttendeeData().mMediaType == 0
                        || attendee.getAttendeeData().mMediaType == 32;
            }
        }
        return false;
    }

    private boolean getConferenceHold() {
        // The conference counts as held when any single group is on hold; no groups gives false.
        for (int i = 0; i < mGroups.getGroupsCount(); ++i) {
            final GroupData group = mGroups.getGroupAt(i).getGroupData();
            if (group.mIsOnHold) {
                return true;
            }
        }

        return false;
    }

    private String getDuration() {
        long duration = 0;

        if (mConference.isValid()) {
            // Seconds since the elapsed-realtime origin minus the creation time and the server
            // time shift, converted to milliseconds. Example: 5000 s elapsed, creation time 4800,
            // shift 20 gives 180 s, shown as 180000 ms; a negative result is clamped to 0.
            duration = ((SystemClock.elapsedRealtime() / 1000) - mConference.getConferenceData().mCreationTime - mServerTimeShift) * 1000;
        }

        return DateTimeUtils.getDuration(Math.max(duration, 0), false);
    }

    private void doHideProgressDialog() {
        // Dismisses and forgets the current dialog; mProgressDialogType is not changed here.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Any existing dialog is dismissed before a new one is built. Touching outside never cancels
     * it, and when it is dismissed its own type's bit is cleared from mProgressDialogType.
     */
    private void doShowProgressDialog(final int type, String text, boolean cancelable, DialogInterface.OnCancelListener onCancelListener) {
        doHideProgressDialog();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(text);
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnCancelListener(onCancelListener);
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                hideOperationInProgressDialog(type);
            }
        });
        mProgressDialog.show();
    }

    /**
     * The dialog is rebuilt only when adding the bit changes the top-ranked state. Example: with
     * JOIN pending, adding PROCESS_REQUEST leaves JOIN on top, so nothing is redrawn.
     */
    private void showOperationInProgressDialog(int type) {
        final int dialog = getTopProgressDialog();
        mProgressDialogType |= type;
        if (dialog != getTopProgressDialog()) {
            updateOperationInProgressDialog();
        }
    }

    /**
     * The dialog is rebuilt only when removing the bit changes the top-ranked state. Example: mask
     * JOIN plus PROCESS_REQUEST, hiding JOIN makes PROCESS_REQUEST the top, so the wait message
     * replaces the joining one.
     */
    private void hideOperationInProgressDialog(int type) {
        final int dialog = getTopProgressDialog();
        mProgressDialogType &= ~type;
        if (dialog != getTopProgressDialog()) {
            updateOperationInProgressDialog();
        }
    }

    /**
     * Shows the dialog for the top-ranked state, or hides the dialog when no bit is set. Only the
     * terminating-call dialog cannot be cancelled, and only join, wait and registering end the
     * call when cancelled.
     */
    private void updateOperationInProgressDialog() {
        final int dialog = getTopProgressDialog();

        switch (dialog) {
            case PROGRESS_DIALOG_TYPE_PROCESS_REQUEST:
                doShowProgressDialog(dialog, getString(R.string.please_wait_message), true, null);
                break;

            case PROGRESS_DIALOG_TYPE_JOIN:
                doShowProgressDialog(dialog, getString(R.string.conference_joining), true, mTerminateCallProgressDialogOnCancelListener);
                break;

            case PROGRESS_DIALOG_TYPE_WAIT_CONFERENCE:
                doShowProgressDialog(dialog, getString(R.string.conference_waiting_conference_info), true, mTerminateCallProgressDialogOnCancelListener);
                break;

            case PROGRESS_DIALOG_TYPE_REGISTERING_ACCOUNT:
                doShowProgressDialog(dialog, getString(R.string.conference_registering_account), true, mTerminateCallProgressDialogOnCancelListener);
                break;

            case PROGRESS_DIALOG_TYPE_TERMINATING_CONFERENCE:
                doShowProgressDialog(dialog, getString(R.string.please_wait_message), true, null);
                break;

            case PROGRESS_DIALOG_TYPE_TERMINATING_CALL:
                doShowProgressDialog(dialog, getString(R.string.please_wait_message), false, null);
                break;

            default:
                doHideProgressDialog();
                break;
        }
    }

    private int getTopProgressDialog() {
        // Ranking from highest to lowest: terminating call, terminating conference, join, wait for
        // conference, registering account, process request.
        return ((mProgressDialogType & PROGRESS_DIALOG_TYPE_TERMINATING_CALL) != 0) ? PROGRESS_DIALOG_TYPE_TERMINATING_CALL
                : ((mProgressDialogType & PROGRESS_DIALOG_TYPE_TERMINATING_CONFERENCE) != 0) ? PROGRESS_DIALOG_TYPE_TERMINATING_CONFERENCE
                : ((mProgressDialogType & PROGRESS_DIALOG_TYPE_JOIN) != 0) ? PROGRESS_DIALOG_TYPE_JOIN
                : ((mProgressDialogType & PROGRESS_DIALOG_TYPE_WAIT_CONFERENCE) != 0) ? PROGRESS_DIALOG_TYPE_WAIT_CONFERENCE
                : ((mProgressDialogType & PROGRESS_DIALOG_TYPE_REGISTERING_ACCOUNT) != 0) ? PROGRESS_DIALOG_TYPE_REGISTERING_ACCOUNT
                : ((mProgressDialogType & PROGRESS_DIALOG_TYPE_PROCESS_REQUEST) != 0) ? PROGRESS_DIALOG_TYPE_PROCESS_REQUEST
                : PROGRESS_DIALOG_TYPE_NONE;
    }

    @Override
    protected boolean isAccountRegistrationActive() {
        // After a conference drop has been sent, this activity reports no account registration in
        // progress, whatever the base class would say.
        if (mLastOutgoingRtMessage instanceof RtMessages.ConferenceDropRtMessage) {
            return false;
        }
        return super.isAccountRegistrationActive();
    }

    @Override
    public void onBackPressed() {
        // While the call is still up, back opens the leave dialog instead of closing the console.
        if (isCallTerminated()) {
            super.onBackPressed();
        } else {
            getDialogsController().showDialog(DLG_HANG_UP_ACTIONS, null);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key opens the same leave dialog and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            getDialogsController().showDialog(DLG_HANG_UP_ACTIONS, null);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void handleHangUpAction(int action) {
        // Action 0 sends a conference drop with the terminating-conference progress state; action
        // 1 shows the terminating-call state and ends the call; action 2 switches to the voice
        // call screen.
        switch (action) {
            case 0: {
                sendRtMessage(new RtMessages.ConferenceDropRtMessage(), PROGRESS_DIALOG_TYPE_TERMINATING_CONFERENCE);
            }
            break;

            case 1: {
                showOperationInProgressDialog(PROGRESS_DIALOG_TYPE_TERMINATING_CALL);
                dropCall();
            }
            break;

            case 2: {
                switchToVoiceCallActivity();
            }
            break;

            default: {
                Assert.ASSERT();
            }
            break;
        }
    }

    private void sendRtMessage(RtMessages.AbsOutgoingRtMessage rtMessage, int progressType) {
        // The message is recorded before sending so a response that arrives for it can be matched
        // by request id.
        mLastOutgoingRtMessage = rtMessage;
        showOperationInProgressDialog(progressType);
        super.sendRtMessage(rtMessage);
    }

    @Override
    protected void sendRtMessage(RtMessages.AbsOutgoingRtMessage rtMessage) {
        // Every plain send, from this activity or a tab host, raises the process-request progress
        // state.
        sendRtMessage(rtMessage, PROGRESS_DIALOG_TYPE_PROCESS_REQUEST);
    }

    @Override
    protected void onRtMessage(RtMessages.AbsIncomingRtMessage[] messages) {
        // Only response messages are handled here; any other incoming message type is skipped.
        for (RtMessages.AbsIncomingRtMessage message : messages) {
            if (message instanceof RtMessages.ResponseRtMessage) {
                onRtResponse((RtMessages.ResponseRtMessage) message);
            }
        }
    }

    private void onRtResponse(RtMessages.ResponseRtMessage rtMessage) {
        // A non-zero code is an error: the matching request gets a message dialog, other requests
        // a toast. refreshConference then resets toggles and the spinner to the stored conference
        // state, undoing the local change.
        if (rtMessage.mResponseCode != 0) {
            if (mLastOutgoingRtMessage != null && mLastOutgoingRtMessage.mRequestId == rtMessage.mRequestId) {
                final Bundle args = new Bundle();
                args.putString(KEY_MESSAGE, responseErrorToString(rtMessage.mResponseCode, rtMessage.mResponseMessage));
                getDialogsController().showDialog(DLG_MESSAGE, args);
            } else {
                showToast(getString(R.string.conference_rt_response_toast_error));
            }
            refreshConference();
        }

        // The process-request state is lowered only for the response to the latest request, so
        // when two messages are sent together, only the reply to the second one clears the dialog.
        if (mLastOutgoingRtMessage != null && mLastOutgoingRtMessage.mRequestId == rtMessage.mRequestId) {
            hideOperationInProgressDialog(PROGRESS_DIALOG_TYPE_PROCESS_REQUEST);
        }
    }

    private String responseErrorToString(int errorCode, String errorMessage) {
        // Codes 1, 2, 3 and 5 get their own text, and only code 5 includes the server's message;
        // any other code gives the internal error text.
        final String text;
        switch (errorCode) {
            case 1:
                text = getString(R.string.conference_rt_response_permission_denied);
                break;

            case 2:
                text = getString(R.string.conference_rt_response_connection_error);
                break;

            case 3:
                text = getString(R.string.conference_rt_response_server_error);
                break;

            case 5:
                text = getString(R.string.conference_rt_response_exception, errorMessage);
                break;

            default:
                text = getString(R.string.conference_rt_response_internal_error);
                break;
        }
        return text;
    }

    private void showToast(String text) {
        // Nothing is shown while paused; otherwise the single reused toast takes the new text.
        if (!isActivityPaused()) {
            if (mToast == null) {
                mToast = Toast.makeText(this, text, Toast.LENGTH_LONG);
            } else {
                mToast.setText(text);
            }
            mToast.show();
        }
    }

    private void showAttendeeNotificationJoin(Attendee attendee) {
        // The shared temporary bundle is emptied first, so the display name is built from this
        // attendee alone.
        BundledAttendee.getTempInstance().removeAllAttendees();
        BundledAttendee.getTempInstance().addAttendee(attendee);
        showAttendeeNotification(attendee, getString(R.string.conference_attendee_notification_join, BundledAttendee.getTempInstance().getUIPrimaryIdentifier(this)), mAttendeeNotificationOnClickListener);
    }

    private void showAttendeeNotificationDrop(Attendee attendee) {
        BundledAttendee.getTempInstance().removeAllAttendees();
        BundledAttendee.getTempInstance().addAttendee(attendee);
        showAttendeeNotification(attendee, getString(R.string.conference_attendee_notification_drop, BundledAttendee.getTempInstance().getUIPrimaryIdentifier(this)), mAttendeeNotificationOnClickListener);
    }

    private void showAttendeeNotificationQuestion(Attendee attendee) {
        BundledAttendee.getTempInstance().removeAllAttendees();
        BundledAttendee.getTempInstance().addAttendee(attendee);
        showAttendeeNotification(attendee, getString(R.string.conference_attendee_notification_question, BundledAttendee.getTempInstance().getUIPrimaryIdentifier(this)), mQaAttendeeNotificationOnClickListener);
    }

    private void showAttendeeNotification(Attendee attendee, String text, final View.OnClickListener onClickListener) {
        // The slide-in animation plays only when the banner was hidden, so a new banner over a
        // visible one just changes its text and role line.
        if (mAttendeeNotificationGroup.getVisibility() != View.VISIBLE) {
            mAttendeeNotificationGroup.setVisibility(View.VISIBLE);
            mAttendeeNotificationGroup.startAnimation(mSlideInRightAnimation);
        }

        // The tag is what the click listeners read to find the attendee to select.
        mAttendeeNotificationGroup.setTag(attendee);
        ((TextView) mAttendeeNotificationGroup.findViewById(R.id.text_message)).setText(text);
        ((TextView) mAttendeeNotificationGroup.findViewById(R.id.text_footer)).setText(getRoleString(this, attendee.getAttendeeData().mRoleType));
        // Cancelling the pending hide before posting it again gives every banner the full timeout.
        getHandler().removeCallbacks(mHideAttendeeNotificationRunnable);
        getHandler().postDelayed(mHideAttendeeNotificationRunnable, ATTENDEE_NOTIFICATION_TIMEOUT);
        mAttendeeNotificationGroup.setOnClickListener(onClickListener);
    }

    /**
     * Maps a role to its display string for the banner footer; any other role yields no text.
     */
    public static String getRoleString(Context context, int roleType) {
        final String roleString;
        switch (roleType) {
            case RtMessages.AbsRtMessage.ROLE_TYPE_MODERATOR:
                roleString = context.getString(R.string.conference_role_moderator);
                break;

            case RtMessages.AbsRtMessage.ROLE_TYPE_SPEAKER:
                roleString = context.getString(R.string.conference_role_speaker);
                break;

            case RtMessages.AbsRtMessage.ROLE_TYPE_LISTENER:
                roleString = context.getString(R.string.conference_role_listener);
                break;

            default:
                roleString = "";
                break;
        }
        return roleString;
    }

    @Override
    protected AbsVoIPCallActivity.ConferenceEventsHandler getConferenceEventsHandler() {
        return mConferenceEventsHandler;
    }

    @Override
    protected boolean audioMediaRequiredOnCallStart() {
        // The console joins without audio media; audio is added only through the voice panel.
        return false;
    }

    private void startVoiceCall() {
        // The listener must be registered before the request so the answer reaches
        // onPermissionsReviewed, which adds audio media.
        PermissionsController.getInstance().addListener(mPermissionsControllerListener);
        PermissionsController.getInstance().requestPermissions(PERMISSION_REQUEST_ID_MIC, Manifest.permission.RECORD_AUDIO);
    }

    private void endVoiceCall() {
        // Audio media is removed only if active, and the toolbar is refreshed either way.
        if ((getCallState().getActiveMediaTypes() & CallState.MEDIA_TYPE_AUDIO) != 0) {
            removeMedia(1);
        }
        refreshVoiceToolbar();
    }

    private void showVoicePanel() {
        // Opens on the panel's first tab with the slide-down animation only when hidden; the
        // toolbar button is then switched to hide.
        if (mVoicePanel.getVisibility() != View.VISIBLE) {
            mVoicePanel.setActiveTab(0);
            mVoicePanel.setVisibility(View.VISIBLE);
            mVoicePanel.startAnimation(mSlideInTopAnimation);
        }
        refreshVoiceToolbar();
    }

    private void hideVoicePanel() {
        // Sets the panel invisible rather than gone and plays the slide-up animation only when it
        // was visible; the toolbar button is switched to show.
        if (mVoicePanel.getVisibility() == View.VISIBLE) {
            mVoicePanel.setVisibility(View.INVISIBLE);
            mVoicePanel.startAnimation(mSlideOutTopAnimation);
        }
        refreshVoiceToolbar();
    }

    /**
     * Acts only in a voice call while bit CALL_STATE_MASK_INDETERMINATE of the mute state is
     * clear. The call counts as muted when the local state is exactly MUTE_STATE_MUTED or the
     * server mutes the own bundle. If the server mute is on, every attendee of the bundle is also
     * sent MuteRtMessage with MUTE_TYPE_FALSE.
     */
    private void toggleVoiceCallMuteState() {
        if ((getCallState().getActiveMediaTypes() & CallState.MEDIA_TYPE_AUDIO) != 0) {
            final int state = getCallState().getMuteState();
            if ((state & CallState.CALL_STATE_MASK_INDETERMINATE) == 0) {
                final BundledAttendee bundledAttendee = mAttendeesController.findBundledAttendeeBySessionId(getCallState().getSessionId());
                final boolean muted = (state == CallState.MUTE_STATE_MUTED) ? true : ((bundledAttendee != null) ? bundledAttendee.isMuteActual() : false);
                muteCall(!muted);
                if (bundledAttendee != null && bundledAttendee.isMuteActual()) {
                    for (int i = 0; i < bundledAttendee.getAttendeesCount(); ++i) {
                        final Attendee attendee = bundledAttendee.getAttendeeAt(i);
                        sendRtMessage(new RtMessages.MuteRtMessage(attendee.getAttendeeData().mSessionId, RtMessages.AbsRtMessage.MUTE_TYPE_FALSE));
                    }
                }
            }
        }
    }

    /**
     * Mirrors the mute toggle: acts only in a voice call with a determinate hold state, counts the
     * call as held when the local state is exactly HOLD_STATE_HELD or the server holds the own
     * bundle, and when the server hold is on sends an unhold HoldRtMessage for every attendee of
     * the bundle.
     */
    private void toggleVoiceCallHoldState() {
        if ((getCallState().getActiveMediaTypes() & CallState.MEDIA_TYPE_AUDIO) != 0) {
            final int state = getCallState().getHoldState();
            if ((state & CallState.CALL_STATE_MASK_INDETERMINATE) == 0) {
                final BundledAttendee bundledAttendee = mAttendeesController.findBundledAttendeeBySessionId(getCallState().getSessionId());
                final boolean onHold = (state == CallState.HOLD_STATE_HELD) ? true : ((bundledAttendee != null) ? bundledAttendee.isHoldActual() : false);
                holdCall(!onHold);
                if (bundledAttendee != null && bundledAttendee.isHoldActual()) {
                    for (int i = 0; i < bundledAttendee.getAttendeesCount(); ++i) {
                        final Attendee attendee = bundledAttendee.getAttendeeAt(i);
                        sendRtMessage(new RtMessages.HoldRtMessage(attendee.getAttendeeData().mSessionId, false));
                    }
                }
            }
        }
    }

    private void switchToVoiceCallActivity() {
        // The console is finished before the voice call screen starts, so only one of the two
        // screens stays open.
        finish();
        startActivity(new Intent(this, VoiceCallActivity.class));
    }

    /**
     * Ties a tab id to its content view and its toolbar button; the button's tag points back to
     * this object.
     */
    private static class TabInfo {
        private final int mId;
        private final ConfTabViewInterface mTabView;
        private final View mTabButton;

        public TabInfo(int id, ConfTabViewInterface tabView, View tabButton) {
            mId = id;
            mTabView = tabView;
            mTabButton = tabButton;
        }
    }
}
