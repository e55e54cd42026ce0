package com.telvovia.commonlib.utils;

import android.os.Debug;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Class for controlling memory leaks. It tracks monitored objects that could lead to memory leaks
 * and can periodically write them to the log.
 */
public final class MemoryLeaksManager {
    // Singleton
    private static final MemoryLeaksManager INSTANCE = new MemoryLeaksManager();
    // The interval in milliseconds which should be used to log memory condition & all possible leaks
    private static final int MEM_LOGGER_INTERVAL = 10000;
    // The reference to all monitoring objects
    private final Vector<WeakReference<Object>> mReferences = new Vector<WeakReference<Object>>();
    /**
     * Created lazily and at most once, by startMemoryLogger.
     */
    private Thread mMemoryLogger = null;

    // Private stub constructor
    private MemoryLeaksManager() {
    }


    /**
     * @return Returns memory leaks manager instance
     */
    public static MemoryLeaksManager getInstance() {
        return INSTANCE;
    }

    // ============================================================================================
    // Public interface methods
    // ============================================================================================

    /**
     * Associates object with memory leaks manager (after this call this object is under control
     * against memory leaks)
     *
     * @param <T>
     *            The type of the object that should be checked
     * @param object
     *            The object that should be taken under control
     * @return Returns the reference to object that should be checked
     */
    public synchronized <T> T monitorObject(T object) {
        // Null is returned as is and never registered.
        if (object == null) {
            return object;
        }

        // Traverse elements
        for (WeakReference<Object> ref : mReferences) {
            // The comparison is by identity (==), so equal but distinct objects are each tracked
            // and re-registering the same instance is ignored. Each call scans all live entries.
            if (ref.get() == object) {
                return object;
            }
        }

        // Add to vector
        mReferences.add(new WeakReference<Object>(object));

        // Returns its argument, so a call can wrap construction, as in foo = monitorObject(new
        // Foo()).
        return object;
    }


    /**
     * Performs detailed checks on all possible leaks. Returns all leaked objects as a printable
     * diagnostics
     */
    public synchronized String[] checkLeaks() {
        // A collection request, so that unreachable objects have their weak references cleared
        // before counting. Whatever is still reachable is reported, wanted or not.
        System.gc();

        Vector<String> objects = new Vector<String>();
        Vector<Integer> counters = new Vector<Integer>();
        Vector<String> result = new Vector<String>();

        // Traverse all registered leaks and fill counter array
        for (int i = mReferences.size() - 1; i >= 0; --i) {
            WeakReference<Object> ref = mReferences.elementAt(i);
            Object obj = ref.get();
            if (obj != null) {
                String objClassName = obj.getClass().getSimpleName();
                // Anonymous classes have an empty simple name.
                if (android.text.TextUtils.isEmpty(objClassName)) {
                    objClassName = "Unknown class name";
                }
                // Add it to map
                int index = -1;
                for (int j = 0; j < objects.size(); ++j) {
                    if (objects.elementAt(j).equals(objClassName)) {
                        index = j;
                        break;
                    }
                }
                if (index == -1) {
                    // Create new entry
                    objects.add(objClassName);
                    counters.add(1);
                } else {
                    // Increment entry
                    counters.set(index, counters.elementAt(index) + 1);
                }
            } else {
                // The object was already removed by GC, so remove weak reference from vector
                mReferences.remove(i);
            }
        }

        // Release unused capacity of the references vector
        mReferences.trimToSize();

        // Dump all leaks to log
        for (int i = 0; i < objects.size(); ++i) {
            // Each entry reads as "(count) ClassName", for example "(3) Foo".
            result.add("(" + String.valueOf(counters.elementAt(i)) + ") " + objects.elementAt(i));
        }

        CommonUtils.silentSort(result);

        return result.toArray(new String[result.size()]);
    }


    /**
     * Starts memory logger if it was not yet started
     */
    public synchronized void startMemoryLogger() {
        if (mMemoryLogger == null) {
            // Each cycle first sleeps MEM_LOGGER_INTERVAL (10 000 ms), so the first output comes
            // after 10 s. Output goes through Log.d, so it is visible only while verbose logging
            // is on. Only an interrupt ends the loop.
            mMemoryLogger = new Thread() {
                @Override
                public void run() {
                    try {
                        do {
                            Thread.sleep(MEM_LOGGER_INTERVAL);
                            com.telvovia.commonlib.utils.Log
                                    .d("MEM INFO: " + MemoryLeaksManager.getMemInfoString());
                            // checkLeaks is synchronized on the manager, so monitorObject calls
                            // block while the scan and its gc request run.
                            String[] leaks = MemoryLeaksManager.this.checkLeaks();
                            for (String leak : leaks) {
                                com.telvovia.commonlib.utils.Log.d("MEM LEAK: " + leak);
                            }
                        } while (true);
                    } catch (InterruptedException e) {
                    }
                }
            };
            mMemoryLogger.start();
        }
    }

    // ============================================================================================
    // Memory info display
    // ============================================================================================

    public static String getMemInfoString() {
        Debug.MemoryInfo info = new Debug.MemoryInfo();
        Debug.getMemoryInfo(info);
        return formatMemInfo(info);
    }


    private static String formatMemInfo(Debug.MemoryInfo info) {
        StringBuilder out = new StringBuilder();
        // The Debug.MemoryInfo fields are in kilobytes. TPD is the sum of native, dalvik and other
        // private dirty memory.
        int total = info.nativePrivateDirty + info.dalvikPrivateDirty + info.otherPrivateDirty;
        out.append("TPD: ").append(total).append(", ");
        out.append("NPD: ").append(info.nativePrivateDirty).append(", ");
        out.append("DPD: ").append(info.dalvikPrivateDirty).append(", ");
        out.append("OPD: ").append(info.otherPrivateDirty).append(", ");
        // freeMemory is in bytes and is divided by 1024 so that DFREE is also in kilobytes.
        out.append("DFREE: ").append((int) (Runtime.getRuntime().freeMemory() / 1024L));
        return out.toString();
    }

}
