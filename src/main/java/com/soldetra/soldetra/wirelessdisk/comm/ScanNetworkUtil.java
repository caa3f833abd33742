/*
 * Returns the fixed string "unknown", which CommManager stores as selfIp.
 */
package com.soldetra.soldetra.wirelessdisk.comm;

public class ScanNetworkUtil {
    public static String getIpAddr() {
        return "unknown";
    }
}
