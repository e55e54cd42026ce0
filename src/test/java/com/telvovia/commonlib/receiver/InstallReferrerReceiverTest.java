/*
 * Sends the store's install-referrer broadcast to this package and checks that the receiver
 * declared in the manifest passes the referrer's utm_source to the tracker, which shows up under
 * the "FlurryAgent" log tag.
 */
package com.telvovia.commonlib.receiver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {

    @Test
    public void theStoreBroadcastHandsTheReferrerSourceToTheTracker() {
        final Application app = RuntimeEnvironment.getApplication();
        // Delivered through the receiver the manifest registers for the store's action
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=newsletter&utm_medium=email"));
        // Idling the main looper delivers the broadcast before the log is searched.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the source value, "newsletter", appears in the event name; the medium does not.
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream()
                .anyMatch(log -> log.msg.equals("logEvent: Install::Referrer::newsletter")));
    }
}
