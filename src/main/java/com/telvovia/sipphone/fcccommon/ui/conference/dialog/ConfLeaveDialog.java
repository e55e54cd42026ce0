/*
 * Shows the menu for leaving a conference, where every row has a description: drop the conference,
 * drop the call and, during a voice call, switch to voice. The chosen ACTION_ constant goes to the
 * listener.
 */
package com.telvovia.sipphone.fcccommon.ui.conference.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.telvovia.sipphone.fcccommon.R;

import java.util.ArrayList;

public class ConfLeaveDialog extends ConfAbsListDialog {

    /**
     * These ids are not row positions, because ACTION_SWITCH takes position 0 when it is present.
     */
    public static final int ACTION_DROP_CONFERENCE = 0;
    public static final int ACTION_DROP_CALL = 1;
    public static final int ACTION_SWITCH = 2;

    public ConfLeaveDialog(Context context) {
        super(context);
    }

    protected ConfLeaveDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ConfLeaveDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public static Dialog create(
            final Context context,
            final ConfAbsListDialog.Listener listener,
            final boolean isInVoiceCall) {

        // Uses the inherited cancelable create, so cancelling the dialog selects no action.
        return create(context, getActions(context, isInVoiceCall), listener);
    }

    private static Action[] getActions(final Context context, final boolean isInVoiceCall) {

        final ArrayList<Action> actionsList = new ArrayList<>();

        // The switch row appears only when isInVoiceCall is true, and it then comes first. For
        // example, false gives two rows and true gives three.
        if (isInVoiceCall) {
            actionsList.add(new Action(ACTION_SWITCH, context.getString(R.string.conference_action_switch_to_voice),
                    context.getString(R.string.conference_action_switch_to_voice_description)));
        }

        actionsList.add(new Action(ACTION_DROP_CONFERENCE, context.getString(R.string.conference_action_drop_conference),
                context.getString(R.string.conference_action_drop_conference_description)));

        actionsList.add(new Action(ACTION_DROP_CALL, context.getString(R.string.conference_action_drop_call),
                context.getString(R.string.conference_action_drop_call_description)));

        return actionsList.toArray(new Action[actionsList.size()]);
    }
}
