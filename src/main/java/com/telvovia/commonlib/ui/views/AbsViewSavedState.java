package com.telvovia.commonlib.ui.views;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.AbsSavedState;

/**
 * Base of the views' SavedState classes. It carries the superclass state, written first to the
 * parcel, so subclasses write their own fields after it. The class loader given to the Parcel
 * constructor also reads the superclass state, on every API level.
 */
public abstract class AbsViewSavedState extends AbsSavedState {

    protected AbsViewSavedState(Parcelable superState) {
        super(superState);
    }

    protected AbsViewSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
    }
}
