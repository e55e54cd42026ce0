/*
 * Shows a cancelable edit-box dialog, prefilled with the identifier the UI displays for an
 * attendee, and returns the edited text to a listener when OK is pressed. create stores the
 * attendee and the listener, and onCreate reads both to fill the field and wire the buttons, so
 * instances must come from create. Both buttons dismiss the dialog, but only OK calls the
 * listener.
 */
package com.telvovia.sipphone.fcccommon.ui.conference.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.conference.BundledAttendee;
import com.telvovia.sipphone.fcccommon.ui.dialog.AlertDialog;

public class ConfAttendeeCustomNameDialog extends AlertDialog {

    public interface Listener {
        void onAttendeeSetCustomName(final String customName);
    }

    /**
     * Read in onCreate, so this must be set before the dialog is shown.
     */
    private BundledAttendee mBundledAttendee = null;
    private Listener mListener = null;

    public ConfAttendeeCustomNameDialog(Context context) {
        super(context);
    }

    protected ConfAttendeeCustomNameDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ConfAttendeeCustomNameDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fcc_dlg_edit_box);

        final TextView textLabel = findViewById(R.id.dlg_label);
        final EditText textEditText = findViewById(R.id.dlg_edit_text);
        final TextView btnLeft = findViewById(R.id.btn_left);
        final TextView btnRight = findViewById(R.id.btn_right);

        // The layout's label is hidden, so only the edit box and the two buttons are visible.
        textLabel.setVisibility(View.GONE);

        // Plain text input, with the soft keyboard capitalizing the start of each sentence.
        textEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Starts from the identifier currently shown for this attendee, so pressing OK without
        // editing returns that same text.
        textEditText.setText(mBundledAttendee.getUIPrimaryIdentifier(getContext()));

        btnLeft.setText(getContext().getString(R.string.cancel));
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnRight.setText(getContext().getString(R.string.ok));
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text goes to the listener as typed, so a field the user cleared arrives as
                // an empty string.
                dismiss();
                if (mListener != null) {
                    mListener.onAttendeeSetCustomName(textEditText.getText().toString());
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Let the edit box take focus and bring up the soft keyboard
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * Cancelable with no cancel listener, so cancelling closes the dialog without notifying the
     * Listener.
     */
    public static ConfAttendeeCustomNameDialog create(Context context, BundledAttendee bundledAttendee, ConfAttendeeCustomNameDialog.Listener listener) {
        final ConfAttendeeCustomNameDialog dialog = new ConfAttendeeCustomNameDialog(context, true, null);
        dialog.mBundledAttendee = bundledAttendee;
        dialog.mListener = listener;
        return dialog;
    }
}
