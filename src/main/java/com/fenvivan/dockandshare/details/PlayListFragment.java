/*
 * Shows the selected device's playlists in the shared paged grid and adds playlist actions on top
 * of it. fetchPage asks the device for a page of playlists and passes the reply to onPageLoaded. A
 * restored or shown list is dropped when the device reports a playlist change newer than the load
 * time. A single playlist is acted on through an overflow popup, which records selectedPosition
 * for onMenuItemClick. Several playlists can be queued, played or deleted from the action mode.
 * Renames and deletes run asynchronously on the device and change the adapter only after a
 * successful reply.
 */
package com.fenvivan.dockandshare.details;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.PopupMenu;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;

import com.fenvivan.dockandshare.Models.MediaSource.Container.PlayList;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.adapters.PlayListAdapter;
import com.fenvivan.dockandshare.adapters.SectionedAdapter;
import com.fenvivan.dockandshare.device.MediaSourceDevice;
import com.fenvivan.dockandshare.media.Premium;
import com.fenvivan.dockandshare.media.QueuedTask;
import com.fenvivan.dockandshare.media.QueuedTask.ResponseCallback;

import java.util.ArrayList;

public class PlayListFragment extends ContainerGridFragment<PlayList> implements PopupMenu.OnMenuItemClickListener {


	/**
	 * Grid position of the row whose overflow menu was last opened. It stays -1 until then, which
	 * makes onMenuItemClick return false without acting.
	 */
	private int selectedPosition = -1;
	/**
	 * The same object createAdapter returns, kept with its concrete type for the rename, remove,
	 * clear and artwork calls.
	 */
	private PlayListAdapter playListAdapter = null;

	public static PlayListFragment newInstance() {
		return new PlayListFragment();
	}
	
	@Override
	protected boolean isCacheValid(long loadTime) {
		long playlistTime = getDataManager().getSelectedDevice().getLastPlaylistUpdateTime();
		return loadTime > playlistTime;
	}
	
	@Override
	protected SectionedAdapter<PlayList> createAdapter(ArrayList<PlayList> items, MediaSourceDevice dev, int tabIndex) {
		// Artwork is requested only when the current tab index is 3; onRefresh branches on this
		// flag.
		boolean requestArtwork = tabIndex == 3;
		playListAdapter = new PlayListAdapter(getContext(), R.layout.listview_row_playlist, items, requestArtwork, dev);
		return playListAdapter;
	}
	
	@Override
	protected void fetchPage(MediaSourceDevice dev, int offset, int pageSize) {
		// The callback's source id is the load key, which the base class cancels before a fresh
		// page 0 and in onDestroyView.
		QueuedTask load = dev.getPlaylists(offset, pageSize, new ResponseCallback() {
			@Override
			public void onComplete(ServerResponse response) {
				onPageLoaded(response.availablePlayLists, response);
			}
			@Override
			public String getSourceId() {
				return getLoadKey();
			}  
		});
		load.startAsync();
	}
	
	
	@Override
	protected String getCountLabel(int num) {
		return getResources().getQuantityString(R.plurals.playlist, num);
	}

	@Override
	protected int getColumnWidth() {
		// Column width is the artwork width plus the grid background's horizontal padding.
		return getResources().getDimensionPixelSize(R.dimen.albumlist_albumart_width) + getResources().getDimensionPixelSize(R.dimen.gridview_background_xpadding);
	}
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreateActionMenu(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.context_action_bar_songs, menu);
	}
	
	@SuppressLint("InlinedApi")
	@Override
	protected boolean onActionItemSelected(final ActionMode mode, MenuItem item, ArrayList<PlayList> checkedItems) {
		
		// One reply handler serves all action-mode items; it passes the response to
		// Premium.handleServerResponse only while the fragment is still attached.
		final ResponseCallback callback = new ResponseCallback() {
			@Override
			public void onComplete(ServerResponse response) {
				if (isAdded()) {
					Premium.handleServerResponse(response, getCallbacks());
				}
			}
			@Override
			public String getSourceId() {
				return getSourceName();
			}
		};
		
		switch (item.getItemId()) {
			case R.id.menu_addtoqueue :
			case R.id.menu_playnext : {
				// Add to queue and play next share one call and differ only in the boolean. Both
				// go to the active source, not the selected device.
				getDataManager().getActiveSource().addListToQueue(checkedItems, item.getItemId() == R.id.menu_playnext, callback).startAsync();
				mode.finish();
				return true;
			} 
			case R.id.menu_playnow: {
				getDataManager().getActiveSource().playList(checkedItems, callback).startAsync();
				mode.finish();
				return true;
			}
			case R.id.menu_action_delete : {
				// Delete needs a connected device; otherwise a dialog says changes are disabled.
				// The action mode stays open here and is closed only by a successful delete.
				if (getDataManager().getSelectedDevice().isConnected()) {
					confirmDeletePlaylists(checkedItems);
				} else {
					showChangeDisabled();
				}
				return true;
			}
			default: 
				return false; 
		}// END switch
	}

	@Override
	public void onOverflowClick(View parentView) {
		// No popup opens while multi-select is active.
		if (!isInActionMode()) {
			AbsListView gridView = getGridView();
			// -1 means the view is not mapped to a grid row, and then no popup is shown.
			selectedPosition = gridView.getPositionForView(parentView);
			if (selectedPosition > -1) {
				PopupMenu popup = new PopupMenu(getActivity(), parentView);
				popup.setOnMenuItemClickListener(this);
				popup.inflate(R.menu.context_playlist_list);
				// An offline device still gets the popup, but rename and delete are disabled.
				if (!getDataManager().getSelectedDevice().isConnected()) {
					Menu menu = popup.getMenu();
					MenuItem item =  menu.findItem(R.id.cmenu_changeplaylistname);
					if (item != null) { item.setEnabled(false); }
					item =  menu.findItem(R.id.cmenu_deleteplaylist);
					if (item != null) { item.setEnabled(false); }
				}
				popup.show();
			}
		}
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (selectedPosition == -1) {
			return false;
		}
			
		final PlayList playList = playListAdapter.getItem(selectedPosition);
		boolean success = false;
		switch (item.getItemId()) {
			case R.id.cmenu_addtoqueue:
			case R.id.cmenu_playnext: {
				QueuedTask task = getDataManager().getActiveSource().addToQueue(
						playList, 
						item.getItemId() == R.id.cmenu_playnext, 
						SectionedAdapter.createRowStatusCallback(getSourceName(), getGridView(), selectedPosition, R.string.added_to_queue, getCallbacks())
						);
				task.startAsync();
				success = true;
				break;
			}
			case R.id.cmenu_changeplaylistname: {
				// The edit box starts with the current title. Save renames only when
				// PlayList.isValidName accepts the text; otherwise the dialog closes with no
				// request.
				final EditText input = new EditText(getActivity());
				input.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				input.setText(playList.getTitle());
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
						.setTitle(R.string.change_playlist_name)
						.setView(input)
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Cancelled
									}
								})
						.setPositiveButton(R.string.save,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,	int which) {
										String newName = input.getText().toString();
										if (PlayList.isValidName(newName)) {
											renamePlaylist(playList, newName, selectedPosition);
										}
									}
								});
				builder.show();
				success = true;
				break;
			}
			case R.id.cmenu_deleteplaylist: {
				// A single delete goes through the same confirmation dialog as a multi-select
				// delete.
				deletePlaylist(playList);
				success = true;
				break;
			}
			case R.id.cmenu_playnow : {
				QueuedTask task = getDataManager().getActiveSource().play(
						playList, SectionedAdapter.createRowStatusCallback(getSourceName(), 
						getGridView(), selectedPosition, 
						R.string.now_playing, getCallbacks()));
				task.startAsync();
				success = true;
				break;
			}
			case R.id.cmenu_viewplaylist : {
				getCallbacks().showMusicDetails(playList, false);
				success = true;
				break;
			}
		}// END switch
		return success;
	}
	
	/**
	 * Clears any status on the row before sending the request. The reply's message is shown on
	 * that row, and the adapter item is renamed only on success.
	 */
	private void renamePlaylist(final PlayList playList, final String newName, final int position) {
		final ResponseCallback callback = new ResponseCallback() {
			@Override
			public void onComplete(ServerResponse response) {
				SectionedAdapter.applyResponseMessage(position, getGridView(), response, getActivity(), 0);
				if (response != null && response.success()) {
					if (playListAdapter != null) {
						playListAdapter.renameItem(playList, newName);
					}
				}
			}
			@Override
			public String getSourceId() {
				return getSourceName();
			}
		};
		SectionedAdapter.clearRowStatus(position, getDataManager(), getGridView());
		getDataManager().getSelectedDevice().renamePlaylist(playList.getId(), newName, callback).startAsync();
	}
	
	private void deletePlaylist(PlayList playList) {
		ArrayList<PlayList> items = new ArrayList<PlayList>(1);
		items.add(playList);
		confirmDeletePlaylists(items);
	}
	
	private void confirmDeletePlaylists(final ArrayList<PlayList> items) {
		// The plural message is picked by items.size(), so deleting one playlist or many gets
		// matching wording.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.delete_playlist_title)
			.setMessage(getResources().getQuantityString(R.plurals.delete_playlist_msg, items.size()))
			.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelled
						}
					})
			.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int which) {
							deletePlaylists(items, selectedPosition);
						}
					});
		builder.show();
	}
	
	private void showChangeDisabled() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		        .setTitle(getString(R.string.playlist_change_disabled_title))
		        .setCancelable(false)
				.setMessage(R.string.playlist_change_disabled_msg)
				.setPositiveButton(getResources().getString(R.string.ok), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@SuppressLint("InlinedApi")
	private void deletePlaylists(final ArrayList<PlayList> items, final int position) {
		final ResponseCallback callback = new ResponseCallback() {
			@Override
			public void onComplete(ServerResponse response) {
				SectionedAdapter.applyResponseMessage(position, getGridView(), response, getActivity(), 0);
				if (response != null && response.success()) {
					if (playListAdapter != null) {
						// With per-change notification off, the removeItem calls below trigger a
						// single redraw, from notifyDataSetChanged after the loop.
						playListAdapter.setNotifyOnChange(false);
						for (PlayList item : items) { 
							playListAdapter.removeItem(item); 
						}
						playListAdapter.notifyDataSetChanged();
					}
					// Multi-select ends only after a successful delete; a failed delete leaves the
					// selection in place.
					clearSelection();
				}
			}
			@Override
			public String getSourceId() {
				return getSourceName();
			}
		};
		SectionedAdapter.clearRowStatus(position, getDataManager(), getGridView());
		MediaSourceDevice dev = getDataManager().getSelectedDevice();
		dev.removePlaylists(items, callback).startAsync();
	}
	
	/**
	 * There are three outcomes. A playlist change after loadTime clears the adapter and reloads
	 * from 0. Otherwise, with artwork requested, the grid redraws only if the device changed after
	 * loadTime. Without artwork, the base class reloads artwork. For example, with loadTime 1000,
	 * a playlist update at 1500 reloads; a playlist update at 800 with a device update at 1200
	 * only redraws.
	 */
	@Override
	public void onRefresh() {
		if (!isAdded()) { return; }
		if (playListAdapter != null) {
			long loadTime = getLoadTime();
			long lastPlaylistChange = getDataManager().getSelectedDevice().getLastPlaylistUpdateTime();
			if (lastPlaylistChange > loadTime) {
				playListAdapter.clearItems();
				loadPage(0);
			} else {
				if (playListAdapter.isArtworkRequested()) {
					long lastChange = getDataManager().getSelectedDevice().getLastUpdateTime(); 
					if (loadTime < lastChange) {
						playListAdapter.notifyDataSetChanged();
					}
				} else {
					super.onRefresh();
				}
			}
		}
	}

	@Override
	protected int getEmptyMessageRes() {
		return R.string.no_playlists_available;
	}
}
