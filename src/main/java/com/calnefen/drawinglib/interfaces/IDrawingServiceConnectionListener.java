/*
 * Reports link state as old and new state, plus the distinct ways a connect can fail.
 */
package com.calnefen.drawinglib.interfaces;

public interface IDrawingServiceConnectionListener {
    void onDrawingServiceStateChange(int oldState, int newState);

    void onDrawingServiceConnectError(int status);

    void onDrawingServiceNotFoundError();

    void onNoDeviceFoundByMacError(String mac);

    void onConnectDeviceByNameTimeout(String devName);
}
