/*
 * Collects a description, full name, email and password, creates an account with CreateAccountTask
 * and returns the resulting call profile to the caller. The sign-up button runs validateForm and
 * then startSignupTask, which splits the name and launches the task. The task id in mSignupTaskId
 * is the only link to the task; it is saved across recreation and reattached through
 * AsyncTaskHelper, so a running task outlives the activity instance. updateProgress keeps the
 * progress dialog in step with whether that task is alive, and cancelling the dialog cancels the
 * task. Errors appear in a one-button dialog built in createDialog.
 */
package com.telvovia.sipphone.fcccommon.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.telvovia.commonlib.async.AbsAsyncTask;
import com.telvovia.commonlib.async.AsyncTaskHelper;
import com.telvovia.commonlib.utils.KeyboardUtils;
import com.telvovia.commonlib.utils.TextUtils;
import com.telvovia.commonlib.utils.Uuid;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.serverapi.ServerApi;
import com.telvovia.sipphone.fcccommon.task.CreateAccountTask;
import com.telvovia.sipphone.fcccommon.ui.dialog.OneButtonDialog;

import java.util.Locale;

public class SignupActivity
        extends AbsMenuActivity {

    private static final String DLG_KEY_MESSAGE = "DLG_KEY_MESSAGE";
    private static final String KEY_SIGNUP_TASK_ID = "KEY_SIGNUP_TASK_ID";
    /**
     * Each id is drawn once when the class loads and then stays fixed for the life of the process.
     */
    private static final int DLG_MESSAGE = Uuid.genAbsIntUuid();
    private static final int PROGRESS_DLG_ID = Uuid.genAbsIntUuid();

    private EditText mEdDescription = null;
    private EditText mEdName = null;
    private EditText mEdEmail = null;
    private EditText mEdPassword = null;
    private View mBtnSignup = null;

    private View mMenuItemTerms = null;

    /**
     * A value of 0 means no task; stopSignupTask resets it to 0 after cancelling.
     */
    private long mSignupTaskId = 0;

    // ////////////////////////////////////////////////////////////////////////////
    // creating
    // ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.fcc_signup);

        mEdDescription = (EditText) findViewById(R.id.ed_description);
        mEdName = (EditText) findViewById(R.id.ed_name);
        mEdEmail = (EditText) findViewById(R.id.ed_email);
        mEdPassword = (EditText) findViewById(R.id.ed_password);
        mBtnSignup = findViewById(R.id.btn_signup);

        mMenuItemTerms = findViewById(R.id.menu_item_terms);
        mMenuItemTerms.setOnClickListener(mMenuItemTermsOnClickListener);

        mBtnSignup.setOnClickListener(mBtnSignupOnClickListener);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Release resources
        if (isFinishing()) {
            // A final exit cancels the task. A recreation only detaches this instance's listener,
            // and the new instance reattaches by the saved id in onRestoreInstanceState.
            stopSignupTask();
        } else {
            AsyncTaskHelper.detach(mSignupTaskId, mCreateAccountTaskListener);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_SIGNUP_TASK_ID, mSignupTaskId);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            mSignupTaskId = savedInstanceState.getLong(KEY_SIGNUP_TASK_ID, 0);
            // The new instance's listener is hooked to the task started before recreation, and the
            // progress dialog is then shown or hidden by whether that task is still alive.
            AsyncTaskHelper.attach(mSignupTaskId, mCreateAccountTaskListener);
            updateProgress();
        }
    }

    private void updateProgress() {
        // The progress dialog is cancelable, and cancelling it calls stopSignupTask.
        if (AsyncTaskHelper.isTaskAlive(mSignupTaskId)) {
            showProgressDialog(PROGRESS_DLG_ID, R.string.please_wait_message, true, mProgressDialogOnCancelListener);
        } else {
            hideProgressDialog(PROGRESS_DLG_ID);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Signup-related
    // ////////////////////////////////////////////////////////////////////////////

    private void startSignupTask() {

        // Any earlier task is cancelled first, so this screen runs at most one sign-up at a time.
        stopSignupTask();

        String firstName = "";
        String lastName = "";

        final String name = mEdName.getText().toString().trim();
        if (!TextUtils.isEmpty(name)) {
            // The name is split at its last space: "A B C" gives first name "A B" and last name
            // "C", while a single word becomes the first name with an empty last name.
            final int pos = name.lastIndexOf((int) ' ');
            if (pos != -1) {
                firstName = name.substring(0, pos).trim();
                lastName = name.substring(pos + 1).trim();
            } else {
                firstName = name.trim();
            }
        }

        // Email and password are passed as typed, without the trimming applied to the name.
        mSignupTaskId = new CreateAccountTask(this, firstName, lastName, mEdEmail.getText().toString(), mEdPassword
                .getText().toString(),
                mCreateAccountTaskListener).execute().getId();

        updateProgress();
    }

    private void stopSignupTask() {

        AsyncTaskHelper.cancel(mSignupTaskId);
        mSignupTaskId = 0;

        updateProgress();
    }

    private boolean validateForm() {

        // Every field is checked rather than stopping at the first failure, so all bad fields get
        // marked.
        boolean res = true;

        // Clears the marks from the previous attempt so that corrected fields lose their
        // highlight.
        mEdDescription.setSelected(false);
        mEdName.setSelected(false);
        mEdEmail.setSelected(false);
        mEdPassword.setSelected(false);

        if (TextUtils.isEmpty(TextUtils.trim(mEdDescription.getText()))) {
            res = false;
            mEdDescription.setSelected(true);
        }
        if (TextUtils.isEmpty(TextUtils.trim(mEdName.getText()))) {
            res = false;
            mEdName.setSelected(true);
        }
        // The email must be non-blank and its whole text must match Patterns.EMAIL_ADDRESS.
        if (TextUtils.isEmpty(TextUtils.trim(mEdEmail.getText()))
                || !Patterns.EMAIL_ADDRESS.matcher(mEdEmail.getText()).matches()) {
            res = false;
            mEdEmail.setSelected(true);
        }
        if (TextUtils.isEmpty(TextUtils.trim(mEdPassword.getText()))) {
            res = false;
            mEdPassword.setSelected(true);
        }

        return res;
    }

    private void showError(final String errorMessage) {
        final Bundle args = new Bundle();
        args.putString(DLG_KEY_MESSAGE, errorMessage);
        // The message travels in the dialog args under DLG_KEY_MESSAGE, and createDialog reads it
        // back from there.
        getDialogsController().showDialog(DLG_MESSAGE, args);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Listener
    // ////////////////////////////////////////////////////////////////////////////

    private final DialogInterface.OnCancelListener mProgressDialogOnCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            stopSignupTask();
        }
    };

    private final View.OnClickListener mBtnSignupOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (validateForm()) {
                startSignupTask();
            }
        }
    };

    private final View.OnClickListener mMenuItemTermsOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            KeyboardUtils.hideSoftKeyboard(SignupActivity.this);
            hideMenu();

            // The terms page opens in an external viewer chosen by the device language code. Any
            // failure to start it, such as no app handling ACTION_VIEW, is silently ignored.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ServerApi.getTermsUrl(Locale.getDefault()
                        .getLanguage()))));
            } catch (final Exception e) {
            }
        }

    };

    private final AbsAsyncTask.Listener<Void, CreateAccountTask.Result> mCreateAccountTaskListener = new AbsAsyncTask.Listener<Void, CreateAccountTask.Result>() {

        @Override
        public void onAsyncTaskFinished(AbsAsyncTask<Void, CreateAccountTask.Result> task,
                CreateAccountTask.Result result) {

            // A null result, or one with neither an error nor a profile, shows the internal-error
            // message.
            if (result != null) {
                if (result.mError != null) {
                    showError(result.mError.getDescription(SignupActivity.this));
                } else if (result.mCallProfile != null) {
                    // On success, the description typed in the form and calling privacy
                    // CALLING_PRIVACY_ALLOW_SEND_IDENTITY are stored on the returned profile,
                    // which goes back to the caller under "KEY_CALL_PROFILE".
                    result.mCallProfile.setDescription(mEdDescription.getText().toString());
                    result.mCallProfile.setCallingPrivacy(AbsOnlineCallProfile.CALLING_PRIVACY_ALLOW_SEND_IDENTITY);
                    final Intent data = new Intent();
                    data.putExtra("KEY_CALL_PROFILE", result.mCallProfile);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    showError(getString(R.string.err_internal));
                }
            } else {
                showError(getString(R.string.err_internal));
            }

            // Runs on every outcome so the progress dialog reflects whether the finished task is
            // still alive.
            updateProgress();
        }

    };

    // ////////////////////////////////////////////////////////////////////////////
    // Dialogs
    // ////////////////////////////////////////////////////////////////////////////

    @Override
    protected Dialog createDialog(final int id, final Bundle args) {

        // Only DLG_MESSAGE is built here; any other id goes to the superclass.
        if (id == DLG_MESSAGE) {
            return OneButtonDialog.createSimpleNotificationDialog(this, args.getString(DLG_KEY_MESSAGE));
        }

        return super.createDialog(id, args);
    }

}
