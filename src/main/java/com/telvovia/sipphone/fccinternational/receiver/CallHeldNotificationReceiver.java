/*
 * Broadcast receiver that shows the call-held notification for any intent it receives, ignoring
 * the intent's contents and using LaunchActivity's pending intent as the notification's tap
 * target.
 */
package com.telvovia.sipphone.fccinternational.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvovia.sipphone.fcccommon.notification.Notifications;
import com.telvovia.sipphone.fccinternational.ui.LaunchActivity;

public class CallHeldNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Notifications.showOnCallHeldNotification(context, LaunchActivity.getNotificationIntent(context), false);
    }
}
