/*
 * Two static helpers: one closes any Closeable while ignoring null and close failures, the other
 * names a folder under the app's cache directory.
 */
package com.fenvivan.dockandshare.media;

import android.content.Context;

import java.io.Closeable;
import java.io.File;

/**
 * Small I/O helpers shared by the servers, the caches and the media library.
 */
public class IoUtils {

    /** Closes a stream, socket or channel, ignoring null and any error while closing. */
    public static void closeQuietly(Closeable closeable) {
        // Returning on null lets callers pass a resource whose creation may have failed, without
        // checking it first.
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (Exception e) {
            // Nothing to do: the resource is being discarded.
        }
    }

    /** A folder of the app's cache directory, e.g. "albumart"; the caller creates it if needed. */
    public static File getSubDirectory(Context context, String name) {
        // Only builds the path; nothing is created or checked on disk.
        return new File(context.getCacheDir(), name);
    }
}
