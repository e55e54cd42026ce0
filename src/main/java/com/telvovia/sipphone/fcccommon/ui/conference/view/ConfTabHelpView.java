/*
 * Shows a bundled HTML help page in a WebView, loading it only while the view is on screen and
 * stopping the load when it is not. update() is the single place that chooses between loading and
 * stopping. It runs after inflation, on each visibility change, and when setUrl changes the URL.
 * The conference refresh callbacks are empty because the page needs no call data.
 */
package com.telvovia.sipphone.fcccommon.ui.conference.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.conference.Conference;
import com.telvovia.sipphone.fcccommon.ui.conference.AttendeesController;

public class ConfTabHelpView extends RelativeLayout implements ConfTabViewInterface
{
	/* Members */

	public static final String URL_HELP_GENERAL = "file:///android_asset/conf_help.html";

	private WebView mWebView = null;
	/**
	 * Starts as the bundled general help page; setUrl can replace it.
	 */
	private String mUrl = URL_HELP_GENERAL;
	/**
	 * Set at the end of init, so visibility callbacks skip update until mWebView exists.
	 */
	private boolean mInitialized = false;

	/* Interface */

	public ConfTabHelpView(Context context)
	{
		super(context);
		init();
	}

	public ConfTabHelpView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ConfTabHelpView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public void setUrl(final String val)
	{
		// TextUtils.equals treats two nulls as equal, so only a real change triggers a reload.
		if(!TextUtils.equals(mUrl, val)) {
			mUrl = val;
			update();
		}
	}
	
	/* Base class overrides */

	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);
		if(mInitialized) {
			update();
		}
	}
	
	/* Implementation */

	private void init()
	{
		inflate(getContext(), R.layout.conf_control_call_tab_help, this);
		mWebView = (WebView) findViewById(R.id.conf_help_web_view);

		mInitialized = true;

		update();
	}

	private void update()
	{
		// isShown is true only when this view and all its ancestors are visible and the view is
		// attached; otherwise any load in progress is stopped.
		if(isShown()) {
			mWebView.loadUrl(mUrl);
		} else {
			mWebView.stopLoading();
		}
	}

	/**
	 * This and the three methods below are empty because the help page uses no host or conference
	 * data.
	 */
	@Override
	public void setTabHost(ConfTabHostInterface host)
	{
	}

	@Override
	public void refresh(String profileId, String profileAccessToken, long sessionId, Conference conference, AttendeesController attendeesController, int callMuteState, int callHoldState)
	{
	}

	@Override
	public void refreshDuration(long serverTimeShift)
	{
	}

	@Override
	public void refreshActiveSpeakers()
	{
	}
}
