/*
 * Round-trips a ServerRequest through MessageCodec's framing and checks that malformed frames are
 * refused. read() turns a string into UTF-8 bytes and passes them to readMessage. The first test
 * sends a request with a play queue, its options and a base-typed audio item, then rebuilds it
 * with ServerRequest.fromJSONString and compares fields. Bytes appended after the message must not
 * end up in what readMessage returns.
 */
package com.fenvivan.dockandshare.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.Models.ServerRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MessageCodecTest {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static String read(String wire) throws Exception {
        return MessageCodec.readMessage(new BufferedInputStream(new ByteArrayInputStream(wire.getBytes(UTF8))), 2000, 1);
    }

    @Test
    public void requestsCrossTheWireWithTheirItemTypes() throws Exception {
        ArrayList<MediaSourceItem> items = new ArrayList<MediaSourceItem>();
        // The accented titles and names make the UTF-8 byte count larger than the character count.
        items.add(new Song(null, "42", "Été", "3", "Zoë", "4", "Café Müller", 215000, 7, 5000000, "audio/mpeg", "/m/42.mp3"));
        ServerRequest request = new ServerRequest();
        request.setPlayQueue(items);
        request.setPlayQueueOptions(true, false);
        request.audioItem = items.get(0);

        // The 10-digit header counts UTF-8 bytes, so the whole message comes back.
        ServerRequest back = ServerRequest.fromJSONString(null, read(request.toString() + "trailing"));
        assertEquals(request.requestList, back.requestList);
        assertTrue(back.playQueue.getRepeatOption());
        assertFalse(back.playQueue.getShuffleOption());
        Song song = (Song) back.audioItems.get(0);
        assertEquals("Café Müller", song.getTitle());
        assertEquals("Zoë", song.getArtist());
        assertEquals(7, song.getTrackNbr());
        assertEquals(5000000, song.getNativeResourceInfo().getFilesize());

        // A field declared as the base type keeps the subtype too.
        assertTrue(back.audioItem instanceof Song);
    }

    @Test
    public void badHeadersAndShortMessagesAreRefused() throws Exception {
        // Each frame is malformed in one way. The first has a non-digit in the header, the second
        // a minus sign. The third claims 10 body bytes but carries 5, and the fourth is shorter
        // than a header. Each must throw IOException; fail(wire) names any frame that was
        // accepted.
        for (String wire : new String[] {"00000x0005hello", "-000000005hello", "0000000010short", "00000"}) {
            try {
                read(wire);
                fail(wire);
            } catch (IOException expected) {
            }
        }
        // A message encoded from null reads back as an empty string, not as an error.
        assertEquals("", read(MessageCodec.encodeMessage(null)));
    }
}
