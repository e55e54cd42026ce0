/*
 * Shows a message with one button whose label and click callback come from create. create only
 * stores the text, label and listener in fields, and onCreate inflates fcc_dlg_one_button and
 * copies them into the views, so they must be set before the dialog is first shown. A click calls
 * the listener, if there is one, and then dismisses.
 */
package com.telvovia.sipphone.fcccommon.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvovia.sipphone.fcccommon.R;

public class OneButtonDialog extends AlertDialog { 
	
	private String mText;
	private String mBtnText;
	/**
	 * May be null; the click handler checks for that before calling it.
	 */
	private Listener mListener;
	
	
//=========================================================================
// Interface
//=========================================================================

	public interface Listener {
		public void onBtnClick();
	}


//=========================================================================
// Constructors
//=========================================================================

    public OneButtonDialog(Context context) {
		super(context);
	}

	protected OneButtonDialog(Context context, int theme) {
		super(context, theme);
	}
	
	protected OneButtonDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	

//=========================================================================
// Base class overrides
//=========================================================================
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fcc_dlg_one_button);

		final TextView txtMessage = (TextView)findViewById(R.id.text_message);
		final TextView btn = (TextView)findViewById(R.id.btn);

		txtMessage.setText(mText);
		btn.setText(mBtnText);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onBtnClick();
				}
				// Dismissal comes after the callback, so the listener runs while the dialog is
				// still showing.
				dismiss();
			}
		});
	}

	/**
	 * Gives a cancelable dialog with an OK label and no listener, so the button only dismisses.
	 */
	public static OneButtonDialog createSimpleNotificationDialog(Context context, String text) {
    	return create(context, true, text, context.getString(R.string.ok), null);
	}
	
	public static OneButtonDialog create(Context context, boolean cancelable, String text, String btnText, Listener listener) {
		final OneButtonDialog dialog = new OneButtonDialog(context, cancelable, null);
		dialog.mText = text;
		dialog.mBtnText = btnText;
		dialog.mListener = listener;
		return dialog;
	}
}
