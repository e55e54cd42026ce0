/*
 * Logs in with an e-mail and password against the web service from AppHost, trying a malformed
 * e-mail, then a wrong password, then the right one. It then checks the online profile shown on
 * the main screen and the access token stored in the database.
 */
package com.telvovia.sipphone.fcccommon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static String text(AppHost host, int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    @Test
    public void logInWithEmailAndPasswordShowsTheOnlineProfile() {
        AppHost.webService().addAccount("ann@example.com", "secret1", "Ann", "Lee");
        final AppHost host = AppHost.start(null);
        host.click(R.id.btn_login);
        ((EditText) host.view(R.id.ed_description)).setText("Work");
        ((EditText) host.view(R.id.ed_email)).setText("ann@example");
        ((EditText) host.view(R.id.ed_password)).setText("secret2");
        host.click(R.id.btn_login);
        // A malformed e-mail only marks its field
        assertTrue(host.view(R.id.ed_email).isSelected());
        // There is no dialog at all, not even the progress dialog of a request.
        assertEquals(null, host.dialog());

        ((EditText) host.view(R.id.ed_email)).setText("ann@example.com");
        host.click(R.id.btn_login).pumpUntil(() -> !(host.dialog() instanceof ProgressDialog));
        // With a valid address and a wrong password, the service's refusal comes back as the
        // invalid-credentials message.
        assertEquals(host.top().getString(R.string.err_invalid_credentials), text(host, R.id.text_message));

        // Dismisses the message dialog before retrying.
        host.click(R.id.btn);
        ((EditText) host.view(R.id.ed_password)).setText("secret1");
        host.click(R.id.btn_login).pumpUntil(() -> host.top() instanceof MainActivity);
        host.click(R.id.btn);
        assertEquals("Work", text(host, R.id.text_description));
        // The first and last names are joined with one space.
        assertEquals("Ann Lee", text(host, R.id.text_name));
        assertEquals("ann@example.com", text(host, R.id.text_email));
        final OnlineCallProfileFCCType2 stored = (OnlineCallProfileFCCType2) DbHelper.getCallProfiles(host.top()).get(0);
        // The stored token must be the one the service issued to this account.
        assertEquals(AppHost.webService().getAccountState("ann@example.com").get("access_token"), stored.getAccessToken());
    }
}
