/*
 * Builds a base Android activity that adds a popup overlay, a dialog controller, progress dialogs
 * keyed by id and weakly held listeners on top of the platform lifecycle. onCreate creates the
 * PopupsLayout and DialogsController, attaches the overlay over the content and registers with the
 * shared PermissionsController. Each setContentView call reattaches the overlay so it stays on
 * top. Lifecycle callbacks update the paused and destroyed flags, then send events to registered
 * listeners and to every view in the decor tree that implements LifecycleEventsListener. Save and
 * restore carry the dialog controller state, and onDestroy unregisters and hides this activity's
 * dialogs, popups and toasts.
 */
package com.telvovia.commonlib.ui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.telvovia.commonlib.permissions.PermissionsController;
import com.telvovia.commonlib.screencapture.ScreenCaptureController;
import com.telvovia.commonlib.ui.PopupWindowManager;
import com.telvovia.commonlib.ui.ToastWindowManager;
import com.telvovia.commonlib.ui.dialogs.DialogsController;
import com.telvovia.commonlib.ui.views.PopupsLayout;
import com.telvovia.commonlib.utils.ActivityUtils;
import com.telvovia.commonlib.utils.CommonUtils;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.Uuid;

import java.lang.ref.WeakReference;

public class BaseActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Computed once at class initialization rather than written as a literal; onActivityResult
     * compares incoming request codes with it to pass screen capture permission results on.
     */
    public static final int SCREEN_CAPTURE_START_PERMISSION_REQUEST_CODE = Uuid.genAbsIntUuid();

    public interface LifecycleEventsListener {
        void onActivityLifecycleEvent(final BaseActivity activity, final int event);
    }

    /**
     * Only registered listeners receive the save and restore callbacks; views in the decor tree
     * receive just the lifecycle event codes.
     */
    public interface ExtendedLifecycleEventsListener extends LifecycleEventsListener {
        void onActivitySaveInstanceState(final BaseActivity activity, final Bundle outState);
        void onActivityRestoreInstanceState(final BaseActivity activity, final Bundle savedInstanceState);
    }

    public interface TouchEventsListener {
        void onActivityTouchEvent(final BaseActivity activity, final MotionEvent motionEvent);
    }

    /**
     * Values passed as the event argument of onActivityLifecycleEvent, for registered listeners
     * and for views alike.
     */
    public static final int EVENT_ON_CREATE = 0;
    public static final int EVENT_ON_DESTROY = 1;
    public static final int EVENT_ON_PAUSE = 2;
    public static final int EVENT_ON_RESUME = 3;

    private static final String KEY_DIALOGS_CONTROLLER_STATE = "KEY_DIALOGS_CONTROLLER_STATE";

    /**
     * Listeners are held through WeakReference so registering does not keep them alive; every
     * notify loop skips references that have been cleared.
     */
    private final Listeners<WeakReference<LifecycleEventsListener>> mLifecycleEventsListeners = new Listeners<>();
    private final Listeners<WeakReference<TouchEventsListener>> mTouchEventsListeners = new Listeners<>();
    /**
     * Progress dialogs keyed by caller id; showProgressDialog hides any dialog under the same id
     * first, so each id maps to at most one dialog.
     */
    private final SparseArray<Dialog> mProgressDialogs = new SparseArray<>();
    private PopupsLayout mPopupsLayout = null;
    /**
     * Starts true because the activity is not resumed until onResume; Utils reads it to decide
     * whether a context's activity is in the foreground.
     */
    private boolean mIsPaused = true;
    private boolean mIsDestroyed = false;
    private DialogsController mDialogsController = null;
    /**
     * Routes DialogsController requests to the overridable createDialog, so subclasses supply the
     * actual dialogs.
     */
    private final DialogsController.Factory mDialogsControllerFactory = new DialogsController.Factory() {
        @Override
        public Dialog createDialog(int id, Bundle args) {
            return BaseActivity.this.createDialog(id, args);
        }
    };
    /**
     * Passes permission callbacks from the shared controller to the subclass hooks; registered in
     * onCreate and removed in onDestroy so the singleton stops calling a finished activity.
     */
    private final PermissionsController.Listener mPermissionsControllerListener = new PermissionsController.Listener() {
        @Override
        public void onPermissionsExplanationRequested(final int requestId, final Bundle args, final String[] permissions) {
            BaseActivity.this.onPermissionsExplanationRequired(requestId, args, permissions);
        }

        @Override
        public void onPermissionsReviewed(final int requestId, final Bundle args, final String[] permissions) {
            BaseActivity.this.onPermissionsReviewed(requestId, args, permissions);
        }
    };

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Life-cycle
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The overlay must exist before setupPopupViewsLayout runs, and the dialog controller
        // before any save or restore uses it.
        mPopupsLayout = new PopupsLayout(this);
        mDialogsController = new DialogsController(mDialogsControllerFactory);

        setupPopupViewsLayout();

        PermissionsController.getInstance().addListener(mPermissionsControllerListener);

        notifyListenersOnLifecycleEvent(EVENT_ON_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Set before listeners are notified, so a listener that calls isDestroyed during
        // EVENT_ON_DESTROY already sees true.
        mIsDestroyed = true;

        notifyListenersOnLifecycleEvent(EVENT_ON_DESTROY);

        PermissionsController.getInstance().removeListener(mPermissionsControllerListener);

        // Hide all dialogs
        hideAllProgressDialogs();
        mPopupsLayout.hidePopups();
        mDialogsController.hideDialogs();
        PopupWindowManager.getInstance().hidePopups(this);
        ToastWindowManager.getInstance().hideToasts(this);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under a fixed key so onRestoreInstanceState can hand the same bundle back to the
        // controller.
        outState.putBundle(KEY_DIALOGS_CONTROLLER_STATE, mDialogsController.saveState());
        notifyListenersOnSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The platform calls onRestoreInstanceState only when a saved bundle exists, so the bundle
        // argument is present here.
        mDialogsController.restoreState(savedInstanceState.getBundle(KEY_DIALOGS_CONTROLLER_STATE));
        notifyListenersOnRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag changes before notification, so listeners and the Utils checks agree with the
        // event being sent.
        mIsPaused = false;
        notifyListenersOnLifecycleEvent(EVENT_ON_RESUME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;
        notifyListenersOnLifecycleEvent(EVENT_ON_PAUSE);
    }

    @Override
    public void onBackPressed() {
        // Each back press closes only the topmost popup; once no popup is shown, the press goes to
        // handleBackKeyPress.
        if (mPopupsLayout.isPopupShown()){
            mPopupsLayout.hidePopup(mPopupsLayout.getTopPopup());
        } else {
            handleBackKeyPress();
        }
    }

    /**
     * Default back handling closes the activity; subclasses override it to intercept back presses
     * that no popup consumed.
     */
    protected void handleBackKeyPress() {
        finish();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Replacing the content can leave the overlay under the new views or detached from the
        // window, so it is attached again after every setContentView overload.
        setupPopupViewsLayout();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setupPopupViewsLayout();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        setupPopupViewsLayout();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The platform delivers empty result arrays when a permission request is interrupted, so
        // such calls are not forwarded as reviewed.
        if (!CommonUtils.isArrayEmpty(grantResults)){
            PermissionsController.getInstance().handleReviewedPermissions(requestCode, permissions);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Methods
    /////////////////////////////////////////////////////////////////////////////////////////////////

    private void setupPopupViewsLayout() {
        // With no parent the overlay is simply added. With a ViewGroup parent it is removed and
        // added again, which makes it the last child, drawn above the content. A parent that is
        // not a ViewGroup leaves the overlay untouched.
        final ViewParent parent = mPopupsLayout.getParent();
        final ViewGroup parentViewGroup =  (parent instanceof ViewGroup) ? (ViewGroup)parent : null;
        if (parent == null || parentViewGroup != null) {
            if (parentViewGroup != null) {
                parentViewGroup.removeView(mPopupsLayout);
            }
            addContentView(mPopupsLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void addLifecycleEventsListener(final LifecycleEventsListener listener) {
        Listeners.addWeakListener(listener, mLifecycleEventsListeners);
    }

    public void removeLifecycleEventsListener(final LifecycleEventsListener listener) {
        Listeners.removeWeakListener(listener, mLifecycleEventsListeners);
    }

    public void addTouchEventsListener(final TouchEventsListener listener) {
        Listeners.addWeakListener(listener, mTouchEventsListeners);
    }

    public void removeTouchEventsListener(final TouchEventsListener listener) {
        Listeners.removeWeakListener(listener, mTouchEventsListeners);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Listeners see every touch event before the view hierarchy does, including events that
        // views later consume.
        notifyListenersOnTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public PopupsLayout getPopupsLayout() {
        return mPopupsLayout;
    }

    public DialogsController getDialogsController() {
        return mDialogsController;
    }

    public void showProgressDialog(final int id, final int textResId, final boolean cancelable,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        // Resolves the string resource, then uses the CharSequence overload.
        showProgressDialog(id, getText(textResId), cancelable, onCancelListener);
    }

    public void showProgressDialog(final int id, final CharSequence text, final boolean cancelable,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        // Replaces any dialog already shown under this id; the old dialog's dismiss listener is
        // cleared first, so its dismissal cannot remove the new entry.
        hideProgressDialog(id);

        Dialog dialog = createCustomProgressDialog(text);

        // A null from the hook falls back to a platform ProgressDialog showing the given text.
        if (dialog == null) {
            dialog = new ProgressDialog(BaseActivity.this);
            ((ProgressDialog) dialog).setMessage(text);
        }

        // Stored before show so a dismissal from any source finds the entry and removes it.
        mProgressDialogs.put(id, dialog);

        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(onCancelListener);
        // Removes the entry when the user cancels or the dialog is dismissed elsewhere;
        // hideProgressDialog clears this listener before dismissing, which prevents a second
        // removal.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(final DialogInterface dialog) {
                hideProgressDialog(id);
            }
        });
        dialog.show();
    }

    public void hideProgressDialog(final int id) {
        // Walks backward because removeAt shifts later indices; SparseArray keys are unique, so at
        // most one entry matches.
        for (int i = mProgressDialogs.size() - 1; i >= 0; --i) {
            if (mProgressDialogs.keyAt(i) == id) {
                // The listener is cleared first, so dismiss does not call back into
                // hideProgressDialog while this loop is running.
                mProgressDialogs.valueAt(i).setOnDismissListener(null);
                mProgressDialogs.valueAt(i).dismiss();
                mProgressDialogs.removeAt(i);
            }
        }
    }

    public void hideAllProgressDialogs() {
        // Dismisses every dialog without its listener, then empties the map in one clear instead
        // of removing entries inside the loop.
        for (int i = mProgressDialogs.size() - 1; i >= 0; --i) {
            mProgressDialogs.valueAt(i).setOnDismissListener(null);
            mProgressDialogs.valueAt(i).dismiss();
        }
        mProgressDialogs.clear();
    }

    @Override
    public boolean isDestroyed() {
        // Returns the activity's own flag, set in onDestroy, instead of the platform's value.
        return mIsDestroyed;
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Overwritable methods
    /////////////////////////////////////////////////////////////////////////////////////////////////

    protected boolean isProgressDialogShown(final int id) {
        // True exactly while an entry for the id is stored; the dismiss listener removes the
        // entry, so dialogs dismissed by the user no longer count.
        for (int i = mProgressDialogs.size() - 1; i >= 0; --i) {
            if (mProgressDialogs.keyAt(i) == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returning a non-null dialog replaces the default; the custom dialog must show the text
     * itself, because setMessage is applied only to the fallback.
     */
    protected Dialog createCustomProgressDialog(final CharSequence text) {
        return null;
    }

    /**
     * Called through the factory by DialogsController with the id and arguments it was asked to
     * show; the default supplies no dialog.
     */
    protected Dialog createDialog(final int id, final Bundle args) {
        return null;
    }

    protected void onPermissionsExplanationRequired(final int requestId, final Bundle args, final String[] permissions) {
    }

    protected void onPermissionsReviewed(final int requestId, final Bundle args, final String[] permissions) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the screen capture request code is handled; other results reach no code here.
        if (requestCode == SCREEN_CAPTURE_START_PERMISSION_REQUEST_CODE) {
            ScreenCaptureController.getInstance().onScreenCaptureStartPermission(resultCode, data);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Private methods
    /////////////////////////////////////////////////////////////////////////////////////////////////

    private void notifyListenersOnLifecycleEvent(final int event) {
        // Listeners
        for (final WeakReference<LifecycleEventsListener> weakListener : mLifecycleEventsListeners) {
            final LifecycleEventsListener listener = weakListener.get();
            if (listener != null) {
                listener.onActivityLifecycleEvent(this, event);
            }
        }

        // Views
        final View view = ActivityUtils.getDecorView(this);
        notifyViewsOnLifecycleEvent(view, event);
    }

    private void notifyViewsOnLifecycleEvent(final View view, final int event) {
        // Depth-first, pre-order: a view is notified before its children, and children are visited
        // in index order.
        if(view instanceof LifecycleEventsListener) {
            final LifecycleEventsListener listener = (LifecycleEventsListener) view;
            listener.onActivityLifecycleEvent(this, event);
        }
        if(view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) view;
            for(int i = 0; i < viewGroup.getChildCount(); ++i){
                final View child = viewGroup.getChildAt(i);
                notifyViewsOnLifecycleEvent(child, event);
            }
        }
    }

    private void notifyListenersOnSaveInstanceState(final Bundle outState) {
        for (final WeakReference<LifecycleEventsListener> weakListener : mLifecycleEventsListeners) {
            final LifecycleEventsListener listener = weakListener.get();
            // instanceof is false for null, so listeners that have already been collected are
            // skipped without a separate null check.
            if(listener instanceof ExtendedLifecycleEventsListener) {
                final ExtendedLifecycleEventsListener extListener = (ExtendedLifecycleEventsListener) listener;
                extListener.onActivitySaveInstanceState(this, outState);
            }
        }
    }

    private void notifyListenersOnRestoreInstanceState(final Bundle savedInstanceState) {
        for (final WeakReference<LifecycleEventsListener> weakListener : mLifecycleEventsListeners) {
            final LifecycleEventsListener listener = weakListener.get();
            if(listener instanceof ExtendedLifecycleEventsListener) {
                final ExtendedLifecycleEventsListener extListener = (ExtendedLifecycleEventsListener) listener;
                extListener.onActivityRestoreInstanceState(this, savedInstanceState);
            }
        }
    }

    private void notifyListenersOnTouchEvent(final MotionEvent motionEvent) {
        for (final WeakReference<TouchEventsListener> weakListener : mTouchEventsListeners) {
            final TouchEventsListener listener = weakListener.get();
            if (listener != null) {
                listener.onActivityTouchEvent(this, motionEvent);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Static Classes
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public static class Utils {
        public static boolean isActivityResumedForContext(final Context context) {
            final Activity activity = ActivityUtils.resolveActivity(context);
            // Reports resumed unless the context resolves to a BaseActivity that is paused. For
            // example, a plain Activity gives true and a paused BaseActivity gives false.
            return !(activity instanceof BaseActivity) || !((BaseActivity) activity).isPaused();
        }

        public static boolean isActivityResumedForView(final View view) {
            // A null view counts as not resumed; otherwise the view's context decides.
            return (view != null && isActivityResumedForContext(view.getContext()));
        }
    }
}
