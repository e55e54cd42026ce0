/*
 * Abstract proxy whose endpoint is the configured API address joined with a base path, which is
 * "subscriptions" unless a subclass passes its own.
 */
package com.telvovia.sipphone.fcccommon.serverapi;

import com.telvovia.sipphone.fcccommon.config.AppConfiguration;

public abstract class ServerApiFCC2AccountProxy extends ServerApiFCC2BaseProxy {

    public static final String BASE_PATH = "subscriptions";

    public ServerApiFCC2AccountProxy(AppConfiguration appConfig) {
        super(appConfig, BASE_PATH);
    }

    public ServerApiFCC2AccountProxy(AppConfiguration appConfig, String basePath) {
        super(appConfig, basePath);
    }

}
