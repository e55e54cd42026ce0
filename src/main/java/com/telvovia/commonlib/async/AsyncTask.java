/*
 * Runs one AsyncJob on a worker thread and reports its lifecycle to weakly held listeners on the
 * main thread. A Builder fills a Data record that the task copies. execute moves the state from
 * idle to executing, arms the timeout, registers the task with AsyncTasks and hands an
 * InternalAsyncTask to an executor. The job's progress is posted back to the main looper, and its
 * result reaches finish through onPostExecute; cancel, finish or the timeout can end the task
 * earlier on the main thread. Every end path sets mResult, enters a terminal state, cancels the
 * worker and job, notifies listeners and closes a Closeable result when auto-close is on.
 */
package com.telvovia.commonlib.async;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvovia.commonlib.utils.ActivityUtils;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.Uuid;

import java.io.Closeable;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

@SuppressWarnings({"UnusedReturnValue", "WeakerAccess", "RedundantSuppression", "unused", "EmptyMethod"})
public class AsyncTask<ProgressType, ResultType> {

    private final static Log.Logger LOGGER = new Log.Logger(AsyncTask.class);

    public static final long INVALID_UUID = 0;

    // States only move forward: execute goes from IDLE to EXECUTING, and cancel or finish go from
    // EXECUTING to CANCELED or FINISHED. Nothing here returns a task to IDLE, so each instance
    // runs its job at most once.
    public static final int STATE_IDLE = 0;
    public static final int STATE_EXECUTING = 1;
    public static final int STATE_CANCELED = 2;
    public static final int STATE_FINISHED = 3;

    private static class Data<ProgressType, ResultType> {
        /**
         * Each Data draws a fresh id, but assign overwrites it, so a task takes the id of the
         * Builder that built it, and two tasks built from one Builder share an id.
         */
        private long mUuid = Uuid.genLongUuid();
        private AsyncJob<ProgressType, ResultType> mJob = null;
        private WeakReference<Activity> mActivityRef = null;
        /**
         * Integer.MAX_VALUE means no timeout is scheduled; any smaller value is a delay in
         * milliseconds, applied in onStateChanged.
         */
        private int mTimeout = Integer.MAX_VALUE;
        private boolean mAutoCloseResult = true;
        private Object mTag = null;

        public Data() {
            // nothing here
        }

        public Data(@NonNull final Data<ProgressType, ResultType> other) {
            assign(other);
        }

        public void assign(@NonNull final Data<ProgressType, ResultType> other) {
            mUuid = other.mUuid;
            mJob = other.mJob;
            // A new WeakReference to the same activity is made rather than sharing the reference
            // object; if the activity was already collected, the copy holds null rather than being
            // null itself.
            mActivityRef = other.mActivityRef != null ? new WeakReference<>(other.mActivityRef.get()) : null;
            mTimeout = other.mTimeout;
            mAutoCloseResult = other.mAutoCloseResult;
            mTag = other.mTag;
        }
    }

    public static class Builder<ProgressType, ResultType> {
        /**
         * The constructor copies this Data, so setters called after build do not reach tasks
         * already built.
         */
        private final Data<ProgressType, ResultType> mData = new Data<>();

        public Builder<ProgressType, ResultType> setJob(@Nullable final AsyncJob<ProgressType, ResultType> job) {
            mData.mJob = job;
            return this;
        }

        public Builder<ProgressType, ResultType> setActivity(@Nullable final Activity activity) {
            mData.mActivityRef = activity != null ? new WeakReference<>(activity) : null;
            return this;
        }

        public Builder<ProgressType, ResultType> setActivityByContext(@Nullable final Context context) {
            return setActivity(ActivityUtils.resolveActivity(context));
        }

        public Builder<ProgressType, ResultType> setTimeout(final int timeoutMs) {
            mData.mTimeout = timeoutMs;
            return this;
        }

        public Builder<ProgressType, ResultType> setAutoCloseResult(final boolean value) {
            mData.mAutoCloseResult = value;
            return this;
        }

        public Builder<ProgressType, ResultType> setTag(@Nullable final Object tag) {
            mData.mTag = tag;
            return this;
        }

        @NonNull
        public AsyncTask<ProgressType, ResultType> build() {
            return new AsyncTask<>(mData);
        }
    }

    public static interface Listener<ProgressType, ResultType> {
        void onAsyncTaskStateChanged(@NonNull final AsyncTask<ProgressType, ResultType> task, final int state);
        void onAsyncTaskProgress(@NonNull final AsyncTask<ProgressType, ResultType> task, @NonNull final ProgressType progress);
        void onAsyncTaskFinished(@NonNull final AsyncTask<ProgressType, ResultType> task, @NonNull final AsyncJob.Result<ResultType> result);
    }

    public static class ListenerImpl<ProgressType, ResultType> implements Listener<ProgressType, ResultType> {
        @Override
        public void onAsyncTaskStateChanged(@NonNull final AsyncTask<ProgressType, ResultType> task, final int state) {
            // nothing here
        }

        @Override
        public void onAsyncTaskProgress(@NonNull final AsyncTask<ProgressType, ResultType> task, final @NonNull ProgressType progress) {
            // nothing here
        }

        @Override
        public void onAsyncTaskFinished(@NonNull final AsyncTask<ProgressType, ResultType> task, @NonNull final AsyncJob.Result<ResultType> result) {
            // nothing here
        }
    }

    private final Object mLock = new Object();
    private final Data<ProgressType, ResultType> mData = new Data<>();
    // Bound to the main looper, so progress delivery, the timeout runnable and the listener calls
    // they make run on the main thread whatever thread builds the task.
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Listeners<WeakReference<Listener<ProgressType, ResultType>>> mListeners = new Listeners<>();
    private AsyncTask<ProgressType, ResultType>.InternalAsyncTask mTask = null;

    // Volatile because the worker thread reads it in InternalAsyncTask.doInBackground while
    // setState writes it from execute, cancel and finish, which check for the main thread.
    private volatile int mState = STATE_IDLE;
    // Set before the terminal state is entered, so listeners told of CANCELED or FINISHED can
    // already read it through getResult.
    private AsyncJob.Result<ResultType> mResult = null;

    private final AsyncJob.ProgressHandler<ProgressType> mJobProgressHandler = new AsyncJob.ProgressHandler<ProgressType>() {
        @Override
        public void postProgress(@NonNull final ProgressType progress) {
            // The job calls postProgress on the worker thread; the post moves delivery to the main
            // thread, and the state check there drops progress that arrives after the task was
            // canceled or finished.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mState == STATE_EXECUTING) {
                        publishTaskProgress(progress);
                    }
                }
            });
        }
    };

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Interrupts the worker; the job's own result, produced later, is then delivered to
            // onCancelled and closed there instead of being reported.
            finish(new AsyncJob.Result<ResultType>(new TimeoutException()), true);
        }
    };

    private AsyncTask(@NonNull final Data<ProgressType, ResultType> data) {
        mData.assign(data);
    }

    private AsyncTask() {
        //nothing here
    }

    @NonNull
    public AsyncTask<ProgressType, ResultType> addListener(final @NonNull Listener<ProgressType, ResultType> listener) {
        synchronized (mLock) {
            Listeners.addWeakListener(listener, mListeners);
        }

        return this;
    }

    @NonNull
    public AsyncTask<ProgressType, ResultType> removeListener(@NonNull final Listener<ProgressType, ResultType> listener) {
        synchronized (mLock) {
            Listeners.removeWeakListener(listener, mListeners);
        }

        return this;
    }

    @NonNull
    @SuppressWarnings({"reference", "NullableProblems", "RedundantSuppression"})
    public <ListenerType extends Listener<?, ?>> AsyncTask<ProgressType, ResultType> removeListeners(@Nullable final Class<ListenerType> listenerClass) {
        Assert.ASSERT(isRunningInMainThread());

        synchronized (mLock) {
            // Walks backwards so removing index i does not shift entries still to be visited. A
            // null class removes every listener, and entries whose listener was collected are
            // removed whatever the class.
            for (int i = mListeners.size(); --i >= 0;) {
                final Listener<ProgressType, ResultType> listener = mListeners.get(i).get();

                if (listener == null || listenerClass == null || listenerClass.isInstance(listener)) {
                    mListeners.remove(i);
                }
            }
        }

        return this;
    }

    public long getUuid() {
        return mData.mUuid;
    }

    @Nullable
    public <T extends AsyncJob<ProgressType, ResultType>> T getJob() {
        // noinspection unchecked
        return (T) mData.mJob;
    }

    @Nullable
    public Activity getActivity() {
        return mData.mActivityRef != null ? mData.mActivityRef.get() : null;
    }

    public int getTimeout() {
        return mData.mTimeout;
    }

    public boolean getAutoCloseResult() {
        return mData.mAutoCloseResult;
    }

    @Nullable
    public Object getTag() {
        return mData.mTag;
    }

    public int getState() {
        return mState;
    }

    @Nullable
    public AsyncJob.Result<ResultType> getResult() {
        return mResult;
    }

    @NonNull
    public AsyncTask<ProgressType, ResultType> execute() {
        return execute(true);
    }

    @NonNull
    public AsyncTask<ProgressType, ResultType> execute(final boolean useThreadPool) {
        // A task that is not idle, for example one already finished, is left unchanged and only
        // the assertion reports it. The state becomes EXECUTING before submission so the worker's
        // own state check passes.
        if (Assert.ASSERT(isRunningInMainThread() && mState == STATE_IDLE)) {
            mTask = new InternalAsyncTask();
            setState(STATE_EXECUTING);

            // The pool executor caps threads at 32 and queues extra tasks; the other starts up to
            // 1024 threads without queueing.
            if (useThreadPool) {
                AsyncTaskExecutor.Factory.getThreadPoolTaskExecutor().execute(mTask);
            }
            else {
                AsyncTaskExecutor.Factory.getThreadTaskExecutor().execute(mTask);
            }
        }

        return this;
    }

    @NonNull
    public AsyncTask<ProgressType, ResultType> cancel() {
        return cancel(true);
    }

    @NonNull
    public AsyncTask<ProgressType, ResultType> cancel(final boolean mayInterruptIfRunning) {
        if (Assert.ASSERT(isRunningInMainThread())) {
            if (mState == STATE_EXECUTING) {
                // A CancellationException result replaces whatever the job would return; because
                // the state becomes CANCELED, finishTask gives listeners nothing beyond the state
                // change.
                mResult = new AsyncJob.Result<>(new CancellationException());
                setState(STATE_CANCELED);
                finishTask(mResult, mayInterruptIfRunning);
            }
        }

        return this;
    }

    @NonNull
    public AsyncTask<ProgressType, ResultType> finish(@NonNull final AsyncJob.Result<ResultType> result) {
        return finish(result, true);
    }

    @NonNull
    public AsyncTask<ProgressType, ResultType> finish(@NonNull final AsyncJob.Result<ResultType> result, boolean mayInterruptIfRunning) {
        if (Assert.ASSERT(isRunningInMainThread())) {
            // Only the first of cancel, finish, the timeout or onPostExecute takes effect; later
            // calls see a non-executing state and return unchanged.
            if (mState == STATE_EXECUTING) {
                mResult = result;
                setState(STATE_FINISHED);
                finishTask(mResult, mayInterruptIfRunning);
            }
        }

        return this;
    }

    private void publishTaskProgress(@NonNull final ProgressType progress) {
        synchronized (mLock) {
            for (final WeakReference<Listener<ProgressType, ResultType>> ref : mListeners) {
                final Listener<ProgressType, ResultType> listener = ref.get();

                if (listener != null) {
                    listener.onAsyncTaskProgress(this, progress);
                }
            }
        }
    }

    // The worker and job are canceled first, then listeners are told, then the result is closed,
    // so onAsyncTaskFinished still sees an open Closeable result.
    private void finishTask(@NonNull final AsyncJob.Result<ResultType> result, final boolean mayInterruptIfRunning) {
        if (mTask != null) {
            // noinspection ResultOfMethodCallIgnored
            mTask.cancel(mayInterruptIfRunning);
        }

        if (mData.mJob != null) {
            mData.mJob.cancel(mayInterruptIfRunning);
        }

        synchronized (mLock) {
            for (final WeakReference<Listener<ProgressType, ResultType>> ref : mListeners) {
                final Listener<ProgressType, ResultType> listener = ref.get();

                if (listener != null) {
                    // Only a finished task gets onAsyncTaskFinished; a canceled one is reported
                    // solely through onAsyncTaskStateChanged. IDLE and EXECUTING cannot occur here
                    // because setState has already run.
                    switch (mState) {
                        case STATE_IDLE:
                            Assert.ASSERT();
                            break;

                        case STATE_EXECUTING:
                            Assert.ASSERT();
                            break;

                        case STATE_CANCELED:
                            break;

                        case STATE_FINISHED:
                            listener.onAsyncTaskFinished(this, result);
                            break;

                        default:
                            Assert.ASSERT();
                            break;
                    }
                }
            }
        }

        closeResult(result);
    }

    // Nothing is closed while auto-close is off; a close failure is logged and swallowed so the
    // caller's shutdown steps still complete.
    private void closeResult(@NonNull final AsyncJob.Result<ResultType> result) {
        if (mData.mAutoCloseResult) {
            if (result.mResult instanceof Closeable) {
                try {
                    ((Closeable) result.mResult).close();
                }
                catch (Exception e) {
                    LOGGER.e("Failed to close closeable object", e);
                }
            }
        }
    }

    private void setState(final int state) {
        // Setting the current state again does nothing, so listeners and the timeout are not
        // triggered twice.
        if (mState != state) {
            mState = state;
            onStateChanged();
        }
    }

    protected void onStateChanged() {
        // Any pending timeout is dropped on every transition, so leaving EXECUTING disarms it and
        // entering EXECUTING arms a fresh one.
        mHandler.removeCallbacks(mTimeoutRunnable);

        if (mState == STATE_EXECUTING) {
            final int timeout = getTimeout();

            if (timeout < Integer.MAX_VALUE) {
                // A negative timeout is clamped to 0, so -5 fires the timeout at the next main
                // loop pass; 2000 gives a two-second limit.
                mHandler.postDelayed(mTimeoutRunnable, Math.max(timeout, 0));
            }

            // While executing, the task is kept in the AsyncTasks registry; any other state
            // removes it by id.
            AsyncTasks.getInstance().addTask(this);
        }
        else {
            // noinspection ResultOfMethodCallIgnored
            AsyncTasks.getInstance().removeTask(mData.mUuid);
        }

        synchronized (mLock) {
            for (final WeakReference<Listener<ProgressType, ResultType>> ref : mListeners) {
                final Listener<ProgressType, ResultType> listener = ref.get();

                if (listener != null) {
                    listener.onAsyncTaskStateChanged(this, mState);
                }
            }
        }
    }

    @NonNull
    protected AsyncJob.Result<ResultType> doInBackground() throws InterruptedException, InterruptedIOException {
        final AsyncJob.Result<ResultType> result;

        if (mData.mJob != null) {
            // Runs on the worker thread; the job receives this task and the progress handler so it
            // can post progress back to the main thread.
            result = mData.mJob.execute(this, mJobProgressHandler);
        }
        else {
            Assert.ASSERT();
            // Without a job the task still completes, with a null result after the assertion.
            result = new AsyncJob.Result<>(null);
        }

        return result;
    }

    private boolean isRunningInMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    private class InternalAsyncTask extends android.os.AsyncTask<Void, Void, AsyncJob.Result<ResultType>> {

        @Override
        protected AsyncJob.Result<ResultType> doInBackground(final Void... params) {
            // If the task was canceled before the worker started, the job is not run and an
            // IllegalStateException result is returned instead.
            if (mState == STATE_EXECUTING) {
                try {
                    // Interruption exceptions are expected when the task is canceled and come back
                    // as results; any other exception is reported to Assert first and then also
                    // returned as a result, so the worker never throws.
                    return AsyncTask.this.doInBackground();
                }
                catch (InterruptedException | InterruptedIOException e) {
                    // noinspection unchecked,rawtypes
                    return new AsyncJob.Result(e);
                }
                catch (Exception e) {
                    // noinspection ThrowableNotThrown
                    Assert.ASSERT(e);
                    // noinspection unchecked,rawtypes
                    return new AsyncJob.Result(e);
                }
            }

            //noinspection unchecked,rawtypes
            return new AsyncJob.Result(new IllegalStateException());
        }

        @Override
        protected void onCancelled(final AsyncJob.Result<ResultType> result) {
            // The result arrives after the task has left STATE_EXECUTING, so it is closed here.
            if (result != null) {
                closeResult(result);
            }
        }

        /**
         * Runs on the main thread after a normal completion; mayInterruptIfRunning is false
         * because the worker has already returned.
         */
        @Override
        protected void onPostExecute(final AsyncJob.Result<ResultType> result) {
            // noinspection ThrowableNotThrown
            Assert.ASSERT(result != null);

            // noinspection unchecked,rawtypes
            AsyncTask.this.finish(result == null ? new AsyncJob.Result(new IllegalArgumentException()) : result, false);
        }
    }
}
