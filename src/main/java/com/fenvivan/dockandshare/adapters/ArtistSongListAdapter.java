/*
 * Binds media items into song rows of a drag-and-drop list. The constructor fixes one artwork size
 * from the selected device and marks the active source's current item. createHolder looks up a
 * row's views once, and bindViewHolder fills them for each position after the base class's
 * binding. The base class switches a row between the playing icon and the length text through
 * onHolderSelected and onHolderReleased. Artwork is either loaded at once or left on the image
 * view's tag, depending on whether the base adapter has artwork requested.
 */
package com.fenvivan.dockandshare.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.Models.PlayerStatus;
import com.fenvivan.dockandshare.CustomViews.DragDropListAdapter;
import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.media.AlbumArt;
import com.fenvivan.dockandshare.media.MediaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Drag-and-drop list of media items with a playing marker. Unlike the album and artist lists,
 * every bind rewrites the whole row.
 */
@SuppressWarnings("deprecation")
public class ArtistSongListAdapter extends DragDropListAdapter<MediaSourceItem>
{
	/**
	 * layoutId and context are only kept here. albumArtWidth and albumArtHeight hold the final
	 * pixel size, already scaled for a remote device, and every bind reuses them.
	 */
	int layoutId;
	Context context;
    int albumArtWidth, albumArtHeight;
    /**
     * Gives the selected device and the active source, and is read only while the constructor
     * runs.
     */
    DockShareManager mainState;

    @SuppressWarnings("unchecked")
    public ArtistSongListAdapter(Context context, int resId, ArrayList<? extends MediaSourceItem> items, DockShareManager mainState, boolean requestArtwork)
	{
		// Unchecked cast: the caller's list is used as a List<MediaSourceItem>, so any item added
		// through the adapter must still fit the caller's element type.
		super(context, resId, (List<MediaSourceItem>) items, requestArtwork);
		this.layoutId = resId;
		this.context = context;
        this.mainState = mainState;

        albumArtWidth = context.getResources().getDimensionPixelSize(R.dimen.songlist_albumart_width);
        albumArtHeight = context.getResources().getDimensionPixelSize(R.dimen.songlist_albumart_height);
        // Art size follows the selected device: remote devices scale it, and local ones use the
        // dimension values as they are.
        if (!mainState.getSelectedDevice().isLocal()) {
            AlbumArt.ImageSize scaledSize = AlbumArt.computeScaledSize(context, albumArtWidth, albumArtHeight);
            albumArtWidth = scaledSize.width;
            albumArtHeight = scaledSize.height;
        }

        // Status is read once here. Later changes reach the adapter only through setSelectedItem
        // calls from outside, as MusicDetailsFragment.updateStatus makes. No list view exists yet
        // at construction, so null is passed as the view.
        PlayerStatus playerStatus = mainState.getActiveSource().getStatus();

        // Marks the active source's current item from the start. It is flagged as playing when the
        // player is in an active state.
        setSelectedItem(playerStatus.getCurrentMediaItem(), playerStatus.isActiveState(), null);
	}

	@Override
	public ViewHolder createHolder(View convertView, int position) {
		return initViewHolder(convertView, position);
	}

	/**
	 * Called through createHolder for a row view. Each field holds a findViewById result, which is
	 * null when the inflated layout lacks that id.
	 */
	public SongViewHolder initViewHolder(View convertView, int position) {
		SongViewHolder holder = new SongViewHolder();
		holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
		holder.artistView = (TextView) convertView.findViewById(R.id.tvArtist);
		holder.lengthView = (TextView) convertView.findViewById(R.id.tvLength);
		holder.imageView = (ImageView) convertView.findViewById(R.id.imgAlbumArt);
        holder.overflowIcon = (ImageView) convertView.findViewById(R.id.imgOverflow);

		// -- Progress item outlets
		holder.progressBar = (ProgressBar) convertView.findViewById(R.id.songList_progressBar);
		holder.progressText = (TextView) convertView.findViewById(R.id.songList_tvProgressBar);

        // -- Playing Icon
        holder.playingIcon = (ImageView) convertView.findViewById(R.id.imgPlaying);

        return holder;
	}

	@Override
	public void bindViewHolder(ViewHolder genericHolder, int position, View convertView,
			ViewGroup parent) {
        // The base binding runs first, so everything set below is applied after it.
        super.bindViewHolder(genericHolder, position, convertView, parent);
		// The cast relies on holders coming from createHolder, which always builds a
		// SongViewHolder.
		SongViewHolder holder = (SongViewHolder) genericHolder;
		// -- Get the song object
		MediaSourceItem itemObj = getItem(position);
		// Rewritten on every bind because a recycled row view can show a different position each
		// time. The second line shows a Song's album, and any other item shows its subtitle.
		holder.position = position;

		// -- Title
		holder.titleView.setText(itemObj.getTitle());

		// -- Artist
		holder.artistView.setText(itemObj instanceof Song ? ((Song)itemObj).getAlbum() : itemObj.getSubTitle());

		// -- Song Length
		long duration = itemObj.getNativeResourceInfo().getDuration();
		// A duration of 0 shows as a blank rather than a formatted zero length.
		holder.lengthView.setText(duration == 0 ? "" : MediaUtils.formatDuration(duration));

		// -- Album Art
		holder.imageView.setImageDrawable(null);
		// Art is cleared first so a recycled row never shows the previous item's image. When
		// artwork is not requested yet, the item and size wait on the view's tag.
		if (isArtworkRequested()) {
			// Uses the size computed in the constructor. On a local device that is simply the two
			// dimension values.
			itemObj.loadImageToView(holder.imageView, albumArtWidth, albumArtHeight);
		}
		else {
			// The tag keeps the item and the same computed size, so the row holds what a later
			// load needs. MusicDetailsFragment creates this adapter with requestArtwork false, so
			// its rows take this branch.
			holder.imageView.setTag(new ArtworkTag(itemObj, albumArtWidth, albumArtHeight));
		}
	}

    @Override
    public void onHolderSelected(ViewHolder holder, boolean playing) {
        // playing is the flag given to setSelectedItem, such as the player status's
        // isActiveState(). When it is false the row looks the same as after onHolderReleased.
        SongViewHolder songHolder = (SongViewHolder)holder;
        // INVISIBLE rather than GONE keeps the length's space in the layout while the playing icon
        // shows.
        songHolder.playingIcon.setVisibility(playing ? View.VISIBLE : View.GONE);
        songHolder.lengthView.setVisibility(playing ? View.INVISIBLE : View.VISIBLE);
        ///TODO: Set the overflow icon visibility here?
    }

    @Override
    public void onHolderReleased(ViewHolder holder) {
        SongViewHolder songHolder = (SongViewHolder)holder;
        // Undoes onHolderSelected: the playing icon is hidden and the length shows again.
        songHolder.playingIcon.setVisibility(View.GONE);
        songHolder.lengthView.setVisibility(View.VISIBLE);
    }

    @Override
    public View getDragHandle(ViewHolder holder) {
        // Song rows have no detail view.
        return null;
    }

	/**
	 * Row views for one item. The three overrides give the base ViewHolder the progress bar,
	 * status text and thumbnail.
	 */
	static class SongViewHolder extends ViewHolder {
		TextView titleView;
		TextView artistView;
		TextView lengthView;
		TextView progressText;
		ProgressBar progressBar;
		ImageView imageView;
		ImageView playingIcon;
		ImageView overflowIcon;
		/**
		 * Index of the item last bound to this row.
		 */
		int position;
		@Override
		protected TextView getStatusText() { return progressText; }
		@Override
		protected ProgressBar getProgressBar() { return progressBar; }
		@Override
		protected ImageView getThumbnail() { return imageView; }
	}
}
