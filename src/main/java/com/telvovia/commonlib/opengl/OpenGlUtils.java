/*
 * Helpers for OpenGL ES 2.0 code: wrappers that copy float or short arrays into direct,
 * native-order buffers for vertex and index data, plus small queries of the GL error flag and
 * integer state. The GLES20 calls act on whatever GL context is current, so they belong on the
 * thread that owns it.
 */
package com.telvovia.commonlib.opengl;

import android.opengl.GLES20;

import com.telvovia.commonlib.utils.Assert;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class OpenGlUtils {

    public static class FloatBufferWrapper {

        private final int mLength;
        private final FloatBuffer mBuffer;

        /**
         * Each float takes Float.SIZE / Byte.SIZE = 4 bytes, so 9 coordinates allocate 36 bytes of
         * direct storage in native byte order.
         */
        public FloatBufferWrapper(final float[] coordinates) {
            mLength = coordinates.length;
            //Init vertex byte buffer
            final ByteBuffer buff = ByteBuffer.allocateDirect(coordinates.length * (Float.SIZE / Byte.SIZE));
            buff.order(ByteOrder.nativeOrder());
            mBuffer = buff.asFloatBuffer();
            // put leaves the position at the end, which is why prepareBuffer rewinds before each
            // use.
            mBuffer.put(coordinates);
        }

        public FloatBuffer prepareBuffer() {
            //Set the cursor to beginning of the buffer
            ((Buffer) mBuffer).position(0);
            return mBuffer;
        }

        /**
         * Element count, not bytes.
         */
        public int getLength() {
            return mLength;
        }
    }

    public static class ShortBufferWrapper {

        private final int mLength;
        private final ShortBuffer mBuffer;

        /**
         * Same layout for indices at 2 bytes each, so 6 indices take 12 bytes.
         */
        public ShortBufferWrapper(final short[] indices) {
            mLength = indices.length;
            //Init index byte buffer
            final ByteBuffer buff = ByteBuffer.allocateDirect(indices.length * (Short.SIZE / Byte.SIZE));
            buff.order(ByteOrder.nativeOrder());
            mBuffer = buff.asShortBuffer();
            mBuffer.put(indices);
        }

        public ShortBuffer prepareBuffer() {
            //Set the cursor to beginning of the buffer
            ((Buffer) mBuffer).position(0);
            return mBuffer;
        }

        public int getLength() {
            return mLength;
        }
    }

    /**
     * glGetError returns and clears one error flag per call, so this consumes the error it
     * reports; the result is a hex string if a flag was set.
     */
    public static String getGlError() {
        final int err = GLES20.glGetError();
        return (err != GLES20.GL_NO_ERROR) ? ("0x" + Integer.toHexString(err)) : "";
    }

    /**
     * Also consumes the flag; on error it raises an assertion naming the method and hex code, then
     * returns false.
     */
    public static boolean checkGlError(final String method) {
        final int err = GLES20.glGetError();
        final boolean noError = err == GLES20.GL_NO_ERROR;
        if (!noError) {
            Assert.ASSERT("GLError: " + method + ", 0x" + Integer.toHexString(err));
        }
        return noError;
    }

    /**
     * Reads the program currently in use; 0 means none.
     */
    public static int getCurrentProgramId() {
        final int[] programId = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, programId, 0);
        return programId[0];
    }

    /**
     * Largest texture width or height the current context accepts.
     */
    public static int getMaxTextureSize() {
        final int[] maxSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        return maxSize[0];
    }
}
