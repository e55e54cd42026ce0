/*
 * Shows and edits the conference preferences of one online call profile. The activity takes the
 * profile from its saved state or launch extras and closes unless it is an
 * OnlineCallProfileFCCType2. Otherwise it hands the profile's online id and access token to
 * ConfPreferencesView, which runs the load and save tasks. The view reports each state change
 * through its listener, and updateControls then rebuilds which buttons, message text, preference
 * view and progress dialog are visible. mTriedToSave carries a save attempt across callbacks so
 * the activity can close once the view comes back to state 1.
 */
package com.telvovia.sipphone.fcccommon.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.MemoryLeaksManager;
import com.telvovia.commonlib.utils.Uuid;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType2;
import com.telvovia.sipphone.fcccommon.ui.dialog.OneButtonDialog;
import com.telvovia.sipphone.fcccommon.ui.view.ConfPreferencesView;

/**
 * Activity to manage Conference Preferences
 */

public class ConfPreferencesActivity extends AbsMenuActivity {

    /**
     * Bundle key under which the info-mark tag travels from onInfoMarkClick to createDialog.
     */
    private static final String KEY_MESSAGE = "KEY_MESSAGE";

    /**
     * Generated when the class loads rather than fixed; it only has to match between showDialog
     * and createDialog.
     */
    private static final int DLG_MESSAGE = Uuid.genAbsIntUuid();

    /**
     * Set only by initState, and written back in onSaveInstanceState so a recreated activity finds
     * the same profile.
     */
    private AbsOnlineCallProfile mCallProfile = null;

    private ConfPreferencesView mPreferencesView = null;
    private TextView mMessageText = null;
    private View mBtnApply = null;
    private View mBtnBack = null;
    private View mMenuItemReload = null;
    /**
     * Owned by showProgress and hideProgress; showProgress dismisses any held dialog first, so at
     * most one is kept here.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * Set when the view leaves state 3 and cleared by a later state other than 0 or 1; while set,
     * reaching state 1 closes the activity.
     */
    private boolean mTriedToSave = false;
    /**
     * Set in onDestroy so a state callback that arrives afterwards cannot open a progress dialog
     * on a destroyed activity.
     */
    private boolean mIsDestroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MemoryLeaksManager.getInstance().monitorObject(this);
        setContentView(R.layout.fcc_conf_preferences);

        mPreferencesView = (ConfPreferencesView) findViewById(R.id.preferences);
        mMessageText = (TextView) findViewById(R.id.message_text);
        mBtnApply = findViewById(R.id.btn_apply);
        mBtnBack = findViewById(R.id.btn_back);
        mMenuItemReload = findViewById(R.id.menu_item_reload);

        // The listener is registered before initState calls setProfile, so any state change that
        // setProfile causes already reaches updateControls.
        mPreferencesView.setListener(new ConfPreferencesView.Listener() {
            @Override
            public void onStateChanged(int prevState, int newState) {
                updateControls(newState);

                // Close once a save attempt has brought the view back to its idle state
                if (mTriedToSave && (newState == 1)) {
                    finish();

                } else if (prevState == 3) {
                    // Example: a change from 3 to 0 sets the flag here, and the following 0 to 1
                    // closes the activity. A direct 3 to 1 also lands here, because the first test
                    // is checked while the flag is still false.
                    mTriedToSave = true;

                } else if (mTriedToSave && (newState != 0)) {
                    // Once the flag is set, a state other than 0 or 1, such as the error states 5
                    // or 6, clears it so the activity stays open to show the message.
                    mTriedToSave = false;
                }
            }

            @Override
            public void onInfoMarkClick(String tag) {
                final Bundle bundle = new Bundle();
                bundle.putString(KEY_MESSAGE, tag);
                // The tag itself becomes the dialog text and reaches createDialog through the
                // bundle.
                getDialogsController().showDialog(DLG_MESSAGE, bundle);
            }
        });

        mBtnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only starts the task; the state changes it produces drive the controls and the
                // close logic in the listener above.
                mPreferencesView.startPreferencesSaveTask();
            }
        });

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mMenuItemReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
                // Hides the menu first, then reloads through the view; the resulting states reach
                // updateControls like any others.
                mPreferencesView.startPreferencesLoadTask(true);
            }
        });

        initState(savedInstanceState);
    }

    /**
     * Prefers saved state over launch extras, so a recreated activity uses the profile stored by
     * onSaveInstanceState. A missing profile, or any type other than OnlineCallProfileFCCType2,
     * finishes the activity. setProfile is called only on first creation, not after recreation.
     */
    private void initState(Bundle savedInstanceState) {
        Bundle bundle;
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            bundle = getIntent().getExtras();
        }
        if (bundle != null) {
            final CallProfile profile =
                    (CallProfile) bundle.getSerializable("KEY_CALL_PROFILE");
            if (profile instanceof AbsOnlineCallProfile) {
                mCallProfile = (AbsOnlineCallProfile) profile;
            }
        }

        if (!(mCallProfile instanceof OnlineCallProfileFCCType2)) {
            finish();

        } else if (savedInstanceState == null) {
            // The access token exists only on OnlineCallProfileFCCType2, which is why the stricter
            // type check above guards this call.
            mPreferencesView.setProfile(mCallProfile.getOnlineId(),
                    ((OnlineCallProfileFCCType2) mCallProfile).getAccessToken(), true);
        }
    }

    @Override
    protected void onDestroy() {
        // Marked before hideProgress so that any later showProgress call creates no dialog.
        mIsDestroyed = true;
        hideProgress();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("KEY_CALL_PROFILE", mCallProfile);
    }

    /**
     * Starts with everything hidden and the progress dialog dismissed, then shows only what the
     * state needs. For example, state 3 shows the preferences and Back under a progress dialog,
     * while state 1 shows the preferences and Apply with no dialog.
     */
    private void updateControls(int state) {
        // Hide everything
        hideProgress();
        mBtnApply.setVisibility(View.GONE);
        mBtnBack.setVisibility(View.GONE);
        mPreferencesView.setVisibility(View.GONE);
        mMessageText.setVisibility(View.GONE);
        // States 5 and 6 attach a retry handler, so it is cleared here to keep a later state from
        // inheriting it.
        mMessageText.setOnClickListener(null);

        // Show elements for the state reported by the preferences view
        switch (state) {
            // These states show only Back plus the progress dialog.
            case 0:
            case 2:
            case 4:
                mBtnBack.setVisibility(View.VISIBLE);
                showProgress();
                break;

            case 1:
                mBtnApply.setVisibility(View.VISIBLE);
                mPreferencesView.setVisibility(View.VISIBLE);
                break;

            case 3:
                mBtnBack.setVisibility(View.VISIBLE);
                mPreferencesView.setVisibility(View.VISIBLE);
                showProgress();
                break;

            case 5:
                mBtnBack.setVisibility(View.VISIBLE);
                mMessageText.setVisibility(View.VISIBLE);
                mMessageText.setText(getString(R.string.conference_preferences_status_load_error));
                mMessageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the message restarts the load task.
                        mPreferencesView.startPreferencesLoadTask(true);
                    }
                });
                break;

            case 6:
                mBtnBack.setVisibility(View.VISIBLE);
                mMessageText.setVisibility(View.VISIBLE);
                mMessageText.setText(getString(R.string.conference_preferences_status_save_error));
                mMessageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A save error is also answered by reloading, not by saving again.
                        mPreferencesView.startPreferencesLoadTask(true);
                    }
                });
                break;

            case 7:
                mBtnBack.setVisibility(View.VISIBLE);
                mMessageText.setVisibility(View.VISIBLE);
                mMessageText.setText(getString(R.string.err_invalid_credentials));
                // The credentials error has no tap action.
                mMessageText.setOnClickListener(null);
                break;

            default:
                // A state outside 0 to 7 reaches Assert.ASSERT with every control already hidden.
                Assert.ASSERT();
        }
    }

    /**
     * Does nothing when no dialog is held, so onDestroy and every updateControls call can invoke
     * it freely.
     */
    private void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void showProgress() {
        hideProgress();
        if (!mIsDestroyed) {
            mProgressDialog = new ProgressDialog(this);
            // Back can cancel the dialog but a touch outside cannot; cancelling closes the whole
            // activity, not just the dialog.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(getString(R.string.please_wait_message));
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            mProgressDialog.show();
        }
    }

    @Override
    protected Dialog createDialog(int id, Bundle bundle) {
        if (id == DLG_MESSAGE) {
            // The message text comes from the bundle built in onInfoMarkClick.
            return OneButtonDialog.createSimpleNotificationDialog(this, bundle.getString(KEY_MESSAGE));
        }
        return super.createDialog(id, bundle);
    }
}
