/*
 * Callbacks for single-channel cloud query results; each method matches one kind of query and gets
 * that query's parsed result.
 */
package com.welteren.gcd10000.core.P2PInterface.obs;

import com.welteren.gcd10000.core.entity.OBS_FILE;
import com.welteren.gcd10000.core.entity.RecordListVO;

import java.util.List;

/**
 * Results of the cloud record queries: a day's list, one file, or a month's day mask.
 */
public interface ObsRetListener {

    void retObsRecordList(List<RecordListVO> list);

    void retObsFile(OBS_FILE file);

    void getInfoByMonth(String dayMask);
}
