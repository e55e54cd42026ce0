/*
 * TextView that passes every text it is given through NumberUtils.extractNumber before showing it.
 */
package com.telvovia.sipphone.fcccommon.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telvovia.commonlib.utils.NumberUtils;

public class NumericTextView extends TextView {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public NumericTextView(Context context) {
        super(context);
        init();
    }

    public NumericTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NumericTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Routines
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void init() {
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        // TextView's single-argument setText calls this overload, so plain setText(CharSequence)
        // calls are routed through extractNumber as well.
        super.setText(NumberUtils.extractNumber(text), type);
    }
}
