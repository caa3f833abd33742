/*
 * Static helpers for the desktop UI. The nickname is stored as raw UTF-8 bytes in a file resolved
 * against the working directory. loadNick falls back to DeviceInfo's owner name when that file is
 * absent or unreadable. Other helpers overwrite a log file, open a URL in the system browser,
 * shorten names for display and print tagged console lines. Every I/O failure is caught and
 * printed, never thrown to the caller.
 */
package com.soldetra.soldetra.wirelessdisk.ui;

import com.soldetra.soldetra.wirelessdisk.comm.DeviceInfo;

import java.awt.Desktop;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;

/**
 * 公共函数库
 */
public class CommonUtil {
    private static final String FILE_NAME = "nick.u9log";
    private static final String LOG_FILE_NAME = "log.u9log";
    /**
     * 是否在 console 里输出日志
     */
    private static boolean logEnable = true;

    /**
     * Names longer than this many characters are cut by trimUserName.
     */
    private static  int MAX_NAME_LENGTH = 9;

    /**
     * 保存用户自定义昵称
     * @param nick
     */
    public static void saveNick(String nick) {
        DataOutputStream fout = null;
        try {
            // FileOutputStream truncates any existing file, so the file holds only the latest
            // nickname, with no length prefix or terminator.
            fout = new DataOutputStream(new FileOutputStream(FILE_NAME));
            fout.write(nick.getBytes("UTF-8"));
            fout.flush();
        } catch (final Exception e) {
            e.printStackTrace();
        }  finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 读取用户自定义昵称
     * @return 返回用户昵称，若无定义则返回默认的昵称
     */
    public static String loadNick() {
        // 获取默认的昵称
        String nick = DeviceInfo.getOwnerNameStatic();
        File file = new File(FILE_NAME);
        if (!file.exists()) {
            return nick;
        }
        DataInputStream fin = null;
        try {
            fin = new DataInputStream(new FileInputStream(FILE_NAME));
            // 将文件内容读入字节缓冲区
            final byte[] buffer= new byte[200];
            // A single read takes at most 200 bytes, so only that prefix of a longer file becomes
            // the nickname; n is the count actually read.
            final int n = fin.read(buffer);
            // 由于读入, 要将字节流数据装入到新的字节缓冲区中
            byte[] buffer_n = new byte[n];
            System.arraycopy(buffer, 0, buffer_n, 0, n);
            nick = new String(buffer_n, "UTF-8");
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return nick;
    }

    public static void saveLog(String log) {
        DataOutputStream fout = null;
        try {
            // The file is opened without append, so each call replaces the whole log with just
            // this text.
            fout = new DataOutputStream(new FileOutputStream(LOG_FILE_NAME));
            fout.write(log.getBytes("UTF-8"));
            fout.flush();
        } catch (final Exception e) {
            e.printStackTrace();
        }  finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 用系统默认浏览器打开 HTTP URL
     * @param url
     */
    public static void openUrl(String url) {
        if (Desktop.isDesktopSupported()) {
            try {
                // A malformed URL makes URI.create throw, which the catch below prints; an
                // unsupported desktop or browse action is skipped silently.
                URI uri = URI.create(url);
                Desktop dp = Desktop.getDesktop();
                if (dp.isSupported(Desktop.Action.BROWSE)) {
                    dp.browse(uri);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 裁剪用户名，使之适合当前的 UI 大小
     * @param name 原始用户名
     * @return 新用户名
     */
    public static  String trimUserName(String name) {
        String result = name;
        if (name.length() > MAX_NAME_LENGTH) {
            // For example, an 11-character name becomes its first 9 characters plus "...", 12
            // characters in all; a 9-character name is returned unchanged.
            result = name.substring(0, MAX_NAME_LENGTH) +"...";
        }
        return result;
    }

    /**
     * 在 console 打印日志
     * @param tag 日志标签
     * @param content 日志内容
     */
    public static void printLog(String tag, String content) {
        if (logEnable) {
            System.out.println(tag + ", " + content);
        }
    }
}
