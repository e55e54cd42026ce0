/*
 * Process-wide singleton that forwards events to the Flurry backend or to a no-op one, chosen by
 * setEnabled.
 */
package com.telvovia.commonlib.tracker;

public class Tracker {

    private static final Tracker TRACKER = new Tracker();

    public static Tracker getInstance() {
        return TRACKER;
    }

    private TrackerImpl mTrackerImpl = null;

    private Tracker() {
    }

    public void setEnabled(boolean enabled) {
        // Events are dropped until this is first called; each call builds a new backend, so
        // enabling again runs the Flurry setup again.
        mTrackerImpl = enabled ? new FlurryTrackerImpl() : new DummyTrackerImpl();
    }

    public void trackEvent(final String action) {
        trackEvent(action, "");
    }

    public void trackEvent(final String action, final String label) {
        if (mTrackerImpl != null) {
            mTrackerImpl.trackEvent(action, label);
        }
    }

}
