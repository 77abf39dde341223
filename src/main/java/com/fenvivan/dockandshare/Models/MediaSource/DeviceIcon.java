/*
 * Wraps a media source device itself as a MediaSourceObject so the device can be shown with an
 * image and passed between components in a Parcel. Identity comes from the device's id and name,
 * and images come from the UPnP remote device's icons when that constructor is used.
 */
package com.fenvivan.dockandshare.Models.MediaSource;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvivan.dockandshare.device.MediaSourceDevice;
import com.fenvivan.dockandshare.device.UpnpMediaSource;

import org.fourthline.cling.model.meta.RemoteDevice;

public class DeviceIcon extends MediaSourceObject
{
    public static final Parcelable.Creator<DeviceIcon> CREATOR = new Parcelable.Creator<DeviceIcon>()
    {
        public DeviceIcon createFromParcel(Parcel in)
        {
            return new DeviceIcon(in);
        }

        public DeviceIcon[] newArray(int size)
        {
            return new DeviceIcon[size];
        }
    };

    /**
     * Takes the id and title from the device itself and adds no image URIs, so getImageUri can
     * only fall back to the local server URL for a local device.
     */
    public DeviceIcon(MediaSourceDevice src)
    {
        super(src, src.getId(), src.getName());
    }

    /**
     * The icon list of the remote device becomes the candidate image URIs, sorted by the base
     * constructor.
     */
    public DeviceIcon(UpnpMediaSource src, RemoteDevice dev)
    {
        super(src, dev);
    }

    public DeviceIcon(Parcel in)
    {
        super(in);
    }


    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public int getBitmapType()
    {
        return 4;
    }

}
