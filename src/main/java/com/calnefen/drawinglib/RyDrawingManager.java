/*
 * Gives the whole library one process-wide entry object. It implements IConnectionManager by
 * passing each instance method, with its arguments unchanged, to a ConnectionManagerImpl that it
 * creates once, and it returns that object's result. Scanning, connection, work-mode, page, DFU
 * and security calls therefore all share the delegate's single state. Calls such as getBatteryInfo
 * return void, and their documented results arrive through the listeners registered with the
 * set...Listener methods.
 */
package com.calnefen.drawinglib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.drawinglib.data.PointData;
import com.calnefen.drawinglib.interfaces.IConnectionManager;
import com.calnefen.drawinglib.interfaces.IDrawingBusinessListener;
import com.calnefen.drawinglib.interfaces.IDrawingDataListener;
import com.calnefen.drawinglib.interfaces.IDrawingServiceConnectionListener;
import com.calnefen.drawinglib.interfaces.IPushEventListener;
import com.calnefen.drawinglib.interfaces.IScanListener;
import com.calnefen.drawinglib.interfaces.ISecurityConnListener;
import com.calnefen.drawinglib.interfaces.IUpdateListener;

import java.util.List;

import no.nordicsemi.android.dfu.DfuController;
import no.nordicsemi.android.dfu.DfuProgressListener;

public class RyDrawingManager implements IConnectionManager {
    /**
     * volatile makes a fully constructed instance visible to other threads once it is assigned.
     * Without it, the unlocked read in getInstance could see a non-null reference whose mManager
     * is not yet set.
     */
    private static volatile RyDrawingManager sInstance = null;

    public static final String TAG = "ConnectionManager";
    /**
     * The only delegate. It is assigned once in the constructor and never reassigned here, so
     * every caller of the singleton works through the same ConnectionManagerImpl.
     */
    private IConnectionManager mManager;

    /**
     * Private, so getInstance is the only way to create the object, which keeps a single delegate
     * per class loader.
     */
    private RyDrawingManager() {
        mManager = new ConnectionManagerImpl();
    }

    /**
     * Creates the object lazily on the first call and takes no Context, so init still has to be
     * called separately before use.
     */
    public static RyDrawingManager getInstance() {
        // This first check skips the lock once the instance exists, which is the usual path after
        // the first call.
        if (sInstance == null) {
            synchronized (RyDrawingManager.class) {
                // This second check inside the lock stops a double creation. Threads A and B can
                // both pass the outer test; A creates the object, then B enters, finds it non-null
                // and returns A's instance.
                if (sInstance == null) {
                    sInstance = new RyDrawingManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 必须先初始化
     * 在需要使用这里的功能之前之前
     *
     * @param context context
     */
    @Override
    public void init(Context context) {
        mManager.init(context);
    }

    /**
     * 程序环境销毁的时候，调用此方法
     */
    @Override
    public void destroy() {
        mManager.destroy();
    }

    /**
     * 获取当前连接状态
     *
     * @return 状态
     */
    @Override
    public int getRyConnectionState() {
        return mManager.getRyConnectionState();
    }

    /**
     * 开始搜索绘图设备
     *
     * @return boolean
     */
    @Override
    public boolean startScanRyDrawingDevice() {
        return mManager.startScanRyDrawingDevice();
    }

    /**
     * Passes the period straight through with no check or conversion, so zero or negative values
     * reach the delegate as given.
     */
    @Override
    public boolean startScanRyDrawingDevice(int peroid) {
        return mManager.startScanRyDrawingDevice(peroid);
    }

    /**
     * Scans for devices in DFU mode instead of drawing devices. Like the other period overloads,
     * it forwards the value unchecked.
     */
    @Override
    public boolean startScanDFUDevice(int peroid) {
        return mManager.startScanDFUDevice(peroid);
    }

    /**
     * The listener is handed on as is, with no null check in this class.
     */
    @Override
    public void switchToDFUMode(IUpdateListener listener) {
        mManager.switchToDFUMode(listener);
    }

    /**
     * 开始搜索所有的低功耗蓝牙设备
     *
     * @return boolean
     */
    @Override
    public boolean startScanAllLeDevice() {
        return mManager.startScanAllLeDevice();
    }

    /**
     * 开始搜索所有的低功耗蓝牙设备
     *
     * @param peroid 扫描结束时间
     */
    @Override
    public boolean startScanAllLeDevice(int peroid) {
        return mManager.startScanAllLeDevice(peroid);
    }

    /**
     * 判断是否正在扫描
     *
     * @return boolean
     */
    @Override
    public boolean isLeScanning() {
        return mManager.isLeScanning();
    }


    /**
     * Connects to a BluetoothDevice the caller already has. connectDeviceByName is the variant
     * that searches by name within a timeout.
     */
    @Override
    public void connectDevice(BluetoothDevice device) {
        mManager.connectDevice(device);
    }

    /**
     * 断开连接
     */
    @Override
    public void disconnectDevice() {
        mManager.disconnectDevice();
    }

    /**
     * 停止搜索设备
     */
    @Override
    public void stopLeScan() {
        mManager.stopLeScan();
    }


    /**
     * 判断是否支持低功耗BLE
     *
     * @return boolean
     */
    @Override
    public boolean isSupportBle() {
        return mManager.isSupportBle();
    }

    /**
     * 判断手机蓝牙是否打开
     *
     * @return boolean
     */
    @Override
    public boolean isBluetoothEnable() {
        return mManager.isBluetoothEnable();
    }

    /**
     * 根据传入的设备名字，自动重连上次连接的设备
     *
     * @param devName devName
     * @param timeout 扫描超时时间
     */
    @Override
    public void connectDeviceByName(String devName, int timeout) {
        mManager.connectDeviceByName(devName, timeout);
    }

    /**
     * 设置实时模式
     */
    @Override
    public void switchToRealTimeMode() {
        mManager.switchToRealTimeMode();
    }

    /**
     * 设备设置为files同步模式
     */
    @Override
    public void switchToFilesSyncMode() {
        mManager.switchToFilesSyncMode();
    }

    /**
     * 获取设备的工作状态，返回的结果{@link #setPushEventListener(IPushEventListener)}
     */
    @Override
    public void getDeviceWorkMode() {
        mManager.getDeviceWorkMode();
    }

    /**
     * 获取设备存储信息，返回的结果{@link #setPushEventListener(IPushEventListener)}
     */
    @Override
    public void getDeviceStorageInfo() {
        mManager.getDeviceStorageInfo();
    }

    /**
     * 同步指定页的数据,返回的数据{@link #setDrawingDataListener(IDrawingDataListener)}
     *
     * @param pageIndex 页码
     */
    @Override
    public void syncPageData(int pageIndex, OnProgressChangeListener listener) {
        mManager.syncPageData(pageIndex, listener);
    }

    /**
     * Takes the same page index and progress listener as syncPageData. The difference between the
     * two transfers is handled entirely by the delegate.
     */
    @Override
    public void syncPageDataShortPackage(int pageIndex, OnProgressChangeListener listener) {
        mManager.syncPageDataShortPackage(pageIndex, listener);
    }

    /**
     * 请求设备指定页的数据大小，返回的结果{@link #setPushEventListener(IPushEventListener)}
     *
     * @param pageIndex 页码
     */
    @Override
    public void getPageDataSize(int pageIndex) {
        mManager.getPageDataSize(pageIndex);
    }

    /**
     * 删除指定页的数据
     *
     * @param pageIndex pageIndex
     */
    @Override
    public void removePage(int pageIndex) {
        mManager.removePage(pageIndex);
    }

    /**
     * 删除所有页面的数据
     */
    @Override
    public void removeAllPage() {
        mManager.removeAllPage();
    }

    /**
     * 取消同步离线数据，{@link #syncPageData(int, IConnectionManager.OnProgressChangeListener)}
     */
    @Override
    public void cancelSyncFile() {
        mManager.cancelSyncFile();
    }

    /**
     * 获取设备电量信息，返回的结果{@link #setPushEventListener(IPushEventListener)}
     */
    @Override
    public void getBatteryInfo() {
        mManager.getBatteryInfo();
    }

    /**
     * 获取设备描述信息，返回的结果{@link #setPushEventListener(IPushEventListener)}
     */
    @Override
    public void getDeviceDescInfo() {
        mManager.getDeviceDescInfo();
    }

    /**
     * 新建页面操作，这只是这方面设置一个指令，操作事件由IDrawingBusinessListener相关回调
     */
    @Override
    public void newPage() {
        mManager.newPage();
    }

    /**
     * 清空页面操作，这只是这方面设置一个指令，操作事件由IDrawingBusinessListener相关回调
     */
    @Override
    public void cleanPage() {
        mManager.cleanPage();
    }

    /**
     * 使该设备休眠
     */
    @Override
    public void sleep() {
        mManager.sleep();
    }


    /**
     * 格式化flash
     */
    @Override
    public void formatFlash() {
        mManager.formatFlash();
    }

    /**
     * 设置设备的事件监听器，{@link IPushEventListener}
     *
     * @param eventListener eventListener
     */
    @Override
    public void setPushEventListener(IPushEventListener eventListener) {
        mManager.setPushEventListener(eventListener);
    }

    /**
     * 设置绘图设备按钮点击回调，{@link IDrawingBusinessListener}
     *
     * @param businessListener businessListener
     */
    @Override
    public void setDrawingBusinessListener(IDrawingBusinessListener businessListener) {
        mManager.setDrawingBusinessListener(businessListener);
    }

    /**
     * 设置设备的监听器，{@link IScanListener}
     *
     * @param scanListener 扫描监听器
     */
    @Override
    public void setLeScanListener(IScanListener scanListener) {
        mManager.setLeScanListener(scanListener);
    }

    /**
     * 设置设备的数据回调监听器，{@link IDrawingDataListener}
     *
     * @param dataListener 数据接收监听器
     */
    @Override
    public void setDrawingDataListener(IDrawingDataListener dataListener) {
        mManager.setDrawingDataListener(dataListener);
    }

    /**
     * 设置设备连接状态回调监听器，{@link IDrawingServiceConnectionListener}
     *
     * @param connectionListener 服务连接回调监听器
     */
    @Override
    public void setRyDrawingServiceConnectionListener(IDrawingServiceConnectionListener connectionListener) {
        mManager.setRyDrawingServiceConnectionListener(connectionListener);
    }

    /**
     * 解析设备返回的数据为Point List集合
     *
     * @param rawData 返回的页数据
     * @return List
     */
    @Override
    public List<PointData.Point> parseRawDataToPointList(byte[] rawData) {
        return mManager.parseRawDataToPointList(rawData);
    }

    /**
     * Returns the DfuController built by the delegate, which the caller keeps to manage the
     * running update. The name, address and path are passed on without validation.
     */
    @Override
    public DfuController startUpdate(String devName, String devAddress, String path) {
        return mManager.startUpdate(devName, devAddress, path);
    }

    /**
     * Pairs with unregisterProgressListener, which should be given the same listener object that
     * was registered here.
     */
    @Override
    public void registerProgressListener(DfuProgressListener listener) {
        mManager.registerProgressListener(listener);
    }

    @Override
    public void unregisterProgressListener(DfuProgressListener listener) {
        mManager.unregisterProgressListener(listener);
    }

    @Override
    public BluetoothDevice getConnectedDevice() {
        return mManager.getConnectedDevice();
    }

    /**
     * Nothing is returned here. Any result must come back through a callback rather than a return
     * value.
     */
    @Override
    public void getDataTransType() {
        mManager.getDataTransType();
    }

    @Override
    public void enableDebugMode(boolean enable) {
        mManager.enableDebugMode(enable);
    }

    /**
     * setDataOpted and getDataOpted both go to the same delegate, so the flag read back is
     * whatever that object holds.
     */
    @Override
    public void setDataOpted(boolean value) {
        mManager.setDataOpted(value);
    }

    @Override
    public boolean getDataOpted() {
        return mManager.getDataOpted();
    }

    /**
     * The boolean comes from the delegate on each call, and nothing is cached in this class.
     */
    @Override
    public boolean setCouldUserUuidFilter(boolean couldUse) {
        return mManager.setCouldUserUuidFilter(couldUse);
    }

    /**
     * Asked of the delegate each time. The security request methods below do not check it
     * themselves before forwarding.
     */
    @Override
    public boolean doesSupportSecurityConnection() {
        return mManager.doesSupportSecurityConnection();
    }

    /**
     * The security requests below all return void, so their outcomes have to reach the caller
     * through a callback such as this listener.
     */
    @Override
    public void setSecurityConnListener(ISecurityConnListener listener) {
        mManager.setSecurityConnListener(listener);
    }

    @Override
    public void requestSecurityState() {
        mManager.requestSecurityState();
    }

    /**
     * Sends uid and pwd in one call, while requestBindUid and requestBindPwd send each one
     * separately.
     */
    @Override
    public void requestBindDevice(String uid, String pwd) {
        mManager.requestBindDevice(uid,pwd);
    }

    @Override
    public void requestBindUid(String uid) {
        mManager.requestBindUid(uid);
    }

    @Override
    public void requestBindPwd(String pwd) {
        mManager.requestBindPwd(pwd);
    }

    /**
     * Verification is split into a uid call and a pwd call, and each one is forwarded on its own.
     */
    @Override
    public void requestVerifyUid(String uid) {
        mManager.requestVerifyUid(uid);
    }

    @Override
    public void requestVerifyPwd(String pwd) {
        mManager.requestVerifyPwd(pwd);
    }

    /**
     * Unbinding takes only a password string, which is forwarded unchanged.
     */
    @Override
    public void requestUnbindDevice(String pwd) {
        mManager.requestUnbindDevice(pwd);
    }

    @Override
    public void requestSetNickName(String nickname) {
        mManager.requestSetNickName(nickname);
    }

    @Override
    public void requestTimeoutDisconnect() {
        mManager.requestTimeoutDisconnect();
    }

    /**
     * requestModifyPwd and acknowledgeModifyPwd each take one password string and are separate
     * calls, so no old and new password pair is formed here.
     */
    @Override
    public void requestModifyPwd(String pwd) {
        mManager.requestModifyPwd(pwd);
    }

    @Override
    public void acknowledgeModifyPwd(String pwd) {
        mManager.acknowledgeModifyPwd(pwd);
    }

    /**
     * Returns the BleDevice for the current connection, while getBleDevice looks one up for a
     * given BluetoothDevice. Both results come straight from the delegate.
     */
    @Override
    public BleDevice getConnectedBleDevice() {
        return mManager.getConnectedBleDevice();
    }

    @Override
    public BleDevice getBleDevice(BluetoothDevice dev) {
        return mManager.getBleDevice(dev);
    }
}
