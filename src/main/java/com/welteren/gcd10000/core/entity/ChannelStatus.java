/*
 * Serializable pair of a channel identifier and its status, both strings as the device reports
 * them.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * The state of one channel of a recorder.
 */
public class ChannelStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    public String ch;
    public String status;

    public ChannelStatus(String ch, String status) {
        this.ch = ch;
        this.status = status;
    }
}
