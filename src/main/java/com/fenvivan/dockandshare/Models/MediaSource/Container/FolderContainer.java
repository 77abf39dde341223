/*
 * Represents a generic folder container from a media source, with no state beyond what
 * MediaSourceContainer holds. It can be built from a UPnP Container, from an id, title and child
 * count with searchability either defaulting to true or given explicitly, or from a Parcel.
 */
package com.fenvivan.dockandshare.Models.MediaSource.Container;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.device.MediaSourceDevice;

import org.fourthline.cling.support.model.container.Container;

public class FolderContainer extends MediaSourceContainer implements Parcelable
{
    public static final Parcelable.Creator<FolderContainer> CREATOR = new Parcelable.Creator<FolderContainer>()
    {
        public FolderContainer createFromParcel(Parcel source)
        {
            return new FolderContainer(source);
        }

        public FolderContainer[] newArray(int size)
        {
            return new FolderContainer[size];
        }
    };

    public FolderContainer(Container container, MediaSourceDevice mediaSource)
    {
        super(mediaSource, container);
    }

    public FolderContainer(String objectId, String title, int childCount, MediaSourceDevice mediaSource)
    {
        super(mediaSource, objectId, title, childCount);
    }

    public FolderContainer(String objectId, String title, int childCount, MediaSourceDevice mediaSource, boolean searchable)
    {
        super(mediaSource, objectId, title, childCount, searchable);
    }

    @Override
    public int getBitmapType()
    {
        return 5;
    }

    /**
     * Returns the fixed id "1" for every folder, so all folders share one bitmap id.
     */
    @Override
    public String getBitmapId()
    {
        return "1";
    }

    /**
     * Quantity 1 selects the singular form of the folder plural resource.
     */
    @Override
    public String getSubTitle(final Context context)
    {
        return context.getResources().getQuantityString(R.plurals.folder, 1);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public FolderContainer(Parcel in)
    {
        super(in);
    }

}
