/*
 * Defines a contract for objects that write and read their own fields through
 * SerializableOutputStream and SerializableInputStream, plus static helpers that turn such objects
 * into byte arrays or Base64 text and back. Serializing goes through an in-memory buffer: an
 * optional ASCII class name, then the object as written by writeSerializableObject. Deserializing
 * either rebuilds the instance by reflection from that leading class name, or passes a
 * caller-supplied instance to readSerializableObject when no name was written. The reader must
 * therefore pick the variant that matches how the bytes were produced. equals compares two objects
 * by their serialized text.
 */
package com.telvovia.commonlib.io;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Implementations must read values in the same order and formats that writeToStream writes them,
 * since the stream carries no field names or tags.
 */
public interface SerializableItf {

    /** Writes object to output stream */
    void writeToStream(SerializableOutputStream ostream) throws IOException;

    /** Reads object from input stream */
    void readFromStream(SerializableInputStream istream) throws IOException;
    
    public static class Utils {

        /** Serializes object */
        public static byte[] serializeObject(SerializableItf in,
                boolean writeClassNameFlag) throws IOException {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            final SerializableOutputStream ostream = new SerializableOutputStream(byteOutputStream);
            try {
                if (writeClassNameFlag) {
                    // The name is written as a length-prefixed ASCII string ahead of the object so
                    // deserializeObject(bytes, offset) can instantiate the class; bytes written
                    // without it must be read with a variant that takes a target instance.
                    ostream.writeString(in.getClass().getName(), "US-ASCII");
                }
                ostream.writeSerializableObject(in);
            } finally {
                try {
                    // Closing the wrapper closes the ByteArrayOutputStream, which leaves its
                    // contents intact, so toByteArray still returns everything written; close
                    // errors are swallowed so they cannot replace an exception thrown by the
                    // write.
                    ostream.close();
                } catch (Exception e) {
                }
            }
            return byteOutputStream.toByteArray();
        }

        /**
         * Serializes object and encodes to string
         */
        public static String serializeObjectToString(SerializableItf in,
                boolean writeClassNameFlag) throws IOException {
            // The DEFAULT flag inserts line breaks into long output; the decoding variant uses the
            // same flag, so the two round-trip.
            return Base64.encodeToString(serializeObject(in, writeClassNameFlag),
                    Base64.DEFAULT);
        }

        /**
         * Deserializes object
         */
        public static <T extends SerializableItf> T deserializeObject(byte[] bytes)
                throws IOException {
            return deserializeObject(bytes, 0);
        }

        /**
         * Deserializes object
         */
        public static <T extends SerializableItf> T deserializeObject(byte[] bytes, int offset)
                throws IOException {
            T outMessage = null;
            final ByteArrayInputStream byteInputStream = new ByteArrayInputStream(bytes,
                    offset, bytes.length - offset);
            final SerializableInputStream istream = new SerializableInputStream(byteInputStream);
            try {
                // Expects the leading class name that serializeObject writes when
                // writeClassNameFlag is true.
                final String className = istream.readString("US-ASCII");
                try {
                    final Class<?> cls = Class.forName(className);
                    // The class needs an accessible no-argument constructor; any reflection
                    // failure, including an unknown class name, is rethrown as IOException
                    // carrying the name. The cast to T is unchecked, so a type mismatch shows up
                    // at the caller's assignment rather than here.
                    outMessage = (T) cls.newInstance();
                } catch (Exception e) {
                    throw new IOException("Failed to create object by class name: " + className, e);
                }
                outMessage = istream.readSerializableObject(outMessage);
            } finally {
                try {
                    istream.close();
                } catch (Exception e) {
                }
            }
            return outMessage;
        }

        /**
         * Deserializes object
         */
        public static <T extends SerializableItf> T deserializeObject(SerializableItf out, byte[] bytes, int offset)
                throws IOException {
            final ByteArrayInputStream byteInputStream = new ByteArrayInputStream(bytes,
                    offset, bytes.length - offset);
            final SerializableInputStream istream = new SerializableInputStream(byteInputStream);
            final SerializableItf result;
            try {
                // No class name is read here, so these bytes must have been produced with
                // writeClassNameFlag false.
                result = istream.readSerializableObject(out);
            } finally {
                try {
                    istream.close();
                } catch (Exception e) {
                }
            }
            return (T) result;
        }

        /**
         * Deserializes object from string
         */
        public static <T extends SerializableItf> T deserializeObject(SerializableItf out, String str)
                throws IOException {
            final byte[] bytes = Base64.decode(str, Base64.DEFAULT);
            return deserializeObject(out, bytes, 0);
        }

        /**
         * Compares two objects
         */
        public static boolean equals(SerializableItf object1,
                SerializableItf object2) {
            boolean result = false;

            if ((object1 != null) && (object2 != null)) {
                try {
                    // Both sides are serialized with their class names, so objects of different
                    // classes with identical fields compare unequal, and equal state must produce
                    // identical bytes from writeToStream. Any serialization exception leaves the
                    // result false.
                    final String object1String = SerializableItf.Utils
                            .serializeObjectToString(object1, true);
                    final String object2String = SerializableItf.Utils
                            .serializeObjectToString(object2, true);

                    if (TextUtils.equals(object1String, object2String)) {
                        result = true;
                    }
                } catch (Exception e) {
                }
            } else {
                // Two nulls are equal; exactly one null is not.
                result = (object1 == null) && (object2 == null);
            }
            return result;
        }
    }
}
