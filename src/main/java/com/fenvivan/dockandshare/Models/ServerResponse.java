/*
 * Carries the result of a ServerRequest back to the client and is serialized through MessageCodec
 * in toString, the same way requests are. Tasks fill the list and status fields, record failures
 * with setErrorInfo, and record timing in durationQueueTime and durationRunTime. Callers then test
 * success, timedOut and wasCancelled, which classify the stored error by exception type and code.
 */
package com.fenvivan.dockandshare.Models;

import com.fenvivan.dockandshare.Models.MediaSource.Container.Album;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Artist;
import com.fenvivan.dockandshare.Models.MediaSource.Container.PlayList;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.exception.ServerException;
import com.fenvivan.dockandshare.media.MessageCodec;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.fourthline.cling.model.action.ActionCancelledException;
import org.fourthline.cling.model.action.ActionException;

public class ServerResponse {

    public DeviceInfo deviceInfo;

    public ArrayList<MediaSourceItem> mediaSourceItems;

    public ArrayList<PlayList> availablePlayLists;

    public ArrayList<Album> availableAlbums;

    public ArrayList<Artist> availableArtists;

    public ArrayList<MediaSourceObject> mediaSourceObjects;

    public String searchCaps;

    public PlayQueue playQueue;

    public int volume;

    public int maxVolume;

    public String lanIPAddress;

    public int portAlbumArt;

    public boolean plChangesEnabled;

    public MediaSourceItem currentMediaSourceItem;
    public int currentPos = 0;
    /**
     * Stays STATE_IDLE unless player status is appended to the response.
     */
    public byte currentState = PlayerStatus.STATE_IDLE;

    public int queueNbrRequested;

    /**
     * Null means success. Within this class, setErrorInfo and clearErrorInfo are its only writers.
     */
    private ErrorInfo mErrorInfo = null;

    public long durationQueueTime = 0;

    public long durationRunTime = 0;

    public boolean queueRequestCapped = false;

    public boolean sharedDeviceHasPremium = false;

    @Override
    public String toString() {
        Gson gson = MessageCodec.createGson();
        return MessageCodec.encodeMessage(gson.toJson(this));
    }

    /**
     * Never returns null. With no error recorded it returns a new ErrorInfo holding a null
     * exception and ERROR_CODE_UNKNOWN, so callers should check success() first to tell the two
     * cases apart.
     */
    public ErrorInfo getErrorInfo() {

        if (mErrorInfo == null) {
            return new ErrorInfo();
        }
        return mErrorInfo;
    }

    public boolean success() {

        return mErrorInfo == null;
    }

    /**
     * Example: 1200 ms waiting in the queue plus 800 ms running gives 2000.
     */
    public long getTotalDuration() {
        return durationQueueTime + durationRunTime;
    }

    /**
     * @return true if the operation timed out
     */
    public boolean timedOut() {

        // Classifies by exception type first, so the same code can mean different things. A
        // ServerException compares against its own code, an ActionException is judged only by run
        // time, and any other error, including one with no exception, compares against
        // ERROR_TIMEOUT.
        if (mErrorInfo != null) {

            if (mErrorInfo.exception instanceof ServerException) {
                return mErrorInfo.errorCode == 15;
            } else if (mErrorInfo.exception instanceof ActionException) {

                // if it takes more than 30 seconds, consider it a timeout
                return durationRunTime > 30000;

            } else {
                return mErrorInfo.errorCode == ErrorInfo.ERROR_TIMEOUT;
            }
        }

        return false;
    }

    /**
     * @return true if the operation was cancelled
     */
    public boolean wasCancelled() {

        if (mErrorInfo != null) {

            // A ServerException checks two of its own codes, and any ActionCancelledException
            // counts as cancelled. Other errors, including one with no exception, compare against
            // ERROR_REQUEST_CANCELLED.
            if (mErrorInfo.exception instanceof ServerException) {
                return mErrorInfo.errorCode == 2002
                    || mErrorInfo.errorCode == 16;
            } else if (mErrorInfo.exception instanceof ActionCancelledException) {
                return true;
            } else {
                return mErrorInfo.errorCode == ErrorInfo.ERROR_REQUEST_CANCELLED;
            }
        }

        return false;
    }

    /**
     * Inner, non-static class, so each instance is tied to an enclosing ServerResponse. The
     * negative constants are defined here, while ServerException errors store their own codes in
     * errorCode.
     */
    public class ErrorInfo {

        public static final int ERROR_CODE_UNKNOWN = -1;
        public static final int ERROR_CODE_UPNP_SEARCH_UNSUPPORTED = -2;
        public static final int ERROR_CODE_NO_SONGS_FOUND = -3;
        public static final int ERROR_CODE_NO_CONNECTIVITY = -4;
        public static final int ERROR_REQUEST_CANCELLED = -5;
        public static final int ERROR_TIMEOUT = -6;
        public static final int ERROR_NETWORK_IO = -7;
        public static final int ERROR_CODE_UPNP_DEVICE_DISCONNECTED = -8;
        public static final int ERROR_USER_MSG = -10;
        public static final int ERROR_PREPARE = -11;
        public static final int ERROR_EMPTY_RESOURCE = -12;

        public Exception exception = null;

        public int errorCode = ERROR_CODE_UNKNOWN;

        public ErrorInfo() {
        }

        public ErrorInfo(Exception exception, int errorCode) {
            this.exception = exception;
            this.errorCode = errorCode;
        }
    }

    public void setErrorInfo(Exception exception, int errorCode) {
        mErrorInfo = new ErrorInfo(exception, errorCode);
    }

    /**
     * Makes success() return true again, and getErrorInfo falls back to a fresh default instance.
     */
    public void clearErrorInfo() {
        mErrorInfo = null;
    }
}
