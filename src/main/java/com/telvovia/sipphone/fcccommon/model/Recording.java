/*
 * Value object for one conference recording: its start time and duration in milliseconds, its URL
 * and a deleted flag. A recording is built from server strings through the date and duration
 * converters, copied from another recording, or rebuilt from a Parcel.
 */
package com.telvovia.sipphone.fcccommon.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Recording implements Parcelable {
    private long mTime = 0;
    private long mDuration = 0;
    private String mUrl = null;
    private boolean mIsDeleted = false;

    public Recording(long time, long duration, String url, boolean isDeleted) {
        mTime = time;
        mDuration = duration;
        mUrl = url;
        mIsDeleted = isDeleted;
    }

    /**
     * Reads the time, duration, URL and deleted flag in exactly the order writeToParcel writes
     * them, so any change to one must be mirrored in the other.
     */
    private Recording(Parcel in) {
        mTime = in.readLong();
        mDuration = in.readLong();
        mUrl = in.readString();
        mIsDeleted = (in.readByte() != 0);
    }

    public Recording(Recording src) {
        mTime = src.mTime;
        mDuration = src.mDuration;
        mUrl = src.mUrl;
        mIsDeleted = src.mIsDeleted;
    }

    /**
     * A recording built from strings is never marked deleted.
     */
    public Recording(String date, String duration, String url) throws IllegalArgumentException {
        this(convertDate(date), convertDuration(duration), url, false);
    }

    /**
     * Parcelable requires this creator so Android can rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Recording> CREATOR = new Parcelable.Creator<Recording>() {
        public Recording createFromParcel(Parcel in) {
            return new Recording(in);
        }

        public Recording[] newArray(int size) {
            return new Recording[size];
        }
    };

    /**
     * Tries the formats in order with a new parser each time and returns epoch milliseconds. The
     * first format treats its literal 'Z' as UTC because the parser's zone is set to UTC, while
     * the second takes the offset from the text.
     */
    private static long convertDate(String date) throws IllegalArgumentException {
        final String[] formats = {
                "yyyy-MM-dd'T'HH:mm:ss'.'SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ssZZZZZ"
        };

        for (String format : formats) {
            try {
                final SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                final Date d = dateFormat.parse(date);

                return d.getTime();
            } catch (ParseException e) {
                continue;
            }
        }

        // Reached only when neither format parses the string.
        throw new IllegalArgumentException("Failed to convert date: " + date);
    }

    private static long convertDuration(String duration) throws IllegalArgumentException {
        // Converts whole seconds to milliseconds, so "90" gives 90000. A non-numeric string throws
        // NumberFormatException, which is a kind of IllegalArgumentException.
        return Integer.parseInt(duration) * 1000;
    }

    public long getTime() {
        return mTime;
    }

    public long getDuration() {
        return mDuration;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mTime);
        dest.writeLong(mDuration);
        dest.writeString(mUrl);
        // The boolean is written as a single byte, 1 or 0, because the read side compares it with
        // zero.
        dest.writeByte((byte) (mIsDeleted ? 1 : 0));
    }
}
