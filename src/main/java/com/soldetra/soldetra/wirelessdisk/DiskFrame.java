/*
 * Main window: lets the user set and save the device nickname, switch discoverability on or off
 * through Main.deviceService, and list connected wireless disks with open and eject buttons. At
 * start the nickname flows from CommonUtil.loadNick into the text field and DeviceInfo, and on
 * confirm it goes back to DeviceInfo and the file. addDisk and removeDisk share diskMap, keyed by
 * ip, with the disk list container, which is attached and the frame enlarged only while the map
 * holds at least one entry. Closing the window stops listening and ends the process.
 */
package com.soldetra.soldetra.wirelessdisk;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import com.soldetra.soldetra.wirelessdisk.comm.DeviceInfo;
import com.soldetra.soldetra.wirelessdisk.comm.UDiskInfo;
import com.soldetra.soldetra.wirelessdisk.ui.Main;

public class DiskFrame extends JFrame {
    private final String version = "v0.0.1";
    private final String RENAME_SUCCESS = "修改成功！";
    private final String RENAME_FAIL = "修改失败，昵称不能为空";
    private final int FRAME_WIDTH = 350;          //默认宽度
    private final int FRAME_HEIGHT = 290;         //默认高度
    /**
     * Added to FRAME_HEIGHT while disks are listed: 290 + 140 = 430 pixels tall.
     */
    private final int FRAME_HEIGHT_EXT = 140;         //默认扩展高度
    private JPanel nickPanel;
    private JCheckBox allowCheckbox;

    private JPanel diskPanelContainer;
    /**
     * Maps a disk's ip to its row panel; whether the map is empty decides whether the disk list is
     * shown.
     */
    public Map<String, JPanel> diskMap = new HashMap<>();


    public DiskFrame() {
        setIconImage(Toolkit.getDefaultToolkit().getImage(DiskFrame.class.getResource("/images/icon.png")));
        setTitle("优久无线优盘" + version);
        setSize(FRAME_WIDTH, FRAME_HEIGHT);
        setResizable(false);
        setLocationRelativeTo(getOwner());
        initUI();

        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent event)
            {
                if(Main.deviceService != null){
                    Main.deviceService.stopListen();
                }
                System.exit(0);
            }
        });
    }

    private void initUI(){
        GridLayout gridLayout = new GridLayout(0, 1);
        // One-column grid with unbounded rows: the nick panel, the image and, while disks are
        // connected, the disk list each get an equal-height row.
        setLayout(gridLayout);

        Border emptyBorder = BorderFactory.createEmptyBorder(0, 5, 0, 0);

        nickPanel = new JPanel();
        nickPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        nickPanel.setBorder(emptyBorder);

        JLabel label1 = new JLabel("<html>请给您的设备起一个喜欢的昵称，点击确认后完成修改</html>");
        label1.setHorizontalAlignment(SwingConstants.LEFT);
        nickPanel.add(label1);

        JLabel nickLabel = new JLabel("设备昵称：");
        JTextField nickTextField = new JTextField();
        //尝试获取昵称
        String nickName = CommonUtil.loadNick();
        nickTextField.setText(nickName);
        // Pushes the loaded nickname into DeviceInfo; when no file exists, loadNick returned
        // DeviceInfo's own value, so this sets it back unchanged.
        DeviceInfo.setOwnerNameStatic(nickName);
        nickTextField.setColumns(15);
        JButton confirmButton = new JButton("确认");
        confirmButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String nick = nickTextField.getText();
                // Only the exact empty string is rejected, so a nickname of spaces passes. The
                // success dialog is modal, so the file is written after the user dismisses it.
                if(!nick.equals("")) {
                    DeviceInfo.setOwnerNameStatic(nick);
                    JOptionPane.showMessageDialog(DiskFrame.this, RENAME_SUCCESS, "优久无线优盘", JOptionPane.INFORMATION_MESSAGE);
                    CommonUtil.saveNick(nick);
                }else{
                    JOptionPane.showMessageDialog(DiskFrame.this, RENAME_FAIL, "优久无线优盘", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        nickPanel.add(nickLabel);
        nickPanel.add(nickTextField);
        nickPanel.add(confirmButton);

        JLabel label2 = new JLabel("<html>在手机上扫描周边可插入的设备，选择该设备点击插入</html>");
        label2.setHorizontalAlignment(SwingConstants.LEFT);
        nickPanel.add(label2);

        allowCheckbox = new JCheckBox("允许其他人的无线优盘发现我的电脑");
        // Selected before the listener is attached, so this initial state triggers no startListen
        // call.
        allowCheckbox.setSelected(true);
        allowCheckbox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                JCheckBox jCheckBox = (JCheckBox) e.getSource();
                if(jCheckBox.isSelected()){
                    if(Main.deviceService != null) {
                        Main.deviceService.startListen(Main.deviceListener);
                    }
                }else{
                    if(Main.deviceService != null) {
                        Main.deviceService.stopListen();
                    }
                }
            }
        });
        nickPanel.add(allowCheckbox);

        getContentPane().add(nickPanel);

        JLabel allowImage = new JLabel();
        allowImage.setHorizontalAlignment(SwingConstants.LEADING);
        ImageIcon icon = new ImageIcon(Toolkit.getDefaultToolkit().getImage(DiskFrame.class.getResource("/images/icon_wireless_disk_listener.gif")));
        int picHeight = 180;
        int picWidth = 240;
        // Scales the image to 240 by 180 pixels to fit its grid row.
        icon.setImage(icon.getImage().getScaledInstance(picWidth, picHeight, Image.SCALE_DEFAULT));
        allowImage.setBorder(emptyBorder);
        allowImage.setHorizontalAlignment(SwingConstants.LEFT);
        allowImage.setIcon(icon);
        allowImage.setHorizontalAlignment(SwingConstants.CENTER);
        getContentPane().add(allowImage);

        /* 已连入优盘列表 */
        diskPanelContainer = new JPanel();
        diskPanelContainer.setLayout(new FlowLayout(FlowLayout.LEFT));
        JLabel label3 = new JLabel("已连入的优盘：                                  ");
        diskPanelContainer.add(label3);
    }

    public void addDisk(UDiskInfo info, String url){
        final String ip = info.ip;
        String name = info.ownerName;

        JPanel diskPanel = new JPanel();
        JLabel diskLabel = new JLabel(name + "的无线优盘");
        JButton diskOpenButton = new JButton("打开");
        diskOpenButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                CommonUtil.openUrl(url);
            }
        });
        JButton diskUnmountButton = new JButton("弹出");
        diskUnmountButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeDisk(info.ip);
                // The panel is removed before the eject is sent.
                Main.deviceService.eject(info);
                JOptionPane.showMessageDialog(DiskFrame.this, info.ownerName+"的优盘已拔出", "优久无线优盘", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        diskPanel.add(diskLabel);
        diskPanel.add(diskOpenButton);
        diskPanel.add(diskUnmountButton);

        // Checked before insertion, so this branch runs when the map was empty: the checkbox is
        // locked, the list is attached and the frame grows to 430 pixels.
        if(diskMap.isEmpty()){
            allowCheckbox.setEnabled(false);
            getContentPane().add(diskPanelContainer);
            setResizable(true);
            setSize(FRAME_WIDTH, (FRAME_HEIGHT + FRAME_HEIGHT_EXT));
        }

        // A repeated ip keeps its first panel and adds none.
        if (!diskMap.containsKey(ip)){
            diskMap.put(ip, diskPanel);
            diskPanelContainer.add(diskPanel);
        }
        // Hiding and reshowing the frame forces the changed content to be laid out and shown
        // again; resizing is allowed around setSize above and locked again here.
        setVisible(false);
        setVisible(true);
        setResizable(false);
    }

    public void removeDisk(String ip){
        // An unknown ip finds no panel and leaves the map unchanged, but the empty-map branch
        // below still runs when nothing is listed.
        JPanel diskPanel = diskMap.get(ip);
        if (diskPanel != null){
            diskPanelContainer.remove(diskPanel);
        }
        if(diskMap.containsKey(ip)){
            diskMap.remove(ip);
        }

        // With the last disk gone the list is detached, discoverability can be toggled again and
        // the height returns to 290.
        if (diskMap.isEmpty()){
            getContentPane().remove(diskPanelContainer);
            allowCheckbox.setEnabled(true);
            setResizable(true);
            setSize(FRAME_WIDTH, FRAME_HEIGHT);
        }
        setVisible(false);
        setVisible(true);
        setResizable(false);
    }
}
