/*
 * Hands a conference dial-in number to the device's phone app. launch builds an intent from a call
 * profile carrying the number, access code and a two-stage flag. onCreate reads those extras once,
 * and onPostResume starts the flow once per launch. In two-stage mode BindPhoneNumberTask runs
 * first and may replace the number; otherwise CALL_PHONE is requested straight away. Both paths
 * end in the permission review, after which launchTelephonyApp starts an ACTION_CALL or
 * ACTION_DIAL intent and finishes. Across recreation the fields go through saved instance state,
 * and the binding task is detached and reattached by its id rather than cancelled.
 */
package com.telvovia.sipphone.fcccommon.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.async.AbsAsyncTask;
import com.telvovia.commonlib.async.AsyncTaskHelper;
import com.telvovia.commonlib.permissions.PermissionsController;
import com.telvovia.commonlib.tracker.Tracker;
import com.telvovia.commonlib.ui.activities.BaseActivity;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.PhoneNumberUtils;
import com.telvovia.commonlib.utils.TelephonyUtils;
import com.telvovia.commonlib.utils.TextUtils;
import com.telvovia.commonlib.utils.Uuid;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.sipphone.fcccommon.model.CountryProfile;
import com.telvovia.sipphone.fcccommon.model.LocalCallProfile;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType2;
import com.telvovia.sipphone.fcccommon.task.BindPhoneNumberTask;

public class TelephonyActivity extends BaseActivity {
    /**
     * Both ids are generated once at class load; they tell this activity's progress dialog and
     * permission request apart from others handled by the same helpers.
     */
    private static final int PROGRESS_DLG_BINDING_ID = Uuid.genAbsIntUuid();
    private static final int PERMISSION_REQUEST_ID_CALL_PHONE = Uuid.genAbsIntUuid();

    private static final String KEY_PHONE_NUMBER = "PHONE_NUMBER";
    private static final String KEY_ACCESS_CODE = "ACCESS_CODE";
    private static final String KEY_USE_TWO_STAGE_DIALING = "USE_TWO_STAGE_DIALING";
    private static final String KEY_BINDING_TASK_ID = "BINDING_TASK_ID";
    private static final String KEY_IS_LAUNCHING_IN_PROGRESS = "IS_LAUNCHING_IN_PROGRESS";

    /**
     * Set on the launch intent after its extras are read, so a recreated instance, which gets the
     * same flagged intent, leaves its fields to onRestoreInstanceState.
     */
    protected static final String EXTRA_EXHAUSTED_INTENT = "EXHAUSTED_INTENT";
    /**
     * The public extra names use the same strings as the saved-state keys.
     */
    public static final String EXTRA_PHONE_NUMBER = KEY_PHONE_NUMBER;
    public static final String EXTRA_ACCESS_CODE = KEY_ACCESS_CODE;
    public static final String EXTRA_USE_TWO_STAGE_DIALING = KEY_USE_TWO_STAGE_DIALING;

    private final static Log.Logger LOGGER = new Log.Logger(TelephonyActivity.class);

    // ================================================
    // Members
    // ================================================

    private String mPhoneNumber = null;
    private String mAccessCode = null;
    private boolean mUseTwoStageDialing = false;
    /**
     * 0 means no binding task is tracked; stopBindingTask puts it back to 0.
     */
    private long mBindingTaskId = 0;
    /**
     * Set when onPostResume starts the flow and saved with the instance state, so neither a later
     * resume nor a recreated instance starts a second bind or permission request.
     */
    private boolean mIsLaunchingInProgress = false;

    // ================================================
    // Lifecycle methods
    // ================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On the first creation the marker is absent, so the fields come from the extras; on
        // recreation the marker is set and the fields are restored from the saved bundle instead.
        if (!getIntent().getBooleanExtra(EXTRA_EXHAUSTED_INTENT, false)) {
            getIntent().putExtra(EXTRA_EXHAUSTED_INTENT, true);
            mPhoneNumber = getIntent().getStringExtra(EXTRA_PHONE_NUMBER);
            mAccessCode = getIntent().getStringExtra(EXTRA_ACCESS_CODE);
            mUseTwoStageDialing = getIntent().getBooleanExtra(EXTRA_USE_TWO_STAGE_DIALING, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removed on every destroy; a recreated instance that is still waiting on the review adds
        // it again in onRestoreInstanceState.
        PermissionsController.getInstance().removeListener(mPermissionsControllerListener);

        // Only a finishing activity cancels the bind; on recreation the listener is merely
        // detached, so the task keeps running and the next instance reattaches to it by the saved
        // id.
        if (isFinishing()) {
            stopBindingTask();
        } else {
            AsyncTaskHelper.detach(mBindingTaskId, mBindingTaskListener);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_PHONE_NUMBER, mPhoneNumber);
        outState.putString(KEY_ACCESS_CODE, mAccessCode);
        outState.putBoolean(KEY_USE_TWO_STAGE_DIALING, mUseTwoStageDialing);
        outState.putLong(KEY_BINDING_TASK_ID, mBindingTaskId);
        outState.putBoolean(KEY_IS_LAUNCHING_IN_PROGRESS, mIsLaunchingInProgress);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mPhoneNumber = savedInstanceState.getString(KEY_PHONE_NUMBER);
        mAccessCode = savedInstanceState.getString(KEY_ACCESS_CODE);
        mUseTwoStageDialing = savedInstanceState.getBoolean(KEY_USE_TWO_STAGE_DIALING, false);
        mBindingTaskId = savedInstanceState.getLong(KEY_BINDING_TASK_ID);
        mIsLaunchingInProgress = savedInstanceState.getBoolean(KEY_IS_LAUNCHING_IN_PROGRESS, false);

        // Reattaches to the task the destroyed instance started, then shows or hides the dialog
        // depending on whether that task is still alive.
        AsyncTaskHelper.attach(mBindingTaskId, mBindingTaskListener);
        updateProgressDialog();

        // A launch already under way with no binding task alive is waiting for the permission
        // review, so this instance listens for it in place of the destroyed one.
        if (mIsLaunchingInProgress && !AsyncTaskHelper.isTaskAlive(mBindingTaskId)) {
            PermissionsController.getInstance().addListener(mPermissionsControllerListener);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // onPostResume runs on every resume, so the flag limits the flow to one start per launch.
        if (!mIsLaunchingInProgress) {
            mIsLaunchingInProgress = true;

            // A missing or empty number ends the activity without dialing, for example when
            // getLaunchIntent added no extras.
            if (!TextUtils.isEmpty(mPhoneNumber)) {
                if (mUseTwoStageDialing) {
                    startBindingTask();
                } else {
                    PermissionsController.getInstance().addListener(mPermissionsControllerListener);
                    PermissionsController.getInstance().requestPermissions(PERMISSION_REQUEST_ID_CALL_PHONE, Manifest.permission.CALL_PHONE);
                }
            } else {
                finish();
            }
        }
    }

    // ================================================
    // Binding
    // ================================================

    private void stopBindingTask() {
        // Cancels the task and zeroes the id, so updateProgressDialog sees no live task and hides
        // the dialog.
        AsyncTaskHelper.cancel(mBindingTaskId);
        mBindingTaskId = 0;
        updateProgressDialog();
    }

    private void startBindingTask() {
        // Any earlier task is cancelled first, so only one task id is tracked at a time.
        stopBindingTask();
        // The id from the running task is kept so the task can be cancelled, reattached after
        // recreation and checked for liveness.
        mBindingTaskId = new BindPhoneNumberTask(this, mPhoneNumber, mAccessCode, null, null, mBindingTaskListener).execute().getId();
        updateProgressDialog();
    }

    private void updateProgressDialog() {
        if (AsyncTaskHelper.isTaskAlive(mBindingTaskId)) {
            // The cancel listener passed here stops the bind and finishes the activity when the
            // dialog is cancelled.
            showProgressDialog(PROGRESS_DLG_BINDING_ID,
                    R.string.binding_in_progress_message,
                    true,
                    mProgressDialogOnCancelListener);
        } else {
            hideProgressDialog(PROGRESS_DLG_BINDING_ID);
        }
    }

    private final AbsAsyncTask.Listener<Void, BindPhoneNumberTask.Result> mBindingTaskListener = new AbsAsyncTask.Listener<Void, BindPhoneNumberTask.Result>() {
        @Override
        public void onAsyncTaskFinished(AbsAsyncTask<Void, BindPhoneNumberTask.Result> task, BindPhoneNumberTask.Result result) {
            updateProgressDialog();

            // A non-empty number from the result replaces the original and clears the access code,
            // so the dial URI carries only the bound number; a null result or empty number keeps
            // the original number and code.
            if (result != null && !TextUtils.isEmpty(result.mPhoneNumber)) {
                mPhoneNumber = result.mPhoneNumber;
                mAccessCode = null;
            }

            // Whether or not the bind produced a number, the flow goes on to the same CALL_PHONE
            // request as the single-stage path.
            PermissionsController.getInstance().addListener(mPermissionsControllerListener);
            PermissionsController.getInstance().requestPermissions(PERMISSION_REQUEST_ID_CALL_PHONE, Manifest.permission.CALL_PHONE);
        }
    };

    // ================================================
    // Permissions
    // ================================================

    private final PermissionsController.Listener mPermissionsControllerListener = new PermissionsController.Listener() {

        @Override
        public void onPermissionsExplanationRequested(int permissionRequestId, Bundle permissionBundle, String[] explainPermissions) {
        }

        @Override
        public void onPermissionsReviewed(int permissionRequestId, Bundle permissionBundle, String[] reviewedPermissions) {
            // Any review removes the listener, so each request produces at most one launch; only
            // the review for this activity's CALL_PHONE request id goes on to launch.
            PermissionsController.getInstance().removeListener(mPermissionsControllerListener);
            if (permissionRequestId == PERMISSION_REQUEST_ID_CALL_PHONE) {
                launchTelephonyApp();
            }
        }
    };

    // ================================================
    // UI
    // ================================================

    private void launchTelephonyApp() {
        // When no URI can be composed, nothing is started and the activity just finishes.
        final Uri uri = TelephonyUtils.composeTelephonyUri(mPhoneNumber, mAccessCode, null, null);
        if (uri != null) {
            // The permission is checked again after the review. When granted, ACTION_CALL places
            // the call directly; otherwise ACTION_DIAL opens the dialer with the number filled in.
            final int permissionValue = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
            try {
                final boolean permissionGranted = (permissionValue == PackageManager.PERMISSION_GRANTED);
                final Intent intent = new Intent(permissionGranted ? Intent.ACTION_CALL : Intent.ACTION_DIAL, uri);
                // The intent is started from the application context, which is not an Activity, so
                // FLAG_ACTIVITY_NEW_TASK is required.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                Application.getInstance().startActivity(intent);
                Tracker.getInstance().trackEvent("PSTN::Start");
            } catch (Exception e) {
                LOGGER.e("Failed to start telephony app", e);
            }
        }
        // Reached on every path: null URI, successful launch or logged failure.
        finish();
    }

    private final DialogInterface.OnCancelListener mProgressDialogOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling the dialog aborts the bind and closes the activity without dialing.
            stopBindingTask();
            finish();
        }
    };

    // ================================================
    // Launch
    // ================================================

    private static Intent getLaunchIntent(Context context, CallProfile callProfile) {
        final Intent intent = new Intent(context, TelephonyActivity.class);
        // A local profile always dials in one stage. A type 2 profile uses two-stage dialing only
        // when its active country ISO code equals "US", ignoring case. Any other profile type, or
        // a type 2 profile without an active country, gets no extras, and onPostResume then
        // finishes on the empty number.
        if (callProfile instanceof LocalCallProfile) {
            // The number is normalized with PhoneNumberUtils.uniform using the base-number rule
            // before it is put in the intent.
            final String phoneNumber = PhoneNumberUtils.uniform(((LocalCallProfile) callProfile).getDialInPhoneNumber(), PhoneNumberUtils.UNIFORM_RULE_BASE_NUMBER);
            final String accessCode = ((LocalCallProfile) callProfile).getGuestAccessCode();
            intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
            intent.putExtra(EXTRA_ACCESS_CODE, accessCode);
            intent.putExtra(EXTRA_USE_TWO_STAGE_DIALING, false);
        } else if (callProfile instanceof OnlineCallProfileFCCType2) {
            final CountryProfile countryProfile = ((OnlineCallProfileFCCType2) callProfile).getActiveCountryProfile();
            if (countryProfile != null) {
                final String phoneNumber = PhoneNumberUtils.uniform(countryProfile.getConferenceNumberForDialer(), PhoneNumberUtils.UNIFORM_RULE_BASE_NUMBER);
                final String accessCode = ((OnlineCallProfileFCCType2) callProfile).getActiveAccessCode();
                intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
                intent.putExtra(EXTRA_ACCESS_CODE, accessCode);
                intent.putExtra(EXTRA_USE_TWO_STAGE_DIALING, TextUtils.equalsIgnoreCase(countryProfile.getCountryIsoCode(), "US"));
            }
        }
        return intent;
    }

    public static void launch(Context context, CallProfile profile) {
        final Intent intent = getLaunchIntent(context, profile);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
