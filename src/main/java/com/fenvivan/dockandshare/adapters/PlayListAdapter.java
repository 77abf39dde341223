/*
 * Shows playlists as title and artwork rows, sectioned by playlist title. Artwork size comes from
 * the album list dimensions and is rescaled through AlbumArt when the source device is not local.
 * bindViewHolder either requests each playlist's image at that size or stores it as a tag on the
 * image view. renameItem changes a title in place and refreshes the list.
 */
package com.fenvivan.dockandshare.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvivan.dockandshare.Models.MediaSource.Container.PlayList;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.device.MediaSourceDevice;
import com.fenvivan.dockandshare.media.AlbumArt;
import com.fenvivan.dockandshare.media.ImageRequest;

import java.util.ArrayList;

/**
 * Sectioned list of playlists with their artwork.
 */
public class PlayListAdapter extends SectionedAdapter<PlayList> {



    int albumArtWidth;
    int albumArtHeight;

    @Override
    public ViewHolder createHolder(View view, int position) {
        return findViews(view, position);
    }

    public PlayListAdapter(Context ctx, int layoutId, ArrayList<PlayList> list, boolean requestArtwork, MediaSourceDevice source) {
        super(ctx, layoutId, list, requestArtwork,source);
        albumArtWidth = ctx.getResources().getDimensionPixelSize(R.dimen.albumlist_albumart_width);
        albumArtHeight = ctx.getResources().getDimensionPixelSize(R.dimen.albumlist_albumart_height);
        // Sections are always on here; requestArtwork does not change that.
        setSectionsEnabled(true);
        // Only non-local sources use the AlbumArt scaled size; local ones keep the raw resource
        // size.
        if (!source.isLocal()){
            AlbumArt.ImageSize size = AlbumArt.computeScaledSize(ctx, albumArtWidth, albumArtHeight);
            albumArtWidth = size.width;
            albumArtHeight = size.height;
        }
    }

    @Override
    protected String sectionKey(int itemPosition) {
        return getItem(itemPosition).getTitle();
    }

    /**
     * Finds the item through indexOfItem; a result of -1 means it is not in the list and nothing
     * changes. Otherwise the stored item's title is set and notifyDataSetChanged redraws the rows.
     * Because the title is also the section key, the renamed playlist's key changes with it.
     */
    public void renameItem(PlayList oldItem, String newName){
        int itemPosition = indexOfItem(oldItem);
        if (itemPosition > -1) {
            getItem(itemPosition).setTitle(newName);
            notifyDataSetChanged();
        }
    }

    public PlayListViewHolder findViews(View v,int position){
        PlayListViewHolder holder = new PlayListViewHolder();
        holder.title = (TextView)v.findViewById(R.id.lvAlbums_tvAlbum);
        holder.albumArt = (ImageView)v.findViewById(R.id.lvAlbums_ivAlbumImg);
        holder.progressBar = (ProgressBar)v.findViewById(R.id.lvAlbums_progressBar);
        holder.progressText = (TextView)v.findViewById(R.id.lvAlbums_tvProgressBar);
        return holder;
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position, View convertView, ViewGroup parent){

        PlayListViewHolder vh = (PlayListViewHolder) holder;
        final PlayList pl = getItem(position);

        //position corresponds to the index in this songlist
        vh.position = position;
        vh.title.setText(pl.getTitle());


        // Cleared before either branch so a reused row never keeps another playlist's image.
        vh.albumArt.setImageDrawable(null);

        if (isArtworkRequested()) {
            new ImageRequest.Builder(vh.albumArt, pl)
                    .setSize(albumArtWidth, albumArtHeight)
                    .execute();

        } else {
            // When artwork is not requested now, the playlist and its target size are recorded as
            // the view's tag.
            vh.albumArt.setTag(new ArtworkTag(pl, albumArtWidth, albumArtHeight));
        }
    }

    /**
     * Holds the row's views; the getters hand the progress bar, status text and thumbnail to the
     * base adapter.
     */
    static class PlayListViewHolder extends ViewHolder {
        TextView title;
        ImageView albumArt;
        ProgressBar progressBar;
        TextView progressText;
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
