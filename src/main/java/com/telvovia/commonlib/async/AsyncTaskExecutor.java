/*
 * Supplies the two executors that run the android AsyncTask workers: a bounded pool with a queue,
 * and one that starts a thread for each concurrent task. Factory creates each executor lazily on
 * first request and returns the same instance afterwards. Each executor likewise builds its
 * ThreadPoolExecutor on its first execute call.
 */
package com.telvovia.commonlib.async;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

interface AsyncTaskExecutor {

    <ProgressType, ResultType> void execute(@NonNull final android.os.AsyncTask<Void, ProgressType, ResultType> task, @Nullable final Void... param);

    class Factory {
        private static AsyncTaskExecutor sThreadPoolTaskExecutor = null;
        private static AsyncTaskExecutor sThreadTaskExecutor = null;

        @NonNull
        static AsyncTaskExecutor getThreadPoolTaskExecutor() {
            if (sThreadPoolTaskExecutor == null) {
                sThreadPoolTaskExecutor = new ThreadPoolTaskExecutor();
            }

            return sThreadPoolTaskExecutor;
        }

        @NonNull
        static AsyncTaskExecutor getThreadTaskExecutor() {
            if (sThreadTaskExecutor == null) {
                sThreadTaskExecutor = new ThreadTaskExecutor();
            }

            return sThreadTaskExecutor;
        }
    }

    class ThreadTaskExecutor implements AsyncTaskExecutor {

        private final static int CORE_THREADS_COUNT = 0;
        /**
         * A SynchronousQueue holds nothing, so each task needs an idle thread or a new one; up to
         * 1024 run at once before the caller-runs rule applies.
         */
        private final static int MAX_THREADS_COUNT = 1024;
        private final static int KEEP_ALIVE_TIME = 0;

        private static ThreadPoolExecutor sThreadPoolExecutor = null;

        @Override
        public <ProgressType, ResultType> void execute(@NonNull final android.os.AsyncTask<Void, ProgressType, ResultType> task, @Nullable final Void... param) {
            if (sThreadPoolExecutor == null) {
                // With zero core threads, idle workers end at once (keep-alive 0). If all the
                // threads are busy, CallerRunsPolicy runs the task on the submitting
                // thread.
                sThreadPoolExecutor = new ThreadPoolExecutor(
                        CORE_THREADS_COUNT,
                        MAX_THREADS_COUNT,
                        KEEP_ALIVE_TIME,
                        TimeUnit.SECONDS,
                        new SynchronousQueue<Runnable>(true),
                        new ThreadPoolExecutor.CallerRunsPolicy());
            }

            // noinspection unchecked
            task.executeOnExecutor(sThreadPoolExecutor, param);
        }
    }

    class ThreadPoolTaskExecutor implements AsyncTaskExecutor {

        private final static int KEEP_ALIVE_TIME = 30;

        private final static int CPU_COUNT = Runtime.getRuntime().availableProcessors();
        /**
         * At least 4 core threads: 2 processors give 4, 8 processors give 8.
         */
        private final static int CORE_THREADS_COUNT = Math.max(CPU_COUNT, 4);
        private final static int MAX_THREADS_COUNT = 32;

        private static ThreadPoolExecutor sThreadPoolExecutor = null;

        @Override
        public <ProgressType, ResultType> void execute(@NonNull final android.os.AsyncTask<Void, ProgressType, ResultType> task, @Nullable final Void... param) {
            if (sThreadPoolExecutor == null) {
                // ThreadPoolExecutor adds threads beyond the core count only when the 32-slot
                // queue is full. With 4 core threads, tasks 1 to 4 start threads, 5 to 36 wait in
                // the queue, 37 to 64 start the 28 extra threads, and the 65th concurrent task
                // runs on the calling thread. Extra threads end after 30 idle seconds.
                sThreadPoolExecutor = new ThreadPoolExecutor(
                        CORE_THREADS_COUNT,
                        MAX_THREADS_COUNT,
                        KEEP_ALIVE_TIME,
                        TimeUnit.SECONDS,
                        new ArrayBlockingQueue<Runnable>(MAX_THREADS_COUNT, true),
                        new ThreadPoolExecutor.CallerRunsPolicy());
            }

            // noinspection unchecked
            task.executeOnExecutor(sThreadPoolExecutor, param);
        }
    }
}
