/*
 * Plays a recording end to end. It opens the recordings list through
 * OnlineCallProfileRecordingsActivityTest.openRecordings, taps the newest row and waits until the
 * player's controls are visible. It then checks that the pause/play button swaps its drawable and
 * that the seek bar holds still while paused. Next it drags the seek bar, flips the audio route
 * and stops back to the list. Seek bar progress is in milliseconds, so 6000 means 6 s into the 10
 * s file.
 */
package com.telvovia.sipphone.fcccommon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fccinternational.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordingPlayerActivityTest {

    @Test
    public void playerPausesSeeksRoutesAndStops() throws Exception {
        final AppHost host = OnlineCallProfileRecordingsActivityTest.openRecordings("player@example.com");
        // Row 0 is the newest recording. The removed one sits at row 2, so this row can play.
        OnlineCallProfileRecordingsActivityTest.recordings(host).performItemClick(null, 0, 0);
        host.await(() -> host.top() instanceof RecordingPlayerActivity
                && host.view(R.id.playback_controls_group).getVisibility() == View.VISIBLE);
        // the duration of the file the stand-in serves
        assertEquals("00:10", ((TextView) host.view(R.id.text_playback_duration)).getText().toString());
        final ImageView playPause = (ImageView) host.view(R.id.btn_play_pause);
        // Playback starts by itself, so the button first offers pause.
        assertEquals(R.drawable.fcc_ic_recording_pause_selector, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        host.click(R.id.btn_play_pause).await(() -> shadowOf(playPause.getDrawable()).getCreatedFromResId()
                == R.drawable.fcc_ic_recording_play_selector);
        assertEquals(R.drawable.fcc_ic_recording_play_selector, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        // Progress is read right after pausing. Ten pumps later it must be unchanged, which shows
        // the paused player no longer moves the bar.
        final int pausedAt = seekBar(host).getProgress();
        for (int i = 0; i < 10; ++i) {
            host.pump();
        }
        assertEquals(pausedAt, seekBar(host).getProgress());
        host.click(R.id.btn_play_pause).await(() -> shadowOf(playPause.getDrawable()).getCreatedFromResId()
                == R.drawable.fcc_ic_recording_pause_selector);
        assertEquals(R.drawable.fcc_ic_recording_pause_selector, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        // the user drags the thumb to 6 s
        final SeekBar seekBar = seekBar(host);
        // setProgress alone does not fire the touch callbacks. Calling them by hand around it
        // gives the activity the start and end of a drag, as a finger would.
        final SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(6000);
        drag.onStopTrackingTouch(seekBar);
        host.pump();
        // The upper bound of 7000 allows a little playback during the pump after the seek.
        assertTrue(seekBar.getProgress() >= 6000 && seekBar.getProgress() < 7000);

        final AudioManager audio = (AudioManager) host.top().getSystemService(android.content.Context.AUDIO_SERVICE);
        // The route is read first, so the check holds whichever way it started.
        final boolean speaker = audio.isSpeakerphoneOn();
        host.click(R.id.btn_audio_route);
        assertEquals(!speaker, audio.isSpeakerphoneOn());

        host.click(R.id.btn_stop);
        // Stop closes the player and leaves the list screen on top.
        assertTrue(host.top() instanceof OnlineCallProfileRecordingsActivity);
        // back on the list, the stopped recording's row is no longer marked playing
        host.pump();
        assertFalse(OnlineCallProfileRecordingsActivityTest.recordings(host).getChildAt(0).findViewById(R.id.img_play).isSelected());
    }

    private static SeekBar seekBar(AppHost host) {
        return (SeekBar) host.view(R.id.playback_progress);
    }
}
