/*
 * Date and time picker that hands the chosen moment to a listener. The base
 * AbsDateTimeSelectDialog takes its layout, view ids and labels from the overrides here. The right
 * (OK) button passes getSelectedCalendar() to the Listener, and the left (Cancel) button does
 * nothing in this class. create is the only path shown that sets the picker mode and the listener.
 */
package com.telvovia.sipphone.fcccommon.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.telvovia.commonlib.ui.dialogs.AbsDateTimeSelectDialog;
import com.telvovia.sipphone.fcccommon.R;

import java.util.Calendar;

public class SelectDateTimeDialog extends AbsDateTimeSelectDialog {
	
	/**
	 * Returned as is by getDatePickerMode. The value 1 stays in effect for dialogs built through a
	 * constructor instead of create.
	 */
	private int mDatePickerMode = 1;
	/**
	 * Stays null unless set by create, in which case OK reports nothing.
	 */
	private Listener mListener = null;


//=========================================================================
// Interface
//=========================================================================

	public interface Listener {
		public void onDateTimeSelected(Calendar dateTime);
	}
	

//=============================================================================
// Constructors
//=============================================================================

    public SelectDateTimeDialog(Context context) {
		super(context);
	}

	protected SelectDateTimeDialog(Context context, int theme) {
		super(context, theme);
	}

	protected SelectDateTimeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	

//=============================================================================
// Public methods
//=============================================================================
	
	public static SelectDateTimeDialog create(Context context, int datePickerMode, Listener listener) {
		// Always cancelable and without a cancel listener. The mode goes to the base class exactly
		// as given, with no range check here.
		final SelectDateTimeDialog dialog = new SelectDateTimeDialog(context, true, null);
		dialog.mDatePickerMode = datePickerMode;
		dialog.mListener = listener;
		return dialog;
	}
	
	
//=============================================================================
// Base class overrides
//=============================================================================
	
	@Override
	protected int getLayoutResId() {
		return R.layout.fcc_dlg_date_time_select;
	}
	
	@Override
	protected int getTitleTextViewResId() {
		return R.id.text_title;
	}
	
	@Override
	protected int getDatePickerViewResId() {
		return R.id.picker_date;
	}
	
	@Override
	protected int getTimePickerViewResId() {
		return R.id.picker_time;
	}

	@Override
	protected int getLeftButtonViewResId() {
		return R.id.btn_left;
	}

	@Override
	protected int getRightButtonViewResId() {
		return R.id.btn_right;
	}

	@Override
	protected int getNowButtonViewResId() {
		return R.id.btn_calendar;
	}

	@Override
	protected String getTitleText() {
		return getContext().getString(R.string.select_date);
	}
	
	@Override
	protected String getLeftButtonText() {
		return getContext().getString(R.string.cancel);
	}

	@Override
	protected String getRightButtonText() {
		return getContext().getString(R.string.ok);
	}
	
	@Override
	protected int getDatePickerMode() {
		return mDatePickerMode;
	}
	
	/**
	 * Cancel takes no action here, and the listener is not told about it.
	 */
	@Override
	protected void onLeftButtonClick() {
	}

	@Override
	protected void onRightButtonClick() {
		if (mListener != null) {
			// The listener receives the Calendar that the base class returns at the moment OK is
			// pressed.
			mListener.onDateTimeSelected(getSelectedCalendar());
		}
	}
}
