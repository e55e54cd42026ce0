/*
 * Pings every gateway in parallel, one thread per gateway running the system ping command, and
 * picks the gateway whose ping succeeded in the least elapsed time. doInBackground starts the
 * threads and blocks on mLock until onThreadComplete has counted every thread, or until onFinished
 * wakes it. It then logs each result, picks the minimum, may fall back to a random gateway,
 * interrupts the threads and returns a Result. The worker threads and the task thread share the
 * completed-thread counter and the lock.
 */
package com.telvovia.commonlib.tasks;

import android.os.SystemClock;

import com.telvovia.commonlib.async.AbsAsyncTask;
import com.telvovia.commonlib.config.GatewayUrl;
import com.telvovia.commonlib.utils.Log;

import java.lang.ref.WeakReference;

public class FindGatewayWithBestPingTask extends AbsAsyncTask<Void, FindGatewayWithBestPingTask.Result> {
    /**
     * Marks a gateway whose ping never succeeded; as the largest int it loses every comparison in
     * getGatewayWithBestPing.
     */
    private static final int PING_UNKNOWN = Integer.MAX_VALUE;
    private static final int TRIES_COUNT = 3;

    public static class Result {
        public final GatewayUrl[] mGateways;
        public final GatewayUrl mGatewayWithBestPing;

        public Result(GatewayUrl[] gateways, GatewayUrl gatewayWithBestPing) {
            mGateways = gateways;
            mGatewayWithBestPing = gatewayWithBestPing;
        }
    }

    public interface Listener {
        void onPingResult(GatewayUrl[] gateways, GatewayUrl gatewayWithBestPing);
    }

    /**
     * Milliseconds: the task timeout, the ping deadline in whole seconds (10000 / 1000 = 10), and
     * the bound a measured ping must stay under to be chosen.
     */
    public static final int TIMEOUT = 10000;

    private final Object mLock = new Object();
    private final GatewayUrl[] mGateways;
    private final boolean mTryRandom;
    private PingThread[] mThreads = null;
    /**
     * Guarded by mLock and raised by each PingThread that reaches the end of run without an
     * exception.
     */
    private int mCompletedThreads = 0;

    public FindGatewayWithBestPingTask(GatewayUrl[] gateways, boolean tryRandom, AbsAsyncTask.Listener<Void, Result> listener) {
        super(listener);
        mGateways = gateways;
        mTryRandom = tryRandom;
    }

    @Override
    protected void onFinished() {
        super.onFinished();
        synchronized (mLock) {
            // Wakes doInBackground if it is still waiting, so it goes on with whatever pings have
            // finished so far.
            mLock.notifyAll();
        }
    }

    @Override
    protected int getTimeout() {
        return TIMEOUT;
    }

    @Override
    protected Result doInBackground() {
        Result result = null;
        if (mGateways != null && mGateways.length != 0) {
            mThreads = new PingThread[mGateways.length];
            startThreads();
            synchronized (mLock) {
                try {
                    // Checking under the lock covers threads that all finished before this point;
                    // their notify came too early, and waiting unconditionally would then block. A
                    // thread that throws never counts itself, so only onFinished can wake this
                    // wait.
                    if (mCompletedThreads < mThreads.length) {
                        mLock.wait();
                    }
                } catch (Exception ignore) {
                    // An interrupt or other failure while waiting stops the pings and returns a
                    // null result.
                    stopThreads();
                    return result;
                }
            }

            Log.d("FindHostWithBestPingTask: Hosts ping statistic:");

            for (int i = 0; i < mThreads.length; i++) {
                final long ping = mThreads[i].getPing();
                Log.d("[" + mThreads[i].getHostUrl() + "]: " + ((ping == PING_UNKNOWN) ? "Unknown" : ping));
            }

            GatewayUrl chosen = getGatewayWithBestPing();
            if (chosen == null && mTryRandom && mGateways.length > 0) {
                Log.d("GetSipServerTask: Chosing random host...");
                // Rounding over 0..n-1: with 3 gateways, random*2 rounds to index 0, 1 or 2.
                int randomIndex = (int) Math.round(Math.random() * (mGateways.length - 1));
                chosen = mGateways[randomIndex];
            }

            Log.d("FindHostWithBestPingTask: Chosen host: " + chosen);
            stopThreads();
            result = new Result(mGateways, chosen);
        }
        return result;
    }

    private void startThreads() {
        stopThreads();

        for (int i = 0; i < mThreads.length; i++) {
            mThreads[i] = new PingThread(this, mGateways[i]);
            mThreads[i].start();
        }
    }

    private void stopThreads() {
        for (int i = 0; i < mThreads.length; i++) {
            if (mThreads[i] != null) {
                try {
                    mThreads[i].interrupt();
                } catch (Exception ignore) {
                }
                mThreads[i] = null;
            }
        }
    }

    private GatewayUrl getGatewayWithBestPing() {
        int minIndex = -1;
        for (int i = 0; i < mThreads.length; i++) {
            // Strict comparison keeps the earlier gateway on a tie.
            if (minIndex == -1 || mThreads[minIndex].getPing() > mThreads[i].getPing()) {
                minIndex = i;
            }
        }

        // Only a ping under TIMEOUT counts; if every ping is unknown, index 0 is the minimum but
        // holds PING_UNKNOWN, so this returns null.
        return ((minIndex != -1) && (mThreads[minIndex].getPing() < TIMEOUT)) ? mThreads[minIndex].getHostUrl() : null;
    }

    private void onThreadComplete() {
        synchronized (mLock) {
            mCompletedThreads += 1;
            if (mCompletedThreads == mThreads.length) {
                mLock.notify();
            }
        }
    }

    private static class PingThread extends Thread {
        /**
         * Volatile because the ping thread writes it and the task thread reads it.
         */
        private volatile long mPing = PING_UNKNOWN;
        /**
         * Held weakly so a running ping does not keep the task reachable; a collected task is
         * simply not told of completion.
         */
        private final WeakReference<FindGatewayWithBestPingTask> mTaskRef;
        private final GatewayUrl mGateway;

        public PingThread(FindGatewayWithBestPingTask task, GatewayUrl gateway) {
            mTaskRef = new WeakReference<>(task);
            mGateway = gateway;
        }

        public long getPing() {
            return mPing;
        }

        public GatewayUrl getHostUrl() {
            return mGateway;
        }

        @Override
        public void run() {
            try {
                final long start = SystemClock.elapsedRealtime();

                // Sends 3 echoes 0.2 s apart, with a 10 s overall deadline, to the gateway host.
                ProcessBuilder builder = new ProcessBuilder("ping", "-i 0.2", "-c", String.valueOf(TRIES_COUNT), "-w", String.valueOf(TIMEOUT / 1000), mGateway.getHost());
                Process pingProcess = builder.start();
                final int exitCode;
                try {
                    exitCode = pingProcess.waitFor();
                } finally {
                    pingProcess.destroy();
                }

                if (exitCode == 0) {
                    // Only exit code 0 records a time, and it spans the whole process, all three
                    // echoes included, not one round trip.
                    mPing = SystemClock.elapsedRealtime() - start;
                }

                FindGatewayWithBestPingTask task = mTaskRef.get();
                if (task != null) {
                    task.onThreadComplete();
                }
            } catch (Exception ignore) {
            }
        }

    }

}
