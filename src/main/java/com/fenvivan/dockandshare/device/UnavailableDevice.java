/*
 * Stands in for a device known only by its id: it builds its DeviceInfo from that id, reports
 * TYPE_UNAVAILABLE and not connected, has no disk cache, and answers every send method and
 * fetchBitmap with null. Through the base class, its cache keys, equality and JSON form still
 * follow that id.
 */
package com.fenvivan.dockandshare.device;

import android.content.Context;
import android.graphics.Bitmap;

import com.fenvivan.dockandshare.Models.DeviceInfo;
import com.fenvivan.dockandshare.Models.MediaSource.Container.MediaSourceContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.Models.ServerResponse;

import java.util.ArrayList;

public class UnavailableDevice extends MediaSourceDevice {
	/**
	 * The id comes from DeviceInfo.fromUnavailableDevice, so cache prefixes and equals use
	 * deviceGuid.
	 */
	public UnavailableDevice(Context context, String deviceGuid) {
		super(context, DeviceInfo.fromUnavailableDevice(deviceGuid));
	}

	@Override
	protected Bitmap fetchBitmap(MediaSourceObject object, int reqHeight, int reqWidth) {
		// With null here, getBitmap stores nothing and returns null.
		return null;
	}

	@Override
	protected ServerResponse sendGetPlaylists(int offset, int numRequested) {
		// The base getPlaylists receives this null in place of a response.
		return null;
	}

	@Override
	protected ServerResponse sendGetContainerSongs(MediaSourceContainer container, int offset, int numRequested) {
		return null;
	}

	@Override
	public ServerResponse sendReorderPlaylistItem(String playlistId, int oldIndex, int newIndex) {
		return null;
	}

	@Override
	protected ServerResponse sendRemoveFromPlaylist(String playlistId, MediaSourceItem itemToRemove) {
		return null;
	}

	@Override
	protected ServerResponse sendRenamePlaylist(String playlistId, String name) {
		return null;
	}

	@Override
	protected ServerResponse sendAddToPlaylist(String playlistId, ArrayList<? extends MediaSourceItem> items) {
		return null;
	}

	@Override
	protected ServerResponse sendRemovePlaylists(ArrayList<String> playlistIdsToBeRemoved) {
		return null;
	}

	@Override
	protected ServerResponse sendGetSongs(int offset, int numRequested) {
		return null;
	}

	@Override
	protected ServerResponse sendSearchMedia(String query, int flags, int numRequested) {
		return null;
	}

	@Override
	protected ServerResponse sendCreatePlaylist(String playlistName, ArrayList<? extends MediaSourceItem> items) {
		return null;
	}

	@Override
	public int getDeviceType() {
		// Not TYPE_ANDROID_DEVICE, so isLocal is false.
		return DeviceInfo.TYPE_UNAVAILABLE;
	}

	@Override
	protected ServerResponse sendGetArtists(int offset, int numRequested) {
		return null;
	}

	@Override
	protected ServerResponse sendGetAlbums(int offset, int numRequested) {
		return null;
	}

	@Override
	public boolean isConnected() {
		// The base class never checks this itself.
		return false;
	}

	@Override
	protected boolean hasSecondaryCache() {
		// getBitmap therefore never reads or writes disk for this device.
		return false;
	}
}
