/*
 * Binds albums into sectioned rows that show the title, the album artist and cover art, on top of
 * SectionedAdapter. The constructor fixes the art size once. createHolder looks up a row's views
 * into an AlbumViewHolder. bindViewHolder fills them for a position and does nothing more when the
 * row already shows that album. Cover art is either requested at once through ImageRequest or only
 * recorded in an ArtworkTag, depending on isArtworkRequested.
 */
package com.fenvivan.dockandshare.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvivan.dockandshare.Models.MediaSource.Container.Album;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.device.MediaSourceDevice;
import com.fenvivan.dockandshare.media.AlbumArt;
import com.fenvivan.dockandshare.media.ImageRequest;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class AlbumListAdapter extends SectionedAdapter<Album> {

	/**
	 * Cover art size in pixels, read from dimension resources and rescaled once in the constructor
	 * when the owning device is not local.
	 */
	int albumArtWidth, albumArtHeight;

	public AlbumListAdapter(Context context, int albumListItemResId, ArrayList<Album> albums, boolean requestArtwork, MediaSourceDevice owner) {
		super(context, albumListItemResId, albums, requestArtwork, owner);
		albumArtWidth = context.getResources().getDimensionPixelSize(
				R.dimen.albumlist_albumart_width);
		albumArtHeight = context.getResources().getDimensionPixelSize(
				R.dimen.albumlist_albumart_height);
		setSectionsEnabled(true);
        // Local devices keep the resource size; for any other device both dimensions are replaced
        // by the size AlbumArt.computeScaledSize returns for the resource values.
        if (!owner.isLocal()) {
            AlbumArt.ImageSize scaledSize = AlbumArt.computeScaledSize(context, albumArtWidth, albumArtHeight);
            albumArtWidth = scaledSize.width;
            albumArtHeight = scaledSize.height;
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

	public AlbumViewHolder initViewHolder(View convertView, int position) {
		AlbumViewHolder holder = new AlbumViewHolder();
		holder.titleView = (TextView) convertView
				.findViewById(R.id.lvAlbums_tvAlbum);
		holder.infoView = (TextView) convertView
				.findViewById(R.id.lvAlbums_tvAlbumInfo);
		holder.imageView = (ImageView) convertView
				.findViewById(R.id.lvAlbums_ivAlbumImg);

		// -- Progress item outlets
		holder.progressBar = (ProgressBar) convertView
				.findViewById(R.id.lvAlbums_progressBar);
		holder.progressText = (TextView) convertView
				.findViewById(R.id.lvAlbums_tvProgressBar);
		return holder;
	}

	@Override
	public void bindViewHolder(ViewHolder genericHolder, int position, View convertView,
			ViewGroup parent) {
		AlbumViewHolder holder = (AlbumViewHolder)genericHolder;
		// -- Get the data object
		Album data = getItem(position);
		// position is updated before the early return below, so it stays current even when the
		// rest of the binding is skipped.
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
		// The title view's tag holds the id of the album last bound to this row. If it matches,
		// the text and art already belong to this album and rebinding would only issue another art
		// request. A tag that is not a String counts as unbound.
		if (tag != null && tag.equals(data.getId())) {
			return;
		}
		holder.titleView.setTag(data.getId());

		// -- Title
		holder.titleView.setText(data.getTitle());
		
		// --SubTitle
		holder.infoView.setText(data.getAlbumArtist());

		// -- Album Art
		holder.imageView.setImageDrawable(null);
		// The image was cleared just above so a recycled row does not keep the previous album's
		// art. With artwork requested, the load starts now at the computed size; otherwise only
		// the album and size are stored in the image view's tag, and no load starts here.
		if (isArtworkRequested()) {
            new ImageRequest.Builder(holder.imageView, data)
					.setSize(albumArtWidth, albumArtHeight)
					.execute();
		}
		else {
			holder.imageView.setTag(new ArtworkTag(data, albumArtWidth, albumArtHeight));
		}
	}

	/**
	 * Row holder that exposes its progress bar, status text and thumbnail to the base ViewHolder
	 * through the overridden getters.
	 */
	static class AlbumViewHolder extends ViewHolder {
		TextView titleView;
		TextView infoView;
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
