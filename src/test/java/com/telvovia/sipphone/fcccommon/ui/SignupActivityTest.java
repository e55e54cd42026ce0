/*
 * Fills in the create-account form twice against the web service AppHost exposes. The first try
 * uses an email that is already registered and must show the duplicate-account message. The retry
 * uses a fresh email and must reach MainActivity. The test then checks how the full name was split
 * on the account and what the stored call profile copied from it.
 */
package com.telvovia.sipphone.fcccommon.ui;

import static org.junit.Assert.assertEquals;

import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.db.DbHelper;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType2;
import com.telvovia.sipphone.fccinternational.AppHost;
import com.telvovia.sipphone.fccinternational.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    @Test
    public void signUpCreatesTheAccountAndStoresItsProfile() {
        // Registered beforehand so the first signup attempt collides with it.
        AppHost.webService().addAccount("taken@example.com", "pw", "Al", "Taken");
        final AppHost host = AppHost.start(null);
        host.click(R.id.btn_create);
        ((EditText) host.view(R.id.ed_description)).setText("Team");
        ((EditText) host.view(R.id.ed_name)).setText("Bo Ray Kim ");
        ((EditText) host.view(R.id.ed_email)).setText("taken@example.com");
        ((EditText) host.view(R.id.ed_password)).setText("pw2");
        // The message is read only after the progress dialog has gone.
        host.click(R.id.btn_signup).pumpUntil(() -> !(host.dialog() instanceof ProgressDialog));
        assertEquals(host.top().getString(R.string.err_account_duplicate),
                ((TextView) host.view(R.id.text_message)).getText().toString());

        // Dismisses the error, then retries with an email nobody holds.
        host.click(R.id.btn);
        ((EditText) host.view(R.id.ed_email)).setText("bo@example.com");
        host.click(R.id.btn_signup).pumpUntil(() -> host.top() instanceof MainActivity);

        final Map<String, String> account = AppHost.webService().getAccountState("bo@example.com");
        // The trailing space is dropped and the last word becomes the last name, so "Bo Ray Kim "
        // splits into "Bo Ray" and "Kim".
        assertEquals("Bo Ray", account.get("first_name"));
        assertEquals("Kim", account.get("last_name"));
        assertEquals("pw2", account.get("password"));
        // Index 0 is the only profile stored in this run.
        final OnlineCallProfileFCCType2 stored = (OnlineCallProfileFCCType2) DbHelper.getCallProfiles(host.top()).get(0);
        assertEquals("Team", stored.getDescription());
        assertEquals(account.get("id"), stored.getOnlineId());
        assertEquals(account.get("access_token"), stored.getAccessToken());
        assertEquals(account.get("host_access_code"), stored.getHostAccessCode());
    }
}
