/*
 * Holds compile-time constants: a release flag, the service's name and address, web-service login
 * values and the address of a remote configuration file.
 */
package com.telvovia.sipphone.fccinternational.config;

public class BuildConfigurationData {

    public static final boolean mIsRelease = true;

    public static final String mServiceName = "ExampleService";
    public static final String mServiceUrl = "https://www.service.example";
    public static final String mWebServiceLogin = "WEB_SERVICE_LOGIN";
    public static final String mWebServicePwd = "WEB_SERVICE_PASSWORD";

    public static final String mConfigUrl = "https://www.service.example/mobile/appconfig.xml";
}
