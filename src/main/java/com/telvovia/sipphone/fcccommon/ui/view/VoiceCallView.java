/*
 * A voice call panel for Android: it inflates a full or small layout, binds its keypad, call
 * buttons, toolbar buttons and three tabs, and reports every user action through one Listener. The
 * owner pushes call data in through the setters. Each setter stores a field and calls refresh(),
 * which posts one coalesced doRefresh that redraws the whole panel from those fields. Until that
 * posted refresh runs, controlsEnabled() reports false, so in-call taps are dropped. The DTMF and
 * preference tabs hold rows built at runtime; tapping a row expands it and shows its send or
 * change button. Only the active tab survives instance-state saving.
 */
package com.telvovia.sipphone.fcccommon.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.DateTimeUtils;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.config.BuildConfiguration;
import com.telvovia.sipphone.fcccommon.service.CallParams;
import com.telvovia.sipphone.fcccommon.service.CallState;
import com.telvovia.sipphone.fcccommon.voipcore.AutoGainControlStatus;
import com.telvovia.sipphone.fcccommon.voipcore.EchoControlStatus;

/**
 * A LinearLayout that holds no call logic of its own: every button press becomes a Listener
 * callback, and what is drawn depends only on the fields the owner sets.
 */
public class VoiceCallView extends LinearLayout {

    //======================================================================================================================
    // Constants
    //======================================================================================================================

    public static final int STATE_IDLE = 0;
    /**
     * Values for setState. In doRefresh each value decides which call button shows, whether the
     * end button is enabled and which status text appears; any other value reaches Assert.ASSERT
     * there.
     */
    public static final int STATE_INDETERMINATE = 1;
    public static final int STATE_DIALING = 2;
    public static final int STATE_INCALL = 3;
    public static final int STATE_CALL_FAILED = 4;
    public static final int STATE_CALL_DROPPED = 5;
    public static final int STATE_REGISTERING_ACCOUNT = 6;

    /**
     * MODE_NORMAL shows the status group and shows the control button only for a host with
     * conference control enabled; MODE_CONFERENCE hides the status group and always shows the
     * control button. The XML attribute voice_call_view_mode can set it.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_CONFERENCE = 1;

    /**
     * Tab indices for setActiveTab and SavedState. For any of these three values doRefresh shows
     * exactly one pad and selects its tab.
     */
    public static final int TAB_KEYPAD = 0;
    public static final int TAB_DTMF = 1;
    public static final int TAB_PREFS = 2;

    /**
     * PREF_NONE means no preference row is expanded. The other three values are the Integer tags
     * on each preference row and its button, and they pick which CallParams field a button click
     * cycles.
     */
    private static final int PREF_NONE = -1;
    private static final int PREF_AGC = 0;
    private static final int PREF_EC = 1;
    private static final int PREF_NS = 2;

    //======================================================================================================================
    // Listener
    //======================================================================================================================

    public interface Listener {
        /**
         * Receives the tag string of a keypad key or of a DTMF row's send button, for example
         * "*91". It is only called while controlsEnabled() is true.
         */
        void onDtmfCode(String code);

        void onBtnAudioRouteClick();

        void onBtnCtrlClick();

        void onBtnHoldClick();

        /**
         * The end and start callbacks are not gated by controlsEnabled(), so they fire in any call
         * state, including STATE_IDLE.
         */
        void onBtnEndVoiceCallClick();

        void onBtnStartVoiceCallClick();

        void onBtnMuteClick();

        /**
         * The CallParams passed here holds only the one parameter that changed. The view does not
         * apply it to mCallParams, so labels change only after the owner calls setCallParams.
         */
        void onCallParamsChanged(CallParams params);
    }

    //======================================================================================================================
    // Saved state
    //======================================================================================================================

    protected static class SavedState extends BaseSavedState {
        /**
         * The only field persisted. Its default of 0 equals TAB_KEYPAD.
         */
        private int mActiveTab = 0;

        /**
         * Wraps the parent's state so the framework's own view state is written first and restored
         * first.
         */
        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The parent state must be written before the tab, because the private constructor
            // reads in that order.
            super.writeToParcel(out, flags);
            out.writeInt(mActiveTab);
        }

        // Standard creator object using an instance of this class
        public static final Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                // The loader is passed on, but the private constructor reads only the super state
                // and one int.
                return new SavedState(in, loader);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        });

        /**
         * Must read fields in exactly the order writeToParcel writes them: parent state first,
         * then mActiveTab.
         */
        private SavedState(Parcel parcel, ClassLoader classLoader) {
            super(parcel);
            mActiveTab = parcel.readInt();
        }
    }

    //======================================================================================================================
    // State
    //======================================================================================================================

    private Listener mListener = null;
    /**
     * Set only from the XML attribute in the two-argument constructor, before init() runs. It
     * picks the _small layouts, row layouts and drawables everywhere, so changing it after
     * inflation would mix sizes.
     */
    private boolean mIsSmallSize = false;

    /**
     * Starts indeterminate, so the first draw shows a disabled end button and no status text.
     */
    private int mState = STATE_INDETERMINATE;
    private int mMuteState = 0;
    private int mHoldState = 0;
    /**
     * Route codes are drawn as icons: 1 earpiece, 2 speaker, 4 headset, and 8 or 16 bluetooth. Any
     * other value asserts in doRefresh while the call is not held or idle.
     */
    private int mAudioRoute = 1;
    private int mMode = MODE_NORMAL;
    /**
     * Passed unchanged to DateTimeUtils.getDuration; refreshDuration is the only code that reads
     * it.
     */
    private int mDuration = 0;
    /**
     * Shown only in STATE_INCALL; it may be null.
     */
    private String mDialinNumber = null;
    private boolean mIsHost = false;
    private boolean mConferenceControlEnabled = false;
    private int mActiveTab = TAB_KEYPAD;
    /**
     * Read by the preference rows for their labels and by the preference buttons to compute the
     * next value. If a getter returns null, the matching label is empty.
     */
    private CallParams mCallParams = new CallParams();

    /**
     * Set to true when a deferred refresh is posted and cleared by the runnable after doRefresh.
     * While it is true, controlsEnabled() is false, so a tap on a control whose drawn state is
     * stale is ignored.
     */
    private boolean mUpdatingControls = false;
    /**
     * Tag of the expanded DTMF row, or null when none is expanded. It is reset to null whenever
     * the rows are rebuilt.
     */
    private String mSelectedDtmf = null;
    /**
     * Id of the expanded preference row; it resets to PREF_NONE when the rows are rebuilt.
     */
    private int mSelectedPref = PREF_NONE;

    //======================================================================================================================
    // Views
    //======================================================================================================================

    private View mStatusGroup = null;
    private TextView mTextDuration = null;
    private TextView mTextDialinNumber = null;
    private TextView mTextStatus = null;

    /**
     * All twelve keys share mBtnKeypadKeyOnClickListener. The string sent is each key's tag, which
     * this class does not set.
     */
    private View mKeyPadKey1 = null;
    private View mKeyPadKey2 = null;
    private View mKeyPadKey3 = null;
    private View mKeyPadKey4 = null;
    private View mKeyPadKey5 = null;
    private View mKeyPadKey6 = null;
    private View mKeyPadKey7 = null;
    private View mKeyPadKey8 = null;
    private View mKeyPadKey9 = null;
    private View mKeyPadKey0 = null;
    private View mKeyPadKeyStar = null;
    private View mKeyPadKeyPound = null;
    /**
     * Only one of the start and end buttons is visible at a time: start in STATE_IDLE, end in
     * every other state.
     */
    private View mBtnStartCall = null;
    private View mBtnEndCall = null;
    /**
     * The icon reflects mAudioRoute, or speaker-off when the route cannot be changed.
     */
    private ImageButton mBtnAudioRoute = null;
    private ImageButton mBtnMute = null;
    private ImageButton mBtnHold = null;
    private ImageButton mBtnCtrl = null;
    /**
     * mDtmfPad and mPrefsPad are ViewGroups because rows are added to and removed from them at
     * runtime. mKeyPad only has its visibility toggled.
     */
    private View mKeyPad = null;
    private ViewGroup mDtmfPad = null;
    private ViewGroup mPrefsPad = null;
    /**
     * Tab headers use setSelected to mark the active tab.
     */
    private View mTabKeypad = null;
    private View mTabDtmf = null;
    private View mTabPrefs = null;

    //======================================================================================================================
    // Constructor
    //======================================================================================================================

    public VoiceCallView(Context context) {
        // Without attributes, the view uses the full-size layout and MODE_NORMAL.
        super(context);
        init();
    }

    public VoiceCallView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The attributes must be read before init(), because init() picks the layout from
        // mIsSmallSize.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VoiceCallView);

        mIsSmallSize = a.getBoolean(R.styleable.VoiceCallView_is_small_size, false);
        mMode = a.getInteger(R.styleable.VoiceCallView_voice_call_view_mode, MODE_NORMAL);

        // A TypedArray must be recycled once its values are read.
        a.recycle();

        init();
    }

    //======================================================================================================================
    // Save state
    //======================================================================================================================

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the active tab is saved. Call state, mute, hold, route and params go back to their
        // initial values after recreation unless the owner sets them again.
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);

        state.mActiveTab = mActiveTab;

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState state1 = (SavedState) state;
            super.onRestoreInstanceState(state1.getSuperState());

            // Assigned directly, without a refresh; the matching pad appears at the next
            // doRefresh, which reads mActiveTab.
            mActiveTab = state1.mActiveTab;

        } else {
            // State not produced by this class goes to the parent unchanged.
            super.onRestoreInstanceState(state);
        }
    }

    //======================================================================================================================
    // Initialization
    //======================================================================================================================

    private void init() {

        // Inflates into this LinearLayout itself, so the layout's children become direct children
        // of the view.
        inflate(getContext(), mIsSmallSize ? R.layout.voice_call_view_small : R.layout.voice_call_view, this);

        mStatusGroup = findViewById(R.id.voice_call_status_group);
        mTextDuration = (TextView) findViewById(R.id.voice_call_text_duration);
        mTextDialinNumber = (TextView) findViewById(R.id.voice_call_text_dialing_number);
        mTextStatus = (TextView) findViewById(R.id.voice_call_text_status);

        mKeyPadKey1 = findViewById(R.id.voice_call_key_1);
        mKeyPadKey2 = findViewById(R.id.voice_call_key_2);
        mKeyPadKey3 = findViewById(R.id.voice_call_key_3);
        mKeyPadKey4 = findViewById(R.id.voice_call_key_4);
        mKeyPadKey5 = findViewById(R.id.voice_call_key_5);
        mKeyPadKey6 = findViewById(R.id.voice_call_key_6);
        mKeyPadKey7 = findViewById(R.id.voice_call_key_7);
        mKeyPadKey8 = findViewById(R.id.voice_call_key_8);
        mKeyPadKey9 = findViewById(R.id.voice_call_key_9);
        mKeyPadKey0 = findViewById(R.id.voice_call_key_0);
        mKeyPadKeyStar = findViewById(R.id.voice_call_key_star);
        mKeyPadKeyPound = findViewById(R.id.voice_call_key_paund);

        mBtnStartCall = findViewById(R.id.voice_call_btn_start_call);
        mBtnEndCall = findViewById(R.id.voice_call_btn_end_call);
        mBtnAudioRoute = (ImageButton) findViewById(R.id.voice_call_btn_speaker);
        mBtnMute = (ImageButton) findViewById(R.id.voice_call_btn_mute);
        mBtnHold = (ImageButton) findViewById(R.id.voice_call_btn_hold);
        mBtnCtrl = (ImageButton) findViewById(R.id.voice_call_btn_ctrl);
        mKeyPad = findViewById(R.id.voice_call_keypad);
        mDtmfPad = (ViewGroup) findViewById(R.id.voice_call_dtmfpad);
        mPrefsPad = (ViewGroup) findViewById(R.id.voice_call_prefspad);
        mTabKeypad = findViewById(R.id.voice_call_tab_keypad);
        mTabDtmf = findViewById(R.id.voice_call_tab_dtmf);
        mTabPrefs = findViewById(R.id.voice_call_tab_prefs);

        // One shared listener serves every key; it tells keys apart only by their view tag.
        mKeyPadKey1.setOnClickListener(mBtnKeypadKeyOnClickListener);
        mKeyPadKey2.setOnClickListener(mBtnKeypadKeyOnClickListener);
        mKeyPadKey3.setOnClickListener(mBtnKeypadKeyOnClickListener);
        mKeyPadKey4.setOnClickListener(mBtnKeypadKeyOnClickListener);
        mKeyPadKey5.setOnClickListener(mBtnKeypadKeyOnClickListener);
        mKeyPadKey6.setOnClickListener(mBtnKeypadKeyOnClickListener);
        mKeyPadKey7.setOnClickListener(mBtnKeypadKeyOnClickListener);
        mKeyPadKey8.setOnClickListener(mBtnKeypadKeyOnClickListener);
        mKeyPadKey9.setOnClickListener(mBtnKeypadKeyOnClickListener);
        mKeyPadKey0.setOnClickListener(mBtnKeypadKeyOnClickListener);
        mKeyPadKeyStar.setOnClickListener(mBtnKeypadKeyOnClickListener);
        mKeyPadKeyPound.setOnClickListener(mBtnKeypadKeyOnClickListener);

        // Start and end skip controlsEnabled(), so start works while idle, when controlsEnabled()
        // is always false.
        mBtnStartCall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read into a local once, so the null check and the call use the
                // same reference.
                final Listener listener = mListener;
                if (listener != null) {
                    listener.onBtnStartVoiceCallClick();
                }
            }
        });

        mBtnEndCall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Listener listener = mListener;
                if (listener != null) {
                    listener.onBtnEndVoiceCallClick();
                }
            }
        });

        // Route, mute, hold and control clicks are gated: they reach the listener only in
        // STATE_INCALL and only when no deferred refresh is pending.
        mBtnAudioRoute.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsEnabled()) {
                    final Listener listener = mListener;
                    if (listener != null) {
                        listener.onBtnAudioRouteClick();
                    }
                }
            }
        });

        mBtnMute.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsEnabled()) {
                    final Listener listener = mListener;
                    if (listener != null) {
                        listener.onBtnMuteClick();
                    }
                }
            }
        });

        mBtnHold.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsEnabled()) {
                    final Listener listener = mListener;
                    if (listener != null) {
                        listener.onBtnHoldClick();
                    }
                }
            }
        });

        mBtnCtrl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsEnabled()) {
                    final Listener listener = mListener;
                    if (listener != null) {
                        listener.onBtnCtrlClick();
                    }
                }
            }
        });

        // Tab switches are never gated by call state; each one goes through setActiveTab, which
        // refreshes only on change.
        mTabKeypad.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveTab(TAB_KEYPAD);
            }
        });

        mTabDtmf.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveTab(TAB_DTMF);
            }
        });

        mTabPrefs.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveTab(TAB_PREFS);
            }
        });

        // Rows must exist before the first refresh, because doRefresh walks the pad children in
        // updateDtmfViews and updatePrefViews.
        refreshDtmfCommands();
        refreshPrefs();

        // Runs doRefresh synchronously so the views match the fields as soon as construction ends,
        // and leaves mUpdatingControls false.
        refresh(true);
    }

    //======================================================================================================================
    // Get/Set
    //======================================================================================================================

    public void setup(Listener listener) {
        // Besides storing the listener, this rebuilds both row lists, which collapses any expanded
        // row.
        mListener = listener;
        refreshDtmfCommands();
        refreshPrefs();
        refresh();
    }

    /**
     * Only a real change rebuilds the rows and refreshes; rebuilding collapses the expanded DTMF
     * and preference rows.
     */
    public void setMode(int mode) {
        if (mMode != mode) {
            mMode = mode;
            refreshDtmfCommands();
            refreshPrefs();
            refresh();
        }
    }

    /**
     * Like the other setters, an unchanged value is ignored. Repeated pushes of the same state
     * therefore post no refresh and do not block controls.
     */
    public void setState(int state) {
        if (mState != state) {
            mState = state;
            refresh();
        }
    }

    public void setMuteState(int state) {
        if (mMuteState != state) {
            mMuteState = state;
            refresh();
        }
    }

    public void setHoldState(int state) {
        if (mHoldState != state) {
            mHoldState = state;
            refresh();
        }
    }

    public void setAudioRoute(int route) {
        if (mAudioRoute != route) {
            mAudioRoute = route;
            refresh();
        }
    }

    /**
     * Updates only the duration text, not a full refresh, so a periodic duration update never sets
     * mUpdatingControls or blocks clicks.
     */
    public void setDuration(int duration) {
        if (mDuration != duration) {
            mDuration = duration;
            refreshDuration();
        }
    }

    /**
     * TextUtils.equals treats two nulls as equal, so clearing an already null number does nothing.
     */
    public void setDialinNumber(String number) {
        if (!TextUtils.equals(mDialinNumber, number)) {
            mDialinNumber = number;
            refresh();
        }
    }

    /**
     * Host status decides which DTMF rows exist: a host gets 11 rows (*2, *5, *6, *7, *8, *91, ##,
     * #1 to #4), and others get only *2 and *6. That is why the rows are rebuilt.
     */
    public void setIsHost(boolean isHost) {
        if (mIsHost != isHost) {
            mIsHost = isHost;
            refreshDtmfCommands();
            refreshPrefs();
            refresh();
        }
    }

    /**
     * Matters only in MODE_NORMAL, where it decides, together with mIsHost, whether the control
     * button shows.
     */
    public void setConferenceControlEnabled(boolean enabled) {
        if (mConferenceControlEnabled != enabled) {
            mConferenceControlEnabled = enabled;
            refresh();
        }
    }

    /**
     * Always refreshes, with no comparison against the current params.
     */
    public void setCallParams(CallParams params) {
        mCallParams = new CallParams(params);
        refresh();
    }

    /**
     * No range check; an index other than the three TAB_ values hides all pads and asserts in
     * doRefresh.
     */
    public void setActiveTab(int tabIndex) {
        if (mActiveTab != tabIndex) {
            mActiveTab = tabIndex;
            refresh();
        }
    }

    //======================================================================================================================
    // Refresh
    //======================================================================================================================

    private boolean controlsEnabled() {
        // True only when the call is in STATE_INCALL and no posted refresh is waiting. For
        // example, right after setMuteState posts a refresh, a hold tap before that refresh runs
        // is dropped.
        return !((mState != VoiceCallView.STATE_INCALL) || mUpdatingControls);
    }

    /**
     * Clears the pending flag only after doRefresh, so controls stay blocked until the views match
     * the fields.
     */
    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            doRefresh();
            mUpdatingControls = false;
        }
    };

    /**
     * The deferred path removes any queued runnable before posting, so several setter calls in one
     * pass, such as setState then setHoldState, produce a single doRefresh. The immediate path
     * runs at once but does not cancel one already posted, which still runs later.
     */
    public void refresh(boolean immediate) {
        if (immediate) {
            mRefreshRunnable.run();

        } else {
            removeCallbacks(mRefreshRunnable);
            post(mRefreshRunnable);
            // The flag is raised after posting; the posted runnable cannot run until this call
            // returns to the message loop.
            mUpdatingControls = true;
        }
    }

    /**
     * The default form used by every setter is deferred.
     */
    public void refresh() {
        refresh(false);
    }

    /**
     * Called from setDuration and at the end of each doRefresh. It sets the text even while the
     * duration view is hidden, so the text is already current when the view appears.
     */
    public void refreshDuration() {
        mTextDuration.setText(DateTimeUtils.getDuration(mDuration, false));
    }

    /**
     * Redraws everything from the fields, in this order: call buttons, tab pads, route, mute and
     * hold, status texts, mode, rows and duration. It is safe to repeat because every view's state
     * is set outright on each run.
     */
    private void doRefresh() {

        if (mState == STATE_IDLE) {
            mBtnStartCall.setVisibility(View.VISIBLE);
            mBtnEndCall.setVisibility(View.GONE);

        } else {
            mBtnStartCall.setVisibility(View.GONE);
            mBtnEndCall.setVisibility(View.VISIBLE);
            // The end button is enabled in DIALING, INCALL and REGISTERING_ACCOUNT, and disabled
            // in DROPPED, FAILED and INDETERMINATE.
            mBtnEndCall.setEnabled((mState != STATE_CALL_DROPPED) && (mState != STATE_CALL_FAILED) && (mState != STATE_INDETERMINATE));
        }

        // Hiding all pads and clearing all tab marks first means exactly one pad is shown for a
        // valid tab, and none for an invalid one.
        mKeyPad.setVisibility(View.GONE);
        mDtmfPad.setVisibility(View.GONE);
        mPrefsPad.setVisibility(View.GONE);
        mTabKeypad.setSelected(false);
        mTabDtmf.setSelected(false);
        mTabPrefs.setSelected(false);

        switch (mActiveTab) {
            case TAB_KEYPAD:
                mKeyPad.setVisibility(View.VISIBLE);
                mTabKeypad.setSelected(true);
                break;

            case TAB_DTMF:
                mDtmfPad.setVisibility(View.VISIBLE);
                mTabDtmf.setSelected(true);
                break;

            case TAB_PREFS:
                mPrefsPad.setVisibility(View.VISIBLE);
                mTabPrefs.setSelected(true);
                break;

            default:
                Assert.ASSERT();
                break;
        }

        // HOLD_STATE_HELD means the call is held
        if ((mHoldState == CallState.HOLD_STATE_HELD) || (mState == VoiceCallView.STATE_IDLE) || (mState == VoiceCallView.STATE_DIALING) || (mState == VoiceCallView.STATE_REGISTERING_ACCOUNT)) {
            // Held, idle, dialing and registering draw the speaker-off icon and disable the
            // button. INDETERMINATE, FAILED and DROPPED fall to the else branch and show an
            // enabled route icon, though controlsEnabled() still drops taps outside INCALL.
            mBtnAudioRoute.setImageResource(mIsSmallSize ? R.drawable.voice_toolbar_btn_speaker_off_small : R.drawable.voice_toolbar_btn_speaker_off);
            mBtnAudioRoute.setEnabled(false);

        } else {
            switch (mAudioRoute) {
                case 1:
                    mBtnAudioRoute.setImageResource(mIsSmallSize ? R.drawable.voice_toolbar_btn_earpiece_small : R.drawable.voice_toolbar_btn_earpiece);
                    break;

                case 2:
                    mBtnAudioRoute.setImageResource(mIsSmallSize ? R.drawable.voice_toolbar_btn_speaker_small : R.drawable.voice_toolbar_btn_speaker);
                    break;

                // Both codes 8 and 16 share the bluetooth icon.
                case 8:
                case 16:
                    mBtnAudioRoute.setImageResource(mIsSmallSize ? R.drawable.voice_toolbar_btn_bluetooth_small : R.drawable.voice_toolbar_btn_bluetooth);
                    break;

                case 4:
                    mBtnAudioRoute.setImageResource(mIsSmallSize ? R.drawable.voice_toolbar_btn_headset_small : R.drawable.voice_toolbar_btn_headset);
                    break;

                default:
                    Assert.ASSERT();
                    break;
            }

            mBtnAudioRoute.setEnabled(true);
        }

        // Bit CALL_STATE_MASK_INDETERMINATE of the mute/hold state marks the control as disabled
        mBtnMute.setImageResource((mMuteState == CallState.MUTE_STATE_UNMUTED) ? (mIsSmallSize ? R.drawable.voice_toolbar_btn_unmuted_small : R.drawable.voice_toolbar_btn_unmuted) : (mIsSmallSize ? R.drawable.voice_toolbar_btn_muted_small : R.drawable.voice_toolbar_btn_muted));
        // Any nonzero mute state shows the muted icon, but the selected look needs exactly
        // MUTE_STATE_MUTED. A state carrying only the CALL_STATE_MASK_INDETERMINATE bit is
        // therefore drawn muted, disabled and unselected.
        mBtnMute.setEnabled((mMuteState & CallState.CALL_STATE_MASK_INDETERMINATE) == 0);
        mBtnMute.setSelected(mMuteState == CallState.MUTE_STATE_MUTED);

        // Unlike mute, the hold icon is never swapped; only its enabled and selected states
        // change.
        mBtnHold.setEnabled((mHoldState & CallState.CALL_STATE_MASK_INDETERMINATE) == 0);
        // Held means exactly HOLD_STATE_HELD here, so a hold state that also has the
        // CALL_STATE_MASK_INDETERMINATE bit set is drawn as not selected.
        mBtnHold.setSelected(mHoldState == CallState.HOLD_STATE_HELD);

        // All three texts are hidden first, and then the state switch reveals only the ones that
        // state needs.
        mTextStatus.setVisibility(View.GONE);
        mTextDialinNumber.setVisibility(View.GONE);
        mTextDuration.setVisibility(View.GONE);

        switch (mState) {
            case STATE_IDLE:
            case STATE_INDETERMINATE:
                break;
            case STATE_DIALING:
                mTextStatus.setText(getContext().getString(R.string.dialing));
                mTextStatus.setVisibility(View.VISIBLE);
                break;
            case STATE_INCALL:
                // The number and duration appear only during a call; the duration text itself is
                // set by refreshDuration below.
                mTextDialinNumber.setText(mDialinNumber);
                mTextDialinNumber.setVisibility(View.VISIBLE);
                mTextDuration.setVisibility(View.VISIBLE);
                break;
            case STATE_CALL_FAILED:
            case STATE_CALL_DROPPED:
                mTextStatus.setText(getContext().getString(R.string.call_ended));
                mTextStatus.setVisibility(View.VISIBLE);
                break;
            case STATE_REGISTERING_ACCOUNT:
                mTextStatus.setText(getContext().getString(R.string.registering_account));
                mTextStatus.setVisibility(View.VISIBLE);
                break;
            default:
                Assert.ASSERT();
                break;
        }

        switch (mMode) {
            case MODE_NORMAL:
                mStatusGroup.setVisibility(View.VISIBLE);
                // The control button shows only for a host with conference control on; for
                // example, a host with the control disabled gets GONE.
                mBtnCtrl.setVisibility((!mIsHost || !mConferenceControlEnabled) ? View.GONE : View.VISIBLE);
                break;

            // In conference mode the button shows regardless of host status; its clicks are still
            // gated by controlsEnabled().
            case MODE_CONFERENCE:
                mStatusGroup.setVisibility(View.GONE);
                mBtnCtrl.setVisibility(View.VISIBLE);
                break;

            default:
                Assert.ASSERT();
                break;
        }

        // Rows are updated on each refresh because the DTMF send button depends on mState and the
        // preference labels depend on mCallParams.
        updateDtmfViews();
        updatePrefViews();

        refreshDuration();
    }

    //======================================================================================================================
    // Button handlers
    //======================================================================================================================

    private final View.OnClickListener mBtnKeypadKeyOnClickListener = new View.OnClickListener() {
        // Keypad key handler: it forwards the key's tag only when controls are enabled and a
        // listener is set.
        @Override
        public void onClick(View v) {
            if (controlsEnabled()) {
                final Listener listener = mListener;
                if (listener != null) {
                    listener.onDtmfCode((String) v.getTag());
                }
            }
        }
    };

    /**
     * Row taps toggle expansion: tapping the expanded row collapses it, and tapping another row
     * moves the selection, so at most one row is open. This is not gated by call state.
     */
    private final View.OnClickListener mDtmfViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TextUtils.equals(mSelectedDtmf, (String) v.getTag())) {
                setSelectedDtmfCommand(null);
            } else {
                setSelectedDtmfCommand((String) v.getTag());
            }
        }
    };

    /**
     * A send button's tag is the raw DTMF string given to getDtmfView, for example "#3", not the
     * displayed code text.
     */
    private final View.OnClickListener mBtnDtmfOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (controlsEnabled()) {
                final Listener listener = mListener;
                if (listener != null) {
                    listener.onDtmfCode((String) v.getTag());
                }
            }
        }
    };

    /**
     * Works the same way for preference rows: it compares the Integer tag with mSelectedPref to
     * toggle or move the selection.
     */
    private final View.OnClickListener mPrefViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the boxed pref id set in getPrefView.
            final int pref = (Integer) v.getTag();
            if (mSelectedPref == pref) {
                setSelectedPref(PREF_NONE);
            } else {
                setSelectedPref(pref);
            }
        }
    };

    private final View.OnClickListener mBtnPrefOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Preference changes follow the same gate as the other controls: in-call, no pending
            // refresh, listener present.
            if (controlsEnabled()) {
                final Listener listener = mListener;
                if (listener != null) {
                    final int pref = (Integer) v.getTag();
                    switch (pref) {
                        case PREF_AGC:
                            // Does nothing unless PARAM_AGC_STATUS is set in mCallParams. The new
                            // CallParams carries only the AGC status, so the listener receives
                            // just the changed value. Each click moves one step, in constructor
                            // argument order: both enabled gives (false,false), mic only gives
                            // (false,true), speaker only gives (true,true), neither gives
                            // (true,false).
                            if (mCallParams.isParamSet(CallParams.PARAM_AGC_STATUS)) {
                                final AutoGainControlStatus status = mCallParams.getAgcStatus();
                                final boolean isMicAgcEnabled = status.isMicAgcEnabled();
                                final boolean isSpeakerAgcEnabled = status.isSpeakerAgcEnabled();
                                final CallParams params = new CallParams();
                                if (isMicAgcEnabled && isSpeakerAgcEnabled) {
                                    params.setAgcStatus(new AutoGainControlStatus(false, false));
                                } else if (isMicAgcEnabled) {
                                    params.setAgcStatus(new AutoGainControlStatus(false, true));
                                } else if (isSpeakerAgcEnabled) {
                                    params.setAgcStatus(new AutoGainControlStatus(true, true));
                                } else {
                                    params.setAgcStatus(new AutoGainControlStatus(true, false));
                                }
                                listener.onCallParamsChanged(params);
                            }
                            break;

                        case PREF_EC:
                            // Fires only when PARAM_EC_STATUS is set. Any client mode other than 0
                            // or 1 leads to 0.
                            if (mCallParams.isParamSet(CallParams.PARAM_EC_STATUS)) {
                                final EchoControlStatus status = mCallParams.getEcStatus();
                                final int mode = status.getClientMode();
                                final CallParams params = new CallParams();

                                // Cycle through the client modes 0 -> 1 -> 2 -> 0
                                if (mode == 0) {
                                    params.setEcStatus(new EchoControlStatus(1));
                                } else if (mode == 1) {
                                    params.setEcStatus(new EchoControlStatus(2));
                                } else {
                                    params.setEcStatus(new EchoControlStatus(0));
                                }

                                listener.onCallParamsChanged(params);
                            }
                            break;

                        case PREF_NS:
                            // Sent only when PARAM_NS_STATUS is set; the new CallParams holds just
                            // the inverted noise suppression flag.
                            if (mCallParams.isParamSet(CallParams.PARAM_NS_STATUS)) {
                                // The new CallParams holds only the inverted value.
                                final Boolean status = mCallParams.getNsStatus();
                                final CallParams params = new CallParams();
                                params.setNsStatus(!status);
                                listener.onCallParamsChanged(params);
                            }
                            break;

                        // Tags come only from refreshPrefs, which uses the three PREF_ ids.
                        default:
                            Assert.ASSERT();
                            break;
                    }
                }
            }
        }
    };

    //======================================================================================================================
    // DTMF views
    //======================================================================================================================

    private void refreshDtmfCommands() {

        // Selection is cleared together with the rows, so a selection cannot point at a row that
        // no longer exists after a host change.
        mSelectedDtmf = null;
        mDtmfPad.removeAllViews();

        // The first argument is the string sent through onDtmfCode; the other three are display
        // strings from resources. Rows are added in display order.
        mDtmfPad.addView(getDtmfView("*2",
                getContext().getString(R.string.dtmf_command_2_code),
                getContext().getString(R.string.dtmf_command_2_title),
                getContext().getString(R.string.dtmf_command_2_description)));

        // Host-only rows sit between the shared ones, so a host sees *2, *5, *6 in that order.
        if (mIsHost) {

            mDtmfPad.addView(getDtmfView("*5",
                    getContext().getString(R.string.dtmf_command_5_code),
                    getContext().getString(R.string.dtmf_command_5_title),
                    getContext().getString(R.string.dtmf_command_5_description)));
        }

        mDtmfPad.addView(getDtmfView("*6",
                getContext().getString(R.string.dtmf_command_6_code),
                getContext().getString(R.string.dtmf_command_6_title),
                getContext().getString(R.string.dtmf_command_6_description)));

        if (mIsHost) {

            mDtmfPad.addView(getDtmfView("*7",
                    getContext().getString(R.string.dtmf_command_7_code),
                    getContext().getString(R.string.dtmf_command_7_title),
                    getContext().getString(R.string.dtmf_command_7_description)));

            mDtmfPad.addView(getDtmfView("*8",
                    getContext().getString(R.string.dtmf_command_8_code),
                    getContext().getString(R.string.dtmf_command_8_title),
                    getContext().getString(R.string.dtmf_command_8_description)));

            // The *91 row uses the command 9 resources.
            mDtmfPad.addView(getDtmfView("*91",
                    getContext().getString(R.string.dtmf_command_9_code),
                    getContext().getString(R.string.dtmf_command_9_title),
                    getContext().getString(R.string.dtmf_command_9_description)));

            mDtmfPad.addView(getDtmfView("##",
                    getContext().getString(R.string.dtmf_command_pound_pound_code),
                    getContext().getString(R.string.dtmf_command_pound_pound_title),
                    getContext().getString(R.string.dtmf_command_pound_pound_description)));

            // The four pound rows share format strings with the digit filled in; the description
            // string takes the digit twice.
            mDtmfPad.addView(getDtmfView("#1",
                    getContext().getString(R.string.dtmf_command_pound_code, "1"),
                    getContext().getString(R.string.dtmf_command_pound_title, "1"),
                    getContext().getString(R.string.dtmf_command_pound_description, "1", "1")));

            mDtmfPad.addView(getDtmfView("#2",
                    getContext().getString(R.string.dtmf_command_pound_code, "2"),
                    getContext().getString(R.string.dtmf_command_pound_title, "2"),
                    getContext().getString(R.string.dtmf_command_pound_description, "2", "2")));

            mDtmfPad.addView(getDtmfView("#3",
                    getContext().getString(R.string.dtmf_command_pound_code, "3"),
                    getContext().getString(R.string.dtmf_command_pound_title, "3"),
                    getContext().getString(R.string.dtmf_command_pound_description, "3", "3")));

            mDtmfPad.addView(getDtmfView("#4",
                    getContext().getString(R.string.dtmf_command_pound_code, "4"),
                    getContext().getString(R.string.dtmf_command_pound_title, "4"),
                    getContext().getString(R.string.dtmf_command_pound_description, "4", "4")));
        }
    }

    /**
     * Builds one collapsed DTMF row. Its button sends dtmfCode, and tapping the row itself toggles
     * expansion.
     */
    private View getDtmfView(String dtmfCode, String code, String title, String description) {

        // It is inflated with no parent, so layout params on the item's root element are not
        // applied, and addView supplies defaults.
        final View view = LayoutInflater.from(getContext()).inflate(mIsSmallSize ? R.layout.voice_call_dtmf_item_small : R.layout.voice_call_dtmf_item, null);
        final TextView textCode = (TextView) view.findViewById(R.id.code);
        final TextView textTitle = (TextView) view.findViewById(R.id.title);
        final TextView textDescription = (TextView) view.findViewById(R.id.description);
        final View btnSend = view.findViewById(R.id.btn_send_dtmf);

        textCode.setText(code);
        textTitle.setText(title);
        textDescription.setText(description);

        btnSend.setOnClickListener(mBtnDtmfOnClickListener);
        // The same code is tagged on the button and the row: the button tag is what gets sent, and
        // the row tag is matched against mSelectedDtmf.
        btnSend.setTag(dtmfCode);

        view.setOnClickListener(mDtmfViewOnClickListener);
        view.setTag(dtmfCode);

        // New rows start collapsed, which matches mSelectedDtmf being reset to null before
        // rebuilding.
        updateDtmfView(view, false);

        return view;
    }

    /**
     * Updates only the rows, not a full refresh, so selection changes never set mUpdatingControls.
     */
    private void setSelectedDtmfCommand(String dtmfCode) {
        mSelectedDtmf = dtmfCode;
        updateDtmfViews();
    }

    /**
     * Each row is compared by tag with the selection; the row codes are distinct, so at most one
     * row is drawn expanded.
     */
    private void updateDtmfViews() {
        for (int i = 0; i < mDtmfPad.getChildCount(); i++) {
            final View view = mDtmfPad.getChildAt(i);
            updateDtmfView(view, TextUtils.equals(mSelectedDtmf, (String) view.getTag()));
        }
    }

    /**
     * Styles one row as expanded or collapsed: arrow icon, description visibility, send button,
     * bold text and background.
     */
    private void updateDtmfView(View view, boolean selected) {
        final ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);
        final TextView textCode = (TextView) view.findViewById(R.id.code);
        final TextView textTitle = (TextView) view.findViewById(R.id.title);
        final TextView textDescription = (TextView) view.findViewById(R.id.description);
        final View btnSend = view.findViewById(R.id.btn_send_dtmf);

        imgIcon.setImageResource(selected ? R.drawable.arrow_up : R.drawable.arrow_down);
        textDescription.setVisibility(selected ? VISIBLE : GONE);
        // The send button needs both expansion and STATE_INCALL; for example, a row expanded while
        // dialing shows its description but no send button.
        btnSend.setVisibility((selected && (mState == VoiceCallView.STATE_INCALL)) ? VISIBLE : GONE);

        if (selected) {
            textCode.setTypeface(null, Typeface.BOLD);
            textTitle.setTypeface(null, Typeface.BOLD);
            // The expanded row gets a tinted background; collapsing clears it with resource 0.
            view.setBackgroundColor(view.getResources().getColor(R.color.conf_bg_voice_dtmf_item));

        } else {
            textCode.setTypeface(null, Typeface.NORMAL);
            textTitle.setTypeface(null, Typeface.NORMAL);
            view.setBackgroundResource(0);
        }
    }

    //======================================================================================================================
    // Pref views
    //======================================================================================================================

    private void refreshPrefs() {

        // Like the DTMF rebuild, the selection is reset along with the rows.
        mSelectedPref = PREF_NONE;
        mPrefsPad.removeAllViews();

        // AGC and EC rows are added first; each is tagged with its PREF_ id.
        mPrefsPad.addView(getPrefView(PREF_AGC,
                getContext().getString(R.string.pref_agc_title),
                getContext().getString(R.string.pref_agc_description)));

        mPrefsPad.addView(getPrefView(PREF_EC,
                getContext().getString(R.string.pref_ec_title),
                getContext().getString(R.string.pref_ec_description)));

        // The noise suppression row is added only when the client value is not CLIENT_FCCI. The
        // AGC and EC rows are always present.
        if (BuildConfiguration.getInstance().getClient() != BuildConfiguration.CLIENT_FCCI) {
            mPrefsPad.addView(getPrefView(PREF_NS,
                    getContext().getString(R.string.pref_ns_title),
                    getContext().getString(R.string.pref_ns_description)));
        }
    }

    /**
     * Builds one collapsed preference row. Its Integer tag drives both the row toggle and the
     * change button's cycling.
     */
    private View getPrefView(int pref, String title, String description) {

        final View view = LayoutInflater.from(getContext()).inflate(mIsSmallSize ? R.layout.voice_call_pref_item_small : R.layout.voice_call_pref_item, null);
        final TextView textTitle = (TextView) view.findViewById(R.id.title);
        final TextView textDescription = (TextView) view.findViewById(R.id.description);
        final View btnChangePref = view.findViewById(R.id.btn_change_pref);

        textTitle.setText(title);
        textDescription.setText(description);

        // The button and the row carry the same pref id; the button reads it to pick which
        // parameter to cycle.
        btnChangePref.setOnClickListener(mBtnPrefOnClickListener);
        btnChangePref.setTag(pref);

        view.setOnClickListener(mPrefViewOnClickListener);
        view.setTag(pref);

        // The label is set here from the current mCallParams, even though the row starts
        // collapsed.
        updatePrefView(view, false);

        return view;
    }

    /**
     * Redraws only the preference rows, like setSelectedDtmfCommand.
     */
    private void setSelectedPref(int pref) {
        mSelectedPref = pref;
        updatePrefViews();
    }

    /**
     * The Integer tag is unboxed for the comparison; PREF_NONE (-1) matches no row, so all rows
     * collapse.
     */
    private void updatePrefViews() {
        for (int i = 0; i < mPrefsPad.getChildCount(); i++) {
            final View view = mPrefsPad.getChildAt(i);
            updatePrefView(view, mSelectedPref == (Integer) view.getTag());
        }
    }

    /**
     * Unlike DTMF rows, the change button shows whenever the row is expanded, whatever the call
     * state; its clicks are still gated by controlsEnabled().
     */
    private void updatePrefView(View view, boolean selected) {

        // This tag was set as an Integer in getPrefView; the cast relies on that.
        final int pref = (Integer) view.getTag();

        final ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);
        final TextView textTitle = (TextView) view.findViewById(R.id.title);
        final TextView textDescription = (TextView) view.findViewById(R.id.description);
        final Button btnChangePref = (Button) view.findViewById(R.id.btn_change_pref);

        imgIcon.setImageResource(selected ? R.drawable.arrow_up : R.drawable.arrow_down);
        textDescription.setVisibility(selected ? VISIBLE : GONE);
        btnChangePref.setVisibility(selected ? VISIBLE : GONE);

        switch (pref) {
            case PREF_AGC: {
                // The label maps the two flags: both on gives mic+speaker, mic only, speaker only,
                // or disabled when neither is on.
                final AutoGainControlStatus status = mCallParams.getAgcStatus();
                if (status != null) {
                    if (status.isMicAgcEnabled() && status.isSpeakerAgcEnabled()) {
                        btnChangePref.setText(R.string.pref_agc_mic_speaker);
                    } else if (status.isMicAgcEnabled()) {
                        btnChangePref.setText(R.string.pref_agc_mic);
                    } else if (status.isSpeakerAgcEnabled()) {
                        btnChangePref.setText(R.string.pref_agc_speaker);
                    } else {
                        btnChangePref.setText(R.string.pref_disabled);
                    }
                } else {
                    // Missing status gives an empty label, not a stale one.
                    btnChangePref.setText("");
                }
            }
            break;

            case PREF_EC: {
                // Client modes 0, 1 and 2 show disabled, normal and aggressive.
                final EchoControlStatus status = mCallParams.getEcStatus();
                if (status != null) {
                    final int clientMode = status.getClientMode();
                    switch (clientMode) {
                        case 0:
                            btnChangePref.setText(R.string.pref_disabled);
                            break;
                        case 1:
                            btnChangePref.setText(R.string.pref_ec_normal);
                            break;
                        case 2:
                            btnChangePref.setText(R.string.pref_ec_aggressive);
                            break;
                        // Any other mode asserts and leaves the button's previous text in place.
                        default:
                            Assert.ASSERT();
                            break;
                    }
                } else {
                    btnChangePref.setText("");
                }
            }
            break;

            case PREF_NS: {
                // A null status (parameter not available) gives an empty label; otherwise the
                // label reads enabled or disabled.
                final Boolean status = mCallParams.getNsStatus();
                if (status != null) {
                    btnChangePref.setText(status ? R.string.pref_enabled : R.string.pref_disabled);
                } else {
                    btnChangePref.setText("");
                }
            }
            break;

            default:
                Assert.ASSERT();
                break;
        }

        // Only the title is bolded; preference rows have no code text to style.
        if (selected) {
            textTitle.setTypeface(null, Typeface.BOLD);
            view.setBackgroundColor(view.getResources().getColor(R.color.conf_bg_voice_pref_item));

        } else {
            textTitle.setTypeface(null, Typeface.NORMAL);
            view.setBackgroundResource(0);
        }
    }
}
