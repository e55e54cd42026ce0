/*
 * Defines a unit of blocking work run on the worker thread of an AsyncTask. execute records the
 * task and thread, calls the subclass's doExecute, and wraps the value or any non-interrupt
 * exception in a Result; interruptions are rethrown. Executors created inside a job register with
 * it, so cancel() reaches them. JobsExecutor runs child jobs one after another on the same thread.
 * TasksExecutor starts child AsyncTasks on the main thread and blocks until they finish. Both
 * check that they run during execute on its thread, the only time mAsyncTask and mThread are set.
 */
package com.telvovia.commonlib.async;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvovia.commonlib.utils.ArrayWithKey;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.CommonUtils;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.Runnables;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AsyncJob<ProgressType, ResultType> {

    private static final Log.Logger LOGGER = new Log.Logger(AsyncJob.class);

    /**
     * Guards mExecutors; JobsExecutor declares its own mLock that shadows this one inside it.
     */
    private final Object mLock = new Object();

    /**
     * Atomic because cancel() is normally called from a thread other than the one running execute,
     * and doExecute may poll isCanceled().
     */
    private final AtomicBoolean mIsCanceled = new AtomicBoolean(false);

    private final ArrayList<Executor> mExecutors = new ArrayList<>();

    /**
     * Set only for the duration of execute; executor methods compare against these to reject calls
     * from any other thread or time.
     */
    private AsyncTask<?, ?> mAsyncTask = null;
    private Thread mThread = null;

    /**
     * Executes the job.
     *
     * @param asyncTask      Parent async task.
     * @param progressHandler Progress interface - to report the progress.
     * @return Returns a result object. If result.mException != null then an error occurred. Otherwise - success.
     * @throws InterruptedException.
     */
    @NonNull
    public Result<ResultType> execute(AsyncTask<?, ?> asyncTask, @Nullable ProgressHandler<ProgressType> progressHandler) throws InterruptedException, InterruptedIOException {
        try {
            LOGGER.d("AsyncJob started: " + this.getClass().getSimpleName());
            // Assigned before doExecute so executors used inside it pass their thread check.
            mAsyncTask = asyncTask;
            mThread = Thread.currentThread();
            final Result<ResultType> result = new Result<>(doExecute(mAsyncTask, progressHandler));
            LOGGER.d("AsyncJob finished: " + this.getClass().getSimpleName());
            return result;

        } catch (InterruptedException | InterruptedIOException e) {
            LOGGER.d("AsyncJob interrupted: " + this.getClass().getSimpleName());
            throw e;
        } catch (Exception e) {
            LOGGER.e("AsyncJob failed: " + this.getClass().getSimpleName(), e);
            return new Result<>(e);
        } finally {
            mAsyncTask = null;
            mThread = null;
        }
    }

    public void cancel() {
        cancel(true);
    }

    /**
     * The flag is set first so a polling doExecute sees it even while executors are being
     * cancelled. Executors are cancelled under mLock and doCancel runs last; TasksExecutor.cancel
     * may block waiting for the main thread while this lock is held.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        mIsCanceled.set(true);
        synchronized (mLock) {
            for (Executor executor : mExecutors) {
                executor.cancel(mayInterruptIfRunning);
            }
        }
        doCancel(mayInterruptIfRunning);
    }

    public boolean isCanceled() {
        return mIsCanceled.get();
    }

    /**
     * A null mException means success, even when mResult is also null.
     */
    public static class Result<ResultType> {
        @Nullable
        public final ResultType mResult;
        @Nullable
        public final Exception mException;

        public Result(@Nullable ResultType result) {
            mResult = result;
            mException = null;
        }

        public Result(@NonNull Exception exception) {
            mResult = null;
            mException = exception;
        }
    }

    /**
     * Maps each job or task to its Result; the constructor is private so only the executors below
     * fill it.
     */
    public static class Results<Key> {
        private final ArrayWithKey<Key, Result<?>> mResults = new ArrayWithKey<>();

        private Results() {
        }

        private void put(@NonNull Key key, @NonNull Result<?> result) {
            mResults.put(key, result);
        }

        /**
         * The cast is unchecked: asking for the wrong ResultType fails only where the value is
         * used.
         */
        @Nullable
        public <ResultType> Result<ResultType> getResult(@NonNull Key key) {
            //noinspection unchecked
            return (Result<ResultType>) mResults.findItemByKey(key);
        }

        @Nullable
        public <ResultType> ResultType getUnboxedResult(@NonNull Key key) {
            final Result<ResultType> result = getResult(key);
            return result != null ? result.mResult : null;
        }
    }

    public interface ProgressHandler<ProgressType> {
        void postProgress(@NonNull ProgressType progress);
    }

    protected void doCancel(boolean mayInterruptIfRunning) {
    }

    @Nullable
    protected abstract ResultType doExecute(@NonNull AsyncTask<?, ?> asyncTask, @Nullable ProgressHandler<ProgressType> progressHandler) throws Exception;

    /**
     * Registers itself with the enclosing job on construction and is never removed, so every
     * executor created for a job is reached by that job's cancel().
     */
    public abstract class Executor {
        public Executor() {
            synchronized (mLock) {
                mExecutors.add(this);
            }
        }
        public abstract void cancel(boolean mayInterruptIfRunning);
    }

    public class JobsExecutor extends Executor {

        /**
         * Its own lock, shadowing the outer one, guarding only mJobs.
         */
        private final Object mLock = new Object();
        /**
         * Holds the child jobs still pending or running; doExecuteJob removes each one after it
         * returns, so cancel() reaches only those.
         */
        private final ArrayList<AsyncJob<?, ?>> mJobs = new ArrayList<>();

        public JobsExecutor() {
            super();
        }

        @Override
        public void cancel(boolean mayInterruptIfRunning) {
            synchronized (mLock) {
                for (AsyncJob<?, ?> job : mJobs) {
                    job.cancel(mayInterruptIfRunning);
                }
            }
        }

        /**
         * Executes the job.
         *
         * @param job Job to be executed.
         * @param progressHandler Progress interface - to report the progress.
         * @return Returns result.
         * @throws Exception
         */
        @NonNull
        public <ExtProgressType, ExtResultType> Result<ExtResultType> executeJob(@NonNull AsyncJob<ExtProgressType, ExtResultType> job,
                                                                                 @Nullable ProgressHandler<ExtProgressType> progressHandler,
                                                                                 boolean throwOnException) throws Exception {
            // Wraps the single job in arrays and unwraps its Result; a missing entry raises
            // IllegalArgumentException.
            final AsyncJob<?, ?>[] jobs = new AsyncJob<?, ?>[]{job};
            final ProgressHandler<?>[] progressHandlers = new ProgressHandler[]{progressHandler};
            final Results<AsyncJob<?, ?>> results = executeJobs(jobs, progressHandlers, throwOnException);
            final Result<ExtResultType> result = results.getResult(job);
            if (result != null) {
                return result;
            }
            throw new IllegalArgumentException();
        }

        @NonNull
        public Results<AsyncJob<?, ?>> executeJobs(@NonNull List<AsyncJob<?, ?>> jobs,
                                                   @Nullable List<ProgressHandler<?>> progressHandlers,
                                                   boolean throwOnException) throws Exception {
            // A null handler list stays null, so every job gets a null progress handler.
            return executeJobs(
                    jobs.toArray(new AsyncJob[jobs.size()]),
                    progressHandlers != null ? progressHandlers.toArray(new ProgressHandler[progressHandlers.size()]) : null,
                    throwOnException
            );
        }

        @NonNull
        public Results<AsyncJob<?, ?>> executeJobs(@NonNull AsyncJob<?, ?>[] jobs,
                                                   @Nullable ProgressHandler<?>[] progressHandlers,
                                                   boolean throwOnException) throws Exception {
            // Must run during this job's execute on its thread, which also provides the parent
            // task passed to children.
            if (!Assert.ASSERT(mAsyncTask != null && mThread == Thread.currentThread())) {
                throw new IllegalStateException();
            }
            final Results<AsyncJob<?, ?>> results = new Results<>();
            if (jobs.length > 0) {
                synchronized (mLock) {
                    mJobs.clear();
                    mJobs.addAll(Arrays.asList(jobs));
                }
                try {
                    for (int i = 0; i < jobs.length; ++i) {
                        final AsyncJob job = jobs[i];
                        // Missing handlers become null: with 3 jobs and 1 handler, jobs 2 and 3
                        // run without one.
                        final ProgressHandler<?> progressHandler = progressHandlers != null ? i < progressHandlers.length ? progressHandlers[i] : null : null;
                        // Jobs run sequentially. A thrown exception stops the loop, leaving later
                        // jobs unrun, and the finally block clears mJobs.
                        results.put(job, doExecuteJob(job, progressHandler, throwOnException));
                    }
                } finally {
                    synchronized (mLock) {
                        mJobs.clear();
                    }
                }
            }
            return results;
        }

        /**
         * Executes the job.
         *
         * @param job Job to be executed.
         * @param progressHandler Progress interface - to report the progress.
         * @return Returns result.
         * @throws Exception
         */
        @NonNull
        private <ExtProgressType, ExtResultType> Result<ExtResultType> doExecuteJob(@NonNull AsyncJob<ExtProgressType, ExtResultType> job,
                                                                                    @Nullable ProgressHandler<ExtProgressType> progressHandler,
                                                                                    boolean throwOnException) throws Exception {
            if (!Assert.ASSERT(mAsyncTask != null && mThread == Thread.currentThread())) {
                throw new IllegalStateException();
            }
            // The child runs on this same thread and receives the parent's AsyncTask.
            final Result<ExtResultType> result = job.execute(mAsyncTask, progressHandler);
            synchronized (mLock) {
                mJobs.remove(job);
            }
            // Example: a failed job with throwOnException true throws its exception; with false
            // the failed Result is returned and the caller must check mException.
            if (result.mException == null || !throwOnException) {
                return result;
            }
            throw (result.mException);
        }
    }

    public class TasksExecutor extends Executor {

        /**
         * Touched only on the main thread: cancel runs there, and subscribe and cleanup go through
         * runOnMainThreadAndWait, so no lock is used.
         */
        private final ArrayList<AsyncTask<?, ?>> mTasks = new ArrayList<>();

        public TasksExecutor() {
            super();
        }

        @Override
        public void cancel(final boolean mayInterruptIfRunning) {
            final Runnables.Runnable runnable = new Runnables.Runnable() {
                @Override
                public void run() {
                    for (AsyncTask<?, ?> task : mTasks) {
                        task.cancel(mayInterruptIfRunning);
                    }
                    mTasks.clear();
                }
            };
            // Off the main thread it blocks until the main thread has cancelled the tasks; on it,
            // the runnable runs directly to avoid waiting on itself.
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                runnable.runOnMainThreadAndWait();
            } else {
                runnable.run();
            }
        }

        /**
         * Executes the task.
         *
         * @param task Task to be executed.
         * @return Returns result.
         * @throws Exception
         */
        @NonNull
        public <ExtProgressType, ExtResultType> Result<ExtResultType> executeTask(@NonNull AsyncTask<ExtProgressType, ExtResultType> task, boolean throwOnException) throws Exception {
            // Wraps the single task and unwraps its Result; a missing entry raises
            // IllegalArgumentException.
            final AsyncTask<?, ?>[] tasks = new AsyncTask<?, ?>[]{task};
            final Results<AsyncTask<?, ?>> results = executeTasks(tasks, throwOnException);
            final Result<ExtResultType> result = results.getResult(task);
            if (result != null) {
                return result;
            }
            throw new IllegalArgumentException();
        }

        @NonNull
        public Results<AsyncTask<?, ?>> executeTasks(@NonNull List<AsyncTask<?, ?>> tasks, boolean throwOnException) throws Exception {
            return executeTasks(tasks.toArray(new AsyncTask[tasks.size()]), throwOnException);
        }

        @NonNull
        public Results<AsyncTask<?, ?>> executeTasks(@NonNull final AsyncTask<?, ?>[] tasks, final boolean throwOnException) throws Exception {

            // Same thread and timing check as JobsExecutor.
            if (!Assert.ASSERT(mAsyncTask != null && mThread == Thread.currentThread())) {
                throw new IllegalStateException();
            }

            // The latch is built from the tasks array before they are started on the main thread;
            // the worker blocks on it further down.
            final AsyncTasks.Latch latch = new AsyncTasks.Latch(tasks);

            final Results<AsyncTask<?, ?>> results = new Results<>();
            // First failure when throwOnException is set; written in main-thread callbacks and
            // read on the worker, hence atomic.
            final AtomicReference<Exception> exception = new AtomicReference<>();

            if (tasks.length > 0) {

                // Subscribe to tasks
                {
                    // Listeners are attached and tasks started on the main thread while the worker
                    // waits; null entries are skipped and get no entry in results.
                    new Runnables.Runnable() {
                        @Override
                        public void run() {
                            mTasks.clear();
                            for (int i = 0; i < tasks.length; ++i) {
                                final AsyncTask<?, ?> task = tasks[i];
                                if (task != null) {
                                    mTasks.add(task.addListener(new ExecutorTaskListener() {
                                        @Override
                                        public void onAsyncTaskFinished(@NonNull AsyncTask task, @NonNull Result result) {
                                            results.put(task, result);
                                            // Only records failures when throwOnException is set;
                                            // otherwise failed Results are just stored.
                                            if (result.mException != null && throwOnException) {
                                                exception.set(result.mException);
                                            }
                                            // Once any failure is recorded, every later callback
                                            // cancels all tracked tasks, so remaining tasks end
                                            // early rather than running to completion.
                                            if (exception.get() != null) {
                                                for (AsyncTask<?, ?> externalTask : mTasks) {
                                                    externalTask.cancel();
                                                }
                                            }
                                        }
                                    }).execute());
                                }
                            }
                        }
                    }.runOnMainThreadAndWait();
                }

                // Wait for all tasks to finish
                latch.waitTasks();

                // Finalize execution
                new Runnables.Runnable() {
                    // Removes only listeners of the marker class, leaving listeners the caller
                    // attached to the tasks in place.
                    @Override
                    public void run() {
                        for (int i = 0; i < mTasks.size(); ++i) {
                            final AsyncTask<?, ?> task = mTasks.get(i);
                            task.removeListeners(ExecutorTaskListener.class);
                        }
                        mTasks.clear();
                    }
                }.runOnMainThreadAndWait();
            }

            // Throw an exception - if any
            CommonUtils.throwException(exception.get());

            // Reached only when no failure was recorded for rethrow; with throwOnException false,
            // failures sit in their Result entries.
            return results;
        }
    }

    /**
     * Marker subclass so cleanup can remove exactly the listeners this executor added.
     */
    private static class ExecutorTaskListener<ProgressType, ResultType> extends AsyncTask.ListenerImpl<ProgressType, ResultType> {
    }
}
