package com.telvovia.sipphone.fcccommon.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.telvovia.commonlib.ui.dialogs.AbsAlertDialog;

/**
 * Base of this module's dialogs. Subclasses set their own content view in onCreate; the soft
 * keyboard handling comes from AbsAlertDialog.
 */
public class AlertDialog extends AbsAlertDialog {

//=========================================================================
// Constructors
//=========================================================================

	public AlertDialog(Context context) {
		super(context);
	}

	protected AlertDialog(Context context, int theme) {
		super(context, theme);
	}

	protected AlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
}
