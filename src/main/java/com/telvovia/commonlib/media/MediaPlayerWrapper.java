/*
 * Drives one android.media.MediaPlayer through a small state machine kept in mInternalState (idle,
 * preparing, playing, paused, seeking) and reports each change to a Listener as a
 * MediaPlayerState. playUrl() and playAsset() start asynchronous preparation only from idle. The
 * prepared callback either seeks to the requested start position first or goes straight to playing
 * or paused, and the seek-complete callback finishes that step. Errors and the end of non-looping
 * playback reset the player to idle so it can play again, while destroy() releases it.
 */
package com.telvovia.commonlib.media;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;

import com.telvovia.commonlib.utils.Log;

import java.io.IOException;

public class MediaPlayerWrapper {
    private static final Log.Logger LOGGER = new Log.Logger(MediaPlayerWrapper.class);

    private final Listener mListener;
    private final MediaPlayer mMediaPlayer = new MediaPlayer();
    private final MediaPlayerState mState = new MediaPlayerState();
    /**
     * The public methods check this before touching mMediaPlayer, so calls that don't fit the
     * current state are skipped.
     */
    private int mInternalState = MediaPlayerState.STATE_IDLE;
    /**
     * Reported as the media id: the URL, or the descriptor's toString(), and null once reset or
     * destroyed.
     */
    private String mInternalId = null;
    /**
     * Reused across plays: playUrl() and playAsset() overwrite it with assign() rather than
     * replacing it.
     */
    private MediaPlayerPlaybackParams mPlaybackParams = new MediaPlayerPlaybackParams.Builder().build();

    private final OnPreparedListener mOnPreparedListener = new OnPreparedListener() {
        @Override
        public void onPrepared(final MediaPlayer mp) {

            boolean isInitialized = false;

            // With a start position, the player stays in PREPARING until onSeekComplete() decides
            // between paused and playing. If seekTo() throws, isInitialized stays false and the
            // start falls through to the code below.
            if (0 < mPlaybackParams.getPosition()) {
                try {
                    mMediaPlayer.seekTo(Math.max(mPlaybackParams.getPosition(), 1));
                    isInitialized = true;
                } catch (final Exception ex) {
                    LOGGER.e("seekTo: failed to seekTo", ex);
                }
            }

            if (!isInitialized) {
                if (mPlaybackParams.isPaused()) {
                    // A paused start only changes the reported state. start() is not called until
                    // resume(), which accepts PAUSED.
                    setInternalState(MediaPlayerState.STATE_PAUSED);
                } else {
                    resume();
                }
            }
        }
    };

    private final OnSeekCompleteListener mOnSeekCompleteListener = new OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(final MediaPlayer mp) {
            // PREPARING here means this seek was the initial one from onPrepared().
            if (mInternalState == MediaPlayerState.STATE_PREPARING) {
                if (mPlaybackParams.isPaused()) {
                    setInternalState(MediaPlayerState.STATE_PAUSED);
                } else {
                    resume();
                }
            } else if (mInternalState == MediaPlayerState.STATE_SEEKING) {
                boolean isPlaying = false;
                try {
                    isPlaying = mMediaPlayer.isPlaying();
                } catch (final Exception ex) {
                    LOGGER.e("onSeekComplete: failed to check player state", ex);
                }
                // If isPlaying() fails, the state falls back to PAUSED.
                setInternalState(isPlaying ? MediaPlayerState.STATE_PLAYING : MediaPlayerState.STATE_PAUSED);
            }
        }
    };

    private final OnVideoSizeChangedListener mOnVideoSizeChangedListener = new OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(final MediaPlayer mp, final int width, final int height) {
            // Only re-reports; notifyListener() reads the new size from the player again.
            notifyListener();
        }
    };

    private final OnErrorListener mOnErrorListener = new OnErrorListener() {
        @Override
        public boolean onError(final MediaPlayer mp, final int what, final int extra) {
            LOGGER.e("Error: " + what + ", extra: " + extra);
            resetPlayer();
            // Returning true marks the error as handled, so the player does not also call
            // onCompletion().
            return true;
        }
    };

    private final OnCompletionListener mOnCompletionListener = new OnCompletionListener() {
        @Override
        public void onCompletion(final MediaPlayer mp) {
            // A looping player keeps its state. Otherwise finishing playback resets the player
            // and reports IDLE.
            if (!mp.isLooping()) {
                resetPlayer();
            }
        }
    };

    // ================================================================
    //
    // Public
    //
    // ================================================================

    public MediaPlayerWrapper(final Listener listener) {
        mListener = listener;

        // Audio goes out on the voice-call stream; resetPlayer() sets it again after reset().
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
        mMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
        mMediaPlayer.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
        mMediaPlayer.setOnErrorListener(mOnErrorListener);
        mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
    }

    private void setInternalState(final int state) {
        // Listeners hear only real changes: setting the same state twice notifies once.
        if (mInternalState != state) {
            mInternalState = state;
            notifyListener();
        }
    }

    public void playUrl(final String url, final MediaPlayerPlaybackParams params) {
        // Ignored unless idle: a play request while something is loaded is dropped, not queued.
        // playAsset() has the same rule.
        if (mInternalState == MediaPlayerState.STATE_IDLE) {
            // A null params means defaults: start at 0, no loop, not paused, no Surface.
            mPlaybackParams.assign(null == params ? new MediaPlayerPlaybackParams.Builder().build() : params);

            try {
                mMediaPlayer.setDataSource(url);
                mMediaPlayer.setLooping(mPlaybackParams.isLooped());
                mMediaPlayer.setSurface(mPlaybackParams.getSurface());
                // prepareAsync() returns at once and playback continues in onPrepared(). An
                // exception from any of these steps resets the player to idle.
                mMediaPlayer.prepareAsync();

                mInternalId = url;
                setInternalState(MediaPlayerState.STATE_PREPARING);
            } catch (final Exception ex) {
                LOGGER.e("playUrl: failed to play url: " + url, ex);
                resetPlayer();
            }
        }
    }

    public void playAsset(final AssetFileDescriptor descriptor, final MediaPlayerPlaybackParams params) {
        if (mInternalState == MediaPlayerState.STATE_IDLE) {
            mPlaybackParams.assign(null == params ? new MediaPlayerPlaybackParams.Builder().build() : params);

            try {
                // A null descriptor throws here, which goes to resetPlayer(); the finally block then
                // skips close().
                mMediaPlayer.setDataSource(
                        descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(),
                        descriptor.getLength());
                mMediaPlayer.setLooping(mPlaybackParams.isLooped());
                mMediaPlayer.setSurface(mPlaybackParams.getSurface());
                mMediaPlayer.prepareAsync();

                mInternalId = descriptor.toString();
                setInternalState(MediaPlayerState.STATE_PREPARING);
            } catch (final Exception ex) {
                LOGGER.e("playAsset: failed to play asset file", ex);
                resetPlayer();
            } finally {
                if (null != descriptor) {
                    try {
                        descriptor.close();
                    } catch (final IOException ex) {

                    }
                }
            }
            // On a failed start the state stays IDLE and setInternalState() reports nothing, so
            // this call makes sure the listener still gets a state. On success it sends a second
            // PREPARING report.
            notifyListener();
        }
    }

    @SuppressWarnings("unused")
    public void pause() {
        // Only a playing player is paused; in any other state the call does nothing.
        if (mInternalState == MediaPlayerState.STATE_PLAYING) {
            try {
                mMediaPlayer.pause();
                setInternalState(MediaPlayerState.STATE_PAUSED);
            } catch (final Exception ex) {
                LOGGER.e("pause: failed to pause", ex);
            }
        }
    }

    public void resume() {
        // Also accepts PREPARING because onPrepared() and onSeekComplete() call it to begin
        // playback. From PLAYING or SEEKING it does nothing.
        if (mInternalState == MediaPlayerState.STATE_PREPARING
                || mInternalState == MediaPlayerState.STATE_PAUSED) {
            try {
                mMediaPlayer.start();
                setInternalState(MediaPlayerState.STATE_PLAYING);
            } catch (final Exception ex) {
                LOGGER.e("resume: failed to start", ex);
            }
        }
    }

    @SuppressWarnings("unused")
    public void seekTo(final int position) {
        if (mInternalState == MediaPlayerState.STATE_PLAYING
                || mInternalState == MediaPlayerState.STATE_PAUSED) {
            try {
                // Positions below 1 are raised to 1, so seekTo(0) and seekTo(-5) both seek to 1
                // ms. The state stays SEEKING until onSeekComplete() checks whether the player is
                // still playing.
                mMediaPlayer.seekTo(Math.max(position, 1));
                setInternalState(MediaPlayerState.STATE_SEEKING);
            } catch (final Exception ex) {
                LOGGER.e("seekTo: failed to seekTo", ex);
            }
        }
    }

    public void destroy() {
        try {
            // stop() is skipped while idle or preparing. release() below runs in every state,
            // after which this wrapper's player cannot be used again.
            if (mInternalState != MediaPlayerState.STATE_IDLE
                    && mInternalState != MediaPlayerState.STATE_PREPARING) {
                mMediaPlayer.stop();
            }
        } catch (final Exception ex) {
            LOGGER.e("destroy: failed to stop", ex);
        }

        try {
            mMediaPlayer.release();
        } catch (final Exception ex) {
            LOGGER.e("destroy: failed to release", ex);
        }

        mInternalId = null;
        setInternalState(MediaPlayerState.STATE_IDLE);
    }

    private void resetPlayer() {
        try {
            // reset() returns the player to its uninitialized state so a new data source can be
            // set, which is what lets playUrl() and playAsset() run again after an error or
            // completion.
            mMediaPlayer.reset();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        } catch (final Exception ex) {
            LOGGER.e("resetPlayer: failed to reset", ex);
        }

        mInternalId = null;
        setInternalState(MediaPlayerState.STATE_IDLE);
    }

    public void requestState() {
        notifyListener();
    }

    private void notifyListener() {
        if (null != mListener) {
            // Position, duration and size are queried only in states with media loaded. Otherwise,
            // and whenever a query throws, 0 is reported.
            int position = 0;
            int duration = 0;
            int videoWidth = 0;
            int videoHeight = 0;

            if (mInternalState == MediaPlayerState.STATE_PLAYING
                    || mInternalState == MediaPlayerState.STATE_PAUSED
                    || mInternalState == MediaPlayerState.STATE_SEEKING) {
                try {
                    position = mMediaPlayer.getCurrentPosition();
                } catch (final Exception ex) {
                    LOGGER.e("notifyListener: failed to get position", ex);
                }

                try {
                    duration = mMediaPlayer.getDuration();
                } catch (final Exception ex) {
                    LOGGER.e("notifyListener: failed to get duration", ex);
                }

                try {
                    videoWidth = mMediaPlayer.getVideoWidth();
                } catch (final Exception ex) {
                    LOGGER.e("notifyListener: failed to get video width", ex);
                }

                try {
                    videoHeight = mMediaPlayer.getVideoHeight();
                } catch (final Exception ex) {
                    LOGGER.e("notifyListener: failed to get video height", ex);
                }
            }

            // The same mState object is filled and passed every time, so a listener that keeps it
            // will see it change on the next report unless it copies it first.
            mState.setState(mInternalState)
                    .setPosition(position)
                    .setDuration(duration)
                    .setVideoWidth(videoWidth)
                    .setVideoHeight(videoHeight)
                    .setMediaId(mInternalId);
            mListener.onStateChanged(mState);
        }
    }

    // ================================================================
    //
    // Listener
    //
    // ================================================================

    public interface Listener {
        void onStateChanged(final MediaPlayerState state);
    }
}
