/*
 * Logs in to an online account with email and password and returns the resulting call profile to
 * the caller. An optional KEY_CALL_PROFILE_ID extra picks an existing profile, which prefills the
 * description and email and lends its id to the result. The login runs as a GetAccountTask tracked
 * in AsyncTaskHelper by mLoginTaskId. Across recreation the id is saved, the listener is
 * reattached, and the progress dialog is matched to whether the task is still alive. The task
 * listener either shows an error dialog or finishes with the profile.
 */
package com.telvovia.sipphone.fcccommon.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.telvovia.commonlib.async.AbsAsyncTask;
import com.telvovia.commonlib.async.AsyncTaskHelper;
import com.telvovia.commonlib.utils.KeyboardUtils;
import com.telvovia.commonlib.utils.Uuid;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.config.BuildConfiguration;
import com.telvovia.sipphone.fcccommon.db.DbHelper;
import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.sipphone.fcccommon.task.GetAccountTask;
import com.telvovia.sipphone.fcccommon.ui.dialog.OneButtonDialog;

public class LoginActivity extends AbsMenuActivity {

    private static final String KEY_LOGIN_TASK_ID = "KEY_LOGIN_TASK_ID";

    /**
     * Bundle key for the error text passed from showError to createDialog.
     */
    private static final String DLG_KEY_MESSAGE = "DLG_KEY_MESSAGE";

    //
    //  Dialogs
    //
    private static final int DLG_MESSAGE = Uuid.genAbsIntUuid();

    //
    //  Progress dialog
    //
    private static final int PROGRESS_DLG_ID = Uuid.genAbsIntUuid();

    private EditText mEdDescription = null;
    private EditText mEdEmail = null;
    private EditText mEdPassword = null;
    private View mBtnForgotPassword = null;
    private View mBtnLogin = null;

    /**
     * -1 means no existing profile, and it is also the id given to a newly created profile.
     */
    private int mCallProfileId = -1;
    /**
     * 0 means no task; stopLoginTask resets it to this after cancelling.
     */
    private long mLoginTaskId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcc_login);

        mEdDescription = (EditText) findViewById(R.id.ed_description);
        mEdEmail = (EditText) findViewById(R.id.ed_email);
        mEdPassword = (EditText) findViewById(R.id.ed_password);
        mBtnForgotPassword = findViewById(R.id.btn_forgot_password);
        mBtnLogin = findViewById(R.id.btn_login);

        mBtnForgotPassword.setOnClickListener(mBtnForgotPasswordClickListener);
        mBtnLogin.setOnClickListener(mBtnLoginOnClickListener);

        // Read call profile Id
        Intent intent = getIntent();
        // Read from the intent on every creation; onRestoreInstanceState later replaces it with
        // the saved value.
        mCallProfileId = intent.getIntExtra("KEY_CALL_PROFILE_ID", -1);

        if (mCallProfileId != -1) {
            // Retrieve call profile by Id
            CallProfile callProfile = DbHelper.getCallProfilesById(this, mCallProfileId);
            // A missing profile leaves the form empty; only online profiles have an email to
            // prefill.
            if (callProfile != null) {
                mEdDescription.setText(callProfile.getDescription());
                if (callProfile instanceof AbsOnlineCallProfile) {
                    final AbsOnlineCallProfile onlineCallProfile = (AbsOnlineCallProfile) callProfile;
                    mEdEmail.setText(onlineCallProfile.getEmail());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A finishing activity cancels the task. One being recreated only detaches the listener,
        // so the task keeps running and the new instance can attach to it by the saved id.
        if (isFinishing()) {
            stopLoginTask();
        } else {
            AsyncTaskHelper.detach(mLoginTaskId, mGetAccountTaskListener);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("KEY_CALL_PROFILE_ID", mCallProfileId);
        outState.putLong(KEY_LOGIN_TASK_ID, mLoginTaskId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mCallProfileId = savedInstanceState.getInt("KEY_CALL_PROFILE_ID", -1);
            mLoginTaskId = savedInstanceState.getLong(KEY_LOGIN_TASK_ID, 0);

            // Attaches this instance's listener to a task started by the previous instance, so the
            // result reaches this instance.
            AsyncTaskHelper.attach(mLoginTaskId, mGetAccountTaskListener);

            // Shows or hides the progress dialog to match whether that task is still alive.
            updateProgress();
        }
    }

    /**
     * The dialog follows AsyncTaskHelper's view of the task instead of being stored, so callers
     * just call this after changing mLoginTaskId.
     */
    private void updateProgress() {
        if (AsyncTaskHelper.isTaskAlive(mLoginTaskId)) {
            // Cancelling the dialog stops the login task.
            showProgressDialog(PROGRESS_DLG_ID, R.string.please_wait_message, true, mProgressDialogOnCancelListener);
        } else {
            hideProgressDialog(PROGRESS_DLG_ID);
        }
    }

    private void startLoginTask() {
        // Cancels any earlier login first, so only one task is tracked at a time.
        stopLoginTask();
        // The task id is kept instead of the task object so it can go into the saved bundle and be
        // looked up after recreation.
        mLoginTaskId = GetAccountTask.createWithEmailPwd(
                this, mEdEmail.getText().toString(), mEdPassword.getText().toString(),
                mGetAccountTaskListener).execute().getId();
        updateProgress();
    }

    private void stopLoginTask() {
        AsyncTaskHelper.cancel(mLoginTaskId);
        mLoginTaskId = 0;
        updateProgress();
    }

    protected boolean validateForm() {
        boolean isValid = true;

        mEdDescription.setSelected(false);
        mEdEmail.setSelected(false);

        // The description needs at least one non-whitespace character.
        if (TextUtils.isEmpty(mEdDescription.getText())
                 || TextUtils.isEmpty(mEdDescription.getText().toString().trim())) {
            isValid = false;
            mEdDescription.setSelected(true);
        }

        // The email must be non-empty after trimming and must match Patterns.EMAIL_ADDRESS as
        // typed; the password is not checked here.
        if (com.telvovia.commonlib.utils.TextUtils.isEmpty(
                com.telvovia.commonlib.utils.TextUtils.trim(mEdEmail.getText()))
                 || !Patterns.EMAIL_ADDRESS.matcher(mEdEmail.getText()).matches()) {
            isValid = false;
            mEdEmail.setSelected(true);
        }

        return isValid;
    }

    private final View.OnClickListener mBtnForgotPasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            KeyboardUtils.hideSoftKeyboard(LoginActivity.this);

            // Opens the configured forgot-password URL in whatever app handles it; any failure,
            // such as no app being able to handle it, is ignored.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(BuildConfiguration.getInstance().getForgotPasswordUrl()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                // Ignore
            }
        }
    };

    private final View.OnClickListener mBtnLoginOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            KeyboardUtils.hideSoftKeyboard(LoginActivity.this);

            if (validateForm()) {
                startLoginTask();
            }
        }
    };

    private final DialogInterface.OnCancelListener mProgressDialogOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            stopLoginTask();
        }
    };

    private final AbsAsyncTask.Listener<Void, GetAccountTask.Result> mGetAccountTaskListener = new AbsAsyncTask.Listener<Void, GetAccountTask.Result>() {
        @Override
        public void onAsyncTaskFinished(
                AbsAsyncTask<Void, GetAccountTask.Result> task,
                GetAccountTask.Result result) {
            // A null result, or a result with neither an error nor a profile, shows the internal
            // error.
            if (result != null) {
                if (result.mError != null) {
                    showError(result.mError.getDescription(LoginActivity.this));
                } else if (result.mCallProfile != null) {
                    // The returned profile takes the existing id (-1 for a new one) and the
                    // description typed here. Calling privacy is reset to
                    // CALLING_PRIVACY_ALLOW_SEND_IDENTITY.
                    result.mCallProfile.setId(mCallProfileId);
                    result.mCallProfile.setDescription(mEdDescription.getText().toString());
                    result.mCallProfile.setCallingPrivacy(AbsOnlineCallProfile.CALLING_PRIVACY_ALLOW_SEND_IDENTITY);

                    final Intent intent = new Intent();
                    intent.putExtra("KEY_CALL_PROFILE", result.mCallProfile);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    showError(getString(R.string.err_internal));
                }
            } else {
                showError(getString(R.string.err_internal));
            }

            // Runs on every outcome so the progress dialog matches the task's state after it
            // finishes.
            updateProgress();
        }
    };

    /**
     * The message travels in the bundle so createDialog can build the dialog from it.
     */
    private void showError(String errorMessage) {
        final Bundle bundle = new Bundle();
        bundle.putString(DLG_KEY_MESSAGE, errorMessage);
        getDialogsController().showDialog(DLG_MESSAGE, bundle);
    }

    @Override
    protected Dialog createDialog(int id, Bundle bundle) {
        if (id == DLG_MESSAGE) {
            return OneButtonDialog.createSimpleNotificationDialog(this, bundle.getString(DLG_KEY_MESSAGE));
        } else {
            return super.createDialog(id, bundle);
        }
    }

}
