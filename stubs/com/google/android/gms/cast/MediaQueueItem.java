// Stand-in for Google Cast's MediaQueueItem (served by no registry here): an entry of the
// receiver's queue; the receiver gives it its item id when it is queued, and starts it at its start
// time (seconds).
package com.google.android.gms.cast;

public final class MediaQueueItem {
    public static final int INVALID_ITEM_ID = 0;

    private final MediaInfo media;
    private final int itemId;
    private final boolean autoplay;
    private final double preloadTime;
    private final double startTime;

    private MediaQueueItem(MediaInfo media, int itemId, boolean autoplay, double preloadTime, double startTime) {
        this.media = media;
        this.itemId = itemId;
        this.autoplay = autoplay;
        this.preloadTime = preloadTime;
        this.startTime = startTime;
    }

    public MediaInfo getMedia() { return media; }
    public int getItemId() { return itemId; }
    public boolean getAutoplay() { return autoplay; }
    /**
     * No getter for the preload time exists here, unlike the real getPreloadTime.
     */
    public double getStartTime() { return startTime; }

    /** The copy the receiver keeps, under its own item id. */
    MediaQueueItem withItemId(int id) {
        return new MediaQueueItem(media, id, autoplay, preloadTime, startTime);
    }

    public static final class Builder {
        private final MediaInfo media;
        private boolean autoplay = true;
        private double preloadTime;
        private double startTime;

        /**
         * A null media is accepted here, while the real Builder throws IllegalArgumentException
         * for it.
         */
        public Builder(MediaInfo media) {
            this.media = media;
        }

        public Builder setAutoplay(boolean autoplay) { this.autoplay = autoplay; return this; }
        public Builder setPreloadTime(double preloadTime) { this.preloadTime = preloadTime; return this; }
        public Builder setStartTime(double startTime) { this.startTime = startTime; return this; }

        public MediaQueueItem build() {
            return new MediaQueueItem(media, INVALID_ITEM_ID, autoplay, preloadTime, startTime);
        }
    }
}
