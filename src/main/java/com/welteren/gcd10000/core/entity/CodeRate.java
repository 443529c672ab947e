/*
 * Turns a byte count gathered since the last sample into a rate in kilobits per second, restarting
 * the count on each sample; every accessor is synchronized on the instance, so adding bytes and
 * sampling the rate do not interleave.
 */
package com.welteren.gcd10000.core.entity;

/**
 * @ClassName CodeRate
 * @Description 码率计算
 */
public class CodeRate {
    private long lastLong = 0;

    public synchronized int getSumSize() {
        return sumSize;
    }

    public synchronized void setSumSize(int sumSize) {
        this.sumSize = sumSize;
    }

    private int sumSize = 0;

    public synchronized long getLastLong() {
        return lastLong;
    }

    public synchronized void setLastLong(long lastLong) {
        this.lastLong = lastLong;
    }

    public synchronized int getAndSetRate() {
        long curLong = System.currentTimeMillis();
        // If two samples fall in the same millisecond this returns 0, which avoids dividing by
        // zero; the byte count is kept, so the next sample includes it.
        if (curLong == lastLong) {
            return 0;
        } else {
            // Bytes times 8 gives bits, times 1000 over the elapsed milliseconds gives a
            // per-second figure, and dividing by 1024 gives kilobits. For example, 128000 bytes
            // over 1000 ms gives 1000. The long cast keeps the product from overflowing an int.
            int ret = (int) ((long) sumSize * 8 * 1000 / 1024 / (curLong - lastLong));
            sumSize = 0;
            lastLong = curLong;
            return ret;
        }
    }

}
