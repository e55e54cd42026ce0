/*
 * Fills the guest profile form with empty, then bad, then good input. It checks which fields Apply
 * marks as selected and that nothing is stored while any mark remains. It also checks how the good
 * input is normalized when stored.
 */
package com.telvovia.sipphone.fcccommon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.db.DbHelper;
import com.telvovia.sipphone.fcccommon.model.LocalCallProfile;
import com.telvovia.sipphone.fccinternational.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalCallProfileActivityTest {

    private static void type(AppHost host, int id, String text) {
        ((EditText) host.view(id)).setText(text);
    }

    /** Which fields Apply marked, in form order: description, display e-mail, number, code. */
    private static String marked(AppHost host) {
        host.click(R.id.btn_apply);
        // A rejected Apply leaves the form open and the database empty.
        assertTrue(host.top() instanceof LocalCallProfileActivity);
        assertEquals(0, DbHelper.getCallProfiles(host.top()).size());
        // The phone number is marked on its outer phone_number view, while text goes into
        // ed_phone_number_phone_number.
        final int[] ids = {R.id.ed_description, R.id.ed_display_email, R.id.phone_number, R.id.ed_access_code};
        final StringBuilder marked = new StringBuilder();
        for (int id : ids) {
            marked.append(host.view(id).isSelected() ? 'x' : '-');
        }
        return marked.toString();
    }

    @Test
    public void applyMarksEachBadFieldAndStoresNothing() {
        final AppHost host = AppHost.start(null);
        host.click(R.id.btn_guest);
        // On an empty form only the description and the number are marked, so an empty e-mail or
        // access code is accepted.
        assertEquals("x-x-", marked(host));

        type(host, R.id.ed_description, "  ");
        type(host, R.id.ed_display_email, "ann@");
        type(host, R.id.ed_phone_number_phone_number, "12+34");
        type(host, R.id.ed_access_code, "12a4");
        // A blank description, an e-mail without a domain, a plus sign that is not leading and a
        // letter in the code each fail.
        assertEquals("xxxx", marked(host));

        type(host, R.id.ed_description, "Sales");
        type(host, R.id.ed_display_email, "Ann@Example.com");
        type(host, R.id.ed_phone_number_phone_number, "+1 (212) 555-0100");
        type(host, R.id.ed_access_code, "12-34 56");
        host.click(R.id.btn_apply);

        // When stored, the e-mail is lowercased and the code is stripped of its dash and space.
        final LocalCallProfile stored = (LocalCallProfile) DbHelper.getCallProfiles(host.top()).get(0);
        assertEquals("ann@example.com", stored.getDisplayEmail());
        assertEquals("123456", stored.getGuestAccessCode());
        assertEquals("Sales", stored.getDescription());
    }
}
