/*
 * Tests scan, connect, connect-by-name and disconnect against a StandInPen. Each test calls the
 * manager, lets simulated time pass with StandInPen.runFor, then checks the listener calls
 * recorded by PenTestBase, the commands the pen received or the manager's state. Fields such as
 * transferService, linkStatus, writeStatus and version are set before the call to steer the pen
 * into an error path or an older-pen path.
 */
package com.calnefen.drawinglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.calnefen.drawinglib.stubs.StandInPen;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 1 to 6: set up, scan, connect, connect by name, disconnect; and their error paths. */
public class ConnectionTest extends PenTestBase {
    private static final int CONNECTING = Constant.ServiceConnectionState.STATE_CONNECTING;
    private static final int CONNECTED = Constant.ServiceConnectionState.STATE_CONNECTED;
    private static final int DISCONNECTED = Constant.ServiceConnectionState.STATE_DISCONNECTED;

    /**
     * Sends the adapter state broadcast that the manager's receiver reacts to. runFor(0) delivers
     * the queued broadcast without advancing simulated time.
     */
    private void sendAdapterState(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        StandInPen.runFor(0);
    }

    @Test
    public void initReportsBleSupportAndAdapterStateUntilDestroy() {
        // Declares BLE support on the shadow package manager so isSupportBle can return true.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(manager.isSupportBle());
        assertTrue(manager.isBluetoothEnable());

        BluetoothAdapter.getDefaultAdapter().disable();
        sendAdapterState(BluetoothAdapter.STATE_OFF);
        assertFalse(manager.isBluetoothEnable());
        // The first report uses -1 as the old state because no state had been seen before.
        assertCalled("onBluetoothConnectionStateChange", -1, BluetoothAdapter.STATE_OFF);
        sendAdapterState(BluetoothAdapter.STATE_ON);
        assertCalled("onBluetoothConnectionStateChange", BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON);

        // After destroy, the broadcast on the next line must not reach the listener, so the count
        // stays at 2.
        manager.destroy();
        sendAdapterState(BluetoothAdapter.STATE_OFF);
        assertEquals(2, count("onBluetoothConnectionStateChange"));
    }

    @Test
    public void scanFindsPensWithTheirNicknames() {
        pen.nickname = "Anna";
        assertTrue(manager.startScanRyDrawingDevice());
        assertTrue(manager.isLeScanning());
        pen.advertise();
        StandInPen.runFor(10);
        // calls entries are arrays whose first element is the callback name; the first entry must
        // be the scan start.
        assertEquals("onLeScanStart", calls.get(0)[0]);
        assertEquals(pen.getDevice(), last("onDeviceFound")[0]);
        assertEquals(pen.rssi, last("onDeviceFound")[1]);
        assertEquals("Anna", manager.getBleDevice(pen.getDevice()).getNickname());

        manager.stopLeScan();
        StandInPen.runFor(0);
        assertFalse(manager.isLeScanning());
        assertEquals(1, count("onLeScanEnd"));
    }

    @Test
    public void scanForPensSkipsOtherDevicesAndEndsAfterItsPeriod() {
        // Without the transfer service in its advertisement, the pen must not be reported by a
        // pen-only scan.
        pen.transferService = false;
        manager.startScanRyDrawingDevice(500);
        pen.advertise();
        // Still scanning at 499 ms; one more millisecond reaches the 500 ms period, and exactly
        // one scan end must follow.
        StandInPen.runFor(499);
        assertEquals(0, count("onDeviceFound"));
        assertTrue(manager.isLeScanning());
        StandInPen.runFor(1);
        assertFalse(manager.isLeScanning());
        assertEquals(1, count("onLeScanEnd"));
    }

    @Test
    public void scanKeepsPensThatAdvertiseMoreServicesAndCutsLongNicknames() {
        pen.batteryService = true;
        // The 25-character nickname must be cut to its first 18 characters, which is
        // Annas-drawing-pen-.
        pen.nickname = "Annas-drawing-pen-at-home";
        manager.startScanRyDrawingDevice();
        pen.advertise();
        StandInPen.runFor(10);
        assertEquals(pen.getDevice(), last("onDeviceFound")[0]);
        assertEquals("Annas-drawing-pen-", manager.getBleDevice(pen.getDevice()).getNickname());
    }

    @Test
    public void scanStartedAgainKeepsItsOwnPeriod() {
        // The first scan would end at 500 ms. It is stopped at 300 ms and a new 500 ms scan
        // starts, so at 600 ms it must still be running, and it ends at 800 ms. A leftover timer
        // from the first scan would end it at 500 ms.
        manager.startScanRyDrawingDevice(500);
        StandInPen.runFor(300);
        manager.stopLeScan();
        manager.startScanRyDrawingDevice(500);
        StandInPen.runFor(300);
        assertTrue(manager.isLeScanning());
        StandInPen.runFor(200);
        assertFalse(manager.isLeScanning());
    }

    @Test
    public void scanAllReportsDevicesWithoutTheTransferService() {
        pen.transferService = false;
        manager.startScanAllLeDevice();
        pen.advertise();
        StandInPen.runFor(10);
        assertEquals(pen.getDevice(), last("onDeviceFound")[0]);
    }

    @Test
    public void connectQueriesThePenBeforeReportingConnected() {
        pen.nickname = "Anna";
        connect();
        assertEquals(pen.getDevice(), manager.getConnectedDevice());
        assertEquals("Anna", manager.getConnectedBleDevice().getNickname());
        assertTrue(manager.doesSupportSecurityConnection());
        // Command 0x21 must be the last command the pen received while connecting.
        assertEquals(Integer.valueOf(0x21), pen.commands.get(pen.commands.size() - 1));
    }

    @Test
    public void connectReportsEachStateChange() {
        manager.connectDevice(pen.getDevice());
        StandInPen.runFor(10);
        // Exactly two state changes and no other callbacks may occur during a normal connect.
        assertEquals("[onDrawingServiceStateChange[0, 1], onDrawingServiceStateChange[1, 2]]", names().toString());
    }

    @Test
    public void penWithoutTheTransferServiceGivesServiceNotFound() {
        pen.transferService = false;
        manager.connectDevice(pen.getDevice());
        StandInPen.runFor(10);
        assertEquals(1, count("onDrawingServiceNotFoundError"));
        // No automatic disconnect occurs after service-not-found; the state stays CONNECTING.
        assertEquals(CONNECTING, manager.getRyConnectionState());
    }

    @Test
    public void failedLinkGivesConnectErrorWithItsStatus() {
        // 133 is an arbitrary link status that must reach onDrawingServiceConnectError unchanged.
        pen.linkStatus = 133;
        manager.connectDevice(pen.getDevice());
        StandInPen.runFor(10);
        assertCalled("onDrawingServiceConnectError", 133);
        assertCalled("onDrawingServiceStateChange", CONNECTING, DISCONNECTED);
        assertEquals(DISCONNECTED, manager.getRyConnectionState());
    }

    @Test
    public void failedVersionQueryWhileConnectingIsReported() {
        pen.writeStatus = BluetoothGatt.GATT_FAILURE;
        manager.connectDevice(pen.getDevice());
        StandInPen.runFor(10);
        // On a failed version query during connect, the name still comes from the device, the
        // result code and type code are FAILED, the version is null and the firmware code is 0.
        assertCalled("onGetDeviceVersionResponse", Constant.Result.FAILED, "RyPen-C0FFEE", null, Constant.Result.FAILED, 0);
        assertEquals(CONNECTING, manager.getRyConnectionState());
    }

    @Test
    public void commandSentBeforeTheTransferProtocolAnswerIsAnswered() {
        // Runs the main looper one task at a time until the pen has received 0x21, so the battery
        // request is sent while connect is still waiting for that answer. The 5-second wall-clock
        // limit stops the loop if 0x21 never comes.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        manager.connectDevice(pen.getDevice());
        long end = System.currentTimeMillis() + 5000;
        while (!pen.commands.contains(0x21) && System.currentTimeMillis() < end) {
            main.runOneTask();
        }
        manager.getBatteryInfo();
        StandInPen.runFor(20);
        assertCalled("onGetBatteryInfoResponse", OK, pen.battery, 0);
    }

    @Test
    public void olderPenConnectsWithoutTransferProtocolOrSecurity() {
        // With version 1.0.0 the connect must skip command 0x21 and report no security support.
        pen.version = "1.0.0";
        connect();
        assertFalse(pen.commands.contains(0x21));
        assertFalse(manager.doesSupportSecurityConnection());
    }

    @Test
    public void connectByNameConnectsToTheAdvertisedPen() {
        manager.connectDeviceByName("RyPen-C0FFEE", 3000);
        pen.advertise();
        StandInPen.runFor(10);
        assertEquals(CONNECTED, manager.getRyConnectionState());
        assertEquals(pen.getDevice(), manager.getConnectedDevice());
        // Running past the full 3000 ms timeout checks that a successful connect cancels the
        // timeout.
        StandInPen.runFor(3000);
        assertEquals(0, count("onConnectDeviceByNameTimeout"));
    }

    @Test
    public void connectByNameTimesOutWhenNobodyAdvertisesTheName() {
        manager.connectDeviceByName("Nobody", 1000);
        pen.advertise();
        StandInPen.runFor(1000);
        // No advertised name matches, so after the 1000 ms timeout the name is reported back, the
        // scan is stopped and the state is disconnected.
        assertCalled("onConnectDeviceByNameTimeout", "Nobody");
        assertEquals(DISCONNECTED, manager.getRyConnectionState());
        assertFalse(manager.isLeScanning());
    }

    @Test
    public void disconnectReportsDisconnected() {
        connect();
        manager.disconnectDevice();
        StandInPen.runFor(10);
        assertCalled("onDrawingServiceStateChange", CONNECTED, DISCONNECTED);
        assertEquals(DISCONNECTED, manager.getRyConnectionState());
        // After disconnect, getConnectedDevice must return null.
        assertNull(manager.getConnectedDevice());
    }
}
