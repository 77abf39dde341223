/*
 * Wraps a UPnP audio broadcast, keeping its radio band, call sign, station id, region and channel
 * number. The values are copied from the UPnP object on import and carried through the copy
 * constructor that clone uses. getAudioItem writes them onto a fresh UPnP AudioBroadcast. The
 * parcel stores the four strings and then the channel, and the Parcel constructor must read them
 * in that same order.
 */
package com.fenvivan.dockandshare.Models.MediaSource.Item;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvivan.dockandshare.device.MediaSourceDevice;

import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.AudioItem;

public class AudioBroadcast extends MediaSourceItem
{
    private String mRadioBand;
    private String mRadioCallSign;
    private String mRadioStationId;
    private String mRegion;
    private int mChannel;
    public static final Parcelable.Creator<AudioBroadcast> CREATOR = new Parcelable.Creator<AudioBroadcast>()
    {
        public AudioBroadcast createFromParcel(Parcel source)
        {
            return new AudioBroadcast(source);
        }

        public AudioBroadcast[] newArray(int size)
        {
            return new AudioBroadcast[size];
        }
    };

    /**
     * Copies the five broadcast fields straight from the UPnP item, after the parent constructor
     * has taken the shared item data.
     */
    public AudioBroadcast(MediaSourceDevice mediaSource, org.fourthline.cling.support.model.item.AudioBroadcast audioBroadcast)
    {
        super(mediaSource, audioBroadcast);
        mRegion = audioBroadcast.getRegion();
        mRadioCallSign = audioBroadcast.getRadioCallSign();
        mRadioBand = audioBroadcast.getRadioBand();
        mRadioStationId = audioBroadcast.getRadioStationID();
        mChannel = audioBroadcast.getChannelNr();
    }

    public AudioBroadcast(AudioBroadcast audioBroadcast)
    {
        super(audioBroadcast);
        mRegion = audioBroadcast.mRegion;
        mRadioCallSign = audioBroadcast.mRadioCallSign;
        mRadioBand = audioBroadcast.mRadioBand;
        mRadioStationId = audioBroadcast.mRadioStationId;
        mChannel = audioBroadcast.mChannel;
    }

    /**
     * Type code 6; the other classes in these files each return a different value.
     */
    @Override
    public int getBitmapType()
    {
        return 6;
    }

    @Override
    public MediaSourceItem clone()
    {
        return new AudioBroadcast(this);
    }

    /**
     * Uses the description from MediaSourceItem as the subtitle.
     */
    @Override
    public String getSubTitle()
    {
        return getDescription();
    }

    /**
     * Builds a new UPnP broadcast under the caller's ids, with this title, no creator and the
     * given resources, then sets all five stored fields on it.
     */
    @Override
    public AudioItem getAudioItem(final String newId, final String newParentId, final Res... resources)
    {
        org.fourthline.cling.support.model.item.AudioBroadcast newBroadcast = new org.fourthline.cling.support.model.item.AudioBroadcast(newId, newParentId, getTitle(), null, resources);
        newBroadcast.setChannelNr(mChannel);
        newBroadcast.setRadioBand(mRadioBand);
        newBroadcast.setRadioCallSign(mRadioCallSign);
        newBroadcast.setRadioStationID(mRadioStationId);
        newBroadcast.setRegion(mRegion);
        return newBroadcast;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Reads band, call sign, station id, region and then channel, mirroring writeToParcel after
     * the parent's fields.
     */
    public AudioBroadcast(Parcel in)
    {
        super(in);
        mRadioBand = in.readString();
        mRadioCallSign = in.readString();
        mRadioStationId = in.readString();
        mRegion = in.readString();
        mChannel = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(mRadioBand);
        dest.writeString(mRadioCallSign);
        dest.writeString(mRadioStationId);
        dest.writeString(mRegion);
        dest.writeInt(mChannel);
    }

}
