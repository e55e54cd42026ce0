/*
 * Keeps an in-memory copy of the device contacts, with their phone numbers and email addresses,
 * and serves it to client processes over Messenger messages. A client sends MSG_IN_ADD_CONNECTION
 * with its replyTo set, then MSG_IN_INITIALIZE. The initialization task loads the contacts,
 * registers a content observer and answers MSG_OUT_INITIALIZED. After that, contact changes,
 * update requests and permission-change intents rerun the read job, and each finished run
 * broadcasts MSG_OUT_CONTACTS_LIST_UPDATED. MSG_IN_REQUEST_CONTACTS streams the list in batches,
 * framed by start and finish messages. The contact list, the connection list and the flags are
 * shared by the handlers and task listeners, and the service stops itself after one idle minute
 * with no connections.
 */
package com.telvovia.commonlib.contacts;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.async.AsyncJob;
import com.telvovia.commonlib.async.AsyncTask;
import com.telvovia.commonlib.async.AsyncTasks;
import com.telvovia.commonlib.utils.AppUtils;
import com.telvovia.commonlib.utils.ArrayWithLongKey;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The service is both started, through startService or handlePermissionsChange, and bound through
 * onBind. Its lifetime ends through the idle-stop timer or stopService.
 */
public class ContactsService extends Service {
    // Logging
    private static final Log.Logger LOGGER = new Log.Logger(ContactsService.class);

    // Constants
    private static final int IDLE_STOP_DELAY = 1 * 60 * 1000; // 1 minute
    /**
     * Maximum number of contacts carried by one MSG_OUT_CONTACTS_LIST_TRANSFER message; for
     * example, 250 contacts go out as three messages of 100, 100 and 50.
     */
    private static final int CONTACTS_TRANSFER_LIMIT = 100;

    // Actions
    private static final String ACTION_PERMISSIONS_CHANGE = "PERMISSIONS_CHANGE";

    // Incoming messages
    public static final int MSG_IN_ADD_CONNECTION = 1;
    /**
     * MessagesHandler reads these codes from Message.what; the add and remove messages identify
     * the client only by Message.replyTo.
     */
    public static final int MSG_IN_REMOVE_CONNECTION = 2;
    public static final int MSG_IN_INITIALIZE = 3;
    public static final int MSG_IN_REQUEST_CONTACTS = 4;
    public static final int MSG_IN_UPDATE_CONTACTS = 5;

    // Outgoing messages
    public static final int MSG_OUT_INITIALIZED = 1;
    /**
     * The outgoing codes reuse the values 1 to 5 of the incoming ones, so a code's meaning depends
     * on which side receives it.
     */
    public static final int MSG_OUT_CONTACTS_LIST_UPDATED = 2;
    public static final int MSG_OUT_CONTACTS_LIST_TRANSFER_STARTED = 3;
    public static final int MSG_OUT_CONTACTS_LIST_TRANSFER = 4;
    public static final int MSG_OUT_CONTACTS_LIST_TRANSFER_FINISHED = 5;

    // Keys
    public static final String KEY_CONTACTS = "CONTACTS";

    // Handler for idle stop and observer callbacks
    private final Handler mHandler = new Handler();

    // All connections
    private final CopyOnWriteArrayList<Messenger> mConnections = new CopyOnWriteArrayList<>();

    // Contacts
    private final ArrayList<ContactImpl> mContacts = new ArrayList<>();

    // Handler of messages
    private final Messenger mMessenger = new Messenger(new MessagesHandler(this));

    // Is alive
    private boolean mIsAlive = false;

    // Is initialized
    private boolean mIsInitialized = false;

    // Task id
    private long mReadContactsTaskUuid = 0;

    // Task id
    private long mInitializationTaskUuid = 0;

    // Contacts update
    private boolean mContactsUpdateScheduled = true;

    //**********************************************************************************************
    // Initialization task listener
    //**********************************************************************************************

    private final AsyncTask.Listener<Void, List<ContactImpl>> mInitializationTaskListener =
            new AsyncTask.ListenerImpl<Void, List<ContactImpl>>() {
                // mIsInitialized is set first so that the updateContacts call at the end, and any
                // observer callback, is not ignored. A null or empty result leaves the list empty.
                @Override
                public void onAsyncTaskFinished(@NonNull final AsyncTask<Void, List<ContactImpl>> asyncTask,
                                                @NonNull final AsyncJob.Result<List<ContactImpl>> result) {
                    // Clear contacts
                    mIsInitialized = true;
                    // The list is replaced as a whole, never merged.
                    mContacts.clear();

                    // Get contacts
                    if (result.mResult != null && result.mResult.size() > 0) {
                        mContacts.addAll(result.mResult);
                    }

                    // Register observer
                    ContactsService.this.getContentResolver().registerContentObserver(
                            ContactsContract.Contacts.CONTENT_URI, true, mContactsContentObserver);

                    // Notify connections
                    notifyConnectionsOnInitialized();

                    // Schedule contacts update
                    if (ContactsService.this.mContactsUpdateScheduled) {
                        // mContactsUpdateScheduled starts as true and only updateContacts clears
                        // it, so the first initialization always starts one read task right after
                        // the initial load.
                        updateContacts();
                    }
                }
            };

    //**********************************************************************************************
    // Read contacts task listener
    //**********************************************************************************************

    private final AsyncTask.Listener<Void, List<ContactImpl>> mReadContactsTaskListener =
            new AsyncTask.ListenerImpl<Void, List<ContactImpl>>() {
                // This listener instance is reused for every read task, so this start time is
                // overwritten on each run.
                private long mSyncTime = 0;

                @Override
                public void onAsyncTaskStateChanged(@NonNull final AsyncTask<Void, List<ContactImpl>> asyncTask,
                                                    final int state) {
                    // The start time is recorded on STATE_EXECUTING so the STATE_FINISHED log can
                    // report the elapsed time.
                    if (state == AsyncTask.STATE_EXECUTING) {
                        mSyncTime = System.currentTimeMillis();
                        LOGGER.d("Contacts synchronization started");

                    } else if (state == AsyncTask.STATE_CANCELED) {
                        LOGGER.d("Contacts synchronization canceled");

                    } else if (state == AsyncTask.STATE_FINISHED) {
                        LOGGER.d("Contacts synchronization finished: " +
                                (System.currentTimeMillis() - mSyncTime) + "ms");
                    }
                }

                // Replaces the list and broadcasts only an "updated" signal with no data; clients
                // must send MSG_IN_REQUEST_CONTACTS to fetch the new list.
                @Override
                public void onAsyncTaskFinished(@NonNull final AsyncTask<Void, List<ContactImpl>> asyncTask,
                                                @NonNull final AsyncJob.Result<List<ContactImpl>> result) {
                    // Clear contacts
                    mContacts.clear();

                    // Get contacts
                    if (result.mResult != null && result.mResult.size() > 0) {
                        mContacts.addAll(result.mResult);
                    }

                    // Notify connections
                    notifyConnectionsOnContactsUpdated();

                    // Schedule contacts update
                    if (ContactsService.this.mContactsUpdateScheduled) {
                        // The flag is true only if an update was requested while this run was
                        // busy. Any number of such requests therefore cause exactly one more run,
                        // so changes made during a read are not lost.
                        updateContacts();
                    }
                }
            };

    //**********************************************************************************************
    // Service management
    //**********************************************************************************************

    @Override
    public void onCreate() {
        // The flags are reset because a new instance starts uninitialized. The idle stop is armed
        // at once, so a service that is started but never bound stops after a minute.
        super.onCreate();

        // Mark that service is alive
        mIsAlive = true;
        mIsInitialized = false;

        // Schedule idle stop, safety check
        scheduleIdleStop();
    }

    @Override
    public void onDestroy() {
        // mIsAlive set to false makes MessagesHandler drop any message that arrives late through a
        // Messenger still held by a client.
        super.onDestroy();

        // Mark that service is not alive
        mIsAlive = false;
        // Removing all callbacks clears both the pending idle stop and any observer callbacks
        // queued on mHandler.
        mIsInitialized = false;

        // Remove pending callbacks
        mHandler.removeCallbacksAndMessages(null);

        // Unregister observer
        this.getContentResolver().unregisterContentObserver(mContactsContentObserver);

        // Cancel tasks
        AsyncTasks.getInstance().cancelTask(mInitializationTaskUuid);
        // Both tasks are cancelled by their stored ids, so a load that finishes after destruction
        // does not reach its listener through a cancelled task.
        AsyncTasks.getInstance().cancelTask(mReadContactsTaskUuid);
    }

    @Nullable
    @Override
    public IBinder onBind(final Intent intent) {
        // All client traffic enters through this binder and is dispatched by MessagesHandler.
        return mMessenger.getBinder();
    }

    /**
     * A permission-change intent triggers a reload only once initialized; before that, the
     * initialization task performs its own read followed by the scheduled update.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // Sync contacts in case if permission changed
        if (intent != null && TextUtils.equals(intent.getAction(), ACTION_PERMISSIONS_CHANGE) && mIsInitialized) {
            updateContacts();
        }

        // Schedule the service to stop itself if there are no users
        scheduleIdleStop();

        // Each start request also restarts the idle countdown through the scheduleIdleStop call
        // above.
        return super.onStartCommand(intent, flags, startId);
    }

    //**********************************************************************************************
    // Management
    //**********************************************************************************************

    private void addConnection(final Messenger connection) {
        // A null replyTo is ignored. CopyOnWriteArrayList allows duplicates, so a client that
        // registers twice receives every broadcast twice.
        if (connection != null) {
            mConnections.add(connection);
        }
    }

    /**
     * List.remove drops only the first matching entry, matched by Messenger.equals; a duplicate
     * registration needs two removals.
     */
    private void removeConnection(final Messenger connection) {
        mConnections.remove(connection);
    }

    /**
     * Notifications go to every connection, not only the caller, so already-initialized clients
     * get MSG_OUT_INITIALIZED again. When the initialization task is still running, nothing is
     * sent now; the reply comes when the task finishes.
     */
    private void initialize() {
        if (!mIsInitialized) {
            // Create and start task if not running
            if (!AsyncTasks.getInstance().isTaskRunning(mInitializationTaskUuid)) {
                mInitializationTaskUuid =
                        new AsyncTask.Builder<Void, List<ContactImpl>>()
                                .setJob(new InitializationJob())
                                .build()
                                .addListener(mInitializationTaskListener)
                                .execute()
                                .getUuid();
            }
        } else {
            // Just notify connections on initialized
            notifyConnectionsOnInitialized();
        }
    }

    /**
     * Requests are ignored before initialization; the initialization listener starts a read
     * itself.
     */
    private void updateContacts() {
        if (mIsInitialized) {
            // Create and start task if not running
            if (!AsyncTasks.getInstance().isTaskRunning(mReadContactsTaskUuid)) {
                // The flag is cleared before the new run starts, so any request arriving during
                // this run sets it again and the listener starts one follow-up run.
                mContactsUpdateScheduled = false;
                mReadContactsTaskUuid =
                        new AsyncTask.Builder<Void, List<ContactImpl>>()
                                .setJob(new ReadContactsJob())
                                .build()
                                .addListener(mReadContactsTaskListener)
                                .execute()
                                .getUuid();
            } else {
                mContactsUpdateScheduled = true;
            }
        }
    }

    /**
     * The batches are built from the current list before any message is sent, so every batch of
     * one transfer comes from the same list. Every connection receives the transfer, not only the
     * requester.
     */
    private void sendContacts() {
        if (mIsInitialized) {
            // Organize batches
            final ArrayList<ArrayList<ContactImpl>> contactsList = new ArrayList<>();
            // With an empty list no batch is created, and clients receive only the start and
            // finish messages.
            int index = 0;
            while (index < mContacts.size()) {
                final ArrayList<ContactImpl> contacts = new ArrayList<>();
                while (contacts.size() < CONTACTS_TRANSFER_LIMIT && index < mContacts.size()) {
                    contacts.add(mContacts.get(index++));
                }
                contactsList.add(contacts);
            }

            // Notify connections about start
            notifyConnectionsOnContactsTransferStarted();

            // Transfer
            for (final ArrayList<ContactImpl> contacts : contactsList) {
                notifyConnectionsOnContactsTransfer(contacts);
            }

            // Notify connections about finish
            notifyConnectionsOnContactsTransferFinished();

        } else {
            // Before initialization no transfer messages are sent.
            Assert.ASSERT("Not initialized!");
        }
    }

    /**
     * Any pending stop is cancelled first, then re-armed only when no client is registered. Each
     * message or start command therefore restarts the one-minute countdown, and registered clients
     * keep it off.
     */
    private void scheduleIdleStop() {
        mHandler.removeCallbacks(mIdleStopRunnable);
        // Connections dropped by failed sends do not re-arm the timer by themselves; that happens
        // on the next incoming message or start command.
        if (mConnections.size() == 0) {
            mHandler.postDelayed(mIdleStopRunnable, IDLE_STOP_DELAY);
        }
    }

    private final Runnable mIdleStopRunnable = new Runnable() {
        @Override
        public void run() {
            // stopSelf does not destroy a service that still has bound clients; Android destroys
            // it once they unbind.
            ContactsService.this.stopSelf();
        }
    };

    //**********************************************************************************************
    // Contacts observer
    //**********************************************************************************************

    private final ContentObserver mContactsContentObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(final boolean selfChange) {
            updateContacts();
        }
    };

    //**********************************************************************************************
    // Connections notifications
    //**********************************************************************************************

    private void notifyConnectionsOnInitialized() {
        // Messages are created without a target Handler because Messenger.send delivers them to
        // the client's handler.
        final int what = MSG_OUT_INITIALIZED;
        for (final Messenger connection : mConnections) {
            try {
                connection.send(Message.obtain(null, what));
            } catch (final Exception ex) {
                // A failed send, such as one to a client whose process died, removes that client.
                // Removing during the loop works because the loop walks a snapshot of the
                // copy-on-write list.
                mConnections.remove(connection);
            }
        }
    }

    private void notifyConnectionsOnContactsUpdated() {
        final int what = MSG_OUT_CONTACTS_LIST_UPDATED;
        for (final Messenger connection : mConnections) {
            try {
                connection.send(Message.obtain(null, what));
            } catch (final Exception ex) {
                mConnections.remove(connection);
            }
        }
    }

    private void notifyConnectionsOnContactsTransferStarted() {
        final int what = MSG_OUT_CONTACTS_LIST_TRANSFER_STARTED;
        for (final Messenger connection : mConnections) {
            try {
                connection.send(Message.obtain(null, what));
            } catch (final Exception ex) {
                mConnections.remove(connection);
            }
        }
    }

    /**
     * A new Bundle is built for each connection. It travels in Message.obj rather than in the
     * message data, so clients must read KEY_CONTACTS from msg.obj.
     */
    private void notifyConnectionsOnContactsTransfer(final ArrayList<ContactImpl> contacts) {
        for (final Messenger connection : mConnections) {
            try {
                final Bundle bundle = new Bundle();
                bundle.putParcelableArrayList(KEY_CONTACTS, contacts);
                connection.send(Message.obtain(null, MSG_OUT_CONTACTS_LIST_TRANSFER, bundle));
            } catch (final Exception ex) {
                mConnections.remove(connection);
            }
        }
    }

    private void notifyConnectionsOnContactsTransferFinished() {
        final int what = MSG_OUT_CONTACTS_LIST_TRANSFER_FINISHED;
        for (final Messenger connection : mConnections) {
            try {
                connection.send(Message.obtain(null, what));
            } catch (final Exception ex) {
                mConnections.remove(connection);
            }
        }
    }

    //**********************************************************************************************
    // Messages
    //**********************************************************************************************

    private static class MessagesHandler extends Handler {
        /**
         * The handler lives as long as the Messenger's binder, which other processes can hold. The
         * weak reference keeps it from holding on to a destroyed service.
         */
        private final WeakReference<ContactsService> mContactsServiceRef;

        public MessagesHandler(final ContactsService contactsService) {
            mContactsServiceRef = new WeakReference<>(contactsService);
        }

        @Override
        public void handleMessage(final Message msg) {
            final ContactsService contactsService = mContactsServiceRef.get();
            // When the service is gone or already destroyed, the message is dropped and no idle
            // stop is scheduled.
            if (contactsService != null && contactsService.mIsAlive) {

                switch (msg.what) {
                    case MSG_IN_ADD_CONNECTION:
                        contactsService.addConnection(msg.replyTo);
                        break;

                    case MSG_IN_REMOVE_CONNECTION:
                        contactsService.removeConnection(msg.replyTo);
                        break;

                    case MSG_IN_INITIALIZE:
                        contactsService.initialize();
                        break;

                    case MSG_IN_REQUEST_CONTACTS:
                        contactsService.sendContacts();
                        break;

                    case MSG_IN_UPDATE_CONTACTS:
                        contactsService.updateContacts();
                        break;

                    default:
                        // Unknown codes reach Assert.ASSERT. Unless that call throws,
                        // scheduleIdleStop below still runs for them.
                        Assert.ASSERT();
                }

                // Schedule the service to stop itself if there are no users
                contactsService.scheduleIdleStop();
            }
        }
    }

    //**********************************************************************************************
    // Service management
    //**********************************************************************************************

    public static void startService(final Context context) {
        // Starting the service, rather than only binding, keeps it running between bindings until
        // the idle timer or stopService ends it.
        final Intent intent = new Intent(context, ContactsService.class);
        context.startService(intent);
    }

    @SuppressWarnings("unused")
    public static void stopService(final Context context) {
        final Intent intent = new Intent(context, ContactsService.class);
        context.stopService(intent);
    }

    /**
     * The intent is sent only when the service already runs, so a permission change never starts
     * the service just to reload.
     */
    public static void handlePermissionsChange(final Context context) {
        if (AppUtils.isServiceRunning(context, ContactsService.class)) {
            final Intent intent = new Intent(context, ContactsService.class)
                    .setAction(ACTION_PERMISSIONS_CHANGE);
            context.startService(intent);
        }
    }

    //**********************************************************************************************
    // Job
    //**********************************************************************************************

    private static class ReadContactsJob extends AsyncJob<Void, List<ContactImpl>> {
        /**
         * The loops below read columns by position in these arrays, so reordering an array changes
         * which column each value comes from.
         */
        private static final String[] QUERY_PROJECTION = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME};
        private static final String[] QUERY_PROJECTION_PHONE = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        private static final String[] QUERY_PROJECTION_EMAIL = {
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.TYPE,
                ContactsContract.CommonDataKinds.Email.ADDRESS};

        @Nullable
        @Override
        protected List<ContactImpl> doExecute(@NonNull final AsyncTask<?, ?> task,
                                              @Nullable ProgressHandler<Void> progressHandler) throws Exception {
            return loadContacts();
        }

        /**
         * Runs three independent passes: contacts sorted by display name, then phone numbers, then
         * email addresses, joined by contact id through the keyed collection. Each pass has its
         * own error handling, so a failure in one pass still leaves the results of the others.
         */
        public static List<ContactImpl> loadContacts() {
            final ArrayWithLongKey<ContactImpl> contacts = new ArrayWithLongKey<>(null, true);

            // Get contacts
            try {
                Cursor cursor = null;
                try {
                    cursor = Application.getInstance().getContentResolver()
                            .query(ContactsContract.Contacts.CONTENT_URI, QUERY_PROJECTION, null, null,
                                    ContactsContract.Contacts.DISPLAY_NAME + " ASC");
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            final long id = cursor.getLong(cursor.getColumnIndexOrThrow(QUERY_PROJECTION[0]));
                            final String lookup = cursor.getString(cursor.getColumnIndexOrThrow(QUERY_PROJECTION[1]));
                            final String displayName = cursor.getString(cursor.getColumnIndexOrThrow(QUERY_PROJECTION[2]));
                            final ContactImpl contact = new ContactImpl(id, lookup, displayName);
                            contacts.put(id, contact);
                        }
                    }
                } catch (final SecurityException ex) {
                    throw ex;
                } catch (final Exception ex) {
                    LOGGER.e("Failed to read contacts", ex);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

            } catch (final SecurityException ex) {
                LOGGER.d("Failed to read contacts: " + ex.toString());
            } catch (final Exception ex) {
                LOGGER.e("Failed to read contacts", ex);
            }

            // Get contacts phones
            try {
                Cursor cursor = null;
                try {
                    //noinspection SpellCheckingInspection
                    final String selection =
                            ContactsContract.CommonDataKinds.Phone.NUMBER + " is not null and " +
                                    ContactsContract.CommonDataKinds.Phone.NUMBER + " != \"\"";
                    cursor = Application.getInstance().getContentResolver()
                            .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    QUERY_PROJECTION_PHONE, selection, null,
                                    ContactsContract.CommonDataKinds.Phone.IS_PRIMARY + " DESC, " +
                                            ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY + " DESC");
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            final long contactId = cursor.getLong(cursor.getColumnIndexOrThrow(QUERY_PROJECTION_PHONE[0]));
                            final int phoneNumberType = cursor.getInt(cursor.getColumnIndexOrThrow(QUERY_PROJECTION_PHONE[1]));
                            final String phoneNumberString = cursor.getString(cursor.getColumnIndexOrThrow(QUERY_PROJECTION_PHONE[2]));

                            ContactImpl contact = contacts.findItemByKey(contactId);
                            final ContactPhoneNumberImpl contactPhoneNumber =
                                    new ContactPhoneNumberImpl(typeToContactPhoneNumberType(phoneNumberType), phoneNumberString);
                            // A number whose contact was not loaded by the first pass gets a
                            // placeholder contact with a null lookup key and name, so the number
                            // is kept. If the first query failed, every phone row takes this path.
                            if (contact == null) {
                                Assert.ASSERT();
                                contact = new ContactImpl(contactId, null, null);
                                contacts.put(contactId, contact);
                            }
                            contact.addPhoneNumber(contactPhoneNumber);
                        }
                    }
                } catch (final SecurityException ex) {
                    throw ex;
                } catch (final Exception ex) {
                    LOGGER.e("Failed to read contacts", ex);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

            } catch (final SecurityException ex) {
                LOGGER.d("Failed to read contacts: " + ex.toString());
            } catch (final Exception ex) {
                LOGGER.e("Failed to read contacts", ex);
            }

            // Get contacts email addresses
            try {
                Cursor cursor = null;
                try {
                    // This pass mirrors the phone pass: rows with a null or empty address are
                    // excluded, and rows marked primary or super-primary come first.
                    final String selection = ContactsContract.CommonDataKinds.Email.ADDRESS +
                            " is not null and " + ContactsContract.CommonDataKinds.Email.ADDRESS + " != \"\"";
                    cursor = Application.getInstance().getContentResolver()
                            .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                    QUERY_PROJECTION_EMAIL, selection, null,
                                    ContactsContract.CommonDataKinds.Email.IS_PRIMARY + " DESC, " +
                                            ContactsContract.CommonDataKinds.Email.IS_SUPER_PRIMARY + " DESC");
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            final long contactId = cursor.getLong(cursor.getColumnIndexOrThrow(QUERY_PROJECTION_EMAIL[0]));
                            final int emailType = cursor.getInt(cursor.getColumnIndexOrThrow(QUERY_PROJECTION_EMAIL[1]));
                            final String emailAddress = cursor.getString(cursor.getColumnIndexOrThrow(QUERY_PROJECTION_EMAIL[2]));
                            ContactImpl contact = contacts.findItemByKey(contactId);
                            final ContactEmailImpl contactEmail =
                                    new ContactEmailImpl(typeToContactEmailType(emailType), emailAddress);
                            // As with phone numbers, an email whose contact is missing creates a
                            // placeholder contact, so the address is kept.
                            if (contact == null) {
                                Assert.ASSERT();
                                contact = new ContactImpl(contactId, null, null);
                                contacts.put(contactId, contact);
                            }
                            contact.addEmail(contactEmail);
                        }
                    }
                } catch (final SecurityException ex) {
                    throw ex;
                } catch (final Exception ex) {
                    LOGGER.e("Failed to read contacts", ex);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

            } catch (final SecurityException ex) {
                LOGGER.d("Failed to read contacts: " + ex.toString());
            } catch (final Exception ex) {
                LOGGER.e("Failed to read contacts", ex);
            }

            // The array class is passed so the keyed collection can build a typed array for the
            // list it returns.
            return contacts.toList(ContactImpl[].class);
        }

        //******************************************************************************************
        // Mapping
        //******************************************************************************************

        private static int typeToContactPhoneNumberType(final int type) {
            // Maps Android phone types to the numeric codes passed to ContactPhoneNumberImpl.
            // TYPE_WORK and TYPE_WORK_MOBILE both give 2, TYPE_COMPANY_MAIN and TYPE_MAIN both
            // give 0, and any other type, including custom ones, gives 4.
            switch (type) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                    return 3;

                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    return 1;

                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                    return 2;

                case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                    return 0;

                default:
                    return 4;
            }
        }

        private static int typeToContactEmailType(final int type) {
            // Maps Android email types to the numeric codes passed to ContactEmailImpl; any type
            // other than home, work or mobile, including custom ones, gives 3.
            switch (type) {
                case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                    return 2;

                case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                    return 1;

                case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                    return 0;

                default:
                    return 3;
            }
        }
    }

    /**
     * Performs the same load as ReadContactsJob. The two differ only in the listener attached:
     * initialize adds mInitializationTaskListener, and updateContacts adds
     * mReadContactsTaskListener.
     */
    private static class InitializationJob extends AsyncJob<Void, List<ContactImpl>> {

        @Nullable
        @Override
        protected List<ContactImpl> doExecute(@NonNull final AsyncTask<?, ?> task,
                                              @Nullable ProgressHandler<Void> progressHandler) throws Exception {
            return ReadContactsJob.loadContacts();
        }

    }
}
