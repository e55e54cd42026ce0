/*
 * Tracker backend that drops every event; used when tracking is disabled.
 */
package com.telvovia.commonlib.tracker;

class DummyTrackerImpl implements TrackerImpl {

    @Override
    public void trackEvent(final String action, final String label) {
    }

}
