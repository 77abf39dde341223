/*
 * Preference screen plus static helpers that read and write the app's settings in the default
 * SharedPreferences. onCreate binds the billing service, caches the preference keys and loads the
 * preferences into a SettingsFragment or, on older API levels, into the activity itself. Summaries
 * and listeners are then refreshed at lifecycle points that depend on the API level: the
 * fragment's onCreate, onResume and onPause, or the activity's onPostCreate, onResume and onPause.
 * onSharedPreferenceChanged dispatches by key to summary updates and side effects. The billing
 * service connection restores premium status, and purchases start from a preference click and
 * finish in onActivityResult.
 */
package com.fenvivan.dockandshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.fenvivan.dockandshare.Models.DeviceInfo;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.server.ShareServer;
import com.fenvivan.dockandshare.media.AudioEffects;
import com.fenvivan.dockandshare.media.ForegroundTracker;
import com.fenvivan.dockandshare.media.Premium;
import com.fenvivan.dockandshare.media.QueuedTask;

/**
 * Preference screen. From Honeycomb on, preferences live in SettingsFragment; before it they live
 * in the activity itself. findSettingsPreference hides the difference.
 */
public class SettingsActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * Keys are read from string resources in onCreate. onSharedPreferenceChanged and
     * onPreferenceClick compare against them, so they must be set before any listener is
     * registered.
     */
    private String appVersionKey;
    private String songClickKey;
    private String playlistKey;
    private String shutdownKey;
    private String clearCacheKey;
    private String refreshMusicKey;
    private String screenOnKey;
    private String deviceNameKey;
    private String equalizerKey;
    private ForegroundTracker foregroundTracker;
    /**
     * This flag and musicRefreshed let each of the two cache actions run at most once per activity
     * instance.
     */
    private boolean cacheCleared = false;
    private boolean musicRefreshed = false;
    private Object fragment = null;
    /**
     * Null until the billing service connects and again after it disconnects; requestPremium and
     * onDestroy check it before use.
     */
    com.android.vending.billing.IInAppBillingService service;

    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Wraps the raw binder in the billing interface before the premium check uses it.
            service = com.android.vending.billing.IInAppBillingService.Stub.asInterface(binder);
            // Check the premium status
            if (!Premium.isPremium()) {
                // Runs the restore only for non-premium users. The callback's source id must match
                // the string passed to detachCallbacks in onDestroy.
                QueuedTask.ResponseCallback premiumCallback = new QueuedTask.ResponseCallback() {

                    @Override
                    public void onComplete(ServerResponse serverResponse) {
                        if (serverResponse.success()) {
                            // On success the version summary is redrawn so it can show the premium
                            // text.
                            updateVersionSummary();
                        }
                    }

                    @Override
                    public String getSourceId() {
                        return "settingsActivityPremiumTask";
                    }
                };
                Premium.createRestoreTask(service, premiumCallback).startAsync();
            }
        }
    };

    // Preference fragment used on honeycomb and later.
    @SuppressLint("NewApi")
    public static class SettingsFragment extends PreferenceFragment {
        /**
         * Set in onAttach and cleared in onDetach. onCreate and the resume and pause hooks can use
         * it because onAttach runs before them in the fragment lifecycle.
         */
        private SettingsActivity owner;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            owner.updateAllSummaries();
        }

        @Override
        public void onResume() {
            super.onResume();
            // On Honeycomb and later, the fragment's resume and pause drive listener registration
            // on the activity instead of the activity's own hooks.
            owner.registerListeners();
        }

        @Override
        public void onPause() {
            super.onPause();
            owner.unregisterListeners();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            try {
                owner = (SettingsActivity) activity;
            } catch (ClassCastException e) {
                // A cast failure is rethrown with the attached activity's description added to the
                // message.
                throw new ClassCastException(activity.toString()
                        + " must implement SettingsFragmentListeners");
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            owner = null;
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding early lets the connection arrive while the screen is open; onDestroy unbinds it.
        bindService(Premium.createBindIntent(this), serviceConnection,
                Context.BIND_AUTO_CREATE);

        // Cache string constants and values
        appVersionKey = getResources().getString(R.string.pref_app_version_key);
        songClickKey = getResources().getString(R.string.pref_client_song_click_key);
        shutdownKey = getResources().getString(R.string.pref_server_shutdown_key);
        refreshMusicKey = getResources().getString(R.string.pref_refresh_music_key);
        clearCacheKey = getResources().getString(R.string.pref_client_clear_cache_key);
        playlistKey = getResources().getString(R.string.pref_share_playlist_key);
        screenOnKey = getResources().getString(R.string.pref_server_screen_on_key);
        deviceNameKey = getResources().getString(R.string.pref_device_name_key);
        equalizerKey = getResources().getString(R.string.pref_equalizer_key);

        // Load preferences
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SettingsFragment settingsFragment = new SettingsFragment();

            // Form the preference fragment.  Allow it to reference this activity.
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, settingsFragment)
                    .commit();
            // Kept so findSettingsPreference can look preferences up in the fragment. It stays null below
            // Honeycomb.
            fragment = settingsFragment;
        } else {
            // Pre-honeycomb does not support the fragment type.
            addPreferencesFromResource(R.xml.preferences);
        }

        // The tracker gets a flag in onResume and loses it in onPause.
        foregroundTracker = ForegroundTracker.getInstance();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // For versions >= honeycomb this happens in SettingsFragment.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            updateAllSummaries();
        }
    }

    @Override
    protected void onResume() {
        // The flag is added before super.onResume and removed before super.onPause.
        foregroundTracker.addFlags(8, getApplicationContext());
        super.onResume();

        // This does not happen for versions >= honeycomb.  See SettingsFragment.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            registerListeners();
        }
        // Rechecked on each resume so the keep-screen-on flag follows any server state change made
        // while this screen was away.
        updateKeepScreenOn();
    }

    @Override
    protected void onPause() {
        foregroundTracker.removeFlags(8);
        super.onPause();

        // This does not happen for versions >= honeycomb.  See SettingsFragment.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            unregisterListeners();
            releaseResources();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Versions below honeycomb release resources in onPause.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            releaseResources();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches callbacks under the same id the restore task used in onServiceConnected.
        QueuedTask.detachCallbacks("settingsActivityPremiumTask");
        // unbind service
        if (service != null) {
            unbindService(serviceConnection);
        }
    }

    @SuppressLint("NewApi")
    private Preference findSettingsPreference(String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Returns null when the fragment field does not hold a SettingsFragment, and each
            // caller null-checks the result.
            return (fragment instanceof SettingsFragment) ?
                    ((SettingsFragment) fragment).findPreference(key)
                    : null;
        }
        return findPreference(key);
    }

    private void releaseResources() {
    }

    /**
     * Updates the summaries of preferences that are not known with XML alone.
     */
    private void updateAllSummaries() {
        // Each updater null-checks its preference, so any missing key is skipped.
        updateEqualizerSummary();
        updateSongClickSummary();
        updateShutdownSummary();
        updateVersionSummary();
        updateDeviceName();
    }

    private void updateDeviceName() {
        Preference pref = findSettingsPreference(deviceNameKey);

        if (pref != null) {
            String deviceName = getDeviceName(this);
            pref.setSummary(deviceName);
            // Besides the summary, the trimmed and capped name from getDeviceName is pushed into
            // DeviceInfo.
            DeviceInfo.setName(deviceName);
        }
    }

    private void updateEqualizerSummary() {
        Preference pref = findSettingsPreference(equalizerKey);

        if (pref != null) {
            // Without a control panel the option is disabled and shown as off.
            if (!AudioEffects.hasControlPanel(this)) {
                pref.setEnabled(false);
            }
            // A disabled preference always shows title index 0, whatever option is stored.
            pref.setSummary(getEqualizerTitle(this, pref.isEnabled()));
        }
    }

    private void updateSongClickSummary() {
        Preference pref = findSettingsPreference(songClickKey);

        if (pref != null) {
            pref.setSummary(getSongClickTitle(this));
        }
    }

    private void updateShutdownSummary() {
        Preference pref = findSettingsPreference(shutdownKey);

        if (pref != null) {
            pref.setSummary(getShutdownTitle(this));
        }
    }

    private void updateVersionSummary() {
        Preference pref = findSettingsPreference(appVersionKey);

        if (pref != null) {
            String appVersion = DeviceInfo.getAppVersionName(this);
            // The title becomes the version label, " - " and the version name, for example
            // "Version - 2.1".
            pref.setTitle(getString(R.string.pref_app_version) + " - " + appVersion);

            if (Premium.isPremium()) {
                // A premium summary is formatted with the upgrade time and the order id; otherwise
                // it is formatted with the price.
                pref.setSummary(String.format(getString(R.string.pref_app_version_premium), Premium.getPremiumUpgradeTime(), Premium.getPremiumOrderId()));
            } else {
                pref.setSummary(String.format(getString(R.string.pref_app_version_standard), Premium.getPremiumPrice()));
            }
        }
    }

    /**
     * Registers the preference listeners.
     */
    private void registerListeners() {
        // Subscribes this activity to shared-preference changes and sets click handling on the
        // version, refresh-music and clear-cache preferences; unregisterListeners undoes the same
        // four.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
        Preference pref = findSettingsPreference(appVersionKey);
        if (pref != null) {
            pref.setOnPreferenceClickListener(this);
        }

        pref = findSettingsPreference(refreshMusicKey);
        if (pref != null) {
            pref.setOnPreferenceClickListener(this);
        }
        pref = findSettingsPreference(clearCacheKey);
        if (pref != null) {
            pref.setOnPreferenceClickListener(this);
        }
        updateKeepScreenOn();
    }

    /**
     * Unregisters the preference listeners.
     */
    private void unregisterListeners() {
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        Preference pref = findSettingsPreference(appVersionKey);
        if (pref != null) {
            pref.setOnPreferenceClickListener(null);
        }

        pref = findSettingsPreference(refreshMusicKey);
        if (pref != null) {
            pref.setOnPreferenceClickListener(null);
        }
        pref = findSettingsPreference(clearCacheKey);
        if (pref != null) {
            pref.setOnPreferenceClickListener(null);
        }
        updateKeepScreenOn();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        // Dispatches by key. Keys not listed here, such as the queue and last-connection settings,
        // cause no action.
        if (key.equals(songClickKey)) {
            updateSongClickSummary();
        } else if (key.equals(shutdownKey)) {
            updateShutdownSummary();
        } else if (key.equals(this.screenOnKey)) {
            updateKeepScreenOn();
        } else if (key.equals(equalizerKey)) {
            updateEqualizerSummary();

            // Turning the equalizer off closes the audio effects session. Turning it on first
            // disables and saves any active effects, then opens the session.
            if (isEqualizerOff(this)) {
                AudioEffects.closeSession(getApplicationContext());
            } else {
                AudioEffects effects = AudioEffects.getInstance(getApplicationContext());

                // Disable and save active audio effects before opening the session.
                if (effects.isEnabled()) {
                    effects.setEnabled(false);
                    effects.saveSettings();
                }
                AudioEffects.openSession(getApplicationContext());
            }
        } else if (key.equals(playlistKey)) {
            // The playlist notice appears only while a server exists and is running.
            ShareServer server = ShareServer.peekInstance();
            if (server != null && server.isRunning()) {
                showPlaylistDialog();
            }
        } else if (key.equals(deviceNameKey)) {
            updateDeviceName();
        }
    }

    private void showPlaylistDialog() {
        boolean isPlaylistShared = isPlaylistShared(this);
        // The title reflects the new shared value. The dialog cannot be cancelled, so only OK
        // dismisses it.
        new AlertDialog.Builder(this)
                .setTitle(isPlaylistShared ? R.string.pref_share_playlist_title_enable : R.string.pref_share_playlist_title_disable)
                .setCancelable(false)
                .setMessage(R.string.pref_share_playlist_notification)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    @Override
    @SuppressLint("NewApi")
    public boolean isChangingConfigurations() {
        // Below Honeycomb this always reports false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return super.isChangingConfigurations();
        } else {
            return false;
        }
    }

    /**
     * Keeps the screen on while the share server is running, if enabled in the settings.
     */
    private void updateKeepScreenOn() {
        // Adds the keep-screen-on flag only when a server is running and the setting is on, and
        // clears it in every other case, matching ServerStatusActivity.
        ShareServer server = ShareServer.peekInstance();
        boolean isRunning = server != null && server.isRunning();
        if (isRunning && isScreenOnEnabled(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 2610 is handled here; results with any other code are ignored.
        if (requestCode == 2610) {
            Premium.handlePurchaseResult(resultCode, intent);
            updateVersionSummary();
        }
    }

    /**
     * List values are stored as strings, so Integer.valueOf parses them and throws
     * NumberFormatException for a non-numeric value.
     */
    public static int getSongClickOption(Context context) {
        // Good to know that preferences are cached
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultValue = context.getResources().getString(R.string.pref_client_song_click_default);
        String listValue = pref.getString(context.getResources().getString(R.string.pref_client_song_click_key), defaultValue);
        return Integer.valueOf(listValue);
    }

    public static boolean isQueueShuffle(Context context) {
        // Good to know that preferences are cached
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Shuffle defaults to false, while repeat below defaults to true.
        String key = context.getResources().getString(R.string.pref_queue_shuffle_option);
        return pref.getBoolean(key, false);
    }

    public static void setQueueShuffle(Context context, boolean shuffleEnabled) {
        // Good to know that preferences are cached
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getResources().getString(R.string.pref_queue_shuffle_option);
        pref.edit().putBoolean(key, shuffleEnabled).apply();
    }

    public static boolean isQueueRepeat(Context context) {
        // Good to know that preferences are cached
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getResources().getString(R.string.pref_queue_repeat_option);
        return pref.getBoolean(key, true);
    }

    public static void setQueueRepeat(Context context, boolean repeatEnabled) {
        // Good to know that preferences are cached
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getResources().getString(R.string.pref_queue_repeat_option);
        pref.edit().putBoolean(key, repeatEnabled).apply();
    }

    public static String getSongClickTitle(Context context) {
        String[] titles = context.getResources().getStringArray(R.array.pref_client_song_click_options_title);
        int option = getSongClickOption(context);
        // The option value indexes the title array directly, so stored values must match array
        // positions.
        return titles[option];
    }

    public static String getEqualizerTitle(Context context, boolean eqIsEnabled) {
        String[] titles = context.getResources().getStringArray(R.array.pref_equalizer_options);
        // Index 0 is used whenever the equalizer is disabled.
        int option = (eqIsEnabled ? getEqualizerOption(context) : 0);
        return titles[option];
    }


    public static int getEqualizerOption(Context context) {
        // Good to know that preferences are cached
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultValue = context.getResources().getString(R.string.pref_equalizer_default);
        String listValue = pref.getString(context.getResources().getString(R.string.pref_equalizer_key), defaultValue);
        return Integer.valueOf(listValue);
    }

    public static boolean isEqualizerOff(Context context) {
        // Option 0 means off and isEqualizerOn checks for 1, so any other value is neither off nor
        // on.
        return (getEqualizerOption(context) == 0);
    }

    public static boolean isEqualizerOn(Context context) {
        return (getEqualizerOption(context) == 1);
    }

    public static boolean isScreenOnEnabled(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getResources().getString(R.string.pref_server_screen_on_key);
        // Defaults to true when the key is absent.
        return pref.getBoolean(key, true);
    }


    public static boolean isPlaylistShared(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getResources().getString(R.string.pref_share_playlist_key);
        return pref.getBoolean(key, false);
    }

    public static String getLastDeviceConnection(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Uses a fixed key rather than a resource string and returns null when nothing is stored.
        return preferences.getString("last_device_connection_preference", null);
    }

    public static void setLastDeviceConnection(Context context, String lastDeviceConnection) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Passing null removes the key, so a later get returns null again.
        if (lastDeviceConnection == null) {
            preferences.edit().remove("last_device_connection_preference").apply();
        } else {
            preferences.edit().putString("last_device_connection_preference", lastDeviceConnection).apply();
        }
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        // Clearing the cache works only on the first click. A second click matches none of the
        // branches and returns false.
        if (key.equals(clearCacheKey) && !cacheCleared) {
            // remove music caches
            DockShareManager manager = DockShareManager.current();
            if (manager != null) {
                manager.clearCaches(true, true, true);
            }
            preference.setSummary("Cache has been cleared");
            cacheCleared = true;
            return true;
        } else if (key.equals(refreshMusicKey) && !musicRefreshed) {
            // remove music caches
            DockShareManager manager = DockShareManager.current();
            if (manager != null) {
                manager.clearCaches(false, false, true);
            }
            preference.setSummary("Music refresh initiated");
            musicRefreshed = true;
            return true;
        } else if (key.equals(appVersionKey)) {
            // A click on the version always returns true. A purchase starts only for non-premium
            // users, and only if the service is connected.
            if (!Premium.isPremium()) {
                requestPremium();
            }
            return true;
        }
        return false;
    }

    private void requestPremium() {
        // Does nothing while the billing service is not bound.
        if (service != null) {
            Premium.startPurchase(service, this);
        }
    }


    public static int getShutdownOption(Context context) {
        String defaultValue = context.getResources().getString(R.string.pref_server_shutdown_default);
        String key = context.getResources().getString(R.string.pref_server_shutdown_key);
        String listValue = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
        return Integer.valueOf(listValue);
    }

    public static String getDeviceName(Context context) {
        // Falls back to manufacturer and model, for example "LGE Nexus 5".
        String defaultValue = Build.MANUFACTURER + " " + Build.MODEL;
        String key = context.getResources().getString(R.string.pref_device_name_key);
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue).trim();
        // A stored value is trimmed and then capped at 50 characters, so a 60-character name keeps
        // its first 50. An all-blank value falls back to the default, which is not capped.
        return value.length() > 50 ? value.substring(0, 50) : (value.length() == 0 ? defaultValue : value);
    }

    public static int getShutdownMinutes(Context context) {
        // Option 1 maps to 10 minutes, 2 to 30 and 3 to 60, and any other option returns -1.
        switch (getShutdownOption(context)) {
            case 1:
                return 10;
            case 2:
                return 30;
            case 3:
                return 60;
        }
        return -1;
    }

    public static String getShutdownTitle(Context context) {
        String[] titles = context.getResources().getStringArray(R.array.pref_server_shutdown_options_title);
        int option = getShutdownOption(context);
        // The stored option indexes the title array directly.
        return titles[option];
    }


    public static void setPlayQueueRevealed(Context context, boolean reveal) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored under a fixed key and read back by isPlayQueueRevealed, which defaults to false.
        pref.edit().putBoolean("play_queue_revealed_pref", reveal).apply();
    }

    public static boolean isPlayQueueRevealed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("play_queue_revealed_pref", false);
    }
}
