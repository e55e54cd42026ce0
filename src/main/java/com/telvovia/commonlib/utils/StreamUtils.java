/*
 * Stream helpers: one reads a text stream into a String, the other pumps bytes from one stream
 * into another.
 */
package com.telvovia.commonlib.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class StreamUtils {

    public static String convertStreamToString(final InputStream istream) throws IOException {
        // Decodes with the platform default charset, and readLine drops line terminators, so
        // "a\nb" comes back as "ab".
        final BufferedReader reader = new BufferedReader(new InputStreamReader(istream));
        final StringBuilder result = new StringBuilder();
        for (; ; ) {
            final String line = reader.readLine();
            if (line == null) {
                break;
            }
            result.append(line);
        }
        return result.toString();
    }

    /**
     * Neither stream is closed or flushed; a null buffer is replaced by a fresh 4096-byte one.
     */
    public static void copyStream(final InputStream istream, final OutputStream ostream, byte[] buffer) throws IOException {
        if (buffer == null) {
            buffer = new byte[4096];
        }
        for (; ; ) {
            final int read_len = istream.read(buffer);
            if (read_len == -1) {
                break;
            }
            ostream.write(buffer, 0, read_len);
        }
    }
}
