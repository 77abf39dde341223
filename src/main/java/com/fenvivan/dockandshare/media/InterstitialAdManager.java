/*
 * Decides when to show a full-screen interstitial ad through the Google Mobile Ads SDK, and holds
 * back a media item's playback while an ad is pending or on screen. Each onOpportunity call bumps
 * a counter kept in shared preferences. Until an ad is loaded it only requests one, and once the
 * counter has reached five with an ad loaded it schedules display after the listener's delay. Ad
 * events move adState from loaded to showing and shown, and closing returns it to none and loads
 * the next ad. An item passed to queueItem plays on the active device controller when the state
 * reaches shown or none.
 */
package com.fenvivan.dockandshare.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;
import com.fenvivan.dockandshare.playback.DeviceController;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.lang.ref.WeakReference;

public class InterstitialAdManager {
    /**
     * Supplies the delay between scheduling and showing an ad, and is told right after show() is
     * called.
     */
    public interface AdDisplayListener {
        void onAdDisplayed();
        long getDelayMs();
    }

    // *** Singleton
    private static WeakReference<InterstitialAdManager> instanceRef;
    /**
     * The instance is held only weakly, so once it is collected a new one with fresh state is
     * built; each instance keeps the Context it was created with.
     */
    public static synchronized InterstitialAdManager getInstance(Context context) {
        if (instanceRef == null || instanceRef.get() == null)
            instanceRef = new WeakReference<>(new InterstitialAdManager(context));
        return instanceRef.get();
    }

    private Context context;
    private boolean sdkInitialized = false;
    private static final int MAX_NBR_OF_OPPORTUNITIES = 5;


    private static final byte ADSTATE_NONE = 1;
    private static final byte ADSTATE_LOADED = 2;
    private static final byte ADSTATE_SHOWING = 3;
    private static final byte ADSTATE_SHOWN = 4;


    private AdDisplayListener listener;

    // *** Adds
    private InterstitialAd interstitial;
    private byte adState = ADSTATE_NONE;

    private MediaSourceItem pendingItem = null; // Play when ad state shown and ready

    private InterstitialAdManager(Context context) {
        this.context = context;
    }

    /**
     *  Counts an ad opportunity; loads the ad if needed, or schedules it once enough opportunities occurred
     */
    public void onOpportunity() {
        if (!initAdsSdk())
            return;

        // The returned count is the value before this call's increment and stops growing at five,
        // so once it is reached each later opportunity may schedule an ad.
        int nbrOfOpportunities = getAndIncrementOpportunities(context);

        if (!isAdLoaded()) {
            loadAd();
            return;
        }

        if (nbrOfOpportunities >= MAX_NBR_OF_OPPORTUNITIES)
            scheduleAd();
    }

    public void setListener(AdDisplayListener listener) { if (null != listener) this.listener = listener; }
    public void clearListener(AdDisplayListener listener) { if (listener == this.listener) this.listener = null; }

    public byte getAdState() { return adState; }
    public boolean isAdLoaded() { return (interstitial != null && interstitial.isLoaded()); }
    public boolean isAdBusy() { return getAdState() != ADSTATE_NONE; }

    /**
     * Returns true when the item is held for later playback while an ad is scheduled or showing,
     * and a later call replaces an earlier held item; false means the caller should play it now.
     */
    public boolean queueItem(MediaSourceItem item) {
        synchronized (lock) {
            // No Add; or Add set and not shown yet; or Already shown
            if (isAdBusy() && getAdState() != ADSTATE_SHOWN) {
                pendingItem = item;
                return true;
            }
        }
        return false;
    }

    private final Object lock = new Object();
    private void setAdState(byte val) {
        synchronized (lock) {
            adState = val;
            // Release happens under the same lock as queueItem, so an item cannot be stored after
            // the state it waits for has passed. Playback keeps the controller's position only
            // when the held item is already the current one; otherwise it starts from 0.
            if (null != pendingItem && (val == ADSTATE_NONE || val == ADSTATE_SHOWN)) {
                DeviceController controller = DockShareManager.current().getActiveSource();
                if (controller != null) {
                    int songPos = 0;
                    if (MediaSourceObject.equals(pendingItem, controller.getStatus().getCurrentMediaItem()))
                        songPos = controller.getStatus().getSongPos();
                    controller.playAt((MediaSourceObject) pendingItem, songPos, null).execute();
                }
                pendingItem = null;
            }
        }
    }

    private boolean initAdsSdk() {
        // Don't show ads to premium users
        if (Premium.isPremium())
            return false;

        // and initialize Google Mobile Ads SDK - called only once
        if (!sdkInitialized) {
            MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
            sdkInitialized = true;
        }

        return true;
    }

    private void loadAd() {
        if (interstitial == null) {
            interstitial = new InterstitialAd(context);
            interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            interstitial.setAdListener(new AdListener() {
                @Override public void onAdLeftApplication() { setAdState(ADSTATE_SHOWN); }
                @Override public void onAdOpened() { setAdState(ADSTATE_SHOWING); }
                @Override public void onAdClosed() {
                    setAdState(ADSTATE_NONE);
                    interstitial.loadAd(new AdRequest.Builder().build());
                }
            });
        }

        // Skips a new request while one is in flight; the listener is attached only once, to the
        // first InterstitialAd.
        if (!interstitial.isLoading())
            interstitial.loadAd(new AdRequest.Builder().build());
    }

    private void scheduleAd() {
        // Only one ad can be scheduled at a time: setting LOADED makes isAdBusy true until the ad
        // closes.
        if (!isAdLoaded() || isAdBusy() || null == listener)
            return;

        setAdState(ADSTATE_LOADED);
        long delayMs = listener.getDelayMs();
        final Handler mainHandler = new Handler(context.getMainLooper());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                interstitial.show();
                if (null != listener)
                    listener.onAdDisplayed();
            }
        }, delayMs);
    }

    private int getAndIncrementOpportunities(Context context) {
        final SharedPreferences prefs = getPrefs(context);
        int nbrOfOpportunities = prefs.getInt("nbr_iAd_opportunities", 0);
        if (nbrOfOpportunities < MAX_NBR_OF_OPPORTUNITIES)
            prefs.edit().putInt("nbr_iAd_opportunities", nbrOfOpportunities + 1).apply();
        return nbrOfOpportunities;
    }

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("ads_shared_pref_settings", Context.MODE_PRIVATE);
    }
}
