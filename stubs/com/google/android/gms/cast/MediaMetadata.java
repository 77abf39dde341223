// Stand-in for Google Cast's MediaMetadata (served by no registry here): typed key/value metadata
// and images of a media item.
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;

public final class MediaMetadata {
    private final Bundle values = new Bundle();
    private final ArrayList<WebImage> images = new ArrayList<>();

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
