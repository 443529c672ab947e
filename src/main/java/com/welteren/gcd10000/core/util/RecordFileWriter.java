/*
 * Manages a recording file through a BufferedOutputStream that the caller holds between calls.
 * openRecordFile opens the path in append mode and writes ConstantsCore.LOCAL_FILE_HEAD,
 * writeRecord appends a slice, and closeRecord closes the stream. Every write is flushed at once,
 * so the bytes reach the file even if close is never called. Open failures return null, and the
 * other two methods then do nothing.
 */
package com.welteren.gcd10000.core.util;

import com.welteren.gcd10000.core.global.ConstantsCore;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecordFileWriter {

    public static BufferedOutputStream openRecordFile(String easyCamRecordAddress) {
        try {
            LogUtil.error("core_", "EasyCamRecordUtil easyCamRecordPrepare");
            BufferedOutputStream easyCamRecordBuffer =
                    new BufferedOutputStream(new FileOutputStream(easyCamRecordAddress, true));
            // Because the file is opened for append, reopening an existing path writes this header
            // again after the current contents.
            easyCamRecordBuffer.write(ConstantsCore.LOCAL_FILE_HEAD);
            easyCamRecordBuffer.flush();
            return easyCamRecordBuffer;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void writeRecord(BufferedOutputStream easyCamRecordBuffer, byte[] data, int offset, int len) {
        if (easyCamRecordBuffer != null) {
            try {
                easyCamRecordBuffer.write(data, offset, len);
                easyCamRecordBuffer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeRecord(BufferedOutputStream easyCamRecordBuffer) {
        if (easyCamRecordBuffer != null) {
            try {
                LogUtil.error("core_", "easyCamStopRecord");
                easyCamRecordBuffer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
