package com.calnefen.drawinglib.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calnefen.drawinglib.Constant;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Stands in for the drawing pen, a device that is not rebuilt here. It sits on Robolectric's
 * Bluetooth shadows and speaks the pen's side of the protocol from the plain state its caller
 * sets: it advertises, accepts the GATT connection the library opens, answers each command after
 * the write has returned, sends stored pages in pieces, keeps the owner and the nickname, and
 * pushes live points and events when asked. It runs on the main looper, like a link whose
 * answers arrive later: runFor lets that time pass.
 * In its boot loader it offers the Secure DFU service and takes a firmware from the Nordic DFU
 * library: an init packet, whose first 4 bytes (little-endian) give the firmware's size here,
 * then the firmware in objects. Once that many bytes are executed it runs the new firmware.
 */
public class StandInPen {
    private static final UUID OTHER_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final Object PIECES = new Object();
    private static final UUID DFU_CONTROL_POINT_UUID = UUID.fromString("8EC90001-F315-4F60-9FB8-838830DAEA50");
    private static final UUID DFU_PACKET_UUID = UUID.fromString("8EC90002-F315-4F60-9FB8-838830DAEA50");
    /** The largest object of each type the boot loader takes: 1 the init packet, 2 the firmware. */
    private static final int[] MAX_OBJECT_SIZE = {0, 256, 4096};

    public String version = "1.2.0";
    public int typeCode = 1;
    public int firmwareCode = 0x0102;
    public int battery = 80;
    public boolean charging = false;
    public int totalBytes = 1024 * 1024;
    public int usedBytes = 0;
    /** Stored pages by index; the last one is the current page. */
    public final TreeMap<Integer, byte[]> pages = new TreeMap<>();
    public int workMode = Constant.DrawingWorkingMode.MODE_REAL_TIME;
    public int dataTransType = 1;
    public int shortPackageSize = 20;
    public int longPackageSize = 180;
    /** The longest notification the link carries; longer pieces are cut to it. */
    public int maxNotifyLength = 512;
    /** Milliseconds between two pieces of a page. */
    public int pieceInterval = 10;
    public String nickname = "";
    /** The owner's credentials, encoded as the pen received them; null while unbound. */
    public String ownerUid;
    public String ownerPwd;
    /** Whether the pen advertises and offers the transfer service. */
    public boolean transferService = true;
    /** The status the link reports when the library connects. */
    public int linkStatus = BluetoothGatt.GATT_SUCCESS;
    /** The status the link gives each write; a write that fails does not reach the pen. */
    public int writeStatus = BluetoothGatt.GATT_SUCCESS;
    /** Whether the pen also advertises the battery service, after the transfer service. */
    public boolean batteryService = false;
    public boolean inBootloader = false;
    public int rssi = -50;
    /** The command codes the pen received, in order. */
    public final List<Integer> commands = new ArrayList<>();
    /** The firmware the boot loader took last. */
    public byte[] firmware = new byte[0];

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback library;
    private BluetoothGattCharacteristic pointsCharacteristic;
    private BluetoothGattCharacteristic eventsCharacteristic;
    private BluetoothGattCharacteristic answersCharacteristic;
    private BluetoothGattCharacteristic pageCharacteristic;
    private final ByteArrayOutputStream nameParts = new ByteArrayOutputStream();
    private boolean pwdChecked = false;
    private int sendingPage = -1;
    private BluetoothGattCharacteristic controlPoint;
    /** The bytes of each object type the boot loader received, and the type it works on. */
    private final ByteArrayOutputStream[] objects = new ByteArrayOutputStream[3];
    private int objectType;

    public StandInPen(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Hands each registered LeScanCallback one advertisement: the transfer service and the
     * nickname, or the DFU service once the pen runs its boot loader.
     */
    public void advertise() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        if (inBootloader) {
            record.writeBytes(new byte[]{3, 0x03, 0x59, (byte) 0xFE});
        } else {
            if (transferService) {
                UUID uuid = Constant.ServiceUUID.TRANSFER_SERVICE_UUID;
                record.writeBytes(new byte[]{17, 0x07});
                record.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                        .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array());
            }
            if (batteryService) {
                record.writeBytes(new byte[]{3, 0x03, 0x0F, 0x18});
            }
            byte[] name = nickname.getBytes(StandardCharsets.UTF_8);
            record.writeBytes(new byte[]{(byte) (3 + name.length), (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
            record.writeBytes(name);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record.toByteArray());
        }
    }

    /** Sends one live point on ...0003. */
    public void pushPoint(int x, int y, int pressure, int time) {
        notify(pointsCharacteristic, ByteBuffer.allocate(10)
                .putShort((short) x).putShort((short) y).putShort((short) pressure).putInt(time).array());
    }

    /** Sends one event of Constant.Event on ...0004, with its data taken from the pen's state. */
    public void pushEvent(byte event) {
        ByteBuffer data = ByteBuffer.allocate(12);
        int current = pages.isEmpty() ? 0 : pages.lastKey();
        switch (event) {
            case Constant.Event.EVENT_LOW_POWER:
                data.put((byte) battery);
                break;
            case Constant.Event.EVENT_LESS_STORAGE:
                data.putInt(totalBytes).putInt(usedBytes).putInt(pages.size());
                break;
            case Constant.Event.EVENT_NEW_NOTE_COMPLETED:
            case Constant.Event.EVENT_CREATE_NEW_PAGE:
                data.putInt(current).putInt(pages.size());
                break;
            case Constant.Event.EVENT_CLEAN_PAGE:
                data.putInt(current);
                break;
            default:
                break;
        }
        notify(eventsCharacteristic, packet(event, Arrays.copyOf(data.array(), data.position())));
    }

    /**
     * Lets millis pass on the main looper in small steps, each time letting every HandlerThread
     * (the library's parser among them) and the main looper run until both are idle. The thread of
     * an IntentService (the DFU service) is left alone: it waits there for the link's answers.
     */
    public static void runFor(long millis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        settle();
        while (SystemClock.uptimeMillis() < end) {
            main.idleFor(Math.min(5, end - SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS);
            settle();
        }
    }

    private static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            main.idle();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof HandlerThread && thread.isAlive() && !thread.getName().startsWith("IntentService[")) {
                    Looper looper = ((HandlerThread) thread).getLooper();
                    if (looper != null) {
                        shadowOf(looper).idle();
                    }
                }
            }
        } while (!main.isIdle());
    }

    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        library = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        if (inBootloader) {
            BluetoothGattService service = new BluetoothGattService(Constant.ServiceUUID.DFU_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            controlPoint = notifying(service, shadow, DFU_CONTROL_POINT_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
            service.addCharacteristic(new BluetoothGattCharacteristic(DFU_PACKET_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadow.addDiscoverableService(service);
        } else {
            BluetoothGattService service = new BluetoothGattService(transferService
                    ? Constant.ServiceUUID.TRANSFER_SERVICE_UUID : OTHER_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(Constant.ServiceUUID.TRANSFER_CHARACTERISTIC_UUID_WRITE_CMD,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            pointsCharacteristic = notifying(service, shadow, Constant.ServiceUUID.TRANSFER_CHARACTERISTIC_UUID_REALTIME_DATA_NOTIFY, 0);
            eventsCharacteristic = notifying(service, shadow, Constant.ServiceUUID.TRANSFER_CHARACTERISTIC_UUID_EVENT_NOTIFY, 0);
            answersCharacteristic = notifying(service, shadow, Constant.ServiceUUID.TRANSFER_CHARACTERISTIC_UUID_SMALL_DATA_NOTIFY, 0);
            pageCharacteristic = notifying(service, shadow, Constant.ServiceUUID.TRANSFER_CHARACTERISTIC_UUID_BIG_DATA_NOTIFY, 0);
            shadow.addDiscoverableService(service);
        }
        handler.post(() -> {
            gatt = newGatt;
            if (linkStatus == BluetoothGatt.GATT_SUCCESS) {
                shadow.notifyConnection(device.getAddress());
            } else {
                library.onConnectionStateChange(newGatt, linkStatus, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    private static BluetoothGattCharacteristic notifying(BluetoothGattService service, ShadowBluetoothGatt shadow, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | properties, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(Constant.ServiceUUID.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.allowCharacteristicNotification(characteristic);
        return characteristic;
    }

    /** Sits between the shadow and the library's callback, so that writes are answered later. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                handler.removeCallbacksAndMessages(null);
                gatt = null;
            }
            library.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            library.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            library.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            library.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] command = characteristic.getValue().clone(); // the writer may reuse its buffer
            boolean dfu = inBootloader;
            Runnable answer = () -> handler.post(() -> {
                if (gatt != g) {
                    return; // the link is gone
                }
                library.onCharacteristicWrite(g, characteristic, writeStatus);
                if (writeStatus != BluetoothGatt.GATT_SUCCESS) {
                    return;
                }
                if (dfu) {
                    receiveDfu(characteristic.getUuid(), command);
                } else {
                    receive(command);
                }
            });
            // a real link acknowledges a write only after the writing thread has moved on; the DFU
            // service waits for it on its own thread, so those answers come from the main looper
            Looper writer = Looper.myLooper();
            if (writer == null || dfu) {
                answer.run();
            } else {
                new Handler(writer).post(answer);
            }
        }
    }

    private void receive(byte[] command) {
        int cmd = command[0] & 0xFF;
        commands.add(cmd);
        ByteBuffer data = ByteBuffer.wrap(command, 5, command.length - 5).slice();
        switch (cmd) {
            case 0x00:
                workMode = data.get(0);
                answer(cmd, 0, workMode);
                break;
            case 0x01:
                answer(cmd, 0, workMode);
                break;
            case 0x02:
                answer(cmd, 0, battery, charging ? 1 : 0);
                break;
            case 0x03:
                answer(cmd, ByteBuffer.allocate(13).put((byte) 0).putInt(totalBytes).putInt(usedBytes).putInt(pages.size()).array());
                break;
            case 0x04:
                answer(cmd, ByteBuffer.allocate(7).put((byte) 0).put(version.replace(".", "").getBytes(StandardCharsets.US_ASCII))
                        .put((byte) typeCode).putShort((short) firmwareCode).array());
                break;
            case 0x08: // no answer: the pen drops the link and reboots into its boot loader
                inBootloader = true;
                for (int type = 1; type < objects.length; type++) {
                    objects[type] = new ByteArrayOutputStream();
                }
                shadowOf(gatt).notifyDisconnection(device.getAddress());
                break;
            case 0x0A: // format flash: falls through to delete all pages
                usedBytes = 0;
            case 0x37: // falls through to the plain answer
                pages.clear();
            case 0x07:
            case 0x09:
                answer(cmd, 0);
                break;
            case 0x10:
            case 0x11:
                answer(cmd, 0, isBound() ? 1 : 0);
                break;
            case 0x12:
                ownerUid = text(data);
                answer(cmd, 0, 0);
                break;
            case 0x13:
                ownerPwd = text(data);
                answer(cmd, 0, 0);
                break;
            case 0x14:
            case 0x17:
                answer(cmd, 0, isBound() ? 0 : 1);
                break;
            case 0x15:
                answer(cmd, 0, text(data).equals(ownerUid) ? 0 : 1);
                break;
            case 0x16:
                answer(cmd, 0, text(data).equals(ownerPwd) ? 0 : 1);
                break;
            case 0x18:
            case 0x1D:
                pwdChecked = isBound() && text(data).equals(ownerPwd);
                answer(cmd, 0, pwdChecked ? 0 : 1);
                break;
            case 0x19:
                if (pwdChecked) {
                    ownerUid = null;
                    ownerPwd = null;
                }
                answer(cmd, 0, pwdChecked ? 0 : 1);
                pwdChecked = false;
                break;
            case 0x1E:
                if (pwdChecked) {
                    ownerPwd = text(data);
                }
                answer(cmd, 0, pwdChecked ? 0 : 1);
                pwdChecked = false;
                break;
            case 0x1A:
                nameParts.reset();
                answer(cmd, 0, 0);
                break;
            case 0x1B: { // [pkgNum, pkgIdx, up to 9 name bytes, 0xFF filled]
                int num = data.get(0);
                int idx = data.get(1);
                for (int i = 2; i < data.limit() && data.get(i) != (byte) 0xFF; i++) {
                    nameParts.write(data.get(i));
                }
                if (idx == num) {
                    nickname = new String(nameParts.toByteArray(), StandardCharsets.UTF_8);
                }
                answer(cmd, num, idx, 0, 0);
                break;
            }
            case 0x1C:
                answer(cmd, 0, 0);
                break;
            case 0x21: // short flag, short size, long flag (0 = long packages), long size
                answer(cmd, 0, 0, shortPackageSize, 0, longPackageSize);
                break;
            case 0x31:
                sendPage(cmd, data.getInt(0), shortPackageSize);
                break;
            case 0x39:
                sendPage(cmd, data.getInt(0), data.getInt(4));
                break;
            case 0x32: {
                int page = data.getInt(0);
                byte[] stored = pages.get(page);
                answer(cmd, stored == null ? ByteBuffer.allocate(5).put((byte) 1).putInt(page).array()
                        : ByteBuffer.allocate(9).put((byte) 0).putInt(page).putInt(stored.length).array());
                break;
            }
            case 0x33:
                handler.removeCallbacksAndMessages(PIECES);
                answerPage(cmd, 0, sendingPage);
                break;
            case 0x34: {
                int page = pages.isEmpty() ? 0 : pages.lastKey() + 1;
                pages.put(page, new byte[0]);
                answerPage(cmd, 0, page);
                break;
            }
            case 0x35:
                if (pages.isEmpty()) {
                    answerPage(cmd, Constant.ErrorCode.ERR_NO_DATA_ERROR, 0);
                } else {
                    pages.put(pages.lastKey(), new byte[0]);
                    answerPage(cmd, 0, pages.lastKey());
                }
                break;
            case 0x36: {
                int page = data.getInt(0);
                answerPage(cmd, pages.remove(page) != null ? 0 : Constant.ErrorCode.ERR_NO_DATA_ERROR, page);
                break;
            }
            case 0x38:
                answer(cmd, 0, dataTransType);
                break;
            default:
                break;
        }
    }

    /** The boot loader's side of Secure DFU: packets join the current object, requests get [0x60, op, 1, data]. */
    private void receiveDfu(UUID uuid, byte[] value) {
        if (uuid.equals(DFU_PACKET_UUID)) {
            objects[objectType].writeBytes(value);
            return;
        }
        int op = value[0];
        ByteBuffer answer = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x60).put((byte) op).put((byte) 1);
        switch (op) {
            case 0x01: // create: a new init packet replaces the old one, firmware objects follow each other
                objectType = value[1];
                if (objectType == 1) {
                    objects[1].reset();
                }
                break;
            case 0x06: // select: max size, then falls through to the offset and CRC32 of that type
                objectType = value[1];
                answer.putInt(MAX_OBJECT_SIZE[objectType]);
            case 0x03: { // calculate checksum: offset, CRC32
                CRC32 crc = new CRC32();
                crc.update(objects[objectType].toByteArray());
                answer.putInt(objects[objectType].size()).putInt((int) crc.getValue());
                break;
            }
            case 0x04: // execute: after the last firmware object, run it
                if (objectType == 2 && objects[2].size() >= ByteBuffer.wrap(objects[1].toByteArray()).order(ByteOrder.LITTLE_ENDIAN).getInt()) {
                    runFirmware();
                }
                break;
            default: // 0x02, receipts: the library asks for none
                break;
        }
        notify(controlPoint, Arrays.copyOf(answer.array(), answer.position()));
    }

    /**
     * Leaves the boot loader with the firmware it took and drops the link, as a boot loader resets
     * a moment after its last answer: here once the DFU service reports that it waits for the drop,
     * since its thread may not have read that answer yet.
     */
    private void runFirmware() {
        firmware = objects[2].toByteArray();
        inBootloader = false;
        BluetoothGatt link = gatt;
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra(DfuBaseService.EXTRA_DATA, 0) == DfuBaseService.PROGRESS_DISCONNECTING) {
                    broadcasts.unregisterReceiver(this);
                    shadowOf(link).notifyDisconnection(device.getAddress());
                }
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_PROGRESS));
    }

    private boolean isBound() {
        return ownerUid != null && ownerPwd != null;
    }

    private static String text(ByteBuffer data) {
        return new String(data.array(), data.arrayOffset(), data.limit(), StandardCharsets.UTF_8);
    }

    private void answerPage(int cmd, int err, int page) {
        answer(cmd, ByteBuffer.allocate(5).put((byte) err).putInt(page).array());
    }

    private void answer(int cmd, int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        answer(cmd, data);
    }

    /** Sends [cmd][total length][data] on ...0005, in notifications of the short package size. */
    private void answer(int cmd, byte[] data) {
        byte[] packet = packet(cmd, data);
        for (int from = 0; from < packet.length; from += shortPackageSize) {
            notify(answersCharacteristic, Arrays.copyOfRange(packet, from, Math.min(packet.length, from + shortPackageSize)));
        }
    }

    /** Sends [err, page, size, page bytes] on ...0006, one piece of packageSize every pieceInterval. */
    private void sendPage(int cmd, int page, int packageSize) {
        byte[] stored = pages.get(page);
        byte[] bytes = stored == null ? new byte[0] : stored;
        byte[] packet = packet(cmd, ByteBuffer.allocate(9 + bytes.length)
                .put((byte) (stored == null ? Constant.ErrorCode.ERR_NO_DATA_ERROR : 0)).putInt(page).putInt(bytes.length).put(bytes).array());
        int pieceSize = Math.min(packageSize, maxNotifyLength);
        sendingPage = page;
        long at = SystemClock.uptimeMillis();
        for (int from = 0; from < packet.length; from += pieceSize) {
            byte[] piece = Arrays.copyOfRange(packet, from, Math.min(packet.length, from + pieceSize));
            at += pieceInterval;
            handler.postAtTime(() -> notify(pageCharacteristic, piece), PIECES, at);
        }
    }

    private static byte[] packet(int cmd, byte[] data) {
        return ByteBuffer.allocate(5 + data.length).put((byte) cmd).putInt(5 + data.length).put(data).array();
    }

    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (gatt == null) {
            return;
        }
        characteristic.setValue(value);
        library.onCharacteristicChanged(gatt, characteristic);
    }
}
