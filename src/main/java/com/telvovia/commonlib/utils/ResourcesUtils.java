/*
 * Reads typed values from XML attribute sets, copies or reads raw and asset resources, and decodes
 * drawable bitmaps with an optional shared memory cache. The attribute readers share one pattern:
 * obtain a TypedArray for the given styleable ids, read the requested entry, recycle the array,
 * and fall back to a default when no AttributeSet is given. The stream helpers log failures and
 * then return null or leave the destination as it was, without throwing, so callers learn of a
 * failure only from the result. Bitmaps come from BitmapFactory and, when caching is on, are
 * shared through the memory cache registered under IMG_CACHE_ALIAS.
 */
package com.telvovia.commonlib.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.telvovia.commonlib.cache.GlobalCache;
import com.telvovia.commonlib.cache.mem.BitmapMemCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ResourcesUtils {
    private static final Log.Logger LOGGER = new Log.Logger(ResourcesUtils.class);
    /**
     * Alias of the BitmapMemCache obtained from GlobalCache; every cached lookup in getBitmap uses
     * this single cache.
     */
    private static final String IMG_CACHE_ALIAS = "RES_IMG";

    //****
    // Attributes
    //****

    public static boolean getBooleanFromAttributes(final Context context, final AttributeSet attrs, final int[] attrsIds, final int attrId, final boolean defaultValue) {
        // attrId is compared with TypedArray.getIndex results, so it is a position within attrsIds
        // (a styleable index), not an attribute resource id; when attrs is null the default is
        // returned without touching the context.
        boolean result = defaultValue;
        if (attrs != null) {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, attrsIds);
            // getIndexCount covers only attributes actually set in the XML or style, so an unset
            // attribute leaves result at the default.
            for (int i = 0; i < typedArray.getIndexCount(); ++i) {
                final int attr = typedArray.getIndex(i);
                if (attr == attrId) {
                    result = typedArray.getBoolean(attr, defaultValue);
                }
            }
            // Recycling returns the array to the framework pool, so it must come after the last
            // read.
            typedArray.recycle();
        }
        return result;
    }

    public static int getDimensionFromAttributes(final Context context, final AttributeSet attrs, final int[] attrsIds, final int attrId, final int defaultValue) {
        // Same scan as the boolean reader; getDimensionPixelOffset converts to pixels and
        // truncates, so 10.7px becomes 10.
        int result = defaultValue;
        if (attrs != null) {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, attrsIds);
            for (int i = 0; i < typedArray.getIndexCount(); ++i) {
                final int attr = typedArray.getIndex(i);
                if (attr == attrId) {
                    result = typedArray.getDimensionPixelOffset(attr, defaultValue);
                }
            }
            typedArray.recycle();
        }
        return result;
    }

    public static int getIntFromAttributes(final Context context, final AttributeSet attrs, final int[] attrsIds, final int attrId, final int defaultValue) {
        int result = defaultValue;
        if (attrs != null) {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, attrsIds);
            for (int i = 0; i < typedArray.getIndexCount(); ++i) {
                final int attr = typedArray.getIndex(i);
                if (attr == attrId) {
                    result = typedArray.getInt(attr, defaultValue);
                }
            }
            typedArray.recycle();
        }
        return result;
    }

    public static float getFloatFromAttributes(final Context context, final AttributeSet attrs, final int[] attrsIds, final int attrId, final float defaultValue) {
        float result = defaultValue;
        if (attrs != null) {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, attrsIds);
            for (int i = 0; i < typedArray.getIndexCount(); ++i) {
                final int attr = typedArray.getIndex(i);
                if (attr == attrId) {
                    result = typedArray.getFloat(attr, defaultValue);
                }
            }
            typedArray.recycle();
        }
        return result;
    }

    public static int getEnumFromAttributes(final Context context, final AttributeSet attrs, final int[] attrsIds, final int attrId, final int defaultValue) {
        // Enum attributes are stored as their integer values, so this reads exactly like
        // getIntFromAttributes.
        int result = defaultValue;
        if (attrs != null) {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, attrsIds);
            for (int i = 0; i < typedArray.getIndexCount(); ++i) {
                final int attr = typedArray.getIndex(i);
                if (attr == attrId) {
                    result = typedArray.getInt(attr, defaultValue);
                }
            }
            typedArray.recycle();
        }
        return result;
    }

    public static int getResourceRefFromAttributes(final Context context, final AttributeSet attrs, final int[] attrsIds, final int attrId, final int defaultResId) {
        // Returns the id of the referenced resource, such as a drawable or layout, not its
        // resolved value.
        int result = defaultResId;
        if (attrs != null) {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, attrsIds);
            for (int i = 0; i < typedArray.getIndexCount(); ++i) {
                final int attr = typedArray.getIndex(i);
                if (attr == attrId) {
                    result = typedArray.getResourceId(attr, defaultResId);
                }
            }
            typedArray.recycle();
        }
        return result;
    }

    public static ColorStateList getColorStateListFromAttributes(final Context context, final AttributeSet attrs, final int[] attrsIds, final int attrId) {
        // Unlike the scanning readers, attrId is used directly as the index; the result is null
        // both when attrs is null and when the attribute is unset.
        ColorStateList result = null;
        if (attrs != null) {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, attrsIds);
            result = typedArray.getColorStateList(attrId);
            typedArray.recycle();
        }
        return result;
    }

    public static int getColorFromAttributes(final Context context, final AttributeSet attrs, final int[] attrsIds, final int attrId, final int defaultValue) {
        // getColor itself falls back to defaultValue when the attribute is absent, so no index
        // scan is needed.
        int result = defaultValue;
        if (attrs != null) {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, attrsIds);
            result = typedArray.getColor(attrId, defaultValue);
            typedArray.recycle();
        }
        return result;
    }

    public static String getStringFromAttributes(final Context context, final AttributeSet attrs, final int[] attrsIds, final int attrId) {
        // Returns null when attrs is null or the attribute is not set.
        String result = null;
        if (attrs != null) {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, attrsIds);
            result = typedArray.getString(attrId);
            typedArray.recycle();
        }
        return result;
    }

    //****
    // Resources as streams
    //****

    public static void copyResource(final Context context, final int resid, final File dest) {
        // Copies a raw resource into dest only once: if dest already exists nothing is read or
        // written, so an older file is kept as it is.
        InputStream istream = null;
        OutputStream ostream = null;
        try {
            if (!dest.exists()) {
                // The parent directory must exist or be creatable; if mkdirs fails the method does
                // nothing and logs nothing.
                if (dest.getParentFile().exists() || dest.getParentFile().mkdirs()) {

                    final byte[] buffer = new byte[4096];

                    istream = context.getResources().openRawResource(resid);
                    ostream = new FileOutputStream(dest);

                    // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                    for (; ; ) {
                        final int length = istream.read(buffer, 0, buffer.length);
                        if (length == -1) {
                            break;
                        }
                        ostream.write(buffer, 0, length);
                    }
                }
            }
        } catch (final Exception exception) {
            LOGGER.e("Failed to copy resource: " + resid, exception);
            // A non-null output stream means the file was created, so a failure mid-copy deletes
            // the partial file; both streams are still closed below.
            if (ostream != null) {
                dest.delete();
            }
        }
        // Closing happens after the try block so it runs on success and on failure alike; close
        // errors are only logged.
        if (ostream != null) {
            try {
                ostream.close();
            } catch (final Exception exception) {
                LOGGER.e("Failed to close output stream", exception);
            }
        }
        if (istream != null) {
            try {
                istream.close();
            } catch (final Exception exception) {
                LOGGER.e("Failed to close input stream", exception);
            }
        }
    }

    /**
     * Reads a whole asset file as UTF-8 text; returns null after logging if opening or reading
     * fails.
     */
    public static String readStringFromAssets(final Context context, final String filename) {
        InputStream istream = null;
        try {
            istream = context.getAssets().open(filename);
            return readStringFromStream(istream);
        } catch (final Exception exception) {
            LOGGER.e("Failed to open asset: " + filename, exception);
        } finally {
            // The finally block closes the asset stream after the return value has already been
            // computed.
            if (istream != null) {
                try {
                    istream.close();
                } catch (final Exception exception) {
                    //Handling is not required
                }
            }
        }
        return null;
    }

    /**
     * Same as readStringFromAssets, but for a raw resource id.
     */
    public static String readStringFromRaw(final Context context, final int id) {
        InputStream istream = null;
        try {
            istream = context.getResources().openRawResource(id);
            return readStringFromStream(istream);
        } catch (final Exception exception) {
            LOGGER.e("Failed to open raw resource: " + id, exception);
        } finally {
            if (istream != null) {
                try {
                    istream.close();
                } catch (final Exception exception) {
                    //Handling is not required
                }
            }
        }
        return null;
    }

    /**
     * Buffers the whole stream in memory and decodes it as UTF-8; istream is not closed here and
     * stays owned by the caller.
     */
    private static String readStringFromStream(final InputStream istream) throws Exception {
        final ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        try {
            for (; ; ) {
                final int read_len = istream.read(buffer);
                if (read_len == -1) {
                    break;
                }
                ostream.write(buffer, 0, read_len);
            }
        } finally {
            try {
                ostream.close();
            } catch (final Exception exception) {
                //Handling is not required
            }
        }
        // Taking the bytes after close is fine because closing a ByteArrayOutputStream has no
        // effect on its buffer.
        return new String(ostream.toByteArray(), "UTF-8");
    }

    //****
    // Resources
    //****

    public static int getDimension(final Context context, final int resId) {
        // getDimensionPixelOffset truncates the pixel value toward zero rather than rounding.
        final Resources rsrc = context.getResources();
        return rsrc.getDimensionPixelOffset(resId);
    }

    public static Bitmap getBitmap(final Context context, final int resId) {
        // Caching is on by default.
        return getBitmap(context, resId, true);
    }

    public static Bitmap getBitmap(final Context context, final int resId, final boolean useCache) {
        if (useCache) {
            // The key joins the configuration hash and the resource id, so the same drawable under
            // another density, orientation or locale gets its own entry; for hash 12345 and id
            // 2131230720 the key is "123452131230720".
            final BitmapMemCache cache = GlobalCache.Memory.getBitmapMemCache(IMG_CACHE_ALIAS);
            final int configHash = context.getResources().getConfiguration().hashCode();
            final String key = String.valueOf(configHash) + String.valueOf(resId);
            Bitmap bitmap = cache.get(key, Long.MAX_VALUE);
            // A recycled bitmap can no longer be drawn, so it is treated like a miss and decoded
            // again.
            if ((bitmap == null) || (bitmap.isRecycled())) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
                if (bitmap != null) {
                    cache.put(key, bitmap);
                } else {
                    // When decoding fails, any entry under the key is dropped and null is
                    // returned.
                    cache.remove(key);
                }
            }
            return bitmap;
        } else {
            // The uncached path decodes a new bitmap on every call.
            return BitmapFactory.decodeResource(context.getResources(), resId);
        }
    }
}
