/*
 * Shows a phone number with a country flag, a country name and an optional country note, in one of
 * three modes: plain view, selectable field, or inline edit. Every setter and updateViews wrap
 * their changes in suspendMonitorChanges/resumeMonitorChanges. That pair is a nesting counter that
 * detaches the edit field's text watcher and focus listener, so text set from code does not
 * re-trigger country detection. In edit mode, typing re-derives the country through
 * updateCountryByPhoneNumber, and losing focus reformats the text through setPhoneNumber. Each
 * setter writes the same text to the label and the edit field, and getPhoneNumber reads it back
 * from the edit field.
 */
package com.telvovia.sipphone.fcccommon.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.CountriesCallingCodes;
import com.telvovia.commonlib.utils.CountryCode;
import com.telvovia.commonlib.utils.KeyboardUtils;
import com.telvovia.commonlib.utils.PhoneNumberUtils;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.sipphone.fcccommon.model.CountryProfile;
import com.telvovia.sipphone.fcccommon.model.LocalCallProfile;

public class CallProfilePhoneNumberView extends RelativeLayout {

    /**
     * These values match the integer read from the call_profile_phone_number_mode attribute in
     * init; any other value reaches the assertion in the default branch of updateViews.
     */
    public static final int MODE_VIEW = 0;
    public static final int MODE_SELECT = 1;
    public static final int MODE_EDIT = 2;

    private int mMode = MODE_VIEW;
    /**
     * When true, setPhoneNumber and the restore runnable pass UNIFORM_RULE_BASE_NUMBER to uniform
     * before formatting; otherwise they pass rule 0.
     */
    private boolean mTrimControlChars = false;
    /**
     * Cursor position saved when the edit field loses focus and reapplied when it gains focus
     * again; it starts at 0.
     */
    private int mSelection = 0;
    private String mDefaultCountryIsoCode = null;
    private String mHint = null;

    /**
     * Nesting depth of suspend calls, where only the outermost resume reattaches listeners. For
     * example, setCallProfile on a local profile calls setPhoneNumber, so the counter goes 1, 2,
     * 1, 0, and the listeners are attached once.
     */
    private int mMonitorsSuspendCounter = 0;

    private CountryFlagImageView mFlagView = null;
    private TextView mCountryNameView = null;
    private TextView mPhoneNumberLabelView = null;
    private EditText mPhoneNumberEditView = null;
    private TextView mNoteView = null;

    public CallProfilePhoneNumberView(Context context) {
        super(context);
        init(null);
    }

    public CallProfilePhoneNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CallProfilePhoneNumberView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Attributes are read before inflation so that the closing updateViews call already sees the
     * configured mode. The child lookups must follow inflate because the children come from the
     * inflated layout.
     */
    private void init(final AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CallProfilePhoneNumber);
            mMode = a.getInteger(R.styleable.CallProfilePhoneNumber_call_profile_phone_number_mode, MODE_VIEW);
            mTrimControlChars = a.getBoolean(R.styleable.CallProfilePhoneNumber_trim_control_chars, false);
            mDefaultCountryIsoCode = a.getString(R.styleable.CallProfilePhoneNumber_default_country_iso_code);
            a.recycle();
        }
        View.inflate(getContext(), R.layout.fcc_call_profile_phone_number, this);
        mFlagView = (CountryFlagImageView) findViewById(R.id.phone_number_country_flag);
        mCountryNameView = (TextView) findViewById(R.id.phone_number_country_name);
        mPhoneNumberLabelView = (TextView) findViewById(R.id.lbl_phone_number_phone_number);
        mPhoneNumberEditView = (EditText) findViewById(R.id.ed_phone_number_phone_number);
        mNoteView = (TextView) findViewById(R.id.phone_number_country_note);

        mPhoneNumberEditView.setHint(mHint);

        // The resume inside updateViews is what first attaches the listeners when the attribute
        // set edit mode.
        updateViews();
    }

    /**
     * The label and the mode are refreshed in a posted runnable, so they are computed after the
     * current restore pass and read whatever text the edit field holds by then.
     */
    @Override protected void onRestoreInstanceState(final Parcelable state) {
        super.onRestoreInstanceState(state);
        post(new Runnable() {
            public void run() {
                mPhoneNumberLabelView.setText(
                        PhoneNumberUtils.format(
                                PhoneNumberUtils.uniform(getPhoneNumber(), mTrimControlChars ? PhoneNumberUtils.UNIFORM_RULE_BASE_NUMBER : 0), null, false));
                updateViews();
            }
        });
    }

    /**
     * The base call makes the view clickable, so clickability is reapplied from the mode. A
     * view-mode instance therefore stays non-clickable even when it has a listener.
     */
    @Override
    public void setOnClickListener(final OnClickListener listener) {
        super.setOnClickListener(listener);
        updateClickableState();
    }

    /**
     * Setting the same mode does nothing; a new mode rebuilds the whole child state.
     */
    public void setMode(final int mode) {
        if (mMode != mode) {
            mMode = mode;
            updateViews();
        }
    }

    private void updateViews() {
        suspendMonitorChanges();
        mCountryNameView.setTypeface(null, Typeface.NORMAL);
        mPhoneNumberLabelView.setTypeface(null, Typeface.BOLD);
        mPhoneNumberEditView.setTypeface(null, Typeface.BOLD);
        // The label covers the edit field's place except while editing with focus.
        mPhoneNumberLabelView.setVisibility((mMode == MODE_EDIT) && mPhoneNumberEditView.hasFocus() ? INVISIBLE : VISIBLE);
        mPhoneNumberEditView.setVisibility(mMode == MODE_EDIT ? VISIBLE : INVISIBLE);
        // In view and select modes the children mirror this view's pressed and selected state.
        // Edit mode reverses this so the container takes its state from the edit field instead.
        switch (mMode) {
            case MODE_VIEW:
                setAddStatesFromChildren(this, false);
                setDuplicateParentState(this, true);
                setBackgroundResource(0);
                break;
            case MODE_SELECT:
                setAddStatesFromChildren(this, false);
                setDuplicateParentState(this, true);
                setBackgroundResource(R.drawable.fcc_popup_field_bg_selector);
                break;
            case MODE_EDIT:
                setDuplicateParentState(this, false);
                setAddStatesFromChildren(this, true);
                // Re-running setPhoneNumber on the current text normalizes it and its country on
                // entering edit mode; its nested suspend keeps the listeners detached.
                setPhoneNumber(getPhoneNumber());
                setBackgroundResource(R.drawable.fcc_edit_text_field_bg_selector);
                break;
            default:
                Assert.ASSERT();
                break;
        }
        updateClickableState();
        resumeMonitorChanges();
    }

    private void updateClickableState() {
        // Only edit and select modes are clickable.
        setClickable((mMode == MODE_EDIT) || (mMode == MODE_SELECT));
    }

    /**
     * Recurses into nested groups, so every descendant follows the parent's state, not just the
     * direct children.
     */
    public static void setDuplicateParentState(final ViewGroup viewGroup, boolean duplicateParentState) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            view.setDuplicateParentStateEnabled(duplicateParentState);
            if (view instanceof ViewGroup) {
                setDuplicateParentState((ViewGroup) view, duplicateParentState);
            }
        }
    }

    /**
     * Applies the flag to this group and to every ViewGroup below it; plain child views are left
     * as they are.
     */
    public static void setAddStatesFromChildren(final ViewGroup viewGroup, boolean addStatesFromChildren) {
        viewGroup.setAddStatesFromChildren(addStatesFromChildren);
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof ViewGroup) {
                ((ViewGroup) view).setAddStatesFromChildren(addStatesFromChildren);
                setAddStatesFromChildren((ViewGroup) view, addStatesFromChildren);
            }
        }
    }

    /**
     * Removing a listener that is not attached has no effect, so nested calls only raise the
     * counter.
     */
    private void suspendMonitorChanges() {
        mMonitorsSuspendCounter++;

        mPhoneNumberEditView.removeTextChangedListener(mPhoneNumberEditViewTextWatcher);
        mPhoneNumberEditView.setOnFocusChangeListener(null);
    }

    /**
     * Listeners are reattached only by the outermost resume and only in edit mode, so view and
     * select modes never react to text or focus changes.
     */
    private void resumeMonitorChanges() {
        mMonitorsSuspendCounter--;
        Assert.ASSERT(mMonitorsSuspendCounter >= 0);
        if ((mMonitorsSuspendCounter == 0) && (mMode == MODE_EDIT)) {
            mPhoneNumberEditView.addTextChangedListener(mPhoneNumberEditViewTextWatcher);
            mPhoneNumberEditView.setOnFocusChangeListener(mPhoneNumberEditViewOnFocusChangeListener);
        }
    }

    /**
     * Detects the country from the raw input first. It then writes the same uniformed and
     * formatted string to both label and edit field. Because the listeners are suspended, setting
     * the edit text does not start a second detection.
     */
    public void setPhoneNumber(final String phoneNumber) {
        suspendMonitorChanges();

        updateCountryByPhoneNumber(phoneNumber);

        String formattedPhoneNumber =
                PhoneNumberUtils.format(
                        PhoneNumberUtils.uniform(
                                phoneNumber, mTrimControlChars ? PhoneNumberUtils.UNIFORM_RULE_BASE_NUMBER : 0), null, false);
        mPhoneNumberLabelView.setText(formattedPhoneNumber);
        mPhoneNumberEditView.setText(formattedPhoneNumber);

        resumeMonitorChanges();
    }

    /**
     * Online profiles take the flag, name and number from their active country profile. Local
     * profiles go through setPhoneNumber, which derives the country from the number, and they
     * always hide the note.
     */
    public void setCallProfile(final CallProfile callProfile) {
        suspendMonitorChanges();

        if (callProfile instanceof AbsOnlineCallProfile) {
            AbsOnlineCallProfile onlineCallProfile = (AbsOnlineCallProfile) callProfile;
            // In edit mode an unmatched ISO code falls back to the unknown-country flag; in the
            // other modes the fallback resource is 0.
            mFlagView.setCountryIsoCode(onlineCallProfile.getActiveCountryProfile().getCountryIsoCode(), mMode == MODE_EDIT ? R.drawable.country_flag_unknown : 0);
            mCountryNameView.setText(onlineCallProfile.getActiveCountryProfile().getCountryInCurrentLocale(getContext()));
            mPhoneNumberLabelView.setText(callProfile.getActiveDisplayDialInPhoneNumber());
            mPhoneNumberEditView.setText(callProfile.getActiveDisplayDialInPhoneNumber());
            updateCountryNote(onlineCallProfile.getActiveCountryProfile());
        } else if (callProfile instanceof LocalCallProfile) {
            setPhoneNumber(((LocalCallProfile) callProfile).getDialInPhoneNumber());
            updateCountryNote(null);
        } else {
            Assert.ASSERT();
        }

        resumeMonitorChanges();
    }

    /**
     * Shows the country's conference number exactly as returned, without uniform or format, and
     * without running country detection on it.
     */
    public void setCountryProfile(final CountryProfile countryProfile) {
        suspendMonitorChanges();

        mFlagView.setCountryIsoCode(countryProfile.getCountryIsoCode(), mMode == MODE_EDIT ? R.drawable.country_flag_unknown : 0);
        mCountryNameView.setText(countryProfile.getCountryInCurrentLocale(getContext()));
        mPhoneNumberLabelView.setText(countryProfile.getDisplayConferenceNumberEx());
        mPhoneNumberEditView.setText(countryProfile.getDisplayConferenceNumberEx());
        updateCountryNote(countryProfile);

        resumeMonitorChanges();
    }

    /**
     * Only a profile with ISO code CA, in any letter case, shows the Canada note. A null profile
     * or any other country hides it with GONE, so it takes no layout space.
     */
    private void updateCountryNote(final CountryProfile countryProfile) {
        if (countryProfile != null) {
            if ("CA".equalsIgnoreCase(countryProfile.getCountryIsoCode())) {
                mNoteView.setText(R.string.country_notes_canada);
                mNoteView.setVisibility(VISIBLE);
            } else {
                mNoteView.setVisibility(GONE);
            }
        } else {
            mNoteView.setVisibility(GONE);
        }
    }

    /**
     * Returns the edit field's text in every mode, because each setter writes the same text to
     * both label and edit field.
     */
    public String getPhoneNumber() {
        return mPhoneNumberEditView.getText().toString();
    }

    /**
     * Chooses a fallback country in this order: the configured default ISO code, then
     * CountryCode.getCurrent, then the unknown-country string. Each step counts only if its
     * calling-code lookup succeeds. A calling code extracted from the number itself overrides the
     * fallback.
     */
    private void updateCountryByPhoneNumber(final String phoneNumber) {
        int newCountryNameResId = R.string.unknown_country;
        int unknownCountryFlag = mMode == MODE_EDIT ? R.drawable.country_flag_unknown : 0;
        String newCountryCodeIso2 = null;

        if (!TextUtils.isEmpty(mDefaultCountryIsoCode)) {
            CountriesCallingCodes.CountryCallingCode defaultCountryCallingCode = CountriesCallingCodes.findCountryCallingCodeByIso2(mDefaultCountryIsoCode);
            if (defaultCountryCallingCode != null) {
                newCountryNameResId = defaultCountryCallingCode.getCountryNameResId();
                newCountryCodeIso2 = defaultCountryCallingCode.getCountryCodeIso2();
            }
        }

        // Testing for the unknown-country resource id means the device country is consulted only
        // when the default ISO code was empty or not found.
        if (newCountryNameResId == R.string.unknown_country) {
            String currentISO = CountryCode.getCurrent(getContext());
            if (!TextUtils.isEmpty(currentISO)) {
                CountriesCallingCodes.CountryCallingCode defaultCountryCallingCode = CountriesCallingCodes.findCountryCallingCodeByIso2(currentISO);
                if (defaultCountryCallingCode != null) {
                    newCountryNameResId = defaultCountryCallingCode.getCountryNameResId();
                    newCountryCodeIso2 = defaultCountryCallingCode.getCountryCodeIso2();
                }
            }
        }

        // Only a number that is non-empty after uniform(…, UNIFORM_RULE_E164) is searched for a
        // calling code. Empty input shows the fallback country.
        if (!TextUtils.isEmpty(PhoneNumberUtils.uniform(phoneNumber, PhoneNumberUtils.UNIFORM_RULE_E164))) {
            CountriesCallingCodes.CountryCallingCode countryCallingCode = PhoneNumberUtils.extractCountryCallingCode(phoneNumber);
            if (countryCallingCode != null) {
                mCountryNameView.setText(getContext().getString(countryCallingCode.getCountryNameResId()));
                mFlagView.setCountryIsoCode(countryCallingCode.getCountryCodeIso2(), unknownCountryFlag);
            } else {
                // If the number is reported as carrying a calling code that
                // extractCountryCallingCode could not match, the country is shown as unknown; only
                // numbers without one get the fallback country.
                if (PhoneNumberUtils.isPhoneNumberContainsCountryCallingCode(phoneNumber)) {
                    mCountryNameView.setText(R.string.unknown_country);
                    mFlagView.setCountryIsoCode(null, unknownCountryFlag);
                } else {
                    mCountryNameView.setText(newCountryNameResId);
                    mFlagView.setCountryIsoCode(newCountryCodeIso2, unknownCountryFlag);
                }
            }
        } else {
            mCountryNameView.setText(newCountryNameResId);
            mFlagView.setCountryIsoCode(newCountryCodeIso2, unknownCountryFlag);
        }
    }

    /**
     * Attached only while editing; each change re-derives the country from the whole current text.
     */
    private final TextWatcher mPhoneNumberEditViewTextWatcher =
            new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(final Editable s) {
                    updateCountryByPhoneNumber(s.toString());
                }
            };

    /**
     * Gaining focus reapplies the saved cursor only if it still fits the text. For example, with 5
     * saved and a 3-character text, the cursor is left alone. Losing focus saves the cursor,
     * resets it to 0 and reformats the text read before the reset.
     */
    private final View.OnFocusChangeListener mPhoneNumberEditViewOnFocusChangeListener =
            new View.OnFocusChangeListener() {
                public void onFocusChange(final View view, final boolean hasFocus) {

                    String st = mPhoneNumberEditView.getText().toString();
                    if (hasFocus) {
                        if (mSelection <= st.length()) {
                            mPhoneNumberEditView.setSelection(mSelection);
                        }
                        mPhoneNumberLabelView.setVisibility(INVISIBLE);
                        KeyboardUtils.showSoftKeyboard(mPhoneNumberEditView);
                    } else {
                        mSelection = mPhoneNumberEditView.getSelectionStart();
                        mPhoneNumberEditView.setSelection(0);
                        mPhoneNumberLabelView.setVisibility(VISIBLE);
                        setPhoneNumber(st);
                    }
                }
            };

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(final MotionEvent event) {
        boolean isResolved = false;
        // In edit mode a touch-down anywhere on the row focuses the edit field and consumes the
        // event; the focus listener then hides the label and shows the keyboard.
        if ((mMode == CallProfilePhoneNumberView.MODE_EDIT) && (event.getAction() == MotionEvent.ACTION_DOWN)) {
            mPhoneNumberEditView.requestFocus();
            isResolved = true;
        }
        if (!isResolved) {
            isResolved = super.onTouchEvent(event);
        }
        return isResolved;
    }

    /**
     * EditText whose onDraw runs only while it has focus, so an unfocused instance paints no text
     * or cursor.
     */
    public static class EditTextEx extends EditText {

        public EditTextEx(Context context) {
            super(context);
        }

        public EditTextEx(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public EditTextEx(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (isFocused()) {
                super.onDraw(canvas);
            }
        }
    }
}
