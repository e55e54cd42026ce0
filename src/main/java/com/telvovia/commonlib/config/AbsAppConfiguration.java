package com.telvovia.commonlib.config;

import java.io.Serializable;

/**
 * Abstract App Configuration.
 */

public abstract class AbsAppConfiguration implements Serializable {
    /**
     * The default serial version UID.
     */
    private static final long serialVersionUID = -1494337520233251874L;

    /**
     * Default Constructor.
     */
    public AbsAppConfiguration() {
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Subclasses get this base class name unless they override toString.
        return AbsAppConfiguration.class.getSimpleName();
    }
}
