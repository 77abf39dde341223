/*
 * Static helpers that turn millisecond durations into clock-style text and back, check a list of
 * media items for differing artists, and classify content-type strings as audio. The methods share
 * no state and do not call one another. formatDuration and formatTimestamp both split a
 * millisecond count into hours, minutes and seconds but differ in padding and suffix. parseTime
 * reads the same hour:minute:second shape back into milliseconds.
 */
package com.fenvivan.dockandshare.media;

import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for media items.
 */
public class MediaUtils {

    /**
     * Formats a duration value to something readable by humans.
     */
    public static String formatDuration(long duration) {
        // Each value is the total in its own unit, not a remainder, so the lower fields subtract
        // the larger whole units: 3,725,000 ms gives hrs 1, mins 62 and secs 3725, which prints as
        // 1:02:05.
        long hrs = TimeUnit.MILLISECONDS.toHours(duration);
        long mins = TimeUnit.MILLISECONDS.toMinutes(duration);
        long secs = TimeUnit.MILLISECONDS.toSeconds(duration);
        if (hrs > 0) {
            return String.format("%d:%02d:%02d", hrs,
                    mins - TimeUnit.HOURS.toMinutes(hrs), secs - TimeUnit.MINUTES.toSeconds(mins));
        } else {
            // Under an hour the hours field is dropped and minutes are unpadded, so 125,000 ms
            // gives 2:05; mins is the full total here, so it never wraps.
            return String.format("%d:%02d", mins,
                    secs - TimeUnit.MINUTES.toSeconds(mins));
        }
    }

    /**
     * Always prints hours, zero-padded minutes and seconds, and a fixed .000 suffix; integer
     * division drops the milliseconds, so 3,725,999 ms still gives 1:02:05.000.
     */
    public static String formatTimestamp(long duration) {
        long seconds = duration / 1000L;
        // Hours are neither wrapped at 24 nor padded, so 90,000 seconds gives 25.
        long hours = seconds / 3600L;
        // Dividing and then taking modulo 60 gives the minute within the hour: 3725 s gives 62 %
        // 60 = 2.
        long minutes = seconds / 60 % 60L;
        long remainingSecs = seconds % 60L;
        StringBuilder ret = new StringBuilder();
        ret.append(hours).append(":");
        ret.append(minutes < 10 ? "0" + minutes : minutes);
        ret.append(":");
        ret.append(remainingSecs < 10 ? "0" + remainingSecs : remainingSecs);
        ret.append(".").append("000");
        return ret.toString();
    }

    /**
     * Formats a formatted time or duration value into a unix time.
     */
    public static long parseTime(String formattedTime) {
        if (formattedTime != null) {
            // A new formatter on each call means no SimpleDateFormat, which is not thread-safe, is
            // shared between callers.
            SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            // Parsing in GMT makes the result a plain offset from midnight of the epoch day:
            // 01:02:05 parses to 3,725,000 ms.
            simpleTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                return simpleTimeFormat.parse(formattedTime).getTime();
            } catch (ParseException e) {
                e.printStackTrace();  
            }
        }

        // Null input and unparseable text both reach this line, so 0 also stands for failure.
        return 0;
    }

    /**
     * Checks if the specified list of media items has mixed artists.
     */
    public static boolean hasMixedArtists(ArrayList<? extends MediaSourceItem> mediaItems) {
        boolean mixed = false;
        // A null or empty list, or one whose first item is not a Song, reports false without
        // looking further.
        if (mediaItems != null && mediaItems.size() > 0 && mediaItems.get(0) instanceof Song) {
            String thisArtist = ((Song) mediaItems.get(0)).getArtist();
            // A null artist is treated as empty text, so null and empty artists count as equal.
            if (thisArtist == null) {
                thisArtist = "";
            }

            // Every item, the first included, is compared with the first item's artist, and the
            // loop stops at the first difference.
            for (MediaSourceItem thisItem : mediaItems) {
                String itemArtist = ((Song) thisItem).getArtist();
                if (itemArtist == null) {
                    itemArtist = "";
                }

                if (!itemArtist.equals(thisArtist)) {
                    mixed = true;
                    break;
                }
            }
        }

        return mixed;
    }

    /**
     * Indicates whether the specified content type represents
     * an audio/music content type. Null values will be ignored.
     */
    public static boolean isAudioMimeType(String contentType) {
        if (contentType != null) {
            // Anchored, case-insensitive prefix match: "Audio/MPEG" and "application/ogg" return
            // true and "video/ogg" returns false; anything after the prefix, such as parameters,
            // is not checked.
            Pattern pattern = Pattern.compile("^audio\\/|^application\\/ogg", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(contentType);
            return matcher.find();
        } else {
            return false;
        }
    }

}
