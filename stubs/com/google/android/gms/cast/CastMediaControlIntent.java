// Stand-in for Google Cast's CastMediaControlIntent (served by no registry here): the media route
// control category of Cast remote playback.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    private CastMediaControlIntent() {
    }

    public static String categoryForRemotePlayback() {
        return "com.google.android.gms.cast.CATEGORY_CAST_REMOTE_PLAYBACK";
    }
}
