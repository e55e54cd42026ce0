/*
 * Hands out shared bitmap caches: one file-system cache per folder and one memory cache per alias.
 * Each is created on first request and then reused. Each nested class has its own lock and list,
 * so the look-up-then-create step is atomic and two threads asking for the same name get the same
 * instance. Created caches stay in the static lists, since nothing here removes them.
 */
package com.telvovia.commonlib.cache;

import android.text.TextUtils;

import com.telvovia.commonlib.cache.fs.BitmapFSCache;
import com.telvovia.commonlib.cache.mem.BitmapMemCache;

import java.util.ArrayList;

public class GlobalCache {

    private static final String DEFAULT_BITMAPS_CACHE_ALIAS = "IMAGES";

    public static class FileSystem {

        private static final Object LOCK = new Object();

        private static final ArrayList<BitmapFSCache> CACHES = new ArrayList<>();

        public static BitmapFSCache getBitmapFSCache() {
            // The folder is appended to the cache root as it is, so it starts with the separator.
            return getBitmapFSCache("/" + DEFAULT_BITMAPS_CACHE_ALIAS);
        }

        /**
         * TextUtils.equals also matches two nulls, so a null folder maps to a single shared cache,
         * like any other name.
         */
        public static BitmapFSCache getBitmapFSCache(final String cacheFolder) {
            synchronized (LOCK) {
                for (final BitmapFSCache cache : CACHES) {
                    if (TextUtils.equals(cache.getCacheFolder(), cacheFolder)) {
                        return cache;
                    }
                }
                final BitmapFSCache cache = new BitmapFSCache(cacheFolder);
                CACHES.add(cache);
                return cache;
            }
        }
    }

    public static class Memory {

        private static final Object LOCK = new Object();

        private static final ArrayList<BitmapMemCache> CACHES = new ArrayList<>();

        /**
         * The memory default uses the bare alias "IMAGES", while the disk default uses "/IMAGES";
         * they are separate lists, so the names never collide.
         */
        public static BitmapMemCache getBitmapMemCache() {
            return getBitmapMemCache(DEFAULT_BITMAPS_CACHE_ALIAS);
        }

        /**
         * Lookup is a linear scan under LOCK, and a new BitmapMemCache is created and stored only
         * when no existing alias matches.
         */
        public static BitmapMemCache getBitmapMemCache(final String alias) {
            synchronized (LOCK) {
                for (final BitmapMemCache cache : CACHES) {
                    if (TextUtils.equals(cache.getAlias(), alias)) {
                        return cache;
                    }
                }
                final BitmapMemCache cache = new BitmapMemCache(alias);
                CACHES.add(cache);
                return cache;
            }
        }
    }
}
