// Stand-in for Google Cast's MediaMetadata (served by no registry here): typed key/value metadata
// and images of a media item.
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;

public final class MediaMetadata {
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_ARTIST = "com.google.android.gms.cast.metadata.ARTIST";
    public static final String KEY_ALBUM_TITLE = "com.google.android.gms.cast.metadata.ALBUM_TITLE";
    public static final String KEY_TRACK_NUMBER = "com.google.android.gms.cast.metadata.TRACK_NUMBER";

    private final Bundle values = new Bundle();
    private final ArrayList<WebImage> images = new ArrayList<>();

    /**
     * The media type is not kept and the images have no getter here, unlike the real getMediaType
     * and getImages.
     */
    public MediaMetadata(int mediaType) {
    }

    public void putString(String key, String value) {
        values.putString(key, value);
    }

    public void putInt(String key, int value) {
        values.putInt(key, value);
    }

    public String getString(String key) {
        return values.getString(key);
    }

    public void addImage(WebImage image) {
        images.add(image);
    }
}
