/*
 * Plays a queue of media items on this device using two Android MediaPlayer-based player slots:
 * one is current and the other can hold a prepared next item that is linked to the current player.
 * The QueueRenderer base drives playback through renderItem, stopPlayback, doPause, doSeekTo and
 * onNextChanged, and these create, prepare and release players in the slots under one shared lock.
 * Player callbacks for state changes, auto-advance switches, preparation and errors feed back into
 * the controller. They release finished players, link a prepared next player to the current one,
 * and publish status through updateStatus. The current player is the slot whose player has
 * auto-advance set, checking primary first.
 */
package com.fenvivan.dockandshare.playback;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.DeviceInfo;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.Models.PlayerStatus;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.media.DsCastMediaPlayer;
import com.fenvivan.dockandshare.media.ErrorReporter;
import com.fenvivan.dockandshare.media.MediaPlaybackController;

public class LocalPlaybackController extends QueueRenderer implements DsCastMediaPlayer.CastPlayerListener {
    private MediaPlaybackController playbackController;
    /**
     * The two slots take turns: the slot whose player auto-advances is current, and the other
     * holds the next item. Either slot may be null.
     */
    private DsCastMediaPlayer primaryPlayer;
    private DsCastMediaPlayer secondaryPlayer;
    private Context context = null;
    /**
     * Guards both player slots. Java monitors are reentrant, so releasePlayer and preparePlayer can
     * lock again when called from inside another locked block.
     */
    private final Object lock = new Object();
    /**
     * Set only after onDestroy paused playback successfully. onResume reads and clears it, and any
     * new start of playback clears it too.
     */
    private boolean pausedOnDestroy = false;

    public LocalPlaybackController(final Context context, final DockShareManager manager) {
        super(context, manager, DeviceInfo.getDeviceInfo(context));
        this.context = context;
        playbackController = MediaPlaybackController.getInstance();
    }


    /**
     * Returns primary when it auto-advances, otherwise secondary when it does. If both slots are
     * empty it returns the null primary, and if players exist but none auto-advances it returns
     * null.
     */
    private DsCastMediaPlayer getCurrentPlayer() {
        return selectPlayer(false, null, null);
    }

    /**
     * With force false this only looks up the current player. With force true it replaces the
     * chosen slot with a new auto-advancing player for item and starts preparing it, recording any
     * failure in response. Example: primary exists but does not auto-advance and secondary is
     * empty, so force picks the secondary slot and leaves primary untouched.
     */
    private DsCastMediaPlayer selectPlayer(boolean force, final MediaSourceItem item, final ServerResponse response) {
        DsCastMediaPlayer player = null;

        if ((primaryPlayer != null && primaryPlayer.isAutoAdvance())
                || (primaryPlayer == null && secondaryPlayer == null)) {
            if (force) {
                releasePlayer(primaryPlayer);
                primaryPlayer = createPlayer(item);
                primaryPlayer.setAutoAdvance(true);
            }
            player = primaryPlayer;
        }
        else if ((secondaryPlayer != null && secondaryPlayer.isAutoAdvance()) || force) {
            if (force) {
                releasePlayer(secondaryPlayer);
                secondaryPlayer = createPlayer(item);
                secondaryPlayer.setAutoAdvance(true);
            }
            player = secondaryPlayer;
        }
        if (force) {
            preparePlayer(player, response);
        }

        return player;
    }

    private DsCastMediaPlayer getNextPlayer() {
        return selectOtherPlayer(false, null, null);
    }

    /**
     * Picks the slot opposite the current one: secondary when primary auto-advances, otherwise
     * primary. With force, the slot's old player is released and replaced by a player for item
     * without auto-advance set, which is then prepared.
     */
    private DsCastMediaPlayer selectOtherPlayer(boolean force, final MediaSourceItem item, final ServerResponse response) {
        DsCastMediaPlayer player = primaryPlayer;
        if (primaryPlayer != null && primaryPlayer.isAutoAdvance()) {
            player = secondaryPlayer;
            if (force) {
                releasePlayer(secondaryPlayer);
                secondaryPlayer = createPlayer(item);
                player = secondaryPlayer;
            }
        }
        else {
            if (force) {
                releasePlayer(primaryPlayer);
                primaryPlayer = createPlayer(item);
                player = primaryPlayer;
            }
        }
        if (force) {
            preparePlayer(player, response);
        }

        return player;
    }


    /**
     * Compares item with each slot's item, primary first. A null result means no existing player
     * holds the item and startPlayback must create one.
     */
    private DsCastMediaPlayer findPlayerForItem(final MediaSourceItem item) {
        if (primaryPlayer != null && MediaSourceObject.equals(item, primaryPlayer.getMediaItem())) {
            return primaryPlayer;
        }
        else if (secondaryPlayer != null && MediaSourceObject.equals(item, secondaryPlayer.getMediaItem())) {
            return secondaryPlayer;
        }
        else {
            return null;
        }
    }


    /**
     * A partial wake lock keeps the CPU running during playback with the screen off. Registering
     * this controller as listener routes every player's callbacks to the methods below.
     */
    private DsCastMediaPlayer createPlayer(final MediaSourceItem mediaItem) {
        DsCastMediaPlayer player = new DsCastMediaPlayer(context, mediaItem);
        player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setListener(this);
        return player;
    }


    @Override
    public void onStateChanged(final DsCastMediaPlayer player, final byte state) {
        // 10: playback of the item has completed
        if (state == 10) {
            // When the finished player has no linked next player, the queue is asked to play its
            // next item. Everything is released and the stopped status published only if that
            // request fails.
            if (!player.hasNextPlayer() && !doPlayNext(true).success()) {
                releaseAll();
                updateStatus();
            }
            // The finished player is released in every case, which also clears its slot.
            releasePlayer(player);
        }
        else if (player.isAutoAdvance()) {
            // Other state changes are published only for the current player, so a next player that
            // is still preparing does not overwrite the status.
            updateStatus();
        }
    }


    @Override
    public void onAutoAdvanceChanged(final DsCastMediaPlayer player) {
        // Auto advance on one player, so release the other one.
        if (player != primaryPlayer && primaryPlayer != null) {
            releasePlayer(primaryPlayer);
        }
        if (player != secondaryPlayer && secondaryPlayer != null) {
            releasePlayer(secondaryPlayer);
        }
        // Tell others about the change.
        final ServerResponse response = new ServerResponse();
        // The newly current item is passed to the base through moveTo, and its response is not
        // inspected.
        moveTo(player.getMediaItem(), response);
        updateStatus();
    }


    @Override
    public int getDeviceType() {
        return 1;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Status is published on start even when no player exists yet.
        updateStatus();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both players are released, so playback after a later start needs new players.
        releaseAll();
    }

    @Override
    protected void renderItem(final MediaSourceItem mediaItem, final int seekMsec, final ServerResponse response) {
        startPlayback(response, mediaItem, seekMsec);
    }

    @Override
    protected String getItemError(final MediaSourceItem mediaItem, final int code) {
        return null;
    }

    @Override
    protected void stopPlayback(final ServerResponse response) {
        // With both slots empty, updateStatus publishes position 0 and the play queue's current
        // item.
        releaseAll();
        updateStatus();
    }

    @Override
    protected ServerResponse doPause() {
        ServerResponse response = new ServerResponse();
        synchronized (lock) {
            DsCastMediaPlayer player = getCurrentPlayer();
            // Only a current player in a playable state is paused. Otherwise the error response
            // lets callers such as onDestroy see that nothing was paused, and the status is
            // refreshed.
            if (player != null && player.isPlayable()) {
                player.pause();
            }
            else {
                response.setErrorInfo(new UnsupportedOperationException("No media player in pauseable state; state=" + (player == null ? "null" : player.getPlaybackState())), ServerResponse.ErrorInfo.ERROR_CODE_UNKNOWN);
                updateStatus();
            }
        }
        return response;
    }

    @Override
    protected ServerResponse doSetVolume(final int volume) {
        // Volume goes to the shared MediaPlaybackController stream rather than a player, so it
        // applies to whichever slot is current.
        playbackController.setStreamVolume(volume);
        return new ServerResponse();
    }

    @Override
    protected int getVolume() {
        return playbackController.getMaxVolume();
    }

    @Override
    protected ServerResponse doSeekTo(final int pos) {
        ServerResponse response = new ServerResponse();
        synchronized (lock) {
            DsCastMediaPlayer player = getCurrentPlayer();
            if (player == null) {
                // With no current player, a player is forced for the play queue's current audio
                // item and paused, so seeking loads the item without starting sound.
                player = selectPlayer(true, getCurrentItem(null), response);
                player.pause();
            }
            player.seekTo(pos);
            // The status position is set to the requested pos right away instead of waiting for
            // onSeekCompleted.
            PlayerStatus status = getStatus();
            status.setPos(pos);
            setStatus(status);
        }
        return response;
    }

    private void startPlayback(final ServerResponse response, final MediaSourceItem mediaItem, final int seekMsec) {
        synchronized (lock) {
            DsCastMediaPlayer player = findPlayerForItem(mediaItem);
            // A player that already holds the item, such as the prepared next player, is reused if
            // it is seekable or playing. It is promoted to auto-advance so it becomes current.
            if (player != null && (player.isSeekable() || player.isPlaying())) {
                player.setAutoAdvance(true);
                // Only positive offsets seek, so with 0 a reused player continues from its own
                // position.
                if (seekMsec > 0) {
                    player.seekTo(seekMsec);
                }
                // Without audio focus the reused player is left in whatever state it had.
                if (playbackController.requestAudioFocus()) {
                    pausedOnDestroy = false;
                    if (!player.isPlaying()) {
                        player.play(response);
                    }
                }
            }
            else {
                player = selectPlayer(true, mediaItem, response);
                // Seek and play are attempted only when preparePlayer recorded no error. If audio
                // focus is refused, the new player is paused instead.
                if (response.success()) {
                    if (seekMsec > 0) {
                        player.seekTo(seekMsec);
                    }
                    if (playbackController.requestAudioFocus()) {
                        pausedOnDestroy = false;
                        player.play(response);
                    }
                    else {
                        player.pause();
                    }
                }
            }
        }
    }

    /**
     * The player, item, position and state are read under the lock, then handed to the base
     * updateStatus outside it, so base code runs without holding the lock.
     */
    private void updateStatus() {
        byte state;
        int currentPosition;
        MediaSourceItem currentItem;
        synchronized (lock) {
            DsCastMediaPlayer player = getCurrentPlayer();
            currentItem = getCurrentItem(player);
            currentPosition = (player != null) ? player.getCurrentPosition() : 0;
            state = PlayerStatus.getStateFromDsCastMediaPlayerState((player == null) ? (byte) 1 : player.getPlaybackState());
        }
        updateStatus(currentItem, currentPosition, state);
    }

    private MediaSourceItem getCurrentItem(final DsCastMediaPlayer player) {
        // Without a player, the item comes from the play queue's current audio item. clone() is
        // returned in either case, and null stays null.
        MediaSourceItem currentItem = (player == null) ? getPlayQueue().getCurrentAudioItem() : player.getMediaItem();
        return (currentItem == null) ? null : currentItem.clone();
    }

    /**
     * The slot is cleared by reference identity after release, so a player in neither slot is only
     * released. Null releases nothing and never clears a non-null slot.
     */
    private void releasePlayer(final MediaPlayer player) {
        synchronized (lock) {
            if (player != null) {
                player.release();
            }
            if (player == primaryPlayer) {
                primaryPlayer = null;
            }
            else if (player == secondaryPlayer) {
                secondaryPlayer = null;
            }
        }
    }

    private void releaseAll() {
        // releasePlayer accepts empty slots, so both calls are made unconditionally.
        releasePlayer(primaryPlayer);
        releasePlayer(secondaryPlayer);
    }

    private void preparePlayer(final DsCastMediaPlayer player, final ServerResponse response) {
        synchronized (lock) {
            if (player != null && player.getMediaItem() != null) {
                final MediaSourceItem.ResourceInfo resInfo = player.getMediaItem().getResourceInfoForRenderer(this);
                try {
                    // Items on this device are opened through the Context and Uri, and other items
                    // by their URI string.
                    if (player.getMediaItem().onThisDevice()) {
                        player.setDataSource(context, resInfo.getUri());
                    }
                    else {
                        player.setDataSource(resInfo.getUri().toString());
                    }
                    // prepareAsync returns at once, and readiness arrives later through
                    // onPlayerPrepared.
                    player.prepareAsync();
                }
                catch (Exception e) {
                    // Failures are stored in response with ERROR_PREPARE, and callers check
                    // response.success() before seeking, playing or linking.
                    response.setErrorInfo(e, ServerResponse.ErrorInfo.ERROR_PREPARE);
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onSeekCompleted(final DsCastMediaPlayer player) {
        updateStatus();
    }

    @Override
    public boolean onPlayerError(final DsCastMediaPlayer player, final int type, final int extra) {
        // Errors are reported only for the current player, so a failing next player is not
        // reported here. The error type goes to notifyItemChanged, and extra becomes the response
        // error code.
        if (player.isAutoAdvance()) {
            final MediaSourceItem currentItem = player.getMediaItem();
            final ServerResponse response = new ServerResponse();
            response.setErrorInfo(new RuntimeException("Android MediaPlayer onError; errorType=" + type + "; errorExtra=" + extra), extra);
            ErrorReporter.reportError("Local Playback Error", this, response, currentItem);
            if (currentItem != null) {
                notifyItemChanged(currentItem, type);
            }
        }
        return true;
    }

    @Override
    public boolean onPlayerInfo(final DsCastMediaPlayer player, final int what, final int extra) {
        return true;
    }

    @Override
    public void onPlayerPrepared(final DsCastMediaPlayer player) {
        synchronized (lock) {
            // Only a prepared player in the non-current slot is linked as the current player's
            // next player.
            if (getNextPlayer() == player) {
                final DsCastMediaPlayer currentPlayer = getCurrentPlayer();
                if (currentPlayer != null) {
                    currentPlayer.setNextPlayer(player);
                }
            }
        }
    }

    @Override
    public void onNextChanged(final MediaSourceItem mediaItem, final ServerResponse response) {
        synchronized (lock) {
            final DsCastMediaPlayer currentPlayer = getCurrentPlayer();
            if (currentPlayer == null) {
                // Without a current player there is nothing to chain a next item to.
                return;
            }
            if (mediaItem == null) {
                // A null next item unlinks the next player but leaves its slot and player alive.
                currentPlayer.setNextPlayer(null);
            }
            else {
                final DsCastMediaPlayer nextPlayer = getNextPlayer();
                if (nextPlayer != null && mediaItem.equals(nextPlayer.getMediaItem()) && nextPlayer.isReady()) {
                    // Nothing is rebuilt when the other slot already holds an equal item that is
                    // ready. Example: A is current and B is ready in the other slot. A change to B
                    // returns here, while a change to C replaces that slot with a player for C and
                    // links it.
                    return;
                }
                final DsCastMediaPlayer newNextPlayer = selectOtherPlayer(true, mediaItem, response);
                if (response.success()) {
                    currentPlayer.setNextPlayer(newNextPlayer);
                }
            }
        }
    }

    @Override
    public void onResume() {
        synchronized (lock) {
            if (pausedOnDestroy) {
                DsCastMediaPlayer player = getCurrentPlayer();
                // Playback resumes only if onDestroy's pause succeeded and the current player is
                // still seekable. The flag is cleared in both cases.
                if (player != null && player.isSeekable()) {
                    player.play(new ServerResponse());
                }
                pausedOnDestroy = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        synchronized (lock) {
            pausedOnDestroy = false;
            if (doPause().success()) {
                // The flag is set only when the pause succeeded, so onResume never starts playback
                // that was not running.
                pausedOnDestroy = true;
            }
        }
    }

    @Override
    public boolean supportsSource(final String sourceMime) {
        // Only audio/x-ms-wma is refused, compared case-insensitively. Any other string, including
        // null, is accepted.
        return !"audio/x-ms-wma".equalsIgnoreCase(sourceMime);
    }

}
