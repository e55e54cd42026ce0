/*
 * Fetches an app configuration over HTTP: loadConfiguration sends a GET to the subclass's
 * getConfigurationUrl and lets HttpClient pass the response body stream to the subclass's
 * createFromStream, whose result it returns. The JSON and XML subclasses supply only the parsing,
 * and concrete subclasses supply the URL.
 */
package com.telvovia.commonlib.config;

import com.telvovia.commonlib.net.http.HttpClient;
import com.telvovia.commonlib.net.http.HttpClientRequest;

import java.io.InputStream;

/**
 * A factory of abstract app configurations.
 */
public abstract class AbsAppConfigurationFactory {
    /**
     * Default Constructor.
     */
    public AbsAppConfigurationFactory() {
    }

    /**
     * Retrieves the configuration URL.
     **/
    protected abstract String getConfigurationUrl();

    /**
     * Creates the app configuration from the specified input stream.
     **/
    protected abstract AbsAppConfiguration createFromStream(final InputStream istream) throws AppConfigurationParseException;

    /**
     * Loads the configuration.
     **/
    public AbsAppConfiguration loadConfiguration() throws Exception {
        final HttpClient<AbsAppConfiguration> httpClient = new HttpClient<AbsAppConfiguration>();
        final HttpClientRequest.Builder builder = new HttpClientRequest.Builder();
        builder.setMethod("GET");
        builder.setUrl(getConfigurationUrl());
        // The anonymous parser forwards the body stream to createFromStream unchanged, so the
        // format is decided entirely by the subclass.
        final AbsAppConfiguration configuration = httpClient.executeRequest(builder.build(), new HttpClient.ResponseParser<AbsAppConfiguration>() {
            @Override
            public AbsAppConfiguration parseHttpClientResponse(final InputStream istream) throws Exception {
                return createFromStream(istream);
            }
        });
        return configuration;
    }
}
