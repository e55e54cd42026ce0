/*
 * Passes sent-status broadcasts for text messages to TextMessageManager. Both the registration
 * filter and the action check in onReceive use the manager's sent-status action string, and the
 * message comes from the EXTRA_TEXT_MESSAGE parcelable. The static helpers register a receiver
 * dynamically and unregister it without throwing.
 */
package com.telvovia.commonlib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.telvovia.commonlib.messaging.TextMessage;
import com.telvovia.commonlib.messaging.TextMessageManager;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.TextUtils;

@SuppressWarnings("WeakerAccess")
public class TextMessageSentStatusReceiver extends BroadcastReceiver
{
    private static final Log.Logger LOGGER = new Log.Logger(TextMessageSentStatusReceiver.class);

    /**
     * Key under which the broadcast's sender must put the TextMessage parcelable.
     */
    public static final String EXTRA_TEXT_MESSAGE = "TEXT_MESSAGE";

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // Any exception is logged and swallowed so a bad broadcast cannot crash the process.
        try
        {
            if(TextUtils.equals(intent.getAction(), TextMessageManager.getInstance().getSentStatusBroadcastIntentAction()))
            {
                // Stays null when the intent has no extras; the manager is still called with a
                // null message.
                TextMessage message = null;
                final Bundle extras = intent.getExtras();
                if(extras != null)
                {
                    message = extras.getParcelable(EXTRA_TEXT_MESSAGE);
                }
                // getResultCode returns the broadcast's current result code, which carries the
                // send outcome to the manager.
                TextMessageManager.getInstance().handleTextMessageSentStatus(message, getResultCode());
            }
        }
        catch(final Exception e)
        {
            LOGGER.e("onReceive", e);
        }
    }

    public static void registerTextMessageSentStatusReceiver(final Context context, final BroadcastReceiver receiver)
    {
        final IntentFilter filter = new IntentFilter();
        // Priority only affects ordered broadcasts, where this receiver runs ahead of
        // lower-priority ones.
        filter.setPriority(999);
        filter.addAction(TextMessageManager.getInstance().getSentStatusBroadcastIntentAction());
        // Registered dynamically, so the caller must later pass the same receiver to
        // unregisterTextMessageSentStatusReceiver.
        context.registerReceiver(receiver, filter);
    }

    public static void unregisterTextMessageSentStatusReceiver(final Context context, final BroadcastReceiver receiver)
    {
        if(receiver != null)
        {
            try
            {
                // unregisterReceiver throws when the receiver is not registered; swallowing that
                // makes repeated or unmatched calls harmless.
                context.unregisterReceiver(receiver);
            }
            catch(final Exception e)
            {
                //ignore
            }
        }
    }
}
