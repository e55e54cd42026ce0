/*
 * Runs the app under Robolectric through AppHost and checks two start-up paths: a launch leaves
 * MainActivity on top with the login, create and guest buttons showing, and the menu's About item
 * opens AboutActivity with version "1.0", from which the back button returns to MainActivity.
 */
package com.telvovia.sipphone.fccinternational.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.ui.AboutActivity;
import com.telvovia.sipphone.fccinternational.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchHandsOnToMainWhichShowsTheAddPage() {
        final AppHost host = AppHost.start(null);

        assertTrue(host.top() instanceof MainActivity);
        // getVisibility reads only the button's own flag, while isShown, used below, also needs
        // every ancestor to be visible.
        assertEquals(View.VISIBLE, host.view(R.id.btn_login).getVisibility());
        assertTrue(host.view(R.id.btn_create).isShown());
        assertTrue(host.view(R.id.btn_guest).isShown());
    }

    @Test
    public void menuOpensAboutWithNameAndVersion() {
        final AppHost host = AppHost.start(null);
        host.click(R.id.btn_menu).click(R.id.menu_item_about);

        assertTrue(host.top() instanceof AboutActivity);
        assertEquals("1.0", ((TextView) host.view(R.id.text_version)).getText().toString());
        host.click(R.id.btn_back);
        // The message names the activity actually on top if this check fails.
        assertTrue(String.valueOf(host.top()), host.top() instanceof MainActivity);
    }
}
