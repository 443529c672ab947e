/*
 * Tears down a finished MP4 conversion for a P2PNewDev. The native converter task is destroyed and
 * its id is removed from convertChannels. When the source file exists, the target file is deleted
 * and the device's convert listener gets the source path. The device's MP4 stream, if set, is then
 * told through onMp4End(true) that output has ended.
 */
package com.welteren.gcd10000.core.device;

import com.welteren.core.Mp4V2Converter;
import com.welteren.gcd10000.core.util.LogUtil;
import com.linkwil.easycamsdk.IEasyCamMp4Stream;

import java.io.File;

class P2PMp4DestroyTask implements Runnable {
    final P2PNewDev device;
    final int taskId;
    final String sourcePath;
    final String targetPath;

    P2PMp4DestroyTask(P2PNewDev device, int taskId, String sourcePath, String targetPath) {
        this.device = device;
        this.taskId = taskId;
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
    }

    @Override
    public void run() {
        int ret = Mp4V2Converter.destroy(taskId);
        device.convertChannels.remove(taskId);
        LogUtil.error("onProgress_", "destroy:" + ret);
        File orgFile = new File(sourcePath);
        if (orgFile.exists()) {
            File prvFile = new File(targetPath);
            if (prvFile.exists()) {
                prvFile.delete();
            }
            LogUtil.debug("core", "prv_delete" + targetPath);
            if (null != device.mp4ConvertListener) {
                device.mp4ConvertListener.onSuccess(sourcePath);
            }
            // Reading mp4Stream into a local once means the null check and the call use the same
            // reference, even if the field changes between them.
            IEasyCamMp4Stream mp4Stream = device.mp4Stream;
            if (null != mp4Stream) {
                mp4Stream.onMp4End(true);
            }
        }
    }
}
