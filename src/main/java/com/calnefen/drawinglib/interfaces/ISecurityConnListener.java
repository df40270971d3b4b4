package com.calnefen.drawinglib.interfaces;

/**
 * Answers of the pen to the security connection requests: resultCode is Constant.Result.SUCCESS
 * or the pen's error code, state is the pen's state (0 = accepted).
 */
public interface ISecurityConnListener {
    void onRequestSecurityStateResponse(int resultCode, int state);

    void onRequestBindDeviceResponse(int resultCode, int state);

    void onRequestBindUidResponse(int resultCode, int state);

    void onRequestBindPwdResponse(int resultCode, int state);

    void onRequestVerifyUidResponse(int resultCode, int state);

    void onRequestVerifyPwdResponse(int resultCode, int state);

    void onRequestUnbindDeviceResponse(int resultCode, int state);

    void onRequestSetNicknameResponse(int resultCode, int state);

    void onRequestTimeoutDisconnectResponse(int resultCode, int state);

    void onRequestModifyPwdResponse(int resultCode, int state);

    void onAcknowledgeModifyPwdResponse(int resultCode, int state);
}
