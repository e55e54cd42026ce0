/*
 * Shows a conference tab listing only attendees with Q&A requests, with buttons to move to the
 * next question, clear the queue, leave Q&A mode, or turn Q&A mode on. Each button only sends a
 * real-time message through the inherited sendRtMessage; nothing local changes until refresh()
 * runs again. refresh() first reconfigures the inherited list adapter's filter and rebuilds the
 * list. It then enables buttons and swaps list and message visibility from the conference's Q&A
 * flag and the filtered row count.
 */
package com.telvovia.sipphone.fcccommon.ui.conference.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.conference.BundledAttendee;
import com.telvovia.sipphone.fcccommon.conference.BundledAttendeesFilter;
import com.telvovia.sipphone.fcccommon.conference.RtMessages;

public class ConfTabQaAttendeesView extends ConfTabAbsAttendeesView {
    /**
     * Built in init() and reapplied on every refreshAttendeeList(), so the Q&A list is always
     * sorted by this comparator rather than whatever the base class set.
     */
    private BundledAttendeesFilter.AbsAttendeeComparator mQaAttendeeComparator = null;

    private View mBtnQaNextQuestion = null;
    private View mBtnQaClearQueue = null;
    private View mBtnQaExitQa = null;
    private TextView mQaMessageView = null;
    private TextView mQaMessageBtnView = null;

    public ConfTabQaAttendeesView(Context context) {
        super(context);
        init();
    }

    public ConfTabQaAttendeesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConfTabQaAttendeesView(
            Context context,
            AttributeSet attrs,
            int defStyle) {

        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called from every constructor; it inflates the layout into this view and binds the child
     * views that refresh() and the click handlers later use without null checks.
     */
    private void init() {
        final Context context = getContext();
        mQaAttendeeComparator = new BundledAttendeesFilter.QaAttendeeComparator(context);

        inflate(context, R.layout.conf_control_call_tab_qa_attendees, this);
        mListView = (ListView) findViewById(R.id.conf_list_attendees);

        mBtnQaNextQuestion = findViewById(R.id.conf_qa_btn_next_question);
        mBtnQaClearQueue = findViewById(R.id.conf_qa_btn_clear_queue);
        mBtnQaExitQa = findViewById(R.id.conf_qa_btn_exit_qa);
        mQaMessageView = (TextView) findViewById(R.id.conf_qa_message_text);
        mQaMessageBtnView = (TextView) findViewById(R.id.conf_qa_message_button);

        mBtnQaNextQuestion.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click sends the request only; button states follow conference data on the
                // next refresh().
                sendRtMessage(new RtMessages.QaTalkNextRtMessage());
            }
        });

        mBtnQaClearQueue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRtMessage(new RtMessages.QaClearQueueRtMessage());
            }
        });

        mBtnQaExitQa.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit sends false; the message button, shown only while Q&A is inactive, sends
                // true to start it.
                sendRtMessage(new RtMessages.QaModeRtMessage(false));
            }
        });

        mQaMessageBtnView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRtMessage(new RtMessages.QaModeRtMessage(true));
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {

                // Only the bundled-attendees adapter is handled; clicks on any other adapter are
                // ignored.
                final Adapter adapter = parent.getAdapter();
                if (adapter instanceof ConfBundledAttendeesListAdapter) {
                    // The row's view type picks the action: 0 opens the attendee actions dialog, 1
                    // the invite dialog, and any other type reaches Assert.ASSERT().
                    final int itemType = adapter.getItemViewType(position);
                    final Bundle bundle = new Bundle();
                    switch (itemType) {
                        case 0: {
                            // Attendee item
                            bundle.putParcelable("ATTENDEE_REF", (BundledAttendee) mListView.getItemAtPosition(position));
                            // The tapped attendee is handed to the dialog inside the bundle under
                            // "ATTENDEE_REF".
                            mDialogsController.showDialog(ConfTabAbsAttendeesView.DLG_ATTENDEES_ACTIONS, bundle);
                            break;
                        }
                        case 1: {
                            // Invite item
                            if (mTabHost != null) {
                                // The invite dialog needs the call profile, so without a tab host
                                // or profile the tap does nothing.
                                if (mTabHost.getCallProfile() != null) {
                                    bundle.putSerializable("CALL_PROFILE", mTabHost.getCallProfile());
                                    mDialogsController.showDialog(ConfTabAbsAttendeesView.DLG_INVITE_ATTENDEE, bundle);
                                }
                            }
                            break;
                        }
                        default: {
                            Assert.ASSERT();
                            break;
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void refreshAttendeeList() {
        final ConfBundledAttendeesListAdapter adapter = getBundledAttendeeListAdapter();
        final ConfBundledAttendeesListAdapter.Params params = adapter.getParams();

        params.mFilter.setFilterParamActiveSpeakersOnly(false);
        params.mFilter.setFilterParamQaRequestsOnly(true);
        params.mFilter.setFilterParamPattern(null);
        params.mFilter.setComparator(mQaAttendeeComparator);

        params.mShowInviteItem = false;
        params.mShowAccessContactsItem = false;

        // Must run after the params are set, since the base rebuild reads them.
        super.refreshAttendeeList();
    }

    @Override
    protected void refresh() {
        // Runs first so adapter.getCount() below counts the freshly filtered Q&A queue, not the
        // previous list.
        refreshAttendeeList();

        final ConfBundledAttendeesListAdapter adapter = getBundledAttendeeListAdapter();
        // isValid() is tested first so conference data is read only for a valid conference.
        final boolean isQaActive = (mConference.isValid() && mConference.getConferenceData().mIsQaActive);
        final boolean hasAttendees = (adapter.getCount() > 0);

        // Example: Q&A active with an empty queue leaves next and clear disabled but exit enabled;
        // Q&A inactive disables all three, hides the list and shows the message and its button
        // instead.
        mBtnQaNextQuestion.setEnabled(isQaActive && hasAttendees);
        mBtnQaClearQueue.setEnabled(isQaActive && hasAttendees);
        mBtnQaExitQa.setEnabled(isQaActive);

        mListView.setVisibility(isQaActive ? VISIBLE : GONE);
        mQaMessageView.setVisibility(isQaActive ? GONE : VISIBLE);
        mQaMessageBtnView.setVisibility(isQaActive ? GONE : VISIBLE);
    }
}
