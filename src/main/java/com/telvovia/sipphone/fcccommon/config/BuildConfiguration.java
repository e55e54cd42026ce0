/*
 * Captures per-build settings once. The client type is derived from the application's package
 * name. The URLs, API client id and secret, service name, production flag and notification action
 * names are read from manifest metadata through ManifestMetaData. INSTANCE is created eagerly when
 * the class loads, so the application object must already be available the first time this class
 * is touched. getInstance() then returns that same object, whose values never change afterwards.
 */
package com.telvovia.sipphone.fcccommon.config;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.utils.Assert;

public class BuildConfiguration {
    public static final int CLIENT_FCCI = 0;
    public static final int CLIENT_FCCHD = 1;

    /**
     * If the constructor throws during class initialization, the JVM wraps the error in
     * ExceptionInInitializerError, and later uses of the class fail with NoClassDefFoundError.
     */
    public static final BuildConfiguration INSTANCE = new BuildConfiguration();

    private final int mClient;
    private final String mMarketUrl;
    private final String mWebSiteUrl;
    private final String mConfigurationUrl;
    private final String mForgotPasswordUrl;
    private final String mApiClientId;
    private final String mApiSecretKey;
    private final String mServiceName;
    private final boolean mIsProduction;
    private final String mCallNotificationAction;
    private final String mCallOnHoldNotificationAction;
    private final String mCallEndedNotificationAction;

    /**
     * The constructor is public, so extra instances can be made; each one rereads the package name
     * and every manifest entry.
     */
    public BuildConfiguration() {
        final String packageName = Application.getInstance().getPackageName();
        // A null package name and a package without either known prefix both end in an
        // AssertionError after Assert.ASSERT().
        if (packageName == null) {
            Assert.ASSERT();
            throw new AssertionError("Unknown package");
        }

        // Client type
        if (packageName.startsWith("com.telvovia.sipphone.fccinternational")) {
            // The prefix match accepts suffixed packages, so
            // com.telvovia.sipphone.fccinternational.debug still maps to CLIENT_FCCI.
            mClient = CLIENT_FCCI;
        } else if (packageName.startsWith("com.telvovia.sipphone.fcchd")) {
            mClient = CLIENT_FCCHD;
        } else {
            Assert.ASSERT();
            throw new AssertionError("Unsupported package: " + packageName);
        }

        // Each value is read once here and cached; the getters never read the manifest again.
        mMarketUrl = ManifestMetaData.getMarketUrl();
        mWebSiteUrl = ManifestMetaData.getWebSiteUrl();
        mConfigurationUrl = ManifestMetaData.getConfigurationUrl();
        mForgotPasswordUrl = ManifestMetaData.getForgotPasswordUrl();
        mApiClientId = ManifestMetaData.getApiClientId();
        mApiSecretKey = ManifestMetaData.getApiSecretKey();
        mServiceName = ManifestMetaData.getServiceName();
        mIsProduction = ManifestMetaData.isProduction();
        mCallNotificationAction = ManifestMetaData.getCallNotificationAction();
        mCallOnHoldNotificationAction = ManifestMetaData.getCallOnHoldNotificationAction();
        mCallEndedNotificationAction = ManifestMetaData.getCallEndedNotificationAction();
    }

    public static BuildConfiguration getInstance() {
        return INSTANCE;
    }

    public int getClient() {
        return mClient;
    }

    public String getMarketUrl() {
        return mMarketUrl;
    }

    public String getWebSiteUrl() {
        return mWebSiteUrl;
    }

    public String getConfigurationUrl() {
        return mConfigurationUrl;
    }

    public String getForgotPasswordUrl() {
        return mForgotPasswordUrl;
    }

    public String getApiClientId() {
        return mApiClientId;
    }

    public String getApiSecretKey() {
        return mApiSecretKey;
    }

    public String getServiceName() {
        return mServiceName;
    }

    /**
     * AppConfiguration.isAppUpdateRequired() consults this flag to skip version checks outside
     * production builds.
     */
    public boolean isProduction() {
        return mIsProduction;
    }

    public String getCallNotificationAction() {
        return mCallNotificationAction;
    }

    public String getCallOnHoldNotificationAction() {
        return mCallOnHoldNotificationAction;
    }

    public String getCallEndedNotificationAction() {
        return mCallEndedNotificationAction;
    }
}
