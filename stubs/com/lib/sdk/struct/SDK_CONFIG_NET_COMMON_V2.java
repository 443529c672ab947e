// Stand-in for the vendor SDK's network-search struct (the SDK itself can't be had here).
package com.lib.sdk.struct;

import java.util.Arrays;

/** A device found on the local network: its host name and serial, as fixed-size text. */
public class SDK_CONFIG_NET_COMMON_V2 {
    public byte[] st_0_HostName = new byte[64];
    public byte[] st_14_sSn = new byte[64];

    /** Two finds are the same device when their serials are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof SDK_CONFIG_NET_COMMON_V2 && Arrays.equals(st_14_sSn, ((SDK_CONFIG_NET_COMMON_V2) o).st_14_sSn);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(st_14_sSn);
    }
}
