/*
 * Snapshot of player status (state code, position, duration, video size and media id) that can be
 * passed as a Parcelable or stored through Java serialization. The setters are package-private and
 * return this, so code in the same package can fill an instance in one chain. Outside code only
 * reads through the getters or copies with assign() and the copy constructor. The parcel layout is
 * fixed by the write order in writeToParcel() and the read order in the private parcel
 * constructor, and the two orders must stay the same.
 */
package com.telvovia.commonlib.media;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class MediaPlayerState implements Parcelable, Serializable {
    private static final long serialVersionUID = -8917913848653772246L;
    /**
     * State codes held in mState. A new instance starts at STATE_IDLE.
     */
    public final static int STATE_IDLE = 0;
    public final static int STATE_PREPARING = 1;
    public final static int STATE_PLAYING = 2;
    public final static int STATE_PAUSED = 3;
    public final static int STATE_SEEKING = 4;

    public final static MediaPlayerState IDLE_STATE_INSTANCE = new MediaPlayerState();
    public static final ClassLoaderCreator<MediaPlayerState> CREATOR = new ClassLoaderCreator<MediaPlayerState>() {
        @Override
        public MediaPlayerState createFromParcel(Parcel source) {
            // The one-argument form passes the loader of the CREATOR's own class to the
            // two-argument form.
            return createFromParcel(source, CREATOR.getClass().getClassLoader());
        }

        @Override
        public MediaPlayerState createFromParcel(Parcel source, ClassLoader loader) {
            return new MediaPlayerState(source, loader);
        }

        @Override
        public MediaPlayerState[] newArray(int size) {
            return new MediaPlayerState[size];
        }
    };

    private int mState = STATE_IDLE;
    private int mPosition = 0;
    private int mDuration = 0;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private String mMediaId = null;

    // ================================================================
    //
    // Public
    //
    // ================================================================

    public MediaPlayerState() {
    }

    public MediaPlayerState(final MediaPlayerState state) {
        assign(state);
    }

    /**
     * Copies every field, including the media id reference. With the copy constructor, this lets a
     * caller keep a state that a later report into the same object won't overwrite.
     */
    public void assign(final MediaPlayerState state) {
        mState = state.mState;
        mPosition = state.mPosition;
        mDuration = state.mDuration;
        mVideoWidth = state.mVideoWidth;
        mVideoHeight = state.mVideoHeight;
        mMediaId = state.mMediaId;
    }

    public int getState() {
        return mState;
    }

    MediaPlayerState setState(final int state) {
        mState = state;
        return this;
    }

    public int getPosition() {
        return mPosition;
    }

    MediaPlayerState setPosition(final int position) {
        mPosition = position;
        return this;
    }

    public int getDuration() {
        return mDuration;
    }

    MediaPlayerState setDuration(final int duration) {
        mDuration = duration;
        return this;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    MediaPlayerState setVideoWidth(final int width) {
        mVideoWidth = width;
        return this;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    MediaPlayerState setVideoHeight(final int height) {
        mVideoHeight = height;
        return this;
    }

    public String getMediaId() {
        return mMediaId;
    }

    MediaPlayerState setMediaId(final String mediaId) {
        mMediaId = mediaId;
        return this;
    }

    // ================================================================
    //
    // Parcelable
    //
    // ================================================================

    @SuppressWarnings("WeakerAccess")
    private MediaPlayerState(final Parcel parcel, final ClassLoader classLoader) {
        // Reads fields in exactly the order writeToParcel() writes them: five ints, then the media
        // id string. A new field has to be added at the same position in both.
        mState = parcel.readInt();
        mPosition = parcel.readInt();
        mDuration = parcel.readInt();
        mVideoWidth = parcel.readInt();
        mVideoHeight = parcel.readInt();
        mMediaId = parcel.readString();
    }

    @Override
    public int describeContents() {
        // 0 says the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        dest.writeInt(mState);
        dest.writeInt(mPosition);
        dest.writeInt(mDuration);
        dest.writeInt(mVideoWidth);
        dest.writeInt((mVideoHeight));
        dest.writeString(mMediaId);
    }
}
