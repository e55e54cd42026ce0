/*
 * Base class for calling one server endpoint over HTTP. It holds the endpoint URL, optional
 * credentials and per-call settings. Subclasses build a request with one of the prepare methods
 * and run it with executeRequest. Each prepare method adds the optional query parameters to the
 * base URL through appendParamsToUrl and wraps the body either as a parameter map or as a raw
 * string. executeRequest copies the request's method, URL, headers and body, along with the stored
 * credentials and settings, into a fresh HttpClientRequest and returns the whole response body as
 * a string. The credentials are fixed at construction, while the validation flag and timeouts can
 * change between calls.
 */
package com.telvovia.commonlib.io;

import com.telvovia.commonlib.net.http.AbsHttpRequest;
import com.telvovia.commonlib.net.http.AbsHttpRequestWithEntity;
import com.telvovia.commonlib.net.http.HttpClient;
import com.telvovia.commonlib.net.http.HttpClientRequest;
import com.telvovia.commonlib.net.http.HttpDeleteRequest;
import com.telvovia.commonlib.net.http.HttpGetRequest;
import com.telvovia.commonlib.net.http.HttpPostRequest;
import com.telvovia.commonlib.net.http.HttpPutRequest;
import com.telvovia.commonlib.net.http.HttpRequestParamsEntity;
import com.telvovia.commonlib.net.http.HttpRequestStringEntity;
import com.telvovia.commonlib.utils.CommonUtils;
import com.telvovia.commonlib.utils.StreamUtils;

import java.io.InputStream;
import java.util.HashMap;

public class AbsServerApiProxy {

    private final String mUrl;
    /**
     * Passed unchanged to the HTTP client along with either the token or the user name and
     * password; which of these is set depends on the constructor used, and the rest stay null.
     */
    private final String mAuthType;
    private final String mAuthToken;
    private final String mUserName;
    private final String mPassword;
    /**
     * Defaults are response-code validation on and both timeouts at 30 000 ms (30 * 1000).
     */
    private boolean mValidateResponseCode = true;
    private int mConnectionTimeout = 30 * 1000;
    private int mSocketTimeout = 30 * 1000;

    /**
     * Builds a proxy with no credentials: auth type, token, user name and password all stay null
     * and reach the client as null.
     */
    public AbsServerApiProxy(String url) {
        mUrl = url;
        mAuthType = null;
        mAuthToken = null;
        mUserName = null;
        mPassword = null;
    }

    public AbsServerApiProxy(String url, String authType, String authToken) {
        mUrl = url;
        mAuthType = authType;
        mAuthToken = authToken;
        mUserName = null;
        mPassword = null;
    }

    public AbsServerApiProxy(String url, String authType, String userName, String password) {
        mUrl = url;
        mAuthType = authType;
        mAuthToken = null;
        mUserName = userName;
        mPassword = password;
    }

    protected String getUrl() {
        return mUrl;
    }

    protected String getAuthToken() {
        return mAuthToken;
    }

    protected String getUserName() {
        return mUserName;
    }

    protected String getPassword() {
        return mPassword;
    }

    public boolean getValidateResponseCode() {
        return mValidateResponseCode;
    }

    public void setValidateResponseCode(boolean validateResponseCode) {
        mValidateResponseCode = validateResponseCode;
    }

    public int getConnectionTimeout() {
        return mConnectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        mConnectionTimeout = connectionTimeout;
    }

    public int getSocketTimeout() {
        return mSocketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        mSocketTimeout = socketTimeout;
    }

    protected AbsHttpRequest prepareGetRequest(HashMap<String, String> params) {
        return new HttpGetRequest(appendParamsToUrl(mUrl, params));
    }

    protected AbsHttpRequest preparePostRequest(HashMap<String, String> urlParams, HashMap<String, String> postParams) {
        return new HttpPostRequest(appendParamsToUrl(mUrl, urlParams), new HttpRequestParamsEntity(postParams));
    }

    protected AbsHttpRequest preparePostRequest(HashMap<String, String> urlParams, String postData) {
        return new HttpPostRequest(appendParamsToUrl(mUrl, urlParams), new HttpRequestStringEntity(postData));
    }

    protected AbsHttpRequest preparePutRequest(HashMap<String, String> urlParams, HashMap<String, String> putParams) {
        return new HttpPutRequest(appendParamsToUrl(mUrl, urlParams), new HttpRequestParamsEntity(putParams));
    }

    protected AbsHttpRequest preparePutRequest(HashMap<String, String> urlParams, String putData) {
        return new HttpPutRequest(appendParamsToUrl(mUrl, urlParams), new HttpRequestStringEntity(putData));
    }

    /**
     * DELETE is built with a body entity, the same way as POST and PUT.
     */
    protected AbsHttpRequest prepareDeleteRequest(HashMap<String, String> urlParams, HashMap<String, String> putParams) {
        return new HttpDeleteRequest(appendParamsToUrl(mUrl, urlParams), new HttpRequestParamsEntity(putParams));
    }

    protected AbsHttpRequest prepareDeleteRequest(HashMap<String, String> urlParams, String putData) {
        return new HttpDeleteRequest(appendParamsToUrl(mUrl, urlParams), new HttpRequestStringEntity(putData));
    }

    /**
     * Creates a new HttpClient and request builder on every call, so calls share nothing but this
     * proxy's fields. The settings are read at call time, so changing a timeout only affects later
     * calls. Exceptions from the client or from the stream conversion propagate to the caller.
     */
    protected String executeRequest(AbsHttpRequest request) throws Exception {
        final HttpClient<String> httpClient = new HttpClient<String>();
        final HttpClientRequest.Builder builder = new HttpClientRequest.Builder();
        builder.setMethod(request.getMethod());
        builder.setUrl(request.getUrl());
        builder.setAuthType(mAuthType);
        builder.setAuthToken(mAuthToken);
        builder.setUserName(mUserName);
        builder.setUserPwd(mPassword);
        builder.addHeaders(request.getHeaders());
        // Only AbsHttpRequestWithEntity subclasses send a body; any other request passes null
        // data.
        builder.setData(request instanceof AbsHttpRequestWithEntity ? ((AbsHttpRequestWithEntity)request).getEntity() : null);
        builder.setResponseCodeValidation(mValidateResponseCode);
        builder.setConnectionTimeout(mConnectionTimeout);
        builder.setSocketTimeout(mSocketTimeout);
        return httpClient.executeRequest(builder.build(), new HttpClient.ResponseParser<String>() {
            @Override
            public String parseHttpClientResponse(InputStream istream) throws Exception {
                // Reads the whole response body into one string.
                return StreamUtils.convertStreamToString(istream);
            }
        });
    }

    /**
     * Returns url unchanged when params is null. Otherwise it adds a "?" unless url already ends
     * with one, then the parameters from CommonUtils.urlParamsToString. A base ending in "items?"
     * gets only the parameters, and an empty map still adds the "?".
     */
    protected String appendParamsToUrl(String url, HashMap<String, String> params) {
        return params != null
                ? url + (url.endsWith("?") ? "" : "?") + CommonUtils.urlParamsToString(params, true) : url;
    }
}
