/*
 * Shows and controls the share server's running state and connection details. onCreate wires the
 * views and sends clicks on the on/off switch to setServerRunning. refreshStatus reads the server
 * and WiFi state and redraws the whole screen. It runs from onStart, from server state callbacks
 * (the listener is added in onResume and removed in onPause), and from connectivity and WiFi
 * broadcasts caught by NetworkChangeReceiver while the activity is resumed. The uptime label is
 * driven by an UptimeTicker posted on that label, which reposts itself about once a second until
 * stopUptimeTimer removes it in onStop or when the server is not running.
 */
package com.fenvivan.dockandshare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvivan.dockandshare.server.ShareServer;
import com.fenvivan.dockandshare.media.WifiUtils;

import java.util.Date;

public class ServerStatusActivity extends BaseActivity implements ShareServer.StateListener {

    /**
     * Obtained in onCreate and used only to add and remove this activity as a state listener;
     * refreshStatus and setServerRunning look the server up again themselves.
     */
    private ShareServer shareServer = null;
    private TextView statusText;
    private TextView uptimeText;
    private TextView lanText;
    private TextView discoverText;

    // Shows the SSID of the WiFi network the device is connected to.
    private TextView networkText;
    private TextView errorText;
    private TextView howToCastText;
    private RelativeLayout connectivityLayout;
    private ImageView errorIcon;
    /**
     * Created once in onCreate, registered in onResume and unregistered in onPause. The two calls
     * must stay paired, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private NetworkChangeReceiver networkReceiver = null;
    private SwitchCompat onOffSwitch;
    private ProgressBar progressBar;
    private Toolbar toolbar;
    /**
     * Read once in onCreate and quoted in step 3 of the cast instructions.
     */
    private String deviceName = null;
    /**
     * Null while no tick is scheduled; a non-null value means a ticker is posted on uptimeText.
     */
    private UptimeTicker uptimeTicker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shareServer = ShareServer.getInstance(getApplicationContext());
        deviceName = SettingsActivity.getDeviceName(this);
        networkReceiver = new NetworkChangeReceiver();

        setContentView(R.layout.activity_serverstatus);

        statusText = (TextView) findViewById(R.id.tvStatus);
        uptimeText = (TextView) findViewById(R.id.tvUpTime);
        howToCastText = (TextView) findViewById(R.id.tvHowToCastDesc);
        lanText = (TextView) findViewById(R.id.tvConnectivityLAN);
        networkText = (TextView) findViewById(R.id.tvConnectivityNetwork);
        discoverText = (TextView) findViewById(R.id.tvConnectivityDiscover);
        errorText = (TextView) findViewById(R.id.tvErrorMsg);
        errorIcon = (ImageView) findViewById(R.id.ivErrorMsgIcon);
        onOffSwitch = (SwitchCompat) findViewById(R.id.switchOnOff);
        // A click listener rather than a checked-change listener, so the setChecked calls in
        // refreshStatus and setServerRunning never re-enter setServerRunning.
        onOffSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setServerRunning(onOffSwitch.isChecked());
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.pbStartStopServer);
        connectivityLayout = (RelativeLayout) findViewById(R.id.rlConnectivityInfo);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.device_share);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Redrawing in onStart makes the screen current each time it becomes visible, and onStop
        // cancels the timer this may start.
        refreshStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        shareServer.addListener(this);

        // Must change the switch when the wifi state of the DEVICE changes
        registerReceiver(networkReceiver, networkReceiver.buildIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        shareServer.removeListener(this);
        unregisterReceiver(networkReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopUptimeTimer();
    }

    /**
     * Always returns true. It builds an Intent for MainActivity and hands it to one of two paths,
     * depending on NavUtils.shouldUpRecreateTask.
     */
    @Override
    public boolean onSupportNavigateUp() {
        Intent upIntent = new Intent(this, MainActivity.class);
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(upIntent).startActivities();
        } else {
            NavUtils.navigateUpTo(this, upIntent);
        }
        return true;
    }

    /**
     * Called when some aspect regarding the ShareServer has changed in order to reflect
     * its current state to the user.
     */
    public void refreshStatus() {
        // A null server is treated the same as a server that is not running.
        ShareServer server = ShareServer.peekInstance();
        boolean isRunning = server != null && server.isRunning();
        boolean wifiHosted = WifiUtils.isWifiApEnabled(this);
        // Hosting a hotspot counts as connected, so the no-WiFi error stays hidden even without a
        // client WiFi link.
        boolean wifiConnected = wifiHosted || WifiUtils.isWifiConnected(this);
        String wifiSsid = WifiUtils.getWifiSsid(this);

        // Keep screen on while running the share server
        if (isRunning && SettingsActivity.isScreenOnEnabled(this)) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (wifiConnected) {
            hideError();
        } else {
            Resources res = getResources();
            // The no-WiFi message differs depending on whether the server is already running.
            showError(res.getString(isRunning ? R.string.share_nowifi_running : R.string.share_nowifi_notrunning));
        }

        //Reset the switch based on the server state
        onOffSwitch.setChecked(isRunning);

        //Change the status text
        statusText.setText(isRunning ? R.string.share_status_on : R.string.share_status_off);
        statusText.setTextColor(getResources().getColor(isRunning ? R.color.secondary : R.color.text_header_strong));

        //Hide progress, just to be sure
        progressBar.setVisibility(View.GONE);

        if (isRunning) {
            // Start the uptime timer
            startUptimeTimer(server.getStartTime());
            howToCastText.setText(buildCastInstructions(wifiHosted, wifiSsid));
            lanText.setText(!wifiConnected ? "-" : (WifiUtils.getLocalIpString(this) + ":" + String.valueOf(server.getServerPort())));
            setDiscoverText(wifiConnected && server.isBroadcasting());
            // "-" when WiFi is down or the SSID is unknown.
            networkText.setText(!wifiConnected || wifiSsid == null ? "-" : wifiSsid);
            connectivityLayout.setVisibility(View.VISIBLE);
        } else {
            // Tear down the uptime timer
            stopUptimeTimer();
            uptimeText.setText("0:00");
            connectivityLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds three numbered steps. Step 1 names the hotspot when this device hosts one, or
     * otherwise the quoted SSID, with "?" standing in for a null SSID. Step 3 quotes deviceName.
     */
    private String buildCastInstructions(boolean wifiHosted, String wifiSsid) {
        StringBuilder sb = new StringBuilder();
        sb.append("1.  Be sure the other device is connected to the WiFi");

        if (wifiHosted) {
            sb.append(" hotspot being hosted by this device.");
        } else {
            sb.append(" network \"")
                    .append(wifiSsid == null ? "?" : wifiSsid)
                    .append("\".");
        }

        sb.append("\n\n2.  Open this app (")
                .append(getResources().getString(R.string.app_name))
                .append(") from the other device and click the cast icon (this icon will automatically appear once this shared device is discovered).")
                .append("\n\n3.  Select \"")
                .append(deviceName)
                .append("\" as the device you'd like to cast to.");
        return sb.toString();
    }

    private void setDiscoverText(boolean isBroadcasting) {
        discoverText.setText(isBroadcasting ? R.string.yes : R.string.no);
    }

    @Override
    public void onServerStateChanged(boolean isRunning) {
        refreshStatus();
    }

    @Override
    public void onClientStateChanged(boolean isBroadcasting) {
        // Updates only the discover label. The value is shown as received, without the
        // wifiConnected check that refreshStatus applies.
        setDiscoverText(isBroadcasting);
    }

    /**
     * Starts the uptime timer if not already running.
     */
    private void startUptimeTimer(Date startDate) {
        if (uptimeTicker == null) {
            uptimeTicker = new UptimeTicker(startDate);
            // post queues the first tick on the UI thread, and the ticker schedules every later
            // tick itself.
            uptimeText.post(uptimeTicker);
        }
    }

    /**
     * If the uptime timer is running then this stops it.
     */
    private void stopUptimeTimer() {
        if (uptimeTicker != null) {
            // Removing the callback cancels the pending repost, and nulling the field lets the
            // next startUptimeTimer create a fresh ticker.
            uptimeText.removeCallbacks(uptimeTicker);
            uptimeTicker = null;
        }
    }

    /**
     * Formats milliseconds to an elapsed time string like 1:28:02
     * (hours, minutes, seconds). Hours are left out when zero.
     *
     * @return The formatted elapsed time string.
     */
    private static String formatElapsed(long millis) {
        // Example: 5282000 ms gives 5282 s, 88 min and 1 h. After subtracting, that is 1 h 28 min
        // 2 s, shown as "1:28:02"; 62000 ms gives "1:02".
        int seconds = (int) (millis / 1000);
        int minutes = seconds / 60;
        int hours = minutes / 60;
        minutes -= hours * 60;
        seconds = seconds % 60;
        StringBuilder sb = new StringBuilder();

        // Minutes are zero-padded only after an hours field, so "1:05:00" but "5:00".
        if (hours > 0) {
            sb.append(hours).append(":");
            if (minutes < 10) {
                sb.append("0");
            }
        }

        sb.append(minutes).append(":");
        if (seconds < 10) {
            sb.append("0");
        }
        sb.append(seconds);

        return sb.toString();
    }

    /**
     * Compares the requested state with the server's actual state and does nothing when they
     * already agree. Stopping shows the progress bar and calls stop. Starting requires a WiFi link
     * or a hosted hotspot. On success it shows progress, and refreshStatus later hides it from the
     * state callback.
     */
    public void setServerRunning(boolean isRunning) {
        ShareServer server = ShareServer.getInstance(getApplicationContext());
        Resources res = getResources();

        // Stopping
        if (server.isRunning()) {
            if (!isRunning) {
                progressBar.setVisibility(View.VISIBLE);
                server.stop();
            }
        }
        // Starting
        else if (isRunning) {
            boolean wifiConnected = WifiUtils.isWifiConnected(this);
            boolean wifiHosted = WifiUtils.isWifiApEnabled(this);

            if (!wifiConnected && !wifiHosted) {
                showError(res.getString(R.string.share_nowifi_notrunning));
            } else if (server.start()) {
                progressBar.setVisibility(View.VISIBLE);
                hideError();
            } else {
                int messageId = R.string.share_could_not_start;

                // A hosted hotspot without a local IP address gets the more specific failure
                // message.
                if (wifiHosted && WifiUtils.getLocalIpAddress(this) == null) {
                    messageId = R.string.share_could_not_start_hotspot_ip;
                }
                showError(res.getString(messageId));
                // The click has already checked the switch, so a failed start has to uncheck it.
                onOffSwitch.setChecked(false);
            }
        }
    }

    private void showError(String errorMessage) {
        errorText.setText(errorMessage);
        errorText.setVisibility(View.VISIBLE);
        errorIcon.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorText.setVisibility(View.GONE);
        errorIcon.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_server_status, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle the menu key ourselves on LG devices running Android 4.1
        if (keyCode == KeyEvent.KEYCODE_MENU &&
                Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN &&
                Build.MANUFACTURER.compareTo("LGE") == 0) {
            // The key-down is consumed here so that the matching onKeyUp below can open the
            // options menu for the same device and version check.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU &&
                Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN &&
                Build.MANUFACTURER.compareTo("LGE") == 0) {
            openOptionsMenu();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Recomputes elapsed time from a fixed start date on each tick, so a delayed tick does not
     * accumulate drift.
     */
    class UptimeTicker implements Runnable {
        private Date startDate = null;

        UptimeTicker(Date startDate) {
            this.startDate = startDate;
        }

        @Override
        public void run() {
            // Update and repost every second
            long millis = startDate == null ? 0 : System.currentTimeMillis() - startDate.getTime();
            uptimeText.setText(formatElapsed(millis));
            if (startDate != null) {
                // Reposts itself roughly every second until stopUptimeTimer removes the callback.
                uptimeText.postDelayed(this, 999);
            }
        }
    }

    class NetworkChangeReceiver extends BroadcastReceiver {
        private IntentFilter filter = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshStatus();
        }

        /**
         * The filter is built on first use and reused on every later onResume.
         */
        public IntentFilter buildIntentFilter() {
            if (filter == null) {
                filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            }
            return filter;
        }
    }

    @Override
    protected int getScreenId() {
        return 2;
    }
}
