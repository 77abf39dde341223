/*
 * Defines an abstract media source that wraps each browse, search and playlist request in a
 * QueuedTask whose action runs when the task is executed, and keeps result lists and album art in
 * an AlbumArtCache. Every read request follows one pattern: it builds a key from the device id, a
 * one-character content type, a parent id, an offset and a count, then returns the cached list on
 * a hit; on a miss it calls the subclass's send method and caches the result only when it
 * succeeds. Playlist changes call their send method first, then drop every cached page under the
 * affected type and parent prefix, and some of them also stamp an update time. Album art is looked
 * up in memory, then on disk if the subclass has a secondary cache, and is fetched only when both
 * miss. Devices compare and serialize by id alone, and deserialize by looking that id up in
 * DockShareManager.
 */
package com.fenvivan.dockandshare.device;

import android.content.Context;
import android.graphics.Bitmap;

import com.fenvivan.dockandshare.Caching.AlbumArtCache;
import com.fenvivan.dockandshare.Caching.CachedBitmap;
import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.DeviceInfo;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Album;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Artist;
import com.fenvivan.dockandshare.Models.MediaSource.Container.FolderContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Genre;
import com.fenvivan.dockandshare.Models.MediaSource.Container.MediaSourceContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Container.PlayList;
import com.fenvivan.dockandshare.Models.MediaSource.DeviceIcon;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.media.AlbumArt;
import com.fenvivan.dockandshare.media.QueuedTask;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

/**
 * Base class for a device offering media to browse, with cached result lists and album art.
 */
public abstract class MediaSourceDevice {
	// Cache types
	private static char SONGS_TYPE = '0';
	/**
	 * Each code is a single character placed right after the device id in a cache key, so the
	 * codes must stay distinct for prefix clearing to hit only one kind of list.
	 */
	private static char ARTISTS_TYPE = '1';
	private static char ARTIST_CONTAINER_TYPE = '2'; // songs by artist
	private static char ALBUMS_TYPE = '3';
	private static char ALBUM_CONTAINER_TYPE = '4';
	private static char PLAYLISTS_TYPE = '5';
	private static char PLAYLIST_CONTAINER_TYPE = '6';
	private static char CONTAINER_SONGS_TYPE = '7';
	private static char FOLDER_CONTAINER_TYPE = '8';
	private static char SEARCH_TYPE = '9';
	private static char GENRE_CONTAINER_TYPE = 'A';

	/**
	 * time of the last modification of a playlist's contents
	 */
	private long lastUpdateTime = 0;

	/**
	 * time of the last change to the list of playlists
	 */
	private long lastPlaylistUpdateTime = 0;
	/**
	 * Supplies the name, description and id; the id drives cache keys, hashCode, equals and the
	 * JSON form.
	 */
	private DeviceInfo deviceInfo;
	/**
	 * Every key written here carries the device id, so entries of different devices never collide
	 * in this store.
	 */
	private AlbumArtCache cache = null;

	/**
	 * The context is used only to obtain the cache.
	 */
	public MediaSourceDevice(Context context, DeviceInfo deviceInfo) {
		cache = AlbumArtCache.getInstance(context);
		this.deviceInfo = deviceInfo;
	}

	public String getName() {
		return deviceInfo.getName();
	} 

	public String getDescription() {
		return deviceInfo.getDescription();
	}
	
	public String getId() {
		return deviceInfo.getId();
	}
	
	public final boolean isLocal() {
		// Only type 1 counts as local. CastMediaSource reports 2 and UnavailableDevice reports 4.
		return getDeviceType() == DeviceInfo.TYPE_ANDROID_DEVICE;
	}
	
	/**
	 * Passes only the device prefix, such as "d1^", so every type and page of this device's lists
	 * goes; neither update time changes.
	 */
	public void clearDeviceCache() {
		cache.removeListsWithPrefix(getKeyPrefix());
	}
	
	
	/**
	 * isLocal compares this value with DeviceInfo.TYPE_ANDROID_DEVICE.
	 */
	public abstract int getDeviceType();
	
	/**
	 * Default returns null. Override to supply a device icon.
	 */
	public DeviceIcon getIcon() {
		return null;
	}
	
	public abstract boolean isConnected();

	/**
	 * Removes the given playlists by their ids.
	 */
	public final QueuedTask removePlaylists(ArrayList<PlayList> playlistsToBeRemoved, QueuedTask.ResponseCallback callback) {
		// A null list throws at size() before any task is built; an empty list still queues a
		// removal with no ids.
		ArrayList<String> playlistIdsToBeRemoved = new ArrayList<String>(playlistsToBeRemoved.size());
		for (PlayList playlist : playlistsToBeRemoved) {
			playlistIdsToBeRemoved.add(playlist.getId());
		}
		// Delegating keeps the send-then-clear logic in one place.
		return removePlaylistsByIds(playlistIdsToBeRemoved, callback);
	}

	/**
	 * Use removePlaylists method instead of this one if there is an available PlayList instance
	 */
	public final QueuedTask removePlaylistsByIds(final ArrayList<String> playlistIdsToBeRemoved,
			QueuedTask.ResponseCallback callback) {
		// The id list is captured by reference, so changes the caller makes before the task runs
		// are seen by the send.
		QueuedTask.ServerAction serverAction = new QueuedTask.ServerAction() {

			@Override
			public ServerResponse run() {
				ServerResponse response = sendRemovePlaylists(playlistIdsToBeRemoved);
				// Clears after the send, whether or not it succeeded; this also stamps
				// lastPlaylistUpdateTime.
				clearTypedCache(null, PLAYLISTS_TYPE); // refresh playlists
				return response;
			}
		};
		// Most tasks here use PRIORITY_EXECUTE_ASYNC; removeFromPlaylist uses the two-argument
		// constructor instead.
		return new QueuedTask(serverAction, callback, QueuedTask.PRIORITY_EXECUTE_ASYNC);

	}

	/**
	 * Convenience method allowing one item to be added to a playlist
	 */
	public final QueuedTask addToPlaylist(final String playlistId, final MediaSourceObject itemToAdd,
			QueuedTask.ResponseCallback callback) {
		ArrayList<MediaSourceObject> list = new ArrayList<MediaSourceObject>();
		list.add(itemToAdd);
		return addItemsToPlaylist(playlistId, list, callback);
	}

	/**
	 * Adds the given items, with containers expanded to their songs, to a playlist
	 * 
	 * @param playlistId
	 *            Id of playlist to add to
	 * @param playlistItemsToAdd
	 *            The media to add to the playlist.
	 */
	public final QueuedTask addItemsToPlaylist(final String playlistId,
			final ArrayList<? extends MediaSourceObject> playlistItemsToAdd, QueuedTask.ResponseCallback callback) {
		QueuedTask.ServerAction serverAction = new QueuedTask.ServerAction() {

			@Override
			public ServerResponse run() {
				// Expansion runs inside the action, so container lookups happen when the task
				// runs, not on the caller's thread.
				ArrayList<MediaSourceItem> items = flattenToItems(playlistItemsToAdd);
				ServerResponse response = new ServerResponse();
				// An input holding only objects that are neither items nor containers also
				// flattens to zero items; then nothing is sent and no cache is cleared.
				if (items.size() == 0) { 
					response.setErrorInfo(new UnsupportedOperationException("No songs provided in request to add to playlist"), ServerResponse.ErrorInfo.ERROR_CODE_NO_SONGS_FOUND); 
				} else {
					response = sendAddToPlaylist(playlistId, items);
					// The bitmap clear stamps lastUpdateTime; lastPlaylistUpdateTime stays
					// unchanged because the list of playlists is not cleared.
					clearCacheEntry(playlistId, 2); // clear cached album art
					clearTypedCache(playlistId, PLAYLIST_CONTAINER_TYPE); // refresh playlist contents
					clearTypedCache(playlistId, CONTAINER_SONGS_TYPE); // and its browsed contents
				}
				return response;
			}
		};
		return new QueuedTask(serverAction, callback, QueuedTask.PRIORITY_EXECUTE_ASYNC);
	}

	/**
	 * Create a playlist with one initial playlist item.
	 */
	public final QueuedTask createPlaylist(final String playlistName, final MediaSourceObject firstItem,
			QueuedTask.ResponseCallback callback) {
		ArrayList<MediaSourceObject> list = new ArrayList<MediaSourceObject>(1);
		list.add(firstItem);
		return createPlaylistWithItems(playlistName, list, callback);
	}

	/**
	 * Creates a playlist holding the given items, with containers expanded to their songs.
	 */
	public final QueuedTask createPlaylistWithItems(final String playlistName,
			final ArrayList<? extends MediaSourceObject> songsToAdd, QueuedTask.ResponseCallback callback) {
		QueuedTask.ServerAction serverAction = new QueuedTask.ServerAction() {

			@Override
			public ServerResponse run() {
				// Same empty-input guard as addItemsToPlaylist, but a new playlist has no cached
				// art or contents, so only the list of playlists is cleared.
				ArrayList<MediaSourceItem> items = flattenToItems(songsToAdd);
				ServerResponse response = new ServerResponse();
				if (items.size() == 0) {
					response.setErrorInfo(new UnsupportedOperationException("No songs in add playlist request"), ServerResponse.ErrorInfo.ERROR_CODE_NO_SONGS_FOUND);
				} else {
					response = sendCreatePlaylist(playlistName, items);
					clearTypedCache(null, PLAYLISTS_TYPE); // refresh playlists
				}
				return response;
			}
		};
		return new QueuedTask(serverAction, callback, QueuedTask.PRIORITY_EXECUTE_ASYNC);

	}

	/**
	 * Removes one item from a playlist.
	 */
	public final QueuedTask removeFromPlaylist(final String playlistId, final MediaSourceItem removeItem,
			QueuedTask.ResponseCallback callback) {
		QueuedTask.ServerAction serverAction = new QueuedTask.ServerAction() {

			@Override
			public ServerResponse run() {
				// Unlike add, there is no empty check; the cache is cleared whatever the response
				// says.
				ServerResponse response = sendRemoveFromPlaylist(playlistId, removeItem);
				clearCacheEntry(playlistId, 2); // clear cached album art
				clearTypedCache(playlistId, PLAYLIST_CONTAINER_TYPE); // refresh playlist contents
				clearTypedCache(playlistId, CONTAINER_SONGS_TYPE); // and its browsed contents
				return response;
			}
		};
		// Priority is left to QueuedTask's default here.
		return new QueuedTask(serverAction, callback);
	}

	/**
	 * Renames a playlist through sendRenamePlaylist.
	 */
	public final QueuedTask renamePlaylist(final String playlistId, final String newName,
			QueuedTask.ResponseCallback callback) {
		QueuedTask.ServerAction serverAction = new QueuedTask.ServerAction() {

			@Override
			public ServerResponse run() {
				// A rename changes only the playlist list, so the playlist's cached contents and
				// art are kept.
				ServerResponse response = sendRenamePlaylist(playlistId, newName);
				clearTypedCache(null, PLAYLISTS_TYPE); // refresh playlists
				return response;
			}
		};
		return new QueuedTask(serverAction, callback, QueuedTask.PRIORITY_EXECUTE_ASYNC);
	}

	/**
	 * Clears the cached pages of the playlist but not its bitmap, so lastUpdateTime is not
	 * stamped.
	 */
	public final QueuedTask reorderPlaylistItem(final String playlistId, final int oldIndex, final int newIndex,
			QueuedTask.ResponseCallback callback) {
		QueuedTask.ServerAction serverAction = new QueuedTask.ServerAction() {

			@Override
			public ServerResponse run() {
				ServerResponse response = sendReorderPlaylistItem(playlistId, oldIndex, newIndex);
				clearTypedCache(playlistId, PLAYLIST_CONTAINER_TYPE); // refresh playlist contents
				clearTypedCache(playlistId, CONTAINER_SONGS_TYPE); // and its browsed contents
				return response;
			}
		};
		return new QueuedTask(serverAction, callback, QueuedTask.PRIORITY_EXECUTE_ASYNC);
	}

	/**
	 * Public, unlike the other send methods, which are protected.
	 */
	public abstract ServerResponse sendReorderPlaylistItem(String playlistId, int oldIndex, int newIndex);

	/**
	 * fetch available playlists, if any
	 */
	public final QueuedTask getPlaylists(final int offset, final int numRequested,
			QueuedTask.ResponseCallback callback) {
		QueuedTask.ServerAction serverAction = new QueuedTask.ServerAction() {

			@Override
			public ServerResponse run() {
				// If the send throws, this fresh response is the one given the error, since the
				// assignment never completed.
				ServerResponse response = new ServerResponse();
				// Each offset and count pair is its own entry: pages (0, 20) and (0, 50) are
				// cached separately and both are cleared by the PLAYLISTS_TYPE prefix.
				String cacheKey = buildCacheKey(PLAYLISTS_TYPE, null, offset, numRequested);
				ArrayList<PlayList> cachedList = cache.getList(cacheKey);
				if (cachedList != null) {
					response.availablePlayLists = cachedList;
				} else {
					try {
						response = sendGetPlaylists(offset, numRequested);
						if (response.success()) {
							cache.putList(cacheKey, response.availablePlayLists);
						}
					} catch (Exception e) {
						response.setErrorInfo(e, ServerResponse.ErrorInfo.ERROR_CODE_UNKNOWN);
						e.printStackTrace();
					}
				}
				return response;
			}
		};
		return new QueuedTask(serverAction, callback, QueuedTask.PRIORITY_EXECUTE_ASYNC);
	}

	protected abstract ServerResponse sendGetPlaylists(int offset, int numRequested);

	/**
	 * Keeps items in input order and replaces each container with what getAudioItems(0, 1000)
	 * returns; objects of any other type are dropped without error.
	 */
	private ArrayList<MediaSourceItem> flattenToItems(ArrayList<? extends MediaSourceObject> playlistItemsToAdd) {
		ArrayList<MediaSourceItem> items = new ArrayList<MediaSourceItem>();
		for (MediaSourceObject object : playlistItemsToAdd) {
			if (object instanceof MediaSourceItem) {
				items.add((MediaSourceItem) object);
			} else if (object instanceof MediaSourceContainer) {
				items.addAll(((MediaSourceContainer)object).getAudioItems(0, 1000));
			}
		}
		return items;
	}
	
	/**
	 * Not final, unlike the other readers; its keys use CONTAINER_SONGS_TYPE, so they are apart
	 * from getContainerSongs entries for the same container.
	 */
	public QueuedTask browseContainer(final MediaSourceContainer container, final int offset, final int numRequested, final QueuedTask.ResponseCallback callback) {
		QueuedTask.ServerAction serverAction = new QueuedTask.ServerAction() {

			@Override
			public ServerResponse run() {
				ServerResponse response = new ServerResponse();
				String cacheKey = buildCacheKey(CONTAINER_SONGS_TYPE, container.getId(), offset, numRequested);
				ArrayList<MediaSourceObject> cachedList = cache.getList(cacheKey);
				if (cachedList != null) {
					response.mediaSourceObjects = cachedList;
				} else {
					try {
						response = sendBrowseContainer(container, offset, numRequested);

						if (response.success()) {
							cache.putList(cacheKey, response.mediaSourceObjects);
						}
					} catch (Exception e) {
						response.setErrorInfo(e, ServerResponse.ErrorInfo.ERROR_CODE_UNKNOWN);
						e.printStackTrace();
					}
				}
				return response;
			}
		};
		return new QueuedTask(serverAction, callback, QueuedTask.PRIORITY_EXECUTE_ASYNC);
	}
	
	/**
	 * Default implementation reports browsing as unsupported
	 */
	protected ServerResponse sendBrowseContainer(MediaSourceContainer container, int offset, int numRequested) {
		ServerResponse response = new ServerResponse();
		response.setErrorInfo(new UnsupportedOperationException("Browse is unsupported on this media source"), ServerResponse.ErrorInfo.ERROR_CODE_UNKNOWN);		
		return response;
	}

	public final QueuedTask getSongs(final int offset, final int numRequested, QueuedTask.ResponseCallback callback) {
		QueuedTask.ServerAction serverAction = new QueuedTask.ServerAction() {

			@Override
			public ServerResponse run() {
				ServerResponse response = new ServerResponse();
				// A null parent becomes the text "null" in the key, so all song pages share the
				// prefix "<id>^0^null^".
				String cacheKey = buildCacheKey(SONGS_TYPE, null, offset, numRequested);
				ArrayList<MediaSourceItem> cachedList = cache.getList(cacheKey);
				if (cachedList != null) {
					response.mediaSourceItems = cachedList;
				} else {
					try {
						response = sendGetSongs(offset, numRequested);
						if (response.success()) {
							cache.putList(cacheKey, response.mediaSourceItems);
						}
					} catch (Exception e) {
						response.setErrorInfo(e, ServerResponse.ErrorInfo.ERROR_CODE_UNKNOWN);
						e.printStackTrace();
					}
				}
				return response;
			}
		};
		return new QueuedTask(serverAction, callback, QueuedTask.PRIORITY_EXECUTE_ASYNC);
	}

	/**
	 * e.g., <device id>^<type>^<parent id>^<offset>^<requested>
	 */
	private String buildCacheKey(char contentType, String parentId, int offset, int numRequested) {
		return buildKeyPrefix(contentType, parentId) + offset + "^" + numRequested;
	}

	/**
	 * The trailing caret makes a prefix for parent "p1" stop short of keys for parent "p10".
	 */
	private String buildKeyPrefix(char contentType, String parentContainerGuid) {
		return getKeyPrefix() + contentType + "^" + parentContainerGuid + "^";
	}

	/**
	 * The caret keeps device "d1" from also matching keys of device "d10".
	 */
	private String getKeyPrefix() {
		return getId() + "^";
	}

	protected abstract ServerResponse sendGetSongs(int offset, int numRequested);

	public final QueuedTask getArtists(final int offset, final int numRequested, QueuedTask.ResponseCallback callback) {
		QueuedTask.ServerAction serverAction = new QueuedTask.ServerAction() {

			@Override
			public ServerResponse run() {
				ServerResponse response = new ServerResponse();
				String cacheKey = buildCacheKey(ARTISTS_TYPE, null, offset, numRequested);
				ArrayList<Artist> cachedList = cache.getList(cacheKey);
				if (cachedList != null) {
					response.availableArtists = cachedList;
				} else {
					try {
						response = sendGetArtists(offset, numRequested);
						if (response.success()) {
							cache.putList(cacheKey, response.availableArtists);
						}
					} catch (Exception e) {
						response.setErrorInfo(e, ServerResponse.ErrorInfo.ERROR_CODE_UNKNOWN);
						e.printStackTrace();
					}
				}
				return response;
			}
		};
		return new QueuedTask(serverAction, callback, QueuedTask.PRIORITY_EXECUTE_ASYNC);
	}

	protected abstract ServerResponse sendGetArtists(int offset, int numRequested);

	public final QueuedTask getContainerSongs(final MediaSourceContainer container, final int offset,
			final int numRequested, QueuedTask.ResponseCallback callback) {
		QueuedTask.ServerAction serverAction = new QueuedTask.ServerAction() {

			@Override
			public ServerResponse run() {
				ServerResponse response = new ServerResponse();
				// Typing the key by container class keeps an album and a playlist that share an id
				// in separate entries; cacheTypeOf throws before the try, so that exception leaves
				// run.
				String cacheKey = buildCacheKey(cacheTypeOf(container), container.getId(), offset, numRequested);
				ArrayList<MediaSourceItem> cachedList = cache.getList(cacheKey);
				if (cachedList != null) {
					response.mediaSourceItems = cachedList;
				} else {
					try {
						response = sendGetContainerSongs(container, offset, numRequested);
						if (response.success()) {
							cache.putList(cacheKey, response.mediaSourceItems);
						}
					} catch (Exception e) {
						response.setErrorInfo(e, ServerResponse.ErrorInfo.ERROR_CODE_UNKNOWN);
						e.printStackTrace();
					}
				}
				return response;
			}
		};
		return new QueuedTask(serverAction, callback, QueuedTask.PRIORITY_EXECUTE_ASYNC);
	}
	
	/**
	 * The first matching instanceof wins, so a class that extends more than one of these gets the
	 * earlier type.
	 */
	private char cacheTypeOf(MediaSourceContainer container) {
		if (container instanceof Album) {
			return ALBUM_CONTAINER_TYPE;
		} if (container instanceof Artist) {
			return ARTIST_CONTAINER_TYPE;
		} if (container instanceof PlayList) {
			return PLAYLIST_CONTAINER_TYPE;
		} if (container instanceof FolderContainer) {
			return FOLDER_CONTAINER_TYPE;
		} if (container instanceof Genre) {
			return GENRE_CONTAINER_TYPE;
		} 
		throw new UnsupportedOperationException("Unrecognized container type; unable to determine cache type: " + container.getClass().getName());
	}

	protected abstract ServerResponse sendGetContainerSongs(final MediaSourceContainer container, final int offset,
			final int numRequested) ;

	public final QueuedTask getAlbums(final int offset, final int numRequested, QueuedTask.ResponseCallback callback) {
		QueuedTask.ServerAction serverAction = new QueuedTask.ServerAction() {

			@Override
			public ServerResponse run() {
				ServerResponse response = new ServerResponse();
				// Same read pattern as getSongs, under ALBUMS_TYPE.
				String cacheKey = buildCacheKey(ALBUMS_TYPE, null, offset, numRequested);
				ArrayList<Album> cachedList = cache.getList(cacheKey);
				if (cachedList != null) {
					response.availableAlbums = cachedList;
				} else {
					try {
						response = sendGetAlbums(offset, numRequested);
						if (response.success()) {
							cache.putList(cacheKey, response.availableAlbums);
						}
					} catch (Exception e) {
						response.setErrorInfo(e, ServerResponse.ErrorInfo.ERROR_CODE_UNKNOWN);
						e.printStackTrace();
					}
				}
				return response;
			}
		};
		return new QueuedTask(serverAction, callback, QueuedTask.PRIORITY_EXECUTE_ASYNC);
	}
	
	protected abstract ServerResponse sendGetAlbums(int offset, int numRequested);

	/**
	 * Searches the media; results are cached by query, media type flags and limit
	 */
	public final QueuedTask searchMedia(final String query, final int flags, final int limit,
			QueuedTask.ResponseCallback callback) {
		QueuedTask.ServerAction serverAction = new QueuedTask.ServerAction() {

			@Override
			public ServerResponse run() {
				ServerResponse response = new ServerResponse();
				// The query takes the parent-id slot of the key and the media type flags the offset
				// slot.
				String cacheKey = buildCacheKey(SEARCH_TYPE, query, flags, limit);
				ArrayList<MediaSourceObject> cachedList = cache.getList(cacheKey);
				if (cachedList != null) {
					response.mediaSourceObjects = cachedList;
				} else {
					try {
						response = sendSearchMedia(query, flags, limit);
						// A null response skips caching and is returned as it came.
						if (response != null && response.success()) {
							cache.putList(cacheKey, response.mediaSourceObjects);
						}
					} catch (Exception e) {
						response.setErrorInfo(e, ServerResponse.ErrorInfo.ERROR_CODE_UNKNOWN);
						e.printStackTrace();
					}
				}
				return response;
			}
		};
		return new QueuedTask(serverAction, callback, QueuedTask.PRIORITY_EXECUTE_ASYNC);
	}

	protected abstract ServerResponse sendSearchMedia(String query, int flags, int limit);

	protected abstract ServerResponse sendAddToPlaylist(final String playlistId,
			final ArrayList<? extends MediaSourceItem> items);

	protected abstract ServerResponse sendRemoveFromPlaylist(String playlistId, MediaSourceItem itemToRemove);

	protected abstract ServerResponse sendRemovePlaylists(ArrayList<String> playlistIdsToBeRemoved);

	protected abstract ServerResponse sendCreatePlaylist(final String playlistName,
			final ArrayList<? extends MediaSourceItem> items);

	protected abstract ServerResponse sendRenamePlaylist(String playlistId, String name);

	protected abstract Bitmap fetchBitmap(MediaSourceObject object, int width, int height);

	/**
	 * Delegates to the cache's placeholder lookup without touching the device.
	 */
	public Bitmap getCachedBitmap(MediaSourceObject object) {
		return cache.getPlaceholder(object);
	}

	/**
	 * Entries are keyed by bitmap id, bitmap type and device id.
	 */
	public CachedBitmap getCacheEntry(MediaSourceObject object) {
		return cache.getBitmap(object.getBitmapId(), object.getBitmapType(), getId());
	}

	/**
	 * Looks up the bitmap in the memory cache, then in the secondary cache if there is one, and otherwise fetches
	 * and caches it
	 */
	public final Bitmap getBitmap(MediaSourceObject object, int reqHeight, int reqWidth) {
		// A cached placeholder returns null at once; an entry smaller than requested falls through
		// to disk and then to fetching.
		CachedBitmap cached = getCacheEntry(object);
		if (cached != null) {
			if (cached.isPlaceholder()) {
				return null;
			} else if (cached.isAtLeast(reqHeight, reqWidth)) {
				return cached.getBitmap();
			}
		}
		// The disk read takes the requested size, with the same placeholder and size checks as the
		// memory hit.
		if (hasSecondaryCache()) {
			cached = cache.readBitmapFromDisk(object.getBitmapId(), object.getBitmapType(), getId(), reqHeight, reqWidth);
			if (cached != null) {
				if (cached.isPlaceholder()) {
					return null;
				} else if (cached.isAtLeast(reqHeight, reqWidth)) {
					return cached.getBitmap();
				}
			}
		}
		Bitmap bitmap = fetchBitmap(object, reqHeight, reqWidth);
		if (bitmap != null) {
			// The bitmap is stored before the placeholder check below, so a fetched placeholder is
			// cached too.
			cache.putBitmap(object.getBitmapId(), object.getBitmapType(), getId(), bitmap, reqHeight, reqWidth);
			if (hasSecondaryCache()) {
				cache.writeBitmapToDisk(object.getBitmapId(), object.getBitmapType(), getId(), bitmap, reqHeight, reqWidth);
			}
		}
		return AlbumArt.isPlaceholder(bitmap) ? null : bitmap;
	}

	/**
	 * Decides whether getBitmap reads from and writes to disk.
	 */
	protected abstract boolean hasSecondaryCache();

	/**
	 * Only PLAYLISTS_TYPE stamps lastPlaylistUpdateTime, in wall-clock milliseconds.
	 */
	private void clearTypedCache(String parentContainerId, char contentType) {
		cache.removeListsWithPrefix(buildKeyPrefix(contentType, parentContainerId));
		if (contentType == PLAYLISTS_TYPE) {
			lastPlaylistUpdateTime = new Date().getTime();
		}
	}
	
	public long getLastPlaylistUpdateTime() {
		return lastPlaylistUpdateTime;
	}

	/**
	 * Only bitmap type 2 stamps lastUpdateTime; other types just remove the bitmap.
	 */
	private void clearCacheEntry(String id, int bitmapType) {
		cache.removeBitmap(id, bitmapType, getId());
		if (bitmapType == 2) {
			lastUpdateTime = new Date().getTime();
		}
	}
	
	/**
	 * Returns the time of the last confirmed change to a playlist's contents, such as when a playlist item is removed
	 */
	public final long getLastUpdateTime() {
		return lastUpdateTime;
	}
	
	/**
	 * The playlist methods here don't consult this flag.
	 */
	public boolean supportsPlaylists() {
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses only the id, matching equals; a null id yields 31 * 1 + 0 = 31.
		result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The check uses instanceof, not getClass, so any two subclasses with the same id compare
		// equal, a CastMediaSource and an UnavailableDevice for example.
		if (!(obj instanceof MediaSourceDevice))
			return false;
		MediaSourceDevice other = (MediaSourceDevice) obj;
		// Two devices whose ids are both null compare equal.
		if (getId() == null) {
			if (other.getId() != null)
				return false;
		} else if (!getId().equals(other.getId()))
			return false;
		return true;
	}

	/**
	 * Writes only {"id": ...}; every other field is recovered on read from the device registered
	 * under that id.
	 */
	public static class MediaSourceSerializer implements JsonSerializer<MediaSourceDevice> {

		@Override
		public JsonElement serialize(MediaSourceDevice device, Type type, JsonSerializationContext context) {
			JsonObject mediaSourceObject = new JsonObject();
			mediaSourceObject.addProperty("id", device.getId());
			return mediaSourceObject;
		}
	}

	public static class MediaSourceDeserializer implements JsonDeserializer<MediaSourceDevice> {

		@Override
		public MediaSourceDevice deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) {
			return parseDevice(jsonElement, type, context);
		}

		/**
		 * Returns whatever findDevice gives for the id; a missing "id" member makes get return
		 * null, and getAsString then throws.
		 */
		public MediaSourceDevice parseDevice(JsonElement jsonElement, Type type, JsonDeserializationContext context) {
			JsonObject jsonObject = jsonElement.getAsJsonObject();
			MediaSourceDevice device = DockShareManager.findDevice(jsonObject.get("id").getAsString());
			return device;
		}
	}

}
