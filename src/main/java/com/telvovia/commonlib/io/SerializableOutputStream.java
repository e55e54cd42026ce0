/*
 * Wraps another OutputStream, passing plain writes, flush and close straight through, and adds
 * typed writers that lay down a compact binary format. Integers and longs use a variable-length
 * sign-and-magnitude code; byte arrays and strings are an integer length followed by the raw
 * bytes. Nested SerializableItf objects get an integer presence marker and then write their own
 * fields into this same stream. Every typed writer goes to the wrapped stream in call order, so a
 * reader must consume values in exactly that order.
 */
package com.telvovia.commonlib.io;

import java.io.IOException;
import java.io.OutputStream;

public class SerializableOutputStream extends OutputStream {

    private OutputStream mOutputStream = null;

    public SerializableOutputStream(OutputStream ostream) {
        mOutputStream = ostream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    @Override
    public void close() throws IOException {
        mOutputStream.close();
    }

    @Override
    public void flush() throws IOException {
        mOutputStream.flush();
    }

    @Override
    public void write(byte[] b) throws IOException {
        mOutputStream.write(b);

    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        mOutputStream.write(b, off, len);

    }

    @Override
    public void write(int b) throws IOException {
        mOutputStream.write(b);
    }

    /**
     * Writes integer to the output stream.
     */
    public void writeInt(int value) throws IOException {
        // The sign is kept as a separate flag bit and only the magnitude is split into groups.
        final boolean isPositive = (value >= 0);
        value = Math.abs(value);
        // Five bytes hold 6 + 4*7 = 34 bits, enough for an int. The magnitude of Integer.MIN_VALUE
        // stays negative after Math.abs, but the unsigned shifts still read its bit 31, so it is
        // written in five bytes with the sign flag.
        int bytesCount = 5;
        // Drops trailing bytes whose 7-bit group is zero; with k bytes the last one would start at
        // bit 7k-8. For 100, k=2 tests 100>>>6 = 1, so two bytes stay; for 5 the loop reaches 1
        // and stops, so at least one byte is always written.
        while (((value >>> ((bytesCount * 7) - 8)) & 127) == 0) {
            bytesCount--;
            if (bytesCount <= 1) {
                break;
            }
        }
        final byte[] buff = new byte[bytesCount];
        for (byte i = 0; i < bytesCount; i++) {
            if (i == 0) {
                // First byte: low 6 bits of the magnitude, bit 6 as the negative flag, bit 7 as
                // continuation. For -5 this gives 0x45; for 100 it gives 36|128 = 0xA4, then 0x01.
                buff[i] = (byte) (value & 63);
                if (!isPositive) {
                    buff[i] |= 64;
                }
            } else {
                // Each later byte carries the next 7 bits, starting at bit 6.
                buff[i] = (byte) ((value >>> (((i - 1) * 7) + 6)) & 127);
            }
            // Every byte except the last sets bit 7 to mark that another byte follows.
            if (i < (bytesCount - 1)) {
                buff[i] |= 128;
            }
        }
        mOutputStream.write(buff);
    }

    /**
     * Writes long to the output stream.
     */
    public void writeLong(long value) throws IOException {
        final boolean isPositive = (value >= 0L);
        value = Math.abs(value);
        // Ten bytes hold 6 + 9*7 = 69 bits, covering all 64 of a long, including the magnitude of
        // Long.MIN_VALUE.
        int bytesCount = 10;
        while (((value >>> ((bytesCount * 7) - 8)) & 127) == 0) {
            bytesCount--;
            if (bytesCount <= 1) {
                break;
            }
        }
        final byte[] buff = new byte[bytesCount];
        for (byte i = 0; i < bytesCount; i++) {
            if (i == 0) {
                buff[i] = (byte) (value & 63);
                if (!isPositive) {
                    buff[i] |= 64;
                }
            } else {
                buff[i] = (byte) ((value >>> (((i - 1) * 7) + 6)) & 127);
            }
            if (i < (bytesCount - 1)) {
                buff[i] |= 128;
            }
        }
        mOutputStream.write(buff);
    }

    /**
     * Writes byte to the output stream.
     */
    public void writeByte(byte value) throws IOException {
        mOutputStream.write(value);
    }

    /**
     * Writes boolean to the output stream.
     */
    public void writeBoolean(boolean b) throws IOException {writeByte(b ? (byte) 1 : (byte) 0);
    }

    /**
     * Writes bytes array to the output stream.
     */
    public void writeBytes(byte[] b, int offset, int size) throws IOException {
        // The length goes through writeInt; with size 0 only that prefix is written.
        writeInt(size);
        if (size > 0) {
            mOutputStream.write(b, offset, size);
        }
    }

    /**
     * Writes bytes array to the output stream.
     */
    public void writeBytes(byte[] b) throws IOException {
        writeBytes(b, 0, b.length);
    }

    /**
     * Writes string to the output stream.
     */
    public void writeString(String value) throws IOException {
        writeString(value, "UTF-8");
    }

    /**
     * Writes string to the output stream.
     */
    public void writeString(String string, String encoding) throws IOException {
        if (string != null) {
            writeBytes(string.getBytes(encoding));
        } else {
            // A length of -1 marks null, distinct from an empty string, which writes length 0.
            writeInt(-1);
        }
    }

    /**
     * Writes object to the output stream.
     */
    public void writeSerializableObject(SerializableItf object) throws IOException {
        if (object != null) {
            // Marker 1 means an object follows, written by its own writeToStream into this stream;
            // marker 0 stands for null with nothing after it.
            writeInt(1);
            object.writeToStream(this);
        } else {
            writeInt(0);
        }
    }
}
