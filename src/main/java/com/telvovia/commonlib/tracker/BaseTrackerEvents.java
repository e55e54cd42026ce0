/*
 * Holds shared event-name constants for tracking.
 */
package com.telvovia.commonlib.tracker;

public class BaseTrackerEvents {
    public static final String ACTION_REFERRER_PREFIX = "Install::Referrer::";
}
