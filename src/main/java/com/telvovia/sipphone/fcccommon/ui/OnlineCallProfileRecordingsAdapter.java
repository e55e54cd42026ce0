/*
 * Binds recordings to list rows, with an optional trailing loading row and a marker for the
 * playing recording. When the loading flag is set, getCount adds one position past the items, and
 * getView and isEnabled treat any position at or beyond the item count as that row. Deleted
 * recordings show a removed icon and are disabled; the recording whose URL equals the playing
 * media id gets a selected play icon. Both setters notify so the list redraws.
 */
package com.telvovia.sipphone.fcccommon.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvovia.commonlib.adapter.AbsItemsAdapter;
import com.telvovia.commonlib.utils.DateTimeUtils;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.model.Recording;

import java.util.List;

public class OnlineCallProfileRecordingsAdapter extends AbsItemsAdapter<Recording> {

    /**
     * True adds one row after the last recording.
     */
    private boolean mShowLoadingItem = false;
    /**
     * Compared with each recording's URL in getView.
     */
    private String mPlayingMediaId = null;

    public OnlineCallProfileRecordingsAdapter(final Context context) {
        super(context);
    }

    public OnlineCallProfileRecordingsAdapter(final Context context, final List<Recording> items) {
        super(context, items);
    }

    public void setShowLoadingItem(final boolean showLoadingItem) {
        // Notifies only on a real change, avoiding redundant redraws.
        if (mShowLoadingItem != showLoadingItem) {
            mShowLoadingItem = showLoadingItem;
            notifyDataSetChanged();
        }
    }

    public boolean getShowLoadingItem() {
        return mShowLoadingItem;
    }

    public void setPlayingMediaId(final String playingMediaId) {
        mPlayingMediaId = playingMediaId;
        notifyDataSetChanged();
    }

    public String getPlayingMediaId() {
        return mPlayingMediaId;
    }

    /*
     * AbsItemsAdapter
     */
    @Override
    public int getCount() {
        int count = super.getCount();
        if (mShowLoadingItem) {
            ++count;
        }
        return count;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(final int position) {
        // With 5 items and the loading row, position 5 fails the first check and short-circuits,
        // so getItem is never called past the items; positions 0 to 4 are disabled only if
        // deleted, so taps on removed recordings do not reach the item click listener.
        return (!mShowLoadingItem || position < super.getCount()) && !getItem(position).isDeleted();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Rows are recycled and both kinds share one layout, so each branch sets the visibility of
        // the recording group and the progress view.
        final View v = (convertView != null ? convertView : getLayoutInflater().inflate(R.layout.fcc_online_call_profile_recording_item, null));

        // Views
        final View recordingGroup = v.findViewById(R.id.recording_group);
        final TextView textTime = (TextView) v.findViewById(R.id.text_time);
        final TextView textDuration = (TextView) v.findViewById(R.id.text_duration);
        final View loadingProgress = v.findViewById(R.id.loading_progress);
        final ImageView imgPlay = (ImageView) v.findViewById(R.id.img_play);

        if (mShowLoadingItem && position >= super.getCount()) {
            // Loading item
            recordingGroup.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.VISIBLE);
        } else {
            // Recording
            final Recording recording = getItem(position);
            recordingGroup.setVisibility(View.VISIBLE);

            textTime.setText(formatTime(getContext(), recording.getTime()));
            textDuration.setText(DateTimeUtils.getDuration(recording.getDuration(), false));

            loadingProgress.setVisibility(View.GONE);

            if (!recording.isDeleted()) {
                imgPlay.setImageResource(R.drawable.fcc_ic_list_recording_play_selector);
                // Selection marks only the row whose URL equals the playing media id; a null id
                // selects nothing.
                imgPlay.setSelected(mPlayingMediaId != null && mPlayingMediaId.equals(recording.getUrl()));
            } else {
                imgPlay.setImageResource(R.drawable.fcc_ic_list_recording_removed_selector);
                imgPlay.setSelected(false);
            }
        }

        return v;
    }

    /*
     * Formatters
     */
    private static String formatTime(final Context context, final long time) {
        // Relative text with minute resolution; times older than a day fall back to a date with
        // time.
        return (String) DateUtils.getRelativeDateTimeString(context, time, DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0);
    }
}
