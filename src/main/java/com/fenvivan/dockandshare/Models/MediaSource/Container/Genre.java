/*
 * Describes one genre of a device's library as a container that can travel in a Parcel. Both
 * constructors hand all state to MediaSourceContainer. One takes the device, id, title and child
 * count directly. The other reads them back from a Parcel, and CREATOR calls it when a Genre is
 * rebuilt from a parcel.
 */
package com.fenvivan.dockandshare.Models.MediaSource.Container;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.device.MediaSourceDevice;

/**
 * A genre of the library: a container whose children are the songs of that genre.
 */
public class Genre extends MediaSourceContainer implements Parcelable
{
    public static final Parcelable.Creator<Genre> CREATOR = new Parcelable.Creator<Genre>()
    {
        public Genre createFromParcel(Parcel source)
        {
            return new Genre(source);
        }

        public Genre[] newArray(int size)
        {
            return new Genre[size];
        }
    };

    public Genre(MediaSourceDevice mediaSource, String id, String title, int childCount)
    {
        super(mediaSource, id, title, childCount);
    }

    public Genre(Parcel in)
    {
        super(in);
    }

    /** Genres carry no art of their own: the folder type. */
    @Override
    public int getBitmapType()
    {
        return 5;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public String getSubTitle(final Context context)
    {
        // Quantity 1 always selects the singular form of the genre plural, whatever the child
        // count is.
        return context.getResources().getQuantityString(R.plurals.genre, 1);
    }
}
