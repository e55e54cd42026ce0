/*
 * Base for a dialog that picks a date and a time of day, built like the date-only dialog but with
 * a second picker for hours and minutes. onCreate inflates the subclass layout, sets the title and
 * button texts, wires the left and right buttons to their hooks followed by dismiss, and starts
 * both pickers at the current time. setCalendar is the one path that feeds both pickers, and it
 * rounds the minutes up to a multiple of five. getSelectedCalendar reads both pickers back into
 * one calendar. Both pickers are looked up in onCreate and must exist before setCalendar or the
 * getters are used.
 */
package com.telvovia.commonlib.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telvovia.commonlib.ui.views.AbsDatePicker;
import com.telvovia.commonlib.ui.views.AbsTimePicker;

import java.text.DateFormat;
import java.util.Calendar;

public abstract class AbsDateTimeSelectDialog extends AbsAlertDialog {
	
	private AbsDatePicker mDatePicker;
	private AbsTimePicker mTimePicker;
	
    public AbsDateTimeSelectDialog(Context context) {
        super(context);
        mDatePicker = null;
        mTimePicker = null;
    }

    protected AbsDateTimeSelectDialog(Context context, int theme) {
        super(context, theme);
        mDatePicker = null;
        mTimePicker = null;
    }

    protected AbsDateTimeSelectDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mDatePicker = null;
        mTimePicker = null;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	final View view = LayoutInflater.from(getContext()).inflate(getLayoutResId(), null);
    	setContentView(view);
    	
    	((TextView)findViewById(getTitleTextViewResId())).setText(getTitleText());
    	
    	mDatePicker = (AbsDatePicker)findViewById(getDatePickerViewResId());
    	mTimePicker = (AbsTimePicker)findViewById(getTimePickerViewResId());
    	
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
            	// Goes through setCalendar, so "now" is rounded to five minutes like any other
            	// value.
            	final Calendar calendar = (Calendar)mDatePicker.getCalendar().clone();
            	calendar.setTimeInMillis(System.currentTimeMillis());
            	setCalendar(calendar);
            }
        });
        
		mDatePicker.setMode(getDatePickerMode());
		// The starting value is the current time in the default zone, and it is rounded as well.
		setCalendar(Calendar.getInstance());
    }
    
    public void setCalendar(final Calendar src) {
    	// Works on a copy, so the caller's calendar is not changed.
    	final Calendar calendar = (Calendar)src.clone();
    	final int minutes = calendar.get(Calendar.MINUTE);
    	// Round up to the next multiple of five minutes
    	if ((minutes % 5) != 0) {
    		calendar.add(Calendar.MINUTE, (5 - (minutes % 5)));
    	}
    	calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
    	// Both pickers get the same rounded calendar, so the date and time they show stay
    	// consistent.
    	mDatePicker.setCalendar(calendar);
    	mTimePicker.setCalendar(calendar);
    }
    
    protected Calendar getSelectedCalendar() {
    	// Combines the date from the date picker with the hour and minute from the time picker,
    	// with seconds and milliseconds zeroed, in the zone of the date picker's calendar.
    	final Calendar calendar = (Calendar)mDatePicker.getCalendar().clone();
    	calendar.set(mDatePicker.getYear(),
    			mDatePicker.getMonth(),
    			mDatePicker.getDayOfMonth(),
    			mTimePicker.getHour(),
    			mTimePicker.getMinute());
    	calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
    	return calendar;
    }

	protected String getSelectedDateTime() {
    	final Calendar calendar = getSelectedCalendar();
    	// Uses the default locale's date-time style in the selected calendar's zone.
    	final DateFormat format = DateFormat.getDateTimeInstance();
    	format.setTimeZone(calendar.getTimeZone());
    	return format.format(getSelectedCalendar().getTime());
    }
    
    protected abstract int getLayoutResId();
    
    protected abstract int getDatePickerViewResId();

    protected abstract int getDatePickerMode();
    
    protected abstract int getTimePickerViewResId();
    
    protected abstract int getTitleTextViewResId();
    
    protected abstract String getTitleText();
    
    protected abstract int getNowButtonViewResId();
    
    protected abstract int getLeftButtonViewResId();
    
    protected abstract String getLeftButtonText();
    
    protected abstract int getRightButtonViewResId();
    
    protected abstract String getRightButtonText();
    
    protected abstract void onLeftButtonClick();
    
    protected abstract void onRightButtonClick();
        
}
