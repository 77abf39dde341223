/*
 * Binds media items into song rows that can be dragged by a handle. The constructor fixes one
 * artwork size and marks the active source's current item. createHolder delegates to findViews,
 * which looks up a row's views once, and bindViewHolder fills them for each position. Artwork
 * either goes out at once as an ImageRequest with the computed size, or waits on the image view's
 * tag while artwork is not requested. onHolderSelected and onHolderReleased switch the playing
 * icon against the length text, and getDragHandle gives the list the view a drag starts from.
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
import com.fenvivan.dockandshare.Models.PlayerStatus;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.adapters.SectionedAdapter.ArtworkTag;
import com.fenvivan.dockandshare.adapters.SectionedAdapter.ViewHolder;
import com.fenvivan.dockandshare.media.AlbumArt;
import com.fenvivan.dockandshare.media.ImageRequest;
import com.fenvivan.dockandshare.media.MediaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Drag-and-drop song list. At construction it marks the player's current item, using the state of
 * the active source at that moment.
 */
public class PlaylistSongListAdapter extends DragDropListAdapter<MediaSourceItem>{

    /**
     * host gives the selected device and the active source, and is read only in the constructor.
     * albumArtWidth and albumArtHeight are the final pixel size reused on every bind.
     */
    DockShareManager host;
    Context context;
    int layoutId;
    int albumArtWidth;
    int albumArtHeight;

    /**
     * Delegates to findViews, so every holder this adapter makes is a SongViewHolder.
     */
    @Override
    public ViewHolder createHolder(View view, int position) {
        return findViews(view, position);
    }

    public PlaylistSongListAdapter(Context ctx, int layoutId, ArrayList<? extends MediaSourceItem> songs, DockShareManager host,boolean requestArtwork) {
        // The unchecked cast lets the caller's list serve as the adapter's List<MediaSourceItem>.
        // Items added through the adapter must still fit the caller's element type.
        super(ctx, layoutId, (List<MediaSourceItem>)songs, requestArtwork);
        this.layoutId = layoutId;
        this.context = ctx;
        this.host = host;
        // Starting size in pixels from resources, before any scaling.
        albumArtWidth = context.getResources().getDimensionPixelSize(R.dimen.songlist_albumart_width);
        albumArtHeight = context.getResources().getDimensionPixelSize(R.dimen.songlist_albumart_height);
        // Only a non-local selected device gets its artwork size passed through
        // AlbumArt.computeScaledSize. A local device keeps the raw dimension sizes.
        if (!host.getSelectedDevice().isLocal()){
            AlbumArt.ImageSize size = AlbumArt.computeScaledSize(ctx, albumArtWidth, albumArtHeight);
            albumArtWidth = size.width;
            albumArtHeight = size.height;
        }
        // The initial selection comes from the active source's player status, so the playing song
        // is marked without waiting for a status change.
        PlayerStatus status = host.getActiveSource().getStatus();
        setSelectedItem(status.getCurrentMediaItem(), status.isActiveState(), null);
    }

    /**
     * Each field holds a findViewById result, which is null when the row layout lacks that id.
     * MusicDetailsFragment inflates rows from listview_row_songs for this adapter.
     */
    public SongViewHolder findViews(View v,int position){
        SongViewHolder holder = new SongViewHolder();
        holder.title = (TextView)v.findViewById(R.id.tvTitle);
        holder.artist = (TextView)v.findViewById(R.id.tvArtist);
        holder.length = (TextView)v.findViewById(R.id.tvLength);
        holder.albumArt = (ImageView)v.findViewById(R.id.imgAlbumArt);
        holder.overflow = (ImageView)v.findViewById(R.id.imgOverflow);
        holder.progressBar = (ProgressBar)v.findViewById(R.id.songList_progressBar);
        holder.progressText = (TextView)v.findViewById(R.id.songList_tvProgressBar);
        holder.playingIcon = (ImageView)v.findViewById(R.id.imgPlaying);
        holder.dragHandle = (ImageView)v.findViewById(R.id.dragHandle);
        return holder;
    }

    @Override
    public void bindViewHolder(ViewHolder holder,  int position, View convertView, ViewGroup parent) {

        // The base binding runs first. Everything set below is applied after it and is the row's
        // final state.
        super.bindViewHolder(holder,position,convertView,parent);
        // The cast holds because createHolder only builds SongViewHolder instances.
        SongViewHolder vh = (SongViewHolder)holder;

        MediaSourceItem song = getItem(position);

        //position corresponds to the index in this songlist
        vh.position = position;

        vh.title.setText(song.getTitle());
        // The second line always shows the item's subtitle. Unlike ArtistSongListAdapter, a Song's
        // album is not used here.
        vh.artist.setText(song.getSubTitle());

        // The old image is cleared before any new request, so a reused row never keeps the
        // previous song's artwork.
        vh.albumArt.setImageDrawable(null);
        // A duration is read and shown on every bind, even when the row is reused for the same
        // item.
        long ms = song.getNativeResourceInfo().getDuration();
        // A zero duration leaves the length blank instead of formatting a zero time.
        vh.length.setText(ms == 0 ? "" : MediaUtils.formatDuration(ms));

        // When artwork is not requested yet, the tag records the song and target size in place of
        // a request.
        if (isArtworkRequested()){
            // Animation is turned off while the list scrolls.
            new ImageRequest.Builder(vh.albumArt, song)
                    .setSize(albumArtWidth, albumArtHeight)
                    .setAnimate(!isScrolling())
                    .execute();
         }else {
            // The tag uses the same width and height an ImageRequest would get, so a later load
            // asks for the same size. MusicDetailsFragment builds this adapter with requestArtwork
            // false, so its rows take this branch.
            vh.albumArt.setTag(new ArtworkTag(song, albumArtWidth, albumArtHeight));
        }
    }

    @Override
    public void onHolderSelected(ViewHolder holder, boolean isActiveState) {
        // isActiveState is the flag given to setSelectedItem, such as the player status's
        // isActiveState(). When it is false the row ends up the same as after onHolderReleased.
        SongViewHolder vh = (SongViewHolder)holder;

        // Length becomes INVISIBLE rather than GONE, so it keeps its space and the row does not
        // shift when the icon appears.
        vh.playingIcon.setVisibility(isActiveState?View.VISIBLE:View.GONE);
        vh.length.setVisibility(isActiveState? View.INVISIBLE:View.VISIBLE);
    }

    @Override
    public void onHolderReleased(ViewHolder holder) {
        // Restores the same state as onHolderSelected with an inactive state.
        SongViewHolder vh = (SongViewHolder)holder;

        vh.playingIcon.setVisibility(View.GONE);
        vh.length.setVisibility(View.VISIBLE);
    }

    @Override
    public View getDragHandle(ViewHolder holder) {
        // Returns the view findViews stored. It is null when the row layout has no dragHandle id.
        SongViewHolder vh = (SongViewHolder)holder;
        return vh.dragHandle;
    }

    /**
     * Row views for one song. The three getters give the base ViewHolder the progress bar, status
     * text and thumbnail.
     */
    static class SongViewHolder extends ViewHolder {
        TextView title;
        TextView artist;
        TextView length;
        ImageView albumArt;
        ImageView overflow;
        ProgressBar progressBar;
        TextView progressText;
        ImageView playingIcon;
        ImageView dragHandle;
        /**
         * Rewritten on each bind, so it holds the last index bound to this recycled row.
         */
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
