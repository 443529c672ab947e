// Stand-in for the vendor SDK's per-device play information (the SDK itself can't be had here).
package com.lib.bean;

import java.util.HashMap;
import java.util.Map;

/** Which of a device's 64 possible channels are checked for a preview; all start unchecked. */
public class PlayInformation {
    private final String sn;
    private final Map<Integer, Boolean> checked = new HashMap<>();

    public PlayInformation(String sn) {
        this.sn = sn;
        for (int i = 0; i < 64; i++) checked.put(i, false);
    }

    public String getSn() {
        return sn;
    }

    public Map<Integer, Boolean> getHashMap() {
        return checked;
    }
}
