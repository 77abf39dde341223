package com.fenvivan.dockandshare.playback;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.Models.DeviceInfo;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.Models.PlayerStatus;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.exception.ServerException;
import com.fenvivan.dockandshare.media.MediaLibrary;
import com.fenvivan.dockandshare.media.Threads;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CastMediaPlayer extends QueueRenderer
		implements RemoteMediaPlayer.OnMetadataUpdatedListener, RemoteMediaPlayer.OnStatusUpdatedListener {
	private Context context = null;
	com.google.android.gms.common.api.GoogleApiClient apiClient = null;
	RemoteMediaPlayer remoteMediaClient = null;
	private final Object stateLock = new Object();
	/**
	 * Indicates if a failed launch of the app may be retried
     */
	boolean launchAllowed = true;
	private boolean loading = false;
	AtomicInteger playerState = new AtomicInteger(MediaStatus.PLAYER_STATE_IDLE);
	private int[] readyStates = {1, 1, 1};
	private Handler mainHandler = null;
	private Handler pollHandler = null;
	private DeviceInfo localDevice;

	public static final String[] SUPPORTED_MIME_TYPES = { "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            ""
    };

	/**
	 * Returns the device type code
	 */
	@Override
	public int getDeviceType() {
		return 3;
	}

	@Override
	protected int getVolume() {
		return 30;
	}

	/**
	 * Tests if the cast device supports the given mime type
	 */
	@Override
	public boolean supportsSource(String mimeType) {
		boolean result = false;
		for(String s : SUPPORTED_MIME_TYPES) {
			if(s.equalsIgnoreCase(mimeType)){
				result = true;
				break;
			}
		}
		return result;
	}

	private void setStateAndNotify(int index, int newState, boolean notifyWaiters) {
		synchronized(stateLock) {
			readyStates[index] = newState;
			//An error resets the states of all following steps
			if (newState == 3 && index < 2) {
				for (int i = index + 1; i <= 2; i++) {
					readyStates[i] = 1;
				}
			}
			if(notifyWaiters)
				stateLock.notifyAll();
		}
	}

	/**
	 * Creates the player for the given cast device and builds its API client
	 *
	 */
	public CastMediaPlayer(Context context, DockShareManager manager, CastDevice castDevice) {
		super(context, manager, DeviceInfo.fromCastDevice(castDevice));
		this.context = context;
		localDevice = DeviceInfo.getDeviceInfo(context);
		mainHandler = new Handler(context.getMainLooper());
		remoteMediaClient = new RemoteMediaPlayer();
		remoteMediaClient.setOnMetadataUpdatedListener(this);
        remoteMediaClient.setOnStatusUpdatedListener(this);
        com.google.android.gms.cast.Cast.CastOptions.Builder builder = new com.google.android.gms.cast.Cast.CastOptions.Builder(castDevice, createCastListener());
		apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(context)
	            .addApi(com.google.android.gms.cast.Cast.API, builder.build())
	            .addConnectionCallbacks(new ConnectionCallbacks())
	            .addOnConnectionFailedListener(new ConnectionFailedHandler())
	            .build();
	}

	/**
	 * Launches the media app if already connected, else connects to the cast device
	 *
	 */
	@Override
	public void onStart() {
		super.onStart();
		if(apiClient.isConnected()) {
			setStateAndNotify(0, 2, false);
			launchApplication(true);
		}
		else if(!apiClient.isConnecting()) {
			apiClient.connect();
		}
	}

	/**
	 * Cleans up connection to cast SDK
	 *
	 */
	@Override
	public void onStop() {
		super.onStop();
		cancelStatusPoll();
		cancelPendingMessages();
		if(apiClient != null) {
			//Stop playback if the media was loaded by this device
			MediaStatus mediaStatus = getMediaStatus();
			if (mediaStatus != null) {
				try {
					if (isOwnMedia(mediaStatus.getMediaInfo())) {
						stopPlayback(new ServerResponse());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				apiClient.disconnect();
			} catch(Exception e) {}
			apiClient = null;
		}
		setStateAndNotify(0, 1, false);
	}

	/**
	 * Launches media app on chromecast
	 *
	 */
	private void launchApplication(final boolean allowRetry) {
		launchAllowed = allowRetry;
		try {
			com.google.android.gms.cast.Cast.CastApi.launchApplication(apiClient, allowRetry ? "" : "")
					.setResultCallback(new com.google.android.gms.common.api.ResultCallback<com.google.android.gms.cast.Cast.ApplicationConnectionResult>() {
						@Override
						public void onResult(com.google.android.gms.cast.Cast.ApplicationConnectionResult result) {
							if (result.getStatus().isSuccess()) {
								setStateAndNotify(1, 2, false);
								requestStatus();
							} else {
								if(launchAllowed) {
									launchApplication(false);
								} else {
									setStateAndNotify(1, 3, true);
									notifyError(new DeviceController.ErrorInfo(2,
											new ServerException("Unable to launch media app -- status code=" + result.getStatus().getStatusCode()))
											.setSilent(false)
											.setApplicationConnectionResult(result));
								}
							}
						}
					});
		} catch(Exception ex) {
			setStateAndNotify(1, 3, true);
			notifyError(new DeviceController.ErrorInfo(6, ex).setSilent(false));
		}
	}

	private MediaStatus getMediaStatus() {
		return remoteMediaClient.getMediaStatus();
	}

	/**
	 * Handles updates from the Cast SDK
	 *
	 */
	@Override
	public void onMetadataUpdated() {
		cancelPendingMessages();
		syncPlayerStatus();
	}

	/**
	 * Handles status updates from the Cast SDK
	 *
	 */
	@Override
	public void onStatusUpdated() {
		//Cancel any pending messages
		cancelPendingMessages();
		//Restart the status poll timer
		restartStatusPolling();

		if(DockShareManager.isActiveSource(this)) {
			MediaStatus mediaStatus = getMediaStatus();
			if (mediaStatus != null) {
				int priorState = playerState.get();
				int newState = mediaStatus.getPlayerState();
				int reason = mediaStatus.getIdleReason();
				//Save current state, ignoring invalid transitions
				if(isValidTransition(priorState, newState, reason)) {
					if(newState == MediaStatus.PLAYER_STATE_IDLE && reason == MediaStatus.IDLE_REASON_ERROR) {
						playerState.set(-1);
					} else {
						playerState.set(newState);
					}
				}
				//Check if we need to advance to next song
				if (priorState == MediaStatus.PLAYER_STATE_PLAYING &&
						newState == MediaStatus.PLAYER_STATE_IDLE &&
						isOwnMedia(mediaStatus.getMediaInfo()) &&
						reason == MediaStatus.IDLE_REASON_FINISHED) {
					if(isReadyForNext()) {
						playNext(null, true).startAsync();
					}
				}

				if(!isLoading())
					syncPlayerStatus();
			}
		}
	}

	/**
	 * Tests if we are ready to find and play the next song in queue
	 */
	private boolean isReadyForNext() {
		boolean readyForNext = false;
		MediaStatus mediaStatus = getMediaStatus();
		if(mediaStatus != null) {
			Integer itemIdx = remoteMediaClient.getMediaStatus().getIndexById(remoteMediaClient.getMediaStatus().getCurrentItemId());
			int queueLength = mediaStatus.getQueueItemCount();
			if(queueLength == 0 || itemIdx == null || itemIdx == queueLength - 1)
				readyForNext = true;
		}
		return readyForNext;
	}

	/**
	 * Syncs PlayQueue with Cast Device data and notifies listeners
	 *
	 */
	private void syncPlayerStatus() {
		MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
		PlayerStatus status = buildPlayerStatus(mediaStatus);
		setStatus(status);
		if(mediaStatus != null) {
			applyVolume((int)(30.0 * mediaStatus.getStreamVolume()));
		}
	}

	/**
	 * Gets status from the cast device.
	 */
	final boolean requestStatus() {
		boolean success = false;
		Exception exc = null;
		try {
			//Register the media channel callbacks
			com.google.android.gms.cast.Cast.CastApi.setMessageReceivedCallbacks(apiClient, remoteMediaClient.getNamespace(), remoteMediaClient);
			success = true;
		} catch (Exception e) {
			exc = e;
		}
		//Request the initial status
		if(success) remoteMediaClient.requestStatus(apiClient).setResultCallback(
					new com.google.android.gms.common.api.ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
						@Override
						public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
							if (result.getStatus().isSuccess()) {
								setStateAndNotify(2, 2, true);
								startStatusPolling();
							} else if(result.getStatus().getStatusCode() != 2103) {
								setStateAndNotify(2, 3, true);
								notifyError(new DeviceController.ErrorInfo(5,
										new ServerException("Unable to player status on startup; status code=" + result.getStatus().getStatusCode() +
										"; Msg=" + result.getStatus().getStatusMessage())).setSilent(false).setMediaChannelResult(result));
							}
						}
					});
		else {
			setStateAndNotify(2, 3, true);
			notifyError(new DeviceController.ErrorInfo(6, exc)
					.setSilent(false));
		}
		return success;
	}

	/**
	 * Starts a timer to retrieve status from the cast device every 30 seconds
	 *
	 */
	private void startStatusPolling() {
		if(pollHandler == null) {
			//Start polling
			pollHandler = new Handler(this.context.getMainLooper());
			scheduleStatusPoll();
		}
	}

	/**
	 * Cancels the outstanding timer request and schedules a new one
	 */
	private void restartStatusPolling() {
		if(pollHandler != null) {
			pollHandler.removeCallbacksAndMessages(null);
			scheduleStatusPoll();
		}
	}

	/**
	 * Schedules a new timer request to get status from the cast device every 30 seconds
     */
	private void scheduleStatusPoll() {
		if(pollHandler != null) {
			pollHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					//Poll for status
					executeWithRetry(new ServerResponse(), new PendingCall() {
						@Override
						PendingResult<RemoteMediaPlayer.MediaChannelResult> createRequest() {
							return remoteMediaClient.requestStatus(apiClient);
						}
					});

					//schedule another poll
					scheduleStatusPoll();
				}
			}, 30000L);
		}
	}

	/**
	 * Cancels timer polling Chromecast status
	 */
	private void cancelStatusPoll() {
		if(pollHandler != null) {
			pollHandler.removeCallbacksAndMessages(null);
			pollHandler = null;
		}
	}

	/**
	 * Cancels any pending messages on the main handler
	 */
	private void cancelPendingMessages() {
		mainHandler.removeCallbacksAndMessages(null);

	}

	/**
	 * Creates handler that handles cast application disconnected event
     */
	private com.google.android.gms.cast.Cast.Listener createCastListener() {
		return new com.google.android.gms.cast.Cast.Listener() {
			@Override
			public void onApplicationDisconnected(final int statusCode) {
				//Stop polling
				cancelStatusPoll();
				//Notify status and error listeners
				setStateAndNotify(1, 3, true);
				playerState.set(MediaStatus.PLAYER_STATE_PAUSED);
				notifyError(new DeviceController.ErrorInfo(4,
						new ServerException("Application disconnected... Status code=" + statusCode))
						.setSilent(true));
				syncPlayerStatus();
			}
		};
	}

	/**
	 * Handles connected callbacks
	 *
	 */
	private class ConnectionCallbacks implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks {
		@Override
		public void onConnected(Bundle connectionHint) {
			setStateAndNotify(0, 2, false);
			syncPlayerStatus();
			cancelPendingMessages();
			launchApplication(true);
		}

		@Override
		public void onConnectionSuspended(int cause) {
			setStateAndNotify(0, 4, true);
		}
	}

	/**
	 * Handles connection failed callbacks
	 *
	 */
	private class ConnectionFailedHandler implements com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {
		@Override
		public void onConnectionFailed(final com.google.android.gms.common.ConnectionResult connectionResult) {
			Runnable handler = new Runnable() {
				@Override
				public void run() {
					notifyError(new DeviceController.ErrorInfo(3,
							new ServerException("Connection failed; status code=" + connectionResult.getErrorCode()))
							.setSilent(false)
							.setConnectionResult(connectionResult));
				}
			};
			setStateAndNotify(0, 3, true);

			if (connectionResult.getErrorCode() == com.google.android.gms.common.ConnectionResult.NETWORK_ERROR ||
					connectionResult.getErrorCode() == com.google.android.gms.common.ConnectionResult.INTERNAL_ERROR) {
				//Delay the error notification on these status codes
				mainHandler.postDelayed(handler, 120000L);
			} else {
                handler.run();
			}
		}
	}

	/**
	 * Builds a new PlayQueue status object from the data contained in mediaStatus parameter
	 *
	 * @param mediaStatus   Media status retrieved from the remote device
     * @return  New status  object reflecting data from mediaStatus or last MediaSourceItem if empty
     */
	private PlayerStatus buildPlayerStatus(MediaStatus mediaStatus) {
		MediaSourceItem item = getCurrentItem(mediaStatus);
		if(item == null) {
			return new PlayerStatus(getPlayQueue().getCurrentAudioItem(), 0,
					PlayerStatus.getStateFromMediaStatus(playerState.get()));
		}

		if(!MediaSourceObject.equals(item, getPlayQueue().getCurrentAudioItem())) {
			moveTo(item, new ServerResponse());
		}
		return new PlayerStatus(item, (int)mediaStatus.getStreamPosition(), PlayerStatus.getStateFromMediaStatus(playerState.get()));
	}

	/**
	 * Tests if a media item was created by this device
     */
	private boolean isOwnMedia(MediaInfo mediaInfo) {
		boolean isOwnMedia = false;
		String deviceInfoId = localDevice.getId();
		if(deviceInfoId != null && mediaInfo != null) {
			MediaMetadata metadata = mediaInfo.getMetadata();
			isOwnMedia = metadata != null && deviceInfoId.equals(metadata.getString("dock.share.castDeviceId"));
		}
		return isOwnMedia;
	}

	/**
	 * Checks the connection steps and executes again the first one that ended in an error
	 *
	 * @param retryFailed true to execute again a step that ended in an error
     * @return  true if ready for remote commands
     */
	private boolean processPendingCommand(boolean retryFailed) {
		int readyState = 0;
		int pendingCommand = 0;
		boolean ready = false;

		//Get state of current handler
        synchronized (stateLock) {
            if (readyStates[0] != 2) {
                readyState = readyStates[0];
                pendingCommand = 0;
            } else if (readyStates[1] != 2) {
                readyState = readyStates[1];
                pendingCommand = 1;
            } else {
                readyState = readyStates[2];
                pendingCommand = 2;
            }
        }

		//Re-execute a step that ended in an error when requested
		if (readyState != 2) {
			if(retryFailed && readyState == 3) {
				setStateAndNotify(pendingCommand, 1, false);
				if (pendingCommand == 0) {
					onStart();
				} else if (pendingCommand == 1) {
					launchApplication(true);
				} else if (pendingCommand == 2) {
					requestStatus();
				}
			}
		} else {
			ready = true;
		}

		return ready;
	}

	/**
	 * Plays the given item, resuming it if it is already loaded
	 *
	 * @param song
	 * @param offset
	 * @param result
	 */
	@Override
	protected void renderItem(MediaSourceItem song, int offset, ServerResponse result) {
		//start playing
		if(song.equals(getCurrentMediaItem())) {
			if(playerState.get() != MediaStatus.PLAYER_STATE_PLAYING)
		    	resume(result);
		} else {
			loadAndPlay(result, song, offset);
		}
	}

	/**
	 * Removes queued items after the current one and appends the next item
	 *
	 * @param next
	 * @param result
	 */
	@Override
	protected void onNextChanged(final MediaSourceItem next, final ServerResponse result) {
		//Run this on a background thread
		if(Threads.isMainThread(context)) {
			Threads.getSerialExecutor().submit(new Runnable() {
				@Override
				public void run() {
					onNextChanged(next, result);
				}
			});
			return;
		}

		//Remove any items from the end of the queue and pre-load if necessary
		List<MediaQueueItem> items = null;
		if(remoteMediaClient != null && remoteMediaClient.getMediaStatus() != null) {
			items = remoteMediaClient.getMediaStatus().getQueueItems();
		}
		if(items != null) {
			int currentId = remoteMediaClient.getMediaStatus().getCurrentItemId();
			List<Integer> unloadItemIds = new ArrayList<Integer>(items.size());
			boolean nextMatches = false;
			boolean nextParsed = false;
		    MediaSourceItem nextItem = null;
			for (MediaQueueItem queueItem : items) {
				if(nextMatches) {
					if(!nextParsed) {
					    nextItem = MediaSourceItem.fromJSONObject(queueItem.getMedia().getCustomData());
					    nextParsed = true;
					}
					unloadItemIds.add(queueItem.getItemId());
				}
				if (queueItem.getItemId() == currentId) {
					nextMatches = true;
				}
			}

			//Nothing to do if the next item is already queued
			if(MediaSourceObject.equals(nextItem, next)) {
				return;
			}

			int queueRemainder = items.size() - unloadItemIds.size();
			for (int idx = 0; queueRemainder >= 5; ++idx, --queueRemainder) {
				unloadItemIds.add(items.get(idx).getItemId());
			}
			if (unloadItemIds.size() > 0) {
				final int[] unloadItemIdArray = new int[unloadItemIds.size()];
				for (int i = 0; i < unloadItemIds.size(); ++i) {
					unloadItemIdArray[i] = unloadItemIds.get(i);
				}
				executeWithRetry(result, new PendingCall() {
					@Override
					PendingResult<RemoteMediaPlayer.MediaChannelResult> createRequest() {
						return remoteMediaClient.queueRemoveItems(apiClient,
								unloadItemIdArray,
								null);
					}
				});
			}
		}

		//Load and pre-cache
		if (next != null) {
			if(!result.success())
				result.clearErrorInfo();
			executeWithRetry(result, new PendingCall() {
				@Override
				PendingResult<RemoteMediaPlayer.MediaChannelResult> createRequest() {
					return remoteMediaClient.queueAppendItem(apiClient, buildQueueItem(next, 0), null);
				}
			});
		}
	}

	/**
	 * Sends the stop command and marks the player as idle on success
	 *
	 */
	@Override
	protected void stopPlayback(ServerResponse result) {
		if(executeWithRetry(result, new PendingCall() {
			@Override
			PendingResult<RemoteMediaPlayer.MediaChannelResult> createRequest() {
				return remoteMediaClient.stop(apiClient);
			}
		})) {
			playerState.set(MediaStatus.PLAYER_STATE_IDLE);
		}
	}

	/**
	 * Pauses the player
	 */
	@Override
	protected ServerResponse doPause() {
		ServerResponse result = new ServerResponse();
	    if(executeWithRetry(result, new PendingCall() {
			@Override
			PendingResult<RemoteMediaPlayer.MediaChannelResult> createRequest() {
				return remoteMediaClient.pause(apiClient);
			}
		})) {
			playerState.set(MediaStatus.PLAYER_STATE_PAUSED);
		}
		return result;
	}

	/**
	 * Sets player relative volume
	 *
	 * @param volume
	 */
	@Override
	protected ServerResponse doSetVolume(int volume) {
		ServerResponse result = new ServerResponse();
		final double deltaVolume = (double)volume / getVolume();
		executeWithRetry(result, new PendingCall() {
			@Override
			PendingResult<RemoteMediaPlayer.MediaChannelResult> createRequest() {
				return remoteMediaClient.setStreamVolume(apiClient, deltaVolume);
			}
		});
		return result;
	}

	/**
	 * Scrubs a song
	 *
	 * @param position
	 */
	@Override
	protected ServerResponse doSeekTo(final int position) {
		ServerResponse result = new ServerResponse();
        if(getCurrentMediaItem() != null) {
			executeWithRetry(result, new PendingCall() {
				@Override
				PendingResult<RemoteMediaPlayer.MediaChannelResult> createRequest() {
					return remoteMediaClient.seek(apiClient, position, playerState.get() == MediaStatus.PLAYER_STATE_PLAYING ? RemoteMediaPlayer.RESUME_STATE_PLAY : RemoteMediaPlayer.RESUME_STATE_PAUSE);
				}
			});
		}
		return result;
	}

	/**
	 * Gets media item currently being played by the media player
	 */
	private MediaSourceItem getCurrentMediaItem() {
		return getCurrentItem(getMediaStatus());
	}

	/**
	 * Gets media item currently being played by the media player
	 *
	 * @param mediaStatus
	 */
	private MediaSourceItem getCurrentItem(MediaStatus mediaStatus) {
		MediaSourceItem item = null;
		if(mediaStatus != null && mediaStatus.getPlayerState() != MediaStatus.PLAYER_STATE_IDLE && mediaStatus.getPlayerState() != MediaStatus.PLAYER_STATE_UNKNOWN) {
			MediaInfo mediaInfo = mediaStatus.getMediaInfo();
			item = MediaSourceItem.fromJSONObject(mediaInfo != null ? mediaInfo.getCustomData() : null);
		}
		return item;
	}

	//Function abstraction to represent method calls to the remote media player
	abstract class PendingCall {
		abstract PendingResult<RemoteMediaPlayer.MediaChannelResult> createRequest() ;
	}

	/**
	 * Executes the given pending call
	 *
	 * @param result    Media response status message object
     * @param pendingCall   Wrapper class
     * @return  true if execution is successful
     */
	private boolean executeWithRetry(ServerResponse result, PendingCall pendingCall) {
		//Send with retry logic
		waitForReady(result, 15 * 1000);
		if(result.success()) {
			for (int i = 1; i <= 2; ++i) {
				checkResult(result, pendingCall);

				if (result.success()) {
					break;
				}
				//Retry on specific error codes
				else if(result.getErrorInfo().errorCode == 8 ||
						result.getErrorInfo().errorCode == 7) {
					if(i == 1)
						result.clearErrorInfo();
				} else {
					break;
				}
			}
		}
		return result.success();
	}

	/**
	 * Waits until the cast connection is ready for media commands
	 *
	 * @param result    Media response to place data in
	 * @param timeoutMs milliseconds to wait
     */
	private void waitForReady(ServerResponse result, long timeoutMs) {
		//Wait for initial connection by Chromecast API
		boolean ready = true, timedOut = false;
		synchronized (stateLock) {
			if (!(ready = processPendingCommand(true)) && !Threads.isMainThread(context)) {
				try {
					stateLock.wait(timeoutMs);
				} catch (InterruptedException e) {
					timedOut = true;
				}
				ready = processPendingCommand(false);
			}
		}

		if(!ready) {
			result.setErrorInfo(new ServerException("Remote media player not in cast ready state:  " +  Arrays.toString(readyStates)),
					timedOut ? 15 : -1);
		}
	}

	/**
	 * Executes the given pending call and checks whether or not it succeeded
	 *
	 * @param result  Media response call object to place result into
	 */
	private void checkResult(ServerResponse result, PendingCall pendingCall) {
		//Execute command
		PendingResult<RemoteMediaPlayer.MediaChannelResult> pendingResult = null;
        try {
			pendingResult = pendingCall.createRequest();
		} catch(Exception e) {
            result.setErrorInfo(e, ServerResponse.ErrorInfo.ERROR_CODE_UNKNOWN);
			e.printStackTrace();
		}

		if(pendingResult != null && !Threads.isMainThread(context)) {
			RemoteMediaPlayer.MediaChannelResult postResult = pendingResult.await(15000, TimeUnit.MILLISECONDS);
			if(!postResult.getStatus().isSuccess()) {
				result.setErrorInfo(new ServerException(postResult.getStatus().getStatusMessage()), postResult.getStatus().getStatusCode());
			}
		}
	}

	/**
	 * Builds the queue item for the given media
	 *
	 * @param mediaItem Media to build from
	 * @param positionMs Position in the media to start playing at
	 */
	private MediaQueueItem buildQueueItem(MediaSourceItem mediaItem, final long positionMs) {
		MediaSourceItem.ResourceInfo resourceInfo = mediaItem.getResourceInfoForRenderer(this);

		MediaMetadata musicMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
		musicMetadata.putString(MediaMetadata.KEY_TITLE, mediaItem.getTitle());
		musicMetadata.putString("dock.share.castDeviceId", localDevice.getId());

		//Set song metadata
		if(mediaItem instanceof Song) {
			Song song = (Song)mediaItem;
			musicMetadata.putInt(MediaMetadata.KEY_TRACK_NUMBER, song.getTrackNbr());
			musicMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, song.getAlbum());
			musicMetadata.putString(MediaMetadata.KEY_ARTIST, song.getArtist());
		}

		if(hasArtwork(mediaItem)) {
			musicMetadata.addImage(new com.google.android.gms.common.images.WebImage(mediaItem.getImageUri(Integer.MAX_VALUE, Integer.MAX_VALUE)));
		} else {
			musicMetadata.addImage(new com.google.android.gms.common.images.WebImage(Uri.parse("https://images.example/receivers/noAlbumArt.png")));
		}

		MediaInfo mediaInfo = new MediaInfo.Builder(resourceInfo.getUri().toString())
				.setContentType(resourceInfo.getMimeType())
				.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
				.setMetadata(musicMetadata)
				.setStreamDuration(resourceInfo.getDuration())
				.setCustomData(mediaItem.toJSONObject()).build();

		return new MediaQueueItem.Builder(mediaInfo)
				.setAutoplay(true)
				.setPreloadTime(30.0)
				.setStartTime(positionMs / 1000.0)
				.build();
	}

	//Performs the action of loading the song, and playing it.
	private void loadAndPlay(ServerResponse result, final MediaSourceItem item, int offset) {
		//Send to cast
		setLoading(true);
		MediaSourceItem nextItem = getPlayQueue().getNextAudioItem();
		final MediaQueueItem[] songQueueItems = new MediaQueueItem[nextItem == null ? 1 : 2];
		songQueueItems[0] = buildQueueItem(item, offset);
		if(nextItem != null) {
			songQueueItems[1] = buildQueueItem(nextItem, 0);
		}

		if(executeWithRetry(result, new PendingCall() {
			@Override
			PendingResult<RemoteMediaPlayer.MediaChannelResult> createRequest() {
				return remoteMediaClient.queueLoad(apiClient, songQueueItems, 0, 0, null);
			}
		})) {
			playerState.set(MediaStatus.PLAYER_STATE_BUFFERING);
		} else {
			if(!supportsSource(item.getResourceInfoForRenderer(this).getMimeType())) {
				playerState.set(-1);
				syncPlayerStatus();
				notifyItemChanged(item, result.getErrorInfo().errorCode);
			}
			else {
				playerState.set(MediaStatus.PLAYER_STATE_IDLE);
			}
		}
		setLoading(false);
	}

	/**
	 * Overridden to customize error text based on the underlying audio format
	 *
	 * @param item
     */
	@Override
	protected String getItemError(MediaSourceItem item, int errorCode) {
		String mimeType = item.getResourceInfoForRenderer(this).getMimeType();
		return context.getString(R.string.cast_invalid_audio_mimetype_msg, mimeType);
	}

	//Returns a flag indicating whether or not we're currently loading a song
	private boolean isLoading() {
		return loading;
	}

	/**
     * Sets the flag indicating whether or not we're currently loading a song
     *
     * @param val
     */
	private void setLoading(boolean val) {
		loading = val;
	}

	/**
	 * Sends the command and marks the player as playing on success
	 *
	 * @param result
     */
	private boolean resume(ServerResponse result) {
		boolean resumed = executeWithRetry(result, new PendingCall() {
			@Override
			PendingResult<RemoteMediaPlayer.MediaChannelResult> createRequest() {
				return remoteMediaClient.play(apiClient);
			}
		});
		if(resumed) {
			playerState.set(MediaStatus.PLAYER_STATE_PLAYING);
		}
		return resumed;
	}

	/**
	 * Determines if the given media item has album art
	 *
	 * @param item
     */
	private boolean hasArtwork(MediaSourceItem item) {
		boolean hasArtwork = true;
		if(item.onThisDevice()) {
			MediaLibrary.MediaStream artSource = null;
			try {
				artSource = MediaLibrary.getAlbumArtSource(context, item.getBitmapId());
			} catch(Exception e) {}
			if(artSource == null || artSource.size <= 0L)
				hasArtwork = false;
		} else if (item.getImageUri(0, 0) == null) {
			hasArtwork = false;
		}
		return hasArtwork;
	}

	/**
	 * Tests whether or not state transition is valid
	 *
	 * @param priorState	Code in use prior to event
	 * @param newState			Code in use after event
     * @param reason			Reason which triggered event
     * @return  true if the transition from current state to new state is valid
     */
	private boolean isValidTransition(int priorState, int newState, int reason) {
		//Idle with reason interrupted is ignored
		if (newState == MediaStatus.PLAYER_STATE_IDLE && reason == MediaStatus.IDLE_REASON_INTERRUPTED) {
			return false;
		//Paused followed by buffering is ignored
		} else if (priorState == MediaStatus.PLAYER_STATE_PAUSED &&
				newState == MediaStatus.PLAYER_STATE_BUFFERING) {
			return false;
		} else {
			return true;
		}
	}
}
