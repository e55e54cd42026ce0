/*
 * Shows the recordings of an online call profile as a paged list, fetched page by page through a
 * static GetRecordingsTask and played through the VoIP service. The adapter's loading-row flag
 * drives paging: while it is set, scrolling to the end fetches the next page, and a page shorter
 * than PAGE_SIZE clears it. Tapping a live recording asks the service to play its URL. Media
 * player state messages from the service mark the playing row and open the player screen. Loaded
 * items, the date filter and the finished flag go into the instance state and are restored in
 * initState, while a progress dialog covers service start-up and the first page.
 */
package com.telvovia.sipphone.fcccommon.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telvovia.commonlib.async.AbsAsyncTask;
import com.telvovia.commonlib.media.MediaPlayerState;
import com.telvovia.commonlib.tracker.Tracker;
import com.telvovia.commonlib.utils.KeyboardUtils;
import com.telvovia.commonlib.utils.Uuid;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType2;
import com.telvovia.sipphone.fcccommon.model.Recording;
import com.telvovia.sipphone.fcccommon.service.CallState;
import com.telvovia.sipphone.fcccommon.task.GetRecordingsTask;
import com.telvovia.sipphone.fcccommon.ui.dialog.OneButtonDialog;
import com.telvovia.sipphone.fcccommon.ui.dialog.SelectDateTimeDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OnlineCallProfileRecordingsActivity extends AbsMenuActivity {

    private static final String KEY_MESSAGE = "KEY_MESSAGE";
    private static final String KEY_RECORDINGS = "KEY_RECORDINGS";
    private static final String KEY_LOADING_FINISHED = "KEY_LOADING_FINISHED";
    private static final String KEY_FILTER_CALENDAR = "KEY_FILTER_CALENDAR";

    private static final int DLG_MESSAGE = Uuid.genAbsIntUuid();
    private static final int DLG_SET_FILTER = Uuid.genAbsIntUuid();

    private static final int TIMING_REFRESH_DELAY = 30000;

    public static final int PAGE_SIZE = 20;

    /**
     * Static, so the reference outlives one activity instance; initUi reattaches a running task to
     * the new listener after recreation. Null means no fetch is running, and the scroll listener
     * and updateProgressDialog rely on that.
     */
    private static GetRecordingsTask sGetRecordingsTask = null;

    private AbsOnlineCallProfile mCallProfile = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * Defaults to the current time until saved state or the filter dialog sets it; its millisecond
     * value is passed to every fetch.
     */
    private Calendar mFilterCalendar = Calendar.getInstance();
    /**
     * Last player state seen, kept so onMediaPlayerStateUpdated reacts only to changes.
     */
    private final MediaPlayerState mMediaPlayerState = new MediaPlayerState();

    private View mBtnBack = null;
    private View mMenuItemSetFilter = null;
    private ListView mRecordingsListView = null;
    private View mNoRecordingsView = null;

    /**
     * Clears the static task first so updateProgressDialog and the scroll listener see no fetch in
     * progress. On success a short page ends paging, e.g. 13 of 20 items hides the loading row
     * while a full 20 keeps it. On failure the loading row is dropped so scrolling does not retry
     * at once, and an error dialog is shown.
     */
    private final AbsAsyncTask.Listener<Void, GetRecordingsTask.Result> mGetRecordingsTaskListener = new AbsAsyncTask.Listener<Void, GetRecordingsTask.Result>() {
        @Override
        public void onAsyncTaskFinished(final AbsAsyncTask<Void, GetRecordingsTask.Result> task,
                                        GetRecordingsTask.Result result) {
            sGetRecordingsTask = null;
            updateProgressDialog();
            if (result != null && result.mError == null && result.mRecordings != null) {
                mNoRecordingsView.setVisibility(View.GONE);
                // Reattaches the empty view that startGetRecordingsTask removed, so the
                // no-recordings text can appear only after a fetch ends.
                mRecordingsListView.setEmptyView(mNoRecordingsView);
                addRecordingsToListView(result.mRecordings.getRecordings(), result.mRecordings.getRecordings().size() < PAGE_SIZE);
            } else {
                mNoRecordingsView.setVisibility(View.GONE);
                mRecordingsListView.setEmptyView(mNoRecordingsView);
                updateListViewRecordings(true);
                if (result != null && result.mError != null) {
                    showError(result.mError.getDescription(OnlineCallProfileRecordingsActivity.this));
                } else {
                    showError(getString(R.string.err_internal));
                }
            }
        }
    };

    /**
     * Rebinds all rows every TIMING_REFRESH_DELAY ms, which recomputes the relative times the
     * adapter shows; it reposts itself and runs only between onResume and onPause.
     */
    private final Runnable mTimingRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            getListViewAdapter().notifyDataSetChanged();
            getHandler().postDelayed(mTimingRefreshRunnable, TIMING_REFRESH_DELAY);
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        setContentView(R.layout.fcc_online_call_profile_recordings);
        // initUi must run first, because initState fills the adapter that initUi installs.
        initUi();
        initState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        hideCustomProgressDialog();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("KEY_CALL_PROFILE", mCallProfile);
        outState.putSerializable(KEY_FILTER_CALENDAR, mFilterCalendar);
        // Saving the items lets a recreated activity skip the refetch. The finished flag is the
        // inverse of the loading row, so an empty list, whose row is always hidden, is saved as
        // finished.
        outState.putParcelableArray(KEY_RECORDINGS, getListViewRecordings().toArray(new Recording[getListViewRecordings().size()]));
        outState.putBoolean(KEY_LOADING_FINISHED, !getListViewAdapter().getShowLoadingItem());
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateProgressDialog();
        // onPause removes this runnable, so only one refresh chain runs while the activity is
        // resumed.
        getHandler().post(mTimingRefreshRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only when the activity is finishing are the fetch cancelled and playback stopped; on
        // recreation the static task keeps running. Otherwise only this instance's dialog is
        // dismissed, and updateProgressDialog shows it again later if needed.
        if (isFinishing()) {
            stopGetRecordingsTask();
            if (getVoIPServiceConnector() != null && getVoIPServiceConnector().getVoIPClientService() != null) {
                try {
                    getVoIPServiceConnector().getVoIPClientService().stopMediaPlayer();
                } catch (final Exception e) {
                }
            }
        } else {
            hideCustomProgressDialog();
        }
        getHandler().removeCallbacks(mTimingRefreshRunnable);
    }

    private void initUi() {
        mBtnBack = findViewById(R.id.btn_back);
        mMenuItemSetFilter = findViewById(R.id.menu_item_set_filter);
        mRecordingsListView = (ListView) findViewById(R.id.list_recordings);
        mNoRecordingsView = findViewById(R.id.text_no_recordings);

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        mMenuItemSetFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                KeyboardUtils.hideSoftKeyboard(OnlineCallProfileRecordingsActivity.this);
                getDialogsController().showDialog(DLG_SET_FILTER, null);
                hideMenu();
            }
        });

        mRecordingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                Tracker.getInstance().trackEvent("Recordings::play");
                final Recording recording = (Recording) parent.getItemAtPosition(position);
                if (getVoIPServiceConnector() != null && getVoIPServiceConnector().getVoIPClientService() != null &&
                        recording != null && recording.getDuration() > 0 && !TextUtils.isEmpty(recording.getUrl()) && !recording.isDeleted()) {
                    try {
                        getVoIPServiceConnector().getVoIPClientService().startMediaPlayer(recording.getUrl());
                    } catch (final Exception e) {
                    }
                }
            }
        });

        mRecordingsListView.setAdapter(new OnlineCallProfileRecordingsAdapter(OnlineCallProfileRecordingsActivity.this));
        mRecordingsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last visible row reaches the end, no fetch is running and the
                // loading row is shown. That row counts in totalItemCount, so scrolling it into
                // view starts the next page.
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount && sGetRecordingsTask == null && getListViewAdapter().getShowLoadingItem()) {
                    startGetRecordingsTask();
                }
            }
        });

        // A fetch left running by a previous instance is reattached, so its result lands in this
        // list; otherwise the empty view is attached.
        if (sGetRecordingsTask != null) {
            sGetRecordingsTask.attach(mGetRecordingsTaskListener);
            updateProgressDialog();
        } else {
            mNoRecordingsView.setVisibility(View.GONE);
            mRecordingsListView.setEmptyView(mNoRecordingsView);
        }
    }

    private void initState(final Bundle savedInstanceState) {
        // Saved state wins over intent extras so a recreated activity keeps its items and filter.
        // With neither, or without a profile, the activity closes.
        final Bundle bundle = (savedInstanceState != null ? savedInstanceState : getIntent().getExtras());
        if (bundle == null) {
            finish();
        } else {
            mCallProfile = (AbsOnlineCallProfile) bundle.getSerializable("KEY_CALL_PROFILE");
            if (mCallProfile == null) {
                finish();
            } else {
                final ArrayList<Recording> recordings = new ArrayList<>();
                final Parcelable[] recordingsArray = bundle.getParcelableArray(KEY_RECORDINGS);
                final boolean loadingFinished = bundle.getBoolean(KEY_LOADING_FINISHED, false);
                if (bundle.getSerializable(KEY_FILTER_CALENDAR) instanceof Calendar) {
                    mFilterCalendar = (Calendar) bundle.getSerializable(KEY_FILTER_CALENDAR);
                }

                if (recordingsArray != null) {
                    for (final Parcelable recording : recordingsArray) {
                        if (recording instanceof Recording) {
                            recordings.add((Recording) recording);
                        }
                    }
                }

                // Runs first so the loading row follows the saved flag even when nothing is
                // restored. Restored items are appended. With no items and loading unfinished, the
                // first page is fetched, as on a fresh launch where extras carry no
                // KEY_RECORDINGS, the flag reads false, and the fetch starts at offset 0.
                updateListViewRecordings(loadingFinished);
                if (recordings.size() > 0) {
                    addRecordingsToListView(recordings, loadingFinished);
                } else if (!loadingFinished) {
                    startGetRecordingsTask();
                }
            }
        }
    }

    /**
     * Reuses an existing dialog; cancelling it closes the whole activity.
     */
    private void showCustomProgressDialog() {
        if (mProgressDialog != null) {
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        } else {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(this.getString(R.string.please_wait_message));
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    finish();
                }
            });
            mProgressDialog.show();
        }
    }

    private void hideCustomProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void updateProgressDialog() {
        // Shown while the VoIP service is not ready, or while a fetch runs on an empty list. Later
        // pages rely on the adapter's loading row instead.
        if (!isFinishing() && (!isVoIPServiceInitialized() || (sGetRecordingsTask != null && getListViewRecordingsCount() == 0))) {
            showCustomProgressDialog();
        } else {
            hideCustomProgressDialog();
        }
    }

    private void showError(final String errorMessage) {
        final Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, errorMessage);
        getDialogsController().showDialog(DLG_MESSAGE, args);
    }

    private void startGetRecordingsTask() {
        // Cancels any running fetch so only one task exists at a time.
        stopGetRecordingsTask();

        // The offset is the number of items already listed, so 40 loaded recordings give offset 40
        // for the third page.
        final int offset = getListViewRecordingsCount();
        // Only OnlineCallProfileFCCType2 profiles build a task; for others sGetRecordingsTask
        // stays null after the stop above, and nothing runs.
        if (mCallProfile instanceof OnlineCallProfileFCCType2) {
            sGetRecordingsTask = new GetRecordingsTask(this, mCallProfile.getOnlineId(),
                    ((OnlineCallProfileFCCType2) mCallProfile).getAccessToken(), offset, PAGE_SIZE,
                    0, mFilterCalendar.getTimeInMillis(), mGetRecordingsTaskListener);
        }

        if (sGetRecordingsTask != null) {
            sGetRecordingsTask.execute();
        }

        mNoRecordingsView.setVisibility(View.GONE);
        // Detaching the empty view keeps the no-recordings text hidden while the list is empty
        // during loading.
        mRecordingsListView.setEmptyView(null);
        updateProgressDialog();
    }

    private void stopGetRecordingsTask() {
        if (sGetRecordingsTask != null) {
            sGetRecordingsTask.cancel();
            sGetRecordingsTask = null;
        }
        // Reattaches the empty view even when no task was running.
        mNoRecordingsView.setVisibility(View.GONE);
        mRecordingsListView.setEmptyView(mNoRecordingsView);
        updateProgressDialog();
    }

    private void onMediaPlayerStateUpdated(final MediaPlayerState mediaPlayerState) {
        // Compares state and media id with the last ones seen, so repeated identical messages do
        // not reopen the player. A non-idle state marks the row whose URL equals the media id and
        // opens RecordingPlayerActivity with SINGLE_TOP, so a player already on top is reused;
        // idle clears the mark.
        if (mMediaPlayerState.getState() != mediaPlayerState.getState() || !TextUtils.equals(mMediaPlayerState.getMediaId(), mediaPlayerState.getMediaId())) {
            mMediaPlayerState.assign(mediaPlayerState);
            if (mMediaPlayerState.getState() != MediaPlayerState.STATE_IDLE) {
                getListViewAdapter().setPlayingMediaId(mMediaPlayerState.getMediaId());
                final Intent intent = new Intent(this, RecordingPlayerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else {
                getListViewAdapter().setPlayingMediaId(null);
            }
            getListViewAdapter().notifyDataSetChanged();
        }
    }

    /*
     * On VoIP service initialized event
     */
    @Override
    protected void onVoIPServiceInitialized(final CallState callState, final MediaPlayerState mediaPlayerState, final int currentAudioRoute, final int availableAudioRoutes) {
        // Once the service is ready the dialog may be hidden, and the current player state is
        // applied so a recording already playing is marked.
        updateProgressDialog();
        onMediaPlayerStateUpdated(mediaPlayerState);
    }

    /*
     * On VoIP service message
     */
    @Override
    protected void onVoIPServiceMessage(final Message msg) {
        super.onVoIPServiceMessage(msg);
        // Messages are ignored before the service is initialized or while finishing.
        if (isVoIPServiceInitialized() && !isFinishing()) {
            switch (msg.what) {
                case 20:
                    // Media player state update
                    onMediaPlayerStateUpdated((MediaPlayerState) msg.obj);
                    break;

                default:
                    break;
            }
        }
    }

    /*
     * Dialogs
     */
    @Override
    protected Dialog createDialog(final int id, final Bundle args) {
        // The message text comes from the args that showError builds.
        if (id == DLG_MESSAGE) {
            return OneButtonDialog.createSimpleNotificationDialog(this, args.getString(KEY_MESSAGE));
        } else if (id == DLG_SET_FILTER) {
            // A chosen date replaces the filter, clears the list and fetches again with the new
            // filter value.
            return SelectDateTimeDialog.create(this, 1, new SelectDateTimeDialog.Listener() {
                @Override
                public void onDateTimeSelected(final Calendar calendar) {
                    mFilterCalendar = calendar;
                    resetListViewRecordings();
                    startGetRecordingsTask();
                }
            });
        }

        return super.createDialog(id, args);
    }

    /*
     * List view
     */
    private OnlineCallProfileRecordingsAdapter getListViewAdapter() {
        return ((OnlineCallProfileRecordingsAdapter) mRecordingsListView.getAdapter());
    }

    private void addRecordingsToListView(final List<Recording> recordings, final boolean loadFinished) {
        for (final Recording recording : recordings) {
            // Appends through the list getItems returns; loadFinished then decides whether the
            // loading row stays.
            getListViewRecordings().add(recording);
        }

        updateListViewRecordings(loadFinished);
        getListViewAdapter().notifyDataSetChanged();
    }

    private void updateListViewRecordings(final boolean loadFinished) {
        // The loading row needs more pages to be possible and at least one item; an empty list
        // never shows it, so the scroll listener cannot fetch from an empty list.
        getListViewAdapter().setShowLoadingItem(!loadFinished && getListViewRecordingsCount() > 0);
        getListViewAdapter().notifyDataSetChanged();
    }

    private void resetListViewRecordings() {
        // Drops items and the loading row before a filter change, so the list is rebuilt from the
        // next fetch.
        getListViewAdapter().setItems(null);
        getListViewAdapter().setShowLoadingItem(false);
        getListViewAdapter().notifyDataSetChanged();
    }

    private List<Recording> getListViewRecordings() {
        return getListViewAdapter().getItems();
    }

    private int getListViewRecordingsCount() {
        return getListViewRecordings().size();
    }
}
