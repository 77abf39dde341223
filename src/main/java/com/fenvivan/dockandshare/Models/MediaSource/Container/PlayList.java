/*
 * Models a playlist container that may hold its songs in a public list, along with last-update and
 * date-added timestamps. Its child count comes from that song list, not from the count kept by
 * MediaSourceContainer. Parceling appends both dates and the song list after the parent fields,
 * and the Parcel constructor reads them back in the same order.
 */
package com.fenvivan.dockandshare.Models.MediaSource.Container;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.device.MediaSourceDevice;

import java.util.ArrayList;
import java.util.Date;

import org.fourthline.cling.support.model.container.PlaylistContainer;

public class PlayList extends MediaSourceContainer implements Parcelable
{
    public static final Parcelable.Creator<PlayList> CREATOR = new Parcelable.Creator<PlayList>()
    {
        public PlayList createFromParcel(Parcel source)
        {
            return new PlayList(source);
        }

        public PlayList[] newArray(int size)
        {
            return new PlayList[size];
        }
    };
    public ArrayList<Song> songs;
    public Date lastUpdate;
    public Date dateAdded;


    /**
     * Returns 0 while songs is null, as it is for playlists built by the non-parcel constructors,
     * which never set it.
     */
    @Override
    public int getChildCount()
    {
        return songs == null ? 0 : songs.size();
    }
    
    @Override
    public String getSubTitle(final Context context)
    {
        return context.getResources().getQuantityString(R.plurals.playlist, 1);
    }

    /**
     * Rejects null and names made only of whitespace: "  " fails, while " a " passes.
     */
    public static boolean isValidName(String name)
    {
        return name != null && name.trim().length() > 0;
    }

    //region Constructors
    public PlayList(MediaSourceDevice mediaSource, String id, String title, Date lastUpdate, Date dateAdded)
    {
        super(mediaSource, id, title, 0);
        this.lastUpdate = lastUpdate;
        this.dateAdded = dateAdded;
    }

    /**
     * Treats both longs as milliseconds since the epoch.
     */
    public PlayList(MediaSourceDevice mediaSource, String id, String title, long lastUpdate, long dateAdded)
    {
        this(mediaSource, id, title, new Date(lastUpdate), new Date(dateAdded));
    }

    @Override
    public int getBitmapType()
    {
        return 2;
    }


    /**
     * A UPnP playlist supplies no dates here, so both are set to the time of construction.
     */
    public PlayList(PlaylistContainer playlistContainer, MediaSourceDevice mediaSource)
    {
        this(mediaSource, playlistContainer.getId(), playlistContainer.getTitle(), new Date(), new Date());
    }
    //endregion

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Always creates a list, so songs is non-null after unparceling; its entries are loaded with
     * this class's class loader.
     */
    public PlayList(Parcel in)
    {
        super(in);
        lastUpdate = (Date) in.readSerializable();
        dateAdded = (Date) in.readSerializable();
        songs = new ArrayList<>();
        in.readList(songs, getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(lastUpdate);
        dest.writeSerializable(dateAdded);
        dest.writeList(songs);
    }

}
