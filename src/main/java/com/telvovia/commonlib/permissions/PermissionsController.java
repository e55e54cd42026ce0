/*
 * Tracks pending runtime-permission requests by integer id, each with an optional Bundle, and
 * tells weakly held listeners how each one ends. requestPermissions stores the bundle first. It
 * then reports at once (everything already granted, or no top activity), asks listeners to explain
 * (a rationale is wanted and not suppressed), or opens the system dialog with the id as request
 * code. A system-dialog result reaches listeners only through handleReviewedPermissions. Each
 * notification fires only while its id is still stored and removes it afterwards, so removeRequest
 * or clearRequests make later results for those ids go unreported.
 */
package com.telvovia.commonlib.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.utils.ActivitiesStack;
import com.telvovia.commonlib.utils.CommonUtils;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.Log;

import java.lang.ref.WeakReference;

public class PermissionsController
{
    private static final Log.Logger LOGGER = new Log.Logger(PermissionsController.class);

    private static final PermissionsController INSTANCE = new PermissionsController();

    /**
     * Pending requests keyed by id. The value may be null (the short overload stores null), so
     * presence is tested with indexOfKey rather than by a non-null get.
     */
    private final SparseArray<Bundle> mRequests = new SparseArray<Bundle>();
    /**
     * Listeners are held through weak references; entries whose referent has been collected are
     * skipped during dispatch.
     */
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<WeakReference<Listener>>();

    private PermissionsController()
    {
    }

    public static PermissionsController getInstance()
    {
        return INSTANCE;
    }

    public void addListener(final Listener listener)
    {
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(final Listener listener)
    {
        Listeners.removeWeakListener(listener, mListeners);
    }

    public boolean isPermissionGranted(final String permission)
    {
        // Checks against the application context, so it works even when no activity is on screen.
        return ContextCompat.checkSelfPermission(Application.getInstance(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissions(final int requestId, final String... permissions)
    {
        // No extra data and explanations suppressed, so any missing permission goes straight to
        // the system dialog.
        requestPermissions(requestId, null, true, permissions);
    }

    public void requestPermissions(final int requestId, final Bundle data, final boolean suppressExplanation, final String... permissions)
    {
        // Stored before any branch so that every notification path finds the entry; reusing an id
        // replaces the earlier entry's bundle.
        mRequests.put(requestId, data);
        final Activity activity = ActivitiesStack.getInstance().getTopActivity();
        if(activity != null)
        {
            boolean granted = true;
            boolean showExplanation = false;
            // With a null or empty array the loop is skipped, granted stays true and listeners are
            // told at once that the request was reviewed.
            if(!CommonUtils.isArrayEmpty(permissions))
            {
                for(String permission : permissions)
                {
                    if(!isPermissionGranted(permission))
                    {
                        granted = false;
                    }
                    // The rationale is checked for every permission, granted or not, and one
                    // positive answer is enough to set the flag.
                    if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
                    {
                        showExplanation = true;
                    }
                }
            }
            // Example: two permissions, the first granted and the second denied with a rationale,
            // give granted false and showExplanation true, so listeners are asked to explain
            // unless suppressExplanation is set.
            if(granted)
            {
                onPermissionsReviewed(requestId, permissions);
            }
            else if(showExplanation && !suppressExplanation)
            {
                // The entry is removed after this callback, so after explaining, the caller must
                // call requestPermissions again, typically with suppressExplanation true, to reach
                // the dialog.
                onPermissionsExplanationRequested(requestId, permissions);
            }
            else
            {
                // The outcome comes back to the activity under requestId as request code and must
                // be handed to handleReviewedPermissions.
                ActivityCompat.requestPermissions(activity, permissions, requestId);
            }
        }
        else
        {
            LOGGER.e("Failed to find top activity");
            // Nothing can be asked without an activity, so listeners get the same reviewed
            // callback as a finished request and need isPermissionGranted to learn the real
            // outcome.
            onPermissionsReviewed(requestId, permissions);
        }
    }

    private void onPermissionsExplanationRequested(final int requestId, final String[] permissions)
    {
        // An id that was already reported or removed is ignored, so duplicate or late results
        // notify nobody.
        final int index = mRequests.indexOfKey(requestId);
        if(index >= 0)
        {
            for(WeakReference<Listener> ref : mListeners)
            {
                final Listener listener = ref.get();
                if(listener != null)
                {
                    listener.onPermissionsExplanationRequested(requestId, mRequests.get(requestId), permissions);
                }
            }

            // Removed only after every listener ran, so all of them receive the same bundle.
            mRequests.remove(requestId);
        }
    }

    private void onPermissionsReviewed(final int requestId, final String[] permissions)
    {
        final int index = mRequests.indexOfKey(requestId);
        if(index >= 0)
        {
            for(WeakReference<Listener> ref : mListeners)
            {
                final Listener listener = ref.get();
                if(listener != null)
                {
                    listener.onPermissionsReviewed(requestId, mRequests.get(requestId), permissions);
                }
            }

            mRequests.remove(requestId);
        }
    }

    public void handleReviewedPermissions(final int requestCode, final String[] permissions)
    {
        onPermissionsReviewed(requestCode, permissions);
    }

    public void removeRequest(final int requestCode)
    {
        mRequests.remove(requestCode);
    }

    public void clearRequests()
    {
        mRequests.clear();
    }

    public interface Listener
    {
        void onPermissionsExplanationRequested(int requestId, Bundle data, String[] permissions);
        void onPermissionsReviewed(int requestId, Bundle data, String[] permissions);
    }
}
