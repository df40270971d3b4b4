/*
 * Collects the protocol numbers used by the drawing-device code: result and connection-state
 * codes, reply error codes, work modes, command and event bytes, and the BLE service,
 * characteristic and descriptor UUIDs. Each group is a nested interface, so its fields are
 * implicitly public static final and are read as Constant.Command.GET_PAGE and the like. The int
 * and byte fields are compile-time constants, while the UUID fields are built once when
 * ServiceUUID is first initialised. The same number appears in more than one group (0, 255,
 * -10000, 0x00), so a value only has meaning together with the group it is compared against.
 */
package com.calnefen.drawinglib;

import java.util.UUID;

public interface Constant {

    /**
     * The two values mirror each other in sign, and FAILED equals
     * ServiceConnectionState.STATE_INIT_SERVICE_FAILED, so a bare -10000 does not show which group
     * produced it.
     */
    interface Result {
        int SUCCESS = 10000;
        int FAILED = -10000;
    }


    /**
     * Disconnected is 0 and the live states are positive (1 connecting, 2 connected), so only the
     * init failure is negative.
     */
    interface ServiceConnectionState {
        int STATE_CONNECTING = 1;
        int STATE_CONNECTED = 2;
        int STATE_DISCONNECTED = 0;
        //服务初始化失败
        int STATE_INIT_SERVICE_FAILED = -10000;
    }

    /**
     * 0 and 255 match RY_ERR_SUCCESS and ERR_SYSTEM_ERROR in ErrorCode, and 255 is the largest
     * unsigned byte value.
     */
    interface ServerResultCode {
        int SUCCESS = 0;
        int FAILED = 255;
    }

    //写命令有回复的错误码
    interface ErrorCode {
        int RY_ERR_SUCCESS = 0; //成功
        int ERR_NO_DATA_ERROR = 1; //模块内部没有数据需要拉取
        int ERR_SAVED_BUT_FAIL_NEW = 2; //保存上一页后创建新页失败
        int RY_ERR_LOW_ENERGY = 0x03; //剩余电量不足
        int ERR_SYSTEM_ERROR = 255;
    }


    interface DrawingWorkingMode {
        int MODE_REAL_TIME = 0;
        int MODE_FIFE = 1;
    }

    /**
     * Command bytes fall into groups: 0x00 to 0x0A for device settings and status, 0x10 to 0x1E
     * for the security steps, 0x21 for the protocol version and 0x31 to 0x39 for page data.
     */
    interface Command {
        byte SET_WORK_MODE = 0x00;
        byte GET_WORK_MODE = 0x01;
        byte GET_BATTERY_INFO = 0x02;
        byte GET_STORAGE_INFO = 0x03;
        byte GET_VERSION = 0x04;
        byte GET_DEV_NAME = 0x05;
        byte SET_DEV_NAME = 0x06;
        byte PRE_CHECK_DFU_MODE = 0x07;
        byte SWITCH_DFU_MODE = 0x08;
        byte SLEEP = 0x09;
        byte FORMAT_FLASH = 0x0A;
        byte GET_PAGE = 0x31;
        byte GET_PAGE_SIZE = 0x32;
        byte CANCEL_NOTE_SYNC = 0x33;
        byte NEW_PAGE = 0x34;
        byte CLEAN_PAGE = 0x35;
        byte DELETE_PAGE = 0x36; //删除指定页面
        byte DELETE_ALL_PAGE = 0x37; //删除所有页面
        byte DATA_TRANS_TYPE = 0x38; //数据传输类型
        byte GET_PAGE_LONG_PACKAGE = 0x39; //以长包形式传输每页的数据

        //安全连接相关的命令
        byte REQUEST_SECURITY_STATE = 0x10; //请求安全连接状态
        byte REQUEST_BIND_DEV = 0x11; //请求绑定设备
        byte REQUEST_BIND_UID = 0x12; //请求传递绑定的用户id
        byte REQUEST_BIND_PWD = 0x13; //请求传递绑定的密码
        byte REQUEST_VERIFY_OWNER = 0x14; //请求所有者校验
        byte REQUEST_VERIFY_UID = 0x15; //请求所有者校验，传递校验的用户id
        byte REQUEST_VERIFY_PWD = 0x16; //请求所有者校验，传递校验的密码
        byte REQUEST_UNBIND_DEV = 0x17; //请求解绑定设备
        byte REQUEST_UNBIND_PWD = 0x18; //请求解绑定设备，传递设备的密码
        byte ACKNOWLEDGE_UNBIND_DEV = 0x19; //请求解绑定设备，表示用户是否知道已经解绑定
        byte REQUEST_SET_NICKNAME = 0x1A; //请求设置设备的昵称
        byte ACKNOWLEDGE_SET_NICKNAME = 0x1B; //请求设置设备的昵称，表示用户是否知道已经设置昵称
        byte REQUEST_TIMEOUT_DISCONNECT = 0x1C; //请求设置超时断开连接
        /**
         * 0X1D and 0X1E use an upper-case X, which Java reads the same as 0x.
         */
        byte REQUEST_MODIFY_PWD = 0X1D; //请求修改密码，传递旧密码
        byte ACKNOWLEDGE_MODIFY_PWD = 0X1E; //通知新密码

        byte REQUEST_TRANS_PROTOCOL = 0x21; //请求传递协议的版本号
    }

    /**
     * These codes reuse numbers from Command (0x00 here and SET_WORK_MODE there), so an event byte
     * must be looked up only in this group.
     */
    interface Event {
        byte EVENT_LOW_POWER = 0x00;
        byte EVENT_FULL_STORAGE = 0x01;
        byte EVENT_LESS_STORAGE = 0x02;
        byte EVENT_NEW_NOTE_COMPLETED = 0x03;
        byte EVENT_CLEAN_PAGE = 0x04;
        byte EVENT_CREATE_NEW_PAGE = 0x05;
        byte EVENT_BUTTON_1_TAP = 0x06;
        byte EVENT_BUTTON_2_TAP = 0x07;
        byte EVENT_FORMAT_FLASH_FINISHED = 0x08;
        byte EVENT_TIMEOUT_DISCONNECTED = 0x0A; //设备超时主动断开连接

    }

    /**
     * UUID.fromString accepts both upper- and lower-case hex, so the mixed case of these strings
     * does not change the resulting values.
     */
    interface ServiceUUID {
        //mBluetoothGatt服务的uuid
        UUID TRANSFER_SERVICE_UUID = UUID
                .fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
        //绘图实时数据传输特征uuid
        UUID TRANSFER_CHARACTERISTIC_UUID_REALTIME_DATA_NOTIFY = UUID
                .fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
        //文件离线数据传输uuid
        UUID TRANSFER_CHARACTERISTIC_UUID_SMALL_DATA_NOTIFY = UUID
                .fromString("6E400005-B5A3-F393-E0A9-E50E24DCCA9E");
        //文件离线数据传输uuid
        UUID TRANSFER_CHARACTERISTIC_UUID_BIG_DATA_NOTIFY = UUID
                .fromString("6E400006-B5A3-F393-E0A9-E50E24DCCA9E");
        //设备状态事件类型通知
        UUID TRANSFER_CHARACTERISTIC_UUID_EVENT_NOTIFY = UUID
                .fromString("6E400004-B5A3-F393-E0A9-E50E24DCCA9E");
        //命令写入特征uuid
        UUID TRANSFER_CHARACTERISTIC_UUID_WRITE_CMD = UUID
                .fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
        //客户端特征配置描述符uuid
        UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID
                .fromString("00002902-0000-1000-8000-00805f9b34fb");
        UUID DFU_SERVICE_UUID = UUID
                .fromString("0000FE59-0000-1000-8000-00805F9B34FB");
    }

}
