/*
 * Shows a device's songs as a paged list, loaded 200 at a time from the selected device, with a
 * shuffle header row and a loading footer for the next page. A first page goes through showList,
 * which builds the header, footer, scroll listener and adapter; later pages are appended to the
 * adapter. Row taps, the overflow popup and the multi-select action mode all send play, queue,
 * shuffle or playlist requests to the controller's active source or selected device. Across
 * recreation, the loaded list is parked in the controller's extras, and only the source id and
 * load time go into the Bundle. A pending playlist choice is held between showing the picker and
 * the primary or secondary action callback.
 */
package com.fenvivan.dockandshare.details;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvivan.dockandshare.CustomViews.BrowseFragmentListener;
import com.fenvivan.dockandshare.CustomViews.DragDropCallback;
import com.fenvivan.dockandshare.CustomViews.EndlessScrollListener;
import com.fenvivan.dockandshare.CustomViews.FooterLoaderView;
import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Album;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.Models.PlayerStatus;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.adapters.CompactSongListAdapter;
import com.fenvivan.dockandshare.adapters.SectionedAdapter;
import com.fenvivan.dockandshare.media.ListViewStyler;
import com.fenvivan.dockandshare.media.Premium;
import com.fenvivan.dockandshare.media.QueuedTask;

import java.util.ArrayList;
import java.util.Date;

public class SongListFragment extends ContentListFragment
    implements PopupMenu.OnMenuItemClickListener,
            DragDropCallback,
            SectionedAdapter.OverflowListener{

    /**
     * True while the multi-select action mode is open; onOverflowClick shows no popup while it is
     * set.
     */
    private boolean inActionMode = false;
    private CompactSongListAdapter songAdapter = null;
    /**
     * Time in epoch milliseconds when the first page last arrived; it stays 0 when nothing was
     * loaded or restored, and it is the value passed to the cache staleness check.
     */
    private long loadTime = 0;
    private EndlessScrollListener scrollListener;
    private PlaylistSelection pendingPlaylistAdd;
    private ListView listView;
    private BrowseFragmentListener listener;
    private ActionMode actionMode = null;
    /**
     * Created at most once, and only when a list has more than one item; it also holds the song
     * count text.
     */
    private View shuffleHeader = null;
    private TextView songCountView = null;
    private DockShareManager mainController = null;
    private FooterLoaderView loadingFooter = null;

    public static SongListFragment newInstance()
    {
        return new SongListFragment();
    }

    /**
     * The ListView is created on first call and then reused, so every caller and every later call
     * get the same instance that the rest of the class uses as listView.
     */
    @Override
    public AbsListView createListView() {
        if (listView == null) {
            listView = new ListView(getActivity());
        }
        return listView;
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The footer is built here but attached to the list only when the first page is full.
        loadingFooter = new FooterLoaderView(getActivity().getLayoutInflater(), listView);
        ListViewStyler.setupListView(listView, true, true);
        ListViewStyler.constrainListWidth(listView, getActivity());

        ArrayList<MediaSourceItem> list = null;
        String id = null;

        // The list itself is not in the Bundle; it is taken from the controller's extras under the
        // key written in onSaveInstanceState, and it is used only when the saved source id matches
        // the selected device's id.
        if (savedInstanceState != null) {
            //Try to recover state
            id = savedInstanceState.getString("StateSourceID");
            if (id != null)
            {
                if (id.equals(mainController.getSelectedDevice().getId()))
                {
                    if (mainController != null) {
                        Object temp = mainController.takeExtra("ListFragmentSongs_StateList");
                        if (temp != null) {
                            list = (ArrayList<MediaSourceItem>) temp;
                            loadTime = savedInstanceState.getLong("StateLoadTime");
                        }
                    }
                }
            }
        }

        // When nothing was restored, loadTime is still 0 when it is passed to the staleness check.
        // Pending loader tasks are cancelled before reloading so an older page response is not
        // delivered on top of the fresh first page.
        if (list == null || mainController.isCacheStale(loadTime))
        {
            // Cache is stale, or nothing is saved
            QueuedTask.cancelQueuedTasks("ListFragmentSongsLoader", true);
            loadSongs(0);
        }
        else
        {
            // We have a list from cache.  It should be good to go
            showList(list);
        }
    }

    /**
     * Requests one page of up to 200 songs starting at offset. Offset 0 rebuilds the whole list
     * through showList; any other offset appends to the existing adapter and updates the footer.
     */
    private void loadSongs(final int offset)
    {
        if (offset > 0) loadingFooter.showLoading();

        mainController.getSelectedDevice()
                .getSongs(offset, 200, new QueuedTask.ResponseCallback() {
                    @Override
                    public String getSourceId() {
                        return "ListFragmentSongsLoader";
                    }

                    @Override
                    public void onComplete(ServerResponse response) {
                        // First page: record the load time, set the empty state, passing whether
                        // the device type is 3, and hand the items to showList, which also copes
                        // with a null list.
                        if (offset == 0)
                        {
                            loadTime = new Date().getTime();
                            setEmptyState(response, R.string.no_songs_available, mainController.getSelectedDevice().getDeviceType() == 3);
                            showList(response.mediaSourceItems);
                        }
                        else
                        {
                            if (response.success() && response.mediaSourceItems.size() > 0)
                            {
                                SongListFragment.this.songAdapter.addItems(response.mediaSourceItems);
                                updateCountText();
                            }

                            // A page shorter than 200 means no more songs remain, so the footer is
                            // removed and paging stops; for example, offset 400 returning 37 items
                            // ends paging at 437 songs. A failed response or a full page keeps the
                            // footer and lets it show the response.
                            if (response.success() && response.mediaSourceItems.size() < 200)
                            {
                                listView.removeFooterView(loadingFooter.getView());
                                scrollListener.setHasMore(false);
                            }
                            else
                            {
                                loadingFooter.showResponse(response);
                            }
                        }
                    }
                }).execute();
    }

    /**
     * Hides the content and restarts from the first page.
     */
    @Override
    public void onRetryClicked(View view) {
        setContentShown(false);
        loadSongs(0);
    }

    /**
     * The last format argument is "+" while more pages may exist, as decided by isFullyLoaded; for
     * example, 400 loaded songs get the "+" and 437 do not.
     */
    private void updateCountText()
    {
        if (songCountView != null && songAdapter != null)
        {
            int count = songAdapter.getCount();
            songCountView.setText(getResources().getQuantityString(R.plurals.number_songs, count, count, isFullyLoaded() ? "" : "+"));
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host activity must implement BrowseFragmentListener; otherwise the cast fails and a
        // ClassCastException with a descriptive message is thrown instead.
        try {
            listener = (BrowseFragmentListener) activity;
            mainController = DockShareManager.current();
        }
        catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString()
                    + " must implement ListFragmentSongsListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the source id and load time go into the Bundle; the items are kept in the
        // controller under the key that onViewCreated reads back.
        if (songAdapter != null && mainController != null)
        {
            mainController.putExtra("ListFragmentSongs_StateList", songAdapter.getItems());
            outState.putString("StateSourceID", songAdapter.getDevice().getId());
            outState.putLong("StateLoadTime", loadTime);
        }
    }

    @Override
    public void onDestroyView() {
        // Pending page loads are cancelled and callbacks tagged "ListFragmentSongs" are detached
        // before the adapter is released and cleared.
        QueuedTask.cancelQueuedTasks("ListFragmentSongsLoader", true);
        if (songAdapter != null)
        {
            songAdapter.release();
            songAdapter = null;
        }
        QueuedTask.detachCallbacks("ListFragmentSongs");
        setContentAdapter((ListAdapter)null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onListItemClick(AbsListView parent, View view, int position, long id) {

        super.onListItemClick(parent, view, position, id);

        // Header rows come before adapter items, so any position below the header count is the
        // shuffle header.
        int headerCount = listView.getHeaderViewsCount();
        final MediaSourceItem item;
        if (position < headerCount) {
            //Clicked header. Shuffle all songs
            playFromPosition((byte) 1, position);
        } else if (view == loadingFooter.getView()) {
            loadSongs(songAdapter.getCount());
        } else {
            item = (MediaSourceItem)listView.getItemAtPosition(position);
            // The host's setting picks the tap action: 0 plays the song, 1 and 2 add it to the
            // queue, with action 1 passing true for the same flag that the play-next menu item
            // sets. Other values do nothing.
            int action = listener.getCachedSetting();

            switch (action) {
                case 0:
                    mainController.getActiveSource()
                            .play((MediaSourceObject)item,
                                    SectionedAdapter.createRowStatusCallback("ListFragmentSongs", listView, position, 0)).execute();
                    break;
                case 1:
                case 2:
                    mainController.getActiveSource()
                            .addToQueue(item, action == 1,
                                    SectionedAdapter.createRowStatusCallback("ListFragmentSongs", listView, position, R.string.added_to_queue)).execute();
                    break;
            }
        }
    }

    /**
     * Collects at most 500 songs and hands them to playList with the shuffle mode: 1 shuffles
     * songs, 2 artists, 3 albums. When fewer than 500 are loaded and more pages remain, the
     * missing part is fetched first. For example, 200 loaded songs lead to a request at offset 200
     * for 300 more. If that request fails, the 200 already loaded are still played.
     */
    private void playFromPosition(final byte mode, final int position) {
        final ArrayList<MediaSourceItem> items = new ArrayList<MediaSourceItem>(500);

        // Above 500 loaded songs only the first 500 are copied, for example 600 loaded gives items
        // 0 to 499.
        if (songAdapter.getCount() > 500) {
            items.addAll(songAdapter.getItems().subList(0, 500));
        }
        else {
            items.addAll(songAdapter.getItems());
        }

        if (isFullyLoaded() || songAdapter.getCount() >= 500) {
            playList(items, mode, position);
        } else {

            QueuedTask.ResponseCallback callback = new QueuedTask.ResponseCallback() {
                @Override
                public String getSourceId() {
                    return "ListFragmentSongs";
                }

                @Override
                public void onComplete(ServerResponse response) {
                    // The response can arrive after the fragment has left its activity; nothing is
                    // played then.
                    if (!isAdded()) return;
                    if (response != null && response.success()) {
                        items.addAll(response.mediaSourceItems);
                    }
                    playList(items, mode, position);
                }
            };
            // The row status is cleared before the extra fetch starts, because the row status
            // callback is only attached later, in playList.
            SectionedAdapter.clearRowStatus(position, listView);
            mainController.getSelectedDevice()
                    .getSongs(songAdapter.getCount(), 500 - songAdapter.getCount(), callback).execute();
        }
    }

    /**
     * Chooses the shuffle call by mode; modes 2 and 3 pass only the Song items, and any other mode
     * sends nothing.
     */
    private void playList(ArrayList<MediaSourceItem> items, byte mode, int position)
    {
        if (mode == 1)
        {
            mainController.getActiveSource().shuffleItems(items, SectionedAdapter.createRowStatusCallback("ListFragmentSongs", listView, position, R.string.shuffled, listener)).execute();
        }
        else if (mode == 2)
        {
            mainController.getActiveSource().shuffleArtists(filterSongs(items), SectionedAdapter.createRowStatusCallback("ListFragmentSongs", listView, position, R.string.shuffled, listener)).execute();
        }
        else if (mode == 3)
        {
            mainController.getActiveSource().shuffleAlbums(filterSongs(items), SectionedAdapter.createRowStatusCallback("ListFragmentSongs", listView, position, R.string.shuffled, listener)).execute();
        }
    }

    /**
     * Keeps only the items that are Song instances, in their original order; an empty input gives
     * an empty list.
     */
    private ArrayList<Song> filterSongs(ArrayList<MediaSourceItem> items)
    {
        ArrayList<Song> output = new ArrayList<Song>(items.size());
        for(MediaSourceItem item : items) {
            if (item instanceof Song) output.add((Song)item);
        }
        return output;
    }

    /**
     * The clicked row position is stored in contextPosition because onMenuItemClick receives only
     * the menu item. A header row gets the shuffle menu and a song row gets the song menu.
     */
    @Override
    public void onOverflowClick(View anchorView) {
        if (!inActionMode) {

            int position = contextPosition = listView.getPositionForView(anchorView);
            // getPositionForView gives a negative value when the view is not in the list, and no
            // menu is shown then.
            if (position > -1) {

                boolean isHeader = position < listView.getHeaderViewsCount();
                PopupMenu popupMenu = new PopupMenu(getActivity(), anchorView);
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.inflate(isHeader ? R.menu.context_shuffle : R.menu.context_song_list);

                // Hide Album + Add playlist for songs on this source type
                if (!isHeader && mainController.getSelectedDevice().getDeviceType() == 3)
                {
                    popupMenu.getMenu().removeItem(R.id.cmenu_viewalbum);
                    popupMenu.getMenu().removeItem(R.id.cmenu_addtoplaylist);
                }
                popupMenu.show();
            }
        }
    }

    /**
     * Row position of the last overflow popup, or -1 before any popup, in which case menu clicks
     * are ignored.
     */
    private int contextPosition = -1;
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (contextPosition == -1) return false;

        MediaSourceItem selectedItem = null;
        boolean isHeader = contextPosition < listView.getHeaderViewsCount();
        // On the header there is no song, so selectedItem stays null; only the shuffle entries
        // apply to that menu.
        if (!isHeader) selectedItem = (MediaSourceItem)listView.getItemAtPosition(contextPosition);

        switch (item.getItemId()) {
            case R.id.cmenu_addtoplaylist:
                if (pendingPlaylistAdd == null) {
                    pendingPlaylistAdd = new PlaylistSelection();
                }
                // A single song keeps its row position so the playlist result can be shown on that
                // row.
                pendingPlaylistAdd.setSingleItem(selectedItem, contextPosition);
                listener.showPlaylistSelection();
                return true;
            case R.id.cmenu_viewalbum:
                if (selectedItem instanceof Song) {
                    listener.showMusicDetails(new Album((Song)selectedItem), false);
                }
                return true;
            case R.id.cmenu_playnext:
            case R.id.cmenu_addtoqueue:
                mainController.getActiveSource().addToQueue(selectedItem,
                        item.getItemId() == R.id.cmenu_playnext,
                        SectionedAdapter.createRowStatusCallback("ListFragmentSongs", listView, contextPosition, R.string.added_to_queue)).execute();
                return true;
            // Menu ids map to shuffle modes: by song is 1, by album is 3, by artist is 2, which
            // matches playList.
            case R.id.cmenu_bysong:
                playFromPosition((byte) 1, contextPosition);
                return true;
            case R.id.cmenu_byalbum:
                playFromPosition((byte) 3, contextPosition);
                return true;
            case R.id.cmenu_byartist:
                playFromPosition((byte) 2, contextPosition);
                return true;
            case R.id.cmenu_playnow:
                mainController.getActiveSource().play((MediaSourceObject)selectedItem,
                        SectionedAdapter.createRowStatusCallback("ListFragmentSongs", listView, contextPosition, 0)).execute();
                return true;
            default:
                return false;
        }
    }

    // A page that is not full means every song has been loaded
    private boolean isFullyLoaded()
    {
        // Because pages hold 200 songs, a count that is a multiple of 200 may have more to load.
        // For example, 400 gives false and 437 gives true. A count of 0 or a missing adapter also
        // gives false.
        return (songAdapter != null &&
                songAdapter.getCount() % 200 != 0);
    }

    @SuppressLint("InlinedApi")
    private void showList(ArrayList<MediaSourceItem> items) {

        // Page responses can arrive after the fragment has left its activity, so nothing is built
        // then.
        if (!isAdded()) return;

        if (items == null) items = new ArrayList<MediaSourceItem>();

        if (shuffleHeader == null && items.size() > 1)
        {
            // The overflow icon inside the header calls onOverflowClick directly, so a header
            // position leads to the shuffle menu.
            shuffleHeader = getActivity().getLayoutInflater().inflate(R.layout.listview_row_shuffle, listView, false);
            View imgOverflow = shuffleHeader.findViewById(R.id.imgOverflow);
            if (imgOverflow != null) {
                imgOverflow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOverflowClick(v);
                    }
                });
            }
            songCountView = (TextView)shuffleHeader.findViewById(R.id.tvNbrItems);

            listView.addHeaderView(shuffleHeader);
        }

        if (items.size() > 0)
        {
            //Scroll listener for paging
            scrollListener = new EndlessScrollListener(items.size(), true) {
                @Override
                public boolean onLoadMore() {
                    SongListFragment.this.loadSongs((songAdapter == null) ? 0 : songAdapter.getCount());
                    return true;
                }
            };
            listView.setOnScrollListener(scrollListener);

            //Footer for loading the next page
            boolean showLoading = items.size() > 0 && (items.size() % 200) == 0;
            scrollListener.setHasMore(showLoading);

            if (showLoading)
            {
                listView.addFooterView(loadingFooter.getView());
            }

            // Setup Adapter
            boolean onSongsTab = listener.getCurrentTabIndex() == 2;
            songAdapter = new CompactSongListAdapter(getActivity(), R.layout.listview_row_songs, items, onSongsTab, mainController);
            songAdapter.setOverflowListener(this);
            setContentAdapter(songAdapter);

            // Selection
            setupMultiSelect();

            updateCountText();
        }

        setContentShown(true);
    }

    private void setupMultiSelect()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && listView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE_MODAL)
        {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                // Checked header and footer rows, which are not songs
                private int nonSongChecks = 0;

                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.context_action_bar_songs, menu);
                    // While the mode is open the overflow popup is suppressed and the host is told
                    // to lock paging; both are undone in onDestroyActionMode.
                    inActionMode = true;
                    actionMode = mode;
                    nonSongChecks = 0;
                    listener.setPagingLocked(true);
                    if (listView != null && listView.getCheckedItemCount() > 0)
                    {
                        updateTitle(listView.getCheckedItemCount(), mode);
                    }
                    return true;
                }

                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    // Each batch action reports its result through Premium.handleServerResponse,
                    // unless the fragment is no longer added when the response arrives.
                    QueuedTask.ResponseCallback callback = new QueuedTask.ResponseCallback()  {
                        @Override
                        public String getSourceId() {
                            return "ListFragmentSongs";
                        }

                        @Override
                        public void onComplete(ServerResponse response) {
                            if (!isAdded()) return;
                            Premium.handleServerResponse(response, listener);
                        }
                    };

                    switch (item.getItemId()) {
                        case R.id.menu_playnow:
                            mainController.getActiveSource().playList(getCheckedSongs(), callback).execute();
                            mode.finish();
                            return true;
                        case R.id.menu_playnext:
                        case R.id.menu_addtoqueue:
                            mainController.getActiveSource().addListToQueue(getCheckedSongs(), item.getItemId() == R.id.menu_playnext, callback).execute();
                            mode.finish();
                            return true;
                        // Adding to a playlist keeps the checked songs in pendingPlaylistAdd and
                        // leaves the mode open; handlePrimaryAction or handleSecondaryAction close
                        // it through clearSelection.
                        case R.id.menu_action_add_to_playlist:
                            if (pendingPlaylistAdd == null) {
                                pendingPlaylistAdd = new PlaylistSelection();
                            }
                            pendingPlaylistAdd.setItems(getCheckedSongs());
                            pendingPlaylistAdd.position = -1;
                            listener.showPlaylistSelection();
                            return true;
                    }
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    inActionMode = false;
                    actionMode = null;
                    listener.setPagingLocked(false);
                }

                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                    // A row before the first song or after the last one is a header or footer, and
                    // it changes only the non-song counter.
                    if (position < listView.getHeaderViewsCount() || position >= songAdapter.getCount() + listView.getHeaderViewsCount()) {
                        nonSongChecks += (checked ? 1 : -1);
                    }

                    int checkedCount = listView.getCheckedItemCount() - nonSongChecks;
                    // The mode closes once no songs remain checked, even if a header or footer row
                    // is still checked.
                    if (checkedCount == 0) {
                        mode.finish();
                    } else {
                        updateTitle(checkedCount, mode);
                    }
                }

                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                private void updateTitle(int count, ActionMode mode)
                {
                    mode.setTitle(getResources().getQuantityString(R.plurals.number_songs, count, count, ""));
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false reports that the menu was not changed.
                    return false;
                }
            });
        }
    }

    /**
     * Walks the rows between the headers and the footers and shifts each position by the header
     * count to get the adapter index, e.g. with one header, list position 3 is adapter item 2.
     */
    private ArrayList<MediaSourceItem> getCheckedSongs() {

        ArrayList<MediaSourceItem> list = new ArrayList<MediaSourceItem>();
        if (listView != null) {
            SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
            if (checkedItems != null) {
                int headerCount = listView.getHeaderViewsCount();
                for (int i = headerCount; i < listView.getCount() - listView.getFooterViewsCount(); i++) {
                    if (checkedItems.get(i)) {
                        list.add(songAdapter.getItem(i-headerCount));
                    }
                }
            }
        }
        return list;
    }

    @Override
    public void onResume() {
        // Reloads artwork through onRefresh each time the fragment resumes.
        super.onResume();
        onRefresh();
    }

    @Override
    public void onRefresh() {
        if (listView != null && songAdapter != null) {
            songAdapter.loadArtwork(listView);
        }
    }

    @Override
    public void updateStatus(PlayerStatus status) {
        // Marks the player's current media item in the adapter, together with whether the player
        // state is active.
        if (songAdapter != null) {
            songAdapter.setSelectedItem(status.getCurrentMediaItem(), status.isActiveState(), listView);
        }
    }

    /**
     * Holds the songs waiting for a playlist choice, from showing the picker until
     * handlePrimaryAction or handleSecondaryAction. position is the list row for a single song and -1
     * for a checked set.
     */
    private class PlaylistSelection {
        public int position;
        private ArrayList<MediaSourceItem> items;
        public ArrayList<MediaSourceItem> getItems() {
            return items;
        }

        public void setSingleItem(MediaSourceItem item, int position) {
            items = new ArrayList<>(1);
            items.add(item);
            this.position = position;
        }

        public void setItems(ArrayList<MediaSourceItem> items) {
            position = -1;
            this.items = items;
        }
    }

    /**
     * Sends the pending songs to the playlist with the given name, shows the result on the stored
     * row (-1 for a checked set), then drops the pending selection and closes any action mode.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void handlePrimaryAction(final String name) {
        if (pendingPlaylistAdd != null) {

            mainController.getSelectedDevice().addItemsToPlaylist(name, pendingPlaylistAdd.getItems(),
                    SectionedAdapter.createRowStatusCallback("ListFragmentSongs", listView, pendingPlaylistAdd.position, R.string.added_to_playlist))
                    .execute();

            pendingPlaylistAdd = null;
            clearSelection();
        }
    }

    /**
     * Does the same as handlePrimaryAction, except that a new playlist with the given name is
     * created to hold the pending songs.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void handleSecondaryAction(final String name) {
        if (pendingPlaylistAdd != null) {
            mainController.getSelectedDevice()
                    .createPlaylistWithItems(name, pendingPlaylistAdd.getItems(),
                    SectionedAdapter.createRowStatusCallback("ListFragmentSongs", listView, pendingPlaylistAdd.position, R.string.added_to_playlist))
                    .execute();

            pendingPlaylistAdd = null;
            clearSelection();
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void clearSelection() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }
}
