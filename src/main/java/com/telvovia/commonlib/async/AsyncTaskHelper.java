/*
 * Static helpers that reach AbsAsyncTask instances directly or by id through AsyncTasksPool,
 * treating id 0 and null tasks as no task so callers need no checks of their own.
 */
package com.telvovia.commonlib.async;

@SuppressWarnings({"UnusedReturnValue", "unused"})
public class AsyncTaskHelper {
    private AsyncTaskHelper() {
        // nothing here
    }

    public static <Progress, Result> long getTaskId(final AbsAsyncTask<Progress, Result> task) {
        // A null task maps to 0, the id that findTask treats as absent.
        return task != null ? task.getId() : 0;
    }

    public static boolean isTaskAlive(final long taskId) {
        return findTask(taskId) != null ? true : false;
    }

    @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    public static <T extends AbsAsyncTask<?, ?>> T findTask(final long taskId) {
        // Id 0 returns null without querying the pool; the cast is unchecked, so a wrong T fails
        // only where the caller uses the result.
        return taskId == 0 ? null : (T) AsyncTasksPool.getInstance().findTask(taskId);
    }

    @SuppressWarnings("UnusedAssignment")
    public static <Progress, Result, T extends AbsAsyncTask<Progress, Result>> T attach(
            final T task,
            final AbsAsyncTask.Listener<Progress, Result> listener) {

        // noinspection UnusedAssignment
        if (task != null) {
            task.attach(listener);
        }

        return task;
    }

    @SuppressWarnings("UnusedAssignment")
    public static <Progress, Result, T extends AbsAsyncTask<Progress, Result>> T attach(
            final long taskId,
            final AbsAsyncTask.Listener<Progress, Result> listener) {

        // An unknown id gives null, which attach passes back without attaching anything.
        final T task = AsyncTaskHelper.findTask(taskId);

        // noinspection UnusedAssignment
        return attach((T) task, listener);
    }

    public static <Progress, Result> void detach(
            final AbsAsyncTask<Progress, Result> task,
            final AbsAsyncTask.Listener<Progress, Result> listener) {

        // Nothing happens unless both the task and the listener are present.
        if (task != null && listener != null) {
            task.detach(listener);
        }
    }

    public static <Progress, Result> void detach(
            final long taskId,
            final AbsAsyncTask.Listener<Progress, Result> listener) {

        final AbsAsyncTask<Progress, Result> task = findTask(taskId);
        detach(task, listener);
    }

    public static void cancel(final AbsAsyncTask<?, ?> task) {
        if (task != null) {
            task.cancel();
        }
    }

    public static void cancel(final long taskId) {
        final AbsAsyncTask<?, ?> task = findTask(taskId);
        cancel(task);
    }
}
