/*
 * Declares the answers to the manager's pen requests, one method for each request, each carrying a
 * result code and the values the request returned.
 */
package com.calnefen.drawinglib.interfaces;

/**
 * Answers of the pen to the requests of the manager. resultCode is Constant.Result.SUCCESS or the
 * pen's error code.
 */
public interface IDrawingBusinessListener {
    void onDrawingWorkModeChange(int resultCode, int mode);

    void onGetDeviceWorkingModeResponse(int resultCode, int mode);

    void onGetStorageInfoResponse(int resultCode, int totalBytes, int usedBytes, int pageCount);

    /**
     * In PageSyncTest, a failed or cancelled sync arrives with null data and pageSize 0, and
     * pageIndex is -1 when the long-package transfer fails.
     */
    void onGetPageDataResponse(int resultCode, byte[] data, int pageIndex, int pageSize);

    void onGetPageSizeResponse(int resultCode, int pageSize, int pageIndex);

    void onRemovePageResponse(int resultCode, int pageIndex);

    void onRemoveAllPageResponse(int resultCode);

    void onCancelSyncFileResponse(int resultCode, int pageIndex);

    /**
     * The tests expect charging as 1 when the pen is charging and 0 otherwise.
     */
    void onGetBatteryInfoResponse(int resultCode, int battery, int charging);

    void onGetDeviceVersionResponse(int resultCode, String devName, String version, int typeCode, int firmwareCode);

    void onCreateNewPageResponse(int resultCode, int pageIndex);

    void onClearCurrentPageDataResponse(int resultCode, int pageIndex);

    void onGetDeviceNameResponse(int resultCode, String name);

    void onSetDeviceNameResponse(int resultCode, String name);

    void onGetDataTransTypeResponse(int resultCode, int type);

    void onChangeToSleepModeResponse(int resultCode);

    void onFormatFlashResponse(int resultCode);
}
