/*
 * Drives the whole program end to end. It sends the disks' JSON datagrams, reads the program's
 * replies through await and clicks buttons found by walking the frame's components. It answers the
 * JOptionPanes that the program shows. The tests share one program, one frame and one nick file,
 * so the name order fixes their sequence: f_ changes the name that later answers carry, and g_
 * turns discovery off and on again. removeDisks empties diskMap after each test so each starts
 * with no disk listed. Everything that depends on the Swing or network threads is checked by
 * polling through until or await with a deadline.
 */
package com.soldetra.soldetra.wirelessdisk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soldetra.soldetra.wirelessdisk.comm.DeviceInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each job as the program joins it: Main started once, the disks played by UDP sockets of the test's
 * own on port 59632, the user by clicks and by answers to the dialogs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainTest {
    private static final String DISK_IP = "127.0.0.1";
    /**
     * A second loopback address lets both disks bind the same port 59632 while the program tells
     * them apart by sender address.
     */
    private static final String DISK2_IP = "127.0.0.2";
    /**
     * pane matches messages by exact text, so any change to the program's wording breaks these
     * tests.
     */
    private static final String ASK_ALICE = "是否打开Alice的优久优盘?";
    private static DatagramSocket disk;
    private static DatagramSocket disk2;

    @BeforeClass
    public static void startProgram() throws Exception {
        disk = new DatagramSocket(new InetSocketAddress(DISK_IP, 59632));
        disk2 = new DatagramSocket(new InetSocketAddress(DISK2_IP, 59632));
        // until returns false rather than failing if the frame never shows, and then the first
        // test's own assertion reports it.
        Main.main(new String[0]);
        until(() -> Main.diskFrame != null && Main.diskFrame.isShowing());
    }

    @After
    public void removeDisks() throws Exception {
        // Copying the keys first keeps removeDisk from changing diskMap while it is iterated;
        // invokeAndWait makes the next test wait until the removal is done.
        SwingUtilities.invokeAndWait(() -> {
            for (String ip : new ArrayList<>(Main.diskFrame.diskMap.keySet())) {
                Main.diskFrame.removeDisk(ip);
            }
        });
    }

    @Test
    public void a_startOpensWindowAndAnswersBroadcast() throws Exception {
        assertTrue(Main.diskFrame.isShowing());
        assertEquals("优久优盘v1.1.0", Main.diskFrame.getTitle());
        // Type 1 takes no ack, and the type 2 answer must carry the text field's current name as
        // DVOwnerName.
        send(disk, 1);
        JSONObject response = await(disk, 2, 3000);
        assertEquals(find(Main.diskFrame, JTextField.class, null).getText(), response.getString("DVOwnerName"));
        // await acked the answer it read, so no resend of type 2 may follow within 1.5 s.
        assertNull("the ACK stops the resends", await(disk, 2, 1500));
    }

    @Test
    public void b_connectionRequest() throws Exception {
        send(disk, 3);
        assertTrue(until(() -> pane(ASK_ALICE) != null));
        // A second request while the dialog is open must still be acked with AckToType 3 but open
        // no second dialog.
        send(disk, 3);
        assertEquals(3, await(disk, 0, 3000).getInt("AckToType"));
        assertEquals("a second request opens no second dialog", 1, panes().size());
        answer(ASK_ALICE, JOptionPane.YES_OPTION);
        // Yes makes the program send type 4 and list the disk; the frame grows to 430 high and the
        // checkbox locks while a disk is listed.
        assertNotNull(await(disk, 4, 3000));
        assertTrue(until(() -> Main.diskFrame.diskMap.containsKey(DISK_IP)));
        assertTrue(until(() -> Main.diskFrame.getHeight() == 430));
        assertFalse(find(Main.diskFrame, JCheckBox.class, null).isEnabled());

        send(disk2, 3);
        // No makes the program send type 5 and leaves the second disk out of diskMap.
        answer("是否打开Bob的优久优盘?", JOptionPane.NO_OPTION);
        assertNotNull(await(disk2, 5, 3000));
        assertFalse(Main.diskFrame.diskMap.containsKey(DISK2_IP));
    }

    @Test
    public void c_eject() throws Exception {
        connect();
        JButton eject = find(Main.diskFrame.diskMap.get(DISK_IP), JButton.class, "弹出");
        // invokeLater, not invokeAndWait: the click opens a modal notice, and waiting on the Swing
        // thread would block until it closed, which only this thread can do.
        SwingUtilities.invokeLater(eject::doClick);
        answer("Alice的优盘已弹出", JOptionPane.OK_OPTION);
        // The disk is gone once the notice is answered, then type 9 goes to the disk, the frame
        // shrinks back to 290 and the checkbox is enabled again.
        assertFalse(Main.diskFrame.diskMap.containsKey(DISK_IP));
        assertNotNull(await(disk, 9, 3000));
        assertTrue(until(() -> Main.diskFrame.getHeight() == 290));
        assertTrue(find(Main.diskFrame, JCheckBox.class, null).isEnabled());
    }

    @Test
    public void d_detach() throws Exception {
        connect();
        send(disk, 7);
        // A type 7 from a listed disk is answered with type 8, and the disk leaves diskMap.
        assertNotNull(await(disk, 8, 3000));
        assertTrue(until(() -> !Main.diskFrame.diskMap.containsKey(DISK_IP)));

        // a detach while the request's dialog is open cancels the insert
        send(disk, 3);
        assertTrue(until(() -> pane(ASK_ALICE) != null));
        send(disk, 7);
        assertNotNull(await(disk, 8, 3000));
        // Yes is still answered after the detach, but the program shows a cancel notice instead
        // and sends no type 4 within 1 s.
        answer(ASK_ALICE, JOptionPane.YES_OPTION);
        answer("Alice的优盘已取消插入", JOptionPane.OK_OPTION);
        assertNull(await(disk, 4, 1000));
        assertFalse(Main.diskFrame.diskMap.containsKey(DISK_IP));
    }

    @Test
    public void e_reconnect() throws Exception {
        connect();
        send(disk, 11);
        // A listed disk's type 11 gets type 12; the second disk was never connected, so its type
        // 11 gets none.
        assertNotNull(await(disk, 12, 3000));
        send(disk2, 11);
        assertNull("not listed", await(disk2, 12, 1500));
    }

    @Test
    public void f_nickname() throws Exception {
        JTextField field = find(Main.diskFrame, JTextField.class, null);
        JButton confirm = find(Main.diskFrame, JButton.class, "确认");
        SwingUtilities.invokeAndWait(() -> field.setText("小明的电脑"));
        SwingUtilities.invokeLater(confirm::doClick);
        answer("修改成功！", JOptionPane.OK_OPTION);
        // saveNick runs once the notice has closed
        SwingUtilities.invokeAndWait(() -> { });
        // The file must hold exactly the name in UTF-8, with nothing before or after it.
        assertEquals("小明的电脑", new String(Files.readAllBytes(Paths.get("nick.u9log")), "UTF-8"));
        send(disk, 1);
        assertEquals("小明的电脑", await(disk, 2, 3000).getString("DVOwnerName"));

        SwingUtilities.invokeAndWait(() -> field.setText(""));
        SwingUtilities.invokeLater(confirm::doClick);
        answer("修改失败，昵称不能为空", JOptionPane.OK_OPTION);
        // An empty name is refused and DeviceInfo keeps the name set above.
        assertEquals("小明的电脑", DeviceInfo.getOwnerNameStatic());
    }

    @Test
    public void g_discoveryCheckbox() throws Exception {
        JCheckBox allow = find(Main.diskFrame, JCheckBox.class, null);
        SwingUtilities.invokeAndWait(allow::doClick);
        send(disk, 1);
        // With the box unchecked, broadcasts go unanswered.
        assertNull(await(disk, 2, 1500));

        SwingUtilities.invokeAndWait(allow::doClick);
        // listening starts again on a thread of its own: broadcast until it answers
        JSONObject response = null;
        // Up to five tries of 600 ms each, about 3 s in all, because the restart is not waited on.
        for (int i = 0; i < 5 && response == null; i++) {
            send(disk, 1);
            response = await(disk, 2, 600);
        }
        assertNotNull(response);
    }

    @Test
    public void h_emptyNickFileKeepsTheName() throws Exception {
        Path file = Paths.get("nick.u9log");
        Files.write(file, new byte[0]);
        // An empty file must not blank the name: loadNick gives the name already in use.
        assertEquals(DeviceInfo.getOwnerNameStatic(), CommonUtil.loadNick());
        // Deleted so the test leaves no nick file behind.
        Files.delete(file);
    }

    /** Alice's disk asks to connect and the user answers Yes. */
    private static void connect() throws Exception {
        send(disk, 3);
        answer(ASK_ALICE, JOptionPane.YES_OPTION);
        assertTrue(until(() -> Main.diskFrame.diskMap.containsKey(DISK_IP)));
    }

    /** A message of the disk's, with the UD fields that CommMsg reads. */
    private static void send(DatagramSocket from, int type) throws Exception {
        // The socket's bound address picks owner name and UDIp, so disk is always Alice and disk2
        // Bob.
        String ip = from.getLocalAddress().getHostAddress();
        byte[] data = new JSONObject().put("MsgType", type).put("MsgNum", 0).put("UDUsrId", 7)
                .put("UDOwnerName", ip.equals(DISK_IP) ? "Alice" : "Bob").put("UDDeviceType", 2)
                .put("UDIp", ip).put("UDPort", "8080").toString().getBytes("UTF-8");
        from.send(new DatagramPacket(data, data.length, InetAddress.getByName(DISK_IP), 59631));
    }

    /**
     * The next datagram of this type that reaches the disk in time, or null. Like the disk, it acks
     * every message that needs an ack.
     */
    private static JSONObject await(DatagramSocket at, int type, int millis) throws Exception {
        // One deadline for the whole call, so datagrams of other types do not lengthen the wait.
        long end = System.currentTimeMillis() + millis;
        byte[] buffer = new byte[1024];
        while (System.currentTimeMillis() < end) {
            // Math.max keeps the timeout at least 1, since setSoTimeout(0) would wait forever once
            // the time left reaches zero.
            at.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                at.receive(packet);
            } catch (SocketTimeoutException e) {
                return null;
            }
            // getLength bounds the text, so bytes left in the reused buffer by a longer earlier
            // datagram are not parsed.
            JSONObject msg = new JSONObject(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
            int got = msg.getInt("MsgType");
            // Like the disk, every type but 0 and 1 is acked with its own MsgNum, which stops the
            // program resending it.
            if (got != 0 && got != 1) {
                byte[] ack = new JSONObject().put("MsgType", 0).put("MsgNum", msg.getInt("MsgNum"))
                        .put("AckToType", got).toString().getBytes("UTF-8");
                at.send(new DatagramPacket(ack, ack.length, packet.getAddress(), 59631));
            }
            // Datagrams of other types are acked and dropped, so a later await cannot see one that
            // arrived here.
            if (got == type) {
                return msg;
            }
        }
        return null;
    }

    /**
     * Polls every 50 ms for up to 3 s and returns false instead of failing, so callers assert on
     * the result.
     */
    private static boolean until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /**
     * Only JOptionPanes placed directly in a showing JDialog's content pane are found.
     */
    private static List<JOptionPane> panes() {
        List<JOptionPane> panes = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()) {
                for (Component c : ((JDialog) window).getContentPane().getComponents()) {
                    if (c instanceof JOptionPane) {
                        panes.add((JOptionPane) c);
                    }
                }
            }
        }
        return panes;
    }

    private static JOptionPane pane(String message) {
        for (JOptionPane pane : panes()) {
            if (message.equals(pane.getMessage())) {
                return pane;
            }
        }
        return null;
    }

    /** Waits for the dialog with this message and closes it with the value. */
    private static void answer(String message, int value) throws Exception {
        assertTrue("no dialog: " + message, until(() -> pane(message) != null));
        JOptionPane pane = pane(message);
        // as a person would: a dialog that shows has yet to reset its value and start waiting
        Thread.sleep(300);
        // On the Swing thread, setting the value closes the dialog and hands that value to the
        // code that showed it.
        SwingUtilities.invokeAndWait(() -> pane.setValue(value));
    }

    /**
     * Depth first in component order, giving the first match; text is compared only when given and
     * via AbstractButton, so pass text only for button types.
     */
    private static <T extends Component> T find(Container in, Class<T> type, String text) {
        for (Component c : in.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
