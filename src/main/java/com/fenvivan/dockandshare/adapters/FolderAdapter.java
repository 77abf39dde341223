/*
 * Shows an ordered trail of media containers as one text row each, with the title upper-cased
 * after "> " and the last row in bold. navigateTo either appends a container that isn't in the
 * list yet or cuts the list back to one that is, clearing the content of each removed container,
 * and then redraws every row. A click on a row is passed to the optional listener.
 */
package com.fenvivan.dockandshare.adapters;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvivan.dockandshare.Models.MediaSource.Container.MediaSourceContainer;
import com.fenvivan.dockandshare.R;

import java.util.ArrayList;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {
    /**
     * Held by reference, not copied: setContainers stores the caller's list, so the appends and
     * removals made by navigateTo change that same list.
     */
    private ArrayList<MediaSourceContainer> containers = null;
    private OnContainerClickListener listener = null;

    public static interface OnContainerClickListener {
        public void onContainerClick(MediaSourceContainer container);
    }

    public static class FolderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public FolderViewHolder(View view) {
            super(view);
            titleView = (TextView)view.findViewById(R.id.text1);
        }
    }

    public FolderAdapter() {
        super();
        containers = new ArrayList<>(5);
    }

    public void setListener(OnContainerClickListener listener) {
        this.listener = listener;

    }
    public void setContainers(ArrayList<MediaSourceContainer> containers) {
        this.containers = containers;
        notifyDataSetChanged();
    }

    public ArrayList<MediaSourceContainer> getContainers() {
        // Returns a copy, so callers can't change the adapter's list through it.
        return new ArrayList<>(containers);
    }

    public MediaSourceContainer getLastContainer() {
        if (containers == null || containers.size() == 0) {return null;}
        return containers.get(containers.size() - 1);
    }

    /**
     * indexOf matches by equals(). Example: with [A, B, C, D], navigating to B gives index 1, so C
     * and D are cleared and removed, leaving [A, B]; navigating to E instead gives [A, B, C, D,
     * E].
     */
    public void navigateTo(MediaSourceContainer container) {
        int index = containers.indexOf(container);
        if (index < 0) {
            containers.add(container);
        }
        else {
            // drop every container after the selected one
            int i = index + 1;
            // i is never advanced because each remove shifts the next container down into slot i;
            // the loop ends once the size is index + 1.
            while (i < containers.size()) {
                containers.get(i).clearContent();
                containers.remove(i);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(parent.getContext());
        View convertView = li.inflate(R.layout.listview_folder_item, parent, false);
        return new FolderViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int i) {
        final MediaSourceContainer container = containers.get(i);
        holder.titleView.setText("> " + container.getTitle().toUpperCase());
        // Only the last position is bold. navigateTo redraws all rows, so a row that stops being
        // last loses its bold.
        holder.titleView.setTypeface(null, i != containers.size() - 1 ? Typeface.NORMAL : Typeface.BOLD);
        holder.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after binding still gets clicks;
                // with none set, a click does nothing.
                if (listener != null) {
                    listener.onContainerClick(container);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return containers == null ? 0 : containers.size();
    }
}
