package com.fenvivan.dockandshare.details;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fenvivan.dockandshare.CustomViews.EmptyListView;
import com.fenvivan.dockandshare.Models.ServerResponse;

/**
 * Base fragment that builds its whole layout in code: a centred progress container and a content
 * container holding the list and its empty view. Subclasses supply the list through createListView
 * and react through onListItemClick and onRetryClicked.
 */
public class ContentListFragment extends Fragment {
	
	AbsListView listView;
	ListAdapter adapter;
	EmptyListView emptyView;
	boolean contentShown;
	View progressContainer;
	View contentContainer;
	private final Handler handler = new Handler();
	private boolean listInitialized = false;

	private final Runnable focusRunnable = new Runnable() {
		@Override
		public void run() {
			listView.focusableViewAvailable(listView);
		}
	};

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The cast holds because the listener is only attached to the list returned by
			// createListView.
			onListItemClick((AbsListView)parent, view, position, id);
		}
	};
	
	public void onListItemClick(AbsListView parent, View view, int position, long id) {}
	
	public AbsListView createListView() {		
		return new ListView(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context context = getContext();
		
		FrameLayout root = new FrameLayout(context);

		LinearLayout pframe = new LinearLayout(context);
		pframe.setOrientation(LinearLayout.VERTICAL);
		pframe.setVisibility(View.GONE);
		pframe.setGravity(Gravity.CENTER);
		progressContainer = pframe;
		
		ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		pframe.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		root.addView(pframe, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		RelativeLayout lframe = new RelativeLayout(context);
		contentContainer = lframe;
		
		emptyView = new EmptyListView(context);
		emptyView.setOnRetryClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry needs write access to storage. Without it, the tap only raises the
				// permission prompt and does not retry.
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					// Request code for the storage permission prompt
					ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2378);
				}
				else {
					onRetryClicked(v);
				}				
			}
		});
		lframe.addView(emptyView);
		
		listView = createListView();		
		listView.setId(android.R.id.list);
		listView.setDrawSelectorOnTop(false);
		
		// The list hides itself and shows emptyView whenever its adapter is empty.
		listView.setEmptyView(emptyView);
		RelativeLayout.LayoutParams llparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		llparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lframe.addView(listView, llparams);		
		root.addView(lframe, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		
		root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ensureListSetUp();	
		// Empty-view state is restored after setup so setup does not overwrite it.
		emptyView.restoreState(savedInstanceState);		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// emptyView is null while the view is destroyed (e.g. on the back stack).
		if (emptyView != null)
			emptyView.saveState(outState);
	}

	@Override
	public void onDestroyView() {
		// Removed before listView is nulled, because the pending runnable dereferences listView.
		handler.removeCallbacks(focusRunnable);
		listView = null;
		// The flags are reset so the next onViewCreated runs ensureListSetUp again against the new
		// views. The adapter field is kept and is re-attached there.
		contentShown = false;
		listInitialized = false;
		contentContainer = null;
		progressContainer = null;
		emptyView = null;
		super.onDestroyView();
	}
	
	public void onRetryClicked(View v) {}
	
	public void setContentAdapter(ListAdapter adapter) {
		// Captured before the field is overwritten. Only the first adapter, set while the progress
		// indicator is up, reveals the content; later swaps leave visibility alone.
		boolean hadAdapter = (this.adapter != null);
		this.adapter = adapter;

		// For any other AbsListView subtype, the adapter is only stored and is not attached here.
		if (listView instanceof ListView || listView instanceof GridView) {
			if (listView instanceof ListView)
				((ListView) listView).setAdapter(adapter);
			else if (listView instanceof GridView)
				((GridView) listView).setAdapter(adapter);
			
			if (!contentShown && !hadAdapter) {
				// Animate only when the view is attached to a window; before that the fade would
				// not be visible.
				boolean animate = getView().getWindowToken() != null;
				setContentShownAnimated(true, animate);
			}
		}
	}

	public AbsListView getContentListView() { return listView; }

	public void setEmptyMessage(CharSequence title, CharSequence message, boolean allowRefresh) {
		ensureListSetUp();
		// emptyView is null after onDestroyView; the message is then dropped.
		if (emptyView != null)
			emptyView.showMessage(title, message, allowRefresh);
	}
	
	public void setEmptyState(ServerResponse response, int resId, boolean allowRefresh) {
		ensureListSetUp();
		if (emptyView != null)
			emptyView.showError(response, resId, allowRefresh);
	}

	/**
	 * Control whether the list is being displayed. You can make it not
	 * displayed if you are waiting for the initial data to show in it. During
	 * this time an indeterminate progress indicator will be shown instead.
	 * 
	 * @param shown
	 *            If true, the list view is shown; if false, the progress
	 *            indicator.
	 */
	public void setContentShown(boolean shown) {
		setContentShownAnimated(shown, false);
	}

	/**
	 * Control whether the list is being displayed. You can make it not
	 * displayed if you are waiting for the initial data to show in it. During
	 * this time an indeterminate progress indicator will be shown instead.
	 * 
	 * @param shown
	 *            If true, the list view is shown; if false, the progress
	 *            indicator.
	 * @param animate
	 *            If true, an animation will be used to transition to the new
	 *            state.
	 */
	private void setContentShownAnimated(boolean shown, boolean animate) {
		ensureListSetUp();

		// progressContainer is null after onDestroyView, so calls made after the view is gone fail
		// here.
		if (progressContainer == null)
			throw new IllegalStateException("Can't be used with a custom content view");

		// Repeated calls with the same state return early, so a running fade is not restarted.
		if (contentShown == shown)
			return;

		contentShown = shown;
		
		final Context context = getContext();		
		if (shown) {
			if (animate) {
				progressContainer.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
				contentContainer.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
			} else {
				progressContainer.clearAnimation();
				contentContainer.clearAnimation();
			}
			progressContainer.setVisibility(View.GONE);
			contentContainer.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				progressContainer.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
				contentContainer.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
			} else {
				progressContainer.clearAnimation();
				contentContainer.clearAnimation();
			}
			progressContainer.setVisibility(View.VISIBLE);
			contentContainer.setVisibility(View.GONE);
		}
	}

	private void ensureListSetUp() {
		// Without a view (before onCreateView or after onDestroyView) there is nothing to set up.
		if (listInitialized || listView == null)
			return;
		
		// The flag is set before anything else because setContentAdapter and
		// setContentShownAnimated both call back into this method; setting it first stops the
		// recursion.
		listInitialized = true;
		// contentShown is set to true first so that setContentShownAnimated(false, false) below is
		// not skipped as a no-op and really swaps in the progress indicator. It also stops
		// setContentAdapter from starting its fade-in here.
		contentShown = true;
		listView.setOnItemClickListener(itemClickListener);

		if (adapter != null) {
			ListAdapter adapter = this.adapter;
			// The field is cleared so that setContentAdapter sees hadAdapter as false and attaches
			// the kept adapter to the new list.
			this.adapter = null;
			setContentAdapter(adapter);
		}
		else if (progressContainer != null) {
			// No adapter yet, so show the progress indicator until one is set.
			setContentShownAnimated(false, false);
		}
		
		handler.post(focusRunnable);
	}
}
