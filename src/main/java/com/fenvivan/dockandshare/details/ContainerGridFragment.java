/*
 * Shows a paged grid of media containers from the selected device and lets the user act on them
 * one at a time or in a multi-select action mode. onViewCreated either restores a list that
 * onSaveInstanceState left with the data manager, or calls loadPage(0). loadPage hands the request
 * to the subclass's fetchPage, whose reply must come back through onPageLoaded. The first reply
 * builds the adapter through showList and createAdapter. Later pages are appended while an
 * EndlessScrollListener and a footer view track whether more remain. Playlist actions store a
 * Selection through setSelection or setSingleSelection and run it in handlePrimaryAction or
 * handleSecondaryAction.
 */
package com.fenvivan.dockandshare.details;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import com.fenvivan.dockandshare.CustomViews.BrowseFragmentListener;
import com.fenvivan.dockandshare.CustomViews.DragDropCallback;
import com.fenvivan.dockandshare.CustomViews.EndlessScrollListener;
import com.fenvivan.dockandshare.CustomViews.FooterLoaderView;
import com.fenvivan.dockandshare.CustomViews.SpacedGridView;
import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.MediaSource.Container.MediaSourceContainer;
import com.fenvivan.dockandshare.Models.PlayerStatus;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.adapters.SectionedAdapter;
import com.fenvivan.dockandshare.device.MediaSourceDevice;
import com.fenvivan.dockandshare.media.ListViewStyler;
import com.fenvivan.dockandshare.media.QueuedTask;

import java.util.ArrayList;
import java.util.Date;

abstract class ContainerGridFragment<T extends MediaSourceContainer> extends ContentListFragment
    implements PopupMenu.OnMenuItemClickListener, DragDropCallback, SectionedAdapter.OverflowListener {

	private DockShareManager dataManager = null;
	private BrowseFragmentListener callbacks;
	/**
	 * Milliseconds when the first page of the current list was requested. It is saved and restored
	 * with the list, and both isCacheValid and the data manager's staleness check read it.
	 */
	private long loadTime = 0;
	private ActionMode actionMode = null;
	/**
	 * True from onCreateActionMode until onDestroyActionMode of the multi-choice listener;
	 * subclasses read it through isInActionMode.
	 */
	private boolean inActionMode = false;
	private FooterLoaderView footerView = null;
	private EndlessScrollListener scrollListener;
	/**
	 * Null until the first page is shown. loadPage and onPageLoaded use null to tell a first load
	 * from a follow-on page, and onRetryClicked resets it to force a fresh first load.
	 */
	private SectionedAdapter<T> adapter = null;
	private SpacedGridView gridView;
	/**
	 * Items for a pending playlist action, kept between setSelection or setSingleSelection and the
	 * matching handle call, which clears it.
	 */
	private Selection curSelection;
	
	protected abstract int getColumnWidth();
	
	protected abstract boolean onActionItemSelected(ActionMode mode, MenuItem item, ArrayList<T> checkedItems);
		
	protected abstract String getCountLabel(int num);
	
	@Override
	public AbsListView createListView() {

		gridView = new SpacedGridView(getActivity());
		gridView.setGravity(Gravity.CENTER_HORIZONTAL);
		int hspace = getResources().getDimensionPixelSize(R.dimen.gridview_horizontal_spacing);
		int vspace = getResources().getDimensionPixelSize(R.dimen.gridview_vertical_spacing);
		gridView.setVerticalSpacing(vspace);
		gridView.setHorizontalSpacing(hspace);
		gridView.setColumnWidth(getColumnWidth());
		int pad = getResources().getDimensionPixelSize(R.dimen.gridview_padding);
		gridView.setPadding(pad, pad, pad, pad);
		gridView.setClipToPadding(false);
		gridView.setNumColumns(GridView.AUTO_FIT);
		
		return gridView;
	}	
	
	@SuppressLint({"InlinedApi", "NewApi"}) @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The footer is created here but is attached to the grid only by showList, and only when a
		// full page arrives.
		footerView = new FooterLoaderView(getActivity().getLayoutInflater(), gridView);
		ListViewStyler.styleGridView(gridView, true);
		
		// A saved list is shown only when it belongs to the device selected now, the data manager
		// does not call it stale and isCacheValid returns true. Every other case loads page 0.
		boolean requestLoad = true;
		ArrayList<T> items = null;
		if (savedInstanceState != null) {
			String sourceId = savedInstanceState.getString("StateSourceID");
			if (sourceId != null && sourceId.equals(dataManager.getSelectedDevice().getId())) {
				@SuppressWarnings("unchecked")
				ArrayList<T> saved = (ArrayList<T>)dataManager.takeExtra(getStateKey());
				items = saved;
				if (items != null) {
					loadTime = savedInstanceState.getLong("StateLoadTime");
				}
			}
		}
		if (items != null) {
			boolean cacheStale = dataManager.isCacheStale(loadTime);
			if (!cacheStale && isCacheValid(loadTime)) {
				requestLoad = false;
				showList(items);
			}			
		} 	
		if (requestLoad) {
			// Cancels any load still queued under this fragment's load key before page 0 is
			// requested again.
			QueuedTask.cancelQueuedTasks(getLoadKey(), true);
			loadPage(0);
		}
	}

	protected long getLoadTime() { return loadTime; }
	
	/**
	 * Built from the concrete class name, so each subclass gets its own key, for example
	 * PlayListFragment_Load; fetchPage callbacks report it as their source id.
	 */
	protected String getLoadKey() { return this.getClass().getSimpleName() + "_Load"; }
	
	protected String getSourceName() { return this.getClass().getSimpleName(); }
	
	protected DockShareManager getDataManager() { return dataManager; }
	
	protected BrowseFragmentListener getCallbacks() { return callbacks; }
	
	/**
	 * The default keeps any restored list; a subclass overrides it to reject lists loaded before a
	 * known change.
	 */
	protected boolean isCacheValid(long loadTime) { return true; };
	
	/**
	 * The offset is an item count, not a page number: onLoadMore and onListItemClick pass
	 * adapter.getCount(), so after one full page the next call is loadPage(200). Only a first
	 * load, with no adapter yet, stamps loadTime; later pages show the footer spinner instead.
	 */
	protected void loadPage(int offset) {
		if (adapter == null) {
			Date curDate = new Date();
			loadTime = curDate.getTime();
		} else {
			footerView.showLoading();
		}
		MediaSourceDevice dev = dataManager.getSelectedDevice();
		fetchPage(dev, offset, 200);
	}
	
	protected abstract void fetchPage(MediaSourceDevice dev, int offset, int pageSize);
	
	protected abstract SectionedAdapter<T> createAdapter(ArrayList<T> items, MediaSourceDevice dev, int tabIndex);
	
	/**
	 * On the first page the response goes to setEmptyState and the adapter is built even if the
	 * list is empty. On later pages items are appended on success. A successful page shorter than
	 * 200 removes the footer and stops endless scrolling, so 137 items after 200 ends paging. A
	 * failed page, or a full one, hands the response to the footer.
	 */
	protected void onPageLoaded(ArrayList<T> items, ServerResponse response) {
		if (adapter == null) {
			boolean allowRefresh = dataManager.getSelectedDevice().getDeviceType() == 3;
			setEmptyState(response, getEmptyMessageRes(), allowRefresh);
			showList(items);
		} else {
			if (response.success() && items.size() > 0) {
				adapter.addItems(items);
			}
			if (response.success() && items.size() < 200) {
				gridView.removeFooterView(footerView.getView());
				scrollListener.setHasMore(false);
			} else {
				footerView.showResult(response);
			}
		}
	}
	
	@Override
	public void onRetryClicked(View v) {
		setContentShown(false);
		// Clearing the adapter makes loadPage and onPageLoaded treat the reload as a first load.
		adapter = null;
		gridView.setAdapter(null);
		loadPage(0);
	}
	
	@Override
	public void onListItemClick(AbsListView parent, View view, int position, long id) {
		// A position past the adapter's items is the footer row, so tapping it requests the page
		// that starts at the current item count.
		if (position >= adapter.getCount()) {
			loadPage(adapter.getCount());
		} else {
			callbacks.showMusicDetails(adapter.getItem(position), false);
		}
	}

	protected GridView getGridView() { return gridView; }
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement BrowseFragmentListener; a failed cast is rethrown
			// with the activity named in the message.
			callbacks = (BrowseFragmentListener) activity;
			dataManager = DockShareManager.current();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FragmentActivityCallback");
		}
		
	}
	
	protected abstract int getEmptyMessageRes();

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item list goes to the data manager under getStateKey, not into the Bundle; only the
		// device id and load time go into the Bundle, and onViewCreated checks both on restore.
		if (adapter != null && dataManager != null) { 
			dataManager.putExtra(getStateKey(), adapter.getItems());
			outState.putString("StateSourceID", adapter.getDevice().getId());
			outState.putLong("StateLoadTime", loadTime);
		}
	}

	@Override
	public void onDestroyView() {
		// Cancels pending page loads and detaches callbacks registered under getSourceName once
		// the grid view is going away.
		QueuedTask.cancelQueuedTasks(getLoadKey(), true);
		QueuedTask.detachCallbacks(getSourceName());
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

	@SuppressLint("InlinedApi")
	private void showList(ArrayList<T> items) {
		// Does nothing while detached, because resources, callbacks and the selected device are
		// needed below.
		if (isAdded()) {
			if (items == null) { items = new ArrayList<T>(); }
			// A new listener is made for each list shown; onLoadMore asks for the page starting at
			// the current item count, or at 0 when there is no adapter.
			scrollListener = new EndlessScrollListener(items.size(), true) {
				@Override
				public boolean onLoadMore() {
					int pageNum = adapter == null ? 0 : adapter.getCount();
					loadPage(pageNum);
					return true;
				}
			};
			gridView.setOnScrollListener(scrollListener); 
			
			// A full last page means more items may follow, so show the loading footer
			if (items.size() > 0 && (items.size() % 200) == 0) {
				gridView.addFooterView(footerView.getView()); 
			} else {
				// A count that is not a positive multiple of 200 ends paging. For example, 400
				// items keep the footer, while 150 or 0 items stop it.
				scrollListener.setHasMore(false);
			}	
			
			adapter = createAdapter(items, dataManager.getSelectedDevice(), callbacks.getCurrentTabIndex());
			adapter.setOverflowListener(this);
			setContentAdapter(adapter);
			setContentShown(true);
			// Multi-choice mode is set up only once the grid has at least one item.
			if (adapter.getCount() > 0) {
				ensureListSetUp();
			}
		}
	}
	
	protected boolean isInActionMode() { return inActionMode; }
	
	abstract protected void onCreateActionMenu(ActionMode mode, Menu menu);
	
	@SuppressLint("InlinedApi")
	private void ensureListSetUp() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// This check installs the listener once, even though showList runs again on every
			// reload.
			if (gridView.getChoiceMode() != AbsListView.CHOICE_MODE_MULTIPLE_MODAL) {
				gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
				
				gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
					// Number of checked positions that are headers or footers, not real items
					private int checkedDelta = 0; 
									
					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu) {
						onCreateActionMenu(mode, menu);
						inActionMode = true;
						actionMode = mode;
						checkedDelta = 0;
						// Locks paging in the host while the action mode lives;
						// onDestroyActionMode unlocks it.
						callbacks.setPagingLocked(true);
						if (gridView != null && gridView.getCheckedItemCount() > 0) {
							showCheckedCount(gridView.getCheckedItemCount(), mode);
						} 
						return true;
					}
	
					@Override
					public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
						return onActionItemSelected(mode, item, getCheckedItems());
					}
	
					@Override
					public void onDestroyActionMode(ActionMode mode) {
						inActionMode = false;
						actionMode = null;
						callbacks.setPagingLocked(false);
					}
	
					@Override
					public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
						// The menu is built once in onCreateActionMode; returning false reports
						// that nothing changed.
						return false;
					}
	
					@Override
					public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
						// Positions before the first adapter item, or after the last one, are
						// header or footer rows, so they are tracked apart from real items.
						if (position < gridView.getHeaderViewsCount() || position >= adapter.getCount() + gridView.getHeaderViewsCount()) {
							checkedDelta += checked ? 1 : -1;
						}
						// For example, 3 checked positions with the footer among them show 2;
						// reaching 0 finishes the action mode.
						int checkedCount = gridView.getCheckedItemCount() - checkedDelta;
						if (checkedCount == 0) {
							mode.finish();
						} else {
							showCheckedCount(checkedCount, mode);
						}
					}
					
					private void showCheckedCount(int checkedCount, ActionMode mode) {
						StringBuilder sb = new StringBuilder();
						sb.append(checkedCount);
						sb.append(" ");
						sb.append(getCountLabel(checkedCount));
						mode.setTitle(sb.toString());
					}
				});
			}
		}
	}
    @SuppressLint("InlinedApi")
    private ArrayList<T> getCheckedItems() {
		ArrayList<T> out = new ArrayList<T>();
		if (gridView != null) {
			int count = gridView.getCount();
			SparseBooleanArray checkedItems = gridView.getCheckedItemPositions();
			if (checkedItems != null) {
				for (int i = 0; i < count; i++) {
					if (checkedItems.get(i)) {
						@SuppressWarnings("unchecked")
						T selItem = (T)gridView.getItemAtPosition(i);
						out.add(selItem);
					}
				}
			}
		}
		return out;
	}
	@Override
	public void onRefresh() {
		if (gridView != null && adapter != null) {
			adapter.loadArtwork(gridView);
		}
	}
	@Override
	public void updateStatus(PlayerStatus ps) {
		
	}
	
	@Override
	@SuppressLint("InlinedApi")
	public void clearSelection() {
		// Finishing the mode runs onDestroyActionMode, which resets inActionMode and unlocks
		// paging.
		if (actionMode != null) {
			actionMode.finish();
		}
	}
	
	private String getStateKey() {
		// The full class name keys the saved list, so each subclass restores only its own items.
		return this.getClass().getName() + "_StateList";
	}
	
	/**
	 * Reuses one Selection object. The position names the grid row that later shows the result of
	 * the action.
	 */
	protected void setSingleSelection(T item, int position) {
		if (curSelection == null) {
			curSelection = new Selection();
		}
		curSelection.setSingleItem(item);
		curSelection.position = position;
		// Skipped after onDetach has set callbacks to null.
		if (callbacks != null) { callbacks.showPlaylistSelection(); }
	}
	
	protected void setSelection(ArrayList<T> items, int position) {
		if (curSelection == null) {
			curSelection = new Selection();
		}
		curSelection.items = items;
		curSelection.position = position;
		if (callbacks != null) { callbacks.showPlaylistSelection(); }
	}
	
	@Override
	@SuppressLint("InlinedApi")
	public void handleSecondaryAction(String title) {
		// Creates a playlist named title from the selected items, reports the result on the
		// selected row and drops the selection. The action mode ends even when nothing was
		// selected.
		if (curSelection != null) {
			QueuedTask.ResponseCallback callback = SectionedAdapter.createRowStatusCallback(getSourceName(), gridView, curSelection.position, R.string.added_to_playlist);
			dataManager.getSelectedDevice().createPlaylistWithItems(title, curSelection.items, callback).startAsync();
			curSelection = null;
		}
		clearSelection();
	}	
	
	@Override
	@SuppressLint("InlinedApi")
	public void handlePrimaryAction(String playlistId) {
		// Adds the selected items to the playlist with the given id, reports on the selected row,
		// then drops the selection and ends the action mode.
		if (curSelection != null) {	
			QueuedTask.ResponseCallback callback = SectionedAdapter.createRowStatusCallback(getSourceName(), gridView, curSelection.position, R.string.added_to_playlist);
			dataManager.getSelectedDevice().addItemsToPlaylist(playlistId, curSelection.items, callback).startAsync();
			curSelection = null;
		}
		clearSelection();
	}
	
	/**
	 * Pairs the items of a pending playlist action with the grid position whose row shows the
	 * result.
	 */
	private class Selection 
	{
		public int position;
		public ArrayList<T> items;
		public void setSingleItem(T item) {
			this.items = new ArrayList<T>(1);
			items.add(item);
		}
	};
}
