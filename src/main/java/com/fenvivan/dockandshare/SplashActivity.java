package com.fenvivan.dockandshare;

import io.fabric.sdk.android.Fabric;

import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.fenvivan.dockandshare.media.Premium;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.ref.WeakReference;

/**
 * Splash screen that shows first and opens the main activity once an
 * interstitial ad has been dismissed, has failed to load, or has not loaded
 * within the waiting time.
 */
public class SplashActivity extends AppCompatActivity {
	private static final String TAG = MainActivity.class.getSimpleName();
	private InterstitialAd interstitialAd;
	private Handler handler;
	private boolean destroyed;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_loading);
		(new Handler()).postDelayed(new Runnable() {
			@Override public void run() {
				// A splash left within the first second opens nothing.
				if (!destroyed) loadAd();
			}
		}, 1000L);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "App Started");
	}

	@Override
	protected void onDestroy() {
		// Set first, so any ad or timeout callback that still arrives sees it and does nothing.
		destroyed = true;
		if (interstitialAd != null) {
			// An empty listener replaces this activity's callbacks, so later ad events no longer
			// open the main activity.
			interstitialAd.setAdListener(new AdListener());
			interstitialAd = null;
		}
		super.onDestroy();
	}

	/** Load the next interstitial Ad and set the callbacks to get feedback on user events. */
	private void loadAd() {
		// A weak reference lets the delayed runnable and the ad listener skip their work once the
		// activity has been collected, instead of keeping it alive.
		final WeakReference<SplashActivity> activityRef = new WeakReference<>(this);
		if (Premium.isPremium()) { // skip the ad
			openMainActivity();
		} else {
			interstitialAd = new InterstitialAd(this);
			if (Debug.isDebuggerConnected()) {
				interstitialAd.setAdUnitId("ca-app-pub-3940256099942544/1033173712");
			} else {
				interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			}

			interstitialAd.setAdListener(new AdListener() {
				@Override public void onAdLoaded() { // ad is ready: show it
					SplashActivity activity = activityRef.get();
					if (activity == null || activity.destroyed) {
						return;
					}
					// Cancels the 15 second timeout, so it cannot open the main activity while the
					// ad is on screen.
					activity.handler.removeCallbacksAndMessages(null);
					if (activity.interstitialAd != null) {
						activity.interstitialAd.show();
					}
				}

				@Override public void onAdFailedToLoad(int i) {
					SplashActivity activity = activityRef.get();
					if (activity == null || activity.destroyed) {
						return;
					}
					// The timeout is cancelled here so the main activity is opened only once.
					activity.handler.removeCallbacksAndMessages(null);
					activity.openMainActivity();
				}

				@Override public void onAdOpened() {
				}

				@Override public void onAdLeftApplication() {
				}

				@Override public void onAdClosed() {
					SplashActivity activity = activityRef.get();
					if (activity == null) {
						return;
					}
					activity.openMainActivity();
				}

			});
			interstitialAd.loadAd(new AdRequest.Builder().build());

			// Created only when an ad is requested. The listener callbacks that use it exist only
			// in this branch.
			handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override public void run() {
					SplashActivity activity = activityRef.get();
					if (activity == null || activity.destroyed) {
						return;
					}
					// Detaching the listener stops an ad that loads late from being shown over the
					// main activity.
					if (activity.interstitialAd != null) {
						activity.interstitialAd.setAdListener(new AdListener());
						activity.interstitialAd = null;
					}
					activity.openMainActivity();
				}
			}, 15000L); // max waiting time for ad is 15 sec.
		}
	}

	/**
	 * Opens the main activity of the app
	 */
	private void openMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Finishing removes the splash from the back stack, so Back does not return to it.
		finish();
	}
}
