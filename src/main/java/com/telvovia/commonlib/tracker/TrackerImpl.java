/*
 * Contract for a tracking backend that records an action with a label.
 */
package com.telvovia.commonlib.tracker;

public interface TrackerImpl {

    void trackEvent(final String action, final String label);

}
