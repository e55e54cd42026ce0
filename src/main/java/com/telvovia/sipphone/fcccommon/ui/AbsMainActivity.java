/*
 * Main screen activity that pages through the stored call profiles in a ViewPager whose last page
 * is not a profile but an add-account page, and lets the user call, invite, edit, delete or
 * configure the profile on screen through a menu and a pop-up group of call buttons. Profiles are
 * read from DbHelper into a fresh CallProfilesAdapter by refreshProfiles, which runs on each
 * onResume, after a deletion and after child activities return, and every handler acts on whatever
 * getCurrentCallProfile finds at the current page. Before an action runs, an
 * OnlineCallProfileFCCType2 profile with an empty access token is redirected to a relogin dialog.
 * Dialogs are built by id in createDialog from a Bundle that usually carries the profile. Between
 * onResume and onPause a background task loads the app configuration, which can demand an update,
 * and returns from call screens count toward a one-time review prompt.
 */
package com.telvovia.sipphone.fcccommon.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telvovia.commonlib.async.AbsAsyncTask;
import com.telvovia.commonlib.tasks.LoadAppConfigurationTask;
import com.telvovia.commonlib.tracker.Tracker;
import com.telvovia.commonlib.ui.views.AbsViewPagerIndicator;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Clipboard;
import com.telvovia.commonlib.utils.Dimension;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.PhoneNumberUtils;
import com.telvovia.commonlib.utils.PlatformUtils;
import com.telvovia.commonlib.utils.TextUtils;
import com.telvovia.commonlib.utils.Uuid;
import com.telvovia.commonlib.utils.ViewUtils;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.config.AppConfiguration;
import com.telvovia.sipphone.fcccommon.config.AppConfigurationFactory;
import com.telvovia.sipphone.fcccommon.config.BuildConfiguration;
import com.telvovia.sipphone.fcccommon.db.DbHelper;
import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.sipphone.fcccommon.model.CountryProfile;
import com.telvovia.sipphone.fcccommon.model.LocalCallProfile;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType2;
import com.telvovia.sipphone.fcccommon.notification.Notifications;
import com.telvovia.sipphone.fcccommon.preferences.Preferences;
import com.telvovia.sipphone.fcccommon.ui.conference.ConfControlCallActivity;
import com.telvovia.sipphone.fcccommon.ui.dialog.CallProfileCountriesDialog;
import com.telvovia.sipphone.fcccommon.ui.dialog.FirstAccountDialog;
import com.telvovia.sipphone.fcccommon.ui.dialog.InviteDialog;
import com.telvovia.sipphone.fcccommon.ui.dialog.OneButtonDialog;
import com.telvovia.sipphone.fcccommon.ui.dialog.TwoButtonsDialog;
import com.telvovia.sipphone.fcccommon.ui.view.PageIndicator;

/**
 * hideMenu, isMenuVisible, getDialogsController, getHandler and the fallback createDialog are
 * inherited rather than defined here, so the dialog and menu behaviour below depends on the
 * superclass chain.
 */
public abstract class AbsMainActivity extends AbsMenuActivity {

    private static final Log.Logger LOGGER = new Log.Logger("AbsMainActivity");

    /**
     * Bundle key under which copyCallProfilePstnUrl passes the text that the DLG_MESSAGE dialog
     * displays.
     */
    private static final String KEY_MESSAGE = "KEY_MESSAGE";

    /**
     * Compared with a strict greater-than in onActivityResult, so a sessions counter of 10 does
     * not yet trigger the prompt and 11 does.
     */
    private static final int SHOW_REVIEW_PROMPT_COUNTER = 10;

    /**
     * Dialog ids are generated once when the class loads; createDialog matches them in an if-chain
     * and passes any id it does not recognise to the superclass.
     */
    private static final int DLG_DELETE_CONFIRMATION = Uuid.genAbsIntUuid();
    private static final int DLG_INVITE_PARTICIPANT = Uuid.genAbsIntUuid();
    private static final int DLG_APP_UPDATE_REQUIRED = Uuid.genAbsIntUuid();
    private static final int DLG_MESSAGE = Uuid.genAbsIntUuid();
    private static final int DLG_REVIEW_PROMPT = Uuid.genAbsIntUuid();
    private static final int DLG_FIRST_ACCOUNT = Uuid.genAbsIntUuid();
    private static final int DLG_INTERNATIONAL_NUMBERS = Uuid.genAbsIntUuid();
    private static final int DLG_RELOGIN = Uuid.genAbsIntUuid();

    /**
     * Registered in onResume and unregistered and cleared in onPause, so it exists only while the
     * activity is in the foreground.
     */
    private BroadcastReceiver mNotificationReceiver = null;

    /**
     * Set only by the load task listener when a result of the right type arrives; it is then
     * checked for a required update.
     */
    private AppConfiguration mAppConfiguration = null;
    /**
     * Non-null only while a load is in flight; both the finish listener and
     * stopLoadAppConfigurationTask reset it to null, which is what lets
     * startLoadAppConfigurationTask begin a new load later.
     */
    private LoadAppConfigurationTask mLoadAppConfigurationTask = null;
    // Held here, since the load task keeps its factory only weakly.
    private final AppConfigurationFactory mAppConfigurationFactory = new AppConfigurationFactory();

    /**
     * Drives the short bounce of the pager that hints at neighbouring pages; it is stopped on
     * pause and whenever a page is selected.
     */
    private final ViewPagerAnimator mViewPagerAnimator = new ViewPagerAnimator();
    /**
     * Starts true and is cleared by the first page tap that starts an animation, so tapping a page
     * plays the hint at most once per activity instance.
     */
    private boolean mAnimatePageTap = true;

    /**
     * Results for this code may carry a call profile to store; see onActivityResult.
     */
    private static final int REQUEST_CODE_COMMON = 0;
    /**
     * Used only for the conference and VoIP call screens; their return is where the review prompt
     * is considered.
     */
    private static final int REQUEST_CODE_CALL = 1;

    private ViewPager mViewPager = null;
    private PageIndicator mPageIndicator = null;
    private TextView mTitle = null;
    private View mMenuItemConfPrefs = null;
    private View mMenuItemRecordings = null;
    private View mMenuItemInvite = null;
    private View mMenuItemEdit = null;
    private View mMenuItemDelete = null;
    private ImageButton mBtnCall = null;
    private View mCallBtnsGroupView = null;
    private Button mBtnPstnCall = null;
    private View mBtnConfCall = null;
    private View mBtnVoIPCall = null;

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcc_main);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mPageIndicator = (PageIndicator) findViewById(R.id.page_indicator);
        mTitle = (TextView) findViewById(R.id.title);
        mMenuItemConfPrefs = findViewById(R.id.menu_item_conf_prefs);
        mMenuItemRecordings = findViewById(R.id.menu_item_recordings);
        mMenuItemInvite = findViewById(R.id.menu_item_invite);
        mMenuItemEdit = findViewById(R.id.menu_item_edit);
        mMenuItemDelete = findViewById(R.id.menu_item_delete);
        mBtnCall = (ImageButton) findViewById(R.id.btn_call);
        mCallBtnsGroupView = findViewById(R.id.call_buttons_group);
        mBtnPstnCall = (Button) findViewById(R.id.btn_call_pstn);
        mBtnConfCall = findViewById(R.id.btn_call_conf);
        mBtnVoIPCall = findViewById(R.id.btn_call_sip);

        // Keeps one page on each side of the current one alive, and draws a 20 dp margin drawable
        // between pages.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setPageMarginDrawable(R.drawable.fcc_page_margin);
        mViewPager.setPageMargin(Dimension.dpToPixels(this, 20.0f));

        // The pager adapter and its page-change listener are not set here; both are attached in
        // refreshProfiles, which first runs from onResume.
        mMenuItemConfPrefs.setOnClickListener(mMenuItemConfPrefsOnClickListener);
        mMenuItemRecordings.setOnClickListener(mMenuItemRecordingsOnClickListener);
        mMenuItemInvite.setOnClickListener(mMenuItemInviteOnClickListener);
        mMenuItemEdit.setOnClickListener(mMenuItemEditOnClickListener);
        mMenuItemDelete.setOnClickListener(mMenuItemDeleteOnClickListener);
        mBtnCall.setOnClickListener(mBtnCallOnClickListener);
        mBtnPstnCall.setOnClickListener(mBtnPstnCallOnClickListener);
        mBtnConfCall.setOnClickListener(mBtnConfCallOnClickListener);
        mBtnVoIPCall.setOnClickListener(mBtnVoIPCallOnClickListener);

        mPageIndicator.setListener(mPageIndicatorListener);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs before onResume has set any adapter, so pagesCount is 0 and accountPage is false (0
        // < 0 - 1 fails): the call button starts hidden and the title reads add_account until
        // refreshProfiles updates them.
        updateControls();
    }

    @Override
    protected void onDestroy() {
        // isFinishing separates a final close from a recreation such as a configuration change;
        // the adapter cache is invalidated only when the activity is leaving for good.
        if (isFinishing()) {
            if (mViewPager.getAdapter() instanceof CallProfilesAdapter) {
                ((CallProfilesAdapter) mViewPager.getAdapter()).invalidateCache();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The saved page index is read back at the end of onResume, so the user returns to the
        // same page after a pause.
        Preferences.setProfilesActivePageIndex(this, mViewPager.getCurrentItem());
        Notifications.unregisterDummyNotificationReceiver(this, mNotificationReceiver);
        mNotificationReceiver = null;
        // Cancels any configuration load and clears the field, so the next onResume starts a fresh
        // one.
        stopLoadAppConfigurationTask();
        // Removes the pending animation frame; otherwise the bounce would keep posting scroll
        // updates while paused.
        mViewPagerAnimator.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Notifications are cleared each time the screen comes to the front.
        mNotificationReceiver = Notifications.registerDummyNotificationReceiver(this);
        Notifications.cancelAllNotifications(this);
        startLoadAppConfigurationTask();
        // The adapter is rebuilt from the database before the saved index is applied;
        // showCallProfileByIndex clamps that index, so a saved 5 with only 3 pages selects page 2.
        refreshProfiles();
        showCallProfileByIndex(Preferences.getProfilesActivePageIndex(this));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Overriding functions
    ///////////////////////////////////////////////////////////////////////////////////////////

    // A touch outside the visible call buttons group hides it
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first event of a gesture is tested; the rest of the gesture goes to the normal
        // dispatch.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            final int x = (int) ev.getX();
            final int y = (int) ev.getY();
            final Window window = getWindow();
            // The decor view serves as the root for the hit test; without a window, null is
            // passed.
            final ViewGroup decorView = (window != null ? (ViewGroup) window.getDecorView() : null);
            if ((mCallBtnsGroupView.getVisibility() == View.VISIBLE) &&
                    !ViewUtils.isViewAtLocation(decorView, mCallBtnsGroupView, x, y, false)) {
                hideCallButtonsGroup();
                // Returning true consumes the down event, so the view under the finger never
                // receives this gesture and the touch only closes the group.
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // CallProfilesAdapter.Listener
    ///////////////////////////////////////////////////////////////////////////////////////////

    private final CallProfilesAdapter.Listener mCallProfilesAdapterListener =
            new CallProfilesAdapter.Listener() {

                @Override
                public void onPageTap(final int x, final int y) {
                    // The hint runs only on the first qualifying tap and only when there are at
                    // least two pages to move between.
                    if (mAnimatePageTap) {
                        if ((mViewPager.getAdapter() != null) && (mViewPager.getAdapter().getCount() > 1)) {
                            mAnimatePageTap = false;
                            // The tap half picks the direction: on a pager 1080 px wide, x = 700
                            // is at or past 540, so SIDE_RIGHT; x = 200 gives SIDE_LEFT.
                            // ViewPagerAnimator.start may override this on the first or last page.
                            final int side = (x >= mViewPager.getWidth() / 2 ?
                                    ViewPagerAnimator.SIDE_RIGHT : ViewPagerAnimator.SIDE_LEFT);
                            mViewPagerAnimator.start(side);
                        }
                    }
                }

                @Override
                public void onBtnLoginClick() {
                    // Login, signup and guest-account screens all use REQUEST_CODE_COMMON, so
                    // onActivityResult stores any profile they return and refreshes the pages.
                    startActivityForResult(new Intent(AbsMainActivity.this,
                            LoginActivity.class), REQUEST_CODE_COMMON);
                }

                @Override
                public void onBtnCreateAccountClick() {
                    startActivityForResult(new Intent(AbsMainActivity.this,
                            SignupActivity.class), REQUEST_CODE_COMMON);
                }

                @Override
                public void onBtnAddGuestAccountClick() {
                    startActivityForResult(new Intent(AbsMainActivity.this,
                                    LocalCallProfileActivity.class),
                            REQUEST_CODE_COMMON
                    );
                }

                @Override
                public void onPhoneNumberViewClick() {
                    // Resolves the profile on the current page at click time rather than one
                    // captured when the page view was built.
                    CallProfile callProfile = getCurrentCallProfile();
                    if (callProfile instanceof AbsOnlineCallProfile) {
                        // The country picker appears only when the online profile has more than
                        // one country profile; with exactly one, the active dial-in URL is copied
                        // straight away.
                        if (((AbsOnlineCallProfile) callProfile).hasCountries() &&
                                (((AbsOnlineCallProfile) callProfile).getCountries().getCountryProfilesCount() > 1)) {
                            final Bundle args = new Bundle();
                            args.putSerializable("KEY_CALL_PROFILE", callProfile);
                            // The chosen country is handled by the DLG_INTERNATIONAL_NUMBERS
                            // branch of createDialog, which copies that country's URL.
                            getDialogsController().showDialog(DLG_INTERNATIONAL_NUMBERS, args);
                        } else {
                            copyCallProfilePstnUrl(callProfile.getActiveDialinPstnUrl(AbsMainActivity.this));
                        }
                    } else {
                        // Local profiles always copy their active dial-in URL without a picker.
                        copyCallProfilePstnUrl(callProfile.getActiveDialinPstnUrl(AbsMainActivity.this));
                    }
                }
            };

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Menu
    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void refreshMenu() {
        // Recomputed on each updateControls call, so menu items follow the page the user is on.
        final CallProfile callProfile = getCurrentCallProfile();
        final boolean isCallProfile = (callProfile != null);
        final boolean isOnlineCallProfile = callProfile instanceof AbsOnlineCallProfile;

        // Conference preferences need an FCCType2 profile with an online id and a build client
        // that is not CLIENT_FCCI. The same rule gates the conference call button.
        boolean confPrefs = isOnlineCallProfile && ((AbsOnlineCallProfile) callProfile).hasOnlineId() &&
                (callProfile instanceof OnlineCallProfileFCCType2) && (BuildConfiguration.getInstance().getClient() != BuildConfiguration.CLIENT_FCCI);

        mMenuItemConfPrefs.setVisibility(confPrefs ? View.VISIBLE : View.GONE);
        // The recordings item is hidden for every profile here.
        mMenuItemRecordings.setVisibility(View.GONE);
        // Invite, edit and delete need a profile, so all three disappear on the add-account page,
        // where getCurrentCallProfile returns null.
        mMenuItemInvite.setVisibility(isCallProfile ? View.VISIBLE : View.GONE);
        mMenuItemEdit.setVisibility(isCallProfile ? View.VISIBLE : View.GONE);
        mMenuItemDelete.setVisibility(isCallProfile ? View.VISIBLE : View.GONE);
    }

    private final View.OnClickListener mMenuItemConfPrefsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each menu handler closes the menu first and then resolves the profile at the current
            // page.
            hideMenu();
            final CallProfile callProfile = getCurrentCallProfile();
            // Access token is obsolete?
            if ((callProfile instanceof OnlineCallProfileFCCType2) &&
                    TextUtils.isEmpty(((OnlineCallProfileFCCType2) callProfile).getAccessToken())) {
                // The profile rides in the Bundle so createDialog can read its id and hand it to
                // LoginActivity if the user accepts.
                final Bundle args = new Bundle();
                args.putSerializable("KEY_CALL_PROFILE", callProfile);
                getDialogsController().showDialog(DLG_RELOGIN, args);
            } else if (callProfile instanceof OnlineCallProfileFCCType2) {
                final Intent intent = new Intent(AbsMainActivity.this, ConfPreferencesActivity.class);
                intent.putExtra("KEY_CALL_PROFILE", callProfile);
                startActivityForResult(intent, REQUEST_CODE_COMMON);
            }
        }
    };

    private final View.OnClickListener mMenuItemInviteOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideMenu();
            final CallProfile callProfile = getCurrentCallProfile();
            // Access token is obsolete?
            if ((callProfile instanceof OnlineCallProfileFCCType2) &&
                    TextUtils.isEmpty(((OnlineCallProfileFCCType2) callProfile).getAccessToken())) {
                final Bundle args = new Bundle();
                args.putSerializable("KEY_CALL_PROFILE", callProfile);
                getDialogsController().showDialog(DLG_RELOGIN, args);
            } else if (callProfile != null) {
                final Bundle args = new Bundle();
                args.putSerializable("KEY_CALL_PROFILE", callProfile);
                getDialogsController().showDialog(DLG_INVITE_PARTICIPANT, args);
            }
        }
    };

    private final View.OnClickListener mMenuItemRecordingsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideMenu();
            final CallProfile callProfile = getCurrentCallProfile();
            // Access token is obsolete?
            if ((callProfile instanceof OnlineCallProfileFCCType2) &&
                    TextUtils.isEmpty(((OnlineCallProfileFCCType2) callProfile).getAccessToken())) {
                final Bundle args = new Bundle();
                args.putSerializable("KEY_CALL_PROFILE", callProfile);
                getDialogsController().showDialog(DLG_RELOGIN, args);
            } else if (callProfile instanceof AbsOnlineCallProfile) {
                final Intent intent = new Intent(AbsMainActivity.this, OnlineCallProfileRecordingsActivity.class);
                intent.putExtra("KEY_CALL_PROFILE", callProfile);
                startActivityForResult(intent, REQUEST_CODE_COMMON);
            } else {
                Assert.ASSERT();
            }
        }
    };

    private final View.OnClickListener mMenuItemEditOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideMenu();
            final CallProfile callProfile = getCurrentCallProfile();
            // Access token is obsolete?
            if ((callProfile instanceof OnlineCallProfileFCCType2) &&
                    TextUtils.isEmpty(((OnlineCallProfileFCCType2) callProfile).getAccessToken())) {
                final Bundle args = new Bundle();
                args.putSerializable("KEY_CALL_PROFILE", callProfile);
                getDialogsController().showDialog(DLG_RELOGIN, args);
            } else if (callProfile instanceof AbsOnlineCallProfile) {
                final Intent intent = new Intent(AbsMainActivity.this, OnlineCallProfileActivity.class);
                intent.putExtra("KEY_CALL_PROFILE", callProfile);
                startActivityForResult(intent, REQUEST_CODE_COMMON);
            } else if (callProfile instanceof LocalCallProfile) {
                final Intent intent = new Intent(AbsMainActivity.this, LocalCallProfileActivity.class);
                intent.putExtra("KEY_CALL_PROFILE", callProfile);
                startActivityForResult(intent, REQUEST_CODE_COMMON);
            } else {
                Assert.ASSERT();
            }
        }
    };

    private final View.OnClickListener mMenuItemDeleteOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideMenu();
            final CallProfile callProfile = getCurrentCallProfile();
            // Deletion itself happens only when the confirmation dialog's right button is pressed.
            if (callProfile != null) {
                final Bundle args = new Bundle();
                args.putSerializable("KEY_CALL_PROFILE", callProfile);
                getDialogsController().showDialog(DLG_DELETE_CONFIRMATION, args);
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Call
    ///////////////////////////////////////////////////////////////////////////////////////////

    private final View.OnClickListener mBtnCallOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The main call button opens or closes the group of call choices; the choices
            // themselves are set up in showCallButtonsGroup.
            toggleCallButtonsGroup();
        }
    };

    private final View.OnClickListener mBtnPstnCallOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every call-choice button hides the group first, so the group is closed whichever
            // call starts.
            hideCallButtonsGroup();
            final CallProfile callProfile = getCurrentCallProfile();
            // The PSTN path does not make the token check that the conference and VoIP paths make.
            if (callProfile != null) {
                startPstnCall(callProfile);
            }
        }
    };

    private final View.OnClickListener mBtnConfCallOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideCallButtonsGroup();
            startConfCall();
        }
    };

    private final View.OnClickListener mBtnVoIPCallOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideCallButtonsGroup();
            startVoIPCall();
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Pages tabs
    ///////////////////////////////////////////////////////////////////////////////////////////

    private final AbsViewPagerIndicator.Listener mPageIndicatorListener =
            new AbsViewPagerIndicator.Listener() {
                @Override
                public void onPageClick(int index) {
                    final PagerAdapter adapter = mViewPager.getAdapter();
                    // Ignores taps on indicator positions outside the adapter's range, including
                    // taps before any adapter is set.
                    if ((adapter != null) && (index >= 0) && (index < adapter.getCount())) {
                        mViewPager.setCurrentItem(index, true);
                    }
                }
            };

    /**
     * Bounce animation for the pager: the page is pushed sideways along a falling arc that lands,
     * rebounds lower and stops, then is snapped back to where it started. All frames run on the
     * activity handler, so removeCallbacks in stop ends the whole chain.
     */
    private class ViewPagerAnimator {

        public static final int SIDE_LEFT = 0;
        public static final int SIDE_RIGHT = 1;

        /**
         * Milliseconds between frames, so about 50 frames per second.
         */
        private static final int UPDATE_INTERVAL = 20;

        /**
         * Hard limit on the animation, measured from mStartTime regardless of how many bounces
         * remain.
         */
        private static final int ANIMATION_DURATION = 2000; // In millis

        /**
         * Units are seconds for time and the arc is scaled by 1000 into pixels: with GRAVITY 6 and
         * START_SPEED 1.5 the first arc peaks at t = 0.25 s at (1.5 * 0.25 - 6 * 0.0625 / 2) *
         * 1000 = 187 px.
         */
        private static final float GRAVITY = 6.0f;
        private static final float START_SPEED = 1.5f;

        private boolean mActive = false;
        private long mStartTime = 0;
        private long mJumpStartTime = 0;
        private float mJumpStartSpeed = 0;
        private int mStartOffset = 0;
        private int mSide = SIDE_LEFT;

        public void start(final int side) {
            // A second start while one is running is ignored, so the original start offset and
            // side are kept.
            if (!mActive) {
                if ((mViewPager.getAdapter() != null) && (mViewPager.getAdapter().getCount() > 1)) {
                    mActive = true;
                    mStartTime = SystemClock.elapsedRealtime();
                    mJumpStartTime = mStartTime;
                    mJumpStartSpeed = START_SPEED;
                    // The scroll position at start is remembered so the final frame can return
                    // exactly to it.
                    mStartOffset = mViewPager.getScrollX();
                    mSide = side;

                    // On the first page there is nothing to the left, so the bounce is forced
                    // right; on the last page it is forced left. With four pages, index 0 always
                    // goes right and index 3 always goes left.
                    if (mViewPager.getCurrentItem() == 0) {
                        mSide = SIDE_RIGHT;
                    } else if (mViewPager.getCurrentItem() == (mViewPager.getAdapter().getCount() - 1)) {
                        mSide = SIDE_LEFT;
                    }

                    // The first frame is delayed by one interval; each frame posts the next one
                    // itself.
                    getHandler().postDelayed(mAnimationRunnable, UPDATE_INTERVAL);
                }
            }
        }

        public void stop() {
            if (mActive) {
                mActive = false;
                getHandler().removeCallbacks(mAnimationRunnable);
            }
        }

        private int getCurrentOffset() {
            float time;
            // First measures total elapsed time against ANIMATION_DURATION, then reuses the
            // variable for seconds since the current bounce began.
            time = (((float) (SystemClock.elapsedRealtime() - mStartTime)));
            if ((time >= 0) && (time <= ANIMATION_DURATION)) {
                time = (((float) (SystemClock.elapsedRealtime() - mJumpStartTime)) / 1000);
                // Height of a projectile arc v*t - g*t*t/2, scaled to pixels; it turns negative
                // when the arc lands, at t = 2v/g (0.5 s for the first bounce).
                int offset = (int) ((mJumpStartSpeed * time - GRAVITY * time * time / 2) * 1000);
                // On landing the offset is clamped to 0 and a new, slower bounce begins: speed 1.5
                // becomes 0.833, then 0.463, then 0.257.
                if (offset < 0) {
                    offset = 0;
                    mJumpStartTime = SystemClock.elapsedRealtime();
                    mJumpStartSpeed /= 1.8f;
                }
                // Once the speed falls to 0.3 or below the animation ends: in the sequence above
                // the third landing (after about 0.5 + 0.28 + 0.15 s) gives 0.257, so -1 is
                // returned well before the 2000 ms cap.
                if (mJumpStartSpeed > 0.3) {
                    return (offset);
                }
            }
            // -1 is the end signal the runnable tests for, since every real offset is zero or
            // more.
            return (-1);
        }

        private final Runnable mAnimationRunnable = new Runnable() {
            @Override
            public void run() {
                int offset = getCurrentOffset();
                if (offset >= 0) {
                    // SIDE_LEFT lowers scrollX and reveals the previous page; SIDE_RIGHT raises it
                    // and reveals the next one.
                    mViewPager.scrollTo(mSide == SIDE_LEFT ? (mStartOffset - offset) : (mStartOffset + offset), 0);
                    getHandler().postDelayed(mAnimationRunnable, UPDATE_INTERVAL);
                } else {
                    // Snaps back to the recorded start offset so the pager is left exactly where
                    // it was.
                    mViewPager.scrollTo(mStartOffset, 0);
                    stop();
                }
            }
        };
    };

    private final ViewPager.OnPageChangeListener mViewPagerOnPageChangeListener =
            new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageSelected(int position) {
                    // A real page change ends the hint, refreshes buttons, title and menu for the
                    // new page, and closes any open menu or call group.
                    mViewPagerAnimator.stop();
                    updateControls();
                    hideMenu();
                    hideCallButtonsGroup();
                }
            };

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Initialization
    ///////////////////////////////////////////////////////////////////////////////////////////

    private void updateControls() {
        final int currentIndex = mViewPager.getCurrentItem();
        final int pagesCount = (mViewPager.getAdapter() != null ? mViewPager.getAdapter().getCount() : 0);
        // The last page is the add-account page, so with 4 pages only indices 0 to 2 count as
        // account pages; with no adapter, pagesCount is 0 and no index qualifies.
        final boolean accountPage = (currentIndex >= 0) && (currentIndex < pagesCount - 1);

        mBtnCall.setVisibility(accountPage ? View.VISIBLE : View.GONE);
        mPageIndicator.updateParams(mViewPager);
        // The indicator is disabled while the add-account page is showing.
        mPageIndicator.setEnabled(accountPage);

        mTitle.setText(accountPage ? R.string.account_information : R.string.add_account);
        refreshMenu();
    }

    private void refreshProfiles() {
        // Save current profile and index
        final CallProfile currentCallProfile = getCurrentCallProfile();
        final int index = mViewPager.getCurrentItem();

        // The outgoing adapter's cache is invalidated before it is replaced by an adapter built
        // from a fresh database read.
        if (mViewPager.getAdapter() instanceof CallProfilesAdapter) {
            ((CallProfilesAdapter) mViewPager.getAdapter()).invalidateCache();
        }

        mViewPager.setAdapter(new CallProfilesAdapter(this, DbHelper.getCallProfiles(this), mCallProfilesAdapterListener));
        // The same listener object is set again on every refresh.
        mViewPager.setOnPageChangeListener(mViewPagerOnPageChangeListener);

        // Return to the saved profile, or to the index
        if (currentCallProfile != null) {
            final int id = currentCallProfile.getId();
            // An id of -1 is treated as a profile with no stored id; a profile that was deleted is
            // not found by the scan either, and both cases fall back to the saved position.
            if ((id == -1) || !showCallProfileById(id)) {
                showCallProfileByIndex(index);
            }
        } else {
            showCallProfileByIndex(index);
        }

        updateControls();
    }

    private boolean showCallProfileById(int id) {
        final PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter != null) {
            // Linear scan from the first page; the first profile whose id matches is selected
            // without animation. The adapter is cast to CallProfilesAdapter, the only type
            // refreshProfiles installs.
            for (int i = 0; i < adapter.getCount(); ++i) {
                final CallProfilesAdapter.Pages.Page page =
                        (CallProfilesAdapter.Pages.Page) ((CallProfilesAdapter) adapter).getItemAt(i);
                if (page instanceof CallProfilesAdapter.Pages.CallProfilePage) {
                    final CallProfile callProfile = ((CallProfilesAdapter.Pages.CallProfilePage) page).mCallProfile;
                    if (callProfile.getId() == id) {
                        mViewPager.setCurrentItem(i, false);
                        return (true);
                    }
                }
            }
        }
        return (false);
    }

    private boolean showCallProfileByIndex(final int index) {
        // A count above 1 means at least one profile page exists besides the add-account page; the
        // index is clamped into range, so -2 becomes 0 and 9 with 4 pages becomes 3.
        if ((mViewPager.getAdapter() != null) && (mViewPager.getAdapter().getCount() > 1)) {
            final int indexToSelect = Math.max(0, Math.min(index, mViewPager.getAdapter().getCount() - 1));
            mViewPager.setCurrentItem(indexToSelect, false);
            return (true);
        }
        return (false);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // On Back Pressed
    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        // Back closes, in order, the menu, then the call group, then leaves the add-account page;
        // only when none applies does it finish the activity.
        if (isMenuVisible()) {
            hideMenu();
        } else if (mCallBtnsGroupView.getVisibility() == View.VISIBLE) {
            hideCallButtonsGroup();
        } else if ((mViewPager.getAdapter() != null) &&
                (mViewPager.getAdapter().getCount() > 1) &&
                (mViewPager.getCurrentItem() == mViewPager.getAdapter().getCount() - 1)) {
            // With 4 pages and the add-account page at index 3 showing, back moves to index 2, the
            // last profile.
            mViewPager.setCurrentItem(mViewPager.getAdapter().getCount() - 2, true);
        } else {
            finish();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Call profiles handling
    ///////////////////////////////////////////////////////////////////////////////////////////

    private CallProfile getCurrentCallProfile() {
        // Returns null when there is no adapter yet or when the current page is not a profile
        // page, such as the add-account page.
        final PagerAdapter pagerAdapter = mViewPager.getAdapter();
        if (pagerAdapter instanceof CallProfilesAdapter) {
            final CallProfilesAdapter.Pages.Page page = (CallProfilesAdapter.Pages.Page)
                    ((CallProfilesAdapter) pagerAdapter).getItemAt(mViewPager.getCurrentItem());
            if (page instanceof CallProfilesAdapter.Pages.CallProfilePage) {
                return (((CallProfilesAdapter.Pages.CallProfilePage) page).mCallProfile);
            }
        }
        return (null);
    }

    private void startPstnCall(final CallProfile callProfile) {
        TelephonyActivity.launch(this, callProfile);
    }

    private void startConfCall() {
        final CallProfile callProfile = getCurrentCallProfile();
        // Access token is obsolete?
        if ((callProfile instanceof OnlineCallProfileFCCType2) &&
                TextUtils.isEmpty(((OnlineCallProfileFCCType2) callProfile).getAccessToken())) {
            final Bundle args = new Bundle();
            args.putSerializable("KEY_CALL_PROFILE", callProfile);
            getDialogsController().showDialog(DLG_RELOGIN, args);
        } else if (callProfile != null) {
            final Intent intent = new Intent(AbsMainActivity.this, ConfControlCallActivity.class);
            intent.putExtra("KEY_CALL_PROFILE", callProfile);
            // With these flags an existing call screen in the task is brought to the front rather
            // than stacked again.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, REQUEST_CODE_CALL);
            // Sessions are counted only while the review prompt is still enabled, so once it has
            // been shown and disabled the counter stops growing.
            if (Preferences.getShowReviewPrompt(this)) {
                Preferences.incrementSessionsCounter(this);
            }
        }
    }

    private void startVoIPCall() {
        final CallProfile callProfile = getCurrentCallProfile();
        // Access token is obsolete?
        if ((callProfile instanceof OnlineCallProfileFCCType2) &&
                TextUtils.isEmpty(((OnlineCallProfileFCCType2) callProfile).getAccessToken())) {
            final Bundle args = new Bundle();
            args.putSerializable("KEY_CALL_PROFILE", callProfile);
            getDialogsController().showDialog(DLG_RELOGIN, args);
        } else if (callProfile != null) {
            final Intent intent = new Intent(AbsMainActivity.this, VoiceCallActivity.class);
            intent.putExtra("KEY_CALL_PROFILE", callProfile);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, REQUEST_CODE_CALL);
            if (Preferences.getShowReviewPrompt(this)) {
                Preferences.incrementSessionsCounter(this);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Call buttons
    ///////////////////////////////////////////////////////////////////////////////////////////

    private void toggleCallButtonsGroup() {
        // Tests for not VISIBLE, so the INVISIBLE state left by hideCallButtonsGroup counts as
        // closed.
        if (mCallBtnsGroupView.getVisibility() != View.VISIBLE) {
            showCallButtonsGroup();
        } else {
            hideCallButtonsGroup();
        }
    }

    private void showCallButtonsGroup() {
        if (mCallBtnsGroupView.getVisibility() != View.VISIBLE) {
            final CallProfile callProfile = getCurrentCallProfile();
            final boolean isCallProfile = (callProfile != null);
            final boolean isOnlineCallProfile = callProfile instanceof AbsOnlineCallProfile;
            // Same gate as the conference preferences item in refreshMenu: an FCCType2 profile
            // with an online id on a client other than CLIENT_FCCI.
            boolean confAllowed = isOnlineCallProfile && ((AbsOnlineCallProfile) callProfile).hasOnlineId() &&
                    (callProfile instanceof OnlineCallProfileFCCType2) && (BuildConfiguration.getInstance().getClient() != BuildConfiguration.CLIENT_FCCI);

            // The conference button also needs the profile's active access code type to be
            // ACCESS_CODE_HOST.
            boolean confCall = confAllowed && ((OnlineCallProfileFCCType2) callProfile).getActiveAccessCodeType() == OnlineCallProfileFCCType2.ACCESS_CODE_HOST;

            // The PSTN button needs both a profile and an installed telephony app.
            final boolean pstnCall = isCallProfile && PlatformUtils.isTelephonyAppInstalled(this);

            mBtnVoIPCall.setVisibility(isCallProfile ? View.VISIBLE : View.GONE);
            mBtnConfCall.setVisibility(confCall ? View.VISIBLE : View.GONE);
            mBtnPstnCall.setVisibility(pstnCall ? View.VISIBLE : View.GONE);

            mBtnPstnCall.setText(getString(R.string.call_pstn,
                    isCallProfile ? PhoneNumberUtils.format(callProfile.getActiveDialInPhoneNumber()) : ""));

            // While the group is open the call button shows a back icon; hideCallButtonsGroup puts
            // the call icon back.
            mBtnCall.setImageResource(R.drawable.fcc_ic_back_selector);
            mCallBtnsGroupView.setVisibility(View.VISIBLE);

            // Each branch below rewrites the PSTN label set just above: online profiles use the
            // active country's conference number or clear the text when there is no active
            // country, other profiles use the display dial-in number, and no profile clears it.
            if (callProfile instanceof AbsOnlineCallProfile) {
                final CountryProfile countryProfile =
                        ((AbsOnlineCallProfile) callProfile).getActiveCountryProfile();
                if (countryProfile != null) {
                    mBtnPstnCall.setText(getString(R.string.call_pstn,
                            countryProfile.getConferenceNumberForDialer()));
                } else {
                    mBtnPstnCall.setText(null);
                }
            } else if (callProfile != null){
                mBtnPstnCall.setText(getString(R.string.call_pstn,
                        callProfile.getActiveDisplayDialInPhoneNumber()));
            } else {
                mBtnPstnCall.setText(null);
            }
        }
    }

    private void hideCallButtonsGroup() {
        if (mCallBtnsGroupView.getVisibility() == View.VISIBLE) {
            mBtnCall.setImageResource(R.drawable.fcc_ic_call_selector);
            // INVISIBLE rather than GONE keeps the group's layout space while hidden.
            mCallBtnsGroupView.setVisibility(View.INVISIBLE);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Dialogs
    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected Dialog createDialog(int id, final Bundle args) {
        // Several dialogs are shown with null args, so the profile is read only when the Bundle
        // exists and carries the key.
        CallProfile callProfile = null;
        if ((args != null) && args.containsKey("KEY_CALL_PROFILE")) {
            callProfile = (CallProfile) args.getSerializable("KEY_CALL_PROFILE");
        }

        // -1 stands for no profile; the delete and relogin branches both test for it before
        // acting.
        final int callProfileId = (callProfile != null) ? callProfile.getId() : -1;
        Dialog dialog = null;

        if (id == DLG_DELETE_CONFIRMATION) {
            final int profileId = callProfileId;
            dialog = TwoButtonsDialog.create(this,
                    true,
                    getString(R.string.delete_account_confirmation),
                    getString(R.string.cancel),
                    getString(R.string.ok), new TwoButtonsDialog.Listener() {
                        @Override
                        public void onLeftBtnClick() {
                        }

                        @Override
                        public void onRightBtnClick() {
                            // Nothing is deleted when the dialog was opened without a profile id.
                            if (profileId != -1) {
                                Tracker.getInstance().trackEvent("Account::Delete");
                                DbHelper.deleteCallProfile(AbsMainActivity.this, profileId);
                                // Moves off the doomed profile before refreshing: with 3 profiles
                                // plus the add page (4 pages) and profile 2 showing, index 1 is
                                // selected; refreshProfiles then finds that profile by id. Without
                                // the move, the deleted profile's id would not be found and index
                                // 2 of the new 3-page adapter would be the add-account page.
                                if ((mViewPager.getAdapter() != null) &&
                                        (mViewPager.getAdapter().getCount() > 2) &&
                                        (mViewPager.getCurrentItem() >= mViewPager.getAdapter().getCount() - 2)) {
                                    showCallProfileByIndex(mViewPager.getAdapter().getCount() - 3);
                                }
                                // Rebuilds pages from the database so the deleted profile
                                // disappears.
                                refreshProfiles();
                            }
                        }
                    });
        } else if (id == DLG_INVITE_PARTICIPANT) {
            dialog = InviteDialog.create(this, callProfile);
        } else if (id == DLG_APP_UPDATE_REQUIRED) {
            dialog = OneButtonDialog.create(this,
                    false,
                    getString(R.string.app_update_required_dlg),
                    getString(R.string.ok),
                    new OneButtonDialog.Listener() {
                        @Override
                        public void onBtnClick() {
                            // false lets redirectToMarket fall back to the website when the store
                            // app is absent; the activity finishes after the redirect attempt
                            // either way.
                            redirectToMarket(false);
                            finish();
                        }
                    });
        } else if (id == DLG_MESSAGE) {
            dialog = OneButtonDialog.createSimpleNotificationDialog(this,
                    args.getString(KEY_MESSAGE));
        } else if (id == DLG_REVIEW_PROMPT) {
            dialog = TwoButtonsDialog.create(this,
                    false,
                    getString(R.string.review_app_prompt, getString(R.string.app_name)),
                    getString(R.string.cancel),
                    getString(R.string.ok), new TwoButtonsDialog.Listener() {
                        @Override
                        public void onLeftBtnClick() {
                        }

                        @Override
                        public void onRightBtnClick() {
                            // true forces the store URL whether or not the store app is installed.
                            redirectToMarket(true);
                            finish();
                        }
                    });
        } else if (id == DLG_FIRST_ACCOUNT) {
            dialog = FirstAccountDialog.create(this, new FirstAccountDialog.Listener() {
                @Override
                public void onBtnClick() {
                    // Bounces to the right, hinting at the next page once the first account
                    // exists.
                    mViewPagerAnimator.start(ViewPagerAnimator.SIDE_RIGHT);
                }
            });
        } else if (id == DLG_INTERNATIONAL_NUMBERS) {
            // Only shown from onPhoneNumberViewClick for an AbsOnlineCallProfile, which is why
            // both casts to that type appear here.
            final CallProfile profile = callProfile;
            dialog = CallProfileCountriesDialog.create(this,
                    (AbsOnlineCallProfile) callProfile,
                    new CallProfileCountriesDialog.Listener() {
                        @Override
                        public void onCountrySelected(CountryProfile country) {
                            copyCallProfilePstnUrl((AbsOnlineCallProfile) profile, country);
                        }
                    });
        } else if (id == DLG_RELOGIN) {
            final int profileId = callProfileId;
            dialog = TwoButtonsDialog.create(this,
                    true,
                    getString(R.string.account_obsolete_format),
                    getString(R.string.cancel),
                    getString(R.string.ok),
                    new TwoButtonsDialog.Listener() {
                        @Override
                        public void onLeftBtnClick() {
                        }

                        @Override
                        public void onRightBtnClick() {
                            final Intent intent = new Intent(AbsMainActivity.this, LoginActivity.class);
                            if (profileId != -1) {
                                // Without a profile id, LoginActivity is started with no extra.
                                intent.putExtra("KEY_CALL_PROFILE_ID", profileId);
                            }
                            startActivityForResult(intent, REQUEST_CODE_COMMON);
                        }
                    });
        } else {
            dialog = super.createDialog(id, args);
        }

        return (dialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_COMMON) {
            // A returned profile is stored and selected; with no profile in the result the pages
            // are still refreshed, since the child may have changed the database itself.
            final CallProfile callProfile = (data != null ? (CallProfile) data.getSerializableExtra("KEY_CALL_PROFILE") : null);
            if (callProfile != null) {
                // Measured before saving: a count of 1 means only the add-account page existed, so
                // this profile is the first one.
                final boolean firstProfile = ((mViewPager.getAdapter() != null) && (mViewPager.getAdapter().getCount() == 1));
                // An id of -1 means nothing was stored, so no refresh or selection happens;
                // otherwise the new profile's page is shown.
                final long id = DbHelper.updateCallProfile(this, callProfile);
                if (id != -1L) {
                    refreshProfiles();
                    showCallProfileById((int) id);
                }
                if (firstProfile) {
                    // Shown after the first profile is added, and only in that case.
                    getDialogsController().showDialog(DLG_FIRST_ACCOUNT, null);
                }
            } else {
                refreshProfiles();
            }
        } else if (requestCode == REQUEST_CODE_CALL) {
            // Checked on every return from a call screen; the prompt fires once, because it is
            // disabled before being shown.
            if (Preferences.getShowReviewPrompt(this) &&
                    (Preferences.getSessionsCounter(this) > SHOW_REVIEW_PROMPT_COUNTER)) {
                // Disable for the future
                Preferences.setShowReviewPrompt(this, false);
                getDialogsController().showDialog(DLG_REVIEW_PROMPT, null);
            }
        }
    }

    private void copyCallProfilePstnUrl(final AbsOnlineCallProfile callProfile,
                                        final CountryProfile countryProfile) {
        // Builds the URL for the country picked in the dialog rather than the profile's active
        // one.
        final String pstnUrl = callProfile.getActiveDialinPstnUrl(this, countryProfile);
        copyCallProfilePstnUrl(pstnUrl);
    }

    private void copyCallProfilePstnUrl(final String pstnUrl) {
        // Copies to the clipboard and then confirms with a one-button message dialog.
        Clipboard.copyTextToClipboard(this, pstnUrl);
        final Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, getString(R.string.phone_number_copied));
        getDialogsController().showDialog(DLG_MESSAGE, args);
    }

    private void redirectToMarket(boolean forceUseMarketUrl) {
        try {
            // Uses the store URL when forced or when the store app is installed, and the website
            // URL otherwise.
            final String url = (forceUseMarketUrl || PlatformUtils.isGooglePlayAppInstalled(this) ?
                    BuildConfiguration.getInstance().getMarketUrl() :
                    BuildConfiguration.getInstance().getWebSiteUrl());
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            LOGGER.e("Failed to redirect to market", e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Application Configuration loading task
    ///////////////////////////////////////////////////////////////////////////////////////////

    public void stopLoadAppConfigurationTask() {
        if (mLoadAppConfigurationTask != null) {
            mLoadAppConfigurationTask.cancel();
            mLoadAppConfigurationTask = null;
        }
    }

    public void startLoadAppConfigurationTask() {
        // Does nothing while a load is already running, so repeated resumes do not stack tasks.
        if (mLoadAppConfigurationTask == null) {
            mLoadAppConfigurationTask = new LoadAppConfigurationTask(mAppConfigurationFactory,
                    mLoadAppConfigurationTaskListener);
            mLoadAppConfigurationTask.execute();
        }
    }

    private final AbsAsyncTask.Listener<Void, LoadAppConfigurationTask.Result> mLoadAppConfigurationTaskListener =
            new AbsAsyncTask.Listener<Void, LoadAppConfigurationTask.Result>() {
                @Override
                public void onAsyncTaskFinished(AbsAsyncTask<Void, LoadAppConfigurationTask.Result> task,
                                                LoadAppConfigurationTask.Result result) {
                    // Cleared first so that a later onResume can start a new load whatever the
                    // result.
                    mLoadAppConfigurationTask = null;
                    // The instanceof test also rejects a null configuration, so mAppConfiguration
                    // only ever receives a real AppConfiguration.
                    if ((result != null) && (result.mAppConfiguration instanceof AppConfiguration)) {
                        mAppConfiguration = (AppConfiguration) result.mAppConfiguration;
                        // The update check runs only in production builds; the required-update
                        // dialog then sends the user to the store and finishes the activity.
                        if (BuildConfiguration.getInstance().isProduction() &&
                                mAppConfiguration.isAppUpdateRequired(AbsMainActivity.this)) {
                            getDialogsController().showDialog(DLG_APP_UPDATE_REQUIRED, null);
                        }
                    }
                }
            };
}
