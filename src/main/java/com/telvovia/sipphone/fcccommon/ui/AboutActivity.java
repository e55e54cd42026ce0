/*
 * Shows an about screen: onCreate inflates the fcc_about layout, looks up its views and fills the
 * text fields once with the app name, the version name, a description built from the app name, the
 * website URL from the build configuration, and FAQ and terms URLs chosen by the device language.
 * The back button only finishes the activity.
 */
package com.telvovia.sipphone.fcccommon.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvovia.commonlib.utils.Version;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.config.BuildConfiguration;
import com.telvovia.sipphone.fcccommon.serverapi.ServerApi;

import java.util.Locale;

public class AboutActivity extends Activity {
	private TextView mTxtName = null;
	private TextView mTxtVersion = null;
	private TextView mTxtDescription = null;
	private TextView mTxtUrl = null;
	private TextView mTxtFaq = null;
	private TextView mTxtTerms = null;
	private View mBtnBack = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fcc_about);

		mTxtName = (TextView)findViewById(R.id.text_name);
		mTxtVersion = (TextView)findViewById(R.id.text_version);
		mTxtDescription = (TextView)findViewById(R.id.text_description);
		mTxtUrl = (TextView)findViewById(R.id.text_url);
		mTxtFaq = (TextView)findViewById(R.id.text_faq);
		mTxtTerms = (TextView)findViewById(R.id.text_terms);
		mBtnBack = findViewById(R.id.btn_back);

		final String version = Version.getVersionName(this);
		// The app name string is passed as the format argument of the about_description resource.
		final String description = getString(R.string.about_description, getString(R.string.app_name));
		mTxtName.setText(getString(R.string.app_desc));
		mTxtVersion.setText(version);
		mTxtDescription.setText(description);
		mTxtUrl.setText(BuildConfiguration.getInstance().getWebSiteUrl());
		// Only the language code of the default locale (for example "en"), not its country,
		// selects the FAQ and terms URLs.
		mTxtFaq.setText(ServerApi.getFaqUrl(Locale.getDefault().getLanguage()));
		mTxtTerms.setText(ServerApi.getTermsUrl(Locale.getDefault().getLanguage()));

		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				finish();
			}
		});
	}
}
