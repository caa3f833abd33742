/*
 * Converts CommMsg to and from JSON, choosing the payload by type. MSG_ACK carries an AckInfo
 * built from AckToType. Udisk-originated types carry a UDiskInfo built from the UD keys. Every
 * other type carries a DeviceInfo built from the DV keys. In every case the payload ip comes from
 * the packet source, not from the JSON.
 */
package com.soldetra.soldetra.wirelessdisk.comm;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 定义2端信息交互的通信基础对象,同时支持将消息对象与Json数据结构进行转换
 */
class CommMsg {

    //消息 数据转换时的key
    private static final String JsonTagMsgType = "MsgType";
    private static final String JsonTagMsgNum = "MsgNum";
    private static final String JsonTagAckType = "AckToType";
    private static final String JsonTagAckIp = "ip";

    //U盘类型 数据转换时的key
    private static final String JsonTagUDUsrId = "UDUsrId";
    private static final String JsonTagUDOwnerName = "UDOwnerName";
    private static final String JsonTagUDDeviceType = "UDDeviceType";
    private static final String JsonTagUDIp = "UDIp";
    private static final String JsonTagUDPort = "UDPort";

    //设备类型 数据转换时的key
    private static final String JsonTagDVUsrId = "DVUsrId";
    private static final String JsonTagDVOwnerName = "DVOwnerName";
    private static final String JsonTagDVDeviceType = "DVDeviceType";
    private static final String JsonTagDVIp = "DVIp";

    /**
     * 消息类型，决定了其{@link CommMsg#info}的实际类型
     * 参考Const类的定义，MSG开头的静态常量
     */
    int msgType;

    /**
     * 消息的发送次数，当msgType不为MSG_ACK或者MSG_BROADCAST时，发送方会定时重发
     */
    AtomicInteger msgNum;

    /**
     * 在message中传递的具体信息
     */
    BaseInfo info;

    //creates default instant of CommMsg
    CommMsg(int msgType) {
        this.msgType = msgType;
        this.msgNum = new AtomicInteger(0);
    }

    //creates an instant specifying the msgType and msgNum
    CommMsg(int msgType, int msgNum) {
        this.msgType = msgType;
        this.msgNum = new AtomicInteger(msgNum);
    }

    /**
     * Only ACK (0) and BROADCAST (1) are sent once; for example RESPONSE (2) and ACCEPT (4) are
     * retried.
     */
    boolean needRetry() {
        return !(msgType == Const.MSG_ACK || msgType == Const.MSG_BROADCAST);
    }

    int getMsgNum() {
        return this.msgNum.get();
    }

    int getMsgType() {
        return this.msgType;
    }

    /**
     * Returns the old count; for example, with 0 stored it returns 0 and leaves 1.
     */
    int increaseMsgNum() {
        return this.msgNum.getAndIncrement();
    }

    public BaseInfo getInfo() {
        return info;
    }

    public void setInfo(BaseInfo info) {
        this.info = info;
    }

    //转换jsonString为CommMsg，非常重要
    static CommMsg getMsgFromJson(String jsonString, String srcIp) {
        CommMsg msg = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            int msgType = jsonObject.getInt(JsonTagMsgType);
            int msgNum = jsonObject.getInt(JsonTagMsgNum);
            msg = new CommMsg(msgType, msgNum);

            BaseInfo info = null;
            if (msg.isAck()) {
                int ackType = jsonObject.getInt(JsonTagAckType);
                // The ack's ip is the packet's source address, the address the local sender keyed
                // its wait entry on.
                info = new AckInfo(ackType, srcIp);
            } else {
                if (msg.isMsgFromUDisk()) {
                    long userId = jsonObject.getLong(JsonTagUDUsrId);
                    String ownerName = jsonObject.getString(JsonTagUDOwnerName);
                    int deviceType = jsonObject.getInt(JsonTagUDDeviceType);

                    // The port is read as a string. The UDIp value in the JSON is not read; srcIp
                    // is used instead.
                    String serverPort = jsonObject.getString(JsonTagUDPort);

                    info = new UDiskInfo(userId, ownerName, deviceType, srcIp, serverPort);
                } else {
                    long userId = jsonObject.getLong(JsonTagDVUsrId);
                    String ownerName = jsonObject.getString(JsonTagDVOwnerName);
                    int deviceType = jsonObject.getInt(JsonTagDVDeviceType);

                    // This constructor only logs, so the returned DeviceInfo keeps default field
                    // values.
                    info = new DeviceInfo(userId, ownerName, deviceType, srcIp);
                }
            }
            msg.setInfo(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }


    //转换CommMsg为jsonString，非常重要
    static String getJsonFromMsg(CommMsg msg) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JsonTagMsgType, msg.getMsgType());
            jsonObject.put(JsonTagMsgNum, msg.getMsgNum());

            if (msg.isAck()) {
                AckInfo info = (AckInfo) msg.getInfo();
                jsonObject.put(JsonTagAckType, info.ackType);
            } else {
                if (msg.isMsgFromUDisk()) {
                    UDiskInfo info = (UDiskInfo) msg.getInfo();
                    jsonObject.put(JsonTagUDUsrId, info.usrId);
                    jsonObject.put(JsonTagUDOwnerName, info.ownerName);
                    jsonObject.put(JsonTagUDDeviceType, info.deviceType);
                    jsonObject.put(JsonTagUDIp, info.ip);
                    jsonObject.put(JsonTagUDPort, info.serverPort);
                } else {
                    DeviceInfo info = (DeviceInfo) msg.getInfo();
                    jsonObject.put(JsonTagDVUsrId, info.usrId);
                    jsonObject.put(JsonTagDVOwnerName, info.ownerName);
                    jsonObject.put(JsonTagDVDeviceType, info.deviceType);
                }
            }
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    boolean isAck() {
        return msgType == Const.MSG_ACK;
    }

    /**
     * Types a udisk sends; the payload of these types uses the UD keys and UDiskInfo.
     */
    boolean isMsgFromUDisk() {
        return msgType == Const.MSG_BROADCAST ||
                msgType == Const.MSG_CONNECTION_REQUEST ||
                msgType == Const.MSG_DETACH ||
                msgType == Const.MSG_DID_EJECT ||
                msgType == Const.MSG_RECONNECT;
    }

}
