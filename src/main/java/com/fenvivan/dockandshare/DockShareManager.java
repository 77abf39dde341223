/*
 * Central singleton that tracks the active playback controller, the known and selected
 * media-source devices, and weakly held listeners that receive events on the main thread. Devices
 * arrive through two paths: the bound cling UPnP service, whose registry listener turns
 * content-directory servers into UpnpMediaSource entries, and DeviceRegistry. refreshDeviceList
 * republishes renderers from both paths as MediaRouter routes through a private provider.
 * Controllers report back through updatePlayerStatus, notifyItemChanged and notifySourceState, and
 * these calls are ignored unless the caller is the active source. searchAll parses a search intent
 * into an IntentQuery and runs it as a background task that queries devices in order and passes
 * matches to the active source. startDiscovery binds the UPnP service, and stopDiscovery pauses it
 * while shutdown unbinds it.
 */
package com.fenvivan.dockandshare;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;

import com.fenvivan.dockandshare.Caching.AlbumArtCache;
import com.fenvivan.dockandshare.Models.DeviceInfo;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.PlayerStatus;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.Services.DiscoveryService;
import com.fenvivan.dockandshare.device.CastMediaSource;
import com.fenvivan.dockandshare.device.LocalMediaSource;
import com.fenvivan.dockandshare.device.MediaSourceDevice;
import com.fenvivan.dockandshare.device.UnavailableDevice;
import com.fenvivan.dockandshare.device.UpnpMediaSource;
import com.fenvivan.dockandshare.server.MediaServer;
import com.fenvivan.dockandshare.media.ErrorReporter;
import com.fenvivan.dockandshare.media.ImageRequest;
import com.fenvivan.dockandshare.media.MediaPlaybackController;
import com.fenvivan.dockandshare.media.QueuedTask;
import com.fenvivan.dockandshare.media.Threads;
import com.fenvivan.dockandshare.upnp.ConnectivityRouter;
import com.fenvivan.dockandshare.playback.DeviceController;
import com.fenvivan.dockandshare.playback.LocalPlaybackController;
import com.fenvivan.dockandshare.playback.SocketRendererClient;
import com.fenvivan.dockandshare.playback.registry.DeviceRegistry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;

/**
 * Use obtain or current to get the instance. The constructor is private, and the instance lives
 * only as long as something outside holds a strong reference to it.
 */
public class DockShareManager {

    /**
     * Callbacks are always delivered by posting to the main looper, never on the thread that
     * raised the change.
     */
    public interface PlaybackListener {

        /**
         * The three flags come from updatePlayerStatus and tell which of item, song position and
         * state differ from the previously stored status. At least one of them is always true.
         */
        public void onPlayerStatusChanged(final PlayerStatus status, boolean itemChanged, boolean songPosChanged, boolean stateChanged);

        public void onItemChanged(DeviceController source, MediaSourceItem item, int songPos);

        public void onSourceStateChanged(DeviceController source, DeviceController.ErrorInfo errorInfo);

        public void onDeviceChanged(MediaSourceDevice device);

        /**
         * devCount is a change of +1 or -1 from addDevice or removeDevice, not the total number of
         * devices.
         */
        public void onDeviceCountChanged(int devCount);

    }

    /**
     * Weak, so the manager can be collected. obtain then builds a fresh instance on its next call
     * with a non-null context.
     */
    private static WeakReference<DockShareManager> instanceRef = null;

    /**
     * Fixed at construction. resetToLocalSource switches back to it.
     */
    private DeviceController localSource = null;
    /**
     * The only controller whose status, item and error reports reach the listeners.
     */
    private DeviceController activeSource = null;


    private MediaRouter mediaRouter = null;
    private RouterProvider routerProvider = null;
    /**
     * Weak keys let listeners that nobody else references drop out without a removeListener call.
     * The Boolean value is unused padding for the map.
     */
    private final Map<PlaybackListener, Boolean> listeners = Collections.synchronizedMap(new WeakHashMap<PlaybackListener, Boolean>());
    /**
     * Points at the artwork load for the current item so that a later item change can cancel it.
     */
    private WeakReference<ImageRequest> artworkRef;

    private UpnpConnection upnpConnection;
    private DeviceRegistry.DeviceRegistryListener deviceRegistryListener;
    private RegistryListener registryListener;
    /**
     * Guards playerStatus and artworkRef inside updatePlayerStatus, so that overlapping status
     * reports compare against a consistent previous status.
     */
    private final Object lock = new Object();
    /** True from startDiscovery's bindService until shutdown unbinds it. */
    private boolean upnpBound;

    private transient Context context;
    /**
     * Time of the last list-cache flush, compared by isCacheStale.
     */
    private Date lastUpdate;
    /**
     * One-shot hand-off slots, read and removed by takeExtra.
     */
    private Map<String, Object> extras;
    /**
     * Never null. It starts as the local data source, setSelectedDevice rejects null, and
     * removeDevice only changes it through setSelectedDevice.
     */
    private MediaSourceDevice selectedDevice;
    private LocalMediaSource dataSource;
    private Set<MediaSourceDevice> devices;
    /**
     * The last status that differed from its predecessor. It starts null, which updatePlayerStatus
     * treats as idle at position 0 with no item.
     */
    private PlayerStatus playerStatus;
    private MediaPlaybackController playbackController;

    private DockShareManager(Context context) {
        this.context = context;
        // Must run before anything reads upnpConnection or deviceRegistryListener, because both
        // are created there.
        initListeners();
        playbackController = MediaPlaybackController.getInstance();
        // The media router is held for the lifetime of this instance
        mediaRouter = MediaRouter.getInstance(context);
        routerProvider = new RouterProvider(context);
        // The provider starts with no routes. refreshDeviceList later fills it by setting a
        // descriptor.
        mediaRouter.addProvider(routerProvider);

        selectedDevice = dataSource = new LocalMediaSource(context);
        // Synchronized: searchAll copies the set on its background task while discovery changes it
        // on the main thread.
        devices = Collections.synchronizedSet(new HashSet<MediaSourceDevice>(5));
        devices.add(selectedDevice);

        // playbackController is assigned above because setActiveSource calls into it.
        localSource = new LocalPlaybackController(context, this);
        // Starts with the local source as the active one
        setActiveSource(localSource);

        lastUpdate = new Date();
        extras = new HashMap<>();
    }


    //passing in null is ok if you know the caller has previously initialised the singleton
    public static synchronized DockShareManager obtain(Context context) {
        DockShareManager m = null;
        if (instanceRef != null)
            m = instanceRef.get();

        if (m == null && context!=null) {
            m = new DockShareManager(context);
            instanceRef = new WeakReference<>(m);
        }

        return m;
    }

    public static synchronized DockShareManager current() {
        // Never creates an instance. It returns null before the first obtain or after the instance
        // has been collected.
        return instanceRef == null ? null : instanceRef.get();
    }

    public MediaRouter getMediaRouter() {
        return mediaRouter;
    }

    /** This phone's own library, the one the share server serves. */
    public LocalMediaSource getDataSource() {
        return dataSource;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns true exactly when the active controller is not a local device.
     */
    public boolean isSourceIdle() {
        return !activeSource.isLocalDevice();
    }

    public void resetToLocalSource() {
        setActiveSource(getLocalSource());
    }

    /**
     * Switching to a controller equal to the current one does nothing. Otherwise the old
     * controller is stopped, and a cast-type controller also has its device removed from the list.
     * The playback controller then takes audio focus and either resets the media-session stream
     * (local) or attaches a volume provider (remote) before the new controller's onStart runs.
     */
    public void setActiveSource(DeviceController activeSource) {
        if (this.activeSource != null) {
            if (this.activeSource.equals(activeSource))
                return;

            this.activeSource.onStop();

            // type 2: cast source
            if (this.activeSource.getDeviceType() == 2) {
                removeDevice(findDevice(this.activeSource.getId()));
            }
        }

        playbackController.requestAudioFocus();

        if (activeSource.isLocalDevice()) {
            playbackController.resetMediaSessionStream();
        } else {
            playbackController.attachVolumeProvider();
        }

        this.activeSource = activeSource;
        this.activeSource.onStart();

        if (this.activeSource.getDeviceType() == 2) {
            // A type-2 controller must be a SocketRendererClient, otherwise this cast throws. Its
            // wrapper device lets the cast target appear among the devices.
            addDevice(new CastMediaSource(context, (SocketRendererClient) this.activeSource));
        }

        // type 1: local source
        if (this.activeSource.getDeviceType() == 1) {
            // The media server runs for every non-local controller and is stopped for a local one.
            MediaServer.getInstance(context).stop();
        } else {
            MediaServer.getInstance(context).start();
        }
    }

    public DeviceController getActiveSource() {
        return activeSource;
    }

    public DeviceController getLocalSource() {
        return localSource;
    }

    public static boolean isActiveSource(DeviceController source) {
        DockShareManager m = current();
        // Compares by identity, whereas setActiveSource compares with equals.
        return m != null && m.getActiveSource() == source;
    }

    /**
     * Returns false for null or for the device already selected. A device not yet in the set is
     * added first, which also fires a count change of +1.
     */
    public boolean setSelectedDevice(final MediaSourceDevice device) {
        if (device == null || this.selectedDevice.equals(device))
            return false;

        addDevice(device);

        this.selectedDevice = device;
        notifyDeviceChanged(device);

        return true;
    }

    public MediaSourceDevice getSelectedDevice() {
        return selectedDevice;
    }

    public static String getSelectedDeviceId() {
        DockShareManager m = current();
        MediaSourceDevice d = m == null ? null : m.getSelectedDevice();
        String s = d == null ? null : d.getId();
        // Collapses every missing link (no manager, no selected device, no id) to an empty string,
        // so callers never get null.
        return s == null ? "" : s;
    }

    public MediaSourceDevice findConnectedDevice() {
        // Walks the set in hash order, so when several devices are local the one returned is not
        // tied to getDevices ordering.
        for (MediaSourceDevice d : devices) {
            if (d.isLocal())
                return d;
        }

        return null;
    }

    /**
     * Never returns null. An unknown id, or no live manager, yields an UnavailableDevice carrying
     * the requested id.
     */
    public static MediaSourceDevice findDevice(String deviceId) {
        MediaSourceDevice found = null;
        DockShareManager manager = current();

        if (manager != null) {
            for (MediaSourceDevice device : manager.getDevices()) {
                if (device.getId().equals(deviceId)) {
                    found = device;
                    break;
                }
            }
        }

        return found == null ? new UnavailableDevice(DocknShareApplication.getAppContext(), deviceId) : found;
    }

    // Local devices first, then by name
    public List<MediaSourceDevice> getDevices() {
        // Copying the synchronized set gives callers a snapshot that later additions or removals
        // don't change.
        List<MediaSourceDevice> list = new ArrayList<>(devices);
        if (list.size() > 1) {
            Collections.sort(list, new Comparator<MediaSourceDevice>() {
                @Override
                public int compare(MediaSourceDevice obj1, MediaSourceDevice obj2) {
                    return compareDevices(obj1, obj2);
                }

                public int compareDevices(MediaSourceDevice md1, MediaSourceDevice md2) {
                    // The prefix puts locals first. For example, local "Phone" becomes "0Phone"
                    // and sorts before remote "Attic", which becomes "1Attic". Within each group
                    // the order is case-sensitive String order.
                    String s1 = (md1.isLocal() ? "0" : "1") + md1.getName();
                    String s2 = (md2.isLocal() ? "0" : "1") + md2.getName();

                    return s1.compareTo(s2);
                }
            });
        }
        return list;
    }

    private boolean addDevice(MediaSourceDevice device) {
        // Relies on the device's equals and hashCode. A duplicate leaves the set unchanged and
        // sends no notification.
        boolean added = devices.add(device);

        if (added) {
            notifyDeviceCount(1);
        }

        return added;
    }

    private boolean removeStaleDevices() {
        boolean removed = false;
        // Iterates a sorted copy, so removing from the live set inside the loop is allowed.
        List<MediaSourceDevice> devices = getDevices();

        for (MediaSourceDevice d : devices) {
            // Returns true when any UPnP-type device was seen, whether or not its removal
            // succeeded.
            if (d.getDeviceType() == DeviceInfo.TYPE_UPNP_DEVICE) {
                removeDevice(d);
                removed = true;
            }
        }

        return removed;
    }

    //we need to handle the case where the selected device is removed.
    private boolean removeDevice(MediaSourceDevice device) {
        // The cache is cleared even when the device turns out not to be in the set.
        device.clearDeviceCache();
        boolean success = devices.remove(device);
        if (success) {
            if (getActiveSource().isConnected()) {
                // Queued items taken from the departing device are stripped only while the active
                // controller is connected.
                getActiveSource().removeDeviceItemsFromQueue(device.getId(), null).startAsync(); //remove any songs that were previously on this device
            }

            if (!devices.contains(selectedDevice)) {
                // Falls back to the first local device. If none remains, findConnectedDevice
                // returns null, setSelectedDevice rejects it, and the selection stays as it was.
                setSelectedDevice(findConnectedDevice());
            }

            notifyDeviceCount(-1);
        }

        return success;
    }

    /**
     * The three flags act independently. Only a list flush moves lastUpdate, so only it makes
     * earlier readers stale.
     */
    public void clearCaches(boolean memoryFlush, boolean diskFlush, boolean listFlush) {
        AlbumArtCache cache = AlbumArtCache.getInstance(context);

        if (memoryFlush)
            cache.flushBitmapCache();

        if (diskFlush)
            cache.clearDiskCache();

        if (listFlush) {
            cache.flushListCache();
            lastUpdate = new Date();
        }
    }

    public boolean isCacheStaleSince(Date d) {
        return isCacheStale(d.getTime());
    }

    public boolean isCacheStale(long time) {
        // Strictly later counts as stale. With lastUpdate at 1000 ms, a time of 900 is stale and a
        // time of 1000 is not.
        return lastUpdate.getTime() > time;
    }

    public Object takeExtra(String id) {
        // Returns null for an unknown id. The entry is removed either way, so a second take also
        // returns null.
        Object obj = extras.get(id);
        extras.remove(id);
        return obj;
    }

    public void putExtra(String id, Object value) {
        extras.put(id, value);
    }

    public void addListener(PlaybackListener l) {
        listeners.put(l, true);
    }

    public void removeListener(PlaybackListener l) {
        listeners.remove(l);
    }

    private void notifyPlayerStatus(final PlayerStatus status, final boolean itemChanged, final boolean songPosChanged, final boolean stateChanged) {
        // The size check only skips posting. Listeners added between post and run still receive
        // the event.
        if (listeners.size() > 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Iterating a synchronizedMap view needs the map's own monitor. Holding it
                    // also blocks addListener and removeListener until every callback has
                    // returned.
                    synchronized (listeners) {
                        for (PlaybackListener l : listeners.keySet()) {
                            if (l != null)
                                l.onPlayerStatusChanged(status, itemChanged, songPosChanged, stateChanged);
                        }
                    }
                }
            });
        }
    }


    private void notifyDeviceChanged(final MediaSourceDevice device) {
        if (listeners.size() > 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        for (PlaybackListener l : listeners.keySet()) {
                            if (l != null)
                                l.onDeviceChanged(device);
                        }
                    }
                }
            });
        }
    }

    private void notifyDeviceCount(final int devCount) {
        if (listeners.size() > 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        for (PlaybackListener l : listeners.keySet()) {
                            if (l != null)
                                l.onDeviceCountChanged(devCount);
                        }
                    }
                }
            });
        }
    }

    public void notifySourceState(final DeviceController source, final DeviceController.ErrorInfo errorInfo) {
        // Reports from controllers other than the active one are dropped before any listener or
        // error logging sees them.
        if (!source.equals(activeSource))
            return;

        if (listeners.size() > 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        for (PlaybackListener l : listeners.keySet()) {
                            if (l != null)
                                l.onSourceStateChanged(source, errorInfo);
                        }
                    }
                }
            });
        }

        //only errors from the active source are logged
        if (source.getDeviceType() == 3) {
            ErrorReporter.logError(errorInfo.errorCode, errorInfo.exception);
        }
    }

    public void notifyItemChanged(final DeviceController source, final MediaSourceItem item, final int songPos) {
        // Same rule as notifySourceState: only the active controller's item changes reach
        // listeners.
        if (!source.equals(activeSource))
            return;

        if (listeners.size() > 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        for (PlaybackListener l : listeners.keySet()) {
                            if (l != null)
                                l.onItemChanged(source, item, songPos);
                        }
                    }
                }
            });
        }
    }

    /**
     * Decides what changed by comparing newStatus with the stored status, stores a copy only when
     * something changed, and updates the media session. Listeners get a second copy after the lock
     * is released. For example, with no previous status and a new song position of 3, only
     * songPosChanged is set.
     */
    public void updatePlayerStatus(DeviceController source, final PlayerStatus newStatus) {
        if (!source.equals(activeSource))
            return;

        boolean songChanged = false;
        boolean songPosChanged = false;
        boolean stateChanged = false;

        synchronized (lock) {
            MediaSourceItem item = (playerStatus == null) ? null : playerStatus.getCurrentMediaItem();

            // An item counts as changed when exactly one side is null or both are non-null and
            // unequal. Two null items count as unchanged.
            if ((item != null && !item.equals(newStatus.getCurrentMediaItem())) ||
                    (newStatus.getCurrentMediaItem() != null && !newStatus.getCurrentMediaItem().equals(item))) {
                songChanged = true;
            }

            int songPos = playerStatus == null ? 0 : playerStatus.getSongPos();
            if (songPos != newStatus.getSongPos()) {
                songPosChanged = true;
            }

            byte state = playerStatus == null ? PlayerStatus.STATE_IDLE : playerStatus.getState();
            if (state != newStatus.getState()) {
                stateChanged = true;
            }

            if (songChanged || songPosChanged || stateChanged) {
                // A copy is stored, so later changes to the caller's object don't affect the next
                // comparison.
                final PlayerStatus status = playerStatus = new PlayerStatus(newStatus);

                if (stateChanged || songPosChanged) {
                    playbackController.updatePlaybackState(status);
                }

                if (songChanged) {
                    // cancel any artwork load still running for the previous item
                    if (artworkRef != null) {
                        ImageRequest iR = artworkRef.get();
                        if (iR != null) {
                            iR.cancel(false);
                        }
                        artworkRef.clear();
                        artworkRef = null;
                    }

                    // When the load finishes, metadata is pushed with the item from this call,
                    // together with whatever bitmap arrived.
                    ImageRequest.Callback iRCallback = new ImageRequest.Callback() {
                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            playbackController.updateMetadata(newStatus.getCurrentMediaItem(), bitmap);
                        }
                    };

                    if (newStatus.getCurrentMediaItem() != null) {
                        // Asks for square artwork sized to the screen height. For example, a
                        // 1920-pixel-tall display requests 1920×1920.
                        int size = context.getResources().getDisplayMetrics().heightPixels;
                        ImageRequest iR = ImageRequest.load(iRCallback, newStatus.getCurrentMediaItem(), size, size);
                        if (iR != null)
                            artworkRef = new WeakReference<>(iR);
                    } else {
                        // With no item, metadata is pushed at once with a null bitmap, so stale
                        // artwork is replaced.
                        iRCallback.onLoaded(null);
                    }
                }
            }
        }

        if (songChanged || songPosChanged || stateChanged) {
            // A copy separate from the stored one goes to listeners, so they never hold the object
            // used for the next comparison.
            PlayerStatus status = new PlayerStatus(newStatus);
            notifyPlayerStatus(status, songChanged, songPosChanged, stateChanged);
        }
    }


    /**
     * Adds no behaviour of its own. Routes appear only through the descriptor that
     * refreshDeviceList sets.
     */
    private class RouterProvider extends android.support.v7.media.MediaRouteProvider {

        public RouterProvider(Context context) {
            super(context);
        }
    }

    private void searchDevices(ControlPoint controlPoint) {
        if (controlPoint != null) {
            controlPoint.search();
        }
    }

    private boolean supportsUpnp() {
        // UPnP support is enabled on API 15 and later. On older versions upnpConnection stays
        // null, and every UPnP path checks this first.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    private void initListeners() {
        if (supportsUpnp()) {
            // Cling invokes these callbacks itself, so changes to devices are moved onto the main
            // thread with Threads.runOnMainThread.
            registryListener = new DefaultRegistryListener() {

                @Override
                public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
                    super.remoteDeviceDiscoveryStarted(registry, device);
                }

                @Override
                public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device,
                                                        Exception ex) {
                }

                @Override
                public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
                    // Servers offering ContentDirectory become browsable media sources, and the
                    // same device can also be a renderer.
                    if (device.findService(new UDAServiceType("ContentDirectory")) != null) {
                        final UpnpMediaSource mediaSource = new UpnpMediaSource(context, device, upnpConnection);
                        Threads.runOnMainThread(context, new Runnable() {
                            @Override
                            public void run() {
                                addDevice(mediaSource);
                            }
                        });
                    }

                    // AVTransport marks a renderer. These are not stored in devices but are
                    // republished as routes.
                    if (device.findService(new UDAServiceType("AVTransport")) != null) {
                        refreshDeviceList();
                    }
                }

                @Override
                public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
                    if (device.findService(new UDAServiceType("ContentDirectory")) != null) {
                        // A placeholder keyed by the device UDN. Its removal matches the stored
                        // UpnpMediaSource only if the two compare equal.
                        final UnavailableDevice unavailableDevice = new UnavailableDevice(context, device.getIdentity().getUdn().getIdentifierString());
                        Threads.runOnMainThread(context, new Runnable() {
                            @Override
                            public void run() {
                                removeDevice(unavailableDevice);
                            }
                        });
                    }

                    if (device.findService(new UDAServiceType("AVTransport")) != null) {
                        refreshDeviceList();
                    }
                }

                @Override
                public void localDeviceAdded(Registry registry, LocalDevice device) {
                }

                @Override
                public void localDeviceRemoved(Registry registry, LocalDevice device) {

                }
            };
            // Created only when UPnP is supported, so any access to it must sit behind
            // supportsUpnp.
            upnpConnection = new UpnpConnection();
        }

        deviceRegistryListener = new DeviceRegistry.DeviceRegistryListener() {

            @Override
            public void onDevicesChanged(HashSet<DeviceInfo> results) {
                // The supplied results are ignored, and refreshDeviceList re-reads every source
                // itself.
                refreshDeviceList();
            }
        };

    }

    // Publishes all known renderers as media routes
    public void refreshDeviceList() {
        // A set, so a renderer reported by more than one path is published once if its DeviceInfo
        // values compare equal.
        Set<DeviceInfo> devices = new HashSet<>(10);

        devices.addAll(DeviceRegistry.getRegisteredDevices());

        if (supportsUpnp()) {
            AndroidUpnpService service = upnpConnection.getService();

            if (service != null) {
                // Reads only devices cling already knows about. Before the service binds, this
                // path adds nothing.
                Collection<org.fourthline.cling.model.meta.Device> renderers = service.getRegistry().getDevices(new UDAServiceType("AVTransport"));
                if (renderers != null) {
                    for (org.fourthline.cling.model.meta.Device d : renderers) {
                        if (d instanceof RemoteDevice)
                            devices.add(DeviceInfo.fromUpnpDevice((RemoteDevice) d));
                    }
                }
            }
        }

        // Keeps the currently connected cast target listed as a route even when discovery no
        // longer reports it.
        if (getActiveSource().getDeviceType() == 2) {
            devices.add(getActiveSource().getDeviceInfo());
        }

        ArrayList<android.support.v7.media.MediaRouteDescriptor> routeDescriptors = new ArrayList<>();
        android.support.v7.media.MediaRouteDescriptor.Builder rdBuilder = null;
        // One filter with the cast remote-playback category, shared by every route, so each route
        // matches cast route selectors.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory(com.google.android.gms.cast.CastMediaControlIntent.categoryForRemotePlayback());

        for (DeviceInfo deviceInfo : devices) {
            rdBuilder = new android.support.v7.media.MediaRouteDescriptor.Builder(deviceInfo.getId(), deviceInfo.getName());
            rdBuilder.setDescription("Shared Device");
            rdBuilder.setEnabled(true);
            // The DeviceInfo bundle travels in the route extras so that whoever selects the route
            // can rebuild the device.
            rdBuilder.setExtras(deviceInfo.toBundle());
            rdBuilder.setPlaybackType(1);
            rdBuilder.setPlaybackStream(AudioManager.STREAM_MUSIC);
            rdBuilder.addControlFilter(intentFilter);
            routeDescriptors.add(rdBuilder.build());
        }

        android.support.v7.media.MediaRouteProviderDescriptor.Builder descriptorBuilder = new android.support.v7.media.MediaRouteProviderDescriptor.Builder();
        descriptorBuilder.addRoutes(routeDescriptors);

        // Each call replaces the whole route list. An empty set therefore clears all routes.
        final android.support.v7.media.MediaRouteProviderDescriptor descriptor = descriptorBuilder.build();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                routerProvider.setDescriptor(descriptor);
            }
        };
        Threads.runOnMainThread(context, task);
    }

    public UpnpConnection getUpnpConnection() {
        return upnpConnection;
    }

    public void startDiscovery() {
        if (supportsUpnp()) {
            // On the first call it only binds, and onServiceConnected then adds the registry
            // listener and picks up devices cling already knows. Later calls resume a paused
            // registry and start an active search.
            if (upnpConnection.getService() == null) {
                context.bindService(new Intent(context, DiscoveryService.class), upnpConnection, Context.BIND_AUTO_CREATE);
                upnpBound = true;
            } else {
                if (upnpConnection.getService().getRegistry().isPaused()) {
                    ConnectivityRouter router = (ConnectivityRouter) upnpConnection.getService().get().getRouter();
                    // The multicast lock is re-taken before the registry resumes, matching the
                    // release in stopDiscovery.
                    router.setMulticastLock(true);
                    upnpConnection.getService().getRegistry().resume();
                }
                searchDevices(upnpConnection.getControlPoint());
            }
        }

        // Registered on every call, including the first one, before the UPnP binding completes.
        DeviceRegistry.register(deviceRegistryListener);
    }

    public void stopDiscovery() {
        if (supportsUpnp()) {
            // Pauses the registry and drops the multicast lock but keeps the binding, so
            // startDiscovery can resume without rebinding.
            if (upnpConnection.getService() != null && !upnpConnection.getService().getRegistry().isPaused()) {
                upnpConnection.getService().getRegistry().pause();
                ConnectivityRouter router = (ConnectivityRouter) upnpConnection.getService().get().getRouter();
                router.setMulticastLock(false);
            }
        }
        DeviceRegistry.unregister(deviceRegistryListener);
    }

    public void shutdown() {
        if (supportsUpnp()) {
            // Removes the listener before unbinding, so no more cling callbacks reach this
            // manager.
            if (upnpConnection.getService() != null) {
                upnpConnection.getService().getRegistry().removeListener(registryListener);
                context.unbindService(upnpConnection);
                // unbindService does not trigger onServiceDisconnected, so it is called directly
                // to clear the held service.
                upnpConnection.onServiceDisconnected(null);
            } else if (upnpBound) {
                // A bind still pending is unbound too, so its connection never arrives.
                context.unbindService(upnpConnection);
            }
            upnpBound = false;

            // Drops UPnP servers from the device list, since nothing will report their removal
            // after unbinding.
            removeStaleDevices();
        }

        DeviceRegistry.unregister(deviceRegistryListener);
        // Runs after the service reference is cleared, so republished routes no longer include
        // cling renderers.
        refreshDeviceList();
    }

    /**
     * Runs as a QueuedTask and queries devices one at a time in getDevices order, so local
     * devices come first. A browse takes up to 500 songs and stops at the first device that yields
     * any. A search takes up to 200 per device and keeps going, except for song queries. The break
     * checks read the count that the callbacks add to, so they only see a device's results once
     * its callback has run.
     */
    public QueuedTask searchAll(final IntentQuery query, final QueuedTask.ResponseCallback responseCallback, final DeviceSelectionListener listener) {
        QueuedTask.ServerAction serverAction = new QueuedTask.ServerAction() {
            @Override
            public ServerResponse run() {
                ServerResponse response = new ServerResponse();
                // getDevices gives a sorted snapshot, so devices discovered while the task runs
                // are not visited.
                for (final MediaSourceDevice device : getDevices()) {
                    if (listener != null) {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                // Posted to the main thread before the device is queried, so the
                                // UI can show which device is being searched.
                                listener.onDeviceSelected(device);
                            }
                        };
                        new Handler(Looper.getMainLooper()).post(r);
                    }

                    // A fresh callback for each device, all sharing the one query whose result
                    // count drives the break checks.
                    QueuedTask.ResponseCallback deviceCallback = createSearchCallback(query, responseCallback == null ? null : responseCallback.getSourceId());
                    if (query.isBrowseQuery()) {
                        device.getSongs(0, 500, deviceCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);

                        if (query.getResultCount() > 0)
                            break;
                    } else {
                        device.searchMedia(query.getPrimaryValue(), query.getMediaTypeFlags(), 200, deviceCallback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);

                        // a song match ends the search
                        if (query.getResultCount() > 0 && query.getType() == 6)
                            break;
                    }

                    // Thread.interrupted clears the flag, so it is set again for code further up,
                    // and the response is marked cancelled.
                    if (Thread.interrupted()) {
                        Thread.currentThread().interrupt();
                        response.setErrorInfo(new InterruptedException("Cancelled"), ServerResponse.ErrorInfo.ERROR_REQUEST_CANCELLED);
                        break;
                    }
                }

                // Any run that finishes without an error but adds no results reports a no-songs
                // error.
                if (response.success() && query.getResultCount() == 0) {
                    response.setErrorInfo(new UnsupportedOperationException("No media found"), ServerResponse.ErrorInfo.ERROR_CODE_NO_SONGS_FOUND);
                }

                return response;
            }
        };

        QueuedTask task = new QueuedTask(serverAction, responseCallback, QueuedTask.PRIORITY_EXECUTE_ASYNC);
        return task.startAsync();
    }

    /**
     * Browse results are shuffled into the active controller. For a search, the first matching
     * batch replaces playback through playList and later batches are appended. For example, 12
     * matches from one device start playback with a count of 12, then 5 from the next device are
     * queued and the count becomes 17.
     */
    private QueuedTask.ResponseCallback createSearchCallback(final IntentQuery query, final String sourceId) {
        return new QueuedTask.ResponseCallback() {
            @Override
            public void onComplete(ServerResponse response) {
                if (response.success()) {
                    if (query.isBrowseQuery()) {
                        // An empty browse result adds nothing, so searchAll moves on to the next
                        // device.
                        if (response.mediaSourceItems.size() > 0) {
                            getActiveSource().shuffleItems(response.mediaSourceItems, null).startAsync();
                            query.addResults(response.mediaSourceItems.size());
                        }
                    } else if (response.mediaSourceObjects != null && response.mediaSourceObjects.size() > 0) {
                        if (query.getResultCount() == 0) {
                            getActiveSource().playList(response.mediaSourceObjects, null).startAsync();
                        } else {
                            getActiveSource().addListToQueue(response.mediaSourceObjects, true, null).startAsync();
                        }
                        query.addResults(response.mediaSourceObjects.size());
                    }
                }
            }

            @Override
            public String getSourceId() {
                return sourceId;
            }
        };
    }

    /**
     * Called once per device, on the main thread, as searchAll reaches that device.
     */
    public static interface DeviceSelectionListener {

        public void onDeviceSelected(MediaSourceDevice device);
    }

    /**
     * Query types: 1 browse any, 2 search any, 3 genre, 4 artist, 5 album, 6 song, 7 playlist.
     */
    public static class IntentQuery
    {
        /**
         * The free-text query. It is the fallback primary value for types 1, 2 and unrecognized
         * focuses.
         */
        private final String query;
        private String title;
        private String artist;
        private String album;
        private String playlist;
        private String genre;

        /**
         * Added to by each device callback. searchAll reads it to decide when to stop.
         */
        private int resultCount = 0;
        /**
         * Stays 0 when the focus is present but matches none of the known content types.
         */
        private short type;

        public IntentQuery(Intent searchFilter)
        {
            query = searchFilter.getStringExtra(SearchManager.QUERY);
            album = searchFilter.getStringExtra(MediaStore.EXTRA_MEDIA_ALBUM);
            artist = searchFilter.getStringExtra(MediaStore.EXTRA_MEDIA_ARTIST);
            genre = searchFilter.getStringExtra(MediaStore.EXTRA_MEDIA_GENRE);
            playlist = searchFilter.getStringExtra(MediaStore.EXTRA_MEDIA_PLAYLIST);
            title = searchFilter.getStringExtra(MediaStore.EXTRA_MEDIA_TITLE);

            String focus = searchFilter.getStringExtra(MediaStore.EXTRA_MEDIA_FOCUS);

            // A missing focus, or the generic item focus, means browse when the query text is
            // empty and a free search otherwise.
            if (focus == null || focus.compareTo("vnd.android.cursor.item/*") == 0) {
                if (TextUtils.isEmpty(query)) {
                    type = 1;
                } else {
                    type = 2;
                }
            } else if (focus.compareTo(MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE) == 0) {
                type = 3;

                // Falls back to the query text when no genre extra was supplied.
                if (TextUtils.isEmpty(genre))
                    genre = query;
            } else if (focus.compareTo(MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE) == 0) {
                type = 4;
            } else if (focus.compareTo(MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE) == 0) {
                type = 5;
            } else if (focus.compareTo(MediaStore.Audio.Media.ENTRY_CONTENT_TYPE) == 0) {
                type = 6;
            } else if (focus.compareTo(MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE) == 0) {
                type = 7;
            }
        }

        public boolean isBrowseQuery() {
            return type == 1;
        }

        public short getType() {
            return type;
        }

        /**
         * Type 0 and types 1 and 2 all fall through to the free-text query.
         */
        public String getPrimaryValue() {
            String value;

            if (type == 3)
                value = genre;
            else if (type == 6)
                value = title;
            else if (type == 7)
                value = playlist;
            else if (type == 5)
                value = album;
            else if (type == 4)
                value = artist;
            else
                value = query;

            return value;
        }

        /**
         * Type 0 and types 1 and 2 get 7, which is the song, album and artist flags (1, 2 and 4)
         * combined.
         */
        public int getMediaTypeFlags() {
            int flags;

            if (type == 3)
                flags = 16;
            else if (type == 6)
                flags = 1;
            else if (type == 7)
                flags = 8;
            else if (type == 5)
                flags = 2;
            else if (type == 4)
                flags = 4;
            else
                flags = 7;

            return flags;
        }

        /**
         * Returns null for type 0 and types 1 and 2, which have no single category to name.
         */
        public String getLabel(Context context) {
            String label;

            if (type == 3)
                label = context.getResources().getQuantityString(R.plurals.genre, 1);
            else if (type == 6)
                label = context.getResources().getQuantityString(R.plurals.song, 1);
            else if (type == 7)
                label = context.getResources().getQuantityString(R.plurals.playlist, 1);
            else if (type == 5)
                label = context.getResources().getQuantityString(R.plurals.album, 1);
            else if (type == 4)
                label = context.getResources().getQuantityString(R.plurals.artist, 1);
            else
                label = null;

            return label;
        }

        public void addResults(int count) {
            resultCount += count;
        }

        public int getResultCount() {
            return resultCount;
        }

        @Override
        public String toString() {
            return "type=" + type + "; " + "query=" + query + "; song=" + title + "; artist=" + artist + "; album=" + album +
                    "; playlist=" + playlist + "; genre=" + genre;
        }
    }

    /**
     * Holds the bound cling service. getService returns null until the binding completes and again
     * after shutdown clears it.
     */
    public class UpnpConnection implements ServiceConnection {

        private AndroidUpnpService service = null;

        public AndroidUpnpService getService() {
            return service;
        }

        public ControlPoint getControlPoint() {
            return (service == null ? null : service.getControlPoint());
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Android delivers this on the main thread, which is why addDevice is called directly
            // below without a thread hop.
            service = (AndroidUpnpService) binder;


            // The listener is attached before the existing devices are scanned, so devices that
            // appear from now on arrive through its callbacks.
            service.getRegistry().addListener(registryListener);

            //now search in the disco service for devices.
            boolean hasAvTransport = false;
            for (RemoteDevice remoteDevice : service.getRegistry().getRemoteDevices()) {
                if (remoteDevice.findService(new UDAServiceType("ContentDirectory")) != null) {
                    DockShareManager.this.addDevice(new UpnpMediaSource(context, remoteDevice, upnpConnection));
                }

                // Only whether any renderer exists matters, so the route list is refreshed once
                // rather than once per device.
                if (!hasAvTransport && (remoteDevice.findService(new UDAServiceType("AVTransport")) != null)) {
                    hasAvTransport = true;
                }
            }

            if (hasAvTransport) {
                refreshDeviceList();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the reference is cleared here. The registry listener is removed only in
            // shutdown.
            service = null;
        }
    }
}
