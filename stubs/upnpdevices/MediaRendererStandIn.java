/*
 * Stand-in device: a UPnP MediaRenderer (not part of the app) on this machine's loopback. Its
 * AVTransport takes SetAVTransportURI / SetNextAVTransportURI and fetches each URI over HTTP (it
 * counts the bytes and plays no sound), keeps the transport state and a position that runs on the
 * clock while playing, and at the track's end (its duration from the DIDL metadata) moves on to the
 * next URI, else stops. Its RenderingControl keeps a volume and mute; its ConnectionManager takes
 * http-get audio.
 */
package upnpdevices;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;
import org.fourthline.cling.support.avtransport.AVTransportErrorCode;
import org.fourthline.cling.support.avtransport.AVTransportException;
import org.fourthline.cling.support.avtransport.AbstractAVTransportService;
import org.fourthline.cling.support.connectionmanager.ConnectionManagerService;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.Channel;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DeviceCapabilities;
import org.fourthline.cling.support.model.MediaInfo;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.ProtocolInfos;
import org.fourthline.cling.support.model.StorageMedium;
import org.fourthline.cling.support.model.TransportAction;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.TransportSettings;
import org.fourthline.cling.support.model.TransportState;
import org.fourthline.cling.support.renderingcontrol.AbstractAudioRenderingControl;

public class MediaRendererStandIn extends AbstractAVTransportService {
    /** Bytes fetched per URI (-1: the fetch failed), for whoever runs the stand-in. */
    public final Map<String, Long> fetched = new ConcurrentHashMap<>();
    public final Volume volume = new Volume();

    private String uri, metadata = "", nextUri, nextMetadata = "";
    private TransportState state = TransportState.NO_MEDIA_PRESENT;
    private long durationMs, positionMs, playingSince;

    public static class Volume extends AbstractAudioRenderingControl {
        public volatile int level = 50;
        private volatile boolean mute;

        @Override public boolean getMute(UnsignedIntegerFourBytes id, String channel) { return mute; }
        @Override public void setMute(UnsignedIntegerFourBytes id, String channel, boolean desiredMute) { mute = desiredMute; }
        @Override public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes id, String channel) { return new UnsignedIntegerTwoBytes(level); }
        @Override public void setVolume(UnsignedIntegerFourBytes id, String channel, UnsignedIntegerTwoBytes desired) { level = desired.getValue().intValue(); }
        @Override protected Channel[] getCurrentChannels() { return new Channel[]{Channel.Master}; }
        @Override public UnsignedIntegerFourBytes[] getCurrentInstanceIds() { return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()}; }
    }

    private void fetch(final String target) {
        new Thread(() -> {
            long count = 0;
            try (InputStream in = new URL(target).openStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    count += n;
                }
            } catch (Exception e) {
                count = -1;
            }
            fetched.put(target, count);
        }, "renderer stand-in fetch").start();
    }

    private static long duration(String didl) {
        try {
            DIDLContent content = new DIDLParser().parse(didl);
            String d = content.getItems().get(0).getFirstResource().getDuration();
            // Only the first item's first resource counts. A duration such as 0:03:05.000 loses
            // its fraction and gives 185 s, that is 185000 ms. A missing duration or DIDL that
            // fails to parse gives 0, and then advance never ends the track.
            return d == null ? 0 : ModelUtil.fromTimeString(d.replaceAll("\\.\\d+$", "")) * 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Brings the position up to now; at the track's end the next URI follows, else the transport stops. */
    private void advance() {
        // Unlike a real renderer, time moves only when a client asks, because no timer runs. The
        // track's end and the move to the next URI are noticed at the next getTransportInfo,
        // getPositionInfo, pause or seek. None of these changes is written to the service's
        // LastChange, so event subscribers hear nothing and must poll.
        if (state != TransportState.PLAYING) {
            return;
        }
        long now = System.currentTimeMillis();
        positionMs += now - playingSince;
        playingSince = now;
        if (durationMs > 0 && positionMs >= durationMs) {
            if (nextUri != null) {
                // Time past the old track's end is dropped: with a 185000 ms track queried 2000 ms
                // after its end, the next track starts at 0, not at 2000.
                load(nextUri, nextMetadata);
                nextUri = null;
                state = TransportState.PLAYING;
            } else {
                positionMs = 0;
                state = TransportState.STOPPED;
            }
        }
    }

    private void load(String target, String didl) {
        uri = target;
        metadata = didl == null ? "" : didl;
        durationMs = duration(metadata);
        positionMs = 0;
        playingSince = System.currentTimeMillis();
        fetch(target);
    }

    @Override
    public synchronized void setAVTransportURI(UnsignedIntegerFourBytes id, String currentURI, String currentURIMetaData) throws AVTransportException {
        if (currentURI == null || !currentURI.startsWith("http")) {
            throw new AVTransportException(AVTransportErrorCode.RESOURCE_NOT_FOUND, String.valueOf(currentURI));
        }
        boolean playing = state == TransportState.PLAYING;
        load(currentURI, currentURIMetaData);
        nextUri = null;
        state = playing ? TransportState.PLAYING : TransportState.STOPPED;
    }

    @Override
    public synchronized void setNextAVTransportURI(UnsignedIntegerFourBytes id, String nextURI, String nextURIMetaData) {
        nextUri = nextURI;
        nextMetadata = nextURIMetaData == null ? "" : nextURIMetaData;
    }

    @Override
    public synchronized MediaInfo getMediaInfo(UnsignedIntegerFourBytes id) {
        // No advance happens here, so after a track ends this still shows the old URI and next URI
        // until a transport or position query moves on.
        return new MediaInfo(uri, metadata, nextUri, nextMetadata, new UnsignedIntegerFourBytes(1), ModelUtil.toTimeString(durationMs / 1000), StorageMedium.NETWORK);
    }

    @Override
    public synchronized TransportInfo getTransportInfo(UnsignedIntegerFourBytes id) {
        advance();
        return new TransportInfo(state);
    }

    @Override
    public synchronized PositionInfo getPositionInfo(UnsignedIntegerFourBytes id) {
        advance();
        String time = ModelUtil.toTimeString(positionMs / 1000);
        // Counters are not kept: Integer.MAX_VALUE in both counter fields is the AVTransport value
        // for counters a renderer does not support, and relative and absolute time are always
        // equal.
        return new PositionInfo(1, ModelUtil.toTimeString(durationMs / 1000), metadata, uri, time, time, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes id) {
        return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
    }

    @Override
    public TransportSettings getTransportSettings(UnsignedIntegerFourBytes id) {
        return new TransportSettings();
    }

    @Override
    public synchronized void stop(UnsignedIntegerFourBytes id) {
        if (uri != null) {
            state = TransportState.STOPPED;
            positionMs = 0;
        }
    }

    @Override
    public synchronized void play(UnsignedIntegerFourBytes id, String speed) throws AVTransportException {
        if (uri == null) {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "no media");
        }
        if (state != TransportState.PLAYING) {
            playingSince = System.currentTimeMillis();
            state = TransportState.PLAYING;
        }
    }

    @Override
    public synchronized void pause(UnsignedIntegerFourBytes id) throws AVTransportException {
        if (state != TransportState.PLAYING) {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, state.getValue());
        }
        advance();
        state = TransportState.PAUSED_PLAYBACK;
    }

    @Override
    public synchronized void seek(UnsignedIntegerFourBytes id, String unit, String target) throws AVTransportException {
        if (!"REL_TIME".equals(unit) && !"ABS_TIME".equals(unit)) {
            throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, unit);
        }
        advance();
        // REL_TIME and ABS_TIME are handled alike, as a time within the current track. The target
        // is not checked against the duration, so a target past the end makes the next query end
        // the track.
        positionMs = ModelUtil.fromTimeString(target.replaceAll("\\.\\d+$", "")) * 1000;
        playingSince = System.currentTimeMillis();
    }

    @Override
    public void next(UnsignedIntegerFourBytes id) throws AVTransportException {
        throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "Next");
    }

    @Override
    public void previous(UnsignedIntegerFourBytes id) throws AVTransportException {
        throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "Previous");
    }

    @Override
    public void record(UnsignedIntegerFourBytes id) throws AVTransportException {
        throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "Record");
    }

    @Override
    public void setPlayMode(UnsignedIntegerFourBytes id, String newPlayMode) throws AVTransportException {
        throw new AVTransportException(AVTransportErrorCode.PLAYMODE_NOT_SUPPORTED, newPlayMode);
    }

    @Override
    public void setRecordQualityMode(UnsignedIntegerFourBytes id, String newRecordQualityMode) throws AVTransportException {
        throw new AVTransportException(AVTransportErrorCode.RECORDQUALITYMODE_NOT_SUPPORTED, newRecordQualityMode);
    }

    @Override
    protected synchronized TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes id) {
        return state == TransportState.PLAYING
                ? new TransportAction[]{TransportAction.Stop, TransportAction.Pause, TransportAction.Seek}
                : new TransportAction[]{TransportAction.Play, TransportAction.Stop, TransportAction.Seek};
    }

    @Override
    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
        return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
    }

    /** Announces this renderer as the device of the given name and UDN. */
    public LoopbackDeviceHost start(String name, String udn) throws Exception {
        LocalService<MediaRendererStandIn> transport = LoopbackDeviceHost.service(MediaRendererStandIn.class, this);
        LocalService<Volume> rendering = LoopbackDeviceHost.service(Volume.class, volume);
        LocalService<ConnectionManagerService> connections = LoopbackDeviceHost.service(ConnectionManagerService.class,
                new ConnectionManagerService(null, new ProtocolInfos("http-get:*:audio/mpeg:*,http-get:*:audio/x-wav:*,http-get:*:audio/wav:*")));
        return new LoopbackDeviceHost(new LocalDevice(new DeviceIdentity(new UDN(udn)),
                new UDADeviceType("MediaRenderer", 1), new DeviceDetails(name), new LocalService[]{transport, rendering, connections}));
    }
}
