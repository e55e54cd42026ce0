package com.telvovia.sipphone.fcccommon.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.telvovia.commonlib.utils.NumberUtils;

/**
 * EditText for numeric codes. The user may type separators; extractDigits drops them.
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
     * The current text without the separators a user types between digit groups (whitespace and
     * NumberUtils.DELIMITERS); any other character stays, for the caller to reject. Never null.
     */
    public String extractDigits() {
        final StringBuilder sb = new StringBuilder();
        final CharSequence text = getText();
        for (int i = 0; i < text.length(); i++) {
            final char ch = text.charAt(i);
            if (!Character.isWhitespace(ch) && NumberUtils.DELIMITERS.indexOf(ch) < 0) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
