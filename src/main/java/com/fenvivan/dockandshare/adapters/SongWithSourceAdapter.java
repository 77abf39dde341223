/*
 * Shows a reorderable song list where each row has title, subtitle, duration, artwork and, for
 * songs not on this device, the name of their media source. It extends the drag-and-drop list
 * adapter: getDragHandle hands it each row's handle, and bindViewHolder runs the base binding
 * before filling the row. The item the active source is playing is marked at construction, and
 * onHolderSelected and onHolderReleased switch a row between its bold, playing look and its normal
 * look. Artwork is always requested, square, and only animated when the list is neither scrolling
 * nor dragging.
 */
package com.fenvivan.dockandshare.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvivan.dockandshare.CustomViews.DragDropListAdapter;
import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.PlayerStatus;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.adapters.SectionedAdapter.ViewHolder;
import com.fenvivan.dockandshare.media.ImageRequest;
import com.fenvivan.dockandshare.media.MediaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Song list that also shows the media source of each song that is not on this device.
 */
public class SongWithSourceAdapter extends DragDropListAdapter<MediaSourceItem> {

    DockShareManager host;
    Context context;
    int layoutId;
    int albumArtWidth;
    int padding;

    @Override
    public ViewHolder createHolder(View view, int position) {
        return findViews(view, position);
    }

    public SongWithSourceAdapter(Context ctx, int layoutId, ArrayList<? extends MediaSourceItem> songs, DockShareManager host) {
        // The unchecked cast lets callers pass a list of any MediaSourceItem subtype.
        super(ctx, layoutId, (List<MediaSourceItem>) songs);
        this.layoutId = layoutId;
        this.context = ctx;
        this.host = host;
        albumArtWidth = context.getResources().getDimensionPixelSize(R.dimen.songlist_albumart_width);
        PlayerStatus status = host.getActiveSource().getStatus();
        setSelectedItem(status.getCurrentMediaItem(), status.isActiveState(), null);
        // 8 dp converted to pixels by the display density; at a density of 2.0 this is 16.
        padding = (int) (ctx.getResources().getDisplayMetrics().density * 8);
    }

    public SongWithSourceViewHolder findViews(View v, int position) {
        SongWithSourceViewHolder holder = new SongWithSourceViewHolder();
        holder.title = (TextView) v.findViewById(R.id.tvTitle);
        holder.artist = (TextView) v.findViewById(R.id.tvArtist);
        holder.mediaSource = (TextView) v.findViewById(R.id.tvMediaSource);
        holder.length = (TextView) v.findViewById(R.id.tvLength);
        holder.albumArt = (ImageView) v.findViewById(R.id.imgAlbumArt);
        holder.progressBar = (ProgressBar) v.findViewById(R.id.songList_progressBar);
        holder.progressText = (TextView) v.findViewById(R.id.songList_tvProgressBar);
        holder.playingIcon = (ImageView) v.findViewById(R.id.imgPlaying);
        holder.dragHandle = (ImageView) v.findViewById(R.id.dragHandle);
        // The overflow view is hidden and given zero width so the row keeps no space for it.
        View overflowView = v.findViewById(R.id.imgOverflow);
        overflowView.setVisibility(View.INVISIBLE);
        overflowView.getLayoutParams().width = 0;
        return holder;
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position, View convertView, ViewGroup parent) {

        // The drag-drop base binding runs first, then the row's fields are filled.
        super.bindViewHolder(holder, position, convertView, parent);
        SongWithSourceViewHolder vh = (SongWithSourceViewHolder) holder;

        MediaSourceItem song = getItem(position);

        //position corresponds to the index in this songlist
        vh.position = position;


        vh.title.setText(song.getTitle());
        vh.artist.setText(song.getSubTitle());

        vh.albumArt.setTag(position);
        vh.albumArt.setImageDrawable(null);

        // The source text is set on every row but only shown when the song is not on this device.
        vh.mediaSource.setVisibility( !song.onThisDevice() ? View.VISIBLE : View.GONE);
        vh.mediaSource.setText("(" + song.getMediaSource().getName() + ")");
        long ms = song.getNativeResourceInfo().getDuration();
        // A zero duration is shown as an empty string rather than a formatted time.
        vh.length.setText(ms == 0 ? "" : MediaUtils.formatDuration(ms));

        // albumArtWidth is passed for both sides, so the image is square; animation is turned off
        // while the list scrolls or a row is dragged.
        new ImageRequest.Builder(vh.albumArt, song)
                .setSize(albumArtWidth, albumArtWidth)
                .setAnimate(!isScrolling()&&!isDragging())
                .execute();
    }

    @Override
    public void onHolderSelected(ViewHolder holder, boolean isActiveState) {
        SongWithSourceViewHolder vh = (SongWithSourceViewHolder) holder;
        // Title and artist turn bold even when the state is inactive. Only onHolderReleased returns
        // them to normal.
        vh.title.setTypeface(null, Typeface.BOLD);
        vh.artist.setTypeface(null, Typeface.BOLD);
        // In the active state the playing icon replaces the length, which goes INVISIBLE to keep
        // its space.
        vh.playingIcon.setVisibility(isActiveState ? View.VISIBLE : View.GONE);
        vh.length.setVisibility(isActiveState ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onHolderReleased(ViewHolder holder) {
        SongWithSourceViewHolder vh = (SongWithSourceViewHolder) holder;
        // Reverses every change made in onHolderSelected, including the bold text.
        vh.title.setTypeface(null, Typeface.NORMAL);
        vh.artist.setTypeface(null, Typeface.NORMAL);
        vh.playingIcon.setVisibility(View.GONE);
        vh.length.setVisibility(View.VISIBLE);
    }

    @Override
    public View getDragHandle(ViewHolder holder) {
        SongWithSourceViewHolder vh = (SongWithSourceViewHolder) holder;
        return vh.dragHandle;
    }

    /**
     * Holds the row's views, with the getters exposing the progress bar, status text and thumbnail
     * to the base adapter.
     */
    public static class SongWithSourceViewHolder extends ViewHolder {
        public TextView title;
        public TextView artist;
        public TextView mediaSource;
        public TextView progressText;
        public TextView length;
        ImageView albumArt;
        ImageView playingIcon;
        ImageView dragHandle;
        ProgressBar progressBar;
        int position;

        @Override
        protected ProgressBar getProgressBar() {
            return progressBar;
        }

        @Override
        protected TextView getStatusText() {
            return progressText;
        }

        @Override
        protected ImageView getThumbnail() {
            return albumArt;
        }
    }
}
