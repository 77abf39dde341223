/*
 * Keeps a media-style notification and the media session in step with playback on
 * DockShareManager's active source, and decides when this background service stops. Playback
 * events, ForegroundTracker activity and ShareServer state arrive as listener callbacks. Each
 * player status change rebuilds the notification's buttons and text, starts an artwork request
 * when needed, and moves the service into or out of the foreground. The notification buttons send
 * intents back to onStartCommand, which turns them into commands on the active source. Stops are
 * either immediate or posted to mainHandler with a delay; each status change cancels pending
 * stops. onCreate registers every listener and the noisy-audio receiver, and onDestroy removes
 * them.
 */
package com.fenvivan.dockandshare.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.media.MediaRouter;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.MainActivity;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.PlayerStatus;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.SettingsActivity;
import com.fenvivan.dockandshare.device.MediaSourceDevice;
import com.fenvivan.dockandshare.media.AlbumArt;
import com.fenvivan.dockandshare.media.AudioEffects;
import com.fenvivan.dockandshare.media.ImageRequest;
import com.fenvivan.dockandshare.media.MediaPlaybackController;
import com.fenvivan.dockandshare.media.ForegroundTracker;
import com.fenvivan.dockandshare.media.QueuedTask;
import com.fenvivan.dockandshare.media.Threads;
import com.fenvivan.dockandshare.playback.DeviceController;
import com.fenvivan.dockandshare.server.ShareServer;

import java.lang.ref.WeakReference;

public class MediaSessionService extends Service implements DockShareManager.PlaybackListener, ShareServer.StateListener, ForegroundTracker.ForegroundListener {

	/**
	 * One id serves startForeground, notify and cancel, so every update replaces the same
	 * notification.
	 */
	private static final int MEDIA_NOTIFICATION_ID = 200;

	private DockShareManager playbackManager = null;
	private MediaPlaybackController mediaSessionManager = null;

	private NotificationManager notificationManager = null;
	/**
	 * Created once by getNotificationBuilder and reused. Its text, style and actions are
	 * overwritten on each status change.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Only delayed stop runnables are posted here, so cancelPendingStop can clear the handler
	 * wholesale.
	 */
	private Handler mainHandler = null;

	private Bitmap defaultArtwork = null;

	private AudioEffects audioEffects = null;
	private ForegroundTracker foregroundTracker;
	private ShareServer shareServer;
	private BecomingNoisyReceiver noisyReceiver = null;

	/**
	 * Mirrors startForeground and stopForeground calls made in updateForegroundState.
	 */
	private boolean isForeground = false;
	/**
	 * Set by scheduleStop and cleared by cancelPendingStop. onSourceStateChanged uses it to avoid
	 * posting a second delayed stop.
	 */
	private boolean stopScheduled = false;
	private boolean notificationShown = false;

	/**
	 * Side length in pixels of the square large icon that all artwork is scaled to.
	 */
	private int iconSize;

	@Override
	public void onCreate() {
		super.onCreate();

		// The platform dimension for the large icon height exists from Honeycomb on. Older
		// releases use the app's own dimension.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			iconSize = getResources().getDimensionPixelSize( android.R.dimen.notification_large_icon_height );
		}
		else {
			iconSize = getResources().getDimensionPixelSize( R.dimen.notification_large_icon );
		}

		playbackManager = DockShareManager.obtain( getApplicationContext() );

		mainHandler = new Handler( Looper.getMainLooper() );

		mediaSessionManager = MediaPlaybackController.getInstance();
		// The session is activated before any notification is built, because notifications carry
		// its token.
		mediaSessionManager.activateMediaSession();

		audioEffects = AudioEffects.getInstance( getApplicationContext() );
		defaultArtwork = scaleArtwork( BitmapFactory.decodeResource( getResources(), R.drawable.ic_logo_no_background_white ) );

		notificationManager = ( NotificationManager ) getSystemService( Context.NOTIFICATION_SERVICE );
		noisyReceiver = new BecomingNoisyReceiver();
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver( noisyReceiver, noisyReceiver.getIntentFilter() );

		playbackManager.addListener( this );

		foregroundTracker = ForegroundTracker.getInstance();
		foregroundTracker.addListener( this );

		shareServer = ShareServer.getInstance( getApplicationContext() );
		shareServer.addListener( this );
	}

	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}

	@Override
	public int onStartCommand( final Intent intent, int flags, int startId ) {
		// START_STICKY restarts may deliver a null intent. The empty action then matches no case.
		String action = intent == null ? "" : intent.getAction();

		switch( action ) {
			case "android.intent.action.MEDIA_BUTTON":
				// Hardware media buttons are forwarded to the session's callback.
				MediaButtonReceiver.handleIntent( mediaSessionManager.getMediaSession(), intent );
				break;

			case "mediaplay":
				// The play button's intent carries the item and position set in addMediaActions.
				// Without them, the current item and position come from the active source's
				// status.
				MediaSourceItem currentItem = intent.getParcelableExtra( "com.fenvivan.dockandshare.mediaItem" );
				int songPos = intent.getIntExtra( "com.fenvivan.dockandshare.songPos", 0 );
				if( currentItem == null ) {
					PlayerStatus status = playbackManager.getActiveSource().getStatus();
					if( status != null ) {
						currentItem = status.getCurrentMediaItem();
						songPos = status.getSongPos();
					}
				}
				if( currentItem != null ) {
					// Each command returns an object whose onStart() is called at once to issue
					// it.
					playbackManager.getActiveSource().playAt( currentItem, songPos, createRequestCallback( R.string.notification_error_msg ) ).onStart();
				}
				break;

			case "mediapause":
				playbackManager.getActiveSource().pause( null ).onStart();
				break;

			case "mediaplaypausetoggle":
				// The toggle checks the current state: it pauses an active player, and otherwise
				// resumes the current item at its stored position.
				if( playbackManager.getActiveSource().getStatus().isActiveState() ) {
					playbackManager.getActiveSource().pause( createRequestCallback( R.string.notification_error_msg ) ).onStart();
				}
				else {
					PlayerStatus status = playbackManager.getActiveSource().getStatus();
					playbackManager.getActiveSource().playAt( status.getCurrentMediaItem(), status.getSongPos(), createRequestCallback( R.string.notification_error_msg ) ).onStart();
				}
				break;

			case "mediaplaynext":
				playbackManager.getActiveSource().playNext( createRequestCallback( R.string.notification_error_msg ), false ).onStart();
				break;

			case "mediaplayprev":
				playbackManager.getActiveSource().playPrevious( createRequestCallback( R.string.notification_error_msg ) ).onStart();
				break;

			// A dismissed notification only stops the service when neither the playback state
			// manager nor the share server still needs it. The metadata is cleared first.
			case "notificationdismissed":
				// The flag is cleared first, because a dismissal means the notification is already
				// gone.
				notificationShown = false;

				if( !foregroundTracker.isActive() && !shareServer.isRunning() ) {
					mediaSessionManager.updateMetadata( null, null );
					stopSelf();
				}
				break;

			case "mediaseekto":
				// -1 marks a missing position extra, and no seek is made then.
				int newStatusPos = intent.getIntExtra( "com.fenvivan.dockandshare.songPos", -1 );
				if( newStatusPos > -1 ) {
					playbackManager.getActiveSource().seekTo( newStatusPos, createRequestCallback( R.string.notification_error_msg ) ).onStart();
				}
				break;

			case "disconnectfromhost":
				// The remembered connection is forgotten, the route is released and playback falls
				// back to the local source. The notification is then refreshed with all flags
				// true, so configChange also reloads the artwork.
				SettingsActivity.setLastDeviceConnection( MediaSessionService.this, null );
				playbackManager.getMediaRouter().unselect( MediaRouter.UNSELECT_REASON_DISCONNECTED );
				playbackManager.resetToLocalSource();
				onPlayerStatusChanged( playbackManager.getActiveSource().getStatus(), true, true, true );
				break;
		}

		// The system recreates the service after it is killed, which is why a null intent is
		// handled above.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Pending stops are cancelled first, so a delayed runnable cannot call stopSelf after
		// teardown.
		cancelPendingStop();
		unregisterReceiver( noisyReceiver );
		QueuedTask.shutdown();
		Threads.shutdownIo();
		foregroundTracker.removeListener( this );
		mediaSessionManager.releaseMediaSession();
		mediaSessionManager.abandonAudioFocus();
		audioEffects.release();
		playbackManager.removeListener( this );
		// The route is released and the source reset to local only while isSourceIdle holds. The
		// active source is stopped either way.
		if( playbackManager.isSourceIdle() ) {
			playbackManager.getMediaRouter().unselect( MediaRouter.UNSELECT_REASON_DISCONNECTED );
			playbackManager.resetToLocalSource();
		}
		playbackManager.getActiveSource().onStop();
		playbackManager.shutdown();
		shareServer.removeListener( this );
		// A null status counts as inactive. The service therefore leaves the foreground if needed,
		// and the notification is cancelled.
		updateForegroundState( null );
		super.onDestroy();
	}

	@Override
	public void onDeviceChanged( MediaSourceDevice device ) {}

	@Override
	public void onPlayerStatusChanged( PlayerStatus status, boolean configChange, boolean resetPos, boolean initializing ) {
		// Any status change drops pending delayed stops. Stopping is reconsidered further down
		// with the new state.
		cancelPendingStop();
		final NotificationCompat.Builder notificationBuilder = getNotificationBuilder();

		int[] compactActionIndices = addMediaActions( notificationBuilder, status );

		MediaSessionCompat.Token token = mediaSessionManager.getMediaSession() == null ? null : mediaSessionManager.getMediaSession().getSessionToken();

		// With no current item, the title falls back to the no_media string and the text to the
		// source name. The subtext shows the source name only while isSourceIdle holds.
		notificationBuilder
			.setContentTitle( status.getCurrentMediaItem() == null ? getString( R.string.no_media ) : status.getCurrentMediaItem().getTitle() )
			.setContentText( ( status.getCurrentMediaItem() == null ? playbackManager.getActiveSource().getName() : status.getCurrentMediaItem().getSubTitle() ) )
			.setSubText( playbackManager.isSourceIdle() ? playbackManager.getActiveSource().getName() : null )
			.setStyle( new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView( compactActionIndices ).setMediaSession( token ) );

		boolean retrieveArtwork = false;
		// Artwork is reloaded only on a configuration change. Any earlier request is cancelled
		// first, so a late result cannot overwrite newer artwork.
		if( configChange ) {
			if( artworkTaskRef != null ) {
				ImageRequest task = artworkTaskRef.get();
				if( task != null ) {
					task.cancel( true );
				}
				artworkTaskRef.clear();
			}
			if( status.getCurrentMediaItem() == null ) {
				notificationBuilder.setLargeIcon( defaultArtwork );
			}
			else {
				retrieveArtwork = true;
			}
		}
		// This runs before the stop check so that notificationShown reflects the new status.
		updateForegroundState( status );

		// Stops at once when no notification is shown, the tracker is inactive and the share
		// server is not running.
		if( !isNotificationShown() && !foregroundTracker.isActive() && !shareServer.isRunning() ) {
			stopSelf();
		}
		else {
			if( retrieveArtwork ) {
				// The callback captures the same builder instance that getNotificationBuilder
				// returns, so the new large icon appears in the rebuilt notification. Placeholder
				// artwork is replaced by the default logo.
				ImageRequest task = ImageRequest.load( new ImageRequest.Callback() {
					@Override
					public void onLoaded( Bitmap bitmap ) {
						if( AlbumArt.isPlaceholder( bitmap ) ) {
							notificationBuilder.setLargeIcon( defaultArtwork );
						}
						else {
							notificationBuilder.setLargeIcon( scaleArtwork( bitmap ) );
						}
						showNotification( getNotificationBuilder().build() );
					}
				}, status.getCurrentMediaItem(), iconSize, iconSize );

				// No reference is kept when load returns null, so there is nothing to cancel on
				// the next change.
				if( task != null ) {
					artworkTaskRef = new WeakReference< ImageRequest >( task );
				}
			}
		}
	}

	private QueuedTask.ResponseCallback createRequestCallback( final int errorMsgResId ) {
		// Responses are ignored. Requests are marked as not coming from a UI action and are tagged
		// with this service's name as their source.
		return new QueuedTask.ResponseCallback() {
			@Override
			public void onComplete( ServerResponse response ) {

			}

			@Override
			public boolean requestFromActivityUIAction() {
				return false;
			}

			@Override
			public String getSourceId() {
				return "MediaSessionService";
			}
		};
	}

	@Override
	public void onSourceStateChanged( DeviceController controller, DeviceController.ErrorInfo result ) {

		// Schedules a stop 300000 ms (5 minutes) out when the tracker is inactive. Because no
		// second stop is posted while one is pending, the delay counts from the first state
		// change.
		if( !foregroundTracker.isActive() && !isStopScheduled() ) {
			scheduleStop( 1000 * 5 * 60 );
		}

	}

	@Override
	public void onItemChanged( DeviceController source, MediaSourceItem item, int playerState ) {
		if( !foregroundTracker.hasFlags( 1 ) ) {
			playbackManager.getActiveSource().playNext( null, true ).onStart();
		}
	}

	@Override
	public void onActiveChanged( boolean active ) {
		// An active tracker cancels pending stops. When it goes inactive, with nothing playing, no
		// share server and no foreground state, the service stops after 2 seconds unless something
		// changes meanwhile.
		if( active ) {
			cancelPendingStop();
		}
		else {
			if( !playbackManager.getActiveSource().getStatus().isActiveState() && !shareServer.isRunning() && !isForeground() ) {
				scheduleStop( 2000 );
			}
		}
	}

	@Override
	public void onServerStateChanged( boolean active ) {
		// Stops at once when the share server goes down, the tracker is inactive and no
		// notification is shown.
		if( !active && !foregroundTracker.isActive() && !isNotificationShown() ) {
			stopSelf();
		}
	}

	@Override
	public void onClientStateChanged( boolean active ) {
		// do nothing
	}

	@Override
	public void onDeviceCountChanged( int count ) {
		// do nothing
	}

	private void cancelPendingStop() {
		// Removes every callback and message on mainHandler, which are only the posted stops.
		mainHandler.removeCallbacksAndMessages( null );
		stopScheduled = false;
	}

	private void scheduleStop( long delayMs ) {
		mainHandler.postDelayed( new Runnable() {
			@Override
			public void run() {
				// The conditions are checked again when the delay expires, since any may have
				// changed. While something plays, the service is in the foreground and stays.
				if( !foregroundTracker.isActive() && !shareServer.isRunning() && !isForeground() ) {
					stopSelf();
				}
			}
		}, delayMs );
		this.stopScheduled = true;
	}

	private boolean isStopScheduled() {
		return stopScheduled;
	}

	private boolean isNotificationShown() {
		return notificationShown;
	}

	private boolean isForeground() {
		return isForeground;
	}

	private boolean updateForegroundState( PlayerStatus status ) {
		// The && binds tighter than ||. Active means either a playing-like state, or isSourceIdle
		// together with a loaded item. For example, a paused local item is inactive, but the same
		// item with isSourceIdle true is active.
		boolean active = status != null && ( status.isActiveState() || playbackManager.isSourceIdle() && status.getCurrentMediaItem() != null );

		if( isForeground != active ) {
			if( isForeground ) {
				// Before Lollipop, stopForeground(true) also removes the notification, so the flag
				// is cleared. From Lollipop on the notification stays and is re-posted below.
				stopForeground( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP );
				if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
					notificationShown = false;
				}
			}
			else {
				startForeground( MEDIA_NOTIFICATION_ID, getNotificationBuilder().build() );
				notificationShown = true;
			}
			isForeground = active;
		}

		// A loaded item keeps the notification even when not active, such as while paused. With no
		// item, and no active state, it is cancelled.
		if( active || status != null && status.getCurrentMediaItem() != null ) {
			notificationManager.notify( MEDIA_NOTIFICATION_ID, getNotificationBuilder().build() );
			notificationShown = true;
		}
		else {
			notificationManager.cancel( MEDIA_NOTIFICATION_ID );
			notificationShown = false;
		}
		return notificationShown;
	}

	private void showNotification( Notification notification ) {
		notificationManager.notify( MEDIA_NOTIFICATION_ID, notification );
		notificationShown = true;
	}

	private Bitmap scaleArtwork( Bitmap bitmap ) {
		if( bitmap == null ) {
			// A null bitmap becomes a 1x1 ALPHA_8 bitmap, so scaling still yields an iconSize
			// square.
			bitmap = Bitmap.createBitmap( new int[ 1 ], 1, 1, Bitmap.Config.ALPHA_8 );
		}

		// Scaling uses no filtering.
		return Bitmap.createScaledBitmap( bitmap, iconSize, iconSize, false );
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if( notificationBuilder == null ) {
			// Tapping opens MainActivity. Dismissing sends "notificationdismissed" back to this
			// service. It shares request code 1 with the disconnect action, but the two
			// PendingIntents stay distinct because their actions differ.
			notificationBuilder = new NotificationCompat.Builder( this )
				.setContentIntent( PendingIntent.getActivity( getApplicationContext(), 0, new Intent( getApplicationContext(), MainActivity.class ), PendingIntent.FLAG_CANCEL_CURRENT ) )
				.setSmallIcon( R.drawable.ic_logo_no_background_white )
				.setShowWhen( false ).setCategory( NotificationCompat.CATEGORY_TRANSPORT ).setVisibility( NotificationCompat.VISIBILITY_PUBLIC )
				.setDeleteIntent( PendingIntent.getService( getApplicationContext(), 1, new Intent( getApplicationContext(), MediaSessionService.class ).setAction( "notificationdismissed" ), PendingIntent.FLAG_CANCEL_CURRENT ) );
		}

		return notificationBuilder;
	}

	private int[] addMediaActions( NotificationCompat.Builder builder, PlayerStatus status ) {
		// Four slots are used when isSourceIdle holds, with disconnect first. Otherwise three:
		// previous, play/pause and next.
		NotificationCompat.Action[] actions = new NotificationCompat.Action[ playbackManager.isSourceIdle() ? 4 : 3 ];
		int i = 0;

		if( playbackManager.isSourceIdle() ) {
			actions[ i ] = new NotificationCompat.Action( R.drawable.ic_cast_disconnect, getString( R.string.disconnect ), PendingIntent.getService( getApplicationContext(), 1, new Intent( getApplicationContext(), MediaSessionService.class ).setAction( "disconnectfromhost" ), PendingIntent.FLAG_CANCEL_CURRENT ) );
			i++;
		}

		actions[ i++ ] = new NotificationCompat.Action( R.drawable.ic_media_previous_white, "", PendingIntent.getService( getApplicationContext(), 2, new Intent( getApplicationContext(), MediaSessionService.class ).setAction( "mediaplayprev" ), PendingIntent.FLAG_CANCEL_CURRENT ) );
		boolean isActiveStatus = status.isActiveState();
		// The button shows pause or play by state. The play intent carries the current item and
		// position, and FLAG_CANCEL_CURRENT replaces any older extras.
		actions[ i++ ] = new NotificationCompat.Action( isActiveStatus ? R.drawable.ic_media_pause_white : R.drawable.ic_media_play_white, "", PendingIntent.getService( getApplicationContext(), 3, new Intent( getApplicationContext(), MediaSessionService.class ).setAction( isActiveStatus ? "mediapause" : "mediaplay" ).putExtra( "com.fenvivan.dockandshare.mediaItem", status.getCurrentMediaItem() ).putExtra( "com.fenvivan.dockandshare.songPos", status.getSongPos() ), PendingIntent.FLAG_CANCEL_CURRENT ) );
		actions[ i ] = new NotificationCompat.Action( R.drawable.ic_media_next_white, "", PendingIntent.getService( getApplicationContext(), 4, new Intent( getApplicationContext(), MediaSessionService.class ).setAction( "mediaplaynext" ), PendingIntent.FLAG_CANCEL_CURRENT ) );
		// The reused builder still holds the previous actions, so they are cleared before the new
		// ones are added.
		builder.mActions.clear();

		for( NotificationCompat.Action a : actions ) {
			builder.mActions.add( a );
		}

		int[] actionIndices;

		if( playbackManager.isSourceIdle() ) {
			// Example with isSourceIdle true: actions are [disconnect, previous, play/pause,
			// next]. While playing, the compact view shows 1,2,3 (previous, pause, next). While
			// paused, it shows 0,2,3 (disconnect, play, next).
			actionIndices = status.isActiveState() ? new int[] { 1, 2, 3 } : new int[] { 0, 2, 3 };
		}
		else {
			actionIndices = new int[] { 0, 1, 2 };
		}

		return actionIndices;
	}

	/**
	 * Weak reference to the latest artwork request, so it can be cancelled on the next
	 * configuration change without keeping the request alive.
	 */
	WeakReference< ImageRequest > artworkTaskRef = null;

	/**
	 * Registered in onCreate with its own filter and unregistered in onDestroy.
	 */
	class BecomingNoisyReceiver extends BroadcastReceiver {
		private IntentFilter intentFilter = null;

		@Override
		public void onReceive( Context context, Intent intent ) {
			// Pause playback when the audio output becomes noisy (e.g. headphones unplugged)
			if( AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals( intent.getAction() ) ) {
				playbackManager.getActiveSource().pause( null ).onStart();
			}
		}

		public IntentFilter getIntentFilter() {
			// The filter is built on first use and cached for later calls.
			if( intentFilter == null ) {
				intentFilter = new IntentFilter();
				intentFilter.addAction( AudioManager.ACTION_AUDIO_BECOMING_NOISY );
			}
			return intentFilter;
		}

	}

}
