/*
 * Shows media items as song rows on top of the drag-and-drop adapter. Each holder caches a row's
 * text, status and icon views, and bindViewHolder fills them for a position. The selected-item
 * hooks swap the duration for a playing icon on the current track. The current track and its
 * highlight flag come from the active source's player status at construction. Whether artist names
 * are shown is decided once, from the initial list.
 */
package com.fenvivan.dockandshare.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvivan.dockandshare.CustomViews.DragDropListAdapter;
import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.Models.PlayerStatus;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.media.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class SongListAdapter extends DragDropListAdapter<MediaSourceItem>
{
	private boolean showArtist = false;
	private Context context;
	private int layoutId;

	public SongListAdapter(Context context, int resourceId, ArrayList<? extends MediaSourceItem> mediaSourceObjects)
	{
		super(context, resourceId, (List<MediaSourceItem>) mediaSourceObjects);
		this.layoutId = resourceId;
		this.context = context;
		// Requires DockShareManager.current() and its active source to be non-null. With a null
		// list view, setSelectedItem only records the item and highlight for later binds.
		PlayerStatus status = DockShareManager.current().getActiveSource().getStatus();
		setSelectedItem(status.getCurrentMediaItem(), status.isActiveState(), null);
		// Computed only here from the initial list, so items added later do not change it.
		showArtist = MediaUtils.hasMixedArtists(mediaSourceObjects);
	}

	@Override
	public ViewHolder createHolder(View view, int position)
	{
		return buildHolder(view, position);
	}

	static class SongViewHolder extends ViewHolder
	{
		int position;
		TextView titleText;
		TextView trackText;
		ProgressBar progressBar;
		TextView statusText;
		ImageView playingIcon;
		TextView durationText;
		TextView artistText;

		@Override
		protected ProgressBar getProgressBar()
		{
			return progressBar;
		}

		@Override
		protected TextView getStatusText()
		{
			return statusText;
		}

		/**
		 * Returning null makes loadArtwork skip these rows, so no artwork is requested for songs.
		 */
		@Override
		protected ImageView getThumbnail()
		{
			return null;
		}
	}

	public SongViewHolder buildHolder(View view, int position)
	{
		SongViewHolder holder = new SongViewHolder();
		holder.titleText = (TextView) view.findViewById(R.id.lvAlbumSongs_tvTitle);
		holder.trackText = (TextView) view.findViewById(R.id.lvAlbumSongs_tvTrack);
		holder.progressBar = (ProgressBar) view.findViewById(R.id.lvAlbumSongs_progressBar);
		holder.statusText = (TextView) view.findViewById(R.id.lvAlbumSongs_tvProgressBar);
		holder.playingIcon = (ImageView) view.findViewById(R.id.imgPlaying);
		holder.durationText = (TextView) view.findViewById(R.id.lvAlbumSongs_tvDuration);
		holder.artistText = (TextView) view.findViewById(R.id.lvAlbumSongs_tvArtist);
		return holder;
	}

	@Override
	public void bindViewHolder(ViewHolder holder, int position, View view, ViewGroup parent)
	{
		SongViewHolder songHolder = (SongViewHolder) holder;
		songHolder.position = position;
		MediaSourceItem song = getItem(position);
		songHolder.titleText.setText(song.getTitle());

		long duration = song.getNativeResourceInfo().getDuration();
		// A zero duration leaves the field blank instead of formatting 0.
		songHolder.durationText.setText(duration == 0L ? "" : MediaUtils.formatDuration(duration));

		// Only Song items carry a track number. Other items clear the field so a recycled row does
		// not keep the previous number.
		if (song instanceof Song)
			songHolder.trackText.setText(formatTrackNumber(((Song) song).getTrackNbr()));
		else
			songHolder.trackText.setText("");

		if (showArtist)
		{
			songHolder.artistText.setText(song.getSubTitle());
			songHolder.artistText.setVisibility(View.VISIBLE);
		}
		else
			songHolder.artistText.setVisibility(View.GONE);
	}

	@Override
	public void onHolderSelected(ViewHolder holder, boolean selectedHighlight)
	{
		SongViewHolder songHolder = (SongViewHolder) holder;
		// With highlight on, the playing icon takes the duration's place. With it off, the row
		// keeps its duration and shows no icon.
		songHolder.playingIcon.setVisibility(selectedHighlight ? View.VISIBLE : View.GONE);
		songHolder.durationText.setVisibility(selectedHighlight ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onHolderReleased(ViewHolder holder)
	{
		// The base getView calls this for each row that is not selected, so recycled rows lose any
		// playing icon left from an earlier item.
		SongViewHolder songHolder = (SongViewHolder) holder;
		songHolder.playingIcon.setVisibility(View.GONE);
		songHolder.durationText.setVisibility(View.VISIBLE);
	}

	public static String formatTrackNumber(int rawTrackNbr)
	{
		if (rawTrackNbr <= 0)
			return "";
		// Values of 100 or more keep only the last two digits, so 203 becomes 3 and is returned as
		// "3.". Zero or a negative number gives an empty string.
		int trackNbr = rawTrackNbr >= 100 ? rawTrackNbr % 100 : rawTrackNbr;
		return String.valueOf(trackNbr) + ".";
	}

	@Override
	public View getDragHandle(ViewHolder holder)
	{
		return null;
	}
}
