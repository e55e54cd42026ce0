/*
 * Defines a one-way Binder callback interface through which conference, attendee, group and
 * active-speaker events and a server time shift reach a listener, possibly in another process.
 * Stub is the receiving side: onTransact checks the interface token, unpacks the arguments and
 * calls the matching abstract method. Proxy is the sending side: each method writes the token and
 * arguments into a Parcel and sends it with FLAG_ONEWAY, so the caller neither waits nor gets a
 * reply. Both sides must agree on the transaction codes and on each Parcel's layout.
 */
package com.telvovia.sipphone.fcccommon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.telvovia.sipphone.fcccommon.conference.Attendee;
import com.telvovia.sipphone.fcccommon.conference.Attendees;
import com.telvovia.sipphone.fcccommon.conference.Conference;
import com.telvovia.sipphone.fcccommon.conference.Groups;

public interface IVoIPClientConferenceEventListener extends IInterface {
	
	/**
	 * Subclass Stub to receive events; the constructor registers this object under DESCRIPTOR so
	 * that asInterface finds it locally.
	 */
	public static abstract class Stub extends Binder implements IVoIPClientConferenceEventListener {
		
		private static final String DESCRIPTOR = "com.telvovia.sipphone.fcccommon.service.IVoIPClientConferenceEventListener";
		
		/**
		 * Proxy and onTransact share these constants, so renumbering one changes the wire format
		 * for every peer built against the old numbers.
		 */
		static final int TRANSACTION_onConferenceCreated = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onConferenceUpdated = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onAttendeesUpdateStarted = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_onAttendeesUpdate = (IBinder.FIRST_CALL_TRANSACTION + 3);		
		static final int TRANSACTION_onAttendeesUpdateFinished = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_onAttendeeAdded = (IBinder.FIRST_CALL_TRANSACTION + 5);		
		static final int TRANSACTION_onAttendeeUpdated = (IBinder.FIRST_CALL_TRANSACTION + 6);		
		static final int TRANSACTION_onAttendeeRemoved = (IBinder.FIRST_CALL_TRANSACTION + 7);		
		static final int TRANSACTION_onGroupsUpdated = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_onServerTimeShiftChanged = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_onActiveSpeakersUpdate = (IBinder.FIRST_CALL_TRANSACTION + 10);		
		
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Returns the object itself when the binder lives in this process, skipping marshalling,
		 * and wraps a remote binder in a Proxy otherwise; null in gives null out.
		 */
		public static IVoIPClientConferenceEventListener asInterface(IBinder obj) {
		if ((obj == null)) {
			return null;
		}
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null)
					&& (iin instanceof IVoIPClientConferenceEventListener))) {
				return ((IVoIPClientConferenceEventListener) iin);
			}
			return new Proxy(obj);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// The argument locals start as null, so a payload whose presence flag is 0 reaches the
			// listener as null.
			Conference conference = null;
			Attendee attendee = null;
			Attendees attendees = null;
			Groups groups = null;
			ActiveSpeakers activeSpeakers = null;

			switch (code) {
				// This case returns DESCRIPTOR to identify the binder and is the only one that
				// writes to reply.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				
				case TRANSACTION_onConferenceCreated: {
					// enforceInterface checks the token Proxy wrote with writeInterfaceToken and
					// throws if it differs, so it must run before any argument is read.
					data.enforceInterface(DESCRIPTOR);
					// A parcelable argument is preceded by an int: nonzero means the object
					// follows and is read through its CREATOR, while 0 means null and nothing more
					// is read.
					if (data.readInt() != 0) {
						conference = Conference.CREATOR.createFromParcel(data);
					}
					onConferenceCreated(conference);
					return true;
				}
				
				case TRANSACTION_onConferenceUpdated: {
					data.enforceInterface(DESCRIPTOR);
					if (data.readInt() != 0) {
						conference = Conference.CREATOR.createFromParcel(data);
					}
					onConferenceUpdated(conference);
					return true;
				}
				
				case TRANSACTION_onAttendeesUpdateStarted: {
					data.enforceInterface(DESCRIPTOR);
					// The start and finish events carry only the interface token.
					onAttendeesUpdateStarted();
					return true;
				}
				
				case TRANSACTION_onAttendeesUpdate: {
					data.enforceInterface(DESCRIPTOR);
					if (data.readInt() != 0) {
						attendees = Attendees.CREATOR.createFromParcel(data);
					}
					onAttendeesUpdate(attendees);
					return true;
				}
				
				case TRANSACTION_onAttendeesUpdateFinished: {
					data.enforceInterface(DESCRIPTOR);
					onAttendeesUpdateFinished();
					return true;
				}
				
				case TRANSACTION_onAttendeeAdded: {
					data.enforceInterface(DESCRIPTOR);
					if (data.readInt() != 0) {
						attendee = Attendee.CREATOR.createFromParcel(data);
					}				
					onAttendeeAdded(attendee);
					return true;
				}
				
				case TRANSACTION_onAttendeeUpdated: {
					data.enforceInterface(DESCRIPTOR);
					if (data.readInt() != 0) {
						attendee = Attendee.CREATOR.createFromParcel(data);
					}				
					onAttendeeUpdated(attendee);
					return true;
				}
				
				case TRANSACTION_onAttendeeRemoved: {
					data.enforceInterface(DESCRIPTOR);
					if (data.readInt() != 0) {
						attendee = Attendee.CREATOR.createFromParcel(data);
					}				
					onAttendeeRemoved(attendee);
					return true;
				}
				
				case TRANSACTION_onGroupsUpdated: {
					data.enforceInterface(DESCRIPTOR);
					if (data.readInt() != 0) {
						groups = Groups.CREATOR.createFromParcel(data);
					}				
					onGroupsUpdated(groups);
					return true;
				}
				
				case TRANSACTION_onServerTimeShiftChanged: {
					data.enforceInterface(DESCRIPTOR);
					// The time shift is a plain long with no presence flag, since a primitive
					// cannot be null.
					final long timeShift = data.readLong();
					onServerTimeShiftChanged(timeShift);
					return true;
				}
						
				case TRANSACTION_onActiveSpeakersUpdate: {
					data.enforceInterface(DESCRIPTOR);
					if (data.readInt() != 0) {
						activeSpeakers = ActiveSpeakers.CREATOR.createFromParcel(data);
					}				
					onActiveSpeakersUpdate(activeSpeakers);
					return true;
				}
			}

		// Codes not handled above fall back to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
		}
		
		/**
		 * Client side returned by asInterface for a remote binder; mRemote is its only state, and
		 * each call builds its own Parcel.
		 */
		private static class Proxy implements IVoIPClientConferenceEventListener {
		private IBinder mRemote;

		Proxy(IBinder remote) {
			mRemote = remote;
		}

		@Override
		public IBinder asBinder() {
			return mRemote;
		}

		public String getInterfaceDescriptor() {
			return DESCRIPTOR;
		}
	
		@Override
		public void onConferenceCreated(Conference conference) throws RemoteException {			
			// Parcel.obtain draws from a pool, so the finally block recycles the parcel even when
			// transact throws.
			Parcel data = Parcel.obtain();
			
			try {
				data.writeInterfaceToken(DESCRIPTOR);
				// Writes 1 and then the object, or only 0 for null, matching the flag check in
				// onTransact.
				if (conference  != null) {
					data.writeInt(1);
					conference.writeToParcel(data, 0);
				} else {
					data.writeInt(0);
				}
			
				// With FLAG_ONEWAY and a null reply, transact returns once the data is sent, and
				// exceptions thrown by the listener do not come back here.
				mRemote.transact(TRANSACTION_onConferenceCreated, data, null, FLAG_ONEWAY);
			}
			finally {
				data.recycle();
			}
		}

		@Override
		public void onConferenceUpdated(Conference conference) throws RemoteException {		
			Parcel data = Parcel.obtain();
			
			try {
				data.writeInterfaceToken(DESCRIPTOR);
				if (conference != null) {
					data.writeInt(1);
					conference.writeToParcel(data, 0);
				} else {
					data.writeInt(0);
				}
			
				mRemote.transact(TRANSACTION_onConferenceUpdated, data, null, FLAG_ONEWAY);
			}
			finally {
				data.recycle();
			}
		}

		@Override
		public void onAttendeesUpdateStarted() throws RemoteException {
			Parcel data = Parcel.obtain();
			
			try {
				data.writeInterfaceToken(DESCRIPTOR);			
				mRemote.transact(TRANSACTION_onAttendeesUpdateStarted, data, null, FLAG_ONEWAY);
			}
			finally {
				data.recycle();
			}
		}

		@Override
		public void onAttendeesUpdate(Attendees attendees) throws RemoteException {
			Parcel data = Parcel.obtain();
			
			try {
				data.writeInterfaceToken(DESCRIPTOR);
				if (attendees != null) {
					data.writeInt(1);
					attendees.writeToParcel(data, 0);
				} else {
					data.writeInt(0);
				}
			
				mRemote.transact(TRANSACTION_onAttendeesUpdate, data, null, FLAG_ONEWAY);
			}
			finally {
				data.recycle();
			}			
		}

		@Override
		public void onAttendeesUpdateFinished() throws RemoteException {
			Parcel data = Parcel.obtain();
			
			try {
				data.writeInterfaceToken(DESCRIPTOR);			
				mRemote.transact(TRANSACTION_onAttendeesUpdateFinished, data, null, FLAG_ONEWAY);
			}
			finally {
				data.recycle();
			}
		}

		@Override
		public void onAttendeeAdded(Attendee attendee) throws RemoteException {
			Parcel data = Parcel.obtain();
			
			try {
				data.writeInterfaceToken(DESCRIPTOR);
				if (attendee != null) {
					data.writeInt(1);
					attendee.writeToParcel(data, 0);
				} else {
					data.writeInt(0);
				}			
				mRemote.transact(TRANSACTION_onAttendeeAdded, data, null, FLAG_ONEWAY);
			}
			finally {
				data.recycle();
			}			
		}
		
		@Override
		public void onAttendeeUpdated(Attendee attendee) throws RemoteException {
			Parcel data = Parcel.obtain();
			
			try {
				data.writeInterfaceToken(DESCRIPTOR);
				if (attendee != null) {
					data.writeInt(1);
					attendee.writeToParcel(data, 0);
				} else {
					data.writeInt(0);
				}			
				mRemote.transact(TRANSACTION_onAttendeeUpdated, data, null, FLAG_ONEWAY);
			}
			finally {
				data.recycle();
			}			
		}
		
		@Override
		public void onAttendeeRemoved(Attendee attendee) throws RemoteException {
			Parcel data = Parcel.obtain();
			
			try {
				data.writeInterfaceToken(DESCRIPTOR);
				if (attendee != null) {
					data.writeInt(1);
					attendee.writeToParcel(data, 0);
				} else {
					data.writeInt(0);
				}			
				mRemote.transact(TRANSACTION_onAttendeeRemoved, data, null, FLAG_ONEWAY);
			}
			finally {
				data.recycle();
			}			
		}
		
		@Override
		public void onGroupsUpdated(Groups groups) throws RemoteException {
			Parcel data = Parcel.obtain();
			
			try {
				data.writeInterfaceToken(DESCRIPTOR);
				if (groups != null) {
					data.writeInt(1);
					groups.writeToParcel(data, 0);
				} else {
					data.writeInt(0);
				}			
				mRemote.transact(TRANSACTION_onGroupsUpdated, data, null, FLAG_ONEWAY);
			}
			finally {
				data.recycle();
			}			
		}
		
		@Override
		public void onServerTimeShiftChanged(long timeShift) throws RemoteException {		
			Parcel data = Parcel.obtain();
			
			try {
				data.writeInterfaceToken(DESCRIPTOR);
				// Written without a presence int, matching the bare readLong in onTransact.
				data.writeLong(timeShift);			
				mRemote.transact(TRANSACTION_onServerTimeShiftChanged, data, null, FLAG_ONEWAY);
			}
			finally {
				data.recycle();
			}
		}

		@Override
		public void onActiveSpeakersUpdate(ActiveSpeakers activeSpeakers) throws RemoteException {
			Parcel data = Parcel.obtain();
			
			try {
				data.writeInterfaceToken(DESCRIPTOR);
				if (activeSpeakers != null) {
					data.writeInt(1);
					activeSpeakers.writeToParcel(data, 0);
				} else {
					data.writeInt(0);
				}			
				mRemote.transact(TRANSACTION_onActiveSpeakersUpdate, data, null, FLAG_ONEWAY);
			}
			finally {
				data.recycle();
			}
		}
	}
	}
	
	/**
	 * Each method maps to one TRANSACTION_ code; a remote call can fail with RemoteException, for
	 * example when the listener's process has died.
	 */
	public void onConferenceCreated(Conference conference) throws RemoteException;
	public void onConferenceUpdated(Conference conference) throws RemoteException;
	public void onAttendeesUpdateStarted() throws RemoteException;
	public void onAttendeesUpdate(Attendees attendees) throws RemoteException;
	public void onAttendeesUpdateFinished() throws RemoteException;
	public void onAttendeeAdded(Attendee attendee) throws RemoteException;
	public void onAttendeeUpdated(Attendee attendee) throws RemoteException;
	public void onAttendeeRemoved(Attendee attendee) throws RemoteException;
	public void onGroupsUpdated(Groups groups) throws RemoteException;
	public void onServerTimeShiftChanged(long timeShift) throws RemoteException;
	void onActiveSpeakersUpdate(ActiveSpeakers activeSpeakers) throws RemoteException;
}
