/*
 * Releases a finished MP4 conversion task and cleans up after it. The native converter is
 * destroyed and the task id is dropped from the play manager's mp4ConvertIndexes. If the source
 * file exists, the target file is deleted and the manager's listener is told of success with the
 * source path.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.core.Mp4V2Converter;
import com.welteren.gcd10000.core.util.LogUtil;

import java.io.File;

class Mp4DestroyTask implements Runnable {
    final ObsPlayManager device;
    final int taskId;
    final String sourcePath;
    final String targetPath;

    Mp4DestroyTask(ObsPlayManager device, int taskId, String sourcePath, String targetPath) {
        this.device = device;
        this.taskId = taskId;
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
    }

    @Override
    public void run() {
        // The return code is only logged and does not gate the cleanup below.
        int ret = Mp4V2Converter.destroy(taskId);
        device.mp4ConvertIndexes.remove(taskId);
        LogUtil.error("record_", "destroy:" + ret);
        File orgFile = new File(sourcePath);
        // Cleanup and the success callback depend only on the source file existing. If the source
        // is missing, the target is left in place and no listener is called.
        if (orgFile.exists()) {
            File prvFile = new File(targetPath);
            if (prvFile.exists()) {
                prvFile.delete();
            }
            LogUtil.debug("record_", "prv_delete" + targetPath);
            if (null != device.mp4Listener) {
                device.mp4Listener.onSuccess(sourcePath);
            }
        }
    }
}
