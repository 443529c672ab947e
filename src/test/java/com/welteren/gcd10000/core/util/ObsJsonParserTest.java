package com.welteren.gcd10000.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The index server's answers without one of their arrays or objects. */
public class ObsJsonParserTest {
    @Test
    public void takesAMissingArrayOrIFrameAsEmpty() {
        assertTrue(ObsJsonParser.parseMultiObs("{\"code\":\"200\",\"data\":{}}").recordMap.isEmpty());
        assertEquals(0, ObsJsonParser.parseMultiObs(
                "{\"code\":\"200\",\"data\":{\"channelMerge\":[],\"channes\":[{\"channel\":1}]}}").recordMap.get(0).size());
        assertTrue(ObsJsonParser.parseIFrameMap("{\"code\":200,\"data\":{}}").isEmpty());
        assertTrue(ObsJsonParser.parseIFrameMap("{\"code\":200,\"data\":{\"entries\":[{\"channel\":1}]}}").isEmpty());
    }
}
