/*
 * Lists the contents of a browsed media source, mixing playable items and containers in one
 * sectioned list. Items show a subtitle, duration and thumbnail art, plus a track number in
 * selection mode. Containers show a shared folder bitmap and an overflow icon that depends on
 * whether they are searchable. The constructor takes the selected device as owner and seeds the
 * selection from the player status. onHolderSelected and onHolderReleased then toggle the playing
 * icon on rows, trading it with the duration.
 */
package com.fenvivan.dockandshare.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvivan.dockandshare.Models.MediaSource.Container.Album;
import com.fenvivan.dockandshare.Models.MediaSource.Container.MediaSourceContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.Models.PlayerStatus;
import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.media.AlbumArt;
import com.fenvivan.dockandshare.media.ImageRequest;
import com.fenvivan.dockandshare.media.MediaUtils;

import java.util.ArrayList;

public class MediaSourceListAdapter extends SectionedAdapter<MediaSourceObject> {

	private int layoutId;
	private Context context;
    /**
     * Thumbnail size for item art, from the songlist dimensions and rescaled when the selected
     * device is not local.
     */
    private int thumbWidth, thumbHeight;
    /**
     * Decoded once in the constructor and shared by every container row.
     */
    private Bitmap folderIcon = null;
    /**
     * When true, item rows show the track-number view.
     */
    private boolean selectionMode = false;

	public MediaSourceListAdapter(Context context, int resId, ArrayList<MediaSourceObject> items, boolean requestArtwork, final DockShareManager mainState)
	{
		super(context, resId, items, requestArtwork, mainState.getSelectedDevice());
		this.layoutId = resId;
		this.context = context;
        thumbWidth = context.getResources().getDimensionPixelSize(R.dimen.songlist_albumart_width);
        thumbHeight = context.getResources().getDimensionPixelSize(R.dimen.songlist_albumart_height);
        // The owner passed to the base class and the device tested here are both taken from
        // mainState.getSelectedDevice().
        if (!mainState.getSelectedDevice().isLocal()) {
            AlbumArt.ImageSize scaledSize = AlbumArt.computeScaledSize(context, thumbWidth, thumbHeight);
            thumbWidth = scaledSize.width;
            thumbHeight = scaledSize.height;
        }
		setSectionsEnabled(true);
        folderIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_folder);
        PlayerStatus playerStatus = mainState.getActiveSource().getStatus();

        // Seeds the selection from the active source's player status: its current media item, and
        // whether the player is in an active state.
        setSelectedItem(playerStatus.getCurrentMediaItem(),playerStatus.isActiveState(), null);
	}

    /**
     * Only bindViewHolder reads this flag, so rows already on screen keep their track-number
     * visibility until they are bound again.
     */
    public void setSelectionMode(boolean flag) {
        this.selectionMode = flag;
    }

	@Override
	public ViewHolder createHolder(View convertView, int position) {
		return initViewHolder(convertView, position);
	}

	@Override
	protected String sectionKey(int item) {
		return getItem(item).getTitle();
	}

	public MediaSourceViewHolder initViewHolder(View convertView, int position) {
		MediaSourceViewHolder holder = new MediaSourceViewHolder();
		holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
		holder.subtitleView = (TextView) convertView.findViewById(R.id.tvArtist);
		holder.lengthView = (TextView) convertView.findViewById(R.id.tvLength);
		holder.imageView = (ImageView) convertView.findViewById(R.id.imgAlbumArt);
        holder.overflowIcon = (ImageView) convertView.findViewById(R.id.imgOverflow);

		// -- Progress item outlets
		holder.progressBar = (ProgressBar) convertView.findViewById(R.id.songList_progressBar);
		holder.progressText = (TextView) convertView.findViewById(R.id.songList_tvProgressBar);

        // -- Playing Icon
        holder.playingIcon = (ImageView) convertView.findViewById(R.id.imgPlaying);

        // -- Track Number
        holder.trackNumberView = (TextView) convertView.findViewById(R.id.trackNbr);

        return holder;
	}

	@Override
	public void bindViewHolder(ViewHolder genericHolder, int position, View convertView,
			ViewGroup parent) {
		MediaSourceViewHolder holder = (MediaSourceViewHolder)genericHolder;
		// -- Get the data object
		MediaSourceObject itemObj = getItem(position);
        holder.position = position;
        // There is no tag check here as in the album and artist adapters, so every call rebinds
        // the whole row.
        holder.titleView.setText(itemObj.getTitle());

        // -- Album Art
        holder.imageView.setImageDrawable(null);
        // Both branches set the track number, subtitle, length and overflow visibility themselves,
        // because a recycled row may have shown the other kind of object. An object that is
        // neither gets only its title and a cleared image.
        if (itemObj instanceof MediaSourceItem) {
            MediaSourceItem song = (MediaSourceItem) itemObj;
            if (selectionMode) {
                holder.trackNumberView.setVisibility(View.VISIBLE);
                if (song instanceof Song) {
                    // Only a Song has a track number; other items in selection mode get a visible
                    // but empty track slot.
                    holder.trackNumberView.setText(SongListAdapter.formatTrackNumber(((Song)song).getTrackNbr()));
                }
                else {
                    holder.trackNumberView.setText("");
                }
            }
            else {
                holder.trackNumberView.setText("");
                holder.trackNumberView.setVisibility(View.GONE);
            }
            holder.subtitleView.setText(song.getSubTitle());
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.lengthView.setVisibility(View.VISIBLE);
            long duration = song.getNativeResourceInfo().getDuration();
            // A duration of 0 shows as blank rather than as a formatted zero.
            holder.lengthView.setText(duration == 0 ? "" : MediaUtils.formatDuration(duration));
            // Item art is stretched to fill the view, while containers below center the folder
            // bitmap.
            holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            if (isArtworkRequested()) {
                itemObj.loadImageToView(holder.imageView, thumbWidth, thumbHeight);
            }
            else {
                holder.imageView.setTag(new ArtworkTag(itemObj, thumbWidth, thumbHeight));
            }
            holder.overflowIcon.setVisibility(View.VISIBLE);
        }
        else if (itemObj instanceof MediaSourceContainer) {
            holder.trackNumberView.setText("");
            holder.trackNumberView.setVisibility(View.GONE);
            MediaSourceContainer container = (MediaSourceContainer)itemObj;
            // Cancels any image request still tied to this view, so art requested when the row
            // last showed an item does not replace the folder bitmap.
            ImageRequest.clearRequest(holder.imageView);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
            if (itemObj instanceof Album) {
                holder.imageView.setImageBitmap(folderIcon);
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(((Album)itemObj).getAlbumArtist());
            }
            else {
                holder.imageView.setImageBitmap(folderIcon);
                holder.subtitleView.setVisibility(View.GONE);
            }
            holder.lengthView.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the icon's space, so unsearchable containers lay
            // out like searchable ones.
            holder.overflowIcon.setVisibility(container.isSearchable() ? View.VISIBLE : View.INVISIBLE);
        }
	}

    @Override
    public void onHolderSelected(ViewHolder holder, boolean playing) {
        MediaSourceViewHolder mediaHolder = (MediaSourceViewHolder)holder;
        mediaHolder.playingIcon.setVisibility(playing ? View.VISIBLE : View.GONE);
        if (mediaHolder.lengthView.getVisibility() != View.GONE) {
            mediaHolder.lengthView.setVisibility(playing ? View.INVISIBLE : View.VISIBLE);
        }
        ///TODO: Set the overflow icon visibility here?
    }

    @Override
    public void onHolderReleased(ViewHolder holder) {
        MediaSourceViewHolder mediaHolder = (MediaSourceViewHolder)holder;
        mediaHolder.playingIcon.setVisibility(View.GONE);
        if (mediaHolder.lengthView.getVisibility() != View.GONE) {
            mediaHolder.lengthView.setVisibility(View.VISIBLE);
        }
        ///TODO: Set the overflow icon visibility here?
    }

	/**
	 * Holder for one media row; the overridden getters give the base ViewHolder its progress bar,
	 * status text and thumbnail.
	 */
	static class MediaSourceViewHolder extends ViewHolder {
		TextView titleView;
		TextView subtitleView;
		TextView lengthView;
        TextView trackNumberView;
		TextView progressText;
		ProgressBar progressBar;
		ImageView imageView;
        ImageView playingIcon;
        ImageView overflowIcon;
		int position;
		@Override
		protected TextView getStatusText() { return progressText; }
		@Override
		protected ProgressBar getProgressBar() { return progressBar; }
		@Override
		protected ImageView getThumbnail() { return imageView; }
	}
}
