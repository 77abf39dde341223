/*
 * Starts the MediaServer HTTP server over loopback and checks two things: range requests for a
 * song's bytes, and the play queue served as an m3u list. One 1000-byte file is indexed through
 * the "media" content provider, and its id gives the request path. The Wi-Fi connection info is
 * pointed at loopback before the server starts, so the server's address and the test's requests
 * agree. request() writes raw HTTP and reads the headers byte by byte, then exactly Content-Length
 * body bytes.
 */
package com.fenvivan.dockandshare.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.android.providers.media.MediaStoreStandIn;
import com.fenvivan.dockandshare.Models.LocalPlayQueue;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.device.LocalMediaSource;
import com.fenvivan.dockandshare.media.MediaLibrary;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void answersByteRangesOfASongAndThePlayQueueAsM3u() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Byte i holds (byte) i, so the range 100..199 has known contents to compare.
        byte[] content = new byte[1000];
        for (int i = 0; i < content.length; i++)
            content[i] = (byte) i;
        try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "song.mp3"))) {
            out.write(content);
        }
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").addFolder(folder.getRoot());
        // Only one file exists, so the first item of the page is that song, and its id names the
        // URL.
        ArrayList<MediaSourceItem> items = new ArrayList<MediaSourceItem>(MediaLibrary.getAllSongs(context, new LocalMediaSource(context), 0, 10));
        String id = items.get(0).getId();

        // The server takes its address from the Wi-Fi connection: point that at this machine.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        MediaServer server = MediaServer.getInstance(context);
        // start() returns the port it listens on, which every request uses.
        int port = server.start();
        try {
            StringBuilder headers = new StringBuilder();
            // The range 100-199 is inclusive at both ends, so it covers 100 bytes, which matches
            // copyOfRange(content, 100, 200).
            byte[] body = request(port, "GET /" + id + ".mp3 HTTP/1.1\r\nRange: bytes=100-199\r\n\r\n", headers);
            assertTrue(headers.toString(), headers.toString().startsWith("HTTP/1.1 206"));
            assertTrue(headers.toString(), headers.toString().contains("Content-Range: bytes 100-199/1000\r\n"));
            assertArrayEquals(Arrays.copyOfRange(content, 100, 200), body);

            headers.setLength(0);
            // A start of 1000 is one past the last index, 999, so the server answers 416.
            request(port, "GET /" + id + ".mp3 HTTP/1.1\r\nRange: bytes=1000-\r\n\r\n", headers);
            assertTrue(headers.toString(), headers.toString().startsWith("HTTP/1.1 416"));

            // The play queue as m3u: one line per item, at its address on this server.
            LocalPlayQueue.getInstance(context).replaceAll(items);
            headers.setLength(0);
            byte[] m3u = request(port, "GET /getplayqueue.m3u HTTP/1.1\r\n\r\n", headers);
            assertEquals("http://127.0.0.1:" + port + "/" + id + ".mp3\r\n", new String(m3u, UTF8));
        } finally {
            server.stop();
        }
    }

    /** Sends one request; returns the body (Content-Length bytes, the last before the server closes) and appends the headers. */
    private static byte[] request(int port, String request, StringBuilder headers) throws Exception {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        try {
            // A stalled server makes the read fail after 5 s instead of hanging the test.
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(request.getBytes(UTF8));
            socket.getOutputStream().flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int length = 0;
            // Reading one byte at a time leaves the body unread, so readFully below starts exactly
            // at its first byte.
            for (int c; (c = in.read()) != -1; ) {
                line.write(c);
                if (c == '\n') {
                    String text = new String(line.toByteArray(), UTF8);
                    line.reset();
                    // The empty CRLF line ends the headers and is not added to them.
                    if (text.equals("\r\n"))
                        break;
                    headers.append(text);
                    // "Content-Length: " is 16 characters long, so the value starts at index 16.
                    if (text.startsWith("Content-Length: "))
                        length = Integer.parseInt(text.substring(16).trim());
                }
            }
            // The 416 reply is not read for a body; the caller gets an empty array.
            if (headers.toString().startsWith("HTTP/1.1 416"))
                return new byte[0];
            // The length stays 0 when no Content-Length header came, and the body is then empty.
            byte[] body = new byte[length];
            new DataInputStream(in).readFully(body);
            // Expecting end of stream right after the body shows the server sent nothing more and
            // closed the connection.
            assertEquals("bytes past Content-Length", -1, in.read());
            return body;
        } finally {
            socket.close();
        }
    }
}
