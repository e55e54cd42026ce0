/*
 * Carries VoIP engine, call, error, audio-route and media-player events from a VoIP client service
 * to a listener, together with the Binder plumbing that moves those callbacks across processes. A
 * sender holding an IBinder calls Stub.asInterface, which returns either the local Stub object
 * itself or a Proxy. Each Proxy method writes an interface token and its arguments into a Parcel
 * and sends it one-way under a per-method transaction code. On the receiving side, Stub.onTransact
 * checks the token, reads the arguments back in the same order and calls the matching method of a
 * concrete Stub subclass. Proxy and Stub must agree on the codes, the descriptor and the argument
 * order for every method.
 */
package com.telvovia.sipphone.fcccommon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.telvovia.commonlib.media.MediaPlayerState;

/*
 * Binder's interface to receive information from VoIP client service.
 */
public interface IVoIPClientEventListener extends IInterface {
    /*
     * Has triggered when VoIP engine was started.
     */
    void onVoIPEngineStarted() throws RemoteException;

    /*
     * Has triggered when VoIP engine was stopped.
     */
    void onVoIPEngineStopped() throws RemoteException;

    /**
     * Has triggered when call state was changed.
     */
    void onCallStateChanged(CallState state) throws RemoteException;

    /**
     * Has triggered when message was received within call.
     */
    void onCallMessage(String message) throws RemoteException;

    /**
     * Has triggered when DTMF  was sent.
     */
    void onDTMFSent() throws RemoteException;

    /**
     * Has triggered when error has occurred.
     */
    void onError(int errorId) throws RemoteException;

    /**
     * Has triggered when call parameters were updated.
     */
    void onCallParams(CallParams params) throws RemoteException;

    /**
     * Has triggered when call duration was received.
     */
    void onCallDuration(int seconds) throws RemoteException;

    /**
     * Has triggered when audio route have changed.
     *
     * @param currentMode     The current audio route
     * @param availableRoutes The available audio routes
     */
    void onAudioRouteChanged(int currentMode, int availableRoutes) throws RemoteException;

    /**
     * Has triggered when media player state have changed.
     *
     * @param state Current state of media player.
     */
    void onMediaPlayerStateChanged(MediaPlayerState state) throws RemoteException;


    /*
     * Binder.
     */
    abstract class Stub extends Binder implements IVoIPClientEventListener {
        /**
         * Each code selects one callback. Proxy sends on these constants and onTransact dispatches
         * on the same ones, so renumbering or reusing a code makes the receiver run the wrong
         * method.
         */
        static final int TRANSACTION_onVoIPEngineStarted = (0x00000001);
        static final int TRANSACTION_onVoIPEngineStopped = (0x00000002);
        static final int TRANSACTION_onCallStateChanged = (0x00000003);
        static final int TRANSACTION_onCallMessage = (0x00000004);
        static final int TRANSACTION_onDTMFSent = (0x00000005);
        static final int TRANSACTION_onError = (0x00000006);
        static final int TRANSACTION_onCallParams = (0x00000007);
        static final int TRANSACTION_onCallDuration = (0x00000008);
        static final int TRANSACTION_onAudioRouteChanged = (0x00000009);
        static final int TRANSACTION_onMediaPlayerStateChanged = (0x0000000a);

        /**
         * Proxy writes this token at the head of every outgoing Parcel, and enforceInterface
         * checks it on arrival. The constructor also registers the local object under it, so both
         * ends need the exact same string.
         */
        private static final String DESCRIPTOR = "com.telvovia.sipphone.fcccommon.service.IVoIPClientEventListener";

        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface find
            // this object when sender and listener share a process, which skips the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /*
         * Cast an IBinder object into an IVoIPClientEventListener interface,
         * generating a proxy if needed.
         */
        public static IVoIPClientEventListener asInterface(IBinder obj) {
            // A null binder yields null rather than a Proxy, so callers must check the result
            // before use.
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the attached object only when the binder lives in this
            // process. For a remote binder it yields null, and a Proxy is built to marshal the
            // calls.
            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IVoIPClientEventListener)) {
                return new IVoIPClientEventListener.Stub.Proxy(obj);
            }
            return (IVoIPClientEventListener) iin;
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder, while Proxy instead returns the remote binder it wraps.
            return this;
        }

        @Override
        public boolean onTransact(
                int code, Parcel data, Parcel reply, int flags
        ) throws RemoteException {
            // Starts true, so every handled code reports success. Only the default branch can
            // change it, to whatever Binder decides for codes not listed here.
            boolean result = true;
            switch (code) {
                // Binder's built-in descriptor query: answers with DESCRIPTOR so the other side
                // can learn which interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    break;
                }
                case TRANSACTION_onVoIPEngineStarted: {
                    // Reads the token the Proxy wrote first and rejects the parcel if it names
                    // another interface. It must run before any argument is read, because the
                    // token comes before them.
                    data.enforceInterface(DESCRIPTOR);
                    onVoIPEngineStarted();
                    break;
                }
                case TRANSACTION_onVoIPEngineStopped: {
                    data.enforceInterface(DESCRIPTOR);
                    onVoIPEngineStopped();
                    break;
                }
                case TRANSACTION_onCallStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // Nullable parcelable: a leading int of 0 means the sender passed null, and
                    // anything else means a CallState body follows. For example, Proxy given null
                    // writes only 0, so this reads 0 and hands null to onCallStateChanged.
                    final CallState arg0 = data.readInt() != 0 ? CallState.CREATOR.createFromParcel(data) : null;
                    onCallStateChanged(arg0);
                    break;
                }
                case TRANSACTION_onCallMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    // Parcel strings can carry null, so onCallMessage may receive null.
                    final String arg0 = data.readString();
                    onCallMessage(arg0);
                    break;
                }
                case TRANSACTION_onDTMFSent: {
                    data.enforceInterface(DESCRIPTOR);
                    onDTMFSent();
                    break;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    final int arg0 = data.readInt();
                    onError(arg0);
                    break;
                }
                case TRANSACTION_onCallParams: {
                    data.enforceInterface(DESCRIPTOR);
                    final CallParams arg0 = data.readInt() != 0 ? CallParams.CREATOR.createFromParcel(data) : null;
                    onCallParams(arg0);
                    break;
                }
                case TRANSACTION_onCallDuration: {
                    data.enforceInterface(DESCRIPTOR);
                    final int arg0 = data.readInt();
                    onCallDuration(arg0);
                    break;
                }
                case TRANSACTION_onAudioRouteChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // Ints are read in the order the Proxy wrote them, currentMode first and then
                    // availableRoutes. Swapping the order on either side silently swaps the two
                    // values.
                    final int arg0 = data.readInt();
                    final int arg1 = data.readInt();
                    onAudioRouteChanged(arg0, arg1);
                    break;
                }
                case TRANSACTION_onMediaPlayerStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    final MediaPlayerState arg0 = data.readInt() != 0 ? MediaPlayerState.CREATOR.createFromParcel(data) : null;
                    onMediaPlayerStateChanged(arg0);
                    break;
                }
                default: {
                    // Unhandled codes go to Binder.onTransact, whose result is returned as is.
                    result = super.onTransact(code, data, reply, flags);
                    break;
                }
            }
            return result;
        }


        /*
         * Proxy implementation.
         */
        private static class Proxy implements
                IVoIPClientEventListener {
            /**
             * Every call of this Proxy is sent through this remote binder, which is set once in
             * the constructor.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of the interface; returns the same token that is written into each outgoing
             * Parcel.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onVoIPEngineStarted() throws RemoteException {
                // The Parcel comes from the system pool and is recycled in the finally block even
                // when transact throws, for example on a dead remote.
                final Parcel data = Parcel.obtain();
                // No reply parcel is needed, because with FLAG_ONEWAY transact returns without
                // waiting for the listener, and the listener's outcome is never sent back.
                final Parcel reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onVoIPEngineStarted, data, reply, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onVoIPEngineStopped() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onVoIPEngineStopped, data, reply, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onCallStateChanged(CallState callState) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes a flag of 1 before the CallState body, or a lone 0 for null.
                    // onTransact reads the flag first to decide whether to unparcel.
                    if (callState != null) {
                        data.writeInt(1);
                        callState.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onCallStateChanged, data, reply, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onCallMessage(String message) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(message);
                    mRemote.transact(TRANSACTION_onCallMessage, data, reply, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onDTMFSent() throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onDTMFSent, data, reply, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onError(int errorId) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The error id travels as a raw int, and its meaning is left to the listener.
                    data.writeInt(errorId);
                    mRemote.transact(TRANSACTION_onError, data, reply, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onCallParams(CallParams callParams) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (callParams != null) {
                        data.writeInt(1);
                        callParams.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onCallParams, data, reply, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onCallDuration(int seconds) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(seconds);
                    mRemote.transact(TRANSACTION_onCallDuration, data, reply, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onAudioRouteChanged(
                    int currentMode, int availableRoutes
            ) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // currentMode is written before availableRoutes to match the read order in
                    // onTransact.
                    data.writeInt(currentMode);
                    data.writeInt(availableRoutes);
                    mRemote.transact(TRANSACTION_onAudioRouteChanged, data, reply, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onMediaPlayerStateChanged(MediaPlayerState state) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Uses the same 1/0 presence flag as onCallStateChanged, so a null state
                    // arrives as null.
                    if (state != null) {
                        data.writeInt(1);
                        state.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onMediaPlayerStateChanged, data, reply, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
