/*
 * Lets the user pick a date and time for a call and turns it, with the call profile, into an
 * invitation sent by SMS or as an HTML email through another app. create stores the profile, and
 * onCreate checks for an SMS app. That check decides both the left button's label and whether
 * pressing it sends an SMS, while the right button sends email. Message bodies are built per
 * profile type: OnlineCallProfileFCCType2 and LocalCallProfile are handled, and any other type
 * reaches Assert.ASSERT(). Both send paths dismiss the dialog at the end, whether or not an intent
 * was started.
 */
package com.telvovia.sipphone.fcccommon.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import com.telvovia.commonlib.ui.dialogs.AbsDateTimeSelectDialog;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.CommonUtils;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.NumberUtils;
import com.telvovia.commonlib.utils.PhoneNumberUtils;
import com.telvovia.commonlib.utils.PlatformUtils;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.config.BuildConfiguration;
import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.sipphone.fcccommon.model.Countries;
import com.telvovia.sipphone.fcccommon.model.CountryProfile;
import com.telvovia.sipphone.fcccommon.model.LocalCallProfile;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType2;

public class InviteDialog extends AbsDateTimeSelectDialog {
	
	/**
	 * Set only through create. When it is null, sendSms and sendEmail skip building a message and
	 * only dismiss, which is why the body builders can read it without a null check.
	 */
	private CallProfile mCallProfile = null;
	private boolean mSmsClientInstalled = false;
    
    
//=============================================================================
// Constructors
//=============================================================================

    public InviteDialog(Context context) {
		super(context);
	}

	protected InviteDialog(Context context, int theme) {
		super(context, theme);
	}

	protected InviteDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Checked before super.onCreate so that, if the base class reads button labels while
		// creating its views, getLeftButtonText already sees the real value rather than the field
		// default of false.
		mSmsClientInstalled = PlatformUtils.isSmsAppInstalled(getContext());
		super.onCreate(savedInstanceState);
	}

	/**
	 * The dialog is cancelable and has no cancel listener. The profile is read only by the send
	 * paths, after a button is pressed.
	 */
	public static InviteDialog create(Context context, CallProfile p) {
		final InviteDialog dialog = new InviteDialog(context, true, null);
		dialog.mCallProfile = p;
		return dialog;
	}


//=============================================================================
// Base class overrides
//=============================================================================
	
	@Override
	protected int getLayoutResId() {
		return R.layout.fcc_dlg_date_time_select;
	}
	
	@Override
	protected int getTitleTextViewResId() {
		return R.id.text_title;
	}
	
	@Override
	protected int getDatePickerViewResId() {
		return R.id.picker_date;
	}
	
	@Override
	protected int getTimePickerViewResId() {
		return R.id.picker_time;
	}

	@Override
	protected int getLeftButtonViewResId() {
		return R.id.btn_left;
	}

	@Override
	protected int getRightButtonViewResId() {
		return R.id.btn_right;
	}

	@Override
	protected int getNowButtonViewResId() {
		return R.id.btn_calendar;
	}

	@Override
	protected String getTitleText() {
		return getContext().getString(R.string.invitation);
	}
	
	@Override
	protected String getLeftButtonText() {
		// With an SMS app the left button reads SMS, otherwise Cancel, and in that case
		// onLeftButtonClick does nothing itself.
		return getContext().getString(mSmsClientInstalled ? R.string.sms : R.string.cancel);
	}

	@Override
	protected String getRightButtonText() {
		return getContext().getString(R.string.email);
	}
	
	@Override
	protected int getDatePickerMode() {
		return 2;
	}
	
	@Override
	protected void onLeftButtonClick() {
		if (mSmsClientInstalled) {
			sendSms();
		}
	}

	@Override
	protected void onRightButtonClick() {
		sendEmail();
	}


//=============================================================================
// Private methods
//=============================================================================
	
    private void sendSms() {
		if (mCallProfile != null) {
        	// The text rides in the sms_body extra of an ACTION_VIEW intent on the sms scheme. Any
        	// exception from building or starting it is logged and swallowed, so a device with no
        	// handler does not crash the dialog.
        	try {
        		final Intent intent = new Intent(Intent.ACTION_VIEW, 
         										Uri.fromParts("sms", "", null));
         		intent.putExtra("sms_body", getSmsBody());
         		getContext().startActivity(intent);
			}
        	catch (Exception e) {
        		Log.e("InviteActivity::sendSms: Failed to send sms", e);
			}
        }
		// Runs after the try block whatever happened, so the dialog closes even when nothing was
		// sent.
		dismiss();
    }
    
    /**
     * Both supported types fill invite_sms_text with the same four arguments in this order:
     * selected date and time, invitation dial-in number, access code passed through
     * NumberUtils.formatNumber with 3, and the dial-in PSTN URL. They differ only in where the
     * code comes from: the participant code for OnlineCallProfileFCCType2 and the guest code for
     * LocalCallProfile.
     */
    private String getSmsBody() {
		String body = "";
		String dialInPhoneNumber = mCallProfile.getActiveDisplayDialInPhoneNumberForInvitation();
        if (mCallProfile instanceof OnlineCallProfileFCCType2) {
        	final OnlineCallProfileFCCType2 profile = (OnlineCallProfileFCCType2)mCallProfile;
        	String participantAccessCode = NumberUtils.formatNumber(profile.getParticipantAccessCode(), 3);
        	String appUrl = profile.getActiveDialinPstnUrlForInvitation(getContext());
        	body = getContext().getString(R.string.invite_sms_text, getSelectedDateTime(), dialInPhoneNumber, participantAccessCode, appUrl);
        }
        else if (mCallProfile instanceof LocalCallProfile) {
        	final LocalCallProfile profile = (LocalCallProfile)mCallProfile;
        	String participantAccessCode = profile.getGuestAccessCode();
        	String appUrl = profile.getActiveDialinPstnUrlForInvitation(getContext());
        	body = getContext().getString(R.string.invite_sms_text, getSelectedDateTime(), dialInPhoneNumber, NumberUtils.formatNumber(participantAccessCode, 3), appUrl);
        }
        else {
        	// For any other profile type, body keeps its initial empty value.
        	Assert.ASSERT();
        }
        return body;
    }

	private void sendEmail() {
		if (mCallProfile != null) {
        	try {
        		// An ACTION_SEND intent of type text/html is wrapped in a chooser titled
        		// invite_email_title, so the user picks the mail app. Html.fromHtml turns the
        		// built HTML into styled text for EXTRA_TEXT.
        		final Intent intent = new Intent(Intent.ACTION_SEND);
        		intent.setType("text/html");
        		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
        		intent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.invite_email_subj));
	        	intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getEmailBody()));
	        	getContext().startActivity(Intent.createChooser(intent, getContext().getString(R.string.invite_email_title)));
			}
        	catch (Exception e) {
        		Log.e("InviteActivity::sendSms: Failed to send email", e);
			}
		}
		dismiss();
	}

	/**
	 * Builds the HTML in three parts: a header from invite_email_text holding the formatted access
	 * code, then the dial-in numbers after a <p>, then a line break and the footer. The header
	 * branches on OnlineCallProfileFCCType2 or LocalCallProfile, while the number section branches
	 * separately on AbsOnlineCallProfile or LocalCallProfile.
	 */
	private String getEmailBody() {
		final StringBuilder sb = new StringBuilder();
		final String br = "<br/>";
		final String tab = "&nbsp;&nbsp;&nbsp;";
		
		String header = "";
		if (mCallProfile instanceof OnlineCallProfileFCCType2) {
			final OnlineCallProfileFCCType2 profile = (OnlineCallProfileFCCType2)mCallProfile;
			String participantAccessCode = NumberUtils.formatNumber(profile.getParticipantAccessCode(), 3);
			header = getContext().getString(R.string.invite_email_text, participantAccessCode);
        }
        else if (mCallProfile instanceof LocalCallProfile) {
        	final LocalCallProfile profile = (LocalCallProfile)mCallProfile;
        	String participantAccessCode = profile.getGuestAccessCode();
        	header = getContext().getString(R.string.invite_email_text, NumberUtils.formatNumber(participantAccessCode, 3));
        }
        else {
        	Assert.ASSERT();
        }
		sb.append(header);
		sb.append("<p>");
		
		// Online profiles get the dial-in label followed by one row per country, in sorted order.
		// When hasCountries is false, only the label is written.
		if (mCallProfile instanceof AbsOnlineCallProfile) {
			sb.append(getContext().getString(R.string.invite_email_dialin_number)).append("<br/>");
			AbsOnlineCallProfile profile = (AbsOnlineCallProfile)mCallProfile;
			if (profile.hasCountries()) {
				final Countries countries = getSortedCountries(((AbsOnlineCallProfile)mCallProfile).getCountries());
				// Pad country names to the longest one so the numbers line up
				int maxLen = 0;
				// This first pass only measures. Null or empty names are skipped, so maxLen ends
				// as the length of the longest localized name, or 0 if there is none.
				for (int i = 0; i < countries.getCountryProfilesCount(); ++i) {
					CountryProfile country = countries.getCountryProfile(i);
					String name = country.getCountryInCurrentLocale(getLayoutInflater().getContext());
					if (!TextUtils.isEmpty(name) && name.length() > maxLen) {
						maxLen = name.length();
					}
				}
				for (int i = 0; i < countries.getCountryProfilesCount(); ++i) {
					CountryProfile country = countries.getCountryProfile(i);
					String name = country.getCountryInCurrentLocale(getContext());
					// Example: with maxLen 7, "Canada" (6 chars) gets one &nbsp;. Under the
					// monospace font below, each entity fills one column, so the numbers line up.
					name = formatCountryName(name, maxLen);
					String number = country.getDisplayConferenceNumberEx();
					sb.append("<small>");
					sb.append("<font face=\"monospace\">");
					sb.append("<b>").append(name).append("</b>").append(tab);
					// The tel: link target is the number normalized by PhoneNumberUtils.uniform
					// with the base-number rule, while the visible link text keeps the number's
					// display form.
					sb.append("<a href=\"tel:").append(PhoneNumberUtils.uniform(number, PhoneNumberUtils.UNIFORM_RULE_BASE_NUMBER)).append("\">").append(number).append("</a>");
					sb.append("</font>");
					sb.append("</small>").append(br);
				}
			}
		}
		else if (mCallProfile instanceof LocalCallProfile) {
			// Local profiles list one number on the label's line, after the tab spacing, taken
			// from getActiveDisplayDialInPhoneNumber rather than the invitation variant the SMS
			// uses.
			String dialInPhoneNumber = mCallProfile.getActiveDisplayDialInPhoneNumber();
			sb.append(getContext().getString(R.string.invite_email_dialin_number)).append(tab);
			sb.append("<a href=\"tel:").append(PhoneNumberUtils.uniform(dialInPhoneNumber, PhoneNumberUtils.UNIFORM_RULE_BASE_NUMBER)).append("\">").append(dialInPhoneNumber).append("</a>").append(br);
		}
		else {
        	Assert.ASSERT();
        }
		
		// The footer string gets the web site URL and the service name from the BuildConfiguration
		// singleton.
		sb.append(br).append(getContext().getString(R.string.invite_email_footer, BuildConfiguration.getInstance().getWebSiteUrl(), BuildConfiguration.getInstance().getServiceName()));
		
		return sb.toString();
	}
    
    /**
     * Pads src with &nbsp; up to n characters. Names of length n or longer are returned unchanged.
     * Example: "Peru" with n=6 becomes "Peru&nbsp;&nbsp;".
     */
    private String formatCountryName(String src, int n) {
		final int len = src.length();
		int diff = n - len;
		if (diff > 0) {
			StringBuilder sb = new StringBuilder(src);
			for (int i = 0; i < diff; ++i) {
				sb.append("&nbsp;");
			}
			src = sb.toString();
		}
		return src;
	}

	/**
	 * Returns null unchanged. Otherwise it sorts the profile list of a new Countries built from
	 * the argument, using the default CountryProfile comparator for this context.
	 */
	private Countries getSortedCountries(Countries countries) {
		if (countries != null ) {
			countries = new Countries(countries);
			CommonUtils.silentSort(countries.getCountryProfiles(), CountryProfile.createDefaultComparator(getContext()));
		}
		return countries;
	}
}
