/*
 * Stores two skip entries in the "search_skip" preferences, one two hours old and one four hours
 * old, then checks after SearchCodeCache.init that only the younger one still causes a skip.
 */
package com.welteren.gcd10000.core.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchCodeCacheTest {

    @Test
    public void aStoredSkipHoldsForThreeHours() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // The entries are committed before init so the cache can read them. Each key is the code
        // plus "_skip", and each value is "true_" followed by the time in milliseconds when the
        // skip was stored.
        context.getSharedPreferences("search_skip", Context.MODE_PRIVATE).edit()
                .putString("IOTGFRESH_skip", "true_" + (now - 2 * 3600 * 1000L))
                .putString("IOTGSTALE_skip", "true_" + (now - 4 * 3600 * 1000L))
                .commit();

        SearchCodeCache cache = SearchCodeCache.getInstance();
        cache.init(context);

        // The expected results place the cut-off between two and four hours, since 2 h keeps the
        // skip and 4 h drops it.
        assertTrue(cache.shouldSkip("IOTGFRESH"));
        assertFalse(cache.shouldSkip("IOTGSTALE"));
    }
}
