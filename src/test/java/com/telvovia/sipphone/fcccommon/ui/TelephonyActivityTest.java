/*
 * Logs in to an online account and places a PSTN call twice. The first time the call permission is
 * refused, the second time it is granted. A dialer activity is registered with the package manager
 * first so that an ACTION_DIAL intent for a tel: URI resolves. Each attempt returns the newest
 * intent AppHost recorded as leaving the app. Its action and number are compared with the number
 * the account state says was bound.
 */
package com.telvovia.sipphone.fcccommon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fccinternational.AppHost;
import com.telvovia.sipphone.fccinternational.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TelephonyActivityTest {

    /**
     * Taps call then PSTN, waits for the progress dialog to close and answers the permission
     * request with grant. By then the app must be back on MainActivity.
     */
    private static Intent dial(AppHost host, boolean grant) {
        host.click(R.id.btn_call).click(R.id.btn_call_pstn);
        assertTrue(host.top() instanceof TelephonyActivity);
        host.pumpUntil(() -> !(host.dialog() instanceof ProgressDialog)).answerPermissions(grant);
        assertTrue(host.top() instanceof MainActivity);
        // The last entry is taken, so intents from the earlier attempt are ignored.
        return host.externalIntents.get(host.externalIntents.size() - 1);
    }

    @Test
    public void pstnCallBindsTheUsNumberThenDialsIt() {
        // A dialer, as a phone has
        final ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "com.android.dialer.DialtactsActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "", null)), dialer);
        AppHost.webService().addAccount("fay@example.com", "pw", "Fay", "Wu");
        final AppHost host = AppHost.start(null);
        host.click(R.id.btn_login);
        ((EditText) host.view(R.id.ed_description)).setText("Work");
        ((EditText) host.view(R.id.ed_email)).setText("fay@example.com");
        ((EditText) host.view(R.id.ed_password)).setText("pw");
        host.click(R.id.btn_login).pumpUntil(() -> host.top() instanceof MainActivity).click(R.id.btn);

        // The user first refuses the permission to call: the dialer opens with the number
        final Intent refused = dial(host, false);
        final Map<String, String> account = AppHost.webService().getAccountState("fay@example.com");
        // The number is bound with the host's access code.
        assertEquals(account.get("host_access_code"), account.get("bind_access_code"));
        // The expected URI keeps only the digits of the in-country format, so "(212) 555-0100"
        // would become tel:2125550100.
        final String bound = "tel:" + account.get("in_country_format").replaceAll("[^0-9]", "");
        assertEquals(Intent.ACTION_DIAL, refused.getAction());
        assertEquals(bound, refused.getDataString());

        // Granting turns the same number into a direct ACTION_CALL instead of opening the dialer.
        final Intent call = dial(host, true);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(bound, call.getDataString());
    }
}
