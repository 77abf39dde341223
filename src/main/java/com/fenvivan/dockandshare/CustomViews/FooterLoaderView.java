package com.fenvivan.dockandshare.CustomViews;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.R;

/**
 * Footer row of a paged list: a spinner while the next page loads, or the reason it failed with
 * a hint that a tap asks again (the list's click handler does the asking).
 */
public class FooterLoaderView
{
	private final View view;
	private final ProgressBar progressBar;
	private final TextView messageText;

	public FooterLoaderView(LayoutInflater inflater, AbsListView parent)
	{
		view = inflater.inflate(R.layout.listview_footer_loader, parent, false);
		progressBar = (ProgressBar) view.findViewById(R.id.footer_progressBar);
		messageText = (TextView) view.findViewById(R.id.footer_tvMessage);
		showLoading();
	}

	public View getView()
	{
		return view;
	}

	public View getFooterView()
	{
		return view;
	}

	public void showLoading()
	{
		progressBar.setVisibility(View.VISIBLE);
		messageText.setText(R.string.footer_loading);
	}

	// A successful page means more may follow, so the footer keeps loading; a failure shows why.
	public void showResponse(ServerResponse response)
	{
		if (response != null && response.success())
		{
			showLoading();
			return;
		}
		int reason = R.string.request_failed;
		if (response != null && response.timedOut())
			reason = R.string.request_timed_out;
		else if (response != null && response.wasCancelled())
			reason = R.string.request_cancelled;
		progressBar.setVisibility(View.GONE);
		messageText.setText(view.getContext().getString(R.string.footer_retry, view.getContext().getString(reason)));
	}

	public void showResult(ServerResponse response)
	{
		showResponse(response);
	}
}
