// Stand-in for the vendor SDK's cloud-record bean (the SDK and its cloud can't be had here).
package com.lib.bean.cloudmedia;

/** One record file in cloud storage: its start and end in seconds since 1970. */
public class CloudMediaFileInfoBean {
    public long startTime;
    public long endTime;
}
