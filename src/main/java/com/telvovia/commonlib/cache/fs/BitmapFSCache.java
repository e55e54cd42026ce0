/*
 * Stores Bitmaps as files under a cache sub-folder: the base class picks the file and deletes any
 * old one before doCacheData writes the bitmap as PNG, and doGetData decodes it back.
 */
package com.telvovia.commonlib.cache.fs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapFSCache extends AbsFileSystemCache<Bitmap> {

    /**
     * Constructor
     *
     * @param cacheFolder - name of the cache sub-folder
     */
    public BitmapFSCache(final String cacheFolder) {
        super(cacheFolder);
    }

    @Override
    protected void doCacheData(final File file,
                               final Bitmap cacheData) throws Exception {
        final FileOutputStream ostream = new FileOutputStream(file);
        try {
            cacheData.compress(Bitmap.CompressFormat.PNG, 100, ostream);
        } finally {
            // The stream is closed even when compress throws, and a failing close is ignored so it
            // cannot replace that error.
            try {
                ostream.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected Bitmap doGetData(final File file) throws Exception {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
