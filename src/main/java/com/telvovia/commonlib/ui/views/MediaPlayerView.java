/*
 * Plays video into a TextureView. A player exists only while the view is attached and its surface
 * texture is available; otherwise it is destroyed, and syncMediaPlayerState enforces this on every
 * attach, detach and surface event. The play calls drop any current player, re-sync, then pass the
 * player a Surface wrapped around the texture. Player callbacks supply the video size, which
 * drives onMeasure and a transform matrix that fits or fills the view, and relay state changes to
 * weakly held listeners. When resetting is enabled, the surface is cleared to transparent through
 * a short-lived OpenGL context whenever the player is idle or absent.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.telvovia.commonlib.media.MediaPlayer;
import com.telvovia.commonlib.media.MediaPlayerPlaybackParams;
import com.telvovia.commonlib.media.MediaPlayerState;
import com.telvovia.commonlib.opengl.OpenGlCore;
import com.telvovia.commonlib.opengl.OpenGlDefaultConfigChooser;
import com.telvovia.commonlib.opengl.OpenGlVersion;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Listeners;

import java.lang.ref.WeakReference;

public class MediaPlayerView extends TextureView {

    /**
     * View-level states; STATE_NOT_READY is reported whenever no player exists.
     */
    public static final int STATE_NOT_READY = 0;
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_SEEKING = 5;

    /**
     * FIT_TO_BOUNDS shows the whole video with empty bands, FILL_BOUNDS covers the view and crops
     * the overflow.
     */
    public static final int LAYOUT_TYPE_FIT_TO_BOUNDS = 0;
    public static final int LAYOUT_TYPE_FILL_BOUNDS = 1;

    /**
     * Receives the value of getState() after a player is created, after it is destroyed, and after
     * each change of the player's state code.
     */
    public interface Listener {
        void onStateChanged(MediaPlayerView view, int state);
    }

    /**
     * Persists the layout type and reset flag across instance state saving; the fields are written
     * and read in the same order, an int then a byte.
     */
    protected static class SavedState extends AbsViewSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        });

        private int mLayoutType = LAYOUT_TYPE_FIT_TO_BOUNDS;
        private boolean mResetSurface = true;

        protected SavedState(Parcel source, ClassLoader loader) {
            super(source, loader);
            mLayoutType = source.readInt();
            mResetSurface = (source.readByte() != 0);
        }

        public SavedState(Parcelable state) {
            super(state);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(mLayoutType);
            out.writeByte((byte) (mResetSurface ? 1 : 0));
        }
    }

    /**
     * Weak references keep registered listeners from being held alive by the view; cleared
     * references are skipped at notification time.
     */
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();

    /**
     * Reused for every transform so that layout passes do not allocate.
     */
    private Matrix mMatrix = new Matrix();

    private int mLayoutType = LAYOUT_TYPE_FIT_TO_BOUNDS;
    /**
     * When set, reaching idle or losing the player blanks the last frame and zeroes the video
     * size.
     */
    private boolean mResetSurface = true;

    private MediaPlayer mMediaPlayer = null;

    private SurfaceTexture mSurfaceTexture = null;
    /**
     * Created from mSurfaceTexture when the texture becomes available and nulled together with it,
     * so both are either set or null.
     */
    private Surface mSurface = null;

    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;
    /**
     * Zero means the size is unknown; onMeasure and applyLayoutType then fall back to default
     * sizing and an identity transform.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    /**
     * One of the three conditions syncMediaPlayerState checks before creating a player.
     */
    private boolean mIsAttached = false;

    public MediaPlayerView(Context context) {
        super(context);
        init();
    }

    public MediaPlayerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    private void init() {
        setSurfaceTextureListener(mSurfaceTextureListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mIsAttached = true;
        // Attaching may complete the conditions for a player, so the player is created here if the
        // surface is already available.
        syncMediaPlayerState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mIsAttached = false;
        // Detaching always destroys the player, because mIsAttached is now false.
        syncMediaPlayerState();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.mLayoutType = mLayoutType;
        state.mResetSurface = mResetSurface;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            mLayoutType = savedState.mLayoutType;
            mResetSurface = savedState.mResetSurface;
            // The surface is blanked only when there is no player or the player is idle, so a
            // visible frame is not wiped during playback.
            if (mResetSurface && (mMediaPlayer == null || mMediaPlayer.getState().getState() == MediaPlayerState.STATE_IDLE)) {
                clearSurface();
                setVideoDimensions(0, 0);
            }
            // Re-applies the restored layout type to the current view and video size.
            applyLayoutType();
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    public void addListener(Listener listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    public void setLayoutType(int layoutType) {
        if (mLayoutType != layoutType) {
            mLayoutType = layoutType;
            applyLayoutType();
        }
    }

    public void setResetSurface(boolean resetSurface) {
        if (mResetSurface != resetSurface) {
            mResetSurface = resetSurface;
            // Turning the flag on blanks the surface at once when nothing is playing; turning it
            // off leaves the current frame as it is.
            if (mResetSurface && (mMediaPlayer == null || mMediaPlayer.getState().getState() == MediaPlayerState.STATE_IDLE)) {
                clearSurface();
                setVideoDimensions(0, 0);
            }
        }
    }

    public int getState() {
        if (mMediaPlayer != null) {
            // Maps the player's state codes onto the view's states
            switch (mMediaPlayer.getState().getState()) {
                case MediaPlayerState.STATE_IDLE:
                    return STATE_IDLE;
                case MediaPlayerState.STATE_PREPARING:
                    return STATE_PREPARING;
                case MediaPlayerState.STATE_PLAYING:
                    return STATE_PLAYING;
                case MediaPlayerState.STATE_PAUSED:
                    return STATE_PAUSED;
                case MediaPlayerState.STATE_SEEKING:
                    return STATE_SEEKING;
                default:
                    // Unknown player codes trip the assertion and then fall through to
                    // STATE_NOT_READY.
                    Assert.ASSERT();
                    break;
            }
        }
        return STATE_NOT_READY;
    }

    public int getPosition() {
        // Position and duration read 0 while no player exists.
        return mMediaPlayer != null ? mMediaPlayer.getState().getPosition() : 0;
    }

    public int getDuration() {
        return mMediaPlayer != null ? mMediaPlayer.getState().getDuration() : 0;
    }

    public void playUrl(String url, MediaPlayerPlaybackParams params) {
        // The old player is destroyed first, and sync creates a fresh one only if the view is
        // attached and has a surface; otherwise mMediaPlayer stays null and the request is
        // silently dropped. The caller's params are copied through the builder with this view's
        // Surface set.
        destroyMediaPlayer();
        syncMediaPlayerState();
        if (mMediaPlayer != null) {
            mMediaPlayer.playUrl(url, new MediaPlayerPlaybackParams.Builder(params).setSurface(mSurface).build());
        }
    }

    public void playAsset(int resId, MediaPlayerPlaybackParams params) {
        destroyMediaPlayer();
        syncMediaPlayerState();
        if (mMediaPlayer != null) {
            mMediaPlayer.playAsset(getContext(), resId, new MediaPlayerPlaybackParams.Builder(params).setSurface(mSurface).build());
        }
    }

    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    public void resume() {
        if (mMediaPlayer != null) {
            mMediaPlayer.resume();
        }
    }

    public void seekTo(int position) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(position);
        }
    }

    /**
     * Once stopped, a player is created again only by a play call or by a later attach or surface
     * event.
     */
    public void stop() {
        destroyMediaPlayer();
    }

    /**
     * Does nothing if a player already exists. Listeners get the new player's state at once,
     * before its first callback.
     */
    private void createMediaPlayer() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.addListener(mMediaPlayerListener);
            for (final WeakReference<MediaPlayerView.Listener> listenerRef : mListeners) {
                final MediaPlayerView.Listener listener = listenerRef.get();
                if (listener != null) {
                    listener.onStateChanged(this, getState());
                }
            }
        }
    }

    /**
     * The player listener is removed before destroy so that no further callbacks from this player
     * reach the view; listeners then hear STATE_NOT_READY because mMediaPlayer is already null.
     */
    private void destroyMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.removeListener(mMediaPlayerListener);
            mMediaPlayer.destroy();
            mMediaPlayer = null;
            for (final WeakReference<MediaPlayerView.Listener> listenerRef : mListeners) {
                final MediaPlayerView.Listener listener = listenerRef.get();
                if (listener != null) {
                    listener.onStateChanged(this, getState());
                }
            }
        }
    }

    /**
     * Keeps the invariant that a player exists exactly while the view is attached and both surface
     * fields are set.
     */
    private void syncMediaPlayerState() {
        if (mIsAttached && mSurfaceTexture != null && mSurface != null) {
            createMediaPlayer();
        } else {
            destroyMediaPlayer();
        }
    }

    /**
     * The surface size is stored and only triggers relayout; the transform itself is computed from
     * the view size, not from these values.
     */
    private void setSurfaceDimensions(int width, int height) {
        if (mSurfaceWidth != width || mSurfaceHeight != height) {
            mSurfaceWidth = width;
            mSurfaceHeight = height;

            applyLayoutType();
            requestLayout();
        }
    }

    private void setVideoDimensions(int width, int height) {
        if (mVideoWidth != width || mVideoHeight != height) {
            mVideoWidth = width;
            mVideoHeight = height;

            applyLayoutType();
            requestLayout();
        }
    }

    /**
     * TextureView stretches the content to the view, so the matrix scales one axis back about the
     * view centre. Example: a 1000x500 view (aspect 2.0) and a 1280x720 video (about 1.778). The
     * view is wider, so FIT scales x by 1.778*500/1000, about 0.889, giving a picture about 889
     * wide. FILL instead scales y by 1000/1.778/500, about 1.125, cropping top and bottom.
     */
    private void applyLayoutType() {
        final int view_width = getWidth();
        final int view_height = getHeight();

        // Starting from identity means equal aspect ratios or a zero size leave the content
        // unscaled.
        mMatrix.reset();

        if ((view_width > 0) && (view_height > 0) && (mVideoWidth > 0) && (mVideoHeight > 0)) {
            final float viewAspectRatio = (float) view_width / view_height;
            final float videoAspectRatio = (float) mVideoWidth / mVideoHeight;
            if (viewAspectRatio > videoAspectRatio) {
                switch (mLayoutType) {
                    case LAYOUT_TYPE_FIT_TO_BOUNDS:
                        mMatrix.setScale(videoAspectRatio * view_height / view_width, 1, view_width / 2, view_height / 2);
                        break;

                    case LAYOUT_TYPE_FILL_BOUNDS:
                        mMatrix.setScale(1, view_width / videoAspectRatio / view_height, view_width / 2, view_height / 2);
                        break;

                    default:
                        Assert.ASSERT();
                        break;
                }
            } else if (viewAspectRatio < videoAspectRatio) {
                switch (mLayoutType) {
                    case LAYOUT_TYPE_FIT_TO_BOUNDS:
                        mMatrix.setScale(1, view_width / videoAspectRatio / view_height, view_width / 2, view_height / 2);
                        break;

                    case LAYOUT_TYPE_FILL_BOUNDS:
                        mMatrix.setScale(videoAspectRatio * view_height / view_width, 1, view_width / 2, view_height / 2);
                        break;

                    default:
                        Assert.ASSERT();
                        break;
                }
            }
        }

        setTransform(mMatrix);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no video size the hint is 0, so getDefaultSize returns the spec size for AT_MOST
        // and EXACTLY, and 0 for UNSPECIFIED.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

            if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
                width = widthSpecSize;
                height = heightSpecSize;
            } else if (widthSpecMode == MeasureSpec.EXACTLY) {
                width = widthSpecSize;
                height = width * mVideoHeight / mVideoWidth;
            } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                height = heightSpecSize;
                width = height * mVideoWidth / mVideoHeight;
            } else {
                width = mVideoWidth;
                height = mVideoHeight;
            }

            // AT_MOST limits are applied after the aspect step and rescale the other side, unless
            // that side was exact.
            if (widthSpecMode == MeasureSpec.AT_MOST && width > widthSpecSize) {
                width = widthSpecSize;
                if (heightSpecMode != MeasureSpec.EXACTLY) {
                    height = width * mVideoHeight / mVideoWidth;
                }
            }
            if (heightSpecMode == MeasureSpec.AT_MOST && height > heightSpecSize) {
                height = heightSpecSize;
                if (widthSpecMode != MeasureSpec.EXACTLY) {
                    width = height * mVideoWidth / mVideoHeight;
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The transform depends on getWidth and getHeight, so it must be recomputed after each
        // size change.
        applyLayoutType();
    }

    /**
     * Builds a temporary OpenGL ES 2.0 context on the texture, clears it to transparent black,
     * presents the frame, then tears the context down. Unbind and destroy run even when bind
     * fails. Does nothing without a texture.
     */
    private void clearSurface() {
        if (mSurfaceTexture != null) {
            final OpenGlCore openGlCore = new OpenGlCore();
            openGlCore.initialize(new OpenGlDefaultConfigChooser(), OpenGlVersion.OpenGLES20);
            openGlCore.setSurfaceTexture(mSurfaceTexture, false);
            if (openGlCore.bind()) {
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                openGlCore.swapBuffers();
            }
            openGlCore.unbind();
            openGlCore.destroy();
            invalidate();
        }
    }

    private final SurfaceTextureListener mSurfaceTextureListener = new SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            mSurfaceTexture = surface;
            // The Surface must exist before sync, because sync checks it when deciding whether to
            // create the player.
            mSurface = new Surface(mSurfaceTexture);
            syncMediaPlayerState();
            setSurfaceDimensions(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            setSurfaceDimensions(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The fields are nulled and the player is destroyed before the old Surface is
            // released, so the player is gone before the Surface it rendered to is released.
            // Returning true lets TextureView release the SurfaceTexture itself.
            final Surface oldSurface = mSurface;
            mSurfaceTexture = null;
            mSurface = null;
            setSurfaceDimensions(0, 0);
            syncMediaPlayerState();
            if (oldSurface != null) {
                oldSurface.release();
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    private final MediaPlayer.Listener mMediaPlayerListener = new MediaPlayer.Listener() {
        // The last player and state code that were notified; a new player instance always counts
        // as a change.
        private MediaPlayer mPlayer = null;
        private Integer mPlayerState = null;

        @Override
        public void onStateChanged(MediaPlayer player, MediaPlayerState state) {
            // Player codes STATE_PLAYING, STATE_PAUSED and STATE_SEEKING carry the video size. In
            // any other state the last size is kept unless mResetSurface is set.
            if (state.getState() == MediaPlayerState.STATE_PLAYING || state.getState() == MediaPlayerState.STATE_PAUSED || state.getState() == MediaPlayerState.STATE_SEEKING) {
                setVideoDimensions(state.getVideoWidth(), state.getVideoHeight());
            } else if (mResetSurface) {
                setVideoDimensions(0, 0);
            }

            // The first callback of each player notifies. After that, listeners hear only changes
            // of state code, while the video size is updated on every callback.
            if (mPlayer != player || mPlayerState != state.getState()) {
                mPlayer = player;
                mPlayerState = state.getState();
                // Entering player code STATE_IDLE blanks the last frame when resetting is enabled.
                if (mPlayerState == MediaPlayerState.STATE_IDLE && mResetSurface) {
                    clearSurface();
                }
                for (final WeakReference<MediaPlayerView.Listener> listenerRef : mListeners) {
                    final MediaPlayerView.Listener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onStateChanged(MediaPlayerView.this, getState());
                    }
                }
            }
        }
    };
}
