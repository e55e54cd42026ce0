/*
 * Reads named metadata entries from the application's manifest through
 * Build.readMetaDataFromManifest, one key per method. The API client id and secret key are kept
 * encrypted there and are decrypted with ENCRYPTION_KEY before being returned. Nothing is cached:
 * every call reads the manifest again, and BuildConfiguration calls each method once to fill its
 * fields.
 */
package com.telvovia.sipphone.fcccommon.config;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Build;
import com.telvovia.commonlib.utils.Encryption;
import com.telvovia.commonlib.utils.TextUtils;

public class ManifestMetaData {

    private static final String ENCRYPTION_KEY = "YOUR_ENCRYPT_KEY";

    public static String getMarketUrl() {
        return Build.readMetaDataFromManifest(Application.getInstance(), "market_url");
    }

    public static String getWebSiteUrl() {
        return Build.readMetaDataFromManifest(Application.getInstance(), "web_site_url");
    }

    public static String getConfigurationUrl() {
        return Build.readMetaDataFromManifest(Application.getInstance(), "config_url");
    }

    public static String getForgotPasswordUrl() {
        return Build.readMetaDataFromManifest(Application.getInstance(), "forgot_pwd_url");
    }

    /**
     * Any exception from reading or decrypting goes to Assert.ASSERT(), and the method returns
     * null instead of throwing; getApiSecretKey follows the same pattern.
     */
    public static String getApiClientId() {
        String clientId = null;
        try {
            clientId = Encryption.decryptString(
                    Build.readMetaDataFromManifest(Application.getInstance(), "api_client_id"),
                    ENCRYPTION_KEY,
                    0);

        } catch (Exception error) {
            Assert.ASSERT();
        }
        return clientId;
    }

    public static String getApiSecretKey() {
        String secretKey = null;
        try {
            secretKey = Encryption.decryptString(
                    Build.readMetaDataFromManifest(Application.getInstance(), "api_secret_key"),
                    ENCRYPTION_KEY,
                    0);

        } catch (Exception error) {
            Assert.ASSERT();
        }
        return secretKey;
    }

    public static String getServiceName() {
        return Build.readMetaDataFromManifest(Application.getInstance(), "service_name");
    }

    /**
     * True only when build_flavor equals "prod" ignoring case, so "PROD" counts and any other
     * flavor name gives false.
     */
    public static boolean isProduction() {
        return TextUtils.equalsIgnoreCase(
                Build.readMetaDataFromManifest(Application.getInstance(), "build_flavor"),
                "prod");
    }

    public static String getCallNotificationAction() {
        return Build.readMetaDataFromManifest(Application.getInstance(), "call_notification_action");
    }

    public static String getCallOnHoldNotificationAction() {
        return Build.readMetaDataFromManifest(Application.getInstance(), "call_on_hold_notification_action");
    }

    public static String getCallEndedNotificationAction() {
        return Build.readMetaDataFromManifest(Application.getInstance(), "call_ended_notification_action");
    }
}
