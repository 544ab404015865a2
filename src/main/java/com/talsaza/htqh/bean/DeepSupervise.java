/*
 * Carries an IP address, a MAC address and a collected-info string. DeepSupervisePlugin serializes
 * it to JSON for its callback reply.
 */
package com.talsaza.htqh.bean;

public class DeepSupervise {
    private String ip;
    private String mac;
    private String collectInfo;

    public DeepSupervise(String ip, String mac, String collectInfo) {
        this.ip = ip;
        this.mac = mac;
        this.collectInfo = collectInfo;
    }
}
