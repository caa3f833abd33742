/*
 * Starts the device service listening with one U9DeviceListener; the window is created only by
 * that listener's start-success callback. These static fields are how the UI classes reach the
 * service, the listener and the frame.
 */
package com.soldetra.soldetra.wirelessdisk.ui;

import com.soldetra.soldetra.wirelessdisk.comm.DeviceService;

/**
 * 优久优盘电脑端
 * @see CommonUtil
 * @see DiskFrame
 * @see DeviceService
 * @see U9DeviceListener
 */
public class Main {
	public static DeviceService.DeviceListener deviceListener;
    public static DiskFrame diskFrame;
    public static DeviceService deviceService;
	public static void main(String[] args) {
		deviceService = DeviceService.getInstance();
		deviceListener = new U9DeviceListener();
		deviceService.startListen(deviceListener);
	}
}
