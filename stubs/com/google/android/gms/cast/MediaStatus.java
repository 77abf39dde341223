// Stand-in for Google Cast's MediaStatus (served by no registry here): a snapshot of the receiver's
// player state, current item, position, volume and queue.
package com.google.android.gms.cast;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one receiver snapshot whose values are all set by the package-private constructor, which
 * copies the given queue list so later changes to the caller's list do not reach it; getIndexById
 * scans that copy in order and gives null when no item has the id.
 */
public final class MediaStatus {
    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;
    public static final int IDLE_REASON_INTERRUPTED = 3;
    public static final int IDLE_REASON_ERROR = 4;

    private final int playerState;
    private final int idleReason;
    private final MediaInfo mediaInfo;
    private final long streamPosition;
    private final double streamVolume;
    private final int currentItemId;
    private final List<MediaQueueItem> queueItems;

    MediaStatus(int playerState, int idleReason, MediaInfo mediaInfo, long streamPosition, double streamVolume,
                int currentItemId, List<MediaQueueItem> queueItems) {
        this.playerState = playerState;
        this.idleReason = idleReason;
        this.mediaInfo = mediaInfo;
        this.streamPosition = streamPosition;
        this.streamVolume = streamVolume;
        this.currentItemId = currentItemId;
        this.queueItems = new ArrayList<>(queueItems);
    }

    public int getPlayerState() { return playerState; }
    public int getIdleReason() { return idleReason; }
    public MediaInfo getMediaInfo() { return mediaInfo; }
    public long getStreamPosition() { return streamPosition; }
    public double getStreamVolume() { return streamVolume; }
    public int getCurrentItemId() { return currentItemId; }
    public List<MediaQueueItem> getQueueItems() { return queueItems; }
    public int getQueueItemCount() { return queueItems.size(); }

    /** The queue index of the item with this id, or null. */
    public Integer getIndexById(int itemId) {
        for (int i = 0; i < queueItems.size(); i++) {
            if (queueItems.get(i).getItemId() == itemId)
                return i;
        }
        return null;
    }
}
