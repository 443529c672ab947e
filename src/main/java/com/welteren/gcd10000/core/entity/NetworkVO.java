/*
 * One network card's settings held as plain text fields, filled once by the constructor and public
 * for direct reading or change; it is Serializable, so the whole record can travel as one object.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * One network card of a device.
 */
public class NetworkVO implements Serializable {

    private static final long serialVersionUID = 1L;

    public String type;
    public String dhcp;
    public String ip;
    public String netmask;
    public String gw;
    public String mac;
    public String dns1;
    public String dns2;

    /**
     * Arguments come in field order, dhcp before ip and mac after gw; since all eight are strings,
     * a swapped pair still compiles.
     */
    public NetworkVO(String type, String dhcp, String ip, String netmask, String gw, String mac, String dns1, String dns2) {
        this.type = type;
        this.dhcp = dhcp;
        this.ip = ip;
        this.netmask = netmask;
        this.gw = gw;
        this.mac = mac;
        this.dns1 = dns1;
        this.dns2 = dns2;
    }
}
