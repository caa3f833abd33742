/*
 * Stand-in for the wireless disk: the phone app that lends its storage, which is not here. It speaks
 * the disk's side of the protocol that comm/CommMsg, Const and CommManager define, and serves no
 * web page. Run with no build step:
 *     java stubs/DiskStub.java <own address> <owner name> <web port> [PC host, 127.0.0.1]
 * then type broadcast, request, detach or reconnect, one a line. Every datagram received is printed.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiskStub {
    private static final int PORT_UDISK_LISTEN = 59632;
    private static final int PORT_UDISK_SEND = 59631;
    private static final int MAX_SEND_TIMES = 5;
    private static final String[] TYPE_NAMES = {"ACK", "BROADCAST", "RESPONSE", "CONNECTION_REQUEST",
            "ACCEPT", "REFUSE", "OCCUPIED", "DETACH", "DID_DETACH", "EJECT", "DID_EJECT", "RECONNECT",
            "DID_RECONNECT", "REACCEPT", "DID_REACCEPT"};
    private static final Map<String, Integer> COMMANDS =
            Map.of("broadcast", 1, "request", 3, "detach", 7, "reconnect", 11);

    // types of our own retried messages still waiting for the PC's ACK
    private static final Set<Integer> waitAck = ConcurrentHashMap.newKeySet();
    private static DatagramSocket socket;
    private static InetAddress pc;
    private static String ip, ownerName, webPort;

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java stubs/DiskStub.java <own address> <owner name> <web port> [PC host]");
            System.exit(2);
        }
        ip = args[0];
        ownerName = args[1];
        webPort = args[2];
        pc = InetAddress.getByName(args.length > 3 ? args[3] : "127.0.0.1");
        socket = new DatagramSocket(new InetSocketAddress(ip, PORT_UDISK_LISTEN));

        Thread receiver = new Thread(DiskStub::receive);
        receiver.setDaemon(true);
        receiver.start();

        // On end of input the sends still under way finish, then the stand-in exits.
        List<Thread> senders = new ArrayList<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            Integer type = COMMANDS.get(line.trim());
            if (type == null) {
                System.out.println("commands: broadcast, request, detach, reconnect");
                continue;
            }
            Thread sender = new Thread(() -> sendUntilAcked(type));
            sender.start();
            senders.add(sender);
        }
        for (Thread sender : senders) {
            sender.join();
        }
    }

    // Like CommManager: a retried type is resent every second until its ACK arrives, five sends at most.
    private static void sendUntilAcked(int type) {
        boolean retry = needRetry(type);
        if (retry) {
            waitAck.add(type);
        }
        for (int msgNum = 0; msgNum < MAX_SEND_TIMES; msgNum++) {
            send("{\"MsgType\":" + type + ",\"MsgNum\":" + msgNum + ",\"UDUsrId\":0,\"UDOwnerName\":\""
                    + ownerName + "\",\"UDDeviceType\":2,\"UDIp\":\"" + ip + "\",\"UDPort\":\"" + webPort + "\"}");
            if (!retry) {
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            if (!waitAck.contains(type)) {
                return;
            }
        }
        waitAck.remove(type);
    }

    private static void receive() {
        byte[] buffer = new byte[1024];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            String json = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            int type = field(json, "MsgType");
            String name = type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "UNKNOWN";
            System.out.println(name + " " + json);
            if (type == 0) {
                waitAck.remove(field(json, "AckToType"));
            } else if (needRetry(type)) {
                send("{\"MsgType\":0,\"MsgNum\":" + field(json, "MsgNum") + ",\"AckToType\":" + type + "}");
            }
        }
    }

    // As CommMsg.needRetry: all but ACK and BROADCAST are acked.
    private static boolean needRetry(int type) {
        return type != 0 && type != 1;
    }

    private static int field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":(\\d+)").matcher(json);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    private static void send(String json) {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(data, data.length, pc, PORT_UDISK_SEND));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
