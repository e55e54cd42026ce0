/*
 * Message dialog with two labelled buttons, each wired to its own Listener method. create stores
 * the text, labels and listener, and onCreate inflates fcc_dlg_two_buttons and copies them into
 * the views, so they must be set before the dialog is shown. Either button notifies the listener,
 * if one is set, and then dismisses.
 */
package com.telvovia.sipphone.fcccommon.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvovia.sipphone.fcccommon.R;

public class TwoButtonsDialog extends AlertDialog { 
	
	private String mText;
	private String mLeftBtnText;
	private String mRightBtnText;
	/**
	 * Optional; with a null listener, both buttons simply dismiss.
	 */
	private Listener mListener;
	
	public interface Listener {
		public void onLeftBtnClick();
		public void onRightBtnClick();
	}

    public TwoButtonsDialog(Context context) {
		super(context);
	}

	protected TwoButtonsDialog(Context context, int theme) {
		super(context, theme);
	}
	
	protected TwoButtonsDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fcc_dlg_two_buttons);

		final TextView txtMessage = (TextView)findViewById(R.id.text_message);
		final TextView btnLeft = (TextView)findViewById(R.id.btn_left);
		final TextView btnRight = (TextView)findViewById(R.id.btn_right);

		txtMessage.setText(mText);
		btnLeft.setText(mLeftBtnText);
		btnRight.setText(mRightBtnText);
		
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onLeftBtnClick();
				}
				dismiss();
			}
		});
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onRightBtnClick();
				}
				dismiss();
			}
		});
	}
	
	/**
	 * cancelable is passed to the base constructor with no cancel listener. Cancelling without a
	 * button press therefore calls neither Listener method.
	 */
	public static TwoButtonsDialog create(Context context, boolean cancelable, String text, String leftBtn, String rightBtn, Listener listener) {
		final TwoButtonsDialog dialog = new TwoButtonsDialog(context, cancelable, null);
		
		dialog.mText = text;
		dialog.mLeftBtnText = leftBtn;
		dialog.mRightBtnText = rightBtn;
		dialog.mListener = listener;
		
		return dialog;
	}
}
