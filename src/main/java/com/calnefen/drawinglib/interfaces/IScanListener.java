/*
 * Reports adapter state changes and the start, end and findings of a BLE scan.
 */
package com.calnefen.drawinglib.interfaces;

import android.bluetooth.BluetoothDevice;

public interface IScanListener {
    void onBluetoothConnectionStateChange(int oldState, int newState);

    void onLeScanStart();

    void onLeScanEnd();

    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
}
