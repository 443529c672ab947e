/*
 * Groups the listener interfaces for replies that go back to one caller: a day's record list or
 * its failure text, and a device's wake-up result.
 */
package com.welteren.gcd10000.core;

import com.welteren.gcd10000.core.entity.RecordListVO;

import java.util.ArrayList;

/**
 * Callbacks for replies that go straight to the caller rather than out as a broadcast.
 */
public class DevRetCallback {

    public interface GetRecordInfoByDayListener {

        void onSuccess(ArrayList<RecordListVO> list);

        void onFail(String error);
    }

    public interface GetWakeupStateListener {

        void onWakeUpResult(String did, int ret);
    }
}
