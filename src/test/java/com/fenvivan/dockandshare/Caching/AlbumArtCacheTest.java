package com.fenvivan.dockandshare.Caching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumArtCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bitmapsWrittenToDiskReadBackUntilRemoved() {
        AlbumArtCache cache = AlbumArtCache.getInstance(RuntimeEnvironment.getApplication());
        cache.initDiskCache(false);
        Bitmap art = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.RED);
        String device = "uuid:4d696e69/dlna:server*1?";

        cache.writeBitmapToDisk("song 1", 3, device, art, 400, 300);
        CachedBitmap back = cache.readBitmapFromDisk("song 1", 3, device, 40, 30);
        assertNotNull(back);
        assertEquals(400, back.getWidth());
        assertEquals(300, back.getHeight());
        assertEquals(40, back.getBitmap().getWidth());
        assertEquals(Color.RED, back.getBitmap().getPixel(5, 5));
        // The type is part of the key: playlist art (2) is another entry.
        assertNull(cache.readBitmapFromDisk("song 1", 2, device, 40, 30));

        cache.removeBitmap("song 1", 3, device);
        assertNull(cache.readBitmapFromDisk("song 1", 3, device, 40, 30));
    }

    private static void put(DiskCache cache, String key, int size) throws Exception {
        DiskCache.Editor editor = cache.edit(key);
        OutputStream out = editor.newOutputStream(0);
        out.write(new byte[size]);
        out.close();
        editor.commit();
    }

    @Test
    public void diskCacheKeepsEntriesAcrossOpensAndEvictsTheLeastRecentlyUsed() throws Exception {
        File dir = tmp.newFolder("albumart");
        DiskCache cache = DiskCache.open(dir, 1, 1, 250);
        put(cache, "a", 100);
        put(cache, "b", 100);
        cache.get("a").close();          // a is now more recently used than b
        put(cache, "c", 100);             // over 250 bytes: b goes
        assertNull(cache.get("b"));
        assertNotNull(cache.get("a"));

        DiskCache.Editor aborted = cache.edit("d");
        aborted.newOutputStream(0).close();
        aborted.abort();
        assertNull(cache.get("d"));
        cache.close();

        DiskCache reopened = DiskCache.open(dir, 1, 1, 250);
        DiskCache.Snapshot snapshot = reopened.get("c");
        InputStream in = snapshot.getInputStream(0);
        int n = 0;
        while (in.read() != -1)
            n++;
        snapshot.close();
        assertEquals(100, n);
        assertTrue(reopened.remove("a"));
        assertFalse(reopened.remove("a"));

        // Another app version starts empty.
        assertNull(DiskCache.open(dir, 2, 1, 250).get("c"));
    }
}
