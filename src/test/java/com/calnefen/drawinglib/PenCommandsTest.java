/*
 * Tests the pen commands other than page sync against a connected StandInPen that holds a 30-byte
 * and a 50-byte page. Each request is sent through PenTestBase.run, and the answer is checked on
 * the business or event listener and against the pen's own fields.
 */
package com.calnefen.drawinglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;

import com.calnefen.drawinglib.stubs.StandInPen;

import org.junit.Before;
import org.junit.Test;

/** Jobs 7 to 10, 14 and 15: work mode, live points, pen status, pages, events, sleep and format. */
public class PenCommandsTest extends PenTestBase {

    @Before
    public void connectToPen() {
        pen.pages.put(0, new byte[30]);
        pen.pages.put(1, new byte[50]);
        connect();
    }

    @Test
    public void workModeSwitchesAndIsRead() {
        run(manager::switchToFilesSyncMode);
        // Switching to file sync must answer with MODE_FIFE and also change the pen's own work
        // mode.
        assertCalled("onDrawingWorkModeChange", OK, Constant.DrawingWorkingMode.MODE_FIFE);
        assertEquals(Constant.DrawingWorkingMode.MODE_FIFE, pen.workMode);
        run(manager::getDeviceWorkMode);
        assertCalled("onGetDeviceWorkingModeResponse", OK, Constant.DrawingWorkingMode.MODE_FIFE);
        run(manager::switchToRealTimeMode);
        assertCalled("onDrawingWorkModeChange", OK, Constant.DrawingWorkingMode.MODE_REAL_TIME);
        assertEquals(Constant.DrawingWorkingMode.MODE_REAL_TIME, pen.workMode);
    }

    @Test
    public void livePointsReachTheDataListener() {
        pen.pushPoint(1200, 3400, 512, 70000);
        StandInPen.runFor(0);
        // The time is expected as a long, 70000L; an int 70000 would box to Integer and fail the
        // comparison.
        assertCalled("onDrawingDataChange", 1200, 3400, 512, 70000L);
    }

    @Test
    public void penStatusComesFromThePen() {
        pen.battery = 42;
        pen.charging = true;
        run(manager::getBatteryInfo);
        // charging = true is reported as 1.
        assertCalled("onGetBatteryInfoResponse", OK, 42, 1);

        pen.totalBytes = 4096;
        pen.usedBytes = 80;
        run(manager::getDeviceStorageInfo);
        // The page count is 2, from the two pages put in by the setup.
        assertCalled("onGetStorageInfoResponse", OK, 4096, 80, 2);

        pen.typeCode = 3;
        pen.firmwareCode = 0x0210;
        run(manager::getDeviceDescInfo);
        // The name and the version 1.2.0 come from the pen's defaults; the type and firmware codes
        // were set just above.
        assertCalled("onGetDeviceVersionResponse", OK, "RyPen-C0FFEE", "1.2.0", 3, 0x0210);

        pen.dataTransType = 2;
        run(manager::getDataTransType);
        assertCalled("onGetDataTransTypeResponse", OK, 2);
    }

    @Test
    public void failedWritesAreAnsweredAsFailed() {
        BluetoothGatt gatt = shadowOf(pen.getDevice()).getBluetoothGatts().get(0);
        // First failure path: the shadow GATT refuses the characteristic write itself.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        run(manager::getBatteryInfo);
        assertCalled("onGetBatteryInfoResponse", Constant.Result.FAILED, Constant.Result.FAILED, 0);

        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        // Second failure path: the write is accepted but the pen reports GATT_FAILURE. Both paths
        // must give FAILED, FAILED, 0.
        pen.writeStatus = BluetoothGatt.GATT_FAILURE;
        // Clears recorded calls so only the answer of the second case remains.
        calls.clear();
        run(manager::getBatteryInfo);
        assertCalled("onGetBatteryInfoResponse", Constant.Result.FAILED, Constant.Result.FAILED, 0);
    }

    @Test
    public void pagesAreMeasuredCreatedClearedAndRemoved() {
        run(() -> manager.getPageDataSize(1));
        assertCalled("onGetPageSizeResponse", OK, 50, 1);

        run(manager::newPage);
        assertCalled("onCreateNewPageResponse", OK, 2);
        // Creating a page must not also report a page clear.
        assertEquals(0, count("onClearCurrentPageDataResponse"));
        // Gives the new page 10 bytes so that clearing it can be checked by its length dropping to
        // 0.
        pen.pages.put(2, new byte[10]);
        run(manager::cleanPage);
        assertCalled("onClearCurrentPageDataResponse", OK, 2);
        assertEquals(1, count("onCreateNewPageResponse"));
        assertEquals(0, pen.pages.get(2).length);

        run(() -> manager.removePage(0));
        assertCalled("onRemovePageResponse", OK, 0);
        assertEquals("[1, 2]", pen.pages.keySet().toString());
        run(manager::removeAllPage);
        assertCalled("onRemoveAllPageResponse", OK);
        assertTrue(pen.pages.isEmpty());
    }

    @Test
    public void pushedEventsReachTheEventListener() {
        pen.battery = 9;
        pen.totalBytes = 1000;
        pen.usedBytes = 900;
        // A third page makes the page count 3 in the storage and page events.
        pen.pages.put(2, new byte[0]);
        byte[] events = {Constant.Event.EVENT_LOW_POWER, Constant.Event.EVENT_FULL_STORAGE, Constant.Event.EVENT_LESS_STORAGE,
                Constant.Event.EVENT_NEW_NOTE_COMPLETED, Constant.Event.EVENT_CLEAN_PAGE, Constant.Event.EVENT_CREATE_NEW_PAGE,
                Constant.Event.EVENT_BUTTON_1_TAP, Constant.Event.EVENT_BUTTON_2_TAP, Constant.Event.EVENT_FORMAT_FLASH_FINISHED,
                Constant.Event.EVENT_TIMEOUT_DISCONNECTED};
        for (byte event : events) {
            // Each event is delivered before the next is pushed, so the recorded order matches the
            // array order.
            pen.pushEvent(event);
            StandInPen.runFor(0);
        }
        // Each event reaches its own listener method with values taken from the pen's fields.
        // onTimeOutDisconnected comes from ISecurityPushEventListener.
        assertEquals("[onLowPowerEvent[9], onStorageFullEvent[], onStorageLowEvent[1000, 900, 3], onSavePageEvent[2, 3], "
                + "onClearPageEvent[2], onCreateNewPageEvent[2, 3], onButtonAClick[], onButtonBClick[], onFormatFlashDone[], "
                + "onTimeOutDisconnected[]]", names().toString());
    }

    @Test
    public void sleepAndFormatFlashAreAnswered() {
        run(manager::sleep);
        assertCalled("onChangeToSleepModeResponse", OK);
        run(manager::formatFlash);
        assertCalled("onFormatFlashResponse", OK);
        // Formatting must also erase every page the pen held.
        assertTrue(pen.pages.isEmpty());
    }
}
