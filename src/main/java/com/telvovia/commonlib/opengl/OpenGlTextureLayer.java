/*
 * Maps a rectangle of a texture onto a rectangle of the current GL viewport and draws it as one
 * quad of two triangles. A layout call turns pixel rectangles into texture coordinates and
 * normalized device coordinates, optionally fitting or cropping by gravity, and writes the four
 * corners into the source and destination vertex arrays. flipHorizontally, flipVertically and
 * rotate then change only the destination vertices, and getDrawRectInViewportCoordinates reads
 * them back as a pixel rectangle. draw copies both arrays into vertex buffers only when they have
 * changed and binds them to the named attributes of the program in use, so layout must run first,
 * with a current GL context.
 */
package com.telvovia.commonlib.opengl;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.telvovia.commonlib.utils.Assert;

import java.nio.IntBuffer;

public class OpenGlTextureLayer {

    /**
     * Bit flags combined with |: a FILL bit crops the source so the texture covers that axis, and
     * the side or centre bits choose which part of the source is kept or where a fitted quad sits.
     */
    public static final int GRAVITY_NONE = 0;
    public static final int GRAVITY_HFILL = (1 << 0);
    public static final int GRAVITY_LEFT = (1 << 1);
    public static final int GRAVITY_HCENTER = (1 << 2);
    public static final int GRAVITY_RIGHT = (1 << 3);
    public static final int GRAVITY_VFILL = (1 << 4);
    public static final int GRAVITY_TOP = (1 << 5);
    public static final int GRAVITY_VCENTER = (1 << 6);
    public static final int GRAVITY_BOTTOM = (1 << 7);

    /**
     * Indices into the corners left-top, left-bottom, right-bottom, right-top, giving two
     * triangles that share the 0–2 diagonal.
     */
    private static final OpenGlUtils.ShortBufferWrapper VERTICES_ORDER_BUFFER = new OpenGlUtils.ShortBufferWrapper(new short[]{
            0, 1, 2,
            0, 2, 3
    });

    /**
     * Source area in texture coordinates from 0 to 1, where textureTop maps to the smaller value;
     * it starts as the whole texture.
     */
    private final RectF mSrcRect = new RectF(0, 0, 1, 1);
    /**
     * Destination in normalized device coordinates with y growing upward, so top is 1 and bottom
     * is -1; it starts as the whole viewport.
     */
    private final RectF mDestRect = new RectF(-1, 1, 1, -1);
    private final float[] mSrcRectVertices = new float[4 * 2];
    private final float[] mDestRectVertices = new float[4 * 3];
    /**
     * Last values wrapped into a GL buffer; the update methods compare against these to decide
     * whether a new wrapper is needed.
     */
    private final float[] mTextureVertices = new float[4 * 2];
    private final float[] mRectVertices = new float[4 * 3];
    /**
     * Receives x, y, width and height of GL_VIEWPORT, so indices 2 and 3 hold the size.
     */
    private final IntBuffer mViewportBuffer = IntBuffer.allocate(4);

    private final String mRectVertexPositionNameInShader;
    private final String mTextureVertexPositionNameInShader;

    /**
     * Created lazily by the prepare methods and kept until the matching vertex array changes.
     */
    private OpenGlUtils.FloatBufferWrapper mRectVerticesBuffer = null;
    private OpenGlUtils.FloatBufferWrapper mTextureVerticesBuffer = null;

    /**
     * The names are attribute names in whatever program is current when draw runs; they are
     * resolved there on every call.
     */
    public OpenGlTextureLayer(String rectVertexPositionNameInShader,
                              String textureVertexPositionNameInShader) {
        mRectVertexPositionNameInShader = rectVertexPositionNameInShader;
        mTextureVertexPositionNameInShader = textureVertexPositionNameInShader;
    }

    /**
     * Uses the whole current viewport as destination and the whole texture as source, so a GL
     * context must be current.
     */
    public void layout(int textureWidth, int textureHeight, int destGravity) {
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, mViewportBuffer);
        layout(
                0,
                0,
                mViewportBuffer.get(2), // width
                mViewportBuffer.get(3), // height
                textureWidth,
                textureHeight,
                destGravity
        );
    }

    /**
     * Passes the full texture as the source area.
     */
    public void layout(int destLeft, int destTop, int destRight, int destBottom,
                       int textureWidth, int textureHeight,
                       int destGravity) {
        layout(
                destLeft, destTop, destRight, destBottom,
                textureWidth, textureHeight,
                0, 0, textureWidth, textureHeight,
                destGravity
        );
    }

    /**
     * Computes mSrcRect and mDestRect from pixel rectangles, applies gravity, then writes both
     * corner arrays; this discards any earlier flip or rotation.
     */
    public void layout(int destLeft, int destTop, int destRight, int destBottom,
                       int textureWidth, int textureHeight,
                       int textureLeft, int textureTop, int textureRight, int textureBottom,
                       int destGravity) {

        final int viewportWidth;
        final int viewportHeight;
        final int destRectWidth;
        final int destRectHeight;
        final int textureDrawWidth;
        final int textureDrawHeight;

        // Get viewport rect size
        {
            // Sizes are right minus left, so an inverted or empty rectangle gives zero or a
            // negative size, which the checks below treat as unusable.
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, mViewportBuffer);
            viewportWidth = mViewportBuffer.get(2); // width
            viewportHeight = mViewportBuffer.get(3); // height
            destRectWidth = destRight - destLeft;
            destRectHeight = destBottom - destTop;
            textureDrawWidth = textureRight - textureLeft;
            textureDrawHeight = textureBottom - textureTop;
        }

        // Update texture drawing area
        if (textureWidth > 0 && textureHeight > 0
                && textureDrawWidth > 0 && textureDrawHeight > 0) {
            // For example a texture 200 wide with textureLeft 50 and textureRight 150 gives left
            // 0.25 and right 0.75.
            mSrcRect.left = (float) textureLeft / (float) textureWidth;
            mSrcRect.top = (float) textureTop / (float) textureHeight;
            mSrcRect.right = (float) textureRight / (float) textureWidth;
            mSrcRect.bottom = (float) textureBottom / (float) textureHeight;
        } else {
            // With no usable texture size the whole texture is sampled.
            mSrcRect.left = 0;
            mSrcRect.top = 0;
            mSrcRect.right = 1;
            mSrcRect.bottom = 1;
        }

        // Update destination drawing area
        if (viewportWidth > 0 && viewportHeight > 0
                && destRectWidth > 0 && destRectHeight > 0
                && textureDrawWidth > 0 && textureDrawHeight > 0) {

            // Get vertices by destination rect
            {
                final float viewportRatio = (float)viewportWidth / (float)viewportHeight;
                final float texturePartRatio = (float)textureDrawWidth / (float)textureDrawHeight;

                // Pixel to device conversion with y flipped: in a 1000x500 viewport, destLeft 250
                // becomes -0.5 and destTop 100 becomes 1 - 200/500 = 0.6.
                mDestRect.left = destLeft * 2.0f / viewportWidth - 1.0f;
                mDestRect.top = 1.0f - destTop * 2.0f / viewportHeight;
                mDestRect.right = destRight * 2.0f / viewportWidth - 1.0f;
                mDestRect.bottom = 1.0f - destBottom * 2.0f / viewportHeight;

                // Calculate new destination rect with desired gravity
                if (destGravity != GRAVITY_NONE) {

                    // Factors that would stretch the texture part to the destination width and
                    // height; the larger one makes the texture cover the rectangle, the smaller
                    // one makes it fit inside.
                    final float scaleWidth = (float) destRectWidth / textureDrawWidth;
                    final float scaleHeight = (float) destRectHeight / textureDrawHeight;

                    // Check and fix gravity
                    if ((destGravity & GRAVITY_HFILL) != 0 && (destGravity & GRAVITY_VFILL) != 0) {
                        if (scaleWidth > scaleHeight) {
                            destGravity &= (~GRAVITY_VFILL);
                        } else if (scaleWidth < scaleHeight) {
                            destGravity &= (~GRAVITY_HFILL);
                        }
                    }

                    // Fix texture drawing area
                    if ((destGravity & GRAVITY_HFILL) != 0 && textureHeight > 0) {

                        // Texture rows that fit the destination height at scaleWidth. For a
                        // 400x200 destination and a 100x100 texture, scaleWidth is 4, so 200 / 4 =
                        // 50 rows fit; scaledHeight is 0.5, and VCENTER keeps 0.25 to 0.75. With
                        // no vertical alignment bit the source is left as is.
                        final int includedPartInDestBounds = (int)(destRectHeight / scaleWidth);
                        if (includedPartInDestBounds < textureDrawHeight) {

                            final float scaledHeight = (float) includedPartInDestBounds / textureHeight;
                            if ((destGravity & GRAVITY_TOP) != 0) {
                                mSrcRect.bottom = mSrcRect.top + scaledHeight;
                            } else if ((destGravity & GRAVITY_VCENTER) != 0) {
                                mSrcRect.top = (mSrcRect.top + mSrcRect.bottom - scaledHeight) / 2;
                                mSrcRect.bottom = mSrcRect.top + scaledHeight;
                            } else if ((destGravity & GRAVITY_BOTTOM) != 0) {
                                mSrcRect.top = mSrcRect.bottom - scaledHeight;
                            }
                        }
                    }

                    if ((destGravity & GRAVITY_VFILL) != 0 && textureWidth > 0) {

                        // Same crop on the horizontal axis, keeping destRectWidth / scaleHeight
                        // columns of texture.
                        final int includedPartInDestBounds = (int) (destRectWidth / scaleHeight);
                        if (includedPartInDestBounds < textureDrawWidth) {

                            final float scaledWidth = (float) includedPartInDestBounds / textureWidth;
                            if ((destGravity & GRAVITY_LEFT) != 0) {
                                mSrcRect.right = mSrcRect.left + scaledWidth;
                            } else if ((destGravity & GRAVITY_HCENTER) != 0) {
                                mSrcRect.left = (mSrcRect.left + mSrcRect.right - scaledWidth) / 2;
                                mSrcRect.right = mSrcRect.left + scaledWidth;
                            } else if ((destGravity & GRAVITY_RIGHT) != 0) {
                                mSrcRect.left = mSrcRect.right - scaledWidth;
                            }
                        }
                    }

                    // Fix destination rect
                    if (scaleWidth > scaleHeight) {
                        // Equals 2 * destRectHeight * texturePartRatio / viewportWidth, the fitted
                        // pixel width in device units. A 200 high destination, a square texture
                        // and a 1000 wide viewport give 0.4, which is 200 pixels.
                        float newDestWidth = 2 * destRectHeight * texturePartRatio / viewportHeight / viewportRatio;
                        if ((destGravity & GRAVITY_HFILL) == 0) {
                            if ((destGravity & GRAVITY_LEFT) != 0) {
                                mDestRect.right = mDestRect.left + newDestWidth;
                            } else if ((destGravity & GRAVITY_HCENTER) != 0) {
                                mDestRect.left = (mDestRect.left + mDestRect.right - newDestWidth) / 2;
                                mDestRect.right = mDestRect.left + newDestWidth;
                            } else if ((destGravity & GRAVITY_RIGHT) != 0) {
                                mDestRect.left = mDestRect.right - newDestWidth;
                            }
                        }
                    } else if (scaleWidth < scaleHeight) {
                        // Equals 2 * destRectWidth / texturePartRatio / viewportHeight; it is
                        // subtracted from top because device y grows upward.
                        float newDestHeight = 2 * destRectWidth * viewportRatio / viewportWidth / texturePartRatio;
                        if ((destGravity & GRAVITY_VFILL) == 0) {
                            if ((destGravity & GRAVITY_TOP) != 0) {
                                mDestRect.bottom = mDestRect.top - newDestHeight;
                            } else if ((destGravity & GRAVITY_VCENTER) != 0) {
                                mDestRect.top = (mDestRect.top + mDestRect.bottom + newDestHeight) / 2;
                                mDestRect.bottom = mDestRect.top - newDestHeight;
                            } else if ((destGravity & GRAVITY_BOTTOM) != 0) {
                                mDestRect.top = mDestRect.bottom + newDestHeight;
                            }
                        }
                    }
                }
            }

        } else {
            // A zero-size quad makes draw produce nothing and gives an empty rectangle from
            // getDrawRectInViewportCoordinates.
            mDestRect.left = 0;
            mDestRect.top = 0;
            mDestRect.right = 0;
            mDestRect.bottom = 0;
        }

        // Create vertices
        mSrcRectVertices[0] = mSrcRect.left;
        mSrcRectVertices[1] = mSrcRect.top;
        mSrcRectVertices[2] = mSrcRect.left;
        mSrcRectVertices[3] = mSrcRect.bottom;
        mSrcRectVertices[4] = mSrcRect.right;
        mSrcRectVertices[5] = mSrcRect.bottom;
        mSrcRectVertices[6] = mSrcRect.right;
        mSrcRectVertices[7] = mSrcRect.top;

        mDestRectVertices[0] = mDestRect.left;
        mDestRectVertices[1] = mDestRect.top;
        mDestRectVertices[2] = 0;
        mDestRectVertices[3] = mDestRect.left;
        mDestRectVertices[4] = mDestRect.bottom;
        mDestRectVertices[5] = 0;
        mDestRectVertices[6] = mDestRect.right;
        mDestRectVertices[7] = mDestRect.bottom;
        mDestRectVertices[8] = 0;
        mDestRectVertices[9] = mDestRect.right;
        mDestRectVertices[10] = mDestRect.top;
        mDestRectVertices[11] = 0;
    }

    /**
     * Rebuilds every destination vertex from mDestRect with left and right swapped, mirroring the
     * image. Because it rewrites all twelve values, an earlier flip or rotation is lost; call it
     * after layout and before rotate.
     */
    public void flipHorizontally() {
        final float left = mDestRect.right;
        final float right = mDestRect.left;

        mDestRectVertices[0] = left;
        mDestRectVertices[1] = mDestRect.top;
        mDestRectVertices[2] = 0;
        mDestRectVertices[3] = left;
        mDestRectVertices[4] = mDestRect.bottom;
        mDestRectVertices[5] = 0;
        mDestRectVertices[6] = right;
        mDestRectVertices[7] = mDestRect.bottom;
        mDestRectVertices[8] = 0;
        mDestRectVertices[9] = right;
        mDestRectVertices[10] = mDestRect.top;
        mDestRectVertices[11] = 0;
    }

    /**
     * Like flipHorizontally but swaps top and bottom, with the same rule about call order.
     */
    public void flipVertically() {
        final float top = mDestRect.bottom;
        final float bottom = mDestRect.top;

        mDestRectVertices[0] = mDestRect.left;
        mDestRectVertices[1] = top;
        mDestRectVertices[2] = 0;
        mDestRectVertices[3] = mDestRect.left;
        mDestRectVertices[4] = bottom;
        mDestRectVertices[5] = 0;
        mDestRectVertices[6] = mDestRect.right;
        mDestRectVertices[7] = bottom;
        mDestRectVertices[8] = 0;
        mDestRectVertices[9] = mDestRect.right;
        mDestRectVertices[10] = top;
        mDestRectVertices[11] = 0;
    }

    /**
     * Turns the current vertices by angle in radians, counter-clockwise with y up, around the
     * centre of mDestRect; it starts from the vertices as they are, so repeated calls add up and
     * an earlier flip is kept. The viewport size is passed in, not queried.
     */
    public void rotate(int viewportWidth, int viewportHeight, float angle) {
        float destWidth = mDestRect.right - mDestRect.left;
        float destHeight = mDestRect.top - mDestRect.bottom;
        if (viewportWidth > 0 && viewportHeight > 0
                && destWidth > 0 && destHeight > 0) {

            // Device x and y units differ in pixels when the viewport is not square; multiplying x
            // by this ratio before rotating keeps the shape. In a 1000x500 viewport, the offset
            // (0.5, 0) becomes (1, 0), turns by 90 degrees into (0, 1), and stays (0, 1) after x
            // is divided back; both are 250 pixels from the centre.
            float viewportRatio = (float)viewportWidth / viewportHeight;

            float dx = (mDestRect.left + mDestRect.right) / 2;
            float dy = (mDestRect.top + mDestRect.bottom) / 2;
            float sinA = (float)Math.sin(angle);
            float cosA = (float)Math.cos(angle);

            // Moves the centre to the origin so the rotation keeps the quad in place.
            mDestRectVertices[0] -= dx;
            mDestRectVertices[1] -= dy;
            mDestRectVertices[3] -= dx;
            mDestRectVertices[4] -= dy;
            mDestRectVertices[6] -= dx;
            mDestRectVertices[7] -= dy;
            mDestRectVertices[9] -= dx;
            mDestRectVertices[10] -= dy;

            mDestRectVertices[0] *= viewportRatio;
            mDestRectVertices[3] *= viewportRatio;
            mDestRectVertices[6] *= viewportRatio;
            mDestRectVertices[9] *= viewportRatio;

            {
                float x = mDestRectVertices[0];
                float y = mDestRectVertices[1];
                mDestRectVertices[0] = x * cosA - y * sinA;
                mDestRectVertices[1] = x * sinA + y * cosA;
            }

            {
                float x = mDestRectVertices[3];
                float y = mDestRectVertices[4];
                mDestRectVertices[3] = x * cosA - y * sinA;
                mDestRectVertices[4] = x * sinA + y * cosA;
            }

            {
                float x = mDestRectVertices[6];
                float y = mDestRectVertices[7];
                mDestRectVertices[6] = x * cosA - y * sinA;
                mDestRectVertices[7] = x * sinA + y * cosA;
            }

            {
                float x = mDestRectVertices[9];
                float y = mDestRectVertices[10];
                mDestRectVertices[9] = x * cosA - y * sinA;
                mDestRectVertices[10] = x * sinA + y * cosA;
            }

            mDestRectVertices[0] /= viewportRatio;
            mDestRectVertices[3] /= viewportRatio;
            mDestRectVertices[6] /= viewportRatio;
            mDestRectVertices[9] /= viewportRatio;

            mDestRectVertices[0] += dx;
            mDestRectVertices[1] += dy;
            mDestRectVertices[3] += dx;
            mDestRectVertices[4] += dy;
            mDestRectVertices[6] += dx;
            mDestRectVertices[7] += dy;
            mDestRectVertices[9] += dx;
            mDestRectVertices[10] += dy;
        }
    }

    /**
     * Gives the axis-aligned pixel bounds of the current vertices, including any rotation, with y
     * measured down from the top; a null outRect is ignored.
     */
    public void getDrawRectInViewportCoordinates(int viewportWidth, int viewportHeight, Rect outRect) {
        if (outRect != null) {

            float left = Float.NaN;
            float top = Float.NaN;
            float right = Float.NaN;
            float bottom = Float.NaN;

            // NaN marks "no value yet", so the first vertex sets all four bounds.
            for (int i = 0; i < mDestRectVertices.length; i += 3) {
                if (Float.isNaN(left) || mDestRectVertices[i] < left) {
                    left = mDestRectVertices[i];
                }
                if (Float.isNaN(right) || mDestRectVertices[i] > right) {
                    right = mDestRectVertices[i];
                }
                if (Float.isNaN(top) || mDestRectVertices[i + 1] > top) {
                    top = mDestRectVertices[i + 1];
                }
                if (Float.isNaN(bottom) || mDestRectVertices[i + 1] < bottom) {
                    bottom = mDestRectVertices[i + 1];
                }
            }

            if (viewportWidth > 0 && viewportHeight > 0
                    && right - left > 0 && top - bottom > 0) {

                // Inverse of the layout conversion: device -0.5 in a 1000 wide viewport gives 250,
                // and top 0.6 in a 500 high viewport gives 100.
                outRect.left = Math.round(viewportWidth * (1.0f + left) / 2.0f);
                outRect.top = Math.round(viewportHeight * (1.0f - top) / 2.0f);
                outRect.right = Math.round(viewportWidth * (1.0f + right) / 2.0f);
                outRect.bottom = Math.round(viewportHeight * (1.0f - bottom) / 2.0f);

            } else {
                outRect.setEmpty();
            }
        }
    }

    /**
     * Proceeds only when both attribute names are non-empty and a program is in use, then binds
     * the vertex arrays, draws, and unbinds.
     */
    public void draw() {

        if (Assert.ASSERT(!TextUtils.isEmpty(mRectVertexPositionNameInShader))
                && Assert.ASSERT(!TextUtils.isEmpty(mTextureVertexPositionNameInShader))) {

            final int currentProgramId = OpenGlUtils.getCurrentProgramId();
            if (Assert.ASSERT(currentProgramId != 0)) {

                final int rectVertexPosition =
                        GLES20.glGetAttribLocation(currentProgramId, mRectVertexPositionNameInShader);
                final int textureVertexPosition =
                        GLES20.glGetAttribLocation(currentProgramId, mTextureVertexPositionNameInShader);

                final OpenGlUtils.FloatBufferWrapper rectVerticesBuffer = prepareRectVertexesBuffer();
                final OpenGlUtils.FloatBufferWrapper textureVerticesBuffer = prepareTextureVertexesBuffer();

                // Three floats per corner, a stride of 12 bytes, matching mDestRectVertices.
                GLES20.glVertexAttribPointer(rectVertexPosition, 3, GLES20.GL_FLOAT,
                        false, 4 * 3, rectVerticesBuffer.prepareBuffer());
                GLES20.glEnableVertexAttribArray(rectVertexPosition);

                // Two floats per corner, a stride of 8 bytes, matching mSrcRectVertices.
                GLES20.glVertexAttribPointer(textureVertexPosition, 2, GLES20.GL_FLOAT,
                        false, 4 * 2, textureVerticesBuffer.prepareBuffer());
                GLES20.glEnableVertexAttribArray(textureVertexPosition);

                // Draws the six indices as two triangles covering the quad.
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, VERTICES_ORDER_BUFFER.getLength(),
                        GLES20.GL_UNSIGNED_SHORT, VERTICES_ORDER_BUFFER.prepareBuffer());

                // Disabling the arrays keeps these client-side pointers from being used by later
                // draws that set no attributes of their own.
                GLES20.glDisableVertexAttribArray(rectVertexPosition);
                GLES20.glDisableVertexAttribArray(textureVertexPosition);
            }
        }
    }

    /**
     * Wraps a new buffer only when the vertices changed or none exists yet; the null check matters
     * when the vertices are still all zero, because then nothing counts as changed.
     */
    private OpenGlUtils.FloatBufferWrapper prepareRectVertexesBuffer() {
        if (updateRectVertices(mRectVertices) || mRectVerticesBuffer == null) {
            mRectVerticesBuffer = new OpenGlUtils.FloatBufferWrapper(mRectVertices);
        }
        return mRectVerticesBuffer;
    }

    private OpenGlUtils.FloatBufferWrapper prepareTextureVertexesBuffer() {
        if (updateTextureVertices(mTextureVertices) || mTextureVerticesBuffer == null) {
            mTextureVerticesBuffer = new OpenGlUtils.FloatBufferWrapper(mTextureVertices);
        }
        return mTextureVerticesBuffer;
    }

    /**
     * Copies mDestRectVertices into dst when any value differs and returns whether it did; dst
     * must hold at least twelve floats.
     */
    protected boolean updateRectVertices(final float[] dst) {
        boolean updated = false;
        for (int i = 0; i < mDestRectVertices.length; ++i) {
            if (dst[i] != mDestRectVertices[i]) {
                updated = true;
                break;
            }
        }
        if (updated) {
            System.arraycopy(mDestRectVertices, 0, dst, 0, mDestRectVertices.length);
        }
        return updated;
    }

    /**
     * Same as updateRectVertices for the eight texture coordinates.
     */
    protected boolean updateTextureVertices(final float[] dst) {
        boolean updated = false;
        for (int i = 0; i < mSrcRectVertices.length; ++i) {
            if (dst[i] != mSrcRectVertices[i]) {
                updated = true;
                break;
            }
        }
        if (updated) {
            System.arraycopy(mSrcRectVertices, 0, dst, 0, mSrcRectVertices.length);
        }
        return updated;
    }
}
