/*
 * Tests page sync against a connected StandInPen that holds page 0 (40 points) and page 1 (200
 * points). It covers long-package and short-package transfer, progress reports, cancelling, the
 * optional time filling, the fallback after a too-short long package, parsing and missing pages.
 */
package com.calnefen.drawinglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calnefen.drawinglib.data.BigDataPacket;
import com.calnefen.drawinglib.data.PointData;
import com.calnefen.drawinglib.stubs.StandInPen;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Jobs 11 to 13: sync a page in long or short packages, cancel it, parse it; and the sync's error paths. */
public class PageSyncTest extends PenTestBase {
    private final byte[] page = points(40);

    /** n points of [x:2, y:2, pressure:2, time:4]. */
    static byte[] points(int n) {
        // Point i is (100 + i, 200 + 2i) with pressure 300 and time 5000 + 8i, so points(40) is
        // 400 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(n * 10);
        for (int i = 0; i < n; i++) {
            buffer.putShort((short) (100 + i)).putShort((short) (200 + 2 * i)).putShort((short) 300).putInt(5000 + 8 * i);
        }
        return buffer.array();
    }

    @Before
    public void connectToPenWithPages() {
        pen.pages.put(0, page);
        pen.pages.put(1, points(200));
        connect();
    }

    private void assertPageArrived(int pageIndex, byte[] expected) {
        // A successful page answer must carry RY_ERR_SUCCESS, the exact bytes, the page index and
        // the byte length as pageSize.
        assertArrayEquals(new Object[]{Constant.ErrorCode.RY_ERR_SUCCESS, expected, pageIndex, expected.length},
                last("onGetPageDataResponse"));
    }

    @Test
    public void pageSyncsInLongPackagesWithProgress() {
        manager.syncPageData(0, progress());
        StandInPen.runFor(100);
        assertEquals(Integer.valueOf(0x39), pen.commands.get(pen.commands.size() - 1));
        assertPageArrived(0, page);
        List<String> progress = names();
        // Keeps only progress callbacks, so the check covers their order: percentage first, then
        // bytes, for each step.
        progress.removeIf(name -> !name.startsWith("onProgressChange"));
        assertEquals("[onProgressChange[86], onProgressChange[346, 400], onProgressChange[100], onProgressChange[400, 400]]",
                progress.toString());
    }

    @Test
    public void pageSyncsInShortPackagesAndIsSavedInDebugMode() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "drawinglib/RyPen-C0FFEE");
        // Clears files from earlier runs so exactly one saved file can be counted below.
        File[] old = dir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        manager.enableDebugMode(true);
        manager.syncPageDataShortPackage(0, progress());
        StandInPen.runFor(300);
        assertEquals(Integer.valueOf(0x31), pen.commands.get(pen.commands.size() - 1));
        assertPageArrived(0, page);

        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("page_0_time_.*_pressed"));
        // The saved file holds the hex of the whole short-package answer, 414 bytes: 1 command
        // byte + 4-byte length 414 + 1 byte 0 + 4-byte 0 + 4-byte 400 + the 400 page bytes.
        byte[] packet = ByteBuffer.allocate(414).put((byte) 0x31).putInt(414).put((byte) 0).putInt(0).putInt(400).put(page).array();
        assertEquals(BigDataPacket.toHexString(packet), new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void optedPageGetsTheTimesOfPointsSentWithout() {
        manager.setDataOpted(true);
        assertTrue(manager.getDataOpted());
        // pen up without time, pen down with time, then two points without time
        pen.pages.put(2, ByteBuffer.allocate(28).putShort((short) 5).putShort((short) 5).putShort((short) 0)
                .putShort((short) 10).putShort((short) 20).putShort((short) 100).putInt(1000)
                .putShort((short) 11).putShort((short) 21).putShort((short) 120)
                .putShort((short) 12).putShort((short) 22).putShort((short) 0).array());
        manager.syncPageData(2, progress());
        StandInPen.runFor(100);
        // With data opted, the leading 6-byte point that has no time is dropped. Each later
        // untimed point gets the previous time plus 8: 1000, 1008, 1016. So 28 bytes in become 30
        // bytes out.
        assertPageArrived(2, ByteBuffer.allocate(30).putShort((short) 10).putShort((short) 20).putShort((short) 100).putInt(1000)
                .putShort((short) 11).putShort((short) 21).putShort((short) 120).putInt(1008)
                .putShort((short) 12).putShort((short) 22).putShort((short) 0).putInt(1016).array());
    }

    @Test
    public void cancelledSyncStopsThePage() {
        manager.syncPageData(1, progress());
        // Cancels after 25 ms, while the 2000-byte page 1 is still in transfer.
        StandInPen.runFor(25);
        manager.cancelSyncFile();
        StandInPen.runFor(300);
        assertEquals(1, count("canceled"));
        assertCalled("onCancelSyncFileResponse", OK, 1);
        assertNull(last("onGetPageDataResponse")[1]);
        // The cancelled sync must still produce exactly one page answer, with null data.
        assertEquals(1, count("onGetPageDataResponse"));
    }

    @Test
    public void pageBytesParseIntoPoints() {
        List<PointData.Point> points = manager.parseRawDataToPointList(page);
        assertEquals(40, points.size());
        PointData.Point point = points.get(39);
        // Point 39: 100 + 39 = 139, 200 + 78 = 278, pressure 300, time 5000 + 312 = 5312.
        assertEquals("139 278 300 5312", point.x + " " + point.y + " " + point.pressure + " " + point.time);
    }

    @Test
    public void shortLongPackagePieceMakesTheLibraryGiveUpLongPackages() {
        // Long-package pieces are limited to 100 bytes, shorter than the library expects.
        pen.maxNotifyLength = 100;
        manager.syncPageData(0, progress());
        StandInPen.runFor(100);
        // The long transfer fails with index -1, and the pen must have received 0x33.
        assertArrayEquals(new Object[]{Constant.Result.FAILED, null, -1, 0}, last("onGetPageDataResponse"));
        assertTrue(pen.commands.contains(0x33));

        // Clears recorded calls so the second sync is judged only by its own answer, which must
        // use the short-package command 0x31.
        calls.clear();
        manager.syncPageData(0, progress());
        StandInPen.runFor(300);
        assertEquals(Integer.valueOf(0x31), pen.commands.get(pen.commands.size() - 1));
        assertPageArrived(0, page);
    }

    @Test
    public void pageThePenDoesNotHoldGivesItsErrorCode() {
        manager.syncPageData(7, progress());
        StandInPen.runFor(100);
        // A page the pen does not hold must be answered with ERR_NO_DATA_ERROR, null data, the
        // requested index and size 0.
        assertArrayEquals(new Object[]{Constant.ErrorCode.ERR_NO_DATA_ERROR, null, 7, 0}, last("onGetPageDataResponse"));
    }
}
