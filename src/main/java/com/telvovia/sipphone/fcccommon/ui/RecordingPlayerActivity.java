/*
 * Plays a recording through the VoIP client service and mirrors the service's player state on
 * screen. The activity holds no player of its own. Button clicks, seek-bar releases, back presses
 * and finishing in onPause all become calls on the service, and a missing service or a thrown
 * exception ends the activity instead. The initial onVoIPServiceInitialized snapshot and later
 * service messages write the shared fields mMediaPlayerState and mCurrentAudioRoute;
 * updateMediaPlayerState then either finishes on STATE_IDLE or calls update(), which redraws every
 * view from those fields. The proximity sensor, registered from onResume until onPause, feeds
 * mProximityDetected into the same update().
 */
package com.telvovia.sipphone.fcccommon.ui;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvovia.commonlib.media.MediaPlayerState;
import com.telvovia.commonlib.utils.ActivityUtils;
import com.telvovia.commonlib.utils.DateTimeUtils;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.service.CallState;

public class RecordingPlayerActivity
        extends AbsVoIPServiceActivity {

    /**
     * Milliseconds a seek must have lasted, counted from mLastSeekTime, before update() shows the
     * overlay in state 4. For example, a seek begun 80 ms ago gives no overlay, while one begun
     * 150 ms ago does.
     */
    private static final int SEEK_UI_UPDATE_DELAY = 100;

    /**
     * Local mirror of the service's player state, filled through assign() and read by update() and
     * the play/pause listener.
     */
    private final MediaPlayerState mMediaPlayerState = new MediaPlayerState();
    /**
     * Route code last reported by the service. update() picks the route icon from it, and only
     * route 1 (earpiece icon) allows the proximity overlay.
     */
    private int mCurrentAudioRoute = 0;
    /**
     * True while the user drags the seek thumb, so update() does not move the bar under their
     * finger.
     */
    private boolean mProgressThumbPressed = false;
    /**
     * Records whether update() itself switched to full screen, so ActivityUtils.setFullScreen is
     * called only when the mode actually changes.
     */
    private boolean mFullScreenMode = false;
    /**
     * elapsedRealtime at which the current seek began; it is set only when a state update first
     * enters STATE_SEEKING.
     */
    private long mLastSeekTime = 0;

    private SensorManager mSensorManager = null;
    /**
     * Null on devices without a proximity sensor, in which case onResume registers nothing and
     * mProximityDetected stays false.
     */
    private Sensor mProximitySensor = null;
    /**
     * Holds the last near/far result from the sensor, where a reading below 0.5 counts as near.
     */
    private boolean mProximityDetected = false;

    private View mLoadingProgress = null;
    private View mPlaybackProgressGroup = null;
    private View mPlaybackControlGroup = null;
    private SeekBar mPlaybackProgress = null;
    private TextView mTextPlaybackPosition = null;
    private TextView mTextPlaybackDuration = null;
    private View mBtnCancel = null;
    private View mBtnStop = null;
    private ImageView mBtnPlayPause = null;
    private ImageView mBtnAudioRoute = null;
    private View mInaccessibilityOverlay = null;

    // ////////////////////////////////////////////////////////////////////////////
    // Creation / Destroying
    // ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // While this screen is in front, the volume keys adjust the voice-call stream rather than
        // the media stream.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        setContentView(R.layout.fcc_recording_player);

        // Find views
        mLoadingProgress = findViewById(R.id.loding_progress);
        mPlaybackProgressGroup = findViewById(R.id.playback_progress_group);
        mPlaybackControlGroup = findViewById(R.id.playback_controls_group);
        mPlaybackProgress = (SeekBar) findViewById(R.id.playback_progress);
        mTextPlaybackPosition = (TextView) findViewById(R.id.text_playback_position);
        mTextPlaybackDuration = (TextView) findViewById(R.id.text_playback_duration);
        mBtnCancel = findViewById(R.id.btn_cancel);
        mBtnStop = findViewById(R.id.btn_stop);
        mBtnPlayPause = (ImageView) findViewById(R.id.btn_play_pause);
        mBtnAudioRoute = (ImageView) findViewById(R.id.btn_audio_route);
        mInaccessibilityOverlay = findViewById(R.id.inaccessibility_overlay);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // A seek is sent to the service only when the thumb is released, and onProgressChanged
        // ignores intermediate values, so dragging moves only the bar.
        mPlaybackProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                mProgressThumbPressed = false;

                if (getVoIPServiceConnector() != null
                        && getVoIPServiceConnector().getVoIPClientService() != null) {
                    try {
                        // Progress uses the same units as the duration that update() set as the
                        // bar's max, so it is passed on directly as the target position.
                        getVoIPServiceConnector().getVoIPClientService().seekMediaPlayer(seekBar.getProgress());
                    } catch (final Exception e) {
                        finish();
                    }
                } else {
                    finish();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mProgressThumbPressed = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        // Cancel and Stop both ask the service to stop. The activity finishes here only if the
        // service is unreachable or the call throws; otherwise the screen waits for the next state
        // update.
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getVoIPServiceConnector() != null && getVoIPServiceConnector().getVoIPClientService() != null) {
                    try {
                        getVoIPServiceConnector().getVoIPClientService().stopMediaPlayer();
                    } catch (final Exception e) {
                        finish();
                    }
                } else {
                    finish();
                }

            }
        });

        mBtnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getVoIPServiceConnector() != null && getVoIPServiceConnector().getVoIPClientService() != null) {
                    try {
                        getVoIPServiceConnector().getVoIPClientService().stopMediaPlayer();
                    } catch (final Exception e) {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        });

        mBtnPlayPause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (getVoIPServiceConnector() != null && getVoIPServiceConnector().getVoIPClientService() != null) {
                    try {
                        // Only STATE_PLAYING and STATE_PAUSED toggle; in any other state a click does
                        // nothing.
                        if (mMediaPlayerState.getState() == MediaPlayerState.STATE_PLAYING) {
                            getVoIPServiceConnector().getVoIPClientService().pauseMediaPlayer();
                        } else if (mMediaPlayerState.getState() == MediaPlayerState.STATE_PAUSED) {
                            getVoIPServiceConnector().getVoIPClientService().resumeMediaPlayer();
                        }
                    } catch (final Exception e) {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        });

        mBtnAudioRoute.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getVoIPServiceConnector() != null && getVoIPServiceConnector().getVoIPClientService() != null) {
                    try {
                        getVoIPServiceConnector().getVoIPClientService().toggleAudioRoute();
                    } catch (final Exception e) {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        });

        // Update processing force the update of the whole UI
        update();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Listening starts in onResume and ends in onPause, so the sensor is read only while the
        // screen is in front.
        if (mProximitySensor != null) {
            mSensorManager.registerListener(mSensorEventListener, mProximitySensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Remove sensor event listener
        mSensorManager.unregisterListener(mSensorEventListener);

        // If the activity is finishing then stop the playback
        if (isFinishing()) {
            // Only a final exit, such as finish() or a back press, stops playback here. A plain
            // pause, such as switching apps, leaves playback running.
            if (getVoIPServiceConnector() != null && getVoIPServiceConnector().getVoIPClientService() != null) {
                try {
                    getVoIPServiceConnector().getVoIPClientService().stopMediaPlayer();
                } catch (final Exception e) {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    /**
     * Every call sets every view from the fields, so callers need not know what changed. It runs
     * from onCreate, sensor flips, the initial snapshot and service messages.
     */
    private void update() {

        final int mediaPlayerState = mMediaPlayerState.getState();
        // A negative duration is clamped to 0. That keeps the labels and seek-bar max non-negative
        // and disables the bar below.
        final int duration = Math.max(0, mMediaPlayerState.getDuration());
        final int position = mMediaPlayerState.getPosition();

        // States 2, 3 and 4 count as active, showing the progress and control groups and hiding
        // the spinner and Cancel. Any other state shows only the spinner and Cancel.
        final boolean activated = mediaPlayerState == 2
                || mediaPlayerState == 3
                || mediaPlayerState == 4;

        // Update the UI for the proper state
        mLoadingProgress.setVisibility(activated ? View.GONE : View.VISIBLE);
        mPlaybackProgressGroup.setVisibility(activated ? View.VISIBLE : View.INVISIBLE);
        mPlaybackControlGroup.setVisibility(activated ? View.VISIBLE : View.GONE);
        mBtnCancel.setVisibility(activated ? View.GONE : View.VISIBLE);

        // Update playback SeekBar
        if (!mProgressThumbPressed && mediaPlayerState != 4) {
            // This is skipped while the thumb is dragged and in state 4, so the bar holds its spot
            // until the next report. Position is clamped to [0, duration]; for example, a position
            // of 5200 with a duration of 5000 shows 5000.
            mPlaybackProgress.setMax(duration);
            mPlaybackProgress.setProgress(Math.max(0, Math.min(position, duration)));
        }
        // A zero duration disables dragging, so no seek can be sent before a length is known.
        mPlaybackProgress.setEnabled(duration > 0);

        // Update position/duration labels
        mTextPlaybackPosition.setText(DateTimeUtils.getDuration(position, false));
        mTextPlaybackDuration.setText(DateTimeUtils.getDuration(duration, false));

        // Icons are changed only while active, because the control group is hidden otherwise.
        if (activated) {
            // Update play/pause/audio route buttons
            mBtnPlayPause.setImageResource(mediaPlayerState == 2 ? R.drawable.fcc_ic_recording_pause_selector
                    : R.drawable.fcc_ic_recording_play_selector);

            // Routes 8 and 16 share the bluetooth icon, while 2 and any unknown code show the
            // speaker icon.
            switch (mCurrentAudioRoute) {
                case 8:
                case 16:
                    mBtnAudioRoute.setImageResource(R.drawable.fcc_ic_recording_bluetooth_selector);
                    break;

                case 1:
                    mBtnAudioRoute.setImageResource(R.drawable.fcc_ic_recording_earpiece_selector);
                    break;

                case 4:
                    mBtnAudioRoute.setImageResource(R.drawable.fcc_ic_recording_headset_selector);
                    break;

                case 2:
                default:
                    mBtnAudioRoute.setImageResource(R.drawable.fcc_ic_recording_speaker_selector);
                    break;
            }
        }

        // Update fullscreen/overlay mode
        final boolean overlayDueToProximity = activated && mProximityDetected && mediaPlayerState == 2
                && mCurrentAudioRoute == 1;
        // The proximity overlay needs state 2, route 1 and a near reading. The seeking overlay
        // needs state 4 to have lasted longer than SEEK_UI_UPDATE_DELAY, and since nothing here
        // reruns update() on a timer, that overlay appears only on the next update after the
        // delay.
        final boolean overlayDueToSeeking = activated && mediaPlayerState == 4
                && SystemClock.elapsedRealtime() - mLastSeekTime > SEEK_UI_UPDATE_DELAY;
        final boolean overlayNeeded = activated && (overlayDueToProximity || overlayDueToSeeking);

        if (overlayNeeded) {
            // Show overlay

            mInaccessibilityOverlay.setVisibility(View.VISIBLE);

            // Only the proximity case goes full screen; the seeking overlay leaves the window mode
            // as it is.
            if (overlayDueToProximity && !mFullScreenMode) {
                mFullScreenMode = true;
                ActivityUtils.setFullScreen(this, true);
            }

        } else {
            // Hide overlay

            mInaccessibilityOverlay.setVisibility(View.GONE);

            // Normal mode is restored only if update() had entered full screen itself.
            if (mFullScreenMode) {
                mFullScreenMode = false;
                ActivityUtils.setFullScreen(this, false);
            }
        }
    }

    private final SensorEventListener mSensorEventListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            // Events with a null or empty values array are ignored.
            if (event.values != null && event.values.length > 0) {

                boolean proximityDetected = false;

                float distance = event.values[0];

                // For example, a reading of 0.0 is near and 5.0 is far. update() runs only when
                // this result flips, not on every event.
                if (distance < 0.5f) {
                    proximityDetected = true;
                }

                if (mProximityDetected != proximityDetected) {
                    mProximityDetected = proximityDetected;
                    update();
                }
            }
        }
    };

    private void onMediaPlayerStateUpdated(final MediaPlayerState state) {

        // The time is recorded only on entering STATE_SEEKING. It must be compared before assign()
        // overwrites the old state, and repeated STATE_SEEKING updates keep the first time.
        if (state.getState() == MediaPlayerState.STATE_SEEKING && mMediaPlayerState.getState() != MediaPlayerState.STATE_SEEKING) {
            // Just started seeking, save its time
            mLastSeekTime = SystemClock.elapsedRealtime();
        }

        mMediaPlayerState.assign(state);
        updateMediaPlayerState();
    }

    /**
     * Only the current route is kept; the route icon and the proximity overlay depend on it.
     */
    private void onMediaPlayerAudioRouteUpdated(final int currentAudioRoute, final int availableAudioRoutes) {

        mCurrentAudioRoute = currentAudioRoute;
        updateMediaPlayerState();
    }

    private void updateMediaPlayerState() {

        // STATE_IDLE closes the player.
        if (mMediaPlayerState.getState() != MediaPlayerState.STATE_IDLE) {
            update();
        } else {
            finish();
        }
    }

    /**
     * Seeds both fields from the service's snapshot once it is ready. If the player is idle at
     * that moment, the screen finishes at once.
     */
    @Override
    protected void onVoIPServiceInitialized(final CallState callState, final MediaPlayerState mediaPlayerState,
            final int currentAudioRoute, final int availableAudioRoutes) {

        mMediaPlayerState.assign(mediaPlayerState);
        mCurrentAudioRoute = currentAudioRoute;

        updateMediaPlayerState();
    }

    @Override
    protected void onVoIPServiceMessage(final Message msg) {

        super.onVoIPServiceMessage(msg);

        // Messages that arrive before initialization, or while finishing, are dropped, so a
        // closing screen is not redrawn.
        if (isVoIPServiceInitialized() && !isFinishing()) {
            switch (msg.what) {
                // Message 20 carries a MediaPlayerState in obj, while message 8 carries the
                // current route in arg1 and the available routes in arg2.
                case 20:
                    onMediaPlayerStateUpdated((MediaPlayerState) msg.obj);
                    break;

                case 8:
                    onMediaPlayerAudioRouteUpdated(msg.arg1, msg.arg2);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Back does not finish directly when the service answers. It asks for a stop and leaves
     * closing to the state updates or to the failure paths.
     */
    @Override
    public void onBackPressed() {
        if (getVoIPServiceConnector() != null && getVoIPServiceConnector().getVoIPClientService() != null) {
            try {
                getVoIPServiceConnector().getVoIPClientService().stopMediaPlayer();
            } catch (final Exception e) {
                finish();
            }
        } else {
            finish();
        }
    }
}
