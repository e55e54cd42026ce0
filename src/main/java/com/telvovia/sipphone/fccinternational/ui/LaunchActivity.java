/*
 * Launch screen that hands off to MainActivity's launch intent and builds the pending intent that
 * the call notifications open.
 */
package com.telvovia.sipphone.fccinternational.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telvovia.sipphone.fcccommon.ui.AbsLaunchActivity;

public class LaunchActivity extends AbsLaunchActivity {

    //
    // Get Activity Intent
    //

    @Override
    public Intent getMainActivityLaunchIntent(Context context) {
        return MainActivity.getMainActivityLaunchIntent(context);
    }

    //
    // Notification Intent
    //

    public static PendingIntent getNotificationIntent(Context context) {
        final Intent intent = new Intent(context, LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // All callers share request code 0, and FLAG_CANCEL_CURRENT cancels any earlier pending
        // intent with that code, so notifications still holding an older one can no longer fire
        // it.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
