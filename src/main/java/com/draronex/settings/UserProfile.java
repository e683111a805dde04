package com.draronex.settings;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.fwcom.socket.BroadcastResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's side of the settings: language, activation data, VCI choices. The web UI reads and
 * replaces it as JSON, and ApplicationSettings persists it.
 */
public class UserProfile implements Serializable {

    /** A Bluetooth VCI the user has paired with, identified by its MAC address. */
    public static class FavouriteBluetoothDevice implements Serializable {
        private String name;
        private String mac;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }
    }

    /** Expert login type of the current sign-in. It is not persisted: every sign-in sets it again. */
    private static volatile int expertTypeTemp;

    private String culture;
    private String preCulture;
    private String serialNo;
    private String deviceID;
    private String tel;
    private String model;
    private String vciSerialNo;
    private Boolean dieselHybrid;
    private boolean autoDownloadAndInstallAvailableNewPackages;
    private BroadcastResponse bocshResponse;
    private FavouriteBluetoothDevice[] favouriteBluetoothDevices;
    private FavouriteBluetoothDevice lastBluetoothDevice;
    private transient boolean changed;

    public static void setExpertTypeTemp(int expertType) {
        expertTypeTemp = expertType;
    }

    public static int getExpertTypeTemp() {
        return expertTypeTemp;
    }

    /**
     * Adds a device to the favourites, or renames the favourite that has the same MAC. A device
     * without a MAC is ignored.
     */
    public void addFavouriteBluetoothDevice(FavouriteBluetoothDevice device) {
        if (device == null || TextUtils.isEmpty(device.getMac())) {
            return;
        }
        FavouriteBluetoothDevice known = findFavourite(device.getMac());
        if (known != null) {
            known.setName(device.getName());
            return;
        }
        List<FavouriteBluetoothDevice> list = new ArrayList<>();
        if (favouriteBluetoothDevices != null) {
            for (FavouriteBluetoothDevice d : favouriteBluetoothDevices) {
                list.add(d);
            }
        }
        list.add(device);
        favouriteBluetoothDevices = list.toArray(new FavouriteBluetoothDevice[0]);
    }

    /**
     * Makes a copy of the favourite with this MAC the last device (a copy, so the JSON holds no
     * shared reference). A MAC that is not among the favourites is kept as given, named by the
     * MAC, unless the last device already has it.
     */
    public void setLastBluetoothDeviceByMac(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return;
        }
        FavouriteBluetoothDevice known = findFavourite(mac);
        if (known == null && lastBluetoothDevice != null && mac.equalsIgnoreCase(lastBluetoothDevice.getMac())) {
            return;
        }
        FavouriteBluetoothDevice device = new FavouriteBluetoothDevice();
        device.setMac(mac);
        device.setName(known != null ? known.getName() : mac);
        lastBluetoothDevice = device;
    }

    private FavouriteBluetoothDevice findFavourite(String mac) {
        if (favouriteBluetoothDevices != null) {
            for (FavouriteBluetoothDevice d : favouriteBluetoothDevices) {
                if (d != null && mac.equalsIgnoreCase(d.getMac())) {
                    return d;
                }
            }
        }
        return null;
    }

    /** Marks the profile as changed, so the next persist writes it even if its content is unchanged. */
    @JSONField(serialize = false, deserialize = false)
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    boolean isChanged() {
        return changed;
    }

    public String getCulture() {
        return culture;
    }

    public void setCulture(String culture) {
        this.culture = culture;
    }

    public String getPreCulture() {
        return preCulture;
    }

    public void setPreCulture(String preCulture) {
        this.preCulture = preCulture;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getVciSerialNo() {
        return vciSerialNo;
    }

    public void setVciSerialNo(String vciSerialNo) {
        this.vciSerialNo = vciSerialNo;
    }

    public Boolean getDieselHybrid() {
        return dieselHybrid;
    }

    public void setDieselHybrid(Boolean dieselHybrid) {
        this.dieselHybrid = dieselHybrid;
    }

    public boolean getAutoDownloadAndInstallAvailableNewPackages() {
        return autoDownloadAndInstallAvailableNewPackages;
    }

    public void setAutoDownloadAndInstallAvailableNewPackages(boolean value) {
        this.autoDownloadAndInstallAvailableNewPackages = value;
    }

    public BroadcastResponse getBocshResponse() {
        return bocshResponse;
    }

    public void setBocshResponse(BroadcastResponse bocshResponse) {
        this.bocshResponse = bocshResponse;
    }

    public FavouriteBluetoothDevice[] getFavouriteBluetoothDevices() {
        return favouriteBluetoothDevices;
    }

    public void setFavouriteBluetoothDevices(FavouriteBluetoothDevice[] favouriteBluetoothDevices) {
        this.favouriteBluetoothDevices = favouriteBluetoothDevices;
    }

    public FavouriteBluetoothDevice getLastBluetoothDevice() {
        return lastBluetoothDevice;
    }

    public void setLastBluetoothDevice(FavouriteBluetoothDevice lastBluetoothDevice) {
        this.lastBluetoothDevice = lastBluetoothDevice;
    }
}
