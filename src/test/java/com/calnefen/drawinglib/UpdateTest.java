package com.calnefen.drawinglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calnefen.drawinglib.interfaces.IUpdateListener;
import com.calnefen.drawinglib.stubs.StandInPen;
import com.calnefen.drawinglib.update.DfuService;

import org.junit.Test;

import java.util.Arrays;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;

/** Jobs 21 and 22: switch the pen to its boot loader, update its firmware; and their error paths. */
public class UpdateTest extends PenTestBase {
    private static final String DFU_ADDRESS = "C0:FF:EE:00:00:02";

    private void switchToDfuMode() {
        connect();
        manager.switchToDFUMode((IUpdateListener) listener);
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
        StandInPen.runFor(4800);
        assertEquals(0, count("onDFUDeviceReady"));
        StandInPen.runFor(200);
        assertCalled("onDFUDeviceReady", (Object) null);
    }

    private void sendProgress(int percent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, DFU_ADDRESS).putExtra(DfuBaseService.EXTRA_DATA, percent));
        StandInPen.runFor(0);
    }

    @Test
    public void updateStartsDfuServiceAndReportsProgressWhileRegistered() {
        assertNotNull(manager.startUpdate("RyPen-C0FFEE", DFU_ADDRESS, "/data/firmware.zip"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), started.getComponent().getClassName());
        assertEquals(DFU_ADDRESS, started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("/data/firmware.zip", started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));

        int[] percent = {-1};
        DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
            @Override
            public void onProgressChanged(String address, int value, float speed, float avgSpeed, int part, int partsTotal) {
                percent[0] = value;
            }
        };
        manager.registerProgressListener(progressListener);
        sendProgress(40);
        assertEquals(40, percent[0]);
        manager.unregisterProgressListener(progressListener);
        sendProgress(80);
        assertEquals(40, percent[0]);
    }

    @Test
    public void updateNeedsAnAddressAndAPath() {
        assertNull(manager.startUpdate("RyPen-C0FFEE", "", "/data/firmware.zip"));
        assertNull(manager.startUpdate("RyPen-C0FFEE", DFU_ADDRESS, null));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
