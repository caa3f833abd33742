/*
 * A process-wide singleton that owns at most one CommManager. startListen creates it on first use,
 * marks it listening and starts its thread. stopListen stops and discards it, so a later
 * startListen builds a fresh one. The reply methods send to info.ip and do nothing while no
 * CommManager exists.
 */
package com.soldetra.soldetra.wirelessdisk.comm;

/**
 * DeviceService的内部对外收发消息的接口对象
 */
public class DeviceService {

    /**
     * 触发消息回调的设备监听器，用于接收来自其他设备的消息， 如请求连接，已弹出等。
     * 对于上述消息的处理不在该接口的实现中做，而是在上层UI线程做响应处理
     */
    public interface DeviceListener {
        //消息的时机根据App在无线设备中的数据状态改变
        void onListenerStartSuccess();

        void onListenerStartFailed(String info);

        void recvMsgConnectionRequest(UDiskInfo info);

        void recvMsgDidEject(UDiskInfo info);

        //from触发弹出消息，以及其他设备触发拔除消息
        void recvMsgDetach(UDiskInfo info);

        void recvMsgReconnect(UDiskInfo info);
    }

    private final static String TAG = "DeviceService";
    private static DeviceService instance = null;
    private CommManager commManager;
    private DeviceListener listener;

    //得到无线设备收发消息的对象，对消息的所有操作通过该对象操作
    public static synchronized DeviceService getInstance() {
        if (instance == null) {
            instance = new DeviceService();
        }
        return instance;
    }

    private DeviceService() {
        stopListen();
    }

    /**
     * The listener reaches CommManager only when a new one is created here; the field is kept for
     * this class.
     */
    public void startListen(DeviceListener listener) {
        this.listener = listener;

        if (commManager == null) commManager = new CommManager(listener);

        commManager.setIsListening(true);
        commManager.start();
    }

    /**
     * Clearing commManager makes the reply methods no-ops until listening starts again.
     */
    public void stopListen() {
        if (commManager != null) {
            commManager.setIsListening(false);
            commManager = null;
            listener = null;
        }
    }


    //对某个信息的回复
    public void accept(UDiskInfo info) {
        if (commManager != null) {
            // A null info.ip makes SendMsgRunnable return without sending.
            commManager.sendMsg(Const.MSG_ACCEPT, info.ip);
        }
    }

    public void refuse(UDiskInfo info) {
        if (commManager != null) {
            commManager.sendMsg(Const.MSG_REFUSE, info.ip);
        }
    }

    public void eject(UDiskInfo info) {
        if (commManager != null) {
            commManager.sendMsg(Const.MSG_EJECT, info.ip);
        }
    }

    public void didReconnect(UDiskInfo info) {
        if (commManager != null) {
            commManager.sendMsg(Const.MSG_DID_RECONNECT, info.ip);
        }
    }
}
