/*
 * Parses an incoming event frame whose payload must fit within one MTU after the header.
 */
package com.calnefen.drawinglib.data;

import android.util.Log;

public class EventPacket extends Packet {


    public static EventPacket parse(byte[] datas) {
        EventPacket event = new EventPacket();

        if (datas == null || datas.length < CMD_LENGTH + TOTAL_SIZE_LENGTH) {
            Log.e("Event", "parseData: data is shorter than the packet header");
            return null;
        }
        int index = parseHeader(event, datas);

        //event data
        if (event.dataLength > DATA_MTU_LENGTH) {
            Log.e("Event", "parseData: Warning!! Event data length bigger than the data mtu size " + DATA_MTU_LENGTH);
            return null;
        }
        // A declared length that is negative, or longer than the bytes after the header, is
        // rejected; surplus trailing bytes are ignored, so a frame declaring total 8 copies just
        // the 3 bytes after the header.
        if (event.dataLength < 0 || event.dataLength > datas.length - index) {
            Log.e("Event", "parseData: invalid event data length " + event.dataLength);
            return null;
        }
        byte[] msgData = new byte[event.dataLength];

        System.arraycopy(datas, index, msgData, 0, event.dataLength);
        event.data = msgData;

        return event;
    }

}
