/*
 * Base Android layout for a conference tab that lists attendees, lets the user act on a selected
 * group of them through dialogs, and turns the chosen actions into real-time messages sent through
 * the tab host. A subclass supplies the ListView and the abstract refresh(). The public
 * refresh(...) stores the session, mute, hold and attendee state, and refreshAttendeeList copies
 * that state into the list adapter's params. Dialogs are built on demand by a factory keyed by
 * integer ids. The session ids of the attendees a dialog was opened for are tracked, so the dialog
 * is hidden once any of them leaves the list, and dialog state is carried across view recreation
 * through SavedState.
 */
package com.telvovia.sipphone.fcccommon.ui.conference.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.telvovia.commonlib.ui.dialogs.DialogsController;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Uuid;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.conference.Attendee;
import com.telvovia.sipphone.fcccommon.conference.BundledAttendee;
import com.telvovia.sipphone.fcccommon.conference.Conference;
import com.telvovia.sipphone.fcccommon.conference.RtMessages;
import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.sipphone.fcccommon.ui.conference.AttendeesController;
import com.telvovia.sipphone.fcccommon.ui.conference.dialog.ConfAbsListDialog;
import com.telvovia.sipphone.fcccommon.ui.conference.dialog.ConfAttendeeCustomNameDialog;
import com.telvovia.sipphone.fcccommon.ui.conference.dialog.ConfAttendeesDialog;
import com.telvovia.sipphone.fcccommon.ui.dialog.InviteDialog;
import com.telvovia.sipphone.fcccommon.ui.dialog.OneButtonDialog;

import java.util.ArrayList;

public abstract class ConfTabAbsAttendeesView extends RelativeLayout implements ConfTabAttendeesViewInterface  {

    //
    // Constants
    //

    protected static final int DLG_ATTENDEES_ACTIONS = Uuid.genAbsIntUuid();
    /**
     * Dialog ids are compared with == in createDialog, so each constant must differ from the
     * others for the right dialog to be built.
     */
    protected static final int DLG_ATTENDEE_CUSTOM_NAME = Uuid.genAbsIntUuid();
    protected static final int DLG_MESSAGE = Uuid.genAbsIntUuid();
    protected static final int DLG_INVITE_ATTENDEE = Uuid.genAbsIntUuid();

    /**
     * Bundle keys shared by the code that shows a dialog and by createDialog, which reads them
     * back: a parcelable bundled attendee, a message string and a serializable call profile.
     */
    protected static final String DLG_BUNDLE_KEY_ATTENDEE_REF = "ATTENDEE_REF";
    protected static final String DLG_BUNDLE_KEY_MESSAGE = "MESSAGE";
    protected static final String DLG_BUNDLE_CALL_PROFILE = "CALL_PROFILE";

    //
    // Vars <private>
    //

    private final ArrayList<Long> mCurrentDlgSessionIds = new ArrayList<Long>();

    //
    // Vars <protected>
    //

    protected AttendeesController mAttendeesController = null;
    /**
     * Receives outgoing RT messages and local unmute and unhold requests; while it is null, those
     * are dropped without error.
     */
    protected ConfTabHostInterface mTabHost = null;
    /**
     * Session id of the local call; it marks the user's own entry in a bundle for unmute and
     * unhold, and is handed to the adapter filter.
     */
    protected long mSessionId = 0;
    /**
     * Final, so refresh(...) assigns into this instance instead of replacing it.
     */
    protected final Conference mConference = new Conference();
    /**
     * Mute and hold states are copied into the adapter params on each list refresh and into the
     * actions dialog when it is built.
     */
    protected int mCallMuteState = 0;
    protected int mCallHoldState = 0;
    /**
     * Server time shift last passed to refreshDuration, reapplied whenever refreshAttendeeList
     * rebuilds the adapter params.
     */
    protected long mServerTimeShift = 0;
    /**
     * Must be set by the subclass before any list method runs, since those methods use it without
     * a null check.
     */
    protected ListView mListView = null;
    protected DialogsController mDialogsController = null;

    //
    // Construction
    //

    public ConfTabAbsAttendeesView(
            final Context context) {
        // Every constructor ends in init(), so the dialogs controller exists whichever way the
        // view is created or inflated.
        super(context);
        init();
    }

    public ConfTabAbsAttendeesView(
            final Context context,
            final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConfTabAbsAttendeesView(
            final Context context,
            final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Field initializers run before constructor bodies, so mDialogsControllerFactory is
        // already assigned when this line executes.
        mDialogsController = new DialogsController(mDialogsControllerFactory);
    }

    //
    // DialogsController
    //

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Closes any dialogs still showing so none outlive the detached view.
        mDialogsController.hideDialogs();
    }

    /**
     * Builds the dialog for an id and its Bundle; an id not handled below yields null.
     */
    private final DialogsController.Factory mDialogsControllerFactory = new DialogsController.Factory() {
        @Override
        public Dialog createDialog(final int id, final Bundle params) {
            // Extract parameters
            BundledAttendee bundledAttendee = null;
            // Only the actions and custom-name requests put an attendee under this key; message
            // and invite requests carry none.
            if (params != null && params.containsKey(DLG_BUNDLE_KEY_ATTENDEE_REF)) {
                bundledAttendee = params.getParcelable(DLG_BUNDLE_KEY_ATTENDEE_REF);
            }

            // Store attendees
            if (bundledAttendee != null) {
                // The tracked ids are replaced only when the request carries an attendee, so a
                // message or invite dialog leaves the ids of the earlier attendee dialog in place.
                // Example: a bundle of two attendees with sessions 11 and 12 leaves the list as
                // [11, 12], which checkAttendeePresence later checks.
                mCurrentDlgSessionIds.clear();
                for (int i = 0; i < bundledAttendee.getAttendeesCount(); ++i) {
                    final Attendee attendee = bundledAttendee.getAttendeeAt(i);
                    final long sessionId = attendee.getAttendeeData().mSessionId;
                    mCurrentDlgSessionIds.add(sessionId);
                }
            }

            Dialog dialog = null;
            if (id == DLG_ATTENDEES_ACTIONS) {
                // Attendees menu dialog
                final BundledAttendee selectedAttendee = bundledAttendee;
                // Mute and hold are captured as they stand now; an open dialog does not see later
                // changes to these fields.
                final int mute = mCallMuteState;
                final int hold = mCallHoldState;
                // The listener routes the picked action id to handleBundledAttendeeAction together
                // with the same bundle the dialog was built for.
                dialog = ConfAttendeesDialog.create(getContext(), bundledAttendee, mSessionId, mute, hold, new ConfAbsListDialog.Listener() {
                    @Override
                    public void onActionSelected(final int actionId) {
                        handleBundledAttendeeAction(selectedAttendee, actionId);
                    }
                });
            } else if (id == DLG_ATTENDEE_CUSTOM_NAME) {
                // Custom name
                final BundledAttendee selectedAttendee = bundledAttendee;
                dialog = ConfAttendeeCustomNameDialog.create(getContext(), bundledAttendee, new ConfAttendeeCustomNameDialog.Listener() {
                    @Override
                    public void onAttendeeSetCustomName(final String value) {
                        // A non-empty name goes to every attendee of the bundle as a separate
                        // message; an empty one shows an error message dialog instead and sends
                        // nothing.
                        if (!TextUtils.isEmpty(value)) {
                            for (int i = 0; i < selectedAttendee.getAttendeesCount(); ++i) {
                                final Attendee attendee = selectedAttendee.getAttendeeAt(i);
                                final RtMessages.SetCustomNameRtMessage rtMessage = new RtMessages.SetCustomNameRtMessage(attendee.getAttendeeData().mSessionId, value);
                                sendRtMessage(rtMessage);
                            }
                        } else {
                            Bundle params = new Bundle();
                            params.putString(DLG_BUNDLE_KEY_MESSAGE, getContext().getString(R.string.conference_empty_custom_name_error));
                            mDialogsController.showDialog(DLG_MESSAGE, params);
                        }
                    }
                });
            } else if (id == DLG_MESSAGE) {
                // Simple message
                dialog = OneButtonDialog.createSimpleNotificationDialog(getContext(), params.getString(DLG_BUNDLE_KEY_MESSAGE));
            } else if (id == DLG_INVITE_ATTENDEE) {
                // Invite attendee dialog
                final CallProfile callProfile = (CallProfile) params.getSerializable(DLG_BUNDLE_CALL_PROFILE);
                // The call profile comes from the Bundle under DLG_BUNDLE_CALL_PROFILE and is cast
                // to CallProfile.
                dialog = InviteDialog.create(getContext(), callProfile);
            }
            return dialog;
        }
    };

    //
    // RT
    //

    protected void sendRtMessage(final RtMessages.AbsOutgoingRtMessage rtMessage) {
        // Without a tab host the message is dropped with no error.
        if (mTabHost != null) {
            mTabHost.sendRtMessage(rtMessage);
        }
    }

    //
    // ConfTabAttendeesViewInterface
    //

    @Override
    public void selectAttendeeBySessionId(final long sessionId) {
        // The index is a list position from the adapter, not an index inside a bundle.
        final int attendeeIndex = findBundledAttendeeIndexBySessionId(sessionId);
        if (attendeeIndex != -1) {
            final int firstVisibleItem = mListView.getFirstVisiblePosition();
            final int lastVisibleItem = mListView.getLastVisiblePosition();
            // Scrolls only when the row is off screen. Example: with positions 3 to 8 visible,
            // index 12 moves the selection to 12, while index 5 leaves the list untouched.
            if (attendeeIndex < firstVisibleItem || attendeeIndex > lastVisibleItem) {
                mListView.setSelection(attendeeIndex);
            }
        }
    }

    /**
     * Scans adapter rows in order and returns the position of the first bundled-attendee row that
     * holds the session. It returns -1 when no row matches or the adapter is not a
     * ConfBundledAttendeesListAdapter, and rows of other view types are skipped.
     */
    protected int findBundledAttendeeIndexBySessionId(final long sessionId) {
        int result = -1;
        final ListAdapter adapter = mListView.getAdapter();
        if (adapter instanceof ConfBundledAttendeesListAdapter) {
            for (int i = 0; i < adapter.getCount(); ++i) {
                final int viewType = adapter.getItemViewType(i);
                // View type 0 holds a bundled attendee
                if (viewType == 0) {
                    BundledAttendee bundledAttendee = (BundledAttendee) adapter.getItem(i);
                    int attendeeIndex = bundledAttendee.findAttendeeIndexBySessionId(sessionId);
                    if (attendeeIndex != -1) {
                        result = i;
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void setTabHost(final ConfTabHostInterface tabHost) {
        mTabHost = tabHost;
    }

    /**
     * Goes through getBundledAttendeeListAdapter, so asking for the count can install a fresh
     * adapter and then return that adapter's count.
     */
    public int getBundledAttendeeListAdapterCount() {
        int result = 0;
        final ConfBundledAttendeesListAdapter adapter = getBundledAttendeeListAdapter();
        if (adapter != null) {
            result = adapter.getCount();
        }
        return result;
    }

    /**
     * Lazily installs a ConfBundledAttendeesListAdapter, replacing any other adapter the list had,
     * so callers always get a non-null adapter.
     */
    protected ConfBundledAttendeesListAdapter getBundledAttendeeListAdapter() {
        ConfBundledAttendeesListAdapter result = null;
        final ListAdapter adapter = mListView.getAdapter();
        if (adapter instanceof ConfBundledAttendeesListAdapter) {
            result = (ConfBundledAttendeesListAdapter) adapter;
        } else {
            result = new ConfBundledAttendeesListAdapter(getContext());
            mListView.setAdapter(result);
        }
        return result;
    }

    /**
     * Copies every piece of stored state into the adapter params before the full refresh, so the
     * adapter works from one consistent set of values.
     */
    protected void refreshAttendeeList() {
        final ConfBundledAttendeesListAdapter adapter = getBundledAttendeeListAdapter();
        final ConfBundledAttendeesListAdapter.Params params = adapter.getParams();
        params.mFilter.setSessionId(mSessionId);
        // The attendees controller itself serves as the adapter's source of bundled attendees.
        params.mBundledAttendees = mAttendeesController;
        params.mSessionId = mSessionId;
        params.mCallMuteState = mCallMuteState;
        params.mCallHoldState = mCallHoldState;
        params.mTimeShift = mServerTimeShift;
        adapter.refresh(true);
        // Runs after the adapter refresh, so presence is checked against the rows as they stand
        // afterwards and a dialog for a departed attendee is closed.
        checkAttendeePresence();
    }

    @Override
    public void refresh(final String profileId, final String profileAccessToken, final long sessionId, final Conference conference, final AttendeesController attendeesController, final int callMuteState, final int callHoldState) {
        // Stores the new state first; the abstract refresh() then lets the subclass redraw from
        // these fields.
        mSessionId = sessionId;
        mAttendeesController = attendeesController;
        mCallMuteState = callMuteState;
        mCallHoldState = callHoldState;
        mConference.assign(conference);
        refresh();
    }

    @Override
    public void refreshDuration(final long timeShift) {
        // Stored so the next refreshAttendeeList keeps the same time shift.
        mServerTimeShift = timeShift;

        final ConfBundledAttendeesListAdapter adapter = getBundledAttendeeListAdapter();
        final ConfBundledAttendeesListAdapter.Params params = adapter.getParams();
        params.mTimeShift = mServerTimeShift;
        // Besides the adapter refresh, the rows already on screen are updated directly through the
        // static helper, so visible durations change right away.
        adapter.refresh(false);

        for (int i = 0; i < mListView.getChildCount(); ++i) {
            final View view = mListView.getChildAt(i);
            ConfBundledAttendeesListAdapter.refreshDuration(view, timeShift);
        }
    }

    @Override
    public void refreshActiveSpeakers() {
        // Only rows currently attached as children of the list are updated; the adapter is not
        // refreshed here.
        for (int i = 0; i < mListView.getChildCount(); ++i) {
            final View view = mListView.getChildAt(i);
            ConfBundledAttendeesListAdapter.refreshActiveSpeakers(view);
        }
    }

    /**
     * Maps an action id from the actions dialog to work on the attendees in the bundle, mostly one
     * RT message per attendee. Ids 0 to 8 are handled, and any other id hits Assert.ASSERT.
     */
    private void handleBundledAttendeeAction(final BundledAttendee bundledAttendee, final int actionId) {
        switch (actionId) {
            case 0: {
                // Allow talk
                for (int i = 0; i < bundledAttendee.getAttendeesCount(); ++i) {
                    final Attendee attendee = bundledAttendee.getAttendeeAt(i);
                    // Only attendees whose mIsQaRequest flag is set are allowed to talk; the rest
                    // of the bundle is skipped.
                    if (attendee.getQaStatusData().mIsQaRequest) {
                        final RtMessages.QaTalkRtMessage rtMessage = new RtMessages.QaTalkRtMessage(attendee.getAttendeeData().mSessionId, true);
                        sendRtMessage(rtMessage);
                    }
                }
                break;
            }
            case 1: {
                // Deny talk
                for (int i = 0; i < bundledAttendee.getAttendeesCount(); ++i) {
                    final Attendee attendee = bundledAttendee.getAttendeeAt(i);
                    // Likewise, only attendees whose mIsQaTalk flag is set are told to stop.
                    if (attendee.getQaStatusData().mIsQaTalk) {
                        final RtMessages.QaTalkRtMessage rtMessage = new RtMessages.QaTalkRtMessage(attendee.getAttendeeData().mSessionId, false);
                        sendRtMessage(rtMessage);
                    }
                }
                break;
            }
            case 2: {
                // Mute
                for (int i = 0; i < bundledAttendee.getAttendeesCount(); ++i) {
                    final Attendee attendee = bundledAttendee.getAttendeeAt(i);
                    final RtMessages.MuteRtMessage rtMessage = new RtMessages.MuteRtMessage(attendee.getAttendeeData().mSessionId, 1);
                    sendRtMessage(rtMessage);
                }
                break;
            }
            case 3: {
                // Unmute
                final int sessionIndex = bundledAttendee.findAttendeeIndexBySessionId(mSessionId);
                if (sessionIndex != -1) {
                    if (mTabHost != null) {
                        mTabHost.unMuteCall();
                    }
                }
                if (bundledAttendee.isMuteActual()) {
                    for (int i = 0; i < bundledAttendee.getAttendeesCount(); ++i) {
                        final Attendee attendee = bundledAttendee.getAttendeeAt(i);
                        final RtMessages.MuteRtMessage rtMessage = new RtMessages.MuteRtMessage(attendee.getAttendeeData().mSessionId, 3);
                        sendRtMessage(rtMessage);
                    }
                }
                break;
            }
            case 4: {
                // Hold
                for (int i = 0; i < bundledAttendee.getAttendeesCount(); ++i) {
                    final Attendee attendee = bundledAttendee.getAttendeeAt(i);
                    final RtMessages.HoldRtMessage rtMessage = new RtMessages.HoldRtMessage(attendee.getAttendeeData().mSessionId, true);
                    sendRtMessage(rtMessage);
                }
                break;
            }
            case 5: {
                // Unhold
                final int sessionIndex = bundledAttendee.findAttendeeIndexBySessionId(mSessionId);
                if (sessionIndex != -1) {
                    if (mTabHost != null) {
                        mTabHost.unHoldCall();
                    }
                }
                if (bundledAttendee.isHoldActual()) {
                    for (int i = 0; i < bundledAttendee.getAttendeesCount(); ++i) {
                        final Attendee attendee = bundledAttendee.getAttendeeAt(i);
                        final RtMessages.HoldRtMessage rtMessage = new RtMessages.HoldRtMessage(attendee.getAttendeeData().mSessionId, false);
                        sendRtMessage(rtMessage);
                    }
                }
                break;
            }
            case 6: {
                // Set custom name
                Bundle params = new Bundle();
                // Passes the same bundle to the custom-name dialog, whose creation also resets the
                // tracked session ids to this bundle.
                params.putParcelable(DLG_BUNDLE_KEY_ATTENDEE_REF, bundledAttendee);
                mDialogsController.showDialog(DLG_ATTENDEE_CUSTOM_NAME, params);
                break;
            }
            case 7: {
                // Add to contacts
                addToContacts(bundledAttendee);
                break;
            }
            case 8: {
                // Hang up
                for (int i = 0; i < bundledAttendee.getAttendeesCount(); ++i) {
                    final Attendee attendee = bundledAttendee.getAttendeeAt(i);
                    // One drop message per attendee; the list itself is not changed here.
                    sendRtMessage(new RtMessages.DropRtMessage(attendee.getAttendeeData().mSessionId));
                }
                break;
            }
            default: {
                Assert.ASSERT();
                break;
            }
        }
    }

    /**
     * Opens the system insert-contact screen prefilled with the bundle's display name and up to
     * three emails and three phones. Nothing is started when the bundle yields no addresses, and
     * exceptions are caught and end the method.
     */
    private void addToContacts(final BundledAttendee bundledAttendee) {
        try {
            // Base Intent
            final Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

            // Name
            final String name = bundledAttendee.getUIPrimaryIdentifier(getContext());
            if (!TextUtils.isEmpty(name)) {
                intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
            }

            // Emails and phones
            final String[] addresses = bundledAttendee.extractNetworkIdentifiers(false);
            if (addresses != null && addresses.length > 0) {
                // Find emails and phones into the addresses array
                int emailsCount = 0;
                int phonesCount = 0;

                for (final String address : addresses) {
                    // An address containing "@" counts as an email, anything else as a phone.
                    if (address.contains("@")) {
                        // Email address
                        if (emailsCount < 3) {
                            // Slots fill in order primary, secondary, tertiary, and addresses
                            // beyond the third of a kind are ignored. Example: for "a@x", "100",
                            // "b@x", "a@x", the result is EMAIL a@x, PHONE 100 and SECONDARY_EMAIL
                            // b@x, and the repeated a@x is rejected without using up a slot.
                            final String key;
                            if (emailsCount == 0) {
                                key = ContactsContract.Intents.Insert.EMAIL;
                            } else if (emailsCount == 1) {
                                key = ContactsContract.Intents.Insert.SECONDARY_EMAIL;
                            } else {
                                key = ContactsContract.Intents.Insert.TERTIARY_EMAIL;
                            }
                            // The counter advances only when the value was accepted, so a
                            // duplicate does not leave a gap between slots.
                            if (addContactIntentExtra(intent, key, address)) {
                                emailsCount += 1;
                            }
                        }
                    } else {
                        // Phone
                        if (phonesCount < 3) {
                            final String key;
                            if (phonesCount == 0) {
                                key = ContactsContract.Intents.Insert.PHONE;
                            } else if (phonesCount == 1) {
                                key = ContactsContract.Intents.Insert.SECONDARY_PHONE;
                            } else {
                                key = ContactsContract.Intents.Insert.TERTIARY_PHONE;
                            }
                            if (addContactIntentExtra(intent, key, address)) {
                                phonesCount += 1;
                            }
                        }
                    }
                }

                // Start the Intent
                getContext().startActivity(intent);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Puts the value under the key and returns true only if it matches none of the six email and
     * phone extras already set, so one address never appears twice across all slots.
     */
    private boolean addContactIntentExtra(final Intent intent, final String key, final String value) {
        boolean result = false;
        if (
                    !TextUtils.equals(intent.getStringExtra(ContactsContract.Intents.Insert.EMAIL), value)
                &&  !TextUtils.equals(intent.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL), value)
                &&  !TextUtils.equals(intent.getStringExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL), value)
                &&  !TextUtils.equals(intent.getStringExtra(ContactsContract.Intents.Insert.PHONE), value)
                &&  !TextUtils.equals(intent.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE), value)
                &&  !TextUtils.equals(intent.getStringExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE), value)
                ) {
            intent.putExtra(key, value);
            result = true;
        }
        return result;
    }

    /**
     * Implemented by the subclass to redraw from the stored fields; called at the end of
     * refresh(...).
     */
    protected abstract void refresh();

    /**
     * Hides both attendee dialogs and forgets the tracked ids once any tracked session no longer
     * appears in the list.
     */
    private void checkAttendeePresence() {
        // If one of attendees disappear from list then hide dialog
        for (final long sessionId : mCurrentDlgSessionIds) {
            final int index = findBundledAttendeeIndexBySessionId(sessionId);
            if (index == -1) {
                // The break is required: the list is cleared while the for-each loop iterates it,
                // and continuing would throw ConcurrentModificationException.
                mCurrentDlgSessionIds.clear();
                mDialogsController.hideDialog(DLG_ATTENDEES_ACTIONS);
                mDialogsController.hideDialog(DLG_ATTENDEE_CUSTOM_NAME);
                break;
            }
        }
    }

    //
    // Saving state
    //

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the dialogs controller state is added on top of the superclass state.
        final SavedState state = new SavedState(super.onSaveInstanceState());
        state.mDialogsControllerState = mDialogsController.saveState();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // State not made by this class is handed to the superclass unchanged.
        if (state instanceof SavedState) {
            final SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            mDialogsController.restoreState(ss.mDialogsControllerState);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Parcels the superclass state followed by the dialogs controller Bundle; the read order in
     * the private constructor must match writeToParcel.
     */
    protected static class SavedState extends BaseSavedState {

        private Bundle mDialogsControllerState = null;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in, ClassLoader classLoader) {
            super(in);
            mDialogsControllerState = in.readBundle(classLoader);
        }

        /**
         * Built with ParcelableCompat so createFromParcel receives the class loader that
         * readBundle needs.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
            public SavedState createFromParcel(final Parcel in, final ClassLoader classLoader) {
                return new SavedState(in, classLoader);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        });

        @Override
        public void writeToParcel(final Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeBundle(mDialogsControllerState);
        }
    }
}
