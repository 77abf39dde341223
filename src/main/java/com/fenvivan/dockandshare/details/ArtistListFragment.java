/*
 * Supplies the artist-specific parts of a paged grid: the count label, the adapter, fetching each
 * page of artists from the device, the column width and the empty message. Artists are acted on
 * either through an action mode over a multi-selection or through a popup opened from one row's
 * overflow button. onOverflowClick saves that row's position in selectedPosition, and
 * onMenuItemClick uses it with artistAdapter to get the artist, so the adapter must already have
 * been created by createAdapter.
 */
package com.fenvivan.dockandshare.details;

import android.annotation.SuppressLint;
import android.support.v7.widget.PopupMenu;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.fenvivan.dockandshare.Models.MediaSource.Container.Artist;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.adapters.ArtistListAdapter;
import com.fenvivan.dockandshare.adapters.SectionedAdapter;
import com.fenvivan.dockandshare.media.Premium;
import com.fenvivan.dockandshare.media.QueuedTask;
import com.fenvivan.dockandshare.device.MediaSourceDevice;

import java.util.ArrayList;

public class ArtistListFragment extends ContainerGridFragment<Artist> implements PopupMenu.OnMenuItemClickListener {
    private ArtistListAdapter artistAdapter = null;
    /**
     * Position of the row whose overflow popup was opened last; -1 until then.
     */
    private int selectedPosition = -1;
    public ArtistListFragment() {
        super();
    }

    public static ArtistListFragment newInstance() {return new ArtistListFragment();}

    @Override
    protected String getCountLabel(int count) {
        // Picks the singular or plural word from the count; the count itself isn't inserted into
        // the text.
        return getResources().getQuantityString(R.plurals.artist, count);
    }

    @Override
    protected SectionedAdapter<Artist> createAdapter(ArrayList<Artist> allItems, MediaSourceDevice server, int tabIndex) {
        // Artwork is requested at once only when tabIndex is 0, the artists tab.
        boolean requestArtwork = tabIndex == 0;
        // Stored so that a popup click can look up the Artist at the saved position.
        artistAdapter = new ArtistListAdapter(getContext(), R.layout.listview_row_artists, allItems, requestArtwork, server);
        return artistAdapter;
    }

    @Override
    protected void fetchPage(MediaSourceDevice dc, int start, int limit) {
        dc.getArtists(start, limit, new QueuedTask.ResponseCallback() {
            @Override
            public void onComplete(ServerResponse response) {
                // Passes the loaded artists and the full response to onPageLoaded; the reported
                // source id is the load key, not the source name used for playback commands.
                onPageLoaded(response.availableArtists, response);
            }

            @Override
            public String getSourceId() {
                return getLoadKey();
            }
        }).startAsync();
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreateActionMenu(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.context_action_bar_songs, menu);
    }

    @Override
    @SuppressLint("InlinedApi")
    protected boolean onActionItemSelected(ActionMode mode, MenuItem item, final ArrayList<Artist> selectedItems) {
        // One callback for every action-mode command; responses that arrive after the fragment is
        // detached from its activity are ignored through isAdded().
        QueuedTask.ResponseCallback callback = new QueuedTask.ResponseCallback() {
            @Override
            public void onComplete(ServerResponse response) {
                if (isAdded()) {Premium.handleServerResponse(response, getCallbacks());}
            }

            @Override
            public String getSourceId() {
                return getSourceName();
            }
        };

        switch(item.getItemId()) {
            case R.id.menu_action_add_to_playlist:
                // Keeps the action mode open; only the play and queue branches call mode.finish().
                setSelection(selectedItems, -1);
                return true;

            case R.id.menu_playnow:
                getDataManager().getActiveSource().playList(selectedItems, callback).startAsync();
                mode.finish();
                return true;

            case R.id.menu_playnext:
            case R.id.menu_addtoqueue:
                // Both menu items reach addListToQueue; the boolean is true only when play-next
                // was chosen.
                getDataManager().getActiveSource().addListToQueue(selectedItems,  item.getItemId() == R.id.menu_playnext, callback).startAsync();
                mode.finish();
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onOverflowClick(View button) {
        // During multi-select the overflow button does nothing.
        if(isInActionMode()){
            return;
        } else {
            selectedPosition = getGridView().getPositionForView(button);
            // Without a valid grid position no popup is built.
            if(selectedPosition > -1) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), button);
                popupMenu.setOnMenuItemClickListener(this);
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.context_artist_list, popupMenu.getMenu());
                popupMenu.show();
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Returns false if no overflow popup has stored a row position yet.
        if (selectedPosition == -1) {return false;}
        final Artist selectedItem = artistAdapter.getItem(selectedPosition);

        switch(menuItem.getItemId()) {
            case R.id.cmenu_viewsongs:
                getCallbacks().showMusicDetails(selectedItem, false);
                return true;
            case R.id.cmenu_playnow:
                // The row status callback gets the grid and position, so it can refer to the clicked
                // row along with the message resource.
                getDataManager().getActiveSource().play(selectedItem, SectionedAdapter.createRowStatusCallback(
                        getSourceName(), getGridView(), selectedPosition, R.string.now_playing, getCallbacks())).startAsync();
                return true;
            case R.id.cmenu_playnext:
            case R.id.cmenu_addtoqueue:
                boolean isPlayNext = menuItem.getItemId() == R.id.cmenu_playnext;
                getDataManager().getActiveSource().addToQueue(selectedItem, isPlayNext, SectionedAdapter.createRowStatusCallback(
                        getSourceName(), getGridView(), selectedPosition, R.string.added_to_queue, getCallbacks())).startAsync();
                return true;
            case R.id.cmenu_addtoplaylist:
                // A single artist is selected with its position so the playlist step works like a
                // one-item selection.
                setSingleSelection(selectedItem, selectedPosition);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected int getColumnWidth() {
        // Column width in pixels is the art width plus the horizontal padding, e.g. 150 + 16 gives
        // 166.
        return getResources().getDimensionPixelSize(R.dimen.artistlist_albumart_width) + getResources().getDimensionPixelSize(R.dimen.gridview_background_xpadding);
    }

    @Override
    protected int getEmptyMessageRes() {
        return R.string.no_artists_available;
    }
}
