/*
 * Base for background tasks that must load and check the app configuration before doing their own
 * work. Starting the task launches a configuration load. When the load reports back, the listener
 * either finishes the task with an error result built by the subclass or calls the success hook,
 * then sets a flag under mLock and wakes any waiters. Meanwhile doInBackground blocks on mLock
 * until that flag is set or the task is finished, and only then runs the subclass's
 * doInBackground(AppConfiguration). Finishing the task cancels a load that is still in flight.
 */
package com.telvovia.sipphone.fcccommon.task;

import android.content.Context;

import com.telvovia.commonlib.async.AbsAsyncTask;
import com.telvovia.commonlib.config.AppConfigurationParseException;
import com.telvovia.commonlib.tasks.LoadAppConfigurationTask;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.sipphone.fcccommon.config.AppConfiguration;
import com.telvovia.sipphone.fcccommon.config.AppConfigurationFactory;

public abstract class AbsAppConfigurationBasedTask<Progress, Result>
        extends AbsAsyncTask<Progress, Result> {

    private static final Log.Logger LOGGER = new Log.Logger(AbsAppConfigurationBasedTask.class);

    private final Context mContext;
    private final boolean mValidateVersion;
    /**
     * Set once the load listener has run. It is guarded by mLock and is the condition that
     * doInBackground waits on.
     */
    private boolean mAppConfigurationLoaded = false;
    private AppConfiguration mAppConfiguration = null;
    /**
     * Non-null only while a load is in flight, because the listener and onFinished both clear it.
     * Subclasses use this to tell a timeout during the configuration load from a later one.
     */
    private LoadAppConfigurationTask mLoadAppConfigurationTask = null;
    // Held here, since the load task keeps its factory only weakly.
    private final AppConfigurationFactory mAppConfigurationFactory = new AppConfigurationFactory();

    public AbsAppConfigurationBasedTask(Context context, boolean validateVersion, Listener<Progress, Result> listener, Object tag) {
        super(listener);
        // Keeps the application context instead of the caller's, so the task holds no reference to
        // a shorter-lived context.
        mContext = context.getApplicationContext();
        mValidateVersion = validateVersion;
        setTag(tag);
    }

    public AbsAppConfigurationBasedTask(Context context, Listener<Progress, Result> listener) {
        // Version checking is on by default, and no tag is set.
        this(context, true, listener, null);
    }

    protected Context getContext() {
        return mContext;
    }

    protected boolean isLoadAppConfigurationTaskRunning() {
        return mLoadAppConfigurationTask != null;
    }

    @Override
    protected void onStarted() {
        super.onStarted();
        LOGGER.d("Starting subtasks");
        mLoadAppConfigurationTask = new LoadAppConfigurationTask(mAppConfigurationFactory, mLoadAppConfigurationTaskListener);
        mLoadAppConfigurationTask.execute();
    }

    @Override
    protected void onFinished() {
        super.onFinished();
        if (mLoadAppConfigurationTask != null) {
            mLoadAppConfigurationTask.cancel();
            mLoadAppConfigurationTask = null;
        }
    }

    @Override
    protected Result doInBackground() {
        synchronized (mLock) {
            // The loop guards against spurious wakeups. It exits only once the listener has set
            // the flag or the task is finished.
            while (!isFinished() && !mAppConfigurationLoaded) {
                try {
                    mLock. wait();
                } catch (InterruptedException e) {
                    // An interrupt while waiting ends the body with a null result.
                    return null;
                }
            }
        }
        // Before running the subclass work, checks again that the task is still running and that a
        // valid configuration is present. A load error that already called finish, for example,
        // yields null here.
        return (!isFinished() && Assert.ASSERT(mAppConfiguration != null && mAppConfiguration.isValid()))
                ? doInBackground(mAppConfiguration)
                : null;
    }

    protected Result doInBackground(AppConfiguration appConfiguration) {
        // Default when a subclass does not override it: blocks until the task finishes and
        // produces no result of its own.
        waitForFinish();
        return null;
    }

    private final Listener<Void, LoadAppConfigurationTask.Result> mLoadAppConfigurationTaskListener = new Listener<Void, LoadAppConfigurationTask.Result>() {

        @Override
        public void onAsyncTaskFinished(AbsAsyncTask<Void, LoadAppConfigurationTask.Result> task, LoadAppConfigurationTask.Result result) {
            // Cleared first, so isLoadAppConfigurationTaskRunning reports false in every branch
            // below.
            mLoadAppConfigurationTask = null;
            if (result != null) {
                if (result.mAppConfiguration instanceof AppConfiguration) {
                    mAppConfiguration = (AppConfiguration) result.mAppConfiguration;
                    if (!mAppConfiguration.isValid()) {
                        finish(onLoadAppConfigurationTaskFinishedWithError(new Errors.AppConfigurationError(Errors.AppConfigurationError.Code.CODE_CORRUPTED)));
                        return;
                    }
                    // The two-argument constructor sets mValidateVersion to true. An outdated app
                    // then fails with CODE_VERSION even when the configuration itself is valid.
                    if (mValidateVersion && mAppConfiguration.isAppUpdateRequired(mContext)) {
                        finish(onLoadAppConfigurationTaskFinishedWithError(new Errors.AppConfigurationError(Errors.AppConfigurationError.Code.CODE_VERSION)));
                        return;
                    }
                    LOGGER.d("App Configuration loaded");
                    onLoadAppConfigurationTaskFinished(mAppConfiguration);
                } else if (result.mAppConfiguration != null) {
                    // A loaded object of any other type cannot be used here and counts as an
                    // unknown error.
                    LOGGER.d("Unsupported App Configuration");
                    finish(onLoadAppConfigurationTaskFinishedWithError(new Errors.UnknownError()));
                } else if (result.mException instanceof AppConfigurationParseException) {
                    // No configuration was returned. A parse exception means the data was corrupt,
                    // and any other cause is treated as an I/O failure.
                    LOGGER.d("Failed to parse App Configuration");
                    finish(onLoadAppConfigurationTaskFinishedWithError(new Errors.AppConfigurationError(Errors.AppConfigurationError.Code.CODE_CORRUPTED)));
                } else {
                    LOGGER.d("Failed to load App Configuration");
                    finish(onLoadAppConfigurationTaskFinishedWithError(new Errors.AppConfigurationError(Errors.AppConfigurationError.Code.CODE_IO)));
                }
            } else {
                LOGGER.d("Unknown error");
                finish(onLoadAppConfigurationTaskFinishedWithError(new Errors.UnknownError()));
            }
            // mAppConfiguration is assigned before this block, so the thread woken by notifyAll
            // sees it once it reacquires mLock.
            synchronized (mLock) {
                mAppConfigurationLoaded = true;
                mLock.notifyAll();
            }
        }
    };

    protected abstract void onLoadAppConfigurationTaskFinished(AppConfiguration appConfiguration);

    protected abstract Result onLoadAppConfigurationTaskFinishedWithError(Errors.AbsError error);
}
