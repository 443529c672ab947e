// Stand-in for the vendor SDK's cloud-record list (the SDK and its cloud can't be had here).
package com.lib.bean.cloudmedia;

import com.lib.sdk.entity.H264_DVR_FILE_DATA;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** A day's records in cloud storage. No cloud is here, so the list holds what a caller puts in it. */
public class CloudMediaFilesBean {
    public final Calendar day;
    public List<CloudMediaFileInfoBean> fileList = new ArrayList<>();

    public CloudMediaFilesBean(Calendar day) {
        this.day = day;
    }

    public List<H264_DVR_FILE_DATA> cloudMediaInfoToH264FileData() {
        List<H264_DVR_FILE_DATA> files = new ArrayList<>();
        for (CloudMediaFileInfoBean info : fileList) {
            files.add(H264_DVR_FILE_DATA.of(0, 0, info.startTime, info.endTime));
        }
        return files;
    }
}
