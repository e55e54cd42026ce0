/*
 * Selects and orders attendee bundles for a conference participant list. Callers set a text
 * pattern, a Q&A-requests-only flag, an active-speakers-only flag and optionally a comparator,
 * then call filter. filter copies each accepted entry into an output list and sorts that list with
 * the comparator. The session id is pushed into the comparator both when the id changes and when a
 * comparator is installed, so the two setters can be called in either order. The nested
 * comparators order bundles by a pinned session, by role, by Q&A request time or by active-speaker
 * state.
 */
package com.telvovia.sipphone.fcccommon.conference;

import android.content.Context;
import android.os.SystemClock;

import com.telvovia.commonlib.utils.CommonUtils;
import com.telvovia.commonlib.utils.TextUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class BundledAttendeesFilter {

    // Data members
    private final Context mContext;
    /**
     * When null, filter returns the accepted entries in their input order without sorting.
     */
    private AbsAttendeeComparator mComparator = null;
    /**
     * Installing a comparator copies this value into it, which replaces the comparator's own -1
     * default with 0 unless setSessionId was called first.
     */
    private long mSessionId = 0;
    private String mFilterParamPattern = null;
    /**
     * The upper-cased pattern is computed once per setFilterParamPattern call rather than once per
     * attendee, and it is what isAttendeeAccepted actually tests.
     */
    private String mFilterParamPatternUpperCase = null;
    private boolean mFilterParamQaRequestsOnly = false;
    private boolean mFilterParamActiveSpeakersOnly = false;

    // Constructor
    public BundledAttendeesFilter(final Context context) {
        mContext = context.getApplicationContext();
    }

    //filter
    public List<BundledAttendee> filter(final List<BundledAttendee> bundledAttendees) {
        return filter(bundledAttendees, null);
    }
    /**
     * A non-null outBundledAttendees is cleared, filled and returned, so one list instance can be
     * reused across calls. Otherwise a new list sized to the input is made. The input list is only
     * read, and it must be non-null because it is dereferenced for its size and for the loop.
     */
    public List<BundledAttendee> filter(final List<BundledAttendee> bundledAttendees,
                                        ArrayList<BundledAttendee> outBundledAttendees) {
        if (outBundledAttendees != null) {
            outBundledAttendees.clear();
        } else {
            outBundledAttendees = new ArrayList<>(bundledAttendees.size());
        }
        {
            for (final BundledAttendee bundledAttendee : bundledAttendees) {
                if (isAttendeeAccepted(bundledAttendee)) {
                    outBundledAttendees.add(bundledAttendee);
                }
            }
        }
        if (mComparator != null) {
            // The active-speaker comparator evaluates states at mSortTime, so the time is
            // refreshed just before sorting and every comparison in one sort sees the same
            // instant.
            if (mComparator instanceof ActiveSpeakersAttendeeComparator) {
                ((ActiveSpeakersAttendeeComparator) mComparator).updateSortTime();
            }
            CommonUtils.silentSort(outBundledAttendees, mComparator);
        }
        return outBundledAttendees;
    }

    /**
     * Passing null turns sorting off. A non-null comparator receives the current session id right
     * away.
     */
    public void setComparator(final AbsAttendeeComparator comparator) {
        mComparator = comparator;
        if (mComparator != null) {
            mComparator.setSessionId(mSessionId);
        }
    }

    public AbsAttendeeComparator getComparator() {
        return mComparator;
    }

    //session id
    public void setSessionId(final long sessionId) {
        mSessionId = sessionId;
        if (mComparator != null) {
            mComparator.setSessionId(mSessionId);
        }
    }

    public long getSessionId() {
        return mSessionId;
    }

    /**
     * A null or empty pattern disables text matching. For example, "ann" is stored alongside "ANN"
     * in the default locale.
     */
    public void setFilterParamPattern(final String pattern) {
        mFilterParamPattern = pattern;
        mFilterParamPatternUpperCase = mFilterParamPattern != null ? mFilterParamPattern.toUpperCase(Locale.getDefault()) : null;
    }

    public String getFilterParamPattern() {
        return mFilterParamPattern;
    }

    public void setFilterParamQaRequestsOnly(final boolean qaRequestsOnly) {
        mFilterParamQaRequestsOnly = qaRequestsOnly;
    }

    public boolean getFilterParamQaRequestsOnly() {
        return mFilterParamQaRequestsOnly;
    }

    public void setFilterParamActiveSpeakersOnly(final boolean activeSpeakersOnly) {
        mFilterParamActiveSpeakersOnly = activeSpeakersOnly;
    }

    public boolean getFilterParamActiveSpeakersOnly() {
        return mFilterParamActiveSpeakersOnly;
    }

    //pvt
    private boolean isAttendeeAccepted(final BundledAttendee bundledAttendee) {
        // With this flag set, attendees whose active speaker state is STATE_INACTIVE are dropped.
        if (mFilterParamActiveSpeakersOnly) {
            if (bundledAttendee.peekActiveSpeakerState() == ActiveSpeakerStatusData.STATE_INACTIVE) {
                return false;
            }
        }
        // When enabled, only bundles whose isQaRequest returns true pass. This runs after the
        // active-speaker check, and every enabled check must pass.
        if (mFilterParamQaRequestsOnly) {
            if (!bundledAttendee.isQaRequest()) {
                return false;
            }
        }
        // The pattern check comes last and its result is returned directly. It accepts when either
        // upper-case identifier contains the upper-cased pattern, so pattern "ann" accepts a
        // primary identifier of "JOANNA".
        if (!TextUtils.isEmpty(mFilterParamPatternUpperCase)) {
            return TextUtils.contains(bundledAttendee.getUIPrimaryIdentifierUpperCase(mContext),
                    mFilterParamPatternUpperCase) || TextUtils.contains(bundledAttendee.getUISecondaryIdentifierUpperCase(mContext),
                    mFilterParamPatternUpperCase);

        }
        return true;
    }

    // Comparators
    public static abstract class AbsAttendeeComparator implements Comparator<BundledAttendee> {

        private final Context mContext;
        /**
         * The value -1 means no pinned session, and subclasses then skip the session check.
         */
        private long mSessionId = -1;

        //ctr
        public AbsAttendeeComparator(final Context context) {
            mContext = context.getApplicationContext();
        }

        public Context getContext() {
            return mContext;
        }

        public void setSessionId(final long sessionId) {
            mSessionId = sessionId;
        }

        public long getSessionId() {
            return mSessionId;
        }
    }

    public static class GenericAttendeeComparator extends AbsAttendeeComparator {
        public GenericAttendeeComparator(final Context context) {
            super(context);
        }

        //ovd
        @Override
        public int compare(final BundledAttendee bundledAttendee1, final BundledAttendee bundledAttendee2) {
            // A bundle containing the pinned session sorts first. attendee1 is checked before
            // attendee2. Otherwise, lower role weight wins, and equal weights fall back to the
            // primary identifier.
            int result = -1;
            final long sessionId = getSessionId();
            if (sessionId != -1) {
                if (bundledAttendee1.findAttendeeIndexBySessionId(sessionId) != -1) {
                    return result;
                } else if (bundledAttendee2.findAttendeeIndexBySessionId(sessionId) != -1) {
                    return 1;
                }
            }
            final int roleType1 = bundledAttendee1.getRoleType();
            final int roleType2 = bundledAttendee2.getRoleType();
            final int roleWeight1 = getRoleWeight(roleType1);
            final int roleWeight2 = getRoleWeight(roleType2);

            // For example, a moderator (weight 0) against a listener (weight 2) yields -1, so the
            // moderator comes first.
            if (roleWeight1 < roleWeight2) {
                result = -1;
            } else if (roleWeight1 > roleWeight2) {
                result = 1;
            } else {
                final String firstLine1 = bundledAttendee1.getUIPrimaryIdentifier(getContext());
                final String firstLine2 = bundledAttendee2.getUIPrimaryIdentifier(getContext());
                // String.compareTo is case-sensitive and compares UTF-16 code units, so "bob"
                // sorts after "Zed" because 'b' is 98 and 'Z' is 90.
                result = firstLine1.compareTo(firstLine2);
            }
            return result;
        }

        //pvt
        private int getRoleWeight(final int roleType) {
            // ROLE_TYPE_MODERATOR, ROLE_TYPE_SPEAKER and ROLE_TYPE_LISTENER map to weights 0, 1 and
            // 2. Every other role type gets 3, so those attendees sort last.
            switch (roleType) {
                case RtMessages.AbsRtMessage.ROLE_TYPE_MODERATOR: {
                    return 0;
                }
                case RtMessages.AbsRtMessage.ROLE_TYPE_SPEAKER: {
                    return 1;
                }
                case RtMessages.AbsRtMessage.ROLE_TYPE_LISTENER: {
                    return 2;
                }
                default: {
                    return 3;
                }
            }
        }
    }

    public static class QaAttendeeComparator extends AbsAttendeeComparator {
        public QaAttendeeComparator(final Context context) {
            super(context);
        }

        //ovd
        @Override
        public int compare(final BundledAttendee bundledAttendee1, final BundledAttendee bundledAttendee2) {
            // The pinned session is checked first, as in GenericAttendeeComparator. Then the
            // earlier Q&A request time sorts first.
            final long sessionId = getSessionId();
            if (sessionId != -1) {
                if (bundledAttendee1.findAttendeeIndexBySessionId(sessionId) != -1) {
                    return -1;
                } else if (bundledAttendee2.findAttendeeIndexBySessionId(sessionId) != -1) {
                    return 1;
                }
            }
            // Bundles without a request get Long.MAX_VALUE, so they follow every requester and
            // compare equal to one another. For example, times 100 and 250 give -1.
            final long requestTime1 = bundledAttendee1.isQaRequest() ? bundledAttendee1.getQaRequestTime() : Long.MAX_VALUE;
            final long requestTime2 = bundledAttendee2.isQaRequest() ? bundledAttendee2.getQaRequestTime() : Long.MAX_VALUE;
            if (requestTime1 < requestTime2) {
                return -1;
            } else if (requestTime1 > requestTime2) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    public static class ActiveSpeakersAttendeeComparator extends AbsAttendeeComparator {

        //member
        private long mSortTime = 0;

        //ctr
        public ActiveSpeakersAttendeeComparator(final Context context) {
            super(context);
        }

        /**
         * elapsedRealtime counts milliseconds since boot and does not move when the wall clock is
         * changed.
         */
        public void updateSortTime() {
            mSortTime = SystemClock.elapsedRealtime();
        }

        //ovd
        @Override
        public int compare(final BundledAttendee bundledAttendee1, final BundledAttendee bundledAttendee2) {
            // The -1 default covers the case where only the second attendee is in STATE_INACTIVE.
            int result = -1;
            // When both bundles are not inactive, the earlier first-active time sorts first. An
            // inactive bundle sorts after an active one. Two inactive bundles are ordered by
            // primary identifier with case-sensitive compareTo.
            if (bundledAttendee1.getActiveSpeakerState(mSortTime) != ActiveSpeakerStatusData.STATE_INACTIVE &&
                    bundledAttendee2.getActiveSpeakerState(mSortTime) != ActiveSpeakerStatusData.STATE_INACTIVE) {
                final long time1 = bundledAttendee1.getActiveSpeakerFirstActiveTime();
                final long time2 = bundledAttendee2.getActiveSpeakerFirstActiveTime();
                if (time1 < time2) {
                    result = -1;
                } else if (time1 > time2) {
                    result = 1;
                } else {
                    result = 0;
                }
            } else if (bundledAttendee1.getActiveSpeakerState(mSortTime) == ActiveSpeakerStatusData.STATE_INACTIVE) {
                if (bundledAttendee2.getActiveSpeakerState(mSortTime) != ActiveSpeakerStatusData.STATE_INACTIVE) {
                    result = 1;
                } else {
                    final String primaryIdentifier1 = bundledAttendee1.getUIPrimaryIdentifier(getContext());
                    final String primaryIdentifier2 = bundledAttendee2.getUIPrimaryIdentifier(getContext());
                    result = primaryIdentifier1.compareTo(primaryIdentifier2);
                }
            }
            return result;
        }
    }
}
