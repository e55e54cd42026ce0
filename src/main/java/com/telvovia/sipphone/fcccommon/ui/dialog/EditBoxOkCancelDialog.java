/*
 * Asks the user for one line of text with an optional label above an edit box, a cancel button on
 * the left and an OK button on the right. create() stores the label, initial text, input type and
 * listener, and onCreate applies them when the content view is built. OK hides the soft keyboard,
 * dismisses, then passes the edit box text to the listener; cancel only hides the keyboard and
 * dismisses.
 */
package com.telvovia.sipphone.fcccommon.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telvovia.commonlib.utils.KeyboardUtils;
import com.telvovia.sipphone.fcccommon.R;

public class EditBoxOkCancelDialog extends AlertDialog {
    private String mMessage = null;
    private String mInitialText = null;
    /**
     * Plain text input unless create() supplies another input type.
     */
    private int mTextInputType = InputType.TYPE_CLASS_TEXT;
    private Listener mListener = null;

    public EditBoxOkCancelDialog(Context context) {
        super(context);
    }

    protected EditBoxOkCancelDialog(Context context, int theme) {
        super(context, theme);
    }

    protected EditBoxOkCancelDialog(
            Context context,
            boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {

        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fcc_dlg_edit_box);

        final TextView textLabel = (TextView) findViewById(R.id.dlg_label);
        final EditText textEditText = (EditText) findViewById(R.id.dlg_edit_text);
        final TextView btnLeft = (TextView) findViewById(R.id.btn_left);
        final TextView btnRight = (TextView) findViewById(R.id.btn_right);

        // A null or empty message hides the label entirely instead of leaving a blank line.
        if (!TextUtils.isEmpty(mMessage)) {
            textLabel.setText(mMessage);
            textLabel.setVisibility(View.VISIBLE);
        } else {
            textLabel.setVisibility(View.GONE);
        }

        textEditText.setInputType(mTextInputType);
        textEditText.setText(mInitialText);

        btnLeft.setText(getContext().getString(R.string.cancel));
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before dismissing so it does not stay on screen after the
                // dialog is gone.
                KeyboardUtils.hideSoftKeyboard(getContext());
                EditBoxOkCancelDialog.this.dismiss();
            }
        });

        btnRight.setText(getContext().getString(R.string.ok));
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideSoftKeyboard(getContext());
                // The text is read after dismiss(); the edit box still holds what was typed, and
                // empty text is passed on as is.
                EditBoxOkCancelDialog.this.dismiss();
                if (mListener != null) {
                    mListener.onEditBoxOkCancelDialogTextSet(textEditText.getText().toString());
                }
            }
        });
    }

    public static EditBoxOkCancelDialog create(
            Context context,
            String message,
            String initialText,
            int textInputType,
            Listener listener) {

        // Cancelable with no cancel listener, so backing out notifies nobody, same as the cancel
        // button.
        final EditBoxOkCancelDialog dialog = new EditBoxOkCancelDialog(context, true, null);
        dialog.mMessage = message;
        dialog.mInitialText = initialText;
        dialog.mTextInputType = textInputType;
        dialog.mListener = listener;
        return dialog;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Clear FLAG_ALT_FOCUSABLE_IM and FLAG_NOT_FOCUSABLE so the soft keyboard can be used with the edit box
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public interface Listener {
        void onEditBoxOkCancelDialogTextSet(String text);
    }
}
