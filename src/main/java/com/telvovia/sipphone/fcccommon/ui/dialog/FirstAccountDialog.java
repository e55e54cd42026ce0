package com.telvovia.sipphone.fcccommon.ui.dialog;

import android.app.Activity;
import android.app.Dialog;

import com.telvovia.sipphone.fcccommon.R;

/**
 * Shown once the first call profile has been added: a one-button message whose button runs the
 * listener and then dismisses.
 */
public class FirstAccountDialog {

	public interface Listener {
		public void onBtnClick();
	}

	/**
	 * Cancelling (back or outside touch) never calls the listener. Only the button does.
	 */
	public static Dialog create(Activity activity, final Listener listener) {
		return OneButtonDialog.create(activity, true, activity.getString(R.string.first_account_message),
				activity.getString(R.string.ok), new OneButtonDialog.Listener() {
					@Override
					public void onBtnClick() {
						listener.onBtnClick();
					}
				});
	}
}
