// Stand-in for Google Cast's Cast entry points (served by no registry here): the API a
// GoogleApiClient is built with, its options and listener, and CastApi, whose receiver launch
// answers at once: it succeeds on a connected client.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {
    public static final Api<CastOptions> API = new Api<>();

    public static final CastApi CastApi = new CastApi() {
        @Override
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId) {
            // The application id is never checked, so any id launches here, while a real receiver
            // can fail to launch an unknown one.
            requireConnected(client);
            final Status status = new Status(0);
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }

        @Override
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks)
                throws IOException {
            // The callbacks are not registered here, so no message ever reaches them; the real
            // CastApi keeps them for the namespace.
            requireConnected(client);
        }
    };

    private Cast() {
    }

    private static void requireConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    public interface CastApi {
        PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId);

        void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks)
                throws IOException;
    }

    public interface ApplicationConnectionResult extends Result {
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public static abstract class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public static final class CastOptions {
        private CastOptions() {
        }

        public static final class Builder {
            public Builder(CastDevice castDevice, Listener castListener) {
            }

            public CastOptions build() {
                return new CastOptions();
            }
        }
    }
}
