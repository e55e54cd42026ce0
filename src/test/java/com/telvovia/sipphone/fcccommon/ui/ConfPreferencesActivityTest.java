/*
 * Opens the conference preferences screen for an online profile, turns on four toggles, sets three
 * spinners and applies. It then checks the values the service saved and that reopening the screen
 * shows them again. The service's account state serves as the record of what Apply sent.
 */
package com.telvovia.sipphone.fcccommon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType2;
import com.telvovia.sipphone.fcccommon.ui.conference.view.ConfToggleButtonView;
import com.telvovia.sipphone.fccinternational.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConfPreferencesActivityTest {

    private AppHost mHost;

    private void open(OnlineCallProfileFCCType2 profile) {
        mHost.startScreen(new Intent(mHost.top(), ConfPreferencesActivity.class).putExtra("KEY_CALL_PROFILE", profile));
        // Waiting for Apply to become visible keeps the assertions from reading the form before it
        // is shown.
        mHost.await(() -> mHost.view(R.id.btn_apply).getVisibility() == View.VISIBLE);
    }

    private boolean isOn(int id) {
        return ((ConfToggleButtonView) mHost.view(id)).isOn();
    }

    private Spinner spinner(int id) {
        return (Spinner) mHost.view(id);
    }

    @Test
    public void preferencesLoadChangeSaveAndReload() {
        // Called only for its effect, before the host starts, and the result is not used.
        AppHost.webService();
        mHost = AppHost.start(null);
        final OnlineCallProfileFCCType2 profile = mHost.onlineProfile("prefs@example.com", "Dana", "Host");
        open(profile);
        // A fresh profile starts with these toggles off, so each click below turns one on.
        assertFalse(isOn(R.id.conf_pref_btn_entry_exit_tones));
        assertFalse(isOn(R.id.conf_pref_btn_display_all));

        mHost.click(R.id.conf_pref_btn_entry_exit_tones).click(R.id.conf_pref_btn_announce_caller_count)
                .click(R.id.conf_pref_btn_display_all).click(R.id.conf_pref_btn_ask_job_code);
        // Spinner positions map to service values: wait position 3 is "10m", continue position 4
        // is "20m" and recording position 2 is "auto", as the asserts below confirm.
        spinner(R.id.conf_pref_btn_wait_for_host).setSelection(3);
        spinner(R.id.conf_pref_btn_continue_without_host).setSelection(4);
        spinner(R.id.conf_pref_btn_recording).setSelection(2);
        // Apply closes the screen once saving is done, and waiting for that keeps the state read
        // from racing the save.
        mHost.click(R.id.btn_apply).await(() -> !(mHost.top() instanceof ConfPreferencesActivity));
        assertFalse(mHost.top() instanceof ConfPreferencesActivity);
        final Map<String, String> saved = AppHost.webService().getAccountState("prefs@example.com");
        assertEquals("on", saved.get("entry_and_exit_tone"));
        assertEquals("on", saved.get("announce_caller_count"));
        assertEquals("all", saved.get("display_al"));
        assertEquals("on", saved.get("ask_job_code"));
        assertEquals("10m", saved.get("wait_for_host"));
        assertEquals("20m", saved.get("continue_without_host"));
        assertEquals("auto", saved.get("conference_recording"));

        // Reopening shows that the saved values are loaded back into the toggles and spinner
        // positions.
        open(profile);
        assertTrue(isOn(R.id.conf_pref_btn_entry_exit_tones));
        assertTrue(isOn(R.id.conf_pref_btn_ask_job_code));
        assertEquals(3, spinner(R.id.conf_pref_btn_wait_for_host).getSelectedItemPosition());
        assertEquals(4, spinner(R.id.conf_pref_btn_continue_without_host).getSelectedItemPosition());
        assertEquals(2, spinner(R.id.conf_pref_btn_recording).getSelectedItemPosition());
    }
}
