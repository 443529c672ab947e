/*
 * One shared map keeps, per key, a pair of the last tap's time and the running count.
 */
package helper;

import android.content.Context;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/** Counts taps on one thing: taps less than a second apart add up, a later tap starts again at 1. */
public class ClickLimiter {
    private static final ClickLimiter INSTANCE = new ClickLimiter();
    private final Map<String, long[]> clicks = new HashMap<>();

    public static ClickLimiter getInstance() {
        return INSTANCE;
    }

    public int getClickCount(Context context, String key) {
        long now = SystemClock.elapsedRealtime();
        long[] last = clicks.get(key);
        // The gap is measured from the previous tap, not the first: taps at 0, 400 and 1300 ms
        // count 1, 2, 3, while a tap 1000 ms after the last starts again at 1.
        if (last == null || now - last[0] >= 1000) last = new long[]{now, 0};
        last[0] = now;
        last[1]++;
        clicks.put(key, last);
        return (int) last[1];
    }
}
