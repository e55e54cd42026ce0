package com.telvovia.commonlib.cache.fs;

import android.content.Context;
import android.os.Environment;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.utils.FileUtils;
import com.telvovia.commonlib.utils.Log;

import java.io.File;
import java.io.IOException;

/**
 * Abstract cache in the file system
 */
public abstract class AbsFileSystemCache<CacheData> {

    /**
     * Shared lock object
     */
    private static final Object LOCK = new Object();

    /**
     * Logger
     */
    private static final Log.Logger LOGGER = new Log.Logger(AbsFileSystemCache.class);

    /**
     * File system helper
     */
    public static class Utils {

        private static String getCacheRoot(Context context) {
            return context.getCacheDir().getAbsolutePath();
        }

        /**
         * Returns the absolute cache folder path
         *
         * @param context - application context
         * @param folder  - cache sub-folder
         */
        public static File getCacheFolder(Context context, String folder) throws IOException {
            // The sub-folder is appended to the cache root without a separator, so it should start
            // with one. For example, root "R" plus "/thumbs" gives "R/thumbs".
            return folder != null ? getAbsFolder(getCacheRoot(context) + folder) : getAbsFolder(getCacheRoot(context));
        }

        /**
         * Returns the folder object. Creates the folder if necessary
         *
         * @param folder - absolute path to the folder
         */
        private static File getAbsFolder(String folder) throws IOException {
            // Checking and creating under the class-wide lock keeps two callers from racing on the
            // same folder. An existing folder is returned as is, and a failed mkdirs surfaces as
            // IOException.
            synchronized (LOCK) {
                final File file = new File(folder);
                if (!file.exists() && !file.mkdirs()) {
                    throw new IOException("Failed to create folder: " + folder);
                }
                return file;
            }
        }

        public static void deleteCacheFolder(Context context, String folder) throws IOException {
            deleteFile(new File(folder != null ? getCacheRoot(context) + folder : getCacheRoot(context)));
        }

        private static void deleteFile(File file) throws IOException {
            synchronized (LOCK) {
                FileUtils.deleteFileRecursively(file);
            }
        }
    }

    /**
     * Serializes reads, writes and deletes of this instance only. Folder creation and deletion
     * also take the shared LOCK.
     */
    private final Object mLockObject = new Object();
    private final String mCacheFolder;

    /**
     * Constructor
     *
     * @param cacheFolder - name of the cache sub-folder
     */
    public AbsFileSystemCache(final String cacheFolder) {
        mCacheFolder = cacheFolder;
    }

    /**
     * Returns the cache folder name
     */
    public String getCacheFolder() {
        return mCacheFolder;
    }

    /**
     * Caches data. Re-caches if necessary.
     *
     * @param id        - object identifier
     * @param cacheData - object to be cached
     */
    public void cacheData(final String id, final CacheData cacheData) throws Exception {
        synchronized (mLockObject) {
            // Writes need read-write external storage. A null value is ignored and does not clear
            // the old entry.
            if (hasStorage(true) && cacheData != null) {

                // File name
                final File file = getCacheFile(id);

                // Remove old data if necessary
                file.delete();

                // Cache data
                doCacheData(file, cacheData);
            }
        }
    }

    /**
     * Called while holding mLockObject, after the previous file was deleted. The id is used
     * directly as the file name under the cache folder.
     */
    protected abstract void doCacheData(File file,
                                        CacheData cacheData) throws Exception;

    /**
     * Returns the cached object
     *
     * @param id             - object's id
     * @param cacheValidTime - Cache valid time
     */
    public CacheData getData(final String id, final long cacheValidTime) {

        synchronized (mLockObject) {

            // Reads also accept read-only mounted storage. In any other state null is returned
            // without touching the file.
            if (hasStorage(false)) {
                try {

                    final File file = getCacheFile(id);
                    if (file.exists()) {

                        // Age comes from the file's modification time, so rewriting an entry
                        // restarts its lifetime.
                        final long age = (System.currentTimeMillis() - file.lastModified());

                        // A non-positive validity, or a negative age from a future timestamp,
                        // counts as stale and the file is deleted. For example, with validity
                        // 60000, age 59999 is a hit and age 60000 is a miss.
                        if (cacheValidTime > 0 && age >= 0 && age < cacheValidTime) {
                            return doGetData(file);
                        } else {
                            // Remove dated data
                            try {
                                file.delete();
                            } catch (final Exception e) {
                                LOGGER.e("Failed to delete file: " + file, e);
                            }
                        }
                    }
                } catch (final Exception e) {
                    // Any failure, including folder creation or decoding, is logged and reported
                    // as a miss.
                    LOGGER.e("Failed to read file: " + id, e);
                }
            }
        }
        return null;
    }

    protected abstract CacheData doGetData(File file) throws Exception;

    /**
     * Reset the cache of the specified object
     *
     * @param id - object's id
     */
    public void resetCache(String id) {
        synchronized (mLockObject) {
            try {
                removeFile(id);
            } catch (Exception e) {
                LOGGER.e("Failed to reset cache for: " + id, e);
            }
        }
    }

    /**
     * Removes all cache files
     */
    public void resetCache() {
        synchronized (mLockObject) {
            try {
                // The whole sub-folder is removed. The next getCacheFile recreates it through
                // getAbsFolder.
                Utils.deleteCacheFolder(Application.getInstance(), mCacheFolder);
            } catch (Exception e) {
                LOGGER.e("Failed to reset cache folder: " + mCacheFolder, e);
            }
        }
    }

    /**
     * Returns the file to be used for the cache purposes.
     *
     * @param id - cache data's id
     */
    private File getCacheFile(String id) throws IOException {
        // Calling this creates the cache folder if it does not exist yet.
        return new File(Utils.getCacheFolder(Application.getInstance(), mCacheFolder), id);
    }

    /**
     * Removes the specified file
     *
     * @param id - object's id
     */
    private boolean removeFile(String id) throws IOException {
        // Re-entered with the lock already held when called from resetCache(String).
        synchronized (mLockObject) {
            if (hasStorage(true)) {
                final File file = getCacheFile(id);
                if (file.exists()) {
                    return file.delete();
                }
            }
        }
        return false;
    }

    /**
     * Checks external storage
     */
    private static boolean hasStorage(boolean requireWriteAccess) {
        // Only MEDIA_MOUNTED allows writes and removals. MEDIA_MOUNTED_READ_ONLY is enough for
        // reads.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }
}
