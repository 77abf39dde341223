/*
 * Models a music artist from a media source as a container with no fields of its own. Instances
 * come from explicit values, a UPnP MusicArtist or a Parcel, and all stored state is parceled by
 * MediaSourceContainer.
 */
package com.fenvivan.dockandshare.Models.MediaSource.Container;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.device.MediaSourceDevice;

import org.fourthline.cling.support.model.container.MusicArtist;
import org.json.JSONException;
import org.json.JSONObject;

public class Artist extends MediaSourceContainer implements Parcelable
{
    public static final Parcelable.Creator<Artist> CREATOR = new Parcelable.Creator<Artist>()
    {
        public Artist createFromParcel(Parcel source)
        {
            return new Artist(source);
        }

        public Artist[] newArray(int size)
        {
            return new Artist[size];
        }
    };

    /**
     * Delegates to the four-argument parent constructor, which sets the artist as searchable.
     */
    public Artist(MediaSourceDevice mediaSource, String id, String title, int childCount)
    {
        super(mediaSource, id, title, childCount);
    }

    public Artist(MusicArtist item, MediaSourceDevice mediaSource)
    {
        super(mediaSource, item);
    }

    @Override
    public int getBitmapType()
    {
        return 3;
    }

    @Override
    public String getAssistantContentDescription() {
        JSONObject jObj = null;
        try {
            jObj = new JSONObject();
            jObj.put("@type", "MusicGroup");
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

    public Artist(Parcel in)
    {
        super(in);
    }


	/**
	 * Passes quantity 1, so the singular form of the artist plural resource is used.
	 */
	@Override
    public String getSubTitle(final Context context)
    {
		return context.getResources().getQuantityString(R.plurals.artist, 1);
	}

}
