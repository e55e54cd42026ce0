/*
 * Runs SIP voice calls under Robolectric with VoIPClientWrapper shadowed by DtmfRecordingEngine,
 * which logs each DTMF code before passing it on. callFromMainScreen stores a guest profile and
 * starts a SIP call from the main screen. The tests check which DTMF command rows a participant's
 * code and a host's login each offer. They also walk the in-call controls (mute, hold, audio
 * route, keypad, audio preferences) and watch a refused call play a busy tone and close. Each test
 * ends the call or lets it close, and the last two check that MainActivity is on top again.
 */
package com.telvovia.sipphone.fcccommon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.db.DbHelper;
import com.telvovia.sipphone.fcccommon.model.LocalCallProfile;
import com.telvovia.sipphone.fcccommon.voipcore.EchoControlStatus;
import com.telvovia.sipphone.fcccommon.voipcore.VoIPClientWrapper;
import com.telvovia.sipphone.fccinternational.AppHost;
import com.telvovia.sipphone.fccinternational.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.engine.ShadowVoIPClientWrapper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceCallTest.DtmfRecordingEngine.class)
public class VoiceCallTest {

    /** The engine stand-in, keeping the DTMF codes it is sent. */
    @Implements(VoIPClientWrapper.class)
    public static class DtmfRecordingEngine extends ShadowVoIPClientWrapper {
        /**
         * Static, so it is shared by every engine instance.
         * callFromMainScreenRunsItsControlsAndEnds compares the whole list, so the order of sends
         * is part of what it checks.
         */
        static final List<String> sDtmf = new ArrayList<>();

        @Implementation
        @Override
        protected void jniSendDtmf(String dtmfCode) {
            sDtmf.add(dtmfCode);
            // Passes the code on after logging it, so the call behaves as without the logging.
            super.jniSendDtmf(dtmfCode);
        }
    }

    /** A stored guest profile with this access code, called from the main screen: call button, then SIP call. */
    private static AppHost callFromMainScreen(String accessCode) {
        AppHost.webService();
        final LocalCallProfile profile = new LocalCallProfile();
        profile.setDescription("Team");
        profile.setDialInPhoneNumber("+12125550100");
        profile.setGuestAccessCode(accessCode);
        // Written straight to the database, so the main screen lists the profile without any
        // login.
        DbHelper.addCallProfile(RuntimeEnvironment.getApplication(), profile);
        // Callers grant the permissions the call screen asks for with allowPermissions. The
        // refused-call test arms its refusal before doing so.
        return AppHost.start(null).click(R.id.btn_call).click(R.id.btn_call_sip);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static int image(AppHost host, int id) {
        return shadowOf(((ImageButton) host.view(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps a row of a DTMF or settings tab, then the button that the row shows. */
    private static View tapRowButton(AppHost host, int padId, int row, int buttonId) {
        final View rowView = ((ViewGroup) host.view(padId)).getChildAt(row);
        rowView.performClick();
        // Pumping after each click lets posted UI work finish before the next step.
        host.pump();
        rowView.findViewById(buttonId).performClick();
        host.pump();
        // The caller reads this button's text after the click, for example "Off" for the first
        // settings row.
        return rowView.findViewById(buttonId);
    }

    /** The codes of the DTMF tab's command rows. */
    private static List<String> commandRows(AppHost host) {
        // Clicking the DTMF tab first makes its pad the one on screen before the rows are read.
        final ViewGroup pad = (ViewGroup) host.click(R.id.voice_call_tab_dtmf).view(R.id.voice_call_dtmfpad);
        final List<String> codes = new ArrayList<>();
        for (int i = 0; i < pad.getChildCount(); i++) {
            codes.add(text(pad.getChildAt(i).findViewById(R.id.code)));
        }
        return codes;
    }

    @Test
    public void aGuestWithTheParticipantsCodeIsOfferedTheParticipantsCommands() {
        AppHost.webService().addAccount("pat@example.com", "pw", "Pat", "Host");
        final AppHost host = callFromMainScreen(AppHost.webService().getAccountState("pat@example.com").get("access_code"));
        // The participant's code offers only *2 and *6. The host gets eleven rows in the next
        // test.
        assertEquals(Arrays.asList("*2", "*6"), commandRows(host.allowPermissions()));
        host.click(R.id.voice_call_btn_end_call);
    }

    /** The account's holder logs in; the profile dials the host's code. */
    @Test
    public void theHostIsOfferedTheHostsCommands() {
        AppHost.webService().addAccount("ivy@example.com", "pw", "Ivy", "Host");
        final AppHost host = AppHost.start(null).click(R.id.btn_login);
        ((EditText) host.view(R.id.ed_description)).setText("Work");
        ((EditText) host.view(R.id.ed_email)).setText("ivy@example.com");
        ((EditText) host.view(R.id.ed_password)).setText("pw");
        host.click(R.id.btn_login).pumpUntil(() -> host.top() instanceof MainActivity).click(R.id.btn)
                .click(R.id.btn_call).click(R.id.btn_call_sip).allowPermissions();
        assertEquals(Arrays.asList("*2", "*5", "*6", "*7", "*8", "*91", "##", "#1", "#2", "#3", "#4"), commandRows(host));
        host.click(R.id.voice_call_btn_end_call);
    }

    @Test
    public void callFromMainScreenRunsItsControlsAndEnds() {
        final AppHost host = callFromMainScreen("222").allowPermissions();
        assertTrue(host.top() instanceof VoiceCallActivity);
        // Three seconds of main-looper time let the call connect and its clock run. The text reads
        // 00:02 or 00:03 depending on when counting began.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.pump();
        // "+12125550100" is shown formatted, followed by the access code "222".
        assertEquals("+1 212-555-0100 / 222", text(host.view(R.id.voice_call_text_dialing_number)));
        assertTrue(host.view(R.id.voice_call_text_duration).isShown());
        assertTrue(text(host.view(R.id.voice_call_text_duration)).matches("00:0[23]"));

        host.click(R.id.voice_call_btn_mute).click(R.id.voice_call_btn_hold);
        assertTrue(host.view(R.id.voice_call_btn_mute).isSelected());
        assertTrue(host.view(R.id.voice_call_btn_hold).isSelected());
        host.click(R.id.voice_call_btn_hold).click(R.id.voice_call_btn_mute);
        assertFalse(host.view(R.id.voice_call_btn_mute).isSelected());
        assertFalse(host.view(R.id.voice_call_btn_hold).isSelected());

        // The route starts at the earpiece, and each tap on the speaker button toggles between
        // speaker and earpiece.
        assertEquals(R.drawable.voice_toolbar_btn_earpiece, image(host, R.id.voice_call_btn_speaker));
        host.click(R.id.voice_call_btn_speaker);
        assertEquals(R.drawable.voice_toolbar_btn_speaker, image(host, R.id.voice_call_btn_speaker));
        host.click(R.id.voice_call_btn_speaker);
        assertEquals(R.drawable.voice_toolbar_btn_earpiece, image(host, R.id.voice_call_btn_speaker));
        // A wired headset takes the earpiece's place; the speaker is still offered
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        // Looper time is advanced so the headset change reaches the screen before its icon is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(R.drawable.voice_toolbar_btn_headset, image(host.pump(), R.id.voice_call_btn_speaker));
        host.click(R.id.voice_call_btn_speaker);
        assertEquals(R.drawable.voice_toolbar_btn_speaker, image(host, R.id.voice_call_btn_speaker));

        // Keypad keys, then the first DTMF command row (*2)
        host.click(R.id.voice_call_key_1).click(R.id.voice_call_key_0).click(R.id.voice_call_key_star)
                .click(R.id.voice_call_key_paund).click(R.id.voice_call_tab_dtmf);
        tapRowButton(host, R.id.voice_call_dtmfpad, 0, R.id.btn_send_dtmf);
        // Keypad keys go out one code per key, in the order pressed. The command row sends "*2" as
        // one code.
        assertEquals(Arrays.asList("1", "0", "*", "#", "*2"), DtmfRecordingEngine.sDtmf);

        // Audio settings: AGC (microphone and speaker) goes off, echo control from normal to aggressive
        host.click(R.id.voice_call_tab_prefs);
        // Row 0 switches AGC and row 1 steps echo control. Each button's text shows the new
        // setting.
        assertEquals("Off", text(tapRowButton(host, R.id.voice_call_prefspad, 0, R.id.btn_change_pref)));
        assertEquals("Aggressive", text(tapRowButton(host, R.id.voice_call_prefspad, 1, R.id.btn_change_pref)));
        // The engine's own state is checked as well, not only the labels.
        assertFalse(VoIPClientWrapper.getInstance().getAutoGainControlStatus().isMicAgcEnabled());
        assertEquals(EchoControlStatus.CLIENT_MODE_AGGRESSIVE,
                VoIPClientWrapper.getInstance().getEchoControlStatus().getClientMode());

        host.click(R.id.voice_call_btn_end_call);
        // The message names the top activity if the check fails.
        assertTrue(String.valueOf(host.top()), host.top() instanceof MainActivity);
    }

    @Test
    public void refusedCallPlaysBusyToneAndCloses() throws InterruptedException {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created during the test is collected so the busy tone can be counted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        final AppHost host = callFromMainScreen("222");
        // Armed before allowPermissions, which is the point where the call goes out.
        ShadowVoIPClientWrapper.sRefuseNextCallWith = VoIPClientWrapper.ERR_CALL_INIT_FAILED;
        host.allowPermissions();
        assertEquals("Call ended", text(host.view(R.id.voice_call_text_status)));

        // A second on, the busy tone (the only sound of this call) starts on the player's thread
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The player is made off the main thread, so the test polls for up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && players.isEmpty(); i++) {
            Thread.sleep(20);
        }
        // Exactly one player exists, and the call screen is still showing while the tone plays.
        assertEquals(1, players.size());
        assertTrue(host.top() instanceof VoiceCallActivity);

        // Five more seconds of looper time let the call screen close by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.pump();
        assertTrue(String.valueOf(host.top()), host.top() instanceof MainActivity);
    }
}
