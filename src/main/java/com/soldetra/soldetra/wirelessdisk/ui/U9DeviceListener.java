/*
 * Handles DeviceService callbacks for the desktop side. Start results decide between exiting and
 * opening the main window once. Connection requests ask the user through a modal dialog, then
 * accept or refuse. Detach and reconnect messages update or confirm the disk list. The two state
 * fields link a connection request to a detach that arrives while its dialog is still open.
 */
package com.soldetra.soldetra.wirelessdisk.ui;

import com.soldetra.soldetra.wirelessdisk.comm.DeviceService;
import com.soldetra.soldetra.wirelessdisk.comm.UDiskInfo;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * 设备监听对象
 * 可监听其它设备的插入、弹出
 */
public class U9DeviceListener implements DeviceService.DeviceListener {
    // 是否已打开主界面，在 startListen 后收到消息
    private boolean hasBegun =  false;
    // 要取消插入的 U 盘
    private UDiskInfo mDiskCancelInsert = null;
    // 是否正显示是否打开该 U 盘 dialog
    private boolean isShowAllowConnectDialog = false;

    @Override
    public void onListenerStartFailed(String errorMsg) {
        JOptionPane.showMessageDialog(null, errorMsg,
                "优久优盘", JOptionPane.ERROR_MESSAGE);
        // 启动失败，退出服务
        if (null != Main.deviceService) {
            Main.deviceService.stopListen();
        }
        System.exit(0);
    }

    @Override
    public void onListenerStartSuccess() {
        // The checkbox calls startListen again with this same listener, and any later success
        // keeps the first window instead of creating another.
        if (!hasBegun) {
            // 初始化，展示主界面
            Main.diskFrame = new DiskFrame();
            Main.diskFrame.setVisible(true);
            hasBegun = true;
        }
    }

    @Override
    public void recvMsgConnectionRequest(UDiskInfo info) {
        final String ip = info.ip;
        // 已弹出一个插入质询，若再来一个质询，忽略处理
        if (isShowAllowConnectDialog) {
            return;
        }
        // 已取消插入
        if (mDiskCancelInsert != null) {
            // Clearing the marker means only a detach received while this dialog is open can
            // cancel this request.
            mDiskCancelInsert = null;
        }
        isShowAllowConnectDialog = true;
        // 弹出对话框，询问用户是否打开客户端
        int userResult = JOptionPane.showConfirmDialog(Main.diskFrame,
                "是否打开" + info.ownerName + "的优久优盘?",
                "发现优久优盘接入", JOptionPane.YES_NO_OPTION,
                JOptionPane.INFORMATION_MESSAGE);
        isShowAllowConnectDialog = false;
        // 取消插入事件后，用户仍点是
        if ((mDiskCancelInsert != null) && (ip.contentEquals(mDiskCancelInsert.ip))) {
            JOptionPane.showMessageDialog(Main.diskFrame, info.ownerName + "的优盘已取消插入",
                    "优久优盘", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        switch (userResult) {
            // 用户点击是
            case JOptionPane.YES_OPTION:
                // The URL is the device's IP and server port over plain HTTP; it opens in the
                // browser now and is also bound to the panel's Open button.
                String url = "http://" + info.ip + ":" + info.serverPort;
                CommonUtil.openUrl(url);
                Main.deviceService.accept(info);
                // UI 中展示已添加的 U 盘
                // On the Swing event thread: a resize made from this network thread can be lost.
                SwingUtilities.invokeLater(() -> Main.diskFrame.addDisk(info, url));
                break;
            // 拒绝质询
            case JOptionPane.NO_OPTION:
                Main.deviceService.refuse(info);
                break;
            // Closing the dialog without choosing sends neither accept nor refuse.
            default:
                break;
        }
    }

    @Override
    public void recvMsgDetach(UDiskInfo info) {
        // 在 UI 移除展示的 U 盘
        SwingUtilities.invokeLater(() -> Main.diskFrame.removeDisk(info.ip));
        // 记录质询未结束前取消插入的 U 盘，记为 mDiskCancelInsert
        mDiskCancelInsert = info;
    }

    @Override
    public void recvMsgDidEject(UDiskInfo info) {
        // DO NOTHING
    }

    @Override
    public void recvMsgReconnect(UDiskInfo info) {
        // Only disks currently in the frame's map are confirmed; reconnects from unknown devices
        // get no reply.
        if (Main.diskFrame.hasDiskAdded(info)) {
            Main.deviceService.didReconnect(info);
        }
    }
}
