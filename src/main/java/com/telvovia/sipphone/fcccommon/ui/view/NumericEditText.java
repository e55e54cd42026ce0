package com.telvovia.sipphone.fcccommon.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.telvovia.commonlib.utils.NumberUtils;

/**
 * EditText for numeric codes. The user may type separators; extractDigits returns the digits only.
 */
public class NumericEditText extends EditText {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public NumericEditText(Context context) {
        super(context);
    }

    public NumericEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Routines
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The digits of the current text, in order; "" when there are none. Never null, because an
     * EditText's text is never null.
     */
    public String extractDigits() {
        return NumberUtils.extractNumber(getText());
    }
}
