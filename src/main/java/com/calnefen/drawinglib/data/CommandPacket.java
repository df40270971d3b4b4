/*
 * Builds an outgoing command frame: a Builder sets the command byte and payload, and toBytes lays
 * them out behind the shared five-byte header. The extra-data fields carry caller values alongside
 * the frame but are not written into it.
 */
package com.calnefen.drawinglib.data;

public class CommandPacket extends Packet {
    private Object extraData;

    //the callback event id
    private int callbackEventId = -1;
    //the int type of extra data
    private int intExtraData = -10000;
    //the String type of extra data
    private String stringExtraData = "";


    public void setStringExtraData(String stringExtraData) {
        this.stringExtraData = stringExtraData;
    }

    public int getCallbackEventId() {
        return callbackEventId;
    }

    public void setCallbackEventId(int callbackEventId) {
        this.callbackEventId = callbackEventId;
    }

    public int getIntExtraData() {
        return intExtraData;
    }

    public void setIntExtraData(int intExtraData) {
        this.intExtraData = intExtraData;
    }

    /**
     * The length field counts the whole frame, header included: a 3-byte payload gives total 8 and
     * bytes cmd, 00 00 00 08, then the payload. Only the low 8 bits of command survive the cast.
     */
    public byte[] toBytes() {
        int totalLength = CMD_LENGTH + TOTAL_SIZE_LENGTH + (data != null ? data.length : 0);
        byte[] cmdBytes = new byte[totalLength];
        cmdBytes[0] = (byte) command;

        //set total size
        byte[] lengthData = ByteUtils.intToBytes(totalLength);
        System.arraycopy(lengthData, 0, cmdBytes, CMD_LENGTH, TOTAL_SIZE_LENGTH);

        //set data
        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, cmdBytes, CMD_LENGTH + TOTAL_SIZE_LENGTH, data.length);
        }
        return cmdBytes;
    }

    public Object getExtraData() {
        return extraData;
    }

    public void setExtraData(Object extraData) {
        this.extraData = extraData;
    }

    /**
     * Setters write straight into the one packet that build returns, so calls after build still
     * change that returned packet.
     */
    public static class Builder {

        CommandPacket packet;

        public Builder() {
            packet = new CommandPacket();
        }

        public CommandPacket build() {
            return packet;
        }

        public Builder setCommand(byte cmd) {
            packet.command = cmd;
            return this;
        }

        public Builder setData(byte[] datas) {
            packet.data = datas;
            return this;
        }
    }
}
