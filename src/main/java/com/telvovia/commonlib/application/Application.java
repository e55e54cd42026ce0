/*
 * Base application that, on creation, stores itself in a static field, sets logging, asserts and
 * tracking from two subclass flags, and registers lifecycle callbacks that forward activity resume
 * and pause to ActivitiesStack. Both memory-pressure callbacks shrink every MemoryPool.
 */
package com.telvovia.commonlib.application;

import android.app.Activity;
import android.os.Bundle;

import com.telvovia.commonlib.cache.mem.pool.MemoryPool;
import com.telvovia.commonlib.tracker.Tracker;
import com.telvovia.commonlib.utils.ActivitiesStack;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Log;

public abstract class Application extends android.app.Application {
    private static final Log.Logger LOGGER = new Log.Logger(Application.class);
    /**
     * Volatile so threads calling getInstance see the instance written in onCreate.
     */
    private static volatile Application sInstance = null;

    @Override
    public void onCreate() {
        super.onCreate();

        sInstance = this;

        final boolean isProduction = isProduction();
        final boolean isDebug = isDebug();

        // Debug enables verbose logging and asserts; tracking runs only when production and not
        // debug, so isProduction true with isDebug true leaves tracking off.
        Log.setVerboseLoggingEnabled(isDebug);
        Assert.setEnabled(isDebug);
        Tracker.getInstance().setEnabled(isProduction && !isDebug);

        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
    }

    /**
     * Called before onCreate has stored the instance, this logs an error and ends the process with
     * System.exit(0) instead of returning null.
     */
    public static Application getInstance() {
        if (sInstance == null) {
            LOGGER.e("No application instance found - terminating process");
            System.exit(0);
        }
        return sInstance;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        MemoryPool.reduceMemUsageInAllPools();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Pools are reduced alike at every trim level; level is not inspected.
        MemoryPool.reduceMemUsageInAllPools();
    }

    /**
     * Only resume and pause are forwarded; the other callbacks do nothing.
     */
    private final android.app.Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks =
            new android.app.Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                    ActivitiesStack.getInstance().handleActivityResume(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    ActivitiesStack.getInstance().handleActivityPause(activity);
                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(final Activity activity, final Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(final Activity activity) {

                }
            };


    protected abstract boolean isProduction();

    protected abstract boolean isDebug();
}
