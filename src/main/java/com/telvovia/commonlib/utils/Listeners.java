/*
 * Listener list built on CopyOnWriteArrayList, so dispatch loops iterate over a snapshot while
 * listeners add or remove themselves. Static helpers add a listener only when an equal one is not
 * already present and remove by equals; the weak variants hold WeakReference wrappers through
 * CommonUtils.
 */
package com.telvovia.commonlib.utils;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class Listeners<T> extends CopyOnWriteArrayList<T> {
    private static final long serialVersionUID = -4806682778065770059L;

    public Listeners() {
    }

    public Listeners(final Collection<? extends T> c) {
        super(c);
    }

    public Listeners(final T[] toCopyIn) {
        super(toCopyIn);
    }

    public static <T> void addListener(final T listener, final Listeners<T> listeners) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static <T> void removeListener(final T listener, final Listeners<T> listeners) {
        // Removes the first equal element; an absent listener is ignored.
        listeners.remove(listener);
    }

    public static <T> void addWeakListener(final T listener, final Listeners<WeakReference<T>> listeners) {
        CommonUtils.addWeakObjectToList(listener, listeners);
    }

    public static <T> void removeWeakListener(final T listener, final Listeners<WeakReference<T>> listeners) {
        CommonUtils.removeWeakObjectFromList(listener, listeners);
    }
}
