/*
 * Stands in for Cling's class of this name (Cling is served by no registry). Written from the
 * project's callers over the relocated jUPnP RouterImpl, with only the members the callers use.
 */
package org.fourthline.cling.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.logging.Logger;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.transport.RouterException;
import org.fourthline.cling.transport.RouterImpl;

/**
 * A router that follows the device's connectivity: it registers a connectivity broadcast
 * receiver, keeps the connected network in {@link #networkInfo} and holds the WiFi locks on
 * request.
 */
public class AndroidRouter extends RouterImpl {
    private static final Logger log = Logger.getLogger(AndroidRouter.class.getName());

    protected final Context context;
    protected NetworkInfo networkInfo;
    protected BroadcastReceiver broadcastReceiver;
    private WifiManager.MulticastLock multicastLock;
    private WifiManager.WifiLock wifiLock;

    public AndroidRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context) {
        super(configuration, protocolFactory);
        this.context = context;
        this.networkInfo = NetworkUtils.getConnectedNetworkInfo(context);
        this.broadcastReceiver = createConnectivityBroadcastReceiver();
        context.registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Restarts the router on the new network whenever the connected network changes.
     */
    protected BroadcastReceiver createConnectivityBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Every connectivity broadcast restarts the router here, even when the network
                    // type stays the same. Cling's receiver first waits and retries when the
                    // network briefly goes missing, and it ignores a broadcast that keeps the same
                    // type.
                    onNetworkTypeChange(networkInfo, NetworkUtils.getConnectedNetworkInfo(context));
                } catch (RouterException ex) {
                    handleRouterExceptionOnNetworkTypeChange(ex);
                }
            }
        };
    }

    /**
     * Unlike Cling's router, this one does not override enable or disable. The WiFi multicast and
     * WiFi locks therefore change only through setWiFiMulticastLock and setWifiLock. Cling's
     * router takes both locks on enable when on WiFi and drops them on disable.
     */
    protected void onNetworkTypeChange(NetworkInfo oldNetwork, NetworkInfo newNetwork) throws RouterException {
        disable();
        networkInfo = newNetwork;
        enable();
    }

    protected void handleRouterExceptionOnNetworkTypeChange(RouterException ex) {
        log.warning("Router could not follow the network change: " + ex);
    }

    public void unregisterBroadcastReceiver() {
        context.unregisterReceiver(broadcastReceiver);
    }

    public boolean isWifi() {
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private WifiManager getWifiManager() {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void setWiFiMulticastLock(boolean enable) {
        if (multicastLock == null) {
            multicastLock = getWifiManager().createMulticastLock(getClass().getSimpleName());
        }
        if (enable && !multicastLock.isHeld()) {
            multicastLock.acquire();
        } else if (!enable && multicastLock.isHeld()) {
            multicastLock.release();
        }
    }

    public void setWifiLock(boolean enable) {
        if (wifiLock == null) {
            wifiLock = getWifiManager().createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, getClass().getSimpleName());
        }
        if (enable && !wifiLock.isHeld()) {
            wifiLock.acquire();
        } else if (!enable && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }
}
