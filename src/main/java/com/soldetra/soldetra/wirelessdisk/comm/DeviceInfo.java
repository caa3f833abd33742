/*
 * Describes the local machine. The OS is read once at class load to pick the device type and a
 * default nickname. The no-arg constructor copies the current static values, so setOwnerNameStatic
 * affects only DeviceInfo objects created afterwards.
 */
package com.soldetra.soldetra.wirelessdisk.comm;

import com.soldetra.soldetra.wirelessdisk.ui.CommonUtil;

/**
 * 定义了本机运行时的设备信息
 */
public class DeviceInfo extends BaseInfo {

    private final static String TAG = "DeviceInfo";

    private final static String DEFAULT_NICK_WINDOW = "我的电脑";
    private final static String DEFAULT_NICK_MAC = "我的Mac";

    public long usrId;
    public String ownerName;

    public int deviceType;

    private static String ownerNameStatic;
    private static int deviceTypeStatic;
    /**
     * The OS counts as Mac when the lowercased os.name starts with "mac"; every other OS maps to
     * DEVICE_WINDOWS.
     */
    private static final boolean isMac = System.getProperty("os.name").toLowerCase().startsWith("mac");

    static {
        if (isMac) {
            deviceTypeStatic = Const.DEVICE_MAC;
            ownerNameStatic = DEFAULT_NICK_MAC;
        } else {
            deviceTypeStatic = Const.DEVICE_WINDOWS;
            ownerNameStatic = DEFAULT_NICK_WINDOW;
        }
    }

    /**
     * 外部使用接口，对该对象的设备别名进行设置
     *
     * @param name 根据用户输入的字符串进行别名设置
     */
    public static void setOwnerNameStatic(String name) {
        ownerNameStatic = name;
    }

    public static String getOwnerNameStatic() {
        return ownerNameStatic;
    }

    //a global constructor current not needed yet
    DeviceInfo(long usrId, String ownerName, int deviceType, String ip) {
        CommonUtil.printLog(TAG, "getMsgFromJson, recv others device msg");
    }

    //a default constructor an self msg
    DeviceInfo() {
        this.usrId = 0;         //not curently used
        this.deviceType = deviceTypeStatic;
        this.ownerName = ownerNameStatic;
    }
}
