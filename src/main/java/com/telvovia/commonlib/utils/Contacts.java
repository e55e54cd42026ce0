/*
 * Queries the Android contacts provider for contact ids that match a phone number or an email
 * address, for a content URI for a contact, and for that contact's photo decoded to a Bitmap.
 * Every method turns exceptions into a null result. The id lookups return null rather than an
 * empty array when nothing matches. Cursors and photo streams are closed in finally blocks.
 */
package com.telvovia.commonlib.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

@SuppressWarnings({"unused", "WeakerAccess", "UnusedReturnValue"})
public class Contacts {

    public static long[] getContactIdsByPhoneNumber(final ContentResolver resolver, final String number) {

        if (!TextUtils.isEmpty(number)) {
            try {
                // Uri.encode escapes the number so that characters such as '#' or '/' stay inside
                // one path segment of the filter URI.
                final Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                final Cursor cursor = resolver.query(lookupUri, new String[]{ContactsContract.Contacts._ID}, null, null, null);
                if (cursor == null) {
                    return null;
                }

                try {
                    final LongArrayList list = new LongArrayList();
                    while (cursor.moveToNext()) {
                        final int index = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                        final long id = cursor.getLong(index);
                        list.add(id);
                    }
                    // No matching rows give null, not an empty array, so callers test for null
                    // only.
                    return (list.size() > 0 ? list.toArray() : null);

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

            } catch (Exception exception) {
                // do nothing
            }
        }

        return null;
    }

    public static long[] getContactIdsByEmail(final ContentResolver resolver, final String email) {

        if (!TextUtils.isEmpty(email)) {
            try {
                // Email lookups use the email lookup URI and read CONTACT_ID, since the rows there
                // are data rows rather than contacts.
                final Uri lookupUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(email));
                final Cursor cursor = resolver.query(lookupUri, new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID}, null, null, null);
                if (cursor == null) {
                    return null;
                }

                try {
                    final LongArrayList list = new LongArrayList();
                    while (cursor.moveToNext()) {
                        final int index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
                        final long id = cursor.getLong(index);
                        list.add(id);
                    }
                    return (list.size() > 0 ? list.toArray() : null);

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

            } catch (Exception exception) {
                // do nothing
            }
        }

        return null;
    }

    // With a lookup key, the contact is resolved through its lookup URI, which can find it even if
    // its row id changed; lookupContact yields null when nothing matches. Without a key, the URI
    // is built from the id alone.
    public static Uri getContactContentUri(final ContentResolver resolver, final long contactId, final String lookupKey) {
        Uri contactUri = (!TextUtils.isEmpty(lookupKey) ? ContactsContract.Contacts.getLookupUri(contactId, lookupKey) : null);
        contactUri = (contactUri != null ? ContactsContract.Contacts.lookupContact(resolver, contactUri) : ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
        return contactUri;
    }

    // hiRes asks the provider for the full-size photo when one exists. Returns null if there is no
    // photo stream, if the data cannot be decoded, or if anything throws.
    public static Bitmap getContactPhotoByContactIdAndLookupKey(final ContentResolver resolver, final long contactId, final String lookupKey, boolean hiRes) {

        Bitmap bitmap = null;
        try {
            final Uri contactUri = getContactContentUri(resolver, contactId, lookupKey);
            final InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri, hiRes);
            if (inputStream == null) {
                return null;
            }

            try {
                bitmap = BitmapFactory.decodeStream(inputStream);

            } finally {
                // A failure while closing is ignored so that an already decoded bitmap is still
                // returned.
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }

        } catch (Exception exception) {
            // do nothing
        }

        return bitmap;
    }
}
