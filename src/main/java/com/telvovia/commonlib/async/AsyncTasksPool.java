/*
 * Keeps a process-wide list of AbsAsyncTask objects identified by id, and reports each addition
 * and removal to weakly held listeners. Lookup, cancel and iteration go through the same list by
 * id. addTask and removeTask are package-private, so only code in this package registers or
 * unregisters tasks, while callers outside it can only find, cancel and iterate.
 */
package com.telvovia.commonlib.async;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Listeners;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AsyncTasksPool {

    /**
     * Listener
     */
    public interface Listener {
        void onTaskAdded(AbsAsyncTask<?, ?> task);

        void onTaskRemoved(AbsAsyncTask<?, ?> task);
    }

    /**
     * Iterator
     */
    public interface Iterator {
        boolean onIteration(final AbsAsyncTask<?, ?> task);
    }

    /** Singleton */
    private final static AsyncTasksPool INSTANCE = new AsyncTasksPool();

    /** Hidden constructor */
    private AsyncTasksPool() {
    }

    public static AsyncTasksPool getInstance() {
        return INSTANCE;
    }

    /** Registered tasks */
    private final ArrayList<AbsAsyncTask<?, ?>> mPool = new ArrayList<>();

    /** Listeners */
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();

    /** Adds listener */
    public void addListener(final Listener listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    /** Removes listener */
    public void removeListener(final Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    /** Add a task */
    void addTask(final AbsAsyncTask<?, ?> task) {
        // A task whose id is already in the pool is not added again and listeners are not told;
        // Assert.ASSERT() is called instead.
        if (findTask(task.getId()) == null) {
            mPool.add(task);
            for (final WeakReference<Listener> weakRef : mListeners) {
                final Listener listener = weakRef.get();
                if (listener != null) {
                    listener.onTaskAdded(task);
                }
            }
        } else {
            Assert.ASSERT();
        }
    }

    void removeTask(final long id) {
        for (int i = 0; i < mPool.size(); i++) {
            final AbsAsyncTask<?, ?> task = mPool.get(i);
            // Every matching task is removed and reported, but because addTask rejects a repeated
            // id, at most one normally matches.
            if (task.getId() == id) {
                mPool.remove(i);
                for (final WeakReference<Listener> weakRef : mListeners) {
                    final Listener listener = weakRef.get();
                    if (listener != null) {
                        listener.onTaskRemoved(task);
                    }
                }
            }
        }
    }

    /**
     * Linear scan returning the first task with this id, unchecked-cast to whatever T the caller
     * expects; returns null when no task matches.
     */
    public <T extends AbsAsyncTask<?, ?>> T findTask(final long id) {
        for (final AbsAsyncTask<?, ?> task : mPool) {
            if (task.getId() == id) {
                return (T) task;
            }
        }
        return null;
    }

    /**
     * Returns true only when a task was found and cancel() was called on it; the task is not taken
     * out of the pool here.
     */
    public boolean cancelTask(final long id) {
        final AbsAsyncTask<?, ?> task = findTask(id);
        if (task != null) {
            task.cancel();
            return true;
        }
        return false;
    }

    /**
     * Visits tasks in the order they were added and stops at the first iterator call that returns
     * false.
     */
    public void iterateOverTasks(final Iterator iterator) {
        for (final AbsAsyncTask<?, ?> task : mPool) {
            if (!iterator.onIteration(task)) {
                break;
            }
        }
    }
}
