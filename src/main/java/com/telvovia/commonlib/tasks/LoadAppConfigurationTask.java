/*
 * Loads the app configuration through a factory and wraps either the loaded configuration or the
 * thrown exception in a Result, so a listener can tell success from failure.
 */
package com.telvovia.commonlib.tasks;

import com.telvovia.commonlib.async.AbsAsyncTask;
import com.telvovia.commonlib.config.AbsAppConfiguration;
import com.telvovia.commonlib.config.AbsAppConfigurationFactory;
import com.telvovia.commonlib.utils.Log;

import java.lang.ref.WeakReference;

public class LoadAppConfigurationTask extends AbsAsyncTask<Void, LoadAppConfigurationTask.Result> {
    private final static Log.Logger LOGGER = new Log.Logger(LoadAppConfigurationTask.class);

    public static class Result {
        public final AbsAppConfiguration mAppConfiguration;
        public final Exception mException;

        private Result(AbsAppConfiguration appConfiguration) {
            mAppConfiguration = appConfiguration;
            mException = null;
        }

        private Result(Exception exception) {
            mAppConfiguration = null;
            mException = exception;
        }
    }

    /**
     * Held weakly; if the factory is gone when the task runs, doInBackground passes null and gets
     * no Result.
     */
    private final WeakReference<AbsAppConfigurationFactory> mFactoryRef;

    public LoadAppConfigurationTask(AbsAppConfigurationFactory factory, Listener<Void, Result> listener) {
        super(listener);
        mFactoryRef = new WeakReference<>(factory);
    }

    @Override
    protected Result doInBackground() {
        return loadAppConfiguration(mFactoryRef.get());
    }

    /**
     * Returns null rather than a Result when factory is null, so callers must check for null as
     * well as for mException.
     */
    public static Result loadAppConfiguration(AbsAppConfigurationFactory factory) {
        try {
            return (factory != null) ? new Result(factory.loadConfiguration()) : null;
        } catch (Exception ex) {
            LOGGER.e("Failed to load App configuration [" + ex + "]");
            return new Result(ex);
        }
    }
}
