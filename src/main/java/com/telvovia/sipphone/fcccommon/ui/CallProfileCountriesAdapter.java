/*
 * Shows a list of country profiles. The constructor copies the given list, sorts the copy with
 * CountryProfile's default comparator for the context, and hands the copy to the base adapter, so
 * the caller's list keeps its own order.
 */
package com.telvovia.sipphone.fcccommon.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.telvovia.commonlib.adapter.AbsItemsAdapter;
import com.telvovia.commonlib.utils.CommonUtils;
import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.model.CountryProfile;
import com.telvovia.sipphone.fcccommon.ui.view.CallProfilePhoneNumberView;

import java.util.ArrayList;
import java.util.List;

public class CallProfileCountriesAdapter extends AbsItemsAdapter<CountryProfile> {

	private final boolean mItemsEnabled;

	public CallProfileCountriesAdapter(Context context, List<CountryProfile> items, boolean itemsEnabled) {
		super(context, getSortedItems(context, items));
		mItemsEnabled = itemsEnabled;
	}

	private static List<CountryProfile> getSortedItems(Context context, List<CountryProfile> items) {
		final List<CountryProfile> sortedItems = new ArrayList<>(items.size());
		for (final CountryProfile item : items) {
			sortedItems.add(item);
		}

		CommonUtils.silentSort(sortedItems, CountryProfile.createDefaultComparator(context));

		return sortedItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when no recycled view is passed in; a recycled row keeps its
			// layout and only receives the new profile below.
			convertView = getLayoutInflater().inflate(R.layout.fcc_call_profile_country_item, null);
		}

		final CountryProfile profile = getItem(position);
		final CallProfilePhoneNumberView phoneNumberView = (CallProfilePhoneNumberView) convertView
				.findViewById(R.id.phone_number);
		phoneNumberView.setCountryProfile(profile);

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		// When the constructor flag is false, every row is disabled, whatever the base adapter
		// reports.
		return (mItemsEnabled && super.isEnabled(position));
	}
}
