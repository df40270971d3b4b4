/*
 * Reports the switch of a pen into DFU mode, its errors and the DFU device found.
 */
package com.calnefen.drawinglib.interfaces;

import android.bluetooth.BluetoothDevice;

public interface IUpdateListener {
    void onStartChangeToDFUMode();

    void onEndChangeToDFUMode();

    void onError(int errorCode);

    void onDFUDeviceReady(BluetoothDevice device);
}
