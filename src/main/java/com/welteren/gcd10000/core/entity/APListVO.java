/*
 * The name and signal of a scanned network, both kept as text just as they were given.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * A Wi-Fi network that a device sees.
 */
public class APListVO implements Serializable {

    private static final long serialVersionUID = 1L;

    public String ssid;
    public String signal;

    public APListVO(String ssid, String signal) {
        this.ssid = ssid;
        this.signal = signal;
    }
}
