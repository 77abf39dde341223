/*
 * Models an audio track by adding album, artist, their ids and a track number to MediaSourceItem.
 * A Song is built from explicit values, from a bare URI with placeholder labels, from a Cling
 * MusicTrack found on a UPnP server, by copying, or from a Parcel. Going out, getAudioItem builds
 * a MusicTrack and getCustomXMLDescMeta builds the XML document that the MusicTrack constructor
 * reads back, so album and artist ids survive a round trip between devices. writeToParcel and
 * Song(Parcel) must handle the fields in the same order, each after the superclass part.
 */
package com.fenvivan.dockandshare.Models.MediaSource.Item;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.DeviceInfo;
import com.fenvivan.dockandshare.device.MediaSourceDevice;

import java.net.URI;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.fourthline.cling.support.model.DescMeta;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.AudioItem;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Song extends MediaSourceItem implements android.os.Parcelable {
	/**
	 * Android uses this creator to rebuild a Song from a Parcel through Song(Parcel) and to
	 * allocate typed arrays.
	 */
	public static final android.os.Parcelable.Creator< Song > CREATOR = new android.os.Parcelable.Creator< Song >() {
		@Override
		public Song createFromParcel( Parcel parcel ) {
			return new Song( parcel );
		}

		@Override
		public Song[] newArray( int i ) {
			return new Song[ i ];
		}
	};

	/**
	 * The namespace has to match exactly: the MusicTrack constructor compares it as a string, and
	 * getCustomXMLDescMeta writes it. The element names below are shared by the same two methods.
	 */
	private static final String DESC_META_URI = "urn:fenvivan-dockandshare-song:metadata-1-0/";
	private static final String DESC_METADATA_ALBUMID = "albumId";
	private static final String DESC_METADATA_ARTISTID = "artistId";

	private String album;
	private String albumID;
	private String artist;
	private String artistID;
	private int trackNbr;

	public Song( MediaSourceDevice source, String id, String album, String albumID, String artist, String artistID, String title, long duration, int trackNbr, long size, String mimeType, String filePath ) {
		super( source, id, title, size, duration, mimeType, filePath );
		this.album = album;
		this.albumID = albumID;
		this.artist = artist;
		this.artistID = artistID;

		this.trackNbr = trackNbr;
	}

	/**
	 * Fallback for a bare URI string. The device is looked up from the URI, the URI is passed to
	 * the superclass twice, and album and artist ids are set to "-1".
	 */
	private Song( String fileUri ) {
		super( DockShareManager.findDevice( fileUri ), fileUri, "Uknown Audio Title", "Unknown Media", fileUri );
		this.album = "Unknown Album";
		this.albumID = "-1";
		this.artist = "Unknown Artist";
		this.artistID = "-1";
		this.trackNbr = 0;
	}

	/**
	 * Missing album or artist names become "Unknown". The ids default to those names and are
	 * replaced by the albumId and artistId text from the first descriptor in DESC_META_URI whose
	 * metadata is a DOM Document. A missing original track number becomes 0.
	 */
	public Song( MusicTrack track, MediaSourceDevice mediaSource ) {
		super( mediaSource, track );
		this.album = track.getAlbum();
		if( this.album == null ) { this.album = "Unknown"; }
		// With no custom descriptor the album name doubles as its id, so tracks sharing an album
		// name share an id.
		this.albumID = this.album;
		if( track.getFirstArtist() != null ) {
			this.artist = track.getFirstArtist().getName();
		}
		if( this.artist == null ) { this.artist = "Unknown"; }
		this.artistID = this.artist;
		List< DescMeta<?> > metaList = track.getDescMetadata();
		if( metaList != null ) {
			for( DescMeta m : metaList ) {
				if( m.getNameSpace() != null && m.getNameSpace().toString().equals( DESC_META_URI ) && m.getMetadata() instanceof Document ) {
					Document doc = ( Document ) m.getMetadata();
					NodeList nList = doc.getElementsByTagName( DESC_METADATA_ALBUMID );
					if( nList != null && nList.getLength() > 0 ) { albumID = nList.item( 0 ).getTextContent(); }
					nList = doc.getElementsByTagName( DESC_METADATA_ARTISTID );
					if( nList != null && nList.getLength() > 0 ) { artistID = nList.item( 0 ).getTextContent(); }
					// Only the first matching descriptor is read; later ones are ignored.
					break;
				}
			}
		}
		if( track.getOriginalTrackNumber() != null ) {
			trackNbr = track.getOriginalTrackNumber();
		}
		else {
			trackNbr = 0;
		}
	}

	public Song( Song source ) {
		super( source );
		this.album = source.album;
		this.albumID = source.albumID;
		this.artist = source.artist;
		this.artistID = source.artistID;

		this.trackNbr = source.trackNbr;
	}

	public static Song getUnknownSongFromUriString( String uriString ) {
		return new Song( uriString );
	}

	@Override
	public AudioItem getAudioItem( String id, String parentId, Res... contentUri ) {

		// The artist is passed twice, as creator and as artist. The track number is the value from
		// getTrackNbr, so stored values of 1000 or more go out reduced modulo 1000.
		MusicTrack track = new MusicTrack( id, parentId, getTitle(), getArtist(), getAlbum(), getArtist(), contentUri );
		track.setOriginalTrackNumber( getTrackNbr() );

		return track;
	}

	@Override
	public DescMeta getCustomXMLDescMeta() {
		Document nodeTree = null;
		boolean success = true;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			nodeTree = builder.newDocument();
			Element rootElement = nodeTree.createElementNS( DESC_META_URI, "DsCustomData" );
			nodeTree.appendChild( rootElement );
			Element albumDataNode = nodeTree.createElement( DESC_METADATA_ALBUMID );
			albumDataNode.appendChild( nodeTree.createTextNode( getAlbumId() ) );
			rootElement.appendChild( albumDataNode );
			Element artistDataNode = nodeTree.createElement( DESC_METADATA_ARTISTID );
			artistDataNode.appendChild( nodeTree.createTextNode( getArtistId() ) );
			rootElement.appendChild( artistDataNode );
		}
		catch( Exception e ) {
			e.printStackTrace();
			success = false;
		}

		if( success ) {
			return new DescMeta< Document >( "songDesc", "Document", URI.create( DESC_META_URI ), nodeTree );
		}

		return null;
	}

	@Override
	public MediaSourceItem clone() {
		return new Song( this );
	}

	@Override
	public int getBitmapType() {
		return 1;
	}

	@Override
	public String getSubTitle() {
		String subTitle = getArtist();
		// The artist is kept unless it is null or equals "unknown" in any case, such as the
		// "Unknown" set by the MusicTrack constructor. It is replaced only when a non-empty
		// description exists.
		if( ( subTitle == null || subTitle.equalsIgnoreCase( "unknown" ) ) && getDescription() != null && !getDescription().equals( "" ) ) { subTitle = getDescription(); }
		return subTitle;
	}

	@Override
	public String getBitmapId() {
		// Artwork for UPnP device sources is keyed by the item id. For other sources it is keyed
		// by the album id, so tracks of one album share one key.
		MediaSourceDevice source = getMediaSource();
		if( source != null && source.getDeviceType() == DeviceInfo.TYPE_UPNP_DEVICE ) { return getId(); }
		return albumID;
	}

	public String getAlbum() {
		return album;
	}

	public String getAlbumId() {
		return albumID;
	}

	public String getArtistId() {
		return artistID;
	}

	public String getArtist() {
		return artist;
	}

	public int getTrackNbr() {
		// Stored numbers of 1000 or more are reduced modulo 1000. For example, 2005 becomes 5 and
		// 999 stays 999.
		int tNbr;
		if( trackNbr >= 1000 ) {
			tNbr = trackNbr % 1000;
		}
		else {
			tNbr = trackNbr;
		}
		return tNbr;
	}

	@Override
	public String getAssistantContentDescription() {
		String description = null;
		try {
			JSONObject object = new JSONObject();
			object.put( "@type", "MusicRecording" );
			object.put( "name", getTitle() );

			description = object.toString();
		}
		catch( JSONException e ) {
			e.printStackTrace();
		}

		return description;
	}

	public Song( Parcel parcel ) {
		// The reads must mirror writeToParcel: first the superclass fields, then albumID,
		// artistID, trackNbr, album and artist.
		super( parcel );
		albumID = parcel.readString();
		artistID = parcel.readString();
		trackNbr = parcel.readInt();
		album = parcel.readString();
		artist = parcel.readString();
	}

	@Override
	public void writeToParcel( android.os.Parcel dest, int flags ) {
		// The superclass writes first because Song(Parcel) reads through super(parcel) before its
		// own fields.
		super.writeToParcel( dest, flags );
		dest.writeString( albumID );
		dest.writeString( artistID );
		dest.writeInt( trackNbr );
		dest.writeString( album );
		dest.writeString( artist );
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
