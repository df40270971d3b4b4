package com.calnefen.drawinglib.data;

import android.util.Log;

public class BigDataPacket extends Packet {

    private int receivedLength = 0;
    public long startTime;
    public long endTime;

    boolean preferStartPoint = true;
    int retryCount = 0;

    public static enum AppendResult {
        appended, finished, sizeError
    }

    public static BigDataPacket parse(byte[] data) {
        BigDataPacket bData = new BigDataPacket();
        bData.startTime = System.currentTimeMillis();
        if(data != null) {
            Log.e("BigData", "parseData: data.length = " + data.length);

            Log.e("BigData", "parseData: " + toHexString(data));
        }
        if (data == null || data.length < CMD_LENGTH + TOTAL_SIZE_LENGTH) {
            Log.e("BigData", "parseData: data is shorter than the packet header");
            return null;
        }
        int index = parseHeader(bData, data);
        if (bData.dataLength < 0) {
            Log.e("BigData", "parseData: invalid data length " + bData.dataLength);
            return null;
        }

        byte[] dataArray = new byte[bData.dataLength];
        bData.receivedLength += Math.min(data.length - index, bData.dataLength);
        System.arraycopy(data, index, dataArray, 0, bData.receivedLength);
        bData.data = dataArray;
        return bData;
    }

    public static final String toHexString(byte[] b1) {
        if (b1 == null) {
            throw new IllegalArgumentException("Argument b ( byte array ) is null! ");
        }
        String hs = "";
        String stmp = "";
        for (int n = 0; n < b1.length; n++) {
            stmp = (java.lang.Integer.toHexString(b1[n] & 0XFF));
            if (stmp.length() == 1) {
                hs = hs + "0" + stmp;
            } else {
                hs = hs + stmp;
            }
        }
        return hs.toUpperCase();
    }

    public BigDataPacket.AppendResult append(byte[] newData) {
        return appendWithLimit(newData, -1);
    }

    public BigDataPacket.AppendResult appendWithLimit(byte[] newData, int packageSize) {
        if (newData == null || newData.length == 0) {
            return BigDataPacket.AppendResult.appended;
        }
        int needDataCount = dataLength - receivedLength;
        int receiveCount = newData.length;
        if (packageSize > 0) {
            if (needDataCount > packageSize && receiveCount < packageSize) {
                return AppendResult.sizeError;
            }
        }
        if (needDataCount <= receiveCount) {
            // finished
            System.arraycopy(newData, 0, data, receivedLength, needDataCount);
            receivedLength += needDataCount;
        } else {
            System.arraycopy(newData, 0, data, receivedLength, receiveCount);
            receivedLength += receiveCount;
        }
        if (isComplete()) {
            return AppendResult.finished;
        }
        return BigDataPacket.AppendResult.appended;
    }

    public boolean isComplete() {
        if (dataLength == 0) {
            return false;
        }
        return (dataLength - receivedLength <= 0);
    }

    public void markEndTime() {
        this.endTime = System.currentTimeMillis();
    }

    public long getDuration() {
        return endTime - startTime;
    }

    /**
     * create new byte array contains all points without no use points.
     *
     * @param data point information filled with no use point.
     * @return new byte array contains all points without no use point.
     */
    public byte[] createFullData(byte[] data) {
        if (data == null || data.length == 0) {
            return data;
        }
        try {
            byte[] sourceData = trimHead(data);
            return fillPoints(sourceData);
        } catch (Throwable ex) {
            Log.e("BigData", "createFullData: ", ex);
            if (retryCount <= 1) {
                if (preferStartPoint) {
                    return fillPoints(trimToStartPoint(data));
                } else {
                    return fillPoints(trimToFirstPoint(data));
                }
            }
        }
        return null;
    }

    /**
     * trim head data of original data according to current point object.
     *
     * @param source original point data.
     * @return new byte array without head.
     */
    private byte[] trimHead(byte[] source) {
        final int SINGLE_POINT_LENGTH = 6;    // { x:2 * y:2 * pressure:2 }
        if (source.length < SINGLE_POINT_LENGTH) {
            return source;
        }
        retryCount ++;
        if (readPressure(source) > 0) {
            preferStartPoint = false;
            return trimToStartPoint(source);
        } else {
            preferStartPoint = true;
            return trimToFirstPoint(source);
        }
    }

    /**
     * fill all points, normally, 8ms one point. A point sent without time gets
     * the time of the previous point plus 8ms.
     * The result is also stored in the data field.
     *
     * @param data with no use point.
     * @return new byte array contains all points without no use points.
     */
    byte[] fillPoints(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }

        final int SIGLE_POINT_LEN = 10;
        //range of point in byte array
        final int SIGLE_POINT_FROM_Y = 2;
        final int SIGLE_POINT_LEN_Y = 2;
        final int SIGLE_POINT_LEN_P = 2;
        final int SIGLE_POINT_FROM_P = SIGLE_POINT_FROM_Y + SIGLE_POINT_LEN_Y;
        final int SIGLE_POINT_LEN_T = 4;
        final int SIGLE_POINT_FROM_T = SIGLE_POINT_FROM_P + SIGLE_POINT_LEN_P;

        //create destination point array.
        final int LEN = data.length;
        final int DEST_POINT_COUNT = (int) (LEN / 6.0f + 1);
        final int DEST_MTU_COUNT = DEST_POINT_COUNT * SIGLE_POINT_LEN;
        byte[] fullData = new byte[DEST_MTU_COUNT];

        //loop pointer index in original point array.
        int currentOriginPointIndex = 0;
        //destination pointer index in new point array fullData.
        int destIndex = 0;
        //declared point object as buffer.
        int pressure = 100;
        byte[] dest = new byte[SIGLE_POINT_LEN];    //point buffer
        byte[] time = new byte[SIGLE_POINT_LEN_T];
        byte[] pBuffer = new byte[SIGLE_POINT_LEN_P];
        //copy begin point
        System.arraycopy(data, currentOriginPointIndex, dest, 0, SIGLE_POINT_LEN);
        //backup pressure of first point
        System.arraycopy(dest, SIGLE_POINT_FROM_P, pBuffer, 0, pBuffer.length);
        //backup time of first point.
        System.arraycopy(dest, SIGLE_POINT_FROM_T, time, 0, time.length);

        //save first pressure
        pressure = ByteUtils.readShort(pBuffer);
        // add first point to destination.
        currentOriginPointIndex += SIGLE_POINT_LEN;
        System.arraycopy(dest, 0, fullData, destIndex, SIGLE_POINT_LEN);
        destIndex += SIGLE_POINT_LEN;

        //read other point until end.
        while (currentOriginPointIndex < LEN) {
            if (LEN - currentOriginPointIndex > 6) {
                System.arraycopy(data, currentOriginPointIndex, dest, 0, SIGLE_POINT_LEN);
            } else {
                System.arraycopy(data, currentOriginPointIndex, dest, 0, LEN - currentOriginPointIndex);
            }
            //read pressure value of point
            int pValue = readPressure(dest);
            Log.e("BigData", "createFullData: pValue = " + pValue);
            if (pValue <= 0 || pressure > 0) {
                //add one new event count with 8 ms time offset to next point.
                pressure = pValue;                          //next event
                //change time of the point
                time = addTimeOffset(time);
                System.arraycopy(time, 0, dest, SIGLE_POINT_FROM_T, time.length);
                currentOriginPointIndex += SIGLE_POINT_LEN - SIGLE_POINT_LEN_T;     //point was sent without time.
            } else {
                //override default event data with current point data.
                pressure = pValue;                  //new pressure value
                //backup for time offset
                System.arraycopy(dest, SIGLE_POINT_FROM_T, time, 0, time.length);
                currentOriginPointIndex += SIGLE_POINT_LEN;
            }
            System.arraycopy(dest, 0, fullData, destIndex, SIGLE_POINT_LEN);
            destIndex += SIGLE_POINT_LEN;
        }
        if (destIndex > DEST_MTU_COUNT) {
            return null;
        }
        this.data = new byte[destIndex];
        System.arraycopy(fullData, 0, this.data, 0, destIndex);
        return this.data;
    }

    /**
     * trim head to begin with a point that has pressure larger than zero
     * and follows a point without pressure.
     *
     * @param data original data contains all points.
     * @return new data without invalid head point.
     */
    private byte[] trimToStartPoint(byte[] data) {
        final int SINGLE_POINT_FROM_Y = 2;
        final int SINGLE_POINT_FROM_P = SINGLE_POINT_FROM_Y + 2;
        final int SINGLE_POINT_LEN_P = 2;
        final int SINGLE_POINT_LEN = SINGLE_POINT_FROM_P + SINGLE_POINT_LEN_P;    // time is not included
        //find first point that has pressure remain;
        int p = 0;
        boolean needFindStartPoint = false;
        byte[] pressure = new byte[SINGLE_POINT_LEN_P];
        int index = SINGLE_POINT_FROM_P;
        while (index < data.length) {
            System.arraycopy(data, index, pressure, 0, pressure.length);
            p = ByteUtils.readShort(pressure);
            if (p == 0) {
                needFindStartPoint = true;
            } else if (p > 0 && needFindStartPoint) {
                index -= SINGLE_POINT_LEN - SINGLE_POINT_LEN_P;
                break;
            }
            index += SINGLE_POINT_LEN;
        }
        if (index >= data.length) {
            return null;
        }
        byte[] newData = new byte[data.length - index];
        System.arraycopy(data, index, newData, 0, newData.length);
        return newData;
    }

    /**
     * trim head to begin with a point that has pressure larger than zero.
     * if head was invalid point, trim it. else, do not trim head.
     *
     * @param data original data contains all points.
     * @return new data without invalid head point.
     */
    private byte[] trimToFirstPoint(byte[] data) {
        final int SINGLE_POINT_FROM_Y = 2;
        final int SINGLE_POINT_FROM_P = SINGLE_POINT_FROM_Y + 2;
        final int SINGLE_POINT_LEN_P = 2;
        final int SINGLE_POINT_LEN = SINGLE_POINT_FROM_P + SINGLE_POINT_LEN_P;    // time is not included
        //find first point that has pressure remain;
        int p = 0;
        byte[] pressure = new byte[SINGLE_POINT_LEN_P];
        int index = SINGLE_POINT_FROM_P;
        while (index < data.length) {
            System.arraycopy(data, index, pressure, 0, pressure.length);
            p = ByteUtils.readShort(pressure);
            if (p > 0) {
                index -= SINGLE_POINT_LEN - SINGLE_POINT_LEN_P;
                break;
            }
            index += SINGLE_POINT_LEN;
        }
        if (data.length < index) {
            return null;
        }
        byte[] newData = new byte[data.length - index];
        System.arraycopy(data, index, newData, 0, newData.length);
        return newData;
    }

    private int readPressure(byte[] target) {
        final int SIGLE_POINT_FROM_P = 4;
        final int SIGLE_POINT_LEN_P = 2;
        byte[] pData = new byte[SIGLE_POINT_LEN_P];
        System.arraycopy(target, SIGLE_POINT_FROM_P, pData, 0, SIGLE_POINT_LEN_P);
        int pressure = ByteUtils.readShort(pData);
        return pressure;
    }

    private byte[] addTimeOffset(byte[] oldTime) {
        long time = ByteUtils.readUnsignedInt(oldTime);
        time += 8;
        byte[] newTime = ByteUtils.intToBytes((int) time);
        return newTime;
    }

    public int getProgress(){
        if(receivedLength - dataLength >= 0){
            return 100;
        }
        return (int) ((float) receivedLength / dataLength * 100);
    }

    public int getReceivedLength(){
        return receivedLength;
    }
}
