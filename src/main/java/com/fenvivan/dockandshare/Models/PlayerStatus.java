/*
 * Records a player's state, current media item and playback position together with the time they
 * were captured, so a cached status can be read later. While playing, getSongPos extrapolates the
 * position from the time elapsed since that capture, and setState and setPos refresh the capture
 * time so the extrapolation restarts from the stored value. Static helpers translate UPnP
 * transport states and numeric player codes into the four STATE_ constants.
 */
package com.fenvivan.dockandshare.Models;

import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.playback.UpnpRenderer;

import java.util.Date;

import org.fourthline.cling.support.model.TransportState;

public class PlayerStatus {

    public static final byte STATE_BUFFERING = 2;
    public static final byte STATE_IDLE = 4;
    public static final byte STATE_PAUSED = 3;
    public static final byte STATE_PLAYING = 1;
    /**
     * Capture time of songPos; getSongPos and getCacheAge measure from it.
     */
    private Date time;
    private MediaSourceItem mCurrentMediaItem;
    private byte state;
    /**
     * Treated as milliseconds, since elapsed wall-clock milliseconds are added to it.
     */
    private int songPos;

    public PlayerStatus(MediaSourceItem currentMediaItem, int pos, byte state)
    {
        this.time = new Date();
        mCurrentMediaItem = (currentMediaItem!=null)?currentMediaItem.clone():null;
        this.songPos = pos;
        this.state = state;
    }

    public PlayerStatus(ServerResponse serverResponse)
    {
        this.time = new Date();
        mCurrentMediaItem = (serverResponse.currentMediaSourceItem!=null)?serverResponse.currentMediaSourceItem.clone():null;
        this.songPos = serverResponse.currentPos;
        this.state = serverResponse.currentState;
    }

    public PlayerStatus(PlayerStatus cachePlayerStatus)
    {
        if(cachePlayerStatus!=null) {
            this.time = new Date(cachePlayerStatus.time.getTime());
            this.mCurrentMediaItem = (cachePlayerStatus.mCurrentMediaItem!=null)?cachePlayerStatus.mCurrentMediaItem.clone():null;
            this.songPos = cachePlayerStatus.songPos;
            this.state = cachePlayerStatus.state;
        }
        else {
            // A null source gives capture time 0, so getCacheAge returns the whole time since the
            // epoch; state is idle, with no item and position 0.
            this.time = new Date(0);
            this.state = PlayerStatus.STATE_IDLE;
        }
    }

    public MediaSourceItem getCurrentMediaItem() {
        return mCurrentMediaItem;
    }

    public int getSongPos() {
        int returnPos = songPos;
        // Only while playing does the position advance: e.g. songPos 30000 captured 2500 ms ago
        // gives 32500, capped at the item's duration.
        if(mCurrentMediaItem!=null&&isPlaying()) {
            Date currentTime = new Date();
            returnPos+=(int)(currentTime.getTime()-this.time.getTime());
            long audioDuration = mCurrentMediaItem.getNativeResourceInfo().getDuration();
            if(returnPos>audioDuration) {
                returnPos = (int)audioDuration;
            }
        }
        return returnPos;
    }

    public byte getState() {
        return state;
    }

    public String getStateDesc() {
        switch(getState()) {
            case PlayerStatus.STATE_IDLE:
                return "Idle";
            case PlayerStatus.STATE_PAUSED:
                return "Paused";
            case PlayerStatus.STATE_PLAYING:
                return "Playing";
            case PlayerStatus.STATE_BUFFERING:
                return "Buffering";
            default:
                return "Uknown - "+getState();
        }
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public boolean isBuffering() {
        return state == STATE_BUFFERING;
    }

    public boolean isActiveState() {
        return isPlaying()||isBuffering();
    }

    public boolean isIdle() {
        return state == STATE_IDLE;
    }

    public boolean isPaused() {
        return state == STATE_PAUSED;
    }

    /**
     * Milliseconds since the capture time, which setPos and setState refresh.
     */
    public long getCacheAge() {
        Date currentTime = new Date();
        return (currentTime.getTime()-this.time.getTime());
    }

    public boolean setState(byte newState) {
        if(state!=newState) {
            // Freezes the extrapolated position before the state changes, so pausing keeps the
            // point reached rather than the older stored value.
            this.setPos(getSongPos());
            this.state = newState;
            return true;
        }
        return false;
    }

    /**
     * Returns whether the item changed, by equals, or when none was held, whether a non-null item
     * is given. The object is stored as given, and position and capture time are not reset.
     */
    public boolean setMediaItem(MediaSourceItem mediaItem) {
        boolean isDiff;
        if(mCurrentMediaItem!=null) {
            isDiff = !mCurrentMediaItem.equals(mediaItem);
        }
        else {
            isDiff = (mediaItem!=null);
        }
        this.mCurrentMediaItem = mediaItem;
        return isDiff;
    }

    public void setPos(int newPos) {
        this.songPos = newPos;
        this.time = new Date();
    }

    public Date getCacheDate() {
        return this.time;
    }

    /**
     * States not listed, such as TRANSITIONING, keep whatever state the renderer's current status
     * already reports.
     */
    public static byte getStateFromTransportState(TransportState transportState, UpnpRenderer renderer) {
        switch (transportState) {
            case PLAYING:
                return PlayerStatus.STATE_PLAYING;
            case PAUSED_PLAYBACK:
            case PAUSED_RECORDING:
                return PlayerStatus.STATE_PAUSED;
            case STOPPED:
            case NO_MEDIA_PRESENT:
                return PlayerStatus.STATE_IDLE;
        }
        return renderer.getStatus().getState();
    }

    public static byte getStateFromDsCastMediaPlayerState(byte dsState)
    {
        // Codes 4 to 6 give buffering, 7 playing and 8 paused; every other code, listed or not,
        // gives idle.
        switch(dsState) {
            case 1:
            case 3:
                return PlayerStatus.STATE_IDLE;
            case 4:
            case 5:
            case 6:
                return PlayerStatus.STATE_BUFFERING;
            case 7:
                return PlayerStatus.STATE_PLAYING;
            case 8:
                return PlayerStatus.STATE_PAUSED;
            case 2:
            case 9:
            case 10:
                return PlayerStatus.STATE_IDLE;
            default:
                return PlayerStatus.STATE_IDLE;
        }
    }

    public static byte getStateFromMediaStatus(int status) {
        // 2 gives playing, 4 buffering and 3 paused; any other value gives idle.
        switch(status) {
            case 2:
                return PlayerStatus.STATE_PLAYING;
            case 4:
                return PlayerStatus.STATE_BUFFERING;
            case 3:
                return PlayerStatus.STATE_PAUSED;
        }
        return PlayerStatus.STATE_IDLE;
    }
}
