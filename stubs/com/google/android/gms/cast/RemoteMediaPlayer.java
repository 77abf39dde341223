// Stand-in for Google Cast's RemoteMediaPlayer (served by no registry here). A Cast receiver is a
// device, so this plays nothing: it keeps the receiver's queue and player state, accepts queue
// load/append/remove, play, pause, stop, seek and volume on a connected client, answers each at
// once, and reports the media status the command leads to through the listeners, on the main
// thread. While playing, the position runs with the clock up to the stream duration.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.util.ArrayList;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    public static final int RESUME_STATE_PLAY = 1;
    public static final int RESUME_STATE_PAUSE = 2;
    public static final int STATUS_FAILED = 2100;

    public interface MediaChannelResult extends Result {
    }

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnStatusUpdatedListener statusListener;
    private OnMetadataUpdatedListener metadataListener;

    private final ArrayList<MediaQueueItem> queue = new ArrayList<>();
    private int nextItemId = 1;
    private int currentItemId = MediaQueueItem.INVALID_ITEM_ID;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long position;
    private long playingSince;
    private double volume = 1.0;
    private boolean hasStatus;

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        statusListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        metadataListener = listener;
    }

    public String getNamespace() {
        return "urn:x-cast:com.google.cast.media";
    }

    /**
     * Incoming messages are ignored here, so the state changes only through this class's own
     * commands, while the real player updates its status from the receiver's messages.
     */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }

    /** The last status, or null before the first status request or command. */
    public synchronized MediaStatus getMediaStatus() {
        if (!hasStatus)
            return null;
        MediaQueueItem current = findItem(currentItemId);
        return new MediaStatus(playerState, idleReason, current == null ? null : current.getMedia(),
                getPosition(), volume, currentItemId, queue);
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        return answer(client, new Command() {
            @Override
            boolean run() {
                return true;
            }
        }, false);
    }

    public PendingResult<MediaChannelResult> queueLoad(GoogleApiClient client, final MediaQueueItem[] items,
                                                       final int startIndex, int repeatMode, JSONObject customData) {
        return answer(client, new Command() {
            @Override
            boolean run() {
                // The repeat mode and custom data are never kept or used here, and a null array or
                // out-of-range start index fails with STATUS_FAILED instead of the real
                // IllegalArgumentException.
                if (items == null || startIndex < 0 || startIndex >= items.length)
                    return false;
                queue.clear();
                for (MediaQueueItem item : items)
                    queue.add(item.withItemId(nextItemId++));
                MediaQueueItem start = queue.get(startIndex);
                currentItemId = start.getItemId();
                position = (long) (start.getStartTime() * 1000);
                setState(start.getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                        MediaStatus.IDLE_REASON_NONE);
                return true;
            }
        }, true);
    }

    public PendingResult<MediaChannelResult> queueAppendItem(GoogleApiClient client, final MediaQueueItem item,
                                                             JSONObject customData) {
        return answer(client, new Command() {
            @Override
            boolean run() {
                queue.add(item.withItemId(nextItemId++));
                return true;
            }
        }, false);
    }

    /** Removing the current item stops playback. */
    public PendingResult<MediaChannelResult> queueRemoveItems(GoogleApiClient client, final int[] itemIds,
                                                              JSONObject customData) {
        return answer(client, new Command() {
            @Override
            boolean run() {
                // An empty id array succeeds and changes nothing here, while the real method
                // throws IllegalArgumentException for a null or empty one.
                for (int id : itemIds) {
                    MediaQueueItem item = findItem(id);
                    if (item == null)
                        continue;
                    queue.remove(item);
                    if (id == currentItemId) {
                        currentItemId = MediaQueueItem.INVALID_ITEM_ID;
                        position = 0;
                        setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
                    }
                }
                return true;
            }
        }, true);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return answer(client, new Command() {
            @Override
            boolean run() {
                return hasMedia() && setState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
            }
        }, false);
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return answer(client, new Command() {
            @Override
            boolean run() {
                return hasMedia() && setState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
            }
        }, false);
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        return answer(client, new Command() {
            @Override
            boolean run() {
                return hasMedia() && setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
            }
        }, false);
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, final long positionMs, final int resumeState) {
        return answer(client, new Command() {
            @Override
            boolean run() {
                if (!hasMedia())
                    return false;
                int state = resumeState == RESUME_STATE_PLAY ? MediaStatus.PLAYER_STATE_PLAYING
                        : resumeState == RESUME_STATE_PAUSE ? MediaStatus.PLAYER_STATE_PAUSED : playerState;
                position = Math.max(0, positionMs);
                return setState(state, MediaStatus.IDLE_REASON_NONE);
            }
        }, false);
    }

    public PendingResult<MediaChannelResult> setStreamVolume(GoogleApiClient client, final double volume) {
        if (volume < 0 || volume > 1 || Double.isNaN(volume))
            throw new IllegalArgumentException("Volume cannot be " + volume);
        return answer(client, new Command() {
            @Override
            boolean run() {
                RemoteMediaPlayer.this.volume = volume;
                return true;
            }
        }, false);
    }

    private abstract static class Command {
        abstract boolean run();
    }

    /** Runs the command on the receiver's state and answers with its outcome. */
    private PendingResult<MediaChannelResult> answer(GoogleApiClient client, Command command, boolean mediaChanged) {
        if (client == null || !client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        boolean ok;
        synchronized (this) {
            hasStatus = true;
            ok = command.run();
        }
        final Status status = ok ? new Status(0) : new Status(STATUS_FAILED, "No media session for this command");
        if (ok) {
            final boolean notifyMetadata = mediaChanged;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (notifyMetadata && metadataListener != null)
                        metadataListener.onMetadataUpdated();
                    if (statusListener != null)
                        statusListener.onStatusUpdated();
                }
            });
        }
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    private boolean hasMedia() {
        return findItem(currentItemId) != null;
    }

    private MediaQueueItem findItem(int itemId) {
        for (MediaQueueItem item : queue) {
            if (item.getItemId() == itemId)
                return item;
        }
        return null;
    }

    private long getPosition() {
        long pos = position;
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING)
            pos += SystemClock.elapsedRealtime() - playingSince;
        MediaQueueItem current = findItem(currentItemId);
        long duration = current == null ? 0 : current.getMedia().getStreamDuration();
        // At the stream's end the position stops at the duration but the state stays playing; no
        // item ever buffers, finishes or advances to the next one here, unlike a real receiver,
        // which goes idle with IDLE_REASON_FINISHED or moves on through the queue.
        return duration > 0 ? Math.min(pos, duration) : pos;
    }

    /** Keeps the position run so far, then moves to the new state. */
    private boolean setState(int state, int reason) {
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING)
            position = getPosition();
        playerState = state;
        idleReason = reason;
        playingSince = SystemClock.elapsedRealtime();
        return true;
    }
}
