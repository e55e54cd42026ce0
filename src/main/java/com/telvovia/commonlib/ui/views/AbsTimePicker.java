/*
 * Shows a time as two endlessly scrolling columns, hours and minutes in five-minute steps, with a
 * colon between them. Each column is a ListView whose adapter reports Integer.MAX_VALUE rows. A
 * row's value is the base calendar's hour or minute plus the row's distance from
 * INITIAL_ADAPTER_POSITION, wrapped around the clock. Setting a time replaces the base calendar,
 * refreshes both adapters and scrolls both lists back to that position, so the selected rows show
 * the new time. The chosen values are read back from the current scroll positions through getHour
 * and getMinute, and instance state keeps the base calendar together with both positions.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvovia.commonlib.utils.Dimension;

import java.util.Calendar;

/**
 * Time picker view
 */

public abstract class AbsTimePicker extends AbsListViewPicker {

    /**
     * Step between minute rows. The minute column has 60 / 5 = 12 distinct values, and a calendar
     * minute is rounded down to a multiple of it.
     */
    public static final int MINUTES_MULTIPLIER = 5;
    /**
     * Row position that shows the base calendar's own hour and minute (offset 0). Rows before and
     * after it count down and up from there.
     */
    private static final int INITIAL_ADAPTER_POSITION = 1073741822;

    /**
     * Hour and minute columns. They are created in init and never replaced, so the adapter getters
     * can cast their adapters.
     */
    private ListView mListViewHours = null;
    private ListView mListViewMins = null;
    /**
     * Base time for both columns. Only setTimeInMillis, setCalendar and state restoring change it;
     * scrolling does not.
     */
    private Calendar mCalendar = Calendar.getInstance();

    public AbsTimePicker(Context context) {
        super(context);
        init();
    }

    public AbsTimePicker(Context context, AttributeSet set) {
        super(context, set);
        init();
    }

    /**
     * Builds the layout during construction: hours column, colon, minutes column, in that order.
     */
    private void init() {
        mListViewHours = createListView(new HoursAdapter());
        mListViewMins = createListView(new MinsAdapter());

        final TextView colon = new TextView(getContext());
        colon.setText(":");
        // 2 dp on each side keeps the colon off the columns, and 4 dp at the bottom lifts it.
        colon.setPadding(Dimension.dpToPixels(getContext(), 2), 0, Dimension.dpToPixels(getContext(), 2), Dimension.dpToPixels(getContext(), 4));
        // The style is skipped in the layout editor. API 23 added setTextAppearance(int); older
        // levels need the Context overload.
        if (!isInEditMode()) {
            if (Build.VERSION.SDK_INT >= 23) {
                colon.setTextAppearance(getColonTextViewStyleResId());
            } else {
                colon.setTextAppearance(getContext(), getColonTextViewStyleResId());
            }
        }

        // Width 0 with weight 1 on both columns splits the width left after the colon equally
        // between them.
        final LinearLayout.LayoutParams layoutParamsHours = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        final LinearLayout.LayoutParams layoutParamsMins = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        final LinearLayout.LayoutParams layoutParamsColon = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsHours.weight = 1.f;
        layoutParamsMins.weight = 1.f;

        addView(mListViewHours, layoutParamsHours);
        addView(colon, layoutParamsColon);
        addView(mListViewMins, layoutParamsMins);
    }

    /**
     * Configures a plain list: transparent selector, no dividers, no scroll bars, and the shared
     * scroll listener from the base class.
     */
    private ListView createListView(ListAdapter adapter) {
        final ListView listView = new ListView(getContext());

        listView.setSelector(android.R.color.transparent);
        listView.setDividerHeight(0);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnScrollListener(mOnScrollListener);
        listView.setAdapter(adapter);
        // Starts the list at the default position, so the first visible value comes from the base
        // calendar.
        setCurrentPos(listView, getDefaultPosition());

        return listView;
    }

    /**
     * Both columns and the SavedState defaults use this position.
     */
    @Override
    protected int getDefaultPosition() {
        return INITIAL_ADAPTER_POSITION;
    }

    /**
     * Minute column: rows step by MINUTES_MULTIPLIER and wrap after 55 back to 00.
     */
    private class MinsAdapter extends AbsAdapter {

        private MinsAdapter() {
            super();
        }

        /**
         * Reuses convertView when given and otherwise inflates getItemResId. The item layout must
         * contain a TextView with id getItemTextViewResId.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(getItemResId(), null);
            }

            final TextView textViewHours = (TextView) convertView.findViewById(getItemTextViewResId());
            textViewHours.setText(formatNumber(getMinute(position)));

            return convertView;
        }

        /**
         * Maps a row position to a minute. Example with base minute 37: 37 / 5 = 7. At diff -9 the
         * value is -2, which the negative branch turns into 11 - (1 % 12) = 10, giving 50. A value
         * of 0 falls through both branches and stays 0.
         */
        public int getMinute(int position) {
            final int diff = position - INITIAL_ADAPTER_POSITION;
            int value = mCalendar.get(Calendar.MINUTE) / MINUTES_MULTIPLIER + diff;
            final int dMin = 12;

            // Java's % keeps the sign of the dividend, so negative values are wrapped separately
            // into 0..11.
            if (value > 0) {
                value %= dMin;
            } else if (value < 0) {
                value = (dMin - 1) - ((-(value + 1)) % dMin);
            }

            return value * MINUTES_MULTIPLIER;
        }
    }

    /**
     * Hour column: 24-hour values that wrap from 23 to 00.
     */
    private class HoursAdapter extends AbsAdapter {

        private HoursAdapter() {
            super();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(getItemResId(), null);
            }

            final TextView textViewHours = (TextView) convertView.findViewById(getItemTextViewResId());
            textViewHours.setText(formatNumber(getHour(position)));

            return convertView;
        }

        /**
         * Same wrapping as getMinute, but modulo 24 and without scaling. Example: base hour 22
         * with diff 3 gives 25 % 24 = 1. With diff -23 it gives -1, wrapped to 23 - (0 % 24) = 23.
         */
        public int getHour(int position) {
            final int diff = position - INITIAL_ADAPTER_POSITION;
            int value = mCalendar.get(Calendar.HOUR_OF_DAY) + diff;
            final int dHour = 24;

            if (value > 0) {
                value %= dHour;
            } else if (value < 0) {
                value = (dHour - 1) - ((-(value + 1)) % dHour);
            }

            return value;
        }
    }

    /**
     * Shared adapter base: an effectively endless list whose rows have no item objects and use
     * their position as id.
     */
    private abstract class AbsAdapter extends BaseAdapter {
        /**
         * One buffer per adapter, cleared at the start of each formatNumber call.
         */
        private final StringBuffer mBuffer = new StringBuffer();

        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Pads values below 10 with a leading zero, e.g. 5 gives "05" and 15 gives "15".
         */
        protected String formatNumber(int number) {
            mBuffer.delete(0, mBuffer.length());
            if (number < 10) {
                mBuffer.append(0);
            }
            mBuffer.append(number);
            return mBuffer.toString();
        }
    }

    /**
     * The casts hold because init installs these adapters and nothing replaces them.
     */
    private HoursAdapter getHoursAdapter() {
        return (HoursAdapter) mListViewHours.getAdapter();
    }

    private MinsAdapter getMinsAdapter() {
        return (MinsAdapter) mListViewMins.getAdapter();
    }

    /**
     * Applies the base class's scroll settling to both columns.
     */
    @Override
    protected void smoothScroll() {
        smoothScroll(mListViewHours);
        smoothScroll(mListViewMins);
    }

    /**
     * Notifying the adapters makes visible rows re-render against the new base. Resetting the
     * positions moves the selection back onto the new time.
     */
    public void setTimeInMillis(long milliseconds) {
        mCalendar.setTimeInMillis(milliseconds);
        getHoursAdapter().notifyDataSetChanged();
        getMinsAdapter().notifyDataSetChanged();
        setCurrentPos(mListViewHours, getDefaultPosition());
        setCurrentPos(mListViewMins, getDefaultPosition());
    }

    /**
     * Stores a clone, so later changes to the caller's calendar do not reach the picker.
     */
    public void setCalendar(Calendar calendar) {
        mCalendar = (Calendar) calendar.clone();
        getHoursAdapter().notifyDataSetChanged();
        getMinsAdapter().notifyDataSetChanged();
        setCurrentPos(mListViewHours, getDefaultPosition());
        setCurrentPos(mListViewMins, getDefaultPosition());
    }

    /**
     * Returns a copy of the base calendar. The scrolled selection is not in it, so read getHour
     * and getMinute for that.
     */
    public Calendar getCalendar() {
        return (Calendar) mCalendar.clone();
    }

    /**
     * Hour (0..23) shown at the hours list's current position.
     */
    public int getHour() {
        return getHoursAdapter().getHour(getCurrentPos(mListViewHours));
    }

    /**
     * Minute (0..55 in steps of 5) shown at the minutes list's current position.
     */
    public int getMinute() {
        return getMinsAdapter().getMinute(getCurrentPos(mListViewMins));
    }

    /**
     * Draws the base class's foreground after the children, so it lies over each column, stretched
     * to the padded height. The colon is not covered.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if ((mForeground != null) && (mListViewHours != null) && (mListViewMins != null)) {
            mForeground.setBounds(mListViewHours.getLeft(), getPaddingTop(), mListViewHours.getLeft() + mListViewHours.getWidth(), getHeight() - getPaddingBottom());
            mForeground.draw(canvas);
            mForeground.setBounds(mListViewMins.getLeft(), getPaddingTop(), mListViewMins.getLeft() + mListViewMins.getWidth(), getHeight() - getPaddingBottom());
            mForeground.draw(canvas);
        }
    }


    @Override
    protected Parcelable onSaveInstanceState() {
        // Saves the scroll positions as well as the base calendar, so a restored picker shows the
        // scrolled selection rather than the default one.
        final SavedState state = new SavedState(super.onSaveInstanceState());

        state.mCalendar = mCalendar;
        state.mHoursPosition = getCurrentPos(mListViewHours);
        state.mMinsPosition = getCurrentPos(mListViewMins);

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States not written by this class go straight to the superclass.
        if (state instanceof SavedState) {
            final SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());

            // Adapters are refreshed against the restored calendar before the saved positions are
            // applied.
            mCalendar = savedState.mCalendar;
            getHoursAdapter().notifyDataSetChanged();
            getMinsAdapter().notifyDataSetChanged();
            setCurrentPos(mListViewHours, savedState.mHoursPosition);
            setCurrentPos(mListViewMins, savedState.mMinsPosition);

        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Parcelable state. The parcel constructor must read the fields in the same order
     * writeToParcel writes them.
     */
    private static class SavedState extends AbsViewSavedState {
        private Calendar mCalendar = Calendar.getInstance();
        /**
         * Position defaults match a picker that was never scrolled.
         */
        private int mHoursPosition = INITIAL_ADAPTER_POSITION;
        private int mMinsPosition = INITIAL_ADAPTER_POSITION;

        protected SavedState(Parcel parcel, ClassLoader classLoader) {
            super(parcel, classLoader);

            // The Calendar travels as a Serializable.
            mCalendar = (Calendar) parcel.readSerializable();
            mHoursPosition = parcel.readInt();
            mMinsPosition = parcel.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeSerializable(mCalendar);
            out.writeInt(mHoursPosition);
            out.writeInt(mMinsPosition);
        }

        /**
         * Built through ParcelableCompat so createFromParcel receives a class loader for the
         * superclass state.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        });
    }

    //region Abstract methods

    protected abstract int getColonTextViewStyleResId();

    /**
     * Layout inflated for each row of both columns.
     */
    protected abstract int getItemResId();

    /**
     * Id of the TextView inside getItemResId's layout that receives the two-digit value.
     */
    protected abstract int getItemTextViewResId();

    //endregion
}
