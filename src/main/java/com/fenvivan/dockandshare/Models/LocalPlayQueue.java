/*
 * Play queue shared through a weak reference, with repeat and shuffle options that start from the
 * saved settings and are saved again on every change. getInstance returns the live instance while
 * something still references it, and otherwise builds a new one that reloads the saved options.
 * Each setter updates the base queue first, then saves the setting.
 */
package com.fenvivan.dockandshare.Models;

import android.content.Context;

import com.fenvivan.dockandshare.SettingsActivity;

import java.lang.ref.WeakReference;

public class LocalPlayQueue extends PlayQueue{
    private Context mContext = null;
    private static WeakReference<LocalPlayQueue> mInstanceRef;

    public static synchronized LocalPlayQueue getInstance(Context context){
        LocalPlayQueue queue = mInstanceRef == null ? null : mInstanceRef.get();

        if (queue == null) {
            queue = new LocalPlayQueue(context);
            mInstanceRef = new WeakReference<>(queue);
        }

        return queue;
    }

    private LocalPlayQueue(Context context)
    {
        super(SettingsActivity.isQueueRepeat(context), SettingsActivity.isQueueShuffle(context));
        // Kept for saving settings; only the first caller's context is stored.
        mContext = context;
    }

    @Override
    public synchronized void setShuffleOption(boolean status) {
        super.setShuffleOption(status);
        SettingsActivity.setQueueShuffle(mContext, status);
    }

    @Override
    public void setRepeatOption(boolean status) {
        super.setRepeatOption(status);
        SettingsActivity.setQueueRepeat(mContext, status);
    }
}
