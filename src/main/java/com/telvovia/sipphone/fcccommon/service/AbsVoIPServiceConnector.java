/*
 * Binds to a VoIP client service and relays its callbacks to a Handler supplied by the caller, as
 * Messages. The constructor starts and binds the service. When the binding delivers the binder,
 * onConnectedToService registers a call-event listener and a conference-event listener on it, then
 * notifies the Listener. Each remote callback becomes a Message whose what is one of the MSG_TYPE_
 * codes, with its payload in obj, arg1 or arg2 as the constant comments describe, so the Handler's
 * thread does all the handling. destroy undoes this: it drops queued messages, unregisters both
 * listeners and unbinds.
 */
package com.telvovia.sipphone.fcccommon.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.telvovia.commonlib.media.MediaPlayerState;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.sipphone.fcccommon.conference.Attendee;
import com.telvovia.sipphone.fcccommon.conference.Attendees;
import com.telvovia.sipphone.fcccommon.conference.Conference;
import com.telvovia.sipphone.fcccommon.conference.Groups;

import java.lang.ref.WeakReference;

public abstract class AbsVoIPServiceConnector {

    private static final Log.Logger LOGGER = new Log.Logger(AbsVoIPServiceConnector.class);

    /**
     * Receives binding lifecycle events. onConnectedToService comes from onServiceConnected, and
     * onDisconnectedFromService only from onServiceDisconnected, so destroy does not trigger it.
     */
    public interface Listener {
        void onConnectedToService(IVoIPClientService voipClientService);

        void onDisconnectedFromService();
    }

    private final Context mContext;
    private final Listener mListener;
    /**
     * Every relayed callback is posted here and cancelPendingTasks clears its queue, so it must be
     * non-null; the thread its Looper runs on is where all event handling happens.
     */
    private final Handler mHandler;

    /**
     * arg1 is 1 when the engine started and 0 when it stopped; obj is null.
     */
    public static final int MSG_TYPE_VOIP_ENGINE_READINESS = 1;
    public static final int MSG_TYPE_CALL_STATE_CHANGED = 2; //  data: CallState
    public static final int MSG_TYPE_VOIP_MESSAGE = 3; //        data: String
    /**
     * No payload; only the what code tells that a DTMF was sent.
     */
    public static final int MSG_TYPE_DTMF = 4;
    public static final int MSG_TYPE_ERROR = 5; //               arg1: error code
    public static final int MSG_TYPE_CALL_PARAMS = 6; //         data: CallParams
    public static final int MSG_TYPE_CALL_DURATION = 7; //       arg1: call duration
    public static final int MSG_TYPE_AUDIO_ROUTE = 8; //         arg1: audio route     arg2: possible audio routes
    public static final int MSG_TYPE_CONFERENCE_CREATED = 9; //  data: Conference
    public static final int MSG_TYPE_CONFERENCE_UPDATED = 10; // data: Conference

    public static final int MSG_TYPE_ATTENDEES_UPDATE_STARTED = 11; // no params
    public static final int MSG_TYPE_ATTENDEES_UPDATE = 12; //         data: Attendees
    public static final int MSG_TYPE_ATTENDEES_UPDATE_FINISHED = 13; //no params
    public static final int MSG_TYPE_ATTENDEE_ADDED = 14; //           data: Attendee
    public static final int MSG_TYPE_ATTENDEE_UPDATED = 15; //         data: Attendee
    public static final int MSG_TYPE_ATTENDEE_REMOVED = 16; //         data: Attendee
    public static final int MSG_TYPE_GROUPS_UPDATED = 17; //           data: Groups
    /**
     * The long offset is autoboxed into obj as a Long.
     */
    public static final int MSG_TYPE_SERVER_TIME_SHIFT_CHANGED = 18;// data: Long
    public static final int MSG_TYPE_ACTIVE_SPEAKERS_UPDATE = 19; //   data: ActiveSpeakers

    public static final int MSG_TYPE_MEDIA_PLAYER_STATE_UPDATE = 20;// data: MediaPlayerState



    /**
     * Null until the service connects, and again after a disconnect or destroy;
     * getVoIPClientService returns it as is, so callers must handle null.
     */
    private IVoIPClientService mInterface = null;
    private ServiceConnection mConnection = null;
    /**
     * Both listener stubs are created once in the constructor, so the same objects passed to
     * addListener and addConferenceListener are the ones later passed to the remove calls.
     */
    private IVoIPClientEventListener mServiceListener = null;
    private IVoIPClientConferenceEventListener mConferenceServiceListener = null;

    /**
     * The binding starts right away but the connection callback arrives later, so mInterface is
     * still null when the constructor returns.
     */
    public AbsVoIPServiceConnector(final Context context, final Intent intent, final Listener listener, final Handler handler) {
        mContext = context;
        mListener = listener;
        mHandler = handler;
        // The three helpers hold only weak references back to this object, so a binder stub the
        // remote side still references does not keep the connector alive.
        mConnection = new ServiceConnectionImpl(this);
        mServiceListener = new StatusChangedListenerImpl(this);
        mConferenceServiceListener = new ConferenceStatusChangedListenerImpl(this);
        startService(intent);
    }

    /**
     * Queued messages are dropped first. Both listeners are then removed while mInterface is still
     * set, and only after that is the binding released. Each step has its own try, so one failure
     * does not skip the rest.
     */
    public void destroy() {
        cancelPendingTasks();

        if (mInterface != null) {
            try {
                mInterface.removeListener(mServiceListener);
            } catch (final Exception e) {
                LOGGER.e("Failed to remove listener", e);
            }

            try {
                mInterface.removeConferenceListener(mConferenceServiceListener);
            } catch (final Exception e) {
                LOGGER.e("Failed to remove listener from VoIPClientService", e);
            }
            mInterface = null;
        }

        try {
            // Unbinds through the application context because that is the context the binding was
            // made on.
            mContext.getApplicationContext().unbindService(mConnection);
        } catch (final Exception e) {
            LOGGER.e("Failed to unbind VoIPClientService", e);
        }
    }

    public IVoIPClientService getVoIPClientService() {
        return mInterface;
    }

    private void startService(final Intent intent) {
        mContext.getApplicationContext().startService(intent);
        // Both calls use the application context, so the binding does not depend on the lifetime
        // of the context passed in.
        mContext.getApplicationContext().bindService(intent, mConnection, 1);
    }

    /**
     * Receives the proxy from asInterface. Each listener is added in its own try, so a failure on
     * the first still attempts the second. The Listener is told even when the proxy is null.
     */
    private void onConnectedToService(final IVoIPClientService voipPhoneService) {
        mInterface = voipPhoneService;

        if (null != mInterface) {

            try {
                mInterface.addListener(mServiceListener);
            } catch (final Exception e) {
                LOGGER.e("Failed to add listener", e);
            }

            try {
                mInterface.addConferenceListener(mConferenceServiceListener);
            } catch (final Exception e) {
                LOGGER.e("Failed to add listener", e);
            }

        }

        if (null != mListener) {
            mListener.onConnectedToService(voipPhoneService);
        }
    }

    /**
     * Clears the proxy and drops queued events before the Listener hears of the disconnect, so the
     * Handler sees no stale events afterwards.
     */
    private void onDisconnectedFromService() {
        mInterface = null;
        cancelPendingTasks();

        if (null != mListener) {
            mListener.onDisconnectedFromService();
        }
    }

    /**
     * Binder stub for conference events. Each callback packs its argument into obj of a Message
     * with the matching MSG_TYPE_ code, leaving arg1 and arg2 at zero.
     */
    private static class ConferenceStatusChangedListenerImpl extends IVoIPClientConferenceEventListener.Stub {
        private WeakReference<AbsVoIPServiceConnector> mConnector = null;

        public ConferenceStatusChangedListenerImpl(final AbsVoIPServiceConnector activity) {
            mConnector = new WeakReference<AbsVoIPServiceConnector>(activity);
        }

        /**
         * If the connector has been garbage collected the event is dropped; otherwise it is posted
         * to the connector's Handler, which moves it off the binder thread that called the stub.
         */
        private void sendMessage(final int msg, final Object params, final int arg1, final int arg2) {
            final AbsVoIPServiceConnector connector = ((null != mConnector) ? mConnector.get() : null);
            if (null != connector) {
                connector.mHandler.sendMessage(connector.mHandler.obtainMessage(msg, arg1, arg2, params));
            }
        }

        @Override
        public void onConferenceCreated(final Conference conference) throws RemoteException {
            sendMessage(MSG_TYPE_CONFERENCE_CREATED, conference, 0, 0);
        }

        @Override
        public void onConferenceUpdated(final Conference conference) throws RemoteException {
            sendMessage(MSG_TYPE_CONFERENCE_UPDATED, conference, 0, 0);
        }

        @Override
        public void onAttendeesUpdateStarted() throws RemoteException {
            sendMessage(MSG_TYPE_ATTENDEES_UPDATE_STARTED, null, 0, 0);
        }

        @Override
        public void onAttendeesUpdate(final Attendees attendees) throws RemoteException {
            sendMessage(MSG_TYPE_ATTENDEES_UPDATE, attendees, 0, 0);
        }

        @Override
        public void onAttendeesUpdateFinished() throws RemoteException {
            sendMessage(MSG_TYPE_ATTENDEES_UPDATE_FINISHED, null, 0, 0);
        }

        @Override
        public void onAttendeeAdded(final Attendee attendee) throws RemoteException {
            sendMessage(MSG_TYPE_ATTENDEE_ADDED, attendee, 0, 0);
        }

        @Override
        public void onAttendeeUpdated(final Attendee attendee) throws RemoteException {
            sendMessage(MSG_TYPE_ATTENDEE_UPDATED, attendee, 0, 0);
        }

        @Override
        public void onAttendeeRemoved(final Attendee attendee) throws RemoteException {
            sendMessage(MSG_TYPE_ATTENDEE_REMOVED, attendee, 0, 0);
        }

        @Override
        public void onGroupsUpdated(final Groups groups) throws RemoteException {
            sendMessage(MSG_TYPE_GROUPS_UPDATED, groups, 0, 0);
        }

        @Override
        public void onServerTimeShiftChanged(final long timeShift) throws RemoteException {
            sendMessage(MSG_TYPE_SERVER_TIME_SHIFT_CHANGED, timeShift, 0, 0);
        }

        @Override
        public void onActiveSpeakersUpdate(final ActiveSpeakers activeSpeakers) throws RemoteException {
            sendMessage(MSG_TYPE_ACTIVE_SPEAKERS_UPDATE, activeSpeakers, 0, 0);
        }
    }

    /**
     * Binder stub for call and engine events; unlike the conference stub, several callbacks here
     * carry ints in arg1 and arg2 with obj null.
     */
    private static class StatusChangedListenerImpl extends IVoIPClientEventListener.Stub {
        private WeakReference<AbsVoIPServiceConnector> mConnector = null;

        public StatusChangedListenerImpl(final AbsVoIPServiceConnector activity) {
            mConnector = new WeakReference<AbsVoIPServiceConnector>(activity);
        }

        private void sendMessage(final int msg, final Object params, final int arg1, final int arg2) {
            final AbsVoIPServiceConnector connector = ((null != mConnector) ? mConnector.get() : null);
            if (null != connector) {
                connector.mHandler.sendMessage(connector.mHandler.obtainMessage(msg, arg1, arg2, params));
            }
        }

        @Override
        public void onVoIPEngineStarted() throws RemoteException {
            // Started and stopped share one code and differ only in arg1, 1 here and 0 in
            // onVoIPEngineStopped.
            sendMessage(MSG_TYPE_VOIP_ENGINE_READINESS, null, 1, 0);
        }

        @Override
        public void onVoIPEngineStopped() throws RemoteException {
            sendMessage(MSG_TYPE_VOIP_ENGINE_READINESS, null, 0, 0);

        }

        @Override
        public void onCallStateChanged(final CallState state) throws RemoteException {
            sendMessage(MSG_TYPE_CALL_STATE_CHANGED, state, 0, 0);
        }

        @Override
        public void onCallMessage(final String msg) throws RemoteException {
            sendMessage(MSG_TYPE_VOIP_MESSAGE, msg, 0, 0);
        }

        @Override
        public void onDTMFSent() throws RemoteException {
            sendMessage(MSG_TYPE_DTMF, null, 0, 0);
        }

        @Override
        public void onError(final int handle) throws RemoteException {
            // The error code goes in arg1; obj stays null.
            sendMessage(MSG_TYPE_ERROR, null, handle, 0);
        }

        @Override
        public void onCallDuration(final int duration) throws RemoteException {
            // Duration travels in arg1.
            sendMessage(MSG_TYPE_CALL_DURATION, null, duration, 0);
        }

        @Override
        public void onCallParams(final CallParams callParams) throws RemoteException {
            sendMessage(MSG_TYPE_CALL_PARAMS, callParams, 0, 0);
        }

        @Override
        public void onAudioRouteChanged(final int currentRoute, final int availableRoutes) throws RemoteException {
            // arg1 carries the current route and arg2 the available routes.
            sendMessage(MSG_TYPE_AUDIO_ROUTE, null, currentRoute, availableRoutes);
        }

        @Override
        public void onMediaPlayerStateChanged(final MediaPlayerState state) throws RemoteException {
            sendMessage(MSG_TYPE_MEDIA_PLAYER_STATE_UPDATE, state, 0, 0);
        }
    }

    /**
     * Forwards binding callbacks to the connector, wrapping the raw IBinder with asInterface
     * before use.
     */
    private static class ServiceConnectionImpl implements ServiceConnection {

        private WeakReference<AbsVoIPServiceConnector> mConnector = null;

        public ServiceConnectionImpl(final AbsVoIPServiceConnector activity) {
            mConnector = new WeakReference<AbsVoIPServiceConnector>(activity);
        }

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            final AbsVoIPServiceConnector connector = ((null != mConnector) ? mConnector.get() : null);
            if (null != connector) {
                connector.onConnectedToService(IVoIPClientService.Stub.asInterface(service));
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            final AbsVoIPServiceConnector connector = ((null != mConnector) ? mConnector.get() : null);
            if (null != connector) {
                connector.onDisconnectedFromService();
            }
        }
    };

    /**
     * Removes every queued message whose what lies in MSG_START_INDEX..MSG_END_INDEX, that is 1 to
     * 20, including any such messages other code posted to the same Handler.
     */
    private void cancelPendingTasks() {
        for (int i = MSG_START_INDEX; i <= MSG_END_INDEX; i++) {
            mHandler.removeMessages(i);
        }
    }

    /**
     * Range used by cancelPendingTasks; a new MSG_TYPE_ code above
     * MSG_TYPE_MEDIA_PLAYER_STATE_UPDATE must move MSG_END_INDEX, or its messages survive destroy
     * and disconnect.
     */
    public static final int MSG_START_INDEX = MSG_TYPE_VOIP_ENGINE_READINESS;
    public static final int MSG_END_INDEX = MSG_TYPE_MEDIA_PLAYER_STATE_UPDATE;
}
