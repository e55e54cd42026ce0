/*
 * Posts and cancels three call-state notifications (on call, held, ended) and records which are
 * showing as a bit mask in a multi-process shared-preferences file. Each show method first cancels
 * the other two, then posts only if its own bit is clear or forceUpdate is set, so repeated calls
 * do not post again. Every cancel clears both the system notification and its bit. A separate pair
 * of methods registers and unregisters a receiver that aborts ordered broadcasts for the
 * configured notification actions.
 */
package com.telvovia.sipphone.fcccommon.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.config.BuildConfiguration;

public class Notifications {

    /**
     * Preference file and key that hold the mask of notifications currently shown.
     */
    private static final String PREFS_NAME = "notifications";
    private static final String PREFS_KEY = "NOTIFICATIONS";

    /**
     * Each constant is a distinct bit in the stored mask and also serves as the system
     * notification id, so cancel(id) and the bit always refer to the same notification.
     */
    private static final int NOTIFICATION_ON_CALL = 1;
    private static final int NOTIFICATION_ON_CALL_HELD = 1 << 1;
    private static final int NOTIFICATION_ON_CALL_ENDED = 1 << 2;

    /**
     * Cancels all three notifications, then writes 0 directly, which resets the whole mask in one
     * write.
     */
    public static void cancelAllNotifications(Context context) {
        cancelOnCallNotification(context);
        cancelOnCallHeldNotification(context);
        cancelOnCallEndedNotification(context);
        setNotifications(context, 0);
    }

    /**
     * Cancelling the held and ended notifications first leaves at most one call notification on
     * screen. If the on-call bit is already set and forceUpdate is false, nothing is posted, so
     * pass forceUpdate to refresh the text or content intent.
     */
    public static void showOnCallNotification(Context context, PendingIntent contentIntent, boolean forceUpdate) {
        cancelOnCallHeldNotification(context);
        cancelOnCallEndedNotification(context);

        if ((getNotifications(context) & NOTIFICATION_ON_CALL) == 0 || forceUpdate) {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final String title = context.getString(R.string.notification_on_call_title);
            final String contentText = context.getString(R.string.notification_text, context.getString(R.string.app_name));
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.ic_stat_notify_call)
                    .setTicker(title)
                    .setContentTitle(title)
                    .setContentText(contentText)
                    .setContentIntent(contentIntent)
                    .setOngoing(true);
            notificationManager.notify(NOTIFICATION_ON_CALL, builder.build());
            addNotification(context, NOTIFICATION_ON_CALL);
        }
    }

    public static void cancelOnCallNotification(Context context) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ON_CALL);
        removeNotification(context, NOTIFICATION_ON_CALL);
    }

    /**
     * Same flow as the on-call version, using the held title, icon and bit.
     */
    public static void showOnCallHeldNotification(Context context, PendingIntent contentIntent, boolean forceUpdate) {
        cancelOnCallNotification(context);
        cancelOnCallEndedNotification(context);

        if ((getNotifications(context) & NOTIFICATION_ON_CALL_HELD) == 0 || forceUpdate) {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final String title = context.getString(R.string.notification_on_call_held_title);
            final String contentText = context.getString(R.string.notification_text, context.getString(R.string.app_name));
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.ic_stat_notify_call_held)
                    .setTicker(title)
                    .setContentTitle(title)
                    .setContentText(contentText)
                    .setContentIntent(contentIntent)
                    .setOngoing(true);
            notificationManager.notify(NOTIFICATION_ON_CALL_HELD, builder.build());
            addNotification(context, NOTIFICATION_ON_CALL_HELD);
        }
    }

    public static void cancelOnCallHeldNotification(Context context) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ON_CALL_HELD);
        removeNotification(context, NOTIFICATION_ON_CALL_HELD);
    }

    /**
     * Same flow as the other show methods, but this notification is not ongoing, so the user can
     * dismiss it.
     */
    public static void showOnCallEndedNotification(Context context, PendingIntent contentIntent, boolean forceUpdate) {
        cancelOnCallNotification(context);
        cancelOnCallHeldNotification(context);

        if ((getNotifications(context) & NOTIFICATION_ON_CALL_ENDED) == 0 || forceUpdate) {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final String title = context.getString(R.string.notification_on_call_end_title);
            final String contentText = context.getString(R.string.notification_text, context.getString(R.string.app_name));
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.ic_stat_notify_call_ended)
                    .setTicker(title)
                    .setContentTitle(title)
                    .setContentText(contentText)
                    .setContentIntent(contentIntent)
                    .setOngoing(false);
            notificationManager.notify(NOTIFICATION_ON_CALL_ENDED, builder.build());
            addNotification(context, NOTIFICATION_ON_CALL_ENDED);
        }
    }

    public static void cancelOnCallEndedNotification(Context context) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ON_CALL_ENDED);
        removeNotification(context, NOTIFICATION_ON_CALL_ENDED);
    }

    /**
     * Reads the three action names from BuildConfiguration; keep the returned receiver and pass it
     * to unregisterDummyNotificationReceiver when done.
     */
    public static BroadcastReceiver registerDummyNotificationReceiver(Context context) {
        final String actionCall = BuildConfiguration.getInstance().getCallNotificationAction();
        final String actionCallOnHold = BuildConfiguration.getInstance().getCallOnHoldNotificationAction();
        final String actionCallEnded = BuildConfiguration.getInstance().getCallEndedNotificationAction();
        return registerDummyNotificationReceiver(context, actionCall, actionCallOnHold, actionCallEnded);
    }

    private static BroadcastReceiver registerDummyNotificationReceiver(Context context, String actionCall,
                                                                       String actionCallOnHold,
                                                                       String actionCallEnded) {
        final IntentFilter intentFilter = new IntentFilter();
        // A high priority makes this receiver run before lower-priority receivers of the same
        // ordered broadcast.
        intentFilter.setPriority(999);
        // Null or empty actions are skipped; if all three are empty, the filter matches no
        // broadcast.
        if (!TextUtils.isEmpty(actionCall)) {
            intentFilter.addAction(actionCall);
        }
        if (!TextUtils.isEmpty(actionCallOnHold)) {
            intentFilter.addAction(actionCallOnHold);
        }
        if (!TextUtils.isEmpty(actionCallEnded)) {
            intentFilter.addAction(actionCallEnded);
        }

        final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stops an ordered broadcast from reaching the lower-priority receivers.
                abortBroadcast();
            }
        };

        context.registerReceiver(broadcastReceiver, intentFilter);
        return broadcastReceiver;
    }

    /**
     * A null receiver is ignored, so passing one that was never registered raises no error.
     */
    public static void unregisterDummyNotificationReceiver(Context context, BroadcastReceiver broadcastReceiver) {
        if (broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
        }
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        // MODE_MULTI_PROCESS lets writes made by other processes be picked up when the file is
        // fetched again.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }

    private static void setNotifications(Context context, int notifications) {
        // apply() writes in the background and reports no failure.
        getSharedPreferences(context).edit().putInt(PREFS_KEY, notifications).apply();
    }

    private static int getNotifications(Context context) {
        // Defaults to 0, meaning no notification has been recorded.
        return getSharedPreferences(context).getInt(PREFS_KEY, 0);
    }

    /**
     * Read-modify-write of the mask: with 1 already stored, adding 4 stores 5.
     */
    private static void addNotification(Context context, int notification) {
        int Notifications = getNotifications(context);
        Notifications |= notification;
        setNotifications(context, Notifications);
    }

    /**
     * Clears only the given bit: a stored 3 with 2 removed becomes 1.
     */
    private static void removeNotification(Context context, int notification) {
        int Notifications = getNotifications(context);
        Notifications &= ~notification;
        setNotifications(context, Notifications);
    }
}
