package com.telvovia.commonlib.utils;

/**
 * Creates pool threads that run at the given Java thread priority, from Thread.MIN_PRIORITY (1)
 * to Thread.MAX_PRIORITY (10).
 */
public class ThreadFactory implements java.util.concurrent.ThreadFactory {

    private final int mPriority;

    public ThreadFactory(final int priority) {
        mPriority = priority;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        final Thread thread = new Thread(runnable);
        thread.setPriority(mPriority);
        return thread;
    }
}
