/*
 * Main window of the desktop side. The top rows let the user edit and save the device nickname and
 * toggle whether other devices may discover this computer. A third row listing connected disks is
 * present only while at least one disk is shown. diskMap, keyed by IP, is the single record of
 * shown disks; addDisk and removeDisk keep it, the container panel, the checkbox's enabled state
 * and the window height in step. The disk buttons and the close handler reach the device service
 * through Main's static fields.
 */
package com.soldetra.soldetra.wirelessdisk.ui;

import com.soldetra.soldetra.wirelessdisk.comm.DeviceInfo;
import com.soldetra.soldetra.wirelessdisk.comm.UDiskInfo;

import java.awt.FlowLayout;
import java.awt.GridLayout;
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

/**
 * 优久优盘主界面
 */
public class DiskFrame extends JFrame {
    private final String version = "v1.1.0";
    private final String RENAME_SUCCESS = "修改成功！";
    private final String RENAME_FAIL = "修改失败，昵称不能为空";
    private final int FRAME_WIDTH = 350;
    private final int FRAME_HEIGHT = 290;
    /**
     * Extra height for the disk row: GridLayout(0,1) gives every row equal height, so adding a
     * third row needs more room.
     */
    private final int FRAME_HEIGHT_EXT =  140;

    private JPanel nickPanel;
    private JCheckBox allowCheckbox;
    private JPanel diskPanelContainer;

    // 已加载的 U 盘列表
    public Map<String, JPanel> diskMap = new HashMap<>();

    /**
     * 是否已添加 U 盘
     * @param info U 盘信息
     * @return true 已添加，false 未添加
     */
    public boolean hasDiskAdded(UDiskInfo info) {
        return (diskMap.containsKey(info.ip));
    }

    /**
     * 添加一个 U 盘
     * @param info 要添加的 U 盘
     * @param url U 盘地址
     */
    void addDisk(UDiskInfo info, String url) {
        final String ip = info.ip;
        String name = info.ownerName;
        name = CommonUtil.trimUserName(name);
        // An IP already in diskMap is ignored, so a second accept for the same device adds no
        // second panel; the name is shortened before this check.
        if (diskMap.containsKey(ip)) {
            return;
        }
        JPanel diskPanel = new JPanel();
        JLabel diskLabel = new JLabel(name + "的优久优盘");
        JButton diskOpenButton = new JButton("打开");
        diskOpenButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                CommonUtil.openUrl(url);
            }
        });
        JButton diskUnmountButton = new JButton("弹出");
        // Eject removes the panel before telling the service, then shows a modal notice;
        // removeDisk on an IP that is already gone just returns.
        diskUnmountButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                Main.diskFrame.removeDisk(info.ip);
                Main.deviceService.eject(info);
                JOptionPane.showMessageDialog(Main.diskFrame, info.ownerName + "的优盘已弹出",
                        "优久优盘", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        diskPanel.add(diskLabel);
        diskPanel.add(diskOpenButton);
        diskPanel.add(diskUnmountButton);

        // Only the first disk adds the container row, disables the checkbox so listening cannot be
        // toggled while disks are connected, and grows the window. Resizable is switched on around
        // the resize and back off after the refresh.
        if (diskMap.isEmpty()) {
            allowCheckbox.setEnabled(false);
            getContentPane().add(diskPanelContainer);
            setResizable(true);
            setSize(FRAME_WIDTH, FRAME_HEIGHT + FRAME_HEIGHT_EXT);
        }

        diskMap.put(ip, diskPanel);
        diskPanelContainer.add(diskPanel);

        // refresh UI
        setVisible(false);
        setVisible(true);
        this.setResizable(false);
    }

    /**
     * 移除一个 U 盘
     * @param ip 该 U 盘的 IP，作为 ID
     */
    void removeDisk(String ip) {
        final JPanel diskPanel = diskMap.get(ip);
        // Unknown IPs return early, so a detach for a disk that was never added or was already
        // ejected changes nothing.
        if (diskPanel == null) {
            return;
        }

        diskPanelContainer.remove(diskPanel);

        if (diskMap.containsKey(ip)) {
            diskMap.remove(ip);
        }

        // Removing the last disk reverses addDisk's first-disk step: the row goes, the checkbox is
        // re-enabled and the height drops back.
        if (diskMap.isEmpty()) {
            getContentPane().remove(diskPanelContainer);
            allowCheckbox.setEnabled(true);
            setResizable(true);
            setSize(FRAME_WIDTH, FRAME_HEIGHT);
        }

        // refresh UI
        setVisible(false);
        setVisible(true);
        this.setResizable(false);
    }

    /**
     * 构造方法，初始化 UI 大小、标题等
     */
    public DiskFrame() {
        this.setIconImage(Toolkit.getDefaultToolkit().getImage(DiskFrame.class.getResource("/images/icon.png")));
        this.setTitle("优久优盘" + version);
        this.setSize(FRAME_WIDTH, FRAME_HEIGHT);
        this.setResizable(false);
        // 窗口居中
        this.setLocationRelativeTo(getOwner());
        this.initUI();
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event){
                if (null != Main.deviceService) {
                    Main.deviceService.stopListen();
                }
                System.exit(0);
            }
        });
    }

    private void initUI() {
        // Zero rows and one column stack each added component as an equal-height row: nick panel,
        // image, and later the disk container.
        GridLayout gridLayout = new GridLayout(0,1);
        this.setLayout(gridLayout);

        final Border emptyBorder = BorderFactory.createEmptyBorder(0, 5, 0, 0);

        // 昵称 + 监听checkbox
        nickPanel = new JPanel();
        nickPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        nickPanel.setBorder(emptyBorder);
        // 提示语1
        JLabel label1 = new JLabel("<html>请给您的设备起一个喜欢的昵称，点击确认后完成修改</html>");
        label1.setHorizontalAlignment(JLabel.LEFT);

        JLabel nickLabel = new JLabel("设备昵称：");
        final JTextField nickTextField = new JTextField();

        String nickName = CommonUtil.loadNick();
        nickTextField.setText(nickName);
        // The loaded nickname is also pushed into DeviceInfo's static owner name, the same value
        // the confirm button updates.
        DeviceInfo.setOwnerNameStatic(nickName);
        nickTextField.setColumns(15);
        JButton confirmButton = new JButton("确认");
        confirmButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                String nick = nickTextField.getText();
                // Only the exact empty string is rejected; whitespace-only text is accepted. On
                // success the modal notice is shown before the nickname is written to disk.
                if (!nick.equals("")) {
                    DeviceInfo.setOwnerNameStatic(nick);
                    JOptionPane.showMessageDialog(DiskFrame.this, RENAME_SUCCESS,
                            "优久优盘", JOptionPane.INFORMATION_MESSAGE);
                    CommonUtil.saveNick(nick);
                } else {
                    JOptionPane.showMessageDialog(DiskFrame.this, RENAME_FAIL,
                            "优久优盘", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        // 提示语
        JLabel label2 = new JLabel("<html>在手机上扫描周边可插入的设备，选择该设备点击插入</html>");
        label2.setHorizontalAlignment(JLabel.LEFT);

        allowCheckbox = new JCheckBox("允许其他人的优盘发现我的电脑");
        // Selected is set before the listener is attached, so no item event fires here; this
        // initial state matches Main having already started listening.
        allowCheckbox.setSelected(true);
        allowCheckbox.addItemListener(new ItemListener(){
            @Override
            public void itemStateChanged(ItemEvent e) {
                JCheckBox jCheckBox = (JCheckBox)e.getSource();
                if (jCheckBox.isSelected()) {
                    if (null != Main.deviceService) {
                        // Restarts listening with the same listener Main registered at launch.
                        Main.deviceService.startListen(Main.deviceListener);
                    }
                } else {
                    if (null != Main.deviceService) {
                        Main.deviceService.stopListen();
                    }
                }

            }
        });

        nickPanel.add(label1);
        nickPanel.add(nickLabel);
        nickPanel.add(nickTextField);
        nickPanel.add(confirmButton);
        nickPanel.add(label2);
        nickPanel.add(allowCheckbox);

        this.getContentPane().add(nickPanel);

        // 展示图
        JLabel allowImage = new JLabel();
        allowImage.setHorizontalAlignment(SwingConstants.LEADING);

        ImageIcon icon = new ImageIcon(Toolkit.getDefaultToolkit()
                .getImage(DiskFrame.class.getResource("/images/icon_wireless_disk_listener.gif")));
        int picWidth = 240;
        int picHeight = 180;
        icon.setImage(icon.getImage().getScaledInstance(picWidth, picHeight, java.awt.Image.SCALE_DEFAULT));

        allowImage.setBorder(emptyBorder);
        allowImage.setHorizontalAlignment(SwingConstants.LEFT);
        allowImage.setIcon(icon);
        // Of the three alignment calls, this last one takes effect, centring the icon.
        allowImage.setHorizontalAlignment(SwingConstants.CENTER);

        this.getContentPane().add(allowImage);

        // Built here but added to the content pane only by addDisk, when the first disk arrives.
        diskPanelContainer = new JPanel();
        diskPanelContainer.setLayout(new FlowLayout(FlowLayout.LEFT));

        JLabel label3 = new JLabel("已连入的优盘：                                  ");
        diskPanelContainer.add(label3);
    }
}
