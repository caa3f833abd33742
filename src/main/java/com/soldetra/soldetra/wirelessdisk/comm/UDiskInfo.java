/*
 * A holder for a udisk peer's user id, name, device type, ip and server port. When parsed from
 * JSON, the ip is the packet's source address.
 */
package com.soldetra.soldetra.wirelessdisk.comm;

/**
 * 定义U盘存活于网络中的实体信息,提供两个构造函数
 * {@link UDiskInfo#UDiskInfo(long, String, int, String, String)}
 * 用于结合现有属性的全局构造
 */
public class UDiskInfo extends BaseInfo {
    public long usrId;
    public String ownerName;
    public int deviceType;
    public String ip;
    public String serverPort;

    //global Constructor
    UDiskInfo(long usrId, String ownerName, int deviceType, String ip, String serverPort) {
        this.usrId = usrId;
        this.ownerName = ownerName;
        this.deviceType = deviceType;
        this.ip = ip;
        this.serverPort = serverPort;
    }

    /**
     * Defaults to user id 0, an empty name and DEVICE_ANDROID, keeping only the given address and
     * port.
     */
    UDiskInfo(String ip, String serverPort) {
        this.usrId = 0;
        this.ownerName = "";
        this.deviceType = Const.DEVICE_ANDROID;
        this.ip = ip;
        this.serverPort = serverPort;
    }
}
