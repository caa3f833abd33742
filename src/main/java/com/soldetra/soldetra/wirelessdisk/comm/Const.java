package com.soldetra.soldetra.wirelessdisk.comm;

/**
 * 常量类，包含了跟C端的约定的各种常量值
 */
final class Const {

    static final int PORT_DEVICE_LISTEN = 59631;// this port is identical to udisk send port
    static final int PORT_DEVICE_SEND = 59632;// this port is identical to udisk listen port
    static final int PORT_UDISK_LISTEN = 59632;// this port is identical to device send port
    static final int PORT_UDISK_SEND = 59631;// this port is identical to device listen port

    /**
     * These are the wire values of MsgType and AckToType and must match the other end. needRetry
     * and isMsgFromUDisk branch on them.
     */
    static final int MSG_ACK = 0;// ack for msg need confirm
    static final int MSG_BROADCAST = 1;// network broadcast request
    static final int MSG_RESPONSE = 2;// response for network broadcast
    static final int MSG_CONNECTION_REQUEST = 3;// connection request
    static final int MSG_ACCEPT = 4;// accept the connection requete
    static final int MSG_REFUSE = 5;// refuse the connection request
    static final int MSG_OCCUPIED = 6;// occupied
    static final int MSG_DETACH = 7;// detach the device
    static final int MSG_DID_DETACH = 8;// i did detach
    static final int MSG_EJECT = 9;// eject the device
    static final int MSG_DID_EJECT = 10;// i did eject
    static final int MSG_RECONNECT = 11;// reconnect button clicked
    static final int MSG_DID_RECONNECT = 12;// i did reconnect
    static final int MSG_REACCEPT = 13;// reaccept the connection request
    static final int MSG_DID_REACCEPT = 14;// i did reaccept

    /**
     * Wire values of the deviceType fields.
     */
    public static final int DEVICE_WINDOWS = 0;
    public static final int DEVICE_MAC = 1;
    public static final int DEVICE_ANDROID = 2;
    public static final int DEVICE_IPHONE = 3;

    //无线设备相关额外的业务消息
    public static final int SIG_OPEN_OTHER_WIRELESS_DISK = 64;
    public static final int SIG_OTHER_DISK_DETACHED = 65;
}
