/*
 * Builds the action menu for one conference attendee and shows it through the shared list dialog.
 * getActions picks the rows from the attendee's flags. When the given session belongs to this
 * attendee, it also uses that call's mute and hold state. The rows go to the inherited create
 * along with the listener, which later receives one of the ACTION_ constants. Rows come in a fixed
 * order: an optional Q&A row, mute or unmute, hold or unhold, a custom-name row for attendees not
 * tied to the session, then drop.
 */
package com.telvovia.sipphone.fcccommon.ui.conference.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.conference.BundledAttendee;
import com.telvovia.sipphone.fcccommon.service.CallState;

import java.util.ArrayList;

public class ConfAttendeesDialog extends ConfAbsListDialog {

    /**
     * Ids reported to Listener.onActionSelected; each row built in getActions carries one of them.
     */
    public static final int ACTION_ALLOW_TALK = 0;
    public static final int ACTION_DISALLOW_TALK = 1;
    public static final int ACTION_MUTE = 2;
    public static final int ACTION_UNMUTE = 3;
    public static final int ACTION_HOLD = 4;
    public static final int ACTION_UNHOLD = 5;
    public static final int ACTION_CUSTOM_NAME = 6;
    public static final int ACTION_ADD_TO_CONTACTS = 7;
    public static final int ACTION_DROP = 8;

    public ConfAttendeesDialog(Context context) {
        super(context);
    }

    protected ConfAttendeesDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ConfAttendeesDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Builds the rows for this attendee and forwards them to the inherited create. sessionId,
     * callMuteState and callHoldState change the rows only when the session belongs to this
     * attendee.
     */
    public static Dialog create(
            final Context context,
            final BundledAttendee bundledAttendee,
            final long sessionId,
            final int callMuteState,
            final int callHoldState,
            final Listener listener) {

        return create(context, getActions(context, bundledAttendee, sessionId, callMuteState, callHoldState), listener);
    }

    private static Action[] getActions(
            final Context context,
            final BundledAttendee bundledAttendee,
            final long sessionId,
            final int callMuteState,
            final int callHoldState) {

        final ArrayList<Action> actionsList = new ArrayList<>();

        // Talking takes priority over a pending request: an attendee with both flags gets only the
        // disallow row, and an attendee with neither flag gets no Q&A row.
        if (bundledAttendee.isQaTalk()) {
            actionsList.add(new Action(ACTION_DISALLOW_TALK, context.getString(R.string.conference_attendee_qa_stop_talk)));
        } else if (bundledAttendee.isQaRequest()) {
            actionsList.add(new Action(ACTION_ALLOW_TALK, context.getString(R.string.conference_attendee_qa_talk)));
        }

        // When sessionId is one of this attendee's sessions, the call's own state also counts. A
        // mute state of MUTE_STATE_MUTED or a hold state of HOLD_STATE_HELD turns the row into
        // Unmute or Unhold even if the attendee flag is off.
        if (bundledAttendee.findAttendeeIndexBySessionId(sessionId) != -1) {
            if (bundledAttendee.isMuteActual() || (callMuteState == CallState.MUTE_STATE_MUTED)) {
                actionsList.add(new Action(ACTION_UNMUTE, context.getString(R.string.conference_attendee_unmute)));
            } else {
                actionsList.add(new Action(ACTION_MUTE, context.getString(R.string.conference_attendee_mute)));
            }

            if (bundledAttendee.isHoldActual() || (callHoldState == CallState.HOLD_STATE_HELD)) {
                actionsList.add(new Action(ACTION_UNHOLD, context.getString(R.string.conference_attendee_unhold)));
            } else {
                actionsList.add(new Action(ACTION_HOLD, context.getString(R.string.conference_attendee_hold)));
            }

        } else {
            // Without a matching session, only the attendee's own flags count. For example,
            // callMuteState MUTE_STATE_MUTED with isMuteActual false still gives Mute here.
            if (bundledAttendee.isMuteActual()) {
                actionsList.add(new Action(ACTION_UNMUTE, context.getString(R.string.conference_attendee_unmute)));
            } else {
                actionsList.add(new Action(ACTION_MUTE, context.getString(R.string.conference_attendee_mute)));
            }

            if (bundledAttendee.isHoldActual()) {
                actionsList.add(new Action(ACTION_UNHOLD, context.getString(R.string.conference_attendee_unhold)));
            } else {
                actionsList.add(new Action(ACTION_HOLD, context.getString(R.string.conference_attendee_hold)));
            }
        }

        // Runs the same session lookup again, so the custom-name row appears only for attendees
        // not tied to sessionId. A tied attendee gets three or four rows, and an untied one gets
        // four or five.
        if (bundledAttendee.findAttendeeIndexBySessionId(sessionId) == -1) {
            actionsList.add(new Action(ACTION_CUSTOM_NAME, context.getString(R.string.conference_attendee_custom_name)));
        }

        // Drop is always the last row; with mute and hold it makes three rows at minimum.
        actionsList.add(new Action(ACTION_DROP, context.getString(R.string.conference_attendee_drop)));

        // Array order is the on-screen order, and ConfAbsListDialog uses each row's position to
        // look up its id.
        return actionsList.toArray(new Action[actionsList.size()]);
    }
}
