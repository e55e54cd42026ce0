/*
 * Runs a task on a Handler's thread and blocks the calling thread until the task finishes, the
 * wait times out, or the thread is interrupted. Each of the two abstract types wraps run() in a
 * java.lang.Runnable that counts down a one-shot CountDownLatch in finally, posts it to the
 * handler at the back or the front of the queue, and waits on the latch. Runnable swallows task
 * exceptions, while ThrowableRunnable captures the task's exception and hands it back on the
 * waiting thread. A call made on the handler's own thread skips posting and runs the task inline.
 */
package com.telvovia.commonlib.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class Runnables {
    /**
     * Built once from the main looper and shared by every runOnMainThreadAndWait call.
     */
    private static final Handler MAIN_THREAD_HANDLER = new Handler(Looper.getMainLooper());

    ////
    // Runnable
    ////

    public static abstract class Runnable {
        public abstract void run();

        /**
         * This method is just an utility simplifying runOnHandlerThreadAndWait(mainThreadHandler...)
         */
        public boolean runOnMainThreadAndWait() {
            return runOnHandlerThreadAndWait(MAIN_THREAD_HANDLER, false, 0);
        }

        /**
         * This method is just an utility simplifying runOnHandlerThreadAndWait()
         */
        public boolean runOnThreadAndWait(final Handler handler) {
            return runOnHandlerThreadAndWait(handler, false, 0);
        }

        /**
         * This method is just an utility simplifying runOnHandlerThreadAndWait()
         */
        public boolean runOnThreadAndWait(final Handler handler, final boolean atFront) {
            return runOnHandlerThreadAndWait(handler, atFront, 0);
        }

        /**
         * This method runs a continuation on the specified handler thread and waits for the handler thread to complete it
         */
        public boolean runOnHandlerThreadAndWait(final Handler handler, final boolean atFront, final long timeout) {
            // Posting and then waiting from the handler's own thread would block forever, because
            // the posted task could not run until the current one returned; that case runs inline
            // in the else branch.
            if (Thread.currentThread() != handler.getLooper().getThread()) {
                try {
                    final CountDownLatch latch = new CountDownLatch(1);
                    final java.lang.Runnable runnable = new java.lang.Runnable() {
                        @Override
                        public void run() {
                            try {
                                Runnable.this.run();
                                return;
                            } catch (final Exception exception) {
                                Assert.ASSERT();
                            } finally {
                                // Counting down in finally wakes the waiter even when the task
                                // throws.
                                latch.countDown();
                            }
                        }
                    };
                    // post returns false when the message cannot be queued, for example when the
                    // looper is quitting; the method then returns false without waiting.
                    final boolean result = (atFront ? handler.postAtFrontOfQueue(runnable) : handler.post(runnable));
                    if (result) {
                        // A timeout of zero or less waits without limit; when a positive timeout
                        // expires, false is returned but the task stays queued and may still run
                        // later.
                        if (timeout > 0) {
                            if (!latch.await(timeout, TimeUnit.MILLISECONDS)) {
                                return false;
                            }
                        } else {
                            latch.await();
                        }
                        return true;
                    }
                } catch (final InterruptedException e) {
                    // Restores the interrupt flag for callers further up before returning false.
                    Thread.currentThread().interrupt();
                    return false;
                } catch (final Exception exception) {
                    Assert.ASSERT();
                }
                return false;
            } else {
                // Same-thread call: Assert.ASSERT is invoked, then the task runs directly and true
                // is returned.
                Assert.ASSERT();
                run();
                return true;
            }
        }
    }

    ////
    // ThrowableRunnable
    ////

    public static abstract class ThrowableRunnable {
        public abstract void run() throws Exception;

        /**
         * This method is just an utility simplifying runOnHandlerThreadAndWait(mainThreadHandler...)
         */
        public boolean runOnMainThreadAndWait() throws Exception {
            return runOnHandlerThreadAndWait(MAIN_THREAD_HANDLER, false, 0);
        }

        /**
         * This method is just an utility simplifying runOnHandlerThreadAndWait()
         */
        public boolean runOnThreadAndWait(final Handler handler) throws Exception {
            return runOnHandlerThreadAndWait(handler, false, 0);
        }

        /**
         * This method is just an utility simplifying runOnHandlerThreadAndWait()
         */
        public boolean runOnThreadAndWait(final Handler handler, final boolean atFront) throws Exception {
            return runOnHandlerThreadAndWait(handler, atFront, 0);
        }

        /**
         * This method runs a continuation on the specified handler thread and waits for the handler thread to complete it
         */
        public boolean runOnHandlerThreadAndWait(final Handler handler, final boolean atFront, final long timeout) throws Exception {
            if (Thread.currentThread() != handler.getLooper().getThread()) {
                final CountDownLatch latch = new CountDownLatch(1);
                // Carries the task's exception across threads; the countDown/await pair also
                // guarantees the value set before countDown is seen after await.
                final AtomicReference<Exception> exception = new AtomicReference<>(null);
                final java.lang.Runnable runnable = new java.lang.Runnable() {
                    @Override
                    public void run() {
                        try {
                            ThrowableRunnable.this.run();
                        } catch (final Exception e) {
                            exception.set(e);
                        } finally {
                            latch.countDown();
                        }
                    }
                };
                // Unlike Runnable, an InterruptedException from the await below is not caught and
                // propagates to the caller.
                if (!(atFront ? handler.postAtFrontOfQueue(runnable) : handler.post(runnable))) {
                    return false;
                }
                if (timeout > 0) {
                    if (!latch.await(timeout, TimeUnit.MILLISECONDS)) {
                        // On timeout any exception captured later is never reported.
                        return false;
                    }
                } else {
                    latch.await();
                }
                // Passes the captured exception to CommonUtils.throwException, which receives null
                // when the task completed normally.
                CommonUtils.throwException(exception.get());
                return true;
            } else {
                Assert.ASSERT();
                // On the handler's own thread, exceptions from run propagate directly to the
                // caller.
                run();
                return true;
            }
        }
    }
}
