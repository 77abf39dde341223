/*
 * Pairs a bitmap with the size of the image it came from, so callers can tell whether a cached,
 * possibly downscaled bitmap is large enough. Width and height report the larger of the bitmap's
 * real size and the stored size, and isUndersized never flags placeholders.
 */
package com.fenvivan.dockandshare.Caching;

import android.graphics.Bitmap;

import com.fenvivan.dockandshare.media.AlbumArt;

public class CachedBitmap {
    private Bitmap bitmap;
    private int width;
    private int height;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isAtLeast(int expectWidth, int expectHeight) {
        return (getWidth() >= expectWidth && getHeight() >= expectHeight);
    }

    public boolean isUndersized(int expectWidth, int expectHeight) {
        return !this.isPlaceholder() && !this.isAtLeast(expectWidth, expectHeight);
    }

    public boolean isPlaceholder() {
        return AlbumArt.isPlaceholder(bitmap);
    }

    /**
     * For example, a 200-pixel-wide bitmap stored with width 800 reports 800. With no bitmap, the
     * stored value is returned.
     */
    public int getWidth() {
        if (bitmap == null)
            return width;
        return (bitmap.getWidth() > width ? bitmap.getWidth() : width);
    }

    public int getHeight() {
        if (bitmap == null)
            return height;
        return (bitmap.getHeight() > height ? bitmap.getHeight() : height);
    }


    public CachedBitmap(Bitmap bitmap, int width, int height) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
    }
}
