package com.telvovia.sipphone.fcccommon.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvovia.sipphone.fcccommon.R;

/**
 * Shown once the first call profile has been added. A click on its single button runs the
 * listener and then dismisses.
 */
public class FirstAccountDialog extends AlertDialog {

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

	protected FirstAccountDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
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

		txtMessage.setText(getContext().getString(R.string.first_account_message));
		btn.setText(getContext().getString(R.string.ok));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onBtnClick();
				}
				dismiss();
			}
		});
	}

	/**
	 * Cancelling (back or outside touch) never calls the listener. Only the button does.
	 */
	public static Dialog create(Activity activity, Listener listener) {
		final FirstAccountDialog dialog = new FirstAccountDialog(activity, true, null);
		dialog.mListener = listener;
		return dialog;
	}
}
