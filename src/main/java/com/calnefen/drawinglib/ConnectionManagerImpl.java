/*
 * Connects to drawing boards over Bluetooth LE. It scans for boards, opens a GATT link, turns on
 * the board's notify characteristics and sends every command through one write characteristic.
 * Notifications are copied to a worker HandlerThread, where it parses real-time points and push
 * events and reassembles multi-packet responses. Each result is then posted as a numbered event to
 * a main-looper Handler, which calls the registered listeners. A connection is reported as
 * CONNECTED only after a fixed chain of steps: service discovery, one descriptor write per notify
 * characteristic, a version query and, on firmware that supports it, a transfer-protocol request.
 * Multi-step security and nickname commands attach a Bundle to the command they send, and each
 * answer handler reads it back to choose the next command.
 */
package com.calnefen.drawinglib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.drawinglib.data.BigDataPacket;
import com.calnefen.drawinglib.data.ByteUtils;
import com.calnefen.drawinglib.data.CommandPacket;
import com.calnefen.drawinglib.data.EventPacket;
import com.calnefen.drawinglib.data.PointData;
import com.calnefen.drawinglib.interfaces.IConnectionManager;
import com.calnefen.drawinglib.interfaces.IDrawingBusinessListener;
import com.calnefen.drawinglib.interfaces.IDrawingDataListener;
import com.calnefen.drawinglib.interfaces.IDrawingServiceConnectionListener;
import com.calnefen.drawinglib.interfaces.IPushEventListener;
import com.calnefen.drawinglib.interfaces.IScanListener;
import com.calnefen.drawinglib.interfaces.ISecurityConnListener;
import com.calnefen.drawinglib.interfaces.ISecurityPushEventListener;
import com.calnefen.drawinglib.interfaces.IUpdateListener;
import com.calnefen.drawinglib.update.DfuService;
import com.calnefen.drawinglib.utils.DebugUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuController;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class ConnectionManagerImpl implements IConnectionManager {

    /**
     * Holds the service UUIDs and the nickname parsed from one advertisement. parseAdvertisement
     * fills it in, and onLeScan uses isTransferDevice to decide whether a named device is kept
     * while the transfer-service filter is on.
     */
    private static class DeviceInfo {
        private boolean transferUuidFound = false;
        private List<UUID> uuids = new ArrayList<UUID>();
        private String localName = null;
        private String nickName = null;

        public DeviceInfo(String localName) {
            this.localName = localName;
        }

        public boolean isTransferDevice() {
            return transferUuidFound;
        }

        public void addUuid(UUID uuid) {
            uuids.add(uuid);
            // The flag only ever goes from false to true. Once any added UUID matches a transfer
            // service UUID, later UUIDs that don't match leave it set, so the order of the AD
            // structures in the record does not matter.
            transferUuidFound = transferUuidFound || matchesTransferUuid(uuid);
        }

        private boolean matchesTransferUuid(UUID uuid) {
            boolean result = false;
            for (UUID rUuid : transferServiceUuids) {
                if (rUuid.equals(uuid)) {
                    result = true;
                    break;
                }
            }
            return result;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("uuids = ").append(uuids).append(",");
            sb.append("localName = ").append(localName).append(",");
            sb.append("nickName = ").append(nickName);
            return sb.toString();
        }
    }

    private static final boolean skipStopLeScan;

    /**
     * When enableDebugMode turns this on, every page response's header and payload are saved as
     * hex through DebugUtils.saveData. Each file is tagged with the connected device's name and
     * the page index.
     */
    private boolean debugMode = false;

    static {
        boolean isEngineeringMode = false;
        if (DebugUtils.isEngineeringMode()) {
            isEngineeringMode = false;
        }
        skipStopLeScan = isEngineeringMode;
    }

    private static final UUID[] transferServiceUuids = new UUID[]{
            Constant.ServiceUUID.TRANSFER_SERVICE_UUID
    };

    private static final UUID[] dfuServiceUuids = new UUID[]{
            Constant.ServiceUUID.DFU_SERVICE_UUID
    };
    /**
     * Passes a synced page's bytes from the worker thread to the main-thread handler.
     * handleResponseData stores them just before posting event 110, and the handler gives them to
     * onGetPageDataResponse and then clears the field. The field is static, so all instances share
     * it.
     */
    static byte[] pendingPageData = null;
    /**
     * Reassembles a multi-packet response arriving on the big-data characteristic. While it is
     * non-null a transfer is in progress, and startSyncPage will not start another. It is dropped
     * when the response completes, when parsing fails, on cancel and on reset. It is volatile
     * because the worker thread fills it while main-thread paths clear it.
     */
    volatile BigDataPacket longPackageAssembler = null;
    /**
     * Does the same for responses on the small-data characteristic, except that packets are
     * appended without a package-size limit.
     */
    volatile BigDataPacket shortPackageAssembler = null;
    /**
     * Set once a cancel command has been written or acknowledged. While it is set, every big-data
     * packet is discarded. startSyncPage and resetState clear it.
     */
    volatile boolean syncCancelled = false;
    /**
     * Queue of notify characteristics whose configuration descriptor still has to be written. The
     * head is the one being written. It is removed when onDescriptorWrite reports success, or at
     * once when enableNotify cannot start its write.
     */
    ArrayList<BluetoothGattCharacteristic> pendingNotifyCharacteristics = new ArrayList<BluetoothGattCharacteristic>(5);
    private Context context;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private IPushEventListener pushEventListener;
    private IDrawingDataListener drawingDataListener;
    private IDrawingBusinessListener drawingBusinessListener;
    private IScanListener scanListener;
    private IDrawingServiceConnectionListener serviceConnectionListener;
    private IUpdateListener updateListener;
    private ISecurityConnListener securityConnListener;
    private OnProgressChangeListener progressListener;
    private BluetoothGatt gatt;
    private BluetoothGattService transferService;
    private BluetoothGattCharacteristic realtimeDataCharacteristic;
    private BluetoothGattCharacteristic smallDataCharacteristic;
    private BluetoothGattCharacteristic bigDataCharacteristic;
    private BluetoothGattCharacteristic eventCharacteristic;
    private BluetoothGattCharacteristic writeCmdCharacteristic;
    /**
     * Changed only through setConnectionState, except on a failed descriptor write. CONNECTED is
     * reached only after the board has answered the version query and, where supported, the
     * transfer-protocol request.
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * True from startLeScan until stopLeScan. A start while it is true returns at once, without
     * restarting the scan or its stop timer.
     */
    private volatile boolean scanning = false;
    /**
     * The delayed stop that startLeScan posts. stopLeScan removes it so that the timer of an
     * earlier scan cannot end a later one.
     */
    private Runnable scanPeriodEnd;
    /**
     * While set, scan results go to checkFoundDeviceByName instead of the scan listener.
     * connectDeviceByName sets it, and resetScanState clears it.
     */
    private volatile boolean scanningByName = false;
    /**
     * While set, scan results go to checkFoundDfuDevice. It is set after the board has
     * acknowledged the switch to DFU mode, and cleared by stopLeScan or by a match.
     */
    private volatile boolean scanningDfu = false;
    /**
     * Last adapter state the receiver saw. It is -1 until the first broadcast after registration,
     * so the first callback reports -1 as the old state.
     */
    private int bluetoothState = -1;
    /**
     * The board that was connected when DFU mode was acknowledged. checkFoundDfuDevice compares
     * the names of DFU advertisers against this device's name.
     */
    private BluetoothDevice lastDevice;
    /**
     * Set from the firmware version string in each GET_VERSION answer, and returned by
     * doesSupportSecurityConnection.
     */
    private boolean securityConnSupported = false;
    /**
     * Also set from each GET_VERSION answer. When true, connection setup asks for the transfer
     * protocol before it reports CONNECTED.
     */
    private boolean transProtocolSupported = false;
    /**
     * Set when the board answers REQUEST_TRANS_PROTOCOL with its long-package flag byte at 0. It
     * is cleared when a big-data packet does not fit the package-size limit.
     */
    private boolean supportLongPackageProtocol = false;
    // 是否需要强制短包
    private boolean forceShortPackage = false;
    /**
     * Stays at 20 until a successful transfer-protocol answer replaces it with the size byte the
     * board reports (0 to 255).
     */
    private int shortPackageSize = 20;
    /**
     * Sent with GET_PAGE_LONG_PACKAGE and used as the per-packet limit while long mode is on. Only
     * a transfer-protocol answer sets it, and that same answer is what can turn long mode on.
     */
    private int longPackageSize;
    /**
     * True only for scans started with the transfer-service UUID array. The system scan then runs
     * without a UUID filter, and onLeScan keeps only devices whose advertisement lists a transfer
     * UUID.
     */
    private boolean filterByUuid;
    /**
     * One BleDevice for each BluetoothDevice seen while scanning, created with the RSSI of its
     * first sighting. Entries last across scans and connections until destroy clears the map.
     * getBleDevice and resetDeviceConnModes read it.
     */
    private Map<BluetoothDevice, BleDevice> bleDevices = new HashMap<BluetoothDevice, BleDevice>(10);
    /**
     * Registered in init. On each adapter state broadcast it passes (previous, new) to the scan
     * listener and then stores the new state. EXTRA_STATE reads as 0 when the intent does not
     * carry it.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    if (scanListener != null) {
                        scanListener.onBluetoothConnectionStateChange(bluetoothState, blueState);
                    }
                    bluetoothState = blueState;
                    break;
            }
        }
    };
    /**
     * Devices already checked and rejected during the current name search, so each is tested only
     * once. resetScanState empties it.
     */
    private ArrayList<BluetoothDevice> foundDevicesByName = new ArrayList<BluetoothDevice>();
    /**
     * Devices already checked and rejected during the current DFU search. stopLeScan and a
     * successful match empty it.
     */
    private ArrayList<BluetoothDevice> foundDfuDevices = new ArrayList<BluetoothDevice>();
    /**
     * Name searched for by connectDeviceByName. The empty string means no name search is running.
     */
    private String targetDevName = "";
    /**
     * With scanTimeout, lets checkFoundDeviceByName end a name search once the timeout has passed.
     * The time is checked only when a device that does not match turns up.
     */
    private long scanStartTime = 0;
    private int scanTimeout = 0;
    /**
     * A single looper thread that parses notifications in arrival order. init creates it and
     * destroy quits it.
     */
    private HandlerThread gattWorkerThread = null;
    private Handler gattWorkerHandler = null;
    /**
     * Called for each advertisement received. Every result is handed to the main thread through
     * sendScanResult, so scan listeners and name or DFU searches run on the main looper.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String name = device.getName();
            // Devices without a name are dropped in both modes. The later name checks can
            // therefore call getName on any device that reaches them.
            if (TextUtils.isEmpty(name)) return;

            if (filterByUuid) {
                DeviceInfo dev = parseAdvertisement(name, scanRecord);
                // Only advertisements that list a transfer service UUID are recorded and reported,
                // because in this mode the system scan itself is not filtered.
                if (dev.isTransferDevice()) {
                    Log.i("ConnectionManagerImpl", "onLeScan: " + device.getName() + ", dev = " + dev);
                    BleDevice bleDevice = bleDevices.get(device);
                    if (bleDevice == null) {
                        bleDevice = new BleDevice(device, rssi);
                        bleDevices.put(device, bleDevice);
                    }
                    // The nickname is refreshed on every sighting, so the BleDevice carries the
                    // nickname from the latest advertisement. Its RSSI stays the one from the
                    // first sighting.
                    if (bleDevice != null) {
                        bleDevice.setNickname(dev.nickName);
                    }
                    sendScanResult(device, rssi, scanRecord);
                }
            } else {
                BleDevice bleDevice = bleDevices.get(device);
                if (bleDevice == null) {
                    bleDevice = new BleDevice(device, rssi);
                    bleDevices.put(device, bleDevice);
                }
                sendScanResult(device, rssi, scanRecord);
            }
        }
    };

    /**
     * Moves a scan result onto the main looper as event 102. The handler then decides whether it
     * feeds a name search, a DFU search or the scan listener.
     */
    private void sendScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Message message = Message.obtain();
        message.what = 102;
        Bundle b = new Bundle();
        b.putParcelable("dev", device);
        b.putInt("rssi", rssi);
        b.putByteArray("array", scanRecord);
        message.setData(b);
        callbackHandler.sendMessage(message);
    }

    /**
     * Walks the raw scan record as a run of AD structures, each laid out as [length, type,
     * payload], where length counts the type byte plus the payload. 16-bit and 32-bit UUIDs are
     * expanded into the Bluetooth base UUID. Any exception stops the walk and returns what was
     * collected so far, so a truncated record gives a partial DeviceInfo rather than an error.
     */
    private DeviceInfo parseAdvertisement(String devName, byte[] dataBytes) {
        DeviceInfo deviceInfo = new DeviceInfo(devName);
        // Little-endian because AD payloads carry UUIDs least significant byte first. For example,
        // the bytes 0A 18 read as the short 0x180A.
        ByteBuffer byteBuf = ByteBuffer.wrap(dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        try {
            // A length/type pair needs more than two bytes left. A zero length marks the start of
            // the zero padding after the last structure and ends the walk.
            while (byteBuf.remaining() > 2) {
                byte len = byteBuf.get();
                if (len == 0) break;
                byte type = byteBuf.get();
                // After the type byte is read, len becomes the payload size. Each case subtracts
                // what it used, and anything left is skipped below, so the next read lands on the
                // next length byte. Example: 05 03 0A 18 0F 18 gives len 4, two 16-bit UUIDs, then
                // len 0 with nothing to skip.
                len--;
                switch (type) {
                    case 0x02: // Partial list of 16-bit UUIDs
                    case 0x03: // Complete list of 16-bit UUIDs
                    case 0x14: // List of 16-bit Service Solicitation UUIDs
                        while (len >= 2) {
                            UUID uuid = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", byteBuf.getShort()));
                            deviceInfo.addUuid(uuid);
                            len -= 2;
                        }
                        break;
                    case 0x04: // Partial list of 32 bit service UUIDs
                    case 0x05: // Complete list of 32 bit service UUIDs
                        while (len >= 4) {
                            UUID uuid = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", byteBuf.getInt()));
                            deviceInfo.addUuid(uuid);
                            len -= 4;
                        }
                        break;
                    case 0x06: // Partial list of 128-bit UUIDs
                    case 0x07: // Complete list of 128-bit UUIDs
                    case 0x15: // List of 128-bit Service Solicitation UUIDs
                        // A 128-bit UUID is stored least significant half first, so the first long
                        // read is the low half and the second is the high half passed to UUID as
                        // msb.
                        while (len >= 16) {
                            long lsb = byteBuf.getLong();
                            long msb = byteBuf.getLong();
                            UUID uuid = new UUID(msb, lsb);
                            deviceInfo.addUuid(uuid);
                            len -= 16;
                        }
                        break;

                    default:
                        break;
                }
                // Skips unread payload: a structure of a type not handled here (a name or
                // manufacturer field, say), or the leftover bytes of a list whose length is not a
                // multiple of the UUID size.
                if (len > 0) {
                    byteBuf.position(byteBuf.position() + len);
                }
            }
            // The nickname is parsed only for transfer devices. Other devices keep a null
            // nickname.
            if (deviceInfo.isTransferDevice()) {
                deviceInfo.nickName = ByteUtils.parseNickname(dataBytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deviceInfo;
    }

    /**
     * Works through a chain of callbacks: connect, discover, enable each notification, then query
     * the version. Notification data is handed to the worker thread, and results and errors go to
     * callbackHandler, so none of these callbacks calls a listener itself.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d("ConnectionManagerImpl", "onConnectionStateChange:status = " + status + " newState = " + newState);
            // A successful connect only starts service discovery. The CONNECTED state is reported
            // later, at the end of the setup chain.
            if (BluetoothGatt.GATT_SUCCESS == status) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // On a normal disconnect, the gatt passed to this callback is closed. The
                    // DISCONNECTED state is reported only if it was not reported already, so an
                    // earlier report from disconnectDevice is not repeated. resetState then drops
                    // the cached characteristics and any work in progress.
                    gatt.close();
                    if (connectionState != BluetoothProfile.STATE_DISCONNECTED)
                        setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
                    resetState();
                }
            } else {
                // Any status other than success is reported as a connect error. Message.obtain
                // with three arguments stores the int status as an Integer in obj, which is how
                // event 103 tells it apart from a state change. The same cleanup as a disconnect
                // follows.
                Message.obtain(callbackHandler, 103, status).sendToTarget();
                gatt.close();
                if (connectionState != BluetoothProfile.STATE_DISCONNECTED)
                    setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
                resetState();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Without the transfer service the board cannot be used. Event 104 tells the
                // listener, and setup stops here.
                transferService = gatt.getService(Constant.ServiceUUID.TRANSFER_SERVICE_UUID);
                if (transferService == null) {
                    callbackHandler.sendEmptyMessage(104);
                    return;
                } else {
                    List<BluetoothGattCharacteristic> list = transferService.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : list) {
                        Log.e("ConnectionManagerImpl", "onServicesDiscovered = " + characteristic.getUuid());
                    }
                }
                // The write characteristic is cached before the notify chain starts, because the
                // chain ends in sendConnectedState, and sendCommand returns without sending
                // anything while the write characteristic is null.
                cacheWriteCharacteristic();
                cacheNotifyCharacteristics(gatt);
            } else {
                callbackHandler.sendEmptyMessage(104);
            }
        }

        void cacheWriteCharacteristic() {
            writeCmdCharacteristic = transferService.getCharacteristic(Constant.ServiceUUID.TRANSFER_CHARACTERISTIC_UUID_WRITE_CMD);
        }

        // Queues the notify characteristics the service actually has, in the order real-time,
        // small data, big data, event, then starts enabling them. Android GATT handles one
        // descriptor write at a time, so each later write is started from onDescriptorWrite.
        void cacheNotifyCharacteristics(BluetoothGatt gatt) {
            realtimeDataCharacteristic = transferService.getCharacteristic(Constant.ServiceUUID.TRANSFER_CHARACTERISTIC_UUID_REALTIME_DATA_NOTIFY);
            if (realtimeDataCharacteristic != null) {
                pendingNotifyCharacteristics.add(realtimeDataCharacteristic);
            }
            smallDataCharacteristic = transferService.getCharacteristic(Constant.ServiceUUID.TRANSFER_CHARACTERISTIC_UUID_SMALL_DATA_NOTIFY);
            if (smallDataCharacteristic != null) {
                pendingNotifyCharacteristics.add(smallDataCharacteristic);
            }
            bigDataCharacteristic = transferService.getCharacteristic(Constant.ServiceUUID.TRANSFER_CHARACTERISTIC_UUID_BIG_DATA_NOTIFY);
            if (bigDataCharacteristic != null) {
                pendingNotifyCharacteristics.add(bigDataCharacteristic);
            }
            eventCharacteristic = transferService.getCharacteristic(Constant.ServiceUUID.TRANSFER_CHARACTERISTIC_UUID_EVENT_NOTIFY);
            if (eventCharacteristic != null) {
                pendingNotifyCharacteristics.add(eventCharacteristic);
            }
            enableNextNotify(gatt);
        }

        // If the head of the queue cannot even start its descriptor write, it is dropped and the
        // next one is tried at once. A characteristic without a configuration descriptor is
        // therefore skipped rather than failing the connection. When the queue is empty, setup
        // moves on to the version query.
        void enableNextNotify(BluetoothGatt gatt) {
            synchronized (pendingNotifyCharacteristics) {
                if (pendingNotifyCharacteristics.size() > 0) {
                    if (!enableNotify(gatt, pendingNotifyCharacteristics.get(0))) {
                        pendingNotifyCharacteristics.remove(0);
                        enableNextNotify(gatt);
                    }
                } else {
                    sendConnectedState();
                }
            }
        }

        void sendConnectedState() {
            // query the device info first; the connected state is reported once it answers
            Bundle extra = new Bundle();
            // The Bundle travels with the command as extra data. When the answer comes back as
            // event 116, getCommandExtra returns it, and its cmd and conn_state entries tell the
            // handler to continue setup instead of calling onGetDeviceVersionResponse.
            extra.putByte("cmd", Constant.Command.GET_VERSION);
            extra.putInt("conn_state", BluetoothProfile.STATE_CONNECTED);
            sendCommand(Constant.Command.GET_VERSION, null, 116, extra);
        }

        // Returns false when the characteristic has no configuration descriptor or writeDescriptor
        // refuses the write. A true result for a real characteristic means completion will arrive
        // through onDescriptorWrite. Local notification delivery is switched on first in every
        // case.
        boolean enableNotify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic != null) {
                BluetoothGattDescriptor dp = characteristic.getDescriptor(Constant.ServiceUUID.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
                gatt.setCharacteristicNotification(characteristic, true);
                if (dp == null) {
                    return false;
                }
                // The enable-notification value is set only for characteristics with the notify
                // property. Otherwise the descriptor is written with whatever value it already
                // holds.
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                // The characteristic's write type is set to WRITE_TYPE_DEFAULT around
                // writeDescriptor and restored afterwards, so its own setting is unchanged when
                // this returns.
                int originalWriteType = characteristic.getWriteType();
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                boolean result = gatt.writeDescriptor(dp);
                Log.e("ConnectionManagerImpl", "enableNotify: result = " + result + ", uuid = " + characteristic.getUuid());
                characteristic.setWriteType(originalWriteType);
                return result;
            }
            return true;
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only configuration-descriptor writes drive the chain. A success removes the finished
            // head and starts the next write. A failure is reported as a connect error (Integer
            // status in obj) and ends the link. Because connectionState is set to DISCONNECTED
            // first, disconnectDevice posts no separate state-change event.
            if (descriptor.getUuid().equals(Constant.ServiceUUID.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    pendingNotifyCharacteristics.remove(0);
                    enableNextNotify(gatt);
                } else {
                    Message.obtain(callbackHandler, 103, status).sendToTarget();
                    connectionState = BluetoothProfile.STATE_DISCONNECTED;
                    disconnectDevice();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            UUID uuid = characteristic.getUuid();
            Bundle b = new Bundle();
            b.putByteArray("data", value);
            b.putSerializable("uuid", uuid);
            Message msg = Message.obtain(gattWorkerHandler, 1);
            msg.setData(b);
            msg.sendToTarget();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (sendingCommand == null) {
                return;
            }
            Log.d("ConnectionManagerImpl", "onCharacteristicWrite: status = " + status + "commandId = " + sendingCommand.command);
            if (BluetoothGatt.GATT_SUCCESS == status) {
                // Writing the DFU switch is only logged here. The DFU steps continue from the
                // board's answer and from the timer in requestDfuMode.
                if (sendingCommand.command == Constant.Command.SWITCH_DFU_MODE) {
                    Log.e("ConnectionManagerImpl", "mSendingCommand.command == Constant.Command.SWITCH_DFU_MODE");
                } else if (sendingCommand.command == Constant.Command.CANCEL_NOTE_SYNC) {
                    syncCancelled = true;
                    if (longPackageAssembler != null) {
                        longPackageAssembler = null;
                    }
                    Message.obtain(callbackHandler, 110, Constant.Result.FAILED, Constant.Result.FAILED).sendToTarget();
                    Message.obtain(callbackHandler, 120, Constant.Result.SUCCESS, Constant.Result.SUCCESS).sendToTarget();
                }
            } else {
                Message.obtain(callbackHandler, sendingCommand.getCallbackEventId(), Constant.Result.FAILED, sendingCommand.getIntExtraData(), sendingCommand.getExtraData()).sendToTarget();
                sendingCommand = null;
            }
        }
    };
    /**
     * Main-looper dispatcher. Every listener in this class is called from here, on the UI thread.
     * The event numbers match the callbackEventId given to sendCommand and the numbers posted by
     * the worker thread. arg1 usually carries the result code, and arg2 a state, index or value.
     */
    private Handler callbackHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100: // scan started
                    if (scanListener != null) {
                        scanListener.onLeScanStart();
                    }
                    break;
                case 101: // scan ended
                    if (scanListener != null) {
                        scanListener.onLeScanEnd();
                    }
                    break;
                case 102: { // device found
                    Bundle b = msg.getData();
                    BluetoothDevice device = b.getParcelable("dev");
                    // While a name search or DFU search runs, it takes every result, and the scan
                    // listener is not told.
                    if (scanningByName) {
                        checkFoundDeviceByName(device);
                        return;
                    }
                    if (scanningDfu) {
                        checkFoundDfuDevice(device);
                        return;
                    }
                    int rssi = b.getInt("rssi");
                    byte[] scanRecord = b.getByteArray("array");
                    if (scanListener != null) {
                        scanListener.onDeviceFound(device, rssi, scanRecord);
                    }
                    break;
                }
                // Three payload shapes share this event. A String obj names an address that was
                // not found. An Integer obj is a failed GATT status. No obj means a state change,
                // with the old state in arg1 and the new one in arg2.
                case 103: // connection state change or connection error
                    if (serviceConnectionListener == null) {
                        return;
                    }
                    if (msg.obj != null && msg.obj instanceof String) {
                        serviceConnectionListener.onNoDeviceFoundByMacError((String) msg.obj);
                    } else if (msg.obj != null && msg.obj instanceof Integer) {
                        serviceConnectionListener.onDrawingServiceConnectError((int) msg.obj);
                    } else {
                        serviceConnectionListener.onDrawingServiceStateChange(msg.arg1, msg.arg2);
                    }
                    break;
                case 104: // drawing service not found
                    if (serviceConnectionListener != null) {
                        serviceConnectionListener.onDrawingServiceNotFoundError();
                    }
                    break;
                // Posted by connectDeviceByName, with the name as obj, once the timeout has
                // passed. checkFoundDeviceByName removes it on a match and when it ends the search
                // itself, so it fires only if neither happened in time.
                case 105: // connect by name timed out
                    stopLeScan();
                    if (serviceConnectionListener != null) {
                        serviceConnectionListener.onConnectDeviceByNameTimeout((String) msg.obj);
                    }
                    break;
                case 106: { // realtime point
                    Bundle b1 = msg.getData();
                    if (drawingDataListener != null) {
                        drawingDataListener.onDrawingDataChange(b1.getInt("x"), b1.getInt("y"), b1.getInt("p"), b1.getLong("t"));
                    }
                    break;
                }
                case 107:
                    if (drawingBusinessListener != null) {
                        drawingBusinessListener.onDrawingWorkModeChange(msg.arg1, msg.arg2);
                    }
                    break;
                case 108:
                    if (drawingBusinessListener != null) {
                        drawingBusinessListener.onGetDeviceWorkingModeResponse(msg.arg1, msg.arg2);
                    }
                    break;
                case 109: { // storage info
                    if (drawingBusinessListener == null) {
                        return;
                    }
                    // On failure all four values are the result code, so the listener can tell a
                    // failure from the value fields alone.
                    int resultCode = msg.arg1;
                    if (resultCode != Constant.Result.SUCCESS) {
                        drawingBusinessListener.onGetStorageInfoResponse(resultCode, resultCode, resultCode, resultCode);
                    } else {
                        Bundle bundle = msg.getData();
                        drawingBusinessListener.onGetStorageInfoResponse(bundle.getInt("rc"), bundle.getInt("tbs"), bundle.getInt("ubs"), bundle.getInt("pc"));
                    }
                    break;
                }
                case 110: { // page data
                    if (drawingBusinessListener == null) {
                        return;
                    }
                    // Page bytes are not in the message: they come from pendingPageData, which is
                    // cleared after every delivery whatever the result. Failures posted from
                    // onCharacteristicWrite or from the big-data error path carry no Bundle, so
                    // the defaults FAILED, -1 and 0 are reported.
                    int resultCode = msg.arg1;
                    Bundle bundle = msg.getData();
                    if (resultCode != Constant.Result.SUCCESS) {
                        drawingBusinessListener.onGetPageDataResponse(bundle.getInt("rc", Constant.Result.FAILED), null, bundle.getInt("pi", -1), bundle.getInt("ps", 0));
                    } else {
                        drawingBusinessListener.onGetPageDataResponse(bundle.getInt("rc"), pendingPageData, bundle.getInt("pi"), bundle.getInt("ps"));
                    }
                    pendingPageData = null;
                    break;
                }
                case 111: { // page size
                    if (drawingBusinessListener == null) {
                        return;
                    }
                    // The listener's third argument is the page index in both branches. On success
                    // it comes from obj, with the size in arg2. On failure it comes from arg2, and
                    // the size slot repeats the result code.
                    int resultCode = msg.arg1;
                    if (resultCode != Constant.Result.SUCCESS) {
                        drawingBusinessListener.onGetPageSizeResponse(resultCode, resultCode, msg.arg2);
                    } else {
                        drawingBusinessListener.onGetPageSizeResponse(resultCode, msg.arg2, (int) msg.obj);
                    }
                    break;
                }
                case 112:
                    if (drawingBusinessListener != null) {
                        drawingBusinessListener.onRemovePageResponse(msg.arg1, msg.arg2);
                    }
                    break;
                case 113:
                    if (drawingBusinessListener != null) {
                        drawingBusinessListener.onRemoveAllPageResponse(msg.arg1);
                    }
                    break;
                case 114:
                    if (drawingBusinessListener != null) {
                        drawingBusinessListener.onCancelSyncFileResponse(msg.arg1, msg.arg2);
                    }
                    break;
                case 115:
                    if (drawingBusinessListener != null) {
                        // obj holds the charging byte. A failure posted without obj reports 0.
                        drawingBusinessListener.onGetBatteryInfoResponse(msg.arg1, msg.arg2, msg.obj == null ? 0 : (int) msg.obj);
                    }
                    break;
                case 116: // device description info
                    // Two kinds of answers share this event. With no matching Bundle, the answer
                    // is for a caller's getDeviceDescInfo and goes to onGetDeviceVersionResponse.
                    // With the Bundle from sendConnectedState, the answer is part of setup: boards
                    // that support the transfer protocol are asked for it next, reusing the
                    // Bundle, and all other boards are reported CONNECTED now.
                    Bundle data = getCommandExtra(msg.what);
                    if (data == null) {
                        if (drawingBusinessListener == null) {
                            return;
                        }
                        Bundle extras = msg.getData();
                        int firmwareCode = extras.getInt("firmwareCode");
                        drawingBusinessListener.onGetDeviceVersionResponse(msg.arg1, gatt.getDevice().getName(), msg.obj instanceof String ? (String) msg.obj : null, msg.arg2, firmwareCode);
                    } else {
                        byte cmd = data.getByte("cmd", (byte) -1);
                        if (cmd == Constant.Command.GET_VERSION) {
                            if (transProtocolSupported) {
                                data.putByte("cmd", Constant.Command.REQUEST_TRANS_PROTOCOL);
                                sendCommand(Constant.Command.REQUEST_TRANS_PROTOCOL, null, 153, data);
                            } else {
                                int newState = data.getInt("conn_state", -1);
                                if (newState != -1) {
                                    setConnectionState(newState);
                                }
                            }
                        }
                    }
                    break;
                case 117:
                    if (drawingBusinessListener != null) {
                        drawingBusinessListener.onCreateNewPageResponse(msg.arg1, msg.arg2);
                    }
                    break;
                case 118:
                    if (drawingBusinessListener != null) {
                        drawingBusinessListener.onClearCurrentPageDataResponse(msg.arg1, msg.arg2);
                    }
                    break;
                case 119: // sync progress
                    if (progressListener != null) {
                        // The listener first gets the assembler's progress value, then the
                        // received and total lengths, each less 9 and floored at 0. Nine bytes is
                        // the size of the result, page index and page size fields in front of the
                        // page bytes (see handleResponseData). Example: 109 of 1009 is reported as
                        // 100 of 1000.
                        progressListener.onProgressChange(msg.arg1);
                        int totalLen = (int) msg.obj;
                        progressListener.onProgressChange(msg.arg2 < 9 ? 0 : msg.arg2 - 9, totalLen < 9 ? 0 : totalLen - 9);
                    }
                    break;
                case 120: // sync cancelled
                    if (progressListener != null) {
                        progressListener.canceled();
                    }
                    break;
                case 121: // DFU mode request steps
                    if (updateListener != null) {
                        // DFU steps share this event, chosen by arg2: 1 is the switch starting
                        // (posted by switchToDFUMode); 2 is the board's pre-check answer, which on
                        // success sends the switch command; 3 is the switch ending; 4 means a DFU
                        // advertiser matching the old board was found, and it is in obj.
                        switch (msg.arg2) {
                            case 1:
                                updateListener.onStartChangeToDFUMode();
                                break;
                            case 2:
                                if (msg.arg1 != Constant.Result.SUCCESS) {
                                    updateListener.onError(msg.arg1);
                                    break;
                                } else {
                                    requestDfuMode();
                                }
                                break;
                            case 3:
                                updateListener.onEndChangeToDFUMode();
                                break;
                            case 4:
                                updateListener.onDFUDeviceReady((BluetoothDevice) msg.obj);
                                break;
                        }
                    }
                    break;
                case 122: // DFU mode acknowledged
                    if (updateListener == null) {
                        return;
                    }
                    // Any result other than FAILED goes on. The board is remembered, the link is
                    // dropped and a five-second scan for the DFU service starts. scanningDfu is
                    // set after stopLeScan because stopLeScan clears it. The delayed event 125
                    // reports no device unless checkFoundDfuDevice removes it first.
                    if (msg.arg1 != Constant.Result.FAILED) {
                        if (gatt != null) {
                            lastDevice = gatt.getDevice();
                        }
                        disconnectDevice();
                        updateListener.onEndChangeToDFUMode();
                        if (isLeScanning()) {
                            stopLeScan();
                        }
                        scanningDfu = true;
                        startScanDFUDevice(5000);
                        callbackHandler.sendEmptyMessageDelayed(125, 5000L);
                    } else {
                        updateListener.onError(msg.arg1);
                    }
                    break;
                case 123:
                    if (drawingBusinessListener != null) {
                        if (msg.arg1 != Constant.Result.SUCCESS) {
                            drawingBusinessListener.onGetDeviceNameResponse(msg.arg1, null);
                        } else {
                            drawingBusinessListener.onGetDeviceNameResponse(msg.arg1, (String) msg.obj);
                        }
                    }
                    break;
                case 124:
                    if (drawingBusinessListener != null) {
                        if (msg.arg1 != Constant.Result.SUCCESS) {
                            drawingBusinessListener.onSetDeviceNameResponse(msg.arg1, null);
                        } else {
                            drawingBusinessListener.onSetDeviceNameResponse(msg.arg1, (String) msg.obj);
                        }
                    }
                    break;
                case 125: // DFU device search timed out
                    if (updateListener == null) {
                        return;
                    }
                    updateListener.onDFUDeviceReady(null);
                    break;
                case 126:
                    if (drawingBusinessListener != null) {
                        if (msg.arg1 != Constant.Result.SUCCESS) {
                            drawingBusinessListener.onGetDataTransTypeResponse(msg.arg1, -1);
                        } else {
                            drawingBusinessListener.onGetDataTransTypeResponse(msg.arg1, msg.arg2);
                        }
                    }
                    break;
                case 127:
                    if (drawingBusinessListener != null) {
                        drawingBusinessListener.onChangeToSleepModeResponse(msg.arg1);
                    }
                    break;
                case 128:
                    if (drawingBusinessListener != null) {
                        drawingBusinessListener.onFormatFlashResponse(msg.arg1);
                    }
                    break;
                case 129:
                    if (pushEventListener != null) {
                        pushEventListener.onStorageFullEvent();
                    }
                    break;
                case 130:
                    if (pushEventListener != null) {
                        pushEventListener.onStorageLowEvent(msg.arg1, msg.arg2, (int) msg.obj);
                    }
                    break;
                case 131:
                    if (pushEventListener != null) {
                        pushEventListener.onClearPageEvent(msg.arg1);
                    }
                    break;
                case 132:
                    if (pushEventListener != null) {
                        pushEventListener.onLowPowerEvent(msg.arg1);
                    }
                    break;
                case 133:
                    if (pushEventListener != null) {
                        pushEventListener.onSavePageEvent(msg.arg1, msg.arg2);
                    }
                    break;
                case 134:
                    if (pushEventListener != null) {
                        pushEventListener.onCreateNewPageEvent(msg.arg1, msg.arg2);
                    }
                    break;
                case 135: // button click, arg1: 1 = A, 2 = B
                    if (pushEventListener != null) {
                        if (msg.arg1 == 1) {
                            pushEventListener.onButtonAClick();
                        } else if (msg.arg1 == 2) {
                            pushEventListener.onButtonBClick();
                        }
                    }
                    break;
                case 136:
                    if (pushEventListener != null) {
                        pushEventListener.onFormatFlashDone();
                    }
                    break;
                case 137:
                    if (pushEventListener == null
                            || !(pushEventListener instanceof ISecurityPushEventListener)) {
                        break;
                    }
                    ((ISecurityPushEventListener) pushEventListener).onTimeOutDisconnected();
                    break;
                case 138:
                    if (securityConnListener != null) {
                        securityConnListener.onRequestSecurityStateResponse(msg.arg1, msg.arg2);
                    }
                    break;
                case 139: // bind request answered
                    // Answer to REQUEST_BIND_DEV. The Bundle's cmd shows which public call started
                    // the chain. A full bind (requestBindDevice) sends the encoded uid next, and
                    // event 140 then sends the password. requestBindUid and requestBindPwd each
                    // send only their own credential. A result other than SUCCESS with state 0
                    // ends the chain at the matching listener. Without a Bundle, the answer goes
                    // straight to onRequestBindDeviceResponse.
                    data = getCommandExtra(msg.what);
                    if (data == null) {
                        if (securityConnListener != null) {
                            securityConnListener.onRequestBindDeviceResponse(msg.arg1, msg.arg2);
                        }
                    } else {
                        byte cmd = data.getByte("cmd", (byte) -1);
                        if (cmd == Constant.Command.REQUEST_BIND_DEV) {
                            if (msg.arg1 == Constant.Result.SUCCESS && msg.arg2 == 0) {
                                String uid = data.getString("uid");
                                // For a full bind, the Bundle is marked REQUEST_BIND_PWD before
                                // the uid is sent, so when the uid answer arrives as event 140,
                                // the handler knows the password step is still to come.
                                data.putByte("cmd", Constant.Command.REQUEST_BIND_PWD);
                                String encText = encodeCredential(uid);
                                try {
                                    sendCommand(Constant.Command.REQUEST_BIND_UID, encText.getBytes("UTF-8"), 140, data);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (securityConnListener != null) {
                                    securityConnListener.onRequestBindDeviceResponse(msg.arg1, msg.arg2);
                                }
                            }
                        } else if (cmd == Constant.Command.REQUEST_BIND_UID) {
                            if (msg.arg1 == Constant.Result.SUCCESS && msg.arg2 == 0) {
                                String uid = data.getString("uid");
                                data.putByte("cmd", Constant.Command.REQUEST_BIND_UID);
                                String encText = encodeCredential(uid);
                                try {
                                    // cmd is still REQUEST_BIND_UID here, so the uid is sent under
                                    // that command. Event 140 then finds the same mark and reports
                                    // to onRequestBindUidResponse.
                                    sendCommand(cmd, encText.getBytes("UTF-8"), 140, data);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (securityConnListener != null) {
                                    securityConnListener.onRequestBindUidResponse(msg.arg1, msg.arg2);
                                }
                            }
                        } else if (cmd == Constant.Command.REQUEST_BIND_PWD) {
                            if (msg.arg1 == Constant.Result.SUCCESS && msg.arg2 == 0) {
                                String pwd = data.getString("pwd");
                                data.putByte("cmd", Constant.Command.REQUEST_BIND_PWD);
                                String encText = encodeCredential(pwd);
                                try {
                                    // The encoded password goes out under REQUEST_BIND_PWD with
                                    // event 141, where the unchanged mark sends the answer to
                                    // onRequestBindPwdResponse.
                                    sendCommand(cmd, encText.getBytes("UTF-8"), 141, data);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (securityConnListener != null) {
                                    securityConnListener.onRequestBindPwdResponse(msg.arg1, msg.arg2);
                                }
                            }
                        }
                    }
                    break;
                case 140: // bind uid answered
                    // For a full bind, marked REQUEST_BIND_PWD, a successful uid answer sends the
                    // encoded password. A failed one ends the bind at onRequestBindDeviceResponse.
                    // An answer in a chain started by requestBindUid is passed to
                    // onRequestBindUidResponse.
                    data = getCommandExtra(msg.what);
                    if (data == null) {
                        if (securityConnListener != null) {
                            securityConnListener.onRequestBindUidResponse(msg.arg1, msg.arg2);
                        }
                    } else {
                        byte cmd = data.getByte("cmd", (byte) -1);
                        if (cmd == Constant.Command.REQUEST_BIND_PWD) {
                            if (msg.arg1 == Constant.Result.SUCCESS && msg.arg2 == 0) {
                                String pwd = data.getString("pwd");
                                String encText = encodeCredential(pwd);
                                // The mark is changed after cmd was read, so the command sent
                                // below is still REQUEST_BIND_PWD, while event 141 will see
                                // REQUEST_BIND_DEV and report to onRequestBindDeviceResponse.
                                data.putByte("cmd", Constant.Command.REQUEST_BIND_DEV);
                                try {
                                    sendCommand(cmd, encText.getBytes("UTF-8"), 141, data);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (securityConnListener != null) {
                                    securityConnListener.onRequestBindDeviceResponse(msg.arg1, msg.arg2);
                                }
                            }
                        } else if (cmd == Constant.Command.REQUEST_BIND_UID) {
                            if (securityConnListener != null) {
                                securityConnListener.onRequestBindUidResponse(msg.arg1, msg.arg2);
                            }
                        }
                    }
                    break;
                case 141: // bind password answered
                    // Last step of a bind chain. The Bundle's mark chooses between the full-bind
                    // listener and the password-only listener.
                    data = getCommandExtra(msg.what);
                    if (data == null) {
                        if (securityConnListener != null) {
                            securityConnListener.onRequestBindPwdResponse(msg.arg1, msg.arg2);
                        }
                    } else {
                        byte cmd = data.getByte("cmd", (byte) -1);
                        if (cmd == Constant.Command.REQUEST_BIND_DEV) {
                            if (securityConnListener != null) {
                                securityConnListener.onRequestBindDeviceResponse(msg.arg1, msg.arg2);
                            }
                        } else if (cmd == Constant.Command.REQUEST_BIND_PWD) {
                            if (securityConnListener != null) {
                                securityConnListener.onRequestBindPwdResponse(msg.arg1, msg.arg2);
                            }
                        }
                    }
                    break;
                case 142: // verify owner answered
                    // Verification sends REQUEST_VERIFY_OWNER first, then the encoded uid or
                    // password under its own command. That answer (143 or 144) carries no Bundle
                    // and goes straight to the listener. A missing Bundle here is only logged, so
                    // an owner answer that arrives after another command has been written reaches
                    // no listener.
                    data = getCommandExtra(msg.what);
                    if (data != null) {
                        byte cmd = data.getByte("cmd", (byte) -1);
                        if (cmd == Constant.Command.REQUEST_VERIFY_UID) {
                            if (msg.arg1 == Constant.Result.SUCCESS && msg.arg2 == 0) {
                                String uid = data.getString("uid");
                                String encText = encodeCredential(uid);
                                try {
                                    sendCommand(cmd, encText.getBytes("UTF-8"), 143, null);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (securityConnListener != null) {
                                    securityConnListener.onRequestVerifyUidResponse(msg.arg1, msg.arg2);
                                }
                            }
                        } else if (cmd == Constant.Command.REQUEST_VERIFY_PWD) {
                            if (msg.arg1 == Constant.Result.SUCCESS && msg.arg2 == 0) {
                                String pwd = data.getString("pwd");
                                String encText = encodeCredential(pwd);
                                try {
                                    sendCommand(cmd, encText.getBytes("UTF-8"), 144, null);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (securityConnListener != null) {
                                    securityConnListener.onRequestVerifyPwdResponse(msg.arg1, msg.arg2);
                                }
                            }
                        }
                    } else {
                        Log.e("ConnectionManagerImpl", "CALLBACK_EVENT_CMD_ON_REQUEST_VERIFY_OWNER data is null!!!");
                    }
                    break;
                case 143:
                    if (securityConnListener != null) {
                        securityConnListener.onRequestVerifyUidResponse(msg.arg1, msg.arg2);
                    }
                    break;
                case 144:
                    if (securityConnListener != null) {
                        securityConnListener.onRequestVerifyPwdResponse(msg.arg1, msg.arg2);
                    }
                    break;
                case 145: // unbind request answered
                    // Unbinding takes three commands: REQUEST_UNBIND_DEV, then the encoded
                    // password under REQUEST_UNBIND_PWD (answered as event 146), then
                    // ACKNOWLEDGE_UNBIND_DEV with no Bundle (answered as event 147). A failed step
                    // ends the chain at onRequestUnbindDeviceResponse.
                    data = getCommandExtra(msg.what);
                    if (data == null) {
                        if (securityConnListener != null) {
                            securityConnListener.onRequestUnbindDeviceResponse(msg.arg1, msg.arg2);
                        }
                    } else {
                        byte cmd = data.getByte("cmd", (byte) -1);
                        if (cmd == Constant.Command.REQUEST_UNBIND_PWD) {
                            if (msg.arg1 == Constant.Result.SUCCESS && msg.arg2 == 0) {
                                String pwd = data.getString("pwd");
                                data.putByte("cmd", Constant.Command.ACKNOWLEDGE_UNBIND_DEV);
                                String encText = encodeCredential(pwd);
                                try {
                                    sendCommand(cmd, encText.getBytes("UTF-8"), 146, data);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (securityConnListener != null) {
                                    securityConnListener.onRequestUnbindDeviceResponse(msg.arg1, msg.arg2);
                                }
                            }
                        }
                    }
                    break;
                case 146: // unbind password answered
                    data = getCommandExtra(msg.what);
                    if (data == null) {
                        if (securityConnListener != null) {
                            securityConnListener.onRequestUnbindDeviceResponse(msg.arg1, msg.arg2);
                        }
                    } else {
                        byte cmd = data.getByte("cmd", (byte) -1);
                        if (cmd == Constant.Command.ACKNOWLEDGE_UNBIND_DEV) {
                            if (msg.arg1 == Constant.Result.SUCCESS && msg.arg2 == 0) {
                                sendCommand(Constant.Command.ACKNOWLEDGE_UNBIND_DEV, null, 147, null);
                            } else {
                                if (securityConnListener != null) {
                                    securityConnListener.onRequestUnbindDeviceResponse(msg.arg1, msg.arg2);
                                }
                            }
                        }
                    }
                    break;
                case 147:
                    if (securityConnListener != null) {
                        securityConnListener.onRequestUnbindDeviceResponse(msg.arg1, msg.arg2);
                    }
                    break;
                case 148: // set nickname request answered, send first name package
                    data = getCommandExtra(msg.what);
                    if (data == null) {
                        if (securityConnListener != null) {
                            securityConnListener.onRequestSetNicknameResponse(msg.arg1, msg.arg2);
                        }
                    } else {
                        byte cmd = data.getByte("cmd", (byte) -1);
                        if (cmd == Constant.Command.ACKNOWLEDGE_SET_NICKNAME) {
                            if (msg.arg1 == Constant.Result.SUCCESS && msg.arg2 == 0) {
                                byte[] nameBuf = data.getByteArray("uid");
                                // Ceiling division by the 9 name bytes each package holds. A
                                // 20-byte UTF-8 name gives (20 + 8) / 9 = 3 packages. The first
                                // goes out now as index 0, and pkgIdx is stored as 2, the 1-based
                                // number of the next package.
                                byte pkgNum = (byte) ((nameBuf.length + 9 - 1) / 9);
                                byte pkgIdx = 1;
                                byte[] partBuf = buildNamePackage(pkgNum, (byte) (pkgIdx - 1), nameBuf);
                                Log.i("ConnectionManagerImpl", "handleMessage: CALLBACK_EVENT_CMD_ON_ACKNOWLEDGE_SET_NICKNAME nameBuf = " + ByteUtils.toHexArrayString(partBuf));
                                data.putByte("pkgNum", pkgNum);
                                pkgIdx++;
                                data.putByte("pkgIdx", pkgIdx);
                                sendCommand(cmd, partBuf, 149, data);
                            } else {
                                Log.i("ConnectionManagerImpl", "handleMessage: CALLBACK_EVENT_CMD_ON_REQUEST_SET_NICKNAME failed");
                                if (securityConnListener != null) {
                                    securityConnListener.onRequestSetNicknameResponse(msg.arg1, msg.arg2);
                                }
                            }
                        }
                    }
                    break;
                case 149: // name package acknowledged, send the next one
                    data = getCommandExtra(msg.what);
                    if (data == null) {
                        if (securityConnListener != null) {
                            securityConnListener.onRequestSetNicknameResponse(msg.arg1, msg.arg2);
                        }
                    } else {
                        byte cmd = data.getByte("cmd", (byte) -1);
                        if (cmd == Constant.Command.ACKNOWLEDGE_SET_NICKNAME) {
                            if (msg.arg1 == Constant.Result.SUCCESS && msg.arg2 == 0) {
                                byte[] nameBuf = data.getByteArray("uid");
                                byte pkgNum = data.getByte("pkgNum", (byte) -1);
                                // Each acknowledgement sends the next package until pkgIdx passes
                                // pkgNum. For the 20-byte name, acknowledgements 1 and 2 send
                                // packages 2 and 3, and acknowledgement 3 finds pkgIdx 4 > 3 and
                                // reports success. The default of 1 applies only when the Bundle
                                // has no index.
                                byte pkgIdx = data.getByte("pkgIdx", (byte) 1);
                                Log.i("ConnectionManagerImpl", "handleMessage: CALLBACK_EVENT_CMD_ON_ACKNOWLEDGE_SET_NICKNAME index = " + pkgIdx);
                                if (pkgIdx <= pkgNum) {
                                    byte[] partBuf = buildNamePackage(pkgNum, (byte) (pkgIdx - 1), nameBuf);
                                    Log.i("ConnectionManagerImpl", "handleMessage: CALLBACK_EVENT_CMD_ON_ACKNOWLEDGE_SET_NICKNAME nameBuf = " + ByteUtils.toHexArrayString(partBuf));
                                    pkgIdx++;
                                    data.putByte("pkgIdx", pkgIdx);
                                    sendCommand(cmd, partBuf, 149, data);
                                } else {
                                    Log.i("ConnectionManagerImpl", "handleMessage: CALLBACK_EVENT_CMD_ON_ACKNOWLEDGE_SET_NICKNAME success");
                                    if (securityConnListener != null) {
                                        securityConnListener.onRequestSetNicknameResponse(msg.arg1, msg.arg2);
                                    }
                                }
                            } else {
                                Log.i("ConnectionManagerImpl", "handleMessage: CALLBACK_EVENT_CMD_ON_ACKNOWLEDGE_SET_NICKNAME failed");
                                if (securityConnListener != null) {
                                    securityConnListener.onRequestSetNicknameResponse(msg.arg1, msg.arg2);
                                }
                            }
                        }
                    }
                    break;
                case 150:
                    if (securityConnListener != null) {
                        securityConnListener.onRequestTimeoutDisconnectResponse(msg.arg1, msg.arg2);
                    }
                    break;
                case 151:
                    if (securityConnListener != null) {
                        securityConnListener.onRequestModifyPwdResponse(msg.arg1, msg.arg2);
                    }
                    break;
                case 152:
                    if (securityConnListener != null) {
                        securityConnListener.onAcknowledgeModifyPwdResponse(msg.arg1, msg.arg2);
                    }
                    break;
                case 153: // transfer protocol answered, report the connected state
                    data = getCommandExtra(msg.what);
                    // conn_state is reported whatever the transfer-protocol result was. On
                    // success, handleResponseData has already stored the package sizes and the
                    // long-package flag before this event runs.
                    byte cmd = data == null ? -1 : data.getByte("cmd", (byte) -1);
                    if (cmd == Constant.Command.REQUEST_TRANS_PROTOCOL) {
                        int newState = data.getInt("conn_state", -1);
                        if (newState != -1) {
                            setConnectionState(newState);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Turns a credential into the 15 characters sent to the board. The source is hashed with
     * shortMd5, that result is doubled and hashed again, and the first 15 characters are kept.
     * Both setup-time security chains and modify-password calls use it.
     */
    public static String encodeCredential(String source) {
        String md51 = shortMd5(source);
        String md52 = shortMd5(md51 + md51);
        return md52.substring(0, 15);
    }

    /**
     * Keeps characters 8 to 23 of the lowercased digest text, which is the middle 16 of a
     * 32-character hex digest. When DebugUtils.md5 returns empty, the source is returned
     * unchanged.
     */
    private static String shortMd5(String source) {
        String md5Text = DebugUtils.md5(source);
        if (TextUtils.isEmpty(md5Text)) {
            return source;
        }
        return md5Text.toLowerCase().substring(8, 24);
    }

    /**
     * Returns the Bundle attached to the last written command only when that command was sent for
     * this same event. Any other event, a command with a non-Bundle extra, or no tracked command
     * gives null. This pairing lets one event number serve both direct calls and multi-step
     * chains.
     */
    private Bundle getCommandExtra(int eventId) {
        if (sendingCommand != null && eventId == sendingCommand.getCallbackEventId()) {
            Object extraObj = sendingCommand.getExtraData();
            if (extraObj != null && extraObj instanceof Bundle) {
                return (Bundle) extraObj;
            }
        }
        return null;
    }

    @Override
    public void init(Context context) {
        this.context = context;
        if (this.context != null) {
            bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            throw new RuntimeException("Context can not be null!!");
        }
        registerStateReceiver();
        initWorkerThread();
    }

    private void registerStateReceiver() {
        if (context != null) {
            context.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            bluetoothState = -1;
        }
    }

    private void initWorkerThread() {
        gattWorkerThread = new HandlerThread("gatt_worker_thread");
        gattWorkerThread.start();
        // Handles message 1 only: a notification Bundle from onCharacteristicChanged, passed to
        // handleCharacteristicData on this thread.
        gattWorkerHandler = new Handler(gattWorkerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        Bundle b = msg.getData();
                        handleCharacteristicData((UUID) b.getSerializable("uuid"), b.getByteArray("data"));
                        break;
                }
            }
        };
    }

    /**
     * Runs on the worker thread and routes each packet by its characteristic UUID. Empty packets
     * are ignored. Parse failures are caught and logged on every channel, so one bad packet never
     * stops the worker. On the big-data channel, a failure also drops the partial response and
     * fails the page request (event 110).
     */
    void handleCharacteristicData(UUID uuid, byte[] value) {
        if (value == null || value.length <= 0) return;
        if (Constant.ServiceUUID.TRANSFER_CHARACTERISTIC_UUID_REALTIME_DATA_NOTIFY.equals(uuid)) {
            try {
                PointData.Point pd = PointData.parseData(value);
                Log.d("work_handler_point","x=" + pd.x + ", y=" + pd.y + ", p=" + pd.pressure + ", t=" + pd.time + ", phone_time = " + System.currentTimeMillis());
                Bundle b = new Bundle();
                b.putInt("x", pd.x);
                b.putInt("y", pd.y);
                b.putInt("p", pd.pressure);
                b.putLong("t", pd.time);
                Message message = Message.obtain();
                message.what = 106;
                message.setData(b);
                callbackHandler.sendMessage(message);
            } catch (Throwable e) {
                Log.e("ConnectionManagerImpl", "TRANSFER_CHARACTERISTIC_UUID_REALTIME_DATA_NOTIFY: ", e);
            }
        } else if (Constant.ServiceUUID.TRANSFER_CHARACTERISTIC_UUID_EVENT_NOTIFY.equals(uuid)) {
            try {
                EventPacket event = EventPacket.parse(value);
                handlePushEvent(event);
            } catch (Throwable e) {
                Log.e("ConnectionManagerImpl", "TRANSFER_CHARACTERISTIC_UUID_EVENT_NOTIFY: ", e);
            }
        } else if (Constant.ServiceUUID.TRANSFER_CHARACTERISTIC_UUID_BIG_DATA_NOTIFY.equals(uuid)) {
            Log.i("ConnectionManagerImpl", "handleCharacteristicData: TRANSFER_CHARACTERISTIC_UUID_BIG_DATA_NOTIFY");
            try {
                // After a cancel, late packets of the cancelled page are discarded until
                // startSyncPage or resetState clears the flag.
                if (syncCancelled) {
                    return;
                }
                if (longPackageAssembler != null) {
                    // Each packet is appended with the current package size as its limit. finished
                    // delivers the whole response. appended reports progress as event 119:
                    // progress in arg1, bytes received in arg2 and total length in obj. Any other
                    // result means the packet broke the size limit: long packages are turned off,
                    // the board is told to cancel, and the throw lands in the catch below.
                    BigDataPacket.AppendResult result = longPackageAssembler.appendWithLimit(value, getPackageSize());
                    if (BigDataPacket.AppendResult.finished == result) {
                        handleResponseData(longPackageAssembler);
                        longPackageAssembler = null;
                    } else if (BigDataPacket.AppendResult.appended == result) {
                        int progress = longPackageAssembler.getProgress();
                        Message.obtain(callbackHandler, 119, progress, longPackageAssembler.getReceivedLength(), longPackageAssembler.dataLength).sendToTarget();
                    } else {
                        // package size mismatch: fall back to short packages and cancel the sync
                        supportLongPackageProtocol = false;
                        Bundle extra = new Bundle();
                        extra.putByte("cmd", Constant.Command.CANCEL_NOTE_SYNC);
                        sendCommand(Constant.Command.CANCEL_NOTE_SYNC, null, 114, extra);
                        throw new RuntimeException("long package transfer size error!!!");
                    }
                } else {
                    // The first packet of a response starts a new assembler. A response that fits
                    // in one packet is delivered at once.
                    longPackageAssembler = BigDataPacket.parse(value);
                    if (longPackageAssembler.isComplete()) {
                        handleResponseData(longPackageAssembler);
                        longPackageAssembler = null;
                    }
                }
            } catch (Throwable e) {
                Log.e("ConnectionManagerImpl", "handleCharacteristicData: ", e);
                longPackageAssembler = null;
                Message.obtain(callbackHandler, 110, Constant.Result.FAILED, Constant.Result.FAILED).sendToTarget();
            }
        } else if (Constant.ServiceUUID.TRANSFER_CHARACTERISTIC_UUID_SMALL_DATA_NOTIFY.equals(uuid)) {
            Log.i("ConnectionManagerImpl", "handleCharacteristicData: TRANSFER_CHARACTERISTIC_UUID_BIG_DATA_NOTIFY");
            try {
                // Small-data responses use the same first-packet and append steps, but with no
                // size limit and no progress events. A parse error drops only the partial response
                // and posts no event.
                if (shortPackageAssembler != null) {
                    BigDataPacket.AppendResult result = shortPackageAssembler.append(value);
                    if (result == BigDataPacket.AppendResult.finished) {
                        handleResponseData(shortPackageAssembler);
                        shortPackageAssembler = null;
                    }
                } else {
                    shortPackageAssembler = BigDataPacket.parse(value);
                    if (shortPackageAssembler.isComplete()) {
                        handleResponseData(shortPackageAssembler);
                        shortPackageAssembler = null;
                    }
                }
            } catch (Throwable e) {
                Log.e("ConnectionManagerImpl", "TRANSFER_CHARACTERISTIC_UUID_SMALL_DATA_NOTIFY: ", e);
                shortPackageAssembler = null;
            }
        }
    }

    /**
     * Turns unsolicited board events into events 129 to 137. Multi-byte fields are read through
     * ByteUtils as 4-byte unsigned values and narrowed to int. Storage-low carries total bytes,
     * used bytes and page count at offsets 0, 4 and 8. Page-saved and page-created carry page
     * index and page count at offsets 0 and 4. Event codes not listed post nothing.
     */
    void handlePushEvent(EventPacket event) {
        if (event == null) {
            Log.e("ConnectionManagerImpl", "handlePushEvent: error event");
            return;
        }
        switch (event.command) {
            case Constant.Event.EVENT_LOW_POWER: { // low power
                // The first data byte, read as unsigned, is the remaining power level, sent in
                // both arguments.
                int powerPercent = ByteUtils.toUnsigned(event.data[0]);
                Message.obtain(callbackHandler, 132, powerPercent, powerPercent).sendToTarget();
            }
            break;
            case Constant.Event.EVENT_FULL_STORAGE: // storage full
                Message.obtain(callbackHandler, 129).sendToTarget();
                break;
            case Constant.Event.EVENT_LESS_STORAGE: { // storage low
                byte[] dataArray = new byte[4];
                System.arraycopy(event.data, 0, dataArray, 0, dataArray.length);
                int devTotalBytes = (int) ByteUtils.readUnsignedInt(dataArray);
                System.arraycopy(event.data, 4, dataArray, 0, dataArray.length);
                int usedBytes = (int) ByteUtils.readUnsignedInt(dataArray);
                System.arraycopy(event.data, 8, dataArray, 0, dataArray.length);
                int pageCount = (int) ByteUtils.readUnsignedInt(dataArray);
                Message.obtain(callbackHandler, 130, devTotalBytes, usedBytes, pageCount).sendToTarget();
            }
            break;
            case Constant.Event.EVENT_NEW_NOTE_COMPLETED: { // page saved
                byte[] newPageArray = new byte[4];
                System.arraycopy(event.data, 0, newPageArray, 0, newPageArray.length);
                int newPageIndex = (int) ByteUtils.readUnsignedInt(newPageArray);
                System.arraycopy(event.data, 4, newPageArray, 0, newPageArray.length);
                int pageTotalCount = (int) ByteUtils.readUnsignedInt(newPageArray);
                Message.obtain(callbackHandler, 133, newPageIndex, pageTotalCount).sendToTarget();
            }
            break;
            case Constant.Event.EVENT_CLEAN_PAGE: { // page cleared
                // The page-cleared event passes the whole data array to readUnsignedInt instead of
                // a 4-byte copy.
                int cleanPageIndex = (int) ByteUtils.readUnsignedInt(event.data);
                Message.obtain(callbackHandler, 131, cleanPageIndex, cleanPageIndex).sendToTarget();
            }
            break;
            case Constant.Event.EVENT_CREATE_NEW_PAGE: { // page created
                byte[] newPageArray = new byte[4];
                System.arraycopy(event.data, 0, newPageArray, 0, newPageArray.length);
                int newPageIndex = (int) ByteUtils.readUnsignedInt(newPageArray);
                System.arraycopy(event.data, 4, newPageArray, 0, newPageArray.length);
                int pageTotalCount = (int) ByteUtils.readUnsignedInt(newPageArray);
                Message.obtain(callbackHandler, 134, newPageIndex, pageTotalCount).sendToTarget();
            }
            break;
            case Constant.Event.EVENT_BUTTON_1_TAP: { // button A
                Message.obtain(callbackHandler, 135, 1, 1).sendToTarget();
            }
            break;
            case Constant.Event.EVENT_BUTTON_2_TAP: { // button B
                Message.obtain(callbackHandler, 135, 2, 2).sendToTarget();
            }
            break;
            case Constant.Event.EVENT_FORMAT_FLASH_FINISHED: // format done
                Message.obtain(callbackHandler, 136).sendToTarget();
                break;
            case Constant.Event.EVENT_TIMEOUT_DISCONNECTED: // disconnected by timeout
                Message.obtain(callbackHandler, 137).sendToTarget();
                break;
        }
    }

    /**
     * Turns a reassembled response into callback events. For nearly every command, byte 0 of the
     * data is the board's result code: 0 becomes Constant.Result.SUCCESS and other codes pass
     * through unchanged. The bytes after it depend on the command. Commands not listed post
     * nothing.
     */
    void handleResponseData(BigDataPacket bd) {
        byte[] data;
        int errorCode = -1;
        int pageIndex = -1;
        int pageSize = -1;
        int eventCallbackId = -1;
        switch (bd.command) {
            // SET_WORK_MODE falls through into the GET_WORK_MODE parsing. The -1 checks keep event
            // 107 set here instead of letting 108 overwrite it.
            case Constant.Command.SET_WORK_MODE: // switch work mode
                if (eventCallbackId == -1) {
                    eventCallbackId = 107;
                }
            case Constant.Command.GET_WORK_MODE: // get work mode
                if (eventCallbackId == -1) {
                    eventCallbackId = 108;
                }
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                int newMode = -1;
                if (bd.data.length >= 2) {
                    newMode = ByteUtils.toUnsigned(bd.data[1]);
                }
                // Any mode byte other than real-time is reported as file mode, including a missing
                // one (-1).
                Message.obtain(callbackHandler, eventCallbackId, errorCode, newMode == Constant.DrawingWorkingMode.MODE_REAL_TIME ? Constant.DrawingWorkingMode.MODE_REAL_TIME : Constant.DrawingWorkingMode.MODE_FIFE).sendToTarget();
                break;
            case Constant.Command.GET_BATTERY_INFO: // battery info
                eventCallbackId = 115;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                int batteryValue = -1;
                int charging = -1;
                if (bd.data.length >= 3) {
                    batteryValue = ByteUtils.toUnsigned(bd.data[1]);
                    charging = ByteUtils.toUnsigned(bd.data[2]);
                }
                Message.obtain(callbackHandler, eventCallbackId, errorCode, batteryValue, charging).sendToTarget();
                break;
            case Constant.Command.GET_STORAGE_INFO: // storage info
                eventCallbackId = 109;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                // Storage info needs 13 bytes: the result byte plus three 4-byte values at offsets
                // 1, 5 and 9. A shorter or failed answer is reported as FAILED in both arguments.
                // Here the raw byte is checked, not the mapped code.
                if (errorCode == 0 && bd.data.length >= 13) {
                    byte[] dataArray = new byte[4];
                    System.arraycopy(bd.data, 1, dataArray, 0, dataArray.length);
                    int devTotalBytes = (int) ByteUtils.readUnsignedInt(dataArray);
                    System.arraycopy(bd.data, 5, dataArray, 0, dataArray.length);
                    int usedBytes = (int) ByteUtils.readUnsignedInt(dataArray);
                    System.arraycopy(bd.data, 9, dataArray, 0, dataArray.length);
                    int pageCount = (int) ByteUtils.readUnsignedInt(dataArray);
                    Message msg = Message.obtain(callbackHandler, eventCallbackId, Constant.Result.SUCCESS, Constant.Result.SUCCESS);
                    Bundle b = new Bundle();
                    b.putInt("rc", Constant.Result.SUCCESS);
                    b.putInt("tbs", devTotalBytes);
                    b.putInt("ubs", usedBytes);
                    b.putInt("pc", pageCount);
                    msg.setData(b);
                    msg.sendToTarget();
                } else {
                    Message.obtain(callbackHandler, eventCallbackId, Constant.Result.FAILED, Constant.Result.FAILED).sendToTarget();
                }
                break;
            case Constant.Command.GET_VERSION: // device description info
                eventCallbackId = 116;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                int one = 0, two = 0, three = 0;
                // Bytes 1 to 3 are digit characters, and subtracting '0' turns 0x31 0x32 0x30 into
                // "1.2.0". A shorter answer gives "0.0.0". Byte 4 is the type code, and bytes 5
                // and 6 give the firmware code through readShort.
                if (bd.data.length >= 4) {
                    one = ByteUtils.toUnsigned(bd.data[1]) - '0';
                    two = ByteUtils.toUnsigned(bd.data[2]) - '0';
                    three = ByteUtils.toUnsigned(bd.data[3]) - '0';
                }
                StringBuilder sb = new StringBuilder();
                sb.append(one).append(".").append(two).append(".").append(three);
                int typeCode = 0;
                if (bd.data.length >= 5) {
                    typeCode = ByteUtils.toUnsigned(bd.data[4]);
                }
                int firmwareVersion = 0;
                if (bd.data.length >= 7) {
                    byte[] firmwareArr = new byte[2];
                    System.arraycopy(bd.data, 5, firmwareArr, 0, firmwareArr.length);
                    firmwareVersion = ByteUtils.readShort(firmwareArr);
                }
                // The capability flags are refreshed from every version answer, including one for
                // getDeviceDescInfo, before the event is posted. The 116 handler therefore already
                // sees this board's transProtocolSupported.
                securityConnSupported = isSecurityConnFirmware(sb.toString());
                transProtocolSupported = isTransProtocolFirmware(sb.toString());
                Message msg = Message.obtain(callbackHandler, eventCallbackId, errorCode, typeCode, sb.toString());
                Bundle b1 = new Bundle();
                b1.putInt("firmwareCode", firmwareVersion);
                msg.setData(b1);
                msg.sendToTarget();
                break;
            case Constant.Command.GET_DEV_NAME: // device name
                eventCallbackId = 123;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                if (errorCode != Constant.Result.SUCCESS) {
                    Message.obtain(callbackHandler, eventCallbackId, errorCode, errorCode).sendToTarget();
                } else {
                    // The name is every byte after the result byte up to dataLength, decoded with
                    // the platform's default charset.
                    byte[] nameBuf = new byte[bd.dataLength - 1];
                    System.arraycopy(bd.data, 1, nameBuf, 0, nameBuf.length);
                    String nameStr = new String(nameBuf);
                    Message.obtain(callbackHandler, eventCallbackId, errorCode, errorCode, nameStr).sendToTarget();
                }
                break;
            case Constant.Command.SET_DEV_NAME: // set device name
                eventCallbackId = 124;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                if (errorCode != Constant.Result.SUCCESS) {
                    Message.obtain(callbackHandler, eventCallbackId, errorCode, errorCode).sendToTarget();
                } else {
                    byte[] nameBuf = new byte[bd.dataLength - 1];
                    System.arraycopy(bd.data, 1, nameBuf, 0, nameBuf.length);
                    String nameStr = new String(nameBuf);
                    Message.obtain(callbackHandler, eventCallbackId, errorCode, errorCode, nameStr).sendToTarget();
                }
                break;
            case Constant.Command.PRE_CHECK_DFU_MODE: // request DFU mode
                eventCallbackId = 121;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                // arg2 is fixed at 2 so that event 121 treats this as the pre-check answer, which
                // on success leads to requestDfuMode.
                Message.obtain(callbackHandler, eventCallbackId, errorCode, 2).sendToTarget();
                break;
            case Constant.Command.SWITCH_DFU_MODE: // switch to DFU mode
                eventCallbackId = 122;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                Message.obtain(callbackHandler, eventCallbackId, errorCode, errorCode).sendToTarget();
                break;
            case Constant.Command.SLEEP: // sleep
                eventCallbackId = 127;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                Message.obtain(callbackHandler, eventCallbackId, errorCode, errorCode).sendToTarget();
                break;
            case Constant.Command.FORMAT_FLASH: // format flash
                eventCallbackId = 128;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                Message.obtain(callbackHandler, eventCallbackId, errorCode, errorCode).sendToTarget();
                break;
            case Constant.Command.REQUEST_SECURITY_STATE: // security state
                eventCallbackId = 138;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                // Each security answer in this group carries the result at offset 0 and a state
                // byte at offset 1. The state byte is passed as arg2, and the handlers go on with
                // a chain only when it is 0.
                int curState = ByteUtils.toUnsigned(bd.data[1]);
                Message.obtain(callbackHandler, eventCallbackId, errorCode, curState).sendToTarget();
                break;
            case Constant.Command.REQUEST_BIND_DEV: // bind device
                eventCallbackId = 139;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                curState = ByteUtils.toUnsigned(bd.data[1]);
                Message.obtain(callbackHandler, eventCallbackId, errorCode, curState).sendToTarget();
                break;
            case Constant.Command.REQUEST_BIND_UID: // bind uid
                eventCallbackId = 140;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                curState = ByteUtils.toUnsigned(bd.data[1]);
                Message.obtain(callbackHandler, eventCallbackId, errorCode, curState).sendToTarget();
                break;
            case Constant.Command.REQUEST_BIND_PWD: // bind password
                eventCallbackId = 141;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                curState = ByteUtils.toUnsigned(bd.data[1]);
                Message.obtain(callbackHandler, eventCallbackId, errorCode, curState).sendToTarget();
                break;
            case Constant.Command.REQUEST_VERIFY_OWNER: // verify owner
                eventCallbackId = 142;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                curState = ByteUtils.toUnsigned(bd.data[1]);
                Message.obtain(callbackHandler, eventCallbackId, errorCode, curState).sendToTarget();
                break;
            case Constant.Command.REQUEST_VERIFY_UID: // verify uid
                eventCallbackId = 143;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                curState = ByteUtils.toUnsigned(bd.data[1]);
                Message.obtain(callbackHandler, eventCallbackId, errorCode, curState).sendToTarget();
                break;
            case Constant.Command.REQUEST_VERIFY_PWD: // verify password
                eventCallbackId = 144;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                curState = ByteUtils.toUnsigned(bd.data[1]);
                Message.obtain(callbackHandler, eventCallbackId, errorCode, curState).sendToTarget();
                break;
            case Constant.Command.REQUEST_UNBIND_DEV: // unbind device
                eventCallbackId = 145;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                curState = ByteUtils.toUnsigned(bd.data[1]);
                Message.obtain(callbackHandler, eventCallbackId, errorCode, curState).sendToTarget();
                break;
            case Constant.Command.REQUEST_UNBIND_PWD: // unbind password
                eventCallbackId = 146;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                curState = ByteUtils.toUnsigned(bd.data[1]);
                Message.obtain(callbackHandler, eventCallbackId, errorCode, curState).sendToTarget();
                break;
            case Constant.Command.ACKNOWLEDGE_UNBIND_DEV: // unbind confirmed
                eventCallbackId = 147;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                curState = ByteUtils.toUnsigned(bd.data[1]);
                Message.obtain(callbackHandler, eventCallbackId, errorCode, curState).sendToTarget();
                break;
            case Constant.Command.REQUEST_SET_NICKNAME: // set nickname request
                eventCallbackId = 148;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                curState = ByteUtils.toUnsigned(bd.data[1]);
                Message.obtain(callbackHandler, eventCallbackId, errorCode, curState).sendToTarget();
                break;
            case Constant.Command.ACKNOWLEDGE_SET_NICKNAME: // nickname package acknowledged
                eventCallbackId = 149;
                // The nickname-package answer carries its result at offset 2 and its state at
                // offset 3, unlike the other security answers.
                errorCode = ByteUtils.toUnsigned(bd.data[2]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                curState = ByteUtils.toUnsigned(bd.data[3]);
                Message.obtain(callbackHandler, eventCallbackId, errorCode, curState).sendToTarget();
                break;
            case Constant.Command.REQUEST_TIMEOUT_DISCONNECT: // timeout disconnect
                eventCallbackId = 150;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                curState = ByteUtils.toUnsigned(bd.data[1]);
                Message.obtain(callbackHandler, eventCallbackId, errorCode, curState).sendToTarget();
                break;
            case Constant.Command.REQUEST_MODIFY_PWD: // modify password
                eventCallbackId = 151;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                curState = ByteUtils.toUnsigned(bd.data[1]);
                Message.obtain(callbackHandler, eventCallbackId, errorCode, curState).sendToTarget();
                break;
            case Constant.Command.ACKNOWLEDGE_MODIFY_PWD: // acknowledge modify password
                eventCallbackId = 152;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                curState = ByteUtils.toUnsigned(bd.data[1]);
                Message.obtain(callbackHandler, eventCallbackId, errorCode, curState).sendToTarget();
                break;
            case Constant.Command.REQUEST_TRANS_PROTOCOL: // transfer protocol
                eventCallbackId = 153;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                if (errorCode == Constant.Result.SUCCESS) {
                    // Bytes 1 to 4 are the short flag, short size, long flag and long size. Each
                    // size is one unsigned byte, so 255 at most. Long packages are turned on when
                    // the long flag byte is 0.
                    int shortPackageFlag = ByteUtils.toUnsigned(bd.data[1]);
                    shortPackageSize = ByteUtils.toUnsigned(bd.data[2]);
                    int longPackageFlag = ByteUtils.toUnsigned(bd.data[3]);
                    longPackageSize = ByteUtils.toUnsigned(bd.data[4]);
                    supportLongPackageProtocol = longPackageFlag == 0;
                    Log.i("ConnectionManagerImpl", "isTransProtocolFirmwareVersion: shortPackage = " + shortPackageFlag + ", longPackageFlag = " + longPackageFlag + ", supportLongPackageProtocol = " + supportLongPackageProtocol);
                }
                // The three-argument Message.obtain puts the result code in obj as an Integer. The
                // 153 handler reads only its Bundle.
                Message.obtain(callbackHandler, eventCallbackId, errorCode).sendToTarget();
                break;
            case Constant.Command.GET_PAGE: // page data
            case Constant.Command.GET_PAGE_LONG_PACKAGE: // page data with package size limit
                try {
                    eventCallbackId = 110;
                    bd.markEndTime();
                    // A page answer is laid out as result (1 byte), page index (4), page size (4),
                    // then the page bytes. On failure, only the index is read, when present.
                    errorCode = ByteUtils.toUnsigned(bd.data[0]);
                    if (errorCode != 0) {
                        int pIndex = -1;
                        if (bd.data.length >= 5) {
                            byte[] newPageArray = new byte[4];
                            System.arraycopy(bd.data, 1, newPageArray, 0, newPageArray.length);
                            pIndex = (int) ByteUtils.readUnsignedInt(newPageArray);
                            if (debugMode) {
                                String msg1 = DebugUtils.toHexString(bd.heads) + DebugUtils.toHexString(bd.data);
                                DebugUtils.saveData(msg1, getConnectedDevice().getName(), "page_" + pIndex + "_time_" + DebugUtils.formatTime(System.currentTimeMillis()) + "_" + "pressed");
                            }
                        }
                        Message message = Message.obtain(callbackHandler, eventCallbackId, errorCode, pIndex);
                        Bundle bundle = new Bundle();
                        bundle.putInt("rc", errorCode);
                        bundle.putInt("pi", pIndex);
                        message.setData(bundle);
                        message.sendToTarget();
                    } else {
                        pageIndex = -1;
                        pageSize = -1;
                        data = null;
                        if (bd.data.length >= 9) {
                            byte[] newPageArray = new byte[4];
                            System.arraycopy(bd.data, 1, newPageArray, 0, newPageArray.length);
                            pageIndex = (int) ByteUtils.readUnsignedInt(newPageArray);
                            if (debugMode) {
                                String msg1 = DebugUtils.toHexString(bd.heads) + DebugUtils.toHexString(bd.data);
                                DebugUtils.saveData(msg1, getConnectedDevice().getName(), "page_" + pageIndex + "_time_" + DebugUtils.formatTime(System.currentTimeMillis()) + "_" + "pressed");
                            }
                            System.arraycopy(bd.data, 5, newPageArray, 0, newPageArray.length);
                            pageSize = (int) ByteUtils.readUnsignedInt(newPageArray);
                            // The stated size must fit in the bytes after the 9-byte header. If it
                            // does not, the throw reaches the catch and the page is reported as
                            // FAILED.
                            if (pageSize < 0 || pageSize > bd.data.length - 9) {
                                throw new IllegalArgumentException("page size out of range: " + pageSize);
                            }
                            data = new byte[pageSize];
                            System.arraycopy(bd.data, 9, data, 0, data.length);
                            // With DataOptConfig.dataOpted on (set through setDataOpted), the page
                            // bytes go through bd.createFullData before delivery.
                            if (DataOptConfig.dataOpted) {
                                data = bd.createFullData(data);
                            }
                            // An empty result for a page that stated a non-zero size is reported
                            // as FAILED, with the response length. A page of size 0 is reported as
                            // a success with no bytes.
                            if (data == null || data.length == 0) {
                                if (pageSize > 0) {
                                    int progress = bd.getProgress();
                                    Message.obtain(callbackHandler, 119, progress, bd.dataLength, bd.dataLength).sendToTarget();
                                    Message message = Message.obtain(callbackHandler, eventCallbackId, Constant.Result.FAILED, Constant.Result.FAILED);
                                    Bundle b = new Bundle();
                                    b.putInt("rc", Constant.Result.FAILED);
                                    b.putInt("pi", pageIndex);
                                    b.putInt("ps", bd.dataLength);
                                    message.setData(b);
                                    message.sendToTarget();
                                    break;
                                }
                            }
                        }
                        int progress = bd.getProgress();
                        Message.obtain(callbackHandler, 119, progress, bd.dataLength, bd.dataLength).sendToTarget();
                        Message message = Message.obtain(callbackHandler, eventCallbackId, Constant.Result.SUCCESS, Constant.Result.SUCCESS);
                        Bundle bundle = new Bundle();
                        bundle.putInt("rc", errorCode);
                        bundle.putInt("pi", pageIndex);
                        bundle.putInt("ps", data != null ? data.length : 0);
                        // Set before the message is sent, so the handler finds the bytes when it
                        // runs event 110.
                        pendingPageData = data;
                        message.setData(bundle);
                        message.sendToTarget();
                        // For each delivered page, a toast is posted on the main thread showing
                        // the transfer time from markEndTime and getDuration.
                        final long time = bd.getDuration();
                        callbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "trans time is : " + time, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Throwable e) {//如果出现异常 扔回出错的消息
                    // pageIndex holds whatever was parsed before the failure, or -1. The total
                    // length is reported as the page size.
                    int progress = bd.getProgress();
                    Message.obtain(callbackHandler, 119, progress, bd.dataLength, bd.dataLength).sendToTarget();
                    Message message = Message.obtain(callbackHandler, eventCallbackId, Constant.Result.FAILED, Constant.Result.FAILED);
                    Bundle bundle = new Bundle();
                    bundle.putInt("rc", Constant.Result.FAILED);
                    bundle.putInt("pi", pageIndex);
                    bundle.putInt("ps", bd.dataLength);
                    message.setData(bundle);
                    message.sendToTarget();
                }
                break;
            case Constant.Command.GET_PAGE_SIZE: // page data size
                eventCallbackId = 111;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                // A failure carries the page index only when at least 5 bytes came back. A success
                // reads the index at offset 1 and the size at offset 5, and sends the size as arg2
                // and the index as obj.
                if (errorCode != 0) {
                    pageIndex = -1;
                    if (bd.data.length >= 5) {
                        byte[] newPageArray = new byte[4];
                        System.arraycopy(bd.data, 1, newPageArray, 0, newPageArray.length);
                        pageIndex = (int) ByteUtils.readUnsignedInt(newPageArray);
                    }
                    Message.obtain(callbackHandler, eventCallbackId, errorCode, pageIndex).sendToTarget();
                } else {
                    byte[] newPageArray = new byte[4];
                    System.arraycopy(bd.data, 1, newPageArray, 0, newPageArray.length);
                    pageIndex = (int) ByteUtils.readUnsignedInt(newPageArray);
                    System.arraycopy(bd.data, 5, newPageArray, 0, newPageArray.length);
                    pageSize = (int) ByteUtils.readUnsignedInt(newPageArray);
                    Message.obtain(callbackHandler, eventCallbackId, Constant.Result.SUCCESS, pageSize, pageIndex).sendToTarget();
                }
                break;
            case Constant.Command.CANCEL_NOTE_SYNC: { // cancel note sync
                Log.e("ConnectionManagerImpl", "handleResponseData: Constant.Command.CANCEL_NOTE_SYNC");
                eventCallbackId = 114;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                pageIndex = -1;
                if (bd.data.length >= 5) {
                    byte[] newPageArray = new byte[4];
                    System.arraycopy(bd.data, 1, newPageArray, 0, newPageArray.length);
                    pageIndex = (int) ByteUtils.readUnsignedInt(newPageArray);
                }
                // Only a successful cancel answer sets syncCancelled and drops the partial page.
                // The write path in onCharacteristicWrite may already have done both.
                if (errorCode == Constant.Result.SUCCESS) {
                    syncCancelled = true;
                    if (longPackageAssembler != null) {
                        longPackageAssembler = null;
                    }
                }
                Message.obtain(callbackHandler, eventCallbackId, errorCode, pageIndex).sendToTarget();
            }
            break;
            case Constant.Command.DATA_TRANS_TYPE: // data transfer type
                eventCallbackId = 126;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                if (errorCode != Constant.Result.SUCCESS) {
                    Message.obtain(callbackHandler, eventCallbackId, errorCode, errorCode).sendToTarget();
                } else {
                    int type = ByteUtils.toUnsigned(bd.data[1]);
                    Message.obtain(callbackHandler, eventCallbackId, errorCode, type, type).sendToTarget();
                }
                break;
            case Constant.Command.NEW_PAGE:
                eventCallbackId = 117;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                pageIndex = -1;
                if (bd.data.length >= 5) {
                    byte[] newPageArray = new byte[4];
                    System.arraycopy(bd.data, 1, newPageArray, 0, newPageArray.length);
                    pageIndex = (int) ByteUtils.readUnsignedInt(newPageArray);
                }
                Message.obtain(callbackHandler, eventCallbackId, errorCode, pageIndex).sendToTarget();
                break;
            case Constant.Command.CLEAN_PAGE:
                eventCallbackId = 118;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                pageIndex = -1;
                if (bd.data.length >= 5) {
                    byte[] cleanPageArray = new byte[4];
                    System.arraycopy(bd.data, 1, cleanPageArray, 0, cleanPageArray.length);
                    pageIndex = (int) ByteUtils.readUnsignedInt(cleanPageArray);
                }
                Message.obtain(callbackHandler, eventCallbackId, errorCode, pageIndex).sendToTarget();
                break;
            case Constant.Command.DELETE_PAGE: { // remove page
                eventCallbackId = 112;
                errorCode = ByteUtils.toUnsigned(bd.data[0]);
                errorCode = errorCode == 0 ? Constant.Result.SUCCESS : errorCode;
                pageIndex = -1;
                if (bd.data.length >= 5) {
                    byte[] cleanPageArray = new byte[4];
                    System.arraycopy(bd.data, 1, cleanPageArray, 0, cleanPageArray.length);
                    pageIndex = (int) ByteUtils.readUnsignedInt(cleanPageArray);
                }
                Message.obtain(callbackHandler, eventCallbackId, errorCode, pageIndex).sendToTarget();
            }
            break;
            case Constant.Command.DELETE_ALL_PAGE: // remove all pages
                eventCallbackId = 113;
                data = bd.data;
                errorCode = ByteUtils.toUnsigned(data[0]);
                // The raw byte is checked, so any non-zero code is passed unchanged in both
                // arguments.
                if (errorCode != 0) {
                    Message.obtain(callbackHandler, eventCallbackId, errorCode, errorCode).sendToTarget();
                } else {
                    Message.obtain(callbackHandler, eventCallbackId, Constant.Result.SUCCESS, Constant.Result.SUCCESS).sendToTarget();
                }
                break;
        }
    }

    @Override
    public void destroy() {
        disconnectDevice();
        resetScanState();
        unregisterStateReceiver();
        stopWorkerThread();

        context = null;
        serviceConnectionListener = null;
        drawingBusinessListener = null;
        eventCharacteristic = null;
        pushEventListener = null;
        drawingDataListener = null;

        progressListener = null;
        updateListener = null;
        securityConnListener = null;

        bleDevices.clear();
    }

    @Override
    public void disconnectDevice() {
        synchronized (ConnectionManagerImpl.this) {
            if (gatt != null) {
                gatt.disconnect();
                gatt = null;
                if (connectionState != BluetoothProfile.STATE_DISCONNECTED)
                    setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
                resetState();
            }
        }
    }

    /**
     * Drops everything tied to one connection. Clearing sendingCommand means no stale Bundle can
     * pair with a later answer. Clearing the assemblers and the cancel flag means the next sync
     * starts fresh. Any name search is ended too.
     */
    void resetState() {
        realtimeDataCharacteristic = null;
        smallDataCharacteristic = null;
        bigDataCharacteristic = null;

        writeCmdCharacteristic = null;
        eventCharacteristic = null;
        transferService = null;

        sendingCommand = null;
        targetDevName = "";

        pendingNotifyCharacteristics.clear();
        longPackageAssembler = null;
        shortPackageAssembler = null;
        syncCancelled = false;

        resetScanState();
    }

    /**
     * Ends a name search but leaves the DFU search state alone; stopLeScan clears that itself.
     */
    private void resetScanState() {
        targetDevName = "";
        scanningByName = false;
        foundDevicesByName.clear();
        scanStartTime = 0;
        scanTimeout = 0;
    }

    private void unregisterStateReceiver() {
        if (context != null) {
            try {
                context.unregisterReceiver(bluetoothStateReceiver);
            } catch (Exception e) {
                Log.e("ConnectionManagerImpl", "unregisterBluetoothStateReceiver: ", e);
            }
        }
    }

    private void stopWorkerThread() {
        // Quitting the looper discards messages still queued. The handler is nulled along with the
        // thread.
        if (gattWorkerThread != null && gattWorkerThread.isAlive()) {
            gattWorkerThread.quit();
            gattWorkerThread = null;
            gattWorkerHandler = null;
        }
    }

    @Override
    public int getRyConnectionState() {
        return connectionState;
    }

    @Override
    public boolean startScanRyDrawingDevice() {
        // Default scan period of 10 seconds for transfer-service boards.
        return startScanRyDrawingDevice(10000);
    }

    @Override
    public boolean startScanRyDrawingDevice(int peroid) {
        return startLeScan(transferServiceUuids, peroid);
    }

    /**
     * Reports the start (event 100) and arms a timer that calls stopLeScan after the period, in
     * milliseconds. Returns true whenever the adapter exists, even if the platform scan call
     * throws, which is only logged.
     */
    private boolean startLeScan(UUID[] uuids, final int peroid) {

        ensureAdapter();

        if (scanning) return true;

        callbackHandler.sendEmptyMessage(100);
        callbackHandler.postDelayed(scanPeriodEnd = new Runnable() {
            @Override
            public void run() {
                stopLeScan();
            }
        }, peroid);
        scanning = true;
        // A reference comparison, so only the transferServiceUuids array itself turns on
        // advertisement filtering. A copy with the same UUIDs would be passed to the system filter
        // instead.
        filterByUuid = uuids == transferServiceUuids;
        try {
            // the transfer service is matched in the scan callback instead of by the system filter
            bluetoothAdapter.startLeScan(filterByUuid ? null : uuids, leScanCallback);
        } catch (Exception e) {
            Log.e("ConnectionManagerImpl", e.getMessage());
        }

        return true;
    }

    private void ensureAdapter() {
        if (bluetoothAdapter == null) {
            throw new RuntimeException("bluetooth adapter can not be null!! Please check if called the init() method.");
        }
    }

    @Override
    public void stopLeScan() {
        try {
            ensureAdapter();
            if (scanning) {
                scanning = false;
                callbackHandler.removeCallbacks(scanPeriodEnd);
                callbackHandler.removeMessages(101);
                callbackHandler.sendEmptyMessage(101);
                resetScanState();
                scanningDfu = false;
                foundDfuDevices.clear();
                if (!skipStopLeScan && bluetoothAdapter != null) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean startScanAllLeDevice() {
        // Scans every LE device for 10 seconds with no UUID filter and no advertisement parsing.
        return startLeScan(null, 10000);
    }

    @Override
    public boolean startScanAllLeDevice(int peroid) {
        return startLeScan(null, peroid);
    }

    @Override
    public boolean startScanDFUDevice(int peroid) {
        // Filters at the system level on the DFU service UUID. Results go to checkFoundDfuDevice
        // only while scanningDfu is set, and to the scan listener otherwise.
        return startLeScan(dfuServiceUuids, peroid);
    }

    @Override
    public void switchToDFUMode(IUpdateListener listener) {
        updateListener = listener;
        if (updateListener != null) {
            sendCommand(Constant.Command.PRE_CHECK_DFU_MODE, null, 121, null);
            Message.obtain(callbackHandler, 121, Constant.Result.SUCCESS, 1).sendToTarget();
        }
    }

    /**
     * The only command whose write result and extra data are tracked. Each accepted write replaces
     * it, and resetState or a failed write clears it.
     */
    private CommandPacket sendingCommand = null;

    /**
     * Returns without any event when no write characteristic is cached, that is, before setup has
     * found the service or after a reset. An Integer extra becomes the int extra and a String the
     * string extra. Any other object, such as a Bundle, becomes the object extra that
     * getCommandExtra reads back.
     */
    private void sendCommand(byte cmd, byte[] data, int callbackEventId, Object extraData) {
        if (writeCmdCharacteristic == null) {
            return;
        }
        CommandPacket.Builder builder = new CommandPacket.Builder();
        CommandPacket command = builder.setCommand(cmd).setData(data).build();
        command.setCallbackEventId(callbackEventId);

        if (extraData != null) {
            if (extraData instanceof Integer) {
                command.setIntExtraData((int) extraData);
            } else if (extraData instanceof String) {
                command.setStringExtraData((String) extraData);
            } else {
                command.setExtraData(extraData);
            }
        }
        writeCmdCharacteristic.setValue(command.toBytes());
        // An accepted write becomes sendingCommand, replacing the previous one. A refused write
        // posts FAILED straight to the callback event, along with the object extra.
        boolean result = gatt.writeCharacteristic(writeCmdCharacteristic);
        if (result) {
            sendingCommand = command;
        } else {
            Message.obtain(callbackHandler, command.getCallbackEventId(), Constant.Result.FAILED, Constant.Result.FAILED, command.getExtraData()).sendToTarget();
        }
    }

    /**
     * Sends the switch command. After 300 ms it also posts a successful event 122 of its own,
     * which starts the disconnect and the DFU scan whether or not the board's answer has arrived.
     */
    void requestDfuMode() {
        sendCommand(Constant.Command.SWITCH_DFU_MODE, null, 122, null);
        callbackHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Message.obtain(callbackHandler, 122, Constant.Result.SUCCESS, Constant.Result.SUCCESS).sendToTarget();
            }
        }, 300);
    }

    @Override
    public void connectDeviceByName(String devName, int timeout) {
        if (TextUtils.isEmpty(devName)) return;
        if (timeout <= 0) {
            timeout = 10 * 1000;
        }
        if (isLeScanning()) {
            stopLeScan();
        }
        startNameSearch(devName, timeout);
        startScanRyDrawingDevice(timeout);
        callbackHandler.sendMessageDelayed(Message.obtain(callbackHandler, 105, devName), timeout);
    }

    @Override
    public boolean isLeScanning() {
        return scanning;
    }

    private void startNameSearch(String devName, int timeout) {
        targetDevName = devName;
        scanningByName = true;
        foundDevicesByName.clear();
        scanStartTime = System.currentTimeMillis();
        scanTimeout = timeout;
    }

    @Override
    public void connectDevice(BluetoothDevice device) {
        connectToDevice(device);
    }

    /**
     * Silently ignores a null device, a missing context and a connect already in progress. Any
     * previous GATT handle is closed first. autoConnect false makes a single direct attempt.
     * CONNECTING is reported only when connectGatt returned a handle.
     */
    private void connectToDevice(BluetoothDevice device) {
        if (device == null || context == null) {
            return;
        }

        if (connectionState == BluetoothProfile.STATE_CONNECTING) {
            return;
        }

        if (gatt != null) {
            gatt.close();
        }
        gatt = device.connectGatt(context, false, gattCallback);
        if (gatt != null) {
            setConnectionState(BluetoothProfile.STATE_CONNECTING);
        }
    }

    @Override
    public boolean isSupportBle() {
        // Throws before init, because ensureAdapter runs first.
        ensureAdapter();
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @Override
    public boolean isBluetoothEnable() {
        ensureAdapter();
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Checks each new scan result against the wanted name. A match stops the scan, connects and
     * cancels the timeout event. A non-match is remembered, unless the timeout has already passed,
     * in which case the search ends without a match.
     */
    private void checkFoundDeviceByName(BluetoothDevice device) {
        if (scanningByName && !foundDevicesByName.contains(device)) {
            String devName = device.getName();
            // Names of 11 or more characters are cut to their first 11 and tested as a prefix of
            // the target. For example, an advertised "SKETCH-00A1B2C" becomes "SKETCH-00A1B",
            // which matches the target "SKETCH-00A1B2C9". Shorter names are also tested as a
            // prefix.
            if (devName.length() >= 11) {
                devName = devName.substring(0, 11);
            }
            if (targetDevName.startsWith(devName)) {
                stopLeScan();
                connectToDevice(device);
                callbackHandler.removeMessages(105);
            } else {
                // The timeout is checked only when a device that does not match arrives. Ending
                // the search here also removes event 105, so no timeout callback follows.
                if (System.currentTimeMillis() - scanStartTime >= scanTimeout) {
                    stopLeScan();
                    callbackHandler.removeMessages(105);
                    return;
                }
                foundDevicesByName.add(device);
            }
        }
    }

    /**
     * Looks for the old board, now advertising the DFU service, by name. A name cut to 11
     * characters must be a prefix of the old board's name. A shorter name must equal it exactly. A
     * match is reported as step 4 of event 121 and cancels the no-device event 125.
     */
    private void checkFoundDfuDevice(BluetoothDevice device) {
        if (scanningDfu && !foundDfuDevices.contains(device)) {
            String lastName = lastDevice != null ? lastDevice.getName() : "null";
            String foundName = device.getName();
            Log.d("ConnectionManagerImpl", "checkAutoFoundDFUDevice: last dev name = " + lastName + ", found dev name = " + foundName);

            boolean getTarget = false;
            if (lastDevice != null && device.getName() != null) {
                String newDevName = device.getName();
                if (newDevName.length() > 11) {
                    newDevName = newDevName.substring(0, 11);
                }
                if (newDevName.length() == 11) {
                    //lastDevice truncated name length maybe greater than 11
                    if (lastDevice.getName().startsWith(newDevName)) {
                        getTarget = true;
                    }
                } else {
                    if (lastDevice.getName().equals(newDevName)) {
                        getTarget = true;
                    }
                }
            }

            if (getTarget) {
                stopLeScan();
                callbackHandler.removeMessages(125);
                Message.obtain(callbackHandler, 121, Constant.Result.SUCCESS, 4, device).sendToTarget();

                scanningDfu = false;
                foundDfuDevices.clear();
            } else {
                foundDfuDevices.add(device);
            }
        }
    }

    @Override
    public void switchToRealTimeMode() {
        // Both mode switches use SET_WORK_MODE with a one-byte mode argument, and both answer
        // through event 107.
        sendCommand(Constant.Command.SET_WORK_MODE, new byte[]{Constant.DrawingWorkingMode.MODE_REAL_TIME}, 107, null);
    }

    @Override
    public void switchToFilesSyncMode() {
        sendCommand(Constant.Command.SET_WORK_MODE, new byte[]{Constant.DrawingWorkingMode.MODE_FIFE}, 107, null);
    }

    @Override
    public void getDeviceWorkMode() {
        sendCommand(Constant.Command.GET_WORK_MODE, null, 108, null);
    }

    @Override
    public void getDeviceStorageInfo() {
        sendCommand(Constant.Command.GET_STORAGE_INFO, null, 109, null);
    }

    @Override
    public void syncPageData(int pageIndex, OnProgressChangeListener listener) {
        startSyncPage(pageIndex, listener, false);
    }

    @Override
    public void syncPageDataShortPackage(int pageIndex, OnProgressChangeListener listener) {
        startSyncPage(pageIndex, listener, true);
    }

    /**
     * A sync left flagged as cancelled is cleared first, along with its partial page. A page still
     * being assembled blocks the request. Long mode sends the page index and long package size as
     * two ints; short mode sends only the index.
     */
    private void startSyncPage(int pageIndex, OnProgressChangeListener listener, boolean forceShortPackage) {
        if (syncCancelled) {
            syncCancelled = false;
            longPackageAssembler = null;
        }
        if (longPackageAssembler != null) {
            return;
        }
        Log.i("ConnectionManagerImpl", "syncPageData: supportLongPackageProtocol = " + supportLongPackageProtocol + ", forceShortPackage = " + forceShortPackage);
        this.forceShortPackage = forceShortPackage;
        if (isLongPackageMode()) {
            // The page index rides as the int extra, so a failed write reports it in arg2 of event
            // 110.
            sendCommand(Constant.Command.GET_PAGE_LONG_PACKAGE, ByteUtils.intsToBytes(new int[]{pageIndex, longPackageSize}), 110, pageIndex);
        } else {
            sendCommand(Constant.Command.GET_PAGE, ByteUtils.intToBytes(pageIndex), 110, pageIndex);
        }
        // The progress listener is stored only after the request is written. Every later progress
        // event and cancel notice goes to it.
        progressListener = listener;
    }

    @Override
    public void getPageDataSize(int pageIndex) {
        sendCommand(Constant.Command.GET_PAGE_SIZE, ByteUtils.intToBytes(pageIndex), 111, pageIndex);
    }

    @Override
    public void removePage(int pageIndex) {
        sendCommand(Constant.Command.DELETE_PAGE, ByteUtils.intToBytes(pageIndex), 112, pageIndex);
    }

    @Override
    public void removeAllPage() {
        sendCommand(Constant.Command.DELETE_ALL_PAGE, null, 113, null);
    }

    @Override
    public void cancelSyncFile() {
        sendCommand(Constant.Command.CANCEL_NOTE_SYNC, null, 114, null);
    }

    @Override
    public void getBatteryInfo() {
        sendCommand(Constant.Command.GET_BATTERY_INFO, null, 115, null);
    }

    @Override
    public void getDeviceDescInfo() {
        sendCommand(Constant.Command.GET_VERSION, null, 116, null);
    }

    @Override
    public void newPage() {
        sendCommand(Constant.Command.NEW_PAGE, null, 117, null);
    }

    @Override
    public void cleanPage() {
        sendCommand(Constant.Command.CLEAN_PAGE, null, 118, null);
    }

    @Override
    public BluetoothDevice getConnectedDevice() {
        // Returns the device only when the state is CONNECTED, which setup reaches after the
        // version (and transfer-protocol) answer, not at the GATT connect itself.
        if (gatt != null && getRyConnectionState() == BluetoothGatt.STATE_CONNECTED) {
            return gatt.getDevice();
        }
        return null;
    }

    @Override
    public void getDataTransType() {
        sendCommand(Constant.Command.DATA_TRANS_TYPE, null, 126, null);
    }

    @Override
    public void sleep() {
        sendCommand(Constant.Command.SLEEP, null, 127, null);
    }

    @Override
    public void formatFlash() {
        sendCommand(Constant.Command.FORMAT_FLASH, null, 128, null);
    }

    @Override
    public void enableDebugMode(boolean enable) {
        debugMode = enable;
    }

    @Override
    public void setDataOpted(boolean value) {
        DataOptConfig.dataOpted = value;
    }

    @Override
    public boolean getDataOpted() {
        return DataOptConfig.dataOpted;
    }

    @Override
    public void setPushEventListener(IPushEventListener l) {
        pushEventListener = l;
    }

    @Override
    public void setDrawingBusinessListener(IDrawingBusinessListener l) {
        drawingBusinessListener = l;
    }

    @Override
    public void setLeScanListener(IScanListener l) {
        scanListener = l;
    }

    @Override
    public void setDrawingDataListener(IDrawingDataListener l) {
        drawingDataListener = l;
    }

    @Override
    public void setRyDrawingServiceConnectionListener(IDrawingServiceConnectionListener l) {
        serviceConnectionListener = l;
    }

    private boolean couldUseUuidFilter = false;

    @Override
    public boolean setCouldUserUuidFilter(boolean couldUse) {
        couldUseUuidFilter = couldUse;
        return couldUseUuidFilter;
    }

    /**
     * True for the listed versions and for any "1.2." version string.
     */
    private boolean isSecurityConnFirmware(String version) {
        Log.i("ConnectionManagerImpl", "isSecurityConnFirmwareVersion: version = " + version);
        return "1.0.9".equals(version) || "1.1.0".equals(version) || "1.2.0".equals(version) || "1.3.0".equals(version) || !TextUtils.isEmpty(version) && version.startsWith("1.2.");
    }

    /**
     * "1.2.0" and "1.3.0" are accepted by name. Any other version is accepted when its digits
     * joined without dots exceed 110: "1.1.1" gives 111 and qualifies, while "1.1.0" gives 110 and
     * "1.0.9" gives 109 and do not.
     */
    private boolean isTransProtocolFirmware(String version) {
        int versionCode = versionToCode(version);
        Log.i("ConnectionManagerImpl", "isTransProtocolFirmwareVersion: version = " + version + ", versionCode = " + versionCode);
        return "1.2.0".equals(version) || "1.3.0".equals(version) || versionCode > 110;
    }

    /**
     * Removes the dots and parses what is left, so "1.2.10" becomes 1210. A string with anything
     * but digits left over throws NumberFormatException.
     */
    private int versionToCode(String versionName) {
        String clearVerName = versionName.replaceAll("\\.", "");
        int result = Integer.parseInt(clearVerName);
        return result;
    }

    @Override
    public boolean doesSupportSecurityConnection() {
        return securityConnSupported;
    }

    @Override
    public void setSecurityConnListener(ISecurityConnListener l) {
        securityConnListener = l;
    }

    @Override
    public void requestSecurityState() {
        sendCommand(Constant.Command.REQUEST_SECURITY_STATE, null, 138, null);
    }

    @Override
    public void requestBindDevice(String uid, String pwd) {
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(pwd)) {
            Log.e("ConnectionManagerImpl", "requestBindUid: uid is null");
            return;
        }
        Bundle b = new Bundle();
        b.putByte("cmd", Constant.Command.REQUEST_BIND_DEV);
        b.putString("uid", uid);
        b.putString("pwd", pwd);
        sendCommand(Constant.Command.REQUEST_BIND_DEV, null, 139, b);
    }

    @Override
    public void requestBindUid(String uid) {
        if (TextUtils.isEmpty(uid)) {
            Log.e("ConnectionManagerImpl", "requestBindUid: uid is null");
            return;
        }
        Bundle b = new Bundle();
        b.putByte("cmd", Constant.Command.REQUEST_BIND_UID);
        b.putString("uid", uid);
        sendCommand(Constant.Command.REQUEST_BIND_DEV, null, 139, b);
    }

    @Override
    public void requestBindPwd(String pwd) {
        if (TextUtils.isEmpty(pwd)) {
            Log.e("ConnectionManagerImpl", "requestBindPwd: pwd is null");
            return;
        }
        Bundle b = new Bundle();
        b.putByte("cmd", Constant.Command.REQUEST_BIND_PWD);
        b.putString("pwd", pwd);
        sendCommand(Constant.Command.REQUEST_BIND_DEV, null, 139, b);
    }

    @Override
    public void requestVerifyUid(String uid) {
        if (TextUtils.isEmpty(uid)) {
            Log.e("ConnectionManagerImpl", "requestVerifyUid: uid is null");
            return;
        }
        Bundle b = new Bundle();
        b.putByte("cmd", Constant.Command.REQUEST_VERIFY_UID);
        b.putString("uid", uid);
        sendCommand(Constant.Command.REQUEST_VERIFY_OWNER, null, 142, b);
    }

    @Override
    public void requestVerifyPwd(String pwd) {
        if (TextUtils.isEmpty(pwd)) {
            Log.e("ConnectionManagerImpl", "requestVerifyPwd: pwd is null");
            return;
        }
        Bundle b = new Bundle();
        b.putByte("cmd", Constant.Command.REQUEST_VERIFY_PWD);
        b.putString("pwd", pwd);
        sendCommand(Constant.Command.REQUEST_VERIFY_OWNER, null, 142, b);
    }

    @Override
    public void requestUnbindDevice(String pwd) {
        if (TextUtils.isEmpty(pwd)) {
            Log.e("ConnectionManagerImpl", "requestUnbindDevice: pwd is null");
            return;
        }
        Bundle b = new Bundle();
        b.putByte("cmd", Constant.Command.REQUEST_UNBIND_PWD);
        b.putString("pwd", pwd);
        sendCommand(Constant.Command.REQUEST_UNBIND_DEV, null, 145, b);
    }

    @Override
    public void requestSetNickName(String nickname) {
        if (TextUtils.isEmpty(nickname)) {
            Log.e("ConnectionManagerImpl", "requestSetNickName: nickname is null");
            return;
        }
        Log.i("ConnectionManagerImpl", "requestSetNickName: nickname is " + nickname);
        Bundle b = new Bundle();
        b.putByte("cmd", Constant.Command.ACKNOWLEDGE_SET_NICKNAME);
        try {
            byte[] nameBuf = nickname.getBytes("UTF-8");
            b.putByteArray("uid", nameBuf);
            sendCommand(Constant.Command.REQUEST_SET_NICKNAME, null, 148, b);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // 11-byte package: [pkgNum, pkgIdx + 1, up to 9 name bytes], unused tail filled with 0xFF
    private byte[] buildNamePackage(byte pkgNum, byte pkgIdx, byte[] nameBuf) {
        // Example: slice 2 of a 20-byte name starts at offset 18 and holds 2 name bytes in
        // positions 2 and 3. The remaining 7 positions, 4 to 10, are set to 0xFF, and the header
        // is [3, 3].
        byte[] data = new byte[11];
        int offset = 9 * pkgIdx;
        int realNameLen = nameBuf.length - offset;
        if (realNameLen > 9) {
            realNameLen = 9;
        }
        if (realNameLen > 0) {
            data[0] = pkgNum;
            data[1] = (byte) (pkgIdx + 1);
            System.arraycopy(nameBuf, offset, data, 2, realNameLen);
        }
        int bufLen = 9 - realNameLen;
        if (bufLen > 0) {
            for (int i = 1; i <= bufLen; i++) {
                data[data.length - i] = (byte) 0xFF;
            }
        }
        return data;
    }

    @Override
    public void requestTimeoutDisconnect() {
        sendCommand(Constant.Command.REQUEST_TIMEOUT_DISCONNECT, null, 150, null);
    }

    @Override
    public void requestModifyPwd(String pwd) {
        if (TextUtils.isEmpty(pwd)) {
            Log.e("ConnectionManagerImpl", "requestModifyPwd: pwd is null");
            return;
        }
        try {
            String encText = encodeCredential(pwd);
            sendCommand(Constant.Command.REQUEST_MODIFY_PWD, encText.getBytes("UTF8"), 151, null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void acknowledgeModifyPwd(String pwd) {
        if (TextUtils.isEmpty(pwd)) {
            Log.e("ConnectionManagerImpl", "acknowledgeModifyPwd: pwd is null");
            return;
        }
        try {
            String encText = encodeCredential(pwd);
            sendCommand(Constant.Command.ACKNOWLEDGE_MODIFY_PWD, encText.getBytes("UTF8"), 152, null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<PointData.Point> parseRawDataToPointList(byte[] data) {
        if (data != null && data.length > 0) {
            int pointLength = 10;
            int length = data.length;

            List<PointData.Point> pointList = new ArrayList<>(data.length / pointLength + 1);
            PointData.Point point;
            byte[] temp = new byte[pointLength];
            int readStart = 0;
            while (readStart + pointLength <= length) {
                System.arraycopy(data, readStart, temp, 0, pointLength);
                readStart += pointLength;
                point = PointData.parseData(temp);
                if (point != null) {
                    pointList.add(point);
                }
            }
            return pointList;
        }
        return null;
    }

    @Override
    public DfuController startUpdate(String deviceName, String macAddress, String path) {
        if (TextUtils.isEmpty(macAddress) || TextUtils.isEmpty(path)) {
            return null;
        }
        final DfuServiceInitiator starter = new DfuServiceInitiator(macAddress)
                .setDeviceName(deviceName)
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                .setPacketsReceiptNotificationsValue(12)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        starter.setZip(null, path);
        return starter.start(context, DfuService.class);
    }

    @Override
    public void registerProgressListener(DfuProgressListener l) {
        if (l == null) {
            return;
        }
        DfuServiceListenerHelper.registerProgressListener(context, l);
    }

    @Override
    public void unregisterProgressListener(DfuProgressListener l) {
        if (l == null) {
            return;
        }
        DfuServiceListenerHelper.unregisterProgressListener(context, l);
    }

    @Override
    public BleDevice getConnectedBleDevice() {
        BluetoothDevice dev = getConnectedDevice();
        return getBleDevice(dev);
    }

    @Override
    public BleDevice getBleDevice(BluetoothDevice dev) {
        return dev != null ? bleDevices.get(dev) : null;
    }

    /**
     * Called on every report of the DISCONNECTED state. It marks every cached BleDevice
     * disconnected, not just the one that was connected.
     */
    private void resetDeviceConnModes() {
        for (BleDevice device : bleDevices.values()) {
            setDeviceConnMode(device, BleDevice.CONN_MODE_DISCONN);
        }
    }

    private void setDeviceConnMode(BleDevice device, int mode) {
        if (device != null) {
            device.setConnMode(mode);
        }
    }

    /**
     * The old and new states are posted as event 103 before the field changes, so arg1 is the old
     * state and arg2 the new one.
     */
    private void setConnectionState(int state) {
        Message.obtain(callbackHandler, 103, connectionState, state).sendToTarget();
        connectionState = state;
        if (state == BluetoothProfile.STATE_DISCONNECTED) {
            resetDeviceConnModes();
        }
    }

    /**
     * Long packages are used only when the board's transfer-protocol answer allowed them and the
     * current sync did not force short packages.
     */
    private boolean isLongPackageMode() {
        return supportLongPackageProtocol && !forceShortPackage;
    }

    private int getPackageSize() {
        return isLongPackageMode() ? longPackageSize : shortPackageSize;
    }
}
