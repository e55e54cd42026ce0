/*
 * Main screen plus a static builder for the intent that opens it.
 */
package com.telvovia.sipphone.fccinternational.ui;

import android.content.Context;
import android.content.Intent;

import com.telvovia.sipphone.fcccommon.ui.AbsMainActivity;

public class MainActivity extends AbsMainActivity {

    //
    // Main Activity Launch Intent
    //

    public static Intent getMainActivityLaunchIntent(final Context context) {
        final Intent intent = new Intent(context, MainActivity.class);
        // Reuses an instance already on top, or brings an existing one forward, rather than
        // stacking a duplicate.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }
}
