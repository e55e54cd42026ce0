/*
 * Groups conference attendees into bundles that share a non-zero audio key, and keeps index tables
 * so lookups can usually skip a full scan. The key tables map an id, session id or audio key to a
 * position in the bundle list. The set tables hold the positions of moderator bundles, of bundles
 * with media-type bit 4 or 0x10 set, and of service bundles. All of these are caches that go stale
 * when a removed bundle shifts later positions down: lookups verify the cached slot and rescan,
 * set validators rebuild on any mismatch, and removals rebuild every table once one outgrows the
 * list. Adds, updates and removals finish by calling overridable notify hooks.
 */
package com.telvovia.sipphone.fcccommon.conference;

import android.util.SparseArray;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.DoubleInt;
import com.telvovia.commonlib.utils.SparseIntArrayWithLongKey;

import java.util.ArrayList;
import java.util.List;

public class BundledAttendees {
    /**
     * A location packs a bundle's list position and an attendee's position within that bundle into
     * one long via DoubleInt. The pair (-1, -1) marks "not found".
     */
    private static final long INVALID_LOCATION = DoubleInt.encode(-1, -1);
    /**
     * Bundles in insertion order. Every index table stores positions into this list, so any insert
     * or removal here can invalidate them.
     */
    private final ArrayList<BundledAttendee> mBundledAttendees = new ArrayList<BundledAttendee>();
    /**
     * Maps a bundle id to its list position. findBundledAttendeeById verifies the entry and
     * repairs it when it is stale.
     */
    private final SparseIntArrayWithLongKey mIdsIndexTable = new SparseIntArrayWithLongKey();
    /**
     * Maps an attendee session id to the position of the bundle holding that attendee. A session
     * id absent from this table is reported as not found without any scan.
     */
    private final SparseIntArrayWithLongKey mSessionIdsIndexTable = new SparseIntArrayWithLongKey();
    /**
     * Maps an audio key to the position of the bundle that already holds an attendee with that
     * key. addAttendee relies on this to join an existing bundle.
     */
    private final SparseIntArrayWithLongKey mAudioKeysIndexTable = new SparseIntArrayWithLongKey();
    /**
     * Used as an ordered set of list positions: the key is the position and the value is always
     * null. SparseArray keeps keys ascending, so keyAt(0) is the lowest position.
     */
    private final SparseArray<Void> mModeratorIdsIndexTable = new SparseArray<Void>();
    private final SparseArray<Void> mScreenSharingPresenterIdsIndexTable = new SparseArray<Void>();
    private final SparseArray<Void> mVideoPresenterIdsIndexTable = new SparseArray<Void>();
    private final SparseArray<Void> mServiceIdsIndexTable = new SparseArray<Void>();

    /**
     * Hook for subclasses. The base version only tells the bundle that its attendee set changed.
     */
    protected void notifyBundledAttendeesListOnUpdate(final BundledAttendee bundledAttendee) {
        bundledAttendee.attendeesUpdated();
    }

    protected void notifyBundledAttendeesListOnRemove(final BundledAttendee bundledAttendee) {
        bundledAttendee.attendeesUpdated();
    }

    /**
     * No-op in the base class. Subclasses can override it to react to clear().
     */
    protected void notifyBundledAttendeesListOnClear() {}

    /**
     * Returns the internal list itself, not a copy, so edits made through it bypass the
     * index-table bookkeeping done in this class.
     */
    public ArrayList<BundledAttendee> getBundledAttendees() {
        return mBundledAttendees;
    }

    /**
     * Counts bundles, not attendees. For example, 10 bundles of which 2 hold a service attendee
     * give 10 when service attendees are included and 8 when they are not.
     */
    public int getCount(final boolean includeServiceAttendees) {
        return includeServiceAttendees ? mBundledAttendees.size()  : (mBundledAttendees.size() - getServiceAttendeesCount());
    }

    /**
     * Checks every stored position. If any position is out of range or no longer points at a
     * moderator bundle, the whole set is rebuilt by a full scan. A valid set is left as is, even
     * if it misses some moderators.
     */
    private void validateModeratorIdsIndexTable() {
        boolean indexTableValid = true;
        for (int i = 0; i < mModeratorIdsIndexTable.size(); i++) {
            final int index = mModeratorIdsIndexTable.keyAt(i);
            if ((index < 0) || (index >= mBundledAttendees.size())) {
                indexTableValid = false;
                break;
            }
            final BundledAttendee bundledAttendee = mBundledAttendees.get(index);
            // ROLE_TYPE_MODERATOR is what this class counts as a moderator.
            if (bundledAttendee.getRoleType() != RtMessages.AbsRtMessage.ROLE_TYPE_MODERATOR) {
                indexTableValid = false;
                break;
            }
        }
        if (!indexTableValid) {
            mModeratorIdsIndexTable.clear();
            for (int i = 0; i < mBundledAttendees.size(); i++) {
                final BundledAttendee bundledAttendee = mBundledAttendees.get(i);
                if (bundledAttendee.getRoleType() == RtMessages.AbsRtMessage.ROLE_TYPE_MODERATOR)
                    mModeratorIdsIndexTable.put(i, null);
            }
        }
    }

    /**
     * Validation must run first because this method indexes mBundledAttendees directly with the
     * stored positions.
     */
    public int getModeratorsCount(final boolean includeServiceAttendees) {
        int count = 0;
        validateModeratorIdsIndexTable();
        for (int i = 0; i < mModeratorIdsIndexTable.size(); i++) {
            final BundledAttendee bundledAttendee = mBundledAttendees.get(mModeratorIdsIndexTable.keyAt(i));
            if (includeServiceAttendees || !bundledAttendee.hasServiceAttendee())
                count++;
        }
        return count;
    }

    private void validateScreenSharingPresenterIdsIndexTable() {
        boolean indexTableValid = true;
        for (int i = 0; i < mScreenSharingPresenterIdsIndexTable.size(); i++) {
            final int index = mScreenSharingPresenterIdsIndexTable.keyAt(i);
            if ((index < 0) || (index >= mBundledAttendees.size())) {
                indexTableValid = false;
                break;
            }
            final BundledAttendee bundledAttendee = mBundledAttendees.get(index);
            // An entry is kept only while the bundle's media type still has bit 4 set.
            if ((bundledAttendee.getMediaType() & 4) == 0) {
                indexTableValid = false;
                break;
            }
        }
        if (!indexTableValid) {
            mScreenSharingPresenterIdsIndexTable.clear();
            for (int i = 0; i < mBundledAttendees.size(); i++) {
                final BundledAttendee bundledAttendee = mBundledAttendees.get(i);
                if ((bundledAttendee.getMediaType() & 4) != 0)
                    mScreenSharingPresenterIdsIndexTable.put(i, null);
            }
        }
    }

    public int getScreenSharingPresentersCount(final boolean includeServiceAttendees) {
        int count = 0;
        validateScreenSharingPresenterIdsIndexTable();
        for (int i = 0; i < mScreenSharingPresenterIdsIndexTable.size(); i++) {
            final BundledAttendee bundledAttendee = mBundledAttendees.get(mScreenSharingPresenterIdsIndexTable.keyAt(i));
            if (includeServiceAttendees || !bundledAttendee.hasServiceAttendee())
                count++;
        }
        return count;
    }

    /**
     * After validation the set is expected to hold at most one position, which the assert checks.
     * The method returns that bundle, or null when the set is empty.
     */
    public BundledAttendee getScreenSharingActivePresenter() {
        validateScreenSharingPresenterIdsIndexTable();
        Assert.ASSERT(mScreenSharingPresenterIdsIndexTable.size() <= 1);
        return (mScreenSharingPresenterIdsIndexTable.size() > 0) ? mBundledAttendees.get(mScreenSharingPresenterIdsIndexTable.keyAt(0)) : null;
    }

    /**
     * Same validate-or-rebuild scheme as the other set tables, keyed on media-type bit 0x10.
     */
    private void validateVideoPresenterIdsIndexTable() {
        boolean indexTableValid = true;
        for (int i = 0; i < mVideoPresenterIdsIndexTable.size(); i++) {
            final int index = mVideoPresenterIdsIndexTable.keyAt(i);
            if ((index < 0) || (index >= mBundledAttendees.size())) {
                indexTableValid = false;
                break;
            }
            final BundledAttendee bundledAttendee = mBundledAttendees.get(index);
            if ((bundledAttendee.getMediaType() & 0x10) == 0) {
                indexTableValid = false;
                break;
            }
        }
        if (!indexTableValid) {
            mVideoPresenterIdsIndexTable.clear();
            for (int i = 0; i < mBundledAttendees.size(); i++) {
                final BundledAttendee bundledAttendee = mBundledAttendees.get(i);
                if ((bundledAttendee.getMediaType() & 0x10) != 0)
                    mVideoPresenterIdsIndexTable.put(i, null);
            }
        }
    }

    public int getVideoPresentersCount(final boolean includeServiceAttendees) {
        int count = 0;
        validateVideoPresenterIdsIndexTable();
        for (int i = 0; i < mVideoPresenterIdsIndexTable.size(); i++) {
            final BundledAttendee bundledAttendee = mBundledAttendees.get(mVideoPresenterIdsIndexTable.keyAt(i));
            if (includeServiceAttendees || !bundledAttendee.hasServiceAttendee())
                count++;
        }
        return count;
    }

    /**
     * Same scheme, with hasServiceAttendee() as the membership test. getCount(false) depends on
     * this table through getServiceAttendeesCount.
     */
    private void validateServiceAttendeeIdsIndexTable() {
        boolean indexTableValid = true;
        for (int i = 0; i < mServiceIdsIndexTable.size(); i++) {
            final int index = mServiceIdsIndexTable.keyAt(i);
            if ((index < 0) || (index >= mBundledAttendees.size())) {
                indexTableValid = false;
                break;
            }
            final BundledAttendee bundledAttendee = mBundledAttendees.get(index);
            if (!bundledAttendee.hasServiceAttendee()) {
                indexTableValid = false;
                break;
            }
        }
        if (!indexTableValid) {
            mServiceIdsIndexTable.clear();
            for (int i = 0; i < mBundledAttendees.size(); i++) {
                final BundledAttendee bundledAttendee = mBundledAttendees.get(i);
                if (bundledAttendee.hasServiceAttendee())
                    mServiceIdsIndexTable.put(i, null);
            }
        }
    }

    public int getServiceAttendeesCount() {
        int count = 0;
        validateServiceAttendeeIdsIndexTable();
        for (int i = 0; i < mServiceIdsIndexTable.size(); i++) {
            final BundledAttendee bundledAttendee = mBundledAttendees.get(mServiceIdsIndexTable.keyAt(i));
            if (bundledAttendee.hasServiceAttendee())
                count++;
        }
        return count;
    }

    /**
     * Scans every bundle without using any index. With exceptQaTalk true, a bundle with
     * request=true and talk=true is not counted; with exceptQaTalk false it is, and so is a
     * talking bundle with no request.
     */
    public int getAttendeesWithQARequestCount(final boolean exceptQaTalk) {
        int count = 0;
        for (int i = 0; i < mBundledAttendees.size(); i++) {
            if(exceptQaTalk) {
                if(mBundledAttendees.get(i).isQaRequest() && !mBundledAttendees.get(i).isQaTalk()) {
                    count++;
                }
            } else {
                if(mBundledAttendees.get(i).isQaRequest()|| mBundledAttendees.get(i).isQaTalk()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns the first bundle in list order whose isQaTalk() is true. The variable is reset on
     * each miss, so the result is null when no bundle matches.
     */
    public BundledAttendee getActiveQATalkAttendee() {
        BundledAttendee bundledAttendee = null;
        for(int i = 0; i < mBundledAttendees.size(); i++){
            bundledAttendee = mBundledAttendees.get(i);
            if(bundledAttendee.isQaTalk()){
                break;
            } else {
                bundledAttendee = null;
            }
        }
        return bundledAttendee;
    }

    /**
     * Trusts the cached position only if the bundle there still has this id. For example, a bundle
     * cached at 5 moves to 4 after the bundle at 2 is removed; slot 5 fails the check, the scan
     * finds it at 4, and the cache is updated.
     */
    public BundledAttendee findBundledAttendeeById(final long id) {
        final int index = mIdsIndexTable.get(id, -1);
        // An id missing from the table returns null straight away. Only ids already recorded by
        // addAttendee or a rebuild can be found.
        if (index != -1) {
            if ((index >= 0) && (index < mBundledAttendees.size())) {
                final BundledAttendee bundledAttendee = mBundledAttendees.get(index);
                if (bundledAttendee.getId() == id)
                    return bundledAttendee;
            }
            for (int i = 0; i < mBundledAttendees.size(); i++) {
                final BundledAttendee bundledAttendee = mBundledAttendees.get(i);
                if (bundledAttendee.getId() == id) {
                    mIdsIndexTable.put(id, i);
                    return bundledAttendee;
                }
            }
        }
        return null;
    }

    public BundledAttendee findBundledAttendeeBySessionId(final long sessionId) {
        final long location = findBundledAttendeeLocationBySessionId(sessionId);
        // Only the bundle half of the packed location is used here.
        return (location != INVALID_LOCATION) ? mBundledAttendees.get(DoubleInt.decodeFirstInt(location)) : null;
    }

    public Attendee findAttendeeBySessionId(final long sessionId) {
        final long location = findBundledAttendeeLocationBySessionId(sessionId);
        // Uses both halves of the location: the bundle position, then the attendee position within
        // that bundle.
        return (location != INVALID_LOCATION) ? mBundledAttendees.get(DoubleInt.decodeFirstInt(location)).getAttendeeAt(DoubleInt.decodeSecondInt(location)) : null;
    }

    /**
     * Checks the cached bundle's attendees first. If the cached slot is stale, it scans all
     * bundles and their attendees and re-caches the bundle position for the first match.
     */
    private long findBundledAttendeeLocationBySessionId(final long sessionId) {
        final int index = mSessionIdsIndexTable.get(sessionId, -1);
        if (index != -1) {
            if ((index >= 0) && (index < mBundledAttendees.size())) {
                final BundledAttendee bundledAttendee = mBundledAttendees.get(index);
                for (int j = 0; j < bundledAttendee.getAttendeesCount(); j++) {
                    if (bundledAttendee.getAttendeeAt(j).getAttendeeData().mSessionId == sessionId)
                        return DoubleInt.encode(index, j);
                }
            }
            for (int i = 0; i < mBundledAttendees.size(); i++) {
                final BundledAttendee bundledAttendee = mBundledAttendees.get(i);
                for (int j = 0; j < bundledAttendee.getAttendeesCount(); j++) {
                    if (bundledAttendee.getAttendeeAt(j).getAttendeeData().mSessionId == sessionId) {
                        mSessionIdsIndexTable.put(sessionId, i);
                        return DoubleInt.encode(i, j);
                    }
                }
            }
        }
        return INVALID_LOCATION;
    }

    private long findBundledAttendeeLocationByAudioKey(final long audioKey) {
        final int index = mAudioKeysIndexTable.get(audioKey, -1);
        // As with session ids, an audio key absent from the table returns INVALID_LOCATION without
        // a scan.
        if (index != -1) {
            if ((index >= 0) && (index < mBundledAttendees.size())) {
                final BundledAttendee bundledAttendee = mBundledAttendees.get(index);
                for (int j = 0; j < bundledAttendee.getAttendeesCount(); j++) {
                    if (bundledAttendee.getAttendeeAt(j).getAttendeeData().mAudioKey == audioKey)
                        return DoubleInt.encode(index, j);
                }
            }
            for (int i = 0; i < mBundledAttendees.size(); i++) {
                final BundledAttendee bundledAttendee = mBundledAttendees.get(i);
                for (int j = 0; j < bundledAttendee.getAttendeesCount(); j++) {
                    if (bundledAttendee.getAttendeeAt(j).getAttendeeData().mAudioKey == audioKey) {
                        // A zero audio key is never re-cached by this scan.
                        if (audioKey != 0)
                            mAudioKeysIndexTable.put(audioKey, i);
                        return DoubleInt.encode(i, j);
                    }
                }
            }
        }
        return INVALID_LOCATION;
    }

    /**
     * An attendee with a non-zero audio key joins the bundle already holding that key, or else
     * starts a new bundle at the end of the list. A zero audio key always starts a new bundle of
     * its own.
     */
    private void addAttendee(final Attendee attendee) {
        final long sessionId = attendee.getAttendeeData().mSessionId;
        final long audioKey = attendee.getAttendeeData().mAudioKey;
        BundledAttendee bundledAttendee = null;
        int index = -1;
        if (audioKey != 0) {
            final long location = findBundledAttendeeLocationByAudioKey(audioKey);
            if (location != INVALID_LOCATION) {
                index = DoubleInt.decodeFirstInt(location);
                bundledAttendee = mBundledAttendees.get(index);
            } else {
                bundledAttendee = new BundledAttendee();
                mBundledAttendees.add(bundledAttendee);
                index = mBundledAttendees.size() - 1;
            }
        } else {
            bundledAttendee = new BundledAttendee();
            mBundledAttendees.add(bundledAttendee);
            index = mBundledAttendees.size() - 1;
        }
        // The bundle's id, role and media type can change once the attendee is added, so all table
        // updates below come after this call.
        bundledAttendee.addAttendee(attendee);
        mIdsIndexTable.put(bundledAttendee.getId(), index);
        mSessionIdsIndexTable.put(sessionId, index);
        mAudioKeysIndexTable.put(audioKey, index);
        // Refreshes the set tables with the bundle's role and media type as they are after the
        // add.
        updateIndexes(bundledAttendee, index);
        notifyBundledAttendeesListOnUpdate(bundledAttendee);
    }

    public void updateAttendee(final Attendee attendee) {
        // Finds the stored attendee by session id; the incoming object is never stored directly.
        final long location = findBundledAttendeeLocationBySessionId(attendee.getAttendeeData().mSessionId);
        if (location != INVALID_LOCATION) {
            final int index1 = DoubleInt.decodeFirstInt(location);
            final int index2 = DoubleInt.decodeSecondInt(location);
            final BundledAttendee bundledAttendee = mBundledAttendees.get(index1);
            final Attendee foundAttendee = bundledAttendee.getAttendeeAt(index2);
            // Must be compared before assign(), which overwrites the stored attendee's fields,
            // including its audio key.
            final boolean audioKeyChanged = (attendee.getAttendeeData().mAudioKey != foundAttendee.getAttendeeData().mAudioKey);
            foundAttendee.assign(attendee);
            if (audioKeyChanged) {
                // A changed audio key means the attendee may belong to a different bundle. It is
                // removed and re-added by key, and the same stored object is kept.
                doRemoveAttendee(location);
                addAttendee(foundAttendee);
            } else {
                updateIndexes(bundledAttendee, index1);
                notifyBundledAttendeesListOnUpdate(bundledAttendee);
            }
        } else {
            // An unknown session id is stored as a copy made with the Attendee constructor, so
            // later edits to the caller's object do not reach the list.
            addAttendee(new Attendee(attendee));
        }
    }

    /**
     * Syncs the set tables for one position. For the screen-sharing table, a bundle with bit 4
     * clears every other position and keeps only this one; a bundle without bit 4 is put and then
     * removed, so it ends up absent.
     */
    private void updateIndexes(final BundledAttendee bundledAttendee, final int index) {
        if (bundledAttendee.getRoleType() == RtMessages.AbsRtMessage.ROLE_TYPE_MODERATOR)
            mModeratorIdsIndexTable.put(index, null);
        else
            mModeratorIdsIndexTable.remove(index);
        if ((bundledAttendee.getMediaType() & 4) != 0)
            mScreenSharingPresenterIdsIndexTable.clear();
        mScreenSharingPresenterIdsIndexTable.put(index, null);
        if ((bundledAttendee.getMediaType() & 4) == 0)
            mScreenSharingPresenterIdsIndexTable.remove(index);
        if ((bundledAttendee.getMediaType() & 0x10) != 0)
            mVideoPresenterIdsIndexTable.put(index, null);
        else
            mVideoPresenterIdsIndexTable.remove(index);
        if (bundledAttendee.hasServiceAttendee())
            mServiceIdsIndexTable.put(index, null);
        else
            mServiceIdsIndexTable.remove(index);
    }

    /**
     * Updates positions startIndex up to startIndex + count, exclusive. For example, start 2 and
     * count 3 touch positions 2, 3 and 4.
     */
    public void updateAttendees(final Attendees attendees, final int startIndex, final int count) {
        for (int i = startIndex; i < (startIndex + count); i += 1)
            updateAttendee(attendees.getAttendeeAt(i));
    }

    public void updateAttendees(final Attendees attendees) {
        updateAttendees(attendees, 0, attendees.getAttendeesCount());
    }

    public Attendee removeAttendee(final long sessionId) {
        final long location = findBundledAttendeeLocationBySessionId(sessionId);
        return (location != INVALID_LOCATION) ? doRemoveAttendee(location) : null;
    }

    /**
     * Takes a packed location, as produced by the session-id lookup. INVALID_LOCATION returns null
     * and changes nothing. The removed attendee is returned.
     */
    public Attendee doRemoveAttendee(final long location) {
        Attendee result = null;
        if (location != INVALID_LOCATION) {
            final int index1 = DoubleInt.decodeFirstInt(location);
            final int index2 = DoubleInt.decodeSecondInt(location);
            final BundledAttendee bundledAttendee = mBundledAttendees.get(index1);
            result = bundledAttendee.getAttendeeAt(index2);
            bundledAttendee.removeAttendeeAt(index2);
            if (bundledAttendee.getAttendeesCount() > 0) {
                notifyBundledAttendeesListOnUpdate(bundledAttendee);
            } else {
                // Removing an emptied bundle shifts every later bundle down one position. Table
                // entries pointing past this position become stale until a lookup repairs them or
                // a trim rebuilds them.
                mBundledAttendees.remove(index1);
                notifyBundledAttendeesListOnRemove(bundledAttendee);
            }
            // Entries are not deleted one by one on removal; the tables are only pruned through
            // this size check.
            trimIndexTables();
        }
        return result;
    }

    private void trimIndexTables() {
        // The limit is the bundle count plus a quarter of it, using integer division. For example,
        // 8 bundles give a limit of 10, so any table with 11 or more entries triggers a full
        // rebuild.
        final int maxSize = mBundledAttendees.size() + (mBundledAttendees.size() / 4);
        if ((mIdsIndexTable.size() > maxSize)
            || (mSessionIdsIndexTable.size() > maxSize)
            || (mAudioKeysIndexTable.size() > maxSize)
            || (mModeratorIdsIndexTable.size() > maxSize)
            || (mScreenSharingPresenterIdsIndexTable.size() > maxSize)
            || (mVideoPresenterIdsIndexTable.size() > maxSize)
            || (mServiceIdsIndexTable.size() > maxSize)
            ) {
            doTrimIndexTables();
        }
    }

    /**
     * Rebuilds every table from the list in one pass. Afterwards each id and session id, and each
     * non-zero audio key, maps to its current bundle position.
     */
    private void doTrimIndexTables() {
        mIdsIndexTable.clear();
        mSessionIdsIndexTable.clear();
        mAudioKeysIndexTable.clear();
        mModeratorIdsIndexTable.clear();
        mScreenSharingPresenterIdsIndexTable.clear();
        mVideoPresenterIdsIndexTable.clear();
        mServiceIdsIndexTable.clear();
        for (int i = 0; i < mBundledAttendees.size(); i++) {
            final BundledAttendee bundledAttendee = mBundledAttendees.get(i);
            mIdsIndexTable.put(bundledAttendee.getId(), i);
            for (int j = 0; j < bundledAttendee.getAttendeesCount(); j++) {
                final AttendeeData attendeeData = bundledAttendee.getAttendeeAt(j).getAttendeeData();
                mSessionIdsIndexTable.put(attendeeData.mSessionId, i);
                if (attendeeData.mAudioKey != 0)
                    mAudioKeysIndexTable.put(attendeeData.mAudioKey, i);
            }
            if (bundledAttendee.getRoleType() == RtMessages.AbsRtMessage.ROLE_TYPE_MODERATOR)
                mModeratorIdsIndexTable.put(i, null);
            if ((bundledAttendee.getMediaType() & 4) != 0)
                mScreenSharingPresenterIdsIndexTable.put(i, null);
            if ((bundledAttendee.getMediaType() & 0x10) != 0)
                mVideoPresenterIdsIndexTable.put(i, null);
            if (bundledAttendee.hasServiceAttendee())
                mServiceIdsIndexTable.put(i, null);
        }
    }

    public Attendee removeAttendee(final Attendee attendee) {
        return removeAttendee(attendee.getAttendeeData().mSessionId);
    }

    /**
     * Empties the list and every table together, so no stale position survives. Then it fires the
     * clear hook.
     */
    public void clear() {
        mBundledAttendees.clear();
        mIdsIndexTable.clear();
        mSessionIdsIndexTable.clear();
        mAudioKeysIndexTable.clear();
        mModeratorIdsIndexTable.clear();
        mScreenSharingPresenterIdsIndexTable.clear();
        mVideoPresenterIdsIndexTable.clear();
        mServiceIdsIndexTable.clear();
        notifyBundledAttendeesListOnClear();
    }

    /**
     * Returns true only when the session's attendee shares its bundle with at least one other
     * attendee. A bundle holding that attendee alone gives false.
     */
    public boolean isBundledAttendeeExists(final long sessionId) {
        final long location = findBundledAttendeeLocationBySessionId(sessionId);
        return (location != INVALID_LOCATION) && (mBundledAttendees.get(DoubleInt.decodeFirstInt(location)).getAttendeesCount() > 1);
    }

    public void resetQaMode(){
        for(int i = 0; i < mBundledAttendees.size(); i++) {
            final BundledAttendee bundledAttendee = mBundledAttendees.get(i);
            for(int j = 0; j < bundledAttendee.getAttendeesCount(); j++){
                final Attendee attendee = bundledAttendee.getAttendeeAt(j);
                // After the flags are cleared, updateAttendee finds this attendee again by session
                // id. Its audio key is unchanged, so the bundle is refreshed in place and the
                // update hook runs.
                if(attendee.getQaStatusData().mIsQaRequest || attendee.getQaStatusData().mIsQaTalk){
                    //Unset attendee QA Status;
                    attendee.getQaStatusData().mIsQaRequest = false;
                    attendee.getQaStatusData().mIsQaTalk = false;
                    //notify listener about attendee update
                    updateAttendee(attendee);
                }
            }
        }
    }

    public List<BundledAttendee> filterBundledAttendees(final BundledAttendeesFilter filter) {
        return filterBundledAttendees(filter, new ArrayList<BundledAttendee>());
    }

    /**
     * Hands the filter the internal list and the output list, and returns whatever the filter
     * returns.
     */
    public List<BundledAttendee> filterBundledAttendees(final BundledAttendeesFilter filter, final ArrayList<BundledAttendee> outBundledAttendees) {
        return filter.filter(mBundledAttendees, outBundledAttendees);
    }
}
