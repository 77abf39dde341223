/*
 * Serves a music directory over a loopback HTTP server and builds a MediaServerStandIn content
 * tree of Music, then an album, then one track per audio file. Each track's resource URL points
 * back at that HTTP server. It then starts the server and renderer hosts, sleeps, and stops
 * everything. The HTTP server must start before the tracks are built, because the URLs need its
 * ephemeral port.
 */
package com.fenvivan.dockandshare.upnp;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.MusicAlbum;
import org.fourthline.cling.support.model.container.StorageFolder;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import upnpdevices.LoopbackDeviceHost;
import upnpdevices.MediaRendererStandIn;
import upnpdevices.MediaServerStandIn;

/**
 * Runs the UPnP stand-in devices beside the app (not a test: plain `mvn test` does not pick it by
 * name). The media server holds a folder "Music" with an album of the audio files of -Dmusic
 * (served on 127.0.0.1); the renderer fetches what it is given. They run for -Dminutes (default 10).
 * Robolectric hosts it, as jUPnP's Android parts need.
 * Run: mvn -q test -Dtest=StandInDevices -Dmusic=/path/to/music
 */
@RunWith(RobolectricTestRunner.class)
public class StandInDevices {
    @Test
    public void run() throws Exception {
        // The extension match ignores case. listFiles returns null when the directory is missing
        // or unreadable, and the null checks in the loop and the message below absorb that.
        File[] files = new File(System.getProperty("music", ".")).listFiles((d, n) -> n.matches("(?i).*\\.(mp3|wav|ogg|flac|m4a)"));
        // Port 0 asks the system for a free port, which is read back when the resource URLs are
        // built. A backlog of 0 uses the system default.
        HttpServer files2 = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        files2.createContext("/", exchange -> {
            // getPath() returns the decoded path, so the %20 written into the URLs maps back to
            // the file name with spaces.
            File f = new File(System.getProperty("music", "."), exchange.getRequestURI().getPath().substring(1));
            // Length -1 sends a 404 with no body, but the response stream is still closed by the
            // try block below.
            exchange.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? f.length() : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (f.isFile()) Files.copy(f.toPath(), out);
            }
        });
        files2.start();
        MediaServerStandIn directory = new MediaServerStandIn();
        StorageFolder music = new StorageFolder();
        music.setId("music");
        music.setParentID("0");
        music.setTitle("Music");
        MusicAlbum album = new MusicAlbum();
        album.setId("album");
        album.setParentID("music");
        album.setTitle("Stand-in Album");
        // add returns the directory, so calls chain.
        directory.add(music).add(album);
        for (int i = 0; files != null && i < files.length; i++) {
            MusicTrack t = new MusicTrack();
            // Track ids are t0, t1 and so on, in listFiles order, which is not sorted.
            t.setId("t" + i);
            t.setParentID("album");
            t.setTitle(files[i].getName());
            t.setArtists(new PersonWithRole[]{new PersonWithRole("Stand-in Artist")});
            t.setAlbum("Stand-in Album");
            // probeContentType may return null, and such files are announced as audio/mpeg.
            String type = Files.probeContentType(files[i].toPath());
            // The Res carries the file size but no duration or bitrate.
            t.addResource(new Res(new ProtocolInfo("http-get:*:" + (type == null ? "audio/mpeg" : type) + ":*"), files[i].length(), null, null,
                    "http://127.0.0.1:" + files2.getAddress().getPort() + "/" + files[i].getName().replace(" ", "%20")));
            directory.add(t);
        }
        // Try-with-resources closes the renderer first and then the server. The HTTP server is
        // stopped last, in finally, even if a host fails to start.
        try (LoopbackDeviceHost server = directory.start("Stand-in Media Server", "standin-media-server");
             LoopbackDeviceHost renderer = new MediaRendererStandIn().start("Stand-in Renderer", "standin-renderer")) {
            System.out.println("Stand-in media server (" + (files == null ? 0 : files.length) + " songs) and renderer on loopback");
            // The default of 10 minutes gives 10 × 60000 = 600000 ms.
            Thread.sleep(Long.getLong("minutes", 10) * 60000);
        } finally {
            files2.stop(0);
        }
    }
}
