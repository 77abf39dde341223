/*
 * Reads and edits the device's MediaStore audio catalog, turning provider rows into the app's
 * media objects for browsing, searching, streaming and playlist editing. Each browse or search
 * method runs one content-resolver query, skips to startIndex and reads at most countRequested
 * rows into Song, Album, Artist, Genre, PlayList or FolderContainer objects. getContainerChildren
 * sends a container to the matching query, using fixed string ids for the virtual root folders and
 * treating any other folder id as a file path prefix. MediaStream serves bytes from a file on
 * disk, opened on first read and read by position, or from an in-memory playlist text built from a
 * play queue. Playlist edits go through the Playlists and Members tables, and helpers read the
 * current members first to skip duplicates, continue the play order and map shown positions to
 * stored rows.
 */
package com.fenvivan.dockandshare.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.fenvivan.dockandshare.Models.MediaSource.Container.Album;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Artist;
import com.fenvivan.dockandshare.Models.MediaSource.Container.FolderContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Genre;
import com.fenvivan.dockandshare.Models.MediaSource.Container.MediaSourceContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Container.PlayList;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.Models.PlayQueue;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.device.MediaSourceDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class MediaLibrary {

	/**
	 * Snapshot of a playlist's members taken by loadPlaylistState: the distinct audio ids it
	 * already holds and the highest play order, so addToPlaylist can skip songs already present
	 * and number new rows after the existing ones.
	 */
	private static class PlaylistState {
		public Set<String> audioIds;
		public int lastPlayOrder;
		public PlaylistState(Set<String> audioIds, int lastPlayOrder) {
			// A null set is replaced by an empty one, so callers can call add on audioIds without
			// a null check.
			this.audioIds = audioIds != null ? audioIds : new HashSet<String>();
			this.lastPlayOrder = lastPlayOrder;
		}
	}
	
	/**
	 * Readable byte source handed out for a song file, an album-art image or a generated playlist;
	 * _type picks the branch: 1 and 2 read a file, 3 reads the in-memory data array.
	 */
	public static class MediaStream {
		/**
		 * Used only by createFromQueue, which fills every field itself because there is no file to
		 * measure.
		 */
		private MediaStream() {
		}
		
		/**
		 * MediaStream instance based on file on disk.
		 * File path must be not null!
		 */
		public MediaStream(String filePath, String mimeType, int type) {
			if (filePath == null)
				throw new NullPointerException("File path is null");
			// The size is taken once, here; File.length gives 0 for a missing file, so a bad path
			// yields a stream of size 0 rather than an error at this point.
			_file = new File(filePath);
			size = _file.length();
			_type = type;
			// A MIME type from the provider wins; only when none is given is it guessed from the
			// file extension, with a fallback chosen by type.
			if (mimeType == null) this.mimeType = detectMimeType();
			else this.mimeType = mimeType;
		}
		
		/**
		 * MediaStream instance based on play queue data.
		 */
		public static MediaStream createFromQueue(PlayQueue playQueue) {
			// A null queue gives a null stream rather than an empty one, so callers must check the
			// result.
			MediaStream ms = null;
			if (playQueue != null) {
				ms = new MediaStream();
				ms._file = null;
				// The whole list is rendered into bytes up front, so size is exact and read can
				// slice the array at any position.
				ms.data = buildPlaylistBytes(playQueue);
				ms.size = ms.data.length;
				ms.mimeType = "audio/x-mpegurl";
				ms._type = 3;
			}
			return ms;
		}
		
	    /**
	     * Produces one URI per line, CRLF-separated and UTF-8 encoded, in the queue's audio-item
	     * order; the builder starts at about 50 characters per item to limit regrowth.
	     */
	    private static byte[] buildPlaylistBytes(PlayQueue playQueue) {
	        ArrayList<? extends MediaSourceItem> audioItems = playQueue.getAudioItems();
			StringBuilder sb = new StringBuilder(audioItems.size() * 50);
			// Local items are listed by their address on the media server.
			MediaSourceItem.setContentUriForRemotePlayback(audioItems);
			for (MediaSourceItem item : audioItems) {
				sb.append(item.getNativeResourceInfo().getUri());
				sb.append("\r\n");
			}
			return sb.toString().getBytes(Charset.forName("UTF-8"));
	    }
	    
		/**
		 * Reads data from stream starting from specified position
		 */
		public int read(ByteBuffer dst, int position) throws IOException {
			// Generated-playlist branch: copies up to dst.remaining() bytes starting at position.
			// Example: data of 100 bytes, position 90, 64 bytes free in dst gives left = 10,
			// copies 10 and returns 10; position 100 or more gives -1, marking end of stream.
			if (_type == 3) {
				int left = data.length - position;
				if (left <= 0) return -1;
				int min = dst.remaining() < left 
						? dst.remaining() 
						: left;
				dst.put(data, position, min);
				return min;
			}
			// The file is opened on the first read, not in the constructor, so a stream that is
			// never read never holds a file handle.
			if (_channel == null) {
				_channel = new FileInputStream(_file).getChannel();
			}
			// The positional read leaves the channel's own position unchanged, so callers may read
			// ranges in any order; it returns -1 once position is at or past the end of the file.
			return _channel.read(dst, position);			
		}
	    
		/**
		 * Release resources
		 */
		public void close() {
			// Clearing the field after closing lets a later read reopen the file instead of using
			// a closed channel, and makes a second close harmless.
			if (_channel != null) {
				IoUtils.closeQuietly(_channel);
				_channel = null;
			}
		}
		
		/**
		 * The extension is taken from the file URI; if the platform map has no entry, songs fall
		 * back to audio/mpeg and album art to image/png, while any other type keeps null.
		 */
		private String detectMimeType() {
			String mimeType = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(
						MimeTypeMap.getFileExtensionFromUrl(_file.toURI().toString())
					);
			
			if (mimeType == null) {
				if (_type == 1)
					mimeType = "audio/mpeg";
				else if (_type == 2)
					mimeType = "image/png";
			}
			
			return mimeType;
		}
		
		/**
		 * Size of stream in bytes
		 */
		public long size = 0;
		
		/**
		 * Mime type of stream
		 */
		public String mimeType;
		
		/**
		 * Null for generated playlists, which read from data instead.
		 */
		private File _file;
		/**
		 * 1 for a song file, 2 for album art, 3 for a playlist built from a play queue; 0 only
		 * before a constructor sets it.
		 */
		private int _type = 0;
		/**
		 * Opened on first file read and released by close.
		 */
		private FileChannel _channel = null;
		/**
		 * Set only for type 3; file-backed streams leave it null.
		 */
		private byte[] data;
		
     
	}
	
	/**
	 * No filters: every row marked as music, sorted by title, paged by startIndex and
	 * countRequested.
	 */
	public static ArrayList<Song> getAllSongs(Context context, 
					MediaSourceDevice device, int startIndex, int countRequested) {
		return querySongs(context, device, null, null, null, null, startIndex, countRequested);
	}

	/**
	 * Columns that querySongs reads by name for each Song; every column named there must be listed
	 * here or getColumnIndexOrThrow fails.
	 */
	private static final String[] AUDIO_PROJECTION_FULL = {
			MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.ALBUM_ID,
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ARTIST_ID,
			MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.DURATION,
			MediaStore.Audio.Media.TRACK,
			MediaStore.Audio.Media.SIZE,
			MediaStore.Audio.Media.MIME_TYPE,
			MediaStore.Audio.Media.DATA,
			};
	
	/**
	 * Shared song query: each non-null filter adds one AND clause with a placeholder. Example:
	 * albumId "7" and namePart "love" give "is_music = 1 AND album_id = ? AND title Like ?" with
	 * args ["7", "%love%"]. countRequested must not be negative, since it sizes the list.
	 */
	private static ArrayList<Song> querySongs(Context context, 
			MediaSourceDevice device, String albumId, String artistId, 
			String directoryName, String namePart,		
			int startIndex, int countRequested) {
		
		ArrayList<Song> songs = new ArrayList<Song>(countRequested);
		ArrayList<String> argList = new ArrayList<String>();
        StringBuilder sb = new StringBuilder(MediaStore.Audio.Media.IS_MUSIC + " = 1");
        if (albumId != null) {
        	sb.append(" AND ");
        	sb.append(MediaStore.Audio.Media.ALBUM_ID + " = ?");
        	argList.add(albumId);
        }

        if (artistId != null) {
        	sb.append(" AND ");
        	sb.append(MediaStore.Audio.Media.ARTIST_ID + " = ?");
        	argList.add(artistId);
        }
        
        if (directoryName != null) {
        	sb.append(" AND ");
        	// Prefix match on the stored file path; SQLite LIKE ignores ASCII case, and any % or _
        	// in the directory name also acts as a wildcard.
        	sb.append("_data Like ?");
        	argList.add(directoryName + "%");
        }
        
        if (namePart != null) {
        	sb.append(" AND ");
        	sb.append(MediaStore.Audio.Media.TITLE + " Like ?");
        	argList.add("%" + namePart + "%");
        }
        
        // With no filter the provider receives null rather than an empty array, matching a
        // selection that holds no placeholders.
        String[] args = argList.isEmpty() 
        		? null
        		: argList.toArray(new String[argList.size()]);

        // Album listings follow track number first, with title only breaking ties; every other
        // listing is by title alone, ignoring case.
        String sortOrder = albumId != null 
        		? MediaStore.Audio.Media.TRACK + " ASC, " 
        		: "";
        sortOrder += MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC";
        
        Cursor cursor = context.getContentResolver().query(
        			MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
        			AUDIO_PROJECTION_FULL, 
        			sb.toString(), args, sortOrder);
        
        if (cursor != null) {
        	// Paging: moving to startIndex - 1 makes the first moveToNext land on startIndex.
        	// Example: startIndex 20, countRequested 10 reads rows 20 to 29; if startIndex is past
        	// the last row, moveToPosition fails and the list stays empty.
        	if (startIndex == 0 || cursor.moveToPosition(startIndex - 1)) {
        		while (cursor.moveToNext() && songs.size() < countRequested) {
            		songs.add(new Song(
            				device, 
            				cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)),
				            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)),
				            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)),
				            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)),
				            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID)),
				            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)),
				            cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)),
				            cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK)),
				            cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)),
				            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)),
				            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))));
            	}
        	}
        	// The cursor is closed here only when no read threw; the list is returned either way,
        	// empty if nothing matched or the provider returned null.
        	cursor.close();
        }

        return songs;
	}
	
	/**
	 * Columns read into each Artist: id, name and number of tracks.
	 */
	private static final String[] ARTIST_PROJECTION = {
		MediaStore.Audio.Artists._ID,
		MediaStore.Audio.Artists.ARTIST,	
		MediaStore.Audio.Artists.NUMBER_OF_TRACKS
	};
	
	/**
	 * Artists sorted by name ignoring case, optionally filtered to names containing namePart,
	 * paged the same way as querySongs.
	 */
	public static ArrayList<Artist> getArtists(Context context, 
					MediaSourceDevice device, String namePart, int startIndex, int countRequested) {
		
		ArrayList<Artist> artists = new ArrayList<Artist>(100);
		
    	String selection = null;
    	String[] args = null;
    	if (namePart != null) {
    		selection = MediaStore.Audio.Artists.ARTIST + " like ?";
    		args = new String[] { "%" + namePart + "%" };
    	}
		final Cursor cursor = context.getContentResolver().query(
				MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
				ARTIST_PROJECTION, 
				selection,
				args,
				MediaStore.Audio.Artists.ARTIST + " COLLATE NOCASE ASC");
	
		if (cursor != null) {
        	if (startIndex == 0 || cursor.moveToPosition(startIndex - 1)) {
        		while (cursor.moveToNext() && artists.size() < countRequested) {
        			artists.add(new Artist(
        					device, 
							cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID)),
							cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST)),
							cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_TRACKS))));
				}
        	}
			cursor.close();
		}
		return artists;
	}

	/**
	 * Songs whose artist_id equals artistId, sorted by title.
	 */
	public static ArrayList<Song> getSongsByArtist(Context context, 
			MediaSourceDevice device, String artistId,
			int startIndex, int countRequested)
	{
		return querySongs(context, 
				device,
				null, 
				artistId,
				null, 
				null,
				startIndex, 
				countRequested);
	}
	
	/**
	 * Columns read into each Album: id, title, artist and number of songs.
	 */
	private static final String[] ALBUM_PROJECTION = {
		MediaStore.Audio.Albums._ID,
	    MediaStore.Audio.Albums.ALBUM,
	    MediaStore.Audio.Albums.ARTIST,
        MediaStore.Audio.Albums.NUMBER_OF_SONGS};
	
	/**
	 * Albums sorted by title ignoring case, optionally filtered by a title substring, paged from
	 * startIndex.
	 */
	public static ArrayList<Album> getAlbums(Context context, 
					MediaSourceDevice device, String namePart, int startIndex, int countRequested) {
		ArrayList<Album> albums = new ArrayList<Album>(100);
		
    	String selection = null;
    	String[] args = null;
    	if (namePart != null) {
    		selection = MediaStore.Audio.Albums.ALBUM + " like ?";
    		args = new String[] { "%" + namePart + "%" };
    	}

		final Cursor cursor = context.getContentResolver().query(
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
				ALBUM_PROJECTION, 
				selection,
				args,
				MediaStore.Audio.Albums.ALBUM + " COLLATE NOCASE ASC");

		if (cursor != null) {
        	if (startIndex == 0 || cursor.moveToPosition(startIndex - 1)) {
        		while (cursor.moveToNext() && albums.size() < countRequested) {
        			albums.add(new Album(
        					device,
        					cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)),
							cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)),
							cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)),							
							cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.NUMBER_OF_SONGS))));
				}
        	}
			cursor.close();
		}
		return albums;
	}

	public static ArrayList<Song> getSongsByAlbum(Context context, 
			MediaSourceDevice device, String albumId, int startIndex, int countRequested) 
	{
		return querySongs(
				context, 
				device,
				albumId, 
				null,
				null, 
				null,
				startIndex, 
				countRequested);
	}
	
	/**
	 * Columns read into each Genre: id and name.
	 */
	private static final String[] GENRES_PROJECTION = {
			MediaStore.Audio.Genres._ID,
			MediaStore.Audio.Genres.NAME
		};
	
	/**
	 * Genres sorted by name, optionally filtered by a name substring; the fourth Genre argument is
	 * 0 because this query has no count column.
	 */
	public static ArrayList<Genre> getGenres(Context context, 
					MediaSourceDevice device, String namePart, int startIndex, int countRequested) {
		
		final ArrayList<Genre> result = new ArrayList<Genre>(countRequested);
		
    	String selection = null;
    	String[] args = null;
    	if (namePart != null) {
    		selection = MediaStore.Audio.Genres.NAME + " like ?";
    		args = new String[] { "%" + namePart + "%" };
    	}

    	final Cursor c = context.getContentResolver().query(
				MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
				GENRES_PROJECTION,
				selection, 
				args,
				MediaStore.Audio.Genres.NAME + " COLLATE NOCASE ASC");
				
		if (c != null) {
        	if (startIndex == 0 || c.moveToPosition(startIndex - 1)) {
        		while (c.moveToNext() && result.size() < countRequested) {
					result.add(new Genre(
							device,
							c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID)),
							c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME)),
							0));
				}
        	}
        	c.close();
		}
		return result;
	}

	/**
	 * Reads songs through the genre's Members table, sorted by title; Long.valueOf throws
	 * NumberFormatException for a non-numeric genreId before any query runs.
	 */
	public static ArrayList<Song> getSongsByGenre(Context context, 
			MediaSourceDevice device, String genreId, int startIndex, int countRequested) 
	{
		ArrayList<Song> songs = new ArrayList<Song>(countRequested);

	    Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", Long.valueOf(genreId));
		// AUDIO_ID stands in for _ID so each Song carries the audio table's id rather than the
		// membership row id.
		String[] projection = {
					MediaStore.Audio.Genres.Members.AUDIO_ID,
		            MediaStore.Audio.Media.ALBUM,
		            MediaStore.Audio.Media.ALBUM_ID,
		            MediaStore.Audio.Media.ARTIST,
		            MediaStore.Audio.Media.ARTIST_ID,
		            MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.DURATION,
					MediaStore.Audio.Media.TRACK,
		            MediaStore.Audio.Media.SIZE,
		            MediaStore.Audio.Media.MIME_TYPE,
		            MediaStore.Audio.Media.DATA,
		        };
		// Limits rows to music files and to the given genre.
		String querySelection = MediaStore.Audio.Genres.Members.IS_MUSIC + " = 1 AND genre_id = " + genreId;
			    
		Cursor c = context.getContentResolver().query(uri, 
        		projection, 
        		querySelection, 
        		null, 
        		MediaStore.Audio.Genres.Members.TITLE + " COLLATE NOCASE ASC");
	    
		if (c != null) {
        	if (startIndex == 0 || c.moveToPosition(startIndex - 1)) {
        		while (c.moveToNext() && songs.size() < countRequested) {
					songs.add(new Song(
							device,
							c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.AUDIO_ID)),
							c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)),
							c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)),
							c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)),
							c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID)),
				            c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)),
				            c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)),
				            c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK)),
				            c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)),
				            c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)),
				            c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))));
				}
        	}
        	c.close();
		}

		return songs;
	}
	
	
	// allowedTypes bits: 1 songs, 2 albums, 4 artists, 8 playlists, 16 genres
	public static ArrayList<MediaSourceObject> getItemsByFlags(Context context, 
	        MediaSourceDevice device, String namePart, int allowedTypes, int countRequested) {
	    
		// Fills one shared budget in a fixed order: artists, albums, songs, playlists, genres,
		// which is not the bit order. Example: countRequested 10 with bits 1, 2 and 4 set: 4
		// artists leave 6 for albums; if 6 albums come back the result is full and songs are never
		// queried.
		ArrayList<MediaSourceObject> result = new ArrayList<MediaSourceObject>(countRequested);
		
	    if ((allowedTypes & 4) == 4) {
	    	result.addAll(getArtists(context, device, namePart, 0, countRequested));
	    	// Stopping as soon as the budget is met keeps later groups from being queried with a
	    	// zero or negative count.
	    	if (result.size() >= countRequested) return result;
	    }
	    
	    if ((allowedTypes & 2) == 2) {
	    	result.addAll(getAlbums(context, device, namePart, 0, countRequested - result.size()));
	    	if (result.size() >= countRequested) return result;
	    }
	    
	    if ((allowedTypes & 1) == 1) {		    	
	    	// Songs here match on title only, through the namePart filter of querySongs.
	    	result.addAll(querySongs(context, device, null, null, null, namePart, 0, countRequested - result.size()));
	    	if (result.size() >= countRequested) return result;
	    }
	    
	    if ((allowedTypes & 8) == 8) {
	    	result.addAll(getPlaylists(context, device, namePart, 0, countRequested - result.size()));
	    	if (result.size() >= countRequested) return result;
	    }
	    
	    if ((allowedTypes & 16) == 16) {
	    	result.addAll(getGenres(context, device, namePart, 0, countRequested - result.size()));
	    	if (result.size() >= countRequested) return result;
	    }

	    return result;
	}
	
	/**
	 * Ids of the virtual root folders, including "0" for the root itself. They are not file paths,
	 * so getSongsInFolder must not use them as a path prefix.
	 */
	private static boolean isSpecialFolderId(String folderId) {
		return "genres_".equals(folderId)
				|| "allsongs_".equals(folderId)
				|| "artists_".equals(folderId)
				|| "albums_".equals(folderId)
				|| "fileexplorer_".equals(folderId)
				|| "0".equals(folderId);
	}
	
	/**
	 * Picks the child query from the container's runtime type and id; containers of any other type
	 * give an empty list.
	 */
	public static ArrayList<MediaSourceObject> getContainerChildren(Context context, MediaSourceDevice device, 
			MediaSourceContainer container, int startIndex, int countRequested) 
	{
		ArrayList<MediaSourceObject> result = new ArrayList<MediaSourceObject>(countRequested);
		String id = container.getId();
		
		if (container instanceof Artist) {
			result.addAll(getSongsByArtist(context, device, id, startIndex, countRequested));
		} else if (container instanceof Album) {
			result.addAll(getSongsByAlbum(context, device, id, startIndex, countRequested));
		} else if (container instanceof PlayList) {
			result.addAll(getPlaylistSongs(context, device, id, startIndex, countRequested));
		} else if (container instanceof Genre) {
			result.addAll(getSongsByGenre(context, device, id, startIndex, countRequested));
		} else if (container instanceof FolderContainer) {
			if ("0".equals(id)) {
				// The root list is fixed and ignores startIndex and countRequested.
				result.addAll(getRootFolders(context, device));
			} else if ("albums_".equals(id)) {
				result.addAll(getAlbums(context, device, null, startIndex, countRequested));
			} else if ("artists_".equals(id)) {
				result.addAll(getArtists(context, device, null, startIndex, countRequested));
			} else if ("genres_".equals(id)) {
				result.addAll(getGenres(context, device, null, startIndex, countRequested));
			} else if ("allsongs_".equals(id)) {
				result.addAll(getAllSongs(context, device, startIndex, countRequested));
			} else {
				// Any other folder id, including fileexplorer_, is treated as a path and listed
				// one level deep.
				result.addAll(getFolderContents(context, device, id, startIndex, countRequested));
			}			
		}
		
		return result;
	}
	
	/**
	 * Builds the virtual root entries in display order: albums, artists, folders, genres, songs;
	 * the quantity 10 selects the plural form of each label.
	 */
	private static ArrayList<FolderContainer> getRootFolders(Context context, 
			MediaSourceDevice device) {
		ArrayList<FolderContainer> result = new ArrayList<FolderContainer>(5);
		
		result.add(new FolderContainer("albums_", 
				context.getResources().getQuantityString(R.plurals.album, 10), 
				0, device, true));
		
		result.add(new FolderContainer("artists_", 
				context.getResources().getQuantityString(R.plurals.artist, 10), 
				0, device, true));
		
		result.add(new FolderContainer("fileexplorer_", 
				context.getResources().getQuantityString(R.plurals.folder, 10), 
				0, device, true));
		
		// The genres entry is added only on API level 19 (KitKat) or newer, so the root has four
		// entries on older devices and five otherwise.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			result.add(new FolderContainer("genres_", 
					context.getResources().getQuantityString(R.plurals.genre, 10), 
					0, device, true));
		}
		
		result.add(new FolderContainer("allsongs_", 
				context.getResources().getQuantityString(R.plurals.song, 10), 
				0, device, true));
		
		return result;
	}
	
	/**
	 * Lists one directory level: files directly inside the folder become Songs, and each deeper
	 * path adds to a FolderContainer for its first subdirectory, counting the files below it.
	 * countRequested only sizes the list; every row from startIndex on is read.
	 */
	private static ArrayList<MediaSourceObject> getFolderContents(Context context, MediaSourceDevice device, String folder, 
			int startIndex, int countRequested) {
		ArrayList<MediaSourceObject> result = new ArrayList<MediaSourceObject>(countRequested);
		String folderName = folder;
		
		// fileexplorer_ is not a path, so it maps to the filesystem root.
		if ("fileexplorer_".equals(folder)) { // We need to rewrite fileexplorer_ id to real folder name
			folderName = "/";
		}
		
		// Ensures a trailing slash so the prefix matches only this folder's contents. Example:
		// "/sdcard/Music" becomes "/sdcard/Music/". Checking for "" first avoids substring(-1) on
		// an empty id, which instead becomes "/".
		if ("".equals(folderName) || !"/".equals(folderName.substring(folderName.length() - 1))) {
			folderName += "/";
		}
		
		final String[] FOLDER_PROJECTION = {
	            MediaStore.Audio.Media._ID,
	            MediaStore.Audio.Media.ALBUM,
	            MediaStore.Audio.Media.ALBUM_ID,
	            MediaStore.Audio.Media.ARTIST,
	            MediaStore.Audio.Media.ARTIST_ID,
	            MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.TRACK,
	            MediaStore.Audio.Media.SIZE,
	            MediaStore.Audio.Media.MIME_TYPE,
	            MediaStore.Audio.Media.DATA};
		
		final String FOLDER_SELECTION =
	            "is_music = 1" 
	            + " AND " 
	            + MediaStore.Audio.Media.DATA
	            + " like ?";

		Cursor c = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,        			
    			FOLDER_PROJECTION, FOLDER_SELECTION, new String[] { folderName + "%" }, "");
		
		if (c != null) {
			// The quoted, case-insensitive anchor strips the folder prefix even when stored paths
			// differ from the id in case, since ids of subfolders are lowercased below.
			String pattern = "^(?i:" + Pattern.quote(folderName) + ")";
			if (startIndex == 0 || c.moveToPosition(startIndex - 1)) {
				while (c.moveToNext()) {
					String file = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
					// Example: folder "/sdcard/Music/" and file "/sdcard/Music/Rock/a.mp3" leave
					// "Rock/a.mp3", which splits into ["Rock", "a.mp3"].
					file = file.replaceFirst(pattern, "");
					
					String[] segments = file.split("/");
					
					// A single segment means the file sits directly in this folder.
					if (segments.length == 1) {
						result.add(new Song(
								device,
								c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)),
								c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)),
					            c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)),
					            c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)),
					            c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID)),
					            c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)),
					            c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)),
					            c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK)),
					            c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)),
					            c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)),
					            c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))));
					} else if (segments.length > 1) {
						// The subfolder id is the full lowercased path with a trailing slash, such
						// as "/sdcard/music/rock/", so opening it lists the next level; the title
						// keeps the original case.
						FolderContainer folderItem = new FolderContainer(
								(folderName + segments[0] + "/").toLowerCase(), segments[0], 1, device);
						// indexOf relies on FolderContainer.equals to find an entry already added
						// for this subfolder; a match gets its child count raised instead of being
						// added a second time.
						int index = result.indexOf(folderItem);
						if (index < 0) {
							result.add(folderItem);
						} else {
							((FolderContainer)result.get(index)).incrementChildCount();
						}
					}
				}
			}
			c.close();
		}
		
		// Sorting puts all Songs ahead of folders and orders titles case-insensitively within each
		// group; lists of zero or one entries are left as they are.
		if (result.size() > 1) {
			Collections.sort(result, new Comparator<MediaSourceObject>() {
				@Override
				public int compare(MediaSourceObject lhs, MediaSourceObject rhs) {
					return compareItems(lhs, rhs);
				}				
				private int compareItems(MediaSourceObject lhs, MediaSourceObject rhs) {
					// Same class compares by title; mixed classes put the Song first, which relies
					// on the list holding only Songs and FolderContainers.
					if (lhs.getClass().equals(rhs.getClass())) {
						return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
					} else {
						if (lhs instanceof Song) {
							return -1;
						} else {
							return 1;
						}
					}				
				}
			});
		}
		
		return result;
	}
	
    // Returns the songs whose file path starts with the given path
	public static ArrayList<Song> getSongsInFolder(
			Context context, 
			MediaSourceDevice device, 
			String folderId, 
			int startIndex, 
			int countRequested) {
		
		// A virtual folder id gives no path filter, so every music file is returned; any other id
		// is passed as the path prefix.
		return querySongs(
				context, 
				device, 
				null, 
				null,
				isSpecialFolderId(folderId) ? null : folderId, 
				null, 
				startIndex, 
				countRequested);
	}

	/**
	 * Columns read into each PlayList: id, name, and the added and modified times.
	 */
	private static final String[] PLAYLIST_PROJECTION = {
		MediaStore.Audio.Playlists._ID,
		MediaStore.Audio.Playlists.NAME,
		MediaStore.Audio.Playlists.DATE_ADDED,
		MediaStore.Audio.Playlists.DATE_MODIFIED
	};
	
	/**
	 * Playlists sorted by name ignoring case, optionally filtered by a name substring, paged from
	 * startIndex.
	 */
	public static ArrayList<PlayList> getPlaylists(Context context, MediaSourceDevice device, 
			String namePart, int startIndex, int countRequested) {
		
		ArrayList<PlayList> playlists = new ArrayList<PlayList>(100);
		
        String selection = null;
        String[] args = null;
        
        if (namePart != null) {
            selection = MediaStore.Audio.Playlists.NAME + " like ?";
    		args = new String[] { "%" + namePart + "%" };
        }
        
        Cursor cursor = context.getContentResolver().query(
        		MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                PLAYLIST_PROJECTION, selection, args, MediaStore.Audio.Playlists.NAME + " COLLATE NOCASE ASC");
		
        if (cursor != null) {
        	if (startIndex == 0 || cursor.moveToPosition(startIndex - 1)) {
        		while (cursor.moveToNext() && playlists.size() < countRequested) {
            		// MediaStore stores these times in seconds; multiplying by 1000 gives
            		// milliseconds, and the modified time is passed before the added time.
            		playlists.add(new PlayList(
            				device,	        				
            				cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID)),
            				cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME)),
            				cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.DATE_MODIFIED)) * 1000L,
            				cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.DATE_ADDED)) * 1000L));
            	}
        	}
            cursor.close();
        }
        return playlists;
	}

	/**
	 * Reads a playlist's members in play order; a song listed twice appears twice, and startIndex
	 * counts member rows including repeats.
	 */
	public static ArrayList<Song> getPlaylistSongs(Context context,
			MediaSourceDevice device, String playListId,
			int startIndex, int countRequested) {
		
		ArrayList<Song> songs = new ArrayList<Song>(countRequested);
		
		final String[] PLAYLIST_MEMBERS_PROJECTION = {
			MediaStore.Audio.Playlists.Members.AUDIO_ID,
            MediaStore.Audio.Playlists.Members.ALBUM,
            MediaStore.Audio.Playlists.Members.ALBUM_ID,
            MediaStore.Audio.Playlists.Members.ARTIST,
            MediaStore.Audio.Playlists.Members.ARTIST_ID,
            MediaStore.Audio.Playlists.Members.TITLE,
			MediaStore.Audio.Playlists.Members.DURATION,
			MediaStore.Audio.Playlists.Members.TRACK,
            MediaStore.Audio.Playlists.Members.SIZE,
            MediaStore.Audio.Playlists.Members.MIME_TYPE,
            MediaStore.Audio.Playlists.Members.DATA,
        };
		
		// Long.valueOf throws NumberFormatException for a non-numeric playlist id before the query
		// runs.
		final Cursor c = context.getContentResolver().query(
							 MediaStore.Audio.Playlists.Members.getContentUri("external", Long.valueOf(playListId)), 
							 PLAYLIST_MEMBERS_PROJECTION, 
							 null, 
							 null, 
							 MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC");
		
        if (c != null) {
        	if (startIndex == 0 || c.moveToPosition(startIndex - 1)) {
        		while (c.moveToNext() && songs.size() < countRequested) {
					songs.add(new Song(
							device,
							c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID)),
							c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.ALBUM)),
				            c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.ALBUM_ID)),
				            c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.ARTIST)),
				            c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.ARTIST_ID)),
				            c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.TITLE)),
				            c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.DURATION)),
				            c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.TRACK)),
				            c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.SIZE)),
				            c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.MIME_TYPE)),
				            c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.DATA))));
				}
        	}
        	c.close();
        }
        return songs;
	}

	/**
	 * Looks up the file path and stored MIME type of one audio row; returns null when no row
	 * matches or the stream cannot be built.
	 */
	public static MediaStream getSongSource(Context context, String songId) {
		MediaStream mediaStream = null;
		
        String[] projection = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.MIME_TYPE} ;
        String selection = "(" + MediaStore.Audio.Media._ID + " = ?)";
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection,
                new String[] { String.valueOf(songId) }, null);
        
        if (cursor != null) {
	        if (cursor.moveToNext()) {
	        	try {
	        		mediaStream = new MediaStream(
	        				cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)),
	        				cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)),
	        				1); // Song
	        	} catch (Exception ex) { ex.printStackTrace(); }
	        }
	        cursor.close();
        }
        
        return mediaStream;
	}

    /**
     * Same lookup pattern for an album's art file; an album without art has a null ALBUM_ART,
     * which the catch below turns into a null result.
     */
    public static MediaStream getAlbumArtSource(Context context, String albumId) {
    	MediaStream result = null;
        String[] projection = {MediaStore.Audio.Albums.ALBUM_ART} ;
        String selection = "(" + MediaStore.Audio.Albums._ID + " = ?)";
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, selection,
                new String[] { String.valueOf(albumId) }, null);
        
        if (cursor != null) {
	        if (cursor.moveToNext()) {
	        	try {
	        		result = new MediaStream(
	        				cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART)),
	        				null,
	        				2); // Album art
	        	} catch (Exception ex) { ex.printStackTrace(); }
	        }
	        cursor.close();
        }
        
        return result;
    }
    
    /**
     * Returns the ids of every album linked to the artist, in provider order, with no paging.
     */
    public static ArrayList<String> getArtistAlbumIds(Context context, String artistId) {
		final String[] ARTIST_ALBUMS_PROJECTION = {
				MediaStore.Audio.Albums._ID
		};
		ArrayList<String> ids = new ArrayList<String>(100);
        final Cursor c = context.getContentResolver().query(
        		MediaStore.Audio.Artists.Albums.getContentUri("external", Long.valueOf(artistId)), 
				ARTIST_ALBUMS_PROJECTION,
				null, 
				null, 
				null);

        if (c != null){
        	while(c.moveToNext()){
                ids.add(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID)));
            }
            c.close();
        }
        return ids;
	}

    /**
     * Returns each album id once, in the order the album first appears in the playlist. Example:
     * member albums 5, 3, 5, 9 give [5, 3, 9].
     */
    public static ArrayList<String> getPlaylistAlbumIds(Context context, String playListId) {
 		ArrayList<String> ids = new ArrayList<String>(100);
 		Set<String> distinctIds = new HashSet<String>(100);
		final String[] PLAYLIST_MEMBERS_PROJECTION = {
			MediaStore.Audio.Playlists.Members.ALBUM_ID
        };
        final Cursor c = context.getContentResolver().query(
        		MediaStore.Audio.Playlists.Members.getContentUri("external", Long.valueOf(playListId)), 
        		PLAYLIST_MEMBERS_PROJECTION,
        		null, 
        		null, 
        		MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC");

        if (c != null){
            while(c.moveToNext()){
                String albumId = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.ALBUM_ID));
				// Set.add returns false for an id already seen, so only first occurrences reach
				// the ordered list.
				if (distinctIds.add(albumId)) { // Not contains
					ids.add(albumId);
				}
            }
            c.close();
        }
        
        return ids;
    }

	/**
	 * Compares the lowercased stored name with a lowercased argument, making the name match
	 * case-insensitive.
	 */
	private final static String PLAYLIST_SELECTION = "lower(" + MediaStore.Audio.Playlists.NAME + ")= ?";
	private final static String[] PLAYLIST_ID_PROJECTION = new String[] {
		MediaStore.Audio.Playlists._ID
	};
	
	/**
	 * Returns null when no playlist has the name; if several match, the id from the last row read
	 * is kept. playListName must not be null, since it is lowercased before the query.
	 */
	public static String findPlaylistIdByName(Context context, String playListName) {
		
		String playlistId = null;
		
    	final Cursor cursor = context.getContentResolver().query(
    			MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                PLAYLIST_ID_PROJECTION, PLAYLIST_SELECTION, 
                new String[] { playListName.toLowerCase() }, null);
    	
    	if (cursor != null) {
            while(cursor.moveToNext()) {
				playlistId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));
            }
            cursor.close();
    	}
    	
    	return playlistId;
	}

	/**
	 * Appends songs after the current last play order, skipping any already in the playlist and
	 * any repeated within songIds.
	 */
	public static void addToPlaylist(Context context, String playlistId, ArrayList<String> songIds) {		

        ContentResolver contentResolver = context.getContentResolver();
		Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.valueOf(playlistId));
		// Reading the current members first provides both the duplicate filter and the last play
		// order to continue from.
		PlaylistState ps = loadPlaylistState(context, playlistId);        
        
        // Remove duplicates
        ArrayList<String> uniqueSongsInsert = new ArrayList<String>(songIds.size());
        for(String songId : songIds) {
			// The set already holds the existing members, so add also drops repeats inside songIds
			// itself.
			if (ps.audioIds.add(songId)) {
				uniqueSongsInsert.add(songId);
			}
        }

        ContentValues[] values = new ContentValues[uniqueSongsInsert.size()];
        int i = 0;
        for (String songId : uniqueSongsInsert) {
			values[i] = new ContentValues();
            // Orders continue after the highest existing one. Example: last order 4 and three new
            // songs give orders 5, 6 and 7; an empty playlist starts at 1.
            int order = ps.lastPlayOrder + 1 + i;
			values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order);
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, Long.valueOf(songId));
			i++;
		}

		// Call the MediaStore content provider to insert the info to the playlist
        if (i > 0) contentResolver.bulkInsert(membersUri, values);

	}
	
	/**
	 * Rows come back in ascending play order, so the value left after the loop is the highest
	 * order, or 0 for an empty playlist.
	 */
	private static PlaylistState loadPlaylistState(Context context, String playlistId) {
	    int playOrder = 0;
	    Set<String> audioIds = new HashSet<String>(100);
	    
		String[] proj = new String[] {
			MediaStore.Audio.Playlists.Members.AUDIO_ID,
			MediaStore.Audio.Playlists.Members.PLAY_ORDER};

		Cursor cursor = context.getContentResolver().query(
    			MediaStore.Audio.Playlists.Members.getContentUri("external", Long.valueOf(playlistId)),
		        proj, 
		        null, 
		        null, 
		        MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC");

	    if (cursor != null) {
	        while (cursor.moveToNext()) {
	            playOrder = cursor.getInt(
	            		cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.PLAY_ORDER)
	            );
	            audioIds.add(cursor.getString(
	            		cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID))
	            );
	        }
	        cursor.close();
	    }
	    
	    return new PlaylistState(audioIds, playOrder);
	}
	
	/**
	 * Moves a member using positions from a list that shows each audio id once, first occurrence
	 * only. Both positions must be non-negative; only the upper bound is checked here, and
	 * out-of-range positions return false without a change.
	 */
	public static boolean movePlaylistItem(Context context, String playlistId, 
				int fromPositionUi, int toPositionUi) 
	{
	    ArrayList<Integer> listPositionMap = getUniqueItemPositions(context, playlistId);
	    if (fromPositionUi >= listPositionMap.size() || toPositionUi >= listPositionMap.size()) return false;
	    // Translates shown positions to stored row positions, which differ once the playlist holds
	    // repeated songs.
	    int fromPositionDb = listPositionMap.get(fromPositionUi);
	    int toPositionDb = listPositionMap.get(toPositionUi);
	    
	    return MediaStore.Audio.Playlists.Members.moveItem(
	    					context.getContentResolver(), 
	    					Long.valueOf(playlistId), 
	    					fromPositionDb, 
	    					toPositionDb);
	}
	
	/**
	 * Maps each shown position to the row index of the first occurrence of its audio id, in play
	 * order. Example: audio ids 10, 20, 10, 30 give [0, 1, 3], so shown position 2 refers to
	 * stored row 3.
	 */
	private static ArrayList<Integer> getUniqueItemPositions(Context context, String playlistId) {
		ArrayList<Integer> listPositionMap = new ArrayList<Integer>(100);
		Set<Integer> audioIds = new HashSet<Integer>(100);
		int rowIndex = 0;		
		String[] proj = new String[] {
				MediaStore.Audio.Playlists.Members.AUDIO_ID};

		Cursor cursor = context.getContentResolver().query(
		        MediaStore.Audio.Playlists.Members.getContentUri("external", Long.valueOf(playlistId)),
		        proj, null, null, 
		        MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC");

		if (cursor != null) {
			while (cursor.moveToNext()) {
				int audioId = cursor.getInt(
						cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID));
				if (audioIds.add(audioId)) {
					listPositionMap.add(rowIndex);
				}
		        // The row index advances for every row, including skipped duplicates, so the
		        // stored positions stay true to the full table.
		        rowIndex++;
			}
			cursor.close();
		}
		return listPositionMap;
	}
	
	/**
	 * Deletes every member row with this audio id, so a song listed more than once disappears
	 * entirely.
	 */
	public static void removeFromPlaylist(Context context, String playlistId, String audioId) {
        Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.valueOf(playlistId));

		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.delete(membersUri, MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ?",
				new String[] { String.valueOf(audioId) });
	}
	

	/**
	 * Looks up the name first and returns the id of any existing playlist with it, ignoring case,
	 * so calling this twice with one name creates only one playlist.
	 */
	public static String createPlaylist(Context context, String playlistName) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        String playlistId = findPlaylistIdByName(context, playlistName);

		if (playlistId != null) {
			return playlistId;
		}
        
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, playlistName);
        values.put(MediaStore.Audio.Playlists.DATA, UUID.randomUUID().toString()); // unique placeholder for the data column
        Uri newPlaylistUri = contentResolver.insert(uri, values);
        // The provider's insert result ends in the new row id, which parseId reads.
        playlistId = Long.toString(ContentUris.parseId(newPlaylistUri));

        return playlistId;
	}
	
	
	/**
	 * Deletes the playlist row matched by id.
	 */
	public static void deletePlaylist(Context context, String playlistId) {
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        context.getContentResolver().delete(uri, MediaStore.Audio.Playlists._ID + " = ?",
        		new String[] { String.valueOf(playlistId) });
	}
	
	
	/**
	 * Changes only the name column of the playlist matched by id.
	 */
	public static void renamePlaylist(Context context, String playlistId, String name) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        contentResolver.update(uri, values, MediaStore.Audio.Playlists._ID + " = ?",
        		new String[] { String.valueOf(playlistId) });
	}
}
