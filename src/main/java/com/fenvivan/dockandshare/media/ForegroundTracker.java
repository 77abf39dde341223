/*
 * Keeps one int of screen flags that addFlags and removeFlags change. Weakly held listeners are
 * notified only when the value crosses between zero and nonzero. addFlags also starts
 * MediaSessionService on every call.
 */
package com.fenvivan.dockandshare.media;

import android.content.Context;
import android.content.Intent;

import com.fenvivan.dockandshare.Services.MediaSessionService;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tracks the screen ids of the visible activities as a set of bit flags. The app counts as active
 * while any flag is set, and listeners hear only the switch between no flags and some flags.
 */
public class ForegroundTracker {
    // event listener
    public interface ForegroundListener {
        void onActiveChanged(boolean active);
    }

    // *** Singleton
    private static WeakReference<ForegroundTracker> instanceRef;
    /**
     * The instance is held through a weak reference. Once no caller keeps it, it can be collected,
     * and a later call builds a fresh one with flags back at 0.
     */
    public static synchronized ForegroundTracker getInstance() {
        if (instanceRef == null || instanceRef.get() == null)
            instanceRef = new WeakReference<>(new ForegroundTracker());
        return instanceRef.get();
    }
    private ForegroundTracker() {
    }


    /**
     * Each screen owns its own bits, and several screens can be set at once.
     */
    private int flags = 0;
    /**
     * Keys are held weakly, so a listener that is never removed drops out once it is collected.
     * The Boolean value is never read.
     */
    private final Map<ForegroundListener, Boolean> listeners = new WeakHashMap<>();

    public void addListener(ForegroundListener listener) {
        // Adding the same listener twice keeps a single entry, so it is called once per edge.
        listeners.put(listener, true);
    }
    public void removeListener(ForegroundListener listener) {
        listeners.remove(listener);
    }

    public boolean isActive() { return flags != 0; }

    /**
     * The service is started on every call, even when these flags were already set.
     */
    public void addFlags(int addedFlags, Context context) {
        // Start handling media session events
        context.startService(new Intent(context, MediaSessionService.class).setAction("activitystarting"));

        int oldFlags = flags;
        flags = flags | addedFlags;
        notifyListeners(oldFlags);
    }
    public void removeFlags(int removedFlags) {
        int oldFlags = flags;
        // Clears only the given bits. Example: 6 & ~2 = 4. Removing a bit that is not set leaves
        // the flags unchanged and fires nothing.
        flags = flags &~ removedFlags;
        notifyListeners(oldFlags);
    }

    /**
     * True only if every bit of flag is set, so hasFlags(0) is always true.
     */
    public boolean hasFlags(int flag) { return (flags & flag) == flag; }

    private void notifyListeners(int oldFlags) {
        // Notify only on an edge. For example, flags going 0 -> 2 fires active=true, 2 -> 6 fires
        // nothing, and 6 -> 0 fires active=false.
        if ((oldFlags == 0 && flags != 0) || (oldFlags != 0 && flags == 0)) {
            boolean active = isActive();
            // The key set is iterated directly, so a listener must not add or remove listeners
            // from inside onActiveChanged.
            for (final ForegroundListener listener : listeners.keySet())
                if (listener != null)
                    listener.onActiveChanged(active);
        }
    }
}
