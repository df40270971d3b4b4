/*
 * Receives each live point with its coordinates, pressure and time.
 */
package com.calnefen.drawinglib.interfaces;

public interface IDrawingDataListener {
    void onDrawingDataChange(int x, int y, int pressure, long time);
}
