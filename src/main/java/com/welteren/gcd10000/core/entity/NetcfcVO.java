/*
 * Serializable holder of one network card's addressing, with the numeric and text forms side by
 * side.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * Network setting of a "p6s---" device. A wired card (type 1) gives its addresses as numbers,
 * a wireless one as text in the s_ fields.
 */
public class NetcfcVO implements Serializable {

    private static final long serialVersionUID = 1L;

    public int type;
    public int dhcp;
    public long ip;
    public long netmask;
    public long gw;
    public long dns1;
    public long dns2;
    /**
     * mac exists only in text form, whatever the card type.
     */
    public String mac;
    public String s_ip;
    public String s_netmask;
    public String s_gw;
    public String s_dns1;
    public String s_dns2;
}
