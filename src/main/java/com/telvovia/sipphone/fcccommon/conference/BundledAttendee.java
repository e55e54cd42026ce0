/*
 * Groups one or more conference attendees into a single displayable entry and derives combined
 * values from its members: the strongest role, the earliest times, merged mute, hold and media
 * flags, and the best network identifier. The aggregate getters loop over the member list on every
 * call. The two display names are computed lazily by a per-thread UIDecorator and cached until a
 * membership change or attendeesUpdated() calls resetUIIdentifiers(). Identifier extraction goes
 * through the shared NetworkIdentifier instance, which parses each caller identifier and is then
 * read for its type and value. The bundle moves between components as a Parcelable, writing
 * members, id and cached names in a fixed order that the Parcel constructor reads back.
 */
package com.telvovia.sipphone.fcccommon.conference;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.CommonUtils;
import com.telvovia.commonlib.utils.PhoneNumberUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Both Parcelable and Serializable are implemented. The Parcelable path rebuilds the upper-case
 * names on read, while Java serialization stores every non-static field as it is, including the
 * cache flag.
 */
public class BundledAttendee implements Parcelable, Serializable {
    ///////////////////////////////////////////////////////////////////////////////
    // Constants

    public static final long INVALID_ID = -1;

    private static final long serialVersionUID = 8151676090750807539L;

    ///////////////////////////////////////////////////////////////////////////////
    // Static

    private static AtomicLong sIDsCounter = new AtomicLong();

    ///////////////////////////////////////////////////////////////////////////////
    // Properties

    private final ArrayList<Attendee> mAttendees = new ArrayList<Attendee>(1);

    ///////////////////////////////////////////////////////////////////////////////
    // UI data

    private final long mId;
    /**
     * true means the cached names below are stale. It starts true so the first UI getter computes
     * them.
     */
    private boolean mUIIdentifiersRequireUpdate = true;
    private String mUIPrimaryIdentifier = null;
    private String mUISecondaryIdentifier = null;
    private String mUIPrimaryIdentifierUpperCase = null;
    private String mUISecondaryIdentifierUpperCase = null;

    ///////////////////////////////////////////////////////////////////////////////
    // Construction

    public BundledAttendee() {
        // Leaves the member list empty; TEMP_INSTANCE uses this constructor.
        mId = sIDsCounter.incrementAndGet();
    }

    public BundledAttendee(final Attendee attendee) {
        mId = sIDsCounter.incrementAndGet();
        // No resetUIIdentifiers() call is needed here because the cache flag already starts as
        // true.
        mAttendees.add(attendee);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Methods

    public int getAttendeesCount() {
        return mAttendees.size();
    }

    public Attendee getAttendeeAt(int index) {
        return mAttendees.get(index);
    }

    public void addAttendee(final Attendee attendee) {
        mAttendees.add(attendee);
        // Any membership change drops the cached names so the next UI getter recomputes them.
        resetUIIdentifiers();
    }

    public Attendee removeAttendeeAt(int index) {
        // ArrayList.remove throws IndexOutOfBoundsException for an index outside 0..size-1 instead
        // of returning null. A null result only comes from a stored null element, and in that case
        // the cache is kept.
        Attendee attendee = mAttendees.remove(index);
        if (attendee != null) {
            resetUIIdentifiers();
        }
        return attendee;
    }

    public void removeAllAttendees() {
        mAttendees.clear();
        resetUIIdentifiers();
    }

    public long getId() {
        return mId;
    }

    /**
     * Call this after editing members already in the bundle: getAttendeeAt hands out the live
     * Attendee, and edits made through it do not reset the cache on their own. The sort puts
     * members in case-insensitive custom-name order.
     */
    public void attendeesUpdated() {
        if (mAttendees.size() > 1) {
            CommonUtils.silentSort(mAttendees, COMPARATOR);
        }
        resetUIIdentifiers();
    }

    public int findAttendeeIndexBySessionId(long sessionId) {
        // Linear scan that returns the first member with a matching session id, or -1 when none
        // matches, including on an empty bundle.
        for (int i = 0; i < mAttendees.size(); i++) {
            Attendee attendee = mAttendees.get(i);
            if (attendee.getAttendeeData().mSessionId == sessionId) {
                return i;
            }
        }
        return -1;
    }

    public Attendee findAttendeeBySessionId(long sessionId) {
        int idx = findAttendeeIndexBySessionId(sessionId);
        return (idx != -1? mAttendees.get(idx) : null);
    }

    /**
     * An empty bundle returns ROLE_TYPE_LISTENER.
     */
    public int getRoleType() {
        // ROLE_TYPE_MODERATOR takes precedence over ROLE_TYPE_SPEAKER, otherwise ROLE_TYPE_LISTENER
        for (Attendee attendee: mAttendees) {
            // Two separate passes make a moderator anywhere in the list beat a speaker earlier in
            // it; for example, [speaker, moderator] gives ROLE_TYPE_MODERATOR.
            if (attendee.getAttendeeData().mRoleType == RtMessages.AbsRtMessage.ROLE_TYPE_MODERATOR) {
                return RtMessages.AbsRtMessage.ROLE_TYPE_MODERATOR;
            }
        }
        for (Attendee attendee: mAttendees) {
            if (attendee.getAttendeeData().mRoleType == RtMessages.AbsRtMessage.ROLE_TYPE_SPEAKER) {
                return RtMessages.AbsRtMessage.ROLE_TYPE_SPEAKER;
            }
        }
        return RtMessages.AbsRtMessage.ROLE_TYPE_LISTENER;
    }

    public long getCreationTime() {
        // Starts at Long.MAX_VALUE, so an empty bundle returns Long.MAX_VALUE, which sorts last
        // when creation times are compared.
        long firstTime = Long.MAX_VALUE;
        for (Attendee attendee: mAttendees) {
            if (attendee.getAttendeeData().mCreationTime < firstTime) {
                firstTime = attendee.getAttendeeData().mCreationTime;
            }
        }
        return firstTime;
    }

    public boolean isQaRequest() {
        // true as soon as any member has the flag set; isQaTalk below uses the same any-member
        // rule.
        for (Attendee attendee: mAttendees) {
            if (attendee.getQaStatusData().mIsQaRequest) {
                return true;
            }
        }
        return false;
    }

    public boolean isQaTalk() {
        for (Attendee attendee: mAttendees) {
            if (attendee.getQaStatusData().mIsQaTalk) {
                return true;
            }
        }
        return false;
    }

    public long getQaRequestTime() {
        // Minimum over every member's stored mQaRequestTime, including members whose mIsQaRequest
        // is false. An empty bundle returns Long.MAX_VALUE.
        long firstTime = Long.MAX_VALUE;
        for (Attendee attendee: mAttendees) {
            if (attendee.getQaStatusData().mQaRequestTime < firstTime) {
                firstTime = attendee.getQaStatusData().mQaRequestTime;
            }
        }
        return firstTime;
    }

    public int peekActiveSpeakerState() {
        // Uses SystemClock.elapsedRealtime(), which counts since boot, so callers of
        // getActiveSpeakerState should pass a time on that same clock.
        return getActiveSpeakerState(SystemClock.elapsedRealtime());
    }

    public int getActiveSpeakerState(final long time) {
        // STATE_ACTIVE takes precedence over STATE_DELAYED, otherwise STATE_INACTIVE
        for (Attendee attendee: mAttendees) {
            // Each member's state is evaluated at the same instant. Two passes make STATE_ACTIVE
            // win over STATE_DELAYED whatever the member order.
            if (attendee.getActiveSpeakerStatusData().getState(time) == ActiveSpeakerStatusData.STATE_ACTIVE) {
                return ActiveSpeakerStatusData.STATE_ACTIVE;
            }
        }
        for (Attendee attendee: mAttendees) {
            if (attendee.getActiveSpeakerStatusData().getState(time) == ActiveSpeakerStatusData.STATE_DELAYED) {
                return ActiveSpeakerStatusData.STATE_DELAYED;
            }
        }
        return ActiveSpeakerStatusData.STATE_INACTIVE;
    }

    public int getActiveSpeakerLevel() {
        // Starting at 0 makes an empty bundle, or one where every level is 0 or negative, return
        // 0.
        int maxLevel = 0;
        for (Attendee attendee: mAttendees) {
            if (maxLevel < attendee.getActiveSpeakerStatusData().mLevel) {
                maxLevel = attendee.getActiveSpeakerStatusData().mLevel;
            }
        }
        return maxLevel;
    }

    public long getActiveSpeakerFirstActiveTime() {
        long firstTime = 0;
        for (Attendee attendee: mAttendees) {
            // 0 doubles as "not set yet". With times 7 then 4 the result goes 7, then 4. Because
            // of this check, a zero stored on an earlier member is replaced by the next member's
            // value. An empty bundle returns 0.
            if (firstTime == 0 || firstTime > attendee.getActiveSpeakerStatusData().mFirstActiveTime) {
                firstTime = attendee.getActiveSpeakerStatusData().mFirstActiveTime;
            }
        }
        return firstTime;
    }

    public long getActiveSpeakerLastActiveTime() {
        long lastTime = 0;
        for (Attendee attendee: mAttendees) {
            // Keeps the largest last-active time and uses 0 as the starting value, so an empty
            // bundle returns 0.
            if (lastTime == 0 || lastTime < attendee.getActiveSpeakerStatusData().mLastActiveTime) {
                lastTime = attendee.getActiveSpeakerStatusData().mLastActiveTime;
            }
        }
        return lastTime;
    }

    public boolean isMuteActual() {
        // The bundle counts as muted only if every member is muted. An empty bundle returns true
        // because the loop finds nothing to reject; isHoldActual follows the same rule.
        for (Attendee attendee: mAttendees) {
            if (!attendee.getAttendeeData().mMuteActual) {
                return false;
            }
        }
        return true;
    }

    /**
     * MUTE_TYPE_STRICT wins as soon as it is seen. Otherwise any MUTE_TYPE_RELAXED gives
     * MUTE_TYPE_RELAXED, and an empty bundle or no match gives MUTE_TYPE_FALSE. The two methods
     * below follow the same rule.
     */
    public int getMuteTypeSelf() {
        int muteType = RtMessages.AbsRtMessage.MUTE_TYPE_FALSE;
        for (Attendee attendee: mAttendees) {
            if (attendee.getAttendeeData().mMuteTypeSelf == RtMessages.AbsRtMessage.MUTE_TYPE_STRICT) {
                muteType = RtMessages.AbsRtMessage.MUTE_TYPE_STRICT;
                // Stopping here is possible because nothing can override strict. A relaxed match
                // is only remembered while the scan keeps looking for strict; for example,
                // [relaxed, false, strict] gives MUTE_TYPE_STRICT.
                break;
            }
            if (attendee.getAttendeeData().mMuteTypeSelf == RtMessages.AbsRtMessage.MUTE_TYPE_RELAXED) {
                muteType = RtMessages.AbsRtMessage.MUTE_TYPE_RELAXED;
            }
        }
        return muteType;
    }

    public int getMuteTypeModerator() {
        int muteType = RtMessages.AbsRtMessage.MUTE_TYPE_FALSE;
        for (Attendee attendee: mAttendees) {
            if (attendee.getAttendeeData().mMuteTypeModerator == RtMessages.AbsRtMessage.MUTE_TYPE_STRICT) {
                muteType = RtMessages.AbsRtMessage.MUTE_TYPE_STRICT;
                break;
            }
            if (attendee.getAttendeeData().mMuteTypeModerator == RtMessages.AbsRtMessage.MUTE_TYPE_RELAXED) {
                muteType = RtMessages.AbsRtMessage.MUTE_TYPE_RELAXED;
            }
        }
        return muteType;
    }

    public int getMuteTypeQa() {
        int muteType = RtMessages.AbsRtMessage.MUTE_TYPE_FALSE;
        for (Attendee attendee: mAttendees) {
            if (attendee.getAttendeeData().mMuteTypeQa == RtMessages.AbsRtMessage.MUTE_TYPE_STRICT) {
                muteType = RtMessages.AbsRtMessage.MUTE_TYPE_STRICT;
                break;
            }
            if (attendee.getAttendeeData().mMuteTypeQa == RtMessages.AbsRtMessage.MUTE_TYPE_RELAXED) {
                muteType = RtMessages.AbsRtMessage.MUTE_TYPE_RELAXED;
            }
        }
        return muteType;
    }

    public boolean isHoldActual() {
        for (Attendee attendee: mAttendees) {
            if (!attendee.getAttendeeData().mHoldActual) {
                return false;
            }
        }
        return true;
    }

    public int getMediaType() {
        // OR-merges the bit masks; members with 0x1 and 0x8 give 0x9. An empty bundle gives 0.
        int mediaType = 0;
        for (Attendee attendee: mAttendees) {
            mediaType |= attendee.getAttendeeData().mMediaType;
        }
        return mediaType;
    }

    /**
     * Audio bit 1 combined with CLIENT_TYPE_FOREIGN. The VoIP variant below requires
     * CLIENT_TYPE_PRIVATE instead.
     */
    public boolean hasPstnAudioMediaType() {
        for (Attendee attendee: mAttendees) {
            // Both conditions are tested on the same member, so audio on one member and a foreign
            // client type on another do not combine into a match.
            if (((attendee.getAttendeeData().mMediaType & 1) != 0)
                    && (attendee.getAttendeeData().mClientType == RtMessages.AbsRtMessage.CLIENT_TYPE_FOREIGN)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasVoIPAudioMediaType() {
        for (Attendee attendee: mAttendees) {
            if (((attendee.getAttendeeData().mMediaType & 1) != 0)
                    && (attendee.getAttendeeData().mClientType == RtMessages.AbsRtMessage.CLIENT_TYPE_PRIVATE)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasScreenSharingMediaType() {
        for (Attendee attendee: mAttendees) {
            // Either bit 2 or bit 4 counts; getSessionIdForScreenSharingPromotion uses the same
            // bit test.
            if (((attendee.getAttendeeData().mMediaType & 2) != 0)
                    || ((attendee.getAttendeeData().mMediaType & 4) != 0)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasVideoMediaType() {
        for (Attendee attendee: mAttendees) {
            // Either bit 8 or bit 0x10 marks video on a member.
            if (((attendee.getAttendeeData().mMediaType & 8) != 0)
                    || ((attendee.getAttendeeData().mMediaType & 0x10) != 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bit 0x20 counts for any attendee. Otherwise it takes ROLE_TYPE_MODERATOR on
     * CLIENT_TYPE_PRIVATE.
     */
    public boolean hasControlFacilities() {
        for (Attendee attendee: mAttendees) {
            if (((attendee.getAttendeeData().mMediaType & 0x20) != 0)
                    || ((attendee.getAttendeeData().mRoleType == RtMessages.AbsRtMessage.ROLE_TYPE_MODERATOR) && (attendee.getAttendeeData().mClientType == RtMessages.AbsRtMessage.CLIENT_TYPE_PRIVATE))) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPrivateClient() {
        for (Attendee attendee: mAttendees) {
            if (attendee.getAttendeeData().mClientType == RtMessages.AbsRtMessage.CLIENT_TYPE_PRIVATE) {
                return true;
            }
        }
        return false;
    }

    public boolean hasServiceAttendee() {
        for (Attendee attendee: mAttendees) {
            // Delegates the check to each member; any single service attendee makes the whole
            // bundle report true.
            if (attendee.isServiceAttendee()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A screen-sharing attendee is preferred, then any CLIENT_TYPE_PRIVATE. 0 means none.
     */
    public long getSessionIdForScreenSharingPromotion() {
        for (Attendee attendee: mAttendees) {
            if (((attendee.getAttendeeData().mMediaType & 2) != 0)
                    || ((attendee.getAttendeeData().mMediaType & 4) != 0)) {
                return attendee.getAttendeeData().mSessionId;
            }
        }
        for (Attendee attendee: mAttendees) {
            if (attendee.getAttendeeData().mClientType == RtMessages.AbsRtMessage.CLIENT_TYPE_PRIVATE) {
                return attendee.getAttendeeData().mSessionId;
            }
        }
        return 0;
    }

    public String extractEmailIdentifier() {
        for (Attendee attendee: mAttendees) {
            // parse() loads state into the shared NetworkIdentifier instance, and
            // getType()/getIdentifier() read that state. They must follow parse() for the same
            // attendee with no other parse() in between. The first email in list order wins.
            NetworkIdentifier.getInstance().parse(attendee.getAttendeeData().mCallerIdentifier);
            if (NetworkIdentifier.getInstance().getType() == NetworkIdentifier.TYPE_EMAIL) {
                return NetworkIdentifier.getInstance().getIdentifier();
            }
        }
        return null;
    }

    public String extractPhoneNumberIdentifier() {
        String result = null;
        for (Attendee attendee: mAttendees) {
            NetworkIdentifier.getInstance().parse(attendee.getAttendeeData().mCallerIdentifier);
            if (NetworkIdentifier.getInstance().getType() == NetworkIdentifier.TYPE_PHONE_NUMBER) {
                // Phone numbers are formatted through PhoneNumberUtils here. The break keeps the
                // first phone number in list order.
                result = PhoneNumberUtils.format(NetworkIdentifier.getInstance().getIdentifier(), null,
                        false);
                break;
            }
        }
        return result;
    }

    public String extractNetworkIdentifier(boolean extractRawIdentifierIfNeeded) {
        String result = null;
        for (Attendee attendee: mAttendees) {
            NetworkIdentifier.getInstance().parse(attendee.getAttendeeData().mCallerIdentifier);
            // Emails are searched across all members before any phone number, so an email on the
            // last member beats a phone number on the first.
            if (NetworkIdentifier.getInstance().getType() == NetworkIdentifier.TYPE_EMAIL) {
                return NetworkIdentifier.getInstance().getIdentifier();
            }
        }
        for (Attendee attendee: mAttendees) {
            NetworkIdentifier.getInstance().parse(attendee.getAttendeeData().mCallerIdentifier);
            if (NetworkIdentifier.getInstance().getType() == NetworkIdentifier.TYPE_PHONE_NUMBER) {
                return PhoneNumberUtils.format(NetworkIdentifier.getInstance().getIdentifier(), null,
                        false);
            }
        }
        // The fallback takes the first member's caller identifier without parsing it. After
        // attendeesUpdated(), that member is the one that sorts first by custom name. With false,
        // or with an empty bundle, the result is null.
        if (extractRawIdentifierIfNeeded && (mAttendees.size() > 0)) {
            result = mAttendees.get(0).getAttendeeData().mCallerIdentifier;
        }
        return result;
    }

    public String[] extractNetworkIdentifiers(boolean extractRawIdentifierIfNeeded) {
        ArrayList<String> result = new ArrayList<String>();
        for (Attendee attendee: mAttendees) {
            NetworkIdentifier.getInstance().parse(attendee.getAttendeeData().mCallerIdentifier);
            if (NetworkIdentifier.getInstance().getType() == NetworkIdentifier.TYPE_EMAIL) {
                // Collects every email first, then every phone number. Unlike
                // extractNetworkIdentifier, the phone numbers here are left unformatted.
                result.add(NetworkIdentifier.getInstance().getIdentifier());
            }
        }
        for (Attendee attendee: mAttendees) {
            NetworkIdentifier.getInstance().parse(attendee.getAttendeeData().mCallerIdentifier);
            if (NetworkIdentifier.getInstance().getType() == NetworkIdentifier.TYPE_PHONE_NUMBER) {
                result.add(NetworkIdentifier.getInstance().getIdentifier());
            }
        }
        if (extractRawIdentifierIfNeeded && (mAttendees.size() > 0) && (result.size() == 0)) {
            result.add(mAttendees.get(0).getAttendeeData().mCallerIdentifier);
        }
        // Returns null rather than an empty array when nothing was collected.
        return (result.size() > 0? result.toArray(new String[result.size()]) : null);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // UI decorator

    public String getUIPrimaryIdentifier(final Context context) {
        // Each of the four getters triggers the same lazy recompute, so all four values are always
        // produced together from one assign() call.
        updateUIIdentifiers(context);
        return mUIPrimaryIdentifier;
    }

    public String getUISecondaryIdentifier(final Context context) {
        updateUIIdentifiers(context);
        return mUISecondaryIdentifier;
    }

    public String getUIPrimaryIdentifierUpperCase(final Context context) {
        updateUIIdentifiers(context);
        return mUIPrimaryIdentifierUpperCase;
    }

    public String getUISecondaryIdentifierUpperCase(final Context context) {
        updateUIIdentifiers(context);
        return mUISecondaryIdentifierUpperCase;
    }

    /**
     * Every mutator calls this. It marks the cache stale and nulls the four strings together, so
     * the values can only be read again through a recompute.
     */
    public void resetUIIdentifiers() {
        mUIIdentifiersRequireUpdate = true;
        mUIPrimaryIdentifier = null;
        mUISecondaryIdentifier = null;
        mUIPrimaryIdentifierUpperCase = null;
        mUISecondaryIdentifierUpperCase = null;
    }

    private void updateUIIdentifiers(final Context context) {
        if (mUIIdentifiersRequireUpdate) {
            // assign() writes into the per-thread decorator's fields, which the next assign() on
            // this thread overwrites. The values are therefore copied into this bundle straight
            // away.
            UIDecorator.getInstance().assign(context, this);
            mUIIdentifiersRequireUpdate = false;
            mUIPrimaryIdentifier = UIDecorator.getInstance().mPrimaryIdentifier;
            mUISecondaryIdentifier = UIDecorator.getInstance().mSecondaryIdentifier;
            // Upper-casing uses the device's default locale, so the result depends on that
            // locale's case rules.
            mUIPrimaryIdentifierUpperCase = (mUIPrimaryIdentifier != null? mUIPrimaryIdentifier.toUpperCase(Locale.getDefault()) : null);
            mUISecondaryIdentifierUpperCase = (mUISecondaryIdentifier != null? mUISecondaryIdentifier.toUpperCase(Locale.getDefault()) : null);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // UI decorator

    private static class UIDecorator {

        /**
         * ThreadLocal gives each thread its own decorator, so assign() calls on different threads
         * do not overwrite each other's result fields or the cached anonymous string.
         */
        private static final ThreadLocal<UIDecorator> INSTANCE = new ThreadLocal<UIDecorator>() {
            @Override
            protected UIDecorator initialValue() {
                return new UIDecorator();
            }
        };

        private static final String ANONYMOUS_RES_NAME = "anonymous";

        public static UIDecorator getInstance() {
            return INSTANCE.get();
        }

        ///////////////////////////////////////////////////////////////////////////////
        // Properties

        private String mAnonymousStr = null;
        /**
         * Public result fields that updateUIIdentifiers reads right after assign() returns.
         */
        public String mPrimaryIdentifier = null;
        public String mSecondaryIdentifier = null;

        ///////////////////////////////////////////////////////////////////////////////
        // Methods

        public void assign(final Context context, final BundledAttendee bAttendee) {
            // Cleared first so a result from an earlier bundle handled on this thread does not
            // carry over.
            mPrimaryIdentifier = null;
            mSecondaryIdentifier = null;
            //
            boolean completed = false;
            //
            // Check if there are custom name entered locally
            //
            for (int i = 0; i < bAttendee.getAttendeesCount(); i++) {
                final Attendee attendee = bAttendee.getAttendeeAt(i);
                // Priority ladder: a locally entered custom name wins, then a custom name from
                // CLIENT_TYPE_PRIVATE, then any custom name (as secondary only), then a network
                // identifier. Whitespace-only names count as absent.
                if (!TextUtils.isEmpty(attendee.getAttendeeData().mCustomName) && !TextUtils.isEmpty(attendee.getAttendeeData().mCustomName.trim()) && !attendee.getAttendeeData().mIsCustomNameFromNetwork) {
                    completed = true;
                    mPrimaryIdentifier = attendee.getAttendeeData().mCustomName.trim();
                    // The secondary uses the network identifier without the raw fallback, so it
                    // may be null when no member has an email or phone identifier.
                    mSecondaryIdentifier = bAttendee.extractNetworkIdentifier(false);
                    break;
                }
            }
            //
            // Check if there are custom name of an attendee with CLIENT_TYPE_PRIVATE
            //
            if (!completed) {
                for (int i = 0; i < bAttendee.getAttendeesCount(); i++) {
                    final Attendee attendee = bAttendee.getAttendeeAt(i);
                    // Unlike the first pass, the name may come from the network here, but the
                    // member must be CLIENT_TYPE_PRIVATE.
                    if (!TextUtils.isEmpty(attendee.getAttendeeData().mCustomName) && !TextUtils.isEmpty(attendee.getAttendeeData().mCustomName.trim()) && (attendee.getAttendeeData().mClientType == RtMessages.AbsRtMessage.CLIENT_TYPE_PRIVATE)) {
                        completed = true;
                        mPrimaryIdentifier = attendee.getAttendeeData().mCustomName.trim();
                        mSecondaryIdentifier = bAttendee.extractNetworkIdentifier(false);
                        break;
                    }
                }
            }
            //
            // Take any custom name as the secondary identifier
            //
            if (!completed) {
                for (int i = 0; i < bAttendee.getAttendeesCount(); i++) {
                    final Attendee attendee = bAttendee.getAttendeeAt(i);
                    if (!TextUtils.isEmpty(attendee.getAttendeeData().mCustomName) && !TextUtils.isEmpty(attendee.getAttendeeData().mCustomName.trim())) {
                        completed = true;
                        // The roles swap here: the network identifier becomes primary and the
                        // custom name secondary. If the network identifier is null, the check
                        // below promotes the custom name to primary.
                        mPrimaryIdentifier = bAttendee.extractNetworkIdentifier(false);
                        mSecondaryIdentifier = attendee.getAttendeeData().mCustomName.trim();
                        break;
                    }
                }
            }
            //
            // Try to take any valid identifier
            //
            if (!completed) {
                // Last resort, which allows the first member's raw caller identifier.
                mPrimaryIdentifier = bAttendee.extractNetworkIdentifier(true);
                mSecondaryIdentifier = null;
            }
            //
            // validate
            //
            if (!isIdentifierValid(mPrimaryIdentifier)) {
                // Validation runs after the priority ladder, so an anonymous-looking value chosen
                // by any step is dropped. For example, "Anonymous@host" lower-cases to
                // "anonymous@host", which starts with "anonymous@" and is rejected.
                mPrimaryIdentifier = null;
            }
            if (!isIdentifierValid(mSecondaryIdentifier)) {
                mSecondaryIdentifier = null;
            }
            //
            // check of anonymous/undefined
            //
            if (TextUtils.isEmpty(mPrimaryIdentifier) || TextUtils.isEmpty(mPrimaryIdentifier.trim())) {
                // Example: the primary was rejected and the secondary is "Bob", so the primary
                // becomes "Bob" and the secondary becomes the empty string, not null.
                if (!TextUtils.isEmpty(mSecondaryIdentifier) && !TextUtils.isEmpty(mSecondaryIdentifier.trim())) {
                    mPrimaryIdentifier = mSecondaryIdentifier;
                    mSecondaryIdentifier = "";
                }
                else {
                    // When neither name is usable, the localized anonymous string is shown. If its
                    // lookup failed, mAnonymousStr is still null, so the primary ends up null.
                    updateAnonymousStr(context);
                    mPrimaryIdentifier = mAnonymousStr;
                    mSecondaryIdentifier = "";
                }
            }
        }

        private boolean isIdentifierValid(final String identifier) {
            if (!TextUtils.isEmpty(identifier)) {
                // Lower-casing with Locale.ROOT keeps the check independent of the device locale,
                // and trim() stops surrounding spaces from hiding a match. Null or empty input
                // counts as invalid.
                final String value = identifier.toLowerCase(Locale.ROOT).trim();
                return !(value.equals(ANONYMOUS_RES_NAME)) &&
                        !(value.startsWith(ANONYMOUS_RES_NAME + "@")) &&
                        !(value.startsWith("sm_client@"));
            }
            return false;
        }

        private void updateAnonymousStr(final Context context) {
            // Looked up once per thread's decorator and then reused. A failed lookup leaves null,
            // so the next call tries again.
            if (mAnonymousStr == null) {
                try {
                    // The resource is found by name at runtime. Resources.getIdentifier returns 0
                    // when no string resource with that name exists, getString(0) then throws, and
                    // the exception is caught below.
                    mAnonymousStr = context.getString(context.getResources().getIdentifier(ANONYMOUS_RES_NAME, "string",
                            context.getPackageName()));
                }
                catch (final Exception e) {
                    Assert.ASSERT();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Comparator

    private static class AttendeeComparator implements Comparator<Attendee> {
        @Override
        public int compare(final Attendee attendee1, final Attendee attendee2) {
            // A null custom name is compared as the empty string, so it sorts before any non-empty
            // name. compareToIgnoreCase makes "bob" and "Bob" equal.
            final String value1 = (attendee1.getAttendeeData().mCustomName != null? attendee1.getAttendeeData().mCustomName : "");
            final String value2 = (attendee2.getAttendeeData().mCustomName != null? attendee2.getAttendeeData().mCustomName : "");
            return value1.compareToIgnoreCase(value2);
        }
    }

    /**
     * The comparator holds no state, so one shared instance serves every sort.
     */
    private static final AttendeeComparator COMPARATOR = new AttendeeComparator();

    /**
     * Per-thread scratch bundle. Each thread's first getTempInstance() call uses up one id from
     * the counter, and later calls return the same object with whatever members it still holds.
     */
    private static final ThreadLocal<BundledAttendee> TEMP_INSTANCE = new ThreadLocal<BundledAttendee>() {
        @Override
        protected BundledAttendee initialValue() {
            return new BundledAttendee();
        }
    };

    public static BundledAttendee getTempInstance() {
        return TEMP_INSTANCE.get();
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Parcelable

    private BundledAttendee(final Parcel in) {
        // The read order must match writeToParcel exactly: count, each attendee, id, cache flag,
        // primary name, secondary name.
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
            mAttendees.add((Attendee)in.readParcelable(Attendee.class.getClassLoader()));
        }
        mId = in.readLong();
        mUIIdentifiersRequireUpdate = (in.readByte() != 0);
        mUIPrimaryIdentifier = in.readString();
        mUISecondaryIdentifier = in.readString();
        // The upper-case names are not written to the parcel. They are rebuilt here with the
        // receiving side's default locale.
        mUIPrimaryIdentifierUpperCase = (mUIPrimaryIdentifier != null? mUIPrimaryIdentifier.toUpperCase(Locale.getDefault()) : null);
        mUISecondaryIdentifierUpperCase = (mUISecondaryIdentifier != null? mUISecondaryIdentifier.toUpperCase(Locale.getDefault()) : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The count goes first so the reader knows how many readParcelable calls to make.
        dest.writeInt(mAttendees.size());
        for (Attendee attendee: mAttendees) {
            dest.writeParcelable(attendee, flags);
        }
        dest.writeLong(mId);
        // The cache flag is sent as a byte so the receiver knows whether the names that follow are
        // stale.
        dest.writeByte((byte)(mUIIdentifiersRequireUpdate? 1 : 0));
        dest.writeString(mUIPrimaryIdentifier);
        dest.writeString(mUISecondaryIdentifier);
    }

    public static final Parcelable.Creator<BundledAttendee> CREATOR = new Parcelable.Creator<BundledAttendee>() {

        @Override
        public BundledAttendee createFromParcel(final Parcel in) {
            // Calls the private Parcel constructor.
            return new BundledAttendee(in);
        }

        @Override
        public BundledAttendee[] newArray(final int size) {
            return new BundledAttendee[size];
        }
    };
}
