/*
 * Extends MediaPlayer and keeps its own state byte next to the platform player's state. A second
 * byte records a start, pause or release asked for while an async prepare is running. onPrepared
 * later replays that request along with any stored seek position. All five platform callbacks are
 * bound to this object; each one moves off the main thread onto Threads' serial executor, updates
 * the state and forwards to one CastPlayerListener. A next player is either chained for gapless
 * playback or started on completion. Reverb from the shared AudioEffects is attached once the
 * player is active.
 */
package com.fenvivan.dockandshare.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;

import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.ServerResponse;

import java.io.IOException;
import java.util.Date;

/**
 * Wraps android.media.MediaPlayer, tracking its playback state and
 * deferring start, pause, seek and release requests made while it prepares.
 *
 */
public class DsCastMediaPlayer extends MediaPlayer 
			implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
					MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, AudioEffects.StateListener {
	/**
	 * In the shown code this is only used to tell whether a callback arrived on the main thread.
	 */
	private Context context;
	
	// Event listener
	public static interface CastPlayerListener {
		/**
		 * Fires only when auto advance turns on, never when it turns off.
		 */
		public void onAutoAdvanceChanged(DsCastMediaPlayer source);
		/**
		 * newState is the getPlaybackState value, so a pause or release requested while preparing
		 * arrives as 8 or 2.
		 */
		public void onStateChanged(DsCastMediaPlayer source, byte newState);
		/**
		 * The returned value becomes onError's own return value.
		 */
		public boolean onPlayerError(DsCastMediaPlayer source, int what, int extra);
		public void onSeekCompleted(DsCastMediaPlayer source);
		public boolean onPlayerInfo(DsCastMediaPlayer source, int what, int extra);
		public void onPlayerPrepared(DsCastMediaPlayer source);
	}
	
	private MediaSourceItem item = null;
	private boolean autoAdvance = false;
	// Playback state: 1 idle, 2 released, 3 error, 4 prepared, 5 preparing,
	// 6 buffering, 7 started, 8 paused, 9 stopped, 10 completed
	private byte state = 1;
	// Request made while preparing: 0 none, 1 pause, 2 start, 3 release
	private byte secondaryState = 0;
	/**
	 * Seek requested while preparing, in milliseconds. 0 means none, so a request to seek to 0 is
	 * never replayed.
	 */
	private int seekPosition = 0;
	private DsCastMediaPlayer nextPlayer = null;
	/**
	 * True only when the platform accepted nextPlayer through setNextMediaPlayer. On completion
	 * this decides between starting the next player and only enabling its auto advance.
	 */
	private boolean nextPlayerSet = false;
	private CastPlayerListener listener = null;
	private long createdTime = new Date().getTime();
	private AudioEffects audioEffects;
	/**
	 * In start(), queueItem returning true puts this player into buffering (6) instead of starting
	 * the platform player.
	 */
	private InterstitialAdManager cacheChecker;
	
	/**
	 * Constructor
	 * @param item the media item played by this player
	 */
	public DsCastMediaPlayer(Context context, MediaSourceItem item) {
		super();
		this.item = item;
		this.context = context;
		this.audioEffects = AudioEffects.getInstance(context);
		this.audioEffects.addListener(this);
		this.cacheChecker = InterstitialAdManager.getInstance(context);
		// The state is already 1 and no listener is set yet, so this fires nothing.
		this.setState((byte) 1);
		// Every player of this type joins the playback controller's audio session.
		super.setAudioSessionId(MediaPlaybackController.getInstance().getAudioSessionId());
		
		// Registration goes through super because the public setters below throw.
		super.setOnPreparedListener(this);
		super.setOnErrorListener(this);
		super.setOnCompletionListener(this);
		super.setOnInfoListener(this);
		super.setOnSeekCompleteListener(this);
	}

	private byte getState() {
		return state;
	}
	
	/**
	 * Returns the state, reporting a release or pause requested while
	 * preparing as released or paused.
	 * @return the playback state
	 */
	public byte getPlaybackState() {
		// Example: state 5 with request 3 reports 2, with request 1 reports 8, and with request 2
		// still reports 5.
		if(this.state == 5) {
			if(this.getSecondaryState() == 3) {
				return 2;
			} else if (this.getSecondaryState() == 1) {
				return 8;
			}
		}
		return this.state;
	}
	
	private void setState(byte newState) {
		// Fires only when the reported state changes. Example: state 5 with a pending release
		// already reports 2, so a direct change to 2 fires nothing.
		byte oldState = this.getPlaybackState();
		this.state = newState;
		
		boolean fireChange = (oldState != this.getPlaybackState()) 
												&& (listener != null);
		if(fireChange) {
			listener.onStateChanged(this, this.getPlaybackState());
		}
	}

	private void setSecondaryState(byte secondaryState) {
		// Same rule as setState: a pause request while preparing turns the reported 5 into 8 and
		// fires, while a start request fires nothing.
		byte oldState = this.getPlaybackState();
		this.secondaryState = secondaryState;
		
		boolean fireChange = (oldState != this.getPlaybackState()) 
												&& (listener != null);
		if(fireChange) {
			listener.onStateChanged(this, this.getPlaybackState());
		}
	}
	
	private byte getSecondaryState() {
		return this.secondaryState;
	}
	
	public boolean isStarted() {
		return (getState() == 7);
	}
	
	public boolean isPrepared() {
		return (getState() == 4);
	}
	
	/**
	 * A started or paused player is not ready by this test.
	 */
	public boolean isReady() {
		return (isPreparing() || isPrepared());
	}
	
	private boolean isBuffering() {
		return (getState() == 6);
	}
	private boolean isPreparing() {
		return (getState() == 5);
	}
	
	/**
	 * Includes preparing (5) because seekTo stores the position in that state.
	 */
	public boolean isSeekable() {
		byte localState = getState();
		return (localState == 7 ||
				localState == 8 ||
				localState == 4 ||
				localState == 5 ||
				localState == 6);
	}
	
	/**
	 * Excludes preparing (5) and the idle, released and error states; applyAudioEffects relies on
	 * this test.
	 */
	public boolean isActive() {
		byte localState = getState();
		return (localState == 7 ||
				localState == 8 ||
				localState == 9 ||
				localState == 10 ||
				localState == 4 ||
				localState == 6);
	}
	
	public boolean isPlayable() {
		byte localState = getState();
		return (localState == 7 
				|| localState == 5
				|| localState == 6);
	}
	
	public void setAutoAdvance(boolean autoAdvance) {
		// Notifies only on a change from false to true.
		boolean notify = (autoAdvance && (!this.autoAdvance)); 
		this.autoAdvance = autoAdvance;
		if(notify && listener != null) {
			listener.onAutoAdvanceChanged(this);
		}
	}
	
	public boolean isAutoAdvance() {
		return autoAdvance;
	}
	
	public MediaSourceItem getMediaItem(){
		return item;
	}
	
	/**
	 * Reset the MediaPlayer to its uninitialized state. 
	 */
	@Override
	public void reset() {
		super.reset();
		// Requests made during an earlier preparation do not carry over to the next one
		this.secondaryState = 0;
		// Clearing seekPosition here stops a seek stored for an earlier preparation from being
		// replayed by the next onPrepared.
		this.seekPosition = 0;
		// Fires a change unless the reported state was already idle.
		this.setState((byte) 1);
	}
	
	/**
	 * Start or resume playback and enable auto advance. Errors from
	 * start() are stored in the given response.
	 * @return whether the response reports success
	 */
	public boolean play(ServerResponse res) {
		try {
			// start() may defer or buffer instead of starting. Any exception is recorded in res
			// rather than thrown.
			start();
		} catch(Exception e) {
			res.setErrorInfo(e, ServerResponse.ErrorInfo.ERROR_CODE_UNKNOWN);
			e.printStackTrace();
		}
		// Auto advance is turned on even when start() failed.
		this.setAutoAdvance(true);
		return res.success();
	}
	
	/**
	 * Start or resume playback. If playback had previously been paused, 
	 * playback will continue from where it was paused. If playback had 
	 * been stopped, or never started before, playback will start at the 
	 * beginning.
	 */
	@Override
	public void start(){
		// Three paths: while preparing, the start is stored as request 2. If queueItem accepts the
		// item, the state becomes buffering and the platform player is not started. Otherwise the
		// platform player actually starts.
		if(getState() == 5) {
			// The async player is preparing and will start when the system is ready
			this.setSecondaryState((byte) 2);
		} else if (cacheChecker.queueItem(item)) {
			setState((byte) 6);
		} else {
			super.start();
			setState((byte) 7);
		}
	}
	
	/**
	 * Pauses playback. Call start() to resume.
	 */
	@Override
	public void pause(){
		// While preparing, the pause is stored as request 1. When playing, buffering or preparing,
		// platform pause errors are only printed and the state still becomes 8. Any other state is
		// left unchanged.
		if(getState() == 5) {
			// The async player is preparing and will pause when the system is ready
			this.setSecondaryState((byte) 1);
		} else if(this.isPlayable()) {
			try {
				super.pause();
			} catch (Exception e) {
				e.printStackTrace();
			}
			setState((byte) 8);
		} else if (this.isPrepared()) {
			// A prepared player that never started is marked paused without calling the platform
			// pause.
			setState((byte) 8);
		}
	}
	
	/**
	 * Stops playback.
	 */
	@Override
	public void stop(){
		// If super.stop() throws, the state is left unchanged.
		super.stop();
		setState((byte) 9);
	}
	
	/**
	 * Releases resources associated with this MediaPlayer object. While the
	 * player is still preparing, the release is deferred until it is prepared.
	 */
	@Override
	public void release(){
		// While preparing, the platform release waits for onPrepared. In every state the listener,
		// the audio effects registration and auto advance are dropped immediately.
		byte localState = getState();
		if(localState == 5) {
			// The async player is preparing and will release when the system is ready
			this.setSecondaryState((byte) 3);
		} else {
			super.release();
			setState((byte) 2);
		}
		// Because the listener is detached now, a deferred release gives one change event
		// (reported 2 from setSecondaryState) and nothing after it.
		audioEffects.removeListener(this);
		this.setListener(null);
		this.setAutoAdvance(false);
	}
	
	/**
	 * Seeks to specified time position.
	 * 
	 * @param msec
	 *            the offset in milliseconds from the start to seek to
	 */
	@Override
	public void seekTo(int msec) {
		// In prepared, started, paused or buffering states, the seek runs only if msec does not
		// exceed getDuration(). Example: a duration of 180000 and seekTo(200000) does nothing.
		// While preparing, the position is stored; in other states it is ignored.
		byte localState = getState();
		if(localState == 4 
				|| localState == 7 
				|| localState == 8
				|| localState == 6) {
			if(this.getDuration() >= msec) {
				super.seekTo(msec);
			}
		} else if(localState == 5) {
			// The async player is preparing and will make the seek when the system is ready
			seekPosition =  msec;
		}
	}
	
	@Override
	public int getCurrentPosition() {
		// While preparing, the pending seek target is reported as the position.
		if(getState() == 5) {
			// The async player is preparing, return the seek position request
			return seekPosition;
		} else {
			byte localState = getState();
			// Idle, released, error, preparing-missed and stopped states report 0.
			if(localState == 6
					|| localState == 4 
					|| localState == 8 
					|| localState == 7
					|| localState == 10) {
				return super.getCurrentPosition();
			}
		}
		return 0;
	}
	
	/**
	 * Prepares the player for playback, synchronously.
	 */
	@Override
	public void prepare() throws IOException{
		// Only IOException moves the state to 3; any other exception leaves it at 5.
		this.setState((byte) 5);
		try {
			super.prepare();
		} catch (IOException e) {
			// A failed prepare leaves the player in the error state
			this.setState((byte) 3);
			throw e;
		}
		this.setState((byte) 4);
	}
	
	/**
	 * Prepares the player for playback, asynchronously. onPrepared is 
	 * called when it's done.
	 */
	@Override
	public void prepareAsync(){
		// State 5 is set before super.prepareAsync so every call made until onPrepared is
		// deferred.
		this.setState((byte) 5);
		super.prepareAsync();
	}

	/**
	 * Sets the player that follows this one. Pass null to indicate that
	 * no next player should be set.
	 * 
	 * @param player the player to be used for gapless playback 
	 *        following the data source of the current player
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) 
	public void setNextPlayer(DsCastMediaPlayer player) {
		// nextPlayer is always stored. It is handed to the platform only on API 16 or later, only
		// when this player is prepared, preparing, started, paused or buffering, and only when the
		// next player is null or already prepared. Example: a next player still in state 5
		// unchains any earlier one and leaves nextPlayerSet false, so onCompletion starts it
		// through play().
		nextPlayer = player;
		nextPlayerSet = false;
		boolean chain = (player == null || player.isPrepared());
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			byte localState = getState();
			if(localState == 4 
					|| localState == 5
					|| localState == 7 
					|| localState == 8 
					|| localState == 6) {
				try {
					// A player that is not prepared yet unchains the one set before
					super.setNextMediaPlayer(chain ? player : null);
					// With a null player this becomes true, but onCompletion does nothing because
					// nextPlayer is null.
					nextPlayerSet = chain;
				} catch (Exception e) {
					// If this fails the next player is started on completion instead
					e.printStackTrace();
				} 
			}
		}
	}
	
	/**
	 * True even when the platform did not accept the chain.
	 */
	public boolean hasNextPlayer() {
		return (nextPlayer != null);
	}
	
	public void setListener(CastPlayerListener listener) {
		this.listener = listener;
	}
	
	// Disable these functions, use setListener instead
	@Override
    public void setOnErrorListener(OnErrorListener listener) {
       // The platform listeners stay bound to this object; outside code hears events through
       // setListener instead.
       throw new UnsupportedOperationException("setOnErrorListener not supported "
					+ "with DsCastMediaPlayer -- use setOnEventListener instead");
    }
	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
	   throw new UnsupportedOperationException("setOnPreparedListener not supported "
					+ "with DsCastMediaPlayer -- use setOnEventListener instead");
	}
	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
       throw new UnsupportedOperationException("setOnCompletionListener not supported "
					+ "with DsCastMediaPlayer -- use setOnEventListener instead");
	}
	@Override
	public void setOnInfoListener(OnInfoListener listener) {
       throw new UnsupportedOperationException("setOnInfoListener not supported "
					+ "with DsCastMediaPlayer -- use setOnEventListener instead");
	}
	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
       throw new UnsupportedOperationException("setOnSeekCompleteListener not supported "
					+ "with DsCastMediaPlayer -- use setOnEventListener instead");
	}
	
	
	/******************************************************************
	 ************************ MediaPlayer callbacks *******************
	 ******************************************************************
	 ******************************************************************/
	/**
	 * Called when preparation is done. Carries out the start, pause, seek 
	 * or release requested while preparing.
	 */
	@Override
	public void onPrepared(final MediaPlayer theCurrMp) {
		// Callbacks that arrive on the main thread are resubmitted to Threads' serial executor and
		// rerun there, so the body below never runs on the main thread.
		if(Threads.isMainThread(context)) {
			Threads.getSerialExecutor().submit(new Runnable() {
				@Override
				public void run() {
					onPrepared(theCurrMp);
				}
			});
			return;
		}
		
		// Setting 4 first makes isActive() true, so applyAudioEffects can attach, and the reported
		// state moves on from 5.
		this.setState((byte) 4);
		
		// theCurrMp is this player, so the release goes through the override above and ends in
		// state 2. The listener was already cleared by the deferred release, so onPlayerPrepared
		// is skipped.
		if(this.getSecondaryState() == 3) {
			// The user has released this item, initiate full release
			theCurrMp.release();
		} else {
			applyAudioEffects();
		
			// Only positive positions are replayed; the seek happens before any deferred start.
			if(seekPosition > 0) {
				theCurrMp.seekTo(seekPosition);
			}
			// The deferred start goes through the start() override, so queueItem may still put the
			// player into buffering. secondaryState is not cleared here; only reset() clears it.
			if(this.getSecondaryState() == 2) {
				// The user has pressed start, initiate start
				theCurrMp.start();
			} else if (this.getSecondaryState() == 1) {
				// The player never started, so no platform pause is needed and only the state is
				// set.
				this.setState((byte) 8);
			}
			
			if(listener != null) {
				listener.onPlayerPrepared(this);
			}
		}
	}

	/**
	 * This function is called if an error has prevented a request from completing.
	 * Fires custom media error
	 * @return the listener's result, or true if there is no listener
	 */
	@Override
	public boolean onError(final MediaPlayer theCurrMp, final int what, final int extra) {
		// Returning true right away tells the platform the error is handled, so it does not go on
		// to call onCompletion. The listener's later answer is not returned to the platform.
		if(Threads.isMainThread(context)) {
			Threads.getSerialExecutor().submit(new Runnable() {
				@Override
				public void run() {
					onError(theCurrMp, what, extra);
				}
			});
			return true;
		}
		
		this.setState((byte) 3);
		
		if(listener != null) {
			// Give the listener a chance to handle the error
			return listener.onPlayerError(this, what, extra);
		}
		return true;
	}

	/**
	 * Start the next MediaPlayer if it is not null
	 */
	@Override
	public void onCompletion(final MediaPlayer theCurrMp) {
		if(Threads.isMainThread(context)) {
			Threads.getSerialExecutor().submit(new Runnable() {
				@Override
				public void run() {
					onCompletion(theCurrMp);
				}
			});
			return;
		}
		
		this.setState((byte) 10);
		
		/** Start the next player unless it was set as the next media player,
		 * in which case it only gets auto advance enabled
		 */
		if(nextPlayer != null) {
			// When not chained, play() starts the next player and enables its auto advance. When
			// chained, the platform already started it, so only its auto advance is enabled.
			if(!nextPlayerSet) {
				nextPlayer.play(new ServerResponse());
			} else {
				nextPlayer.setAutoAdvance(true);
			}
		}
	}

	@Override
	public boolean onInfo(final MediaPlayer theCurrMp, final int what, final int extra) {
		if(Threads.isMainThread(context)) {
			Threads.getSerialExecutor().submit(new Runnable() {
				@Override
				public void run() {
					onInfo(theCurrMp, what, extra);
				}
			});
			return true;
		}
		
		// Buffering is entered only from started and left only from buffering, so these info codes
		// are ignored in other states.
		if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START && isStarted()) {
			this.setState((byte) 6);
		} else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END && isBuffering()) {
			this.setState((byte) 7);
		}
		if(listener != null) {
			return listener.onPlayerInfo(this, what, extra);
		}
		return true;
	}

	@Override
	public void onSeekComplete(final MediaPlayer theCurrMp) {
		if(Threads.isMainThread(context)) {
			Threads.getSerialExecutor().submit(new Runnable() {
				@Override
				public void run() {
					onSeekComplete(theCurrMp);
				}
			});
			return;
		}
		
		if (listener != null) {
			listener.onSeekCompleted(this);
		}
	}

	@Override
	public void onEnabledChanged(boolean newVal) {
		// Called by AudioEffects when effects are switched; this reapplies the reverb to this
		// player.
		applyAudioEffects();
	}
	
	private void applyAudioEffects() {
		// Attaches only in an active state with effects enabled and a reverb present. The send
		// level of 1.0 is the full level.
		if (this.isActive() && audioEffects.isEnabled() 
				&& audioEffects.getPresetReverb() != null) {
			this.attachAuxEffect(audioEffects.getPresetReverb().getId());
			this.setAuxEffectSendLevel(1.f);
		}
	}
	
}
