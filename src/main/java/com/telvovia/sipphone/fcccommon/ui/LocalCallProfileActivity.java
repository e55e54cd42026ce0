/*
 * Edits an existing local call profile or creates a new one, and returns it to the caller as an
 * activity result. onCreate takes the profile from saved state or launch extras and fills the
 * fields from it only on first creation; after recreation it restores only the phone number, from
 * its own key. Apply validates every field and marks each invalid one as selected. On success it
 * builds a new LocalCallProfile from the fields, keeps the original's id when there is one, and
 * returns it under KEY_CALL_PROFILE.
 */
package com.telvovia.sipphone.fcccommon.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.telvovia.commonlib.tracker.Tracker;
import com.telvovia.commonlib.utils.KeyboardUtils;
import com.telvovia.commonlib.utils.PhoneNumberUtils;
import com.telvovia.commonlib.utils.Uuid;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.model.LocalCallProfile;
import com.telvovia.sipphone.fcccommon.ui.dialog.OneButtonDialog;
import com.telvovia.sipphone.fcccommon.ui.view.CallProfilePhoneNumberView;
import com.telvovia.sipphone.fcccommon.ui.view.NumericEditText;

import java.util.Locale;

public class LocalCallProfileActivity extends AbsMenuActivity {

    /**
     * Key for the phone number kept across recreation; onCreate reads it back whenever
     * savedInstanceState is present.
     */
    private static final String KEY_PHONE_NUMBER = "KEY_PHONE_NUMBER";
    private static final String KEY_MESSAGE = "KEY_MESSAGE";

    //
    //  Dialogs
    //
    private static final int DLG_MESSAGE = Uuid.genAbsIntUuid();

    /**
     * Call Profile to be edited
     */
    private LocalCallProfile mCallProfile = null;

    private EditText mEdDescription = null;
    private EditText mEdDisplayName = null;
    private EditText mEdDisplayEmail = null;
    private CallProfilePhoneNumberView mPhoneNumberView = null;
    private NumericEditText mEdAccessCode = null;
    private View mBtnApply = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcc_local_call_profile);

        Bundle bundle;
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            bundle = getIntent().getExtras();
        }
        // Null means a new profile is being created; Apply then leaves the id unset and records a
        // creation event.
        mCallProfile = (bundle != null)
                ? (LocalCallProfile) bundle.getSerializable("KEY_CALL_PROFILE") : null;

        mEdDescription = (EditText) findViewById(R.id.ed_description);
        mEdDisplayName = (EditText) findViewById(R.id.ed_display_name);
        mEdDisplayEmail = (EditText) findViewById(R.id.ed_display_email);
        mPhoneNumberView = (CallProfilePhoneNumberView) findViewById(R.id.phone_number);
        mEdAccessCode = (NumericEditText) findViewById(R.id.ed_access_code);
        mBtnApply = findViewById(R.id.btn_apply);

        mBtnApply.setOnClickListener(mBtnApplyOnClickListener);
        // The fields are filled from the profile only on first creation, so recreation does not
        // refill them from the stored values.
        if (mCallProfile != null && savedInstanceState == null) {
            mEdDescription.setText(mCallProfile.getDescription());
            mEdDisplayName.setText(mCallProfile.getDisplayName());
            mEdDisplayEmail.setText(mCallProfile.getDisplayEmail());
            mPhoneNumberView.setPhoneNumber(mCallProfile.getDialInPhoneNumber());
            mEdAccessCode.setText(mCallProfile.getGuestAccessCode());

        } else if (savedInstanceState != null) {
            mPhoneNumberView.setPhoneNumber(savedInstanceState.getString(KEY_PHONE_NUMBER));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The original profile is saved so its id is still available to Apply after recreation.
        outState.putSerializable("KEY_CALL_PROFILE", mCallProfile);
        outState.putString(KEY_PHONE_NUMBER, mPhoneNumberView.getPhoneNumber());
    }

    private final View.OnClickListener mBtnApplyOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            KeyboardUtils.hideSoftKeyboard(LocalCallProfileActivity.this);

            if (validateForm()) {
                // A fresh object is built rather than mCallProfile being edited. Only the id is
                // copied over, so no other field of the original reaches the result.
                final LocalCallProfile profile = new LocalCallProfile();
                profile.setDescription(mEdDescription.getText().toString());
                profile.setDisplayName(mEdDisplayName.getText().toString());
                // Trimmed and lower-cased with Locale.ROOT, so the result does not depend on the
                // device locale's case rules.
                profile.setDisplayEmail(mEdDisplayEmail.getText().toString().trim().toLowerCase(Locale.ROOT));
                profile.setDialInPhoneNumber(mPhoneNumberView.getPhoneNumber());
                // The same digit extraction that validateForm checked.
                profile.setGuestAccessCode(mEdAccessCode.extractDigits());

                if (mCallProfile != null) {
                    profile.setId(mCallProfile.getId());
                } else {
                    // Only newly created profiles are tracked.
                    Tracker.getInstance().trackEvent("Account::Create local");
                }

                final Intent intent = new Intent();
                intent.putExtra("KEY_CALL_PROFILE", profile);

                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    /**
     * An empty email passes; any other value must match Patterns.EMAIL_ADDRESS. The check runs on
     * the text as typed, before the trim that the Apply handler applies.
     */
    private static boolean checkEmail(String email) {
        return TextUtils.isEmpty(email)
                || Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Every check runs even after one fails, so all invalid fields are marked at once. The four
     * checked views are deselected first, which clears marks from an earlier attempt. The display
     * name is not checked.
     */
    private boolean validateForm() {
        boolean isValid = true;

        mEdDescription.setSelected(false);
        mEdDisplayEmail.setSelected(false);
        mPhoneNumberView.setSelected(false);
        mEdAccessCode.setSelected(false);

        // The description needs at least one non-whitespace character; a value of only spaces
        // fails.
        if (TextUtils.isEmpty(mEdDescription.getText())
                || TextUtils.isEmpty(mEdDescription.getText().toString().trim())) {
            isValid = false;
            mEdDescription.setSelected(true);
        }

        if (!checkEmail(mEdDisplayEmail.getText().toString())) {
            isValid = false;
            mEdDisplayEmail.setSelected(true);
        }

        if (!PhoneNumberUtils.isPossiblePhoneNumber(mPhoneNumberView.getPhoneNumber())) {
            isValid = false;
            mPhoneNumberView.setSelected(true);
        }

        if (!validateAccessCode(mEdAccessCode.extractDigits())) {
            isValid = false;
            mEdAccessCode.setSelected(true);
        }

        return isValid;
    }

    /**
     * Returns true for an empty string because no character can fail; for example "" and "1234"
     * pass, while "12a" fails.
     */
    public static boolean validateAccessCode(String code) {
        for (int i = 0; i < code.length(); ++i) {
            final char c = code.charAt(i);
            if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected Dialog createDialog(int id, Bundle bundle) {
        if (id == DLG_MESSAGE) {
            return OneButtonDialog.createSimpleNotificationDialog(this, bundle.getString(KEY_MESSAGE));
        }
        return super.createDialog(id, bundle);
    }

}
