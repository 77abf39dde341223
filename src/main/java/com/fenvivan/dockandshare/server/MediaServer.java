/*
 * Streams media files, album art and the play queue over a small HTTP/1.1 server bound to a
 * system-chosen port. start() opens the socket, launches a thread running run(), and waits on lock
 * until that thread marks itself running; stop() interrupts the thread, which then shuts down its
 * worker pool, closes the socket and releases the wake and Wi-Fi locks. Each accepted connection
 * goes to a ClientHandler on the pool, which keeps the request line and an optional Range header,
 * picks a MediaLibrary.MediaStream by request kind, and writes a 200, 206 or 416 response before
 * closing the socket. One instance is shared through a weak static reference.
 */
package com.fenvivan.dockandshare.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import com.fenvivan.dockandshare.Models.LocalPlayQueue;
import com.fenvivan.dockandshare.media.IoUtils;
import com.fenvivan.dockandshare.media.MediaLibrary;
import com.fenvivan.dockandshare.media.WifiUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.fourthline.cling.support.model.dlna.DLNAFlags;
import org.fourthline.cling.support.model.dlna.DLNAFlagsAttribute;

/**
 * HTTP сервер потоковой передачи файлов. Обрабатывает запросы вида:
 * <table>
 * <tr><td>/&lt;id&gt;(.&lt;ext&gt;)</td><td>получить файл</td></tr>
 * <tr><td>/&lt;id&gt;albumart...</td><td>получить обложку</td></tr>
 * <tr><td>.../getplayqueue.m3u</td><td>получить очередь воспроизведения</td></tr>
 * </table>
 */
@SuppressLint("InlinedApi")
public class MediaServer implements Runnable {
    private ServerSocket serverSocket = null;
    private boolean running = false;
    private Thread serverThread = null;
    private InetAddress address = null;
    /**
     * -1 means no bound port; stop() sets it back to -1.
     */
    private int port = -1;
    private ThreadPoolExecutor executor;
    private Context context = null;
    /**
     * Guards running and the start/run handshake: start() waits on this monitor until run() sets
     * running and notifies.
     */
    private final Object lock = new Object();
    /**
     * Being weak, the shared server can be garbage-collected once no caller holds it, and
     * getInstance then builds a fresh one.
     */
    private static WeakReference<MediaServer> instance;

    private MediaServer(Context context) {
        this.context = context;
    }

    /**
     * The context is used only when a new instance is built; a live instance keeps the context it
     * was created with.
     */
    public static synchronized MediaServer getInstance(Context context) {
        if (instance == null || instance.get() == null) {
            instance = new WeakReference<>(new MediaServer(context));
        }
        return instance.get();
    }

    /**
     * Never creates a server; returns null if none was made or the last one was collected.
     */
    public static MediaServer getExistingInstance() {
        return instance == null ? null : instance.get();
    }

    public boolean isRunning() {
        return running;
    }

    public int getPort() {
        return port;
    }

    public InetAddress getAddress() {
        return address;
    }

    /**
     * Returns the bound port; if the socket cannot be opened it returns the current value, -1
     * before any successful start. A call while running returns the existing port without
     * rebinding.
     */
    public int start() {
        synchronized (lock) {
            if (!running) {
                try {
                    // Port 0 lets the system pick any free port, read back on the next line.
                    serverSocket = new ServerSocket(0);
                    port = serverSocket.getLocalPort();
                    address = WifiUtils.getLocalIpAddress(context);

                    if (port != -1) {
                        serverThread = new Thread(this);
                        serverThread.start();
                        // Looping guards against spurious wakeups, so isRunning() is true by the
                        // time start() returns.
                        while (!running) {
                            try {
                                lock.wait();
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                } catch (IOException ignored) {
                }
            }
        }

        return port;
    }

    /**
     * Only requests a stop: running stays true until run() notices the interrupt, which can take
     * up to the 500 ms accept timeout.
     */
    public void stop() {
        if (running) {
            serverThread.interrupt();
            port = -1;
        }
    }

    @Override
    public void run() {
        synchronized (lock) {
            running = true;
            lock.notify();
        }

        createExecutor();

        // The partial wake lock keeps the CPU awake and the Wi-Fi lock keeps the radio up for as
        // long as the accept loop runs; both are released after it ends.
        PowerManager.WakeLock wakeLock = ((PowerManager)
                context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "musicStreamServiceWakeLock");
        wakeLock.acquire();

        // The high-performance Wi-Fi mode exists only from API 12; older devices use the full
        // mode.
        int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ?
                WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL;
        WifiManager.WifiLock wifiLock = ((WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE))
                .createWifiLock(mode, "musicStreamServiceLock");
        wifiLock.acquire();

        while (!Thread.currentThread().isInterrupted()) {
            try {
                // The 500 ms timeout makes accept() throw SocketTimeoutException, an
                // InterruptedIOException, at regular intervals, so the loop re-checks the
                // interrupt flag instead of blocking indefinitely.
                serverSocket.setSoTimeout(500);
                Socket socket = serverSocket.accept();
                executor.submit(new ClientHandler(socket));
            } catch (InterruptedIOException ignored) {
            } catch (RejectedExecutionException e) {
                // Happens when all 10 workers are busy and the 10-slot queue is full.
                e.printStackTrace();
                // no more thread for connexion, continue.
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // shutdownNow interrupts the workers; sendResponse checks Thread.interrupted in its copy
        // loop, so transfers in progress stop.
        shutdownExecutor();

        synchronized (lock) {
            running = false;
        }

        IoUtils.closeQuietly(serverSocket);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    private void createExecutor() {
        if (executor == null) {
            // A standard ThreadPoolExecutor keeps 4 core threads, adds threads up to 10 only once
            // the queue of 10 is full, and lets extra threads die after 60 s idle.
            executor = new ThreadPoolExecutor(4, 10, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(10));
        }
    }

    private void shutdownExecutor() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    // Обрабатывает подключившегося клиента
    class ClientHandler implements Runnable {
        private Socket socket = null;
        private boolean isHead = false;
        /**
         * Holds at most two matching header lines, in arrival order; later ones are dropped.
         */
        private String[] requestLines = new String[2];
        private boolean headersSent = false;
        /**
         * 1 is a file, 2 album art, 3 the play queue; readRequest may change it from the default
         * 1.
         */
        private byte requestType = 1;

        public ClientHandler(Socket s) {
            socket = s;
        }

        @Override
        public void run() {
            readRequest();

            MediaLibrary.MediaStream stream = null;
            // The play queue case builds its stream from the local play queue, ignoring the path.
            if(requestType == 1)
                stream = findFileRequest();
            else if(requestType == 2)
                stream = findAlbumArtRequest();
            else if(requestType == 3)
                stream = MediaLibrary.MediaStream.createFromQueue(LocalPlayQueue.getInstance(context));

            if (stream != null) {
                // The range is parsed only after a stream is found, because clamping needs the
                // stream size.
                ByteRange r = parseRange(requestLines, stream.size);
                sendResponse(r, stream);
            }

            // When no stream was found the socket is just closed, with no response written.
            if (socket != null) {
                IoUtils.closeQuietly(socket);
            }
        }

        /**
         * Reads lines until a blank line, end of input or the 1 s timeout; any exception leaves
         * whatever was collected so far for run() to use.
         */
        private void readRequest() {
            try {
                socket.setSoTimeout(1000);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), Charset.forName("UTF-8")));

                int lineCount = 0;
                for (; ; ) {
                    String line = reader.readLine();
                    if (line != null && !line.equals("")) {
                        // Only request lines and Range headers are kept; all other headers are
                        // skipped but still consumed.
                        if (line.startsWith("GET /") || line.startsWith("HEAD /") || line.startsWith("Range: bytes=")) {
                            if(line.startsWith("HEAD /"))
                                isHead = true;

                            if(line.startsWith("GET /")) {
                                if (line.contains("albumart"))
                                    requestType = 2;
                                else if(line.contains("getplayqueue.m3u"))
                                    requestType = 3;
                            }

                            if (lineCount < requestLines.length) {
                                requestLines[lineCount] = line;
                                lineCount++;
                            }
                        }
                    } else {
                        break;
                    }
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Определяет что ожидает клиент
        private ByteRange parseRange(String[] lines, long length) {
            // The default is the whole stream, 0 to length-1.
            ByteRange result = new ByteRange(0, length - 1);
            long start = 0, end = length - 1;

            for (String line : lines) {
                if (line != null && line.startsWith("Range: bytes=")) {
                    String range = line.substring("Range: bytes=".length());
                    int idx = range.indexOf('-');
                    // idx > 0 needs digits before the dash, so the suffix form "bytes=-500" keeps
                    // the whole-stream default. For "bytes=100-", start parses to 100, then the
                    // empty end throws, so end stays length-1.
                    if (idx > 0) {
                        try {
                            start = Long.parseLong(range.substring(0, range.indexOf('-')));
                            end = Long.parseLong(range.substring(range.indexOf('-') + 1));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    break;
                }
            }

            // With length 1000, "bytes=200-5000" is clamped to 200-999.
            if (end >= length) {
                end = length - 1;
            }
            // Negative or reversed ranges fall back to the whole stream, but a start at or past
            // the length is kept so sendResponse answers 416: with length 1000, "bytes=1500-20"
            // keeps start 1500.
            if (start < 0 || (end < start && start < length)) {
                start = 0;
                end = length - 1;
            }

            result.start = start;
            result.end = end;

            return result;
        }

        // Запрашивается файл
        private MediaLibrary.MediaStream findFileRequest() {
            String id = null;
            for (String line : requestLines) {
                if (line != null && (line.startsWith("GET /") || line.startsWith("HEAD /"))) {
                    id = line.substring((isHead ? "HEAD /" : "GET /").length());

                    // For "GET /123.mp3 HTTP/1.1" the rest is "123.mp3 HTTP/1.1"; the space is at
                    // 7 and the dot at 3, so id is "123". A dot after the first space is ignored.
                    int end = id.indexOf(' ');
                    int dot = id.indexOf('.');
                    if ((dot != -1) && (dot < end)) end = dot;

                    if (end != -1) {
                        try {
                            id = id.substring(0, end);
                            break;
                        } catch (Exception ignored) {
                        }
                    }
                    // Reached when the line has no space; only the first request line is ever
                    // examined.
                    id = null;
                    break;
                }
            }

            MediaLibrary.MediaStream stream = null;
            if (id != null) {
                stream = MediaLibrary.getSongSource(context, id);
            }
            return stream;
        }

        // Запрашивается обложка
        private MediaLibrary.MediaStream findAlbumArtRequest() {
            String id = null;

            for (String line : requestLines) {
                if (line != null && line.startsWith("GET /")) {
                    int idx = line.indexOf("albumart");

                    // For "GET /42albumart HTTP/1.1", "albumart" starts at 7, past 5, so id is
                    // "42"; a path that begins with "albumart" yields no id.
                    if (idx > "GET /".length()) {
                        try {
                            id = line.substring("GET /".length(), idx);
                            break;
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            MediaLibrary.MediaStream stream = null;
            if (id != null) {
                stream = (MediaLibrary.getAlbumArtSource(context, id));
            }
            return stream;
        }

        // Отправка ответа клиенту
        private void sendResponse(ByteRange range, MediaLibrary.MediaStream stream) {
            BufferedOutputStream outStream = null;
            try {
                outStream = new BufferedOutputStream(socket.getOutputStream(), 4096);

                // Возврат ошибки клиенту
                if (range.start >= stream.size) {
                    // A start at or past the size gets a bodiless 416; the finally block still
                    // closes both streams.
                    outStream.write(buildNotSatisfiedHeader(stream.size).getBytes(Charset.forName("UTF-8")));
                    outStream.flush();
                    return;
                }

                // Отправка начала ответа клиенту
                if (range.start == 0 && range.end == stream.size - 1) {
                    // Only an exact whole-stream range gets 200; any other range gets 206 with a
                    // Content-Range header.
                    outStream.write(buildFullHeader(stream.size, stream.mimeType).getBytes(Charset.forName("UTF-8")));
                }
                else {
                    outStream.write(buildPartialHeader(range, stream.size, stream.mimeType).getBytes(Charset.forName("UTF-8")));
                }

                // Если заголовок "HEAD /", больше ничего не надо предоставлять
                // Данные не нужны
                if (isHead) {
                    // HEAD gets headers only.
                    return;
                }

                // currentPosition is the absolute stream offset of the next byte to send and is
                // passed to each read.
                int currentPosition = (int) range.start;

                int read = 0;
                ByteBuffer buffer = ByteBuffer.allocate(4096);
                while ((read > -1) && currentPosition <= range.end && !Thread.interrupted()) {
                    read = stream.read(buffer, currentPosition);
                    if (read != -1) {
                        // The buffer is written out when it is full, or when the bytes it holds
                        // reach the end of the stream; bytes past the range's end are left out.
                        // currentPosition then advances by the amount read.
                        if (buffer.limit() == buffer.capacity()
                                || buffer.position() + currentPosition == stream.size) {
                            buffer.flip();
                            // With range end 5999, position 4096 and a full 4096-byte buffer, only
                            // 1904 bytes are written, so the body stops exactly at the range's
                            // end.
                            outStream.write(buffer.array(), 0, (int) Math.min(buffer.limit(), range.end + 1 - currentPosition));
                            outStream.flush();
                            currentPosition += buffer.limit();
                            buffer.clear();
                        }
                    } else {
                        break;
                    }
                }

                outStream.flush();

            } catch (IOException e) {
            } finally {
                if (outStream != null) {
                    IoUtils.closeQuietly(outStream);
                }
                // Runs on every path, including 416 and HEAD, so the media stream is always
                // released here.
                stream.close();
            }
        }

        // Диапазон для передачи ответа клиенту
        private class ByteRange {
            public long start = -1;
            public long end = -1;

            private ByteRange(long start, long end) {
                this.start = start;
                this.end = end;
            }

            /**
             * Both ends are inclusive: 0-999 gives 1000, which becomes the 206 Content-Length.
             */
            public long length() {
                return (end - start) + 1;
            }
        }

        // Формирует заголовок ответа о неправильном запросе
        private String buildNotSatisfiedHeader(long fileSize) {
            StringBuilder result = new StringBuilder();

            result.append("HTTP/1.1 416 Requested Range Not Satisfiable\r\n");
            result.append("Content-Type: text/plain\r\n");
            result.append("Accept-Ranges: bytes\r\n");
            result.append("Content-Length: 0\r\n");
            result.append("Content-Range: bytes */" + String.valueOf(fileSize) + "\r\n");
            result.append("Connection: close\r\n");
            result.append("\r\n");

            return result.toString();
        }

        // Формирует заголовок ответа с указанием диапазона
        private String buildPartialHeader(ByteRange range, long fileSize, String mime) {
            StringBuilder result = new StringBuilder();
            result.append("HTTP/1.1 206 Partial Content\r\n");
            result.append("Content-Type: " + mime + "\r\n");
            result.append("Accept-Ranges: bytes\r\n");
            result.append("Content-Length: " + String.valueOf(range.length()) + "\r\n");
            result.append("Content-Range: bytes " + String.valueOf(range.start) + "-" +
                    String.valueOf(range.end) + "/" + String.valueOf(fileSize) + "\r\n");
            // DLNA streaming headers go only with audio MIME types; the flags string comes from
            // Cling's DLNAFlagsAttribute.
            if (mime.contains("audio/")) {
                result.append("TransferMode.DLNA.ORG: Streaming\r\n");
                result.append("ContentFeatures.DLNA.ORG: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=" + new DLNAFlagsAttribute(DLNAFlags.DLNA_V15, DLNAFlags.BACKGROUND_TRANSFERT_MODE, DLNAFlags.CONNECTION_STALL, DLNAFlags.STREAMING_TRANSFER_MODE).getString() + "\r\n");
            }
            // Every response closes the connection, matching one request per socket in
            // ClientHandler.
            result.append("Connection: close\r\n");
            result.append("\r\n");
            return result.toString();
        }

        // Формирует заголовок ответа с передачей всего потока
        private String buildFullHeader(long fileSize, String mime) {
            StringBuilder result = new StringBuilder();
            result.append("HTTP/1.1 200 OK\r\n");
            result.append("Accept-Ranges: bytes\r\n");
            // The full stream size is the body length for a 200.
            result.append("Content-Length: " + String.valueOf(fileSize) + "\r\n");
            result.append("Content-Type: " + mime + "\r\n");
            if (mime.contains("audio/")) {
                result.append("TransferMode.DLNA.ORG: Streaming\r\n");
                result.append("ContentFeatures.DLNA.ORG: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=" + new DLNAFlagsAttribute(DLNAFlags.DLNA_V15, DLNAFlags.BACKGROUND_TRANSFERT_MODE, DLNAFlags.CONNECTION_STALL, DLNAFlags.STREAMING_TRANSFER_MODE).getString() + "\r\n");
            }
            result.append("Connection: close\r\n");
            result.append("\r\n");
            return result.toString();
        }
    }
}
