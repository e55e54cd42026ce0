/*
 * Parses a configuration by reading the whole response stream into a string, building a JSONObject
 * from it and handing that to the subclass's createFromJson. Every failure leaves as
 * AppConfigurationParseException.
 */
package com.telvovia.commonlib.config;

import com.telvovia.commonlib.utils.StreamUtils;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * JSON version of the configuration factory.
 */

public abstract class AbsJsonAppConfigurationFactory extends AbsAppConfigurationFactory {
    /**
     * Default Constructor.
     */
    public AbsJsonAppConfigurationFactory() {
    }

    /**
     * Creates the app configuration from the specified JSON object.
     **/
    protected abstract AbsAppConfiguration createFromJson(final JSONObject jsonObject) throws AppConfigurationParseException;

    /* (non-Javadoc)
     * @see com.telvovia.commonlib.config.AbsAppConfigurationFactory#createFromStream(java.io.InputStream)
     */
    @Override
    protected AbsAppConfiguration createFromStream(final InputStream istream) throws AppConfigurationParseException {
        try {
            final JSONObject jsonObject = new JSONObject(StreamUtils.convertStreamToString(istream));
            return createFromJson(jsonObject);
        } catch (final AppConfigurationParseException e) {
            throw e;
        } catch (final Exception e) {
            throw new AppConfigurationParseException(e);
        }
    }
}
