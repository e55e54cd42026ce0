/*
 * Presents a vertically scrolling list of consecutive days around a base date held in mCalendar,
 * with the row under the vertical centre line as the current selection. DateAdapter claims
 * Integer.MAX_VALUE rows and turns each row position into a day offset from the base date, using a
 * formula chosen by the mode. AbsListViewPicker supplies the centre lookup, positioning and
 * snapping, and getYear, getMonth and getDayOfMonth read the centred row through the adapter.
 * Changing the mode or the base date scrolls back to mInitialPos, and saved instance state carries
 * the base date, mode and scroll position.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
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
import android.widget.ListView;
import android.widget.TextView;

import com.telvovia.commonlib.utils.Assert;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class AbsDatePicker extends AbsListViewPicker {

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_PAST = 1;
    public static final int MODE_FUTURE = 2;

    private ListView mListView = null;
    private Calendar mCalendar = Calendar.getInstance();
    private int mMode = MODE_DEFAULT;
    /**
     * Row scrolled to whenever the base date or adapter is reset; it starts at MODE_DEFAULT's
     * position to match the initial mode.
     */
    private int mInitialPos = Integer.MAX_VALUE >> 1;

    public AbsDatePicker(final Context context) {
        super(context);
        init();
    }

    public AbsDatePicker(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        mListView = new ListView(getContext());
        mListView.setSelector(android.R.color.transparent);
        mListView.setDividerHeight(0);
        mListView.setHorizontalScrollBarEnabled(false);
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setOnScrollListener(mOnScrollListener);

        resetListAdapter();

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        addView(mListView, params);
    }

    private void resetListAdapter() {
        // Setting a new adapter discards the list's scroll position, so the position is set again
        // right after.
        mListView.setAdapter(new DateAdapter());
        setCurrentPos(mListView, mInitialPos);
    }

    private DateAdapter getDateAdapter() {
        return (DateAdapter) mListView.getAdapter();
    }

    /**
     * Row that holds the base date in each mode; AbsListViewPicker also falls back to it when no
     * row spans the centre. With Integer.MAX_VALUE = 2147483647, MODE_DEFAULT gives 1073741823,
     * MODE_PAST 2147483645 and MODE_FUTURE 1.
     */
    @Override
    protected int getDefaultPosition() {
        int pos = 1;
        switch (mMode) {
            case MODE_PAST:
                pos = Integer.MAX_VALUE - 2;
                break;

            case MODE_FUTURE:
                pos = 1;
                break;

            case MODE_DEFAULT:
                pos = Integer.MAX_VALUE >> 1;
                break;

            default:
                Assert.ASSERT();
                break;
        }
        return pos;
    }

    @Override
    protected void smoothScroll() {
        smoothScroll(mListView);
    }

    public void setMode(final int mode) {
        if (mMode != mode) {
            mMode = mode;
            // The adapter reads mMode on every call, so a new adapter and start position are
            // enough to switch the row layout.
            mInitialPos = getDefaultPosition();
            resetListAdapter();
        }
    }

    public int getMode() {
        return mMode;
    }

    public void setTimeInMillis(final long time) {
        // Rebases the list on a new date while keeping the mode, then returns to mInitialPos.
        mCalendar.setTimeInMillis(time);
        getDateAdapter().notifyDataSetChanged();
        setCurrentPos(mListView, mInitialPos);
    }

    public void setCalendar(final Calendar calendar) {
        // Cloned so later changes to the caller's calendar don't move the list; the clone also
        // carries the caller's time zone, which getView uses for formatting.
        mCalendar = (Calendar) calendar.clone();
        getDateAdapter().notifyDataSetChanged();
        setCurrentPos(mListView, mInitialPos);
    }

    public Calendar getCalendar() {
        // Returns the base date, not the centred selection; the getters below report the
        // selection.
        return (Calendar) mCalendar.clone();
    }

    public int getYear() {
        // getCurrentPos finds the row under the centre line and the adapter converts it to a date,
        // so the result follows the visible scroll position.
        return getDateAdapter().getYear(getCurrentPos(mListView));
    }

    public int getMonth() {
        return getDateAdapter().getMonth(getCurrentPos(mListView));
    }

    public int getDayOfMonth() {
        return getDateAdapter().getDayOfMonth(getCurrentPos(mListView));
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the foreground overlays the list, stretched over the padded
        // area.
        if (mForeground != null) {
            mForeground.setBounds(getPaddingLeft(), getPaddingTop(),
                    (getWidth() - getPaddingRight()), (getHeight() - getPaddingBottom()));
            mForeground.draw(canvas);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        final Parcelable parcelable = super.onSaveInstanceState();
        final SavedState ss = new SavedState(parcelable);

        ss.mCalendar = mCalendar;
        ss.mMode = mMode;
        ss.mInitialPos = mInitialPos;
        // The centred row is saved as well as mInitialPos, so restoring returns to the day that
        // was scrolled to.
        ss.mPosition = getCurrentPos(mListView);

        return ss;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {

        if (state instanceof SavedState) {

            final SavedState ss = (SavedState) state;

            super.onRestoreInstanceState(ss.getSuperState());

            mCalendar = ss.mCalendar;
            mMode = ss.mMode;
            mInitialPos = ss.mInitialPos;

            // No new adapter is needed after restoring the mode, because the adapter reads mMode
            // directly; the saved row then replaces mInitialPos.
            getDateAdapter().notifyDataSetChanged();
            setCurrentPos(mListView, ss.mPosition);

        } else {
            super.onRestoreInstanceState(state);
        }
    }

    protected abstract int getItemResId();

    protected abstract int getItemTextViewResId();

    /**
     * The constructor below reads fields in the order writeToParcel writes them: calendar as a
     * Serializable, then mode, initial position and current position.
     */
    private static class SavedState extends AbsViewSavedState {

        private Calendar mCalendar = Calendar.getInstance();
        private int mMode = MODE_FUTURE;
        private int mInitialPos = Integer.MAX_VALUE >> 1;
        private int mPosition = Integer.MAX_VALUE >> 1;

        public SavedState(final Parcelable superState) {
            super(superState);
        }

        @SuppressWarnings("UnusedDeclaration")
        public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(
                new ParcelableCompatCreatorCallbacks<SavedState>() {

                    @Override
                    public SavedState createFromParcel(final Parcel in, final ClassLoader loader) {
                        return new SavedState(in, loader);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                }
        );

        protected SavedState(final Parcel parcel, final ClassLoader classLoader) {

            super(parcel, classLoader);

            mCalendar = (Calendar) parcel.readSerializable();
            mMode = parcel.readInt();
            mInitialPos = parcel.readInt();
            mPosition = parcel.readInt();
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {

            super.writeToParcel(out, flags);

            out.writeSerializable(mCalendar);
            out.writeInt(mMode);
            out.writeInt(mInitialPos);
            out.writeInt(mPosition);
        }
    }

    private class DateAdapter extends BaseAdapter {

        /**
         * Scratch calendar rebuilt from the base date by updateDateCalendar on every lookup, so no
         * call builds on an earlier offset.
         */
        private Calendar mDateCalendar = Calendar.getInstance();
        private final Date mDate = new Date();
        private final DateFormat mDateFormat = DateFormat.getDateInstance(DateFormat.LONG);

        public DateAdapter() {
        }

        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(final int position) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {

            updateDateCalendar(position);
            // The formatter follows the base calendar's time zone so the text matches the calendar
            // fields.
            mDateFormat.setTimeZone(mDateCalendar.getTimeZone());

            // Cloned from the base calendar to keep its time zone, then set to now, so today is
            // judged in that zone.
            final Calendar today = (Calendar) mCalendar.clone();
            today.setTimeInMillis(System.currentTimeMillis());

            final boolean isToday = mDateCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && mDateCalendar.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                    && mDateCalendar.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH);

            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(getItemResId(), null);
            }

            final TextView textView = (TextView) view.findViewById(getItemTextViewResId());
            switch (mMode) {
                case MODE_DEFAULT:
                    mDate.setTime(mDateCalendar.getTimeInMillis());
                    textView.setText(mDateFormat.format(mDate));
                    textView.setTypeface(null, !isToday ? Typeface.NORMAL : Typeface.BOLD);
                    break;

                case MODE_PAST:
                    // In MODE_PAST the last row, one day after the base date, is blank, and
                    // MODE_FUTURE blanks row 0, the day before it; only MODE_DEFAULT bolds today's
                    // row.
                    if (position == Integer.MAX_VALUE - 1) {
                        textView.setText("");
                    } else {
                        mDate.setTime(mDateCalendar.getTimeInMillis());
                        textView.setText(mDateFormat.format(mDate));
                    }
                    textView.setTypeface(null, Typeface.NORMAL);
                    break;

                case MODE_FUTURE:
                    if (position == 0) {
                        textView.setText("");
                    } else {
                        mDate.setTime(mDateCalendar.getTimeInMillis());
                        textView.setText(mDateFormat.format(mDate));
                    }
                    textView.setTypeface(null, Typeface.NORMAL);
                    break;

                default:
                    Assert.ASSERT();
                    break;
            }

            return view;
        }

        private void updateDateCalendar(final int position) {
            mDateCalendar = (Calendar) mCalendar.clone();
            switch (mMode) {
                case MODE_DEFAULT:
                    // MODE_DEFAULT example: position 1073741824 is one past 1073741823, so it
                    // shows the base date plus one day, and 1073741822 shows one day before.
                    final int duration = position - (Integer.MAX_VALUE >> 1);
                    mDateCalendar.add(Calendar.DATE, duration);
                    break;

                case MODE_PAST:
                    // MODE_PAST: position 2147483645 gives offset 0, lower positions give earlier
                    // days and 2147483646 gives +1; since position is at least 0, position -
                    // Integer.MAX_VALUE cannot overflow.
                    mDateCalendar.add(Calendar.DATE, position - Integer.MAX_VALUE + 2);
                    break;

                case MODE_FUTURE:
                    // MODE_FUTURE: position 1 is the base date, 0 is the day before and higher
                    // positions count forward.
                    mDateCalendar.add(Calendar.DATE, position - 1);
                    break;

                default:
                    Assert.ASSERT();
                    break;
            }
        }

        public int getYear(final int position) {
            updateDateCalendar(position);
            return mDateCalendar.get(Calendar.YEAR);
        }

        public int getMonth(final int position) {
            updateDateCalendar(position);
            return mDateCalendar.get(Calendar.MONTH);
        }

        public int getDayOfMonth(final int position) {
            updateDateCalendar(position);
            return mDateCalendar.get(Calendar.DAY_OF_MONTH);
        }
    }
}
