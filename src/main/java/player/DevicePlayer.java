/*
 * A search writes the day into the given find info as both its start and end date, sets the
 * current stream type and asks the SDK. The reply's array is passed on as it is.
 */
package player;

import android.content.Context;
import android.os.Message;

import com.lib.FunSDK;
import com.lib.sdk.entity.H264_DVR_FILE_DATA;
import com.lib.sdk.struct.H264_DVR_FINDINFO;

import java.util.Arrays;
import java.util.List;

/** Plays the records on a device (its SD card or disk). */
public class DevicePlayer extends PlayerBase {
    private final H264_DVR_FINDINFO findInfo;

    /** playType and surface are the SDK's play mode and view; this player makes its own view. */
    public DevicePlayer(Context context, int playType, Object surface, H264_DVR_FINDINFO findInfo, String devId, int channel) {
        super(context, devId, channel);
        this.findInfo = findInfo;
    }

    @Override
    protected void search(int[] ymd, int seq) {
        // Only the date fields are written; any time-of-day fields keep what the caller put in
        // findInfo.
        findInfo.st_2_startTime.st_0_dwYear = ymd[0];
        findInfo.st_2_startTime.st_1_dwMonth = ymd[1];
        findInfo.st_2_startTime.st_2_dwDay = ymd[2];
        findInfo.st_3_endTime.st_0_dwYear = ymd[0];
        findInfo.st_3_endTime.st_1_dwMonth = ymd[1];
        findInfo.st_3_endTime.st_2_dwDay = ymd[2];
        findInfo.st_6_StreamType = streamType;
        // seq comes back in the reply, and OnFunSDKResult drops replies whose seq is not the
        // latest search's.
        FunSDK.FindFile(userId, devId, findInfo, 64, 5000, seq);
    }

    @Override
    protected List<H264_DVR_FILE_DATA> files(Message msg) {
        return Arrays.asList((H264_DVR_FILE_DATA[]) msg.obj);
    }

    @Override
    protected boolean isCloud() {
        return false;
    }
}
