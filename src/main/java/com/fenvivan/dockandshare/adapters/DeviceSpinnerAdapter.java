/*
 * Shows media source devices in a spinner. The closed spinner shows only the device name in
 * toolbar type, while each dropdown row adds the description and the device icon. getView and
 * getDropDownView both go through one bindView, which inflates or recycles a row, fills both texts
 * and then styles the row by a mode flag: 2 for the closed view, 1 for dropdown rows. replaceItems
 * swaps the contents of the backing list in place.
 */
package com.fenvivan.dockandshare.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvivan.dockandshare.Models.MediaSource.DeviceIcon;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.device.MediaSourceDevice;
import com.fenvivan.dockandshare.media.ImageRequest;

import java.util.List;

public class DeviceSpinnerAdapter extends ArrayAdapter<MediaSourceDevice> {

    /**
     * The same list handed to ArrayAdapter, so changes made through it change what the adapter
     * shows.
     */
    private List<MediaSourceDevice> items;
    private Context context;

    public DeviceSpinnerAdapter(Context context, int resource, List<MediaSourceDevice> items) {
        super(context, resource, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Mode 1 styles the row as a dropdown entry with icon and description.
        return bindView(position, convertView, parent, 1);
    }

    public void replaceItems(List<MediaSourceDevice> objects) {
        // The backing list is emptied and refilled in place, then a single notifyDataSetChanged
        // tells the spinner to redraw from the new contents.
        setNotifyOnChange(false);
        this.items.clear();
        this.items.addAll(objects);
        this.notifyDataSetChanged();
    }

    private View buildView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, 2);
    }

    /**
     * Every style property is set in both branches, so a row recycled from one mode is fully
     * restyled for the other.
     */
    private View bindView(int position, View convertView, ViewGroup parent, int viewType) {
        // -- Get the data object
        MediaSourceDevice data = items.get(position);

        SpinnerViewHolder holder;
        // -- Get a new or recycled view.
        if (convertView == null) {
            // -- Inflate a new view; 'context' need not be an activity
            LayoutInflater inflater = LayoutInflater.from(context);
            // The row is inflated with the parent for its layout parameters but not attached to
            // it.
            convertView = inflater.inflate(R.layout.toolbar_nav_spinner_item, parent, false);

            // -- Set up the view holder
            holder = new SpinnerViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.tvDesc1);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.tvDesc2);
            holder.iconView = (ImageView) convertView.findViewById(R.id.ivIcon);
            convertView.setTag(holder);
        } else {
            // -- View is being recycled, retrieve the holder and rebind
            holder = (SpinnerViewHolder) convertView.getTag();
        }

        // -- Title
        holder.titleView.setText(data.getName());

        // -- Subtitle
        holder.subtitleView.setText(data.getDescription());

        // Closed spinner: no padding, icon and description hidden, title at the toolbar font size
        // in pixels.
        if (viewType == 2) { //-- Standard View
            convertView.setPadding(0, 0, 0, 0);
            holder.iconView.setVisibility(View.GONE);
            holder.subtitleView.setVisibility(View.GONE);
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_toolbar));
        } else { //-- Dropdown View
            // 5dp converted to pixels for the current screen, e.g. 10px at density 2.0; the left
            // padding stays 0.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
            convertView.setPadding(0, padding, padding, padding);

            // Cleared first so a recycled row for a device with no icon does not keep another
            // device's image.
            holder.iconView.setImageDrawable(null);
            DeviceIcon icon = data.getIcon();
            if (icon != null) {
                // The icon is requested as a square, device_icon_dimen pixels on each side.
                int imageViewAreaDimen = context.getResources().getDimensionPixelSize(R.dimen.device_icon_dimen);
                new ImageRequest.Builder(holder.iconView, icon)
                        .setSize(imageViewAreaDimen, imageViewAreaDimen)
                        .execute();
            }
            holder.iconView.setVisibility(View.VISIBLE);
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_small));
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions give -1 instead of throwing. Otherwise the id is the hash code of
        // the device's id string, so it stays the same as long as that string does.
        if(position >= items.size()) {
            return -1;
        }
        MediaSourceDevice item = items.get(position);
        return item.getId().hashCode();
    }

    static class SpinnerViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView iconView;
    }
}
