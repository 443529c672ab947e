/*
 * A bare pair of public fields, set and read directly with no checks.
 */
package com.welteren.gcd10000.core.entity;

/**
 * Whether a device is reached without LAN search, and when that was learnt.
 */
public class SearchCodeInfo {

    public boolean addMode;
    public long timeMill;
}
