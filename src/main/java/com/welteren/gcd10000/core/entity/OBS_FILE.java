/*
 * A plain, serializable record of one cloud recording's place, span and size, with public fields
 * read and written directly.
 */
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

/**
 * One recording file in cloud storage. Times are epoch milliseconds; pos is the byte offset
 * where reading starts.
 */
public class OBS_FILE implements Serializable {

    private static final long serialVersionUID = 1L;

    public int duration;
    public long size;
    public String indexes;
    public long endtime;
    public String fileUrl;
    public long beginTime;
    /**
     * dueTime is kept as text, unlike the long times beside it.
     */
    public String dueTime;
    public int type;
    public long pos;
    public long i;
    public long time;
    public int stream;
}
