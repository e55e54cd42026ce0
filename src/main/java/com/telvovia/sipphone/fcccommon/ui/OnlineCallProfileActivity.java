/*
 * Lets the user edit a copy of an online call profile and returns that copy as the activity result
 * when Apply is pressed. initState loads the original and a working copy, from saved state or the
 * intent extras. Every click handler writes into the working copy and then redraws its section
 * through updateUi, updateDoubleAccessCodeUi or updatePrivacyUi. The reload menu item starts a
 * GetAccountTask whose result is merged into both profiles. The task id is saved across recreation
 * so its listener can be reattached, and the progress dialog is shown or hidden by whether that id
 * is still alive.
 */
package com.telvovia.sipphone.fcccommon.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.telvovia.commonlib.async.AbsAsyncTask;
import com.telvovia.commonlib.async.AsyncTaskHelper;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.KeyboardUtils;
import com.telvovia.commonlib.utils.Uuid;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.CountryProfile;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType2;
import com.telvovia.sipphone.fcccommon.task.GetAccountTask;
import com.telvovia.sipphone.fcccommon.ui.dialog.CallProfileCountriesDialog;
import com.telvovia.sipphone.fcccommon.ui.dialog.OneButtonDialog;
import com.telvovia.sipphone.fcccommon.ui.view.CallProfilePhoneNumberView;
import com.telvovia.sipphone.fcccommon.ui.view.NumericTextView;

public class OnlineCallProfileActivity extends AbsMenuActivity {

    /**
     * Bundle keys for the saved task id, the error text handed to the message dialog and the
     * working copy; the original profile uses the literal "KEY_CALL_PROFILE" instead, shared by
     * the intent extras, saved state and the returned result.
     */
    private static final String KEY_GET_ACCOUNT_TASK_ID = "KEY_GET_ACCOUNT_TASK_ID";
    private static final String KEY_MESSAGE = "KEY_MESSAGE";
    private static final String KEY_MODIFIED_CALL_PROFILE = "KEY_MODIFIED_CALL_PROFILE";

    /**
     * Ids come from Uuid.genAbsIntUuid when the class loads, so code must refer to these fields
     * rather than to fixed numbers.
     */
    private static final int DLG_MESSAGE = Uuid.genAbsIntUuid();
    private static final int DLG_SELECT_COUNTRY = Uuid.genAbsIntUuid();
    private static final int PROGRESS_DLG_ID = Uuid.genAbsIntUuid();

    /**
     * mCallProfile holds the profile as received and changes only when a reload succeeds;
     * mModifiedCallProfile is the working copy that every handler mutates and that
     * applyChangesStep returns.
     */
    private AbsOnlineCallProfile mCallProfile = null;
    private AbsOnlineCallProfile mModifiedCallProfile = null;
    private View mBtnApply = null;
    private View mMenuItemReload = null;
    private EditText mEdDescription = null;
    private CallProfilePhoneNumberView mPhoneNumberView = null;

    private NumericTextView mTxtHostAccessCode = null;
    private NumericTextView mTxtParticipantAccessCode = null;
    private View mHostCodeGroup = null;
    private View mParticipantCodeGroup = null;
    private CheckBox mHostCodeCheckBox = null;
    private CheckBox mParticipantCodeCheckBox = null;

    private TextView mTxtPrivacyAllowSend = null;
    private TextView mTxtPrivacyDontAllowSend = null;
    private View mPrivacyAllowSendGroup = null;
    private View mPrivacyDontAllowSendGroup = null;
    private CheckBox mPrivacyAllowSendCheckBox = null;
    private CheckBox mPrivacyDontAllowSendCheckBox = null;

    /**
     * Zero means no reload task is tracked; stopGetAccountTask resets the id to it.
     */
    private long mGetAccountTaskId = 0;

    /**
     * Copies each edit of the description field into the working copy; updateUi removes this
     * watcher while it sets the text itself.
     */
    private final TextWatcher mEdDescriptionTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, final int start, final int before, final int count) {
            // The working copy must already exist here; user edits can only arrive after initState
            // has set it and drawn the UI.
            mModifiedCallProfile.setDescription(s.toString());
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
        }
    };

    /**
     * On success both profiles take the server values, so the reloaded data becomes the new
     * baseline and the new working state, and the UI is redrawn. A server error shows its own
     * description. A null result, or one with no error and no profile, shows the generic internal
     * error.
     */
    private final AbsAsyncTask.Listener<Void, GetAccountTask.Result> mGetAccountTaskListener =
            new AbsAsyncTask.Listener<Void, GetAccountTask.Result>() {
                @Override
                public void onAsyncTaskFinished(final AbsAsyncTask<Void, GetAccountTask.Result> task, final GetAccountTask.Result result) {
                    if (result != null && result.mError == null && result.mCallProfile != null) {
                        mCallProfile.updateFromServer(result.mCallProfile);
                        mModifiedCallProfile.updateFromServer(result.mCallProfile);
                        updateUi();
                    } else if (result != null && result.mError != null) {
                        showError(result.mError.getDescription(OnlineCallProfileActivity.this));
                    } else {
                        showError(getString(R.string.err_internal));
                    }

                    // Runs on every outcome, so the progress dialog is hidden once the task is no
                    // longer alive.
                    updateProgressDialog();
                }
            };

    private final View.OnClickListener mBtnApplyOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            applyChangesStep();
        }
    };

    /**
     * Cancelling the progress dialog also cancels the reload task.
     */
    private final DialogInterface.OnCancelListener mProgressDialogOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            stopGetAccountTask();
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initUi has to run before initState, because initState calls updateUi, which reads the
        // views found in initUi.
        setContentView(R.layout.fcc_online_call_profile);

        initUi();
        initState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // When the activity is really closing, the task is cancelled. On recreation only the
        // listener is detached, so the task keeps running and the new instance reattaches through
        // the saved id.
        if (isFinishing()) {
            stopGetAccountTask();
        } else {
            AsyncTaskHelper.detach(mGetAccountTaskId, mGetAccountTaskListener);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("KEY_CALL_PROFILE", mCallProfile);
        outState.putSerializable(KEY_MODIFIED_CALL_PROFILE, mModifiedCallProfile);
        outState.putLong(KEY_GET_ACCOUNT_TASK_ID, mGetAccountTaskId);
    }

    /**
     * Saved state is preferred over the intent extras. On a fresh launch the extras normally carry
     * only the original, so the working copy is made by duplicate(); after a rotation both
     * profiles come back from the bundle, so unsaved edits survive.
     */
    private void initState(final Bundle savedInstanceState) {
        Bundle data = null;

        if (savedInstanceState != null) {
            data = savedInstanceState;
        } else {
            data = getIntent().getExtras();
        }

        if (data != null) {
            mCallProfile = (AbsOnlineCallProfile) data.getSerializable("KEY_CALL_PROFILE");
            mModifiedCallProfile = (AbsOnlineCallProfile) data.getSerializable(KEY_MODIFIED_CALL_PROFILE);
        }

        if (mCallProfile != null) {
            if (mModifiedCallProfile == null) {
                mModifiedCallProfile = (AbsOnlineCallProfile) mCallProfile.duplicate();
            }

            // Reattach to a task that was running before the activity was recreated
            if (data != null && data.containsKey(KEY_GET_ACCOUNT_TASK_ID)) {
                mGetAccountTaskId = data.getLong(KEY_GET_ACCOUNT_TASK_ID, 0);
                AsyncTaskHelper.attach(mGetAccountTaskId, mGetAccountTaskListener);
            }

            updateUi();

        } else {
            // With no profile to edit, the activity closes without drawing anything.
            finish();
        }

    }

    private void initUi() {
        mBtnApply = findViewById(R.id.btn_apply);
        mMenuItemReload = findViewById(R.id.menu_item_reload);
        mEdDescription = (EditText) findViewById(R.id.ed_description);
        mPhoneNumberView = (CallProfilePhoneNumberView) findViewById(R.id.phone_number);

        mTxtHostAccessCode = (NumericTextView) findViewById(R.id.text_host_access_code);
        mTxtParticipantAccessCode = (NumericTextView) findViewById(R.id.text_participant_access_code);
        mHostCodeGroup = findViewById(R.id.host_code_group);
        mParticipantCodeGroup = findViewById(R.id.participant_code_group);
        mHostCodeCheckBox = (CheckBox) findViewById(R.id.chb_host_access_code);
        mParticipantCodeCheckBox = (CheckBox) findViewById(R.id.chb_participant_access_code);

        mTxtPrivacyAllowSend = (TextView) findViewById(R.id.text_privacy_allow_send_identity);
        mTxtPrivacyDontAllowSend = (TextView) findViewById(R.id.text_privacy_dont_allow_send_identity);
        mPrivacyAllowSendGroup = findViewById(R.id.privacy_allow_send_identity_group);
        mPrivacyDontAllowSendGroup = findViewById(R.id.privacy_dont_allow_send_identity_group);
        mPrivacyAllowSendCheckBox = (CheckBox) findViewById(R.id.chb_privacy_allow_send_identity);
        mPrivacyDontAllowSendCheckBox = (CheckBox) findViewById(R.id.chb_privacy_dont_allow_send_identity);

        mEdDescription.addTextChangedListener(mEdDescriptionTextWatcher);

        // The country picker opens only when the working profile has countries; otherwise the
        // click just hides the keyboard.
        mPhoneNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideSoftKeyboard(OnlineCallProfileActivity.this);
                if (mModifiedCallProfile.hasCountries()) {
                    getDialogsController().showDialog(DLG_SELECT_COUNTRY);
                }
            }
        });

        // Selecting the host group marks the host code as active and redraws only the access-code
        // section; profiles of other types ignore the click.
        mHostCodeGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideSoftKeyboard(OnlineCallProfileActivity.this);
                if (mModifiedCallProfile instanceof OnlineCallProfileFCCType2) {
                    ((OnlineCallProfileFCCType2) mModifiedCallProfile)
                            .setActiveAccessCodeType(OnlineCallProfileFCCType2.ACCESS_CODE_HOST);
                    updateDoubleAccessCodeUi();
                }
            }
        });

        mParticipantCodeGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideSoftKeyboard(OnlineCallProfileActivity.this);
                if (mModifiedCallProfile instanceof OnlineCallProfileFCCType2) {
                    ((OnlineCallProfileFCCType2) mModifiedCallProfile)
                            .setActiveAccessCodeType(OnlineCallProfileFCCType2.ACCESS_CODE_PARTICIPANT);
                    updateDoubleAccessCodeUi();
                }
            }
        });

        // The two privacy groups act as a pair of radio options: each click stores its value and
        // updatePrivacyUi clears and re-marks both.
        mPrivacyAllowSendGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideSoftKeyboard(OnlineCallProfileActivity.this);
                mModifiedCallProfile.setCallingPrivacy(AbsOnlineCallProfile.CALLING_PRIVACY_ALLOW_SEND_IDENTITY);
                updatePrivacyUi();
            }
        });

        mPrivacyDontAllowSendGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideSoftKeyboard(OnlineCallProfileActivity.this);
                mModifiedCallProfile.setCallingPrivacy(AbsOnlineCallProfile.CALLING_PRIVACY_DONT_ALLOW_SEND_IDENTITY);
                updatePrivacyUi();
            }
        });

        mBtnApply.setOnClickListener(mBtnApplyOnClickListener);

        // Reload closes the menu first, then replaces any running task with a new fetch.
        mMenuItemReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideSoftKeyboard(OnlineCallProfileActivity.this);
                hideMenu();
                startGetAccountTask();
            }
        });
    }

    @Override
    protected void refreshMenu() {
        super.refreshMenu();
        // Reload is shown only when the working profile has an online id, since the task is built
        // from that id.
        mMenuItemReload.setVisibility(mModifiedCallProfile != null && mModifiedCallProfile.hasOnlineId() ? View.VISIBLE : View.GONE);
    }

    /**
     * Redraws every section from the working copy; it is called after load, after a successful
     * reload and after a country is picked.
     */
    private void updateUi() {
        // Detach the watcher so setting the text doesn't write back into the profile
        mEdDescription.removeTextChangedListener(mEdDescriptionTextWatcher);
        mEdDescription.setText(mModifiedCallProfile.getDescription());

        // Only OnlineCallProfileFCCType2 has the two access codes; any other type hits the
        // assertion and leaves that section undrawn.
        if (mModifiedCallProfile instanceof OnlineCallProfileFCCType2) {
            updateDoubleAccessCodeUi();
        } else {
            Assert.ASSERT();
        }

        mEdDescription.addTextChangedListener(mEdDescriptionTextWatcher);

        // More than one country profile selects mode 1, so a count of 3 gives mode 1; a count of
        // 1, or no countries at all, gives mode 0.
        if (mModifiedCallProfile.hasCountries()
                && mModifiedCallProfile.getCountries().getCountryProfilesCount() > 1) {
            mPhoneNumberView.setMode(1);
        } else {
            mPhoneNumberView.setMode(0);
        }
        mPhoneNumberView.setCallProfile(mModifiedCallProfile);

        updatePrivacyUi();
    }

    /**
     * Clears every mark first and then marks only the active code, so switching from host to
     * participant leaves only the participant marked. An unknown type hits the assertion and
     * leaves both unmarked.
     */
    private void updateDoubleAccessCodeUi() {
        mHostCodeGroup.setSelected(false);
        mParticipantCodeGroup.setSelected(false);
        mHostCodeCheckBox.setChecked(false);
        mParticipantCodeCheckBox.setChecked(false);
        mTxtHostAccessCode.setTypeface(null, Typeface.NORMAL);
        mTxtParticipantAccessCode.setTypeface(null, Typeface.NORMAL);

        if (mModifiedCallProfile instanceof OnlineCallProfileFCCType2) {
            OnlineCallProfileFCCType2 profile = (OnlineCallProfileFCCType2) mModifiedCallProfile;

            mTxtHostAccessCode.setText(profile.getHostAccessCode());
            mTxtParticipantAccessCode.setText(profile.getParticipantAccessCode());

            // ACCESS_CODE_HOST marks the host code active and ACCESS_CODE_PARTICIPANT the
            // participant code, the same values the group click handlers set.
            switch (profile.getActiveAccessCodeType()) {
                case OnlineCallProfileFCCType2.ACCESS_CODE_HOST: {
                    mHostCodeGroup.setSelected(true);
                    mTxtHostAccessCode.setTypeface(null, Typeface.BOLD);
                    mHostCodeCheckBox.setChecked(true);
                }
                break;
                case OnlineCallProfileFCCType2.ACCESS_CODE_PARTICIPANT: {
                    mParticipantCodeGroup.setSelected(true);
                    mTxtParticipantAccessCode.setTypeface(null, Typeface.BOLD);
                    mParticipantCodeCheckBox.setChecked(true);
                }
                break;
                default: {
                    Assert.ASSERT();
                }
                break;
            }
        } else {
            Assert.ASSERT();
        }
    }

    /**
     * Same clear-then-mark pattern: CALLING_PRIVACY_ALLOW_SEND_IDENTITY selects "allow sending
     * identity" and CALLING_PRIVACY_DONT_ALLOW_SEND_IDENTITY selects "don't allow".
     */
    private void updatePrivacyUi() {
        mPrivacyAllowSendGroup.setSelected(false);
        mPrivacyDontAllowSendGroup.setSelected(false);
        mPrivacyAllowSendCheckBox.setChecked(false);
        mPrivacyDontAllowSendCheckBox.setChecked(false);
        mTxtPrivacyAllowSend.setTypeface(null, Typeface.NORMAL);
        mTxtPrivacyDontAllowSend.setTypeface(null, Typeface.NORMAL);

        // A value outside the two constants hits the assertion and leaves both options unmarked.
        switch (mModifiedCallProfile.getCallingPrivacy()) {
            case AbsOnlineCallProfile.CALLING_PRIVACY_ALLOW_SEND_IDENTITY: {
                mPrivacyAllowSendGroup.setSelected(true);
                mTxtPrivacyAllowSend.setTypeface(null, Typeface.BOLD);
                mPrivacyAllowSendCheckBox.setChecked(true);
            }
            break;

            case AbsOnlineCallProfile.CALLING_PRIVACY_DONT_ALLOW_SEND_IDENTITY: {
                mPrivacyDontAllowSendGroup.setSelected(true);
                mTxtPrivacyDontAllowSend.setTypeface(null, Typeface.BOLD);
                mPrivacyDontAllowSendCheckBox.setChecked(true);
            }
            break;

            default:
                Assert.ASSERT();
                break;
        }
    }

    @Override
    protected Dialog createDialog(final int id, final Bundle data) {
        // The message text travels in the bundle from showError, so this id expects non-null data.
        if (id == DLG_MESSAGE) {
            return OneButtonDialog.createSimpleNotificationDialog(
                    this, data.getString(KEY_MESSAGE));

        } else if (id == DLG_SELECT_COUNTRY) {
            // The dialog is built around the working copy. Picking a country stores its id and
            // redraws the whole UI, because the phone number view depends on the active country.
            return CallProfileCountriesDialog.create(this, mModifiedCallProfile, new CallProfileCountriesDialog.Listener() {
                @Override
                public void onCountrySelected(final CountryProfile countryProfile) {
                    mModifiedCallProfile.setActiveCountryId(countryProfile.getCountryId());
                    updateUi();
                }
            });
        }

        // Any other id is left to the base class.
        return super.createDialog(id, data);
    }

    /**
     * While the tracked task is alive, a cancelable progress dialog is shown whose cancel listener
     * stops the task; otherwise the dialog is hidden.
     */
    private void updateProgressDialog() {
        if (AsyncTaskHelper.isTaskAlive(mGetAccountTaskId)) {
            showProgressDialog(PROGRESS_DLG_ID, R.string.please_wait_message, true, mProgressDialogOnCancelListener);
        } else {
            hideProgressDialog(PROGRESS_DLG_ID);
        }
    }

    /**
     * Stops any earlier task first, so at most one reload is tracked. Only
     * OnlineCallProfileFCCType2 supplies the access token, so for other types the id stays 0 and
     * the progress dialog stays hidden.
     */
    private void startGetAccountTask() {
        stopGetAccountTask();

        if (mModifiedCallProfile instanceof OnlineCallProfileFCCType2) {
            GetAccountTask task = GetAccountTask.createWithIdAccessToken(
                    this
                    , mModifiedCallProfile.getOnlineId()
                    , ((OnlineCallProfileFCCType2) mModifiedCallProfile).getAccessToken()
                    , mGetAccountTaskListener);
            // The id is kept so the task can be cancelled, saved in onSaveInstanceState and
            // reattached after recreation.
            mGetAccountTaskId = task.execute().getId();
        }

        updateProgressDialog();
    }

    /**
     * Cancels, forgets the id and then refreshes the dialog, which hides it because the id no
     * longer names a live task.
     */
    private void stopGetAccountTask() {
        AsyncTaskHelper.cancel(mGetAccountTaskId);
        mGetAccountTaskId = 0;
        updateProgressDialog();
    }

    /**
     * The text goes into the bundle, so createDialog can read it when it builds DLG_MESSAGE.
     */
    private void showError(final String errorMessage) {
        final Bundle data = new Bundle();
        data.putString(KEY_MESSAGE, errorMessage);
        getDialogsController().showDialog(DLG_MESSAGE, data);
    }

    /**
     * Returns the working copy under the same key the original arrived with, marked RESULT_OK; no
     * validation or server call happens here, and the caller gets the edits only through this
     * result.
     */
    private void applyChangesStep() {
        KeyboardUtils.hideSoftKeyboard(this);

        final Intent intent = new Intent();
        intent.putExtra("KEY_CALL_PROFILE", mModifiedCallProfile);
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

}
