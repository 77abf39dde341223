/*
 * Holds the shared state of browsable media-source containers: a reported child count, a
 * searchable flag, an optional list of loaded child objects and a selected index. Subclasses
 * supply the subtitle and add their own fields. They call these constructors first and append to
 * the parcel after this class writes its count and flag. Only the count and flag are parceled, so
 * loaded content and selection are reset to null and 0 on unparceling. Songs are requested from
 * the owning MediaSourceDevice, either synchronously through getAudioItems or asynchronously
 * through getSongsAsync.
 */
package com.fenvivan.dockandshare.Models.MediaSource.Container;

import android.content.Context;
import android.os.Parcel;

import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.device.MediaSourceDevice;
import com.fenvivan.dockandshare.media.QueuedTask;

import java.util.ArrayList;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.container.Container;

/*
* A media source object that holds child objects.
 */
public abstract class MediaSourceContainer extends MediaSourceObject
{
    /**
     * Child count as reported when the container was created; incrementChildCount raises it by
     * one, and it is parceled.
     */
    private int mChildCount;
    private boolean mSearchable;
    /**
     * Loaded children, or null when nothing has been loaded or after clearContent.
     */
    private ArrayList<MediaSourceObject> mContent;
    private int mSelectedItem;

    public boolean isSearchable()
    {
        return mSearchable;
    }

    public void incrementChildCount()
    {
        mChildCount++;
    }

    public void setContent(final ArrayList<MediaSourceObject> content)
    {
        mContent = content;
    }

    public ArrayList<MediaSourceObject> getContent()
    {
        return mContent;
    }

    public void setSelectedItem(final int selectedItem)
    {
        mSelectedItem = selectedItem;
    }

    public int getSelectedItem()
    {
        return mSelectedItem;
    }

    public void setSearchable(final boolean searchable)
    {
        mSearchable = searchable;
    }

    public abstract String getSubTitle(final Context context);



    /**
     * Reads the child count and then a byte where 1 means searchable, matching the order in
     * writeToParcel; content and selection are not in the parcel.
     */
    public MediaSourceContainer(Parcel in)
    {
        super(in);
        mChildCount = 0;
        mSearchable = false;
        mContent = null;
        mSelectedItem = 0;
        mChildCount = in.readInt();
        mSearchable = in.readByte() == 1;
    }


    public MediaSourceContainer(MediaSourceDevice mediaSource, final String id, String title, int childCount, boolean searchable)
    {
        super(mediaSource, id, title);
        mChildCount = 0;
        mSearchable = false;
        mContent = null;
        mSelectedItem = 0;
        mChildCount = childCount;
        mSearchable = searchable;
    }

    /**
     * Only a Container source supplies a child count and searchable flag. Any other DIDL object,
     * or a null count, gives a count of 0 and not searchable.
     */
    public MediaSourceContainer(MediaSourceDevice mediaSource, DIDLObject item)
    {
        super(mediaSource, item);

        mChildCount = 0;
        mSearchable = false;
        mContent = null;
        mSelectedItem = 0;

        Integer count = null;

        if(item instanceof Container)
        {
            final Container c = (Container)item;
            count = c.getChildCount();
            mSearchable = c.isSearchable();

        }

        mChildCount = count != null ? count : 0;
    }

    /**
     * Defaults searchable to true.
     */
    public MediaSourceContainer(MediaSourceDevice mediaSource, final String id, String title, int childCount)
    {
        this(mediaSource, id, title, childCount, true);
    }

    /**
     * Drops the loaded children and resets the selection to index 0.
     */
    public void clearContent()
    {
        setContent(null);
        setSelectedItem(0);
    }

    // Fetches the songs synchronously; falls back to the items of the loaded content
    public ArrayList<MediaSourceItem> getAudioItems(int offset, int count)
    {
        // Filled by the callback; the variable is final so the anonymous callback can add to it.
        final ArrayList<MediaSourceItem> items = new ArrayList<>(count);

        QueuedTask.ResponseCallback callback = new QueuedTask.ResponseCallback() {
            @Override
            public String getSourceId() {
                return null;
            }

            @Override
            public void onComplete(ServerResponse response) {
                if (response != null && response.mediaSourceItems != null){
                    items.addAll(response.mediaSourceItems);
                }
            }
        };

        // The size check below reads items right after execute returns, so it relies on the
        // callback having already added the response items.
        getMediaSource().getContainerSongs(this, offset, count, callback).execute(QueuedTask.PRIORITY_EXECUTE_SERIALLY);

        // When the request returned nothing, the children already in getContent are used instead.
        // Only MediaSourceItem entries are kept and other objects, such as containers, are
        // skipped. Offset and count do not apply to this fallback.
        if(items.size() == 0)
        {
            final ArrayList<MediaSourceObject> content = getContent();

            if(content != null)
            {
                // Loops over a copy rather than over the list stored by setContent.
                final ArrayList<MediaSourceObject> snapshot = new ArrayList<>(content);

                for(final MediaSourceObject obj : snapshot)
                {
                    if(obj instanceof MediaSourceItem)
                    {
                        items.add((MediaSourceItem)obj);
                    }
                }
            }
        }

        return items;
    }

    /**
     * Returns whatever startAsync returns; results arrive through the given callback.
     */
    public QueuedTask getSongsAsync(int offset, int count, QueuedTask.ResponseCallback callback) {
        QueuedTask task = getMediaSource().getContainerSongs(this, offset, count, callback);
        return task.startAsync();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeInt(mChildCount);
        dest.writeByte(mSearchable ? (byte)1 : (byte)0);
    }

    public int getChildCount()
    {
        return mChildCount;
    }
}
