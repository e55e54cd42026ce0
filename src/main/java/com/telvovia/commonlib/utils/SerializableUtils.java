/*
 * Converts Serializable objects to and from Java serialization bytes and Base64 text, and
 * deep-copies them by a round trip. Every path goes through serializeObject and deserializeObject,
 * which build object streams over in-memory byte arrays.
 */
package com.telvovia.commonlib.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class SerializableUtils {

    public static byte[] serializeObject(final Serializable obj) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final ObjectOutputStream ostream = new ObjectOutputStream(baos);
        try {
            // Closing in finally flushes the object stream into baos, so the byte array is read
            // only afterwards.
            ostream.writeObject(obj);
        } finally {
            try {
                ostream.close();
            } catch (final Exception exception) {
                //Handling is not required
            }
        }
        return baos.toByteArray();
    }

    public static Serializable deserializeObject(final byte[] buffer) throws StreamCorruptedException, IOException, ClassNotFoundException {
        return deserializeObject(buffer, 0);
    }

    public static Serializable deserializeObject(final byte[] buffer, final int offset) throws StreamCorruptedException, IOException, ClassNotFoundException {
        ObjectInputStream istream = null;
        try {
            // Reads from offset to the end of the buffer.
            istream = new ObjectInputStream(new ByteArrayInputStream(buffer, offset, buffer.length - offset));
            return (Serializable) istream.readObject();
        } finally {
            if (istream != null) {
                try {
                    istream.close();
                } catch (final Exception exception) {
                    //Handling is not required
                }
            }
        }
    }

    public static String serializeObjectToBase64(final Serializable obj) throws IOException {
        // Flag 0 is Base64.DEFAULT, which wraps the output into lines; the decode below accepts
        // that form.
        return Base64.encodeToString(serializeObject(obj), 0);
    }

    public static Object deserializeObjectFromBase64(final String b64) throws StreamCorruptedException, IOException, ClassNotFoundException {
        return deserializeObject(Base64.decode(b64, 0));
    }

    public static Serializable cloneSerializable(final Serializable obj) throws StreamCorruptedException, IOException, ClassNotFoundException {
        // The copy shares no objects with obj, but every object in its graph must be serializable.
        return deserializeObject(serializeObject(obj));
    }
}
