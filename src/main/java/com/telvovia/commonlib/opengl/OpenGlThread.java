/*
 * Runs OpenGL ES 2.0 work on one dedicated thread that owns an OpenGlCore, fed by four priority
 * queues guarded by one lock. Callers enqueue Action objects with postAction, or with
 * postActionAndWait, which wraps the action in a per-caller SynchronizedAction and blocks until
 * the thread marks it complete or canceled. The thread's loop pops actions under the lock, runs
 * them outside it, then notifies all waiters. start must come before use; stop sets the stopped
 * flag, wakes the loop, cancels leftovers, runs an optional final action and joins the thread,
 * after which posting is refused.
 */
package com.telvovia.commonlib.opengl;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Log;

import java.util.Iterator;
import java.util.LinkedList;

public class OpenGlThread {

    /**
     * A smaller value means earlier dispatch; each value selects one queue in getActionsQueue.
     */
    public static final int PRIORITY_HIGH = 0;
    public static final int PRIORITY_NORMAL = 1;
    public static final int PRIORITY_LOW = 2;
    public static final int PRIORITY_IDLE = 3;

    private static final Log.Logger LOGGER = new Log.Logger(OpenGlThread.class);

    /**
     * Guards the four queues, mIsStopped and mStopAction, and is the monitor that both the
     * dispatch loop and postActionAndWait callers wait on.
     */
    private final Object mLock = new Object();
    private final LinkedList<Action> mActionsHighPriority = new LinkedList<Action>();
    private final LinkedList<Action> mActionsNormalPriority = new LinkedList<Action>();
    private final LinkedList<Action> mActionsLowPriority = new LinkedList<Action>();
    private final LinkedList<Action> mActionsIdlePriority = new LinkedList<Action>();
    /**
     * Created inside run, so it is only set once the thread has started; other code reads it
     * through getOpenGlCore from the GL thread.
     */
    private OpenGlCore mOpenGlCore = null;
    private boolean mIsStopped = false;
    /**
     * Set by stop and run on the GL thread after the queues are canceled; may be null.
     */
    private Action mStopAction = null;

    private final Thread mThread = new Thread(OpenGlThread.class.getSimpleName()) {

        // After this many consecutive picks of a higher queue while lower non-idle work waits, one
        // lower action is taken. Example: with high and normal queued, counter values 0 to 499
        // allow high (ending at 500), so the 501st pick goes to normal and the counter resets to
        // 0.
        private static final int MAX_PRIORITY_COUNTER = 500;
        private int mHighPriorityActionsCounter = 0;
        private int mNormalPriorityActionsCounter = 0;

        // Makes interrupt() do nothing for this thread, so the mLock.wait() calls in run are not
        // broken by interruption; stopping goes through mIsStopped instead.
        @Override
        public void interrupt() {
        }

        @Override
        public void run() {
            // Created and initialized here, so initialization happens on the dispatch thread
            // rather than on the caller's.
            mOpenGlCore = new OpenGlCore();
            mOpenGlCore.initialize(new OpenGlDefaultConfigChooser(), OpenGlVersion.OpenGLES20);
            // If initialization failed, the else branch only drains queues; otherwise the dispatch
            // loop runs.
            if (Assert.ASSERT(mOpenGlCore.isInitialized())) {
                actionsDispatchLoop:
                while (true) {
                    try {
                        final Action action;
                        // The stop check and the pop share one locked block, so a stop() between
                        // them cannot be missed; when nothing is queued, wait releases the lock
                        // until a post or stop notifies.
                        synchronized (mLock) {
                            if (mIsStopped) {
                                break actionsDispatchLoop;
                            }
                            action = popNextAction();
                            if (action == null) {
                                mLock.wait();
                                continue;
                            }
                        }
                        // Runs outside the lock so posters are not blocked while GL work executes;
                        // notifyAll in finally wakes postActionAndWait callers even if the action
                        // threw, since SynchronizedAction sets its result in its own finally.
                        try {
                            action.performAction(OpenGlThread.this, mOpenGlCore);
                        } finally {
                            synchronized (mLock) {
                                mLock.notifyAll();
                            }
                        }
                    } catch (Exception ex) {
                        LOGGER.e("OpenGl thread exception", ex);
                        Assert.ASSERT();
                    }
                }
                final Action stopAction;
                // Leftover queued actions are dropped before the stop action runs, so it runs
                // last; callers still waiting get a canceled result.
                synchronized (mLock) {
                    Assert.ASSERT(mIsStopped);
                    stopAction = mStopAction;
                    cancelAllActions();
                }
                // The stop action runs while the core still exists, before destroy below.
                if (stopAction != null) {
                    try {
                        stopAction.performAction(OpenGlThread.this, mOpenGlCore);
                    } catch (Exception ex) {
                        LOGGER.e("OpenGl thread exception", ex);
                        Assert.ASSERT();
                    }
                }
            } else {
                // Without a core nothing can run, so queued actions are canceled as they arrive
                // and waiters are woken, until stop() is called.
                synchronized (mLock) {
                    while (true) {
                        cancelAllActions();
                        if (mIsStopped) {
                            break;
                        }
                        try {
                            mLock.wait();
                        } catch (final InterruptedException ex) {
                        }
                    }
                }
            }
            // Reached on both branches, so destroy runs even when initialization failed.
            mOpenGlCore.destroy();
        }

        // Called under mLock: empties every queue and wakes the waiters.
        private void cancelAllActions() {
            cancelActions(mActionsHighPriority);
            cancelActions(mActionsNormalPriority);
            cancelActions(mActionsLowPriority);
            cancelActions(mActionsIdlePriority);
            mLock.notifyAll();
        }

        // Plain actions are just discarded; only SynchronizedAction wrappers are marked canceled,
        // which lets their waiting callers return false.
        private void cancelActions(final LinkedList<Action> actionsQueue) {
            for (final Action action : actionsQueue) {
                if (action instanceof SynchronizedAction) {
                    ((SynchronizedAction) action).cancel();
                }
            }
            actionsQueue.clear();
        }

        // Picks the next action by priority; the counters keep lower priorities from starving
        private Action popNextAction() {
            final boolean hasHighPriority = !mActionsHighPriority.isEmpty();
            final boolean hasNormalPriority = !mActionsNormalPriority.isEmpty();
            final boolean hasLowPriority = !mActionsLowPriority.isEmpty();
            final boolean hasIdlePriority = !mActionsIdlePriority.isEmpty();
            Action action = null;
            // High wins if it is the only non-idle work, or if fewer than MAX_PRIORITY_COUNTER
            // highs have run in a row while normal or low waited; the counter grows only in that
            // case and resets otherwise.
            if (hasHighPriority && (!hasNormalPriority && !hasLowPriority || mHighPriorityActionsCounter < MAX_PRIORITY_COUNTER)) {
                if (hasNormalPriority || hasLowPriority) {
                    ++mHighPriorityActionsCounter;
                } else {
                    mHighPriorityActionsCounter = 0;
                }
                action = mActionsHighPriority.remove(0);
            } else {
                mHighPriorityActionsCounter = 0;
                // Same rule one level down between normal and low; reaching this branch has
                // already reset the high counter.
                if (hasNormalPriority && (!hasLowPriority || mNormalPriorityActionsCounter < MAX_PRIORITY_COUNTER)) {
                    if (hasLowPriority) {
                        ++mNormalPriorityActionsCounter;
                    } else {
                        mNormalPriorityActionsCounter = 0;
                    }
                    action = mActionsNormalPriority.remove(0);
                } else {
                    mNormalPriorityActionsCounter = 0;
                    // Idle actions run only when the high, normal and low queues are all empty.
                    if (hasLowPriority) {
                        action = mActionsLowPriority.remove(0);
                    } else if (hasIdlePriority) {
                        action = mActionsIdlePriority.remove(0);
                    }
                }
            }
            return action;
        }
    };

    /**
     * Each calling thread reuses one wrapper; this works because postActionAndWait blocks until
     * that wrapper is finished before the same thread can post again.
     */
    private final ThreadLocal<SynchronizedAction> mSynchronizedAction = new ThreadLocal<SynchronizedAction>() {
        @Override
        protected SynchronizedAction initialValue() {
            return new SynchronizedAction();
        }
    };

    public static interface Action {
        public void performAction(OpenGlThread openGlThread, OpenGlCore openGlCore);
    }

    /**
     * Wrapper whose mResult starts at RESULT_NONE on initialize and is later set to complete or
     * canceled; waiters poll it under mLock.
     */
    private class SynchronizedAction implements Action {

        private static final int RESULT_NONE = 0;
        private static final int RESULT_COMPLETE = 1;
        private static final int RESULT_CANCELED = 2;

        private volatile Action mAction = null;
        private volatile int mResult = RESULT_NONE;

        /**
         * Resets the reused wrapper for a new call and returns itself for chaining.
         */
        public SynchronizedAction initialize(final Action action) {
            mAction = action;
            mResult = RESULT_NONE;
            return this;
        }

        public Action getBaseAction() {
            return mAction;
        }

        public int getResult() {
            return mResult;
        }

        /**
         * Called under mLock when a queue is cleared or an entry removed; the caller then notifies
         * so the waiter sees RESULT_CANCELED.
         */
        public void cancel() {
            if (Assert.ASSERT(mResult == RESULT_NONE)) {
                mAction = null;
                mResult = RESULT_CANCELED;
            }
        }

        /**
         * The result is set to complete in finally, so an action that throws still releases its
         * waiter, who then gets true.
         */
        public void performAction(final OpenGlThread openGlThread, final OpenGlCore openGlCore) {
            if (Assert.ASSERT(mResult == RESULT_NONE)) {
                try {
                    final Action action = mAction;
                    if (action != null) {
                        action.performAction(openGlThread, openGlCore);
                    }
                } finally {
                    mAction = null;
                    mResult = RESULT_COMPLETE;
                }
            }
        }
    }

    public void start() {
        mThread.start();
    }

    /**
     * Must be called from another thread, because it joins the GL thread and a thread joining
     * itself never returns. Once mIsStopped is set every post is refused; the loop keeps joining
     * until the thread has ended, ignoring exceptions from join.
     */
    public void stop(final Action stopAction) {
        if (Assert.ASSERT(!isOpenGlThread())) {
            synchronized (mLock) {
                if (Assert.ASSERT(!mIsStopped)) {
                    mIsStopped = true;
                    mStopAction = stopAction;
                    mLock.notifyAll();
                }
            }
            while (mThread.isAlive()) {
                try {
                    mThread.join();
                } catch (final Exception ex) {
                }
            }
        }
    }

    /**
     * Unknown priorities trip the assertion and fall back to the idle queue.
     */
    private LinkedList<Action> getActionsQueue(final int priority) {
        final LinkedList<Action> actionsQueue;
        switch (priority) {
            case PRIORITY_HIGH:
                actionsQueue = mActionsHighPriority;
                break;
            case PRIORITY_NORMAL:
                actionsQueue = mActionsNormalPriority;
                break;
            case PRIORITY_LOW:
                actionsQueue = mActionsLowPriority;
                break;
            case PRIORITY_IDLE:
                actionsQueue = mActionsIdlePriority;
                break;
            default:
                Assert.ASSERT();
                actionsQueue = mActionsIdlePriority;
                break;
        }
        return actionsQueue;
    }

    public boolean postAction(final Action action) {
        return postAction(action, PRIORITY_NORMAL);
    }

    /**
     * Returns false without queuing once stop has been called; otherwise the action runs later on
     * the GL thread.
     */
    public boolean postAction(final Action action, final int priority) {
        boolean posted = false;
        synchronized (mLock) {
            if (!mIsStopped) {
                getActionsQueue(priority).add(action);
                mLock.notifyAll();
                posted = true;
            }
        }
        return posted;
    }

    public boolean postActionAndWait(final Action action) {
        return postActionAndWait(action, PRIORITY_NORMAL);
    }

    /**
     * Returns true when the action ran (even if it threw), false if it was canceled, if stop was
     * already called, or when called from the GL thread, which would wait on itself forever.
     * mLock.wait releases the lock so the loop can run the action; an interrupt received while
     * waiting is remembered and re-raised on return instead of abandoning the wait.
     */
    public boolean postActionAndWait(final Action action, final int priority) {
        boolean complete = false;
        synchronized (mLock) {
            if (!mIsStopped && Assert.ASSERT(!isOpenGlThread())) {
                final SynchronizedAction synchronizedAction = mSynchronizedAction.get().initialize(action);
                int result = SynchronizedAction.RESULT_NONE;
                boolean interrupted = false;
                getActionsQueue(priority).add(synchronizedAction);
                mLock.notifyAll();
                while ((result = synchronizedAction.getResult()) == SynchronizedAction.RESULT_NONE) {
                    try {
                        mLock.wait();
                    } catch (final InterruptedException ex) {
                        interrupted = true;
                    }
                }
                switch (result) {
                    case SynchronizedAction.RESULT_COMPLETE:
                        complete = true;
                        break;
                    case SynchronizedAction.RESULT_CANCELED:
                        complete = false;
                        break;
                    default:
                        Assert.ASSERT();
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return complete;
    }

    /**
     * Matches by identity and also looks inside wait wrappers; matching wrappers are canceled and
     * their waiters woken so postActionAndWait returns false. An action already executing is not
     * affected.
     */
    public void removeActions(final Action action) {
        synchronized (mLock) {
            removeActions(mActionsHighPriority, action);
            removeActions(mActionsNormalPriority, action);
            removeActions(mActionsLowPriority, action);
            removeActions(mActionsIdlePriority, action);
        }
    }

    /**
     * Returns null when called off the GL thread.
     */
    public OpenGlCore getOpenGlCore() {
        return Assert.ASSERT(isOpenGlThread()) ? mOpenGlCore : null;
    }

    private void removeActions(final LinkedList<Action> actionsQueue, final Action action) {
        final Iterator<Action> iterator = actionsQueue.iterator();
        while (iterator.hasNext()) {
            final Action currAction = iterator.next();
            if (currAction == action) {
                iterator.remove();
            } else if (currAction instanceof SynchronizedAction && ((SynchronizedAction) currAction).getBaseAction() == action) {
                iterator.remove();
                ((SynchronizedAction) currAction).cancel();
                mLock.notifyAll();
            }
        }
    }

    /**
     * Carries a tag that removeActionsWithTag matches by identity (==), not by equals.
     */
    public static abstract class ActionWithTag implements Action {

        private final Object mTag;

        public ActionWithTag(final Object tag) {
            mTag = tag;
        }
    }

    /**
     * Like removeActions but selects by tag, including tagged actions wrapped by
     * postActionAndWait.
     */
    public void removeActionsWithTag(final Object tag) {
        synchronized (mLock) {
            removeActionsWithTag(mActionsHighPriority, tag);
            removeActionsWithTag(mActionsNormalPriority, tag);
            removeActionsWithTag(mActionsLowPriority, tag);
            removeActionsWithTag(mActionsIdlePriority, tag);
        }
    }

    private void removeActionsWithTag(final LinkedList<Action> actionsQueue, final Object tag) {
        final Iterator<Action> iterator = actionsQueue.iterator();
        while (iterator.hasNext()) {
            final Action currAction = iterator.next();
            if (currAction instanceof ActionWithTag && ((ActionWithTag) currAction).mTag == tag) {
                iterator.remove();
            } else if (currAction instanceof SynchronizedAction && ((SynchronizedAction) currAction).getBaseAction() instanceof ActionWithTag && ((ActionWithTag) ((SynchronizedAction) currAction).getBaseAction()).mTag == tag) {
                iterator.remove();
                ((SynchronizedAction) currAction).cancel();
                mLock.notifyAll();
            }
        }
    }

    /**
     * True only on the dispatch thread; postActionAndWait, stop and getOpenGlCore depend on this
     * check.
     */
    public boolean isOpenGlThread() {
        return Thread.currentThread() == mThread;
    }
}
