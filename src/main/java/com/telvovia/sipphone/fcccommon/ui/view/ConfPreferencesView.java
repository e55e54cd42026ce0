/*
 * Shows an account's conference preferences as four toggle buttons and three spinners. It loads
 * and saves them through account-preferences async tasks that use the profile id and access token.
 * Only one task runs at a time: each start, detach or profile change first cancels the running
 * one, which resets the state to STATE_INDETERMINATE. Every state change goes to the Listener. The
 * last values loaded or saved are kept in mCachedAttributes, so a non-forced reload can skip the
 * network. Profile, state, control values and cache are written to the saved instance state, and a
 * load or save that was running is restarted on restore.
 */
package com.telvovia.sipphone.fcccommon.ui.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvovia.commonlib.async.AbsAsyncTask;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.model.ConferenceAttributes;
import com.telvovia.sipphone.fcccommon.task.Errors;
import com.telvovia.sipphone.fcccommon.task.GetAccountPreferencesTask;
import com.telvovia.sipphone.fcccommon.task.SaveAccountAttributesTask;
import com.telvovia.sipphone.fcccommon.ui.conference.view.ConfToggleButtonView;

/**
 * Input:
 * - Profile credentials
 * Output:
 * - One of states
 */
@SuppressWarnings("ConstantConditions")
public class ConfPreferencesView extends FrameLayout {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Static data
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static final Log.Logger LOGGER = new Log.Logger("ConfPreferencesView");

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Types
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public interface Listener {
        /**
         * Receives the label's view tag, and is called only when that tag is a String.
         */
        void onInfoMarkClick(String key);
        /**
         * Called only when the state actually changes, so a completed task usually yields two
         * calls: one to STATE_INDETERMINATE from stopCurrentAsyncTask and one to the result state.
         */
        void onStateChanged(int oldState, int newState);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static final int STATE_INDETERMINATE         = 0x00;

    /**
     * States of normal operation: controls shown, load running, save running.
     */
    public static final int STATE_PREFERENCES           = 0x01;
    public static final int STATE_LOADING               = 0x02;
    public static final int STATE_SAVING                = 0x03;

    /**
     * Outcome states. INACCESSIBLE means the profile id or token is empty, or no attributes could
     * be built; INVALID_CREDENTIALS comes from a CallProfileError with that code on load or save.
     */
    public static final int STATE_INACCESSIBLE          = 0x04;
    public static final int STATE_LOAD_ERROR            = 0x05;
    public static final int STATE_SAVE_ERROR            = 0x06;
    public static final int STATE_INVALID_CREDENTIALS   = 0x07;
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Variables
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private String mProfileId = null;
    private String mProfileAccessToken = null;
    /**
     * The running load or save task, or null. It is set only in the two start methods and cleared
     * by stopCurrentAsyncTask.
     */
    private AbsAsyncTask<?, ?> mAsyncTask = null;
    private int mState = STATE_INDETERMINATE;
    /**
     * Server values from the last successful load or save. Cleared on a profile change, a forced
     * load and every failed task.
     */
    private ConferenceAttributes mCachedAttributes = null;
    private Listener mListener = null;

    private ConfToggleButtonView mToggleBtnEntryExitTones = null;
    private ConfToggleButtonView mToggleBtnAnnounceCallerCount = null;
    private ConfToggleButtonView mToggleBtnDisplayAll = null;
    private ConfToggleButtonView mToggleBtnAskJobCode = null;
    private Spinner mWaitForHostSpinner = null;
    private Spinner mContinueWithoutHostSpinner = null;
    private Spinner mRecordingSpinner = null;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public ConfPreferencesView(Context context) {
        super(context);
        init();
    }

    public ConfPreferencesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConfPreferencesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Other routines
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void init() {
        // Inflates into this FrameLayout, so the findViewById calls below search the inflated
        // layout.
        inflate(getContext(), R.layout.fcc_conf_preferences_view, this);

        mToggleBtnEntryExitTones = (ConfToggleButtonView)
                findViewById(R.id.conf_pref_btn_entry_exit_tones);

        mToggleBtnAnnounceCallerCount = (ConfToggleButtonView)
                findViewById(R.id.conf_pref_btn_announce_caller_count);

        mToggleBtnDisplayAll = (ConfToggleButtonView)
                findViewById(R.id.conf_pref_btn_display_all);

        mToggleBtnAskJobCode = (ConfToggleButtonView)
                findViewById(R.id.conf_pref_btn_ask_job_code);

        mWaitForHostSpinner = (Spinner)
                findViewById(R.id.conf_pref_btn_wait_for_host);

        mContinueWithoutHostSpinner = (Spinner)
                findViewById(R.id.conf_pref_btn_continue_without_host);

        mRecordingSpinner = (Spinner)
                findViewById(R.id.conf_pref_btn_recording);

        // Each label gets an info-mark image and a click handler; which key is reported comes from
        // the label's tag.
        setupInfoMark((TextView)
                findViewById(R.id.conf_pref_label_entry_exit_tones));

        setupInfoMark((TextView)
                findViewById(R.id.conf_pref_label_announce_caller_count));

        setupInfoMark((TextView)
                findViewById(R.id.conf_pref_label_display_all));

        setupInfoMark((TextView)
                findViewById(R.id.conf_pref_label_ask_job_code));
        setupInfoMark((TextView)
                findViewById(R.id.conf_pref_label_recording));
        setupInfoMark((TextView)
                findViewById(R.id.conf_pref_label_wait_for_host));
        setupInfoMark((TextView)
                findViewById(R.id.conf_pref_label_continue_without_host));

        // Each spinner starts at position 0 until attributes are applied.
        setupSpinner(mWaitForHostSpinner, R.array.conference_wait_for_host_array);
        setupSpinner(mContinueWithoutHostSpinner, R.array.conference_continue_without_host_array);
        setupSpinner(mRecordingSpinner, R.array.conference_recording_array);
    }

    private void setupSpinner(final Spinner spinner, final int resId) {
        final String[] array = getResources().getStringArray(resId);
        final ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<String>(getContext(), R.layout.conf_spinner, array);
        // Uses separate layouts for the collapsed spinner and its dropdown rows.
        arrayAdapter.setDropDownViewResource(R.layout.fcc_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        // Position 0 maps to time 0 or recording value 0 in the converters below.
        spinner.setSelection(0);
    }

    private void setupInfoMark(final TextView textView) {
        // The label text must have at least one character, since the span covers index length-1 to
        // length.
        final SpannableStringBuilder stringBuilder = new SpannableStringBuilder(textView.getText().toString());
        final int length = stringBuilder.length();
        // The last character of the label is replaced by the info mark image
        stringBuilder.setSpan(
                new ImageSpan(getContext(), R.drawable.conf_info_mark_selector),
                length - 1, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        textView.setText(stringBuilder);

        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Clicks before setListener, or after setListener(null), are ignored.
                if (mListener == null) {
                    return;
                }

                final Object tag = view.getTag();
                if (tag instanceof String) {
                    mListener.onInfoMarkClick((String) tag);
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels any running load or save. The explicit reset also covers the case where no task
        // was running.
        stopCurrentAsyncTask();
        setState(STATE_INDETERMINATE);
    }

    private void setState(final int state) {
        // Repeated setState calls with the same value are silent, so listeners see only real
        // transitions.
        if (mState != state) {
            final int oldState = mState;
            mState = state;
            if (mListener != null) {
                mListener.onStateChanged(oldState, mState);
            }
        }
    }

    /**
     * Maps a spinner position to a time value; keep it in step with the entry order of the
     * spinner's string array. Position -1 (no selection) or anything past 6 yields -1.
     */
    private int getTimeSpinnerValue(final int index) {
        switch (index) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 5;
            case 3:
                return 10;
            case 4:
                return 20;
            case 5:
                return 30;
            case 6:
                return 45;
            default:
                return -1;
        }
    }

    // Maps a time value to the nearest spinner entry
    private int getTimeSpinnerIndex(final int value) {
        if (value <= 0) {
            return 0;
        } else if (value <= 2) {
            return 1;
        } else if (value <= 7) {
            return 2;
        } else if (value <= 14) {
            return 3;
        } else if (value <= 24) {
            return 4;
        } else if (value <= 37) {
            return 5;
        } else {
            return 6;
        }
    }

    /**
     * Positions 1 and 2 map to themselves; position 0, no selection (-1) and any other position
     * give 0.
     */
    private int getRecordingSpinnerValue(final int index) {
        switch (index) {
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Inverse of getRecordingSpinnerValue; any value other than 1 or 2 selects position 0, so
     * unknown server values show as the first entry.
     */
    private int getRecordingSpinnerIndex(final int value) {
        switch (value) {
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 0;
        }
    }

    private void stopCurrentAsyncTask() {
        if (mAsyncTask != null) {
            // The reference is cleared right after cancel, so a later stop call does nothing and
            // the next start begins with no task.
            mAsyncTask.cancel();
            mAsyncTask = null;
            setState(STATE_INDETERMINATE);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Public data and methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void setListener(final Listener listener) {
        mListener = listener;
    }

    public void setProfile(final String profileId,
                           final String profileAccessToken, final boolean load) {

        // TextUtils.equals treats two nulls as equal. Setting the same id and token again keeps
        // the cache and any running task untouched.
        if ((!TextUtils.equals(mProfileId, profileId)) ||
                (!TextUtils.equals(mProfileAccessToken, profileAccessToken))) {

            mProfileId = profileId;
            mProfileAccessToken = profileAccessToken;
            mCachedAttributes = null;

            if (load) {
                // A forced load, because the cache was just cleared for the new profile.
                startPreferencesLoadTask(true);
            } else {
                stopCurrentAsyncTask();
                // Needed when no task was running, since stopCurrentAsyncTask only resets state
                // when it cancels one.
                setState(STATE_INDETERMINATE);
            }
        }
    }

    public void startPreferencesLoadTask(final boolean force) {
        stopCurrentAsyncTask();

        // A non-forced call with a cache reuses the last server values and starts no task.
        if ((mCachedAttributes != null) && !force) {
            applyAttributes(mCachedAttributes);
            setState(STATE_PREFERENCES);
            return;
        }

        mCachedAttributes = null;

        // Checked after the cache is cleared, so a missing id or token leaves no stale values
        // behind.
        if (TextUtils.isEmpty(mProfileId) || TextUtils.isEmpty(mProfileAccessToken)) {
            setState(STATE_INACCESSIBLE);
            return;
        }

        mAsyncTask = new GetAccountPreferencesTask(getContext(),
                mProfileId, mProfileAccessToken, mGetAccountPreferencesTaskListener);
        mAsyncTask.execute();
        // The state is set after execute, so a listener sees STATE_LOADING only for a task already
        // started.
        setState(STATE_LOADING);
    }

    public void startPreferencesSaveTask() {
        stopCurrentAsyncTask();

        // Saves what the controls currently show, which may be user edits that were never loaded
        // from the server.
        final ConferenceAttributes attributes = getAttributesFromControls().duplicate();
        if ((attributes == null) ||
                TextUtils.isEmpty(mProfileId) ||
                TextUtils.isEmpty(mProfileAccessToken)) {
            setState(STATE_INACCESSIBLE);
            return;
        }

        mAsyncTask = new SaveAccountAttributesTask(getContext(), mProfileId, mProfileAccessToken,
                attributes, mSaveAccountPreferencesTaskListener);
        ((SaveAccountAttributesTask)mAsyncTask).execute();
        // Success caches the attributes the save task returns, not the ones sent.
        setState(STATE_SAVING);
    }

    /**
     * Builds attributes with ids 0 to 6 in a fixed order from the current control values. Spinner
     * positions go through the value converters above, so a spinner with no selection contributes
     * -1 for time or 0 for recording.
     */
    private ConferenceAttributes getAttributesFromControls() {
        final ConferenceAttributes attributes = new ConferenceAttributes();

        attributes.addAttribute(new ConferenceAttributes.OnOffAttribute(
                0,
                mToggleBtnEntryExitTones.isOn()));

        attributes.addAttribute(new ConferenceAttributes.OnOffAttribute(
                1,
                mToggleBtnAnnounceCallerCount.isOn()));

        attributes.addAttribute(new ConferenceAttributes.OnOffAttribute(
                2,
                mToggleBtnDisplayAll.isOn(), "all", "host"));

        attributes.addAttribute(new ConferenceAttributes.OnOffAttribute(
                3,
                mToggleBtnAskJobCode.isOn()));

        attributes.addAttribute(new ConferenceAttributes.TimeAttribute(
                4,
                getTimeSpinnerValue(mWaitForHostSpinner.getSelectedItemPosition())));

        attributes.addAttribute(new ConferenceAttributes.TimeAttribute(
                5,
                getTimeSpinnerValue(mContinueWithoutHostSpinner.getSelectedItemPosition())));

        attributes.addAttribute(new ConferenceAttributes.RecordingAttribute(
                6,
                getRecordingSpinnerValue(mRecordingSpinner.getSelectedItemPosition())));

        return attributes;
    }

    /**
     * Pushes values into the controls without animation, since the toggles are given false as
     * their second argument. On success the state is STATE_PREFERENCES; any exception from a
     * getter is logged and the state becomes STATE_LOAD_ERROR, leaving the controls already set
     * before the failure unchanged.
     */
    private void applyAttributes(final ConferenceAttributes attributes) {
        try {
            mToggleBtnEntryExitTones.setIsOn(
                    attributes.getEntryExitTonesAttributeValue(),
                    false);

            mToggleBtnAnnounceCallerCount.setIsOn(
                    attributes.getAnnounceParticipantsCountAttributeValue(),
                    false);

            mToggleBtnDisplayAll.setIsOn(
                    attributes.getShowAllParticipantsAttributeValue(),
                    false);

            mToggleBtnAskJobCode.setIsOn(
                    attributes.getAskJobCodeAttributeValue(),
                    false);

            mWaitForHostSpinner.setSelection(
                    getTimeSpinnerIndex(attributes.getStartWaitAttributeValue()));

            mContinueWithoutHostSpinner.setSelection(
                    getTimeSpinnerIndex(attributes.getStopWaitAttributeValue()));

            mRecordingSpinner.setSelection(
                    getRecordingSpinnerIndex(attributes.getRecordingAttributeValue()));

            setState(STATE_PREFERENCES);
        } catch (final Exception e) {
            LOGGER.e("Failed to read attribute", e);
            setState(STATE_LOAD_ERROR);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Handle state methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected Parcelable onSaveInstanceState() {
        // The control values are stored apart from the cache, so unsaved edits survive recreation.
        final SavedState state = new SavedState(super.onSaveInstanceState());
        state.mProfileId = mProfileId;
        state.mProfileAccessToken = mProfileAccessToken;
        state.mState = mState;
        state.mControlsAttributes = getAttributesFromControls();
        state.mCachedAttributes = mCachedAttributes;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // A Parcelable that is not a SavedState goes straight to the superclass and leaves this
        // view's fields alone.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        final SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        mProfileId = savedState.mProfileId;
        mProfileAccessToken = savedState.mProfileAccessToken;

        mCachedAttributes = savedState.mCachedAttributes;

        if (savedState.mControlsAttributes != null) {
            // applyAttributes sets STATE_PREFERENCES or STATE_LOAD_ERROR, which the saved state
            // then overrides.
            applyAttributes(savedState.mControlsAttributes);
        }

        // The task itself is not saved, so a load or save that was running is started again below.
        // The restarted save sends the control values just restored.
        setState(savedState.mState);

        if (mState == STATE_LOADING) {
            startPreferencesLoadTask(true);

        } else if (mState == STATE_SAVING) {
            startPreferencesSaveTask();
        }
    }

    protected static class SavedState extends BaseSavedState {
        /**
         * Parceled in exactly this field order; the reading constructor and writeToParcel must
         * stay in step.
         */
        private String mProfileId = null;
        private String mProfileAccessToken = null;
        private int mState = STATE_INDETERMINATE;
        private ConferenceAttributes mControlsAttributes = null;
        private ConferenceAttributes mCachedAttributes = null;

        public SavedState(final Parcelable superState) {
            super(superState);
        }

        private SavedState(final Parcel in, final ClassLoader classLoader) {
            super(in);
            mProfileId = in.readString();
            mProfileAccessToken = in.readString();
            mState = in.readInt();
            // Uses the supplied class loader so the ConferenceAttributes entries can be
            // unparceled.
            mControlsAttributes = (ConferenceAttributes) in.readParcelable(classLoader);
            mCachedAttributes = (ConferenceAttributes) in.readParcelable(classLoader);
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeString(mProfileId);
            out.writeString(mProfileAccessToken);
            out.writeInt(mState);
            // Null attributes are written as null and read back as null.
            out.writeParcelable(mControlsAttributes, flags);
            out.writeParcelable(mCachedAttributes, flags);
        }

        /**
         * ParcelableCompat passes a class loader into createFromParcel, which the private
         * constructor needs.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
                    @Override
                    public SavedState createFromParcel(final Parcel in, final ClassLoader loader) {
                        return new SavedState(in, loader);
                    }

                    @Override
                    public SavedState[] newArray(final int size) {
                        return new SavedState[size];
                    }
                });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Various listeners
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private final AbsAsyncTask.Listener<Void, GetAccountPreferencesTask.Result>
            mGetAccountPreferencesTaskListener =
            new AbsAsyncTask.Listener<Void, GetAccountPreferencesTask.Result>() {
                @Override
                public void onAsyncTaskFinished(final AbsAsyncTask<Void, GetAccountPreferencesTask.Result> task,
                                                final GetAccountPreferencesTask.Result result) {
                    // Clears the finished task first, so a new load or save can start from the
                    // listener's result.
                    stopCurrentAsyncTask();
                    // A null result, null attributes or any error counts as failure. Only a
                    // CallProfileError whose code is CODE_INVALID_CREDENTIALS is reported
                    // separately; every other failure is STATE_LOAD_ERROR.
                    if ((result == null) || (result.mAttributes == null) || (result.mError != null)) {
                        if ((result != null) && (result.mError instanceof Errors.CallProfileError)) {
                            final Errors.CallProfileError error = (Errors.CallProfileError) result.mError;
                            if (error.getCode() == Errors.CallProfileError.Code.CODE_INVALID_CREDENTIALS) {
                                setState(STATE_INVALID_CREDENTIALS);
                                mCachedAttributes = null;
                                return;
                            }
                        }
                        setState(STATE_LOAD_ERROR);
                        mCachedAttributes = null;
                        return;
                    }

                    // The cache is filled only when applying succeeded, which is when
                    // applyAttributes left the state at STATE_PREFERENCES rather than
                    // STATE_LOAD_ERROR.
                    applyAttributes(result.mAttributes);
                    if (mState == STATE_PREFERENCES) {
                        mCachedAttributes = result.mAttributes.duplicate();
                    }
                }
            };

    private final AbsAsyncTask.Listener<Void, SaveAccountAttributesTask.Result>
            mSaveAccountPreferencesTaskListener =
            new AbsAsyncTask.Listener<Void, SaveAccountAttributesTask.Result>() {
                @Override
                public void onAsyncTaskFinished(final AbsAsyncTask<Void, SaveAccountAttributesTask.Result> task,
                                                final SaveAccountAttributesTask.Result result) {
                    stopCurrentAsyncTask();
                    // Success needs a result with no error and with attributes. It leaves the
                    // controls as they are and only updates the state and the cache.
                    if (result != null && result.mError == null && result.mAttributes != null) {
                        setState(STATE_PREFERENCES);
                        mCachedAttributes = result.mAttributes.duplicate();
                        return;
                    }
                    
                    // Same credential check as the load listener; every other failure, including a
                    // null result, ends in STATE_SAVE_ERROR.
                    if (result != null && result.mError instanceof Errors.CallProfileError) {
                        final Errors.CallProfileError error = (Errors.CallProfileError) result.mError;
                        if (error.getCode() == Errors.CallProfileError.Code.CODE_INVALID_CREDENTIALS) {
                            setState(STATE_INVALID_CREDENTIALS);
                            mCachedAttributes = null;
                            return;
                        }
                    }

                    setState(STATE_SAVE_ERROR);
                    mCachedAttributes = null;
                }
            };
}
