/*
 * Tests the main screen's profile jobs through AppHost: adding, editing and deleting guest
 * profiles, copying the dial-in number, sending invites, paging and going back. Profiles are
 * either typed into the profile form or stored in the database before the start. The helpers find
 * views on the page the pager shows, type into fields, and fake touches as a run of motion events.
 * The page indicator is checked by drawing it into a bitmap, which needs native graphics, and
 * scanning one row of pixels for coloured runs.
 */
package com.telvovia.sipphone.fccinternational.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.db.DbHelper;
import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.sipphone.fcccommon.model.LocalCallProfile;
import com.telvovia.sipphone.fcccommon.ui.CallProfilesAdapter;
import com.telvovia.sipphone.fcccommon.ui.LocalCallProfileActivity;
import com.telvovia.sipphone.fcccommon.ui.dialog.InviteDialog;
import com.telvovia.sipphone.fcccommon.ui.dialog.TwoButtonsDialog;
import com.telvovia.sipphone.fccinternational.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainJobsTest {
    private final Context mApp = RuntimeEnvironment.getApplication();

    /** Two guest profiles stored before the start, as an earlier run of the app left them. */
    private AppHost startWithTwoGuests() {
        store("Weekly sync", "+1 212 555 0100", "123456", "Ann Lee", "ann@example.com");
        store("Board call", "+44 20 7946 0000", "98765", "", "");
        return AppHost.start(null);
    }

    private void store(String description, String number, String code, String name, String email) {
        final LocalCallProfile profile = new LocalCallProfile();
        profile.setDescription(description);
        profile.setDialInPhoneNumber(number);
        profile.setGuestAccessCode(code);
        profile.setDisplayName(name);
        profile.setDisplayEmail(email);
        // Later tests count two profiles after two calls here, so each new profile ends up stored
        // by this call.
        DbHelper.updateCallProfile(mApp, profile);
    }

    private static ViewPager pager(AppHost host) {
        return (ViewPager) host.view(R.id.view_pager);
    }

    /** The view with this id on the page that the pager shows. */
    private static View onPage(AppHost host, int id) {
        final ViewPager pager = pager(host);
        // A ViewPager keeps neighbouring pages as children too, so a plain findViewById could hit
        // a view on a hidden page. Matching each child's tag to the adapter's current item picks
        // the page that is shown.
        final Object page = ((CallProfilesAdapter) pager.getAdapter()).getItemAt(pager.getCurrentItem());
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getTag() == page) {
                return pager.getChildAt(i).findViewById(id);
            }
        }
        // Returns null when no child carries the current item as its tag.
        return null;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(AppHost host, int id, String text) {
        ((EditText) host.view(id)).setText(text);
    }

    /** A finger put down on the view at (x0, y), moved to x1 and lifted. */
    private static void drag(AppHost host, View view, float x0, float x1, float y) {
        final long down = SystemClock.uptimeMillis();
        // One down, ten moves 10 ms apart, then an up at 110 ms. For x0 280 and x1 20, move 5 is
        // at 280 + (20 - 280) * 5 / 10 = 150.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x1, y, 0));
        // The pump lets page changes and clicks that the touches start run to their end.
        host.pump();
    }

    private static void swipe(AppHost host, float x0, float x1) {
        // Drags across the whole window at y 200. Going from 280 to 20 moves to the next page, and
        // going from 20 to 280 moves back.
        drag(host, host.top().getWindow().getDecorView(), x0, x1, 200);
    }

    private static void tap(AppHost host, View view, float x) {
        // The finger does not move, so the view gets a tap at x, halfway down.
        drag(host, view, x, x, view.getHeight() / 2f);
    }

    /** The indicator's bars as drawn, left to right: {centre x, colour}. */
    private static List<int[]> bars(View indicator) {
        final Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        // The row just above the bottom padding, where the bars are read.
        final int y = indicator.getHeight() - indicator.getPaddingBottom() - 1;
        final List<int[]> bars = new ArrayList<>();
        for (int x = 0; x < bitmap.getWidth(); x++) {
            final int colour = bitmap.getPixel(x, y);
            // A transparent pixel (0) is a gap between bars.
            if (colour != 0) {
                int end = x;
                // Widens the run while the colour stays the same. A run from 10 to 19 gives a
                // centre of (10 + 19) / 2 = 14. Setting x to end makes the loop go on after the
                // run.
                while (end + 1 < bitmap.getWidth() && bitmap.getPixel(end + 1, y) == colour) {
                    end++;
                }
                bars.add(new int[]{(x + end) / 2, colour});
                x = end;
            }
        }
        return bars;
    }

    private static int selectedBar(View indicator) {
        final List<int[]> bars = bars(indicator);
        for (int i = 0; i < bars.size(); i++) {
            // The colour that these tests take as the selected bar's.
            if (bars.get(i)[1] == 0xff33b5e5) {
                return i;
            }
        }
        // Returns -1 when no bar has that colour.
        return -1;
    }

    @Test
    public void addGuestProfiles() {
        // No profiles are stored, so the start shows the screen for adding a first profile.
        final AppHost host = AppHost.start(null);
        host.click(R.id.btn_guest);
        assertTrue(host.top() instanceof LocalCallProfileActivity);
        type(host, R.id.ed_description, "Weekly sync");
        type(host, R.id.ed_phone_number_phone_number, "+1 212 555 0100");
        // Typed with a space; the page later shows 123456, so the space is dropped.
        type(host, R.id.ed_access_code, "123 456");
        host.click(R.id.btn_apply);

        assertTrue(host.top() instanceof MainActivity);
        assertEquals(host.top().getString(R.string.first_account_message), text(host.view(R.id.text_message)));
        // The first-profile message has a button, which is clicked before the page is read.
        host.click(R.id.btn);
        assertEquals("Weekly sync", text(onPage(host, R.id.text_description)));
        assertEquals("123456", text(onPage(host, R.id.text_single_access_code)));

        // With one profile, the next page is the add page, where the guest button is found again.
        swipe(host, 280, 20);
        host.click(R.id.btn_guest);
        type(host, R.id.ed_description, "Board call");
        type(host, R.id.ed_phone_number_phone_number, "+44 20 7946 0000");
        type(host, R.id.ed_access_code, "98765");
        host.click(R.id.btn_apply);

        assertNull(host.dialog());
        assertEquals("Board call", text(onPage(host, R.id.text_description)));
        final List<CallProfile> profiles = DbHelper.getCallProfiles(mApp);
        assertEquals(2, profiles.size());
        assertEquals("98765", ((LocalCallProfile) profiles.get(1)).getGuestAccessCode());
        // Three pages: the two profiles plus the add page, which the indicator test shows as the
        // last page.
        assertEquals(3, pager(host).getAdapter().getCount());
    }

    @Test
    public void editGuestProfile() {
        final AppHost host = startWithTwoGuests();
        // The menu acts on the page that is shown, which is the first profile after the start.
        host.click(R.id.btn_menu).click(R.id.menu_item_edit);
        assertTrue(host.top() instanceof LocalCallProfileActivity);
        // The stored display email is loaded into the form.
        assertEquals("ann@example.com", text(host.view(R.id.ed_display_email)));
        type(host, R.id.ed_description, "Weekly sync (EU)");
        type(host, R.id.ed_phone_number_phone_number, "+33 1 70 36 99 00");
        type(host, R.id.ed_access_code, "555111");
        host.click(R.id.btn_apply);

        assertTrue(host.top() instanceof MainActivity);
        assertEquals("Weekly sync (EU)", text(onPage(host, R.id.text_description)));
        assertEquals("555111", text(onPage(host, R.id.text_single_access_code)));
        // The display name was not edited, yet it must survive the save.
        assertEquals("Ann Lee", text(onPage(host, R.id.text_display_name)));
        final List<CallProfile> profiles = DbHelper.getCallProfiles(mApp);
        assertEquals(2, profiles.size());
        assertEquals("Weekly sync (EU)", profiles.get(0).getDescription());
        assertEquals("555111", ((LocalCallProfile) profiles.get(0)).getGuestAccessCode());
        // Only the prefix is checked, because the stored form of the number is not fixed by this
        // test.
        assertTrue(((LocalCallProfile) profiles.get(0)).getDialInPhoneNumber().startsWith("+33"));
    }

    @Test
    public void deleteProfileAfterConfirmation() {
        final AppHost host = startWithTwoGuests();
        host.click(R.id.btn_menu).click(R.id.menu_item_delete);
        assertTrue(host.dialog() instanceof TwoButtonsDialog);
        // The left button leaves both profiles; the right button, at the next step, deletes one.
        host.click(R.id.btn_left);
        assertEquals(2, DbHelper.getCallProfiles(mApp).size());
        assertEquals("Weekly sync", text(onPage(host, R.id.text_description)));

        host.click(R.id.btn_menu).click(R.id.menu_item_delete).click(R.id.btn_right);
        assertNull(host.dialog());
        final List<CallProfile> profiles = DbHelper.getCallProfiles(mApp);
        assertEquals(1, profiles.size());
        assertEquals("Board call", profiles.get(0).getDescription());
        // Two pages: the remaining profile and the add page.
        assertEquals(2, pager(host).getAdapter().getCount());
        assertEquals("Board call", text(onPage(host, R.id.text_description)));
    }

    @Test
    public void tapOnTheNumberCopiesTheDialInNumber() {
        final AppHost host = startWithTwoGuests();
        onPage(host, R.id.phone_number).performClick();
        host.pump();

        final ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        // The number without spaces, two commas, the access code and a hash.
        assertEquals("+12125550100,,123456#", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(mApp.getString(R.string.phone_number_copied), text(host.view(R.id.text_message)));
    }

    @Test
    public void aGuestWithoutAnAccessCodeCopiesTheNumberAlone() {
        store("Open line", "+1 212 555 0100", "", "", "");
        final AppHost host = AppHost.start(null);
        onPage(host, R.id.phone_number).performClick();
        host.pump();

        final ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        // With no access code, neither the commas nor the hash are added.
        assertEquals("+12125550100", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void inviteHandsSmsAndEmailToAndroid() {
        final ResolveInfo smsApp = new ResolveInfo();
        smsApp.activityInfo = new ActivityInfo();
        smsApp.activityInfo.packageName = "sms.app";
        smsApp.activityInfo.name = "sms.app.Compose";
        // Lets the package manager resolve an sms view intent to an app outside this package, so
        // the invite has an sms app to hand to.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "", null)), smsApp);
        final AppHost host = startWithTwoGuests();

        host.click(R.id.btn_menu).click(R.id.menu_item_invite);
        assertTrue(host.dialog() instanceof InviteDialog);
        // The date picker's first child is its list of days; selecting the next visible row picks
        // the day after, which is asserted as tomorrow.
        final ListView days = (ListView) ((ViewGroup) host.view(R.id.picker_date)).getChildAt(0);
        days.setSelection(days.getFirstVisiblePosition() + 1);
        host.pump();
        host.click(R.id.btn_left);

        // The sms intent is the first intent kept for another app.
        final Intent sms = host.externalIntents.get(0);
        assertEquals("sms", sms.getData().getScheme());
        final String body = sms.getStringExtra("sms_body");
        final Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertTrue(body, body.contains(DateFormat.getDateInstance().format(tomorrow.getTime())));
        // The body carries the number and code both as formatted for reading and as the dial
        // string.
        assertTrue(body, body.contains("+1 212-555-0100") && body.contains("123-456#")
                && body.contains("+12125550100,,123456#"));

        host.click(R.id.btn_menu).click(R.id.menu_item_invite).click(R.id.btn_right);
        // The second external intent carries the email intent in its EXTRA_INTENT.
        final Intent email = host.externalIntents.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        final String text = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("123-456#") && text.contains("+1 212-555-0100"));
    }

    @Test
    public void pageIndicatorAndPagerMoveTogether() {
        final AppHost host = startWithTwoGuests();
        final View indicator = host.view(R.id.page_indicator);
        // Three bars for the three pages, with the first selected after the start.
        assertEquals(3, bars(indicator).size());
        assertEquals(0, selectedBar(indicator));

        swipe(host, 280, 20);
        assertEquals(1, pager(host).getCurrentItem());
        assertEquals(1, selectedBar(indicator));

        // Taps the centre x of the third bar.
        tap(host, indicator, bars(indicator).get(2)[0]);
        assertEquals(2, pager(host).getCurrentItem());
        assertEquals(2, selectedBar(indicator));
        // The third page is the add page, whose title is the add-account string.
        assertEquals(mApp.getString(R.string.add_account), text(host.view(R.id.title)));

        // The add page's indicator takes no taps; a swipe back does.
        tap(host, indicator, bars(indicator).get(0)[0]);
        assertEquals(2, pager(host).getCurrentItem());
        swipe(host, 20, 280);
        assertEquals(1, pager(host).getCurrentItem());
        assertEquals(1, selectedBar(indicator));
    }

    @Test
    public void backClosesMenuThenCallButtonsThenScreen() {
        final AppHost host = startWithTwoGuests();
        host.click(R.id.btn_menu);
        assertTrue(host.view(R.id.menu).isShown());
        host.back();
        assertFalse(host.view(R.id.menu).isShown());

        host.click(R.id.btn_call);
        assertTrue(host.view(R.id.call_buttons_group).isShown());
        host.back();
        assertFalse(host.view(R.id.call_buttons_group).isShown());
        assertTrue(host.top() instanceof MainActivity);

        swipe(host, 280, 20);
        swipe(host, 280, 20);
        assertEquals(2, pager(host).getCurrentItem());
        // On the last page, back moves one page left; on page 1, the next back closes the screen
        // rather than moving to page 0.
        host.back();
        assertEquals(1, pager(host).getCurrentItem());
        host.back();
        assertNull(host.top());
    }
}
