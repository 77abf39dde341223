package com.fenvivan.dockandshare.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.fenvivan.dockandshare.CustomViews.BrowseFragmentListener;
import com.fenvivan.dockandshare.DocknShareApplication;
import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.device.MediaSourceDevice;
import com.fenvivan.dockandshare.media.ListMover;
import com.fenvivan.dockandshare.media.Premium;
import com.fenvivan.dockandshare.media.ImageRequest;
import com.fenvivan.dockandshare.media.QueuedTask.ResponseCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Base list adapter that adds fast-scroll sections, per-row progress and status text that survives
 * view recycling, and selected-row highlighting. Subclasses create and bind the row holders.
 */
public abstract class SectionedAdapter<T> extends BaseAdapter implements SectionIndexer
{
	private List<T> items;
	private Context context;
	private int layoutResId;
	private ViewHolder headerHolder;
	private ArrayList<RowState> rowStates;
	private boolean released = false;
	private boolean artworkRequested = false;
	private boolean sectionsEnabled = false;
	private T selectedItem = null;
	private boolean selectedHighlight = false;
	/**
	 * Guards structural changes to items and rowStates. getCount and getItem read items without
	 * it.
	 */
	private final Object lock = new Object();
	private boolean notifyOnChange = true;
	private String[] sectionTitles; // strings shown in the section header
	/**
	 * Keys are section indices and values are item positions.
	 */
	private LinkedHashMap<Integer, Integer> sectionStartPositions; // Maps section starts to array indices
	private LinkedHashMap<Integer, Integer> positionToSection; // Maps array indices to section indices
	private MediaSourceDevice device = null;
	private OverflowListener overflowListener = null;

	public SectionedAdapter(Context context, int layoutResId, List<T> items)
	{
		this(context, layoutResId, items, true);
	}

	public SectionedAdapter(Context context, int layoutResId, List<T> items, boolean requestArtwork)
	{
		this(context, layoutResId, items, requestArtwork, null);
	}

	public SectionedAdapter(Context context, int layoutResId, List<T> items, boolean requestArtwork, MediaSourceDevice device)
	{
		this.context = context;
		this.layoutResId = layoutResId;
		this.items = items;
		this.artworkRequested = requestArtwork;
		this.rowStates = new ArrayList<RowState>();
		this.device = device;
	}

	public void setSectionsEnabled(boolean sectionsEnabled)
	{
		if (this.sectionsEnabled != sectionsEnabled)
		{
			this.sectionsEnabled = sectionsEnabled;
			if (this.sectionsEnabled)
				rebuildSections();
		}
	}

	public void setOverflowListener(OverflowListener listener)
	{
		overflowListener = listener;
	}

	public OverflowListener getOverflowListener()
	{
		return overflowListener;
	}

	public MediaSourceDevice getDevice()
	{
		return device;
	}

	/**
	 * Abstract Overflow listener responsible for handling button clicks. Use {@link #setOverflowListener(OverflowListener)} to set the
	 * listener that the adapter will use.
	 */
	public interface OverflowListener
	{
		void onOverflowClick(View v);
	}

	/**
	 * Return the list of items managed by this adapter.
	 *
	 * @return The list of items managed by this adapter.
	 */
	public ArrayList<T> getItems()
	{
		synchronized (lock)
		{
			// Returns a copy, so callers cannot change the adapter's list through it.
			return new ArrayList<T>(items);
		}
	}

	/**
	 * Add an item to the list.
	 *
	 * @param item The item to add.
	 */
	public void addItem(T item)
	{
		synchronized (lock)
		{
			items.add(item);
		}
		if (sectionsEnabled)
			rebuildSections();
		if (notifyOnChange)
			notifyDataSetChanged();
	}

	/**
	 * Add a collection of items to the list.
	 *
	 * @param items The collection of items to add.
	 */
	public void addItems(Collection<? extends T> items)
	{
		synchronized (lock)
		{
			this.items.addAll(items);
		}
		if (sectionsEnabled)
			rebuildSections();
		if (notifyOnChange)
			notifyDataSetChanged();
	}

	public void insertItem(T item, int position)
	{
		synchronized (lock)
		{
			// position must be 0..size; List.add throws outside that range.
			items.add(position, item);
			// Adjust the position of items that came after this position
			for (RowState state : rowStates)
			{
				// Uses >= so a stored state at the insert point moves down with its row.
				if (state.position >= position)
					state.position++;
			}
		}
		if (sectionsEnabled)
			rebuildSections();
		if (notifyOnChange)
			notifyDataSetChanged();
	}


	/**
	 * Remove an item from the list.
	 *
	 * @param item The item to remove.
	 */
	public void removeItem(T item)
	{
		synchronized (lock)
		{
			// The state is looked up before the item leaves the list, because indexOfItem returns
			// -1 afterwards.
			int index = indexOfItem(item);
			if (index >= 0)
			{
				rowStates.remove(new RowState(index));
				// Adjust the position of items that came after the removed one
				for (RowState state : rowStates)
				{
					if (state.position > index)
						state.position--;
				}
			}
			items.remove(item);
		}
		if (sectionsEnabled)
			rebuildSections();
		if (notifyOnChange)
			notifyDataSetChanged();
	}

	/**
	 * Remove all items from the adapter.
	 */
	public void clearItems()
	{
		synchronized (lock)
		{
			rowStates.clear();
			items.clear();
		}
		if (sectionsEnabled)
			rebuildSections();
		if (notifyOnChange)
			notifyDataSetChanged();
	}

	/**
	 * Tells the superclass and the adapter itself to update on change.
	 */
	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
		// Resets the flag, so setNotifyOnChange(false) only holds until the next
		// notifyDataSetChanged call.
		this.notifyOnChange = true;
	}

	public void setNotifyOnChange(boolean notify)
	{
		this.notifyOnChange = notify;
	}

	public boolean isArtworkRequested()
	{
		return artworkRequested;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public T getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the position, so ids change when items are inserted, removed or moved.
		return position;
	}

	/**
	 * Returns the position of an item in the adapter. It is linear search, so may not be the best way to perform this operation if the
	 * adapter gets very large.
	 *
	 * @param item The item for which the index is required.
	 * @return the position of the item in the adapter, or -1 if it is not in the adapter.
	 */
	public int indexOfItem(T item)
	{
		return items.indexOf(item);
	}

	public boolean moveItem(int from, int to)
	{
		boolean success;
		synchronized (lock)
		{
			success = ListMover.moveItem(items, from, to);
		}
		if (notifyOnChange)
			notifyDataSetChanged();
		return success;
	}

	// Layout resource of row. Subclasses can override to return a different layout
	public int getLayoutResId(int position)
	{
		return layoutResId;
	}

	// Create a holder for the row. Subclasses must override this to return the appropriate subclass of ViewHolder
	public abstract ViewHolder createHolder(View view, int position);

	// Bind item data to the row. Subclasses must override this to get data from the super class and
	// set the appropriate text and icon values on the row.
	public abstract void bindViewHolder(ViewHolder holder, int position, View view, ViewGroup parent);

	// Subclasses should override this to get the key used to identify a section
	protected String sectionKey(int position)
	{
		return null;
	}

	// Subclasses can optionally override to handle highlighting when selected
	public void onHolderSelected(ViewHolder holder, boolean selectedHighlight)
	{
	}

	// Subclasses can optionally override to handle de-highlighting when deselected
	public void onHolderReleased(ViewHolder holder)
	{
	}

	/**
	 * listView may be null. Then the selection is only stored, and getView applies it when rows
	 * are bound.
	 */
	public void setSelectedItem(T item, boolean selectedHighlight, AbsListView listView)
	{
		if (listView != null)
		{
			// ListView positions count header rows, while adapter positions do not.
			int headerCount = 0;
			if (listView instanceof ListView)
				headerCount = ((ListView) listView).getHeaderViewsCount();

			// De-select the old item
			if (selectedItem != null && (item == null || !selectedItem.equals(item)))
			{
				int position = indexOfItem(selectedItem) + headerCount;
				if (isPositionVisible(position, listView))
				{
					// getChildAt takes an index among the visible children. With first visible 10
					// and position 12 it reads child 2.
					View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
					if (view != null && view.getTag() instanceof ViewHolder)
						onHolderReleased((ViewHolder) view.getTag());
				}
			}

			// Select the new item
			if (item != null && (selectedItem == null || !item.equals(selectedItem) || selectedHighlight != this.selectedHighlight))
			{
				int position = indexOfItem(item) + headerCount;
				if (isPositionVisible(position, listView))
				{
					View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
					if (view != null && view.getTag() instanceof ViewHolder)
						onHolderSelected((ViewHolder) view.getTag(), selectedHighlight);
				}
			}
		}

		this.selectedItem = item;
		this.selectedHighlight = selectedHighlight;
	}

	@Override
	public View getView(int position, View oldView, ViewGroup parent)
	{
		ViewHolder holder = null;
		View view = oldView;
		// Create a new row view if we aren't reusing one
		if (view == null || !(view.getTag() instanceof ViewHolder))
		{
			// Inflate a new row based on the layout resource id & create the holder
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(getLayoutResId(position), parent, false);
			holder = createHolder(view, position);

			// Overflow button handler
			holder.overflowButton = view.findViewById(R.id.imgOverflow);
			if (holder.overflowButton != null)
			{
				holder.overflowButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// The listener is read at click time, so a later setOverflowListener also
						// applies to rows that already exist.
						OverflowListener listener = getOverflowListener();
						if (listener != null)
							listener.onOverflowClick(v);
					}
				});
			}

			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}

		// Fill in the view with the bound data
		bindViewHolder(holder, position, view, parent);

		// Fill in the visibility & text of the progress bar and status text
		applyRowState(position, holder);

		// Handle highlighting the new selected row & de-highlighting the old selected row
		T item = getItem(position);
		// Every bound row is either selected or released, because a recycled view may still show
		// the old highlight.
		if (selectedItem != null && selectedItem.equals(item))
			onHolderSelected(holder, selectedHighlight);
		else
			onHolderReleased(holder);

		// Header row handling
		if (headerHolder != null && headerHolder.getStatusText() != null && headerHolder.getStatusText().getText() != null && parent instanceof ListView)
		{
			ListView listView = (ListView) parent;
			// Once the list header has scrolled out of view, its status text is cleared so it does
			// not reappear stale.
			if (listView.getHeaderViewsCount() > 0 && !isPositionVisible(0, listView))
			{
				headerHolder.getStatusText().setText(null);
				headerHolder.getStatusText().setVisibility(View.GONE);
			}
		}

		return view;
	}

	// Apply any stored progress bar visibility and status text to the row
	private void applyRowState(int position, ViewHolder holder)
	{
		// Rows with no stored state, and every row after release, get the default state with
		// progress and text hidden.
		RowState state = new RowState(position);
		if (!released)
		{
			// RowState equality is by position only, so a probe built from a position finds the
			// stored state.
			int index = rowStates.indexOf(new RowState(position));
			if (index >= 0)
				state = rowStates.get(index);
		}

		if (holder.getProgressBar() != null)
		{
			holder.getProgressBar().setVisibility(state.progressVisibility);
		}

		if (holder.getStatusText() != null)
		{
			holder.getStatusText().clearAnimation();
			holder.getStatusText().setText(state.text);
			holder.getStatusText().setVisibility(state.textVisibility);
		}
	}

	private boolean isPositionVisible(int position, AbsListView listView)
	{
		if (listView == null)
			return false;
		int firstIndex = listView.getFirstVisiblePosition();
		int lastIndex = listView.getLastVisiblePosition();
		return position >= firstIndex && position <= lastIndex;
	}


	/***** Section Handling Methods *****/

	private void rebuildSections()
	{
		sectionStartPositions = new LinkedHashMap<Integer, Integer>();
		positionToSection = new LinkedHashMap<Integer, Integer>();
		ArrayList<String> sectionList = new ArrayList<String>();

		String lastSection = null;
		// A section title is the key's first character, and null or empty keys give "". Equal
		// titles in a row merge into one section. A title that appears again later starts a new
		// section. For keys "Abba","Air","Beck","" the titles are [A,B,""], the starts are
		// {0:0,1:2,2:3} and the positions are {0:0,1:0,2:1,3:2}.
		for (int i = 0; i < getCount(); i++)
		{
			String sectionTitle = "";
			String sectionKey = sectionKey(i);
			if (sectionKey != null && sectionKey.length() > 0)
				sectionTitle = sectionKey.substring(0, 1);

			// If a new section is found then add it to the list and update the position map
			if (!sectionTitle.equals(lastSection))
			{
				sectionList.add(sectionTitle);
				sectionStartPositions.put(sectionList.size() - 1, i);
				lastSection = sectionTitle;
			}

			// No matter what always add an entry to the position to section mapping
			positionToSection.put(i, sectionList.size() - 1);
		}

		// Rebuild the section titles array
		sectionTitles = new String[sectionList.size()];
		sectionList.toArray(sectionTitles);
	}

	@Override
	public Object[] getSections()
	{
		// Null until sections have been built once.
		return sectionTitles;
	}

	@Override
	public int getPositionForSection(int i)
	{
		// An unknown section, or sections never built, maps to position 0.
		Integer pos = sectionStartPositions == null ? null : sectionStartPositions.get(i);
		return pos != null ? pos : 0;
	}

	@Override
	public int getSectionForPosition(int i)
	{
		Integer section = positionToSection == null ? null : positionToSection.get(i);
		return section != null ? section : 0;
	}


	/***** Holder Management Helper Methods *****/

	public void setRowStatus(int position, String title, AbsListView listView)
	{
		if (released || listView == null)
			return;

		// Apply title to the row if it is visible
		int visibility = title == null ? View.GONE : View.VISIBLE;
		if (isPositionVisible(position, listView))
		{
			ViewHolder holder = findHolder(listView, position);
			if (holder != null)
			{
				// The holder here must have both a status text and a progress bar.
				holder.getStatusText().clearAnimation();
				holder.getStatusText().setText(title);
				holder.getStatusText().setVisibility(visibility);
				holder.getProgressBar().setVisibility(View.VISIBLE);
			}
		}

		// Adjust for list view header rows
		if (listView instanceof ListView)
			position -= ((ListView) listView).getHeaderViewsCount();

		// Update received info. If we receive the same data we already have the indexOf
		// call will return its position. Otherwise we will either replace it or add it
		// to our state collection.
		if (position >= 0)
		{
			RowState newState = new RowState(position, View.VISIBLE, visibility, title);
			int index = rowStates.indexOf(newState);
			if (index < 0)
				rowStates.add(newState);
			else
				rowStates.set(index, newState);
		}
	}

	// Hides the progress bar and fades out the status message after one second
	public void flashRowStatus(int position, String title, AbsListView listView)
	{
		if (released || listView == null)
			return;

		// Adjust for list view header rows
		int rowPosition = position;
		if (listView instanceof ListView)
			rowPosition = position - ((ListView)listView).getHeaderViewsCount();
		// A negative rowPosition means a ListView header row. It is handled even when
		// isPositionVisible is false.
		final boolean isListHeader = rowPosition < 0;

		// Apply title to the row if it is visible or if it is a list view header row
		if (isListHeader || isPositionVisible(position, listView))
		{
			final int listPosition = position;
			final AbsListView targetListView = listView;
			final ViewHolder holder = findHolder(listView, listPosition);
			if (holder != null && holder.getProgressBar() != null)
			{
				holder.getProgressBar().setVisibility(View.GONE);
				holder.getStatusText().clearAnimation();
				holder.getStatusText().setText(title);
				holder.getStatusText().setVisibility(title == null ? View.GONE : View.VISIBLE);

				if (title != null)
				{
					// Use a handle so I can clear the animation listener
					final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
					// The text holds for 1 s and then fades for 1 s, 2 s in all.
					alphaAnimation.setStartOffset(1000);
					alphaAnimation.setDuration(1000);
					alphaAnimation.setAnimationListener(new Animation.AnimationListener()
					{

						@Override
						public void onAnimationStart(Animation animation)
						{
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							// The holder is found again by position, because the row may have
							// scrolled out or been recycled during the animation.
							if(isListHeader || isPositionVisible(listPosition, targetListView))
							{
								ViewHolder h = findHolder(targetListView, listPosition);
								if (h != null)
								{
									h.getStatusText().setText(null);
									h.getStatusText().setVisibility(View.GONE);
								}
							}
							// Detaching the listener stops the animation from keeping this
							// callback.
							alphaAnimation.setAnimationListener(null);
						}
					});
					holder.getStatusText().startAnimation(alphaAnimation);
				}
			}
		}

		// Remove any previous state record for this position
		int index = rowStates.indexOf(new RowState(rowPosition));
		if (index >= 0)
			rowStates.remove(index);
	}

	/**
	 * position is a list view position. A header holder is first built only when the list is
	 * scrolled to the top, where the header's child index equals its position.
	 */
	private ViewHolder findHolder(AbsListView listView, int position)
	{
		boolean isHeader = listView instanceof ListView && position < ((ListView) listView).getHeaderViewsCount();
		if (isHeader && headerHolder != null)
		{
			return headerHolder;
		}
		else if (isHeader && listView.getFirstVisiblePosition() == 0)
		{
			if (headerHolder == null)
				headerHolder = createProgressHolder(listView.getChildAt(position));
			return headerHolder;
		}
		else if (!isHeader)
		{
			View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
			if (view != null && view.getTag() instanceof ViewHolder)
				return (ViewHolder) view.getTag();
		}
		return null;
	}

	/**
	 * Wraps a header view's pbProgressBar and tvProgressBar. It has no thumbnail and returns null
	 * for a null view.
	 */
	private ViewHolder createProgressHolder(View view)
	{
		if (view != null)
		{
			final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pbProgressBar);
			final TextView statusText = (TextView) view.findViewById(R.id.tvProgressBar);
			return new ViewHolder()
			{
				@Override
				protected ProgressBar getProgressBar()
				{
					return progressBar;
				}

				@Override
				protected TextView getStatusText()
				{
					return statusText;
				}

				@Override
				protected ImageView getThumbnail()
				{
					return null;
				}
			};
		}
		return null;
	}

	/**
	 * Afterwards the set and flash methods do nothing and rows get default state. rowStates is
	 * null, so insertItem, removeItem and clearItems must not be called after release.
	 */
	public void release()
	{
		released = true;
		if (rowStates != null)
		{
			rowStates.clear();
			rowStates = null;
		}
		headerHolder = null;
	}

	/**
	 * Runs at most once per adapter and never when artwork was requested at construction. The flag
	 * is set even if no manager exists.
	 */
	public void loadArtwork(AbsListView listView)
	{
		if (artworkRequested)
			return;

		artworkRequested = true;
		if (DockShareManager.current() == null)
			return;

		int firstVisibleIndex = listView.getFirstVisiblePosition();
		int lastVisibleIndex = listView.getLastVisiblePosition();

		// Adjustment for headers and make sure the range we are requesting is valid.
		if (listView instanceof ListView)
		{
			int headerCount = ((ListView) listView).getHeaderViewsCount();
			// Header rows are skipped. If only headers are visible there is nothing to load.
			if (firstVisibleIndex < headerCount)
				firstVisibleIndex = headerCount;

			if (lastVisibleIndex < firstVisibleIndex)
				return;
		}

		for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++)
		{
			ViewHolder holder = findHolder(listView, i);
			if (holder == null || holder.getThumbnail() == null)
				continue;

			ImageView thumbnail = holder.getThumbnail();
			// Only rows whose thumbnail carries an ArtworkTag get a request.
			if (thumbnail.getTag() instanceof ArtworkTag)
			{
				ArtworkTag tag = (ArtworkTag) thumbnail.getTag();
				new ImageRequest.Builder(holder.getThumbnail(), tag.source)
						.setSize(tag.width, tag.height)
						.execute();
			}
		}
	}


	/***** Static Utility Methods *****/

	public static SectionedAdapter<?> adapterOf(AbsListView listView)
	{
		ListAdapter base = listView.getAdapter();
		if (base instanceof WrapperListAdapter)
			base = ((WrapperListAdapter) base).getWrappedAdapter();
		if (base instanceof SectionedAdapter<?>)
			return (SectionedAdapter<?>) base;
		return null;
	}

	public static ResponseCallback createRowStatusCallback(final String sourceId, final AbsListView listView,
	                                                     final int position, final int errorResId)
	{
		// Clears the row's status as soon as the callback is created, before any response arrives.
		clearRowStatus(position, listView);
		return new ResponseCallback()
		{
			@Override
			public void onComplete(ServerResponse response)
			{
				applyResponseMessage(position, listView, response, errorResId);
			}

			@Override
			public String getSourceId()
			{
				return sourceId;
			}
		};
	}

	public static ResponseCallback createRowStatusCallback(final String sourceId, final AbsListView listView,
	                                                     final int position, final int errorResId, final BrowseFragmentListener listener)
	{
		clearRowStatus(position, listView);
		return new ResponseCallback()
		{
			@Override
			public void onComplete(ServerResponse response)
			{
				applyResponseMessage(position, listView, response, errorResId);
				Premium.handleServerResponse(response, listener);
			}

			@Override
			public String getSourceId()
			{
				return sourceId;
			}
		};
	}

	public static void clearRowStatus(int position, AbsListView listView)
	{
		clearRowStatus(position, DockShareManager.current(), listView);
	}

	public static void clearRowStatus(int position, DockShareManager manager, AbsListView listView)
	{
		// Skipped with no position, no manager or no list. Also skipped while the selected device
		// is local and its source is not idle.
		if (position == -1 || manager == null || (!manager.isSourceIdle() && manager.getSelectedDevice().isLocal()) || listView == null)
			return;
		SectionedAdapter<?> adapter = adapterOf(listView);
		if (adapter != null)
			adapter.setRowStatus(position, (String) null, listView);
	}

	public static void applyResponseMessage(int position, AbsListView listView, ServerResponse serverResponse, int defaultErrorResid)
	{
		Context appContext = DocknShareApplication.getAppContext();
		applyResponseMessage(position, listView, serverResponse, appContext, defaultErrorResid);
	}

	public static void applyResponseMessage(int position, AbsListView listView, ServerResponse serverResponse, Context context, int defaultErrorResid)
	{
		if (position < 0)
			return;

		SectionedAdapter<?> adapter = adapterOf(listView);
		if (adapter != null)
		{
			// A successful response keeps defaultErrorResid. Id 0 shows no text and only hides the
			// progress bar. A null response gives request_failed.
			int message = defaultErrorResid;
			if (serverResponse != null)
			{
				if (!serverResponse.success())
				{
					if (serverResponse.timedOut())
						message = R.string.request_timed_out;
					else if (serverResponse.wasCancelled())
						message = R.string.request_cancelled;
					else
					{
						int errorCode = serverResponse.getErrorInfo().errorCode;

						// Error codes -3 and -12 map to their own messages. Every other failure
						// gives request_failed.
						if (errorCode == ServerResponse.ErrorInfo.ERROR_CODE_NO_SONGS_FOUND)
						{
							message = R.string.no_songs_found;
						}
						else if (errorCode == ServerResponse.ErrorInfo.ERROR_EMPTY_RESOURCE)
						{
							message = R.string.audio_source_unavailable;
						}
						else
							message = R.string.request_failed;
					}
				}
			}
			else
				message = R.string.request_failed;
			adapter.flashRowStatus(position, message == 0 ? null : context.getString(message), listView);
		}
	}

	// Current state of a row. Used to restore previous state after view recycling in the list
	private class RowState
	{
		int position;
		int progressVisibility;
		int textVisibility;
		String text;

		RowState(int position, int progressVisibility, int textVisibility, String text)
		{
			this.position = position;
			this.progressVisibility = progressVisibility;
			this.textVisibility = textVisibility;
			this.text = text;
		}

		RowState(int position)
		{
			this(position, View.GONE, View.GONE, null);
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + position;
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			RowState other = (RowState) obj;
			return position == other.position;
		}
	}

	// Helper class used to hold common UI elements that appear in the rows
	public static abstract class ViewHolder
	{
		/**
		 * Set by getView when the layout contains imgOverflow.
		 */
		private View overflowButton;

		protected abstract ProgressBar getProgressBar();

		protected abstract TextView getStatusText();

		// Used to fill in artwork on the row. Return a null to not have artwork used on your rows.
		protected abstract ImageView getThumbnail();
	}

	// Helper class used to store the data required to launch an image request.
	protected static class ArtworkTag
	{
		MediaSourceObject source = null;
		int width, height; // requested artwork dimensions

		ArtworkTag(MediaSourceObject source, int width, int height)
		{
			this.source = source;
			this.width = width;
			this.height = height;
		}
	}
}
