/*
 * Runs a VoIP call through AppHost while the app goes to the background, checking which
 * notification ids show and what a tap on them opens. A guest profile is stored in the database
 * before the start so that the first screen has a profile to call. The call itself starts from the
 * call button, the SIP button and the granted permissions. Back and home then put the task in the
 * background, and a phone going off hook and then the engine's terminated state each change which
 * notifications are shown.
 */
package com.telvovia.sipphone.fccinternational.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.db.DbHelper;
import com.telvovia.sipphone.fcccommon.model.LocalCallProfile;
import com.telvovia.sipphone.fcccommon.ui.VoiceCallActivity;
import com.telvovia.sipphone.fcccommon.voipcore.VoIPClientWrapper;
import com.telvovia.sipphone.fccinternational.AppHost;
import com.telvovia.sipphone.fccinternational.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallNotificationsTest {

    @Test
    public void whileAwayTheCallIsNotifiedAndEachNotificationOpensTheApp() {
        AppHost.webService();
        final Context app = RuntimeEnvironment.getApplication();
        final LocalCallProfile profile = new LocalCallProfile();
        profile.setDescription("Team");
        profile.setDialInPhoneNumber("+12125550100");
        profile.setGuestAccessCode("222");
        DbHelper.addCallProfile(app, profile);
        final AppHost host = AppHost.start(null);
        // allowPermissions waits until the call screen has asked for its permissions, then grants
        // every one it asked for.
        host.click(R.id.btn_call).click(R.id.btn_call_sip).allowPermissions();
        final VoiceCallActivity callScreen = (VoiceCallActivity) host.top();

        // Back during the call goes home: the call goes on, notified; the notification opens
        // LaunchActivity, which goes to the call screen
        host.back();
        // The home intent names no component of this app, so AppHost keeps it as an external
        // intent instead of starting a screen.
        assertTrue(host.externalIntents.get(host.externalIntents.size() - 1).hasCategory(Intent.CATEGORY_HOME));
        host.home();
        assertNotNull(host.notification(1));
        host.tapNotification(1);
        // assertSame proves that the tap brought back the running call screen rather than building
        // a new instance.
        assertSame(callScreen, host.top());
        assertNull(host.notification(1));

        // Away again, a phone call is answered: the VoIP call is held
        host.back().home();
        final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Off hook stands for the user answering a phone call; the pump lets the app see the state
        // change.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        host.pump();
        assertNull(host.notification(1));
        assertNotNull(host.notification(2));

        // The far end hangs up (the engine reports the call terminated)
        VoIPClientWrapper.onVoIPEngineAction(7, VoIPClientWrapper.CALL_STATE_TERMINATED, 0, null);
        host.pump();
        assertNull(host.notification(2));
        host.tapNotification(4);
        // The message is the top screen's string, so a failure names the screen that was reached.
        assertTrue(String.valueOf(host.top()), host.top() instanceof MainActivity);
        assertNull(host.notification(4));
    }
}
