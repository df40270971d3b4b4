package com.calnefen.drawinglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.calnefen.drawinglib.interfaces.IUpdateListener;
import com.calnefen.drawinglib.stubs.StandInPen;
import com.calnefen.drawinglib.update.DfuService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/** Jobs 21 and 22: switch the pen to its boot loader, update its firmware; and their error paths. */
public class UpdateTest extends PenTestBase {
    private void switchToDfuMode() {
        connect();
        manager.switchToDFUMode((IUpdateListener) listener);
        // The switch command gets no answer: the pen marks itself in its boot loader, resets its
        // received objects and drops the link, all within this time.
        StandInPen.runFor(400);
        assertTrue(pen.inBootloader);
        assertEquals(Constant.ServiceConnectionState.STATE_DISCONNECTED, manager.getRyConnectionState());
        assertTrue(names().containsAll(Arrays.asList("onStartChangeToDFUMode[]", "onEndChangeToDFUMode[]")));
    }

    @Test
    public void switchToDfuModeFindsThePenInItsBootLoader() {
        switchToDfuMode();
        pen.advertise();
        StandInPen.runFor(10);
        assertCalled("onDFUDeviceReady", pen.getDevice());
    }

    @Test
    public void penThatDoesNotReappearGivesNoDfuDevice() {
        switchToDfuMode();
        // With no advertisement there is still no result 5200 ms after the switch began, but a
        // null device by 5400 ms.
        StandInPen.runFor(4800);
        assertEquals(0, count("onDFUDeviceReady"));
        StandInPen.runFor(200);
        assertCalled("onDFUDeviceReady", (Object) null);
    }

    /** What the DFU service broadcast to one progress listener. */
    private static class Progress extends DfuProgressListenerAdapter {
        /**
         * Every reported percentage in order; completed holds the device address once the DFU
         * service reports it done.
         */
        final List<Integer> percents = new ArrayList<>();
        String completed;

        @Override
        public void onProgressChanged(String address, int percent, float speed, float avgSpeed, int part, int partsTotal) {
            percents.add(percent);
        }

        @Override
        public void onDfuCompleted(String address) {
            completed = address;
        }
    }

    @Test
    public void updateSendsTheFirmwareToThePenInItsBootLoader() throws IOException {
        switchToDfuMode();
        pen.advertise();
        StandInPen.runFor(10);
        BluetoothDevice dfuDevice = (BluetoothDevice) last("onDFUDeviceReady")[0];
        // A fixed seed keeps the firmware the same on every run; 6000 bytes exceed the 4096-byte
        // firmware object, so the pen must take it in more than one object.
        byte[] firmware = new byte[6000];
        new Random(22).nextBytes(firmware);
        File zip = File.createTempFile("firmware", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("application.bin"));
            out.write(firmware);
            // This init packet's first 4 little-endian bytes are the firmware size; the pen runs
            // the new firmware only once an execute finds at least that many firmware bytes.
            out.putNextEntry(new ZipEntry("application.dat"));
            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(firmware.length).array());
        }
        Progress progress = new Progress();
        // This listener is registered straight with the DFU helper and then removed through the
        // manager; its empty percents at the end show the removal took effect.
        Progress removed = new Progress();
        manager.registerProgressListener(progress);
        DfuServiceListenerHelper.registerProgressListener(app, removed, pen.getDevice().getAddress());
        manager.unregisterProgressListener(removed);

        assertNotNull(manager.startUpdate(dfuDevice.getName(), dfuDevice.getAddress(), zip.getAbsolutePath()));
        // startUpdate only issues the service intent; Robolectric does not run services itself, so
        // the test creates DfuService from that intent and starts it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(DfuService.class, started).create().startCommand(0, 1);
        // Waits at most 30 s of wall-clock time, passing 10 ms of looper time per turn, while the
        // DFU service works on its own thread and waits for the pen's answers.
        for (long end = System.currentTimeMillis() + 30000; progress.completed == null && System.currentTimeMillis() < end; ) {
            StandInPen.runFor(10);
        }
        manager.unregisterProgressListener(progress);

        assertEquals(pen.getDevice().getAddress(), progress.completed);
        assertEquals(100, (int) progress.percents.get(progress.percents.size() - 1));
        assertArrayEquals(firmware, pen.firmware);
        // The pen left its boot loader and dropped the link once the DFU service reported that it
        // was disconnecting.
        assertFalse(pen.inBootloader);
        assertTrue(removed.percents.isEmpty());
    }

    @Test
    public void updateNeedsAnAddressAndAPath() {
        // An empty address or a null path returns null and starts no service.
        assertNull(manager.startUpdate("RyPen-C0FFEE", "", "/data/firmware.zip"));
        assertNull(manager.startUpdate("RyPen-C0FFEE", pen.getDevice().getAddress(), null));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
