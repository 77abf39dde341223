/*
 * Fills rows with a title, an optional subtitle and an optional icon resource taken from a list of
 * IconItem values. getView either inflates the layout passed to the constructor or reuses a
 * recycled row and its IconItemViewHolder. It then binds the item at that position, setting
 * visibility and image in every case so no state carries over from a row's earlier item.
 */
package com.fenvivan.dockandshare.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvivan.dockandshare.R;

import java.util.ArrayList;

public class IconListAdapter extends ArrayAdapter<IconListAdapter.IconItem> {
	int layoutId;
	Context context;
    /**
     * The same list given to ArrayAdapter; getView reads rows from it by position.
     */
    private ArrayList<IconItem> items;
    
	public IconListAdapter(Context context, int resId, ArrayList<IconItem> items)
	{
		super(context, resId, items);
		this.layoutId = resId;
		this.context = context;
        this.items = items;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IconItemViewHolder holder;
		// -- Get a new or recycled view.
		if (convertView == null) {
			// -- Inflate a new view; 'context' need not be an activity
			LayoutInflater inflater = LayoutInflater.from(context);
			// The layout comes from the constructor's resource id and must contain tv_Description,
			// tv_Description2 and iv_Icon for the lookups below.
			convertView = inflater.inflate(layoutId, parent, false);
			
			// -- Set up the view holder
			holder = new IconItemViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.tv_Description);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.tv_Description2);
			holder.iconView = (ImageView) convertView.findViewById(R.id.iv_Icon);
			convertView.setTag(holder);
		} else {
			// -- View is being recycled, retrieve the holder and rebind
			holder = (IconItemViewHolder) convertView.getTag();
		}
		
		// -- Get the data object
		IconItem data = items.get(position);
		
		// -- Title
		holder.titleView.setText(data.title);
		
		// -- Subtitle
		if(data.subtitle==null) {
			// A null subtitle hides the view. A non-null one is set VISIBLE again, which a
			// recycled row that had hidden it needs.
			holder.subtitleView.setVisibility(View.GONE);
		}
		else{
			holder.subtitleView.setText(data.subtitle);	
			holder.subtitleView.setVisibility(View.VISIBLE);			
		}
		
		// -- Icon
		if(data.hasIcon) {
			holder.iconView.setImageResource(data.iconResId);
		}
		else{
			// Rows without an icon clear the image so a recycled row drops its earlier icon.
			holder.iconView.setImageDrawable(null);
		}
		
		return convertView;
	}
	
	static class IconItemViewHolder {
		TextView titleView;
		TextView subtitleView;
		ImageView iconView;
	}
	
	public static class IconItem {
		public String key;
		public int iconResId;
		public String title;
		public String subtitle;
		/**
		 * Set true only by the constructors that take an icon resource; the key-and-title
		 * constructor leaves it false and iconResId at 0.
		 */
		public boolean hasIcon = false;
		
		public IconItem(String key, int iconResId, String title, String subtitle) {
			this.key = key;
			this.iconResId = iconResId;
			this.title = title;
			this.subtitle = subtitle;
			this.hasIcon = true;
		}
		public IconItem(String key, int iconResId, String title) {
			this.key = key;
			this.iconResId = iconResId;
			this.title = title;
			this.subtitle = null;
			this.hasIcon = true;
		}
		public IconItem(String key, String title) {
			this.key = key;
			this.title = title;
			this.subtitle = null;
		}
	}
}
