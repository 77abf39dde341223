package com.fenvivan.dockandshare.Models.MediaSource.Item;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.playback.DeviceController;
import com.fenvivan.dockandshare.device.MediaSourceDevice;
import com.fenvivan.dockandshare.server.MediaServer;
import com.fenvivan.dockandshare.upnp.DidlContentParser;
import com.fenvivan.dockandshare.media.MessageCodec;
import com.fenvivan.dockandshare.media.MediaUtils;
import com.fenvivan.dockandshare.upnp.StorageDidlParser;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.fourthline.cling.support.model.DIDLAttribute;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.DescMeta;
import org.fourthline.cling.support.model.Protocol;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.dlna.DLNAFlags;
import org.fourthline.cling.support.model.dlna.DLNAFlagsAttribute;
import org.fourthline.cling.support.model.item.AudioItem;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class MediaSourceItem extends MediaSourceObject {

	private static final String			DEBUG_TAG = MediaSourceItem.class.getSimpleName();
	/**
	 * The namespace and element name are written by getCustomDescMeta and matched by the AudioItem
	 * constructor; changing either breaks recovering the extension from XML this class produced.
	 */
	private static final String			DESC_META_URI = "urn:fenvivan-dockandshare-mediasourceitem:metadata-1-0/";
	private static final String			DESC_METADATA_FILE_EXT = "fileExt";
	
	public MediaSourceItem(MediaSourceDevice mediaSourceDevice, String id, String title, String desc, String url) {
		super(mediaSourceDevice, id, title);
		mDescription = desc;
		mResourceInfoList = new ArrayList<ResourceInfo>();
		addResourceFromUriString(url);
	}
	
	/**
	 * The id must be a decimal MediaStore id, because getLocalUri parses it with Long.parseLong
	 * and throws NumberFormatException otherwise. fileExt keeps only the text after its last dot:
	 * "song.mp3" gives "mp3", while "mp3" (index -1) or ".mp3" (index 0) leave mFileExt null.
	 */
	public MediaSourceItem(MediaSourceDevice mediaSourceDevice, String id, String title, long size, long duration, String mimeType, String fileExt) {
		super(mediaSourceDevice, id, title);
		mResourceInfoList = new ArrayList<ResourceInfo>(1);
		mResourceInfoList.add(new ResourceInfo(getLocalUri(), mimeType, size, duration));
		if (fileExt != null) {
			int lastDotIndex = fileExt.lastIndexOf(".");
			if (lastDotIndex > 0) {
				mFileExt = fileExt.substring(lastDotIndex + 1);
			}
		}
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	private Uri getLocalUri() {
		return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(getId()));
	}

	public boolean hasResourceInfo() {
		return mResourceInfoList.size() > 0;
	}

	/**
	 * Returns the first resource that isNative; if none is, the first resource in the list; if the
	 * list is empty, an empty ResourceInfo, so the result is never null.
	 */
	public ResourceInfo getNativeResourceInfo() {
		ResourceInfo nativeResource = null;
		for (ResourceInfo resourceInfo : mResourceInfoList) {
			if (resourceInfo.isNative()) {
				nativeResource = resourceInfo;
				break;
			}
			else if (nativeResource == null) {
				nativeResource = resourceInfo;
			}
		}
		if (nativeResource == null) {
			nativeResource = ResourceInfo.getEmptyResource();
		}
		return nativeResource;
	}
	
	public boolean containsResourceForUri(String uriString, DeviceController deviceController) {
		if (uriString != null) {
			if (onThisDevice() && !deviceController.isLocalDevice()) {
				setContentUriForRemotePlayback();
			}
			
			for (ResourceInfo resourceInfo : mResourceInfoList) {
				if (resourceInfo.getUri() != null && uriString.equals(resourceInfo.getUri().toString())) {
					return true;
				}
			}
		}
		return false;
	}
	
	public ResourceInfo getResourceInfoForRenderer(DeviceController deviceController) {
		if (onThisDevice() && deviceController.isLocalDevice()) {
			mResourceInfoList.get(0).setUri(getLocalUri());
		}
		else if (onThisDevice()) {
			setContentUriForRemotePlayback();
		}
		
		ResourceInfo resourceInfo = null;
		// Starting below zero lets even a resource scoring 0 be chosen; only an empty list leaves
		// resourceInfo null.
		int resourceScoreMax = -1;
		for (ResourceInfo currentResourceInfo : mResourceInfoList) {
			int currentScore = getResourceScore(currentResourceInfo, deviceController); 
			if (currentScore > resourceScoreMax) {
				resourceInfo = currentResourceInfo;
				resourceScoreMax = currentScore;
			}
		}
		
		if (resourceInfo == null) {
			resourceInfo = ResourceInfo.getEmptyResource();
		}
		return resourceInfo;
	}
	
	private int getResourceScore(ResourceInfo resourceInfo, DeviceController deviceController) {
		int score = 0;
		if (resourceInfo.isAudioMimeType()) {
			score += 1000;
		}
		if (deviceController.supportsSource(resourceInfo.getMimeType())) {
			score += 100;
		}
		if (resourceInfo.isNative()) {
			score += 10;
		}
		if (resourceInfo.isSeekable()) {
			score += 1;
		}
		return score;
	}
	
	public void addResourceFromUriString(String uriString) {
		mResourceInfoList.add(ResourceInfo.fromUriString(uriString));
	}

	/**
	 * Does nothing unless the item's source is local and a MediaServer instance exists and is
	 * running, so the previous URI stays in place otherwise.
	 */
	public void setContentUriForRemotePlayback() {
		if (getMediaSource().isLocal()) {
			// Get WebServer instance
			MediaServer mediaServer = MediaServer.getExistingInstance();
			if (mediaServer != null && mediaServer.isRunning()) {
				setRemoteContentUri(mediaServer.getAddress().getHostAddress(), mediaServer.getPort());
			}
		}
	}
	
	/**
	 * Reads the server address once for the whole batch; items from non-local sources are left
	 * untouched.
	 */
	public static void setContentUriForRemotePlayback(ArrayList<? extends MediaSourceItem> mediaSourceItems) {
		// Get WebServer instance
		MediaServer mediaServer = MediaServer.getExistingInstance();
		if (mediaServer != null && mediaServer.isRunning()) {
			for (MediaSourceItem mediaSourceItem : mediaSourceItems) {
				if (mediaSourceItem.getMediaSource().isLocal()) {
					mediaSourceItem.setRemoteContentUri(mediaServer.getAddress().getHostAddress(), mediaServer.getPort());
				}
			}
		}
	}
	
	private void setRemoteContentUri(String host, int port) {
		StringBuilder builder = new StringBuilder();
		builder.append("http://");
		builder.append(host);
		builder.append(":");
		builder.append(port);
		builder.append("/");
		builder.append(getId());
		if (mFileExt != null) {
			builder.append(".");
			builder.append(mFileExt);
		}
		mResourceInfoList.get(0).setUri(Uri.parse(builder.toString()));
	}
	
	@Override
	public String toString() {
		return (getId() + " - " + getTitle() + " - " + mFileExt);
	}
	
	/**
	 * Serialises this object with the codec's Gson and re-parses the text as a JSONObject; any
	 * parse failure is printed and yields null.
	 */
	public JSONObject toJSONObject() {
		String json = MessageCodec.createGson().toJson(this);
		if (json != null) {
			try {
				return new JSONObject(json);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Always deserialises as Song, whatever concrete subclass produced the JSON; null input or a
	 * parse failure gives null.
	 */
	public static MediaSourceItem fromJSONObject(JSONObject jsonObject) {

		if (jsonObject != null) {
			String json = jsonObject.toString();
			if (json != null) {
				try {
					return MessageCodec.createGson().fromJson(json, Song.class);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * The literal "NOT_IMPLEMENTED" and null are treated as no metadata. The loop returns on its
	 * first pass, so only the first DIDL item is converted, and its parent id is used to look up
	 * the owning device.
	 */
	public static MediaSourceItem fromXml(String xml) {
		DIDLContent didl = null;
		if (xml != null && !"NOT_IMPLEMENTED".equals(xml)) {
			try {
				didl = DidlContentParser.parseWithRetry(xml, 1L);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		if (didl != null) {
			for (Item item : didl.getItems()) {
				MediaSourceDevice mediaSourceDevice = DockShareManager.findDevice(item.getParentID());
				if (org.fourthline.cling.support.model.item.AudioBook.CLASS.equals(item)) {
					return new AudioBook(mediaSourceDevice, new org.fourthline.cling.support.model.item.AudioBook(item));
				}
				else if (org.fourthline.cling.support.model.item.AudioBroadcast.CLASS.equals(item)) {
					return new AudioBroadcast(mediaSourceDevice, new org.fourthline.cling.support.model.item.AudioBroadcast(item));
				}
				else {
					return new Song(new MusicTrack(item), mediaSourceDevice);
				}
			}
		}
		return null;
	}

	public abstract MediaSourceItem						clone();

	public abstract String								getSubTitle();
	public abstract AudioItem							getAudioItem(String id, String parentId, Res... resources);

	/**
	 * The remote URL is set first, then getResourceInfoForRenderer may replace it with the local
	 * URI when the renderer is this device. Numeric res attributes are emitted only when positive,
	 * so unknown values stored as 0 are left out of the XML.
	 */
	public String toXml(DeviceController deviceController) throws Exception {
		setContentUriForRemotePlayback();

		ResourceInfo resourceInfo = getResourceInfoForRenderer(deviceController);

		Res res = new Res();
		res.setProtocolInfo(new ProtocolInfo(resourceInfo.getProtocolWithDLNADefault(), resourceInfo.getNetworkWithDLNADefault(), resourceInfo.getMimeType(), resourceInfo.getAdditionalInfoWithDLNADefault()));
		res.setValue(resourceInfo.getUri().toString());

		if (resourceInfo.getFilesize() > 0) {
			res.setSize(resourceInfo.getFilesize());
		}
		if (resourceInfo.getBitRate() > 0) {
			res.setBitrate(resourceInfo.getBitRate());
		}
		if (resourceInfo.getBitsPerSample() > 0) {
			res.setBitsPerSample(resourceInfo.getBitsPerSample());
		}
		if (resourceInfo.getDuration() > 0) {
			res.setDuration(MediaUtils.formatTimestamp(resourceInfo.getDuration()));
		}
		if (resourceInfo.getNbrAudioChannels() > 0) {
			res.setNrAudioChannels(resourceInfo.getNbrAudioChannels());
		}
		if (resourceInfo.getSampleFreq() > 0) {
			res.setSampleFrequency(resourceInfo.getSampleFreq());
		}

		// The media source id becomes the DIDL parent id, which fromXml later uses to find the
		// device again.
		AudioItem audioItem = getAudioItem(getId(), getMediaSource().getId(), res);
		DescMeta<?> customXMLDescMeta = getCustomXMLDescMeta();
		if (customXMLDescMeta != null) {
			audioItem.addDescMetadata(customXMLDescMeta);
		}
		DescMeta<?> customDescMeta = getCustomDescMeta();
		if (customDescMeta != null) {
			audioItem.addDescMetadata(customDescMeta);
		}

		List<DIDLObject.Property<DIDLAttribute>> propList = new ArrayList<DIDLObject.Property<DIDLAttribute>>();
		// Album art is advertised at two sizes, tagged with DLNA profile ids PNG_TN for 160x160
		// and PNG_SM for 640x480; each size is added only when getImageUri returns a URI for it.
		if (getImageUri(160, 160) != null) {
			propList.add(new DIDLObject.Property.DLNA.PROFILE_ID(new DIDLAttribute("urn:schemas-dlna-org:metadata-1-0/","dlna","PNG_TN")));
			audioItem.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(new URI(getImageUri(160, 160).toString()), propList));
			propList.clear();
		}
		if (getImageUri(640, 480) != null) {
			propList.add(new DIDLObject.Property.DLNA.PROFILE_ID(new DIDLAttribute("urn:schemas-dlna-org:metadata-1-0/","dlna","PNG_SM")));
			audioItem.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(new URI(getImageUri(640, 480).toString()), propList));
		}

        DIDLContent content = new DIDLContent();
        content.addItem(audioItem);

		StorageDidlParser dp = new StorageDidlParser();

		return dp.generate(content);
	}
	
	/**
	 * Wraps the file extension in a DsCustomData element in the class's own namespace. The result
	 * is null only if building the DOM throws.
	 */
	private DescMeta<?> getCustomDescMeta() {
		boolean valid = false;

 		Document document = null;
		try {	
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			document = documentBuilder.newDocument();
			
			Element mainElm = document.createElementNS(DESC_META_URI, "DsCustomData");
			document.appendChild(mainElm);

			Element fileExtElm = document.createElement(DESC_METADATA_FILE_EXT);
			fileExtElm.appendChild(document.createTextNode(mFileExt));
			mainElm.appendChild(fileExtElm);
			
			valid = true;
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		if (valid) {
			return new DescMeta("itemDesc", "Document", URI.create(DESC_META_URI), document);
		}

		return null;
	}

    /**
     * Returns null here, so toXml adds no extra desc block unless a subclass overrides this.
     */
    public DescMeta<?> getCustomXMLDescMeta() {
        return null;
    }
	/**
	 * mResourceInfoList is ordered, and index 0 is the slot whose URI the playback methods
	 * rewrite. mFileExt is stored without a leading dot.
	 */
	private String							mDescription;
	private ArrayList<ResourceInfo>			mResourceInfoList;
	private String							mFileExt;

	
	/**
	 * One candidate stream for an item. Numeric fields use 0 for unknown, and a null protocol or
	 * additional-info string means the DLNA defaults supplied by the getters apply.
	 */
	public static class ResourceInfo implements Parcelable {
		
		public ResourceInfo(Uri uri, String mimeType, long filesize, long duration) {
			this(uri, mimeType, filesize, duration, 0L, 0L, 0L, 0L, null, null);
		}
		
		public ResourceInfo(Uri uri, String mimeType, long filesize, long duration, long bitrate, long sampleFreq, long bitsPerSample, long nbrAudioChannels, String protocol, String additionalInfo) {
			mUri = uri;
			mMimeType = mimeType;
			mFilesize = filesize;
			mDuration = duration;
			mBitrate = bitrate;
			mSampleFreq = sampleFreq;
			mBitsPerSample = bitsPerSample;
			mNbrAudioChannels = nbrAudioChannels;
			mProtocol = protocol;
			mAdditionalInfo = additionalInfo;
		}
		
		/**
		 * Null numeric attributes become 0. Protocol info is dereferenced without a check, so
		 * callers must pass a Res whose protocol info is set, as the AudioItem constructor
		 * ensures.
		 */
		public static ResourceInfo fromRes(Res res) {
			long filesize = res.getSize() == null ? 0L : res.getSize();
			long duration = MediaUtils.parseTime(res.getDuration());
			long bitrate = res.getBitrate() == null ? 0L : res.getBitrate();
			long sampleFreq = res.getSampleFrequency() == null ? 0L : res.getSampleFrequency();
			long bitsPerSample = res.getBitsPerSample() == null ? 0L : res.getBitsPerSample();
			long nbrAudioChannels = res.getNrAudioChannels() == null ? 0L : res.getNrAudioChannels();
			
			String protocol = res.getProtocolInfo().getProtocol().toString();
			String additionalInfo = res.getProtocolInfo().getAdditionalInfo();
			String mimeType = res.getProtocolInfo().getContentFormat();
			Uri uri = Uri.parse(res.getValue());
			return new ResourceInfo(uri, mimeType, filesize, duration, bitrate, sampleFreq, bitsPerSample, nbrAudioChannels, protocol, additionalInfo);
		}
		
		/**
		 * A bare URI string is assumed to be MPEG audio with unknown size and duration.
		 */
		public static ResourceInfo fromUriString(String uriString) {
			Uri uri = Uri.parse(uriString);
			String mimeType = "audio/mpeg";
			return new ResourceInfo(uri, mimeType, 0L, 0L);
		}
		
		public static ResourceInfo getEmptyResource() {
			return new ResourceInfo(null, null, 0L, 0L);
		}
		
		public long getFilesize() {
			return mFilesize;
		}

		public long getDuration() {
			return mDuration;
		}

		public String getMimeType() {
			return mMimeType;
		}

		/**
		 * Returns Uri.EMPTY instead of null so callers such as toXml can call toString safely;
		 * isEmpty checks the raw field instead.
		 */
		public Uri getUri() {
			return mUri == null ? Uri.EMPTY : mUri;
		}
		
		public long getBitRate() {
			return mBitrate;
		}
		
		public long getSampleFreq() {
			return mSampleFreq;
		}
		
		public long getBitsPerSample() {
			return mBitsPerSample;
		}

			
		public long getNbrAudioChannels() {
			return mNbrAudioChannels;
		}

		public String getProtocol() {
			return mProtocol;
		}
		
		public Protocol getProtocolWithDLNADefault() {
			return mProtocol == null ? Protocol.HTTP_GET : Protocol.value(mProtocol);
		}
		
		public String getAdditionalInfo() {
			return mAdditionalInfo;
		}
		
		/**
		 * When no additional info was supplied, this builds a DLNA 1.5 string with operation flag
		 * 01, conversion indicator 0 and streaming, background and stall flags, so items from
		 * local files describe themselves as unconverted streams.
		 */
		public String getAdditionalInfoWithDLNADefault() {
			if (mAdditionalInfo == null) {
				DLNAFlagsAttribute flagsAttr = new DLNAFlagsAttribute(DLNAFlags.DLNA_V15, DLNAFlags.BACKGROUND_TRANSFERT_MODE, DLNAFlags.CONNECTION_STALL, DLNAFlags.STREAMING_TRANSFER_MODE);
				return "DLNA.ORG_OP=" + "01" + ";DLNA.ORG_CI=" + "0" + ";DLNA.ORG_FLAGS=" + flagsAttr.getString();
			}
			else {
				return mAdditionalInfo;
			}
		}
		
		public String getNetworkWithDLNADefault() {
			return "*";
		}

		/**
		 * A resource is non-native only when its additional info carries DLNA.ORG_CI=1, the DLNA
		 * conversion indicator; missing info counts as native.
		 */
		public boolean isNative() {
			return mAdditionalInfo == null || !mAdditionalInfo.contains("DLNA.ORG_CI=1");
		}

		/**
		 * Only the operation values 00 and 10 mark a resource as not seekable; missing info counts
		 * as seekable.
		 */
		public boolean isSeekable() { 
			return mAdditionalInfo == null || !(mAdditionalInfo.contains("DLNA.ORG_OP=00")||mAdditionalInfo.contains("DLNA.ORG_OP=10"));
		}
		
		public boolean isAudioMimeType() {
			return MediaUtils.isAudioMimeType(mMimeType);
		}
		
		public boolean isEmpty() {
			return mUri == null;
		}

		public void setUri(Uri uri) {
			mUri = uri;
		}

		/**
		 * Reads fields in exactly the order writeToParcel writes them; a null URI string leaves
		 * mUri null, so isEmpty survives the round trip.
		 */
		public ResourceInfo(Parcel parcel) { 
			String uriString = parcel.readString();
			if (uriString != null) {
				mUri = Uri.parse(uriString);
			}
			mMimeType = parcel.readString();
			mFilesize = parcel.readLong();
			mDuration = parcel.readLong();
			
			mBitrate = parcel.readLong();
			mSampleFreq = parcel.readLong();
			mBitsPerSample = parcel.readLong();
			mNbrAudioChannels = parcel.readLong();
			mAdditionalInfo = parcel.readString();
			mProtocol = parcel.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Additional info is written before protocol here and read in the same order; both
			// methods must change together.
			dest.writeString(mUri == null ? null : mUri.toString());
			dest.writeString(mMimeType);
			dest.writeLong(mFilesize);
			dest.writeLong(mDuration);
			
			dest.writeLong(mBitrate);
			dest.writeLong(mSampleFreq);
			dest.writeLong(mBitsPerSample);
			dest.writeLong(mNbrAudioChannels);
			dest.writeString(mAdditionalInfo);
			dest.writeString(mProtocol);
			
		}
		
		@SuppressWarnings("rawtypes")
		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			public ResourceInfo createFromParcel(Parcel parcel) {
				return new ResourceInfo(parcel);
			}
			
			public ResourceInfo[] newArray(int size) {
				return new ResourceInfo[size]; 
			}
		};

		
		private long		mFilesize;
		private long		mDuration;
		private String		mMimeType;
		private Uri   		mUri;

		private long		mBitrate;
		private long		mSampleFreq;
		private long		mBitsPerSample;
		private long		mNbrAudioChannels;
		private String		mAdditionalInfo;
		private String		mProtocol;

	}
	
	// Parcelable methods
	public MediaSourceItem(Parcel parcel) {
		// Order must mirror writeToParcel: superclass fields, description, typed resource list,
		// then the extension.
		super(parcel);
		mDescription= parcel.readString();
		mResourceInfoList = new ArrayList<ResourceInfo>();
		parcel.readTypedList(mResourceInfoList, ResourceInfo.CREATOR);
		mFileExt = parcel.readString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);		
		dest.writeString(mDescription);
		dest.writeTypedList(mResourceInfoList);
		dest.writeString(mFileExt);
	}
	
	/**
	 * The resource list is shared, not copied, so a URI rewrite made through either item is seen
	 * by both.
	 */
	public MediaSourceItem(MediaSourceItem mediaSourceItem) {
		super(mediaSourceItem);
		mDescription = mediaSourceItem.mDescription;
		mResourceInfoList = mediaSourceItem.mResourceInfoList;
		mFileExt = mediaSourceItem.mFileExt;
	}

	/**
	 * Resources without protocol info or a content format are skipped, which keeps fromRes from
	 * dereferencing null. The extension is taken from the first desc block in this class's
	 * namespace whose metadata is a DOM Document, using the first fileExt element inside it.
	 */
	public MediaSourceItem(MediaSourceDevice mediaSourceDevice, AudioItem audioItem) {		
		super(mediaSourceDevice, audioItem);
		mDescription = audioItem.getDescription();
		mResourceInfoList = new ArrayList<ResourceInfo>();
		for (Res item: audioItem.getResources()) {
			if (item != null && item.getProtocolInfo() != null && item.getProtocolInfo().getContentFormat() != null)
			mResourceInfoList.add(ResourceInfo.fromRes(item));
		}
		List<DescMeta<?>> descMetaList = audioItem.getDescMetadata();
		if (descMetaList != null) {
			for (DescMeta descMeta: descMetaList) {
				if (descMeta.getNameSpace() != null && descMeta.getNameSpace().toString().equals(DESC_META_URI)) {
					if (descMeta.getMetadata() instanceof Document) {
						Document doc = (Document) descMeta.getMetadata();
						NodeList fileExtNodes = doc.getElementsByTagName(DESC_METADATA_FILE_EXT);
						if (fileExtNodes != null && fileExtNodes.getLength() > 0) {
							mFileExt = fileExtNodes.item(0).getTextContent();
						}
						break;
					}
				}
			}
		}	
	}
}
