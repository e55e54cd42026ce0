/*
 * Deletes a file or a whole directory tree depth-first, emptying each directory before deleting
 * it; an absent target is ignored and the first failed delete throws IOException.
 */
package com.telvovia.commonlib.utils;

import java.io.File;
import java.io.IOException;

public class FileUtils {
    public static void deleteFileRecursively(final File target) throws IOException {
        if (target.exists()) {
            final boolean isDir = target.isDirectory();
            if (isDir) {
                final String[] children = target.list();
                for (final String file : children) {
                    deleteFileRecursively(new File(target, file));
                }
            }
            if (!target.delete()) {
                throw new IOException("Failed to delete file: " + target);
            }
        }
    }
}
