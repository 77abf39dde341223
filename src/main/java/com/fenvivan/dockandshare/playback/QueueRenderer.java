package com.fenvivan.dockandshare.playback;

import android.content.Context;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.DeviceInfo;
import com.fenvivan.dockandshare.Models.LocalPlayQueue;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.Models.PlayQueue;
import com.fenvivan.dockandshare.Models.PlayerStatus;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.SettingsActivity;

import java.util.ArrayList;

/**
 * Implements a DeviceController that renders Items on an item queue
 */
public abstract class QueueRenderer extends DeviceController {
    private Context context = null;
    private PlayQueue playQueue = null;
    private boolean awaitingNext = true;

    public QueueRenderer(Context context, DockShareManager shareManager, DeviceInfo selectedDevice) {
        super(context, shareManager, selectedDevice);

        this.context = context;
        playQueue = LocalPlayQueue.getInstance(context);
    }

    protected PlayQueue getPlayQueue() { return playQueue; }

    /**
     * This starts playback of given MediaSourceItem to the AudioRenderer.
     *
     * @param audioItem MediaSourceItem to start playback on.
     * @param startTime The initial start time for the item.
     */
    private void playItem(MediaSourceItem audioItem, int startTime, ServerResponse response) {
        // A null item also takes this branch. Playback is stopped before the error is set, and
        // the -12 error code reaches listeners through notifyItemChanged.
        if (audioItem == null || audioItem.getResourceInfoForRenderer(this).isEmpty()) {
            // No supported resources for this item.
            stopPlayback(response);
            response.clearErrorInfo();
            response.setErrorInfo(
                    new UnsupportedOperationException("Unsupported audio format"),
                    ServerResponse.ErrorInfo.ERROR_EMPTY_RESOURCE);
            notifyItemChanged(audioItem, response.getErrorInfo().errorCode);

        } else {
            renderItem(audioItem, startTime, response);

            // awaitingNext is true at construction and after onStart. Only the first item rendered
            // after that announces the next item unconditionally. Later changes go through
            // notifyNextChanged, which fires only when the next item actually differs.
            if (awaitingNext) {
                // First item rendered since start: announce the next item once
                awaitingNext = false;
                if (response.success()) {
                    onNextChanged(getPlayQueue().getNextAudioItem(), response);
                    // Error info left by the onNextChanged notification is cleared, so the
                    // returned response reflects only the rendering result.
                    response.clearErrorInfo();
                }
            }
        }
    }

    @Override
    public void onStart() {
        this.awaitingNext = true;
    }

    @Override
    protected final ServerResponse doPlayItems(ArrayList<? extends MediaSourceItem> items, int secondsFromStart) {
        ServerResponse response = new ServerResponse();

        if (items != null && items.size() > 0) {
            // The next item is captured before the queue is changed, so notifyNextChanged can
            // compare against it afterwards.
            MediaSourceItem nextItem = playQueue.getNextAudioItem();
            response.queueNbrRequested = items.size();

            MediaSourceItem current;

            // A single item that is already current leaves the queue untouched and is replayed
            // from secondsFromStart, with no capping reported.
            if (items.size() == 1 && items.get(0).equals(playQueue.getCurrentAudioItem())) {
                // Requested item is already the current one.
                current = items.get(0);
                response.queueRequestCapped = false;
            } else {
                // setNext reports whether the request was capped. The queue then advances onto the
                // first inserted item.
                response.queueRequestCapped = playQueue.setNext(items, true);
                current = playQueue.moveNext();
            }

            if (current != null) {
                playItem(current, secondsFromStart, response);
            }
            if (response.success()) {
                notifyNextChanged(nextItem, response);
                response.clearErrorInfo();
            }
        }
        return response;
    }

    @Override
    protected final ServerResponse doAddToQueue(ArrayList<? extends MediaSourceItem> items, boolean playNext) {
        ServerResponse response = new ServerResponse();

        if (items != null && items.size() > 0) {
            MediaSourceItem nextItem = playQueue.getNextAudioItem();
            response.queueNbrRequested = items.size();

            if (playNext) {
                response.queueRequestCapped = playQueue.setNext(items, false);

            } else {
                response.queueRequestCapped = playQueue.addAudioItem(items);
            }

            // When nothing was current, the first newly available item starts at 0. If moveNext
            // returns null, playItem reports it as unsupported.
            if (playQueue.getCurrentAudioItem() == null) {
                playItem(playQueue.moveNext(), 0, response);
            }
            notifyNextChanged(nextItem, response);
        }
        return response;
    }

    @Override
    protected final ServerResponse doPlayNext(boolean restartQueue) {
        ServerResponse response = new ServerResponse();

        MediaSourceItem nextItem = playQueue.getNextAudioItem();
        // A null item means the queue has nothing further. This yields error -10 and no playback.
        MediaSourceItem item = playQueue.moveNext(restartQueue);
        if (item == null) {
            response.setErrorInfo(
                    new UnsupportedOperationException("No additional songs in queue"),
                    ServerResponse.ErrorInfo.ERROR_USER_MSG);

        } else {
            playItem(item, 0, response);
        }
        if (response.success()) {
            notifyNextChanged(nextItem, response);
            response.clearErrorInfo();
        }
        return response;
    }

    @Override
    protected final ServerResponse doMoveToItem(MediaSourceItem item) {
        ServerResponse response = new ServerResponse();
        MediaSourceItem nextItem = playQueue.getNextAudioItem();
        // If the item is not found in the queue, error -1 is returned and playback is left as it
        // was.
        if (playQueue.moveTo(item)) {
            playItem(playQueue.getCurrentAudioItem(), 0, response);
            if (response.success()) {
                notifyNextChanged(nextItem, response);
                response.clearErrorInfo();
            }
        } else {
            UnsupportedOperationException exception = new UnsupportedOperationException(
                    "Unable to move to mediaItem requested in queue");
            response.setErrorInfo(exception, ServerResponse.ErrorInfo.ERROR_CODE_UNKNOWN);
        }
        return response;
    }

    /**
     * Moves directly to requested item in queue
     *
     * @param item     Item in queue to move to.
     * @param response The response for onNextChanged(MediaSourceItem, ServerResponse) notification.
     * @return True if the queue moved to the item, false otherwise
     */
    protected final boolean moveTo(MediaSourceItem item, ServerResponse response) {
        // Unlike doMoveToItem, this only repositions the queue and notifies. It does not start
        // playback.
        MediaSourceItem nextItem = playQueue.getNextAudioItem();
        boolean hasItem = playQueue.moveTo(item);
        if (hasItem) {
            notifyNextChanged(nextItem, response);
        }
        return hasItem;
    }

    @Override
    protected final ServerResponse doRemoveItems(ArrayList<? extends MediaSourceItem> items) {
        MediaSourceItem nextItem = playQueue.getNextAudioItem();

        playQueue.remove(items);

        // Removing items may change the current item, so refreshStatus restarts playback when
        // needed.
        ServerResponse response = refreshStatus();
        if (response.success()) {
            notifyNextChanged(nextItem, response);
        }
        return response;
    }

    @Override
    protected final ServerResponse doRemoveDeviceItems(String deviceId) {
        MediaSourceItem nextItem = playQueue.getNextAudioItem();

        playQueue.removeItemsOnDevice(deviceId);

        ServerResponse response = refreshStatus();
        if (response.success()) {
            notifyNextChanged(nextItem, response);
        }
        return response;
    }

    /**
     * If the queue is empty, playback is only stopped. If the queue's current item differs from the
     * player's, a playing or buffering player restarts on it at 0, and a paused one is just
     * stopped. If they match, nothing is sent.
     */
    private ServerResponse refreshStatus() {
        ServerResponse response = new ServerResponse();
        MediaSourceItem current = playQueue.getCurrentAudioItem();

        if (current == null) {
            stopPlayback(response);

        } else {
            PlayerStatus status = getStatus();
            if (!current.equals(status.getCurrentMediaItem())) {
                if (status.isPlaying() || status.isBuffering()) {
                    playItem(current, 0, response);

                } else {
                    stopPlayback(response);
                }
            }

        }
        return response;
    }

    @Override
    protected final ServerResponse doPlayPrevious() {
        ServerResponse response = new ServerResponse();

        MediaSourceItem nextItem = playQueue.getNextAudioItem();
        MediaSourceItem item = playQueue.movePrev();
        if (item != null) {
            playItem(item, 0, response);
        }
        if (response.success()) {
            notifyNextChanged(nextItem, response);
            response.clearErrorInfo();
        }
        return response;
    }

    @Override
    protected final ServerResponse doSetQueue(ArrayList<? extends MediaSourceItem> items) {
        ServerResponse response = new ServerResponse();

        MediaSourceItem nextItem = playQueue.getNextAudioItem();
        // A null list counts as zero requested items. doClearQueue relies on this.
        response.queueNbrRequested = items == null ? 0 : items.size();

        response.queueRequestCapped = playQueue.replaceAll(items);

        MediaSourceItem item = playQueue.moveNext();
        // An empty queue after replacement stops playback without starting any.
        if (item == null) {
            stopPlayback(response);

        } else {
            playItem(item, 0, response);
        }

        if (response.success()) {
            notifyNextChanged(nextItem, response);
            response.clearErrorInfo();
        }
        return response;
    }

    @Override
    protected final ServerResponse doClearQueue() {
        // Passing null empties the queue.
        return doSetQueue(null);
    }

    @Override
    protected final ServerResponse doSetRepeatShuffle(boolean repeat, boolean shuffle) {
        // Shuffle or repeat can change which item comes next.
        MediaSourceItem nextItem = playQueue.getNextAudioItem();
        playQueue.setShuffleOption(shuffle);
        playQueue.setRepeatOption(repeat);
        // The options are also saved to settings, so they apply beyond this controller.
        SettingsActivity.setQueueShuffle(context, shuffle);
        SettingsActivity.setQueueRepeat(context, repeat);

        ServerResponse emptyResponse = new ServerResponse();
        notifyNextChanged(nextItem, emptyResponse);
        // The caller receives a queue snapshot, not the response used for the notification.
        return doRefreshStatus();
    }

    @Override
    protected final ServerResponse doMoveAudioItem(MediaSourceItem audioItem, int itemIndex) {
        ServerResponse response = new ServerResponse();

        MediaSourceItem nextItem = playQueue.getNextAudioItem();
        if (playQueue.moveItem(audioItem, itemIndex)) {
            notifyNextChanged(nextItem, response);

        } else {
            final String message = "Unable to move mediaItem in queue to position: " + itemIndex;
            response.setErrorInfo(new UnsupportedOperationException(message), ServerResponse.ErrorInfo.ERROR_CODE_UNKNOWN);
        }
        return response;
    }

    @Override
    protected final ServerResponse doRefreshStatus() {
        ServerResponse response = new ServerResponse();
        // A new PlayQueue built from the live queue is returned rather than the live instance
        // itself.
        response.playQueue = new PlayQueue(playQueue);
        return response;
    }

    private void notifyNextChanged(MediaSourceItem previousNextItem, ServerResponse response) {
        MediaSourceItem nextItem = playQueue.getNextAudioItem();
        // onNextChanged fires only when the next item differs from the one captured before the
        // change.
        if (!MediaSourceObject.equals(previousNextItem, nextItem)) {
            onNextChanged(nextItem, response);
        }
    }

    /**
     * Handles playback of given MediaSourceItem
     *
     * @param audioItem     MediaSourceItem to start playback on.
     * @param secondsOffset The time to seek to before playback.
     * @param response      The response that receives any error.
     */
    protected abstract void renderItem(MediaSourceItem audioItem, int secondsOffset,
                                       ServerResponse response);

    /**
     * Called when the 'next' item to play changes.
     *
     * @param nextItem The new next MediaSourceItem in the queue.
     * @param response The response for item changed notification.
     */
    protected void onNextChanged(MediaSourceItem nextItem, ServerResponse response) {}

    /**
     * Stops playback on the renderer.
     *
     * @param response The response that receives any error.
     */
    protected abstract void stopPlayback(ServerResponse response);

    @Override
    public final boolean isConnected() {
        // Always ready
        return true;
    }
}
