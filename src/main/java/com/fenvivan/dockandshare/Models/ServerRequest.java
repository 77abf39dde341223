/*
 * Builds a client command that is serialized to JSON, sent, parsed back on the sharing side and
 * then run against the connected media device or the active playback controller. The client calls
 * one builder method, which appends a request code to requestList and fills the fields that code
 * reads. Several fields, such as id, startPos, maxItems, audioItems and seekToPos, are shared
 * between codes. toString encodes the object through MessageCodec and fromJSONString rebuilds it.
 * processRequest acts on the first request code, queues the matching task with a callback, and
 * returns a ServerResponse decorated with the current playback status.
 */
package com.fenvivan.dockandshare.Models;

import android.content.Context;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Album;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Artist;
import com.fenvivan.dockandshare.Models.MediaSource.Container.FolderContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Genre;
import com.fenvivan.dockandshare.Models.MediaSource.Container.MediaSourceContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Container.PlayList;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.SettingsActivity;
import com.fenvivan.dockandshare.device.MediaSourceDevice;
import com.fenvivan.dockandshare.server.ShareServer;
import com.fenvivan.dockandshare.media.MessageCodec;
import com.fenvivan.dockandshare.media.WifiUtils;
import com.fenvivan.dockandshare.media.Premium;
import com.fenvivan.dockandshare.media.QueuedTask;
import com.fenvivan.dockandshare.media.MediaPlaybackController;
import com.fenvivan.dockandshare.playback.DeviceController;
import com.google.gson.Gson;

import java.util.ArrayList;

public class ServerRequest {

    private static final String DEBUG_TAG = "ServerRequest";

    /**
     * Source id reported by every callback created in processRequest, so all tasks queued for
     * remote requests report the same source.
     */
    private static final String BG_SOURCE_ID = "ServerRequest.processRequest";

    /**
     * Sent by the client. Its id selects the queue items that REQ_DISCONNECT and REQ_GET_IPINFO
     * ask the active source to remove. Its app version decides, at the end of processRequest,
     * whether the response keeps an app version.
     */
    public DeviceInfo deviceInfo;

    /**
     * Paging window for list and container requests: startPos is the first item index and maxItems
     * the page size. searchMedia sets only maxItems, so startPos keeps its default of zero on a
     * fresh request.
     */
    public int startPos, maxItems;
    /**
     * Target id shared by several codes: a container id for the song requests, an album, playlist
     * or artist id for the art requests, and a playlist id for playlist edits.
     */
    public String id;

    /**
     * When non-null under REQ_ADD_TO_PLAYLIST, processRequest creates a new playlist with this
     * name instead of adding to the playlist named by id. Under REQ_UPDATE_PLAYLIST_NAME it holds
     * the new name.
     */
    public String playListName;
    public ArrayList<String> playlistIds = null;

    /**
     * Item list for queue, play and playlist requests. The builder methods store the caller's list
     * reference as given.
     */
    public ArrayList<? extends MediaSourceItem> audioItems;
    public PlayQueue playQueue;
    /**
     * Position passed to seekTo for REQ_SEEK_TO. For REQ_PLAYSONG it is the position argument
     * passed to playListAt together with audioItems.
     */
    public int seekToPos = 0;

    public int newVolume;
    public int albumArtWidth, albumArtHeight;
    public String searchQuery;
    public int searchFlags;

    // move item within playlist
    public int fromPos, toPos;

    public MediaSourceItem audioItem;

    public MediaSourceContainer audioContainer;

    /**
     * Request codes in the order the builder methods were called. processRequest dispatches only
     * the first entry, so a second builder call on the same object only overwrites shared fields.
     * Example: calling setNewVolume and then setSeekToPos sends a volume change whose seekToPos is
     * never used.
     */
    public ArrayList<Integer> requestList = new ArrayList<>(3);

    /**
     * Transient, so Gson leaves it out of the JSON. It holds the response being built in
     * processRequest, and the callback's onComplete replaces it.
     */
    transient private ServerResponse mServerResponse = null;

    public static final int REQ_DISCONNECT = 1;
    public static final int REQ_PLAYSONG = 2;
    public static final int REQ_PLAYNEXT = 4;
    public static final int REQ_PLAYPREV = 5;
    public static final int REQ_ADDTOQUEUE_NEXT = 6;
    public static final int REQ_ADDTOQUEUE_LAST = 7;
    public static final int REQ_MOVE_TO_SONG = 8;
    public static final int REQ_REMOVE_SONG_FROM_QUEUE = 9;
    public static final int REQ_REMOVE_QUEUE = 10;
    public static final int REQ_SEEK_TO = 11;
    public static final int REQ_SET_VOLUME = 12;
    public static final int REQ_SET_PLAYQUEUE = 13;
    public static final int REQ_PAUSE = 14;
    public static final int REQ_GET_ALL_SONGS = 15;
    public static final int REQ_GET_ALBUM_ART = 16;
    public static final int REQ_GET_ALBUMS = 17;
    public static final int REQ_GET_ARTISTS = 18;
    public static final int REQ_GET_PLAYQUEUE = 19;
    public static final int REQ_GET_IPINFO = 20;
    public static final int REQ_GET_CURRENT_SONG = 21;
    public static final int REQ_SET_QUEUE_OPTIONS = 22;
    public static final int REQ_ADD_TO_PLAYLIST = 23;
    public static final int REQ_REMOVE_FROM_PLAYLIST = 24;
    public static final int REQ_REMOVE_PLAYLIST = 25;
    public static final int REQ_GET_PLAYLISTS = 27;
    public static final int REQ_UPDATE_PLAYLIST_NAME = 28;
    public static final int REQ_GET_PLAYLIST_ART = 29;
    public static final int REQ_GET_ARTIST_ART = 30;
    public static final int REQ_REORDER_PLAYLIST = 31;
    public static final int REQ_MOVE_SONG_IN_QUEUE = 32;

    // playing back artist, album, playlist, folder and genre
    public static final int REQ_GET_ARTIST_SONGS = 33;
    public static final int REQ_GET_ALBUM_SONGS = 34;
    public static final int REQ_GET_PLAYLIST_SONGS = 35;
    public static final int REQ_GET_FOLDER_SONGS = 36;
    public static final int REQ_BROWSE_CONTAINER = 37;
    // free text search
    public static final int REQ_SEARCH_MEDIA = 38;
    public static final int REQ_GET_GENRE_SONGS = 39;

    /**
     * Every builder method calls this before setting its own fields. Duplicate codes are kept.
     */
    public void addRequest(int theRequest) {

        requestList.add(theRequest);
    }

    public void getSongs(int startPos, int maxItems) {

        addRequest(REQ_GET_ALL_SONGS);
        this.startPos = startPos;
        this.maxItems = maxItems;
    }

    public void getAlbums(int startPos, int maxItems) {

        addRequest(REQ_GET_ALBUMS);
        this.startPos = startPos;
        this.maxItems = maxItems;
    }

    /**
     * Picks the song request code from the container's runtime type, trying Artist, Album,
     * PlayList, FolderContainer and then Genre; the first match wins. Only the id is stored, and
     * processRequest rebuilds a container of the same kind from it. A container of any other type
     * adds no code, but id and the window are still set.
     */
    public void getMediaContainerSongs(MediaSourceContainer theContainer, int startPos, int maxItems) {

        if (theContainer instanceof Artist) {
            addRequest(REQ_GET_ARTIST_SONGS);
        } else if (theContainer instanceof Album) {
            addRequest(REQ_GET_ALBUM_SONGS);
        } else if (theContainer instanceof PlayList) {
            addRequest(REQ_GET_PLAYLIST_SONGS);
        } else if (theContainer instanceof FolderContainer) {
            addRequest(REQ_GET_FOLDER_SONGS);
        } else if (theContainer instanceof Genre) {
            addRequest(REQ_GET_GENRE_SONGS);
        }
        id = theContainer.getId();

        this.startPos = startPos;
        this.maxItems = maxItems;
    }

    /**
     * Unlike getMediaContainerSongs, the whole container object is stored and sent. processRequest
     * hands it to the device's browseContainer together with the window.
     */
    public void browseContainer(MediaSourceContainer theContainer, int startPos, int maxItems) {

        addRequest(REQ_BROWSE_CONTAINER);
        audioContainer = theContainer;

        this.startPos = startPos;
        this.maxItems = maxItems;
    }

    public void getArtists(int startPos, int maxItems) {

        addRequest(REQ_GET_ARTISTS);
        this.startPos = startPos;
        this.maxItems = maxItems;
    }

    public void getPlaylists(int startPos, int maxItems) {

        addRequest(REQ_GET_PLAYLISTS);
        this.startPos = startPos;
        this.maxItems = maxItems;
    }

    /**
     * The three art requests share id and the albumArtWidth/albumArtHeight pair that holds the
     * requested size.
     */
    public void getAlbumArt(String theAlbumId, int theWidth, int theHeight) {

        addRequest(REQ_GET_ALBUM_ART);
        this.id = theAlbumId;
        this.albumArtWidth = theWidth;
        this.albumArtHeight = theHeight;
    }

    public void getPlaylistArt(String thePlaylistId, int theWidth, int theHeight) {

        addRequest(REQ_GET_PLAYLIST_ART);
        this.id = thePlaylistId;
        this.albumArtWidth = theWidth;
        this.albumArtHeight = theHeight;
    }

    public void getArtistArt(String theId, int theWidth, int theHeight) {

        addRequest(REQ_GET_ARTIST_ART);
        this.id = theId;
        this.albumArtWidth = theWidth;
        this.albumArtHeight = theHeight;
    }

    public void setPlayQueue(ArrayList<? extends MediaSourceItem> theItems) {

        addRequest(REQ_SET_PLAYQUEUE);
        this.audioItems = theItems;
    }

    /**
     * Creates playQueue on first use so it can carry the two options. processRequest reads them
     * back from playQueue for REQ_SET_QUEUE_OPTIONS.
     */
    public void setPlayQueueOptions(boolean theRepeatOption, boolean theShuffleOption) {

        addRequest(REQ_SET_QUEUE_OPTIONS);
        if (playQueue == null) {
            playQueue = new PlayQueue();
        }
        playQueue.setShuffleOption(theShuffleOption);
        playQueue.setRepeatOption(theRepeatOption);
    }

    public void setNewVolume(int newVolume) {

        addRequest(REQ_SET_VOLUME);
        this.newVolume = newVolume;
    }

    public void setSeekToPos(int seekToPos) {

        addRequest(REQ_SEEK_TO);
        this.seekToPos = seekToPos;
    }

    /**
     * playPosition is stored in seekToPos, the same field REQ_SEEK_TO uses; processRequest passes
     * it to playListAt.
     */
    public void play(ArrayList<? extends MediaSourceItem> audioItems, int playPosition) {

        addRequest(REQ_PLAYSONG);
        this.audioItems = audioItems;
        this.seekToPos = playPosition;
    }

    public void addToQueueNext(ArrayList<? extends MediaSourceItem> theAudioItems) {

        addRequest(REQ_ADDTOQUEUE_NEXT);
        this.audioItems = theAudioItems;
    }

    public void removeFromQueue(ArrayList<? extends MediaSourceItem> theAudioItems) {

        addRequest(REQ_REMOVE_SONG_FROM_QUEUE);
        this.audioItems = theAudioItems;
    }

    public void moveToItem(MediaSourceItem theAudioItem) {

        addRequest(REQ_MOVE_TO_SONG);
        audioItem = theAudioItem;
    }

    public void addToQueueLast(ArrayList<? extends MediaSourceItem> theAudioItems) {

        addRequest(REQ_ADDTOQUEUE_LAST);
        this.audioItems = theAudioItems;
    }

    /**
     * Uses the same code as addNewPlaylist. playListName is left unset, so on a fresh request
     * processRequest adds the items to the playlist named by id.
     */
    public void addToPlaylist(String thePlaylistId, ArrayList<? extends MediaSourceItem> theAudioItems) {

        addRequest(REQ_ADD_TO_PLAYLIST);
        this.id = thePlaylistId;
        this.audioItems = theAudioItems;
    }

    /**
     * Shares REQ_ADD_TO_PLAYLIST with addToPlaylist. Setting playListName is what makes
     * processRequest create a new playlist instead of adding to an existing one.
     */
    public void addNewPlaylist(String playListName, ArrayList<? extends MediaSourceItem> audioItems) {

        addRequest(REQ_ADD_TO_PLAYLIST);
        this.playListName = playListName;
        this.audioItems = audioItems;
    }

    public void removeFromPlaylist(String playListId, MediaSourceItem audioItem) {

        addRequest(REQ_REMOVE_FROM_PLAYLIST);
        this.id = playListId;
        this.audioItem = audioItem;
    }

    public void removePlaylist(ArrayList<String> thePlaylistIds) {

        addRequest(REQ_REMOVE_PLAYLIST);
        this.playlistIds = thePlaylistIds;
    }

    public void updatePlaylistName(String playListId, String newName) {

        addRequest(REQ_UPDATE_PLAYLIST_NAME);
        this.id = playListId;
        this.playListName = newName;
    }

    /**
     * fromPos and toPos are positions within the playlist named by id. They are passed unchanged
     * to the device's reorderPlaylistItem.
     */
    public void reorderPlaylistItem(String playListId, int fromPos, int toPos) {

        addRequest(REQ_REORDER_PLAYLIST);
        this.id = playListId;
        this.fromPos = fromPos;
        this.toPos = toPos;
    }

    /**
     * The item to move is named by audioItem rather than by a from position, so fromPos is left
     * untouched.
     */
    public void moveItemInQueue(MediaSourceItem audioItem, int toPos) {

        addRequest(REQ_MOVE_SONG_IN_QUEUE);
        this.audioItem = audioItem;
        this.toPos = toPos;
    }

    /**
     * theSearchType is stored as searchFlags and passed unchanged, with searchQuery and maxItems,
     * to the device's searchMedia.
     */
    public void searchMedia(String theSearchQuery, int theSearchType, int maxItems){

        addRequest(REQ_SEARCH_MEDIA);
        this.searchQuery = theSearchQuery;
        this.searchFlags = theSearchType;
        this.maxItems = maxItems;

    }
    /**
     * Serializes every non-transient field with the Gson from MessageCodec.createGson, then passes
     * the JSON through MessageCodec.encodeMessage.
     */
    @Override
    public String toString() {

        Gson gson = MessageCodec.createGson();
        return MessageCodec.encodeMessage(gson.toJson(this));
    }

    /**
     * Takes the JSON string as given: unlike toString, no MessageCodec encode or decode step is
     * applied. Fields missing from the JSON keep their initializers, such as the empty requestList
     * and a seekToPos of zero. A JSON null for requestList is tolerated later by processRequest.
     */
    public static ServerRequest fromJSONString(DockShareManager dockShareManager, String jsonString) {

        Gson gson = MessageCodec.createGson();
        ServerRequest serverRequest = gson.fromJson(jsonString, ServerRequest.class);

        return serverRequest;
    }

    /**
     * Library and playlist reads and edits go to the connected MediaSourceDevice, while playback
     * and queue commands go to the active DeviceController. Each becomes a serially executed
     * queued task that is given theCallback. Container song requests and REQ_GET_IPINFO fill the
     * response directly. The returned object is whatever mServerResponse holds after the switch:
     * the one passed to onComplete by then, or the fresh one created below. That object is then
     * decorated with the current playback status.
     */
    public ServerResponse processRequest(Context context, ShareServer theServer) {

        DockShareManager dockShareManager = DockShareManager.obtain(context);

        DeviceController activeSource = dockShareManager.getActiveSource();

        MediaSourceDevice device = dockShareManager.findConnectedDevice();

        // Delivers a task's result by replacing mServerResponse. requestFromActivityUIAction
        // returns false for every task queued here.
        QueuedTask.ResponseCallback theCallback = new QueuedTask.ResponseCallback() {

            @Override
            public void onComplete(ServerResponse serverResponse) {
                mServerResponse = serverResponse;
            }

            @Override
            public String getSourceId() {
                return BG_SOURCE_ID;
            }

            @Override
            public boolean requestFromActivityUIAction() {
                return false;
            }
        };

        // Reset before the switch, because the direct cases write into it and unknown codes must
        // still return a response.
        mServerResponse = new ServerResponse();

        // A null or empty requestList maps to 0, which matches no case, so only the status block
        // after the switch runs. Example: requestList [14, 11] gives theRequest 14 (REQ_PAUSE),
        // and the seek is never performed.
        Integer firstRequest = (requestList != null && !requestList.isEmpty()) ? requestList.get(0) : null;
        int theRequest = firstRequest != null ? firstRequest : 0;

        switch (theRequest) {

            case REQ_GET_ALL_SONGS:

                device.getSongs(startPos, maxItems, theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                break;

            case REQ_GET_ALBUMS:

                device.getAlbums(startPos, maxItems, theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                break;

            case REQ_GET_PLAYLISTS:

                device.getPlaylists(startPos, maxItems, theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                break;

            case REQ_GET_ARTISTS:

                device.getArtists(startPos, maxItems, theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                break;

            case REQ_GET_PLAYQUEUE:
                activeSource.refreshStatus(theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                break;

            case REQ_ADD_TO_PLAYLIST:

                // create a new playlist, or add the items to an existing one
                if (playListName != null) {

                    device.createPlaylistWithItems(playListName, audioItems, theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                } else {
                    device.addItemsToPlaylist(id, audioItems, theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                }
                break;

            case REQ_REMOVE_FROM_PLAYLIST:

                device.removeFromPlaylist(id, audioItem, theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                break;

            case REQ_REMOVE_PLAYLIST:

                device.removePlaylistsByIds(playlistIds, theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                break;

            case REQ_UPDATE_PLAYLIST_NAME:

                device.renamePlaylist(id, playListName, theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                break;

            // These five cases build a container from just the device and id, with the other
            // constructor arguments null or zero. They read one page of items straight into the
            // response with no queued task, so theCallback is not involved.
            case REQ_GET_ARTIST_SONGS:

                Artist artist = new Artist(device, id, null, 0);
                mServerResponse.mediaSourceItems = artist.getAudioItems(startPos, maxItems);
                break;

            case REQ_GET_ALBUM_SONGS:

                Album album = new Album(device, id, null, null, 0);
                mServerResponse.mediaSourceItems = album.getAudioItems(startPos, maxItems);
                break;

            case REQ_GET_PLAYLIST_SONGS:

                PlayList playList = new PlayList(device, id, null, null, null);
                mServerResponse.mediaSourceItems = playList.getAudioItems(startPos, maxItems);
                break;

            case REQ_GET_FOLDER_SONGS:

                FolderContainer folderContainer = new FolderContainer(id, null, 0, device);
                mServerResponse.mediaSourceItems = folderContainer.getAudioItems(startPos, maxItems);
                break;

            case REQ_GET_GENRE_SONGS:

                Genre genre = new Genre(device, id, null, 0);
                mServerResponse.mediaSourceItems = genre.getAudioItems(startPos, maxItems);
                break;

            case REQ_BROWSE_CONTAINER:

                device.browseContainer(audioContainer, startPos, maxItems, theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                break;

            case REQ_SET_PLAYQUEUE:

                activeSource.setQueue(audioItems, theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);

                break;

            case REQ_SET_QUEUE_OPTIONS:

                // playQueue is non-null only when setPlayQueueOptions ran or the JSON carried one;
                // without it this request queues nothing.
                if (playQueue != null) {
                    activeSource.setRepeatShuffle(playQueue.getRepeatOption(), playQueue.getShuffleOption(), theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                }
                break;

            case REQ_PAUSE:

                activeSource.pause(theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                break;

            case REQ_PLAYNEXT:

                activeSource.playNext(theCallback, false).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                break;

            case REQ_PLAYPREV:

                activeSource.playPrevious(theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                break;

            case REQ_SET_VOLUME:

                activeSource.setVolume(newVolume, theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                break;

            case REQ_SEEK_TO:

                activeSource.seekTo(seekToPos, theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                break;

            case REQ_PLAYSONG:

                activeSource.playListAt(audioItems, seekToPos, theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                break;

            case REQ_ADDTOQUEUE_NEXT:

                activeSource.addListToQueue(audioItems, true, theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                break;

            case REQ_ADDTOQUEUE_LAST:

                activeSource.addListToQueue(audioItems, false, theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                break;

            case REQ_MOVE_SONG_IN_QUEUE:

                activeSource.moveAudioItem(audioItem, toPos, theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                break;

            case REQ_REMOVE_SONG_FROM_QUEUE:

                activeSource.removeFromQueue(audioItems, theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                break;

            case REQ_MOVE_TO_SONG:

                activeSource.moveToItem(audioItem, theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                break;

            case REQ_REMOVE_QUEUE:

                activeSource.clearQueue(theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                break;

            case REQ_REORDER_PLAYLIST:

                device.reorderPlaylistItem(id, fromPos, toPos, theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                break;

            // Asks the active source to remove queue items for the id in deviceInfo. Without
            // deviceInfo nothing is queued.
            case REQ_DISCONNECT:

                if (deviceInfo != null) {
                    activeSource.removeDeviceItemsFromQueue(deviceInfo.getId(), theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                }
                break;

            case REQ_GET_IPINFO:

                // Answers directly with the LAN address, the server's stream port as portAlbumArt,
                // and the playlist-sharing setting. The removal task below is given a null
                // callback, so it cannot replace this response through onComplete.
                mServerResponse.lanIPAddress = WifiUtils.getLocalIpString(context);
                mServerResponse.portAlbumArt = theServer.getStreamPort();
                mServerResponse.plChangesEnabled = SettingsActivity.isPlaylistShared(context);
                appendCurrentSongToResponse(mServerResponse, activeSource);

                if (deviceInfo != null) {
                    activeSource.removeDeviceItemsFromQueue(deviceInfo.getId(), null).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                }
                break;

            case REQ_SEARCH_MEDIA:

                device.searchMedia(searchQuery, searchFlags, maxItems, theCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);
                break;
        }

        // Runs for every code, including unknown ones. If a callback has set mServerResponse to
        // null by now, this block is skipped and null is returned.
        if (mServerResponse != null) {

            appendCurrentSongToResponse(mServerResponse, activeSource);

            // The app version is cleared from the returned device info unless the client sent
            // deviceInfo with an app version of at least 21.
            if (deviceInfo == null || deviceInfo.getAppVersion() < 21) {

                mServerResponse.deviceInfo.clearAppVersion();
            }
        }

        return mServerResponse;
    }

    /**
     * Append the current song playing info for quick access by the client
     *
     * @param theResponse      response returned with song info
     * @param activeController source controller with status
     */
    private void appendCurrentSongToResponse(ServerResponse theResponse, DeviceController activeController) {

        // Device info comes from the active controller passed in, not from the requester's
        // deviceInfo.
        theResponse.deviceInfo = activeController.getDeviceInfo();
        theResponse.sharedDeviceHasPremium = Premium.isPremium();

        // Volume figures come from the MediaPlaybackController singleton, not from
        // activeController.
        MediaPlaybackController mediaPlaybackController = MediaPlaybackController.getInstance();
        theResponse.maxVolume = mediaPlaybackController.getMaxVolume();
        theResponse.volume = mediaPlaybackController.getStreamVolume();

        // Current item, position and state are all read from the PlayerStatus returned by a single
        // getStatus call.
        PlayerStatus status = activeController.getStatus();

        theResponse.currentMediaSourceItem = status.getCurrentMediaItem();
        theResponse.currentPos = status.getSongPos();
        theResponse.currentState = status.getState();
    }
}
