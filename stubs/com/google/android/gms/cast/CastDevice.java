// Stand-in for Google Cast's CastDevice (served by no registry here): a Cast receiver's identity,
// carried in a media route's extras.
package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class CastDevice implements Parcelable {
    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String deviceId;
    private final String friendlyName;
    private final String modelName;
    private final String deviceVersion;
    private final boolean onLocalNetwork;

    public CastDevice(String deviceId, String friendlyName, String modelName, String deviceVersion, boolean onLocalNetwork) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.deviceVersion = deviceVersion;
        this.onLocalNetwork = onLocalNetwork;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null)
            return null;
        extras.setClassLoader(CastDevice.class.getClassLoader());
        return extras.getParcelable(EXTRA_CAST_DEVICE);
    }

    public String getDeviceId() { return deviceId; }
    public String getFriendlyName() { return friendlyName; }
    public String getModelName() { return modelName; }
    public String getDeviceVersion() { return deviceVersion; }
    public boolean isOnLocalNetwork() { return onLocalNetwork; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these five fields are written, in the order createFromParcel reads them back; the
        // real CastDevice also parcels its network address, service port and icons.
        dest.writeString(deviceId);
        dest.writeString(friendlyName);
        dest.writeString(modelName);
        dest.writeString(deviceVersion);
        dest.writeInt(onLocalNetwork ? 1 : 0);
    }

    public static final Creator<CastDevice> CREATOR = new Creator<CastDevice>() {
        @Override
        public CastDevice createFromParcel(Parcel in) {
            return new CastDevice(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt() != 0);
        }

        @Override
        public CastDevice[] newArray(int size) {
            return new CastDevice[size];
        }
    };
}
