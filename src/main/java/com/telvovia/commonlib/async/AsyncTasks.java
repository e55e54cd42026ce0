package com.telvovia.commonlib.async;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvovia.commonlib.utils.ArrayWithLongKey;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.LongArrayList;
import com.telvovia.commonlib.utils.Runnables;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Allows to store all currently running (and not canceled/finished) tasks.
 */
public class AsyncTasks {

    /** Singleton */
    private final static AsyncTasks INSTANCE = new AsyncTasks();

    /**
     * Listener
     */
    public interface Listener {

        void onTaskAdded(@NonNull AsyncTask<?, ?> task);

        void onTaskRemoved(@NonNull AsyncTask<?, ?> task);
    }

    /**
     * Iterator
     */
    public interface Iterator {
        boolean onIteration(@NonNull final AsyncTask<?, ?> task);
    }

    /**
     * Registered tasks
     */
    private final ArrayWithLongKey<AsyncTask<?, ?>> mTasks = new ArrayWithLongKey<>();

    /** Listeners */
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();

    /** Hidden constructor */
    private AsyncTasks() {
        // Key indexing is switched on once here so that findItemByKey and removeByKey can look
        // tasks up by uuid.
        mTasks.setIsKeyIndexingEnabled(true);
    }

    /** Returns the instance */
    @NonNull
    public static AsyncTasks getInstance() {
        return INSTANCE;
    }

    /** Adds listener */
    public void addListener(@NonNull final Listener listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    /** Removes listener */
    public void removeListener(@NonNull final Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    /** Add a task */
    void addTask(@NonNull final AsyncTask<?, ?> task) {
        // Only running tasks with a valid (non-zero) uuid are registered
        if (!Assert.ASSERT((task.getUuid() != 0L)
                && (task.getState() == AsyncTask.STATE_EXECUTING))) {
            // A task with uuid 0 or a state other than STATE_EXECUTING is neither stored nor
            // reported to listeners.
            return;
        }
        mTasks.put(task.getUuid(), task);
        // Listeners are called after the task is stored, so a listener calling findTask can
        // already see it. Cleared weak references are skipped.
        for (final WeakReference<Listener> weakRef : mListeners) {
            final Listener listener = weakRef.get();
            if (listener != null) {
                listener.onTaskAdded(task);
            }
        }
    }

    /** Removes a task */
    @Nullable
    AsyncTask<?, ?> removeTask(final long uuid) {
        // Listeners are told only when a task was actually removed. An unknown uuid returns null
        // with no callbacks.
        final AsyncTask<?, ?> task = mTasks.removeByKey(uuid);
        if (task != null) {
            for (final WeakReference<Listener> weakRef : mListeners) {
                final Listener listener = weakRef.get();
                if (listener != null) {
                    listener.onTaskRemoved(task);
                }
            }
        }
        return task;
    }

    /**
     * Finds the running task (if it is alive) by uuid
     * @param uuid Task uuid (non-zero value)
     * @return {@link AsyncTask} or `null` if the task is not found
     */
    @Nullable
    public <ProgressType, ResultType> AsyncTask<ProgressType, ResultType> findTask(final long uuid) {
        AsyncTask<ProgressType, ResultType> task =
                (AsyncTask<ProgressType, ResultType>)
                        mTasks.findItemByKey(uuid);
        // A task that is still stored but whose state is no longer STATE_EXECUTING is treated as
        // not found.
        if ((task == null) || !Assert.ASSERT((task.getState() == AsyncTask.STATE_EXECUTING))) {
            return null;
        }
        return task;
    }

    /**
     * Finds the running task (if it is alive) by uuid and makes a type-check
     * @param uuid Task uuid (non-zero value)
     * @param taskClass Type check the task
     * @return {@link AsyncTask} or `null` if the task is not found
     */
    @Nullable
    public <ProgressType, ResultType>
    AsyncTask<ProgressType, ResultType> findTask(
            final long uuid,
            @Nullable final Class<? extends AsyncTask<ProgressType, ResultType>> taskClass) {
        final AsyncTask<ProgressType, ResultType> task = findTask(uuid);
        if (task != null) {
            if (taskClass != null) {
                // A wrong type gives null rather than an exception. A null class skips the check.
                if (taskClass.isInstance(task)) {
                    return taskClass.cast(task);
                }
            } else {
                return task;
            }
        }
        return null;
    }

    /** Finds the job of the specified task */
    @Nullable
    public <ProgressType, ResultType, T extends AsyncJob<?, ?>> T findTaskJob(final long taskUuid) {
        final AsyncTask<ProgressType, ResultType> task = findTask(taskUuid);
        // This cast is unchecked, so a wrong T only fails where the caller assigns the result. The
        // jobClass overload checks the type first.
        return (task != null) ? (T)task.getJob() : null;
    }

    /** Finds the job of the specified task and makes a type-check */
    @Nullable
    public <T extends AsyncJob<?, ?>> T findTaskJob(
            final long taskUuid,
            @NonNull final Class<? extends T> jobClass) {
        final AsyncJob job = findTaskJob(taskUuid);
        return ((job != null) && jobClass.isInstance(job)) ? jobClass.cast(job) : null;
    }

    /** Returns `true` if the specified task is running */
    public boolean isTaskRunning(final long uuid) {
        return (findTask(uuid) != null);
    }

    /** Adds listener to the specified task */
    public <ProgressType, ResultType> boolean addTaskListener(
            final long uuid,
            @NonNull final AsyncTask.Listener<ProgressType, ResultType> listener) {
        final AsyncTask<ProgressType, ResultType> task = findTask(uuid);
        if (task != null) {
            // If the task is not running, the listener is not attached and false is returned.
            task.addListener(listener);
            return true;
        }
        return false;
    }

    /** Removes listener from the specified task */
    public <ProgressType, ResultType> boolean removeTaskListener(
            final long uuid,
            @NonNull final AsyncTask.Listener<ProgressType, ResultType> listener) {
        final AsyncTask<ProgressType, ResultType> task = findTask(uuid);
        if (task != null) {
            task.removeListener(listener);
            return true;
        }
        return false;
    }

    /** Removes all listeners from the specified task */
    public <ProgressType, ResultType, ListenerType extends AsyncTask.Listener<?, ?>>
    boolean removeTaskListeners(
            final long uuid,
            @Nullable final Class<ListenerType> listenerClass) {
        final AsyncTask<ProgressType, ResultType> task = findTask(uuid);
        if (task != null) {
            task.removeListeners(listenerClass);
            return true;
        }
        return false;
    }

    /**
     * Cancels the specified task
     * @param uuid Task uuid (non-zero value)
     */
    public void cancelTask(final long uuid) {
        cancelTask(uuid, true);
    }

    /**
     * Cancels the specified task
     * @param uuid Task uuid (non-zero value)
     * @param mayInterruptIfRunning If you need to interrupt the thread in case the task is
     *                              executing.
     *                              Pass false to not interrupt and just cancel the task
     */
    public void cancelTask(final long uuid, final boolean mayInterruptIfRunning) {
        final AsyncTask<?, ?> task = findTask(uuid);
        if (task != null) {
            task.cancel(mayInterruptIfRunning);
        }
    }

    /** Iterates over all of the active tasks */
    public void iterateOverTasks(@NonNull final Iterator iterator) {
        // Running tasks are copied first so the iterator can add, remove or cancel tasks without
        // disturbing the index walk over mTasks.
        final ArrayList<AsyncTask<?, ?>> tasks = new ArrayList<>(mTasks.getSize());
        for (int i = 0; i < mTasks.getSize(); i++) {
            final AsyncTask<?, ?> task = mTasks.getItemAt(i);
            if (Assert.ASSERT(task.getState() == AsyncTask.STATE_EXECUTING)) {
                tasks.add(task);
            }
        }
        for (final AsyncTask<?, ?> task : tasks) {
            // The state is checked again because an earlier callback may have ended a later task.
            // A false from the iterator stops the walk.
            if ((task.getState() == AsyncTask.STATE_EXECUTING) && !iterator.onIteration(task)) {
                break;
            }
        }
    }

    /**
     * This allows to wait for the completion of tasks. The {@link #waitTasks()} must not be
     * called on the {@link Looper#getMainLooper()} thread! Only pure Threads are allowed to
     * use this!
     */
    public static class Latch {

        /**
         * This is in milliseconds. It caps each sleep, so a missed wake-up delays the next scan by
         * at most one second.
         */
        private final static int ABNORMAL_WAIT_TIMEOUT = 1000;

        /** Tasks */
        private final long[] mTaskUuids;

        /** Latch */
        private final Object mWaitTasksLock = new Object();
        /**
         * This counter goes up on every removal. It lets the waiter notice removals that happened
         * between its scan and its wait.
         */
        private final AtomicLong mWaitTasksChangeId = new AtomicLong(0);

        /** Listens to the {@link AsyncTasks} and wakes up the waiting thread whenever a task
         * is removed */
        private final Listener mAsyncTasksListener = new Listener() {

            @Override
            public void onTaskAdded(@NonNull final AsyncTask<?, ?> task) {

            }

            @Override
            public void onTaskRemoved(@NonNull final AsyncTask<?, ?> task) {
                // notifyAll needs the monitor to be held. Any task's removal wakes the waiter,
                // which then just scans again.
                synchronized (mWaitTasksLock) {
                    mWaitTasksChangeId.incrementAndGet();
                    mWaitTasksLock.notifyAll();
                }
            }
        };

        /**
         * Constructor
         * @param tasks Awaited tasks
         */
        public Latch(@NonNull final AsyncTask<?, ?>... tasks) {
            this(asyncTasksToUuids(tasks));
        }

        /**
         * Constructor
         * @param taskUuids Awaited tasks
         */
        public Latch(@NonNull final long... taskUuids) {
            // The array is copied, so later changes to the caller's array do not change which
            // uuids are awaited.
            mTaskUuids = Arrays.copyOf(taskUuids, taskUuids.length);
        }

        @NonNull
        private static long[] asyncTasksToUuids(@NonNull final AsyncTask<?, ?>... tasks) {
            final LongArrayList uuids = new LongArrayList();
            for (int i = 0; i < tasks.length; i++) {
                final AsyncTask<?, ?> task = tasks[i];
                // Null entries are skipped, so the uuid array can be shorter than the task list.
                if (task != null) {
                    uuids.add(task.getUuid());
                }
            }
            return uuids.toArray();
        }

        /**
         * Waits until all the tasks, that are currently associated with the latch, are complete.
         * This method must not be called on the {@link Looper#getMainLooper()} thread.
         */
        public void waitTasks() {
            // Prevent waiting for the completion of task on the main thread
            if (!Assert.ASSERT(Thread.currentThread() != Looper.getMainLooper().getThread())) {
                return;
            }
            // With no uuids the method returns at once.
            if (mTaskUuids.length <= 0) {
                return;
            }
            // These are holders because the anonymous runnables cannot assign captured locals.
            final AtomicBoolean isRunning = new AtomicBoolean(false);
            final AtomicLong changeId = new AtomicLong(0);
            try {
                // Subscribe
                new Runnables.Runnable() {
                    @Override
                    public void run() {
                        // The listener is added before the first scan, so a removal between a scan
                        // and the wait is still counted. AsyncTasks has no locking, so every
                        // access is run on the main thread and this thread blocks until it
                        // finishes.
                        AsyncTasks.getInstance().addListener(mAsyncTasksListener);
                    }
                }.runOnMainThreadAndWait();
                // Scan for running tasks
                while (true) {
                    new Runnables.Runnable() {
                        @Override
                        public void run() {
                            // This is reset on each pass. A single uuid that is still running
                            // keeps the wait going.
                            isRunning.set(false);
                            for (final long task : mTaskUuids) {
                                if (AsyncTasks.getInstance().isTaskRunning(task)) {
                                    isRunning.set(true);
                                    break;
                                }
                            }
                        }
                    }.runOnMainThreadAndWait();
                    if (!isRunning.get()) {
                        break;
                    }
                    // Wait for any task to complete and then do a scan again
                    synchronized (mWaitTasksLock) {
                        // Anomalous wait stub
                        if (changeId.get() == mWaitTasksChangeId.get()) {
                            // The counter matches the last seen value, so no removal has happened
                            // yet and the thread sleeps. Otherwise it records the value and scans
                            // again without sleeping. For example, counter 3 and changeId 0 leads
                            // to no sleep and changeId becomes 3. If the next pass still sees 3,
                            // the thread sleeps.
                            mWaitTasksLock.wait(ABNORMAL_WAIT_TIMEOUT);
                        } else {
                            changeId.set(mWaitTasksChangeId.get());
                        }
                    }
                }
                // Unsubscribe
                new Runnables.Runnable() {
                    @Override
                    public void run() {
                        AsyncTasks.getInstance().removeListener(mAsyncTasksListener);
                    }
                }.runOnMainThreadAndWait();

            } catch (final Exception ignored) {
                // Any exception, including an interrupted wait, ends the wait at once.
                if (ignored instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                Assert.ASSERT();
            }
        }
    }
}
