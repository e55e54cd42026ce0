/*
 * Reads the install-referrer broadcast, takes utm_source from its "referrer" extra and records it
 * as a tracker event through the overridable handleReferralSource.
 */
package com.telvovia.commonlib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telvovia.commonlib.tracker.Tracker;
import com.telvovia.commonlib.utils.Log;

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class InstallReferrerReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        Log.d("Install referrer url: " + intent.toUri(0));
        final String referrerParams = intent.getStringExtra("referrer");
        if(referrerParams != null)
        {
            Log.d("Install referrer params: " + referrerParams);
            // The extra is a bare query string, so a placeholder host and '?' are prefixed to let
            // Uri parse it; e.g. "utm_source=news&utm_medium=mail" yields source "news".
            final Uri referrerParamsUri = Uri.parse("dummyhost?" + referrerParams);
            final String referralSource = referrerParamsUri.getQueryParameter("utm_source");
            if(referralSource != null)
            {
                Log.d("Install referrer source: " + referralSource);
                handleReferralSource(context, referralSource);
            }
        }
    }

    protected void handleReferralSource(final Context context, final String referralSource)
    {
        // For source "news" the tracked event is "Install::Referrer::news".
        final String event = "Install::Referrer::" + referralSource;
        Tracker.getInstance().trackEvent(event);
    }
}
