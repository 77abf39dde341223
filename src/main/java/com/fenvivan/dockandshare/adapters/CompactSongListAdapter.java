/*
 * Shows a list of media items as compact song rows, grouped into sections keyed by each item's
 * title. The constructor reads the artwork size from dimension resources, rescales it through
 * AlbumArt when the selected device is not local, and marks the active source's current item as
 * selected. bindViewHolder fills each row's title, subtitle, duration and artwork.
 * onHolderSelected and onHolderReleased switch a row between its playing look and its normal look.
 */
package com.fenvivan.dockandshare.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.PlayerStatus;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.media.AlbumArt;
import com.fenvivan.dockandshare.media.ImageRequest;
import com.fenvivan.dockandshare.media.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class CompactSongListAdapter extends SectionedAdapter<MediaSourceItem> {




    Context context;
    int layoutId;
    int albumArtWidth;
    int albumArtHeight;

    @Override
    public ViewHolder createHolder(View view, int position) {
        return findViews(view, position);
    }

    public CompactSongListAdapter(Context ctx, int layoutId, ArrayList<? extends MediaSourceItem> songs, boolean requestArtwork, DockShareManager dockAndShareManager) {
        // The unchecked cast accepts a list of any MediaSourceItem subtype, and the base adapter
        // is given the manager's selected device.
        super(ctx, layoutId, (List<MediaSourceItem>) songs, requestArtwork,dockAndShareManager.getSelectedDevice());
        this.layoutId = layoutId;
        this.context = ctx;
        albumArtWidth = context.getResources().getDimensionPixelSize(R.dimen.songlist_albumart_width);
        albumArtHeight = context.getResources().getDimensionPixelSize(R.dimen.songlist_albumart_height);
        // For a device that is not local, the resource size is replaced by the size AlbumArt
        // computes from it, and that scaled size is used for every artwork request and tag.
        if (!dockAndShareManager.getSelectedDevice().isLocal()){
            AlbumArt.ImageSize size = AlbumArt.computeScaledSize(ctx, albumArtWidth, albumArtHeight);
            albumArtWidth = size.width;
            albumArtHeight = size.height;
        }
        // Sections are always on; requestArtwork does not change that.
        setSectionsEnabled(true);
        // Selecting the currently playing item at construction lets its row show the playing state
        // as soon as it is bound; the active state decides between the playing icon and the plain
        // duration.
        PlayerStatus status = dockAndShareManager.getActiveSource().getStatus();
        setSelectedItem(status.getCurrentMediaItem(), status.isActiveState(), null);
    }

    @Override
    protected String sectionKey(int itemPosition) {
        return getItem(itemPosition).getTitle();
    }

    /**
     * Looks up each row view by id once, so later binds reuse the holder instead of searching the
     * view tree.
     */
    public CompactSongViewHolder findViews(View v,int position){
        CompactSongViewHolder holder = new CompactSongViewHolder();
        holder.title = (TextView)v.findViewById(R.id.tvTitle);
        holder.artist = (TextView)v.findViewById(R.id.tvArtist);
        holder.length = (TextView)v.findViewById(R.id.tvLength);
        holder.albumArt = (ImageView)v.findViewById(R.id.imgAlbumArt);
        holder.overflow = (ImageView)v.findViewById(R.id.imgOverflow);
        holder.progressBar = (ProgressBar)v.findViewById(R.id.songList_progressBar);
        holder.progressText = (TextView)v.findViewById(R.id.songList_tvProgressBar);

        holder.playingIcon = (ImageView)v.findViewById(R.id.imgPlaying);

        return holder;
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position, View convertView, ViewGroup parent) {

        CompactSongViewHolder vh = (CompactSongViewHolder)holder;

        MediaSourceItem song = getItem(position);

        //position corresponds to the index in this songlist
        vh.position = position;

        vh.title.setText(song.getTitle());
        // A zero duration leaves the length blank, so an item reporting 0 ms shows no time rather
        // than a formatted zero.
        long ms = song.getNativeResourceInfo().getDuration();
        vh.length.setText(ms == 0 ? "" : MediaUtils.formatDuration(ms));
        vh.artist.setText(song.getSubTitle());
        // Clearing the image first keeps a reused row from showing the previous item's artwork,
        // whichever branch follows.
        vh.albumArt.setImageDrawable(null);


        if (isArtworkRequested()) {
            new ImageRequest.Builder(vh.albumArt, song)
                        .setSize(albumArtWidth, albumArtHeight)
                        .execute();
        } else {
            // Without an artwork request, the item and target size are stored on the image view as
            // its tag instead of loading now.
            vh.albumArt.setTag(new ArtworkTag(song, albumArtWidth, albumArtHeight));
        }
    }

    @Override
    public void onHolderSelected(ViewHolder holder, boolean isActiveState) {
        CompactSongViewHolder vh = (CompactSongViewHolder)holder;

        // The length is made INVISIBLE rather than GONE so it keeps its space and the row layout
        // does not shift when the icon appears.
        vh.playingIcon.setVisibility(isActiveState ? View.VISIBLE:View.GONE);
        vh.length.setVisibility(isActiveState?View.INVISIBLE:View.VISIBLE);
    }

    @Override
    public void onHolderReleased(ViewHolder holder) {
        CompactSongViewHolder vh = (CompactSongViewHolder)holder;

        vh.playingIcon.setVisibility(View.GONE);
        vh.length.setVisibility(View.VISIBLE);
    }



    static class CompactSongViewHolder extends ViewHolder {
        TextView title;
        TextView artist;
        TextView length;
        TextView progressText;
        ImageView albumArt;
        ImageView playingIcon;
        ImageView overflow;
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
