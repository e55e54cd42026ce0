/*
 * Backs a conference attendee list with a filtered copy of a BundledAttendees source, followed by
 * optional invite and access-contacts rows. Callers change fields on the shared Params object from
 * getParams. They then call refresh(true) to rebuild the filtered list, or refresh(false) to
 * redraw from the current one. getView inflates one of three layouts by row type and, for attendee
 * rows, tags the view with its attendee before binding photo, names, role, mute/hold, Q&A, media
 * icons and bundle marker. The static refreshDuration and refreshActiveSpeakers work only from
 * that tag, so they can update an already bound row without going through getView.
 */
package com.telvovia.sipphone.fcccommon.ui.conference.view;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvovia.commonlib.ui.views.ActiveSpeakerLevelView;
import com.telvovia.commonlib.ui.views.ContactImageView;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.DateTimeUtils;
import com.telvovia.commonlib.utils.TextUtils;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.conference.BundledAttendee;
import com.telvovia.sipphone.fcccommon.conference.BundledAttendees;
import com.telvovia.sipphone.fcccommon.conference.BundledAttendeesFilter;
import com.telvovia.sipphone.fcccommon.service.CallState;
import com.telvovia.sipphone.fcccommon.ui.conference.ConfControlCallActivity;

import java.util.ArrayList;

public class ConfBundledAttendeesListAdapter extends BaseAdapter {

    /**
     * Row type values returned by getItemViewType; they must stay within 0..getViewTypeCount()-1,
     * which is why getViewTypeCount returns 3.
     */
    public static final int ITEM_TYPE_ATTENDEE = 0;
    public static final int ITEM_TYPE_INVITATION = 1;
    public static final int ITEM_TYPE_ACCESS_CONTACTS = 2;

    /**
     * Filtered snapshot that the adapter draws from; only updateBundledAttendees rebuilds it, so a
     * new source or filter setting shows up only after refresh(true).
     */
    private final ArrayList<BundledAttendee> mBundledAttendees = new ArrayList<>();
    private final LayoutInflater mLayoutInflater;
    private final Params mParams;

    /**
     * Settings read while binding rows. mSessionId, mCallMuteState and mCallHoldState let the row
     * holding our own session show the local mute/hold state. mTimeShift is subtracted, in
     * seconds, from each duration. The two flags append the trailing rows.
     */
    public static class Params {
        public BundledAttendees mBundledAttendees = null;
        public long mSessionId = 0;
        public int mCallMuteState = 0;
        public int mCallHoldState = 0;
        public long mTimeShift = 0;
        public boolean mShowInviteItem = false;
        public boolean mShowAccessContactsItem = false;
        public final BundledAttendeesFilter mFilter;
        /**
         * The filter is created once and is final, so callers adjust it in place instead of
         * replacing it.
         */
        public Params(final Context context) {
            mFilter = new BundledAttendeesFilter(context);
        }
    }

    /**
     * mParams.mBundledAttendees is still null and both row flags are false here, so the adapter
     * starts with a count of 0.
     */
    public ConfBundledAttendeesListAdapter(final Context context) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mParams = new Params(context);
        updateBundledAttendees();
    }

    public Params getParams() {
        return mParams;
    }

    /**
     * Passing false skips the filter and only rebinds rows from the existing list, which is enough
     * when only call state, time shift or the row flags changed.
     */
    public void refresh(boolean reApplyFilter) {
        if (reApplyFilter) {
            updateBundledAttendees();
        }
        else {
            notifyDataSetChanged();
        }
    }

    /**
     * Clearing first means a null source gives an empty list rather than leaving stale rows;
     * filterBundledAttendees appends into the passed list.
     */
    private void updateBundledAttendees() {
        mBundledAttendees.clear();
        if (mParams.mBundledAttendees != null) {
            mParams.mBundledAttendees.filterBundledAttendees(mParams.mFilter, mBundledAttendees);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // For example, 3 attendees with both trailing rows shown gives 5.
        int count = mBundledAttendees.size();
        if (mParams.mShowInviteItem) {
            ++count;
        }
        if (mParams.mShowAccessContactsItem) {
            ++count;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Trailing rows and out-of-range positions get null; only attendee rows have an item.
        return (position >= 0 && position < mBundledAttendees.size()) ? mBundledAttendees.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids follow position, so the same attendee can get a different id after the filtered list
        // changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        // Trailing rows sit right after the attendees: the invite row, when shown, at index size(),
        // then the access-contacts row. With 3 attendees, positions 0-2 are attendees, 3 is invite
        // and 4 is access contacts; with the invite row hidden, 3 is access contacts.
        return (position == mBundledAttendees.size() && mParams.mShowInviteItem)
                ? ITEM_TYPE_INVITATION
                    : (position == mBundledAttendees.size() + (mParams.mShowInviteItem ? 1 : 0))
                        ? ITEM_TYPE_ACCESS_CONTACTS : ITEM_TYPE_ATTENDEE;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final int itemType = getItemViewType(position);

        // Inflate only when there is no recycled view. Because the view type is reported per
        // position, a recycled view passed in here already has the layout for this type.
        if (convertView == null) {

            switch (itemType) {
                case ITEM_TYPE_ATTENDEE:
                    convertView = mLayoutInflater.inflate(R.layout.conf_attendee_item, parent, false);
                    break;

                case ITEM_TYPE_INVITATION:
                    convertView = mLayoutInflater.inflate(R.layout.conf_attendee_item_invite, parent, false);
                    break;

                case ITEM_TYPE_ACCESS_CONTACTS:
                    convertView = mLayoutInflater.inflate(R.layout.conf_attendee_item_access_contacts, parent, false);
                    break;

                default:
                    // If reached, convertView stays null and is returned as such.
                    Assert.ASSERT();
                    break;
            }
        }

        final Context context = mLayoutInflater.getContext();

        // The invite and access-contacts rows need no binding beyond their inflated layouts.
        switch (itemType) {
            case ITEM_TYPE_ATTENDEE: {

                // Not null here, because the attendee type is only returned for positions below
                // the list size.
                final BundledAttendee attendee = (BundledAttendee) getItem(position);
                // refreshDuration and refreshActiveSpeakers read this tag. Setting it on every
                // bind keeps a recycled view pointing at its current attendee.
                convertView.setTag(attendee);

                final ContactImageView imgContactPhoto = (ContactImageView) convertView.findViewById(R.id.img_photo);
                final TextView textAttendee1 = (TextView) convertView.findViewById(R.id.text_attendee1);
                final TextView textAttendee2 = (TextView) convertView.findViewById(R.id.text_attendee2);
                final TextView textRole = (TextView) convertView.findViewById(R.id.text_role);
                final ImageView imgMuted = (ImageView) convertView.findViewById(R.id.img_muted);
                final ImageView imgOnHold = (ImageView) convertView.findViewById(R.id.img_on_hold);
                final ImageView imgQaQuestion = (ImageView) convertView.findViewById(R.id.img_qa_question);
                final ImageView imgQaTalk = (ImageView) convertView.findViewById(R.id.img_qa_talk);
                final ImageView imgRoleConsole = (ImageView) convertView.findViewById(R.id.img_role_console);
                final ImageView imgRoleVoicePstn = (ImageView) convertView.findViewById(R.id.img_role_voice_pstn);
                final ImageView imgRoleVoiceVoIP = (ImageView) convertView.findViewById(R.id.img_role_voice_voip);
                final ImageView imgRoleScreenSharing = (ImageView) convertView.findViewById(R.id.img_role_screen_sharing);
                final ImageView imgRoleVideo = (ImageView) convertView.findViewById(R.id.img_role_video);
                final ImageView imgBundle = (ImageView) convertView.findViewById(R.id.img_bundle);

                final String email = attendee.extractEmailIdentifier();
                final String phoneNumber = attendee.extractPhoneNumberIdentifier();

                imgContactPhoto.setDefaultImgResId(R.drawable.conf_attendee_item_default_pict);

                // Email takes precedence over phone number when both exist.
                if (!TextUtils.isEmpty(email)) {
                    imgContactPhoto.setContactEmail(email);
                }
                else if (!TextUtils.isEmpty(phoneNumber)) {
                    imgContactPhoto.setContactPhoneNumber(phoneNumber);
                }
                else {
                    imgContactPhoto.setContactId(0L);    // Reset
                }

                textAttendee1.setText(attendee.getUIPrimaryIdentifier(context));
                textAttendee2.setText(attendee.getUISecondaryIdentifier(context));

                // Empty text makes a line GONE rather than blank, so it takes no space in the row.
                textAttendee1.setVisibility((textAttendee1.getText().length() > 0) ? View.VISIBLE : View.GONE);
                textAttendee2.setVisibility((textAttendee2.getText().length() > 0) ? View.VISIBLE : View.GONE);

                textRole.setText(ConfControlCallActivity.getRoleString(mLayoutInflater.getContext(), attendee.getRoleType()));

                // The own attendee also reflects the local call mute/hold state
                if (attendee.findAttendeeIndexBySessionId(mParams.mSessionId) != -1) {
                    // For the attendee that holds our own session, a local call state of
                    // MUTE_STATE_MUTED or HOLD_STATE_HELD also shows the icon, even if the
                    // attendee's own flag is off.
                    imgMuted.setVisibility((attendee.isMuteActual() || (mParams.mCallMuteState == CallState.MUTE_STATE_MUTED)) ? View.VISIBLE : View.GONE);
                    imgOnHold.setVisibility((attendee.isHoldActual() || (mParams.mCallHoldState == CallState.HOLD_STATE_HELD)) ? View.VISIBLE : View.GONE);
                }
                else {
                    imgMuted.setVisibility(attendee.isMuteActual() ? View.VISIBLE : View.GONE);
                    imgOnHold.setVisibility(attendee.isHoldActual() ? View.VISIBLE : View.GONE);
                }

                // A talking attendee shows only the talk icon, so the question and talk icons are
                // never visible together.
                if (attendee.isQaTalk()) {
                    imgQaQuestion.setVisibility(View.GONE);
                    imgQaTalk.setVisibility(View.VISIBLE);
                }
                else {
                    imgQaQuestion.setVisibility(attendee.isQaRequest() ? View.VISIBLE : View.GONE);
                    imgQaTalk.setVisibility(View.GONE);
                }

                final int mediaType = attendee.getMediaType();

                // A media type of 0 shows only the console icon; the other role icons are hidden
                // on this path.
                if (mediaType == 0) {
                    imgRoleConsole.setVisibility(View.VISIBLE);
                    imgRoleVoicePstn.setVisibility(View.GONE);
                    imgRoleVoiceVoIP.setVisibility(View.GONE);
                    imgRoleScreenSharing.setVisibility(View.GONE);
                    imgRoleVideo.setVisibility(View.GONE);
                }
                else {
                    // Console, PSTN and VoIP icons come from the attendee's own checks, not from
                    // the mediaType bits tested below.
                    imgRoleConsole.setVisibility(attendee.hasControlFacilities() ? View.VISIBLE : View.GONE);
                    imgRoleVoicePstn.setVisibility(attendee.hasPstnAudioMediaType() ? View.VISIBLE : View.GONE);
                    imgRoleVoiceVoIP.setVisibility(attendee.hasVoIPAudioMediaType() ? View.VISIBLE : View.GONE);
                    // Either bit 0x2 or 0x4 shows screen sharing, and either 0x8 or 0x10 shows
                    // video. For example, mediaType 0x0A (0x8 | 0x2) shows both icons.
                    imgRoleScreenSharing.setVisibility(
                            ((mediaType & 2) != 0) ||
                            ((mediaType & 4) != 0) ? View.VISIBLE : View.GONE);
                    imgRoleVideo.setVisibility(
                            ((mediaType & 8) != 0) ||
                            ((mediaType & 0x10) != 0) ? View.VISIBLE : View.GONE);
                }

                // The bundle icon appears only when this entry groups more than one attendee.
                imgBundle.setVisibility((attendee.getAttendeesCount() > 1) ? View.VISIBLE : View.GONE);

                // These calls use the same static refreshers that can update a tagged row later,
                // so the first draw matches those updates.
                refreshDuration(convertView, mParams.mTimeShift);
                refreshActiveSpeakers(convertView);

            }break;

            case ITEM_TYPE_INVITATION:
                break;

            case ITEM_TYPE_ACCESS_CONTACTS:
                break;

            default:
                Assert.ASSERT();
                break;
        }

        return convertView;
    }

    /**
     * Does nothing unless the view is tagged with a BundledAttendee and contains text_duration.
     * Elapsed seconds are elapsedRealtime in seconds minus the attendee's creation time minus
     * timeShift, so creation time is treated as seconds on that clock. For example, 125000 ms
     * realtime, creation 60 and shift 5 give 125 - 60 - 5 = 60 s, which is passed on as 60000 ms.
     */
    public static void refreshDuration(final View view, long timeShift) {

        if ((view != null) && (view.getTag() instanceof BundledAttendee)) {

            final BundledAttendee attendee = (BundledAttendee) view.getTag();
            final TextView textDuration = (TextView) view.findViewById(R.id.text_duration);

            if ((textDuration != null) && (attendee != null)) {

                final long elapsedRealtime = SystemClock.elapsedRealtime();
                final long creationTime = attendee.getCreationTime();
                // Integer division drops the sub-second part of the realtime before subtracting.
                final long duration = (elapsedRealtime / 1000) - creationTime - timeShift;

                // A negative result, such as a creation time ahead of the shifted clock, is
                // clamped to a duration of 0.
                textDuration.setText(DateTimeUtils.getDuration(Math.max(duration * 1000, 0), false));
            }
        }
    }

    /**
     * Like refreshDuration, this only acts on views tagged with a BundledAttendee that contain
     * img_volume, so untagged trailing rows are skipped.
     */
    public static void refreshActiveSpeakers(final View view) {

        if ((view != null) && (view.getTag() instanceof BundledAttendee)) {

            final BundledAttendee attendee = (BundledAttendee) view.getTag();
            final ActiveSpeakerLevelView activeSpeakerView = (ActiveSpeakerLevelView) view.findViewById(R.id.img_volume);

            if ((activeSpeakerView != null) && (attendee != null)) {

                int state;

                state = attendee.peekActiveSpeakerState();

                // State 0 shows the view active with the attendee's level, 1 shows it inactive but
                // keeps the level, and 2 shows it inactive with level 0. Any other value hits the
                // assert and leaves the view unchanged.
                switch (state) {
                    case 0:
                        activeSpeakerView.setActive(true);
                        activeSpeakerView.setLevel(attendee.getActiveSpeakerLevel());
                        break;

                    case 1:
                        activeSpeakerView.setActive(false);
                        activeSpeakerView.setLevel(attendee.getActiveSpeakerLevel());
                        break;

                    case 2:
                        activeSpeakerView.setActive(false);
                        activeSpeakerView.setLevel(0);
                        break;

                    default:
                        Assert.ASSERT();
                        break;
                }
            }
        }
    }
}
