/*
 * Keeps a picture of a conference (its data, attendees and groups) in a VoIPServiceConferenceState
 * and updates it from encoded real-time messages and active-speaker reports. handleRtMessage
 * decodes a string into messages and applies each one to the state in arrival order. After each
 * change it tells the weakly held listeners what changed, and handleActiveSpeakers does the same
 * for speaker levels. Update messages for an unknown session, or conference flags that arrive
 * before the conference is valid, are logged and dropped without touching state. The state object
 * is shared: getState hands out the live instance that these methods mutate.
 */
package com.telvovia.sipphone.fcccommon.service;

import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.sipphone.fcccommon.conference.Attendee;
import com.telvovia.sipphone.fcccommon.conference.Conference;
import com.telvovia.sipphone.fcccommon.conference.Group;
import com.telvovia.sipphone.fcccommon.conference.RtMessages;

import java.lang.ref.WeakReference;

/*
 * Interface to work with conference (based on real time messages)
 */
public class VoIPServiceConference {
    private static final Log.Logger LOGGER = new Log.Logger(VoIPServiceConference.class);

    /**
     * Callbacks fire synchronously on the caller's thread from handleRtMessage,
     * handleActiveSpeakers and resetState, and they receive the live objects held in the state.
     */
    public interface Listener {
        void onConferenceCreated(Conference conference);

        void onConferenceUpdated(Conference conference);

        void onAttendeeAdded(Attendee attendee);

        void onAttendeeRemoved(Attendee attendee);

        void onAttendeeUpdated(Attendee attendee);

        void onActiveSpeakersUpdated(ActiveSpeakers activeSpeakers);

        void onGroupUpdated(Group group);
    }

    /**
     * Listeners are held through WeakReference, so registering does not keep a listener alive. A
     * collected listener is skipped in each notify loop, so callers must keep their own strong
     * reference.
     */
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();
    private final VoIPServiceConferenceState mState;

    /*
     * Creation.
     */
    public VoIPServiceConference(VoIPServiceConferenceState state) {
        // Passing an existing state resumes from it and shares it with every other holder; null
        // starts from a fresh, empty state.
        mState = (state == null ? new VoIPServiceConferenceState() : state);
    }

    public VoIPServiceConference() {
        this(null);
    }

    /*
     * Listeners.
     */
    public void addListener(Listener listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    private void notifyConferenceCreated() {
        // Every notify method follows this pattern: dereference, skip cleared entries, then call.
        // Each runs after the state change, so a listener already sees the updated values.
        for (WeakReference<Listener> l : mListeners) {
            final Listener listener = l.get();
            if (listener != null) {
                // Passes the state's own conference object, so a listener that keeps it will see
                // later changes as well.
                listener.onConferenceCreated(mState.mConference);
            }
        }
    }

    private void notifyConferenceUpdated() {
        for (WeakReference<Listener> l : mListeners) {
            final Listener listener = l.get();
            if (listener != null) {
                listener.onConferenceUpdated(mState.mConference);
            }
        }
    }

    private void notifyAttendeeAdded(Attendee attendee) {
        for (WeakReference<Listener> l : mListeners) {
            final Listener listener = l.get();
            if (listener != null) {
                listener.onAttendeeAdded(attendee);
            }
        }
    }

    private void notifyAttendeeRemoved(Attendee attendee) {
        for (WeakReference<Listener> l : mListeners) {
            final Listener listener = l.get();
            if (listener != null) {
                listener.onAttendeeRemoved(attendee);
            }
        }
    }

    private void notifyAttendeeUpdated(Attendee attendee) {
        for (WeakReference<Listener> l : mListeners) {
            final Listener listener = l.get();
            if (listener != null) {
                listener.onAttendeeUpdated(attendee);
            }
        }
    }

    private void notifyAttendeeActiveSpeakerUpdated(ActiveSpeakers activeSpeakers) {
        for (WeakReference<Listener> l : mListeners) {
            final Listener listener = l.get();
            if (listener != null) {
                listener.onActiveSpeakersUpdated(activeSpeakers);
            }
        }
    }

    private void notifyGroupUpdated(Group group) {
        for (WeakReference<Listener> l : mListeners) {
            final Listener listener = l.get();
            if (listener != null) {
                listener.onGroupUpdated(group);
            }
        }
    }

    /*
     * Managing.
     */
    public VoIPServiceConferenceState getState() {
        return mState;
    }

    /**
     * Clears the state in place and reports this as an update, not a creation, so listeners then
     * read the emptied conference.
     */
    public void resetState() {
        mState.reset();
        notifyConferenceUpdated();
    }

    public void handleRtMessage(String data) {
        // A null result from decode means there is nothing to apply. A batch is applied one
        // message at a time, so listeners may be called several times per call, and message types
        // not matched below are ignored.
        final RtMessages.AbsRtMessage[] messages = RtMessages.Factory.decode(data);
        if (messages != null) {
            for (RtMessages.AbsRtMessage message : messages) {
                // A conference notification replaces the conference data and clears attendees and
                // groups, so entries from an earlier conference do not survive. Listeners then
                // hear onConferenceCreated.
                if (message instanceof RtMessages.NotifyConferenceRtMessage) {
                    final RtMessages.NotifyConferenceRtMessage msg = (RtMessages.NotifyConferenceRtMessage) message;
                    mState.mConference.setConferenceData(msg.mConferenceData);
                    mState.mAttendees.reset();
                    mState.mGroups.reset();
                    notifyConferenceCreated();
                } else if (message instanceof RtMessages.NotifyJoinRtMessage) {
                    final RtMessages.NotifyJoinRtMessage msg = (RtMessages.NotifyJoinRtMessage) message;
                    final Attendee attendee = new Attendee(msg);
                    // Service attendees are neither stored nor announced.
                    if (!attendee.isServiceAttendee()) {
                        mState.mAttendees.updateAttendee(attendee);
                        notifyAttendeeAdded(attendee);
                    }
                } else if (message instanceof RtMessages.NotifyDropRtMessage) {
                    final RtMessages.NotifyDropRtMessage msg = (RtMessages.NotifyDropRtMessage) message;
                    // removeAttendee returns the removed attendee or null. A drop for an unknown
                    // session is ignored silently, unlike the update messages below, which log it.
                    final Attendee attendee = mState.mAttendees.removeAttendee(msg.mSessionId);
                    if (attendee != null) {
                        notifyAttendeeRemoved(attendee);
                    }
                } else if (message instanceof RtMessages.NotifyHoldRtMessage) {
                    final RtMessages.NotifyHoldRtMessage msg = (RtMessages.NotifyHoldRtMessage) message;
                    // Updates change fields of the stored attendee in place, so the object passed
                    // to onAttendeeUpdated is the same instance that the state holds.
                    final Attendee attendee = mState.mAttendees.findAttendee(msg.mSessionId);
                    if (attendee != null) {
                        attendee.getAttendeeData().mHoldActual = msg.mHoldActual;
                        attendee.getAttendeeData().mHoldModerator = msg.mHoldModerator;
                        attendee.getAttendeeData().mHoldSelf = msg.mHoldSelf;
                        notifyAttendeeUpdated(attendee);
                    } else {
                        LOGGER.e("Unexpected session id: " + msg.mSessionId + ", " + msg.getClass());
                    }
                } else if (message instanceof RtMessages.NotifyMuteRtMessage) {
                    // Mute, custom name, role, gain, media and associate messages follow the same
                    // find, update and notify pattern. Each logs the session id and message class
                    // when no attendee matches.
                    final RtMessages.NotifyMuteRtMessage msg = (RtMessages.NotifyMuteRtMessage) message;
                    final Attendee attendee = mState.mAttendees.findAttendee(msg.mSessionId);
                    if (attendee != null) {
                        attendee.getAttendeeData().mMuteTypeSelf = msg.mMuteTypeSelf;
                        attendee.getAttendeeData().mMuteTypeModerator = msg.mMuteTypeModerator;
                        attendee.getAttendeeData().mMuteTypeQa = msg.mMuteTypeQa;
                        attendee.getAttendeeData().mMuteActual = msg.mMuteActual;
                        notifyAttendeeUpdated(attendee);
                    } else {
                        LOGGER.e("Unexpected session id: " + msg.mSessionId + ", "
                                + msg.getClass());
                    }
                } else if (message instanceof RtMessages.NotifyLockRtMessage) {
                    final RtMessages.NotifyLockRtMessage msg = (RtMessages.NotifyLockRtMessage) message;
                    // Conference flags apply only once a conference has been set. A lock notice
                    // that arrives before the first conference notification is logged and lost.
                    if (mState.mConference.isValid()) {
                        mState.mConference.getConferenceData().mIsLockActive = msg.mIsLockActive;
                        notifyConferenceUpdated();
                    } else {
                        LOGGER.e("Unexpected notify lock");
                    }
                } else if (message instanceof RtMessages.NotifyRecordingRtMessage) {
                    final RtMessages.NotifyRecordingRtMessage msg = (RtMessages.NotifyRecordingRtMessage) message;
                    if (mState.mConference.isValid()) {
                        mState.mConference.getConferenceData().mIsRecordingActive
                                = msg.mIsRecordingActive;
                        notifyConferenceUpdated();
                    } else {
                        LOGGER.e("Unexpected notify recording");
                    }
                } else if (message instanceof RtMessages.NotifySetCustomNameRtMessage) {
                    final RtMessages.NotifySetCustomNameRtMessage msg
                            = (RtMessages.NotifySetCustomNameRtMessage) message;
                    final Attendee attendee = mState.mAttendees.findAttendee(msg.mSessionId);
                    if (attendee != null) {
                        attendee.getAttendeeData().setCustomName(msg.mCustomName);
                        notifyAttendeeUpdated(attendee);
                    } else {
                        LOGGER.e("Unexpected session id: " + msg.mSessionId + ", "
                                + msg.getClass());
                    }
                } else if (message instanceof RtMessages.NotifySetRoleRtMessage) {
                    final RtMessages.NotifySetRoleRtMessage msg = (RtMessages.NotifySetRoleRtMessage) message;
                    final Attendee attendee = mState.mAttendees.findAttendee(msg.mSessionId);
                    if (attendee != null) {
                        attendee.getAttendeeData().mRoleType = msg.mRoleType;
                        notifyAttendeeUpdated(attendee);
                    } else {
                        LOGGER.e("Unexpected session id: " + msg.mSessionId + ", "
                                + msg.getClass());
                    }
                } else if (message instanceof RtMessages.NotifySetGainRtMessage) {
                    final RtMessages.NotifySetGainRtMessage msg = (RtMessages.NotifySetGainRtMessage) message;
                    final Attendee attendee = mState.mAttendees.findAttendee(msg.mSessionId);
                    if (attendee != null) {
                        attendee.getAttendeeData().mGainRx = msg.mGainRx;
                        attendee.getAttendeeData().mGainTx = msg.mGainTx;
                        notifyAttendeeUpdated(attendee);
                    } else {
                        LOGGER.e("Unexpected session id: " + msg.mSessionId + ", "
                                + msg.getClass());
                    }
                } else if (message instanceof RtMessages.NotifySetMediaRtMessage) {
                    final RtMessages.NotifySetMediaRtMessage msg = (RtMessages.NotifySetMediaRtMessage) message;
                    final Attendee attendee = mState.mAttendees.findAttendee(msg.mSessionId);
                    if (attendee != null) {
                        attendee.getAttendeeData().mMediaType = msg.mMediaType;
                        notifyAttendeeUpdated(attendee);
                    } else {
                        LOGGER.e("Unexpected session id: " + msg.mSessionId + ", "
                                + msg.getClass());
                    }
                } else if (message instanceof RtMessages.NotifyQaModeRtMessage) {
                    final RtMessages.NotifyQaModeRtMessage msg = (RtMessages.NotifyQaModeRtMessage) message;
                    if (mState.mConference.isValid()) {
                        // Turning Q&A off first clears every attendee's request and talk flags,
                        // then sets the conference flag. Listeners get a single
                        // onConferenceUpdated and no per-attendee update. For example, with 3
                        // attendees all six flags become false, then one conference update fires.
                        if (!msg.mIsQaActive) {
                            // On qa mode deactivation we should revert all qa-related values
                            for (int i = 0; i < mState.mAttendees.getAttendeesCount(); i++) {
                                final Attendee attendee = mState.mAttendees.getAttendeeAt(i);
                                attendee.getQaStatusData().mIsQaRequest = false;
                                attendee.getQaStatusData().mIsQaTalk = false;
                            }
                        }
                        // The flag is set after the attendee loop, so the listener reacting to the
                        // update sees both changes.
                        mState.mConference.getConferenceData().mIsQaActive = msg.mIsQaActive;
                        notifyConferenceUpdated();
                    } else {
                        LOGGER.e("Unexpected notify qa mode");
                    }
                } else if (message instanceof RtMessages.NotifyAssociateRtMessage) {
                    final RtMessages.NotifyAssociateRtMessage msg = (RtMessages.NotifyAssociateRtMessage) message;
                    final Attendee attendee = mState.mAttendees.findAttendee(msg.mSessionId);
                    if (attendee != null) {
                        attendee.getAttendeeData().mAudioKey = msg.mAudioKey;
                        notifyAttendeeUpdated(attendee);
                    } else {
                        LOGGER.e("Unexpected session id: " + msg.mSessionId + ", "
                                + msg.getClass());
                    }
                } else if (message instanceof RtMessages.NotifyGroupRtMessage) {
                    final RtMessages.NotifyGroupRtMessage msg = (RtMessages.NotifyGroupRtMessage) message;
                    // Each group notification wraps its data in a new Group that is stored via
                    // updateGroup. Unlike attendee updates, listeners receive this new object.
                    final Group group = new Group(msg.mGroupData);
                    mState.mGroups.updateGroup(group);
                    notifyGroupUpdated(group);
                } else if (message instanceof RtMessages.NotifyQaStatusRtMessage) {
                    final RtMessages.NotifyQaStatusRtMessage msg = (RtMessages.NotifyQaStatusRtMessage) message;
                    final Attendee attendee = mState.mAttendees
                            .findAttendee(msg.mQaStatusData.mSessionId);
                    if (attendee != null) {
                        // Copies the received Q&A status into the attendee's existing status
                        // object, so references already held by listeners reflect it.
                        attendee.getQaStatusData().assign(msg.mQaStatusData);
                        notifyAttendeeUpdated(attendee);
                    } else {
                        LOGGER.e("Unexpected session id: " + msg.mQaStatusData.mSessionId + ", "
                                + msg.getClass());
                    }
                }
            }
        }
    }

    public void handleActiveSpeakers(ActiveSpeakers activeSpeakers) {
        // activeSpeakers must not be null, since its count is read first. Each reported session id
        // is matched to a stored attendee whose level is then updated, and ids with no attendee
        // are skipped. For example, a report for sessions 10 and 20 where only 10 is known updates
        // one attendee.
        for (int i = 0; i < activeSpeakers.getCount(); i++) {
            final long sessionId = activeSpeakers.getSessionIdAt(i);
            final int level = activeSpeakers.getLevelAt(i);
            final Attendee attendee = mState.mAttendees.findAttendee(sessionId);
            if (attendee != null) {
                attendee.getActiveSpeakerStatusData().update(level);
            }
        }
        // Listeners get the whole report once, even when no attendee matched.
        notifyAttendeeActiveSpeakerUpdated(activeSpeakers);
    }
}
