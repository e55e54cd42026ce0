/*
 * Groups unrelated static helpers: sorting that logs instead of throwing, touch-slop checks,
 * reflective array resizing, null-tolerant and tolerance-based equality, lists of weak references
 * that prune cleared entries, query-string building and rethrowing of optional errors. The helpers
 * keep no state apart from the shared empty arrays and the logger.
 */
package com.telvovia.commonlib.utils;

import android.content.Context;
import android.view.ViewConfiguration;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings({"unused", "UnusedReturnValue", "WeakerAccess"})
public class CommonUtils {
    public static final boolean[] EMPTY_BOOLEANS = new boolean[0];
    public static final int[] EMPTY_INTS = new int[0];
    public static final long[] EMPTY_LONGS = new long[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];
    private static final Log.Logger LOGGER = new Log.Logger(CommonUtils.class);

    // Any exception from the comparator or the sort is logged and dropped, so callers must not
    // assume the list ended up sorted.
    public static <T> void silentSort(final List<T> list, final Comparator<? super T> comparator) {
        try {
            Collections.sort(list, comparator);
        } catch (Exception e) {
            LOGGER.e("silentSort: failed to sort", e);
        }
    }

    public static <T extends Comparable<? super T>> void silentSort(final List<T> list) {
        try {
            Collections.sort(list);
        } catch (Exception e) {
            LOGGER.e("silentSort: failed to sort", e);
        }
    }

    public static boolean isActualPointerMoveEvent(Context context, float x, float y, float initialDownX, float initialDownY) {
        final ViewConfiguration config = ViewConfiguration.get(context);
        final float diffX = Math.abs(initialDownX - x);
        final float diffY = Math.abs(initialDownY - y);
        final int slop = config.getScaledTouchSlop();
        // Movement counts only when it exceeds the slop on one axis. With a slop of 8, a shift of
        // 8 is a tap and a shift of 9 is a move.
        return (diffX > slop) || (diffY > slop);
    }

    // Works on any array type, primitive ones included. An equal size returns the same instance.
    // Otherwise a new array keeps the first min(old, new) elements, so going from 5 to 3 drops the
    // last two, and going from 3 to 5 pads with 0, false or null.
    public static Object resizeArray(final Object array, final int newSize) {
        final int originalSize = Array.getLength(array);
        Object newArray = array;
        if (originalSize != newSize) {
            final Class<?> componentType = array.getClass().getComponentType();
            newArray = Array.newInstance(componentType, newSize);
            final int preserveLength = Math.min(originalSize, newSize);
            if (preserveLength > 0) {
                System.arraycopy(array, 0, newArray, 0, preserveLength);
            }
        }
        return newArray;
    }

    public static boolean isArrayEmpty(final Object object) {
        return ((object == null) || (Array.getLength(object) == 0));
    }

    // A null object equals only a null value; otherwise the object's own equals decides.
    public static <T> boolean equals(T object, final T value) {
        return ((object != null) ? object.equals(value) : (value == null));
    }

    public static boolean floatEquals(final float val1, final float val2, final float maxDeltaAllowed) {
        boolean result = true;
        // Two NaNs, or two infinities of any sign, count as equal. A NaN or an infinity paired
        // with a finite value does not.
        if ((Float.isNaN(val1) && Float.isNaN(val2)) || (Float.isInfinite(val1) && Float.isInfinite(val2))) {
            result = true;

        } else if (Float.isNaN(val1) || Float.isInfinite(val1)) {
            result = false;

        } else if (Float.isNaN(val2) || Float.isInfinite(val2)) {
            result = false;

        } else if (!Float.isInfinite(maxDeltaAllowed)) {
            if (Float.isNaN(maxDeltaAllowed)) {
                result = (val1 == val2);

            } else {
                result = Math.abs(val1 - val2) <= Math.abs(maxDeltaAllowed);
            }
        }

        return result;
    }

    // Adds the object only if the same instance (by identity, not equals) is absent, and drops
    // cleared references on the way. The overloads choose index or iterator traversal by list
    // type.
    public static <T> void addWeakObjectToList(final T object, final ArrayList<WeakReference<T>> list) {
        addWeakObjectToListByIndex(object, list);
    }

    public static <T> void removeWeakObjectFromList(final T object, final ArrayList<WeakReference<T>> list) {
        removeWeakObjectFromListByIndex(object, list);
    }

    public static <T> void addWeakObjectToList(final T object, final CopyOnWriteArrayList<WeakReference<T>> list) {
        addWeakObjectToListByIndex(object, list);
    }

    public static <T> void removeWeakObjectFromList(final T object, final CopyOnWriteArrayList<WeakReference<T>> list) {
        removeWeakObjectFromListByIndex(object, list);
    }

    public static <T> void addWeakObjectToList(final T object, final LinkedList<WeakReference<T>> list) {
        addWeakObjectToListByIterator(object, list);
    }

    public static <T> void removeWeakObjectFromList(final T object, final LinkedList<WeakReference<T>> list) {
        removeWeakObjectFromListByIterator(object, list);
    }

    // Iterator removal keeps LinkedList pruning linear, whereas index access would walk the list
    // on every get.
    private static <T> void addWeakObjectToListByIterator(final T object, final List<WeakReference<T>> list) {
        boolean alreadyAdded = false;
        final Iterator<WeakReference<T>> iterator = list.iterator();
        while (iterator.hasNext()) {
            final T listener = iterator.next().get();
            if (listener == null) {
                iterator.remove();

            } else if ((listener == object) && !alreadyAdded) {
                alreadyAdded = true;
            }
        }

        if (!alreadyAdded) {
            list.add(new WeakReference<>(object));
        }
    }

    private static <T> void removeWeakObjectFromListByIterator(final T object, final List<WeakReference<T>> list) {
        final Iterator<WeakReference<T>> iterator = list.iterator();
        while (iterator.hasNext()) {
            final T listener = iterator.next().get();
            if ((listener == null) || (listener == object)) {
                iterator.remove();
            }
        }
    }

    // Walks from the end so that removing index i never shifts entries not yet visited. Index
    // removal is needed for CopyOnWriteArrayList, whose iterators reject remove().
    private static <T> void addWeakObjectToListByIndex(final T object, final List<WeakReference<T>> list) {
        boolean alreadyAdded = false;
        for (int i = list.size() - 1; i >= 0; --i) {
            final T listener = list.get(i).get();
            if (listener == null) {
                list.remove(i);

            } else if ((listener == object) && !alreadyAdded) {
                alreadyAdded = true;
            }
        }

        if (!alreadyAdded) {
            list.add(new WeakReference<>(object));
        }
    }

    // Removes every entry that points to the object, and every cleared one, so a duplicated entry
    // is removed as well.
    private static <T> void removeWeakObjectFromListByIndex(final T object, final List<WeakReference<T>> list) {
        for (int i = list.size() - 1; i >= 0; --i) {
            final T listener = list.get(i).get();
            if ((listener == null) || (listener == object)) {
                list.remove(i);
            }
        }
    }

    // Joins entries as key=value pairs separated by '&' in the map's iteration order, which
    // HashMap does not fix. For example, {q: "a b"} with encoding gives "q=a+b". A null map gives
    // an empty string.
    public static String urlParamsToString(final HashMap<String, String> params, boolean urlEncode) {
        final StringBuilder builder = new StringBuilder();
        if (params != null) {
            for (final Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                if (urlEncode) {
                    try {
                        key = URLEncoder.encode(key, "UTF-8");
                        value = URLEncoder.encode(value, "UTF-8");
                    } catch (Exception ignored) {
                    }
                }

                if (builder.length() > 0) {
                    builder.append("&");
                }

                builder.append(key).append("=").append(value);
            }
        }
        return builder.toString();
    }

    // Returns null when every argument is null or when none is given.
    public static <T> T firstNonNull(final T... objects) {
        for (final T object : objects) {
            if (object != null) {
                return object;
            }
        }
        return null;
    }

    // A null throwable is a no-op, so callers can pass an optional stored error straight through.
    public static void throwThrowable(final Throwable throwable) throws Throwable {
        if (throwable != null) {
            throw (throwable);
        }
    }

    public static void throwException(final Exception error) throws Exception {
        if (error != null) {
            throw (error);
        }
    }
}
