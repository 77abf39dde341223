package com.fenvivan.dockandshare.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Pager adapter that keeps weak references to the fragments it hands out and writes them
 * into the saved state, so they can be looked up again after a restore.
 */
public abstract class FragmentCachePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Keyed by page position. The references are weak, so a position can still be in the cache yet
     * return null once its fragment has been collected.
     */
    private SparseArray<WeakReference<Fragment>> fragmentCache = new SparseArray<>();

    public FragmentCachePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public final Fragment getItem(int position) {
        // A still-live cached fragment is reused. Only a miss asks the subclass to create one, and
        // a null from createFragment is returned but never cached.
        Fragment fragment = getCachedFragment(position);
        if(fragment == null) {
            fragment = createFragment(position);
            if (fragment != null) {
                // cache it
                fragmentCache.put(position, new WeakReference<>(fragment));
            }
        }
        return fragment;
    }

    public Fragment getCachedFragment(int position) {
        WeakReference<Fragment> ref = fragmentCache.get(position);
        return ref != null ? ref.get() : null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // The cache entry for this position is dropped after the superclass call.
        fragmentCache.remove(position);
    }

    @Override
    public Parcelable saveState() {
        Parcelable superState = super.saveState();
        Bundle state = null;
        if(superState instanceof Bundle) {
            state = (Bundle)superState;
        }

        // Each live cached fragment is written under "cachePage-" plus its position. A Bundle is
        // created only when the superclass state was not already one.
        for (int i = 0; i < getCount(); i++) {
            Fragment fragment = getCachedFragment(i);
            if(fragment != null) {
                if (state == null) {state = new Bundle();}
                String key = "cachePage-" + String.valueOf(i);
                getFragmentManager().putFragment(state, key, fragment);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The class loader is set before the keys are read, so the entries unparcel with the
            // supplied loader.
            bundle.setClassLoader(loader);
            Iterable<String> keys = bundle.keySet();
            for (String key: keys) {
                if (key.startsWith("cachePage-")) {
                    // The prefix is ten characters long, so key "cachePage-3" gives index 3. It must
                    // not start with "f", which the superclass reads as its own fragment keys.
                    int index = Integer.parseInt(key.substring(10));
                    Fragment fragment = getFragmentManager().getFragment(bundle, key);
                    if (fragment != null) {
                        // cache it
                        fragmentCache.put(index, new WeakReference<>(fragment));
                    }
                }
            }
        }
    }

    public abstract Fragment createFragment(int position);
    public abstract FragmentManager getFragmentManager();
}
