/*
 * Adds the pen's timeout-disconnect event to the pushed events.
 */
package com.calnefen.drawinglib.interfaces;

public interface ISecurityPushEventListener extends IPushEventListener {
    void onTimeOutDisconnected();
}
