/*
 * Gathers what a VoIP call needs (the app configuration, a gateway URL and an SBC URL) by running
 * sub-tasks, and finishes once none is pending. onStarted launches the configuration load; its
 * listener either picks a gateway directly or starts a ping task to choose one. Each sub-task
 * listener clears its own field and then calls tryToFinishTask. That method proceeds only when no
 * sub-task field is set, fills a missing SBC URL from the configuration, and finishes with a
 * Result whose fields may be null. onFinished cancels any sub-task still pending.
 */
package com.telvovia.sipphone.fcccommon.task;

import com.telvovia.commonlib.async.AbsAsyncTask;
import com.telvovia.commonlib.config.AbsAppConfigurationFactory;
import com.telvovia.commonlib.config.GatewayUrl;
import com.telvovia.commonlib.config.VoIPEquipmentConfiguration;
import com.telvovia.commonlib.tasks.FindGatewayWithBestPingTask;
import com.telvovia.commonlib.tasks.LoadAppConfigurationTask;
import com.telvovia.commonlib.tasks.LoadVoIPEquipmentConfigurationTask;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.TextUtils;
import com.telvovia.sipphone.fcccommon.config.AppConfiguration;
import com.telvovia.sipphone.fcccommon.config.AppConfigurationFactory;

public class LoadVoIPCallConfigurationTask extends AbsAsyncTask<Void, LoadVoIPCallConfigurationTask.Result> {

    /**
     * Any field may be null: mConfiguration when loading failed, mGatewayUrl when no gateway was
     * chosen, mSbcUrl when neither source gave one.
     */
    public static class Result {
        public final AppConfiguration mConfiguration;
        public final GatewayUrl mGatewayUrl;
        public final String mSbcUrl;

        public Result(final AppConfiguration configuration, final GatewayUrl gatewayUrl,
                      final String sbcUrl) {
            mConfiguration = configuration;
            mGatewayUrl = gatewayUrl;
            mSbcUrl = sbcUrl;
        }
    }

    private static final Log.Logger LOGGER = new Log.Logger(LoadVoIPCallConfigurationTask.class);

    private final AbsAppConfigurationFactory mAppConfigurationFactory;
    /**
     * When true and several gateways exist, a ping task chooses among them; otherwise the first
     * gateway is used.
     */
    private final boolean mChooseBestGateway;
    /**
     * Used only to label the log line when no SBC URL was loaded.
     */
    private final String mPhoneNumber;
    /**
     * Non-null while the matching sub-task is pending; tryToFinishTask treats these three fields
     * as the set of outstanding work.
     */
    private LoadAppConfigurationTask mLoadAppConfigurationTask = null;
    private LoadVoIPEquipmentConfigurationTask mLoadVoIPEquipmentConfigurationTask = null;
    private FindGatewayWithBestPingTask mFindGatewayWithBestPingTask = null;

    private AppConfiguration mConfiguration = null;
    private GatewayUrl mGatewayUrl = null;
    private String mSbcUrl = null;

    public LoadVoIPCallConfigurationTask(final AppConfigurationFactory appConfigurationFactory,
                                         final boolean chooseBestGateway, final String phoneNumber,
                                         final Listener<Void, Result> listener) {
        super(listener);
        mAppConfigurationFactory = appConfigurationFactory;
        mChooseBestGateway = chooseBestGateway;
        mPhoneNumber = phoneNumber;
    }

    @Override
    protected void onStarted() {
        super.onStarted();
        // Configuration loading is the first step, because gateway selection and the SBC fallback
        // both depend on its result.
        mLoadAppConfigurationTask = new LoadAppConfigurationTask(mAppConfigurationFactory, mLoadAppConfigurationTaskListener);
        mLoadAppConfigurationTask.execute();
    }

    @Override
    protected void onFinished() {
        super.onFinished();

        // Cancels and drops any sub-task still pending, so none outlives this task, for example
        // when it ends before they report back.
        if (mLoadAppConfigurationTask != null) {
            mLoadAppConfigurationTask.cancel();
            mLoadAppConfigurationTask = null;
        }
        if (mLoadVoIPEquipmentConfigurationTask != null) {
            mLoadVoIPEquipmentConfigurationTask.cancel();
            mLoadVoIPEquipmentConfigurationTask = null;
        }
        if (mFindGatewayWithBestPingTask != null) {
            mFindGatewayWithBestPingTask.cancel();
            mFindGatewayWithBestPingTask = null;
        }
    }

    private final Listener<Void, LoadAppConfigurationTask.Result> mLoadAppConfigurationTaskListener = new Listener<Void, LoadAppConfigurationTask.Result>() {
        @Override
        public void onAsyncTaskFinished(final AbsAsyncTask<Void, LoadAppConfigurationTask.Result> task, final LoadAppConfigurationTask.Result result) {
            // Clears the pending marker first, so tryToFinishTask can proceed if no other sub-task
            // remains.
            mLoadAppConfigurationTask = null;
            mConfiguration = null;
            // A null result or a configuration of another type leaves mConfiguration null, which
            // tryToFinishTask logs as a failure.
            if ((result != null) && (result.mAppConfiguration instanceof AppConfiguration)) {
                mConfiguration = (AppConfiguration) result.mAppConfiguration;

                final GatewayUrl[] gatewayUrls = mConfiguration.getGateways();
                mConfiguration.getApiUrl();

                // Example: one gateway is taken directly. Three gateways with mChooseBestGateway
                // false take gatewayUrls[0], while three with it true start a ping task instead.
                // With zero gateways neither branch picks one and mGatewayUrl stays null.
                if ((gatewayUrls.length == 1) || (!mChooseBestGateway && (gatewayUrls.length > 0))) {
                    mGatewayUrl = gatewayUrls[0];

                } else {
                    if (gatewayUrls.length != 0) {
                        // Started before tryToFinishTask runs below, so that call returns early
                        // and the ping listener completes the task later.
                        mFindGatewayWithBestPingTask = new FindGatewayWithBestPingTask(gatewayUrls, true, mFindGatewayWithBestPingTaskListener);
                        mFindGatewayWithBestPingTask.execute();
                    }
                }
            }
            tryToFinishTask();
        }
    };

    private final Listener<Void, VoIPEquipmentConfiguration> mLoadVoIPEquipmentConfigurationTaskListener = new Listener<Void, VoIPEquipmentConfiguration>() {
        @Override
        public void onAsyncTaskFinished(final AbsAsyncTask<Void, VoIPEquipmentConfiguration> task, final VoIPEquipmentConfiguration result) {
            mLoadVoIPEquipmentConfigurationTask = null;
            // A null result keeps mSbcUrl null, so tryToFinishTask falls back to the
            // configuration's SBC list.
            if (result != null) {
                mSbcUrl = result.getSbcUrl();
            }
            tryToFinishTask();
        }
    };

    private final Listener<Void, FindGatewayWithBestPingTask.Result> mFindGatewayWithBestPingTaskListener = new Listener<Void, FindGatewayWithBestPingTask.Result>() {
        @Override
        public void onAsyncTaskFinished(final AbsAsyncTask<Void, FindGatewayWithBestPingTask.Result> task, final FindGatewayWithBestPingTask.Result result) {
            mFindGatewayWithBestPingTask = null;
            // A null ping result sets mGatewayUrl to null, which tryToFinishTask then logs.
            mGatewayUrl = (result != null ? result.mGatewayWithBestPing : null);
            tryToFinishTask();
        }
    };

    private void tryToFinishTask() {
        // Returns while any sub-task has not reported. Each listener nulls its own field before
        // calling here, so the last one to finish completes the task.
        if ((mLoadAppConfigurationTask != null) ||
                (mLoadVoIPEquipmentConfigurationTask != null) ||
                (mFindGatewayWithBestPingTask != null)) {
            return;
        }

        // The task still finishes on this failure, with a Result whose fields are null.
        if (mConfiguration == null) {
            LOGGER.e("Failed to load App Configuration");
        } else {
            if (mGatewayUrl == null) {
                LOGGER.e("Failed to load gateway URL");
            }
            if (mSbcUrl == null) {
                // The log line is skipped when no phone number was given, but the fallback below
                // still runs.
                if (!TextUtils.isEmpty(mPhoneNumber)) {
                    LOGGER.e("Failed to load SBC URL for: " + mPhoneNumber);
                }
                final String[] sbcUrls = mConfiguration.getSbcUrls();
                // Fallback: the first SBC URL from the configuration, or null when that list is
                // null or empty.
                mSbcUrl = ((sbcUrls != null) && (sbcUrls.length > 0) ? sbcUrls[0] : null);
            }
        }
        finish(new Result(mConfiguration, mGatewayUrl, mSbcUrl));
    }

}
