/*
 * Checks the album art disk cache round trip. A bitmap written under a title, type and device key
 * reads back with its pixels and its stored size. A different type misses. The entry survives a
 * new cache instance until removeBitmap deletes it.
 */
package com.fenvivan.dockandshare.Caching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumArtCacheTest {
    @Test
    public void bitmapsWrittenToDiskReadBackUntilRemoved() {
        AlbumArtCache cache = AlbumArtCache.getInstance(RuntimeEnvironment.getApplication());
        cache.initDiskCache(false);
        Bitmap art = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.RED);
        // A device id with slash, colon, asterisk and question mark, so the key has to cope with
        // such characters.
        String device = "uuid:4d696e69/dlna:server*1?";

        // The stored size 400 by 300 differs from the bitmap's 40 by 30. The read reports the
        // stored size from getWidth and getHeight, and the pixels through getBitmap.
        cache.writeBitmapToDisk("song 1", 3, device, art, 400, 300);
        CachedBitmap back = cache.readBitmapFromDisk("song 1", 3, device, 40, 30);
        assertNotNull(back);
        assertEquals(400, back.getWidth());
        assertEquals(300, back.getHeight());
        assertEquals(40, back.getBitmap().getWidth());
        assertEquals(Color.RED, back.getBitmap().getPixel(5, 5));
        // The type is part of the key: playlist art (2) is another entry.
        assertNull(cache.readBitmapFromDisk("song 1", 2, device, 40, 30));

        // After a restart of the app (a new cache over the same folder) it is still there, until removed.
        ReflectionHelpers.setStaticField(AlbumArtCache.class, "instance", null);
        // Clearing the static instance field makes getInstance build a new cache, so this read
        // goes through an object that never saw the write.
        AlbumArtCache restarted = AlbumArtCache.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(Color.RED, restarted.readBitmapFromDisk("song 1", 3, device, 40, 30).getBitmap().getPixel(5, 5));
        restarted.removeBitmap("song 1", 3, device);
        assertNull(restarted.readBitmapFromDisk("song 1", 3, device, 40, 30));
    }
}
