/*
 * Models an item owned by a media source device as an id, a title, the owning device and a sorted
 * list of candidate image URIs, and picks the URI that best fits a requested size. The list is
 * filled from DIDL album-art properties or from a remote device's icons, then sorted so scaleable
 * URIs come first and the rest follow by ascending width. getImageUri walks that order. A local
 * source with no match falls back to a URL on the running MediaServer. A Parcel carries the device
 * id, id, title and URI list in that order, and the device is resolved again through
 * DockShareManager.findDevice.
 */
package com.fenvivan.dockandshare.Models.MediaSource;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.device.MediaSourceDevice;
import com.fenvivan.dockandshare.server.MediaServer;
import com.fenvivan.dockandshare.media.ImageRequest;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.support.model.DIDLAttribute;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.DIDLObject.Property;

public abstract class MediaSourceObject implements Parcelable
{

    private final static String MIME_TYPE_PNG  = "image/png";

    private final static String MIME_TYPE_JPG = "image/jpeg";

    /**
     * Owning device; equality, hashing and parcelling go through its id.
     */
    private MediaSourceDevice mMediaSource = null;

    private String mId = null;

    private String mTitle = null;

    /**
     * Candidate image URIs in getSortValue order, or null when none were loaded; copies and
     * setImageUriInfoFromObject share one list instance.
     */
    private ArrayList<UriInfo> mImageUris = null;

    /**
     * Only setImageUriInfoFromObject takes this lock; reads in getImageUri do not.
     */
    private final Object mImageLock = new Object();

    public MediaSourceObject(MediaSourceDevice source, String id, String title)
    {
        mMediaSource = source;
        mId = id;
        mTitle = title;
    }

    public MediaSourceObject(MediaSourceDevice source, DIDLObject in)
    {
        this(source, in.getId(), in.getTitle());
        // Album-art URIs are read only for remote sources; local items get their image from the
        // local MediaServer fallback in getImageUri.
        if (!mMediaSource.isLocal())
        {
            loadAlbumArtUris(in);
        }

    }

    public MediaSourceObject(MediaSourceDevice src, RemoteDevice dev)
    {
        this(src, src.getId(), src.getName());
        Icon[] icons = dev.getIcons();
        if (icons != null)
        {
            mImageUris = new ArrayList<UriInfo>(icons.length);
            for (Icon icon : icons)
            {
                // A missing MIME type stays null, so such an icon never wins the PNG tie-break in
                // getImageUri.
                String mimeType = (icon.getMimeType() == null) ? null : icon.getMimeType().toString();
                Dimension d = new Dimension(icon.getWidth(), icon.getHeight(), mimeType);
                // Icon URIs may be relative, so they are resolved against the device's own URL
                // before being stored.
                URL imageUrl = dev.normalizeURI(icon.getUri());
                mImageUris.add(new UriInfo(imageUrl, d));
            }
            sortImageList();
        }

    }

    public MediaSourceObject(MediaSourceObject obj)
    {
        this(obj.getMediaSource(), obj.getId(), obj.getTitle());
        // Shares the same list instance rather than building a new one, so both objects see the
        // same candidates.
        mImageUris = obj.mImageUris;
    }

    public MediaSourceObject(Parcel in)
    {
        // Java evaluates arguments left to right, so the three strings are read in the same order
        // writeToParcel wrote them: device id, item id, title.
        this(DockShareManager.findDevice(in.readString()), in.readString(), in.readString());

        // writeToParcel always writes a list, so after unparcelling this is an empty list rather
        // than null when there were no images.
        mImageUris = in.readArrayList(UriInfo.class.getClassLoader());

    }

    /**
     * Defaults to the item id; it also forms part of the local fallback image URL.
     */
    public String getBitmapId()
    {
        return getId();
    }

    public abstract int getBitmapType();

    public MediaSourceDevice getMediaSource()
    {
        return mMediaSource;
    }

    public String getId()
    {
        return mId;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String title) { mTitle = title; }

    public String getDeviceID()
    {
        // Null when there is no owning device, which equals and hashCode treat as a valid value.
        return (getMediaSource() == null) ? null : getMediaSource().getId();
    }

    public boolean onThisDevice()
    {
        return getMediaSource().isLocal();
    }

    public void loadImageToView(ImageView view)
    {
        // Uses the view's layout-param width and height as the requested image size.
        loadImageToView(view, view.getLayoutParams().width, view.getLayoutParams().height);
    }

    public void loadImageToView(ImageView view, int width, int height)
    {
        new ImageRequest.Builder(view,this).setSize(width, height).execute();
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mMediaSource.getId());
        dest.writeString(mId);
        dest.writeString(mTitle);
        // An empty list is written in place of null so the reading side always finds a list at
        // this position.
        dest.writeList((mImageUris == null) ? new ArrayList<UriInfo>(1) : mImageUris);
    }

    public static boolean equals(MediaSourceObject obj1, MediaSourceObject obj2)
    {
        if (obj1 == null) return (obj2 == null);
        else return obj1.equals(obj2);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null) return false;

        // Requires the exact same runtime class, so a DeviceIcon never equals an object of another
        // subclass even when ids match.
        if (!(o.getClass().equals(this.getClass()))) return false;
        if (!(o instanceof MediaSourceObject)) return false;

        MediaSourceObject obj = (MediaSourceObject) o;

        // An object with a null id equals nothing but itself; otherwise the device ids must both
        // be null or be equal.
        if (obj.getId() != null && obj.getId().equals(this.getId()))
        {
            return (obj.getDeviceID() == null) ? this.getDeviceID() == null : obj.getDeviceID().equals(this.getDeviceID());
        } else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // Combines the same two fields equals compares, so equal objects hash alike.
        int result = 31 * ((getId() != null) ? getId().hashCode() : 0);
        return result + ((getDeviceID() != null) ? getDeviceID().hashCode() : 0);
    }

    public void setImageUriInfoFromObject(MediaSourceObject objWithUris){
        synchronized (mImageLock){
            this.mImageUris = objWithUris.mImageUris;
        }
    }

    public Uri getImageUri(int width, int height)
    {
        Uri result = null;
        if (mImageUris != null)
        {
            int bestDistance = Integer.MAX_VALUE;

            // Relies on the sorted order: a scaleable entry, with sort value 0, comes first and is
            // used at once. Otherwise widths rise, so the distance falls and then grows. For a
            // request of width 500 with widths 160, 640 and 1024, the distances are 340, 140 and
            // 524, so the loop picks 640 and stops at 1024.
            for (UriInfo inf : mImageUris)
            {
                if (inf.isScaleable())
                {
                    result = inf.getUriWithScale(width, height);
                    break;
                }
                int distance = Math.abs(inf.dimen.width - width);
                if (distance < bestDistance)
                {
                    bestDistance = distance;
                    result = inf.getUri();
                } else if (distance == bestDistance)
                {
                    // On a tie the later entry replaces the earlier one only if it is PNG. For
                    // width 400, a 160 JPEG and a 640 PNG are both 240 away, so the PNG is
                    // returned.
                    if (MIME_TYPE_PNG.equals(inf.dimen.mimeType))
                    {
                        result = inf.getUri();
                        continue;
                    }
                } else
                {
                    break;
                }
            }
        }
        // With no stored URI, a local item is served by the running MediaServer; if the server is
        // missing or stopped, the result stays null.
        if (result == null && getMediaSource().isLocal())
        {
            MediaServer svr = MediaServer.getExistingInstance();
            if (svr != null && svr.isRunning())
            {
                String addr = svr.getAddress().getHostAddress();
                int port = svr.getPort();

                result = getLocalImageUriForRemotePlayback(addr, port);
            }
        }
        return result;
    }


    private Uri getLocalImageUriForRemotePlayback(String addr, int port){
        return Uri.parse("http://" + addr + ":" + port +"/" + getBitmapId() + "albumart");
    }

    private void loadAlbumArtUris(DIDLObject in)
    {
        @SuppressWarnings("unchecked") Property<URI>[] props = in.getProperties(Property.UPNP.ALBUM_ART_URI.class);
        if (props != null && props.length > 0)
        {
            mImageUris = new ArrayList<UriInfo>(props.length);
            for (Property<URI> pv : props)
            {
                // Properties without a URI value are skipped, so the list can end up shorter than
                // props, or even empty.
                if (pv.getValue() == null) continue;

                String profileId = null;
                Property<DIDLAttribute> profileAttribute = pv.getAttribute("profileID");
                if (profileAttribute != null)
                {
                    // If reading the attribute fails, profileId stays null and the entry gets the
                    // default size.
                    try
                    {
                        profileId = profileAttribute.getValue().getValue();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                mImageUris.add(new UriInfo(pv.getValue(), getDimensionFromAttribute(profileId)));
            }
            sortImageList();
        }
    }

    private void sortImageList()
    {
        Comparator<UriInfo> co = new Comparator<UriInfo>()
        {
            @Override
            public int compare(UriInfo lhs, UriInfo rhs)
            {
                // Ascending by sort value: scaleable entries (0) first, then fixed-size entries
                // from narrowest to widest, which is the order getImageUri's early exit needs.
                return lhs.getSortValue() - rhs.getSortValue();
            }
        };
        Collections.sort(mImageUris,co);

    }

    private Dimension getDimensionFromAttribute(String attrId)
    {
        // The profile names are matched case-insensitively; a null or unknown profile gets the
        // 160x160 default with no MIME type.
        Dimension result = null;
        if (attrId != null)
        {
            if (attrId.equalsIgnoreCase("JPEG_TN"))
            {
                //Thumbnail
                result = new Dimension(160, 160, MIME_TYPE_JPG);
            } else if (attrId.equalsIgnoreCase("PNG_TN"))
            {
                //Thumbnail
                result = new Dimension(160, 160, MIME_TYPE_PNG);
            } else if (attrId.equalsIgnoreCase("JPEG_SM"))
            {
                //Small Image size
                result = new Dimension(640, 480, MIME_TYPE_JPG);
            } else if (attrId.equalsIgnoreCase("PNG_SM"))
            {
                //Small Image size
                result = new Dimension(640, 480, MIME_TYPE_PNG);
            } else if (attrId.equalsIgnoreCase("JPEG_MED"))
            {
                //Medium Image size
                result = new Dimension(1024, 768, MIME_TYPE_JPG);
            } else if (attrId.equalsIgnoreCase("PNG_MED"))
            {
                //Medium Image size
                result = new Dimension(1024, 768, MIME_TYPE_PNG);
            } else if (attrId.equalsIgnoreCase("JPEG_LRG"))
            {
                //Large Image size
                result = new Dimension(4096, 4096, MIME_TYPE_JPG);
            } else if (attrId.equalsIgnoreCase("PNG_LRG"))
            {
                //Large Image size
                result = new Dimension(4096, 4096, MIME_TYPE_PNG);
            } else if (attrId.equalsIgnoreCase("JPEG_SM_ICO"))
            {
                //Small Icon size
                result = new Dimension(48, 48, MIME_TYPE_JPG);
            } else if (attrId.equalsIgnoreCase("PNG_SM_ICO"))
            {
                //Small Icon size
                result = new Dimension(48, 48, MIME_TYPE_PNG);
            } else if (attrId.equalsIgnoreCase("JPEG_LRG_ICO"))
            {
                //Large Icon size
                result = new Dimension(120, 120, MIME_TYPE_JPG);
            } else if (attrId.equalsIgnoreCase("PNG_LRG_ICO"))
            {
                //Large Icon size
                result = new Dimension(120, 120, MIME_TYPE_PNG);
            }
        }
        if (result == null)
        {
            result = new Dimension(160, 160, null);
        }
        return result;
    }

    private static class Dimension
    {
        public int width = 0;
        public int height = 0;
        public String mimeType = null;

        public Dimension(int w, int h, String mimeType)
        {
            width = w;
            height = h;
            this.mimeType = mimeType;
        }
    }

    public String getAssistantContentDescription(){
        return null;
    }

    private static class UriInfo implements Parcelable
    {
        public static final Creator<UriInfo> CREATOR = new Creator<UriInfo>()
        {
            @Override
            public UriInfo createFromParcel(Parcel source)
            {
                return new UriInfo(source);
            }

            @Override
            public UriInfo[] newArray(int size)
            {
                return new UriInfo[size];
            }
        };
        private String mUriString = null;
        private boolean mScaleable = false;
        public Dimension dimen = null;


        public UriInfo(String s, Dimension d)
        {
            // Detects a trailing "?scale=<w>x<h>" query, matched case-insensitively. For
            // "img.jpg?scale=300x200" the stored string becomes "img.jpg" and the entry is marked
            // scaleable, so any size can be requested later.
            Pattern pt = Pattern.compile("\\?scale=\\d+x\\d+$", Pattern.CASE_INSENSITIVE);

            Matcher m = pt.matcher(s);
            mScaleable = m.find();

            if (mScaleable)
            {
                //Cut off scale extension
                mUriString = m.replaceFirst("");
            } else
            {
                mUriString = new String(s);
            }
            dimen = d;
        }

        public UriInfo(URI uri, Dimension d)
        {
            this(uri.toString(), d);
        }

        public UriInfo(URL uri, Dimension d)
        {
            this(uri.toString(), d);
        }

        public boolean isScaleable()
        {
            return mScaleable;
        }

        public Uri getUri()
        {
            if (isScaleable())
            {
                // A scaleable entry asked for without a size is requested at 160x160.
                return getUriWithScale(160, 160);
            }
            return Uri.parse(mUriString);
        }

        public Uri getUriWithScale(int w, int h)
        {
            String suffix = "?scale=";
            // Uses the larger side for both dimensions, so w=300 and h=200 give "?scale=300x300".
            w = (w > h) ? w : h;
            return Uri.parse(mUriString + suffix + w + "x" + w);
        }

        public UriInfo(Parcel in)
        {
            mUriString = in.readString();
            mScaleable = (in.readByte() == 1);
            // Reads width, then height, then MIME type, left to right, matching the order
            // writeToParcel writes them.
            dimen = new Dimension(in.readInt(), in.readInt(), in.readString());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(mUriString);
            dest.writeByte((byte) (mScaleable ? 1 : 0));
            dest.writeInt(dimen.width);
            dest.writeInt(dimen.height);
            dest.writeString(dimen.mimeType);

        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        public int getSortValue()
        {
            // Scaleable entries sort as 0 so they come before any fixed-size entry.
            return (mScaleable) ? 0 : dimen.width;
        }




    }



}
