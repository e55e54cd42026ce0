/*
 * Fronts a player whose work runs on a MediaPlayerThread. Each action posts a numbered command to
 * that thread, and the thread is given this object as its Listener, so states come back through
 * onStateChanged. A reported state is copied under a lock into an internal state. A Handler post
 * then copies it into the state callers see and notifies weakly held listeners. The nested
 * Instance keeps at most one shared player and attaches its own listeners to whichever player is
 * current.
 */
package com.telvovia.commonlib.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;

import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MediaPlayer implements MediaPlayerThread.Listener {
  /**
   * Static holder, so listeners added here outlive single players and are attached to each new
   * one.
   */
  public static class Instance {
    private static MediaPlayer sMediaPlayer = null;
    private static final Listeners<WeakReference<InstanceListener>> sListeners = new Listeners<>();

    private Instance() {
    }

    public static void addListener(final InstanceListener listener) {
      Listeners.addWeakListener(listener, sListeners);
      // Also attached to the current player, so state changes arrive now and not only after the
      // next create.
      if (sMediaPlayer != null) {
        sMediaPlayer.addListener(listener);
      }
    }

    public static void removeListener(final InstanceListener listener) {
      Listeners.removeWeakListener(listener, sListeners);
      if (sMediaPlayer != null) {
        sMediaPlayer.removeListener(listener);
      }
    }

    public static MediaPlayer create() {
      // Destroying first means listeners get onMediaPlayerDestroyed for the old player before
      // onMediaPlayerCreated for the new one.
      destroy();
      sMediaPlayer = new MediaPlayer();
      // Every live listener is attached before any creation callback runs, so a listener already
      // receives state changes inside onMediaPlayerCreated.
      for (final WeakReference<InstanceListener> p : sListeners) {
        final InstanceListener listener = p.get();
        if (listener != null) {
          sMediaPlayer.addListener(listener);
        }
      }
      for (final WeakReference<InstanceListener> p : sListeners) {
        final InstanceListener listener = p.get();
        if (listener != null) {
          listener.onMediaPlayerCreated(sMediaPlayer);
        }
      }
      return sMediaPlayer;
    }

    public static void destroy() {
      if (sMediaPlayer != null) {
        sMediaPlayer.destroy();
        // Cleared before the callbacks, so get() returns null inside onMediaPlayerDestroyed;
        // nothing is sent when no player exists.
        sMediaPlayer = null;
        for (final WeakReference<InstanceListener> p : sListeners) {
          final InstanceListener listener = p.get();
          if (listener != null) {
            listener.onMediaPlayerDestroyed();
          }
        }
      }
    }

    public static MediaPlayer get() {
      return sMediaPlayer;
    }
  }

  public interface Listener {
    void onStateChanged(MediaPlayer mediaPlayer, MediaPlayerState state);
  }

  public interface InstanceListener extends Listener {
    void onMediaPlayerCreated(MediaPlayer mediaPlayer);

    void onMediaPlayerDestroyed();
  }

  private static final Log.Logger LOGGER = new Log.Logger(MediaPlayer.class);
  private final MediaPlayerThread mMediaPlayerThread = new MediaPlayerThread(this);
  /**
   * Written by onStateChanged under mLockObject. mState is the copy returned by getState and
   * passed to listeners, and only mNotifyListenerRunnable refreshes it.
   */
  private final MediaPlayerState mInternalState = new MediaPlayerState();
  private final MediaPlayerState mState = new MediaPlayerState();
  /**
   * Created in the constructor, so notifications run on the Looper of the thread that built the
   * player.
   */
  private final Handler mHandler = new Handler();
  private final Object mLockObject = new Object();
  private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();
  private boolean mDestroyed = false;
  /**
   * Each descriptor opened by playAsset stays here until destroy closes them all.
   */
  private final ArrayList<AssetFileDescriptor> mDescriptors = new ArrayList<>();

  public MediaPlayer() {
    // The command thread starts with the player, so commands can be posted right after
    // construction.
    mMediaPlayerThread.start();
  }

  public void addListener(final Listener listener) {
    Listeners.addWeakListener(listener, mListeners);
  }

  public void removeListener(final Listener listener) {
    Listeners.removeWeakListener(listener, mListeners);
  }

  public MediaPlayerState getState() {
    return mState;
  }

  public void playUrl(final String url) {
    playUrl(url, null);
  }

  public void playUrl(final String url, final MediaPlayerPlaybackParams params) {
    mMediaPlayerThread.postCommand(
        MediaPlayerThread.Command.obtainCommand(0,
            new MediaPlayerThread.UrlData(url, params)));
  }

  public void playAsset(final Context context, final int resId) {
    playAsset(context, resId, null);
  }

  public void playAsset(final Context context, final int resId,
      final MediaPlayerPlaybackParams params) {
    // openRawResourceFd returns null for a resource it cannot expose as a descriptor; that case is
    // only logged.
    final AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);
    if (afd != null) {
      mDescriptors.add(afd);
      mMediaPlayerThread.postCommand(
          MediaPlayerThread.Command.obtainCommand(1,
              new MediaPlayerThread.AssetData(afd, params)));
    } else {
      LOGGER.e("playAsset: failed to play asset: " + resId);
    }
  }

  public void pause() {
    mMediaPlayerThread.postCommand(
        MediaPlayerThread.Command.obtainCommand(2, null));
  }

  public void resume() {
    mMediaPlayerThread.postCommand(
        MediaPlayerThread.Command.obtainCommand(3, null));
  }

  public void seekTo(final int position) {
    mMediaPlayerThread.postCommand(
        MediaPlayerThread.Command.obtainCommand(4, position));
  }

  public void requestState() {
    mMediaPlayerThread.postCommand(
        MediaPlayerThread.Command.obtainCommand(5, null));
  }

  public void destroy() {
    // Under the lock, a concurrent onStateChanged either finishes first or sees mDestroyed and
    // drops its state. Removing handler messages discards notifications still queued.
    synchronized (mLockObject) {
      mDestroyed = true;
      mListeners.clear();
      mHandler.removeCallbacksAndMessages(null);
      mMediaPlayerThread.postCommand(
          MediaPlayerThread.Command.obtainCommand(6, null));
    }
    // Descriptors are closed after the last command is posted, and close errors are ignored.
    for (final AssetFileDescriptor pfd : mDescriptors) {
      try {
        pfd.close();
      } catch (IOException e) {
      }
    }
  }

  private final Runnable mNotifyListenerRunnable = new Runnable() {
    @Override
    public void run() {
      // Copying and notifying under the same lock keeps mState equal to one complete state stored
      // by onStateChanged.
      synchronized (mLockObject) {
        mState.assign(mInternalState);
        for (final WeakReference<Listener> p : mListeners) {
          final Listener listener = p.get();
          if (listener != null) {
            listener.onStateChanged(MediaPlayer.this, mState);
          }
        }
      }
    }
  };

  @Override
  public void onStateChanged(final MediaPlayerState state) {
    synchronized (mLockObject) {
      if (!mDestroyed) {
        boolean newStateRequested = false;
        // Only a state with zero position and positive duration is held back. Any other state
        // following STATE_SEEKING is applied.
        if (mInternalState.getState() == MediaPlayerState.STATE_SEEKING
            && state.getState() != MediaPlayerState.STATE_SEEKING
            && state.getPosition() == 0
            && state.getDuration() > 0) {
          // A state with zero position right after completion is not applied; the state is
          // requested again instead
          newStateRequested = true;
          requestState();
        }
        // While a state is held back, mInternalState stays at STATE_SEEKING. The next state that
        // arrives, such as one answering requestState, is judged by the same test, and listeners
        // get nothing meanwhile.
        if (!newStateRequested) {
          mInternalState.assign(state);
          // Posts rather than calls, so listeners run on the Handler thread; several posts made
          // before it runs all deliver the latest mInternalState.
          mHandler.post(mNotifyListenerRunnable);
        }
      }
    }
  }
}
