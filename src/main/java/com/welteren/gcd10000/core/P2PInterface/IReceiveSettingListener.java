package com.welteren.gcd10000.core.P2PInterface;

/**
 * The setting listener that receives the device replies.
 */
public interface IReceiveSettingListener extends ISettingListener {
}
