/*
 * Wraps a conference preferences editor in a tab, with reload and save buttons, a progress overlay
 * and a message panel. The editor reports its state through a listener, and updateControls turns
 * each state number into one fixed set of visible panels and enabled buttons. Loading starts when
 * the tab becomes visible, and refresh passes the profile credentials on. Info marks and labels
 * open a one-button message dialog through a DialogsController. Its open dialogs are saved and
 * restored with the view's instance state and closed on detach.
 */
package com.telvovia.sipphone.fcccommon.ui.conference.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvovia.commonlib.ui.dialogs.DialogsController;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Uuid;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.conference.Conference;
import com.telvovia.sipphone.fcccommon.ui.conference.AttendeesController;
import com.telvovia.sipphone.fcccommon.ui.dialog.OneButtonDialog;
import com.telvovia.sipphone.fcccommon.ui.view.ConfPreferencesView;

public class ConfTabPreferencesView extends RelativeLayout implements ConfTabViewInterface
{
	/* Members */

	private static final int DLG_MESSAGE = Uuid.genAbsIntUuid();
	
	/**
	 * Bundle key for the message text, shared by the dialog senders and the dialog factory.
	 */
	private static final String DLG_BUNDLE_KEY_MESSAGE = "MESSAGE";
	
	/**
	 * Set last in init, so onVisibilityChanged starts no load while the editor and buttons are
	 * still being wired.
	 */
	private boolean mInitialized = false;
	protected DialogsController mDialogsController = null;
	private ConfPreferencesView mPreferencesView = null;
	private View mProgressView = null;
	private View mMessageView = null;
	private TextView mMessageTextView = null;
	private View mBtnReload = null;
	private View mBtnSave = null;

	/* Interface */

	public ConfTabPreferencesView(Context context)
	{
		super(context);
		init();
	}

	public ConfTabPreferencesView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ConfTabPreferencesView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	/* Base class overrides */

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Closes any dialogs so none stay open once the view leaves its window.
		mDialogsController.hideDialogs();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);
		// Loads only when the view is actually on screen; the reload button and the error panels
		// pass true here instead of false.
		if(mInitialized  && isShown()) {
			mPreferencesView.startPreferencesLoadTask(false);
		}
	}

	@Override
	public void setTabHost(ConfTabHostInterface host)
	{
	}

	@Override
	public void refresh(String profileId, String profileAccessToken, long sessionId, Conference conference, AttendeesController attendeesController, int callMuteState, int callHoldState)
	{
		// Passes the credentials on, along with whether the tab is currently shown; the other call
		// data is not used here.
		mPreferencesView.setProfile(profileId, profileAccessToken, isShown());
	}

	@Override
	public void refreshDuration(long serverTimeShift)
	{
	}

	@Override
	public void refreshActiveSpeakers()
	{
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		// Wraps the base state together with the dialog controller's state, and
		// onRestoreInstanceState unwraps it in the same shape.
		final SavedState savedState = new SavedState(super.onSaveInstanceState());
		savedState.mDialogsControllerState = mDialogsController.saveState();
		return savedState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// The base class expects its own state object, so the wrapper is unwrapped first; any
		// other state goes to the base class unchanged.
		if(state instanceof SavedState) {
			final SavedState savedState = (SavedState)state;
			super.onRestoreInstanceState(savedState.getSuperState());
			mDialogsController.restoreState(savedState.mDialogsControllerState);
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	/* Implementation */

	private void init()
	{
		// Field initializers run right after the superclass constructor, so
		// mDialogsControllerFactory is already set when init runs from a constructor.
		mDialogsController = new DialogsController(mDialogsControllerFactory);
		
		inflate(getContext(), R.layout.conf_control_call_tab_preferences, this);

		mPreferencesView = (ConfPreferencesView) findViewById(R.id.conf_pref_preferences);
		mProgressView = findViewById(R.id.conf_pref_progress);
		mMessageView = findViewById(R.id.conf_pref_message);
		mMessageTextView = (TextView) findViewById(R.id.conf_pref_message_text);

		mBtnReload = findViewById(R.id.conf_pref_btn_reload);
		mBtnSave = findViewById(R.id.conf_pref_btn_save);

		mPreferencesView.setListener(new ConfPreferencesView.Listener()
		{
			@Override
			public void onStateChanged(final int oldState, final int newState)
			{
				// Only the new state matters, because the panels are rebuilt from it each time.
				updateControls(newState);
			}

			@Override
			public void onInfoMarkClick(final String info)
			{
				final Bundle args = new Bundle();
				args.putString(DLG_BUNDLE_KEY_MESSAGE, info);
				mDialogsController.showDialog(DLG_MESSAGE, args);
			}
		});

		// Each listed label gets an info-mark image on its last character.
		setupLabel((TextView) findViewById(R.id.conf_pref_label_entry_exit_tones));
		setupLabel((TextView) findViewById(R.id.conf_pref_label_announce_caller_count));
		setupLabel((TextView) findViewById(R.id.conf_pref_label_display_all));
		setupLabel((TextView) findViewById(R.id.conf_pref_label_ask_job_code));
		setupLabel((TextView) findViewById(R.id.conf_pref_label_wait_for_host));
		setupLabel((TextView) findViewById(R.id.conf_pref_label_continue_without_host));

		mBtnReload.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reload and save both go through the editor, and their progress and results come
				// back as state changes.
				mPreferencesView.startPreferencesLoadTask(true);
			}
		});

		mBtnSave.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPreferencesView.startPreferencesSaveTask();
			}
		});
		
		mInitialized = true;
	}

	private void setupLabel(final TextView textView)
	{
		// The image span covers just the last character and draws the mark in its place; for
		// example, a 12-character label gets the span over index 11 only. An empty label would
		// give a start of -1, which SpannableString rejects.
		final SpannableString str = new SpannableString(textView.getText());
		final int offset = str.length();
		final ImageSpan imageSpan = new ImageSpan(getContext(), R.drawable.conf_info_mark_selector);

		str.setSpan(imageSpan, offset-1, offset, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		textView.setText(str);
		textView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				// Clicks show a message only for labels whose tag is a String; other labels do
				// nothing.
				if(view.getTag() instanceof String) {
					final Bundle args = new Bundle();
					args.putString(DLG_BUNDLE_KEY_MESSAGE, (String) view.getTag());
					mDialogsController.showDialog(DLG_MESSAGE, args);
				}
			}
		});
	}
	
	private void updateControls(final int state)
	{
		// Everything is first hidden, disabled and stripped of click listeners. Each state then
		// shows only what its case turns back on, and no retry handler from an earlier state
		// remains.
		mPreferencesView.setVisibility(GONE);
		mProgressView.setVisibility(GONE);
		mMessageView.setVisibility(GONE);
		mMessageTextView.setVisibility(GONE);

		mBtnReload.setEnabled(false);
		mBtnSave.setEnabled(false);

		mProgressView.setOnClickListener(null);
		mMessageView.setOnClickListener(null);

		// State numbers: 0 shows an empty message panel; 1 the editor with both buttons; 2
		// progress only; 3 the editor under progress; 4 the inaccessible text. 5 and 6 show the
		// load and save error texts, each retrying a forced load on tap. 7 shows invalid
		// credentials with no retry, and any other value asserts.
		switch(state) {
			case 0:
				mMessageView.setVisibility(VISIBLE);
				break;
			case 1:
				mPreferencesView.setVisibility(VISIBLE);
				mBtnReload.setEnabled(true);
				mBtnSave.setEnabled(true);
				break;
			case 2:
				mProgressView.setVisibility(VISIBLE);
				break;
			case 3:
				mPreferencesView.setVisibility(VISIBLE);
				mProgressView.setVisibility(VISIBLE);
				break;
			case 4:
				mMessageView.setVisibility(VISIBLE);
				mMessageTextView.setVisibility(VISIBLE);
				mMessageTextView.setText(getContext().getString(R.string.conference_preferences_status_inaccessible));
				break;
			case 5:
				mMessageView.setVisibility(VISIBLE);
				mMessageView.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mPreferencesView.startPreferencesLoadTask(true);
					}
				});
				mMessageTextView.setVisibility(VISIBLE);
				mMessageTextView.setText(getContext().getString(R.string.conference_preferences_status_load_error));
				// After a failure, reload stays usable but save does not.
				mBtnReload.setEnabled(true);
				break;
			case 6:
				mMessageView.setVisibility(VISIBLE);
				mMessageView.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						mPreferencesView.startPreferencesLoadTask(true);
					}
				});
				mMessageTextView.setVisibility(VISIBLE);
				mMessageTextView.setText(getContext().getString(R.string.conference_preferences_status_save_error));
				mBtnReload.setEnabled(true);
				break;
			case 7:
				mMessageView.setVisibility(VISIBLE);
				mMessageView.setOnClickListener(null);
				mMessageTextView.setVisibility(VISIBLE);
				mMessageTextView.setText(getContext().getString(R.string.err_invalid_credentials));
				break;
			default:
				Assert.ASSERT();
				break;
		}
	}
	
	/**
	 * Builds dialogs for the controller. Only DLG_MESSAGE is known and shows the message from its
	 * arguments; any other id yields null.
	 */
	private final DialogsController.Factory mDialogsControllerFactory = new DialogsController.Factory()
	{
		@Override
		public Dialog createDialog(final int dialogId, final Bundle args)
		{
			if(dialogId == DLG_MESSAGE) {
				final String message = args.getString(DLG_BUNDLE_KEY_MESSAGE);
				return OneButtonDialog.createSimpleNotificationDialog(getContext(), message);
			}
			
			return null;
		}
	};
	
	/**
	 * Parcelled as the base state followed by the dialog controller bundle, and the parcel
	 * constructor reads them back in the same order.
	 */
	protected static class SavedState extends BaseSavedState
	{
		/**
		 * Created through ParcelableCompat so the class loader reaches the constructor and the
		 * bundle's contents can be read back.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>()
		{
			@Override
			public SavedState createFromParcel(final Parcel parcel, final ClassLoader classLoader)
			{
				return new SavedState(parcel, classLoader);
			}

			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		});

		/**
		 * May stay null, since Parcel writes and reads a null bundle as null.
		 */
		private Bundle mDialogsControllerState = null;

		private SavedState(Parcel parcel, ClassLoader loader)
		{
			super(parcel);
			mDialogsControllerState = parcel.readBundle(loader);
		}

		public SavedState(Parcelable superState)
		{
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			out.writeBundle(mDialogsControllerState);
		}
	}
}
