/*
 * Runs a subclass's work through an Android AsyncTask while keeping state changes on the main
 * thread. execute() hands the inner task to a thread-pool or dedicated-thread executor.
 * onPreExecute registers the task in AsyncTasksPool and arms a timeout on the handler. Normal
 * completion, cancel(), finish() and timeout all funnel into finishTask, which sets mIsFinished
 * under mLock (waking waitForFinish) and posts a runnable. That runnable unregisters the task,
 * calls onFinished, and either notifies the weakly held listener or closes a Closeable result.
 * attach, detach, execute, cancel and finish are guarded by a main-thread assertion.
 */
package com.telvovia.commonlib.async;

import android.os.Handler;
import android.os.Looper;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.Uuid;

import java.io.Closeable;
import java.lang.ref.WeakReference;

public abstract class AbsAsyncTask<Progress, Result> {

    public interface Listener<Progress, Result> {
        void onAsyncTaskFinished(AbsAsyncTask<Progress, Result> task, Result task_result);
    }

    private static final Log.Logger LOGGER = new Log.Logger(AbsAsyncTask.class);

    public final static long INVALID_ID = 0;

    private static final int FLAG_NOTIFY_LISTENERS_IF_CANCELLED = 0x01;
    private static final int FLAG_AUTO_CLOSE_CLOSABLE_RESULT = 0x02;

    public static final int DEFAULT_TIMEOUT = 45 * 1000;

    /**
     * Key under which handleTaskStarted adds this task to AsyncTasksPool and the finish runnable
     * removes it.
     */
    private final long mId = Uuid.genAbsIntUuid();
    private final int mFlags;
    private final InternalAsyncTask mTask = new InternalAsyncTask();

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the timeout and finish
     * runnables run on that thread; the task must be created on a looper thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Held weakly so a pending task does not keep its listener alive; if the listener has been
     * collected, the finish runnable closes the result instead of delivering it.
     */
    private WeakReference<Listener<Progress, Result>> mListenerRef = null;
    private Object mTag = null;

    private boolean mIsExecuted = false;
    private boolean mIsFinished = false;
    private boolean mIsCancelled = false;

    private Result mResult = null;

    /**
     * Guards the mIsFinished hand-off between finishTask and waitForFinish; it is protected so
     * subclasses can wait or synchronize on the same monitor.
     */
    protected final Object mLock = new Object();

    public AbsAsyncTask() {
        this(null);
    }

    public AbsAsyncTask(Listener<Progress, Result> listener) {
        // Default flags auto-close a Closeable result but do not notify listeners after cancel().
        this(listener, FLAG_AUTO_CLOSE_CLOSABLE_RESULT);
    }

    public AbsAsyncTask(Listener<Progress, Result> listener, int flags) {
        mFlags = flags;
        attach(listener);
    }

    public AbsAsyncTask<Progress, Result> attach(Listener<Progress, Result> listener) {
        // Assert.ASSERT returns the checked condition, so off the main thread the listener is left
        // unchanged.
        if (Assert.ASSERT(isRunningInMainThread())) {
            mListenerRef = listener != null ? new WeakReference<>(listener) : null;
        }
        return this;
    }

    public AbsAsyncTask<Progress, Result> detach(Listener<Progress, Result> listener) {
        if (Assert.ASSERT(isRunningInMainThread())) {
            if (mListenerRef != null && mListenerRef.get() == listener) {
                mListenerRef = null;
            }
        }
        return this;
    }

    public Listener<Progress, Result> getListener() {
        return mListenerRef != null ? mListenerRef.get() : null;
    }

    public long getId() {
        return mId;
    }

    public AbsAsyncTask<Progress, Result> setTag(Object tag) {
        mTag = tag;
        return this;
    }

    public Object getTag() {
        return mTag;
    }

    public Result getResult() {
        return mResult;
    }

    public boolean isFinished() {
        return mIsFinished;
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    public AbsAsyncTask<Progress, Result> execute() {
        return execute(true);
    }

    public AbsAsyncTask<Progress, Result> execute(boolean useThreadPool) {
        // mIsExecuted is never reset, so a second execute() on the same instance is skipped and
        // each instance runs at most once.
        if (Assert.ASSERT(isRunningInMainThread() && !mIsExecuted)) {
            mIsExecuted = true;
            if (useThreadPool) {
                AsyncTaskExecutor.Factory.getThreadPoolTaskExecutor().execute(mTask);
            } else {
                AsyncTaskExecutor.Factory.getThreadTaskExecutor().execute(mTask);
            }
        }
        return this;
    }

    public void cancel() {
        if (Assert.ASSERT(isRunningInMainThread())) {
            mIsCancelled = true;
            // A cancelled task finishes with a null result; the listener hears about it only if
            // FLAG_NOTIFY_LISTENERS_IF_CANCELLED is set.
            finishTask(null);
        }
    }

    public void finish(Result result) {
        if (Assert.ASSERT(isRunningInMainThread())) {
            finishTask(result);
        }
    }

    private void handleTaskStarted() {
        // Save the task
        AsyncTasksPool.getInstance().addTask(this);

        // Set task timeout
        mHandler.removeCallbacks(mTimeoutRunnable);
        int timeout = getTimeout();
        // Integer.MAX_VALUE disables the timeout, and negatives are clamped, so getTimeout()
        // returning -5 posts the timeout with a 0 ms delay.
        if (timeout < Integer.MAX_VALUE) {
            mHandler.postDelayed(mTimeoutRunnable, Math.max(timeout, 0));
        }

        onStarted();
    }

    /**
     * Idempotent: only the first call stores the result and schedules completion. The flag is set
     * and waiters woken before mTask.cancel(true) interrupts the worker, and both runnables are
     * removed before posting, so the finish runnable runs once. If post() fails, the result is
     * closed here because no listener will get it.
     */
    private void finishTask(Result result) {
        if (!mIsFinished) {
            mResult = result;
            synchronized (mLock) {
                mIsFinished = true;
                mLock.notifyAll();
            }
            mTask.cancel(true);
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.removeCallbacks(mFinishTaskRunnable);
            if (!mHandler.post(mFinishTaskRunnable)) {
                autoCloseResult(mResult);
            }
        } else if (mResult != result) {
            // Later calls arrive with, for example, the background result after cancel() set null;
            // a value other than the stored one is closed so it is not leaked.
            autoCloseResult(result);
        }
    }

    private void autoCloseResult(Result result) {
        if (result instanceof Closeable) {
            if ((mFlags & FLAG_AUTO_CLOSE_CLOSABLE_RESULT) != 0) {
                try {
                    ((Closeable) result).close();
                } catch (Exception e) {
                    LOGGER.e("Failed to close closeable object", e);
                }
            }
        }
    }

    /**
     * Adapts the platform AsyncTask callbacks onto the outer class; onCancelled and onPostExecute
     * both route to finish(), so either way ends in finishTask.
     */
    private class InternalAsyncTask extends android.os.AsyncTask<Void, Progress, Result> {

        @Override
        protected Result doInBackground(Void... voids) {
            Result result = null;
            // Skips the work if the task was already finished, for example cancelled before the
            // worker started; any exception is reported through Assert and yields a null result.
            if (!isFinished()) {
                try {
                    result = AbsAsyncTask.this.doInBackground();
                } catch (Exception e) {
                    Assert.ASSERT(e);
                }
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            handleTaskStarted();
        }

        @Override
        protected void onCancelled(Result result) {
            // Triggered by mTask.cancel(true) in finishTask, so by now mIsFinished is set and this
            // call only closes a differing result.
            finish(result);
        }

        @Override
        protected void onPostExecute(Result result) {
            finish(result);
        }

        @Override
        protected void onProgressUpdate(Progress... values) {
            AbsAsyncTask.this.onProgressUpdate(values);
        }

        /**
         * Exposes AsyncTask's protected publishProgress to the outer class, which forwards through
         * it.
         */
        protected void publishProgressWrapper(Progress... values) {
            publishProgress(values);
        }
    }

    protected void onStarted() { }

    protected void onFinished() { }

    protected int getTimeout() {
        return DEFAULT_TIMEOUT;
    }

    protected void publishProgress(Progress... values) {
        mTask.publishProgressWrapper(values);
    }

    protected void onProgressUpdate(Progress... values) { }

    /**
     * The default work blocks the worker until finish(), cancel() or the timeout completes the
     * task from the main thread.
     */
    protected Result doInBackground() {
        waitForFinish();
        return null;
    }

    /**
     * An interrupt ends the wait early; mTask.cancel(true) in finishTask interrupts the worker
     * this way.
     */
    protected void waitForFinish() {
        synchronized (mLock) {
            while (!mIsFinished) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * A timeout finishes with null but does not mark the task cancelled, so listeners are still
     * notified.
     */
    protected void onTimeout() {
        finish(null);
    }

    private boolean isRunningInMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    private final Runnable mFinishTaskRunnable = new Runnable() {
        @Override
        public void run() {

            // Remove the task from the pool
            AsyncTasksPool.getInstance().removeTask(mId);

            // Run the callback
            onFinished();

            // Notify the listener unless the task was cancelled without FLAG_NOTIFY_LISTENERS_IF_CANCELLED
            if (!mIsCancelled || (mFlags & FLAG_NOTIFY_LISTENERS_IF_CANCELLED) != 0) {
                // If the listener was never attached or has been collected, the result is closed
                // instead.
                Listener<Progress, Result> listener = mListenerRef != null ? mListenerRef.get() : null;
                if (listener != null) {
                    listener.onAsyncTaskFinished(AbsAsyncTask.this, mResult);
                } else {
                    autoCloseResult(mResult);
                }
            } else {
                autoCloseResult(mResult);
            }
        }
    };

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };
}
