/*
 * Each method corresponds to one event the pen pushes. Storage events carry total bytes, used
 * bytes and page count; page events carry a page index and a count.
 */
package com.calnefen.drawinglib.interfaces;

/**
 * Events the pen pushes by itself.
 */
public interface IPushEventListener {
    void onLowPowerEvent(int battery);

    void onStorageFullEvent();

    void onStorageLowEvent(int totalBytes, int usedBytes, int pageCount);

    void onSavePageEvent(int pageIndex, int pageCount);

    void onClearPageEvent(int pageIndex);

    void onCreateNewPageEvent(int pageIndex, int pageCount);

    void onButtonAClick();

    void onButtonBClick();

    void onFormatFlashDone();
}
