/*
 * Drives the app through a log-in while the service reports a newer app version. The log-in must
 * fail with an out-of-date message. The main screen then shows an update dialog that Back cannot
 * close and whose button leaves the app by opening the web site. A VoIP call started after a
 * successful log-in is refused once the version rises.
 */
package com.telvovia.sipphone.fcccommon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.config.BuildConfiguration;
import com.telvovia.sipphone.fccinternational.AppHost;
import com.telvovia.sipphone.fccinternational.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The service's configuration names a newer version (1.1) than the app's (1.0). */
@RunWith(RobolectricTestRunner.class)
public class AppOutOfDateTest {

    @After
    public void upToDate() {
        AppHost.webService().setAppVersion("1.0");
    }

    private static AppHost logIn(String email) {
        AppHost.webService().addAccount(email, "pw", "Gil", "Ho");
        final AppHost host = AppHost.start(null);
        // The first click reaches the log-in form whose fields are filled next, and the second
        // click submits it.
        host.click(R.id.btn_login);
        ((EditText) host.view(R.id.ed_description)).setText("Work");
        ((EditText) host.view(R.id.ed_email)).setText(email);
        ((EditText) host.view(R.id.ed_password)).setText("pw");
        // Pumps until no progress dialog is on top, that is, until the request has been answered.
        return host.click(R.id.btn_login).pumpUntil(() -> !(host.dialog() instanceof ProgressDialog));
    }

    private static String message(AppHost host) {
        return ((TextView) host.view(R.id.text_message)).getText().toString();
    }

    @Test
    public void logInReportsItAndMainAsksForTheUpdate() {
        AppHost.webService().setAppVersion("1.1");
        final AppHost host = logIn("gil@example.com");
        assertEquals(host.top().getString(R.string.err_app_outdated), message(host));

        // Dismisses the message, goes back, and waits for the main screen's dialog.
        host.click(R.id.btn).back().pumpUntil(() -> host.dialog() != null);
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(host.top().getString(R.string.app_update_required_dlg), message(host));
        // Back does not close it
        host.back();
        assertEquals(host.top().getString(R.string.app_update_required_dlg), message(host));
        host.click(R.id.btn);
        // No top screen is left, because the app has closed after opening the update link.
        assertEquals(null, host.top());
        final Intent update = host.externalIntents.get(host.externalIntents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals(BuildConfiguration.getInstance().getWebSiteUrl(), update.getDataString());
    }

    @Test
    public void aVoIPCallIsRefused() {
        final AppHost host = logIn("hal@example.com").click(R.id.btn);
        // The version rises only after a successful log-in, so the refusal must come from the
        // check made when the call starts.
        AppHost.webService().setAppVersion("1.1");
        host.click(R.id.btn_call).click(R.id.btn_call_sip);
        assertTrue(host.top() instanceof VoiceCallActivity);
        host.pumpUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(host.top().getString(R.string.app_update_required_toast), ShadowToast.getTextOfLatestToast());
    }
}
