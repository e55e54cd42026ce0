/*
 * Sends tracking events to Flurry, reading the API key from an app string resource named
 * flurry_api_key. The constructor starts the Flurry agent only when that resource exists and is
 * non-empty. Otherwise trackEvent does nothing.
 */
package com.telvovia.commonlib.tracker;

import android.content.res.Resources;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.Version;

import java.util.HashMap;
import java.util.Map;

public class FlurryTrackerImpl implements TrackerImpl {
    
    private static final String API_KEY_RES_ID = "flurry_api_key";
    private static final Log.Logger LOGGER = new Log.Logger(FlurryTrackerImpl.class);

    private boolean mIsInitialized = false;

    public FlurryTrackerImpl() {
        final Resources resources = Application.getInstance().getResources();
        // getIdentifier returns 0 when the app has no such string resource.
        final int apiKeyResId = resources.getIdentifier(API_KEY_RES_ID, "string", Application.getInstance().getPackageName());
        if (apiKeyResId != 0) {
            final String apiKey = Application.getInstance().getString(apiKeyResId);
            if (!TextUtils.isEmpty(apiKey)) {
                FlurryAgent.setCaptureUncaughtExceptions(true);
                FlurryAgent.setVersionName(Version.getVersionName(Application.getInstance()));
                FlurryAgent.init(Application.getInstance(), apiKey);
                mIsInitialized = true;
            }
        } else {
            // Only a missing resource asserts; an empty key just leaves the tracker inactive.
            Assert.ASSERT();
        }
    }

    @Override
    public void trackEvent(final String action, final String label) {
        try {
            if (mIsInitialized) {
                Map<String, String> params = null;

                // The label goes in as a single "label" parameter only when non-empty;
                // Tracker.trackEvent(action) passes "", so those events carry no parameters.
                if (!TextUtils.isEmpty(label)) {
                    params = new HashMap<>();
                    params.put("label", label);
                }

                if (params != null) {
                    FlurryAgent.logEvent(action, params);
                } else {
                    FlurryAgent.logEvent(action);
                }
            }
        } catch (Exception ignore) {
            // Errors are logged and swallowed so tracking never throws into callers.
            LOGGER.e("Failed to track event", ignore);
        }
    }

}
