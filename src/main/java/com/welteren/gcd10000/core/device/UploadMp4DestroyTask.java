/*
 * Cleans up after an upload-side MP4 conversion on an ObsDevice. The destroy result code is only
 * logged, so cleanup and notification go ahead whatever Mp4V2Converter.destroy returns.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.core.Mp4V2Converter;
import com.welteren.gcd10000.core.util.LogUtil;

import java.io.File;

/**
 * 释放mp4转换器，源文件存在时删除临时文件并通知监听
 */
class UploadMp4DestroyTask implements Runnable {
    final ObsDevice device;
    final int taskId;
    final String sourcePath;
    final String targetPath;

    UploadMp4DestroyTask(ObsDevice device, int taskId, String sourcePath, String targetPath) {
        this.device = device;
        this.taskId = taskId;
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
    }

    @Override
    public void run() {
        int ret = Mp4V2Converter.destroy(taskId);
        // The task id is removed from destroyTasks right after destroy and before the file checks,
        // so it is dropped even when the source file is missing.
        device.destroyTasks.remove(taskId);
        LogUtil.error("onProgress_", "destroy:" + ret);
        File orgFile = new File(sourcePath);
        // Example: if the source exists but the target was never written, nothing is deleted, and
        // onSuccess still fires with the source path.
        if (orgFile.exists()) {
            File prvFile = new File(targetPath);
            if (prvFile.exists()) {
                prvFile.delete();
            }
            LogUtil.debug("core", "prv_delete" + targetPath);

            if (null != device.convertListener) {
                device.convertListener.onSuccess(sourcePath);
            }
        }
    }
}
