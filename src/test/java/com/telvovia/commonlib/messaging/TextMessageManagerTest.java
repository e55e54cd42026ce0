/*
 * Sends two text messages through the TextMessageManager singleton under Robolectric and checks
 * each message's state reports, including its delivery result. The shadowed SmsManager keeps the
 * parameters of each send, including the PendingIntent the manager attached as the sent intent.
 * The test fires each saved intent back as an ordered broadcast with a chosen result code, playing
 * the radio's part. The listener writes every report to one list, and that list is checked in
 * order. The manager's send action and the sent-status receiver are set up before any message is
 * sent.
 */
package com.telvovia.commonlib.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Looper;
import android.os.ServiceManager;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;
import com.telvovia.commonlib.receiver.TextMessageSentStatusReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextMessageManagerTest {

    @Test
    public void sendsEachMessageAsSmsAndReportsItsOwnSentStatus() {
        final Application app = RuntimeEnvironment.getApplication();
        // Grants SEND_SMS so that permission checks on the send path pass.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // The phone's SMS service, which SmsManager asks for the subscription to send on
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return ServiceManager.getService("isms");
            }
        });
        final TextMessageManager manager = TextMessageManager.getInstance();
        manager.setSentBroadcastIntentAction("com.telvovia.test.SMS_SENT");
        TextMessageSentStatusReceiver.registerTextMessageSentStatusReceiver(app, new TextMessageSentStatusReceiver());
        final List<String> reports = new ArrayList<>();
        // Each report becomes "text:state", so the final check covers both which message was
        // reported and in what order.
        final TextMessageManager.Listener listener = (message, state) -> reports.add(message.getText() + ":" + state);
        manager.addListener(listener);

        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        manager.sendTextMessage(new TextMessage("Dial in at 10", "+1 555 123 4567", "Ann"));
        // The shadow keeps only the latest send, so each send's parameters are read right after it
        // and before the next send.
        shadowOf(Looper.getMainLooper()).idle();
        final ShadowSmsManager.TextMultipartParams first = sms.getLastSentMultipartTextMessageParams();
        manager.sendTextMessage(new TextMessage("Moved to 11", "+1 555 765 4321", "Bob"));
        shadowOf(Looper.getMainLooper()).idle();
        final ShadowSmsManager.TextMultipartParams second = sms.getLastSentMultipartTextMessageParams();
        // The spaces in "+1 555 123 4567" are gone by the time the number reaches SmsManager.
        assertEquals("+15551234567", first.getDestinationAddress());
        // A short text goes out as a single part.
        assertEquals("Moved to 11", second.getParts().get(0));

        // The radio reports the first message sent and the second failed, each through its own sent intent
        report(first.getSentIntents().get(0), Activity.RESULT_OK);
        report(second.getSentIntents().get(0), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        // Accepted and processed are reported for each message when it is sent; sent or not sent
        // comes only when its report arrives, and in report order.
        assertEquals(List.of(
                "Dial in at 10:" + TextMessageManager.MSG_STATE_ACCEPTED, "Dial in at 10:" + TextMessageManager.MSG_STATE_PROCESSED,
                "Moved to 11:" + TextMessageManager.MSG_STATE_ACCEPTED, "Moved to 11:" + TextMessageManager.MSG_STATE_PROCESSED,
                "Dial in at 10:" + TextMessageManager.MSG_STATE_SENT, "Moved to 11:" + TextMessageManager.MSG_STATE_NOT_SENT_SERVICE_ERROR),
                reports);
    }

    private static void report(PendingIntent sentIntent, int resultCode) {
        // The initial result code of the ordered broadcast is what a receiver reads from
        // getResultCode. The looper is then idled so the receiver and the listeners run before the
        // caller goes on.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(shadowOf(sentIntent).getSavedIntent(), null, null, null, resultCode, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
