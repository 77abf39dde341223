/*
 * Shows the active source's play queue in a drag-and-drop list. The user can reorder rows, swipe
 * rows away with an undo popup, clear the queue, toggle shuffle and repeat, and tap a row to play
 * it. Each change goes to the active source as a QueuedTask with a ResponseCallback. Every
 * callback first returns if the fragment is no longer added, then updates the adapter and turns
 * drag and dismiss back on. Swiped rows collect in removedItems and go out as one removal request
 * three seconds after the last swipe, or sooner when another action calls commitRemovals. On
 * recreation the song list comes back through the manager's extras and the two flags through the
 * Bundle.
 */
package com.fenvivan.dockandshare.details;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.CustomViews.BrowseFragmentListener;
import com.fenvivan.dockandshare.CustomViews.DragDropCallback;
import com.fenvivan.dockandshare.CustomViews.DragDropListView;
import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.Item.Song;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.Models.PlayQueue;
import com.fenvivan.dockandshare.Models.PlayerStatus;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.adapters.SongWithSourceAdapter;
import com.fenvivan.dockandshare.media.ListViewStyler;
import com.fenvivan.dockandshare.media.QueuedTask;
import com.fenvivan.dockandshare.media.QueuedTask.ResponseCallback;

import java.util.ArrayList;
import java.util.Iterator;

public class SongQueueFragment extends ContentListFragment implements
		DragDropListView.DragDropListener, DragDropCallback {

	private BrowseFragmentListener listener;
	/**
	 * Stays false until loadQueue finishes, and onListItemClick ignores taps while it is false.
	 * After a successful clear it stays false until a queue is loaded again.
	 */
	private boolean itemClickEnabled = false;

	/**
	 * Set in onAttach from DockShareManager.current().
	 */
	private DockShareManager playback = null;
	/**
	 * Bound to the main looper and only used for the delayed commit. Each
	 * removeCallbacksAndMessages(null) call drops that pending commit.
	 */
	private Handler mainHandler;
	private SongWithSourceAdapter queueAdapter = null;
	private DragDropListView<Song> queueListView = null;

	/**
	 * Taken from the last loaded queue or the last repeat/shuffle response, not from the requested
	 * values, and saved in onSaveInstanceState.
	 */
	private boolean shuffleOn = false, repeatOn = false;

	private PopupWindow undoPopup = null;
	private TextView undoText = null;
	private ImageView undoIcon = null;
	/**
	 * Swiped items waiting to be sent, in swipe order. Their positions are ListView positions, so
	 * they include header rows.
	 */
	private ArrayList<QueuedItem> removedItems = null;

	/**
	 * Set only when addHeaderAndFooter actually adds the views, then passed to setListOffsets.
	 */
	private int headerHeight = 0, footerHeight = 0;

	public static SongQueueFragment newInstance() {
		SongQueueFragment songQueue = new SongQueueFragment();
		return songQueue;
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		mainHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public AbsListView createListView() {
		// The same list view is reused, so header and footer views added earlier survive and
		// addHeaderAndFooter does not add them twice.
		if (queueListView == null) {
			queueListView = new DragDropListView<Song>(getActivity());
		}
		return queueListView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedState) {
		super.onViewCreated(view, savedState);
		ListViewStyler.setupListView(queueListView, false, true);
		ListViewStyler.constrainListWidth(queueListView, getActivity());

		PlayQueue playQueue = null;
		ArrayList<MediaSourceItem> fromExtras = null;
		// The song list comes back through the manager, where onSaveInstanceState left it, and only the two flags
		// come from the Bundle. If there is no saved state or no list, the queue is loaded from
		// the source.
		if (savedState != null && playback != null && (fromExtras = (ArrayList<MediaSourceItem>) playback
				.takeExtra("SongQueue_StateList")) != null) {
			playQueue = new PlayQueue(fromExtras,
					savedState.getBoolean("StateRepeat"),
					savedState.getBoolean("StateShuffle"));
		}
		if (playQueue != null) {
			loadQueue(playQueue);
		} else {
			// Cancels tasks already queued under the loader id before a new status request starts.
			QueuedTask.cancelQueuedTasks("ListFragmentSongQueueLoader", true);
			playback.getActiveSource()
					.refreshStatus(new ResponseCallback() {

						@Override
						public String getSourceId() {
							return "ListFragmentSongQueueLoader";
						}

						@Override
						public void onComplete(ServerResponse result) {
							if (!isAdded()) {
								return;
							}
							PlayQueue playQueue = null;
							// A null result reaches loadQueue as null, which shows an empty list
							// with the error message.
							if (result != null) {
								playQueue = result.playQueue;
							}
							loadQueue(playQueue);
						}
					}).execute();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			listener = (BrowseFragmentListener) context;
			playback = DockShareManager.current();
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing is saved before the adapter exists, so the next onViewCreated then loads from
		// the source.
		if (queueAdapter != null && playback != null) {
			playback.putExtra("SongQueue_StateList", queueAdapter.getItems());
			outState.putBoolean("StateShuffle", shuffleOn);
			outState.putBoolean("StateRepeat", repeatOn);
		}
	}

	@Override
	public void onDestroyView() {
		// Pending swipes are committed before the adapter is released, so they are sent instead of
		// dropped.
		QueuedTask.cancelQueuedTasks("ListFragmentSongQueueLoader", true);

		commitRemovals();

		if (queueAdapter != null) {
			queueAdapter.release();
		}
		if (queueListView != null) {
			queueListView.setCallback(null);
		}

		QueuedTask.detachCallbacks("ListFragmentSongQueue");

		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	private void setItemClickEnabled(boolean enable) {
		itemClickEnabled = enable;
	}

	/**
	 * Clearing discards pending swipes through cancelUndo without sending them, and turns off both
	 * drag and dismiss until the response arrives.
	 */
	public void onClearClick(View view) {
		if (queueAdapter != null) {
			setItemClickEnabled(false);
			cancelUndo();
			if (playback != null) {
				setDragDismissEnabled(false, false);
				if (playback.isSourceIdle()) {
					listener.disableControls();
				}
				playback.getActiveSource()
						.clearQueue(new ResponseCallback() {

							@Override
							public String getSourceId() {
								return "ListFragmentSongQueue";
							}

							@Override
							public void onComplete(ServerResponse result) {
								if (!isAdded()) {
									return;
								}
                                // On success the adapter is emptied and item clicks stay off; on
                                // failure clicks come back and the rows are left as they were.
                                if (result != null && result.success()) {
                                    queueAdapter.clearItems();
                                } else {
									setItemClickEnabled(true);
								}
								listener.enableControls();
								setDragDismissEnabled(true, true);
							}
						}).execute();
			}
		}
	}

	public void onShuffleClick(View view) {
		commitRemovals();
		if (queueAdapter != null) {
			setRepeatShuffle(!shuffleOn, repeatOn);
		}
	}

	public void onRepeatClick(View view) {
		commitRemovals();
		if (queueAdapter != null) {
			setRepeatShuffle(shuffleOn, !repeatOn);
		}
	}

	/**
	 * Note the argument order: the source call takes repeat first, then shuffle.
	 */
	private void setRepeatShuffle(boolean newShuffle, boolean newRepeat) {
		setDragDismissEnabled(false, false);
		// Controls are disabled only when the source is idle and its status reports buffering.
		if (playback.isSourceIdle() && playback.getActiveSource().getStatus().getState() == PlayerStatus.STATE_BUFFERING) {
			listener.disableControls();
		}
		playback.getActiveSource()
				.setRepeatShuffle(newRepeat,
						newShuffle,
						new ResponseCallback() {

							@Override
							public String getSourceId() {
								return "ListFragmentSongQueue";
							}

							@Override
							public void onComplete(ServerResponse result) {
								if (!isAdded()) {
									return;
								}
                                if (result != null && result.success()) {
									// Change notifications are suspended, so clearing and
									// refilling produce a single refresh at notifyDataSetChanged.
									queueAdapter.setNotifyOnChange(false);
                                    queueAdapter.clearItems();
                                    // If the response has no queue the adapter stays empty and the
                                    // flags keep their old values.
                                    if (result.playQueue != null) {
										shuffleOn = result.playQueue.getShuffleOption();
										repeatOn = result.playQueue.getRepeatOption();
										if (result.playQueue.getAudioItems().size() > 0) {
											if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
												queueAdapter.addItems(result.playQueue.getAudioItems());
											} else {
												Iterator<? extends MediaSourceItem> iter = result.playQueue
														.getAudioItems().iterator();
												while (iter.hasNext()) {
													MediaSourceItem nextSong = iter.next();
													queueAdapter.addItem(nextSong);
												}
											}
										}
									}
									queueAdapter.notifyDataSetChanged();

									listener.updateRepeatShuffleIcons(shuffleOn, repeatOn);
								}
								// Controls and drag/dismiss are re-enabled on failure too; the
								// list and icons are then unchanged.
								listener.enableControls();
								setDragDismissEnabled(true, true);
							}
						}).execute();
	}

	/**
	 * Builds a fresh adapter each time. A null queue becomes an empty PlayQueue and the empty text
	 * shows the retrieval error. Header and footer are added before setContentAdapter, since
	 * ListView on older platforms accepts header views only before an adapter is set.
	 */
	private void loadQueue(PlayQueue playQueue) {
		if (!isAdded()) {
			return;
		}
		if (playQueue == null) {
			playQueue = new PlayQueue();
			setEmptyMessage(getString(R.string.error_retrieving_queue),
					null, false);
		} else {
			setEmptyMessage(getString(R.string.no_music_in_queue),
					null, false);
		}
		shuffleOn = playQueue.getShuffleOption();
		repeatOn = playQueue.getRepeatOption();
		listener.updateRepeatShuffleIcons(shuffleOn, repeatOn);
		addHeaderAndFooter();
		queueAdapter = new SongWithSourceAdapter(getActivity(),
				R.layout.listview_row_songs, playQueue.getAudioItems(), playback);
		setContentAdapter(queueAdapter);
		queueListView.setCallback(this);
		queueListView.setListOffsets(headerHeight, footerHeight);
		setItemClickEnabled(true);
		// Position 0 is skipped. For example, position 5 with one header scrolls list row 6 to
		// headerHeight pixels below the top.
		if (playQueue.getPosition() > 0) {
			queueListView.setSelectionFromTop(
					playQueue.getPosition()
					//Have to compensate for list header
					+ queueListView.getHeaderViewsCount(), headerHeight);
		}
	}

	/**
	 * Each call cancels the pending commit and restarts a 3000 ms timer, so a run of swipes is
	 * committed together three seconds after the last one. The popup is built and shown only on
	 * the first call; later calls only update its text.
	 */
	private void showUndo(MediaSourceItem removeItem, int position) {
		mainHandler.removeCallbacksAndMessages(null);
		if (undoPopup == null) {
			View popupLayout = getLayoutInflater()
					.inflate(
							R.layout.undo_toast, queueListView,
							false);
			undoText = (TextView) popupLayout
					.findViewById(R.id.tvText);
			undoIcon = (ImageView) popupLayout
					.findViewById(R.id.ivUndoIcon);
			undoIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					restoreRemovals();
				}
			});

			undoPopup = new PopupWindow(popupLayout,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			int musicControlHeight = getResources()
					.getDimensionPixelSize(R.dimen.songqueue_music_control_height);
			// With TOP gravity, offsetY is measured from the top, so the popup sits
			// musicControlHeight above the bottom of getView().
			int offsetY = getView()
					.getBottom()
					- musicControlHeight;
			// The popup is shown only when it is first created.
			undoPopup.showAtLocation(queueListView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, offsetY);
		}
		if (removedItems == null) {
			removedItems = new ArrayList<QueuedItem>();
		}
		removedItems.add(new QueuedItem(removeItem, position));
		// The count serves both to pick the plural form and as the format argument.
		undoText
			.setText(getResources()
				.getQuantityString(R.plurals.songs_removed,
						removedItems.size(), removedItems.size()));
		//delayed commit
		mainHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				commitRemovals();
			}
		}, 3000);
	}

	/**
	 * Pending items are forgotten without a request and without being reinserted, so they stay
	 * gone from the adapter.
	 */
	private void cancelUndo() {
		dismissUndo();
		if (removedItems != null) {
			removedItems.clear();
		}
		setDragDismissEnabled(true, true);
	}

	/**
	 * Does not touch removedItems; callers decide whether to clear, send or restore them.
	 */
	private void dismissUndo() {
		mainHandler.removeCallbacksAndMessages(null);
		if (undoPopup != null) {
			undoPopup.dismiss();
			undoPopup = null;
			undoText = null;
			// undoIcon is non-null whenever undoPopup is, because showUndo sets both together.
			undoIcon.setOnClickListener(null);
			undoIcon = null;
		}
		if (queueAdapter != null) {
			queueAdapter.setRemovalPending(false);
		}
	}

	/**
	 * Copies the pending items into one removeFromQueue request. removedItems is cleared only on
	 * success; on failure restoreRemovals puts the rows back. An empty or null list only dismisses
	 * the popup.
	 */
	private void commitRemovals() {
		dismissUndo();
		if (removedItems != null && removedItems.size() > 0) {
			setDragDismissEnabled(false, false);
			if (playback.isSourceIdle() && playback.getActiveSource().getStatus().getState() == PlayerStatus.STATE_BUFFERING) {
				listener.disableControls();
			}
			ArrayList<MediaSourceItem> removeList = new ArrayList<MediaSourceItem>(
					removedItems.size());
			for (QueuedItem item : removedItems) {
				removeList.add(item.item);
			}
			playback.getActiveSource()
					.removeFromQueue(removeList,
							new ResponseCallback() {

								@Override
								public String getSourceId() {
									return "ListFragmentSongQueue";
								}

								@Override
								public void onComplete(ServerResponse result) {
									if (!isAdded()) {
										return;
									}
                                    if (result != null && result.success()) {
										removedItems.clear();
									} else {
										restoreRemovals();
									}
									listener.enableControls();
									setDragDismissEnabled(true, true);
								}
							}).execute();
		}
	}

	private void restoreRemovals() {
		dismissUndo();
		if (removedItems != null) {
			int headersOffset = queueListView.getHeaderViewsCount();
			queueAdapter.setNotifyOnChange(false);
			// Walking backwards restores the original order. Example: rows A B C D with one
			// header; swiping B records (B,2), then swiping C records (C,2). In reverse, C goes in
			// at index 1 (A C D), then B at index 1 (A B C D).
			for (int i = removedItems.size() - 1; i >= 0; i--) {
				QueuedItem dismissed = removedItems.get(i);
				queueAdapter.insertItem(dismissed.item, dismissed.position - headersOffset);
			}
			queueAdapter.notifyDataSetChanged();
			removedItems.clear();
		}
		setDragDismissEnabled(true, true);
	}

	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {
		if (!itemClickEnabled) {
			return;
		}
		// Pending removals go out before anything else so the tapped position matches the queue
		// the source sees.
		commitRemovals();
		final MediaSourceItem item = (MediaSourceItem) queueListView
				.getItemAtPosition(position);
		boolean callPlay = true;
		PlayerStatus curStatus = playback.getActiveSource().getStatus();
		// Tapping the current item while it is active only flashes a notice. If it is current but
		// not active, it is resumed with playAt at the current song position instead of being
		// restarted with play.
		if (MediaSourceObject.equals(item, curStatus.getCurrentMediaItem())) {
			if (curStatus.isActiveState()) {
				queueAdapter.flashRowStatus(positionOf(item),
						getString(R.string.already_playing),
						queueListView);
				return;
			}
			callPlay = false;
		}

		if (playback.isSourceIdle()) {
			queueAdapter.setRowStatus(positionOf(item),
					null, queueListView);
		}
		ResponseCallback responseCallback = new ResponseCallback() {

			@Override
			public String getSourceId() {
				return "ListFragmentSongQueue";
			}

			@Override
			public void onComplete(ServerResponse result) {
				if (!isAdded()) {
					return;
				}
				// A null or failed response flashes the request-failed text; success flashes a
				// null status.
				String errorString = (result == null || !result.success()) ? getString(R.string.request_failed)
						: null;
				queueAdapter.flashRowStatus(positionOf(item), errorString, queueListView);
			}
		};
		if (callPlay) {
			playback.getActiveSource().play(item, responseCallback).execute();
		} else {
			playback.getActiveSource().playAt(item, curStatus.getSongPos(), responseCallback)
					.execute();
		}
	}

	@Override
	public void updateStatus(PlayerStatus status) {
		if (queueAdapter != null) {
			// Marks the row of the current item and whether playback is in an active state.
			queueAdapter.setSelectedItem(status.getCurrentMediaItem(), status.isActiveState(),
					getContentListView());
		}
	}

	@Override
	public void clearSelection() {
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void handlePrimaryAction(String selected) {
	}

	@Override
	public void handleSecondaryAction(String selected) {
	}

	private void addHeaderAndFooter() {
		if (queueListView != null) {
			if (queueListView.getHeaderViewsCount() == 0) {
				LinearLayout header = new LinearLayout(getActivity());
				header.setOrientation(LinearLayout.HORIZONTAL);
				// Example: a 60 px dimension with a 2 px divider gives a 58 px header.
				headerHeight = getResources().getDimensionPixelSize(
						R.dimen.songqueue_header_height)
						- queueListView.getDividerHeight();
				header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						headerHeight));
				// Header and footer are added with null data and as not selectable, so they cannot
				// be clicked and yield no item.
				queueListView.addHeaderView(header, null, false);
				queueListView.setHeaderDividersEnabled(false);
			}
			if (queueListView.getFooterViewsCount() == 0) {
				LinearLayout footer = new LinearLayout(getActivity());
				footer.setOrientation(LinearLayout.HORIZONTAL);
				// Uses the same dimension that places the undo popup above the bottom edge.
				footerHeight = getResources().getDimensionPixelSize(
						 R.dimen.songqueue_music_control_height);
				footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						footerHeight));
				queueListView.addFooterView(footer, null, false);
				queueListView.setFooterDividersEnabled(false);
			}
		}
	}
	
	private void setDragDismissEnabled(boolean dragEnabled, boolean dismissEnabled) {
		if(queueListView != null) {
			queueListView.setDragDropEnabled(dragEnabled);
			queueListView.setDismissEnabled(dismissEnabled);
		}
	}

	private int positionOf(MediaSourceItem searchFor) {
		// Converts an adapter index to a ListView position by adding the header rows.
		return queueAdapter.indexOfItem(searchFor)
				+ queueListView.getHeaderViewsCount();
	}

	@Override
	public void onItemMoved(final int fromIdx, final int toIdx) {
		if (fromIdx != toIdx) {
			setDragDismissEnabled(false, false);// re-enabled when move complete
			// The list has already moved the row when this runs, so the moved item is read at
			// toIdx. Both indices are adapter indices.
			final MediaSourceItem moveItem = queueAdapter.getItem(toIdx);
			if (playback.isSourceIdle()) {
				queueAdapter.setRowStatus(queueListView.getHeaderViewsCount() + toIdx,
						null, queueListView);
			}
			playback.getActiveSource()
					.moveAudioItem(moveItem,
							toIdx,
							new ResponseCallback() {

								@Override
								public String getSourceId() {
									return "ListFragmentSongQueue";
								}

								@Override
								public void onComplete(ServerResponse result) {
									if (!isAdded()) {
										return;
									}
									queueAdapter.flashRowStatus(
											toIdx + queueListView.getHeaderViewsCount(),
											null, queueListView);
                                    // A null or failed response moves the row back. The toast
                                    // appears only when a response arrived and reported failure; a
                                    // null response reverts silently.
                                    if (result == null || !result.success()) {
										queueAdapter.moveItem(toIdx, fromIdx);
                                        if (result != null
                                                && !result.success()) {
											Toast.makeText(getActivity(),
													R.string.reorder_playlist_error,
													Toast.LENGTH_SHORT)
													.show();
										}
									}
									setDragDismissEnabled(true, true);
								}
							}).execute();
		}
	}

	@Override
	public void onItemsDismissed(ListView v, int[] dismissPositions) {
		// Dragging stays off while dismiss stays on, so more rows can be swiped while the undo
		// popup is up.
		setDragDismissEnabled(false, true);
		for (int dismissPosition : dismissPositions) {
			// Positions are ListView positions. Out-of-range positions are skipped, and header or
			// footer positions are skipped because they yield null.
			if (dismissPosition < queueListView.getCount() && dismissPosition >= 0) {
				MediaSourceItem removeItem = (MediaSourceItem) queueListView
						.getItemAtPosition(dismissPosition);
				if (removeItem != null) {
					queueAdapter.setRemovalPending(true);
					queueAdapter.removeItem(removeItem);
					showUndo(removeItem, dismissPosition);
				}
			}
		}
		queueAdapter.notifyDataSetChanged();
	}

	/**
	 * Pairs a swiped item with the ListView position it had when it was removed; restoreRemovals
	 * subtracts the header count to reinsert it.
	 */
	protected class QueuedItem {
		public MediaSourceItem item;
		public int position;

		public QueuedItem(MediaSourceItem item, int position) {
			this.item = item;
			this.position = position;
		}
	}
}
