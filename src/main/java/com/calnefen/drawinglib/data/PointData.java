/*
 * Decodes one ten-byte point: unsigned big-endian 16-bit x, y and pressure at offsets 0, 2 and 4,
 * and an unsigned 32-bit time at offset 6.
 */
package com.calnefen.drawinglib.data;

public class PointData extends Packet {
    public static final int COORDINATE_LENGTH = 2;
    public static final int TIME_LENGTH = 4;

    /*
     * | x | y | pressure | time |
     */
    public static Point parseData(byte[] data) {
        Point pData = new Point();
        int index = 0;
        pData.x = ByteUtils.readShortAt(data, index);
        index += COORDINATE_LENGTH;

        pData.y = ByteUtils.readShortAt(data, index);
        index += COORDINATE_LENGTH;

        // Pressure is also two bytes wide, so the coordinate step is reused; the input must hold
        // at least ten bytes.
        pData.pressure = ByteUtils.readShortAt(data, index);
        index += COORDINATE_LENGTH;

        pData.time = ByteUtils.readUnsignedIntAt(data, index);
        return pData;
    }

    public static class Point {
        public int x;
        public int y;
        public int pressure;
        public long time;
    }
}
