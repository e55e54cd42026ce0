/*
 * Keeps an in-process copy of the contact list held by ContactsService and answers lookups by id,
 * phone number and email from indexes built over that copy. Attaching the first Consumer starts
 * and binds the service. On connection the provider registers its messenger and asks the service
 * to initialize, and the MSG_OUT_INITIALIZED reply triggers a contacts request. The list then
 * reaches ContactsServiceHandler as a start message, any number of chunk messages and a finish
 * message, after which onContactsUpdated replaces the list, rebuilds all four indexes and notifies
 * listeners and then consumers. MSG_OUT_CONTACTS_LIST_UPDATED starts another request, and
 * detaching the last consumer drops the cached data and unbinds.
 */
package com.telvovia.commonlib.contacts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.utils.ArrayWithKey;
import com.telvovia.commonlib.utils.ArrayWithLongKey;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.CommonUtils;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.PhoneNumberUtils;
import com.telvovia.commonlib.utils.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One shared instance is reached through getInstance(). None of its state is guarded by locks, and
 * the handler and the service connection callbacks update it directly.
 */
public class ContactsProvider {
    private static final Log.Logger LOGGER = new Log.Logger(ContactsProvider.class);

    /**
     * Observers of the service lifecycle and of list refreshes. They are stored as weak
     * references, so a listener with no other strong reference can be collected and is then
     * skipped without notice.
     */
    public interface Listener {
        void onInitialized();

        void onContactsServiceConnected();

        void onContactsServiceDisconnected();

        void onContactsUpdated();
    }

    /**
     * Unlike a Listener, a Consumer keeps the service bound: attaching one binds, and detaching
     * the last one unbinds and clears the cache. Consumers hear onContactsUpdated after all
     * listeners.
     */
    public interface Consumer {
        void onContactsUpdated();
    }

    /**
     * Static and weakly held. Whether it is empty after a removal decides in detachConsumer
     * whether the service stays bound.
     */
    private static final ArrayList<WeakReference<Consumer>> CONSUMERS = new ArrayList<WeakReference<Consumer>>();
    /**
     * Created when the class loads. Its constructor builds a Handler on the current thread's
     * Looper, so the class must first be used on a thread that has one.
     */
    private static final ContactsProvider INSTANCE = new ContactsProvider();
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<WeakReference<Listener>>();
    /**
     * Wraps ContactsServiceHandler and is sent as replyTo, so messages answered through it are
     * handled by that handler.
     */
    private final Messenger mLocalMessenger;
    /**
     * Last complete list received. It is replaced wholesale in onContactsUpdated and emptied when
     * the last consumer detaches, but it is kept across a service disconnect.
     */
    private final ArrayList<Contact> mContacts;
    /**
     * Each index maps a key either to one Contact or, when several contacts share the key, to an
     * ArrayList of them in list order. Every lookup below handles both shapes.
     */
    private final ArrayWithLongKey<Object> mContactsMapById;
    /**
     * Keyed by getPhoneNumber() exactly as stored, while the next index is keyed by
     * getBasePhoneNumber().
     */
    private final ArrayWithKey<String, Object> mContactsMapByPhoneNumber;
    private final ArrayWithKey<String, Object> mContactsMapByBasePhoneNumber;
    private final ArrayWithKey<String, Object> mContactsMapByEmail;
    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or unbind. Sends
     * are skipped while it is null.
     */
    private Messenger mRemoteMessenger;
    /**
     * Holds bindService's result, so a failed bind leaves it false and the next attachConsumer
     * tries again.
     */
    private boolean mIsContactsServiceBound;
    private boolean mIsContactsServiceInitialized;

    private ContactsProvider() {
        mRemoteMessenger = null;
        mIsContactsServiceBound = false;
        mIsContactsServiceInitialized = false;

        // The handler gets only a weak reference back to this provider. The messenger wrapping it
        // is reused for every replyTo.
        mLocalMessenger = new Messenger(new ContactsServiceHandler(this));
        mContacts = new ArrayList<Contact>();
        mContactsMapById = new ArrayWithLongKey<Object>();
        mContactsMapByPhoneNumber = new ArrayWithKey<String, Object>();
        mContactsMapByBasePhoneNumber = new ArrayWithKey<String, Object>();
        mContactsMapByEmail = new ArrayWithKey<String, Object>();

        mContactsMapById.setIsKeyIndexingEnabled(true);
        mContactsMapByPhoneNumber.setIsKeyIndexingEnabled(true);
        mContactsMapByBasePhoneNumber.setIsKeyIndexingEnabled(true);
        mContactsMapByEmail.setIsKeyIndexingEnabled(true);
    }

    public static ContactsProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Adding a listener does not bind the service; only consumers do that.
     */
    public void addListener(final Listener listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(final Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    /**
     * Null is ignored. bind() runs on every attach but acts only while unbound, so repeated
     * attaches do not rebind.
     */
    public void attachConsumer(final Consumer consumer) {
        if (consumer != null) {
            CommonUtils.addWeakObjectToList(consumer, CONSUMERS);
            bind();
        }
    }

    /**
     * When the list is empty after the removal, the cached list and all four indexes are cleared
     * before unbinding, so lookups return null until a later attach reloads them. unbind(false)
     * leaves the started service running.
     */
    public void detachConsumer(final Consumer consumer) {
        if (consumer != null) {
            CommonUtils.removeWeakObjectFromList(consumer, CONSUMERS);

            if (CONSUMERS.isEmpty()) {
                mContacts.clear();
                mContactsMapById.clear();
                mContactsMapByPhoneNumber.clear();
                mContactsMapByBasePhoneNumber.clear();
                mContactsMapByEmail.clear();

                unbind(false);
            }
        }
    }

    /**
     * Returns a fresh ArrayList, so callers may change it without touching the cache. The Contact
     * objects in it are the cached ones.
     */
    public List<Contact> getContacts() {
        return new ArrayList<Contact>(mContacts);
    }

    /**
     * When several contacts share an id, the first in list order wins, and an unknown id gives
     * null. If the size assertion reports false, the method also returns null.
     */
    public Contact matchContactById(final long contactId) {
        final Object object = mContactsMapById.findItemByKey(contactId);
        if (object instanceof List<?>) {
            final List<Contact> contacts = (List<Contact>) object;
            if (Assert.ASSERT(contacts.size() > 0)) {
                return contacts.get(0);
            }

        } else if (object instanceof Contact) {
            return (Contact) object;

        } else {
            Assert.ASSERT(object == null);
        }

        return null;
    }

    /**
     * Returns at the first hit across up to four stages: the preferred contacts' numbers compared
     * exactly with number, then their base numbers, then the exact-number index, then the
     * base-number index. Example: with preferred id 7 and "5550100" stored only under another
     * contact, stages one and two fail and the exact index returns that other contact.
     */
    public Contact matchContactByPhoneNumber(final String number, final long preferredContactId) {
        // The early exit and the fourth stage both depend on this derived form. If it comes out
        // empty the method returns null without consulting any index, even when the raw number
        // sits in the exact index.
        final String phoneBaseNumber = PhoneNumberUtils.uniform(number, PhoneNumberUtils.UNIFORM_RULE_BASE_NUMBER);

        if (!TextUtils.isEmpty(phoneBaseNumber)) {
            Object object;

            // Zero means no preference. The preferred id may map to several contacts, and each of
            // them is scanned.
            if (preferredContactId != 0L) {
                object = mContactsMapById.findItemByKey(preferredContactId);
                // Exact matches across all contacts with this id are tried before any base match,
                // so an exact hit on the second contact beats a base hit on the first.
                if (object instanceof List<?>) {
                    final List<Contact> preferredContacts = (List<Contact>) object;
                    for (final Contact preferredContact : preferredContacts) {
                        final Contact contact = preferredContact;
                        for (int i = 0; i < contact.getPhoneNumbersCount(); ++i) {
                            final ContactPhoneNumber phone = contact.getPhoneNumberAt(i);
                            if (TextUtils.equals(phone.getPhoneNumber(), number)) {
                                return contact;
                            }
                        }
                    }

                    for (final Contact preferredContact : preferredContacts) {
                        final Contact contact = preferredContact;
                        for (int i = 0; i < contact.getPhoneNumbersCount(); ++i) {
                            final ContactPhoneNumber phone = contact.getPhoneNumberAt(i);
                            if (TextUtils.equals(phone.getBasePhoneNumber(), phoneBaseNumber)) {
                                return contact;
                            }
                        }
                    }

                } else if (object instanceof Contact) {
                    final Contact preferredContact = (Contact) object;
                    final Contact contact = preferredContact;
                    for (int i = 0; i < contact.getPhoneNumbersCount(); ++i) {
                        final ContactPhoneNumber phone = contact.getPhoneNumberAt(i);
                        if (TextUtils.equals(phone.getPhoneNumber(), number)) {
                            return contact;
                        }
                    }

                    for (int i = 0; i < contact.getPhoneNumbersCount(); ++i) {
                        final ContactPhoneNumber phone = contact.getPhoneNumberAt(i);
                        if (TextUtils.equals(phone.getBasePhoneNumber(), phoneBaseNumber)) {
                            return contact;
                        }
                    }

                } else {
                    Assert.ASSERT(object == null);
                }
            }

            // The raw argument is the key here, so it must equal getPhoneNumber() character for
            // character.
            object = mContactsMapByPhoneNumber.findItemByKey(number);
            final Object objectBase = mContactsMapByBasePhoneNumber.findItemByKey(phoneBaseNumber);

            // An exact-index hit returns before the base result is used, even though both were
            // looked up.
            if (object instanceof List<?>) {
                final List<Contact> contacts = (List<Contact>) object;
                if (Assert.ASSERT(contacts.size() > 0)) {
                    return contacts.get(0);
                }

            } else if (object instanceof Contact) {
                return (Contact) object;

            } else {
                Assert.ASSERT(object == null);
            }

            // Reached only when neither the preferred contacts nor the exact index matched,
            // including when an exact-index list reported empty.
            if (objectBase instanceof List<?>) {
                final List<Contact> contacts = (List<Contact>) objectBase;
                if (Assert.ASSERT(contacts.size() > 0)) {
                    return contacts.get(0);
                }

            } else if (objectBase instanceof Contact) {
                return (Contact) objectBase;

            } else {
                Assert.ASSERT(objectBase == null);
            }
        }

        return null;
    }

    /**
     * The email is lowercased with the root locale and trimmed before lookup. Stored emails are
     * indexed and compared exactly as getEmail() returns them, so a match needs them in that same
     * form. The preferred contact is checked in a single stage.
     */
    public Contact matchContactByEmail(final String email, final long preferredContactId) {
        // notNull shields toLowerCase from a null argument, and a result that is empty after
        // trimming skips every lookup and returns null.
        final String uniformedEmail = TextUtils.trim(TextUtils.notNull(email).toLowerCase(Locale.ROOT));

        if (!TextUtils.isEmpty(uniformedEmail)) {
            Object object;

            if (preferredContactId != 0L) {
                object = mContactsMapById.findItemByKey(preferredContactId);
                if (object instanceof List<?>) {
                    final List<Contact> preferredContacts = (List<Contact>) object;
                    for (final Contact preferredContact : preferredContacts) {
                        final Contact contact = preferredContact;
                        for (int i = 0; i < contact.getEmailsCount(); ++i) {
                            final ContactEmail contactEmail = contact.getEmailAt(i);
                            if (TextUtils.equals(contactEmail.getEmail(), uniformedEmail)) {
                                return contact;
                            }
                        }
                    }

                } else if (object instanceof Contact) {
                    final Contact preferredContact = (Contact) object;
                    final Contact contact = preferredContact;
                    for (int i = 0; i < contact.getEmailsCount(); ++i) {
                        final ContactEmail contactEmail = contact.getEmailAt(i);
                        if (TextUtils.equals(contactEmail.getEmail(), uniformedEmail)) {
                            return contact;
                        }
                    }

                } else {
                    Assert.ASSERT(object == null);
                }
            }

            // Falls back to the global index. When several contacts share the email, the one
            // earliest in the list is returned.
            object = mContactsMapByEmail.findItemByKey(uniformedEmail);

            if (object instanceof List<?>) {
                final List<Contact> contacts = (List<Contact>) object;
                if (Assert.ASSERT(contacts.size() > 0)) {
                    return contacts.get(0);
                }

            } else if (object instanceof Contact) {
                return (Contact) object;

            } else {
                Assert.ASSERT(object == null);
            }
        }

        return null;
    }

    /**
     * startService comes first so the service runs independently of the binding, which is why
     * unbind(false) leaves it alive. onServiceConnected follows asynchronously once the binding is
     * made.
     */
    private void bind() {
        if (!mIsContactsServiceBound) {
            final Context context = Application.getInstance();

            final Intent intent = new Intent(context, ContactsService.class);
            context.startService(intent);
            mIsContactsServiceBound = context.bindService(intent, mContactsServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Does nothing while unbound, and in that case it also skips stopService.
     */
    private void unbind(final boolean stopService) {
        if (mIsContactsServiceBound) {
            final Context context = Application.getInstance();

            if (mRemoteMessenger != null) {
                try {
                    // MSG_IN_REMOVE_CONNECTION goes out first, while the binder is still usable.
                    // A send failure is only logged and unbinding continues.
                    final Message msg = Message.obtain(null, ContactsService.MSG_IN_REMOVE_CONNECTION);
                    msg.replyTo = mLocalMessenger;
                    mRemoteMessenger.send(msg);

                } catch (final RemoteException e) {
                    LOGGER.e("Failed to communicate with contacts service");
                }
            }

            // State is reset here because unbindService delivers no onServiceDisconnected. A flag
            // left set would make the next bind() do nothing.
            mRemoteMessenger = null;
            mIsContactsServiceBound = false;
            mIsContactsServiceInitialized = false;

            context.unbindService(mContactsServiceConnection);

            // Only a true argument stops the service; detachConsumer passes false.
            if (stopService) {
                final Intent intent = new Intent(context, ContactsService.class);
                context.stopService(intent);
            }
        }
    }

    /**
     * Does nothing while disconnected. Unlike the connection messages, it sets no replyTo.
     */
    private void requestContacts() {
        if (mRemoteMessenger != null) {
            try {
                final Message msg = Message.obtain(null, ContactsService.MSG_IN_REQUEST_CONTACTS);
                mRemoteMessenger.send(msg);

            } catch (final RemoteException e) {
                LOGGER.e("Failed to communicate with contacts service");
            }
        }
    }

    /**
     * Runs on MSG_OUT_INITIALIZED. The request is sent before listeners are told, and any reply is
     * handled later through the same handler, so listeners hear onInitialized before the resulting
     * list arrives.
     */
    private void onInitialized() {
        mIsContactsServiceInitialized = true;
        requestContacts();

        for (final WeakReference<Listener> ref : mListeners) {
            final Listener listener = ref.get();
            if (listener != null) {
                listener.onInitialized();
            }
        }
    }

    /**
     * The argument is the handler's staging list, which the handler clears right after this
     * returns, so its contents are copied into mContacts rather than the list being kept.
     */
    private void onContactsUpdated(final ArrayList<Contact> updatedContacts) {
        mContacts.clear();
        mContacts.addAll(updatedContacts);

        // All indexes are rebuilt from scratch, so removed contacts and changed numbers or emails
        // leave no stale keys.
        mContactsMapById.clear();
        mContactsMapByPhoneNumber.clear();
        mContactsMapByBasePhoneNumber.clear();
        mContactsMapByEmail.clear();
        // For each key the slot grows from empty to one Contact to an ArrayList. Example: contacts
        // A and B both listing email x. After A the slot holds A, after B it holds [A, B], and
        // lookups return A. A value of any other type is only asserted, not stored.
        for (final Contact contact : mContacts) {
            {
                final long id = contact.getId();
                final Object object = mContactsMapById.findItemByKey(id);
                if (object instanceof ArrayList<?>) {
                    final ArrayList list = (ArrayList) object;
                    ((ArrayList<Contact>) list).add(contact);

                } else if (object instanceof Contact) {
                    final ArrayList<Contact> list = new ArrayList<Contact>();
                    list.add((Contact) object);
                    list.add(contact);
                    mContactsMapById.put(id, list);

                } else if (object == null) {
                    mContactsMapById.put(id, contact);

                } else {
                    Assert.ASSERT();
                }
            }

            for (int i = 0; i < contact.getPhoneNumbersCount(); ++i) {
                final ContactPhoneNumber phoneNumber = contact.getPhoneNumberAt(i);

                // Each number feeds both indexes, the exact one under getPhoneNumber() and the
                // base one under getBasePhoneNumber(). A contact that lists the same number twice
                // lands in that key's list twice.
                Object object = mContactsMapByPhoneNumber.findItemByKey(phoneNumber.getPhoneNumber());
                final Object objectBase = mContactsMapByBasePhoneNumber.findItemByKey(phoneNumber.getBasePhoneNumber());

                if (object instanceof ArrayList<?>) {
                    final ArrayList list = (ArrayList) object;
                    ((ArrayList<Contact>) list).add(contact);

                } else if (object instanceof Contact) {
                    final ArrayList<Contact> list = new ArrayList<Contact>();
                    list.add((Contact) object);
                    list.add(contact);
                    mContactsMapByPhoneNumber.put(phoneNumber.getPhoneNumber(), list);

                } else if (object == null) {
                    mContactsMapByPhoneNumber.put(phoneNumber.getPhoneNumber(), contact);

                } else {
                    Assert.ASSERT();
                }

                if (objectBase instanceof ArrayList<?>) {
                    final ArrayList list = (ArrayList) objectBase;
                    ((ArrayList<Contact>) list).add(contact);

                } else if (objectBase instanceof Contact) {
                    final ArrayList<Contact> list = new ArrayList<Contact>();
                    list.add((Contact) objectBase);
                    list.add(contact);
                    mContactsMapByBasePhoneNumber.put(phoneNumber.getBasePhoneNumber(), list);

                } else if (objectBase == null) {
                    mContactsMapByBasePhoneNumber.put(phoneNumber.getBasePhoneNumber(), contact);

                } else {
                    Assert.ASSERT();
                }
            }

            for (int i = 0; i < contact.getEmailsCount(); ++i) {
                final ContactEmail email = contact.getEmailAt(i);
                final String emailKey = email.getEmail();
                final Object object = mContactsMapByEmail.findItemByKey(emailKey);

                if (object instanceof ArrayList<?>) {
                    final ArrayList list = (ArrayList) object;
                    ((ArrayList<Contact>) list).add(contact);

                } else if (object instanceof Contact) {
                    final ArrayList<Contact> list = new ArrayList<Contact>();
                    list.add((Contact) object);
                    list.add(contact);
                    mContactsMapByEmail.put(emailKey, list);

                } else if (object == null) {
                    mContactsMapByEmail.put(emailKey, contact);

                } else {
                    Assert.ASSERT();
                }
            }
        }

        // Listeners are notified before consumers. A cleared weak reference is skipped, not
        // removed.
        for (final WeakReference<Listener> ref : mListeners) {
            final Listener listener = ref.get();
            if (listener != null) {
                listener.onContactsUpdated();
            }
        }

        for (final WeakReference<Consumer> ref : CONSUMERS) {
            final Consumer consumer = ref.get();
            if (consumer != null) {
                consumer.onContactsUpdated();
            }
        }
    }

    /**
     * The same connection object is passed to bindService and unbindService, as Android requires
     * for releasing that binding.
     */
    private ServiceConnection mContactsServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            LOGGER.d("Connected to contacts service");
            // MSG_IN_ADD_CONNECTION carries replyTo so the service can answer on mLocalMessenger,
            // and MSG_IN_INITIALIZE follows it. A send failure is only logged, and listeners are
            // told of the connection either way.
            mRemoteMessenger = new Messenger(service);

            try {
                Message msg;
                msg = Message.obtain(null, ContactsService.MSG_IN_ADD_CONNECTION);
                msg.replyTo = mLocalMessenger;
                mRemoteMessenger.send(msg);

                msg = Message.obtain(null, ContactsService.MSG_IN_INITIALIZE);
                mRemoteMessenger.send(msg);

            } catch (final RemoteException e) {
                LOGGER.e("Failed to communicate with contacts service");
            }

            for (final WeakReference<Listener> ref : mListeners) {
                final Listener listener = ref.get();
                if (listener != null) {
                    listener.onContactsServiceConnected();
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            LOGGER.d("Disconnected from contacts service");
            // Android calls this when the service's process is lost, not on unbindService.
            // The binding stays active, so the bound flag is kept and onServiceConnected follows
            // once the service is running again.
            mRemoteMessenger = null;
            // The cached list and indexes are left untouched, so lookups keep answering from the
            // last list while the service is away.
            mIsContactsServiceInitialized = false;

            for (final WeakReference<Listener> ref : mListeners) {
                final Listener listener = ref.get();
                if (listener != null) {
                    listener.onContactsServiceDisconnected();
                }
            }
        }
    };

    /**
     * Static, so it holds no implicit reference to the provider. Messages are dropped once the
     * weakly held provider is gone. Its own mContacts buffers the chunks of the current transfer
     * apart from the provider's list, so lookups see the previous list until the transfer
     * finishes.
     */
    private static class ContactsServiceHandler extends Handler {
        private final WeakReference<ContactsProvider> mConnectorRef;
        private final ArrayList<Contact> mContacts;

        public ContactsServiceHandler(final ContactsProvider connector) {
            mConnectorRef = new WeakReference<ContactsProvider>(connector);
            mContacts = new ArrayList<Contact>();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(final Message msg) {
            final ContactsProvider connector = mConnectorRef.get();
            if (connector != null) {
                switch (msg.what) {
                    case ContactsService.MSG_OUT_INITIALIZED: {
                        connector.onInitialized();
                        break;
                    }

                    // The service only signals a change, and the new list is pulled with a fresh
                    // request.
                    case ContactsService.MSG_OUT_CONTACTS_LIST_UPDATED: {
                        connector.requestContacts();
                        break;
                    }

                    // Discards chunks left from any earlier transfer that never finished.
                    case ContactsService.MSG_OUT_CONTACTS_LIST_TRANSFER_STARTED: {
                        mContacts.clear();
                        break;
                    }

                    case ContactsService.MSG_OUT_CONTACTS_LIST_TRANSFER: {
                        do {
                            // A non-Bundle payload is skipped. This break leaves the do-while, not
                            // the switch, and the break after the loop ends the case.
                            if (!(msg.obj instanceof Bundle)) {
                                break;
                            }

                            final Bundle bundle = (Bundle) msg.obj;
                            // Lets the parcelled contacts be rebuilt with this library's classes
                            // when the bundle comes from another process.
                            bundle.setClassLoader(Contact.class.getClassLoader());

                            // Contacts arrive in chunks and are collected until the final message
                            final ArrayList<ContactImpl> contacts = bundle.getParcelableArrayList("CONTACTS");
                            // A chunk without the CONTACTS key adds nothing.
                            if (contacts != null) {
                                mContacts.addAll(contacts);
                            }
                        } while (false);
                        break;
                    }

                    case ContactsService.MSG_OUT_CONTACTS_LIST_TRANSFER_FINISHED: {
                        // onContactsUpdated copies the buffer before it returns, so clearing it
                        // next does not touch the cache.
                        connector.onContactsUpdated(mContacts);
                        mContacts.clear();
                        break;
                    }

                    default: {
                        // Unknown message codes are only asserted and otherwise ignored.
                        Assert.ASSERT();
                        break;
                    }
                }
            }
        }
    }

}
