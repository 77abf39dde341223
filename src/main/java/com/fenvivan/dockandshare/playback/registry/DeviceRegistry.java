/*
 * Keeps a shared map from each announced device to the time it was last heard. One background
 * Receiver thread feeds the map; register starts it, and unregister interrupts it when the last
 * listener leaves. The Receiver hands each packet, or null on each one-second receive timeout, to
 * update. update refreshes timestamps, drops stale entries and, only when the set changed,
 * notifies listeners. All map and listener access is under the class lock, and callbacks run after
 * it is released.
 */
package com.fenvivan.dockandshare.playback.registry;

import android.content.Context;

import com.fenvivan.dockandshare.DocknShareApplication;
import com.fenvivan.dockandshare.Models.DeviceInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Devices running the share server, learnt from the announcements ShareServer sends about once a
 * second on UDP port 5616. Listening runs while at least one listener is registered; a device not
 * heard for EXPIRY_MS drops out. Listeners are told on the receiving thread.
 */
public class DeviceRegistry {

    public interface DeviceRegistryListener {
        void onDevicesChanged(HashSet<DeviceInfo> results);
    }

    static final int PORT = 5616;
    private static final long EXPIRY_MS = 5000;

    private static final Map<DeviceInfo, Long> devices = new HashMap<>();
    private static final Set<DeviceRegistryListener> listeners = new HashSet<>();
    private static Thread receiver;

    /**
     * A copy, so callers may keep or change it while the receiver keeps updating the map.
     */
    public static synchronized HashSet<DeviceInfo> getRegisteredDevices() {
        return new HashSet<>(devices.keySet());
    }

    public static synchronized void register(DeviceRegistryListener listener) {
        listeners.add(listener);
        if (receiver == null) {
            // Started only when none is running, so all listeners share one thread and one socket.
            receiver = new Thread(new Receiver(), "DeviceRegistry");
            receiver.start();
        }
    }

    public static synchronized void unregister(DeviceRegistryListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && receiver != null) {
            // The thread notices the interrupt within about a second, when its blocking receive
            // times out and the loop checks the flag.
            receiver.interrupt();
            receiver = null;
        }
    }

    /** Records an announcement, or only drops expired devices when info is null. */
    private static void update(DeviceInfo info) {
        HashSet<DeviceInfo> results = null;
        Set<DeviceRegistryListener> targets = null;
        synchronized (DeviceRegistry.class) {
            long now = System.currentTimeMillis();
            // put returns null only when no equal device was present, so refreshing a known
            // device's time is no change; only arrivals and expiries count.
            boolean changed = info != null && devices.put(info, now) == null;
            for (Iterator<Long> it = devices.values().iterator(); it.hasNext(); ) {
                // For example, a device last heard at 1000 ms is dropped by any update at 6001 ms
                // or later, since 5001 > 5000.
                if (now - it.next() > EXPIRY_MS) {
                    it.remove();
                    changed = true;
                }
            }
            if (changed) {
                results = new HashSet<>(devices.keySet());
                targets = new HashSet<>(listeners);
            }
        }
        if (targets != null) {
            for (DeviceRegistryListener l : targets) {
                // Each listener gets its own copy, so one listener changing its set does not
                // affect the others.
                l.onDevicesChanged(new HashSet<>(results));
            }
        }
    }

    private static class Receiver implements Runnable {
        @Override
        public void run() {
            Context context = DocknShareApplication.getAppContext();
            // With no app context ownId is null, nothing equals it, and this device's own
            // announcements are recorded like any other.
            String ownId = context == null ? null : DeviceInfo.getDeviceInfo(context).getId();
            DatagramSocket socket = null;
            try {
                // Created unbound so reuse-address can be set before bind, letting other sockets
                // share the port.
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.setBroadcast(true);
                socket.setSoTimeout(1000);
                socket.bind(new InetSocketAddress(PORT));
                byte[] buffer = new byte[1024];
                while (!Thread.currentThread().isInterrupted()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        update(null);
                        continue;
                    }
                    DeviceInfo info = DeviceInfo.fromPacket(packet);
                    // this device hears its own announcements too
                    update(info.getId().equals(ownId) ? null : info);
                }
            } catch (IOException e) {
                // A bind or receive error ends the loop; the socket is closed in finally in every
                // case.
                e.printStackTrace();
            } finally {
                if (socket != null)
                    socket.close();
            }
        }
    }
}
