/*
 * An AlertDialog that finds the Activity behind its context at construction and hides the soft
 * keyboard in that Activity when the dialog starts and when it stops. The Activity is held through
 * a weak reference, so an open dialog does not keep it from being garbage collected.
 */
package com.telvovia.commonlib.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.telvovia.commonlib.utils.ActivityUtils;
import com.telvovia.commonlib.utils.KeyboardUtils;

import java.lang.ref.WeakReference;

public class AbsAlertDialog extends AlertDialog {

    private WeakReference<Activity> mOwnerActivity = null;

    public AbsAlertDialog(Context context) {
        super(context);
        init();
    }

    protected AbsAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
        init();
    }

    protected AbsAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    /**
     * Runs from every constructor; mOwnerActivity stays null when the context resolves to no
     * Activity.
     */
    private void init() {
        final Activity activity = ActivityUtils.resolveActivity(getContext());
        if (activity != null) {
            mOwnerActivity = new WeakReference<>(activity);
        }
    }

    @Override
    protected void onStart() {
        // Skipped when no Activity was found or it has already been collected.
        Activity activity = (mOwnerActivity != null ? mOwnerActivity.get() : null);
        if (activity != null) {
            KeyboardUtils.hideSoftKeyboard(activity);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        Activity activity = (mOwnerActivity != null ? mOwnerActivity.get() : null);
        if (activity != null) {
            KeyboardUtils.hideSoftKeyboard(activity);
        }
        super.onStop();
    }

}
