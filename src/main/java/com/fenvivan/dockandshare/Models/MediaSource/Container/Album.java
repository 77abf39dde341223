/*
 * Models a music album from a media source as a container that also carries an album artist name.
 * An instance comes from explicit values, from a song's album fields, from a UPnP MusicAlbum or
 * from a Parcel. The parcel constructor and writeToParcel handle the artist string after the
 * fields that MediaSourceContainer reads and writes, so both sides must keep that order.
 */
package com.fenvivan.dockandshare.Models.MediaSource.Container;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.device.MediaSourceDevice;

import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.container.MusicAlbum;
import org.json.JSONException;
import org.json.JSONObject;

public class Album extends MediaSourceContainer implements Parcelable
{
    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>()
    {
        public Album createFromParcel(Parcel source)
        {
            return new Album(source);
        }

        public Album[] newArray(int size)
        {
            return new Album[size];
        }
    };
    private String albumArtist;

    public String getAlbumArtist()
    {
        return albumArtist;
    }

    /**
     * Builds from explicit values; the four-argument parent constructor marks the album as
     * searchable.
     */
    public Album(MediaSourceDevice mediaSource, String id, String title, String albumArtist, int childCount)
    {
        super(mediaSource, id, title, childCount);
        this.albumArtist = albumArtist;
    }

    /**
     * Derives an album from a song: the song's album id becomes the id, its album name the title
     * and its artist the album artist, with a child count of 0.
     */
    public Album(final Song song)
    {
        this(song.getMediaSource(), song.getAlbumId(), song.getAlbum(), song.getArtist(), 0);
    }

    @Override
    public int getBitmapType()
    {
        return 1;
    }

    /**
     * Takes the artist from the first artist entry of the DIDL object; when there is none,
     * albumArtist stays null.
     */
    public Album(MusicAlbum item, MediaSourceDevice mediaSource)
    {
        super(mediaSource, item);

        final PersonWithRole firstArtist = item.getFirstArtist();

        if(firstArtist != null)
            this.albumArtist = firstArtist.getName();
    }
    @Override
    public String getAssistantContentDescription() {
        JSONObject jObj = null;
        try {
            jObj = new JSONObject();
            jObj.put("@type", "MusicAlbum");
            jObj.put("name",this.getTitle());

        } catch (JSONException e) {
            e.printStackTrace();
            jObj = null;
        }
        return jObj != null ? jObj.toString() : null;

    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public Album(Parcel in)
    {
        super(in);
        albumArtist = in.readString();
    }


    @Override
    public String getSubTitle(final Context context)
    {
        return context.getResources().getQuantityString(R.plurals.album, 1);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(albumArtist);
    }
}
