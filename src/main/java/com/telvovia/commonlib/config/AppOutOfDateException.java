package com.telvovia.commonlib.config;

/**
 * App Out Of Date exception.
 */

public class AppOutOfDateException extends Exception {

    /**
     * The default serial version UID.
     */

    private static final long serialVersionUID = 737132163635826706L;

    /**
     * Default Constructor.
     */

    public AppOutOfDateException() {
        // With no message or cause, getMessage() returns null.
        super();
    }

    /**
     * Extended Constructor.
     *
     * @param message The error message.
     */

    public AppOutOfDateException(final String message) {
        super(message);
    }

    /**
     * Extended Constructor.
     *
     * @param cause The nested exception.
     */

    public AppOutOfDateException(final Exception cause) {
        super(cause);
    }

}
