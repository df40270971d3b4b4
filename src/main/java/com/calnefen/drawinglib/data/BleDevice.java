/*
 * Wraps a scanned BluetoothDevice together with the signal strength it was seen with, an optional
 * nickname and a connection mode. Equality and hashing follow the wrapped device alone, so two
 * wrappers of the same device with different rssi or nickname count as equal in sets and maps.
 */
package com.calnefen.drawinglib.data;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

public class BleDevice {
    public static final int CONN_MODE_DISCONN = -1;
    public static final int CONN_MODE_MASTER = 0;
    public static final int CONN_MODE_GUEST = 1;
    public static final int CONN_MODE_PUBLIC = 2;

    private BluetoothDevice device;
    private int mConnMode = CONN_MODE_DISCONN;
    private boolean isMasterMode = false;

    private String nickname;
    private int rssi;

    public BleDevice(BluetoothDevice dev, int rssi) {
        this.device = dev;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return device.getName();
    }

    /**
     * Prefers the nickname; otherwise uses the device name cut to its first 13 characters, so a
     * 16-character name keeps only 13. Returns null when there is no nickname and the device
     * reports no name.
     */
    public String getDisplayName() {
        String displayName = nickname;
        if (TextUtils.isEmpty(displayName)) {
            displayName = getName();
            if (!TextUtils.isEmpty(displayName) && displayName.length() > 13) {
                displayName = displayName.substring(0, 13);
            }
        }
        return displayName;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }

    public boolean isNewDevice() {
        return TextUtils.isEmpty(nickname);
    }

    public boolean isMasterMode() {
        return isMasterMode;
    }

    public void setMasterMode(boolean master) {
        isMasterMode = master;
    }

    /**
     * Also sets the master flag, true only for CONN_MODE_MASTER; setMasterMode changes the flag
     * without touching the stored mode.
     */
    public void setConnMode(int connMode) {
        mConnMode = connMode;
        isMasterMode = connMode == CONN_MODE_MASTER;
    }

    /**
     * The stored mode is reported only for a secure connection; otherwise the answer depends just
     * on isConnected.
     */
    public int getConnMode(boolean securityConn, boolean isConnected) {
        if (securityConn) {
            return mConnMode;
        } else {
            return isConnected ? CONN_MODE_PUBLIC : CONN_MODE_DISCONN;
        }
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BleDevice){
            BleDevice dev = (BleDevice) obj;
            return device.equals(dev.device);
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }
}
