/*
 * Covers the online profile editor and the account proxies. The first test logs in, opens the
 * editor and reloads the account after the service has changed its host code. It then picks the
 * participant code, a privacy option and a country, and checks what Apply stored. The second test
 * calls the save and lookup proxies directly with a configuration loaded from the factory. It
 * covers a successful save, a duplicate e-mail, a lookup by dial-in number, access code and PIN,
 * and a wrong PIN.
 */
package com.telvovia.sipphone.fcccommon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.config.AppConfiguration;
import com.telvovia.sipphone.fcccommon.config.AppConfigurationFactory;
import com.telvovia.sipphone.fcccommon.db.DbHelper;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType2;
import com.telvovia.sipphone.fcccommon.serverapi.ServerApiException;
import com.telvovia.sipphone.fcccommon.serverapi.ServerApiFCC2GetAccountByPhoneAccessCodePinProxy;
import com.telvovia.sipphone.fcccommon.serverapi.ServerApiFCC2SaveAccountProxy;
import com.telvovia.sipphone.fccinternational.AppHost;
import com.telvovia.sipphone.fccinternational.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OnlineCallProfileActivityTest {

    /**
     * Clicks a country row by building its view from the adapter, then pumps so that the selection
     * is handled.
     */
    private static void pickCountry(AppHost host, int position) {
        final ListView list = (ListView) host.view(R.id.list);
        // The position is passed both as the position and as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.pump();
    }

    @Test
    public void editReloadsChoosesCodeCountryAndPrivacyAndApplies() {
        AppHost.webService().addAccount("eve@example.com", "pw", "Eve", "Ng");
        final Map<String, String> account = AppHost.webService().getAccountState("eve@example.com");
        final AppHost host = AppHost.start(null);
        host.click(R.id.btn_login);
        ((EditText) host.view(R.id.ed_description)).setText("Work");
        ((EditText) host.view(R.id.ed_email)).setText("eve@example.com");
        ((EditText) host.view(R.id.ed_password)).setText("pw");
        host.click(R.id.btn_login).pumpUntil(() -> host.top() instanceof MainActivity).click(R.id.btn);

        host.click(R.id.btn_menu).click(R.id.menu_item_edit);
        assertTrue(host.top() instanceof OnlineCallProfileActivity);
        // The service has given the account a new host code since the login
        final String hostCode = AppHost.webService().renewHostAccessCode("eve@example.com");
        // Reload fetches the account again, and the lack of any dialog afterwards means it did not
        // fail.
        host.click(R.id.menu_item_reload).pumpUntil(() -> !(host.dialog() instanceof ProgressDialog));
        assertEquals(null, host.dialog());
        // The participant code is unchanged, while the host code shows the renewed one.
        assertEquals(account.get("access_code"), ((TextView) host.view(R.id.text_participant_access_code)).getText().toString());
        assertEquals(hostCode, ((TextView) host.view(R.id.text_host_access_code)).getText().toString());

        // These two choices show up below as active access code type 1 and calling privacy 1.
        host.click(R.id.participant_code_group).click(R.id.privacy_dont_allow_send_identity_group);
        // The user picks the wrong country first (rows: United States first, then by name)
        host.click(R.id.phone_number);
        // Picking row 2 and then row 1 checks that the later pick replaces the earlier one, and
        // row 1 ends as AU.
        pickCountry(host, 2);
        host.click(R.id.phone_number);
        pickCountry(host, 1);
        host.click(R.id.btn_apply);

        assertTrue(host.top() instanceof MainActivity);
        final OnlineCallProfileFCCType2 stored = (OnlineCallProfileFCCType2) DbHelper.getCallProfiles(host.top()).get(0);
        assertEquals(1, stored.getActiveAccessCodeType());
        assertEquals(account.get("access_code"), stored.getActiveAccessCode());
        assertEquals(hostCode, stored.getHostAccessCode());
        assertEquals(1, stored.getCallingPrivacy());
        assertEquals("AU", stored.getActiveCountryProfile().getCountryIsoCode());
    }

    @Test
    public void savesAccountDetailsAndFindsTheAccountByDialInNumberCodeAndPin() throws Exception {
        AppHost.webService().addAccount("kim@example.com", "pw", "Kim", "Li");
        // addAccount returns the key that getAccountState takes.
        final Map<String, String> ray = AppHost.webService().getAccountState(
                AppHost.webService().addAccount("ray@example.com", "pw", "Ray", "Ho"));
        final AppConfiguration config = (AppConfiguration) new AppConfigurationFactory().loadConfiguration();
        // The proxy acts for the ray account and is authorized with its id and access token.
        final ServerApiFCC2SaveAccountProxy save = new ServerApiFCC2SaveAccountProxy(config, ray.get("id"), ray.get("access_token"));
        // Sets new names, an e-mail and PIN 4321, and the reply carries the saved values.
        final OnlineCallProfileFCCType2 saved = save.save("Raymond", "Hope", "raymond@example.com", "4321");
        assertEquals("Raymond Hope raymond@example.com", saved.getName() + " " + saved.getEmail());
        try {
            // This e-mail already belongs to the other account, so the service refuses it as a
            // duplicate.
            save.save("Ray", "Ho", "kim@example.com", "");
            fail();
        } catch (ServerApiException e) {
            assertEquals(ServerApiException.ERROR_DUPLICATE_RECORD, e.getError());
        }

        // The account is found through the saved profile's dial-in number, the ray account's
        // participant code and the PIN just set. That this lookup works shows the refused save
        // left the PIN at 4321.
        final OnlineCallProfileFCCType2 found = new ServerApiFCC2GetAccountByPhoneAccessCodePinProxy(config,
                saved.getActiveDialInPhoneNumber(), ray.get("access_code"), "4321").getAccount();
        assertEquals(ray.get("id") + " " + ray.get("host_access_code") + " " + ray.get("access_code"),
                found.getOnlineId() + " " + found.getHostAccessCode() + " " + found.getParticipantAccessCode());
        try {
            // The same number and code with a PIN that does not match yields not found rather than
            // some other error.
            new ServerApiFCC2GetAccountByPhoneAccessCodePinProxy(config, saved.getActiveDialInPhoneNumber(),
                    ray.get("access_code"), "1234").getAccount();
            fail();
        } catch (ServerApiException e) {
            assertEquals(ServerApiException.ERROR_OBJECT_NOT_FOUND, e.getError());
        }
    }
}
