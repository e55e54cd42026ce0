/*
 * Fits AbsDatePicker to this module by answering its three resource hooks with fixed ids. The
 * picker's behavior stays in the base class. Both constructors pass straight through, so the view
 * can be built in code or inflated from XML.
 */
package com.telvovia.sipphone.fcccommon.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.telvovia.commonlib.ui.views.AbsDatePicker;
import com.telvovia.sipphone.fcccommon.R;

/**
 * Supplies this module's drawable and layout resources to AbsDatePicker. The id returned by
 * getItemTextViewResId must exist inside the item layout.
 */
public class DatePicker extends AbsDatePicker {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public DatePicker(Context context) {
        super(context);
    }

    /**
     * Layout inflation uses this two-argument constructor.
     */
    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Overridden methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected int getForegroundDrawableResId() {
        // All three hooks return constants, so every instance shares one look.
        return R.drawable.fg_date_time_picker;
    }

    @Override
    protected int getItemResId() {
        return R.layout.fcc_date_time_picker_item;
    }

    @Override
    protected int getItemTextViewResId() {
        return R.id.text;
    }
}
