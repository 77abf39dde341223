/*
 * Connects the app's active media source to the Android media session and audio focus system. A
 * singleton, held through a weak reference, builds an absolute volume provider in its constructor.
 * activateMediaSession creates and activates the session on the main thread, attachVolumeProvider
 * switches it to remote playback so system volume changes reach onSetVolumeTo, and
 * resetMediaSessionStream returns it to the local music stream. Transport callbacks and audio
 * focus changes are forwarded to DockShareManager's active source, while updatePlaybackState and
 * updateMetadata publish player state and track info. Volume requests share a counter guarded by
 * lock, so that only the latest request's failure re-applies the local value.
 */
package com.fenvivan.dockandshare.media;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.VolumeProviderCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.DocknShareApplication;
import com.fenvivan.dockandshare.MainActivity;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.Models.PlayerStatus;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.media.QueuedTask.ResponseCallback;

import java.lang.ref.WeakReference;

public class MediaPlaybackController implements AudioManager.OnAudioFocusChangeListener
{
	/**
	 * Because the reference is weak, the instance can be collected when no caller holds it;
	 * getInstance then builds a new one with no session and a fresh volume provider.
	 */
	private static WeakReference<MediaPlaybackController> instance = null;
	private AudioManager audioManager = null;
	private Context context = null;
	private boolean hasAudioFocus = false;
	private MediaSessionCompat mediaSession = null;
	private VolumeProviderCompat volumeProvider = null;
	/**
	 * Number of volume requests issued since the latest one last completed. It is guarded by lock,
	 * and setVolume ignores server reports while it is above zero.
	 */
	private int pendingVolumeRequests = 0;
	private final Object lock = new Object();
	
	//Audio Session ID
	private int audioSessionId;
	
	//Handler for running on main thread
	Handler handler = null;
	
	@SuppressLint("NewApi")
	private MediaPlaybackController()
	{
		context = DocknShareApplication.getAppContext();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		//Get an audio session id
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			audioSessionId = audioManager.generateAudioSessionId();	
		}
		else
		{
			// Below Lollipop a fixed id is used instead of one generated by AudioManager.
			audioSessionId = 1005072711;
		}
		//Init volume provider.
		volumeProvider = new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, 30, 0) 
		{
			@Override
			public void onSetVolumeTo(final int volume)
			{
				//Ignore out of range or unchanged values.
				if(volume > getMaxVolume() || volume< 0 || volume == getCurrentVolume())
					return;
				
				//Set local volume so we report it back correctly.
				setCurrentVolume(volume);
				
				//Cancel pending volume tasks.
				QueuedTask.cancelQueuedTasks("volumeRequestBGTask", false);
				
				//Create a response callback to deal with errors.
				ResponseCallback cb = new ResponseCallback()
				{
					// The id is taken when the callback is built, which happens before the request
					// is sent, so the counter already includes this request.
					private int requestId = nextRequestId();
					
					@Override
					public String getSourceId()
					{
						return "volumeRequestBGTask";
					}
					
					@Override
					public void onComplete(ServerResponse resp)
					{
						// A failure from an older request is ignored; only a failed latest request
						// sets the requested value again.
						boolean latestRequest = isLatestVolumeRequest(requestId);  //resets the request counter when true.
						if((resp==null || !resp.success()) && latestRequest)
						{
							//Apply the requested volume locally again.
							setCurrentVolume(volume);
						}
					}
				};
				// The callback's source id is the key the cancel step above uses to find this
				// request later.
				DockShareManager.current().getActiveSource().setVolume(volume, cb).startAsync();
			}
			
			@Override
			public void onAdjustVolume(int direction)
			{
				// The direction is added as one step: at 12, direction -1 asks for 11. At 30, +1
				// asks for 31, which onSetVolumeTo rejects as out of range.
				if(direction != 0)
					onSetVolumeTo(this.getCurrentVolume() + direction);	
			}
		};
	}
	
	/**
	 * Returns a new request id and counts it as pending.
	 * @return the request id
	 */
	private int nextRequestId()
	{
		synchronized (lock)
		{   //Increment the request count
			// Pre-increment, so the first id after a reset is 1 and the counter always equals the
			// newest id.
			return ++pendingVolumeRequests;
		}
	}
	
	/**
	 * Return true if the passed in request id reflects the latest known request.
	 * If true then it will reset the request id counter.
	 * @param requestId the id of the completed request
	 * @return true if it is the latest request
	 */
	private boolean isLatestVolumeRequest(int requestId)
	{
		synchronized(lock)
		{
			// Uses >= rather than ==, so after a reset to 0 any request id still counts as latest.
			boolean result = requestId>=pendingVolumeRequests;
			//Reset the counter once the latest request completes.
			if(result)
				pendingVolumeRequests = 0;
			
			return result;
		}
	}
	
	private boolean hasPendingVolumeRequests()
	{
		synchronized (lock) 
		{
			return pendingVolumeRequests>0;
		}
	}
	
	public static synchronized MediaPlaybackController getInstance()
	{
		// Also rebuilds when the referent was collected, not only on first use.
		if(instance == null || instance.get()==null)
		{
			instance = new WeakReference<MediaPlaybackController>(new MediaPlaybackController());
		}
		return instance.get();
	}
	
	public boolean requestAudioFocus()
	{
		// Asks the system only when focus is not already held; the return value tells whether
		// focus is held afterwards.
		if(!hasAudioFocus)
		{
			// Passing this as the listener routes later focus changes to onAudioFocusChange.
			int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;	
		}
		return hasAudioFocus;
	}
	
	public void abandonAudioFocus()
	{
		if(hasAudioFocus)
		{
			audioManager.abandonAudioFocus(this);
			hasAudioFocus = false;	
		}
	}
	
	@Override
	public void onAudioFocusChange(int change)
	{
		// Gain resumes the source, and both permanent and transient loss call onDestroy on it. Any
		// other change code, such as ducking, is ignored.
		switch(change)
		{
		case AudioManager.AUDIOFOCUS_GAIN:
			hasAudioFocus = true;
			DockShareManager.current().getActiveSource().onResume();
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			hasAudioFocus = false;
			DockShareManager.current().getActiveSource().onDestroy();
			break;
		}
	}
	
	public int getStreamVolume()
	{
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	public int getMaxVolume()
	{
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	public void setStreamVolume(int value)
	{
		// Flags 0 means the system shows no volume UI for this change.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
	}
	
	public int getAudioSessionId()
	{
		return audioSessionId;
	}
	
	public int getCurrentVolume()
	{
		// This is the provider's value on its 0 to 30 scale, not the stream's value from
		// getStreamVolume.
		return volumeProvider.getCurrentVolume();
	}
	
	private void runOnMainThread(Runnable run)
	{
		// Runs inline when already on the main thread; otherwise the runnable is posted and runs
		// later.
		if(Threads.isMainThread(context))
			run.run();
		else
		{
			if(handler == null)
			{
				handler = new Handler(context.getMainLooper());
			}
			handler.post(run);
		}
	}
	
	@SuppressLint("NewApi")
	public void activateMediaSession()
	{
		runOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				//CREATE MEDIA SESSION
				if(mediaSession == null)
				{
					ComponentName cn = new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName());
					// Media button broadcasts are directed to MediaButtonReceiver in this package.
					mediaSession = new MediaSessionCompat(context, "MusicCast", cn, PendingIntent.getBroadcast(context, 0, new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(cn), PendingIntent.FLAG_UPDATE_CURRENT));
					// Tapping the session in system UI opens MainActivity.
					mediaSession.setSessionActivity(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
					mediaSession.setCallback(mediaCallback);
					
					//Handle media buttons and transport controls.
					mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
					
					//Apply legacy transport controls
					applyLegacyTransportControls();
					
					mediaSession.setActive(true);
				}
				
			}
		});
	}
	
	public void releaseMediaSession()
	{
		runOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(mediaSession!= null)
				{
					mediaSession.release();
					// Clearing the field lets a later activateMediaSession create a new session.
					mediaSession = null;	
				}	
			}
		});
	}
	
	@SuppressLint("NewApi")
	public void attachVolumeProvider()
	{
		this.runOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Does nothing if no session exists yet, so the session must be created first for
				// remote volume to take effect.
				if(mediaSession != null)
					mediaSession.setPlaybackToRemote(volumeProvider);	
			}
		});
	}
	
	@SuppressLint("NewApi")
	public void setVolume(int volume)
	{
		// While local requests are pending, a volume reported back from the player is dropped so
		// it cannot overwrite the value just set by the user.
		if(!hasPendingVolumeRequests())
		{
			volumeProvider.setCurrentVolume(volume);	
		}
	}
	
	public void resetMediaSessionStream()
	{
		this.runOnMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(mediaSession != null)
					mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
			}
		});
	}
	
	public MediaSessionCompat getMediaSession()
	{
		return mediaSession;
	}
	
    private int toPlaybackState(PlayerStatus state)
    {
    	// STATE_NONE is kept when there is no current item or the player state matches none of the
    	// cases.
    	int result = PlaybackStateCompat.STATE_NONE;
    	
    	if(state.getCurrentMediaItem() != null)
    	{
	    	//Map the player state to a media session state.
	    	switch(state.getState())
	    	{
	    	case PlayerStatus.STATE_PLAYING:
	    		result = PlaybackStateCompat.STATE_PLAYING;
	    		break;
	    	case PlayerStatus.STATE_BUFFERING:
	    		result = PlaybackStateCompat.STATE_BUFFERING;
	    		break;
	    	case PlayerStatus.STATE_PAUSED:
	    		result = PlaybackStateCompat.STATE_PAUSED;
	    		break;
	    	// An idle player is shown as stopped.
	    	case PlayerStatus.STATE_IDLE:
	    		result = PlaybackStateCompat.STATE_STOPPED;
	    		break;
	    	}
    	}
    	
    	return result;
    }
    
    //Media session callbacks for transport controls.
    MediaSessionCompat.Callback mediaCallback = new MediaSessionCompat.Callback() 
    { 
    	@Override
    	public void onPause()
    	{
    		DockShareManager manager = DockShareManager.current();
    		
    		// With no current manager the command is dropped.
    		if(manager != null)
    			manager.getActiveSource().pause(null).startAsync();
    	}
    	
    	@Override
    	public void onStop()
    	{
    		// Stop is handled exactly like pause.
    		onPause();
    	}
    	
    	@Override
    	public void onPlay()
    	{
    		DockShareManager manager = DockShareManager.current();
    		
    		if(manager != null)
    		{
				PlayerStatus currentStatus = manager.getActiveSource().getStatus();
				// Play resumes the current item from its stored song position; with no current
				// item nothing is sent.
				if(currentStatus.getCurrentMediaItem() != null)
					manager.getActiveSource().playAt(currentStatus.getCurrentMediaItem(), currentStatus.getSongPos(), null).startAsync();
			}
    	}
    	
    	@Override
    	public boolean onMediaButtonEvent(Intent intent)
    	{
    		//Media button intents are not handled here.
    		return false;
    	}
    	
    	@Override
    	public void onSkipToNext()
    	{
    		DockShareManager manager = DockShareManager.current();
    		if(manager != null)
    		{
    			manager.getActiveSource().playNext(null, false).startAsync();
    		}
    	}
    	
        @Override
        public void onSkipToPrevious()
        {
    		DockShareManager manager = DockShareManager.current();
    		if(manager != null)
    		{
    			manager.getActiveSource().playPrevious(null).startAsync();
    		}
        }
          
        @Override
        public void onSeekTo(long position)
        {
    		DockShareManager manager = DockShareManager.current();
    		if(manager != null)
    		{
    			// The long position is narrowed to int for the source's seekTo.
    			manager.getActiveSource().seekTo((int)position, null).startAsync();
			}
        }
    };  
    
    @SuppressLint("InlinedApi")
	public void updatePlaybackState(final PlayerStatus status)
    {
    	runOnMainThread(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			if(mediaSession == null)
    				return;
		    	
		    	PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
		    	// Speed 1 while playing and 0 otherwise, so session clients advance the shown
		    	// position only during playback.
		    	float playbackSpeed = status.isPlaying()? 1.0f : 0;
				builder.setState(toPlaybackState(status), status.getSongPos(), playbackSpeed);
				// The advertised actions correspond to the callbacks in mediaCallback.
				builder.setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS 
						  | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_PLAY_PAUSE);
				mediaSession.setPlaybackState(builder.build());
    		}
    	});
    }
    
    public void updateMetadata(final MediaSourceItem item, final Bitmap albumArtResult)
    {
    	runOnMainThread(new Runnable()
    	{ 
    		@Override
    		public void run()
    		{
    			if(mediaSession == null)
    				return;
		    	// A null item clears the metadata instead of publishing partial data.
		    	if(item != null)
		    	{
			    	MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
			    	metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.getTitle());
			    	// Expects getNativeResourceInfo() to return a value for every item passed in.
			    	metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, item.getNativeResourceInfo().getDuration());
		    		
		    		//Add metadata for Song (track) object
		    		if(item instanceof Song)
		    		{
		    			Song song = (Song)item;
		    			metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song.getAlbum());
		    			metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.getArtist());
		    			metadata.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, song.getTrackNbr());
		    		}
		    		
		    		//Add album art
		    		metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArtResult);
		    		
		    		//Publish the metadata.
		    		mediaSession.setMetadata(metadata.build());
		    	}
		    	else
		    	{
		    		//Clear the metadata.
		    		mediaSession.setMetadata(new MediaMetadataCompat.Builder().build());
		    	}
    		}
    	});
	}
    
    @SuppressLint("InlinedApi")
    private void applyLegacyTransportControls()
    {
    	// Applies only from API 14 up to but not including Lollipop, the range where the compat
    	// session uses a RemoteControlClient.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
    	{
    		// getRemoteControlClient returns Object, so the type is checked before the cast.
    		if(mediaSession != null && mediaSession.getRemoteControlClient() instanceof RemoteControlClient)
    			((RemoteControlClient)mediaSession.getRemoteControlClient()).setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
    	}
    	
    }
    
    /**
     * Rescales a value from a range of size from to a range of size to, rounding to the nearest
     * integer; for example scale(15, 30, 100) is round(0.5 * 100) = 50.
     */
    public static int scale(int valueToScale, int from, int to)
    {
    	return (int) Math.round((valueToScale / (double) from) * to);
    }
}
