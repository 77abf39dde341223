/*
 * Keeps the UPnP router bound to the device's current network by restarting it whenever the
 * connected network type changes. ConnectivityReceiver gets connectivity broadcasts, waits three
 * seconds before acting on a connection loss, and calls onNetworkTypeChange only when the network
 * type really differs. That method disables the router, stores the new network and enables it
 * again. Both paths take the router's write lock and hold the Wi-Fi and multicast locks only while
 * the router is enabled on Wi-Fi.
 */
package com.fenvivan.dockandshare.upnp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.logging.Logger;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidRouter;
import org.fourthline.cling.android.NetworkUtils;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.transport.Router;
import org.fourthline.cling.transport.RouterException;

public class ConnectivityRouter extends AndroidRouter {
    /**
     * The logger is named after Router, not this class, so these messages appear under the
     * transport router's logger name.
     */
    private static final Logger log = Logger.getLogger(Router.class.getName());

    /**
     * Bound to the main looper, so the delayed reconnection check runs on the main thread; the
     * receiver uses this one handler to cancel a check that is still pending.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public ConnectivityRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context) {
        super(configuration, protocolFactory, context);
    }

    /**
     * Changes only the multicast lock; unlike enableWithLockTimeout, it leaves the Wi-Fi lock and
     * the router state alone.
     */
    public void setMulticastLock(boolean acquire) {
        this.setWiFiMulticastLock(acquire);
    }

    @Override
    protected BroadcastReceiver createConnectivityBroadcastReceiver() {
        // Installs the receiver that waits before reporting a connection loss, in place of the
        // default one.
        return new ConnectivityReceiver();
    }

    @Override
    protected void onNetworkTypeChange(NetworkInfo oldNetwork, NetworkInfo newNetwork) throws RouterException {
        log.info(
                String.format("Network type changed %s => %s",
                        oldNetwork == null ? "" : oldNetwork.getTypeName(),
                        newNetwork == null ? "NONE" : newNetwork.getTypeName()
                )
        );
        // A zero timeout is used here instead of the unbounded wait that enable and disable use.
        if (disableWithLockTimeout(0)) {
            log.info(
                    String.format("Disabled router on network type change (old network: %s)",
                            oldNetwork == null ? "NONE" : oldNetwork.getTypeName()
                    )
            );
        }

        // networkInfo is replaced between the two calls, so the disable step still sees the old
        // network and the enable step sees the new one.
        networkInfo = newNetwork;

        if (enableWithLockTimeout(0)) {
            log.info(
                    String.format("Enabled router on network type change (new network: %s)",
                            newNetwork == null ? "NONE" : newNetwork.getTypeName()
                    )
            );
        }
    }

    @Override
    public boolean enable() throws RouterException {
        return enableWithLockTimeout(-1);
    }

    /**
     * A time of -1 waits for the write lock without limit; any other value is passed to lock as
     * the timeout. The lock is released in finally, even when super.enable throws.
     */
    public boolean enableWithLockTimeout(int time) throws RouterException {
        if (time == -1) {
            lock(writeLock);
        } else {
            lock(writeLock, time);
        }
        try {
            boolean result = super.enable();

            // The locks are taken only when the router actually came up and the network is Wi-Fi,
            // matching the release in disableWithLockTimeout.
            if (result && isWifi()) {
                setWiFiMulticastLock(true);
                setWifiLock(true);
            }
            return result;
        } finally {
            unlock(writeLock);
        }
    }

    @Override
    public boolean disable() throws RouterException {
        return disableWithLockTimeout(-1);
    }

    public boolean disableWithLockTimeout(int time) throws RouterException {
        if (time == -1) {
            lock(writeLock);
        } else {
            lock(writeLock, time);
        }
        try {
            // The Wi-Fi locks are released before the router shuts down, still under the same
            // write lock.
            if (isWifi()) {
                setWiFiMulticastLock(false);
                setWifiLock(false);
            }
            return super.disable();
        } finally {
            unlock(writeLock);
        }
    }


    /**
     * Reports connectivity changes to the router; a loss of connection is only reported
     * if no network is connected again after a short delay.
     */
    class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return;
            }
            // Any later broadcast cancels a reconnection check that has not run yet, so only the
            // latest state gets reported.
            handler.removeCallbacksAndMessages(null);

            NetworkInfo connInfo = NetworkUtils.getConnectedNetworkInfo(context);

            // Only a change from a known network to none is delayed. For example, if Wi-Fi drops
            // and returns within 3000 ms, the second broadcast cancels the runnable and its type
            // matches, so the router is not restarted.
            if (networkInfo != null && connInfo == null) {
                // Give the device 3 seconds to reconnect before reporting the change
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Connectivity is queried again when the delay ends instead of reusing
                        // connInfo, which was null.
                        notifyNetworkChange(NetworkUtils.getConnectedNetworkInfo(context));
                    }
                }, 3000);
            } else {
                // Proceed without delay in all other cases
                notifyNetworkChange(connInfo);
            }
        }

        /**
         * Only a change of network type restarts the router. A RouterException goes to
         * handleRouterExceptionOnNetworkTypeChange and does not leave onReceive.
         */
        protected void notifyNetworkChange(NetworkInfo newNetworkInfo) {
            if (!isSameNetworkType(networkInfo, newNetworkInfo)) {
                try {
                    onNetworkTypeChange(networkInfo, newNetworkInfo);
                } catch (RouterException ex) {
                    handleRouterExceptionOnNetworkTypeChange(ex);
                }
            }
        }

        /**
         * Both null count as the same type and exactly one null does not. Only getType is
         * compared, so moving between two Wi-Fi networks is not seen as a change.
         */
        protected boolean isSameNetworkType(NetworkInfo i1, NetworkInfo i2) {
            if (i1 == null && i2 == null)
                return true;
            if (i1 != null && i2 != null)
                return i1.getType() == i2.getType();
            return false;
        }
    }
}
