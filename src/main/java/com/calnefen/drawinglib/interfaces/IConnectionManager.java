/*
 * Declares the calls an app makes on the drawing pen manager. Most requests return at once; the
 * pen's answer arrives later through the listener set for that area: scan, service connection,
 * business answers, live data, pushed events or security. DrawingExample shows the order a caller
 * follows: init, set listeners, scan, connect, send requests, disconnect, then destroy.
 */
package com.calnefen.drawinglib.interfaces;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.drawinglib.data.PointData;

import java.util.List;

import no.nordicsemi.android.dfu.DfuController;
import no.nordicsemi.android.dfu.DfuProgressListener;

/**
 * Every call the library offers. Answers of the pen come back through the listeners set here.
 */
public interface IConnectionManager {

    /**
     * Progress of a page sync.
     */
    interface OnProgressChangeListener {
        /**
         * Called with a percentage and then with byte counts for the same step. For example, 346
         * of 400 bytes is reported first as 86, from integer division, and then as (346, 400).
         */
        void onProgressChange(int progress);

        void onProgressChange(int receivedLength, int totalLength);

        /**
         * Called when cancelSyncFile stops a running page sync.
         */
        void canceled();
    }

    void init(Context context);

    void destroy();

    int getRyConnectionState();

    boolean startScanRyDrawingDevice();

    /**
     * The tests treat peroid as milliseconds: a scan started with 500 ends at exactly 500 ms of
     * simulated time.
     */
    boolean startScanRyDrawingDevice(int peroid);

    boolean startScanDFUDevice(int peroid);

    void switchToDFUMode(IUpdateListener listener);

    boolean startScanAllLeDevice();

    boolean startScanAllLeDevice(int peroid);

    boolean isLeScanning();

    void connectDevice(BluetoothDevice device);

    void disconnectDevice();

    void stopLeScan();

    boolean isSupportBle();

    boolean isBluetoothEnable();

    /**
     * timeout is in milliseconds. If no pen advertising devName is found in time,
     * onConnectDeviceByNameTimeout fires, the scan stops and the state is disconnected.
     */
    void connectDeviceByName(String devName, int timeout);

    void switchToRealTimeMode();

    void switchToFilesSyncMode();

    void getDeviceWorkMode();

    void getDeviceStorageInfo();

    /**
     * Requests the page in long packages. In PageSyncTest, once a long-package piece arrives too
     * short, later calls fall back to short packages.
     */
    void syncPageData(int pageIndex, OnProgressChangeListener listener);

    void syncPageDataShortPackage(int pageIndex, OnProgressChangeListener listener);

    void getPageDataSize(int pageIndex);

    void removePage(int pageIndex);

    void removeAllPage();

    void cancelSyncFile();

    void getBatteryInfo();

    void getDeviceDescInfo();

    void newPage();

    void cleanPage();

    void sleep();

    void formatFlash();

    void setPushEventListener(IPushEventListener eventListener);

    void setDrawingBusinessListener(IDrawingBusinessListener businessListener);

    void setLeScanListener(IScanListener scanListener);

    void setDrawingDataListener(IDrawingDataListener dataListener);

    void setRyDrawingServiceConnectionListener(IDrawingServiceConnectionListener connectionListener);

    /**
     * Reads 10-byte points: x, y and pressure as shorts and time as an int.
     */
    List<PointData.Point> parseRawDataToPointList(byte[] rawData);

    DfuController startUpdate(String devName, String devAddress, String path);

    void registerProgressListener(DfuProgressListener listener);

    void unregisterProgressListener(DfuProgressListener listener);

    BluetoothDevice getConnectedDevice();

    void getDataTransType();

    void enableDebugMode(boolean enable);

    /**
     * Sets DataOptConfig.dataOpted, which controls whether page data passes through
     * BigDataPacket.createFullData before it reaches the app.
     */
    void setDataOpted(boolean value);

    boolean getDataOpted();

    boolean setCouldUserUuidFilter(boolean couldUse);

    boolean doesSupportSecurityConnection();

    void setSecurityConnListener(ISecurityConnListener listener);

    void requestSecurityState();

    void requestBindDevice(String uid, String pwd);

    void requestBindUid(String uid);

    void requestBindPwd(String pwd);

    void requestVerifyUid(String uid);

    void requestVerifyPwd(String pwd);

    void requestUnbindDevice(String pwd);

    void requestSetNickName(String nickname);

    void requestTimeoutDisconnect();

    void requestModifyPwd(String pwd);

    void acknowledgeModifyPwd(String pwd);

    BleDevice getConnectedBleDevice();

    /**
     * Returns the device record kept from scanning, including the nickname read from the
     * advertisement.
     */
    BleDevice getBleDevice(BluetoothDevice dev);
}
