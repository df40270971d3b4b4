package com.calnefen.drawinglib;

/**
 * Whether page data passes through BigDataPacket.createFullData before it reaches the app.
 */
public class DataOptConfig {
    public static volatile boolean dataOpted = false;
}
