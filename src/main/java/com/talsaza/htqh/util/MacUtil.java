package com.talsaza.htqh.util;

import java.net.InetAddress;
import java.net.NetworkInterface;

public class MacUtil {

    /**
     * The hardware address (AA:BB:CC:DD:EE:FF) of the interface that holds the IP address, null
     * when there is no such interface or the system does not tell its hardware address.
     */
    public static String getMacAddress(String ip) {
        if (StringUtil.isInvalid(ip)) {
            return null;
        }
        try {
            NetworkInterface nif = NetworkInterface.getByInetAddress(InetAddress.getByName(ip));
            byte[] mac = nif == null ? null : nif.getHardwareAddress();
            if (mac == null) {
                return null;
            }
            StringBuilder text = new StringBuilder();
            for (byte b : mac) {
                text.append(text.length() == 0 ? "" : ":").append(String.format("%02X", b & 0xff));
            }
            return text.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
