/*
 * Shows a conference's attendee list as a tab, with a switch between all attendees and active
 * speakers only, plus a text search in the all-attendees mode. The mode and the filter pattern
 * live in two fields, and every change goes through refresh(). refresh() sets which controls are
 * visible, copies the mode and pattern into the adapter's filter parameters in
 * refreshAttendeeList(), and then lets the base class rebuild the list. Tapping a row opens an
 * attendee action dialog, an invite dialog or a contacts permission request, chosen by the row's
 * view type. The permission listener is added for each request and removed on the result or on
 * detach.
 */
package com.telvovia.sipphone.fcccommon.ui.conference.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvovia.commonlib.permissions.PermissionsController;
import com.telvovia.commonlib.ui.views.ExtendedEditText;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.KeyboardUtils;
import com.telvovia.commonlib.utils.Uuid;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.conference.BundledAttendee;
import com.telvovia.sipphone.fcccommon.conference.BundledAttendeesFilter;
import com.telvovia.sipphone.fcccommon.ui.view.ConfEditText;

public class ConfTabAttendeesView extends ConfTabAbsAttendeesView
{
	/* Members */

	public static final int MODE_ACTIVE_SPEAKERS_OFF = 0;
	public static final int MODE_ACTIVE_SPEAKERS_ON = 1;

	/**
	 * Generated once when the class loads; onPermissionsReviewed compares against it so it acts
	 * only on the request this view made.
	 */
	private final static int PERMISSION_REQUEST_ID_CONTACTS = Uuid.genAbsIntUuid();

	/**
	 * Holds MODE_ACTIVE_SPEAKERS_OFF or MODE_ACTIVE_SPEAKERS_ON and is read by refresh,
	 * refreshAttendeeList and updateEmptyText.
	 */
	private int mActiveSpeakersMode = MODE_ACTIVE_SPEAKERS_OFF;
	/**
	 * Search text applied to the list; null or empty means no filtering, which also brings back
	 * the invite row.
	 */
	private String mFilterPattern = null;

	/**
	 * Both are built in init and swapped into the filter by mode: the generic one for all
	 * attendees, the active-speaker one when only speakers are listed.
	 */
	private BundledAttendeesFilter.AbsAttendeeComparator mGenericAttendeeComparator = null;
	private BundledAttendeesFilter.AbsAttendeeComparator mActiveSpeakerAttendeeComparator = null;

	private TextView mBtnActiveSpeakersOn = null;
	private TextView mBtnActiveSpeakersOff = null;

	private TextView mEmptyListTextView = null;
	private ConfEditText mEditSearchView = null;
	private View mBtnSearch = null;

	/* Interface */

	public ConfTabAttendeesView(Context context)
	{
		super(context);
		// All three constructors call init, so the view is inflated and wired however it is
		// created.
		init();
	}

	public ConfTabAttendeesView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ConfTabAttendeesView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public void setActiveSpeakersMode(int val)
	{
		// Setting the current mode again does nothing, while a change redraws controls and list at
		// once. For example, going from 0 to 1 hides the search box and the invite row and sorts
		// with the active-speaker comparator.
		if(mActiveSpeakersMode != val) {
			mActiveSpeakersMode = val;
			refresh();
		}
	}

	public void setFilterPattern(final String pattern)
	{
		// Stores the pattern and rebuilds the list, then drops focus from the search box and hides
		// the soft keyboard, since this runs when a search is applied or cleared.
		mFilterPattern = pattern;
		updateEmptyText();
		refresh();
		mEditSearchView.clearFocus();
		KeyboardUtils.hideSoftKeyboard(getContext());
	}

	public String getFilterPattern()
	{
		return mFilterPattern;
	}

	public int getActiveSpeakersMode()
	{
		return mActiveSpeakersMode;
	}

	private void updateEmptyText()
	{
		// Picks one of three texts: an empty list, an empty result after a search (non-empty
		// pattern), or no active speakers. In active-speaker mode the pattern is ignored.
		if(mActiveSpeakersMode == MODE_ACTIVE_SPEAKERS_OFF) {
			if(TextUtils.isEmpty(mFilterPattern)) {
				mEmptyListTextView.setText(R.string.conference_empty_attendees_list);
			} else {
				mEmptyListTextView.setText(R.string.conference_empty_attendees_list_filter);
			}
		} else {
			mEmptyListTextView.setText(R.string.conference_empty_attendees_list_active_speakers);
		}
	}
	
	/* Base class overrides */

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Drops the listener so a pending contacts request doesn't call back into a view that has
		// left its window.
		PermissionsController.getInstance().removeListener(mPermissionsControllerListener);
	}

	@Override
	protected void refreshAttendeeList()
	{
		final ConfBundledAttendeesListAdapter adapter = getBundledAttendeeListAdapter();
		final ConfBundledAttendeesListAdapter.Params params = adapter.getParams();

		// Only the parameters are set here, and the base class applies them when it rebuilds the
		// list. Q&A filtering is always off in this tab.
		params.mFilter.setFilterParamActiveSpeakersOnly((mActiveSpeakersMode == MODE_ACTIVE_SPEAKERS_ON));
		params.mFilter.setFilterParamQaRequestsOnly(false);
		params.mFilter.setFilterParamPattern(mFilterPattern);
		params.mFilter.setComparator((mActiveSpeakersMode==MODE_ACTIVE_SPEAKERS_ON ? mActiveSpeakerAttendeeComparator : mGenericAttendeeComparator));

		// The invite row appears only in all-attendees mode with no search pattern; for example,
		// mode 0 with pattern "ann" hides it.
		params.mShowInviteItem = (mActiveSpeakersMode == MODE_ACTIVE_SPEAKERS_OFF && TextUtils.isEmpty(mFilterPattern));
		// The access-contacts row stays while READ_CONTACTS is not granted and goes away on the
		// next refresh after it is granted.
		params.mShowAccessContactsItem = !PermissionsController.getInstance().isPermissionGranted(android.Manifest.permission.READ_CONTACTS);

		super.refreshAttendeeList();
	}

	@Override
	protected void refresh()
	{
		// In all-attendees mode the search box and button are shown next to the button that turns
		// active speakers on. In active-speaker mode only the button that turns it off is shown.
		if(mActiveSpeakersMode == MODE_ACTIVE_SPEAKERS_OFF) {
			mBtnActiveSpeakersOn.setVisibility(View.VISIBLE);
			mBtnActiveSpeakersOff.setVisibility(View.GONE);
			mEditSearchView.setVisibility(View.VISIBLE);
			mBtnSearch.setVisibility(View.VISIBLE);
		} else {
			mBtnActiveSpeakersOn.setVisibility(View.GONE);
			mBtnActiveSpeakersOff.setVisibility(View.VISIBLE);
			mEditSearchView.setVisibility(View.GONE);
			mBtnSearch.setVisibility(View.GONE);
		}

		refreshAttendeeList();
		updateEmptyText();
	}
	
	/* Implementation */

	private void init()
	{
		// Comparators are made before anything can call refresh, which reads them.
		mGenericAttendeeComparator = new BundledAttendeesFilter.GenericAttendeeComparator(getContext());
		mActiveSpeakerAttendeeComparator = new BundledAttendeesFilter.ActiveSpeakersAttendeeComparator(getContext());

		inflate(getContext(), R.layout.conf_control_call_tab_attendees, this);

		// mListView is an inherited field and is set here, after the layout is inflated.
		mListView = (ListView) findViewById(R.id.conf_list_attendees);

		mBtnActiveSpeakersOn = (TextView) findViewById(R.id.conf_attendees_btn_show_active_speakers_on);
		mBtnActiveSpeakersOff = (TextView) findViewById(R.id.conf_attendees_btn_show_active_speakers_off);

		mEmptyListTextView = (TextView) findViewById(R.id.conf_text_empty_attendees_list);
		mEditSearchView = (ConfEditText) findViewById(R.id.conf_attendees_text_search);
		mBtnSearch = findViewById(R.id.conf_attendees_btn_search);

		// The list shows the empty-text view whenever the adapter has no rows.
		mListView.setEmptyView(findViewById(R.id.conf_text_empty_attendees_list));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				final Adapter adapter = parent.getAdapter();
				// Clicks are handled only when the list's adapter is the attendee adapter; any
				// other adapter is ignored.
				if(adapter instanceof ConfBundledAttendeesListAdapter) {
					final int type = adapter.getItemViewType(position);
					final Bundle args = new Bundle();
					// Item view types: 0 - attendee, 1 - invite item, 2 - access contacts item
					switch(type) {
						case 0:
							// The attendee row's item is passed to the actions dialog under
							// ATTENDEE_REF.
							args.putParcelable("ATTENDEE_REF", (BundledAttendee)mListView.getItemAtPosition(position));
							mDialogsController.showDialog(ConfTabAbsAttendeesView.DLG_ATTENDEES_ACTIONS, args);
							break;
						case 1:
							// Without a tab host or a call profile, the invite click is ignored.
							if(mTabHost != null && mTabHost.getCallProfile() != null) {
								args.putSerializable("CALL_PROFILE", mTabHost.getCallProfile());
								mDialogsController.showDialog(ConfTabAbsAttendeesView.DLG_INVITE_ATTENDEE, args);
							}
							break;
						case 2:
							// The listener is registered before the request so the result reaches
							// onPermissionsReviewed.
							PermissionsController.getInstance().addListener(mPermissionsControllerListener);
							PermissionsController.getInstance().requestPermissions(
									PERMISSION_REQUEST_ID_CONTACTS,
									android.Manifest.permission.READ_CONTACTS);
							break;
						default:
							Assert.ASSERT();
							break;
					}
				}
			}
		});

		mBtnActiveSpeakersOn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setActiveSpeakersMode(MODE_ACTIVE_SPEAKERS_ON);
			}
		});

		mBtnActiveSpeakersOff.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setActiveSpeakersMode(MODE_ACTIVE_SPEAKERS_OFF);
			}
		});

		mEditSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Only the Done key applies the typed text; returning false lets the editor's
				// default handling of the action still run.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					setFilterPattern(mEditSearchView.getText().toString());
				}
				return false;
			}
		});

		mEditSearchView.addListener(new ExtendedEditText.Listener()
		{
			@Override
			public void onAction(ExtendedEditText editText, int actionId)
			{
				// Action 0 of the search box clears the filter by setting it to null.
				if(actionId == 0) {
					setFilterPattern(null);
				}
			}

			@Override
			public void onLongAction(ExtendedEditText editText, int actionId)
			{
			}
		});

		mBtnSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setFilterPattern(mEditSearchView.getText().toString());
			}
		});
	}
	
	/* Permissions listener */
	
	private final PermissionsController.Listener mPermissionsControllerListener = new PermissionsController.Listener()
	{
		@Override
		public void onPermissionsExplanationRequested(int requestCode, Bundle args, String[] permissions)
		{
		}

		@Override
		public void onPermissionsReviewed(int requestCode, Bundle args, String[] permissions)
		{
			// The listener removes itself on any result, so another request must add it again, as
			// the click handler does.
			PermissionsController.getInstance().removeListener(mPermissionsControllerListener);
			if(requestCode == PERMISSION_REQUEST_ID_CONTACTS) {
				// Rebuilding the parameters checks READ_CONTACTS again, so the access-contacts row
				// disappears once the permission is granted; the adapter is then told to redraw.
				refreshAttendeeList();
				getBundledAttendeeListAdapter().notifyDataSetChanged();
			}
		}
	};
}
