/*
 * Wraps a UPnP audio book item with the names of its first contributor and first producer and a
 * date. The date is parsed from a yyyy-MM-dd string on import and shown as MM-dd-yy in the
 * subtitle. It is formatted back to yyyy-MM-dd when getAudioItem rebuilds a UPnP AudioBook, and
 * parceled as epoch milliseconds, with -1 standing for no date. clone goes through the copy
 * constructor.
 */
package com.fenvivan.dockandshare.Models.MediaSource.Item;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvivan.dockandshare.device.MediaSourceDevice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.fourthline.cling.support.model.Person;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.AudioItem;

public class AudioBook extends MediaSourceItem
{
    private String mContributor;
    private String mProducer;
    private Date mDate;
    public static final Parcelable.Creator<AudioBook> CREATOR = new Parcelable.Creator<AudioBook>()
    {
        public AudioBook createFromParcel(Parcel source)
        {
            return new AudioBook(source);
        }

        public AudioBook[] newArray(int size)
        {
            return new AudioBook[size];
        }
    };

    public AudioBook(Parcel in)
    {
        super(in);
        mContributor = null;
        mProducer = null;
        mDate = null;
        mContributor = in.readString();
        mProducer = in.readString();
        // -1 is the marker writeToParcel uses for a missing date.
        long date = in.readLong();
        mDate = date != -1 ? new Date(date) : null;
    }

    /**
     * Copies field values, so the copy refers to the same Date object as the source.
     */
    public AudioBook(AudioBook audioBook)
    {
        super(audioBook);
        mContributor = null;
        mProducer = null;
        mDate = null;
        mContributor = audioBook.mContributor;
        mProducer = audioBook.mProducer;
        mDate = audioBook.mDate;

    }

    public AudioBook(MediaSourceDevice mediaSource, org.fourthline.cling.support.model.item.AudioBook audioBook)
    {
        super(mediaSource, audioBook);
        mContributor = null;
        mProducer = null;
        mDate = null;

        // Each name is taken only when the matching first entry exists; otherwise it stays null.
        if(audioBook.getFirstContributor() != null)
            mContributor = audioBook.getFirstContributor().getName();

        if(audioBook.getFirstProducer() != null)
            mProducer = audioBook.getFirstProducer().getName();

        if(audioBook.getDate() != null)
        {
            try
            {
                // A date string that fails to parse leaves mDate null; the US locale keeps parsing
                // independent of the device locale.
                mDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(audioBook.getDate());
            } catch (Exception ignored) { }

        }
    }

    @Override
    public MediaSourceItem clone()
    {
        return new AudioBook(this);
    }

    /**
     * Appends only the parts that are set, in the order date, producer, contributor. With no date,
     * producer P and contributor C, the result is "Audio Book - Producer: P - Contributor: C".
     */
    @Override
    public String getSubTitle()
    {
        String ret = "Audio Book";

        if(mDate != null)
            ret += " - " + new SimpleDateFormat("MM-dd-yy", Locale.US).format(mDate);

        if(mProducer != null)
            ret += " - Producer: " + mProducer;

        if(mContributor != null)
            ret += " - Contributor: " + mContributor;

        return ret;
    }

    /**
     * The UPnP item gets the caller's new ids and resources and no creator. It also gets Person
     * wrappers built from the producer and contributor names, even when those names are null.
     */
    @Override
    public AudioItem getAudioItem(final String newId, final String newParentId, final Res... resources)
    {
        String sDate = mDate == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(mDate);
        return new org.fourthline.cling.support.model.item.AudioBook(newId, newParentId, getTitle(), null, new Person(mProducer), new Person(mContributor), sDate, resources);
    }

    @Override
    public int getBitmapType()
    {
        return 7;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(mContributor);
        dest.writeString(mProducer);
        dest.writeLong(mDate == null ? -1 : mDate.getTime());
    }
}
