/*
 * Controls a UPnP renderer on the network as a playback target for the play queue, sending
 * AVTransport, RenderingControl and ConnectionManager actions through a Cling control point. Each
 * control action runs synchronously, records any failure in a ServerResponse, and on success
 * updates the PlayerStatus through applyStatus, which also notices when the renderer has moved on
 * by itself and keeps the queue in step. A poll thread, started when onStart sets the connected
 * state, keeps querying transport and position info and merges the result unless a newer local
 * change exists. It then sleeps for an interval derived from the remaining track time. onStop
 * stops playback while still connected and then sets the disconnecting state, which ends the poll
 * loop and releases its CPU and Wi-Fi locks.
 */
package com.fenvivan.dockandshare.playback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.DocknShareApplication;
import com.fenvivan.dockandshare.Models.DeviceInfo;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.Models.PlayerStatus;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.media.ErrorReporter;
import com.fenvivan.dockandshare.media.MediaUtils;
import com.fenvivan.dockandshare.media.QueuedTask;
import com.fenvivan.dockandshare.media.Threads;
import com.fenvivan.dockandshare.upnp.SetAvTransportUriCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.support.avtransport.AVTransportErrorCode;
import org.fourthline.cling.support.avtransport.callback.GetPositionInfo;
import org.fourthline.cling.support.avtransport.callback.GetTransportInfo;
import org.fourthline.cling.support.avtransport.callback.Pause;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.Seek;
import org.fourthline.cling.support.avtransport.callback.Stop;
import org.fourthline.cling.support.connectionmanager.callback.GetProtocolInfo;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.ProtocolInfos;
import org.fourthline.cling.support.model.SeekMode;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.TransportState;
import org.fourthline.cling.support.renderingcontrol.callback.GetVolume;
import org.fourthline.cling.support.renderingcontrol.callback.SetVolume;

public class UpnpRenderer extends QueueRenderer {
    /**
     * Lower and upper bounds, in milliseconds, for the poll thread's sleep between status
     * requests; computeWait clamps every interval it returns into this range.
     */
    private static long minWaitMs = 3000;
    private static long maxWaitMs = 10000;
    /**
     * Connection states held in the state field; only STATE_CONNECTED lets control actions and the
     * poll loop run, and the other two make every action report a disconnect instead.
     */
    private static final byte STATE_DISCONNECTED = 1;
    private static final byte STATE_CONNECTED = 2;
    private static final byte STATE_DISCONNECTING = 3;
    /**
     * Static, so a single lock guards state reads and writes for every renderer instance, not just
     * this one.
     */
    private static final Object stateLock = new Object();
    /**
     * One per instance, so wakePoller wakes this renderer's own poll thread.
     */
    private final Object pollMonitor = new Object();
    /**
     * Found by service type when the device is in the registry at construction; every transport
     * action (Play, Pause, Stop, Seek, URI setting, polling) is sent to this service.
     */
    private transient Service avTransportService;


    /**
     * Target of the SetVolume and GetVolume actions.
     */
    private transient Service renderingControlService;
    /**
     * Handle to the asynchronous GetProtocolInfo request started in the constructor, kept so
     * onStop can cancel it.
     */
    private QueuedTask protocolInfoTask;
    private transient DockShareManager.UpnpConnection controlPoint;
    /**
     * The item most recently accepted by the renderer as its next URI, used to skip sending the
     * same next item twice; guarded by nextItemLock.
     */
    private MediaSourceItem nextItem = null;
    /**
     * True when a next item could not be sent because playback was neither playing nor paused;
     * applyStatus sends it once the status becomes playing or paused.
     */
    private boolean nextItemQueued = false;
    private final Object nextItemLock = new Object();
    private byte state = STATE_DISCONNECTED;
    /**
     * Set by stop and pause and cleared by playItem; while true, applyStatus skips its idle
     * handling, so it neither clears the next item nor starts an automatic advance.
     */
    private boolean busy = false;
    private boolean pendingFlag = false;
    /**
     * Set for the duration of renderItem, so that status changes made while loading an item are
     * not taken as the renderer finishing a track.
     */
    private boolean suppressed = false;
    /**
     * Upper volume value reported by getVolume; 100 unless applyManufacturerLimits lowers it.
     */
    private int volumeLimit = 100;
    private Context context = null;
    private Thread pollThread = null;
    /**
     * Audio content formats the renderer lists as sinks; null until the protocol info request
     * succeeds with at least one audio format.
     */
    private String[] supportedFormats;

    public UpnpRenderer(Context c, DockShareManager manager, DeviceInfo deviceInfo, DockShareManager.UpnpConnection cp) {
        super(c, manager, deviceInfo);
        String id = deviceInfo.getId();
        this.controlPoint = cp;
        // If the device is not in the registry, the services and protocolInfoTask stay null and
        // volumeLimit keeps its default of 100.
        final RemoteDevice device = cp.getControlPoint().getRegistry().getRemoteDevice(UDN.valueOf(id), true);
        if (device != null) {
            // The service lookups return null if the device does not offer that service type, and
            // later actions use these fields without checking.
            this.avTransportService = device.findService(new UDAServiceType("AVTransport"));
            this.renderingControlService = device.findService(new UDAServiceType("RenderingControl"));
            applyManufacturerLimits(device);
            // Starts the protocol info query right away, so supportsSource may answer from a null
            // supportedFormats until the reply arrives.
            this.protocolInfoTask = startProtocolInfoTask(device.findService(new UDAServiceType("ConnectionManager")));
        }

        context = c;
    }

    /**
     * Sets volumeLimit from the device's manufacturer details, resetting it to 100 first so a
     * device with no details, or a different manufacturer, keeps the full range.
     */
    private void applyManufacturerLimits(RemoteDevice device) {
        volumeLimit = 100;
        if (device != null && device.getDetails() != null) {
            ManufacturerDetails details = device.getDetails().getManufacturerDetails();
            if (details != null) {
                String manufacturer = details.getManufacturer();
                // Only an exact, case-sensitive match of the manufacturer string lowers the cap,
                // to 15; any other value keeps 100.
                if (manufacturer != null && "Bubblesoft".equals(manufacturer)) {
                    volumeLimit = 15;
                }
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Entering the connected state also starts the poll thread through setState.
        setState(STATE_CONNECTED);
    }

    @Override
    public void onStop() {
        // UPnP actions here run synchronously over the network, so a call on the main thread is
        // moved to the serial executor and this same method runs again there.
        if (Threads.isMainThread(context)) {
            Threads.getSerialExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    UpnpRenderer.this.onStop();
                }
            });
            return;
        }

        // Order matters: the Stop below needs the state still connected, because stopPlayback only
        // reports a disconnect otherwise. Only after that does STATE_DISCONNECTING interrupt the
        // poll thread.
        super.onStop();

        // Cancels the protocol info request if it is still running; true allows interrupting it.
        if (protocolInfoTask != null)
            protocolInfoTask.cancel(true);

        ServerResponse r = new ServerResponse();
        // An idle player needs no Stop action; otherwise the Stop is sent now, while the state is
        // still connected.
        if (!getStatus().isIdle()) {
            stopPlayback(r);
        }

        setState(STATE_DISCONNECTING);
        // Clearing these after the state change means any later action sees a disconnected state
        // and reports a disconnect before it touches these null fields.
        avTransportService = null;
        controlPoint = null;
    }


    @Override
    protected void renderItem(MediaSourceItem item, int startPosition, ServerResponse response) {
        // Suppression covers the whole load sequence so the poll thread's applyStatus does not
        // react to the idle and buffering states passed through here.
        setSuppressed(true);
        PlayerStatus status = getStatus();


        // A paused renderer on the same item only needs Play to resume; if Play fails, the error
        // is cleared and the item is loaded fresh at startPosition instead.
        if (status.isPaused() && item.equals(status.getCurrentMediaItem())) {
            playItem(response, item, status.isIdle());
            if (!response.success()) {
                response.clearErrorInfo();
                loadAndPlay(response, item, startPosition);
            }
        } else {
            loadAndPlay(response, item, startPosition);
        }

        setSuppressed(false);
    }

    @Override
    protected ServerResponse doPause() {
        ServerResponse response = new ServerResponse();

        // Pausing an already paused player sends no action and returns a successful empty
        // response.
        if (!getStatus().isPaused()) {
            pausePlayback(response);
        }

        return response;
    }


    @Override
    protected void stopPlayback(final ServerResponse response) {
        if (isRendererConnected()) {
            // Marks the renderer busy so a concurrent applyStatus from the poll thread does not
            // take the coming idle state for the end of a track.
            setBusy(true);
            new Stop(avTransportService) {
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    invocation.getFailure().printStackTrace();
                    response.setErrorInfo(invocation.getFailure(), invocation.getFailure().getErrorCode());
                }
            }.setControlPoint(controlPoint.getControlPoint()).run();

            // On success the status is reset to idle at position 0 on the queue's current item,
            // whether or not that item is null.
            if (response.success()) {
                MediaSourceItem currentItem = getPlayQueue().getCurrentAudioItem();
                // With no current queue item, the transport URI is cleared by sending a null item;
                // a failure there is printed and dropped so the stop itself still counts as a
                // success.
                if (currentItem == null) {
                    setTransportUri((byte) 1, response, null);
                    if (!response.success()) {
                        response.getErrorInfo().exception.printStackTrace();
                        response.clearErrorInfo();
                    }
                }

                PlayerStatus status = getStatus();
                status.setMediaItem(currentItem);
                status.setState(PlayerStatus.STATE_IDLE);
                status.setPos(0);
                applyStatus(status);
            }
        } else {
            reportDisconnected(response);
        }
    }


    @Override
    protected ServerResponse doSeekTo(int pos) {
        ServerResponse response = new ServerResponse();

        // Seeking is skipped when no item is loaded, and the returned response then stays
        // successful.
        if (getCurrentMediaItem() != null) {
            seek(response, pos);
        }

        return response;
    }


    /**
     * Merges a new status into the player: it detects automatic advances, keeps the queue's
     * current item in step with what the renderer plays, stores the status, and sends any deferred
     * next item.
     */
    private void applyStatus(PlayerStatus status) {
        MediaSourceItem newMediaSourceItem = getPlayQueue().getCurrentAudioItem();

        boolean autoNextHack = false;

        // Idle handling only runs when no local action is in progress, so idle states caused by
        // our own stop, pause or load are not misread.
        if (!isSuppressed() && !isBusy()) {
            PlayerStatus currentStatus = getStatus();
            if (status.isIdle()) {
                // Any next item already given to the renderer is dropped when it goes idle,
                // because the renderer no longer holds a next URI to advance to.
                clearNextItem();

                //detect auto next:
                if (currentStatus.isPlaying() && newMediaSourceItem != null &&
                        newMediaSourceItem.equals(currentStatus.getCurrentMediaItem())) {
                    // The renderer went from playing to idle while the queue still points at the
                    // item it was playing, so the track ended on its own; the queue is advanced
                    // after the new status is stored.
                    autoNextHack = true;
                }
            }
        }

        //check for changed song
        if (status.isPlaying() && !MediaSourceObject.equals(status.getCurrentMediaItem(), getPlayQueue().getCurrentAudioItem())) {
            clearNextItem();
            ServerResponse moveToResponse = new ServerResponse();
            moveTo(status.getCurrentMediaItem(), moveToResponse);
        }

        // Stored only after the checks above, which compare against the status held before this
        // call.
        setStatus(status);

        // A next item deferred while playback was not active is sent now that the renderer is
        // playing or paused.
        if (hasNextItemQueued() &&
                (status.isPlaying() || status.isPaused())) {
            notifyNextChanged(getPlayQueue().getNextAudioItem(), new ServerResponse());
        }

        if (autoNextHack) {
            // Starts the queue's next item asynchronously, so this call does not wait on the new
            // load.
            playNext(null, true).startAsync();
        }
    }


    @Override
    protected ServerResponse doSetVolume(int newVolume) {
        final ServerResponse response = new ServerResponse();

        if (isRendererConnected()) {
            // The volume is sent as given, without applying volumeLimit; a successful reply needs
            // no handling.
            new SetVolume(renderingControlService, newVolume) {
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    invocation.getFailure().printStackTrace();
                    response.setErrorInfo(invocation.getFailure(), invocation.getFailure().getErrorCode());
                }

                @Override
                public void success(ActionInvocation invocation) {
                }
            }.setControlPoint(controlPoint.getControlPoint()).run();
        } else {
            reportDisconnected(response);
        }

        return response;
    }

    @Override
    protected int getVolume() {
        // Returns volumeLimit, the cap set from manufacturer details, rather than a level read
        // from the device.
        return volumeLimit;
    }


    /**
     * Sends the item's URI and XML metadata to the renderer; callers pass type 1 to set the
     * current item and type 2 for the next item, and a null item clears the URI.
     */
    private void setTransportUri(byte uriType, final ServerResponse response, MediaSourceItem item) {
        String itemXml = null;
        try {
            // Metadata is optional: if building the XML throws, the error is logged and the URI is
            // still sent with null metadata.
            itemXml = (item != null)
                    ? item.toXml(this) : null;
        } catch (Exception e) {
            ErrorReporter.logException(e);
            e.printStackTrace();
        }

        String uri = (item != null)
                ? item.getResourceInfoForRenderer(this).getUri().toString()
                : null;

        if (isRendererConnected()) {
            new SetAvTransportUriCallback(uriType, avTransportService, uri, itemXml) {
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    invocation.getFailure().printStackTrace();
                    response.setErrorInfo(invocation.getFailure(), invocation.getFailure().getErrorCode());
                }
            }.setControlPoint(controlPoint.getControlPoint()).run();

            // Setting a new current URI replaces whatever the renderer would have played next, so
            // the stored next item is cleared.
            if (response.success() && uriType == 1) {
                clearNextItem();
            }
        } else {
            reportDisconnected(response);
        }
    }


    private MediaSourceItem getCurrentMediaItem() {
        return getStatus().getCurrentMediaItem();
    }


    /**
     * Sends Play and, on success, records the new state: wasStopped true gives STATE_PLAYING,
     * false gives STATE_BUFFERING, which makes the poll thread check again within minWaitMs.
     */
    private void playItem(final ServerResponse response, MediaSourceItem item, boolean wasStopped) {
        if (isRendererConnected()) {
            // Clears the busy flag so that later idle states reported by the poller are again
            // handled as track endings.
            setBusy(false);
            new Play(avTransportService) {
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    invocation.getFailure().printStackTrace();
                    response.setErrorInfo(invocation.getFailure(), invocation.getFailure().getErrorCode());
                }
            }.setControlPoint(controlPoint.getControlPoint()).run();
        } else {
            reportDisconnected(response);
        }


        if (response.success()) {
            PlayerStatus status = getStatus();
            status.setState(wasStopped ? PlayerStatus.STATE_PLAYING : PlayerStatus.STATE_BUFFERING);
            status.setMediaItem(item);
            applyStatus(status);
            // Wakes the poll thread so the renderer's real state is read right away instead of
            // after the rest of the current wait.
            wakePoller();
        }
    }

    @Override
    protected void onNextChanged(MediaSourceItem nextItem, ServerResponse response) {
        // Changes of the queue's next item are ignored while disconnected, leaving both nextItem
        // and nextItemQueued as they were.
        if (isRendererConnected()) {
            notifyNextChanged(nextItem, response);
        }
    }

    /**
     * Each call resets nextItemQueued, so only the latest request counts; a null item forgets the
     * stored next item without contacting the renderer.
     */
    private void notifyNextChanged(MediaSourceItem nextItem, ServerResponse response) {

        synchronized (nextItemLock) {
            nextItemQueued = false;
            if (nextItem == null) {
                this.nextItem = null;
            } else if (!MediaSourceObject.equals(nextItem, this.nextItem) &&
                    avTransportService.getAction("SetNextAVTransportURI") != null) {

                if (getStatus().isPlaying() || getStatus().isPaused()) {
                    setTransportUri((byte) 2, response, nextItem);

                    // The item is stored only when the renderer accepted it, so a failed attempt
                    // is retried on the next change.
                    if (response.success()) {
                        this.nextItem = nextItem;
                    }
                } else {
                    // With playback idle or buffering, the item is only marked for later;
                    // applyStatus sends it once playing or paused.
                    nextItemQueued = true;
                }
            }
        }
    }

    private void clearNextItem() {
        // Passes a null response, which is safe because the null-item branch never uses it.
        notifyNextChanged(null, null);
    }


    private boolean hasNextItemQueued() {
        return nextItemQueued;
    }

    /**
     * Sends Pause and, on success, marks the status paused and wakes the poller; if Pause fails,
     * the failure is reported and playback is stopped instead, so the response reflects the stop.
     */
    private void pausePlayback(final ServerResponse response) {
        if (isRendererConnected()) {
            setBusy(true);
            new Pause(avTransportService) {
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    invocation.getFailure().printStackTrace();
                    response.setErrorInfo(invocation.getFailure(), invocation.getFailure().getErrorCode());
                }
            }.setControlPoint(controlPoint.getControlPoint()).run();
            if (response.success()) {
                PlayerStatus status = getStatus();
                status.setState(PlayerStatus.STATE_PAUSED);


                applyStatus(status);

                wakePoller();
            } else {
                ErrorReporter.reportError("Pause request failed (inner)", this, response, getStatus().getCurrentMediaItem());
                response.clearErrorInfo();
                // The cleared response is reused, so its final success is that of the Stop action.
                stopPlayback(response);
            }
        } else {
            reportDisconnected(response);
        }
    }


    private void seek(final ServerResponse response, int positionMs) {
        if (isRendererConnected()) {
            // Renderers without a Seek action get a SEEKMODE_NOT_SUPPORTED error without a request
            // being sent.
            if (avTransportService.getAction("Seek") == null) {
                response.setErrorInfo(new ActionException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED.getCode(),
                                "Seek is not supported"),
                        AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED.getCode());
            } else {
                // Seeks by relative time within the track, with the position in milliseconds
                // turned into a timestamp string by MediaUtils.
                new Seek(avTransportService, SeekMode.REL_TIME, MediaUtils.formatTimestamp(positionMs)) {
                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        invocation.getFailure().printStackTrace();
                        response.setErrorInfo(invocation.getFailure(), invocation.getFailure().getErrorCode());
                    }
                }.setControlPoint(controlPoint.getControlPoint()).run();
            }
        } else {
            reportDisconnected(response);
        }

        // The local position is updated only when the seek succeeded; the poller later replaces it
        // with the renderer's own value.
        if (response.success()) {
            PlayerStatus status = getStatus();
            status.setPos(positionMs);
            applyStatus(status);
        }
    }


    private void loadAndPlay(ServerResponse response, MediaSourceItem item, int pos) {
        boolean needsStop = !getStatus().isIdle(); //only true if audio is paused, playing or buffering
        //stop playback before changing stream
        if (needsStop) {
            // A failed stop is cleared so it does not prevent loading the new item.
            stopPlayback(response);
            response.clearErrorInfo();
        }

        setTransportUri((byte) 1, response, item);

        if (response.success()) {
            // Starts as buffering, because wasStopped is false; the poll thread later confirms
            // playing.
            playItem(response, item, false);

        }

        if (!response.success()) {
            // Only the two format-related error codes tell the queue that this item cannot play
            // here; other failures are just left in the response.
            if (response.getErrorInfo().errorCode == AVTransportErrorCode.ILLEGAL_MIME_TYPE.getCode() ||
                    response.getErrorInfo().errorCode == AVTransportErrorCode.PLAYBACK_FORMAT_NOT_SUPPORTED.getCode()) {

                notifyItemChanged(item, response.getErrorInfo().errorCode);
            }
        }
    }


    //this method should return ServerResponse with current position and song info from server
    private ServerResponse pollTransportStatus() {
        // Builds a status snapshot from up to two actions: GetTransportInfo for the state, then
        // GetPositionInfo for position and item when media is loaded.
        final ServerResponse response = new ServerResponse();

        if (isRendererConnected()) {
            new GetTransportInfo(avTransportService) {
                @Override
                public void received(ActionInvocation invocation, TransportInfo transportInfo) {

                    response.currentState = PlayerStatus.getStateFromTransportState(transportInfo.getCurrentTransportState(),
                            UpnpRenderer.this);
                    if (transportInfo.getCurrentTransportState() == TransportState.NO_MEDIA_PRESENT
                            || transportInfo.getCurrentTransportState() == TransportState.STOPPED) {
                        // -1 marks that no position request is needed; it is turned into 0 below,
                        // and the item is taken from the queue because the renderer reports none.
                        response.currentPos = -1;
                        response.currentMediaSourceItem = getPlayQueue().getCurrentAudioItem();
                    }
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    invocation.getFailure().printStackTrace();
                    response.setErrorInfo(invocation.getFailure(), invocation.getFailure().getErrorCode());
                }
            }.setControlPoint(controlPoint.getControlPoint()).run();
        } else {
            reportDisconnected(response);
        }

        if (response.success()) {
            //position info is only requested when the transport has media loaded
            if (isRendererConnected()) {
                if (response.currentPos == -1) {
                    response.currentPos = 0;
                } else {
                    new GetPositionInfo(avTransportService) {
                        @Override
                        public void received(ActionInvocation invocation, PositionInfo positionInfo) {
                            // Seconds to milliseconds, for example 75 elapsed seconds gives 75000.
                            response.currentPos = (int) (positionInfo.getTrackElapsedSeconds() * 1000);
                            response.currentMediaSourceItem = findItemForPosition(positionInfo);
                        }

                        @Override
                        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                            invocation.getFailure().printStackTrace();
                            response.setErrorInfo(invocation.getFailure(), invocation.getFailure().getErrorCode());
                        }
                    }.setControlPoint(controlPoint.getControlPoint()).run();
                }
            } else {
                reportDisconnected(response);
            }
        }

        return response;
    }


    private void refreshVolume() {
        if (isRendererConnected()) {
            new GetVolume(renderingControlService) {
                @Override
                public void received(ActionInvocation invocation, int value) {
                    applyVolume(value);
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    invocation.getFailure().printStackTrace();
                }
            }.setControlPoint(controlPoint.getControlPoint()).run();
        }
    }

    /**
     * Finds the item for what the renderer reports in three steps: a queue item holding a resource
     * for the track URI, then an item parsed from the track metadata, then an unknown song built
     * from the URI; null if all three fail.
     */
    private MediaSourceItem findItemForPosition(PositionInfo positionInfo) {
        ArrayList<? extends MediaSourceItem> playQueueItems = getPlayQueue().getAudioItems();
        MediaSourceItem result = null;
        if (playQueueItems != null) {
            for (MediaSourceItem item : playQueueItems) {
                if (item != null && item.containsResourceForUri(positionInfo.getTrackURI(), UpnpRenderer.this)) {
                    result = item;
                    break;
                }
            }
        }
        if (result == null) {
            result = MediaSourceItem.fromXml(positionInfo.getTrackMetaData());
            // Parsed metadata may lack a resource, so the reported URI is attached to it.
            if (result != null && !result.hasResourceInfo() && positionInfo.getTrackURI() != null) {
                result.addResourceFromUriString(positionInfo.getTrackURI());
            }
        }

        if (result == null && positionInfo.getTrackURI() != null) {
            result = Song.getUnknownSongFromUriString(positionInfo.getTrackURI());
        }

        return result;
    }


    private void startPolling() {
        // Only one poll thread per instance; a second call while the field is set does nothing.
        if (pollThread != null)
            return;


        pollThread = new Thread(new Runnable() {
            @SuppressLint("InlinedApi")
            @Override
            public void run() {
                PowerManager powerManager = (PowerManager)
                        DocknShareApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
                // The CPU and Wi-Fi locks are held for the whole life of the loop and released
                // once isRendererConnected turns false.
                PowerManager.WakeLock wakeLock =
                        powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "playerConnectionWakeLock");
                wakeLock.acquire();

                //Acquire a wakeLock on WIFI
                int wifiSettings = WifiManager.WIFI_MODE_FULL;
                // The high-performance Wi-Fi mode exists from API 12; older versions keep
                // WIFI_MODE_FULL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    wifiSettings = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                }
                WifiManager wifiManager =
                        (WifiManager) DocknShareApplication.getAppContext()
                                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(wifiSettings, "playerConnectionServiceLock");
                wifiLock.acquire();
                boolean triedVolume = false;
                while (isRendererConnected()) {
                    // The volume is read once per thread, before the first poll; failures are
                    // printed and not retried.
                    if (!triedVolume) {
                        try {
                            refreshVolume();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        triedVolume = true;
                    }

                    // Taken before the request so that local changes made while it was running can
                    // be told apart below.
                    Date requestDate = new Date();
                    ServerResponse r = null;
                    try {
                        r = pollTransportStatus();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    PlayerStatus status = getStatus();
                    long wait = 0;
                    // A polled result is used only if the local status is older than the request;
                    // a newer local change, such as a pause sent meanwhile, is not overwritten. A
                    // failed poll leaves wait at 0, so the next poll starts without sleeping.
                    if (r != null && r.success() && status.getCacheDate().before(requestDate)) {
                        // While buffering locally, a polled status replaces it only if the cache
                        // is at least 10 s old, or if the polled state is playing and the item is
                        // unknown or matches.
                        if (!status.isBuffering() ||
                                status.getCacheAge() >= 10000 ||
                                (status.getCurrentMediaItem() == null ||
                                status.getCurrentMediaItem().equals(r.currentMediaSourceItem)) &&
                                        r.currentState == PlayerStatus.STATE_PLAYING) {
                            status = new PlayerStatus(r);
                            // A polled status with no item is applied only when idle, so a playing
                            // state with an unknown track does not replace the current item with
                            // null.
                            if (status.getCurrentMediaItem() != null ||
                                    status.isIdle()) {
                                applyStatus(status);
                            }
                        }

                        wait = computeWait(status);
                    }

                    if (wait > 0) {
                        synchronized (pollMonitor) {
                            try {
                                // Ended early by wakePoller's notify or by the interrupt from
                                // setState.
                                pollMonitor.wait(wait);
                            } catch (InterruptedException e) {
                                //no action
                            }
                        }
                    }
                }

                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }

            // Estimates when the status will next change: for a playing item, the rest of the
            // track plus 500 ms, otherwise maxWaitMs, or minWaitMs while buffering. Example:
            // duration 200000 and position 195000 give 5500; a cache age of 1000 leaves 4500.
            private long computeWait(PlayerStatus status) {
                long msToNextChange = maxWaitMs;
                if (status.isPlaying() && status.getCurrentMediaItem() != null) {
                    msToNextChange = status.getCurrentMediaItem().getResourceInfoForRenderer(UpnpRenderer.this).getDuration();
                    // A duration of 0 means unknown, so the default upper bound is used.
                    if (msToNextChange == 0) msToNextChange = maxWaitMs;
                    else msToNextChange = msToNextChange - status.getSongPos() + 500; //plus an extra half second
                } else if (status.isBuffering()) //reduce poll interval when buffering
                    msToNextChange = minWaitMs;

                if (msToNextChange < minWaitMs) msToNextChange = minWaitMs;
                if (msToNextChange > maxWaitMs) msToNextChange = maxWaitMs;

                // The cache age has already passed since the status was set, so it is taken off;
                // if it reaches the whole interval the result drops to 0 and the floor below
                // brings it back.
                Long cacheAge = status.getCacheAge();
                if (cacheAge < msToNextChange)
                    msToNextChange -= cacheAge;
                else
                    msToNextChange = 0;

                // Final floor, so the loop never polls more often than every minWaitMs; with a
                // cache age of 6000 against 5500, the result is 3000.
                if (msToNextChange <= minWaitMs) msToNextChange = minWaitMs;
                return msToNextChange;
            }
        });
        pollThread.start();
    }


    private void wakePoller() {
        synchronized (pollMonitor) {
            pollMonitor.notify();
        }
    }


    private boolean isBusy() {
        return busy;
    }


    private void setBusy(boolean busy) {
        this.busy = busy;
    }


    private boolean isSuppressed() {
        return suppressed;
    }


    private void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }


    /**
     * Runs under the static lock, so starting or interrupting the poll thread cannot interleave
     * with another state change.
     */
    private void setState(byte value) {

        synchronized (stateLock) {
            state = value;
            if (value == STATE_CONNECTED) {
                startPolling();
            } else if (value == STATE_DISCONNECTING) {
                // Interrupting ends the monitor wait, after which the loop sees isRendererConnected()
                // false and exits.
                if (pollThread != null && pollThread.isAlive()) {
                    pollThread.interrupt();
                }
            }
        }
    }


    private boolean isRendererConnected() {
        synchronized (stateLock) {
            return state == STATE_CONNECTED;
        }
    }


    /**
     * Fills the response with a disconnect error using the renderer-specific code, so callers see
     * a failed response without any action having been sent.
     */
    private void reportDisconnected(ServerResponse response) {
        response.setErrorInfo(new UnsupportedOperationException("Upnp renderer is disconnected"),
                ServerResponse.ErrorInfo.ERROR_CODE_UPNP_DEVICE_DISCONNECTED);
    }

    /**
     * Queries the renderer's ConnectionManager in the background for the audio formats it accepts;
     * with no ConnectionManager service, no task is created and supportedFormats stays null.
     */
    private QueuedTask startProtocolInfoTask(final Service connectionManagerService) {
        if (connectionManagerService == null) {
            return null;
        }
        QueuedTask.ServerAction action = new QueuedTask.ServerAction() {
            @Override
            public ServerResponse run() {
                final ServerResponse response = new ServerResponse();
                new GetProtocolInfo(connectionManagerService) {
                    @Override
                    public void received(ActionInvocation actionInvocation, ProtocolInfos sinkProtocolInfos, ProtocolInfos sourceProtocolInfos) {
                        if (sinkProtocolInfos != null) {
                            // A set removes duplicate content formats, since a renderer can list
                            // one MIME type with several protocol entries.
                            Set<String> formats = new HashSet<String>(sinkProtocolInfos.size());
                            for (ProtocolInfo info : sinkProtocolInfos) {
                                if (MediaUtils.isAudioMimeType(info.getContentFormat())) {
                                    formats.add(info.getContentFormat());
                                }
                            }
                            // An empty result leaves supportedFormats null, so supportsSource
                            // keeps accepting every source.
                            if (formats.size() > 0) {
                                supportedFormats = new String[formats.size()];
                                supportedFormats = formats.toArray(supportedFormats);
                            }
                        }
                    }

                    @Override
                    public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String s) {
                        //NOP
                    }
                }.setControlPoint(UpnpRenderer.this.controlPoint.getControlPoint()).run();

                return response;
            }
        };

        return new QueuedTask(action, null, QueuedTask.PRIORITY_EXECUTE_ASYNC).startAsync();

    }

    /**
     * Null sources are refused; while the formats are unknown any other source is accepted,
     * otherwise the source must match a listed format ignoring case, so "AUDIO/MPEG" matches
     * "audio/mpeg".
     */
    @Override
    public boolean supportsSource(String source) {
        if (source == null)
            return false;
        if (supportedFormats == null)
            return true;
        boolean result = false;
        for (String format : supportedFormats) {
            if (source.equalsIgnoreCase(format)) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    protected String getItemError(MediaSourceItem item, int errorCode) {
        return null;
    }

    @Override
    public int getDeviceType() {
        return 4;
    }
}
