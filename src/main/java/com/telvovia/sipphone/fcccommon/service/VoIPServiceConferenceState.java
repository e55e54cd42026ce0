/*
 * Bundles the conference, attendee and group state into one object that can cross process
 * boundaries as a Parcelable or be written with Java serialization. A new instance starts with
 * fresh parts, and reset clears each part in place, so the three final references never change. A
 * Parcel round trip goes through writeToParcel and the private Parcel constructor, which write and
 * read the three parts in one fixed order.
 */
package com.telvovia.sipphone.fcccommon.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.telvovia.sipphone.fcccommon.conference.Attendees;
import com.telvovia.sipphone.fcccommon.conference.Conference;
import com.telvovia.sipphone.fcccommon.conference.Groups;

import java.io.Serializable;

public class VoIPServiceConferenceState implements Parcelable, Serializable {

    private static final long serialVersionUID = -6363733732487392943L;

    /**
     * Android rebuilds instances from a Parcel through this creator. createFromParcel delegates to
     * the private constructor, and newArray only allocates a typed array of null slots.
     */
    public static final Creator<VoIPServiceConferenceState> CREATOR = new Creator<VoIPServiceConferenceState>() {

        @Override
        public VoIPServiceConferenceState createFromParcel(Parcel in) {
            return new VoIPServiceConferenceState(in);
        }

        @Override
        public VoIPServiceConferenceState[] newArray(int size) {
            return new VoIPServiceConferenceState[size];
        }
    };

    public final Conference mConference;
    public final Attendees mAttendees;
    public final Groups mGroups;

    //============================================================================================
    // Construction
    //============================================================================================

    public VoIPServiceConferenceState() {
        mConference = new Conference();
        mAttendees = new Attendees();
        mGroups = new Groups();
    }

    /**
     * Reads the parts in the same order writeToParcel writes them: conference, attendees, then
     * groups. Changing either order would hand each field another type's data. Each class's own
     * loader is passed so the framework can instantiate that class.
     */
    private VoIPServiceConferenceState(Parcel parcel) {
        mConference = parcel.readParcelable(Conference.class.getClassLoader());
        mAttendees = parcel.readParcelable(Attendees.class.getClassLoader());
        mGroups = parcel.readParcelable(Groups.class.getClassLoader());
    }

    //============================================================================================
    // Cleanup
    //============================================================================================

    public void reset() {
        // The parts are cleared rather than replaced because the fields are final.
        mConference.reset();
        mAttendees.reset();
        mGroups.reset();
    }

    //============================================================================================
    // Parcelable implementation
    //============================================================================================

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are flagged in the contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeParcelable(mConference, flag);
        parcel.writeParcelable(mAttendees, flag);
        parcel.writeParcelable(mGroups, flag);
    }
}
