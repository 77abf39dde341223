/*
 * Maps the device's library and playlist operations onto a SocketRendererClient. Each send method
 * builds a fresh ServerRequest, sets exactly one operation on it with the given arguments, and
 * passes back sendRequest's response unchanged. No retry or caching happens here. fetchBitmap
 * chooses an art call from the object's bitmap type, or decodes a bundled icon without any
 * request. Every call goes through the connection and context given to the constructor.
 */
package com.fenvivan.dockandshare.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenvivan.dockandshare.Models.DeviceInfo;
import com.fenvivan.dockandshare.Models.MediaSource.Container.MediaSourceContainer;
import com.fenvivan.dockandshare.Models.MediaSource.DeviceIcon;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.Models.ServerRequest;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.playback.SocketRendererClient;

import java.util.ArrayList;

/**
 * Media source reached through a SocketRendererClient. Each send method wraps one ServerRequest
 * and returns the client's response.
 */
public class CastMediaSource extends MediaSourceDevice {
	/**
	 * Both fields are transient, so Gson and Java serialization skip them. The custom serializer
	 * writes only the id anyway.
	 */
	private transient SocketRendererClient connection = null;
	private transient Context context = null;

	/**
	 * Device info is read from the client before anything is stored, so connection must not be
	 * null.
	 */
	public CastMediaSource(Context context, SocketRendererClient connection) {
		super(context, connection.getDeviceInfo());
		this.context = context;
		this.connection = connection;
	}
	
	@Override
	public DeviceIcon getIcon() {
		return new DeviceIcon(this);
	}

	@Override
	public boolean isConnected() {
		// Counts as connected only while the client reports playlist changes enabled.
		return connection.isPlChangesEnabled();
	}

	@Override
	protected ServerResponse sendRemovePlaylists(ArrayList<String> playlistIdsToBeRemoved) {
		ServerRequest request = new ServerRequest();
		request.removePlaylist(playlistIdsToBeRemoved);
		// The list of ids goes into the request as given, so an empty list still sends a request.
		return connection.sendRequest(request);
	}

	@Override
	protected ServerResponse sendAddToPlaylist(String playlistId, ArrayList<? extends MediaSourceItem> items) {
		ServerRequest request = new ServerRequest();
		request.addToPlaylist(playlistId, items);
		return connection.sendRequest(request);
	}

	@Override
	protected ServerResponse sendCreatePlaylist(String playlistName, ArrayList<? extends MediaSourceItem> items) {
		ServerRequest request = new ServerRequest();
		request.addNewPlaylist(playlistName, items);
		return connection.sendRequest(request);
	}

	@Override
	protected ServerResponse sendRemoveFromPlaylist(String playlistId, MediaSourceItem itemToRemove) {
		ServerRequest request = new ServerRequest();
		request.removeFromPlaylist(playlistId, itemToRemove);
		return connection.sendRequest(request);
	}

	@Override
	protected ServerResponse sendRenamePlaylist(String playlistId, String newName) {
		ServerRequest request = new ServerRequest();
		request.updatePlaylistName(playlistId, newName);
		return connection.sendRequest(request);

	}

	@Override
	public ServerResponse sendReorderPlaylistItem(String playlistId, int oldIndex, int newIndex) {
		ServerRequest request = new ServerRequest();
		request.reorderPlaylistItem(playlistId, oldIndex, newIndex);
		return connection.sendRequest(request);
	}

	@Override
	protected ServerResponse sendGetPlaylists(int offset, int numRequested) {
		ServerRequest request = new ServerRequest();
		request.getPlaylists(offset, numRequested);
		return connection.sendRequest(request);
	}

	/**
	 * Height comes before width in this signature and is passed on in that same order to every art
	 * request.
	 */
	@Override
	protected Bitmap fetchBitmap(MediaSourceObject object, int reqHeight, int reqWidth) {
		Bitmap bitmap;
		int bitmapType = object.getBitmapType();
		// Type 4 decodes the bundled cast icon locally and sends no request. Types 1, 2 and 3
		// request album, playlist and artist art.
		if (bitmapType == 4) {
			// Decoded with default options, so reqHeight and reqWidth do not shrink this icon.
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_cast_on);
		} else {
			ServerRequest request = new ServerRequest();
			if (bitmapType == 1) {
				// getBitmapId names the album, playlist or artist whose art is asked for, at the
				// requested height and width.
				request.getAlbumArt(object.getBitmapId(), reqHeight, reqWidth);
			} else if (bitmapType == 2) {
				request.getPlaylistArt(object.getBitmapId(), reqHeight, reqWidth);
			} else if (bitmapType == 3) {
				request.getArtistArt(object.getBitmapId(), reqHeight, reqWidth);
			}

			// For any other type the request goes out with no art call set on it.
			bitmap = connection.fetchAlbumArt(request);
		}
		return bitmap;
	}

	@Override
	protected ServerResponse sendGetSongs(int offset, int numRequested) {
		ServerRequest request = new ServerRequest();
		request.getSongs(offset, numRequested);
		// offset and numRequested page through the whole library. sendGetContainerSongs is the
		// form that works within one container.
		return connection.sendRequest(request);
	}

	@Override
	protected ServerResponse sendGetArtists(int offset, int numRequested) {
		ServerRequest request = new ServerRequest();
		request.getArtists(offset, numRequested);
		return connection.sendRequest(request);
	}

	@Override
	protected ServerResponse sendGetAlbums(int offset, int numRequested) {
		ServerRequest request = new ServerRequest();
		request.getAlbums(offset, numRequested);
		return connection.sendRequest(request);
	}
	
	@Override
	protected ServerResponse sendBrowseContainer(MediaSourceContainer container, int offset, int numRequested) {
		ServerRequest request = new ServerRequest();
		request.browseContainer(container, offset, numRequested);
		// Asks for the container's children, while sendGetContainerSongs asks for the songs under
		// it.
		return connection.sendRequest(request);
	}
	
	@Override
	protected ServerResponse sendGetContainerSongs(MediaSourceContainer container, int offset, int numRequested) {
		ServerRequest request = new ServerRequest();
		request.getMediaContainerSongs(container, offset, numRequested);
		return connection.sendRequest(request);
	}

	@Override
	protected ServerResponse sendSearchMedia(String query, int flags, int numRequested) {
		ServerRequest request = new ServerRequest();
		// query, flags and numRequested go into the request unchanged, and this class adds no
		// filtering.
		request.searchMedia(query, flags, numRequested);
		return connection.sendRequest(request);
	}

	
	@Override
	public String getDescription() {
		// Fixed English text rather than a string resource, so it is not localized.
		return "Cast device music";
	}

	@Override
	public int getDeviceType() {
		return DeviceInfo.TYPE_CAST_DEVICE;
	}

	@Override
	protected boolean hasSecondaryCache() {
		// MediaSourceDevice reads this flag, and this source always answers true.
		return true;
	}
}
