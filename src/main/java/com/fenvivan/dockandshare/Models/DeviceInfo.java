/*
 * Describes one device on the network (this phone, a Cast device, a UPnP device or a placeholder
 * for an unknown id) and converts it to and from a Bundle, a UDP datagram and copies.
 * getDeviceInfo builds a cached record of the local device once, under mLock, and hands out
 * copies; setName updates the cached name. toPacket and fromPacket share a text format of nine
 * fields joined by MESSAGING_DELIMITER, in a fixed order. Equality and hashing look only at id.
 */
package com.fenvivan.dockandshare.Models;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.fenvivan.dockandshare.SettingsActivity;
import com.google.android.gms.cast.CastDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.UUID;

import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.RemoteDevice;

public class DeviceInfo {

    /**
     * Guards mDeviceInfo; both getDeviceInfo and setName synchronize on it.
     */
    private static final Object mLock = new Object();
    /**
     * Cached record of the local device, never returned directly: callers get copies, so changes
     * they make don't reach the cache.
     */
    private static DeviceInfo mDeviceInfo = null;

    public static final byte TYPE_ANDROID_DEVICE = 0x01;
    public static final byte TYPE_CAST_DEVICE = 2;
    public static final byte TYPE_UPNP_DEVICE = 3;
    public static final byte TYPE_UNAVAILABLE = 4;

    /**
     * Stays 0 unless a constructor is given a port, which happens only through fromBundle,
     * fromPacket or the copy constructor.
     */
    private int port;
    private String id = null;
    private String mName = null;
    private int osVersion = -1;
    private int appVersion = -1;
    private String osVersionName = null;
    private String appVersionName = null;
    private String manufacturer = null;
    private String model = null;

    /**
     * -1 only until a factory assigns a TYPE_ constant; fromBundle stores whatever byte the bundle
     * holds.
     */
    private byte type = -1;

    private InetAddress inetAddress;

    /**
     * Separates packet fields; getPacketData turns it into "-" inside text fields so a value like
     * "My_Phone" can't split into two fields.
     */
    private static final String MESSAGING_DELIMITER = "_";
    private static final String BUNDLE_PORT = "bPort";
    private static final String BUNDLE_ID = "bId";
    private static final String BUNDLE_NAME = "bName";
    private static final String BUNDLE_OS_VER = "bOsVersion";
    private static final String BUNDLE_APP_VER = "bAppVersion";
    private static final String BUNDLE_OS_VER_NAME = "bOsVersionName";
    private static final String BUNDLE_APP_VER_NAME = "bAppVersionName";
    private static final String BUNDLE_MANUFACTURER = "bManufacturer";
    private static final String BUNDLE_MODEL = "bModel";
    private static final String BUNDLE_OS_TYPE = "bOsType";
    private static final String BUNDLE_INET_ADDRESS = "bInetAddress";

    private DeviceInfo()
    {}

    private DeviceInfo(String id, String name, int osVersion, String osVersionName, int appVersion, String appVersionName, String manufacturer, String model, byte type, int port, InetAddress inetAddress)
    {
        this.id = id;
        this.mName = name;
        this.osVersion = osVersion;
        this.osVersionName = osVersionName;
        this.appVersion = appVersion;
        this.appVersionName = appVersionName;
        this.manufacturer = manufacturer;
        this.model = model;
        this.type = type;
        this.port = port;
        this.inetAddress = inetAddress;
    }

    /**
     * The first call fills the cache from the installation id, Build values, package info and the
     * saved device name; later calls skip that. The result is a copy with port 0 and no address,
     * so calling clearAppVersion on it leaves the cache unchanged.
     */
    public static DeviceInfo getDeviceInfo(Context context) {
        synchronized (mLock) {
            if (mDeviceInfo == null) {
                mDeviceInfo = new DeviceInfo();
                mDeviceInfo.id = Installation.id(context);
                mDeviceInfo.type = TYPE_ANDROID_DEVICE;
                mDeviceInfo.osVersion = android.os.Build.VERSION.SDK_INT;
                mDeviceInfo.osVersionName = android.os.Build.VERSION.RELEASE;
                mDeviceInfo.appVersion = getAppVersion(context);
                mDeviceInfo.appVersionName = getAppVersionName(context);
                mDeviceInfo.manufacturer = android.os.Build.MANUFACTURER;
                mDeviceInfo.model = Build.MODEL;
                mDeviceInfo.mName = SettingsActivity.getDeviceName(context);
            }

            return new DeviceInfo(mDeviceInfo);
        }
    }

    /**
     * Goes through the nine-argument constructor, so port is 0 and the address null.
     */
    public static DeviceInfo fromCastDevice(CastDevice castDevice) {
        // OS and app details are not available for cast devices, so hard coded values are used
        return new DeviceInfo(castDevice.getDeviceId(), // id
                              castDevice.getFriendlyName(), // name
                              0, // OS version
                              castDevice.getDeviceVersion(), // OS version name
                              0, // App version
                              "-", // App version name
                              "Google", // manufacturer
                              castDevice.getModelName(), // model
                              TYPE_CAST_DEVICE);
    }

    public static DeviceInfo fromUpnpDevice(RemoteDevice remoteDevice) {
        // We don't get the OS/App information from the upnp device
        // so just give some hard coded values
        String name = null;
        String manufacturer = null;
        String model = null;
        // With no details, name, manufacturer and model all stay null; the friendly name falls
        // back to the display string, and model takes the model description.
        DeviceDetails deviceDetails = remoteDevice.getDetails();
        if (deviceDetails != null) {
            name = remoteDevice.getDetails().getFriendlyName() != null ? remoteDevice.getDetails().getFriendlyName() : remoteDevice.getDisplayString();    // Display name, for UI
            manufacturer = remoteDevice.getDetails().getManufacturerDetails() != null ? remoteDevice.getDetails().getManufacturerDetails().getManufacturer() : null;
            model = remoteDevice.getDetails().getModelDetails() != null ? remoteDevice.getDetails().getModelDetails().getModelDescription() : null;
        }

        // The UDN identifier string becomes the id, so equals matches UPnP devices by UDN.
        return new DeviceInfo(remoteDevice.getIdentity().getUdn().getIdentifierString(),
                              name,
                              0,
                              "-",
                              0,
                              "-",
                              manufacturer,
                              model,
                              TYPE_UPNP_DEVICE);
    }

    /**
     * Placeholder for an id with no other information; since equals compares ids only, it equals
     * any real device with the same id.
     */
    public static DeviceInfo fromUnavailableDevice(String id) {
        return new DeviceInfo(id,
                              "Other Device",
                              0,
                              "-",
                              0,
                              "-",
                              "unknown",
                              "unknown",
                              TYPE_UNAVAILABLE);
    }

    /**
     * Goes through the getters, so the string fields become new String instances, while the
     * InetAddress reference is shared.
     */
    public DeviceInfo(DeviceInfo deviceInfo) {
        this(
             deviceInfo.getId(),
             deviceInfo.getName(),
             deviceInfo.getOsVersion(),
             deviceInfo.getOsVersionName(),
             deviceInfo.getAppVersion(),
             deviceInfo.getAppVersionName(),
             deviceInfo.getManufacturer(),
             deviceInfo.getModel(),
             deviceInfo.getType(),
             deviceInfo.getPort(),
             deviceInfo.getInetAddress());
    }

    /**
     * Used by the Cast, UPnP and placeholder factories, which have no port or address: port 0,
     * address null.
     */
    private DeviceInfo(String id, String name, int osVersion, String osVersionName, int appVersion,
                       String appVersionName, String manufacturer, String model, byte type) {
        this(id, name, osVersion, osVersionName, appVersion, appVersionName, manufacturer, model, type, 0, null);
    }

    public String getId() {
        // getNewString returns a fresh copy, passing null through unchanged.
        return getNewString(id);
    }

    public String getName() {
        return getNewString(mName);
    }

    public String getManufacturer() {
        return getNewString(manufacturer);
    }

    public String getModel() {
        return getNewString(model);
    }

    public int getOsVersion() {
        return osVersion;
    }

    public String getOsVersionName() {
        return getNewString(osVersionName);
    }

    public int getAppVersion() {
        return appVersion;
    }

    public String getAppVersionName() {
        return getNewString(appVersionName);
    }

    public byte getType() {
        return this.type;
    }

    public int getPort()
    {
        return port;
    }

    public InetAddress getInetAddress()
    {
        return inetAddress;
    }

    /**
     * Null parts appear as the text "null"; a placeholder device gives "unknown unknown (-)".
     */
    public String getDescription() {
        return manufacturer + " " + model + " (" + osVersionName + ")";
    }

    /**
     * Sets the same 0 that the non-Android factories use for app version.
     */
    public void clearAppVersion() { appVersion = 0; }

    /**
     * Only the cached local record changes, and only if it already exists; before the first
     * getDeviceInfo this does nothing, and copies handed out earlier keep their old name.
     */
    public static void setName(String deviceName)
    {
        synchronized (mLock) {
            if(mDeviceInfo != null)
            {
                mDeviceInfo.mName = deviceName;
            }
        }
    }

    private String getNewString(String input)
    {
        if (input == null)
        {
            return null;
        }
        else
        {
            return new String(input);
        }
    }

    /**
     * Returns -1 when the package lookup fails; exceptions are printed, not rethrown.
     */
    private static int getAppVersion(Context context) {
        int versionCode = -1;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Returns null when the package lookup fails.
     */
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the keys written by toBundle; any exception, such as a null bundle or a
     * non-InetAddress under the address key, prints and yields null.
     */
    public static DeviceInfo fromBundle(Bundle bundle)
    {
        DeviceInfo deviceInfo = null;
        try {
            deviceInfo = new DeviceInfo(bundle.getString(BUNDLE_ID),
                                        bundle.getString(BUNDLE_NAME),
                                        bundle.getInt(BUNDLE_OS_VER),
                                        bundle.getString(BUNDLE_OS_VER_NAME),
                                        bundle.getInt(BUNDLE_APP_VER),
                                        bundle.getString(BUNDLE_APP_VER_NAME),
                                        bundle.getString(BUNDLE_MANUFACTURER),
                                        bundle.getString(BUNDLE_MODEL),
                                        bundle.getByte(BUNDLE_OS_TYPE),
                                        bundle.getInt(BUNDLE_PORT),
                                        (InetAddress)bundle.getSerializable(BUNDLE_INET_ADDRESS));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return deviceInfo;
    }

    /**
     * Writes every field under its BUNDLE_ key, storing the address as a Serializable.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();

        bundle.putInt(BUNDLE_PORT, port);
        bundle.putInt(BUNDLE_OS_VER, osVersion);
        bundle.putInt(BUNDLE_APP_VER, appVersion);
        bundle.putByte(BUNDLE_OS_TYPE, type);
        bundle.putString(BUNDLE_ID, id);
        bundle.putString(BUNDLE_APP_VER_NAME, appVersionName);
        bundle.putString(BUNDLE_OS_VER_NAME, osVersionName);
        bundle.putString(BUNDLE_MANUFACTURER, manufacturer);
        bundle.putString(BUNDLE_MODEL, model);
        bundle.putString(BUNDLE_NAME, mName);
        bundle.putSerializable(BUNDLE_INET_ADDRESS, inetAddress);
        // Sets the class loader this Bundle uses when its contents are unmarshalled.
        bundle.setClassLoader(this.getClass().getClassLoader());

        return bundle;
    }

    /**
     * Decodes only the first getLength() bytes as UTF-8, then reads the fields by position.
     * Missing trailing fields become 0 or null, and malformed numbers become 0: "5000_Phone" gives
     * port 5000, name "Phone", id "UknownId_Phone", zeros and nulls elsewhere. The type is always
     * TYPE_ANDROID_DEVICE, and the address comes from the packet's sender.
     */
    public static DeviceInfo fromPacket(DatagramPacket packet) {

        String message = new String(packet.getData(), 0, packet.getLength(),  Charset.forName("UTF-8"));

        // The delimiter sits in a character class so it is matched literally; limit -1 keeps
        // trailing empty fields, so "5000_Phone_" yields three parts with an empty id, not a
        // missing one.
        String[] parts = message.split("[" + MESSAGING_DELIMITER + "]", -1);
        int port = parts.length >= 1 ? parseIntOrDefault(parts[0], 0) : 0;
        String name = parts.length >= 2 ? parts[1] : null;
        String id = parts.length >= 3 ? parts[2] : null;
        int osVersion = parts.length >= 4 ? parseIntOrDefault(parts[3], 0) : 0;
        String osVersionName = parts.length >= 5 ? parts[4] : null;
        int appVersion = parts.length >= 6 ? parseIntOrDefault(parts[5], 0) : 0;
        String appVersionName = parts.length >= 7 ? parts[6] : null;
        String manufacturer = parts.length >= 8 ? parts[7] : null;
        String model = parts.length >= 9 ? parts[8] : null;

        // When the packet carries no id, derive one from the name with a prefix so that it's not matched with an actual id
        if (id == null)
        {
            // If the name is missing too, the id becomes "UknownId_null".
            id = "UknownId_" + name;
        }

        return new DeviceInfo(id,
                name,
                osVersion,
                osVersionName,
                appVersion,
                appVersionName,
                manufacturer,
                model,
                TYPE_ANDROID_DEVICE,
                port,
                packet.getAddress());
    }

    /**
     * Any text Integer.parseInt rejects, such as "abc" or "", gives defaultValue.
     */
    private static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * port is written into the payload, and multicastPort is where the packet is sent. this.port is
     * not used.
     */
    public DatagramPacket toPacket(int port, InetAddress address, int multicastPort) {
        // The length passed is the UTF-8 byte count, which can exceed the character count for
        // names outside ASCII.
        byte [] data = getPacketData(port).getBytes(Charset.forName("UTF-8"));
        return new DatagramPacket(data, data.length, address, multicastPort);
    }

    /**
     * The field order must match the indices fromPacket reads: port, name, id, osVersion,
     * osVersionName, appVersion, appVersionName, manufacturer, model. For example, port 5000 and
     * name "My_Phone" start the payload as "5000_My-Phone_".
     */
    private String getPacketData(int port)
    {
        return port + MESSAGING_DELIMITER
                + getName().replace(MESSAGING_DELIMITER, "-") + MESSAGING_DELIMITER
                + id.replace(MESSAGING_DELIMITER, "-") + MESSAGING_DELIMITER
                + osVersion + MESSAGING_DELIMITER
                + osVersionName.replace(MESSAGING_DELIMITER, "-") + MESSAGING_DELIMITER
                + appVersion + MESSAGING_DELIMITER
                + appVersionName.replace(MESSAGING_DELIMITER, "-") + MESSAGING_DELIMITER
                + manufacturer.replace(MESSAGING_DELIMITER, "-") + MESSAGING_DELIMITER
                + model.replace(MESSAGING_DELIMITER, "-");

    }
    /**
     * Only id decides equality, so two records with the same id but different names or addresses
     * are equal; hashCode uses the same field to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceInfo)) return false;

        DeviceInfo that = (DeviceInfo) o;

        return id != null ? id.equals(that.id) : that.id == null;

    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Keeps a per-install id in a file named INSTALLATION in the app's files directory, writing a
     * random UUID on first use and reading it afterwards. If creating or reading the file throws,
     * that call returns a fresh random UUID that is not saved.
     */
    private static class Installation {
        private static final String INSTALLATION = "INSTALLATION";
        public static String id(Context context) {
            String id = null;
            try {
                File installation = new File(context.getFilesDir(), INSTALLATION);
                if (!installation.exists())
                    writeInstallationFile(installation);
                id = readInstallationFile(installation);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (id == null) {
                id = UUID.randomUUID().toString();
            }

            return id;
        }

        private static String readInstallationFile(File installation) throws IOException {
            RandomAccessFile f = new RandomAccessFile(installation, "r");
            // Reads the whole file; the size is cast to int, which is enough for a UUID string.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();
            // Uses the platform default charset, the same one writeInstallationFile encodes with.
            return new String(bytes);
        }

        private static void writeInstallationFile(File installation) throws IOException {
            FileOutputStream out = new FileOutputStream(installation);
            String id = UUID.randomUUID().toString();
            out.write(id.getBytes());
            out.close();
        }
    }
}
