/*
 * Drives a remote playback device over TCP by writing JSON-encoded ServerRequest messages and
 * parsing ServerResponse replies with a shared Gson instance. onStart launches a poll thread that
 * first handshakes (learning the album-art port, volume range and queue options) and then asks for
 * the current song at intervals set by the playback state. Each command hook builds one request
 * and sends it through sendRequest on a persistent shared socket, one request at a time, while
 * polls open a new socket per request so they never wait behind commands. lastRequestTime is
 * shared by both paths, so a poll reply older than the latest command does not overwrite its
 * status. onStop marks the connection stopped, drops the shared socket and interrupts the poller.
 */
package com.fenvivan.dockandshare.playback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.DocknShareApplication;
import com.fenvivan.dockandshare.Models.DeviceInfo;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.PlayerStatus;
import com.fenvivan.dockandshare.Models.ServerRequest;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.exception.ApiException;
import com.fenvivan.dockandshare.media.AlbumArt;
import com.fenvivan.dockandshare.media.ErrorReporter;
import com.fenvivan.dockandshare.media.IoUtils;
import com.fenvivan.dockandshare.media.MessageCodec;
import com.fenvivan.dockandshare.media.WifiUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements the DeviceController do* hooks; each one turns an operation into a request or answers
 * locally.
 */
public class SocketRendererClient extends DeviceController {
    /**
     * Lower and upper bounds, in milliseconds, for the delay between status polls.
     */
    private static long minWaitMs = 3000;
    private static long maxWaitMs = 10000;

    private Context context;
    /**
     * Port for album-art requests; set from the handshake reply and used by fetchAlbumArt.
     */
    private int albumArtPort;
    private DeviceInfo localDevice;
    private DeviceInfo remoteDevice;
    /**
     * Used until the handshake replaces it with the remote's maxVolume.
     */
    private int maxVolume = 15;

    /**
     * Guards socket, inputStream and outputStream, which sendRequest, closeStreams and onStop
     * touch from different threads.
     */
    private final Object socketLock = new Object();
    private Socket socket = null;
    private BufferedInputStream inputStream = null;
    private BufferedOutputStream outputStream = null;

    /**
     * Time the last command was written on the shared socket; a poll reply is applied only if its
     * request went out after this.
     */
    private Date lastRequestTime;
    private final Object stateLock = new Object();
    // 1 = connecting, 2 = connected, 3 = connection failed, 4 = stopped
    private int connectionState = 1;
    private boolean plChangesEnabled = false;

    private Gson gson = null;

    private Thread pollThread = null;
    /**
     * The poll loop sleeps on this monitor between polls; onStop's interrupt ends the sleep early.
     */
    private final Object waitLock = new Object();

    /**
     * Throws ApiException when the local and remote app versions differ, so no connection is ever
     * attempted to a mismatched build.
     */
    public SocketRendererClient(Context _context, DockShareManager _app, DeviceInfo device) throws ApiException {
        super(_context, _app, device);
        context = null;

        remoteDevice = getDeviceInfo();
        localDevice = DeviceInfo.getDeviceInfo(_context);
        if (localDevice.getAppVersion() != remoteDevice.getAppVersion()) {
            throw new ApiException("Version on this device=" + localDevice.getAppVersionName()
                    + "; version on cast device="+remoteDevice.getAppVersionName());
        }

        // Assigned only after the version check passes.
        context = _context;
        lastRequestTime = new Date();
        // All replies on both the shared and the per-poll sockets are parsed with this one
        // instance.
        gson = MessageCodec.createGson();
    }

    @Override
    public void onStart() {
        super.onStart();
        synchronized (stateLock) {
            // A second onStart while already connected leaves the running poll thread alone; any
            // other state resets to connecting and starts a new poller.
            if (connectionState != 2) {
                connectionState = 1;
                startPolling();
            }
        }
    }

    public boolean isPlChangesEnabled() {
        return plChangesEnabled;
    }

    @Override
    protected ServerResponse doPlayItems(ArrayList<? extends MediaSourceItem> items, int startPosition) {
        // Items pass through this before the request is built, so the serialized request carries
        // the URIs it sets.
        MediaSourceItem.setContentUriForRemotePlayback(items);

        ServerRequest request = new ServerRequest();
        request.play(items, startPosition);
        return sendRequest(request);
    }

    @Override
    protected ServerResponse doAddToQueue(ArrayList<? extends MediaSourceItem> items, boolean playNext) {
        MediaSourceItem.setContentUriForRemotePlayback(items);

        ServerRequest request = new ServerRequest();
        if (playNext) {
            request.addToQueueNext(items);
        }else {
            request.addToQueueLast(items);
        }
        return sendRequest(request);
    }

    @Override
    protected ServerResponse doPause() {
        ServerRequest request = new ServerRequest();
        request.addRequest(ServerRequest.REQ_PAUSE);
        return sendRequest(request);
    }

    @Override
    protected ServerResponse doPlayNext(boolean restartQueue) {
        ServerRequest request = new ServerRequest();
        request.addRequest(ServerRequest.REQ_PLAYNEXT);
        return sendRequest(request);
    }

    @Override
    protected ServerResponse doMoveToItem(MediaSourceItem item) {
        item.setContentUriForRemotePlayback();
        ServerRequest request = new ServerRequest();
        request.moveToItem(item);
        return sendRequest(request);
    }

    @Override
    protected ServerResponse doRemoveItems(ArrayList<? extends MediaSourceItem> items) {
        ServerRequest request = new ServerRequest();
        request.removeFromQueue(items);
        return sendRequest(request);
    }

    @Override
    protected ServerResponse doRemoveDeviceItems(String deviceUid) {
        // Answers locally with a failed response; nothing is sent to the device.
        ServerResponse response = new ServerResponse();
        response.setErrorInfo(new UnsupportedOperationException("removeDeviceSongsFromQueueOnRendere " +
                "is not supported on this renderer"), ServerResponse.ErrorInfo.ERROR_CODE_UNKNOWN);
        return response;
    }

    @Override
    protected ServerResponse doSetVolume(int newVolume) {
        ServerRequest request = new ServerRequest();
        request.setNewVolume(newVolume);
        return sendRequest(request);
    }

    @Override
    protected int getVolume() {
        // Returns the maximum volume reported by the handshake, or 15 before it.
        return maxVolume;
    }

    @Override
    protected ServerResponse doSeekTo(int position) {
        ServerRequest request = new ServerRequest();
        request.setSeekToPos(position);
        return sendRequest(request);
    }

    @Override
    protected ServerResponse doPlayPrevious() {
        ServerRequest request = new ServerRequest();
        request.addRequest(ServerRequest.REQ_PLAYPREV);
        return sendRequest(request);
    }

    @Override
    protected ServerResponse doSetQueue(ArrayList<? extends MediaSourceItem> playQueue) {
        MediaSourceItem.setContentUriForRemotePlayback(playQueue);
        ServerRequest request = new ServerRequest();
        request.setPlayQueue(playQueue);
        return sendRequest(request);
    }

    @Override
    protected ServerResponse doClearQueue() {
        ServerRequest request = new ServerRequest();
        request.addRequest(ServerRequest.REQ_REMOVE_QUEUE);
        return sendRequest(request);
    }

    @Override
    protected ServerResponse doSetRepeatShuffle(boolean repeatAll, boolean shufflePlayQueue) {
        ServerRequest request = new ServerRequest();
        request.setPlayQueueOptions(repeatAll, shufflePlayQueue);
        return sendRequest(request);
    }

    @Override
    protected ServerResponse doMoveAudioItem(MediaSourceItem sourceAudio, int targetPos) {
        ServerRequest request = new ServerRequest();
        request.moveItemInQueue(sourceAudio, targetPos);
        return sendRequest(request);
    }

    @Override
    protected ServerResponse doRefreshStatus() {
        ServerRequest request = new ServerRequest();
        request.addRequest(ServerRequest.REQ_GET_PLAYQUEUE);
        return sendRequest(request);
    }

    private void startPolling() {
        // Handshake, polling, disconnect and lock release all run on this one thread, in that
        // order.
        pollThread = new Thread(new Runnable() {
            @Override
            @SuppressLint("InlinedApi")
            public void run() {
                // On failure the state becomes 3, which wakes any commands blocked in sendRequest
                // so they fail at once instead of waiting out their 10 s.
                boolean bSuccess = handshake();
                if (!bSuccess) {
                    setConnectionState(3);
                    return;
                }
                setConnectionState(2);

                // A partial wake lock plus a Wi-Fi lock keep the CPU and radio up while polling;
                // both are released only after the loop ends.
                PowerManager pm = (PowerManager) DocknShareApplication.getAppContext()
                        .getSystemService(android.content.Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "playerConnectionWakeLock");
                wakeLock.acquire();

                // High-performance Wi-Fi mode needs API 12 (HONEYCOMB_MR1); older releases fall
                // back to full mode.
                int wifiMode = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) ?
                        WifiManager.WIFI_MODE_FULL : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                WifiManager wm = (WifiManager) DocknShareApplication.getAppContext()
                        .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wm.createWifiLock(wifiMode, "playerConnectionServiceLock");
                wifiLock.acquire();

                // TDLS to the remote is enabled for the life of the loop and turned off again
                // after the disconnect request.
                WifiUtils.setTdlsEnabled(context, remoteDevice.getInetAddress(), true);
                boolean bConnecting = true;
                while (bConnecting) {
                    long waitPeriod = computePollDelay();
                    // A zero delay means the cached status is already stale, so a poll goes out
                    // now; otherwise the loop just sleeps for the remaining time.
                    if (waitPeriod == 0) {
                        ServerRequest request = new ServerRequest();
                        request.addRequest(ServerRequest.REQ_GET_CURRENT_SONG);
                        Date requestTime = new Date();
                        // A new socket is used so a poll never holds the shared socket or the
                        // monitor that commands use.
                        ServerResponse response = sendOnNewSocket(request);
                        if (response != null && response.success()) {
                            // Skips the reply if a command was sent after this poll started, since
                            // the command's reply carries the newer state.
                            if (requestTime.getTime() > lastRequestTime.getTime()) {
                                updateStatusFromResponse(response);
                                applyVolume(response.volume);
                            }

                            // pick up changes caused by updateStatusFromResponse(), e.g. buffering
                            waitPeriod = computePollDelay();
                        } else {
                            // A failed poll backs off to the longest interval rather than retrying
                            // at once.
                            waitPeriod = maxWaitMs;
                        }
                    }
                    if (waitPeriod > 0) {
                        synchronized (waitLock) {
                            try {
                                waitLock.wait(waitPeriod);
                            }catch (InterruptedException iex) {
                                // continue
                            }
                        }
                    }
                    synchronized (stateLock) {
                        // Any state other than connected, such as the 4 set by onStop, ends the
                        // loop.
                        bConnecting = (connectionState == 2);
                    }
                }
                // Tells the remote this client is leaving, on a new socket since onStop has
                // already closed the shared one.
                ServerRequest request = new ServerRequest();
                request.addRequest(ServerRequest.REQ_DISCONNECT);
                sendOnNewSocket(request);
                WifiUtils.setTdlsEnabled(context, remoteDevice.getInetAddress(), false);

                if (wifiLock != null) {
                    if(wifiLock.isHeld()) wifiLock.release();
                }
                if (wakeLock != null) {
                    if (wakeLock.isHeld()) wakeLock.release();
                }
            }

            // Picks the delay until the next poll: while playing, it aims to land just after the
            // current item ends; while buffering, it uses the minimum; otherwise the maximum. For
            // example, duration 200000 and position 198000 give 2500, clamped to 3000; with a
            // cache age of 1000 that returns 2000.
            private long computePollDelay() {
                long waitPeriod = maxWaitMs;
                PlayerStatus status = getStatus();
                if (status != null && status.getCurrentMediaItem() != null) {
                    if (status.isPlaying()) {
                        waitPeriod = status.getCurrentMediaItem().getResourceInfoForRenderer(SocketRendererClient.this).getDuration()
                                - status.getSongPos() + 500;
                    } else if (status.isBuffering()) {
                        waitPeriod = minWaitMs;
                    }
                }
                if (waitPeriod < minWaitMs) {
                    waitPeriod = minWaitMs;
                }
                if (waitPeriod > maxWaitMs) {
                    waitPeriod = maxWaitMs;
                }
                // With no status the age is Long.MAX_VALUE, which makes the result 0 and forces an
                // immediate poll.
                Long cacheAge = (status == null ? Long.MAX_VALUE : status.getCacheAge());
                // Subtracts the age of the cached status, so a status refreshed by a recent
                // command delays the next poll; an age equal to or beyond the delay returns 0.
                waitPeriod =  (cacheAge < waitPeriod ? waitPeriod - cacheAge : 0);
                return waitPeriod;
            }
        });
        pollThread.start();
    }

    /**
     * Runs on the poll thread before the state becomes connected; REQ_GET_IPINFO marks the request
     * as startup, so sendRequest skips its wait for the connection.
     */
    private boolean handshake() {
        boolean bSuccess = false;
        if (!isWifiConnected()) {
            // Reported with silent false, unlike most failures here, so the user sees why the
            // connection could not start.
            notifyError(new ErrorInfo(4,
                    new IOException("No Wifi Connection")).setSilent(false));
        } else {
            ServerRequest request = new ServerRequest();
            request.addRequest(ServerRequest.REQ_GET_IPINFO);
            ServerResponse response = sendRequest(request);
            if (response != null && response.success()) {
                albumArtPort = response.portAlbumArt;
                // Read back by isPlChangesEnabled; set only on a successful handshake.
                plChangesEnabled = response.plChangesEnabled;
                maxVolume = response.maxVolume;
                updateStatusFromResponse(response);

                applyVolume(response.volume);
                bSuccess = true;
            }
        }
        return bSuccess;
    }

    /**
     * Sends one request on a socket opened and closed just for it, and returns a ServerResponse
     * that carries either the parsed reply or an error code; the shared socket is not touched.
     */
    private ServerResponse sendOnNewSocket(ServerRequest playerRequest){
        ServerResponse playerResponse = new ServerResponse();
        Socket tmpSocket = null;
        BufferedInputStream tmpInputStream = null;
        BufferedOutputStream tmpOutputStream = null;
        // Without Wi-Fi, returns an error response with no connect attempt.
        if (!isWifiConnected()) {
            String msg = "No Wifi Connectivity";
            IOException ioex = new IOException(msg);
            notifyError(new ErrorInfo(4, ioex).setSilent(true));
            playerResponse.setErrorInfo(ioex, ServerResponse.ErrorInfo.ERROR_CODE_NO_CONNECTIVITY);
            return playerResponse;
        }
        // Each request carries a copy of the local device info, not the shared object.
        playerRequest.deviceInfo = new DeviceInfo(localDevice);
        String outString = playerRequest.toString();
        // A command sent after this moment has the newer status, which this response must not replace.
        Date sentTime = new Date();
        try {
            tmpSocket = connectSocket(remoteDevice.getPort());
            tmpSocket.setSendBufferSize(65536);
            tmpSocket.setReceiveBufferSize(65536);
            tmpInputStream = new BufferedInputStream(tmpSocket.getInputStream());
            tmpOutputStream = new BufferedOutputStream(tmpSocket.getOutputStream());
            tmpOutputStream.write(outString.getBytes(Charset.forName("UTF-8")));
            tmpOutputStream.flush();
            // Reply timeouts for both send paths come from this call and from the 2000 ms read
            // timeout set in connectSocket.
            String jsonString = MessageCodec.readMessage(tmpInputStream, 20000, 1);
            playerResponse = gson.fromJson(jsonString, ServerResponse.class);
        } catch (SocketTimeoutException stex) {
            notifyError(new ErrorInfo(5, stex).setSilent(true));
            playerResponse.setErrorInfo(stex, ServerResponse.ErrorInfo.ERROR_TIMEOUT);
        }catch (NoRouteToHostException nhex) {
            notifyError(new ErrorInfo(1, nhex).setSilent(true));
            playerResponse.setErrorInfo(nhex, ServerResponse.ErrorInfo.ERROR_NETWORK_IO);
        }catch (ConnectException cex) {
            notifyError(new ErrorInfo(2, cex).setSilent(true));
            playerResponse.setErrorInfo(cex, ServerResponse.ErrorInfo.ERROR_NETWORK_IO);
        }catch (IOException ioex) {
            int eType = 7;
            String msg = ioex.getMessage();
            // An IOException whose message names EHOSTUNREACH is reported in the same category as
            // NoRouteToHostException.
            if (msg !=null && msg.contains("EHOSTUNREACH")) {
                eType = 1;
            }
            notifyError(new ErrorInfo(eType, ioex).setSilent(true));
            playerResponse.setErrorInfo(ioex, ServerResponse.ErrorInfo.ERROR_NETWORK_IO);
        } catch(JsonParseException jsex) {
            playerResponse.setErrorInfo(jsex, ServerResponse.ErrorInfo.ERROR_NETWORK_IO);
        }catch (InterruptedException e) {
            playerResponse.setErrorInfo(e, ServerResponse.ErrorInfo.ERROR_REQUEST_CANCELLED);
        }finally{
            // Streams and socket are closed on every path, success included.
            IoUtils.closeQuietly(tmpInputStream);
            IoUtils.closeQuietly(tmpOutputStream);
            IoUtils.closeQuietly(tmpSocket);
        }
        // Only successful replies whose request went out after the last command update the status.
        if (playerResponse.success() && sentTime.getTime() > lastRequestTime.getTime()) {
            updateStatusFromResponse(playerResponse);
        }
        return playerResponse;
    }

    /**
     * Sends one request on the shared socket and returns the reply, or a ServerResponse with an
     * error code set; successful replies also update the cached status.
     */
    public ServerResponse sendRequest(ServerRequest playerRequest) {
        ServerResponse playerResponse = new ServerResponse();
        // Startup requests are detected by their contents, not by a flag.
        boolean bStartup = playerRequest.requestList.contains(ServerRequest.REQ_GET_IPINFO);
        if (!isWifiConnected()) {
            // Errors are silent for ordinary commands and shown for the startup request.
            notifyError(new ErrorInfo(4,
                    new IOException("No Wifi Available")).setSilent(!bStartup));
            playerResponse.setErrorInfo(new IOException("No connectivity"), ServerResponse.ErrorInfo.ERROR_CODE_NO_CONNECTIVITY);
            return playerResponse;
        }
        if (!bStartup) {
            boolean bConnected;
            synchronized (stateLock) {
                // Callers block up to 10 s while still connecting; setConnectionState wakes the
                // waiting threads on a change.
                if (connectionState == 1) {
                    try {
                        stateLock.wait(10000);
                    } catch (InterruptedException e) {
                        // do nothing
                    }
                }
                // Still connecting after the 10 s wait, failed or stopped all count as not
                // connected.
                bConnected = (connectionState == 2);
            }
            if (!bConnected) {
                playerResponse.setErrorInfo(new IOException("Unable to establish socket connection"),
                        ServerResponse.ErrorInfo.ERROR_NETWORK_IO);
                return playerResponse;
            }
        }
        playerRequest.deviceInfo = new DeviceInfo(localDevice);
        String outString = playerRequest.toString();
        int attempt = 0;
        boolean success = false;
        // Two attempts at most. Connect, route, I/O and parse failures on the first attempt drop
        // the shared socket and retry on a new one. Timeouts and interrupts return at once. One
        // request at a time uses the shared socket; the wait above is outside this monitor, so the
        // handshake can still send while a command waits for it.
        synchronized (this) {
            while (attempt < 2) {
                try {
                    BufferedInputStream in;
                    BufferedOutputStream out;
                    synchronized (socketLock) {
                        if (socket == null) {
                            // The shared socket is opened lazily on first use, and again after any
                            // error has dropped it.
                            socket = connectSocket(remoteDevice.getPort());
                            socket.setSendBufferSize(65536);
                            socket.setReceiveBufferSize(65536);
                            inputStream = new BufferedInputStream(socket.getInputStream());
                            outputStream = new BufferedOutputStream(socket.getOutputStream());
                        }
                        // Taken under the lock, since onStop can null the fields at any time.
                        in = inputStream;
                        out = outputStream;
                    }
                    // Stamped before the write, so a poll issued before this point is ignored when
                    // its reply comes in after this command.
                    lastRequestTime = new Date();
                    out.write(outString.getBytes(Charset.forName("UTF-8")));
                    out.flush();
                    String jsonString = MessageCodec.readMessage(in, 20000, 1);
                    playerResponse = gson.fromJson(jsonString, ServerResponse.class);
                    success = true;

                } catch (SocketTimeoutException stex) {
                    // A timed-out socket may still hold part of the late reply, so it is dropped
                    // rather than reused.
                    closeStreams();
                    notifyError(new ErrorInfo(5, stex).setSilent(!bStartup));
                    playerResponse.setErrorInfo(stex, ServerResponse.ErrorInfo.ERROR_TIMEOUT);
                    return playerResponse;
                } catch (NoRouteToHostException nhex) {
                    closeStreams();
                    if (attempt == 1) {
                        notifyError(new ErrorInfo(1, nhex).setSilent(!bStartup));
                        playerResponse.setErrorInfo(nhex, ServerResponse.ErrorInfo.ERROR_NETWORK_IO);
                        return playerResponse;
                    }
                } catch (ConnectException cex) {
                    closeStreams();
                    if (attempt == 1) {
                        notifyError(new ErrorInfo(2, cex).setSilent(!bStartup));
                        playerResponse.setErrorInfo(cex, ServerResponse.ErrorInfo.ERROR_NETWORK_IO);
                        return playerResponse;
                    }
                } catch (IOException ioex) {
                    // Includes failures in connectSocket and in reading the message, not only in
                    // writing.
                    ioex.printStackTrace();
                    closeStreams();
                    if (attempt == 1) {
                        int eType = 7;
                        String msg = ioex.getMessage();
                        if (msg != null && msg.contains("EHOSTUNREACH")) {
                            eType = 1;
                        }
                        notifyError(new ErrorInfo(eType, ioex).setSilent(!bStartup));
                        playerResponse.setErrorInfo(ioex, ServerResponse.ErrorInfo.ERROR_NETWORK_IO);
                        return playerResponse;
                    }
                } catch (JsonParseException jsex) {
                    jsex.printStackTrace();
                    closeStreams();
                    if (attempt == 1) {
                        playerResponse.setErrorInfo(jsex, ServerResponse.ErrorInfo.ERROR_NETWORK_IO);
                        // A second parse failure is also sent to the error reporter, unlike the
                        // network failures.
                        ErrorReporter.logException(jsex);
                        return playerResponse;
                    }
                } catch(InterruptedException iex) {
                    closeStreams();
                    playerResponse.setErrorInfo(iex, ServerResponse.ErrorInfo.ERROR_REQUEST_CANCELLED);
                    return playerResponse;
                }
                // A successful parse ends the loop even if the reply reports an error; only a
                // successful reply updates the status.
                if (success && playerResponse != null) {
                    if (playerResponse.success()) {
                        updateStatusFromResponse(playerResponse);
                    }
                    break;
                }
                // Checked between attempts so a cancelled caller does not start a second try; the
                // interrupt flag is set again for the caller.
                if (Thread.interrupted()) {
                    Thread.currentThread().interrupt();
                    playerResponse.setErrorInfo(new InterruptedException("Task cancelled"),
                            ServerResponse.ErrorInfo.ERROR_REQUEST_CANCELLED);
                    break;
                }
                attempt++;
            }
        }
        return playerResponse;
    }

    /**
     * Closes and nulls the shared socket and its streams so the next sendRequest reconnects; the
     * socket is closed after both streams.
     */
    private void closeStreams() {
        synchronized (socketLock) {
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(outputStream);
            IoUtils.closeQuietly(socket);
            socket = null;
            inputStream = null;
            outputStream = null;
        }
    }


    /**
     * notifyAll wakes every sendRequest caller blocked on stateLock so it sees the new state at
     * once.
     */
    private void setConnectionState(int state) {
        synchronized (stateLock) {
            connectionState = state;
            stateLock.notifyAll();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Setting state 4 first makes the poll loop exit and makes waiting commands fail before
        // the socket is closed under them.
        setConnectionState(4);
        closeStreams();
        if (pollThread != null) {
            // Interrupting ends the poller's sleep so it sends the disconnect without waiting out
            // its current delay.
            pollThread.interrupt();
            pollThread = null;
        }
    }

    /**
     * Returns the decoded image, or null when Wi-Fi is down or any I/O or parse error occurs; uses
     * its own connection to the album-art port from the handshake.
     */
    public Bitmap fetchAlbumArt(ServerRequest request) {
        Bitmap bitmap = null;
        Socket albumArtSocket = null;
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        boolean bIsWifiConnected = isWifiConnected();
        if (!bIsWifiConnected) return bitmap;
        request.deviceInfo = new DeviceInfo(localDevice);
        // Scales the requested size so the longer side is at most 600, keeping the aspect ratio;
        // for example 1200x800 becomes 600x400.
        int maxSize = Math.max(request.albumArtWidth, request.albumArtHeight);
        if (maxSize > 600) {
            float ratio = 600.0f/maxSize;
            request.albumArtWidth = (int)(request.albumArtWidth * ratio);
            request.albumArtHeight = (int)(request.albumArtHeight * ratio);
        }
        String outString = request.toString();
        try {
            albumArtSocket = connectSocket(albumArtPort);
            albumArtSocket.setReceiveBufferSize(1024 * 108);
            albumArtSocket.setSendBufferSize(1024);
            bufferedOutputStream = new BufferedOutputStream(albumArtSocket.getOutputStream());
            bufferedOutputStream.write(outString.getBytes(Charset.forName("UTF-8")));
            bufferedOutputStream.flush();
            bufferedInputStream = new BufferedInputStream(albumArtSocket.getInputStream());
            bitmap = AlbumArt.readFromStream(bufferedInputStream, 20000);
        } catch (IOException | JsonParseException e) {
            // do not log
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            IoUtils.closeQuietly(bufferedInputStream);
            IoUtils.closeQuietly(bufferedOutputStream);
            IoUtils.closeQuietly(albumArtSocket);
        }
        return bitmap;
    }

    /**
     * Opens a socket to the remote address on the given port, retrying only while errors name
     * EHOSTUNREACH and no more than 7000 ms have passed since the first try; other errors are
     * thrown at once.
     */
    private Socket connectSocket(int socketPort) throws IOException, InterruptedException{
        boolean success = false;
        Socket rc = null;
        Date startTime = new Date();
        while (!success) {
            rc = new Socket();

            try {
                // On API 21 and above the socket is bound to the Wi-Fi network, when one is found,
                // so traffic stays on it even if another network is the default.
                if (Build.VERSION.SDK_INT >= 21) {
                    Network net = WifiUtils.findWifiNetwork(context);
                    if (net != null) {
                        net.bindSocket(rc);
                    }
                }
                // Each connect attempt may itself take up to 7000 ms.
                rc.connect(new InetSocketAddress(remoteDevice.getInetAddress(), socketPort), 7000);
                success = true;
            } catch (IOException ioex) {
                ioex.printStackTrace();
                boolean bRetry = ioex.getMessage().contains("EHOSTUNREACH");

                Date now = new Date();
                bRetry = (bRetry && (now.getTime() - startTime.getTime() <= 7000));

                if (!bRetry) {
                    throw ioex;
                }
            }
            // Checked after each attempt, so an interrupt stops the retries and closes the socket
            // that was just opened.
            if (Thread.interrupted()) {
                IoUtils.closeQuietly(rc);
                Thread.currentThread().interrupt();
                throw new InterruptedException();
            }
        }
        // Reads block at most 2000 ms at a time; SO_LINGER with zero makes close reset the
        // connection instead of lingering.
        rc.setSoTimeout(2000);
        rc.setSoLinger(true,0);
        return rc;
    }

    private boolean isWifiConnected() {
        return WifiUtils.isWifiConnected(context);
    }

    @Override
    public boolean supportsSource(String mimeType) {
        // Only WMA is refused; the check ignores case, and a null type is accepted.
        return !"audio/x-ms-wma".equalsIgnoreCase(mimeType);
    }

    @Override
    public int getDeviceType() {
        return 2;
    }

    @Override
    public boolean isConnected() {
        return false;
    }
}
