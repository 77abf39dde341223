/*
 * Builds a page from the container passed as a Parcelable argument. onCreate reads it,
 * createListView adds a title header, and onViewCreated starts one async song fetch capped at
 * MAX_SONGS. The fetch's callback picks an adapter by container type. Every request is tagged with
 * SOURCE_ID, and onDestroyView detaches those callbacks and releases the adapter, while the
 * callbacks themselves check isAdded before touching the page. Playlist moves and swipe dismissals
 * are shown at once and then sent to the media source, and a failure undoes the move or reloads
 * the list. Player status reaches the adapter through updateStatus.
 */
package com.fenvivan.dockandshare.details;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvivan.dockandshare.CustomViews.DragDropCallback;
import com.fenvivan.dockandshare.CustomViews.DragDropListAdapter;
import com.fenvivan.dockandshare.CustomViews.DragDropListView;
import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Artist;
import com.fenvivan.dockandshare.Models.MediaSource.Container.MediaSourceContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Container.PlayList;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.PlayerStatus;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.adapters.SectionedAdapter;
import com.fenvivan.dockandshare.adapters.SongListAdapter;
import com.fenvivan.dockandshare.adapters.ArtistSongListAdapter;
import com.fenvivan.dockandshare.adapters.PlaylistSongListAdapter;
import com.fenvivan.dockandshare.media.QueuedTask;

import java.util.ArrayList;

/**
 * A page of MainActivity's details pager. A content page lists the songs of an album, artist or
 * playlist, and a tap plays that list from the tapped song. Playlist songs can be dragged to a new
 * place and swiped away when the device edits playlists. A blank page (newBlankInstance) shows
 * nothing: MainActivity closes the details when the pager settles on one.
 */
public class MusicDetailsFragment extends ContentListFragment
        implements DragDropCallback, DragDropListView.DragDropListener {

    /**
     * Tag shared by every request this page sends, so onDestroyView can detach all of their
     * callbacks in one call.
     */
    private static final String SOURCE_ID = "MusicDetails";
    /**
     * Size of the single fetch. Only offsets 0 to 499 are requested, and no later page is ever
     * loaded.
     */
    private static final int MAX_SONGS = 500;

    /**
     * Null on a blank page. onCreateView, onViewCreated and onSaveInstanceState test it to tell a
     * blank page from a content page.
     */
    private MediaSourceContainer container;
    private DockShareManager manager;
    /**
     * listView and songAdapter are set while the view exists and cleared in onDestroyView.
     * songAdapter stays null until the first fetch completes.
     */
    private DragDropListView<MediaSourceItem> listView;
    private DragDropListAdapter<MediaSourceItem> songAdapter;

    public static MusicDetailsFragment newInstance(MediaSourceContainer container) {
        MusicDetailsFragment fragment = new MusicDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("container", container);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No arguments are set, so onCreate leaves container null and the page shows nothing.
     */
    public static MusicDetailsFragment newBlankInstance(int position) {
        return new MusicDetailsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = DockShareManager.current();
        if (getArguments() != null) {
            // Read with the same key that newInstance writes.
            container = getArguments().getParcelable("container");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // A blank page returns a bare View. super.onCreateView, and with it createListView, never
        // runs, so container is never read.
        if (container == null) {
            return new View(getActivity());
        }
        // The page covers the dimmed screen below it with the window's background.
        View page = super.onCreateView(inflater, parent, savedInstanceState);
        // The drawable is taken before the TypedArray is recycled, because a recycled array must
        // not be read again.
        TypedArray window = getActivity().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        page.setBackground(window.getDrawable(0));
        window.recycle();
        return page;
    }

    @Override
    public AbsListView createListView() {
        // Stored so that callbacks, clicks and dismissals can reach the list. It stays null on a
        // blank page.
        listView = new DragDropListView<MediaSourceItem>(getActivity());
        TextView header = new TextView(getActivity());
        int pad = getResources().getDimensionPixelSize(R.dimen.gridview_padding);
        header.setPadding(pad, pad, pad, pad);
        header.setText(container.getTitle() + "\n" + container.getSubTitle(getActivity()));
        // The header cannot be selected, but it still counts in list positions. This is why clicks
        // subtract getHeaderViewsCount.
        listView.addHeaderView(header, null, false);
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (container == null) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        // The fetch runs once for each created view, and onRetryClicked runs it again.
        loadSongs();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A blank page skips the parent's state saving entirely.
        if (container != null) {
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        // Callbacks are detached before the adapter is released and listView is cleared. A
        // response that still arrives later finds listView or songAdapter null, or the page not
        // added, and does no view work.
        QueuedTask.detachCallbacks(SOURCE_ID);
        if (songAdapter != null) {
            songAdapter.release();
            songAdapter = null;
        }
        listView = null;
        super.onDestroyView();
    }

    private void loadSongs() {
        // Offset 0 with a count of MAX_SONGS. For example, a container with 620 songs shows only
        // its first 500.
        container.getSongsAsync(0, MAX_SONGS, new QueuedTask.ResponseCallback() {
            @Override
            public String getSourceId() {
                return SOURCE_ID;
            }

            @Override
            public void onComplete(ServerResponse response) {
                // The page may have been detached, or its view destroyed, while the request ran.
                // Either case drops the response.
                if (!isAdded() || listView == null) {
                    return;
                }
                setEmptyState(response, R.string.no_songs_available, true);
                // A failed response still gets an adapter with an empty list, so the empty state
                // shows over a set adapter.
                showSongs(response.success() ? response.mediaSourceItems : new ArrayList<MediaSourceItem>());
            }
        });
    }

    private void showSongs(ArrayList<MediaSourceItem> songs) {
        // PlayList is tested before Artist. Albums and any other container fall through to
        // SongListAdapter, with the album row layout and no manager.
        if (container instanceof PlayList) {
            songAdapter = new PlaylistSongListAdapter(getActivity(), R.layout.listview_row_songs, songs, manager, false);
        } else if (container instanceof Artist) {
            songAdapter = new ArtistSongListAdapter(getActivity(), R.layout.listview_row_songs, songs, manager, false);
        } else {
            songAdapter = new SongListAdapter(getActivity(), R.layout.listview_row_album_songs, songs);
        }
        // Dragging, swiping and this fragment as their callback are enabled only for playlists
        // whose media source supports playlists. Everywhere else the callback is cleared.
        boolean editable = container instanceof PlayList && container.getMediaSource().supportsPlaylists();
        listView.setDragDropEnabled(editable);
        listView.setCallback(editable ? this : null);
        setContentAdapter(songAdapter);
        setContentShown(true);
    }

    @Override
    public void onRetryClicked(View v) {
        // Hides the content while the fetch runs again, and showSongs shows it once the fetch
        // completes.
        setContentShown(false);
        loadSongs();
    }

    @Override
    public void onListItemClick(AbsListView parent, View view, int position, long id) {
        // Turns a list position into an adapter index. For example, with one header, list position
        // 3 is index 2.
        int index = position - listView.getHeaderViewsCount();
        // The page's songs from the tapped one to the end are played.
        ArrayList<MediaSourceItem> songs = songAdapter.getItems();
        // subList is copied into a new ArrayList before it goes to playList. A tap at index 2 of
        // 10 songs plays 8 of them. The row status callback gets the raw list position, header
        // included.
        manager.getActiveSource().playList(new ArrayList<MediaSourceItem>(songs.subList(index, songs.size())),
                SectionedAdapter.createRowStatusCallback(SOURCE_ID, listView, position, 0)).startAsync();
    }

    @Override
    public void onItemMoved(final int oldPos, final int newPos) {
        // A drop in place sends nothing to the device.
        if (oldPos == newPos) {
            return;
        }
        // Positions go to the media source exactly as the list reported them. Only the device is
        // told here.
        container.getMediaSource().reorderPlaylistItem(container.getId(), oldPos, newPos, new QueuedTask.ResponseCallback() {
            @Override
            public String getSourceId() {
                return SOURCE_ID;
            }

            @Override
            public void onComplete(ServerResponse response) {
                // A null response counts as a failure, the same as an unsuccessful one. The
                // songAdapter check skips the undo once the view is gone.
                if (isAdded() && songAdapter != null && (response == null || !response.success())) {
                    // Undo the local move so the list matches the playlist again.
                    songAdapter.moveItem(newPos, oldPos);
                    Toast.makeText(getActivity(), R.string.reorder_playlist_error, Toast.LENGTH_SHORT).show();
                }
            }
        }).startAsync();
    }

    @Override
    public void onItemsDismissed(ListView v, int[] positions) {
        // All positions are turned into items before anything is removed, because each removal
        // shifts the positions of the rows after it.
        ArrayList<MediaSourceItem> removed = new ArrayList<MediaSourceItem>(positions.length);
        for (int position : positions) {
            // For the header row getItemAtPosition gives the header's null data, which the
            // instanceof test skips.
            Object item = listView.getItemAtPosition(position);
            if (item instanceof MediaSourceItem) {
                removed.add((MediaSourceItem) item);
            }
        }
        for (MediaSourceItem item : removed) {
            // Each item leaves the adapter at once, and its own removal request runs separately. A
            // single failed request reloads the whole list from the device.
            songAdapter.removeItem(item);
            container.getMediaSource().removeFromPlaylist(container.getId(), item, new QueuedTask.ResponseCallback() {
                @Override
                public String getSourceId() {
                    return SOURCE_ID;
                }

                @Override
                public void onComplete(ServerResponse response) {
                    if (isAdded() && (response == null || !response.success())) {
                        // The playlist is shown as the device has it.
                        Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_SHORT).show();
                        onRetryClicked(null);
                    }
                }
            }).startAsync();
        }
        // One redraw after all removals rather than one per item.
        songAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateStatus(PlayerStatus status) {
        if (songAdapter != null) {
            // Passing listView lets the adapter refresh the visible rows. The constructors pass
            // null here instead.
            songAdapter.setSelectedItem(status.getCurrentMediaItem(), status.isActiveState(), listView);
        }
    }

    @Override
    public void onRefresh() {
        if (songAdapter != null && listView != null) {
            // The playlist and artist adapters are built with requestArtwork false, so their
            // artwork waits for this call.
            songAdapter.loadArtwork(listView);
        }
    }

    /**
     * These ContentListFragment hooks do nothing on a details page.
     */
    @Override
    public void clearSelection() {
    }

    @Override
    public void handlePrimaryAction(String playlist) {
    }

    @Override
    public void handleSecondaryAction(String playlist) {
    }
}
