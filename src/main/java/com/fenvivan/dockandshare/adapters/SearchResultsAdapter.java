/*
 * Shows search results as one flat list where header rows name a result type and the rows after
 * them show artists, albums, songs or playlists. Each entry is a SearchResult, and every lookup
 * here indexes the results field by position. getItemViewType, getViewTypeCount and getLayoutResId
 * give headers and results their own layout and view type; findViews looks up the views that
 * layout has, and bindViewHolder fills them. Subtitles, image width and image style all depend on
 * the result type.
 */
package com.fenvivan.dockandshare.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Album;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Artist;
import com.fenvivan.dockandshare.Models.MediaSource.Container.MediaSourceContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Container.PlayList;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.device.MediaSourceDevice;
import com.fenvivan.dockandshare.media.ImageRequest;

import java.util.ArrayList;

/**
 * Search results grouped by type, each group preceded by a header row.
 */
public class SearchResultsAdapter extends SectionedAdapter<SearchResultsAdapter.SearchResult> {


    private int albumArtWidth;
    private int albumArtHeight;
    private int doubleWidth;//for artist horizontal image view
    private int rowHeight;
    public ArrayList<SearchResult> results;
    DockShareManager host;
    Context context;
    int layoutId;

    @Override
    public ViewHolder createHolder(View view, int position) {
        return findViews(view, position);
    }

    public SearchResultsAdapter(Context ctx, int layoutId, ArrayList<SearchResult> results, boolean requestArtwork, DockShareManager host) {
        super(ctx, layoutId, results, requestArtwork);
        this.layoutId = layoutId;
        context = ctx;
        this.results = results;
        this.host = host;
        // The singular playlist label is computed once and reused as the subtitle of every
        // playlist row.
        playlistLabel = ctx.getResources().getQuantityString(R.plurals.playlist, 1);
        albumArtWidth = context.getResources().getDimensionPixelSize(R.dimen.songlist_albumart_width);
        albumArtHeight = context.getResources().getDimensionPixelSize(R.dimen.songlist_albumart_height);
        // Artist images are twice the normal width, with the normal height.
        doubleWidth = albumArtWidth * 2;
        rowHeight = albumArtHeight;
    }

    /**
     * The holder matches the row kind at this position: a header holder has only a title, so it
     * must only ever be bound to header rows, which the separate view types keep apart.
     */
    public SearchViewHolder findViews(View v,int position){
        SearchViewHolder holder = new SearchViewHolder();
        SearchResult result = results.get(position);
        if (result.isHeader()) {
            holder.title = (TextView)v.findViewById(R.id.tvText);
        }else{
            holder.title = (TextView)v.findViewById(R.id.tvTitle);
            holder.subtitle = (TextView)v.findViewById(R.id.tvArtist);
            holder.albumArt = (ImageView)v.findViewById(R.id.imgAlbumArt);
            holder.overflow = (ImageView)v.findViewById(R.id.imgOverflow);
            holder.progressBar = (ProgressBar)v.findViewById(R.id.songList_progressBar);
            holder.progressText = (TextView)v.findViewById(R.id.songList_tvProgressBar);

        }
        return holder;
    }

    /**
     * This initializer runs before the constructor body, so the label assigned in the constructor
     * is the value that stays.
     */
    private String playlistLabel =  null;

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a header and 1 a result; getViewTypeCount must stay equal to the number of
        // distinct values returned here.
        return results.get(position).isHeader() ? 0:1;
    }

    @Override
    public int getLayoutResId(int itemPosition) {
        return results.get(itemPosition).isHeader() ? R.layout.listview_search_results_hdr : R.layout.listview_row_songs;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position, View convertView, ViewGroup parent) {
        SearchViewHolder vh = (SearchViewHolder) holder;

        SearchResult result = results.get(position);
        vh.position = position;
        if (result.isHeader()){
            // Header rows show the plural name of their type, for example the songs label for
            // TYPE_SONG.
            vh.title.setText(getSectionTitle(result.type));
        }else{
            MediaSourceObject object = result.getObject();
            vh.title.setText(object.getTitle());
            String subtitle = getSubtitle(result);
            vh.subtitle.setText(subtitle);
            vh.albumArt.setImageDrawable(null);
            if (result.type == SearchResult.TYPE_ARTIST){
                // The width is set on every bind because rows are reused: an artist row widens the
                // image to doubleWidth, and any other row must restore albumArtWidth or it would
                // keep a previous artist's width.
                vh.albumArt.getLayoutParams().width = doubleWidth;
            }else{
                vh.albumArt.getLayoutParams().width = albumArtWidth;
            }

            if (isArtworkRequested()) {
                // Artists get the wide image, songs a circular one at normal size, and albums and
                // playlists a plain normal-size image; a type outside these four gets no request.
                switch (result.type){
                    case SearchResult.TYPE_ARTIST:
                        new ImageRequest.Builder(vh.albumArt, result.getObject())
                                .setSize(doubleWidth, albumArtHeight)
                                .execute();
                        break;
                    case SearchResult.TYPE_SONG:
                        new ImageRequest.Builder(vh.albumArt, result.getObject())
                                .setSize(albumArtWidth, albumArtHeight)
                                .setCircular(true)
                                .execute();
                        break;
                    case SearchResult.TYPE_PLAYLIST:
                    case SearchResult.TYPE_ALBUM:
                        new ImageRequest.Builder(vh.albumArt, result.getObject())
                                .setSize(albumArtWidth, albumArtHeight)
                                .execute();
                        break;
            }
            }
        }
    }

    /**
     * Maps a type to its plural label, passing a quantity of 10 so the plural form is chosen; any
     * other type returns null.
     */
    private String getSectionTitle(int resultType) {
        return resultType == SearchResult.TYPE_SONG
                    ? host.getContext().getResources().getQuantityString(R.plurals.song, 10)
                    : resultType ==  SearchResult.TYPE_ARTIST
                        ? host.getContext().getResources().getQuantityString(R.plurals.artist, 10)
                        : resultType == SearchResult.TYPE_ALBUM
                            ? host.getContext().getResources().getQuantityString(R.plurals.album, 10)
                            : resultType == SearchResult.TYPE_PLAYLIST
                                ? host.getContext().getResources().getQuantityString(R.plurals.playlist, 10)
                                : null;
    }

    /**
     * Songs show their own subtitle, albums and artists their child count, and playlists the
     * shared singular label; other types give null.
     */
    private String getSubtitle(SearchResult result) {
        switch (result.type){
            case SearchResult.TYPE_SONG:
                return ((MediaSourceItem)result.getObject()).getSubTitle();
            case SearchResult.TYPE_ALBUM:
            case SearchResult.TYPE_ARTIST:
                int cnt = ((MediaSourceContainer)result.getObject()).getChildCount();
                return formatSongCount(cnt);
            case SearchResult.TYPE_PLAYLIST:
                return playlistLabel;
        }
        return null;
    }

    /**
     * A count of zero gives an empty string; otherwise the count selects the plural and fills the
     * format, so 3 yields the number_songs text for 3, with an empty second argument.
     */
    private String formatSongCount(int songCount) {
        return songCount == 0
                 ? ""
                 :context.getResources().getQuantityString(R.plurals.number_songs, songCount, songCount,"");
    }


    /**
     * Either a header row, built with only a type, or a wrapped media object together with its
     * type and the media source it came from.
     */
    public static class SearchResult{
        //data class
        public static final int TYPE_ARTIST = 1;
        public static final int TYPE_ALBUM = 2;
        public static final int TYPE_SONG = 3;
        public static final int TYPE_PLAYLIST = 4;

        public int type;
        public MediaSourceObject object;
        public MediaSourceDevice source;
        private boolean header = false;
        /**
         * Header entries have no object or source, so getObject returns null for them.
         */
        public SearchResult(int type) {
            this.type = type;
            this.header = true;
        }

        /**
         * Private so that the type always matches the object: the public overloads pick it from
         * the parameter type.
         */
        private SearchResult(MediaSourceObject mediaObject ,int type){
            this.object = mediaObject;
            this.type = type;
            this.source = mediaObject.getMediaSource();
        }

        public SearchResult(MediaSourceItem item){
            this(item,TYPE_SONG);
        }
        public SearchResult(Artist artist){
            this(artist,TYPE_ARTIST);
        }
        public SearchResult(Album album){
            this(album,TYPE_ALBUM);
        }
        public SearchResult(PlayList playList){
            this(playList,TYPE_PLAYLIST);
        }

        /**
         * Checks are tried in order and the first match returns. Unlike typeOf, only a Song counts
         * as a song here, so a MediaSourceItem that is not a Song, Album, Artist or PlayList ends
         * in the exception.
         */
        static public SearchResult of(MediaSourceObject mediaObject){
            if (mediaObject instanceof Song){
                return new SearchResult((Song) mediaObject);
            } if (mediaObject instanceof Album){
                return new SearchResult((Album) mediaObject);
            }if (mediaObject instanceof Artist){
                return new SearchResult((Artist) mediaObject);
            }if (mediaObject instanceof PlayList){
                return new SearchResult((PlayList) mediaObject);
            }else{
                throw new UnsupportedOperationException("Media Source Unknown on Search");
            }
        }


        /**
         * Gives the type without building a result; any MediaSourceItem maps to TYPE_SONG, and
         * unknown objects throw.
         */
        static public int typeOf(MediaSourceObject mediaObject){
            if (mediaObject instanceof MediaSourceItem){
                return TYPE_SONG;
            } if (mediaObject instanceof Album){
                return TYPE_ALBUM;
            }if (mediaObject instanceof Artist){
                return TYPE_ARTIST;
            }if (mediaObject instanceof PlayList){
                return TYPE_PLAYLIST;
            }else{
                throw new UnsupportedOperationException("Media Source Unknown on Search");
            }
        }


        public boolean isHeader() {
            return header;
        }

        public MediaSourceObject getObject() {
            return object;
        }
    }

    /**
     * Result rows fill every field; header rows fill only the title, so the other fields stay null
     * there.
     */
    static class SearchViewHolder extends ViewHolder {
        TextView title;
        TextView subtitle;
        ImageView albumArt;
        ImageView overflow;
        TextView progressText;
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
