/*
 * Finds one IPv4 address for the device. Addresses are collected first from the active network's
 * link properties and then from every interface that is up, and the first non-loopback IPv4
 * address among them is returned.
 */
package com.talsaza.htqh.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IpUtil {

    /**
     * The device's IPv4 address on its active network; when the system names none, the first one
     * of an interface that is up. Null when there is none.
     */
    public static String getIpAddress(Activity activity) {
        // Link addresses go in first, so an address on the active network is preferred over other
        // interfaces.
        List<InetAddress> addresses = new ArrayList<>();
        try {
            ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties link = manager.getLinkProperties(manager.getActiveNetwork());
            // Null link properties leave only the interface scan to supply addresses.
            if (link != null) {
                for (LinkAddress address : link.getLinkAddresses()) {
                    addresses.add(address.getAddress());
                }
            }
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp()) {
                    addresses.addAll(Collections.list(nif.getInetAddresses()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (InetAddress address : addresses) {
            if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                return address.getHostAddress();
            }
        }
        return null;
    }
}
