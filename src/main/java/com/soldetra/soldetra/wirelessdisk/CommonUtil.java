/*
 * Persists the device nickname and a log string as UTF-8 files, reads the nickname back with a
 * fallback to the value held by DeviceInfo, and opens web links in the system browser. Every
 * method catches its own exceptions, prints the stack trace and carries on, so callers never see a
 * failure.
 */
package com.soldetra.soldetra.wirelessdisk;

import java.awt.Desktop;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;

import com.soldetra.soldetra.wirelessdisk.comm.DeviceInfo;

public class CommonUtil {
    /**
     * Both file names are relative, so the files are created in the process's current working
     * directory.
     */
    private static final String FILE_NAME = "nick.u9log";
    private static final String LOG_FILE_NAME = "log.u9log";

    public static void saveNick(String nick){
        DataOutputStream fout = null;
        try {
            // FileOutputStream without append mode truncates the file, so each save replaces the
            // previous nickname entirely.
            fout = new DataOutputStream(new FileOutputStream(FILE_NAME));
            fout.write(nick.getBytes("utf-8"));
            fout.flush();
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if(fout != null) {
                    fout.close();
                }
            }catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Falls back to the nick held by DeviceInfo when no file exists or reading fails.
     */
    public static String loadNick(){
        String nick = DeviceInfo.getOwnerNameStatic();

        File file = new File(FILE_NAME);
        if(!file.exists()){
            return nick;
        }

        DataInputStream fin = null;
        try {
            fin = new DataInputStream(new FileInputStream(FILE_NAME));
            // Only one read call is made into a 200-byte buffer, so at most 200 bytes of the file
            // become the nickname.
            byte[] buffer = new byte[200];
            int n = fin.read(buffer);
            // If the file is empty, read returns -1, the allocation throws, and the DeviceInfo nick
            // is returned.
            byte[] buffer_n = new byte[n];
            System.arraycopy(buffer, 0, buffer_n, 0, n);
            nick = new String(buffer_n, "utf-8");
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if(fin != null) {
                    fin.close();
                }
            }catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return nick;
    }


    public static void saveLog(String log){
        DataOutputStream fout = null;
        try {
            // Each call replaces the whole log file with the given string rather than adding to
            // it.
            fout = new DataOutputStream(new FileOutputStream(LOG_FILE_NAME));
            fout.write(log.getBytes("utf-8"));
            fout.flush();
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if(fout != null) {
                    fout.close();
                }
            }catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }


    public static void openUrl(String url){
        if (Desktop.isDesktopSupported()) {
            try {
                URI uri = URI.create(url);
                String scheme = uri.getScheme();
                // Only http and https links reach the browser; a string without a scheme gives a
                // null scheme and is dropped silently, while a malformed string makes URI.create
                // throw into the catch below.
                if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                    return;
                }
                Desktop dp = Desktop.getDesktop();
                if (dp.isSupported(Desktop.Action.BROWSE)) {
                    dp.browse(uri);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
