package com.telvovia.sipphone.fcccommon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.telvovia.commonlib.ui.views.AbsDatePicker;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType2;
import com.telvovia.sipphone.fcccommon.model.Recording;
import com.telvovia.sipphone.fccinternational.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class OnlineCallProfileRecordingsActivityTest {

    static final long HOUR = 3600;
    /** When the recordings were made, in seconds. */
    static long sNow;

    /**
     * The recordings screen for an account with 25 recordings, one every 3 hours back from now, as
     * another build starts it. The media player of the device plays the files the stand-in serves.
     * The third recording was removed.
     */
    static AppHost openRecordings(String email) throws Exception {
        AppHost.webService();
        final AppHost host = AppHost.start(null);
        final OnlineCallProfileFCCType2 profile = host.onlineProfile(email, "Eve", "Host");
        final long now = sNow = System.currentTimeMillis() / 1000;
        for (int i = 1; i <= 25; ++i) {
            final String url = AppHost.webService().addRecording(email, now - i * 3 * HOUR, 600, null, i == 3) + ".mp3";
            try (InputStream wav = new URL(url).openStream()) {
                // 8000 one-byte samples a second after the 44-byte header
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                        new ShadowMediaPlayer.MediaInfo((wav.readAllBytes().length - 44) / 8, 0));
            }
        }
        host.startScreen(new Intent(host.top(), OnlineCallProfileRecordingsActivity.class).putExtra("KEY_CALL_PROFILE", profile));
        host.await(() -> recordings(host).getAdapter().getCount() > 0 && host.dialog() == null);
        return host;
    }

    static ListView recordings(AppHost host) {
        return (ListView) host.view(R.id.list_recordings);
    }

    static Recording recording(AppHost host, int position) {
        return (Recording) recordings(host).getItemAtPosition(position);
    }

    private static int loaded(AppHost host) {
        int count = 0;
        while (recording(host, count) != null) {
            ++count;
        }
        return count;
    }

    @Test
    public void recordingsPageNewestFirstFilterByDateAndPlay() throws Exception {
        final AppHost host = openRecordings("recordings@example.com");
        final long now = sNow * 1000;
        assertEquals(20, loaded(host));
        for (int i = 0; i < 20; ++i) {
            assertEquals(now / 1000 - (i + 1) * 3 * HOUR, recording(host, i).getTime() / 1000);
        }

        final ListView list = recordings(host);
        // the removed recording's row shows so and does not play
        final ImageView removed = list.getAdapter().getView(2, null, list).findViewById(R.id.img_play);
        assertEquals(R.drawable.fcc_ic_list_recording_removed_selector, shadowOf(removed.getDrawable()).getCreatedFromResId());
        assertFalse(list.getAdapter().isEnabled(2));

        // the user scrolls to the end of the list, where the loading row shows
        list.setSelection(list.getAdapter().getCount() - 2);
        host.await(() -> loaded(host) == 25);
        assertEquals(now / 1000 - 25 * 3 * HOUR, recording(host, 24).getTime() / 1000);

        // recordings up to two days ago
        host.click(R.id.menu_item_set_filter);
        ((AbsDatePicker) host.view(R.id.picker_date)).setTimeInMillis(now - 48 * HOUR * 1000);
        host.pump();
        host.click(R.id.btn_right).await(() -> loaded(host) > 0 && host.dialog() == null);
        // only those made before that day's chosen time, newest first
        assertTrue(loaded(host) > 0 && loaded(host) < 25);
        assertTrue(recording(host, 0).getTime() <= now - 24 * HOUR * 1000);
        assertEquals(recording(host, 0).getTime() - 3 * HOUR * 1000, recording(host, 1).getTime());

        list.performItemClick(null, 0, 0);
        host.await(() -> host.top() instanceof RecordingPlayerActivity);
        assertTrue(host.top() instanceof RecordingPlayerActivity);
    }
}
