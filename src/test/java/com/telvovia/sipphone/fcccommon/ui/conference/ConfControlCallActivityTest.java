/*
 * Drives the conference console, ConfControlCallActivity, for an online host profile. openConsole
 * starts it with the profile's access code type set. startConsole then waits until the attendee
 * list shows "Bob Stone", the state the later tests begin from. openConsole sets mHost and
 * mProfile, and every helper reads them, so a test must call it first. Helpers find attendee rows
 * by the text they show and open an attendee's action menu the same way. The tests cover refusing
 * a participant, attendee actions, toolbar toggles and mute mode, the Q&A queue, preferences and
 * help, and the back-menu choices.
 */
package com.telvovia.sipphone.fcccommon.ui.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType2;
import com.telvovia.sipphone.fcccommon.service.IVoIPClientService;
import com.telvovia.sipphone.fcccommon.service.VoIPClientService;
import com.telvovia.sipphone.fcccommon.ui.VoiceCallActivity;
import com.telvovia.sipphone.fccinternational.ui.MainActivity;
import com.telvovia.sipphone.fcccommon.ui.conference.view.ConfToggleButtonView;
import com.telvovia.sipphone.fccinternational.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class ConfControlCallActivityTest {

    /**
     * Set by openConsole; each helper below reads it.
     */
    private AppHost mHost;
    /**
     * Kept so a test can reopen the console with the same profile.
     */
    private OnlineCallProfileFCCType2 mProfile;

    /** The console as another build starts it: the profile of an online account as the extra, dialling this code type. */
    private AppHost openConsole(String email, int accessCodeType) {
        AppHost.webService();
        mHost = AppHost.start(null);
        mProfile = mHost.onlineProfile(email, "Carol", "Host");
        // Chooses which of the account's codes the console dials, host or participant.
        mProfile.setActiveAccessCodeType(accessCodeType);
        return mHost.startScreen(new Intent(mHost.top(), ConfControlCallActivity.class).putExtra("KEY_CALL_PROFILE", mProfile));
    }

    /** The console of the account's host (the host's code). */
    private AppHost startConsole(String email) {
        openConsole(email, OnlineCallProfileFCCType2.ACCESS_CODE_HOST);
        // The list fills after the screen opens. A row for Bob Stone marks it loaded.
        mHost.await(() -> attendees().getAdapter() != null && row("Bob Stone") != null);
        return mHost;
    }

    @Test
    public void theConsoleRefusesAParticipantAndEndsTheCall() {
        // A participant's code is refused: the console shows a toast and returns to MainActivity.
        openConsole("guest@example.com", OnlineCallProfileFCCType2.ACCESS_CODE_PARTICIPANT).await(() -> mHost.top() instanceof MainActivity);
        assertEquals(text(R.string.conference_permission_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(String.valueOf(mHost.top()), mHost.top() instanceof MainActivity);
    }

    private ListView attendees() {
        return (ListView) mHost.view(R.id.conf_tab_attendees).findViewById(R.id.conf_list_attendees);
    }

    /**
     * Each candidate row is built afresh from the adapter, so rows scrolled off screen are found
     * too. Only view type 0 is searched, which skips rows of other types. Returns null when no row
     * shows the text.
     */
    private View row(String text) {
        final ListView list = attendees();
        for (int i = 0; i < list.getAdapter().getCount(); ++i) {
            if (list.getAdapter().getItemViewType(i) == 0) {
                final View row = list.getAdapter().getView(i, null, list);
                if (AppHost.shows(row, text)) {
                    return row;
                }
            }
        }
        return null;
    }

    private String text(int id) {
        return mHost.top().getString(id);
    }

    private AppHost attendeeAction(String attendee, int action) {
        // Taps the row showing the attendee's name to open its menu, then picks the entry labelled
        // with the given string.
        return mHost.clickItem(attendees(), attendee).clickItem(R.id.list, text(action));
    }

    @Test
    public void attendeesAreListedSearchedAndHandledFromTheirMenu() {
        startConsole("attendees@example.com");
        assertNotNull(row("Carol Host"));
        assertNotNull(row("Alice Walker"));
        // Three attendees: Carol Host, Alice Walker and Bob Stone.
        assertEquals("3", ((TextView) mHost.view(R.id.conf_text_participants_count)).getText().toString());

        // search narrows the list; with the invite row hidden, the row after the attendees asks for contacts
        ((EditText) mHost.view(R.id.conf_attendees_text_search)).setText("alice");
        mHost.click(R.id.conf_attendees_btn_search);
        assertNotNull(row("Alice Walker"));
        assertEquals(null, row("Bob Stone"));
        final ListView list = attendees();
        // Position 1 is the row just after the single match. Tapping it asks for READ_CONTACTS and
        // opens no dialog.
        list.performItemClick(null, 1, 1);
        mHost.pump();
        assertEquals(null, mHost.dialog());
        assertEquals(Manifest.permission.READ_CONTACTS,
                shadowOf(mHost.top()).getLastRequestedPermission().requestedPermissions[0]);
        // the clear button at the field's right end empties it, also when the finger slides up off the icon
        final EditText search = (EditText) mHost.view(R.id.conf_attendees_text_search);
        // Two pixels from the right edge lands on the clear icon.
        final float x = search.getWidth() - 2;
        final long down = SystemClock.uptimeMillis();
        search.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, search.getHeight() / 2f, 0));
        // The finger moves up to y = 1 and lifts there, off the icon, yet the field still clears.
        search.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x, 1, 0));
        search.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, 1, 0));
        assertEquals("", search.getText().toString());
        // Searching with the empty field brings back the full list for the steps below.
        mHost.click(R.id.conf_attendees_btn_search);

        attendeeAction("Bob Stone", R.string.conference_attendee_mute);
        assertEquals(View.VISIBLE, row("Bob Stone").findViewById(R.id.img_muted).getVisibility());
        attendeeAction("Bob Stone", R.string.conference_attendee_hold);
        assertEquals(View.VISIBLE, row("Bob Stone").findViewById(R.id.img_on_hold).getVisibility());

        attendeeAction("Bob Stone", R.string.conference_attendee_custom_name);
        ((EditText) mHost.view(R.id.dlg_edit_text)).setText("");
        mHost.click(R.id.btn_right);
        // An empty name is refused with an error in the same dialog, and back closes it before the
        // retry.
        assertTrue(AppHost.shows(mHost.dialog().getWindow().getDecorView(), text(R.string.conference_empty_custom_name_error)));
        mHost.back();
        attendeeAction("Bob Stone", R.string.conference_attendee_custom_name);
        ((EditText) mHost.view(R.id.dlg_edit_text)).setText("Robert");
        mHost.click(R.id.btn_right);
        // From here the row is found by its custom name, "Robert".
        assertNotNull(row("Robert"));

        attendeeAction("Robert", R.string.conference_attendee_drop);
        assertEquals(null, row("Robert"));
        // Dropping removes the row, so the count goes from 3 to 2.
        assertEquals("2", ((TextView) mHost.view(R.id.conf_text_participants_count)).getText().toString());
    }

    private ConfToggleButtonView toggle(int id) {
        return (ConfToggleButtonView) mHost.view(id);
    }

    private boolean shown(String attendee, int icon) {
        return row(attendee).findViewById(icon).getVisibility() == View.VISIBLE;
    }

    @Test
    public void toolbarTogglesAndMuteModeTakeEffect() {
        startConsole("toolbar@example.com");
        mHost.click(R.id.conf_btn_lock).click(R.id.conf_btn_record).click(R.id.conf_btn_hold);
        assertTrue(toggle(R.id.conf_btn_lock).isOn());
        assertTrue(toggle(R.id.conf_btn_record).isOn());
        assertTrue(toggle(R.id.conf_btn_hold).isOn());
        // Hold on the toolbar puts both guests on hold.
        assertTrue(shown("Alice Walker", R.id.img_on_hold) && shown("Bob Stone", R.id.img_on_hold));
        mHost.click(R.id.conf_btn_hold).click(R.id.conf_btn_lock);
        assertFalse(toggle(R.id.conf_btn_lock).isOn());
        assertFalse(toggle(R.id.conf_btn_hold).isOn());
        assertFalse(shown("Alice Walker", R.id.img_on_hold));

        final Spinner muteMode = (Spinner) mHost.view(R.id.conf_spinner_mute_mode);
        muteMode.setSelection(1);
        mHost.pump();
        assertEquals(1, muteMode.getSelectedItemPosition());
        // speakers are muted; the host and the listeners are not touched
        assertTrue(shown("Alice Walker", R.id.img_muted));
        assertFalse(shown("Carol Host", R.id.img_muted));
        muteMode.setSelection(0);
        mHost.pump();
        assertFalse(shown("Alice Walker", R.id.img_muted));
    }

    private ListView questions() {
        return (ListView) mHost.view(R.id.conf_tab_qa_attendees).findViewById(R.id.conf_list_attendees);
    }

    /** What an attendee's phone sends to the bridge: a raised hand. */
    private void raiseHand(long sessionId) throws Exception {
        // Binds to the VoIP service and sends the raise-hand message. The request id is "900"
        // followed by the session id, so 1002 gives 9001002.
        IVoIPClientService.Stub.asInterface(mHost.service.onBind(new Intent(mHost.service, VoIPClientService.class)))
                .sendMessage("QA-REQUEST 900" + sessionId + " " + sessionId + " True");
        mHost.pump();
    }

    @Test
    public void qaTabButtonsRunTheQuestionQueue() throws Exception {
        startConsole("qa@example.com");
        mHost.click(R.id.conf_toolbar_text_qa).click(R.id.conf_qa_message_button);
        assertEquals(View.VISIBLE, questions().getVisibility());
        // Opening Q&A moves the mute mode spinner to position 3. Exiting puts it back at 0.
        assertEquals(3, ((Spinner) mHost.view(R.id.conf_spinner_mute_mode)).getSelectedItemPosition());
        raiseHand(1002);
        raiseHand(1003);
        assertEquals(2, questions().getAdapter().getCount());

        mHost.click(R.id.conf_qa_btn_next_question);
        // Next question gives the floor to a queued hand, here shown as the talk icon on Alice
        // Walker's row, and removes it from the queue.
        assertTrue(shown("Alice Walker", R.id.img_qa_talk));
        assertEquals(1, questions().getAdapter().getCount());
        mHost.click(R.id.conf_qa_btn_clear_queue);
        assertEquals(0, questions().getAdapter().getCount());
        mHost.click(R.id.conf_qa_btn_exit_qa);
        assertEquals(View.VISIBLE, mHost.view(R.id.conf_qa_message_button).getVisibility());
        assertEquals(0, ((Spinner) mHost.view(R.id.conf_spinner_mute_mode)).getSelectedItemPosition());
    }

    @Test
    public void preferencesTabLoadsAndSavesAndHelpTabShowsTheHelpPage() throws Exception {
        startConsole("tabs@example.com");
        mHost.click(R.id.conf_toolbar_text_preferences);
        final ConfToggleButtonView tones = toggle(R.id.conf_pref_btn_entry_exit_tones);
        // Save stays disabled until the preferences have loaded, and again while a save runs. Its
        // being enabled marks each round trip done.
        mHost.await(() -> mHost.view(R.id.conf_pref_btn_save).isEnabled());
        assertFalse(tones.isOn());
        mHost.click(R.id.conf_pref_btn_entry_exit_tones).click(R.id.conf_pref_btn_save);
        mHost.await(() -> mHost.view(R.id.conf_pref_btn_save).isEnabled());
        // The server holds the toggled setting as "on".
        assertEquals("on", AppHost.webService().getAccountState("tabs@example.com").get("entry_and_exit_tone"));

        mHost.click(R.id.conf_toolbar_text_help);
        final WebView help = (WebView) mHost.view(R.id.conf_help_web_view);
        assertEquals("file:///android_asset/conf_help.html", shadowOf(help).getLastLoadedUrl());
        // Opening the asset throws if conf_help.html is not packaged, failing the test.
        mHost.top().getAssets().open("conf_help.html").close();
    }

    @Test
    public void backOffersLeavingEndingOrSwitchingToVoice() {
        startConsole("leave@example.com");
        // The custom name tells the cases apart: it survives leaving but not ending the
        // conference.
        attendeeAction("Bob Stone", R.string.conference_attendee_custom_name);
        ((EditText) mHost.view(R.id.dlg_edit_text)).setText("Robert");
        mHost.click(R.id.btn_right);

        // leaving: the conference goes on without this call
        mHost.back().clickItem(R.id.list, text(R.string.conference_action_drop_call));
        mHost.await(() -> mHost.top() instanceof MainActivity);
        assertTrue(String.valueOf(mHost.top()), mHost.top() instanceof MainActivity);
        // Reopened with the same profile to rejoin the running conference.
        mHost.startScreen(new Intent(mHost.top(), ConfControlCallActivity.class).putExtra("KEY_CALL_PROFILE", mProfile));
        mHost.await(() -> row("Robert") != null);

        // ending: everyone is dropped; the next call finds a new conference
        mHost.back().clickItem(R.id.list, text(R.string.conference_action_drop_conference));
        mHost.await(() -> mHost.top() instanceof MainActivity);
        assertTrue(mHost.top() instanceof MainActivity);
        mHost.startScreen(new Intent(mHost.top(), ConfControlCallActivity.class).putExtra("KEY_CALL_PROFILE", mProfile));
        // The new conference shows the original name again, Bob Stone instead of Robert.
        mHost.await(() -> row("Bob Stone") != null);

        // the voice panel adds audio; then switching moves to the voice call screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // RECORD_AUDIO is granted first so the voice panel can start audio without a prompt.
        mHost.click(R.id.btn_conference_voice);
        assertEquals(View.VISIBLE, mHost.view(R.id.conf_voice_panel).getVisibility());
        mHost.click(R.id.voice_call_btn_start_call);
        // The host's row shows the VoIP voice icon once audio is added.
        assertTrue(shown("Carol Host", R.id.img_role_voice_voip));
        mHost.back().clickItem(R.id.list, text(R.string.conference_action_switch_to_voice));
        // Switching moves straight to the voice call screen.
        assertTrue(mHost.top() instanceof VoiceCallActivity);
        // hangs up there, so no audio outlives the test
        mHost.click(R.id.voice_call_btn_end_call).await(() -> mHost.top() instanceof MainActivity);
    }
}
