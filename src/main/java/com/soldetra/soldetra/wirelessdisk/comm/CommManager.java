/*
 * Runs a UDP listener thread that reports bind success or failure to the DeviceListener. It then
 * hands each datagram to a receive pool, where it is parsed into a CommMsg, dispatched by type and
 * acknowledged if the type is retryable. Outgoing messages go to a send pool, where a retryable
 * message is resent until an ack arrives or five sends are made. The sender and receiver share
 * waitAckMap: the sender adds an "ip-type" key and the receiver removes it when the matching ack
 * arrives. setIsListening(true) must be called before start(); otherwise the receive loop exits at
 * once and sendMsg drops every message.
 */
package com.soldetra.soldetra.wirelessdisk.comm;

import com.soldetra.soldetra.wirelessdisk.ui.CommonUtil;

import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives UDP datagrams on PORT_LISTEN and sends to the peer's PORT_SEND. Receive handling and
 * sending each have a pool of four threads, and each retried send holds a send worker for up to
 * five seconds (five one-second sleeps).
 */
class CommManager extends Thread {

    private final static String TAG = "CommManager";
    /**
     * Size of each fixed pool; a fifth concurrent retrying send waits until a send worker frees
     * up.
     */
    private final static int THREAD_LIMIT = 4;

    private final Map<String, Integer> msgMap = new ConcurrentHashMap<String, Integer>();
    /**
     * Presence of a key means an ack is still awaited. Keys are per ip and type, so two pending
     * messages of the same type to the same ip share one entry, and one ack stops both loops.
     */
    private final Map<String, Boolean> waitAckMap = new ConcurrentHashMap<String, Boolean>();

    /**
     * Gates both the receive loop and sendMsg; it is cleared only through setIsListening(false).
     */
    private boolean isListening = false;
    private DeviceService.DeviceListener deviceListener;
    private DatagramSocket listenSocket = null;
    private ExecutorService threadPool = null;
    // Receive handling has its own pool, so an ack is not queued behind sleeping send loops.
    private ExecutorService recvThreadPool = null;

    /**
     * 59631 here, which is the udisk side's send port; PORT_SEND is 59632, the udisk side's listen
     * port.
     */
    private final int PORT_LISTEN;
    private final int PORT_SEND;

    private String selfIp;

    /**
     * The pools are created first, so sendMsg and recvMsg find them non-null from construction on.
     */
    CommManager(DeviceService.DeviceListener deviceListener) {
        init();
        this.deviceListener = deviceListener;
        this.PORT_LISTEN = Const.PORT_DEVICE_LISTEN;
        this.PORT_SEND = Const.PORT_DEVICE_SEND;
        selfIp = ScanNetworkUtil.getIpAddr();
    }

    private void init() {
        threadPool = Executors.newFixedThreadPool(THREAD_LIMIT);
        recvThreadPool = Executors.newFixedThreadPool(THREAD_LIMIT);
    }

    /**
     * Turning listening off closes the socket, which makes a blocked receive throw and ends the
     * loop. It also drops the listener, so no later callback fires.
     */
    void setIsListening(boolean isListening) {
        this.isListening = isListening;
        if (!this.isListening) {
            if (listenSocket != null) {
                listenSocket.close();
                listenSocket = null;
            }
            this.deviceListener = null;
        }
    }

    @Override
    public void run() {
        try {
            // A BindException here means another instance already holds PORT_LISTEN.
            listenSocket = new DatagramSocket(PORT_LISTEN);
        } catch (BindException e) {
            if (deviceListener != null) {
                deviceListener.onListenerStartFailed("启动失败，端口被占用，可能开启了两个客户端");
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            if (deviceListener != null) {
                deviceListener.onListenerStartFailed("未知错误，客户端启动失败");
            }
            return;
        }

        if (deviceListener != null) {
            deviceListener.onListenerStartSuccess();
        }

        while (isListening && listenSocket != null) {
            // A fresh buffer is needed per packet because the packet is handed to another thread,
            // and reusing it would let the next receive overwrite data still being parsed.
            // Datagrams over 1024 bytes are truncated and then fail JSON parsing.
            byte[] recvByte = new byte[1024];
            DatagramPacket data = new DatagramPacket(recvByte, recvByte.length);
            try {
                listenSocket.receive(data);
            } catch (Exception e) {
                e.printStackTrace();
                if (listenSocket != null) {
                    listenSocket.close();
                    listenSocket = null;
                }
            }
            // After a failed receive the packet was never filled, so its address is null and
            // nothing is dispatched.
            if (data.getAddress() != null) {
                recvMsg(data, data.getAddress().getHostAddress());
            }
        }

        // shutdownNow interrupts send workers sleeping between retries and discards queued tasks.
        if (threadPool != null && !threadPool.isShutdown()) {
            threadPool.shutdownNow();
        }
        if (recvThreadPool != null && !recvThreadPool.isShutdown()) {
            recvThreadPool.shutdownNow();
        }
        if (listenSocket != null) {
            listenSocket.close();
        }
    }

    /**
     * Always attaches the local DeviceInfo; DeviceService uses this for accept, refuse, eject and
     * did-reconnect.
     */
    void sendMsg(int type, String dstIp) {
        CommMsg msg = new CommMsg(type);
        DeviceInfo info = new DeviceInfo();// 使用本机默认值构造info对象
        msg.setInfo(info);
        sendMsg(msg, dstIp);
    }

    private void sendMsg(CommMsg msg, String dstIp) {
        // The message is dropped silently when listening is off or the pool is shut down.
        if (threadPool != null && !threadPool.isShutdown() && isListening) {
            threadPool.execute(new SendMsgRunnable(msg, dstIp));
        }
    }

    private void recvMsg(DatagramPacket data, String srcIp) {
        if (recvThreadPool != null && !recvThreadPool.isShutdown()) {
            recvThreadPool.execute(new RecvMsgRunnable(data, srcIp));
        }
    }


    private class SendMsgRunnable implements Runnable {
        private final static int RETRY_SLEEP_MILLI_TIME = 1000;
        private final static int MAX_SEND_TIMES = 5;
        private CommMsg msg = null;
        private String ip = null;
        private final int SEND_TIMES;

        SendMsgRunnable(CommMsg msg, String ip) {
            this.msg = msg;
            this.ip = ip;
            this.SEND_TIMES = MAX_SEND_TIMES;
        }

        @Override
        public void run() {
            if (msg == null || ip == null) {
                return;
            }

            // Built the same way RecvMsgRunnable builds the key from an incoming ack (source ip +
            // "-" + ackType), so an ack from dstIp clears this entry.
            String key = ip + "-" + msg.getMsgType();
            // ACK and BROADCAST never register, so they are sent once.
            if (msg.needRetry()) {
                waitAckMap.put(key, true);
            }

            // Trace: msgNum starts at 0, so the first packet carries MsgNum 0, then the count
            // becomes 1 and the worker sleeps one second. This repeats while the key is present.
            // After the fifth send the count is 5 and the check at the top ends the loop. An
            // unacked key stays in the map afterwards.
            while (true) {
                if (msg.getMsgNum() >= SEND_TIMES) {
                    break;
                }
                sendMsg(msg, ip);
                msg.increaseMsgNum();
                try {
                    Thread.sleep(RETRY_SLEEP_MILLI_TIME);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!msg.needRetry()) {
                    break;
                }
                // The receiver removed the key because an ack arrived, so resending stops.
                if (msg.needRetry() && !waitAckMap.containsKey(key)) {
                    break;
                }
            }
        }

        /**
         * Resolves the address, serializes the message and sends through a new socket that is
         * closed in finally. A bad address or a failed serialization returns without sending.
         */
        private void sendMsg(CommMsg msg, String dstIp) {
            byte[] sendByte = null;
            InetAddress addr = null;
            try {
                addr = InetAddress.getByName(dstIp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String jsonStr = CommMsg.getJsonFromMsg(msg);
            if (jsonStr != null) {
                try {
                    sendByte = jsonStr.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            if (addr == null || sendByte == null) {
                return;
            }

            // The destination port is always PORT_SEND, whatever port the peer sent from.
            DatagramPacket sendPacket = new DatagramPacket(
                    sendByte, sendByte.length, addr, PORT_SEND);
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (socket != null) {
                try {
                    socket.send(sendPacket);
                    CommonUtil.printLog(TAG, "send " + jsonStr + " to " + dstIp);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    socket.close();
                }
            }
        }
    }

    /**
     * The info and message fields belong to each runnable, so concurrent receive workers do not
     * share them.
     */
    private class RecvMsgRunnable implements Runnable {
        private DatagramPacket recvData = null;
        private String srcIp;

        private DeviceInfo dInfo;
        private UDiskInfo uInfo;
        private AckInfo ackInfo;
        private CommMsg sMsg;

        RecvMsgRunnable(DatagramPacket recvData, String ip) {
            this.recvData = recvData;
            this.srcIp = ip;
        }

        @Override
        public void run() {
            String jsonStr = null;
            try {
                // Only getLength() bytes are decoded, so unused buffer bytes are not parsed.
                jsonStr = new String(recvData.getData(), 0, recvData.getLength(), "utf-8");
                CommonUtil.printLog(TAG, "receive " + jsonStr);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // A null result (bad JSON or missing MsgType/MsgNum) means no dispatch and no ack.
            CommMsg msg = CommMsg.getMsgFromJson(jsonStr, srcIp);
            if (msg != null) {
                // hasMsgBeenReceived returns false, so every message, including repeated copies of
                // a retried one, is dispatched again.
                if (!hasMsgBeenReceived(msg, srcIp)) {
                    switch (msg.getMsgType()) {
                        case Const.MSG_ACK:
                            ackInfo = (AckInfo) msg.getInfo();
                            // This key matches the key the local SendMsgRunnable registered for a
                            // message of type ackType sent to srcIp.
                            String key = srcIp + "-" + ackInfo.ackType;
                            CommonUtil.printLog(TAG, "recv ack key is " + key);
                            if (waitAckMap.containsKey(key)) {
                                waitAckMap.remove(key);
                            }
                            break;
                        case Const.MSG_BROADCAST:// send response to device
                            dInfo = new DeviceInfo();
                            // MSG_RESPONSE is retryable, so this reply is resent until the
                            // broadcaster acks it.
                            sMsg = new CommMsg(Const.MSG_RESPONSE);
                            sMsg.setInfo(dInfo);
                            sendMsg(sMsg, srcIp);
                            break;
                        case Const.MSG_CONNECTION_REQUEST:// connection request
                            if (deviceListener != null) {
                                // The cast holds because getMsgFromJson builds a UDiskInfo for
                                // this type.
                                deviceListener.recvMsgConnectionRequest((UDiskInfo) msg.getInfo());
                            }
                            break;
                        case Const.MSG_RECONNECT:// reconnection request
                            if (deviceListener != null) {
                                deviceListener.recvMsgReconnect((UDiskInfo) msg.getInfo());
                            }
                            break;
                        case Const.MSG_DETACH:// udisk has detached
                            if (deviceListener != null) {
                                deviceListener.recvMsgDetach((UDiskInfo) msg.getInfo());
                            }
                            // send msg did detach to udisk
                            dInfo = new DeviceInfo();
                            // Confirms the detach to the udisk; as a retryable type it is resent
                            // until acked.
                            sMsg = new CommMsg(Const.MSG_DID_DETACH);
                            sMsg.setInfo(dInfo);
                            sendMsg(sMsg, srcIp);
                            break;
                        default:
                            break;
                    }
                }
                // The ack is sent after dispatch, and also for unhandled types, so the peer stops
                // resending either way.
                if (msg.needRetry()) {
                    replyAck(msg);
                }
            }
        }

        private boolean hasMsgBeenReceived(CommMsg msg, String ip) {
            return false;
        }

        /**
         * The ack echoes the received type and count. Only the type goes out as AckToType; the
         * AckInfo ip is not serialized.
         */
        private void replyAck(CommMsg msg) {
            int type = msg.getMsgType();
            int num = msg.getMsgNum();
            ackInfo = new AckInfo(type, selfIp);
            sMsg = new CommMsg(Const.MSG_ACK, num);
            sMsg.setInfo(ackInfo);
            sendMsg(sMsg, srcIp);
        }
    }
}
