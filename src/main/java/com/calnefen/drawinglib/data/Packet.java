/*
 * Shared frame layout: one command byte, then a four-byte big-endian total length that includes
 * these five header bytes, then the payload.
 */
package com.calnefen.drawinglib.data;

public class Packet {
    public static final int CMD_LENGTH = 1;
    public static final int TOTAL_SIZE_LENGTH = 4;
    public static final int MTU_LENGTH = 20;
    /**
     * Payload room in one MTU: 20 minus the five header bytes.
     */
    public static final int DATA_MTU_LENGTH = 15;

    public int command;
    public int totalLength;
    public int dataLength;
    public byte[] data;
    public int dataType;
    public byte[] heads = new byte[Packet.CMD_LENGTH + Packet.TOTAL_SIZE_LENGTH];

    /**
     * Callers must pass at least five bytes; returns 5, the payload offset. A total length above
     * the int range wraps negative through the cast, giving a negative dataLength that the parse
     * methods reject.
     */
    protected static int parseHeader(Packet target, byte[] data) {
        int headCount = Packet.CMD_LENGTH + Packet.TOTAL_SIZE_LENGTH;

        if (data != null && data.length >= headCount) {
            System.arraycopy(data, 0, target.heads, 0, target.heads.length);
        }

        target.command = ByteUtils.toUnsigned(data[0]);

        byte[] totalLengthData = new byte[TOTAL_SIZE_LENGTH];
        System.arraycopy(data, CMD_LENGTH, totalLengthData, 0, TOTAL_SIZE_LENGTH);
        target.totalLength = (int) ByteUtils.readUnsignedInt(totalLengthData);

        target.dataLength = target.totalLength - Packet.CMD_LENGTH - Packet.TOTAL_SIZE_LENGTH;

        return headCount;
    }

}
