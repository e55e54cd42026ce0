/*
 * Holds the settings for starting playback (start position, looping, paused start and output
 * Surface) in a private Data record that the Builder fills and build() copies. Each
 * MediaPlayerPlaybackParams owns its own Data, so setters called on a Builder after build() leave
 * already built params unchanged, and duplicate() gives an independent copy. assign() is the one
 * way to change an existing instance. The Surface reference itself is shared between copies, not
 * cloned.
 */
package com.telvovia.commonlib.media;

import android.view.Surface;

public class MediaPlayerPlaybackParams {
    private final Data mData;

    // ================================================================
    //
    // Public
    //
    // ================================================================

    public MediaPlayerPlaybackParams(final MediaPlayerPlaybackParams params) {
        mData = new Data(params.mData);
    }

    /**
     * Used only by build(); it copies the builder's Data, so the builder can keep being changed or
     * reused without touching the result.
     */
    private MediaPlayerPlaybackParams(final Data data) {
        mData = new Data(data);
    }

    public MediaPlayerPlaybackParams duplicate() {
        return new MediaPlayerPlaybackParams(this);
    }

    public void assign(final MediaPlayerPlaybackParams params) {
        mData.assign(params.mData);
    }

    public int getPosition() {
        return mData.mPosition;
    }

    public boolean isLooped() {
        return mData.mIsLooped;
    }

    public boolean isPaused() {
        return mData.mIsPaused;
    }

    public Surface getSurface() {
        return mData.mSurface;
    }

    // ================================================================
    //
    // Builder
    //
    // ================================================================

    public static class Builder {
        private final Data mData;

        public Builder() {
            mData = new Data();
        }

        /**
         * A null params keeps the defaults: position 0, not looped, not paused, no Surface.
         */
        public Builder(final MediaPlayerPlaybackParams params) {
            mData = new Data();

            if (null != params) {
                mData.assign(params.mData);
            }
        }

        public MediaPlayerPlaybackParams build() {
            return new MediaPlayerPlaybackParams(mData);
        }

        public Builder setPosition(final int position) {
            mData.mPosition = position;
            return this;
        }

        public Builder setIsLooped(final boolean isLooped) {
            mData.mIsLooped = isLooped;
            return this;
        }

        public Builder setIsPaused(final boolean isPaused) {
            mData.mIsPaused = isPaused;
            return this;
        }

        public Builder setSurface(final Surface surface) {
            mData.mSurface = surface;
            return this;
        }
    }

    // ================================================================
    //
    // Data
    //
    // ================================================================

    private static class Data {
        public int mPosition = 0;
        public boolean mIsLooped = false;
        public boolean mIsPaused = false;
        public Surface mSurface = null;

        private Data() {
        }

        private Data(final Data data) {
            assign(data);
        }

        /**
         * Copies field by field. The Surface is copied as a reference, so both Data objects point
         * at the same Surface.
         */
        public void assign(final Data data) {
            mPosition = data.mPosition;
            mIsLooped = data.mIsLooped;
            mIsPaused = data.mIsPaused;
            mSurface = data.mSurface;
        }
    }
}
