/*
 * Drives a view pager with one page per call profile, followed by a final page for adding an
 * account. createViewForPage inflates the layout id that a page names, and updateViewForPage lets
 * the page bind its views and then attaches the shared touch listener. Page binding casts the
 * adapter back to CallProfilesAdapter to reach its click listeners, so pages only work inside this
 * adapter. Button clicks, phone number clicks and taps are forwarded to the Listener, which may be
 * null.
 */
package com.telvovia.sipphone.fcccommon.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.ViewConfigurationCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.telvovia.commonlib.adapter.AbsViewPagerAdapter;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Dimension;
import com.telvovia.commonlib.utils.TextUtils;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.sipphone.fcccommon.model.LocalCallProfile;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType2;
import com.telvovia.sipphone.fcccommon.ui.view.CallProfilePhoneNumberView;
import com.telvovia.sipphone.fcccommon.ui.view.NumericTextView;

import java.util.ArrayList;
import java.util.List;

public class CallProfilesAdapter extends AbsViewPagerAdapter<CallProfilesAdapter.Pages.Page> {

	public interface Listener {
		void onBtnCreateAccountClick();
		void onBtnLoginClick();
		void onBtnAddGuestAccountClick();
		void onPhoneNumberViewClick();
		void onPageTap(int x, int y);
	}

	/**
	 * May be null; each click listener and the tap detector check it, and the event is then
	 * dropped.
	 */
	private final Listener mListener;
	private final LayoutInflater mInflater;

	private final View.OnClickListener mOnBtnCreateAccountClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				mListener.onBtnCreateAccountClick();
			}
		}
	};

	private final View.OnClickListener mOnBtnLoginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				mListener.onBtnLoginClick();
			}
		}
	};

	private final View.OnClickListener mOnBtnAddGuestAccountClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				mListener.onBtnAddGuestAccountClick();
			}
		}
	};

	private final View.OnClickListener mOnPhoneNumberViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				mListener.onPhoneNumberViewClick();
			}
		}
	};

	/**
	 * One instance serves every page, so the pending-tap state below is shared across pages rather
	 * than kept per page.
	 */
	private final View.OnTouchListener mOnPageTouchListener = new View.OnTouchListener() {
		private boolean mTouchDown = false;
		private int mTouchDownX = 0;
		private int mTouchDownY = 0;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// A tap is armed on DOWN and reported on UP with the DOWN coordinates, not the UP
			// position.
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				mTouchDown = true;
				mTouchDownX = (int) event.getX();
				mTouchDownY = (int) event.getY();
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				if (mTouchDown) {
					mTouchDown = false;
					if (mListener != null) {
						mListener.onPageTap(mTouchDownX, mTouchDownY);
					}
				}
			} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				// Example: down at (100, 200) and a move to (100, 230) gives dx 0 and dy 30; if
				// the computed slop is below 30, the tap is cancelled and the later UP reports
				// nothing.
				if (mTouchDown) {
					//
					// Cancel the tap if moved more than the touch slop
					//
					final int x = (int) event.getX();
					final int y = (int) event.getY();
					final int dx = Math.abs(x - mTouchDownX);
					final int dy = Math.abs(y - mTouchDownY);
					// The threshold is the scaled paging touch slop from ViewConfiguration, passed
					// through Dimension.dpToPixels. It is recomputed on each move event.
					final int touchSlop = Dimension.dpToPixels(view.getContext(),
							ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(view.getContext())));
					if (dx > touchSlop || dy > touchSlop) {
						mTouchDown = false;
					}
				}
			} else {
				// Any other action, such as a cancel, drops the pending tap.
				mTouchDown = false;
			}
			// Returning false leaves the event unconsumed, so the page view's own touch handling
			// still runs.
			return false;
		}
	};

	/**
	 * Builds the pages in profile order; a null list adds no profile pages.
	 */
	private static List<Pages.Page> createPages(List<CallProfile> profiles) {
		final ArrayList<Pages.Page> pages = new ArrayList<Pages.Page>();

		if (profiles != null) {
			for (final CallProfile profile : profiles) {
				pages.add(new Pages.CallProfilePage(profile));
			}
		}

		// The add page is always last, so the page count is the profile count plus one. The add
		// page relies on this to tell whether any profile exists.
		pages.add(new Pages.AddCallProfilePage());

		return pages;
	}

	public CallProfilesAdapter(Context context, List<CallProfile> profiles, Listener listener) {
		super(context, createPages(profiles));

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListener = listener;
	}

	@Override
	protected View createViewForPage(Pages.Page item) {
		// The page's resource id picks the layout; the view is inflated with no parent.
		return mInflater.inflate(item.getPageViewResourceId(this), null);
	}

	@Override
	protected void updateViewForPage(View view, Pages.Page item) {
		item.updatePageView(this, view);
		// The listener is re-attached on every update, whichever page type was bound.
		view.setOnTouchListener(mOnPageTouchListener);
	}

	@Override
	protected void handleViewDestroyForPage(View view, Pages.Page item) {
		item.handlePageViewDestroy(this, view);
	}

	public static class Pages {
		/**
		 * Base for both page kinds: subclasses supply the layout id and binding, and view
		 * destruction needs no cleanup.
		 */
		public static abstract class Page implements AbsViewPagerAdapter.PageImpl<Page> {
			@Override
			public void handlePageViewDestroy(AbsViewPagerAdapter<Page> adapter, View view) {
			}
		}

		public static class CallProfilePage extends Page {
			public final CallProfile mCallProfile;

			public CallProfilePage(CallProfile callProfile) {
				mCallProfile = callProfile;
			}

			@Override
			public int getPageViewResourceId(AbsViewPagerAdapter<Page> adapter) {
				return R.layout.fcc_main_view_call_profile_page;
			}

			@Override
			public void updatePageView(AbsViewPagerAdapter<Page> adapter, View view) {
				// All views are looked up by id in the page layout; both branches below assume
				// they exist there.
				final TextView txtDescription = (TextView) view.findViewById(R.id.text_description);
				final CallProfilePhoneNumberView phoneNumberView = (CallProfilePhoneNumberView)view.findViewById(R.id.phone_number);
				final NumericTextView txtSingleAccessCode = (NumericTextView)view.findViewById(R.id.text_single_access_code);
				final NumericTextView txtHostAccessCode = (NumericTextView)view.findViewById(R.id.text_host_access_code);
				final NumericTextView txtParticipantAccessCode = (NumericTextView)view.findViewById(R.id.text_participant_access_code);

				final View nameGroup = view.findViewById(R.id.name_group);
				final View emailGroup = view.findViewById(R.id.email_group);

				final TextView txtName = (TextView)view.findViewById(R.id.text_name);
				final TextView txtEmail = (TextView)view.findViewById(R.id.text_email);

				final View displayNameGroup = view.findViewById(R.id.display_name_group);
				final View displayEmailGroup = view.findViewById(R.id.display_email_group);

				final TextView txtDisplayName = (TextView)view.findViewById(R.id.text_display_name);
				final TextView txtDisplayEmail = (TextView)view.findViewById(R.id.text_display_email);

				final View groupDoubleAccessCode = view.findViewById(R.id.double_access_code_group);
				final View groupSingleAccessCode  = view.findViewById(R.id.single_access_code_group);

				//
				// Based on the call profile type
				//
				if (mCallProfile instanceof AbsOnlineCallProfile) {
					//
					// Online call profile
					//
					final AbsOnlineCallProfile absOnlineCallProfile = (AbsOnlineCallProfile)mCallProfile;
					txtDescription.setText(absOnlineCallProfile.getDescription());

					//
					// Name and email
					//
					txtName.setText(absOnlineCallProfile.getName());
					txtEmail.setText(absOnlineCallProfile.getEmail());
					// Each group is shown only when its value is non-null and not empty after
					// trimming, so a name of only spaces hides the name group.
					nameGroup.setVisibility(
							(absOnlineCallProfile.getName() != null && !TextUtils.isEmpty(absOnlineCallProfile.getName().trim()) ? View.VISIBLE : View.GONE));
					emailGroup.setVisibility(
							(absOnlineCallProfile.getEmail() != null && !TextUtils.isEmpty(absOnlineCallProfile.getEmail().trim()) ? View.VISIBLE : View.GONE));

					//
					// Disable guest profile stuff
					//
					displayNameGroup.setVisibility(View.GONE);
					// The guest display groups are hidden for online profiles; the local branch
					// does the reverse.
					displayEmailGroup.setVisibility(View.GONE);

					phoneNumberView.setCallProfile(absOnlineCallProfile);
					phoneNumberView.setOnClickListener(((CallProfilesAdapter)adapter).mOnPhoneNumberViewClickListener);
					phoneNumberView.setClickable(true);
					// Online profiles get the selector background, while local ones clear it with
					// resource 0. Both stay clickable and report to the same listener.
					phoneNumberView.setBackgroundResource(R.drawable.fcc_popup_field_bg_selector);

					// Only the FCC type 2 subtype sets access codes; any other online subtype
					// leaves both access code groups as they were and calls Assert.ASSERT().
					if (absOnlineCallProfile instanceof OnlineCallProfileFCCType2) {
						final OnlineCallProfileFCCType2 onlineCallProfile = (OnlineCallProfileFCCType2)absOnlineCallProfile;

						//
						// Show host and participant access codes
						//
						groupDoubleAccessCode.setVisibility(View.VISIBLE);
						// This profile type shows a host and a participant code, so the single
						// code group is hidden.
						groupSingleAccessCode.setVisibility(View.GONE);

						//
						// Set access codes
						//
						txtHostAccessCode.setText(onlineCallProfile.getHostAccessCode());
						txtParticipantAccessCode.setText(onlineCallProfile.getParticipantAccessCode());

						//
						// Set the current access code bold
						//
						if (onlineCallProfile.getActiveAccessCodeType() == OnlineCallProfileFCCType2.ACCESS_CODE_HOST) {
							// Each typeface is set in both branches, so rebinding after the active
							// code type changes does not leave an old code bold.
							txtHostAccessCode.setTypeface(null, Typeface.BOLD);
						} else {
							txtHostAccessCode.setTypeface(null, Typeface.NORMAL);
						}

						if (onlineCallProfile.getActiveAccessCodeType() == OnlineCallProfileFCCType2.ACCESS_CODE_PARTICIPANT) {
							txtParticipantAccessCode.setTypeface(null, Typeface.BOLD);
						} else {
							txtParticipantAccessCode.setTypeface(null, Typeface.NORMAL);
						}
					} else {
						//
						// Unsupported online call profile type
						//
						Assert.ASSERT();
					}
				} else if (mCallProfile instanceof LocalCallProfile) {
					//
					// Local call profile
					//
					final LocalCallProfile localCallProfile = (LocalCallProfile)mCallProfile;

					// Local profiles are guest profiles: the account name and email groups are
					// hidden, and the display name and email are shown instead, using the same
					// non-blank check.
					txtDescription.setText(localCallProfile.getDescription());

					//
					// Show guest profile stuff
					//
					txtDisplayName.setText(localCallProfile.getDisplayName());
					txtDisplayEmail.setText(localCallProfile.getDisplayEmail());
					nameGroup.setVisibility(View.GONE);
					emailGroup.setVisibility(View.GONE);
					displayNameGroup.setVisibility(
							(localCallProfile.getDisplayName() != null && !TextUtils.isEmpty(localCallProfile.getDisplayName().trim()) ? View.VISIBLE : View.GONE));
					displayEmailGroup.setVisibility(
							(localCallProfile.getDisplayEmail() != null && !TextUtils.isEmpty(localCallProfile.getDisplayEmail().trim()) ? View.VISIBLE : View.GONE));

					phoneNumberView.setCallProfile(localCallProfile);
					phoneNumberView.setOnClickListener(((CallProfilesAdapter)adapter).mOnPhoneNumberViewClickListener);
					phoneNumberView.setClickable(true);
					phoneNumberView.setBackgroundResource(0);

					//
					// Show one access code
					//
					groupDoubleAccessCode.setVisibility(View.GONE);
					groupSingleAccessCode.setVisibility(View.VISIBLE);

					// A local profile has a single guest access code, which is always shown bold.
					txtSingleAccessCode.setText(localCallProfile.getGuestAccessCode());
					txtSingleAccessCode.setTypeface(null, Typeface.BOLD);
				} else {
					//
					// Unsupported call profile type
					//
					Assert.ASSERT();
				}
			}
		}

		public static class AddCallProfilePage extends Page {
			@Override
			public int getPageViewResourceId(AbsViewPagerAdapter<Page> adapter) {
				return R.layout.fcc_main_add_call_profile_page;
			}

			@Override
			public void updatePageView(AbsViewPagerAdapter<Page> adapter, View view) {
				final TextView txtNoAccounts = (TextView)view.findViewById(R.id.text_no_stored_accounts);
				final TextView txtAddAccount = (TextView)view.findViewById(R.id.text_add_account);
				final View btnCreate = view.findViewById(R.id.btn_create);
				final View btnLogin = view.findViewById(R.id.btn_login);
				final View btnGuest = view.findViewById(R.id.btn_guest);

				// Example: with two stored profiles the count is 3, so the "add account" text
				// shows; with none the count is 1, so the "no stored accounts" text shows instead.
				txtNoAccounts.setVisibility(adapter.getCount() > 1 ? View.GONE : View.VISIBLE);
				txtAddAccount.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);

				// The buttons reuse the adapter's listeners, which forward to the Listener when it
				// is set.
				btnCreate.setOnClickListener(((CallProfilesAdapter)adapter).mOnBtnCreateAccountClickListener);
				btnLogin.setOnClickListener(((CallProfilesAdapter)adapter).mOnBtnLoginClickListener);
				btnGuest.setOnClickListener(((CallProfilesAdapter)adapter).mOnBtnAddGuestAccountClickListener);
			}
		}
	}
}
