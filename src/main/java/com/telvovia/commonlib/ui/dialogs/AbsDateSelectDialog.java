/*
 * Base for a dialog that picks a calendar date, with the layout, view IDs, texts, picker mode and
 * button actions all supplied by subclasses. onCreate inflates the layout and fills in the title
 * and buttons. It wires the left and right buttons to their hooks followed by dismiss, and it
 * starts the picker at the current time; a third button resets the picker to now. The picker is
 * looked up only in onCreate, so setCalendar and the selection getters need onCreate to have run
 * first.
 */
package com.telvovia.commonlib.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telvovia.commonlib.ui.views.AbsDatePicker;

import java.text.DateFormat;
import java.util.Calendar;

public abstract class AbsDateSelectDialog extends AbsAlertDialog {
	
	private AbsDatePicker mDatePicker;
	
    public AbsDateSelectDialog(Context context) {
        super(context);
        mDatePicker = null;
    }

    protected AbsDateSelectDialog(Context context, int theme) {
        super(context, theme);
        mDatePicker = null;
    }

    protected AbsDateSelectDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mDatePicker = null;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// All later findViewById calls search this inflated layout, so every ID the subclass
    	// returns must exist in it.
    	final View view = LayoutInflater.from(getContext()).inflate(getLayoutResId(), null);
    	setContentView(view);
    	
    	((TextView)findViewById(getTitleTextViewResId())).setText(getTitleText());
    	
    	mDatePicker = (AbsDatePicker)findViewById(getDatePickerViewResId());
    	
    	final TextView btnLeft = (TextView)findViewById(getLeftButtonViewResId());
    	final TextView btnRight = (TextView)findViewById(getRightButtonViewResId());
		final View btnNow = findViewById(getNowButtonViewResId());
		
		btnLeft.setText(getLeftButtonText());
		btnRight.setText(getRightButtonText());
        
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onLeftButtonClick();
                dismiss();
            }
        });

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onRightButtonClick();
                dismiss();
            }
        });
        
        btnNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Cloning the picker's calendar keeps its time zone and other settings, and only
            	// the instant changes to now.
            	final Calendar calendar = (Calendar)mDatePicker.getCalendar().clone();
            	calendar.setTimeInMillis(System.currentTimeMillis());
            	setCalendar(calendar);
            }
        });
        
		mDatePicker.setMode(getDatePickerMode());
		// The starting value is the device's current time in the default zone.
		setCalendar(Calendar.getInstance());
    }
    
    public void setCalendar(final Calendar calendar) {
    	mDatePicker.setCalendar(calendar);
    }
    
    protected Calendar getSelectedCalendar() {
    	// Takes the picker's year, month and day at midnight, with seconds and milliseconds
    	// zeroed, in the zone of the picker's calendar. Any time of day on the picker's calendar
    	// is discarded.
    	final Calendar calendar = (Calendar)mDatePicker.getCalendar().clone();
    	calendar.set(mDatePicker.getYear(),
    			mDatePicker.getMonth(),
    			mDatePicker.getDayOfMonth(),
    			0, 0);
    	calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
    	return calendar;
    }

	protected String getSelectedDateTime() {
    	final Calendar calendar = getSelectedCalendar();
    	// Uses the default locale's date-time style but the selected calendar's zone, so the
    	// printed value matches the picker rather than the device zone. The time part is always
    	// midnight here.
    	final DateFormat format = DateFormat.getDateTimeInstance();
    	format.setTimeZone(calendar.getTimeZone());
    	return format.format(getSelectedCalendar().getTime());
    }
    
    protected abstract int getLayoutResId();
    
    protected abstract int getDatePickerViewResId();

    protected abstract int getDatePickerMode();
    
    protected abstract int getTitleTextViewResId();
    
    protected abstract String getTitleText();
    
    protected abstract int getNowButtonViewResId();
    
    protected abstract int getLeftButtonViewResId();
    
    protected abstract String getLeftButtonText();
    
    protected abstract int getRightButtonViewResId();
    
    protected abstract String getRightButtonText();
    
    /**
     * Runs before the dialog is dismissed.
     */
    protected abstract void onLeftButtonClick();
    
    protected abstract void onRightButtonClick();
        
}
