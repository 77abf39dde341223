/*
 * Serves this device's own music library as a media source. Each request handler first calls
 * touch() to stamp the activity time and get a fresh ServerResponse. It then either fills one
 * field of that response from a MediaLibrary query or applies a playlist edit through
 * MediaLibrary. Paging arguments (offset, numRequested) pass through unchanged. The only state
 * shared between calls is lastActivityTime, which getLastActivityTime exposes and onServerStopped
 * resets.
 */
package com.fenvivan.dockandshare.device;

import android.content.Context;
import android.graphics.Bitmap;

import com.fenvivan.dockandshare.Models.DeviceInfo;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Album;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Artist;
import com.fenvivan.dockandshare.Models.MediaSource.Container.FolderContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Genre;
import com.fenvivan.dockandshare.Models.MediaSource.Container.MediaSourceContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Container.PlayList;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.media.AlbumArt;
import com.fenvivan.dockandshare.media.MediaLibrary;

import java.util.ArrayList;
import java.util.Date;

/**
 * This phone's own music library (type 1), read from and edited in the media store through
 * MediaLibrary. It is also the data source the share server serves; every request stamps the
 * activity time that the server's idle check reads.
 */
public class LocalMediaSource extends MediaSourceDevice {
	/**
	 * Passed to every MediaLibrary and AlbumArt call; the same Context also reaches the
	 * superclass.
	 */
	private final Context context;
	/**
	 * Starts at construction, so a new source counts as just active. Only touch() and
	 * onServerStopped change it afterwards.
	 */
	private Date lastActivityTime = new Date();

	public LocalMediaSource(Context context) {
		super(context, DeviceInfo.getDeviceInfo(context));
		this.context = context;
	}

	public Date getLastActivityTime() {
		return lastActivityTime;
	}

	/**
	 * Resetting to now means any idle time read after a stop is measured from the stop, not from
	 * the last request.
	 */
	public void onServerStopped() {
		lastActivityTime = new Date();
	}

	/**
	 * Every handler calls this before its MediaLibrary call, so the time is stamped even when that
	 * call then throws.
	 */
	private ServerResponse touch() {
		lastActivityTime = new Date();
		return new ServerResponse();
	}

	@Override
	public int getDeviceType() {
		return DeviceInfo.TYPE_ANDROID_DEVICE;
	}

	@Override
	public boolean isConnected() {
		// The local library is always reachable, so there is no disconnected case.
		return true;
	}

	@Override
	protected ServerResponse sendGetPlaylists(int offset, int numRequested) {
		ServerResponse response = touch();
		response.availablePlayLists = MediaLibrary.getPlaylists(context, this, null, offset, numRequested);
		return response;
	}

	@Override
	protected ServerResponse sendGetSongs(int offset, int numRequested) {
		ServerResponse response = touch();
		// Copying into a new ArrayList<MediaSourceItem> gives the response field a list of its
		// declared element type.
		response.mediaSourceItems = new ArrayList<MediaSourceItem>(MediaLibrary.getAllSongs(context, this, offset, numRequested));
		return response;
	}

	@Override
	protected ServerResponse sendGetArtists(int offset, int numRequested) {
		ServerResponse response = touch();
		response.availableArtists = MediaLibrary.getArtists(context, this, null, offset, numRequested);
		return response;
	}

	@Override
	protected ServerResponse sendGetAlbums(int offset, int numRequested) {
		ServerResponse response = touch();
		response.availableAlbums = MediaLibrary.getAlbums(context, this, null, offset, numRequested);
		return response;
	}

	@Override
	protected ServerResponse sendGetContainerSongs(MediaSourceContainer container, int offset, int numRequested) {
		ServerResponse response = touch();
		String id = container.getId();
		ArrayList<? extends MediaSourceItem> songs;
		// Chooses the MediaLibrary query by the container's runtime class, keyed by the container
		// id. Any other MediaSourceContainer subclass throws UnsupportedOperationException, so a
		// new container type needs its own branch here.
		if (container instanceof Album)
			songs = MediaLibrary.getSongsByAlbum(context, this, id, offset, numRequested);
		else if (container instanceof Artist)
			songs = MediaLibrary.getSongsByArtist(context, this, id, offset, numRequested);
		else if (container instanceof PlayList)
			songs = MediaLibrary.getPlaylistSongs(context, this, id, offset, numRequested);
		else if (container instanceof Genre)
			songs = MediaLibrary.getSongsByGenre(context, this, id, offset, numRequested);
		else if (container instanceof FolderContainer)
			songs = MediaLibrary.getSongsInFolder(context, this, id, offset, numRequested);
		else
			throw new UnsupportedOperationException("Unrecognized container type: " + container.getClass().getName());
		// Widens the wildcard list from whichever branch ran to the response's element type.
		response.mediaSourceItems = new ArrayList<MediaSourceItem>(songs);
		return response;
	}

	@Override
	protected ServerResponse sendBrowseContainer(MediaSourceContainer container, int offset, int numRequested) {
		ServerResponse response = touch();
		// Unlike sendGetContainerSongs, this passes the whole container and returns mixed child
		// objects rather than only songs.
		response.mediaSourceObjects = MediaLibrary.getContainerChildren(context, this, container, offset, numRequested);
		return response;
	}

	/** The second argument carries the media type flags (1 songs, 2 albums, 4 artists, 8 playlists, 16 genres). */
	@Override
	protected ServerResponse sendSearchMedia(String query, int flags, int limit) {
		ServerResponse response = touch();
		// Query, flags and limit go to MediaLibrary unchanged; the flags may be combined, so 3
		// asks for songs and albums together.
		response.mediaSourceObjects = MediaLibrary.getItemsByFlags(context, this, query, flags, limit);
		return response;
	}

	@Override
	protected ServerResponse sendAddToPlaylist(String playlistId, ArrayList<? extends MediaSourceItem> items) {
		ServerResponse response = touch();
		// Only the item ids reach MediaLibrary, in the same order as the items.
		MediaLibrary.addToPlaylist(context, playlistId, idsOf(items));
		return response;
	}

	@Override
	protected ServerResponse sendCreatePlaylist(String playlistName, ArrayList<? extends MediaSourceItem> items) {
		ServerResponse response = touch();
		// The id returned by createPlaylist feeds straight into addToPlaylist, so the playlist is
		// created before any item is added.
		MediaLibrary.addToPlaylist(context, MediaLibrary.createPlaylist(context, playlistName), idsOf(items));
		return response;
	}

	@Override
	protected ServerResponse sendRemoveFromPlaylist(String playlistId, MediaSourceItem itemToRemove) {
		ServerResponse response = touch();
		MediaLibrary.removeFromPlaylist(context, playlistId, itemToRemove.getId());
		return response;
	}

	@Override
	protected ServerResponse sendRemovePlaylists(ArrayList<String> playlistIdsToBeRemoved) {
		ServerResponse response = touch();
		// Ids are deleted one at a time in list order; an empty list only stamps the activity
		// time.
		for (String id : playlistIdsToBeRemoved)
			MediaLibrary.deletePlaylist(context, id);
		return response;
	}

	@Override
	protected ServerResponse sendRenamePlaylist(String playlistId, String name) {
		ServerResponse response = touch();
		MediaLibrary.renamePlaylist(context, playlistId, name);
		return response;
	}

	@Override
	public ServerResponse sendReorderPlaylistItem(String playlistId, int oldIndex, int newIndex) {
		ServerResponse response = touch();
		// A false result from movePlaylistItem is reported through the response as an
		// IndexOutOfBoundsException rather than thrown. The message names only oldIndex.
		if (!MediaLibrary.movePlaylistItem(context, playlistId, oldIndex, newIndex))
			response.setErrorInfo(new IndexOutOfBoundsException("Cannot move playlist item " + oldIndex), ServerResponse.ErrorInfo.ERROR_CODE_UNKNOWN);
		return response;
	}

	/** Songs and albums by their bitmap id, playlists as a grid, artists as a collage. */
	@Override
	protected Bitmap fetchBitmap(MediaSourceObject object, int width, int height) {
		// Each AlbumArt factory receives the object's bitmap id and the requested size. Any bitmap
		// type other than 1 to 3 yields no bitmap at all.
		switch (object.getBitmapType()) {
			case 1:
				return AlbumArt.createSingle(object.getBitmapId(), width, height, context).getBitmap();
			case 2:
				return AlbumArt.createGridArt(object.getBitmapId(), width, height, context).getBitmap();
			case 3:
				return AlbumArt.createCollageArt(object.getBitmapId(), width, height, context).getBitmap();
			default:
				return null;
		}
	}

	@Override
	protected boolean hasSecondaryCache() {
		return false;
	}

	/**
	 * Presizes the list to items.size(); a null element throws NullPointerException at getId.
	 */
	private static ArrayList<String> idsOf(ArrayList<? extends MediaSourceItem> items) {
		ArrayList<String> ids = new ArrayList<String>(items.size());
		for (MediaSourceItem item : items)
			ids.add(item.getId());
		return ids;
	}
}
