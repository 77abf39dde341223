/*
 * Frames text messages for a byte stream and builds the Gson that turns media-source objects into
 * and out of that text. A frame is a ten-digit, zero-padded count of UTF-8 bytes followed by those
 * bytes. encodeMessage writes this form, and readMessage consumes exactly one frame, leaving later
 * data in the stream.
 */
package com.fenvivan.dockandshare.media;

import android.net.Uri;

import com.fenvivan.dockandshare.Models.MediaSource.Container.Album;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Artist;
import com.fenvivan.dockandshare.Models.MediaSource.Container.FolderContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Genre;
import com.fenvivan.dockandshare.Models.MediaSource.Container.MediaSourceContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Container.PlayList;
import com.fenvivan.dockandshare.Models.MediaSource.DeviceIcon;
import com.fenvivan.dockandshare.Models.MediaSource.Item.AudioBook;
import com.fenvivan.dockandshare.Models.MediaSource.Item.AudioBroadcast;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.device.MediaSourceDevice;
import com.fenvivan.dockandshare.media.json.RuntimeTypeAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;

/**
 * This class handles serialization and deserialization
 * of messages sent over the network
 *
 */
public class MessageCodec {
    /**
     * Returns the number unchanged when it already has length digits or more; an int never exceeds
     * ten digits, so a ten-digit header always fits.
     */
    private static String padLeft(int number, int length) {
        String padded = Integer.toString(number);
        while(padded.length() < length){
            padded = '0' + padded;
        }
        return padded;
    }
	
	// Prefixes the message with its UTF-8 byte length, zero-padded to 10 digits
	public static String encodeMessage(String msg) {
        if(msg == null) {
        	msg = "";
        }
        // The header counts bytes, not characters, because the reader counts bytes; for "héllo" it
        // is 0000000006.
        String head = padLeft(msg.getBytes(Charset.forName("UTF-8")).length, 10);
        return head + msg;
	}
	
	/**
	 * Gives up with SocketTimeoutException once timeout milliseconds have passed since the start,
	 * measured across header and body together, and Integer.MAX_VALUE means no limit. The calling
	 * thread's interrupt flag is checked before each read and raised as InterruptedException.
	 */
	public static String readMessage(BufferedInputStream is, int timeout, int progressMode) 
				throws IOException, InterruptedException{
		Date start = new Date();
		
		// Read until we have read the full header
		final int headerSize = 10;
		byte[] dataBuffer = new byte[headerSize];
		int bytesRead = 0;
		while(bytesRead < headerSize) {
			if(isTimedOut(start, timeout)){
				throw new SocketTimeoutException();
			} else if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			try {
				// A read may return fewer bytes than asked for, so each one continues at the
				// current offset until all ten header bytes are in.
				int read = is.read(dataBuffer, bytesRead, headerSize - bytesRead);
				if(read == -1) {
					// There is no more data in this stream, assume the sender has closed
					throw new IOException("End of stream encountered before message length computed; bytes read: " +
							bytesRead + "; string: " + Arrays.toString(dataBuffer));
				} else {
					if(read > 0 && progressMode == 2) {
						// In progress mode 2 every received header byte restarts the timeout
						start = new Date();
					}
					bytesRead += read;
				}
			} catch (SocketTimeoutException e) {
				// Do nothing
			}
		}
		Integer msgLength;
		try{
			// Leading zeros parse normally, so 0000000012 gives 12; a header with any non-digit is
			// rejected as an IOException.
			msgLength = Integer.valueOf(new String(dataBuffer));
		} catch (NumberFormatException e) {
			throw new IOException("Invalid message length: " + new String(dataBuffer));
		}
		if(msgLength < 0) {
			throw new IOException("Invalid message length: " + new String(dataBuffer));
		}
		
		// Read until we have read the full message, growing the buffer as data arrives
		bytesRead = 0;
		// The body is copied in 8192-byte chunks, and the output buffer starts no larger than one
		// chunk, so a large header value does not allocate its whole size up front.
		dataBuffer = new byte[8192];
		ByteArrayOutputStream message = new ByteArrayOutputStream(Math.min(msgLength, dataBuffer.length));
		while(bytesRead < msgLength) {
			if(isTimedOut(start, timeout)){
				throw new SocketTimeoutException();
			} else if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			try {
				// Asking for no more than the remaining count keeps the next frame's bytes in the
				// stream; a zero length skips this loop and yields an empty string.
				int read = is.read(dataBuffer, 0, Math.min(dataBuffer.length, msgLength - bytesRead));
				if(read == -1) {
					// There is no more data in this stream, assume the sender has closed
					throw new IOException("End of stream encountered before full message received");
				}
				message.write(dataBuffer, 0, read);
				bytesRead += read;
			} catch (SocketTimeoutException e) {
				// Do nothing
			}
		}
		
		// Decoding only after all bytes are collected keeps multi-byte characters that were split
		// across reads intact.
		return new String(message.toByteArray(), Charset.forName("UTF-8"));
	}
	
	private static boolean isTimedOut(Date startTime, int timeoutInMillis) {
		if(timeoutInMillis == Integer.MAX_VALUE) {
			return false;
		}
		return ((new Date().getTime() - startTime.getTime()) 
				>= timeoutInMillis);
	}
	
	public static Gson createGson() {
		// Device and Uri types get a serializer and a deserializer each, so both directions use
		// the custom code.
		return new GsonBuilder().registerTypeAdapter(MediaSourceDevice.class, new MediaSourceDevice.MediaSourceSerializer())
					  .registerTypeAdapter(MediaSourceDevice.class, new MediaSourceDevice.MediaSourceDeserializer())
					  .registerTypeAdapter(Uri.class, new UriSerializer())
					  .registerTypeAdapter(Uri.class, new UriDeserializer())
					  .registerTypeAdapterFactory(RuntimeTypeAdapterFactory.of(MediaSourceObject.class, "GsonType")
								.registerSubtype(Album.class, "Album")
								.registerSubtype(Artist.class, "Artist")
								.registerSubtype(Genre.class, "Genre")
								.registerSubtype(DeviceIcon.class, "Icon")
								.registerSubtype(FolderContainer.class, "Folder")
								.registerSubtype(PlayList.class, "PlayList")
								.registerSubtype(MediaSourceItem.class, "MediaSourceItem")
								.registerSubtype(AudioBook.class, "AudioBook")
								.registerSubtype(AudioBroadcast.class, "AudioBroadcast")
								.registerSubtype(Song.class, "Song"))
					  .registerTypeAdapterFactory(RuntimeTypeAdapterFactory.of(MediaSourceItem.class, "GsonType")
								.registerSubtype(AudioBook.class, "AudioBook")
								.registerSubtype(AudioBroadcast.class, "AudioBroadcast")
								.registerSubtype(Song.class, "Song"))
					  .registerTypeAdapterFactory(RuntimeTypeAdapterFactory.of(MediaSourceContainer.class, "GsonType")
								.registerSubtype(Album.class, "Album")
								.registerSubtype(Artist.class, "Artist")
								.registerSubtype(FolderContainer.class, "Folder")
								.registerSubtype(Genre.class, "Genre")
								.registerSubtype(PlayList.class, "PlayList"))
					  .create();
	}
	
	public static class UriSerializer implements JsonSerializer<Uri> {

		@Override
		public JsonElement serialize(Uri src, Type tpIgnore, JsonSerializationContext context) {
			// Writes the Uri as its plain string form.
			return new JsonPrimitive(src.toString());
		}
	}

	public static class UriDeserializer implements JsonDeserializer {

		@Override
		public Object deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
			return parseUri(json, type, context);
		}

		public Uri parseUri(JsonElement json, Type tp, JsonDeserializationContext ctx) {
			// Expects a JSON string and rebuilds the Uri from it, the inverse of UriSerializer.
			return Uri.parse(json.getAsString());
		}
	}
}
