/*
 * Hides the soft keyboard for the Activity behind a Context and for the popups PopupWindowManager
 * iterates over, and forces it open for a given view.
 */
package com.telvovia.commonlib.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.telvovia.commonlib.ui.PopupWindowManager;

public class KeyboardUtils {

    private static View getWindowTokenView(final Context context) {
        final Activity activity = ActivityUtils.resolveActivity(context);
        // Null when the Context does not resolve to an Activity; hideSoftKeyboard then skips that
        // window but still handles popups.
        return activity != null ? ActivityUtils.getDecorView(activity) : null;
    }

    public static void hideSoftKeyboard(final Context context) {
        final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        final View view = getWindowTokenView(context);
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Popups have their own windows, so each popup view's token is passed to
        // hideSoftInputFromWindow; the callback returns true for each.
        PopupWindowManager.getInstance().iterateOverPopups(new PopupWindowManager.Iterator() {

            @Override
            public boolean onIteration(final View view) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return true;
            }

        });
    }

    public static void showSoftKeyboard(final View edit) {
        final Context context = edit.getContext();
        final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is explicitly hidden, for example by
        // hideSoftKeyboard.
        inputMethodManager.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
    }

}
