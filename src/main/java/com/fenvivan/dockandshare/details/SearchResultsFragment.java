/*
 * Shows media search results for the selected device as a list grouped under type headers, and
 * turns row taps and overflow-menu choices into play, queue, playlist and detail requests. search
 * records the query, cancels any earlier load tagged "SearchResultsFragmentLoad" and, once the
 * views exist, runs the device search; its callback passes the response to showResults, which
 * builds a fresh adapter. The query is kept in the saved state across recreation and searched
 * again in onViewCreated. An add-to-playlist choice is held in pendingSelection until
 * handlePrimaryAction or handleSecondaryAction supplies the target playlist. Row status callbacks
 * all use the tag "SearchResultsFragment", which onDestroyView detaches.
 */
package com.fenvivan.dockandshare.details;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvivan.dockandshare.CustomViews.BrowseFragmentListener;
import com.fenvivan.dockandshare.CustomViews.DragDropCallback;
import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Album;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Artist;
import com.fenvivan.dockandshare.Models.MediaSource.Container.PlayList;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.Models.PlayerStatus;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.adapters.SearchResultsAdapter;
import com.fenvivan.dockandshare.adapters.SectionedAdapter;
import com.fenvivan.dockandshare.media.ListViewStyler;
import com.fenvivan.dockandshare.media.Premium;
import com.fenvivan.dockandshare.media.QueuedTask;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

public class SearchResultsFragment extends Fragment implements PopupMenu.OnMenuItemClickListener,
        DragDropCallback,
        SectionedAdapter.OverflowListener {
    public SearchResultsFragment() {
        // Required empty public constructor
        this.setRetainInstance(false);
    }

    private ListView listView;
    private TextView emptyText;
    private LinearLayout emptyLayout;
    private ProgressBar progressBar;
    /**
     * Assigned in onAttach from DockShareManager.current(); search, the menu actions and row taps
     * all dereference it, so they rely on the fragment being attached.
     */
    private DockShareManager dataManager = null;
    /**
     * Set in onAttach and cleared in onDetach; the touch listeners, menu actions and row taps call
     * it without a null check.
     */
    private BrowseFragmentListener listener;
    private String query = null;
    /**
     * Becomes true only at the end of onCreateView; until then search just records the query, and
     * onViewCreated runs it once the views exist.
     */
    private boolean viewCreated = false;
    /**
     * Index into the adapter's rows, header rows included, of the row whose overflow menu was
     * opened; -1 means no row, and onMenuItemClick then returns false.
     */
    private int selectedPosition = -1;
    /**
     * Created on the first add-to-playlist choice and reused after that; handlePrimaryAction and
     * handleSecondaryAction clear it once a request is sent, so a later call with no new choice
     * does nothing.
     */
    private PlaylistSelection pendingSelection;

    public static SearchResultsFragment newInstance() {
        SearchResultsFragment fragment = new SearchResultsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle state){
        if (state != null){
            // Restores the query saved under the same key in onSaveInstanceState so that
            // onViewCreated can repeat the search after recreation.
            query = state.getString("save_query_string");
        }
        super.onCreate(state);
    }

    @Override
    public void onSaveInstanceState(Bundle state){
        state.putString("save_query_string", query);
        super.onSaveInstanceState(state);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_search_results, container, false);

        // Touches that land on the root outside the list clear search focus and return true, which
        // consumes them.
        result.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                listener.clearSearchFocus();
                return true;
            }
        });

        listView = (ListView)result.findViewById(R.id.lvSongList);
        ListViewStyler.setupListView(listView, false, false);
        ListViewStyler.constrainListWidth(listView, this.getActivity());
        // I use this to just monitor the touches, doesn't handle them
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                listener.clearSearchFocus();
                return false;
            }
        });

        emptyText = (TextView)result.findViewById(R.id.tvEmptyList);
        // The message stays hidden until showResults sets its text, so before the first search the
        // empty layout appears without any message.
        emptyText.setVisibility(View.GONE);
        emptyLayout = (LinearLayout)result.findViewById(R.id.layoutEmptyList);
        // The list shows emptyLayout on its own whenever its adapter is null or has no rows, and
        // this is how the error or no-results text becomes visible.
        listView.setEmptyView(emptyLayout);
        progressBar = (ProgressBar)result.findViewById(R.id.progressBarLoader);
        viewCreated = true;

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (this.query != null){
           // The query here is either the one restored in onCreate or one passed to search before
           // the views existed.
           search(query);
        }
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    public void search(String query){
        this.query = query;
        // This cancel runs even when the views are not ready yet, so a slower earlier search can
        // never overwrite the results of a newer query.
        QueuedTask.cancelQueuedTasks("SearchResultsFragmentLoad", true);
        if (this.viewCreated){
            // show loading state
            setLoading(true);

            // search
            dataManager.getSelectedDevice().searchMedia(query, 7,
                200, new QueuedTask.ResponseCallback() {
                @Override
                public void onComplete(ServerResponse response) {
                    // The response can arrive after the fragment has left its activity; the
                    // isAdded check keeps the code from touching views or calling getString in
                    // that case.
                    if (SearchResultsFragment.this.isAdded()) {
                        // turn loading state off
                        setLoading(false);

                        // show search results
                        showResults(SearchResultsFragment.this.query, response);
                    }
                }

                @Override
                public String getSourceId() {
                    // This tag matches the cancel calls in search and onDestroyView, which is how
                    // both of them find this request.
                    return "SearchResultsFragmentLoad";
                }
            }).startAsync();
        }

    }


    private void setLoading(boolean loading) {
        if (loading){
            progressBar.setVisibility(View.VISIBLE);
            // View.setAlpha exists only from API 11, so older devices show the progress bar
            // without dimming the list and the empty layout to 0.3.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                emptyLayout.setAlpha(0.3f);
                listView.setAlpha(0.3f);
            }
        } else {
            progressBar.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                listView.setAlpha(1);
                emptyLayout.setAlpha(1);
            }
        }
    }

    public String getQuery(){
        return this.query;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (BrowseFragmentListener)context;
            // The manager is fetched here rather than in the constructor, so it is available
            // before onCreateView and search use it.
            this.dataManager = DockShareManager.current();
        } catch (ClassCastException e) {
            // Rethrows with the context's description so the failure shows which host does not
            // implement BrowseFragmentListener.
            throw new ClassCastException(context.toString()
                    + " must implement SearchResultsFragmentListener");
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the pending search and detaches the row status callbacks tagged
        // "SearchResultsFragment", so none of them touch the list after its view is gone.
        QueuedTask.cancelQueuedTasks("SearchResultsFragmentLoad", true);
        QueuedTask.detachCallbacks("SearchResultsFragment");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onOverflowClick(View anchor) {
        if (listView == null)
            return;

        // getPositionForView returns -1 when the anchor is not inside a visible row, and the early
        // return then leaves selectedPosition at -1.
        this.selectedPosition = listView.getPositionForView(anchor);
        if (this.selectedPosition < 0)
            return;

        // Reads the adapter's results list, so the position counts header rows just as the list
        // positions do.
        SearchResultsAdapter.SearchResult result = ((SearchResultsAdapter)listView.getAdapter()).results.get(this.selectedPosition);
        if (result.isHeader())
            return;

        // prepare the menu
        int menuResource = 0;
        boolean disableControls = false;
        // Row type selects the menu: 2 gives the album menu, 1 the artist menu, 4 the playlist
        // menu and 3 the song menu; any other type leaves menuResource at 0, and no menu is shown.
        switch (result.type) {
            case 2:
                menuResource = R.menu.context_album_list;
                break;
            case 1:
                menuResource = R.menu.context_artist_list;
                break;
            case 4:
                menuResource = R.menu.context_playlist_list;
                // For playlist rows the play items are greyed out only when all three hold: the
                // source is idle, the device is not local and the user is not premium. Example: an
                // idle remote device without premium disables all three items, but if any
                // condition is false they stay enabled.
                if (this.dataManager.isSourceIdle() && ! this.dataManager.getSelectedDevice().isLocal() &&!Premium.isPremium()) {
                    disableControls = true;
                }
                break;
            case 3:
                menuResource = R.menu.context_song_list;
                break;
        }

        if (menuResource != 0){
            listener.clearSearchFocus();
            PopupMenu menu = new PopupMenu(getActivity(), anchor);
            menu.setOnMenuItemClickListener(this);
            menu.inflate(menuResource);
            Menu m = menu.getMenu();

            // remove play list edit options (not applicable)
            m.removeItem(R.id.cmenu_changeplaylistname);
            // These two removals run whatever menu was inflated, including menus that may not
            // contain these ids.
            m.removeItem(R.id.cmenu_deleteplaylist);

            // When the selected device reports type 3, the view-album and add-to-playlist entries
            // are taken out of whichever menu was inflated.
            if (this.dataManager.getSelectedDevice().getDeviceType() == 3){
                m.removeItem(R.id.cmenu_viewalbum);
                m.removeItem(R.id.cmenu_addtoplaylist);
            }

            if (disableControls) {
                // findItem returns null for ids the inflated menu does not contain, hence the
                // checks before each setEnabled.
                MenuItem playNow = m.findItem(R.id.cmenu_playnow);
                if (playNow != null)
                    playNow.setEnabled(false);
                MenuItem playNext = m.findItem(R.id.cmenu_playnext);
                if (playNext != null)
                    playNext.setEnabled(false);
                MenuItem addToQ = m.findItem(R.id.cmenu_addtoqueue);
                if (addToQ != null)
                    addToQ.setEnabled(false);
            }

            menu.show();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Stays at -1 when no menu was opened, or after showResults replaced the list while a menu
        // was still showing.
        if (this.selectedPosition == -1)
            return false; // something bad happened

        SearchResultsAdapter.SearchResult result = ((SearchResultsAdapter) listView.getAdapter()).results.get(this.selectedPosition);
        if (result.isHeader())
            return false; // at the moment this shouldn't be possible


        switch (item.getItemId()) {
            // album view
            case R.id.cmenu_viewalbum:
                if (result.type == SearchResultsAdapter.SearchResult.TYPE_ALBUM) {
                    listener.showMusicDetails((Album)result.getObject(), false);
                } else if (result.getObject() instanceof Song){
                    Album a = new Album((Song)result.getObject());
                    listener.showMusicDetails(a, false);
                }
                // Returns true even when the row type does not match, so the click still counts as
                // handled.
                return true;
            case R.id.cmenu_viewplaylist:
                if (result.type == SearchResultsAdapter.SearchResult.TYPE_PLAYLIST) {
                    listener.showMusicDetails((PlayList) result.getObject(), false);
                }
                return true;
            case R.id.cmenu_viewsongs:
                if (result.type == SearchResultsAdapter.SearchResult.TYPE_ARTIST) {
                    listener.showMusicDetails((Artist)result.getObject(), false);
                }
                return true;
            case R.id.cmenu_playnow: {
                // The status callback is tagged for detachment in onDestroyView and reports on the
                // row at selectedPosition with the now-playing text.
                this.dataManager.getActiveSource()
                        .play(result.getObject(), SectionedAdapter.createRowStatusCallback(
                                "SearchResultsFragment",
                                listView,
                                this.selectedPosition,
                                R.string.now_playing,
                                this.listener)).startAsync();
                return true;
            }
            case R.id.cmenu_playnext:
            case R.id.cmenu_addtoqueue:
                // Play next passes true and add to queue passes false; both go through the same
                // addToQueue call.
                boolean next = item.getItemId() == R.id.cmenu_playnext;
                // Copies the position at click time so the callback keeps pointing at this row
                // even if another menu later changes selectedPosition.
                final int finalPosition = this.selectedPosition;
                this.dataManager.getActiveSource()
                        .addToQueue(result.getObject(), next, SectionedAdapter.createRowStatusCallback(
                                "SearchResultsFragment",
                                listView,
                                finalPosition,
                                R.string.added_to_queue,   this.listener)).startAsync();
                return true;

            case R.id.cmenu_addtoplaylist:
                if (this.pendingSelection == null){
                    this.pendingSelection = new PlaylistSelection();
                }
                // Records the row and item now; the request itself is sent only when
                // handlePrimaryAction or handleSecondaryAction is called after the listener's
                // playlist selection.
                this.pendingSelection.position = this.selectedPosition;
                this.pendingSelection.item = result.getObject();

                listener.showPlaylistSelection();
                return true;
        }
        return false;
    }

    @Override
    public void handlePrimaryAction(String playListId) {
        if (this.pendingSelection != null){
            // Adds the pending item to the playlist with the given id and reports status on the
            // row recorded when the menu choice was made.
            this.dataManager.getSelectedDevice().addToPlaylist(
                    playListId,
                    this.pendingSelection.item,
                    SectionedAdapter.createRowStatusCallback(
                            "SearchResultsFragment",
                            listView,
                            this.pendingSelection.position,
                            R.string.added_to_playlist)).startAsync();
            this.pendingSelection = null;
        }
    }

    @Override
    public void handleSecondaryAction(String newPlaylistName) {
        if (this.pendingSelection != null){
            // Creates a playlist with the given name that contains the pending item, reporting on
            // the same recorded row.
            this.dataManager.getSelectedDevice().createPlaylist(
                    newPlaylistName,
                    this.pendingSelection.item,
                    SectionedAdapter.createRowStatusCallback(
                            "SearchResultsFragment",
                            listView,
                            this.pendingSelection.position,
                            R.string.added_to_playlist)).startAsync();
            this.pendingSelection = null;
        }
    }

    @Override
    public void updateStatus(PlayerStatus status) {

    }

    @Override
    public void clearSelection() {
    }

    @Override
    public void onRefresh() {
    }

    public void onPlayerPaused() {

    }

    public void onPlayerResumed() {

    }

    private void showResults(String query, ServerResponse response){

        // The message appears whenever a response arrives but can only be seen while the list is
        // empty. Example: a null response gives error code -1 formatted into search_error_general,
        // and a successful response sets the no-music text.
        emptyText.setVisibility(View.VISIBLE);
        if (response == null || !response.success()) {
            int errorCode = response == null ? -1 : response.getErrorInfo().errorCode;
            emptyText.setText(String.format(
                    getString(R.string.search_error_general),
                    errorCode));
        } else {
            emptyText.setText(R.string.no_music_found);
        }
        // A response that is non-null but failed still supplies its mediaSourceObjects here; only
        // a null response leads to the clearing branch.
        ArrayList<MediaSourceObject> result = response == null
                ? null
                : response.mediaSourceObjects;

        // A row menu still open from the old list no longer has a row to act on.
        this.selectedPosition = -1;
        if (result == null) {
            // With no adapter yet the list is already empty; otherwise the old rows are cleared so
            // the empty view and its message appear.
            if (listView.getAdapter() != null)
                ((SearchResultsAdapter) listView.getAdapter()).clearItems();
        } else {
            final ArrayList<SearchResultsAdapter.SearchResult> rows = new ArrayList<>(result.size() + 4);
            int lastType = -1;
            for(MediaSourceObject item : result) {
                try {
                    int type = SearchResultsAdapter.SearchResult.typeOf(item);
                    // A header is inserted each time the type differs from the previous item, so a
                    // mixed order repeats headers. Example: items of types A, A, B, A give header
                    // A, A, A, header B, B, header A, A, which is seven rows.
                    if (type != lastType) {
                        // add group header
                        rows.add(new SearchResultsAdapter.SearchResult(type));
                        lastType = type;
                    }

                    // Items for which typeOf or of throws UnsupportedOperationException are left
                    // out of the list.
                    rows.add(SearchResultsAdapter.SearchResult.of(item));
                } catch (UnsupportedOperationException e) {
                    // we just ignore this items during search results
                }
            }

            SearchResultsAdapter adapter = new SearchResultsAdapter(getActivity(),R.layout.listview_row_songs ,
                    rows, true, dataManager);
            // Registering this fragment lets each row's overflow button call onOverflowClick with
            // its anchor view.
            adapter.setOverflowListener(this);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the captured rows list, which is the same list handed to this adapter,
                    // so click positions line up with rows, headers included.
                    SearchResultsAdapter.SearchResult result = rows.get(position);
                    if (result.isHeader()) {
                        return; // cannot click on invalid option
                    }
                    switch (result.type) {
                        case SearchResultsAdapter.SearchResult.TYPE_ALBUM:
                            listener.showMusicDetails((Album) result.getObject(), false);
                            break;
                        case SearchResultsAdapter.SearchResult.TYPE_ARTIST:
                            listener.showMusicDetails((Artist) result.getObject(), false);
                            break;
                        case SearchResultsAdapter.SearchResult.TYPE_SONG:
                            // The cached setting chooses the song action: 0 plays now, 1 queues as
                            // play next, 2 adds to the end of the queue, and any other value does
                            // nothing.
                            int action = SearchResultsFragment.this.listener.getCachedSetting();
                            switch (action) {
                                // 0: Play Now
                                case 0:
                                    SearchResultsFragment.this.dataManager.getActiveSource()
                                            .play(result.getObject(), SectionedAdapter.createRowStatusCallback(
                                                    "SearchResultsFragment",
                                                    SearchResultsFragment.this.listView,
                                                    position,
                                                    R.string.now_playing)).startAsync();
                                    break;
                                case 1:
                                case 2:
                                    SearchResultsFragment.this.dataManager.getActiveSource()
                                            .addToQueue(result.getObject(), (action==1), SectionedAdapter.createRowStatusCallback(
                                                    "SearchResultsFragment",
                                                    SearchResultsFragment.this.listView,
                                                    position,
                                                    R.string.added_to_queue)).startAsync();
                                    break;
                            }
                            break;
                        case SearchResultsAdapter.SearchResult.TYPE_PLAYLIST:
                            listener.showMusicDetails((PlayList) result.getObject(), false);
                            break;
                    }
                }
            });

        }
    }

    /**
     * Pairs the chosen item with its row position so that the playlist request can report its
     * status on that row later.
     */
    private class PlaylistSelection {
        public MediaSourceObject item;
        public int position;
    }

}
