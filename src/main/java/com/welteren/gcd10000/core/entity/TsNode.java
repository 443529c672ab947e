/*
 * Pairs a local ts file path with a millisecond timestamp, and orders nodes by that timestamp,
 * earliest first, so a sorted list lists files in time order.
 */
package com.welteren.gcd10000.core.entity;

/**
 * @ClassName TsNode
 * @Description 本地回放ts文件插入列表辅助类
 */
public class TsNode implements Comparable<TsNode> {

    public String filePath;
    public long timeMills = 0;

    public TsNode(String path, long timeMills) {
        this.filePath = path;
        this.timeMills = timeMills;
    }

    @Override
    public int compareTo(TsNode o) {
        // Explicit comparisons avoid the overflow that subtracting two longs into an int would
        // risk. Equal timestamps compare as 0, so a sorted set keeps only one of the nodes.
        if (timeMills < o.timeMills) {
            return -1;
        } else if (timeMills > o.timeMills) {
            return 1;
        }
        return 0;
    }
    @Override
    public String toString() {
        return "TsNode{" +
                "filePath='" + filePath + '\'' +
                ", timeMills=" + timeMills +
                '}';
    }
}
