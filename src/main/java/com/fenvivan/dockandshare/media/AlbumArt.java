/*
 * Builds album, playlist and artist artwork bitmaps from the device media store or a web URI, and
 * moves a bitmap across a stream in a small binary format. The factory methods decode each album's
 * art with BitmapFactory subsampling through decodeSampled. They then return it as is, shrink it
 * further, tile up to four images in a 2x2 grid, or cut up to four into side-by-side vertical
 * strips through composeBitmaps. A 1x1 bitmap stands for missing art, and isPlaceholder treats
 * null the same way. encodeBitmap writes a 13-byte header followed by raw pixels, which
 * readFromStream parses and rebuilds within an overall timeout.
 */
package com.fenvivan.dockandshare.media;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.fenvivan.dockandshare.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds one produced bitmap together with the id it was built from and which of the three art
 * kinds made it; only the bitmap is exposed after construction.
 */
public class AlbumArt {
    // Art kinds
    private static final int SINGLE = 1;
    private static final int GRID = 2;
    private static final int COLLAGE = 3;

    private String source;
    private int kind; 
    private Bitmap bitmap; 
    public Bitmap getBitmap() { return bitmap; }

    private AlbumArt(String source, int kind, Bitmap bitmap) {
        this.source = source;
        this.kind = kind;
        this.bitmap = bitmap;
    }

    /**
     * Yields the same byte layout that readFromStream parses, so a receiver can rebuild the
     * bitmap.
     */
    public byte[] serialize() {
        return encodeBitmap(bitmap);
    }
    /**
     * Layout, big-endian as ByteBuffer defaults: bytes 0-3 width, 4-7 height, byte 8 config code,
     * 9-12 pixel byte count, then the pixels. A null bitmap gives a bare 13-byte header with count
     * 0. Example: a 100x100 ARGB_8888 bitmap has 400 row bytes, so nRawBytes is 40000 and the
     * array is 40013 bytes.
     */
    public static byte[] encodeBitmap(Bitmap bitmap) {
        int nRawBytes = 0;
        if (bitmap != null)
            nRawBytes = bitmap.getRowBytes() * bitmap.getHeight();

        ByteBuffer buffer = ByteBuffer.allocate(13 + nRawBytes);
        buffer.putInt(0, (bitmap != null)  ? bitmap.getWidth() : 0);
        buffer.putInt(4, (bitmap != null)  ? bitmap.getHeight() : 0);
        buffer.put(8, configToByte(bitmap != null  ? bitmap.getConfig() : null));
        buffer.putInt(9, nRawBytes);

        if (bitmap != null) {
            ByteBuffer srcByteBuffer = ByteBuffer.allocate(nRawBytes);
            // The source buffer is sized to exactly rowBytes * height, which is what
            // copyPixelsToBuffer fills.
            bitmap.copyPixelsToBuffer(srcByteBuffer);
            // The absolute puts above leave the position at 0, so it must be moved past the header
            // before the relative bulk put, or the pixels would overwrite the header.
            buffer.position(13);
            buffer.put(srcByteBuffer.array());
        }

        return buffer.array();
    }

    /**
     * Wire codes for pixel configs; byteToConfig must stay the exact inverse, and 0 marks no
     * bitmap or an unsupported config, which the reader rejects unless the pixel count is 0.
     */
    private static byte configToByte(Bitmap.Config config) {
        if (config == null)
            return 0;
        switch (config) {
            case  ALPHA_8: return 1; 
            case ARGB_4444: return 2; 
            case RGB_565: return 4; 
            case ARGB_8888: return 3; 
            default: return 0;
        }
    }

    /**
     * Used only to check that the announced pixel count covers width*height pixels; any config
     * outside the three listed is counted as 4 bytes.
     */
    private static int bytesPerPixel(Bitmap.Config config) {
        switch (config) {
            case ALPHA_8: return 1;
            case ARGB_4444: return 2;
            case RGB_565: return 2;
            default: return 4;
        }
    }

    private static Bitmap.Config byteToConfig(byte b) {
        switch (b) {
            case 1: return Bitmap.Config.ALPHA_8;
            case 2: return Bitmap.Config.ARGB_4444;
            case 4: return Bitmap.Config.RGB_565;
            case 3: return Bitmap.Config.ARGB_8888;
            default: return null;
        }
    }

    /**
     * Reads the header and then the pixels, looping over partial reads. msTimeout bounds the whole
     * call from its start, and Integer.MAX_VALUE disables it. A SocketTimeoutException from one
     * read is swallowed so the loop retries until that overall limit passes. Interruption is
     * checked on each pass and raised as InterruptedException, which clears the flag. A pixel
     * count of 0 returns a placeholder without reading further.
     */
    public static Bitmap readFromStream(BufferedInputStream inputStream, int msTimeout) throws IOException, InterruptedException {
        Date timeStart = new Date();
        byte[] prologBytes = new byte[13];
        int nBytesOfImageHeaderInfo = 0;
        while(nBytesOfImageHeaderInfo < prologBytes.length) {
            if (isTimedOut(timeStart, msTimeout))
                throw new SocketTimeoutException();
            if (Thread.interrupted())
                throw new InterruptedException();
            try {
                int nreadThisTime = inputStream.read(prologBytes, nBytesOfImageHeaderInfo, prologBytes.length - nBytesOfImageHeaderInfo);
                if (nreadThisTime == -1)
                    throw new IOException("End of stream encountered before image characteristics");
                nBytesOfImageHeaderInfo += nreadThisTime;
            } catch(SocketTimeoutException ste) {
                // Keep trying until complete or overall timeout constraint is satisfied
            }
        }

        ByteBuffer dimBuffer = ByteBuffer.wrap(prologBytes);
        dimBuffer.position(0);

        int nRawBytes = dimBuffer.getInt(9);

        int width = dimBuffer.getInt(0);
        int height = dimBuffer.getInt(4);
        Bitmap.Config config = byteToConfig(dimBuffer.get(8));
        if (nRawBytes == 0)
            return AlbumArt.createPlaceholder();
        // The long cast keeps the product from overflowing int. Example: 10x10 ARGB_8888 needs 400
        // bytes, so an announced count of 399 is rejected while a larger count is accepted.
        if (nRawBytes < 0 || width <= 0 || height <= 0 || config == null
                || (long) width * height * bytesPerPixel(config) > nRawBytes)
            throw new IOException("Invalid image characteristics");

        // Grow the buffer only as data actually arrives
        ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(nRawBytes, 64 * 1024));
        // Each read is capped at 64 KiB and at what remains, so bytes after the announced pixel
        // data stay in the caller's stream.
        byte[] chunk = new byte[Math.min(nRawBytes, 64 * 1024)];

        int cumulative = 0;
        while(cumulative < nRawBytes) {
            if (isTimedOut(timeStart, msTimeout))
                throw new SocketTimeoutException();
            if (Thread.interrupted())
                throw new InterruptedException();
            try {
                int nReadThisTime = inputStream.read(chunk, 0, Math.min(chunk.length, nRawBytes - cumulative));
                if (nReadThisTime == -1)
                    throw new IOException("End of stream encountered before image received");
                received.write(chunk, 0, nReadThisTime);
                cumulative += nReadThisTime;
            } catch(SocketTimeoutException ste) {
                // Keep trying until complete or overall timeout constraint is satisfied
            }
        }
        // Pixels are copied in the sender's raw row order; the size check above guarantees enough
        // bytes for width*height pixels.
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(received.toByteArray()));
        return bitmap;
    }

    /**
     * Elapsed time is taken from the wall clock since timeStart; Integer.MAX_VALUE means no limit
     * at all.
     */
    private static boolean isTimedOut(Date timeStart, int msTimeout) {
        if (msTimeout == Integer.MAX_VALUE)
            return false;
        Date now = new Date();
        return (now.getTime() - timeStart.getTime() >= msTimeout);
    }

    /**
     * Decodes twice: first with inJustDecodeBounds to learn the stored size, then with the
     * resulting inSampleSize. The stream is reopened for the second pass because the first one
     * consumed it. Returns a placeholder when the media store has no art file; the second decode
     * can still return null if decoding fails.
     */
    private static Bitmap decodeSampled(String albumId, int width, int height, Context context) {
        InputStream stream = openAlbumArtStream(albumId, context);
        if (stream == null)
            return AlbumArt.createPlaceholder();

        BufferedInputStream bis = new BufferedInputStream(stream);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(bis, null, options);
        IoUtils.closeQuietly(bis);

        // Set the inSampleSize option for scaling and reload
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        bis = new BufferedInputStream(openAlbumArtStream(albumId, context));
        Bitmap bitmap = BitmapFactory.decodeStream(bis, null, options);
        IoUtils.closeQuietly(bis);

        return bitmap;
    }

    /**
     * Decode and return a bitmap sampled from a web uri.
     */
    public static Bitmap loadFromUri(Uri imageUri, int width, int height) {
        // Two HTTP connections are made, one to read the bounds and one to decode, because the
        // bounds pass consumes the first response. Any IOException, including the one
        // checkCancelled raises on interruption, makes the method return null, and the finally
        // block closes whatever the second pass opened.
        BufferedInputStream bis = null;
        HttpURLConnection con = null;

        try {
            con = openConnection(imageUri);
            checkCancelled();

            bis = new BufferedInputStream(con.getInputStream());
            final BitmapFactory.Options options = new BitmapFactory.Options();

            // Get the dimensions without loading
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bis, null, options);
            IoUtils.closeQuietly(bis);
            // The first connection is released here because con is reassigned below and the
            // finally block only sees the last one.
            con.disconnect();

            // Set the inSampleSize option for scaling, and reload the image
            options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, width, height);
            checkCancelled();

            con = openConnection(imageUri);
            checkCancelled();

            bis = new BufferedInputStream(con.getInputStream());
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeStream(bis, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            IoUtils.closeQuietly(bis);
            if (con != null)
                con.disconnect();
        }
    }

    /**
     * Turning interruption into an IOException routes it through loadFromUri's catch, so a
     * cancelled load returns null while the thread stays marked interrupted for its caller.
     */
    private static void checkCancelled() throws IOException {
        // Clears the interrupt flag, then restores it before aborting
        if (Thread.interrupted()) {
            Thread.currentThread().interrupt();
            throw new IOException("Task Cancelled");
        }

    }

    /**
     * Connecting waits at most 2 s and each read at most 5 s; connect() is called here so failures
     * surface as IOException before any stream is read.
     */
    private static HttpURLConnection openConnection(Uri imageUri) throws IOException {
        URL imageURL = new URL(imageUri.toString());
        HttpURLConnection con = (HttpURLConnection) imageURL.openConnection();
        con.setConnectTimeout(2000);
        con.setReadTimeout(5000);
        con.setDoInput(true);
        con.connect();
        return con;
    }

    /**
     * Keeps the subsampled bitmap as decoded, which can still be larger than width and height,
     * since sampling only divides by a whole-number factor chosen by rounding.
     */
    public static AlbumArt createSingle(String albumId, int width, int height, Context context) {
        Bitmap bitmap = decodeSampled(albumId, width, height, context);
        return new AlbumArt(albumId, SINGLE, bitmap);
    }

    /**
     * Unlike createSingle, a result still too large in either dimension is stretched to exactly
     * width x height, so the aspect ratio is not kept in that case.
     */
    public static AlbumArt createScaled(String albumId, int width, int height, Context context) {
        Bitmap bitmap = decodeSampled(albumId, width, height, context);

        // Further reduce size if necessary down to width and height
        if ( bitmap != null && (bitmap.getWidth() > width || bitmap.getHeight() > height) ) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        }
        return new AlbumArt(albumId, SINGLE, bitmap);
    }

    /**
     * Tiles art from the playlist's albums into a 2x2 grid on white. With fewer than four images
     * they repeat in order to fill all four cells; two images give A B on top and A B below.
     */
    public static AlbumArt createGridArt(String playlistId, int width, int height, Context context) {
        ArrayList<String> albumIds = MediaLibrary.getPlaylistAlbumIds(context, playlistId);
        if (null == albumIds || 0 == albumIds.size())
            return new AlbumArt(playlistId, GRID, AlbumArt.createPlaceholder());
        // Each tile is decoded for half the width minus one pixel. Example: width 200 decodes at
        // 99x99, and the cells span 0-99 and 101-200, leaving a gap between them.
        int sourceAlbumArtWidth = width / 2;
        int sourceAlbumArtHeight = sourceAlbumArtWidth;
        Bitmap[] bitmaps = new Bitmap[4];

        // Grab up to 4 or a single entry for a unique art
        int idx = 0;
        // A placeholder does not advance idx, so the next album overwrites that slot; the loop
        // stops once four real images are held.
        for( String albumId : albumIds) {
            bitmaps[idx] = decodeSampled(albumId, sourceAlbumArtWidth - 1, sourceAlbumArtHeight - 1, context);
            if (!isPlaceholder(bitmaps[idx]) && ++idx == 4)
                break;
        }
        if (0 == idx) // no art
            return new AlbumArt(playlistId, GRID, AlbumArt.createPlaceholder());
        final int count = idx;

        // Compose the album art on a white background
        Bitmap albumArt = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(albumArt);
        canvas.drawColor(context.getResources().getColor(R.color.white));
        RectF destRect = new RectF();

        idx = 0;
        // Cells run top-left, top-right, bottom-left, bottom-right; a null source rect stretches
        // the whole image into its cell.
        for (int drawCounter = 0; drawCounter < 4; ++drawCounter) {
            destRect.top = (drawCounter == 0 || drawCounter == 1) ? 0 : sourceAlbumArtHeight + 1;
            destRect.left = (drawCounter == 0 || drawCounter == 2) ? 0 : sourceAlbumArtWidth + 1;
            destRect.right = (drawCounter == 1 || drawCounter == 3) ? width : sourceAlbumArtWidth - 1;
            destRect.bottom = (drawCounter == 2 || drawCounter == 3) ? width : sourceAlbumArtWidth - 1;
            canvas.drawBitmap(bitmaps[idx], null, destRect, null);
            if (++idx == count)
                idx = 0;
        }
        return new AlbumArt(playlistId, GRID, albumArt);
    }

    /**
     * Gathers up to four of the artist's album images, decoded toward a width x width target, and
     * hands them to composeBitmaps to be drawn as vertical strips.
     */
    public static AlbumArt createCollageArt(String artistId, int width, int height, Context context) {
        ArrayList<String> albumIds = MediaLibrary.getArtistAlbumIds(context, artistId);
        if (null == albumIds || 0 == albumIds.size())
            return new AlbumArt(artistId, COLLAGE, AlbumArt.createPlaceholder());
        Bitmap[] bitmaps = new Bitmap[4];

        // Grab up to 4 or a single entry for a unique art
        int idx = 0;
        for( String albumId : albumIds) {
            bitmaps[idx] = decodeSampled(albumId, width, width, context);
            if (!isPlaceholder(bitmaps[idx]) && ++idx == 4)
                break;
        }
        if (0 == idx) // no art
            return new AlbumArt(artistId, COLLAGE, AlbumArt.createPlaceholder());
        // A placeholder left by the last album is not counted as an image by composeBitmaps.
        if (idx < 4)
            bitmaps[idx] = null;

        Bitmap artistArt = composeBitmaps(context, bitmaps, width, height);
        return new AlbumArt(artistId, COLLAGE, artistArt);
    }

    /**
     * With a count of 1, the top half of the bitmap is stretched over the whole width x height; a
     * null bitmap yields null.
     */
    public static Bitmap composeSingle(Context context, Bitmap bitmap, int width, int height) {
        return composeBitmaps(context, new Bitmap[] {bitmap}, width, height);
    }
    /**
     * Counts the non-null entries and draws the first count slots, so images must sit in the
     * leading slots with any nulls after them. Each image's slice from getSourceRect is stretched
     * into the strip from getDestRect.
     */
    public static Bitmap composeBitmaps(Context context, Bitmap[] bitmaps, int width, int height) {
        // First get the number of bitmaps to merge
        int count = 0;
        for (Bitmap bitmap : bitmaps)
            if (bitmap != null) { ++count; }

        if (count == 0)
            return null;

        // Create a white background canvas
        Bitmap artistArt = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(artistArt);
        canvas.drawColor(context.getResources().getColor(R.color.white));

        // Now do the merge differently based on count
        for (int idx = 0; idx < count; ++idx){
            Rect sourceRect = getSourceRect(count, idx, bitmaps[idx]);
            RectF destRect = getDestRect(count, idx, width, height);
            canvas.drawBitmap(bitmaps[idx], sourceRect, destRect, null);
        }
        return artistArt;
    }

    /**
     * For three images the first two show their left half, and for four the first three show their
     * left third; the last image, and both of two, is drawn whole through a null source.
     */
    private static Rect getSourceRect(int count, int idx, Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        switch(count) {
            case 1: return new Rect(0, 0, w, h/2); // top half of a single art
            case 2: return null;
            case 3:
                return (idx <= 1) ? new Rect(0, 0, w/2, h) // first half
                                  : null;                  // all remaining

            case 4:
                return (idx <= 2) ? new Rect(0, 0, w/3, h) // first third
                                  : null;         // the last
        }
        return null;
    }

    /**
     * The last image always covers the right half, and the earlier ones share the left half
     * evenly, each ending one pixel short of the next. Example: width 600 with four images gives
     * 0-99, 100-199, 200-299 and 300-600.
     */
    private static RectF getDestRect(int count, int idx, int width, int height) {
        switch(count) {
            case 1: return new RectF(0,          0, width,   height);// Fill to the full width
            case 2: return (idx == 0)
                              ? new RectF(0,          0, width/2 - 1, height)
                              : new RectF(width/2,    0, width      , height);

            case 3: return (idx == 0)
                              ? new RectF(0,             0, width/4 - 1, height)
                          : (idx == 1)
                              ? new RectF(width/4,       0, width/2 - 1, height)
                              : new RectF(width/2,       0, width      , height);

            case 4: return (idx == 0)
                              ? new RectF(0,             0, width/6 - 1, height)
                          : (idx == 1)
                              ? new RectF(width/6,       0, width*2/6 - 1, height)
                          : (idx == 2)
                              ? new RectF(width*2/6,     0, width/2 - 1, height)
                              : new RectF(width/2,       0, width      , height);
        }
        return null;
    }

    /**
     * isPlaceholder recognises any 1x1 bitmap, so a genuine 1x1 image is also treated as missing
     * art.
     */
    public static Bitmap createPlaceholder() {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
    }
    public static boolean isPlaceholder(Bitmap bitmap) {
        return (null == bitmap || (bitmap.getWidth() == 1 && bitmap.getHeight() == 1));
    }

    public static class ImageSize {
        public int width;
        public int height;
    }
    /**
     * Shrinks both sides by one common factor so the larger side equals the list maximum from
     * resources; sizes already within it come back unchanged. Example: maximum 200 and 800x400
     * give scale 0.25 and 200x100, with the int cast truncating.
     */
    public static ImageSize computeScaledSize(Context context, int width, int height) {
        ImageSize imageSize = new ImageSize();
        int maxSize = context.getResources().getDimensionPixelSize(R.dimen.albumart_max_size_for_lists);
        float scale = 1;
        if (Math.max(width, height) > maxSize)
            scale = (float) maxSize / Math.max(width, height);
        imageSize.width = (int) (width * scale);
        imageSize.height = (int) (height * scale);
        return imageSize;
    }

    /**
     * Builds the media store album art URI from the numeric album id and returns null when no art
     * file exists; a non-numeric id makes Long.parseLong throw NumberFormatException.
     */
    private static InputStream openAlbumArtStream(String albumId, Context context) {
        Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                Long.parseLong(albumId));
        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(albumArtUri);
        } catch (FileNotFoundException e) {
        }
        return stream;
    }

    /**
     * Takes the smaller of the rounded height and width ratios, so the sampled image stays roughly
     * at least the target size in the tighter dimension. Example: 1200x800 toward 300x300 gives
     * ratios 3 and 4, hence 3.
     */
    public static int calculateSampleSize(int bitmapWidth, int bitmapHeight, int desiredArtWidth, int desiredArtHeight) {
        int sampleSize = 1;
        if (bitmapHeight > desiredArtHeight || bitmapWidth > desiredArtWidth) {
            final int heightRatio = Math.round((float) bitmapHeight / (float) desiredArtHeight);
            final int widthRatio = Math.round((float) bitmapWidth / (float) desiredArtWidth);
            sampleSize = (heightRatio < widthRatio) ? heightRatio : widthRatio;
        }
        return sampleSize;
    }
}
