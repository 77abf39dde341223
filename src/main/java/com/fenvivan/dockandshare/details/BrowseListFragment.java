/*
 * Lets the user browse a media device's container tree: a horizontal breadcrumb RecyclerView of
 * containers sits above a ListView showing the current container's contents, fetched from the
 * selected device in pages of 200. loadContainer is the central path. It pushes a container onto
 * the breadcrumb, then either reuses the content already cached on that container or requests a
 * page and passes the result to setSongs. setSongs rebuilds the adapter contents, footer, header
 * and endless-scroll listener. Row, header and overflow-menu actions go to the manager's active
 * source. A playlist add waits in pendingPlaylistAdd until the picker calls back. Lists survive
 * recreation through manager extras, but are only restored when the saved source id matches the
 * selected device.
 */
package com.fenvivan.dockandshare.details;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvivan.dockandshare.CustomViews.BrowseFragmentListener;
import com.fenvivan.dockandshare.CustomViews.DragDropCallback;
import com.fenvivan.dockandshare.CustomViews.EmptyListView;
import com.fenvivan.dockandshare.CustomViews.EndlessScrollListener;
import com.fenvivan.dockandshare.CustomViews.FooterLoaderView;
import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.MediaSource.Container.Album;
import com.fenvivan.dockandshare.Models.MediaSource.Container.FolderContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Container.MediaSourceContainer;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.Models.PlayerStatus;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.adapters.FolderAdapter;
import com.fenvivan.dockandshare.adapters.MediaSourceListAdapter;
import com.fenvivan.dockandshare.adapters.SectionedAdapter;
import com.fenvivan.dockandshare.media.ListViewStyler;
import com.fenvivan.dockandshare.media.MediaUtils;
import com.fenvivan.dockandshare.media.QueuedTask;

import java.util.ArrayList;

public class BrowseListFragment extends Fragment implements PopupMenu.OnMenuItemClickListener, DragDropCallback, SectionedAdapter.OverflowListener {
	
	/**
	 * Prefixes both the queued-task source ids and the manager extra keys, so the cancel and
	 * detach calls in onDestroyView and loadContainer match exactly the tasks and state this
	 * fragment created.
	 */
	private static final String FRAGMENT_ID = "ListFragmentBrowse";
	
	private MediaSourceListAdapter songAdapter = null;
	private FolderAdapter folderAdapter = null;
	private ListView listView = null;
	private EmptyListView emptyView = null;
	private RecyclerView folderRecycler = null;
	private ProgressBar progressBar = null;
	private FooterLoaderView footerLoader = null;
	private EndlessScrollListener scrollListener;
	private View headerView = null;
	private TextView songCountView, titleView, subtitleView, progressText;
	private ImageView playButton;
	private BrowseFragmentListener listener;
	private DockShareManager manager = null;
	/**
	 * ListView position of the row whose overflow menu is open, including the header offset; -1
	 * means no menu, and onMenuItemClick then returns false.
	 */
	private int menuPosition = -1;
	/**
	 * Null when no playlist add is waiting; both picker callbacks then do nothing.
	 */
	private PendingPlaylistAdd pendingPlaylistAdd = null;
	
	/**
	 * Keeps the item and list position chosen for "add to playlist" while the picker is open. It
	 * is consumed once by handlePrimaryAction or handleSecondaryAction.
	 */
	private class PendingPlaylistAdd {
		public MediaSourceObject item;
		public int position;
		
		public void setItem(MediaSourceObject item) {
			this.item = item;
		}
	}
	
	public static BrowseListFragment newInstance() {
		return new BrowseListFragment();
	}
	
	private MediaSourceContainer getCurrentContainer() {
		// The current container is the last breadcrumb entry; it is null until onViewCreated has
		// created folderAdapter.
		return (folderAdapter != null) ? folderAdapter.getLastContainer() : null;
	}
	
	private boolean isInAlbum() {
		return (getCurrentContainer() instanceof Album);
	}
	
	private void addFolderAndScroll(MediaSourceContainer container) {
		folderAdapter.navigateTo(container);
		// getItemCount() - 1 is the index of the last breadcrumb, so the newly entered container
		// scrolls into view.
		folderRecycler.smoothScrollToPosition(folderAdapter.getItemCount() - 1);
	}
	
	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_browse, container, false);
		listView = (ListView)view.findViewById(R.id.lvContentList);
        emptyView = (EmptyListView)view.findViewById(android.R.id.empty);
        emptyView.setOnRetryClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry restarts the current container from its first page.
				loadContainer(getCurrentContainer(), 0);
			}
		});

        listView.setEmptyView(emptyView);
		footerLoader = new FooterLoaderView(getActivity().getLayoutInflater(), listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (view == footerLoader.getFooterView()) {
					// The next page starts at the number of rows already loaded, e.g. 200 rows
					// loaded gives offset 200.
					loadContainer(getCurrentContainer(), songAdapter.getCount());
				}
				else if (view == headerView) {
					// Do nothing... this class should capture events for the playback icon. 					
				}
				else {					
					MediaSourceObject item = (MediaSourceObject)listView.getItemAtPosition(position);
					if (item instanceof MediaSourceItem) {
						// The cached setting picks the tap action: 0 plays now, 1 plays next, 2
						// appends to the queue; any other value does nothing.
						int action = listener.getCachedSetting();
						MediaSourceItem mediaItem = (MediaSourceItem)item;
						switch(action) {
							// Play now
							case 0: {
								manager.getActiveSource().play(item, 
										SectionedAdapter.createRowStatusCallback(FRAGMENT_ID,	listView, position, 0, listener))
										.execute();
								break;
							}
							// Play next (1) or add to the end of the queue (2)
							case 1:
							case 2: {
								manager.getActiveSource().addToQueue(mediaItem, action == 1,
										SectionedAdapter.createRowStatusCallback(FRAGMENT_ID, listView, position, R.string.added_to_queue, listener))
										.execute();
								break;									
							}
						}
					}
					else if (item instanceof MediaSourceContainer) {
						// Before descending, the current rows and tapped position are stored on
						// the current container, so returning to it through loadContainer finds
						// getContent non-null and restores the list and scroll position without a
						// new request.
						getCurrentContainer().setContent(songAdapter.getItems());
						getCurrentContainer().setSelectedItem(position);
						loadContainer((MediaSourceContainer)item, 0);
					}
				}
			}
		});
        
        folderRecycler = (RecyclerView)view.findViewById(R.id.rvFolderList);
        folderRecycler.setHasFixedSize(true);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        // Inflated with the list for layout params but not attached; updateHeader attaches it only
        // when playable rows exist.
        headerView = inflater.inflate(R.layout.listview_hdr, listView, false);
        headerView.findViewById(R.id.imgOverflow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onOverflowClick(view);
			}
		});
        
        titleView = (TextView)headerView.findViewById(R.id.tvHdr1);
		subtitleView = (TextView)headerView.findViewById(R.id.tvHdr2);
		songCountView = (TextView)headerView.findViewById(R.id.tvNbrSongs);
		progressText = (TextView)headerView.findViewById(R.id.tvProgressBar);
		playButton = (ImageView)headerView.findViewById(R.id.ivPlay);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The header play button plays the whole current container, reporting status
				// against row 0.
				manager.getActiveSource().play(getCurrentContainer(), SectionedAdapter.createRowStatusCallback(FRAGMENT_ID, listView, 0, 0, listener))
						.execute();
			}
		});
		
		return view;
	}

	@Override
	@SuppressLint({"InlinedApi", "NewApi"})
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		ListViewStyler.setupListView(listView, true, true);
		ListViewStyler.constrainListWidth(listView, getActivity());
        LinearLayoutManager layout = new LinearLayoutManager(getContext());
        layout.setOrientation(LinearLayoutManager.HORIZONTAL);
        
        folderAdapter = new FolderAdapter();
        folderAdapter.setListener(new FolderAdapter.OnContainerClickListener() {
			@Override
			public void onContainerClick(MediaSourceContainer container) {
				// Tapping the breadcrumb already shown is ignored; any other entry reloads from
				// offset 0, which uses its cached content if present.
				if (container != null && !container.equals(getCurrentContainer())) {
					loadContainer(container, 0);
				}
			}
		});
        
        folderRecycler.setLayoutManager(layout);
        folderRecycler.setAdapter(folderAdapter);
        
        ArrayList<MediaSourceObject> songState = null;
        ArrayList<MediaSourceContainer> containerState = null;
		
		if (savedInstanceState != null) {
			String savedId = savedInstanceState.getString("StateSourceID");
			// Saved lists are used only for the same device; otherwise another device's content
			// would be shown.
			if (savedId != null && savedId.equals(manager.getSelectedDevice().getId())) {
				// Extract any state that was saved, otherwise we'll be re-loading the directory.
				Object songs = manager.takeExtra(FRAGMENT_ID + "StateContentList");
				Object containers = manager.takeExtra(FRAGMENT_ID + "StateFolderList");
				
				// Both extras must be present; if either is missing, the fragment falls back to
				// loading the root.
				if (songs != null && containers != null) {
					songState = (ArrayList<MediaSourceObject>)songs;
					containerState = (ArrayList<MediaSourceContainer>)containers;
				}
				
				emptyView.restoreState(savedInstanceState);
			}
		}
		
		if (songState != null && containerState != null) {
			folderAdapter.setContainers(containerState);
			setSongs(songState);
		}
		else {
			// A fresh start creates the root container and loads its first page.
			addFolderAndScroll(new FolderContainer("0", "Root", 0, manager.getSelectedDevice()));			
			loadContainer(getCurrentContainer(), 0);
		}
	}

	public boolean goBack() {
		if (folderAdapter != null) {
        	ArrayList<MediaSourceContainer> containers = folderAdapter.getContainers(); 
            // With breadcrumbs [Root, A, B], this loads A and returns true; at the root alone it
            // returns false so the caller handles back itself.
            if (containers.size() > 1) {
            	loadContainer(containers.get(containers.size() - 2), 0);
            	return true;
            }
        }
		return false;
	}
	
	private void loadContainer(final MediaSourceContainer container, final int offset) {						
		// Cancels any earlier load first, so a slow response for the previous container cannot
		// overwrite the new one.
		QueuedTask.cancelQueuedTasks(FRAGMENT_ID + "Loader", true);
		emptyView.showMessage(getString(R.string.no_music_found), null, false);
		// Offset 0 means entering a container: it is pushed to the breadcrumb and shown from cache
		// or behind the spinner. A nonzero offset is a further page, shown only by the footer's
		// loading state.
		if (offset == 0) {
			addFolderAndScroll(container);
			if (container.getContent() != null) {
				setLoading(false);
				setSongs(container.getContent());
				listView.setSelection(container.getSelectedItem());
				return;
			}
			else {
				setLoading(true);
			}
		}
		else {
			footerLoader.showLoading();
		}
		
		// Items are requested in pages of 200
		manager.getSelectedDevice().browseContainer(getCurrentContainer(), offset, 200,
                new QueuedTask.ResponseCallback() {
					@Override
					public void onComplete(ServerResponse response) {
						setLoading(false);
                        // A first page replaces the whole list and lets the empty view reflect the
                        // response's error or emptiness.
                        if (offset == 0) {
                            emptyView.showError(response, R.string.no_music_found, false);
                            setSongs(response.mediaSourceObjects);
                        } else {
                            if (response.success() && response.mediaSourceObjects.size() > 0) {
                                songAdapter.addItems(response.mediaSourceObjects);
                            }
                            // A successful page shorter than 200 marks the end: the footer is
                            // removed and scrolling stops requesting. For example, pages of 200
                            // then 57 give 257 rows and no "+" in the header. A failure leaves the
                            // footer showing the response, and tapping it retries the same offset.
                            if (response.success() && response.mediaSourceObjects.size() < 200) {
                                listView.removeFooterView(footerLoader.getFooterView());
                                scrollListener.setHasMore(false);
                            } else {
                                footerLoader.showResponse(response);
                            }
                            updateHeader(scrollListener.hasMore());
                        }
                        // Content is cached on the container only after success, so a failed load
                        // is fetched again on the next visit.
                        if (getCurrentContainer() != null && songAdapter != null && response.success()) {
                            getCurrentContainer().setContent(songAdapter.getItems());
                        }
					}
					
					@Override
					public String getSourceId() {
						return FRAGMENT_ID + "Loader";
					}
				}).execute();
	}

	/**
	 * While loading, the list is disabled and dimmed (alpha needs Honeycomb or later) and the
	 * empty view is hidden so "no music" does not show under the spinner. Afterwards the ListView
	 * again decides empty-view visibility through setEmptyView.
	 */
	private void setLoading(boolean value) {
		if (value) {		
			listView.setEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {                	
                listView.setAlpha(0.3f);
            }
			progressBar.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
		else {
			listView.setEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {                	
                listView.setAlpha(1f);
            }
			progressBar.setVisibility(View.GONE);
		}		
	}
		
	@SuppressLint("InlinedApi")
	private void setSongs(ArrayList<MediaSourceObject> songs) {
		// Responses can arrive after the fragment is detached, when listener and getActivity are
		// null, so the update is dropped.
		if (!isAdded())
			return;
		
		if (songs == null)
			songs = new ArrayList<MediaSourceObject>();
		
		// The old scroll listener is detached while rows are replaced and swapped at the end for
		// one sized to the new list.
		listView.setOnScrollListener(null); 
		// A full page means more items may follow
		final boolean hasMore = (songs.size() > 0 && (songs.size() % 200) == 0);
		if (hasMore) {
			// Before API 19, a ListView footer must be added before setAdapter. On older versions
			// the footer is therefore only added for the first adapter, and later pages rely on
			// the scroll listener. A footer still shown from the last container is not added again.
			if ((listView.getAdapter() == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && listView.getFooterViewsCount() == 0) {
				listView.addFooterView(footerLoader.getFooterView());
			}
		}
		else {
			listView.removeFooterView(footerLoader.getFooterView());
		}
				
		if (songAdapter == null) {
			// Artwork is requested only when the host reports tab index 4.
			boolean requestArtwork = (listener.getCurrentTabIndex() == 4);
			songAdapter = new MediaSourceListAdapter(getActivity(), R.layout.listview_row_songs, songs, requestArtwork, manager);
			songAdapter.setOverflowListener(this);
			songAdapter.setSelectionMode(isInAlbum());
			listView.setAdapter(songAdapter);
		}
		else {
			// Notification is off only for the clear and back on before addItems, so the list
			// refreshes after the new rows are in.
			songAdapter.setNotifyOnChange(false);
			songAdapter.clearItems();
			songAdapter.setSelectionMode(isInAlbum());
			songAdapter.setNotifyOnChange(true);
			songAdapter.addItems(songs);
		}
		
		updateHeader(hasMore);				
		listView.setSelection(0);
		// Each further page is requested at the adapter's current row count.
		scrollListener = new EndlessScrollListener(songs.size(), true) {
			@Override
			public boolean onLoadMore() {
				loadContainer(getCurrentContainer(), (songAdapter == null) ? 0 : songAdapter.getCount() );
				return true;
			}
		};
		scrollListener.setHasMore(hasMore);		
		listView.setOnScrollListener(scrollListener);
	}
	
	private void updateHeader(boolean hasMore) {
		if (songAdapter == null) { return; }	
		
		// Header totals are built only on KitKat or later. Only MediaSourceItem rows are counted
		// and their durations summed; containers are skipped. When there are none, the header is
		// removed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int count = 0;
			long duration = 0;
			for (MediaSourceObject item : songAdapter.getItems()) {
				if (item instanceof MediaSourceItem) {
					MediaSourceItem mediaItem = (MediaSourceItem)item;
					count++;
					duration += mediaItem.getNativeResourceInfo().getDuration();
				}
			}
			
			if (count > 0) {
				titleView.setText(getCurrentContainer().getTitle());
				subtitleView.setText(getCurrentContainer().getSubTitle(getContext()));
				// The "+" tells the plural string that more pages may follow, e.g. 200 rows with
				// hasMore shows the count with "+".
				String plus = (hasMore) ? "+" : "";
				songCountView.setText(getResources().getQuantityString(R.plurals.number_and_length_of_songs, count, count, plus, MediaUtils.formatDuration(duration)));
				songCountView.setVisibility(View.VISIBLE);
				if (listView.getHeaderViewsCount() == 0) {
					// Added once and as not selectable, with null data, so getItemAtPosition
					// returns null for it.
					listView.addHeaderView(headerView, null, false);
				}
			}
			else {
				listView.removeHeaderView(headerView);
			}
		}
	}	
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The host activity must implement BrowseFragmentListener; any other host fails here
			// with a ClassCastException naming it.
			listener = (BrowseFragmentListener)context;
			manager = DockShareManager.current();
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() +
					" must implement ListFragmentBrowse.FragmentListener");
		}
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lists go into manager extras rather than the Bundle; the Bundle holds only the source id
		// and the empty-view state, and only when both adapters exist.
		if (songAdapter != null && folderAdapter != null && manager != null) {
			manager.putExtra(FRAGMENT_ID + "StateContentList", songAdapter.getItems());
			manager.putExtra(FRAGMENT_ID + "StateFolderList", folderAdapter.getContainers());
			outState.putString("StateSourceID", songAdapter.getDevice().getId());
			emptyView.saveState(outState);
		}
	}	
	
	@Override
	public void onDestroyView() {
		// Pending loads are cancelled and row callbacks detached so no response touches destroyed
		// views. The adapter is released and nulled so setSongs builds a fresh one for the next
		// ListView.
		QueuedTask.cancelQueuedTasks(FRAGMENT_ID + "Loader", true);		
		if (songAdapter != null) {
			songAdapter.release();
			songAdapter = null;
		}
		QueuedTask.detachCallbacks(FRAGMENT_ID);
		super.onDestroyView();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	@Override
	public void onOverflowClick(View v) {
		// The header's overflow resolves to the header position, whose item is null.
		// onMenuItemClick then acts on the current container. A view outside the list gives -1,
		// and no menu opens.
		menuPosition = listView.getPositionForView(v);
		if (menuPosition > -1) {
			PopupMenu menu = new PopupMenu(getActivity(), v);
			menu.setOnMenuItemClickListener(this);
			menu.inflate(R.menu.context_artist_song_list);
			
			// The playlist entry is hidden for devices without playlist support, and shuffle is
			// hidden for single items.
			if (!manager.getSelectedDevice().supportsPlaylists()) {
				menu.getMenu().findItem(R.id.cmenu_addtoplaylist).setVisible(false);
			}
			Object o = listView.getItemAtPosition(menuPosition);
			if (o instanceof MediaSourceItem) {
				menu.getMenu().findItem(R.id.cmenu_shuffle).setVisible(false);
			}
			menu.show();
		}
	}
	
	@Override
    public boolean onMenuItemClick(MenuItem item) {
		if (menuPosition == -1) { return false; }
		
		MediaSourceObject mediaObject = null;
		mediaObject = (MediaSourceObject)listView.getItemAtPosition(menuPosition);		
		// Null means the header row, so the action applies to the whole current container.
		if (mediaObject == null) {			
			mediaObject = getCurrentContainer();
		}
		
		switch(item.getItemId()) {
			case R.id.cmenu_playnow: {
				manager.getActiveSource().play(mediaObject, 
						SectionedAdapter.createRowStatusCallback(FRAGMENT_ID, listView, menuPosition, 0, listener))
						.execute();
				return true;
			}
			case R.id.cmenu_playnext:
			case R.id.cmenu_addtoqueue: {
				manager.getActiveSource().addToQueue(mediaObject, item.getItemId() == R.id.cmenu_playnext,
						SectionedAdapter.createRowStatusCallback(FRAGMENT_ID, listView, menuPosition, R.string.added_to_queue, listener))
						.execute();
				return true;
			}	
			case R.id.cmenu_addtoplaylist: {
				if (pendingPlaylistAdd == null) {
					pendingPlaylistAdd = new PendingPlaylistAdd();			
				}

				// The same holder is reused and overwritten, so only the most recent choice is
				// sent when the picker answers.
				pendingPlaylistAdd.setItem(mediaObject);
				pendingPlaylistAdd.position = menuPosition;
				listener.showPlaylistSelection();
				return true;
			}
			case R.id.cmenu_shuffle: {
				manager.getActiveSource().shuffle(mediaObject,
						SectionedAdapter.createRowStatusCallback(FRAGMENT_ID, listView, menuPosition, 0, listener))
						.execute();
				return true;
			}
			default:
				return false;
		}
    }

	@Override
	public void handlePrimaryAction(String playlistName) {
		if (pendingPlaylistAdd != null) {
			manager.getSelectedDevice().addToPlaylist(playlistName, pendingPlaylistAdd.item,
					SectionedAdapter.createRowStatusCallback(FRAGMENT_ID, listView, pendingPlaylistAdd.position, R.string.added_to_playlist))
					.execute();
			pendingPlaylistAdd = null;
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public void handleSecondaryAction(String playlistName) {
		if (pendingPlaylistAdd != null) {
			manager.getSelectedDevice().createPlaylist(playlistName, pendingPlaylistAdd.item,
					SectionedAdapter.createRowStatusCallback(FRAGMENT_ID, listView, pendingPlaylistAdd.position, R.string.added_to_playlist))
					.execute();
			pendingPlaylistAdd = null;
		}
	}

	@Override
	public void onRefresh() {
		if (listView != null && songAdapter != null) {
			// Reloads row artwork for the rows currently bound to the list.
			songAdapter.loadArtwork(listView);
		}
	}

	@Override
	public void updateStatus(PlayerStatus status) {
		if (songAdapter != null) {
			// Marks the row of the currently playing item and whether playback is active.
			songAdapter.setSelectedItem(status.getCurrentMediaItem(), status.isActiveState(), listView);
		}		
	}

	@Override
	public void clearSelection() {
	}

    public void onEmptyStateDismissed() {
    }
}
