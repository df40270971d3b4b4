/*
 * Runs the library end to end as an app would, under Robolectric, against a StandInPen configured
 * in code. One dynamic proxy plays all four listener roles: it prints every callback and stores
 * the bytes of the last page that arrived in lastPage, which the parse step reads later. Every
 * manager request is followed by StandInPen.runFor, so the pen and the manager can answer before
 * the next step starts. The steps depend on this order: init, set listeners, scan, connect, query,
 * sync, parse, disconnect, destroy.
 */
package com.calnefen.drawinglib.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.drawinglib.data.PointData;
import com.calnefen.drawinglib.interfaces.IConnectionManager;
import com.calnefen.drawinglib.interfaces.IDrawingBusinessListener;
import com.calnefen.drawinglib.interfaces.IDrawingServiceConnectionListener;
import com.calnefen.drawinglib.interfaces.IScanListener;
import com.calnefen.drawinglib.stubs.StandInPen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * The library as an app uses it, against the stand-in pen: scan, connect, ask the pen's status,
 * sync a page, parse it into points, disconnect. Run it with: mvn -q test -Dtest=DrawingExample
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingExample {
    /**
     * Written only by the proxy when onGetPageDataResponse arrives and read by the parse step, so
     * it stays null until a page sync has answered.
     */
    private byte[] lastPage;

    /** Prints every listener call; keeps the last page that arrived. */
    private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{IScanListener.class, IDrawingServiceConnectionListener.class, IDrawingBusinessListener.class,
                    IConnectionManager.OnProgressChangeListener.class},
            (proxy, method, args) -> {
                Object[] shown = args == null ? new Object[0] : args.clone();
                for (int i = 0; i < shown.length; i++) {
                    if (shown[i] instanceof byte[]) {
                        shown[i] = ((byte[]) shown[i]).length + " bytes";
                    }
                }
                // data is the second parameter of onGetPageDataResponse(resultCode, data,
                // pageIndex, pageSize).
                if (method.getName().equals("onGetPageDataResponse")) {
                    lastPage = (byte[]) args[1];
                }
                System.out.println("  " + method.getName() + Arrays.toString(shown));
                // Every proxied listener method returns void, so null is an acceptable return
                // value.
                return null;
            });

    /**
     * Builds a page of 10-byte big-endian points: x and y as shorts, pressure fixed at 400, and an
     * int time. Point i lies at (x + 3i, y + i) with time 1000 + 8i. For example, page(30, 1000,
     * 2000) is 300 bytes and its last point is (1087, 2029) at time 1232.
     */
    private static byte[] page(int points, int x, int y) {
        ByteBuffer buffer = ByteBuffer.allocate(points * 10);
        for (int i = 0; i < points; i++) {
            buffer.putShort((short) (x + 3 * i)).putShort((short) (y + i)).putShort((short) 400).putInt(1000 + 8 * i);
        }
        return buffer.array();
    }

    private static void step(String what) {
        System.out.println(what);
    }

    @Test
    public void run() {
        // Turns on the Robolectric Bluetooth adapter before init, so the manager starts out with
        // Bluetooth enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInPen pen = new StandInPen("C0:FF:EE:12:34:56", "RyPen-123456");
        pen.nickname = "Sketchbook";
        pen.battery = 76;
        pen.usedBytes = 2048;
        // Page 1, set on the next line, holds 50 points (500 bytes) and is the page synced below.
        pen.pages.put(0, page(30, 1000, 2000));
        pen.pages.put(1, page(50, 5000, 800));

        RyDrawingManager manager = RyDrawingManager.getInstance();
        // init must run before the listeners are set and before any scan or connect.
        manager.init(RuntimeEnvironment.getApplication());
        manager.setLeScanListener((IScanListener) listener);
        manager.setRyDrawingServiceConnectionListener((IDrawingServiceConnectionListener) listener);
        manager.setDrawingBusinessListener((IDrawingBusinessListener) listener);

        step("scan for pens");
        manager.startScanRyDrawingDevice();
        // The pen advertises only after the scan has started, so this scan reports it.
        pen.advertise();
        StandInPen.runFor(10);
        manager.stopLeScan();
        StandInPen.runFor(10);
        // The nickname comes from the advertisement the scan recorded, so here it prints
        // Sketchbook.
        System.out.println("  nickname of the pen found: " + manager.getBleDevice(pen.getDevice()).getNickname());

        step("connect");
        manager.connectDevice(pen.getDevice());
        StandInPen.runFor(50);

        step("battery, version and storage");
        manager.getBatteryInfo();
        StandInPen.runFor(20);
        manager.getDeviceDescInfo();
        StandInPen.runFor(20);
        manager.getDeviceStorageInfo();
        StandInPen.runFor(20);

        step("sync page 1");
        // The same proxy also serves as the progress listener. It gets a longer runFor than the
        // other steps because a page arrives in several pieces.
        manager.syncPageData(1, (IConnectionManager.OnProgressChangeListener) listener);
        StandInPen.runFor(200);

        step("parse page 1 into points");
        // Parsing page 1 gives 50 points, from (5000, 800) at 1000 ms to (5147, 849) at 1392 ms,
        // because 3·49 = 147 and 8·49 = 392.
        List<PointData.Point> points = manager.parseRawDataToPointList(lastPage);
        PointData.Point first = points.get(0);
        PointData.Point end = points.get(points.size() - 1);
        System.out.println("  " + points.size() + " points, from (" + first.x + ", " + first.y + ") at " + first.time
                + " ms to (" + end.x + ", " + end.y + ") at " + end.time + " ms");

        step("disconnect");
        manager.disconnectDevice();
        StandInPen.runFor(10);
        // destroy comes after the disconnect has had time to be reported.
        manager.destroy();
    }
}
