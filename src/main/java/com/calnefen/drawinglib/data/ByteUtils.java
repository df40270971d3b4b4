/*
 * Static helpers that convert between bytes and big-endian unsigned numbers, format bytes as hex
 * for logs, and pull a name out of a stream of length-type-payload records.
 */
package com.calnefen.drawinglib.data;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteUtils {
    public static int toUnsigned(byte b) {
        return b & 0XFF;
    }

    public static int readShort(byte[] bytes) {
        return readShortAt(bytes, 0);
    }

    /**
     * Reads two bytes at start as a big-endian unsigned value in 0..65535; the masks stop sign
     * extension, so bytes 0x80 0x01 give 32769.
     */
    public static int readShortAt(byte[] bytes, int start) {
        int result = 0;
        result = (bytes[0 + start] << 8) & 0XFF00
                | (bytes[1 + start]) & 0XFF;
        return result;
    }

    public static long readUnsignedInt(byte[] bytes) {
        return readUnsignedIntAt(bytes, 0);
    }

    /**
     * The combined value is an int, so a top byte of 0x80 or more makes it negative and widening
     * to long sign-extends it; the 0xFFFFFFFFL mask restores the unsigned value, so FF 00 00 01
     * gives 4278190081.
     */
    public static long readUnsignedIntAt(byte[] bytes, int start) {
        long result = 0;
        result = ((bytes[0 + start] << 24) & 0XFF000000
                | (bytes[1 + start] << 16) & 0XFF0000
                | (bytes[2 + start] << 8) & 0XFF00
                | bytes[3 + start] & 0XFF);
        result = result & 0xFFFFFFFFL;
        return result;
    }

    public static byte[] intToBytes(int src) {
        byte[] datas = new byte[4];
        datas[0] = (byte) ((src >> 24) & 0XFF);
        datas[1] = (byte) ((src >> 16) & 0XFF);
        datas[2] = (byte) ((src >> 8) & 0XFF);
        datas[3] = (byte) (src & 0XFF);
        return datas;
    }

    /**
     * Writes each int as four big-endian bytes in order, so two ints give eight bytes and no ints
     * give an empty array.
     */
    public static byte[] intsToBytes(int... ints) {
        byte[] dataArray;
        int size = ints.length;
        if (size == 1) {
            dataArray = intToBytes(ints[0]);
        } else {
            dataArray = new byte[size * 4];
            for (int i = 0; i < size; i++) {
                byte[] bytes = intToBytes(ints[i]);
                System.arraycopy(bytes, 0, dataArray, i * 4, bytes.length);
            }
        }
        return dataArray;
    }

    public static String toHexArrayString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(100);
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                // Digits are not zero-padded, so 0x05 prints as 0x5; a null array yields an empty
                // string.
                sb.append("0x").append(Integer.toHexString(toUnsigned(bytes[i])));
            }
        }
        return sb.toString();
    }

    public static String parseNickname(byte[] bytes) {
        // Names hold at most 18 bytes; the buffer starts filled with 0xFF so any byte left
        // unwritten marks the end of the name.
        ByteBuffer nameBuffer = ByteBuffer.allocate(18);
        int size = nameBuffer.capacity();
        for (int i = 0; i < size; i++) {
            nameBuffer.put(i, (byte) 0xFF);
        }
        nameBuffer.rewind();

        Log.i("ByteUtils", "parseNickname: bytes = " + toHexArrayString(bytes));
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Each record is a length byte counting the type byte plus payload, then the type; a zero
        // length, or a length the rest of the input can't supply, ends the scan.
        while (buffer.remaining() > 2) {       // 1 byte for length, 1 byte for type
            byte length = buffer.get();
            if (length == 0) {
                break;
            }

            byte type = buffer.get();
            length --;
            if (length < 0 || length > buffer.remaining()) {
                break;
            }

            // Only records of type 0xFF whose payload starts with two 0xFF flag bytes contribute
            // name bytes, copied until the 18-byte buffer is full; any other payload is skipped by
            // the position jump below.
            if (type == (byte) 0xFF && length >= 2) {
                byte[] flags = new byte[2];
                buffer.get(flags);
                length -= 2;
                if (flags[0] == (byte) 0xFF && flags[1] == (byte) 0xFF) {
                    byte[] sb = new byte[Math.min(length, nameBuffer.remaining())];
                    buffer.get(sb);
                    nameBuffer.put(sb);
                    length -= sb.length;
                }
            }

            if (length > 0) {
                buffer.position(buffer.position() + length);
            }
        }

        // try find 0xFF in buffer as a terminator.
        int len = -1;
        // The name ends at the first 0xFF; if none is found all 18 bytes are used, and a leading
        // 0xFF gives an empty name.
        for (int i = 0 ; i < size ; i++) {
            byte b = nameBuffer.get(i);
            if (b == (byte) 0xFF) {
                len = i;
                break;
            }
        }
        len = (len == -1) ? size : len;

        String name = "";
        if (len > 0) {
            byte[] buf = new byte[len];
            nameBuffer.rewind();
            nameBuffer.get(buf);
            try {
                name = new String(buf, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        Log.i("ByteUtils", "parseNickname: name = " + name);

        return name;
    }

}
