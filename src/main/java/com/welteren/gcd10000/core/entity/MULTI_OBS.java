/*
 * Holder for the results of multi-channel cloud queries.
 */
package com.welteren.gcd10000.core.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cloud recordings of all channels of a device: the merged time spans, and the files of each
 * channel keyed by channel from 0.
 */
public class MULTI_OBS {

    public List<OBS_MERGE> listMerge = new ArrayList<>();
    /**
     * Both collections start empty, so a fresh instance never holds null here; a channel without
     * files may simply have no key.
     */
    public Map<Integer, List<OBS_FILE>> recordMap = new HashMap<>();

    public static class OBS_MERGE {
        public long beginTime;
        public long endTime;
        public int type;
    }
}
