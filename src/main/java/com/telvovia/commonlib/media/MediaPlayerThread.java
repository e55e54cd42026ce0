/*
 * Runs a MediaPlayerWrapper on its own worker thread and feeds it commands through a queue.
 * Callers on any thread get a Command from Command.obtainCommand() and hand it to postCommand().
 * run() takes commands one at a time under mLock, copies each into a local Command and returns the
 * queued one to the pool; only then does it call the wrapper, outside the lock. Wrapper state
 * changes are forwarded to the Listener. A COMMAND_DESTROY, or an interrupt while waiting, ends
 * the loop; the wrapper is then destroyed and leftover commands are recycled.
 */
package com.telvovia.commonlib.media;

import android.content.res.AssetFileDescriptor;

import com.telvovia.commonlib.utils.Log;

import java.util.ArrayList;

public class MediaPlayerThread extends Thread {
    private static final Log.Logger LOGGER = new Log.Logger(MediaPlayerThread.class);

    private final Listener mListener;
    private final Object mLock = new Object();
    /**
     * FIFO queue guarded by mLock: postCommand() appends and run() removes from index 0.
     */
    private final ArrayList<Command> mCommands = new ArrayList<>();

    private final MediaPlayerWrapper.Listener mMediaPlayerWrapperListener = new MediaPlayerWrapper.Listener() {
        @Override
        public void onStateChanged(final MediaPlayerState state) {
            if (null != mListener) {
                mListener.onStateChanged(state);
            }
        }
    };

    // ================================================================
    //
    // Public
    //
    // ================================================================

    public MediaPlayerThread(final Listener listener) {
        mListener = listener;
    }

    private void discardAllCommands() {
        synchronized (mLock) {
            while (!mCommands.isEmpty()) {
                mCommands.remove(0).recycle();
            }
        }
    }

    public void postCommand(final Command command) {
        synchronized (mLock) {
            // A destroy drops every pending command first, so it runs next instead of after the
            // queued ones.
            if (command.mCommandId == Command.COMMAND_DESTROY) {
                discardAllCommands();
            }

            mCommands.add(command);
            // Wakes run() if it is blocked in wait() on an empty queue.
            mLock.notify();
        }
    }

    @Override
    public void run() {
        final MediaPlayerWrapper mediaPlayerWrapper = new MediaPlayerWrapper(mMediaPlayerWrapperListener);
        // One reusable Command for the whole loop. Copying into it lets the pooled command be
        // recycled before the wrapper call, without holding mLock during that call.
        final Command command = new Command();

        boolean isAlive = true;
        while (isAlive) {
            synchronized (mLock) {
                if (mCommands.isEmpty()) {
                    try {
                        mLock.wait();
                    } catch (final InterruptedException ex) {
                        isAlive = false;
                    }
                    // Goes back to re-check the queue after waking, which also covers a wakeup
                    // with nothing queued. After an interrupt isAlive is false, so the loop ends.
                    continue;
                }

                final Command srcCommand = mCommands.remove(0);
                command.assign(srcCommand);
                srcCommand.recycle();
            }

            try {
                // Data of the wrong type is skipped silently. Any exception from the wrapper is
                // logged and the loop moves on to the next command.
                switch (command.mCommandId) {
                    case Command.COMMAND_PLAY_URL:
                        if (command.mData instanceof UrlData) {
                            final UrlData data = (UrlData) command.mData;
                            mediaPlayerWrapper.playUrl(data.mUrl, data.mParams);
                        }
                        break;
                    case Command.COMMAND_PLAY_ASSET:
                        if (command.mData instanceof AssetData) {
                            final AssetData data = (AssetData) command.mData;
                            mediaPlayerWrapper.playAsset(data.mDescriptor, data.mParams);
                        }
                        break;
                    case Command.COMMAND_PAUSE:
                        mediaPlayerWrapper.pause();
                        break;
                    case Command.COMMAND_RESUME:
                        mediaPlayerWrapper.resume();
                        break;
                    case Command.COMMAND_SEEK_TO:
                        if (command.mData instanceof Integer) {
                            mediaPlayerWrapper.seekTo((Integer) command.mData);
                        }
                        break;
                    case Command.COMMAND_REQUEST_STATE:
                        mediaPlayerWrapper.requestState();
                        break;
                    case Command.COMMAND_DESTROY:
                        isAlive = false;
                        break;
                    default:
                        break;
                }
            } catch (final Exception ex) {
                LOGGER.e("Error: ", ex);
            }
        }

        // Runs once the loop ends, by either destroy or interrupt. Commands still queued are
        // recycled without being run.
        mediaPlayerWrapper.destroy();
        discardAllCommands();
    }

    // ================================================================
    //
    // Command
    //
    // ================================================================

    public static class Command {
        public static final int COMMAND_PLAY_URL = 0;
        public static final int COMMAND_PLAY_ASSET = 1;
        public static final int COMMAND_PAUSE = 2;
        public static final int COMMAND_RESUME = 3;
        public static final int COMMAND_SEEK_TO = 4;
        public static final int COMMAND_REQUEST_STATE = 5;
        public static final int COMMAND_DESTROY = 6;

        /**
         * Up to ten Commands are reused. LOCK guards every mIsInUse change across threads.
         */
        private static final int MAX_POOL_SIZE = 10;
        private static final Object LOCK = new Object();
        private static final Command sCommandsPool[] = new Command[MAX_POOL_SIZE];

        static {
            for (int i = 0; i < sCommandsPool.length; ++i) {
                sCommandsPool[i] = new Command();
            }
        }

        public int mCommandId;
        public Object mData;
        private boolean mIsInUse;

        public Command() {
            mIsInUse = false;
            mCommandId = 0;
            mData = null;
        }

        /**
         * Takes the first free pooled Command and marks it in use. If all ten are taken, a new
         * Command is allocated and left marked not in use. Example: with the pool exhausted, the
         * eleventh call returns a fresh object that recycle() only clears.
         */
        public static Command obtainCommand(final int commandId,
                                            final Object data) {
            Command command = null;
            synchronized (LOCK) {
                for (int i = 0; i < sCommandsPool.length; ++i) {
                    if (!sCommandsPool[i].mIsInUse) {
                        command = sCommandsPool[i];
                        command.mIsInUse = true;
                        break;
                    }
                }
            }

            if (null == command) {
                command = new Command();
            }

            command.mCommandId = commandId;
            command.mData = data;

            return command;
        }

        public void assign(final Command command) {
            synchronized (LOCK) {
                mIsInUse = command.mIsInUse;
                mCommandId = command.mCommandId;
                mData = command.mData;
            }
        }

        /**
         * Frees a pooled Command for obtainCommand() and drops the data reference, so the object
         * may next be handed to another caller.
         */
        public void recycle() {
            synchronized (LOCK) {
                mIsInUse = false;
                mCommandId = 0;
                mData = null;
            }
        }
    }

    // ================================================================
    //
    // UrlData
    //
    // ================================================================

    public static class UrlData {
        public final String mUrl;
        public final MediaPlayerPlaybackParams mParams;

        public UrlData(final String url,
                       final MediaPlayerPlaybackParams params) {
            mUrl = url;
            // The params are duplicated when the data is created, so later changes to the caller's
            // object don't affect the queued command. A null stays null, and the wrapper then uses
            // defaults.
            mParams = (null != params ? params.duplicate() : null);
        }
    }

    // ================================================================
    //
    // AssetData
    //
    // ================================================================

    public static class AssetData {
        public final AssetFileDescriptor mDescriptor;
        public final MediaPlayerPlaybackParams mParams;

        public AssetData(final AssetFileDescriptor descriptor,
                         final MediaPlayerPlaybackParams params) {
            mDescriptor = descriptor;
            // Same copy rule as UrlData. The descriptor is not copied; playAsset() closes it after
            // handing it to the player, but only when it accepts the request.
            mParams = (null != params ? params.duplicate() : null);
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
