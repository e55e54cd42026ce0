/*
 * Edit field that offers a single clear-input button through the ExtendedEditText active-drawables
 * hook; pressing it empties the text and shows the soft keyboard.
 */
package com.telvovia.sipphone.fcccommon.ui.view;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;

import com.telvovia.commonlib.ui.views.ActiveDrawablesController;
import com.telvovia.commonlib.ui.views.ExtendedEditText;
import com.telvovia.commonlib.utils.KeyboardUtils;
import com.telvovia.sipphone.fcccommon.R;

import java.util.ArrayList;

public class ConfEditText extends ExtendedEditText {

    public static final int ACTION_CLEAR_INPUT = 0;

    private ActiveDrawablesController.ActiveDrawable mClearInputDrawable = null;

    public ConfEditText(Context context) {
        super(context);
        init();
    }

    public ConfEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConfEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The drawable is built once here and the same instance is handed out on each update of the
     * active drawables.
     */
    private void init() {
        mClearInputDrawable = new ActiveDrawablesController.ActiveDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.clear_edit_view_btn, getContext().getTheme()), ACTION_CLEAR_INPUT, 1);
    }

    @Override
    protected void doUpdateActiveDrawables(final ArrayList<ActiveDrawablesController.ActiveDrawable> activeDrawables) {
        // Adding it to the list the base class passes in makes the clear button part of the
        // field's active drawables.
        activeDrawables.add(mClearInputDrawable);
    }

    @Override
    protected void onAction(final int action) {
        // The base handling runs first. Only ACTION_CLEAR_INPUT is handled here, and setText(null)
        // leaves the field empty.
        super.onAction(action);
        if (action == ACTION_CLEAR_INPUT) {
            setText(null);
            KeyboardUtils.showSoftKeyboard(this);
        }
    }
}
