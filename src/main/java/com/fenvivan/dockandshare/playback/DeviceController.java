/*
 * Defines the base class for a playback target (local, shared Android, Cast or UPnP). It turns
 * play, queue, volume, seek and shuffle requests into QueuedTask objects. Each public command
 * wraps a protected abstract do* hook in a ServerAction, and failed responses are sent to
 * ErrorReporter. Player status is kept under a lock, and each change is pushed to the
 * DockShareManager listener. The time of the last play request is also recorded, and some
 * user-initiated requests trigger an interstitial ad opportunity on the main thread.
 */
package com.fenvivan.dockandshare.playback;

import android.content.Context;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.DeviceInfo;
import com.fenvivan.dockandshare.Models.MediaSource.Container.MediaSourceContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.Models.PlayerStatus;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.media.ErrorReporter;
import com.fenvivan.dockandshare.media.InterstitialAdManager;
import com.fenvivan.dockandshare.media.MediaPlaybackController;
import com.fenvivan.dockandshare.media.QueuedTask;
import com.fenvivan.dockandshare.media.QueuedTask.ResponseCallback;
import com.fenvivan.dockandshare.media.QueuedTask.ServerAction;
import com.fenvivan.dockandshare.media.Threads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses supply the device-specific do* hooks plus getDeviceType, isConnected, supportsSource
 * and getVolume. The public wrappers capture their arguments as final values when called, and the
 * device call itself happens inside the ServerAction's run().
 */
public abstract class DeviceController {

	/**
	 * Carries the details of a device or session error to the listener through notifyError. Each
	 * setter returns this so calls can be chained, as in new ErrorInfo(code,
	 * e).setSilent(true).setConnectionResult(r).
	 */
	public static class ErrorInfo {
		public int errorCode = -1;
		public Exception exception = null;
		public boolean silent = false;
		/**
		 * These three Google Play services result fields stay null unless their matching setter is
		 * called.
		 */
		public com.google.android.gms.common.ConnectionResult connectionResult = null;
		public com.google.android.gms.cast.Cast.ApplicationConnectionResult applicationConnectionResult = null;
        public com.google.android.gms.cast.RemoteMediaPlayer.MediaChannelResult mediaChannelResult = null;

		public ErrorInfo(int error, Exception e) {
			errorCode = error;
			exception = e;
		}

		public ErrorInfo setSilent(boolean s) {
			silent = s;
			return this;
		}

		public ErrorInfo setConnectionResult(com.google.android.gms.common.ConnectionResult r) {
			connectionResult = r;
			return this;
		}

		public ErrorInfo setApplicationConnectionResult(com.google.android.gms.cast.Cast.ApplicationConnectionResult l) {
			applicationConnectionResult = l;
			return this;
		}

        public ErrorInfo setMediaChannelResult(com.google.android.gms.cast.RemoteMediaPlayer.MediaChannelResult l) {
            mediaChannelResult = l;
            return this;
        }

	}

	/**
	 * The volume helper is the shared MediaPlaybackController instance. applyVolume writes the
	 * scaled volume to it for non-local devices.
	 */
	public DeviceController(Context context, DockShareManager listener, DeviceInfo device) {
		this.context = context;
		deviceInfo = device;
		volumeHelper = MediaPlaybackController.getInstance();
		this.listener = listener;
	}

	/**
	 * Null until the first setStatus call; written only through setStatus and read only through
	 * getStatus.
	 */
	private PlayerStatus status;
	/**
	 * Status and the last play date use separate locks, so a status update never waits on a date
	 * reader and the reverse.
	 */
	private final Object statusLock = new Object();
	private final Object dateLock = new Object();
	private Date lastPlayDate = new Date();
	private DeviceInfo deviceInfo;
	private Context context = null;
	private MediaPlaybackController volumeHelper;
	private DockShareManager listener;

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public abstract boolean isConnected();

	public abstract int getDeviceType();

	public String getName() {
		return deviceInfo.getName();
	}

	public String getId() {
		return deviceInfo.getId();
	}

	/**
	 * Declared final, so every subclass's type code decides locality: only type 1 counts as local.
	 */
	public final boolean isLocalDevice() {
		return getDeviceType() == 1;
	}

	public abstract boolean supportsSource(String mediaSource);

	/**
	 * Matches the type codes used elsewhere in the class: 1 local, 2 shared Android, 3 Cast, 4
	 * UPnP. Any other code is shown with its number, e.g. 7 gives "Unknown Device - 7".
	 */
	public String getDeviceTypeName() {
		switch (getDeviceType()) {
		case 1:
			return "Local Device";
		case 2:
			return "Shared Android Device";
        case 3:
            return "Cast Device";
        case 4:
            return "UPNP Device";
		default:
			return "Unknown Device - " + getDeviceType();
		}
	}

	protected abstract int getVolume();

	// note that subclasses must override both doSetVolume and getVolume for UI to be accurate!!
	protected abstract ServerResponse doSetVolume(int volume);

	/**
	 * Called after a device accepted a new volume. For a local device nothing is done. For other
	 * devices the device's current getVolume() is passed to MediaPlaybackController.scale together
	 * with 30, in the reverse argument order from setVolume, and the result is written to the
	 * shared volume helper.
	 */
	protected void applyVolume(int volume) {
		switch (getDeviceType()) {
		case 1:
			break;// local device: dont do anything for this
		default:
		    int oldVol =   getVolume();
		    volume = MediaPlaybackController.scale(volume, oldVol, 30);
			volumeHelper.setVolume(volume);
			break;
		}
	}

	/**
	 * A null or unsuccessful response leaves the previous status untouched, so a failed poll never
	 * blanks out the player state.
	 */
	protected void updateStatusFromResponse(ServerResponse resp) {
		if (resp != null && resp.success()) {
			updateStatus(resp.currentMediaSourceItem, resp.currentPos, resp.currentState);
		}
	}

	protected void updateStatus(MediaSourceItem item, int position, byte state) {
	    setStatus(new PlayerStatus(item,position,state));
	}

    /**
     * The stored status and the one handed to the listener are two separate PlayerStatus objects
     * built from st. The listener is called outside the lock, so its callback cannot hold up
     * getStatus callers.
     */
    protected void setStatus(PlayerStatus st) {
        synchronized (statusLock) {
            status = new PlayerStatus(st);
        }
        listener.updatePlayerStatus(this,new PlayerStatus(st));
    }

	/**
	 * Returns a new PlayerStatus built from the stored one while holding the lock, so callers get
	 * a consistent snapshot rather than the shared field.
	 */
	public PlayerStatus getStatus() {
		synchronized (statusLock) {
			return new PlayerStatus(status);
		}
	}

	public final QueuedTask play(final MediaSourceObject item, ResponseCallback cb) {
		return playAt(item, 0, cb);
	}

	public final QueuedTask playAt(final MediaSourceObject item, final int startPosition, ResponseCallback cb) {
		ArrayList<MediaSourceObject> items = new ArrayList<MediaSourceObject>(1);
		items.add(item);
		return playListAt(items, startPosition, cb);
	}

	public final QueuedTask playList(final ArrayList<? extends MediaSourceObject> items, ResponseCallback cb) {
		return playListAt(items, 0, cb);
	}

	/**
	 * All play variants end here. handleUiRequest runs on the calling thread before the task is
	 * built. The ServerAction flattens the request into plain items and calls doPlayItems.
	 */
	public final QueuedTask playListAt(final ArrayList<? extends MediaSourceObject> items, final int startPosition, ResponseCallback cb) {
	    handleUiRequest(cb);
		ServerAction command = new ServerAction() {
			@Override
			public ServerResponse run() {
				ServerResponse response = new ServerResponse();
				// The capacity of twice the input size is only a sizing hint; containers can
				// expand to more items than that.
				ArrayList<MediaSourceItem> mlist = new ArrayList<MediaSourceItem>(items.size()*2);
				for (MediaSourceObject item : items) {
					if (item instanceof MediaSourceItem) {
						mlist.add((MediaSourceItem) item);
					} else if (item instanceof MediaSourceContainer) {
						// A container contributes the audio items returned by getAudioItems(0,
						// 500). Objects that are neither items nor containers are dropped
						// silently.
						mlist.addAll(((MediaSourceContainer) item).getAudioItems(0, 500));
					}
				}
				// An empty result, e.g. one container with no audio, never reaches doPlayItems.
				// The response carries ERROR_CODE_NO_SONGS_FOUND and lastPlayDate stays unchanged.
				if (mlist.size() <= 0) {
					response.setErrorInfo(new UnsupportedOperationException("No songs in play request"),
						ServerResponse.ErrorInfo.ERROR_CODE_NO_SONGS_FOUND);
				} else {
					response = doPlayItems(mlist, startPosition);
					// The date is updated whenever doPlayItems was called, whether or not it
					// succeeded.
					synchronized (dateLock) {
						lastPlayDate = new Date();
					}
				}
				// The first flattened item, or null when there are none, is attached to the error
				// report.
				if (!response.success()) {
				    MediaSourceItem msi = mlist.size() > 0 ? mlist.get(0) : null;
	                ErrorReporter.reportError("Play request failed", DeviceController.this, response, msi);
                }
				return response;
			}
		};
		return new QueuedTask(command, cb);
	}

	protected abstract ServerResponse doPlayItems(ArrayList<? extends MediaSourceItem> items, int startPosition);

	/**
	 * Returns a clone so callers cannot change the shared Date outside dateLock.
	 */
	public Date getLastPlayDate() {
		synchronized (dateLock) {
			return (Date) lastPlayDate.clone();
		}
	}

	public QueuedTask addToQueue(MediaSourceObject toAdd, final boolean addToTop, ResponseCallback cb) {
		ArrayList<MediaSourceObject> tmp = new ArrayList<MediaSourceObject>(1);
		tmp.add(toAdd);
		return addListToQueue(tmp, addToTop, cb);
	}

	/**
	 * Flattens items and containers exactly as playListAt does, including the no-songs error. It
	 * does not call handleUiRequest and does not touch lastPlayDate.
	 */
	public QueuedTask addListToQueue(final ArrayList<? extends MediaSourceObject> toAdd, final boolean addToTop,
		ResponseCallback cb) {
		ServerAction command = new ServerAction() {
			@Override
			public ServerResponse run() {
				ServerResponse response = new ServerResponse();
				ArrayList<MediaSourceItem> mlist = new ArrayList<MediaSourceItem>(toAdd.size()*2);
				for (MediaSourceObject item : toAdd) {
					if (item instanceof MediaSourceItem) {
						mlist.add((MediaSourceItem) item);
					} else if (item instanceof MediaSourceContainer) {
						mlist.addAll(((MediaSourceContainer) item).getAudioItems(0, 500));
					}
				}
				if (mlist.size() <= 0) {
					response.setErrorInfo(new UnsupportedOperationException("No songs in add to queue request"),
						ServerResponse.ErrorInfo.ERROR_CODE_NO_SONGS_FOUND);
				} else {
					response = doAddToQueue(mlist, addToTop);
				}
				if (!response.success()) {
                    ErrorReporter.reportError("Add To Queue request failed", DeviceController.this, response, null);
                }
				return response;
			}
		};
		return new QueuedTask(command, cb);
	}

	protected abstract ServerResponse doAddToQueue(ArrayList<? extends MediaSourceItem> toAdd, boolean addToTop);

	/**
	 * Unlike play and skip requests, pause does not call handleUiRequest, so it never triggers an
	 * ad opportunity.
	 */
	public QueuedTask pause(ResponseCallback cb) {
		ServerAction command = new ServerAction() {
			@Override
			public ServerResponse run() {
				ServerResponse statusResponse = doPause();
				if (!statusResponse.success()) {
                    ErrorReporter.reportError("Pause request failed", DeviceController.this, statusResponse, null);
                }
				return statusResponse;
			}
		};
		return new QueuedTask(command, cb);
	}

	protected abstract ServerResponse doPause();

	public QueuedTask playNext(ResponseCallback cb, final boolean loop) {
	    handleUiRequest(cb);
		ServerAction command = new ServerAction() {
			@Override
			public ServerResponse run() {
				ServerResponse statusResponse = doPlayNext(loop);
				// Failures whose error code is ERROR_USER_MSG are left out of the error report;
				// any other failed play-next response is reported.
				if (!statusResponse.success() && (statusResponse.getErrorInfo().errorCode != ServerResponse.ErrorInfo.ERROR_USER_MSG)) {
                    ErrorReporter.reportError("Play Next request failed", DeviceController.this, statusResponse, null);
                }
				return statusResponse;
			}
		};
		return new QueuedTask(command, cb);
	}

	protected abstract ServerResponse doPlayNext(boolean loop);

	public QueuedTask moveToItem(final MediaSourceItem itemToPlay, ResponseCallback cb) {
	    handleUiRequest(cb);
		ServerAction command = new ServerAction() {
			@Override
			public ServerResponse run() {
				ServerResponse statusResponse = doMoveToItem(itemToPlay);
				if (!statusResponse.success()) {
                    ErrorReporter.reportError("Move to Item request failed", DeviceController.this, statusResponse, itemToPlay);
                }
				return statusResponse;
			}
		};
		return new QueuedTask(command, cb);
	}

	protected abstract ServerResponse doMoveToItem(final MediaSourceItem itemToPlay);

	/**
	 * When the removal fails, the first item to remove is attached to the report; an empty list
	 * attaches null.
	 */
	public QueuedTask removeFromQueue(final ArrayList<? extends MediaSourceItem> itemsToRemove, ResponseCallback cb) {
		ServerAction command = new ServerAction() {
			@Override
			public ServerResponse run() {
				ServerResponse response = doRemoveItems(itemsToRemove);
				if (!response.success()) {
				    MediaSourceItem msi = itemsToRemove.size() > 0 ? itemsToRemove.get(0) : null;
                    ErrorReporter.reportError("Remove items from queue request failed", DeviceController.this, response, msi);
                }
				return response;
			}
		};
		return new QueuedTask(command, cb);
	}

	protected abstract ServerResponse doRemoveItems(ArrayList<? extends MediaSourceItem> itemsToRemove);

	public QueuedTask removeDeviceItemsFromQueue(final String deviceId, ResponseCallback cb) {
		ServerAction command = new ServerAction() {
			@Override
			public ServerResponse run() {
				ServerResponse response = doRemoveDeviceItems(deviceId);
				if (!response.success()) {
                    ErrorReporter.reportError("Remove device audio items from queue request failed", DeviceController.this, response, null);
                }
				return response;
			}
		};
		return new QueuedTask(command, cb);
	}

	abstract protected ServerResponse doRemoveDeviceItems(final String id);

	public QueuedTask setVolume(final int volume, ResponseCallback cb) {
	    // The scaled value is worked out on the calling thread when the task is created, using the
	    // device's volume at that moment, not when run() executes. A local device gets the
	    // requested volume unchanged.
	    final int vol = isLocalDevice() ? volume : MediaPlaybackController.scale(volume, 30, getVolume());
		ServerAction command = new ServerAction() {
			@Override
			public ServerResponse run() {
				ServerResponse response = doSetVolume(vol);
				// applyVolume is only reached after the device accepted the change, so a failed
				// set leaves the shared volume helper as it was.
				if (response.success()) {
					applyVolume(vol);
				}
				return response;
			}
		};
		return new QueuedTask(command, cb);
	}

	public QueuedTask seekTo(final int msec, ResponseCallback cb) {
		ServerAction command = new ServerAction() {
			@Override
			public ServerResponse run() {
				ServerResponse r = doSeekTo(msec);
				if (!r.success()) {
                    // The report names the item that getStatus() shows as current when the seek
                    // fails.
                    ErrorReporter.reportError("Seek To request failed", DeviceController.this, r, getStatus().getCurrentMediaItem());
                }
				return r;
			}
		};
		return new QueuedTask(command, cb);
	}

	protected abstract ServerResponse doSeekTo(int msec);

	public QueuedTask playPrevious(ResponseCallback cb) {
        handleUiRequest(cb);
		ServerAction command = new ServerAction() {
			@Override
			public ServerResponse run() {
				ServerResponse s = doPlayPrevious();
				if (!s.success()) {
                    ErrorReporter.reportError("Play Previous request failed", DeviceController.this, s, null);
                }
				return s;
			}
		};
		return new QueuedTask(command, cb);
	}

	protected abstract ServerResponse doPlayPrevious();

	public QueuedTask shuffleItems(final ArrayList<? extends MediaSourceItem> items, ResponseCallback cb) {
	    handleUiRequest(cb);
		ServerAction command = new ServerAction() {
			@Override
			public ServerResponse run() {
				@SuppressWarnings("unchecked")
				ArrayList<MediaSourceItem> tmp = (ArrayList<MediaSourceItem>) items.clone();
				Collections.shuffle(tmp);
				ServerResponse r = doSetQueue(tmp);
				if (!r.success()) {
				    MediaSourceItem msi = tmp.size() > 0 ? tmp.get(0) : null;
                    ErrorReporter.reportError("Shuffle request failed", DeviceController.this, r, msi);
                }
				return r;
			}
		};
		return new QueuedTask(command, cb);
	}

	public QueuedTask shuffle(final MediaSourceObject item, ResponseCallback cb) {
	    handleUiRequest(cb);
		ServerAction command = new ServerAction() {
			@Override
			public ServerResponse run() {
				ServerResponse response = new ServerResponse();
				// A single item gives a one-item queue. A container gives its getAudioItems(0,
				// 500) items in random order. Anything else leads to the no-songs error without
				// calling doSetQueue.
				ArrayList<MediaSourceItem> items = new ArrayList<MediaSourceItem>();
				if (item instanceof MediaSourceItem) {
					items.add((MediaSourceItem) item);
				} else if (item instanceof MediaSourceContainer) {
					items.addAll(((MediaSourceContainer) item).getAudioItems(0, 500));
				}
				if (items.size() <= 0) {
					response.setErrorInfo(new UnsupportedOperationException("No songs in shuffle request"),
						ServerResponse.ErrorInfo.ERROR_CODE_NO_SONGS_FOUND);
				} else {
					Collections.shuffle(items);
					response = doSetQueue(items);
				}
				if (!response.success()) {
                    MediaSourceItem msi = items.size() > 0 ? items.get(0) : null;
                    ErrorReporter.reportError("Shuffle request failed", DeviceController.this, response, msi);
                }
				return response;
			}
		};
		return new QueuedTask(command, cb);
	}

	public QueuedTask shuffleArtists(final ArrayList<Song> items, ResponseCallback cb) {
        handleUiRequest(cb);
		ServerAction command = new ServerAction() {
			@Override
			public ServerResponse run() {
				// sort to separate out into artists
				Comparator<Song> byArtist = new Comparator<Song>() {
					@Override
					public int compare(Song lhs, Song rhs) {
						return lhs.getArtistId().compareToIgnoreCase(rhs.getArtistId());
					}
				};
				Collections.sort(items, byArtist);
				// get start of each artist
				HashMap<String, Integer> positions = new HashMap<String, Integer>(items.size() / 2);
				for (int i = 0; i < items.size(); i++) {
					Song track = items.get(i);
					if (!positions.containsKey(track.getArtistId().toUpperCase())) {
						positions.put(track.getArtistId().toUpperCase(), i);
					}
				}
				// shuffle the artists
				List<String> artists = new ArrayList<String>(positions.keySet());
				Collections.shuffle(artists);
				// build new song queue by adding each artist in order
				ArrayList<Song> newItems = new ArrayList<Song>(items.size());
				for (String artist : artists) {
					int idx = positions.get(artist);
					// The run for an artist ends at the first track whose upper-cased id differs.
					// This relies on the case-insensitive sort having placed all of that artist's
					// tracks together.
					while (idx < items.size() && items.get(idx).getArtistId().toUpperCase().equals(artist)) {
						newItems.add(items.get(idx));
						idx++;
					}
				}
				// apply final list
				ServerResponse response = doSetQueue(newItems);
				if (!response.success()) {
                    MediaSourceItem msi = newItems.size() > 0 ? newItems.get(0) : null;
                    ErrorReporter.reportError("Shuffle Artists request failed", DeviceController.this, response, msi);
                }
				return response;
			}
		};
		return new QueuedTask(command, cb);
	}

	public QueuedTask shuffleAlbums(final ArrayList<Song> items, ResponseCallback cb) {
        handleUiRequest(cb);
		ServerAction command = new ServerAction() {
			@Override
			public ServerResponse run() {
				// sort to separate out into albums
				Comparator<Song> byAlbum = new Comparator<Song>() {
					@Override
					public int compare(Song lhs, Song rhs) {
						return lhs.getAlbumId().compareToIgnoreCase(rhs.getAlbumId());
					}
				};
				Collections.sort(items, byAlbum);
				// get start of each album
				HashMap<String, Integer> positions = new HashMap<String, Integer>(items.size() / 2);
				for (int i = 0; i < items.size(); i++) {
					Song track = items.get(i);
					if (!positions.containsKey(track.getAlbumId().toUpperCase())) {
						positions.put(track.getAlbumId().toUpperCase(), i);
					}
				}
				// shuffle the albums
				List<String> albums = new ArrayList<String>(positions.keySet());
				Collections.shuffle(albums);
				// build new song queue by adding each album in order
				ArrayList<Song> newItems = new ArrayList<Song>(items.size());
				for (String album : albums) {
					int idx = positions.get(album);
					while (idx < items.size() && items.get(idx).getAlbumId().toUpperCase().equals(album)) {
						newItems.add(items.get(idx));
						idx++;
					}
				}
				// apply final list
				ServerResponse response = doSetQueue(newItems);
				if (!response.success()) {
				    MediaSourceItem msi = newItems.size() > 0 ? newItems.get(0) : null;
                    ErrorReporter.reportError("Shuffle Albums request failed", DeviceController.this, response, msi);
                }
				return response;
			}
		};
		return new QueuedTask(command, cb);
	}

	public QueuedTask clearQueue(ResponseCallback cb) {
		ServerAction command = new ServerAction() {
			@Override
			public ServerResponse run() {
				ServerResponse statusResponse = doClearQueue();
				if (!statusResponse.success()) {
                    ErrorReporter.reportError("Clear Play Queue request failed", DeviceController.this, statusResponse, null);
                }
				return statusResponse;
			}
		};
		return new QueuedTask(command, cb);
	}

	protected abstract ServerResponse doClearQueue();

	/**
	 * Passes the list to doSetQueue as given. On failure, the first entry, or null for an empty
	 * list, goes into the error report.
	 */
	public QueuedTask setQueue(final ArrayList<? extends MediaSourceItem> newQueue, ResponseCallback cb) {
		ServerAction command = new ServerAction() {
			@Override
			public ServerResponse run() {
				ServerResponse statusResponse = doSetQueue(newQueue);
				if (!statusResponse.success()) {
                    MediaSourceItem msi = newQueue.size() > 0 ? newQueue.get(0) : null;
                    ErrorReporter.reportError("Set Play Queue request failed", DeviceController.this, statusResponse, msi);
                }
				return statusResponse;
			}
		};
		return new QueuedTask(command, cb);
	}

	protected abstract ServerResponse doSetQueue(ArrayList<? extends MediaSourceItem> newQueue);

	public QueuedTask setRepeatShuffle(boolean repeat, boolean shuffle, ResponseCallback cb) {
		ServerAction command = new ServerAction() {
			@Override
			public ServerResponse run() {
				ServerResponse statusResponse = doSetRepeatShuffle(repeat, shuffle);
				if (!statusResponse.success()) {
                    ErrorReporter.reportError("Set Repeat/Shuffle request failed", DeviceController.this, statusResponse, null);
                }
				return statusResponse;
			}
		};
		return new QueuedTask(command, cb);
	}

	protected abstract ServerResponse doSetRepeatShuffle(boolean repeat, boolean shuffle);

	/**
	 * On failure, the item being moved is attached to the error report; the target position is
	 * not.
	 */
	public QueuedTask moveAudioItem(final MediaSourceItem item, final int toPosition, ResponseCallback cb) {
		ServerAction command = new ServerAction() {
			@Override
			public ServerResponse run() {
				ServerResponse response = doMoveAudioItem(item, toPosition);
				if (!response.success()) {
                    ErrorReporter.reportError("Move Audio Item request failed", DeviceController.this, response, item);
                }
				return response;
			}

		};
		return new QueuedTask(command, cb);
	}

	protected abstract ServerResponse doMoveAudioItem(final MediaSourceItem item, final int toPosition);

	/**
	 * Passes the hook's response straight back to the callback with no extra handling.
	 */
	public QueuedTask refreshStatus(ResponseCallback cb) {
		ServerAction command = new ServerAction() {
			@Override
			public ServerResponse run() {
				return doRefreshStatus();
			}
		};
		// Unlike the other commands, this task is built with PRIORITY_EXECUTE_ASYNC. Its failures
		// are not sent to ErrorReporter.
		return new QueuedTask(command, cb, QueuedTask.PRIORITY_EXECUTE_ASYNC);
	}

	protected abstract ServerResponse doRefreshStatus();

	/**
	 * Empty hook; subclasses put their update work here.
	 */
	public void onUpdate() {
		// override this
	}

	public final String getPlaybackErrorMessage(MediaSourceItem item, int errorState) {
		// When the item has no resource for this renderer and its media source reports device type
		// 3, the message names that source. In every other case the subclass's getItemError text
		// is used.
		if (item.getResourceInfoForRenderer(this).isEmpty()
			&& (item.getMediaSource().getDeviceType() == 3)) {
			return context.getString(R.string.upnp_mediaserver_no_resource_error, item.getMediaSource().getName());
		} else {
			String msg = getItemError(item, errorState);
			if (msg == null) {
				// With no device-specific text, the general message shows the MIME type of the
				// item's resource for this renderer.
				return context.getString(R.string.general_invalid_audio_msg, item.getResourceInfoForRenderer(this).getMimeType());
			}
			return msg;
		}
	}

	/**
	 * The default null makes getPlaybackErrorMessage fall back to the general invalid-audio
	 * message.
	 */
	protected String getItemError(MediaSourceItem item, int errorState) {
		return null;
	}

	/**
	 * Forwards the error to the listener with this controller as the source, so the listener can
	 * tell which device failed.
	 */
	protected void notifyError(ErrorInfo error) {
		listener.notifySourceState(this,error);
	}
	
	/**
	 * Passes the new item and state to the listener, tagged with this controller.
	 */
	protected void notifyItemChanged(MediaSourceItem newItem, int state) {
	    listener.notifyItemChanged(this, newItem, state);
	}

	/**
	 * The lifecycle hooks onStart, onStop, onResume and onDestroy are empty by default.
	 */
	public void onStart() {
		// override this if needed
	}

	public void onStop() {
		// override this if needed
	}

	public void onResume() {
		// override this if needed
	}

	public void onDestroy() {
		// override this if needed
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash depends only on getId(), matching equals. A null id gives 31 * 1 + 0 = 31.
		result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Two controllers of different subclasses are never equal, even when they share an id,
		// because the concrete classes must match.
		if (getClass() != obj.getClass())
			return false;
        DeviceController other = (DeviceController) obj;
		// Two null ids count as equal, which matches hashCode returning 31 for both.
		if (getId() == null) {
			if (other.getId() != null)
				return false;
		} else if (!getId().equals(other.getId()))
			return false;
		return true;
	}

	/**
	 * Called by the play, skip, move-to-item and shuffle commands before their task is built;
	 * queue edits, pause, seek, volume and refresh do not call it.
	 */
	public void handleUiRequest(ResponseCallback cb) {
        // Only requests whose callback says they came from a UI action in an activity trigger the
        // ad hook. A null callback skips it.
        if ((cb != null) && cb.requestFromActivityUIAction()) {
            // The ad manager is always called on the main thread, whichever thread issued the
            // request.
            Threads.runOnMainThread(context, new Runnable() {
                @Override
                public void run() {
                    InterstitialAdManager.getInstance(context).onOpportunity();
                }
            });
        }
	}
}
