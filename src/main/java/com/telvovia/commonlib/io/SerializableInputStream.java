/*
 * Wraps an InputStream, passes the standard stream calls straight through, and adds readers for a
 * compact binary format. Integers and longs use a variable-length signed encoding. Byte arrays and
 * strings carry a length prefix in that encoding. Objects implementing SerializableItf carry a 0
 * or 1 presence flag and read their own fields through this stream. Running out of data in the
 * middle of a value raises EOFException, and a bad length or flag raises IOException.
 */
package com.telvovia.commonlib.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class SerializableInputStream extends InputStream {

    private InputStream mInputStream = null;

    public SerializableInputStream(InputStream istream) {
        mInputStream = istream;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    @Override
    public int available() throws IOException {
        return mInputStream.available();
    }

    @Override
    public void close() throws IOException {
        mInputStream.close();
    }

    @Override
    public void mark(int readLimit) {
        mInputStream.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return mInputStream.markSupported();
    }

    @Override
    public int read() throws IOException {
        return mInputStream.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return mInputStream.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return mInputStream.read(b, off, len);
    }

    @Override
    public void reset() throws IOException {
        mInputStream.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        return mInputStream.skip(n);
    }

    // Variable-length encoding: bit 7 marks a continuation byte, bit 6 of the
    // first byte is the sign, the remaining bits hold the magnitude.
    public int readInt() throws IOException {
        // Each later byte adds 7 bits above the 6 from the first byte: the second lands at bit 6,
        // the third at bit 13. Example: 0xC5 then 0x02 gives 5 from the first byte with the sign
        // bit set, plus 2 << 6 = 128, so 133, negated to -133. A fifth byte that still has bit 7
        // set raises IOException.
        int value = 0;
        int bytesCount = 0;
        boolean isPositive = true;
        while (true) {
            int readByte = mInputStream.read();
            if (readByte == -1) {
                throw new EOFException();
            }
            bytesCount++;
            if (bytesCount == 1) {
                value = value | (readByte & 0x3f);
                isPositive = (readByte & 0x40) == 0;
            } else {
                value = value | ((readByte & 0x7f) << ((bytesCount - 2) * 7 + 6));
            }
            if ((readByte & 0x80) == 0) {
                break;
            }
            if (bytesCount >= 5) {
                throw new IOException("Number is too long");
            }
        }
        if (!isPositive) {
            value = -value;
        }
        return value;
    }

    /**
     * Same layout as readInt but with a long accumulator, allowing up to ten bytes. The cast to
     * long before shifting keeps high bits that an int shift would lose.
     */
    public long readLong() throws IOException {
        long value = 0;
        int bytesCount = 0;
        boolean isPositive = true;
        while (true) {
            int readByte = mInputStream.read();
            if (readByte == -1) {
                throw new EOFException();
            }
            bytesCount++;
            if (bytesCount == 1) {
                value = value | (long) (readByte & 0x3f);
                isPositive = (readByte & 0x40) == 0;
            } else {
                value = value | ((long) (readByte & 0x7f) << ((bytesCount - 2) * 7 + 6));
            }
            if ((readByte & 0x80) == 0) {
                break;
            }
            if (bytesCount >= 10) {
                throw new IOException("Number is too long");
            }
        }
        if (!isPositive) {
            value = -value;
        }
        return value;
    }

    public byte readByte() throws IOException {
        final int read = mInputStream.read();
        if (read == -1) {
            throw new EOFException();
        }
        // Returns the low eight bits as a signed byte, so 0xFF reads as -1.
        return (byte) (read & 0xFF);
    }

    public boolean readBoolean() throws IOException {
        // Any non-zero byte reads as true.
        return readByte() != 0;
    }

    /**
     * The length prefix must be zero or more; zero returns an empty array.
     */
    public byte[] readBytes() throws IOException {
        final int len = readInt();
        if (len < 0) {
            throw new IOException("Invalid length: " + len);
        }
        return readRawBytes(len);
    }

    /**
     * Loops because a single read may return fewer bytes than asked for; reaching the end before
     * count bytes raises EOFException.
     */
    public byte[] readRawBytes(int count) throws IOException {
        byte[] buff = new byte[count];
        int read = 0;
        while(read < count) {
            int ret = mInputStream.read(buff, read, count - read);
            if (ret < 0) {
                if (count != -1) {
                    throw new EOFException();
                }
                return buff;
            }
            read += ret;
        }
        return buff;
    }

    public String readString(String encoding) throws IOException {
        int len = readInt();
        if (len < -1) {
            throw new IOException("Invalid length: " + len);
        }
        // Length -1 means a null string and 0 an empty one; a positive length is decoded from that
        // many bytes in the given encoding.
        return len > 0 ? new String(readRawBytes(len), encoding) : len == 0 ? "" : null;
    }

    public String readString() throws IOException {
        return readString("UTF-8");
    }

    /**
     * Flag 0 returns null and leaves the passed object untouched. Flag 1 fills the passed instance
     * in place and returns it, so the caller must supply the target object.
     */
    public <T extends SerializableItf> T readSerializableObject(T serializable) throws IOException {
        final int serializableFlag = readInt();
        if (serializableFlag == 0) {
            serializable = null;
        } else if (serializableFlag == 1) {
            serializable.readFromStream(this);
        } else {
            throw new IOException("Invalid flag: " + serializableFlag);
        }
        return serializable;
    }
}
