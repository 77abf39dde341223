/*
 * Caches media lists and bitmaps in memory and keeps bitmaps on disk, behind one weakly held
 * shared instance that getInstance rebuilds whenever the old one has been collected. Lists sit in
 * an LruCache counted in list items and bitmaps in an LruCache counted in kilobytes, and getList
 * and putList hand out and store copies. Disk entries are keyed by buildKey and hold a 16-byte
 * header followed by a PNG, written by writeBitmap and read back, downsampled, by readBitmap.
 * Every disk open, read, write, remove and clear holds the static LOCK. The first
 * readBitmapFromDisk opens the disk cache if initDiskCache has not already done so, while writes
 * are skipped until it is open.
 */
package com.fenvivan.dockandshare.Caching;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.fenvivan.dockandshare.DocknShareApplication;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.media.AlbumArt;
import com.fenvivan.dockandshare.media.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;

public class AlbumArtCache {
    /**
     * Static, so every instance shares it; it guards diskCache and diskCacheReady and is also the
     * monitor for wait and notifyAll.
     */
    private static final Object LOCK = new Object();
    /**
     * Held weakly: once no caller keeps the cache, it can be collected, and the next getInstance
     * builds one with empty memory caches and the disk cache not yet opened.
     */
    private static WeakReference<AlbumArtCache> instance;
    private transient LruCache<String, ArrayList<? extends MediaSourceObject>> listCache;
    private transient LruCache<String, CachedBitmap> bitmapCache;
    private transient DiskCache diskCache;
    private Context context = null;
    private Bitmap albumArtPlaceholder = null;
    private Bitmap artistPlaceholder = null;
    /**
     * Set to true after any open attempt, failed ones included, so diskCache can be null while
     * this is true.
     */
    private boolean diskCacheReady = false;

    private AlbumArtCache(Context context) {
        this.context = context;
        initListCache();
        initBitmapCache();
    }

    /**
     * The context is used only when a new instance is built; while the old one is still reachable,
     * the argument is ignored.
     */
    public static synchronized AlbumArtCache getInstance(Context context) {
        AlbumArtCache cache;
        if (instance == null)
            cache = null;
        else
            cache = instance.get();

        if (cache == null) {
            cache = new AlbumArtCache(context);
            instance = new WeakReference<AlbumArtCache>(cache);
        }
        return cache;
    }

    private void initListCache() {
        if (listCache != null)
            return;
        // The limit of 5000 counts list items, not bytes. For example, lists of 3000 and 2500
        // items total 5500, so the least recently used list is evicted until the total fits again.
        listCache = new LruCache<String, ArrayList<? extends MediaSourceObject>>(5000) {
            @Override
            protected int sizeOf(String key, ArrayList<? extends MediaSourceObject> value) {
                return (value == null ? 1 : value.size());
            }
        };
    }

    /**
     * The returned map is a fresh map, but its values are the cached list objects themselves, not
     * copies.
     */
    public Map<String, ArrayList<? extends MediaSourceObject>> getAllLists() {
        return listCache.snapshot();
    }

    // Returns null when the list was not present in the cache.
    @SuppressWarnings("unchecked")
    public <T extends MediaSourceObject> ArrayList<T> getList(String id) {
        // The unchecked cast is not checked at run time, so a wrong T shows up only when a caller
        // uses the elements. The copy keeps caller changes out of the cache.
        ArrayList<? extends MediaSourceObject> list = listCache.get(id);
        return (list == null ? null : new ArrayList<T>((ArrayList<T>) list));
    }

    public void putList(String id, ArrayList<? extends MediaSourceObject> list) {
        // Copying means later changes to the caller's list do not change the cached entry.
        ArrayList<? extends MediaSourceObject> copyList = new ArrayList<MediaSourceObject>(list);
        listCache.put(id, copyList);
    }

    public void removeListsWithPrefix(String prefix) {
        // Looping over a snapshot of the keys lets entries be removed from the live cache during
        // the loop.
        for (String key : listCache.snapshot().keySet()) {
            if (key.startsWith(prefix)) {
                listCache.remove(key);
            }
        }
    }

    private void initBitmapCache() {
        if (bitmapCache != null)
            return;

        // maxmem is in bytes, but 1kb chunks make more sense
        final int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // For example, a 64 MB heap gives maxKb 65536, so bitmaps may take up to 13107 KB.
        final int maxAlbumCache = maxKb / 5;
        // sizeOf returns kilobytes to match maxKb. For example, a 300x300 ARGB_8888 bitmap has
        // 1200 row bytes, so 1200*300/1024 = 351. Bitmaps under 1 KB count as 0.
        bitmapCache = new LruCache<String, CachedBitmap>(maxAlbumCache) {
            @Override
            protected int sizeOf(String key, CachedBitmap value) {
                // Size is in kb (1024 bytes)
                return (value.getBitmap() == null ? 0 : (value.getBitmap().getRowBytes() * value.getBitmap().getHeight() / 1024));
            }
        };

        // The placeholders are decoded from the application context's resources only when the
        // field is still null.
        if (albumArtPlaceholder == null)
            albumArtPlaceholder = BitmapFactory.decodeResource(DocknShareApplication.getAppContext().getResources(), R.drawable.ic_no_albumart);

        if (artistPlaceholder == null)
            artistPlaceholder = BitmapFactory.decodeResource(DocknShareApplication.getAppContext().getResources(), R.drawable.ic_no_artist);
    }

    /**
     * Type 3 gets the artist placeholder, type 4 gets none, and every other type gets the album
     * art placeholder.
     */
    public Bitmap getPlaceholder(MediaSourceObject obj) {
        if (obj.getBitmapType() == 4)
            return null;
        return (obj.getBitmapType() == 3 ? artistPlaceholder : albumArtPlaceholder);
    }

    public CachedBitmap getBitmap(String bitmapId, int type, String sourceId) {
        String id = buildKey(bitmapId, type, sourceId);
        return (bitmapCache == null ? null : bitmapCache.get(id));
    }

    /**
     * Keeping the original size next to a possibly scaled bitmap lets callers compare it through
     * CachedBitmap.
     */
    public void putBitmap(String bitmapId, int type, String sourceId, Bitmap bitmap, int originalWidth, int originalHeight) {
        if (bitmapCache == null)
            return;

        String id = buildKey(bitmapId, type, sourceId);
        bitmapCache.put(id, new CachedBitmap(bitmap, originalWidth, originalHeight));
    }

    public void removeBitmap(String bitmapId, int type, String sourceId) {
        String id = buildKey(bitmapId, type, sourceId);
        // Any exception from either removal is printed and swallowed, including the one raised
        // while the disk cache has never been opened.
        try {
            bitmapCache.remove(id);
            synchronized (LOCK) {
                diskCache.remove(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void writeBitmapToDisk(String bitmapId, int type, String sourceId, Bitmap bitmap, int originalWidth, int originalHeight) {
        if (bitmap == null)
            return;

        // This method never opens the disk cache, so writes are dropped until initDiskCache or a
        // first read has opened it.
        if (diskCache == null)
            return;

        // Room for the encoded bitmap plus the 16-byte header.
        int bufferSize = bitmap.getRowBytes() * bitmap.getHeight() + 16;
        String id = buildKey(bitmapId, type, sourceId);
        synchronized (LOCK) {
            // Checked again under LOCK, because clearDiskCache may have closed the cache between
            // the first check and taking the lock.
            if (diskCache == null || diskCache.isClosed())
                return;

            BufferedOutputStream out = null;
            DiskCache.Editor editor = null;
            boolean failed = false;
            try {
                editor = diskCache.edit(id);
                // When edit returns null, nothing is written and nothing is committed.
                if (editor != null) {
                    out = new BufferedOutputStream(editor.newOutputStream(0), bufferSize);
                    writeBitmap(out, originalWidth, originalHeight, bitmap);
                }
            } catch (IOException e) {
                failed = true;
            } finally {
                if (editor != null) {
                    try {
                        // The stream is flushed and closed before commit or abort, so the entry
                        // holds the whole header and PNG.
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                        // A failed write is discarded instead of committed.
                        if (failed) {
                            editor.abort();
                        } else {
                            editor.commit();
                            diskCache.flush();
                        }
                    } catch (IOException e1) {
                        //do nothing
                    }
                }
            }
        }
    }

    // Returns a bitmap that possibly has a smaller width and height then specified, or returns null
    // if the bitmap is not stored in the cache.
    public CachedBitmap readBitmapFromDisk(String bitmapId, int type, String sourceId, int reqWidth, int reqHeight) {
        // LOCK is held for the whole lookup and decode, so writes, removals and clears on other
        // threads wait until it finishes.
        DiskCache.Snapshot snapshot = null;
        CachedBitmap result = null;
        String id = buildKey(bitmapId, type, sourceId);
        BufferedInputStream in = null;

        synchronized (LOCK) {
            // The first read opens the disk cache on the calling thread, inside the lock it
            // already holds.
            if (!diskCacheReady)
                initDiskCache(false);

            // Wait while disk cache is started from background thread
            while (!diskCacheReady) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }

            // The cache is null here when opening failed, because initDiskCache still marks it
            // ready.
            if (diskCache == null || diskCache.isClosed())
                return null;

            try {
                snapshot = diskCache.get(id);
                if (snapshot == null) {
                    return null;
                }

                InputStream is = snapshot.getInputStream(0);
                if (is == null) {
                    return null;
                }

                in = new BufferedInputStream(is);
                // If an exception is thrown before this assignment finishes, result stays null and
                // the method returns null.
                result = readBitmap(in, reqWidth, reqHeight);
                in.close();
            } catch (IOException e) {
            } catch (NumberFormatException e) {
            } finally {
                if (snapshot != null)
                    snapshot.close();
            }
            return result;
        }
    }

    // Builds a local key that's unique (across sources and bitmap types) for each album or artist.
    private static String buildKey(String bitmapId, int type, String sourceId) {
        StringBuilder sb = new StringBuilder();

        // Changing this prefix makes every existing disk entry unreachable. For example, bitmapId
        // "s1", sourceId "a" and type 3 give "v2s1a_ar". Types other than 2 and 3 add no suffix
        // and share keys.
        sb.append("v2");
        sb.append(bitmapId);
        sb.append(sourceId);

        if (type == 2)
            sb.append("_pl");
        else if (type == 3)
            sb.append("_ar");
        return sb.toString();
    }

    /**
     * Placeholders get an all-zero header and no image body, and readBitmap recognizes them from
     * the zero stored size. ByteBuffer writes the ints big-endian.
     */
    private static void writeBitmap(BufferedOutputStream out, int originalWidth, int originalHeight, Bitmap bitmap)
            throws IOException {
        // Write out a 16-byte header for each file:
        // Bytes 1-4: The original width of the bitmap
        // Bytes 5-8: The original height of the bitmap
        // Bytes 9-12: The (possibly smaller) width of the Bitmap in the following file
        // Bytes 13-16: the height
        boolean isPlaceHolder = AlbumArt.isPlaceholder(bitmap);
        // The absolute puts leave the position at 0, and array() returns all 16 backing bytes
        // either way.
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putInt(0, (isPlaceHolder ? 0 : originalWidth));
        buffer.putInt(4, (isPlaceHolder ? 0 : originalHeight));
        buffer.putInt(8, (isPlaceHolder ? 0 : bitmap.getWidth()));
        buffer.putInt(12, (isPlaceHolder ? 0 : bitmap.getHeight()));
        out.write(buffer.array());

        // Write the actual picture to disk.
        if (!isPlaceHolder) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            boolean success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            if (!success)
                throw new IOException("Unable to compress bitmap");
        }
    }

    private static CachedBitmap readBitmap(BufferedInputStream in, int reqWidth, int reqHeight) {
        int bytesRead = 0;
        byte[] headerBuffer = new byte[16];
        // A single read may return fewer bytes than requested, so the loop repeats until all 16
        // are in. An IOException leaves bytes at -1 and ends the read the same way end of stream
        // does.
        while (bytesRead < headerBuffer.length) {
            int bytes = -1;
            try {
                bytes = in.read(headerBuffer, bytesRead, headerBuffer.length - bytesRead);
            } catch (IOException e1) {
            }

            if (bytes == -1)
                return null;
            bytesRead += bytes;
        }

        ByteBuffer header = ByteBuffer.wrap(headerBuffer);
        int originalWidth = header.getInt(0);
        int originalHeight = header.getInt(4);

        int smallWidth = header.getInt(8);
        int smallHeight = header.getInt(12);
        // Only a zero stored width and height mark a placeholder, matching what writeBitmap writes
        // for one.
        boolean isPlaceHolder = (smallWidth == 0 && smallHeight == 0);

        // Now read the rest of the stream straight into the bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The stream now sits just past the header, so the decoder starts at the PNG data. The
        // sample size is derived from the stored size and the requested size.
        options.inSampleSize = AlbumArt.calculateSampleSize(smallWidth, smallHeight, reqWidth, reqHeight);
        Bitmap bitmap = (isPlaceHolder ? AlbumArt.createPlaceholder() : BitmapFactory.decodeStream(in, null, options));
        return (bitmap == null ? null : new CachedBitmap(bitmap, originalWidth, originalHeight));
    }

    /**
     * With runAsync false, the open runs on the caller's thread, which blocks on LOCK until it
     * finishes. LOCK is reentrant, so readBitmapFromDisk can call this while already holding it.
     */
    public void initDiskCache(boolean runAsync) {
        // Set up disk cache
        Runnable runInitCache = new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    // Only the first run does work, until clearDiskCache sets diskCacheReady back
                    // to false.
                    if (!diskCacheReady) {
                        try {
                            File dir = IoUtils.getSubDirectory(context, "albumart");
                            if (!dir.exists())
                                dir.mkdirs();

                            // The size limit is 1024*1024*75 = 78,643,200 bytes.
                            diskCache = DiskCache.open(dir, Build.VERSION.SDK_INT, 1, 1024 * 1024 * 75);
                        } catch (Exception e) {
                            e.printStackTrace();
                            diskCache = null;
                        }
                        // Set even when opening fails, so waiting readers wake up and find
                        // diskCache null instead of waiting forever.
                        diskCacheReady = true;
                        LOCK.notifyAll(); // Wake any waiting threads
                    }
                }
            }
        };

        if (runAsync)
            new Thread(runInitCache).start();
        else
            runInitCache.run();
    }

    /**
     * Only the memory cache is emptied; disk entries remain.
     */
    public void flushBitmapCache() {
        if (bitmapCache != null)
            bitmapCache.evictAll();
    }

    public void flushListCache() {
        if (listCache != null)
            listCache.evictAll();
    }

    public void clearDiskCache() {
        // Runs on a new thread and returns at once. The memory caches are left untouched.
        Runnable runClearCache = new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    boolean wasOpened = (diskCache != null && !diskCache.isClosed());
                    if (wasOpened)
                        DiskCache.delete(diskCache);

                    // Also remove the directory itself and all subfiles, just in case
                    File cachedir = IoUtils.getSubDirectory(context, "albumart");
                    if (cachedir.exists()) {
                        // listFiles deletes only the directory's direct children before the
                        // directory itself is deleted.
                        File[] files = cachedir.listFiles();
                        if (files != null) {
                            for (File file : files)
                                file.delete();
                        }
                        cachedir.delete();
                    }

                    // Reinitialize the cache only if it was open before
                    if (wasOpened) {
                        diskCacheReady = false;
                        initDiskCache(false);
                    }
                }
            }
        };

        new Thread(runClearCache).start();
    }


}
