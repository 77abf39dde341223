// Stand-in for Google Cast's MediaInfo (served by no registry here): a media stream's metadata,
// duration and the sender's custom data; the stand-in receiver fetches no content, so the content
// id, type and stream type are accepted and not kept.
package com.google.android.gms.cast;

import org.json.JSONObject;

public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private MediaMetadata metadata;
    private long streamDuration;
    private JSONObject customData;

    private MediaInfo() {
    }

    public MediaMetadata getMetadata() { return metadata; }
    public long getStreamDuration() { return streamDuration; }
    public JSONObject getCustomData() { return customData; }

    public static final class Builder {
        private final MediaInfo info;

        /**
         * Any content id, even null or empty, is accepted here; the real Builder throws
         * IllegalArgumentException for those.
         */
        public Builder(String contentId) {
            info = new MediaInfo();
        }

        public Builder setContentType(String contentType) { return this; }
        public Builder setStreamType(int streamType) { return this; }
        public Builder setMetadata(MediaMetadata metadata) { info.metadata = metadata; return this; }
        public Builder setStreamDuration(long duration) { info.streamDuration = duration; return this; }
        public Builder setCustomData(JSONObject customData) { info.customData = customData; return this; }

        public MediaInfo build() {
            return info;
        }
    }
}
