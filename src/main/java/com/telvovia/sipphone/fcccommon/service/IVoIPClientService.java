/*
 * Defines the commands a client sends to the VoIP service over Binder, and the code that carries
 * them. On the client, Stub.asInterface returns the service object itself in the same process, or
 * a Proxy around a remote binder. Each Proxy method writes the interface token and its arguments
 * into a parcel and makes a blocking transact with that method's code. On the service side,
 * Stub.onTransact checks the token, reads the arguments in the same order and calls the abstract
 * method. It then replies with only an exception status, so no method returns a value and answers
 * such as the call state arrive through the registered listeners.
 */
package com.telvovia.sipphone.fcccommon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/*
 * Binder's interface to control VoIP client service.
 */
public interface IVoIPClientService extends IInterface {
    /**
     * Registers a listener for call, engine, media player and audio route events.
     */
    void addListener(IVoIPClientEventListener listener) throws RemoteException;

    /**
     * Unregisters a listener added by addListener.
     */
    void removeListener(IVoIPClientEventListener listener) throws RemoteException;

    /**
     * Registers a listener for conference, attendee and group events.
     */
    void addConferenceListener(IVoIPClientConferenceEventListener listener) throws RemoteException;

    /**
     * Unregisters a listener added by addConferenceListener.
     */
    void removeConferenceListener(IVoIPClientConferenceEventListener listener) throws RemoteException;

    /**
     * Asks for the current call state; it comes back through onCallStateChanged.
     */
    void requestCallState() throws RemoteException;

    /**
     * Starts a call to the conference URL. callData is handed back in the call state.
     */
    void startCall(String conferenceUrl, String registrarHost, boolean withAudio,
                   String callingName, String callingNumber, CallData callData)
            throws RemoteException;

    /**
     * Carries no arguments; the request parcel holds only the interface token.
     */
    void endCall() throws RemoteException;

    /**
     * The flag crosses the binder as an int: the proxy writes 1 for true and 0 for false, and the
     * stub treats any nonzero value as true.
     */
    void holdCall(boolean hold) throws RemoteException;

    void muteCall(boolean mute) throws RemoteException;

    /**
     * The code string is passed on as given, with no checks on either side; a null string is
     * written and read back as null.
     */
    void sendDtmf(String code) throws RemoteException;

    /**
     * Asks the service to report whether the VoIP engine is started.
     */
    void requestReadiness() throws RemoteException;

    /**
     * The reply carries no duration; the stub writes only the no-exception status into it.
     */
    void requestCallDuration() throws RemoteException;

    void requestCallParams() throws RemoteException;

    /**
     * A null callParams is sent as a 0 flag and reaches the service as null; otherwise a 1 flag
     * comes first, followed by the parcelled object.
     */
    void setCallParams(CallParams callParams) throws RemoteException;

    void startRingtonePlayer(int toneType) throws RemoteException;

    void stopRingtonePlayer() throws RemoteException;

    void startMediaPlayer(String url) throws RemoteException;

    void stopMediaPlayer() throws RemoteException;

    void pauseMediaPlayer() throws RemoteException;

    void resumeMediaPlayer() throws RemoteException;

    /**
     * The position goes over as a plain int, with no range check on either side.
     */
    void seekMediaPlayer(int msec) throws RemoteException;

    void requestMediaPlayerState() throws RemoteException;

    /**
     * Sends a real-time message to the conference bridge.
     */
    void sendMessage(String msg) throws RemoteException;

    void requestConferenceStatus() throws RemoteException;

    void addMedia(int mediaType) throws RemoteException;

    void removeMedia(int mediaType) throws RemoteException;

    void updateNotifications(boolean clearFirst) throws RemoteException;

    void requestAudioRoute() throws RemoteException;

    void toggleAudioRoute() throws RemoteException;

    /**
     * The route is sent as a plain int without checks, so any value reaches the implementation.
     */
    void setPrimaryAudioRoute(int route) throws RemoteException;


    /*
     * Binder.
     */
    abstract class Stub extends Binder implements IVoIPClientService {
        /**
         * The proxy and onTransact both dispatch on these codes, so both sides must be built with
         * the same numbers.
         */
        static final int TRANSACTION_addListener = (IBinder.FIRST_CALL_TRANSACTION + 0);
        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION. Inserting a code in the
         * middle shifts every later one, and a peer built with the old numbering would then
         * dispatch calls to the wrong methods.
         */
        static final int TRANSACTION_removeListener = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_addConferenceListener = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_removeConferenceListener = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_requestCallState = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_startCall = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_endCall = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_holdCall = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_muteCall = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_sendDtmf = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_requestReadiness = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_requestCallDuration = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_requestCallParams = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_setCallParams = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_startRingtonePlayer = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_stopRingtonePlayer = (IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_startMediaPlayer = (IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_stopMediaPlayer = (IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_pauseMediaPlayer = (IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_resumeMediaPlayer = (IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_seekMediaPlayer = (IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_requestMediaPlayerState = (IBinder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_sendMessage = (IBinder.FIRST_CALL_TRANSACTION + 22);
        static final int TRANSACTION_requestConferenceStatus = (IBinder.FIRST_CALL_TRANSACTION + 23);
        static final int TRANSACTION_addMedia = (IBinder.FIRST_CALL_TRANSACTION + 24);
        static final int TRANSACTION_removeMedia = (IBinder.FIRST_CALL_TRANSACTION + 25);
        static final int TRANSACTION_updateNotifications = (IBinder.FIRST_CALL_TRANSACTION + 26);
        static final int TRANSACTION_requestAudioRoute = (IBinder.FIRST_CALL_TRANSACTION + 27);
        static final int TRANSACTION_toggleAudioRoute = (IBinder.FIRST_CALL_TRANSACTION + 28);
        /**
         * The last code is FIRST_CALL_TRANSACTION + 29, so 30 codes are in use, one for each
         * interface method; a new method would take + 30.
         */
        static final int TRANSACTION_setPrimaryAudioRoute = (IBinder.FIRST_CALL_TRANSACTION + 29);

        /**
         * Written by the proxy as the interface token and checked by enforceInterface. It is also
         * the key for queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.telvovia.sipphone.fcccommon.service.IVoIPClientService";

        /**
         * A concrete subclass supplies the interface methods; onTransact calls them on the service
         * side after unpacking each request.
         */
        public Stub() {
            // Lets queryLocalInterface return this object within the same process, so asInterface
            // hands back the object itself instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /*
         * Cast an IBinder object into an IVoIPClientService interface,
         * generating a proxy if needed.
         */
        public static IVoIPClientService asInterface(IBinder obj) {
            // A null binder gives null rather than a proxy, so callers must check the result.
            if (obj == null) {
                return null;
            }
            // Non-null only when obj is a Stub in this process that attached this descriptor; for
            // a binder from another process there is no local interface and the result is null.
            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check covers a local interface registered under the same descriptor
            // but of another type; like the remote case, it falls back to a proxy.
            if (iin == null || !(iin instanceof IVoIPClientService)) {
                return new IVoIPClientService.Stub.Proxy(obj);
            }
            return (IVoIPClientService) iin;
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder, unlike the Proxy, which returns the remote one.
            return this;
        }

        @Override
        public boolean onTransact(
                int code, Parcel data, Parcel reply, int flags
        ) throws RemoteException {
            // Each case reads its arguments in the proxy's write order, calls the matching method
            // and breaks out to the shared no-exception reply after the switch.
            switch (code) {
                // Binder's request for the interface name, answered with the descriptor alone and
                // returned at once, so no exception status comes before it.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_addListener: {
                    // enforceInterface reads the token written by obtainData and throws
                    // SecurityException when it does not match DESCRIPTOR, so a request with the
                    // wrong token never reaches addListener.
                    data.enforceInterface(DESCRIPTOR);
                    // readStrongBinder reads the binder the proxy wrote for the listener, or null
                    // if the listener was null; the listener type's own asInterface turns it into
                    // the argument.
                    final IVoIPClientEventListener arg0 = IVoIPClientEventListener.Stub.asInterface(data.readStrongBinder());
                    addListener(arg0);
                    break;
                }
                case TRANSACTION_removeListener: {
                    data.enforceInterface(DESCRIPTOR);
                    final IVoIPClientEventListener arg0 = IVoIPClientEventListener.Stub.asInterface(data.readStrongBinder());
                    removeListener(arg0);
                    break;
                }
                case TRANSACTION_addConferenceListener: {
                    data.enforceInterface(DESCRIPTOR);
                    final IVoIPClientConferenceEventListener arg0 = IVoIPClientConferenceEventListener.Stub.asInterface(data.readStrongBinder());
                    addConferenceListener(arg0);
                    break;
                }
                case TRANSACTION_removeConferenceListener: {
                    data.enforceInterface(DESCRIPTOR);
                    final IVoIPClientConferenceEventListener arg0 = IVoIPClientConferenceEventListener.Stub.asInterface(data.readStrongBinder());
                    removeConferenceListener(arg0);
                    break;
                }
                case TRANSACTION_requestCallState: {
                    data.enforceInterface(DESCRIPTOR);
                    requestCallState();
                    break;
                }
                case TRANSACTION_startCall: {
                    data.enforceInterface(DESCRIPTOR);
                    // The read order must mirror the proxy's write order.
                    final String arg0 = data.readString();
                    final String arg1 = data.readString();
                    // withAudio arrives as an int, and any nonzero value counts as true, matching
                    // the proxy's 1 or 0.
                    final boolean arg2 = data.readInt() != 0;
                    final String arg3 = data.readString();
                    final String arg4 = data.readString();
                    // The int flags whether a CallData follows. With 0 nothing more is read and
                    // the argument is null; otherwise CallData.CREATOR reads the serialized
                    // payload from the same parcel.
                    final CallData arg5 = data.readInt() != 0 ? CallData.CREATOR.createFromParcel(data) : null;
                    startCall(arg0, arg1, arg2, arg3, arg4, arg5);
                    break;
                }
                case TRANSACTION_endCall: {
                    data.enforceInterface(DESCRIPTOR);
                    endCall();
                    break;
                }
                case TRANSACTION_holdCall: {
                    data.enforceInterface(DESCRIPTOR);
                    final boolean arg0 = data.readInt() != 0;
                    holdCall(arg0);
                    break;
                }
                case TRANSACTION_muteCall: {
                    data.enforceInterface(DESCRIPTOR);
                    final boolean arg0 = data.readInt() != 0;
                    muteCall(arg0);
                    break;
                }
                case TRANSACTION_sendDtmf: {
                    data.enforceInterface(DESCRIPTOR);
                    final String arg0 = data.readString();
                    sendDtmf(arg0);
                    break;
                }
                case TRANSACTION_requestReadiness: {
                    data.enforceInterface(DESCRIPTOR);
                    requestReadiness();
                    break;
                }
                case TRANSACTION_requestCallDuration: {
                    data.enforceInterface(DESCRIPTOR);
                    requestCallDuration();
                    break;
                }
                case TRANSACTION_requestCallParams: {
                    data.enforceInterface(DESCRIPTOR);
                    requestCallParams();
                    break;
                }
                case TRANSACTION_setCallParams: {
                    data.enforceInterface(DESCRIPTOR);
                    // Mirrors the proxy's 1/0 presence flag: nothing is read after a 0.
                    final CallParams arg0 = data.readInt() != 0 ? CallParams.CREATOR.createFromParcel(data) : null;
                    setCallParams(arg0);
                    break;
                }
                case TRANSACTION_startRingtonePlayer: {
                    data.enforceInterface(DESCRIPTOR);
                    // The tone type is passed on unchecked, so any int reaches the implementation.
                    final int arg0 = data.readInt();
                    startRingtonePlayer(arg0);
                    break;
                }
                case TRANSACTION_stopRingtonePlayer: {
                    data.enforceInterface(DESCRIPTOR);
                    stopRingtonePlayer();
                    break;
                }
                case TRANSACTION_startMediaPlayer: {
                    data.enforceInterface(DESCRIPTOR);
                    final String arg0 = data.readString();
                    startMediaPlayer(arg0);
                    break;
                }
                case TRANSACTION_stopMediaPlayer: {
                    data.enforceInterface(DESCRIPTOR);
                    stopMediaPlayer();
                    break;
                }
                case TRANSACTION_pauseMediaPlayer: {
                    data.enforceInterface(DESCRIPTOR);
                    pauseMediaPlayer();
                    break;
                }
                case TRANSACTION_resumeMediaPlayer: {
                    data.enforceInterface(DESCRIPTOR);
                    resumeMediaPlayer();
                    break;
                }
                case TRANSACTION_seekMediaPlayer: {
                    data.enforceInterface(DESCRIPTOR);
                    final int arg0 = data.readInt();
                    seekMediaPlayer(arg0);
                    break;
                }
                case TRANSACTION_requestMediaPlayerState: {
                    data.enforceInterface(DESCRIPTOR);
                    requestMediaPlayerState();
                    break;
                }
                case TRANSACTION_sendMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null message from the proxy is read back as null.
                    final String arg0 = data.readString();
                    sendMessage(arg0);
                    break;
                }
                case TRANSACTION_requestConferenceStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    requestConferenceStatus();
                    break;
                }
                case TRANSACTION_addMedia: {
                    data.enforceInterface(DESCRIPTOR);
                    final int arg0 = data.readInt();
                    addMedia(arg0);
                    break;
                }
                case TRANSACTION_removeMedia: {
                    data.enforceInterface(DESCRIPTOR);
                    final int arg0 = data.readInt();
                    removeMedia(arg0);
                    break;
                }
                case TRANSACTION_updateNotifications: {
                    data.enforceInterface(DESCRIPTOR);
                    final boolean arg0 = data.readInt() != 0;
                    updateNotifications(arg0);
                    break;
                }
                case TRANSACTION_requestAudioRoute: {
                    data.enforceInterface(DESCRIPTOR);
                    requestAudioRoute();
                    break;
                }
                case TRANSACTION_toggleAudioRoute: {
                    data.enforceInterface(DESCRIPTOR);
                    toggleAudioRoute();
                    break;
                }
                case TRANSACTION_setPrimaryAudioRoute: {
                    data.enforceInterface(DESCRIPTOR);
                    final int arg0 = data.readInt();
                    setPrimaryAudioRoute(arg0);
                    break;
                }
                // Binder.onTransact handles its own system codes and returns false for the rest,
                // which tells the caller the code was not handled.
                default: {
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
            // The caller waits for the reply and rethrows any exception it reports.
            reply.writeNoException();
            // Returning true marks the transaction as handled, so the reply goes back to the
            // waiting proxy.
            return true;
        }


        /*
         * Proxy implementation.
         */
        private static class Proxy implements
                IVoIPClientService {
            /**
             * The remote service's binder; every call goes through its transact.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so passing this proxy back across the binder refers
                // to the service's own object, not to the proxy.
                return mRemote;
            }

            /**
             * Not part of IVoIPClientService; it reports the same DESCRIPTOR that the stub checks.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Starts a request parcel with the interface token.
             */
            private static Parcel obtainData() {
                final Parcel data = Parcel.obtain();
                // Must come first in every request, because the stub's enforceInterface reads it
                // before any argument.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Sends the request and waits for the reply; an exception written by the service side
             * is rethrown here. Both parcels are recycled even when transact throws.
             */
            private void transact(int code, Parcel data) throws RemoteException {
                // A new reply parcel for each call, even though the stub writes only the exception
                // status into it.
                final Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 makes the call synchronous: it blocks until the service side has run
                    // onTransact and filled the reply.
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    // data is recycled here too, so each caller hands over the parcel it got from
                    // obtainData and must not touch it after transact.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addListener(IVoIPClientEventListener listener) throws RemoteException {
                final Parcel data = obtainData();
                // A null listener is written as a null binder, which the stub reads back as null.
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                transact(TRANSACTION_addListener, data);
            }

            @Override
            public void removeListener(IVoIPClientEventListener listener) throws RemoteException {
                final Parcel data = obtainData();
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                transact(TRANSACTION_removeListener, data);
            }

            @Override
            public void addConferenceListener(IVoIPClientConferenceEventListener listener)
                    throws RemoteException {
                final Parcel data = obtainData();
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                transact(TRANSACTION_addConferenceListener, data);
            }

            @Override
            public void removeConferenceListener(IVoIPClientConferenceEventListener listener)
                    throws RemoteException {
                final Parcel data = obtainData();
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                transact(TRANSACTION_removeConferenceListener, data);
            }

            @Override
            public void requestCallState() throws RemoteException {
                // Requests with no arguments send only the interface token.
                transact(TRANSACTION_requestCallState, obtainData());
            }

            @Override
            public void startCall(String conferenceUrl, String registrarHost, boolean withAudio,
                                  String callingName, String callingNumber, CallData callData)
                    throws RemoteException {
                final Parcel data = obtainData();
                // This write order fixes the stub's read order: URL, registrar host, audio flag,
                // calling name, calling number, then the CallData presence flag and payload.
                data.writeString(conferenceUrl);
                data.writeString(registrarHost);
                data.writeInt(withAudio ? 1 : 0);
                data.writeString(callingName);
                data.writeString(callingNumber);
                // The 1/0 flag lets the stub tell a null CallData apart from one that is present;
                // for example, a null callData makes the int 0 the last item of the request.
                if (callData != null) {
                    data.writeInt(1);
                    // CallData.writeToParcel ignores its flags and writes its Serializable data
                    // with writeSerializable.
                    callData.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                transact(TRANSACTION_startCall, data);
            }

            @Override
            public void endCall() throws RemoteException {
                transact(TRANSACTION_endCall, obtainData());
            }

            @Override
            public void holdCall(boolean hold) throws RemoteException {
                final Parcel data = obtainData();
                data.writeInt(hold ? 1 : 0);
                transact(TRANSACTION_holdCall, data);
            }

            @Override
            public void muteCall(boolean mute) throws RemoteException {
                final Parcel data = obtainData();
                data.writeInt(mute ? 1 : 0);
                transact(TRANSACTION_muteCall, data);
            }

            @Override
            public void sendDtmf(String code) throws RemoteException {
                final Parcel data = obtainData();
                data.writeString(code);
                transact(TRANSACTION_sendDtmf, data);
            }

            @Override
            public void requestReadiness() throws RemoteException {
                transact(TRANSACTION_requestReadiness, obtainData());
            }

            @Override
            public void requestCallDuration() throws RemoteException {
                transact(TRANSACTION_requestCallDuration, obtainData());
            }

            @Override
            public void requestCallParams() throws RemoteException {
                transact(TRANSACTION_requestCallParams, obtainData());
            }

            @Override
            public void setCallParams(CallParams callParams) throws RemoteException {
                final Parcel data = obtainData();
                // Uses the same presence-flag scheme as startCall's CallData, which the stub
                // matches with its readInt() != 0 check.
                if (callParams != null) {
                    data.writeInt(1);
                    callParams.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                transact(TRANSACTION_setCallParams, data);
            }

            @Override
            public void startRingtonePlayer(int toneType) throws RemoteException {
                final Parcel data = obtainData();
                data.writeInt(toneType);
                transact(TRANSACTION_startRingtonePlayer, data);
            }

            @Override
            public void stopRingtonePlayer() throws RemoteException {
                transact(TRANSACTION_stopRingtonePlayer, obtainData());
            }

            @Override
            public void startMediaPlayer(String url) throws RemoteException {
                final Parcel data = obtainData();
                data.writeString(url);
                transact(TRANSACTION_startMediaPlayer, data);
            }

            @Override
            public void stopMediaPlayer() throws RemoteException {
                transact(TRANSACTION_stopMediaPlayer, obtainData());
            }

            @Override
            public void pauseMediaPlayer() throws RemoteException {
                transact(TRANSACTION_pauseMediaPlayer, obtainData());
            }

            @Override
            public void resumeMediaPlayer() throws RemoteException {
                transact(TRANSACTION_resumeMediaPlayer, obtainData());
            }

            @Override
            public void seekMediaPlayer(int msec) throws RemoteException {
                final Parcel data = obtainData();
                data.writeInt(msec);
                transact(TRANSACTION_seekMediaPlayer, data);
            }

            @Override
            public void requestMediaPlayerState() throws RemoteException {
                transact(TRANSACTION_requestMediaPlayerState, obtainData());
            }

            @Override
            public void sendMessage(String msg) throws RemoteException {
                final Parcel data = obtainData();
                data.writeString(msg);
                transact(TRANSACTION_sendMessage, data);
            }

            @Override
            public void requestConferenceStatus() throws RemoteException {
                transact(TRANSACTION_requestConferenceStatus, obtainData());
            }

            @Override
            public void addMedia(int mediaType) throws RemoteException {
                final Parcel data = obtainData();
                data.writeInt(mediaType);
                transact(TRANSACTION_addMedia, data);
            }

            @Override
            public void removeMedia(int mediaType) throws RemoteException {
                final Parcel data = obtainData();
                data.writeInt(mediaType);
                transact(TRANSACTION_removeMedia, data);
            }

            @Override
            public void updateNotifications(boolean clearFirst) throws RemoteException {
                final Parcel data = obtainData();
                // clearFirst is sent as 1 or 0 and read back by the stub with readInt() != 0.
                data.writeInt(clearFirst ? 1 : 0);
                transact(TRANSACTION_updateNotifications, data);
            }

            @Override
            public void requestAudioRoute() throws RemoteException {
                transact(TRANSACTION_requestAudioRoute, obtainData());
            }

            @Override
            public void toggleAudioRoute() throws RemoteException {
                transact(TRANSACTION_toggleAudioRoute, obtainData());
            }

            @Override
            public void setPrimaryAudioRoute(int route) throws RemoteException {
                final Parcel data = obtainData();
                data.writeInt(route);
                transact(TRANSACTION_setPrimaryAudioRoute, data);
            }
        }
    }
}
