/*
 * Recursive cleanup of a cache folder with no state: each call lists the folder, descends into
 * subfolders and deletes the entries bottom-up.
 */
package com.bridero.services;

import java.io.File;

final class CacheUtils {
    /** Empties a cache folder, keeping the folder itself. */
    static final class CacheCleaner {
        void clearDirectory(File dir) {
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    // Emptied first, because File.delete does not remove a directory that still
                    // has entries.
                    clearDirectory(file);
                }
                file.delete();
            }
        }
    }
}
