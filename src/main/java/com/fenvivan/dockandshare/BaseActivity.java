package com.fenvivan.dockandshare;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fenvivan.dockandshare.media.ForegroundTracker;

/**
 * An extension of {@link AppCompatActivity} that registers the screen id of
 * each activity with {@link ForegroundTracker} while the activity is
 * visible.
 */
public abstract class BaseActivity extends AppCompatActivity {
	/** The shared {@link ForegroundTracker} instance. */
	private ForegroundTracker tracker;

	/**
	 * Called when the activity is starting. First, it retrieves
	 * {@link ForegroundTracker} instance.
	 *
	 * @param savedInstanceState
	 * If the activity is being re-initialized after previously being
	 * shut down then this Bundle contains the data it most recently
	 * supplied in {@link #onSaveInstanceState(Bundle)}. Otherwise it is null.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		// Fetched before super.onCreate, because the lifecycle methods below rely on it.
		tracker = ForegroundTracker.getInstance();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Registers the screen on pre-Honeycomb versions of Android.
	 */
	@Override protected void onResume() {
		// Before API 11 an activity could be killed after onPause without onStop being called, so
		// the resume/pause pair is used there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			tracker.addFlags(getScreenId(), getApplicationContext());
		}
		super.onResume();
	}

	/**
	 * Unregisters the screen on pre-Honeycomb versions of Android.
	 */
	@Override protected void onPause() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			tracker.removeFlags(getScreenId());
		}
		super.onPause();
	}

	/**
	 * Registers the screen on Honeycomb and up versions of Android.
	 */
	@Override protected void onStart() {
		// The SDK_INT checks are exclusive, so each version adds and removes the screen id exactly
		// once per visible span.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			tracker.addFlags(getScreenId(), getApplicationContext());
		}
		super.onStart();
	}

	/**
	 * Unregisters the screen on Honeycomb and up versions of Android.
	 */
	@Override protected void onStop() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			tracker.removeFlags(getScreenId());
		}
		super.onStop();
	}

	/**
	 * Override it to return the screen ID that is registered with {@link ForegroundTracker}.
	 * */
	protected abstract int getScreenId();

	/**
	 * The screen id to use when a subclass has none of its own; the screen id by default.
	 */
	protected int getScreenIdFallback() {
		return getScreenId();
	}

	/**
	 * Lets a screen take the back press first; true when it was handled. Nothing here handles it.
	 */
	public boolean handleBackPressed() {
		return false;
	}
}
