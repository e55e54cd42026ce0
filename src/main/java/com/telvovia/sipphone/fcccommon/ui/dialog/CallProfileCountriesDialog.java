/*
 * Shows a call profile's countries in a list and reports the tapped one to a listener before
 * closing. create() stores the profile and listener on the instance, and onStart reads the profile
 * without a null check, so it must be set before the dialog is shown.
 */
package com.telvovia.sipphone.fcccommon.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telvovia.sipphone.fcccommon.R;
import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.CountryProfile;
import com.telvovia.sipphone.fcccommon.ui.CallProfileCountriesAdapter;

public class CallProfileCountriesDialog extends AlertDialog {
    private AbsOnlineCallProfile mCallProfile = null;
    private Listener mListener = null;

    public CallProfileCountriesDialog(Context context) {
        super(context);
    }

    protected CallProfileCountriesDialog(Context context, int theme) {
        super(context, theme);
    }

    protected CallProfileCountriesDialog(
            Context context,
            boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {

        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fcc_dlg_list);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A profile without countries makes the dialog dismiss itself as soon as it starts.
        if (mCallProfile.hasCountries()) {
            final ListView listView = (ListView) findViewById(R.id.list);
            // The adapter is told whether a listener is attached.
            listView.setAdapter(new CallProfileCountriesAdapter(getContext(), mCallProfile.getCountries().getCountryProfiles(), (mListener != null)));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped CountryProfile comes from the adapter at the clicked position;
                    // the dialog is dismissed whether or not a listener is set.
                    if (mListener != null) {
                        mListener.onCountrySelected((CountryProfile) listView.getAdapter().getItem(position));
                    }
                    dismiss();
                }
            });
        }
        else {
            dismiss();
        }
    }

    public static CallProfileCountriesDialog create(
            Context context,
            AbsOnlineCallProfile callProfile,
            Listener listener) {

        // Builds a cancelable dialog with no cancel listener, so cancelling reports no country.
        final CallProfileCountriesDialog dialog = new CallProfileCountriesDialog(context, true, null);
        dialog.mCallProfile = callProfile;
        dialog.mListener = listener;
        return dialog;
    }

    public interface Listener {
        void onCountrySelected(CountryProfile country);
    }
}
