/*
 * Checks three comm rules without any window. CommMsg.getMsgFromJson turns a disk's JSON into a
 * message whose address comes from its caller. CommManager repeats a message nobody acks.
 * DeviceService reports a failed start through its listener. The second and third tests first bind
 * the port the code under test needs, to play the disk or to block the bind. Try-with-resources
 * frees each socket, and the last test stops the DeviceService singleton in finally, so no test
 * leaves a port or listener behind.
 */
package com.soldetra.soldetra.wirelessdisk.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The rules under the jobs: how a datagram is read, how a retried message is resent, and a start
 * on a port that is taken.
 */
public class CommRulesTest {

    @Test
    public void diskIpComesFromTheDatagramAndMsgTypeIsRequired() {
        String request = "{\"MsgType\":3,\"MsgNum\":0,\"UDUsrId\":7,\"UDOwnerName\":\"Alice\","
                + "\"UDDeviceType\":2,\"UDIp\":\"127.0.0.9\",\"UDPort\":\"8080\"}";
        UDiskInfo info = (UDiskInfo) CommMsg.getMsgFromJson(request, "127.0.0.2").getInfo();
        assertEquals("127.0.0.2", info.ip);
        // Without the MsgType key the parse gives null rather than throwing, so callers must check
        // for null.
        assertNull(CommMsg.getMsgFromJson(request.replace("\"MsgType\":3,", ""), "127.0.0.2"));
    }

    @Test
    public void retriedMessageWithoutAckGoesOutFiveTimes() throws Exception {
        try (DatagramSocket disk = new DatagramSocket(new InetSocketAddress("127.0.0.1", Const.PORT_UDISK_LISTEN))) {
            CommManager manager = new CommManager(null);
            manager.setIsListening(true);
            manager.sendMsg(Const.MSG_ACCEPT, "127.0.0.1");
            byte[] buffer = new byte[1024];
            // Nothing acks here, so CommManager keeps resending; each resend must arrive within 2
            // s of the last, and the same timeout later ends the sixth receive.
            disk.setSoTimeout(2000);
            for (int num = 0; num < 5; num++) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                disk.receive(packet);
                // MsgNum counts the sends, 0 on the first and 4 on the fifth, so a dropped or
                // repeated number fails here.
                assertEquals(num, new JSONObject(new String(buffer, 0, packet.getLength(), "UTF-8")).getInt("MsgNum"));
            }
            try {
                disk.receive(new DatagramPacket(buffer, buffer.length));
                fail("a sixth send");
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    @Test
    public void portInUseReportsStartFailure() throws Exception {
        // The failure callback may come from another thread, so a blocking queue hands it over and
        // poll waits up to 3 s for it.
        BlockingQueue<String> failures = new LinkedBlockingQueue<>();
        DeviceService.DeviceListener listener = new DeviceService.DeviceListener() {
            public void onListenerStartSuccess() { }
            public void onListenerStartFailed(String info) { failures.add(info); }
            public void recvMsgConnectionRequest(UDiskInfo info) { }
            public void recvMsgDidEject(UDiskInfo info) { }
            public void recvMsgDetach(UDiskInfo info) { }
            public void recvMsgReconnect(UDiskInfo info) { }
        };
        // Holding the port first makes DeviceService's own bind fail, and the reported text must
        // name the port as taken.
        try (DatagramSocket taken = new DatagramSocket(Const.PORT_DEVICE_LISTEN)) {
            DeviceService.getInstance().startListen(listener);
            String message = failures.poll(3, TimeUnit.SECONDS);
            assertNotNull(message);
            assertTrue(message, message.contains("端口被占用"));
        } finally {
            // In finally, so the singleton never stays listening for later tests even when an
            // assert fails.
            DeviceService.getInstance().stopListen();
        }
    }
}
