// Stand-in for Google Play services' GoogleApiClient (served by no registry here): connect()
// succeeds and calls onConnected on the main thread, as the service does once it is bound;
// disconnect() ends the connection.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Handler mainHandler;
    private final ArrayList<ConnectionCallbacks> connectionCallbacks;
    private boolean connected;
    private boolean connecting;

    private GoogleApiClient(Context context, ArrayList<ConnectionCallbacks> connectionCallbacks) {
        this.mainHandler = new Handler(context.getMainLooper());
        this.connectionCallbacks = connectionCallbacks;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isConnecting() {
        return connecting;
    }

    public synchronized void connect() {
        if (connected || connecting)
            return;
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    if (!connecting)
                        return;
                    connecting = false;
                    connected = true;
                }
                // Every callback gets a null hint, and onConnectionSuspended is never called here,
                // as the connection never drops.
                for (ConnectionCallbacks callbacks : connectionCallbacks)
                    callbacks.onConnected(null);
            }
        });
    }

    public synchronized void disconnect() {
        connecting = false;
        connected = false;
    }

    public static final class Builder {
        private final Context context;
        private final ArrayList<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The API and its options are not kept, so a client built with none still connects; the
         * real build() rejects a builder with no API added.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /** Connecting never fails here, so the listener is not called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, connectionCallbacks);
        }
    }
}
