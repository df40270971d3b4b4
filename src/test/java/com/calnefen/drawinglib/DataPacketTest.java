/*
 * Tests the packet classes, the nickname parser and the credential encoding directly, without a
 * pen connection. Packets are built by hand as a command byte, a 4-byte length and a payload.
 */
package com.calnefen.drawinglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calnefen.drawinglib.data.BigDataPacket;
import com.calnefen.drawinglib.data.ByteUtils;
import com.calnefen.drawinglib.data.EventPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** The packets, the nickname and the credential encoding the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataPacketTest {
    private static final byte[] PAYLOAD = PageSyncTest.points(3);
    /**
     * 35 bytes = command byte 0x39 + a 4-byte total length of 35 + 30 payload bytes, which are
     * three points of 10 bytes.
     */
    private static final byte[] PACKET = ByteBuffer.allocate(35).put((byte) 0x39).putInt(35).put(PAYLOAD).array();

    private static byte[] piece(int from, int to) {
        return Arrays.copyOfRange(PACKET, from, to);
    }

    @Test
    public void bigDataPacketReassemblesItsPieces() {
        BigDataPacket whole = BigDataPacket.parse(PACKET);
        assertTrue(whole.isComplete());
        assertArrayEquals(PAYLOAD, whole.data);

        // The first piece is 15 bytes: the 5-byte header plus 10 payload bytes. Each later piece
        // is exactly the 10-byte limit, and the second one completes the 30 payload bytes.
        BigDataPacket packet = BigDataPacket.parse(piece(0, 15));
        assertEquals(0x39, packet.command);
        assertFalse(packet.isComplete());
        assertEquals(BigDataPacket.AppendResult.appended, packet.appendWithLimit(piece(15, 25), 10));
        assertEquals(BigDataPacket.AppendResult.finished, packet.appendWithLimit(piece(25, 35), 10));
        assertArrayEquals(PAYLOAD, packet.data);
        assertEquals(100, packet.getProgress());
    }

    @Test
    public void pieceShorterThanThePackageSizeIsASizeError() {
        BigDataPacket packet = BigDataPacket.parse(piece(0, 10));
        // A 5-byte piece under the 10-byte limit gives sizeError and is not kept. The received
        // length stays at the 5 payload bytes from the first 10-byte piece after its 5-byte
        // header.
        assertEquals(BigDataPacket.AppendResult.sizeError, packet.appendWithLimit(piece(10, 15), 10));
        assertEquals(5, packet.getReceivedLength());
    }

    @Test
    public void eventPacketRefusesTooLongOrTruncatedData() {
        // A 21-byte event whose header declares 21 bytes must be refused.
        assertNull(EventPacket.parse(ByteBuffer.allocate(21).put((byte) 2).putInt(21).array()));
        // Only 7 bytes are present while the header declares 13, so parse must return null.
        assertNull(EventPacket.parse(ByteBuffer.allocate(7).put((byte) 3).putInt(13).array()));
    }

    @Test
    public void nicknameIsReadFromTheRecordFlaggedFfFf() {
        // Advertising records here are a length byte, a type byte and data. The first 0xFF record
        // holds No after two other bytes and must be passed over. The record whose data starts
        // with FF FF yields Note, and the trailing zeros end the list.
        byte[] record = {2, 0x01, 0x06, 5, (byte) 0xFF, 0x59, 0x00, 'N', 'o', 7, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                'N', 'o', 't', 'e', 0, 0};
        assertEquals("Note", ByteUtils.parseNickname(record));
    }

    @Test
    public void credentialIsTheCutDoubleMd5() {
        // Pins the exact encoding of a fixed input, so any change to encodeCredential fails this
        // test.
        assertEquals("e55195c57b35a38", ConnectionManagerImpl.encodeCredential("secret"));
    }
}
