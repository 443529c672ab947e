/*
 * Searches go to the SDK's cloud file search. Each reply's file infos are stored in the shared
 * bean and turned into the DVR file records that PlayerBase passes to its search listener, and
 * isCloud makes the base play from cloud storage.
 */
package player;

import android.content.Context;
import android.os.Message;

import com.lib.FunSDK;
import com.lib.bean.cloudmedia.CloudMediaFileInfoBean;
import com.lib.bean.cloudmedia.CloudMediaFilesBean;
import com.lib.sdk.entity.H264_DVR_FILE_DATA;

import java.util.Arrays;
import java.util.List;

/** Plays a device's records in its cloud storage; the day's files are kept in its CloudMediaFilesBean. */
public class CloudPlayer extends PlayerBase {
    private final CloudMediaFilesBean cloudFiles;

    public CloudPlayer(Context context, int playType, CloudMediaFilesBean cloudFiles, String devId, int channel) {
        super(context, devId, channel);
        this.cloudFiles = cloudFiles;
    }

    public CloudMediaFilesBean getCloudMediaFiles() {
        return cloudFiles;
    }

    @Override
    protected void search(int[] ymd, int seq) {
        FunSDK.CloudFindFile(userId, devId, channel, ymd, seq);
    }

    @Override
    protected List<H264_DVR_FILE_DATA> files(Message msg) {
        // The bean's list is replaced on every reply, so it holds the last day whose files came
        // back.
        cloudFiles.fileList = Arrays.asList((CloudMediaFileInfoBean[]) msg.obj);
        return cloudFiles.cloudMediaInfoToH264FileData();
    }

    @Override
    protected boolean isCloud() {
        return true;
    }
}
