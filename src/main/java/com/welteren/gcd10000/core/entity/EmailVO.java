/*
 * Serializable copy of a device's mail alert settings: the server, the security mode, the sender
 * account, up to three recipients, whether a snapshot is attached, and the sending interval. Every
 * value is kept as a string.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * A device's e-mail alarm setting.
 */
public class EmailVO implements Serializable {

    private static final long serialVersionUID = 1L;

    public String enable;
    public String host;
    public String port;
    public String auth_enable;
    public String security;
    public String sender_addr;
    public String sender_psw;
    public String receiver_1;
    public String receiver_2;
    public String receiver_3;
    public String attach_snapshot;
    public String interval;

    /**
     * Takes all twelve fields in the order they are declared; since they are all strings, the
     * compiler cannot catch two swapped arguments.
     */
    public EmailVO(String enable, String host, String port, String auth_enable, String security,
                   String sender_addr, String sender_psw, String receiver_1, String receiver_2,
                   String receiver_3, String attach_snapshot, String interval) {
        this.enable = enable;
        this.host = host;
        this.port = port;
        this.auth_enable = auth_enable;
        this.security = security;
        this.sender_addr = sender_addr;
        this.sender_psw = sender_psw;
        this.receiver_1 = receiver_1;
        this.receiver_2 = receiver_2;
        this.receiver_3 = receiver_3;
        this.attach_snapshot = attach_snapshot;
        this.interval = interval;
    }
}
