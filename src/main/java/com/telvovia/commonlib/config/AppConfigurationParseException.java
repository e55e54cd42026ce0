package com.telvovia.commonlib.config;

/**
 * App configuration parse exception.
 */

public class AppConfigurationParseException extends Exception {

    /**
     * The default serial version UID.
     */

    private static final long serialVersionUID = 4183925676520731841L;

    /**
     * Extended Constructor.
     *
     * @param cause The nested exception.
     */

    public AppConfigurationParseException(final Exception cause) {
        super(cause);
    }

}
