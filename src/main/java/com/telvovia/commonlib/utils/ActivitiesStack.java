/*
 * Tracks which activities are currently resumed and tells registered listeners about each resume
 * and pause, and about the app as a whole entering the foreground or background. The host must
 * call handleActivityResume and handleActivityPause from its activities' lifecycle. Both methods
 * update a weakly referenced list kept in resume order, notify listeners, and then schedule
 * mAppVisibilityUpdateRunnable on the shared handler. That runnable compares whether the list is
 * empty with the last known visibility and fires the foreground or background callback only when
 * it changes.
 */
package com.telvovia.commonlib.utils;

import android.app.Activity;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActivitiesStack {

    /**
     * Gives empty bodies for all four callbacks, so a subclass overrides only the ones it needs.
     */
    public static abstract class ListenerImpl implements Listener {

        @Override
        public void onActivityResumed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onAppMovedToForeground() {}

        @Override
        public void onAppMovedToBackground() {}

    }

    public interface Listener {
        void onActivityResumed(Activity activity);
        void onActivityPaused(Activity activity);
        void onAppMovedToForeground();
        void onAppMovedToBackground();
    }

    /**
     * The number of milliseconds a pause waits before the visibility check; a resume inside this
     * window replaces the pending check.
     */
    private static final int APP_VISIBILITY_CHECK_DELAY = 500;
    private static final ActivitiesStack INSTANCE = new ActivitiesStack();

    /**
     * Created without a looper argument, so it is bound to the looper of the thread that
     * initializes this class, and the visibility runnable runs there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Weak references keep neither listeners nor activities alive; cleared entries are skipped or
     * pruned during iteration.
     */
    private final ArrayList<WeakReference<Listener>> mListeners = new ArrayList<WeakReference<Listener>>();
    private final ArrayList<WeakReference<Activity>> mActivities = new ArrayList<WeakReference<Activity>>();
    /**
     * Starts as false, so the first resume leads to onAppMovedToForeground.
     */
    private boolean mIsAppVisible = false;

    private ActivitiesStack() {
    }

    public static ActivitiesStack getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        CommonUtils.addWeakObjectToList(listener, mListeners);
    }

    public void removeListener(Listener listener) {
        CommonUtils.removeWeakObjectFromList(listener, mListeners);
    }

    public void handleActivityResume(Activity activity) {

        // Scanning from the end prunes cleared entries and stops as soon as the activity is found
        // already tracked, in which case no listener call or visibility update happens.
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            final Activity tempActivity = mActivities.get(i).get();
            if (tempActivity == null) {
                mActivities.remove(i);
            } else if (tempActivity == activity) {
                return;
            }
        }

        mActivities.add(new WeakReference<Activity>(activity));

        for (WeakReference<Listener> listenerRef : mListeners) {
            final Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onActivityResumed(activity);
            }
        }

        // Removing first leaves a single pending check, and posting without delay replaces a
        // pause's delayed check, so the runnable finds the list non-empty and reports nothing if
        // the app was already visible.
        mHandler.removeCallbacks(mAppVisibilityUpdateRunnable);
        mHandler.post(mAppVisibilityUpdateRunnable);
    }

    public void handleActivityPause(Activity activity) {

        for (int i = mActivities.size() - 1; i >= 0; i--) {
            final Activity tempActivity = mActivities.get(i).get();
            // Removes every entry for this activity, not only the last one, along with any cleared
            // ones.
            if (tempActivity == null || tempActivity == activity) {
                mActivities.remove(i);
            }
        }

        for (WeakReference<Listener> listenerRef : mListeners) {
            final Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onActivityPaused(activity);
            }
        }

        // Delay the check so that switching between activities is not reported as going to background
        mHandler.removeCallbacks(mAppVisibilityUpdateRunnable);
        mHandler.postDelayed(mAppVisibilityUpdateRunnable, APP_VISIBILITY_CHECK_DELAY);
    }

    public boolean isAppVisible() {

        // Cleared references are pruned before counting, so an activity collected without a pause
        // no longer counts as visible.
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            final Activity activity = mActivities.get(i).get();
            if (activity == null) {
                mActivities.remove(i);
            }
        }

        return (mActivities.size() > 0);
    }

    public Activity getTopActivity() {
        Activity result;

        // Returns the most recently resumed activity that is still alive, without pruning the
        // list.
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            result = mActivities.get(i).get();
            if (result != null) {
                return result;
            }
        }

        result = null;
        return result;
    }

    public <T> T getTopActivity(Class<T> activityClass) {
        if (activityClass != null) {
            for (int i = mActivities.size() - 1; i >= 0; i--) {
                final Activity activity = mActivities.get(i).get();
                // isInstance is false for a cleared reference, so cleared entries are skipped, and
                // the unchecked cast is guarded by the same test.
                if (activityClass.isInstance(activity)) {
                    return ((T) activity);
                }
            }
        }
        return null;
    }

    private final Runnable mAppVisibilityUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            final boolean isAppVisible = isAppVisible();
            if (mIsAppVisible != isAppVisible) {
                mIsAppVisible = isAppVisible;

                for (WeakReference<Listener> listenerRef : mListeners) {
                    final Listener listener = listenerRef.get();
                    if (listener != null) {
                        if (mIsAppVisible) {
                            listener.onAppMovedToForeground();
                        } else {
                            listener.onAppMovedToBackground();
                        }
                    }
                }
            }
        }
    };

}
