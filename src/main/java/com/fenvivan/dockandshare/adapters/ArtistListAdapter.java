/*
 * Binds artists into sectioned rows that show the name, a child count and artwork, on top of
 * SectionedAdapter. Art size is settled in the constructor: resource dimensions, rescaled for
 * non-local devices. createHolder collects the row views into an ArtistViewHolder. bindViewHolder
 * fills it for a position, skipping rows already bound to the same artist. Artwork is requested
 * through ImageRequest only when isArtworkRequested is true; otherwise the artist and size are
 * kept in an ArtworkTag on the image view.
 */
package com.fenvivan.dockandshare.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvivan.dockandshare.Models.MediaSource.Container.Artist;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.device.MediaSourceDevice;
import com.fenvivan.dockandshare.media.AlbumArt;
import com.fenvivan.dockandshare.media.ImageRequest;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class ArtistListAdapter extends SectionedAdapter<Artist> {

	/**
	 * Artwork size in pixels; it starts from the artistlist dimension resources and is replaced by
	 * the scaled size for remote owners.
	 */
	int artistArtWidth, artistArtHeight;
	int layoutId;
	Context context;

	public ArtistListAdapter(Context context, int resId, ArrayList<Artist> artists, boolean requestArtwork, MediaSourceDevice owner)
	{
		super(context, resId, artists, requestArtwork, owner);
		this.layoutId = resId;
		this.context = context;
		artistArtWidth = context.getResources().getDimensionPixelSize(
				R.dimen.artistlist_albumart_width);
		artistArtHeight = context.getResources().getDimensionPixelSize(
				R.dimen.artistlist_albumart_height);
		setSectionsEnabled(true);
        // For a device that is not local, both dimensions are replaced together by
        // AlbumArt.computeScaledSize's result.
        if (!owner.isLocal()) {
            AlbumArt.ImageSize scaledSize = AlbumArt.computeScaledSize(context, artistArtWidth, artistArtHeight);
            artistArtWidth = scaledSize.width;
            artistArtHeight = scaledSize.height;
        }
	}
	@Override
	public ViewHolder createHolder(View convertView, int position) {
		return initViewHolder(convertView, position);
	}

	@Override
	protected String sectionKey(int item) {
		return getItem(item).getTitle();
	}


	public ArtistViewHolder initViewHolder(View convertView, int position) {
		ArtistViewHolder holder = new ArtistViewHolder();
		holder.titleView = (TextView) convertView
				.findViewById(R.id.lvArtists_tvHdr);
		holder.subtitleView = (TextView) convertView
				.findViewById(R.id.lvArtists_tvSubHdr);
		holder.imageView = (ImageView) convertView
				.findViewById(R.id.lvArtistsAlbums_iv);

		// -- Progress item outlets
		holder.progressBar = (ProgressBar) convertView
				.findViewById(R.id.lvArtists_progressBar);
		holder.progressText = (TextView) convertView
				.findViewById(R.id.lvArtists_tvProgressBar);
		return holder;
	}

	@Override
	public void bindViewHolder(ViewHolder genericHolder, int position, View convertView,
			ViewGroup parent) {
		ArtistViewHolder holder = (ArtistViewHolder)genericHolder;
		// -- Get the data object
		Artist data = getItem(position);
		// Set before the early return, so the holder's position is current even when binding stops
		// there.
		holder.position = position;
		
		// -- Don't bother rebinding holder if this item is already bound to the
		// holder.
		// -- Make sure to set the title tag in the holder with the item ID
		// -- before binding
		String tag = null;
		Object titleViewTag = holder.titleView.getTag();
		if (titleViewTag instanceof String) {
			tag = (String) titleViewTag;
		}
		// A String tag equal to this artist's id means the row already shows this artist, so
		// binding returns without touching the views. Any other tag, or none, leads to a full
		// bind, and the tag is replaced first.
		if (tag != null && tag.equals(data.getId())) {
			return;
		}
		holder.titleView.setTag(data.getId());

		// -- Title
		holder.titleView.setText(data.getTitle());
		
		// --SubTitle
		if(data.getMediaSource().getDeviceType() == 3) {
            // For media sources whose device type is 3, the subtitle counts child albums and is
            // blank when there are none. Every other type counts songs. The plural is picked by
            // count > 1, so 1 gives "1 album" and 4 gives "4 albums".
            if (data.getChildCount() > 0) {
                holder.subtitleView.setText(String.valueOf(data.getChildCount()) + (data.getChildCount() > 1 ? " albums" : " album"));
            }
            else {
                holder.subtitleView.setText("");
            }
		}
		else {
			// Same count worded as songs, e.g. 1 gives "1 song" and 12 gives "12 songs".
			holder.subtitleView.setText(String.valueOf(data.getChildCount()) + (data.getChildCount() > 1 ? " songs" : " song"));
		}

		// Clearing first keeps a recycled row from showing the previous artist's image. The size
		// passed to the request, or stored in the ArtworkTag, is the one settled in the
		// constructor.
		holder.imageView.setImageDrawable(null);
		if (isArtworkRequested()) {
            new ImageRequest.Builder(holder.imageView, data)
					.setSize(artistArtWidth, artistArtHeight)
					.execute();
		}
		else {
			holder.imageView.setTag(new ArtworkTag(data, artistArtWidth, artistArtHeight));
		}
	}

	/**
	 * Holder for one artist row; the overridden getters hand its progress bar, status text and
	 * thumbnail to the base ViewHolder.
	 */
	static class ArtistViewHolder extends ViewHolder {
		TextView titleView;
		TextView subtitleView;
		TextView progressText;
		ProgressBar progressBar;
		ImageView imageView;
		int position;
		@Override
		protected TextView getStatusText() { return progressText; }
		@Override
		protected ProgressBar getProgressBar() { return progressBar; }
		@Override
		protected ImageView getThumbnail() { return imageView; }
	}
}
